package com.aliyun.aliyunface.api;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Aliyun's face-verification SDK, which no registry serves and which needs a camera and
 * Aliyun's verification servers. install records that the SDK was set up, getMetaInfos describes this
 * device, and verify can never verify a face here: it answers once with a code other than 1000 and says
 * why. Only a test may set the answer that verify gives next.
 */
public class ZIMFacade {
    /** The code of every answer of this stand-in's own: not verified. */
    public static final int NOT_VERIFIED = -1;

    private static boolean installed = false;
    private static boolean nextResponseSet = false;
    private static ZIMResponse nextResponse = null;

    private final Context context;

    ZIMFacade(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        installed = true;
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static String getMetaInfos(Context context) {
        JSONObject metaInfos = new JSONObject();
        try {
            metaInfos.put("appName", context.getPackageName());
            metaInfos.put("deviceModel", Build.MODEL);
            metaInfos.put("osVersion", Build.VERSION.RELEASE);
            metaInfos.put("installed", installed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return metaInfos.toString();
    }

    /** For tests only: the answer, null included, that the next verify gives. */
    public static void setNextResponse(ZIMResponse response) {
        nextResponse = response;
        nextResponseSet = true;
    }

    public void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
        ZIMResponse response;
        if (nextResponseSet) {
            response = nextResponse;
            nextResponseSet = false;
            nextResponse = null;
        } else {
            response = new ZIMResponse();
            response.code = NOT_VERIFIED;
            response.msg = "not verified";
            response.reason = installed
                    ? "no camera or verification server for " + certifyId + " on " + context.getPackageName()
                    : "install was not called";
        }
        callback.response(response);
    }
}
