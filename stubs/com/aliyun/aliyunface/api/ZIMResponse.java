package com.aliyun.aliyunface.api;

/**
 * Stand-in for the face-verification SDK's answer (the SDK is served by no registry). Code 1000 means
 * verified.
 */
public class ZIMResponse {
    public int code;
    public String deviceToken;
    public String msg;
    public String reason;
    public String videoFilePath;
}
