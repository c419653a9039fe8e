package com.aliyun.aliyunface.api;

/**
 * Stand-in for the face-verification SDK's callback (the SDK is served by no registry): verify hands its
 * answer to response.
 */
public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
