package com.aliyun.aliyunface.api;

import android.content.Context;

/**
 * Stand-in for the face-verification SDK's factory (the SDK is served by no registry).
 */
public class ZIMFacadeBuilder {
    public static ZIMFacade create(Context context) {
        return new ZIMFacade(context);
    }
}
