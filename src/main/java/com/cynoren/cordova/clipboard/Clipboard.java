/*
 * Exposes a set of named actions to JavaScript through Cordova: `execute` matches the action
 * string and either handles it inline or hands it to a private helper. The actions cover copying,
 * pasting and clearing plain text on the system clipboard, reading and watching the light/dark
 * night mode, recoloring the status bar through the host `WebActivity`, the ZIMFacade install,
 * meta-info and verify calls, reporting the device brand, and permission requests run by
 * `GetPermissionHelper`. Mode watching shares `uimodeType` and `Callback` between `execute` and
 * `onConfigurationChanged`. Updates flow only between a `uimodemonitorstart` call and a
 * `uimodemonitorstop` call. Permission and activity results are forwarded to the most recently
 * created helper.
 */
package com.cynoren.cordova.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.aliyun.aliyunface.api.ZIMCallback;
import com.aliyun.aliyunface.api.ZIMFacade;
import com.aliyun.aliyunface.api.ZIMFacadeBuilder;
import com.aliyun.aliyunface.api.ZIMResponse;
import com.gardetix.gangxiao2.WebActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clipboard extends CordovaPlugin {
    public static final String TAG = "Clipboard";

    private static final String actionCopy = "copy";
    private static final String actionPaste = "paste";
    private static final String actionClear = "clear";

    private static final String uimodeMonitorStart = "uimodemonitorstart";
    private static final String uimodeMonitorStop = "uimodemonitorstop";
    private static final String getUIMode = "getuimode";
    private static final String changUIMode = "changuimode";
    private static final String getNotice = "getnotice";

    /**
     * Last mode reported to the monitor, "dark" or "light". It is empty until uimodemonitorstart
     * snapshots it, and it is compared against new configurations so that unchanged modes send
     * nothing.
     */
    private String uimodeType = "";

    private static final String aliVisionInstall = "alivisioninstall";
    private static final String getAliVisionMetaInfos = "getalivisionmetainfos";
    private static final String aliVisionVerify = "alivisionverify";
    private static final String getVendor = "getVendor";

    private static final String getPermission = "getPermission";
    /**
     * Replaced on every getPermission call, so permission and activity results arriving later
     * always go to the latest helper.
     */
    private GetPermissionHelper getPermissionHelper = null;

    /**
     * The uimodemonitorstart callback, kept open for configuration-change updates until
     * uimodemonitorstop releases it.
     */
    private CallbackContext Callback = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(actionCopy)) {
            try {
                ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // A missing first argument throws JSONException, which is answered with the
                // JSON_EXCEPTION status rather than a generic error.
                String textToPaste = args.getString(0);

                ClipData clip = ClipData.newPlainText("Text", textToPaste);
                clipboard.setPrimaryClip(clip);

                // Echoes the copied text back as the success value.
                callbackContext.success(textToPaste);

                return true;
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(actionPaste)) {
            try {
                ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                String textToPaste = "";
                ClipData clipData = clipboard.getPrimaryClip();
                // With no primary clip the result is an empty string. Otherwise only the first
                // item's text is returned.
                if (clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    textToPaste = item.getText().toString();
                }

                callbackContext.success(textToPaste);

                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(actionClear)) {
            try {
                ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Clearing is done by replacing the primary clip with an empty plain-text clip.
                ClipData clip = ClipData.newPlainText("", "");
                clipboard.setPrimaryClip(clip);

                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(uimodeMonitorStart)) {
            try {
                // Snapshots the current mode so the first configuration change reports only if it
                // differs from this value.
                this.uimodeType = getUIModeType(this.cordova.getContext().getResources().getConfiguration());
                this.Callback = callbackContext;
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                // NO_RESULT with keepCallback leaves the JavaScript callback open, so sendUpdate
                // can deliver later mode changes through the stored Callback.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(uimodeMonitorStop)) {
            try {
                // Sends a final result with keepCallback false, which closes the JavaScript side's
                // open callback. If no monitor is running, sendUpdate does nothing.
                sendUpdate(new JSONObject(), false); // release status callback in js side
                this.Callback = null;
                callbackContext.success();
                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(getUIMode)) {
            try {
                String mode = "";
                // Reads the context's current configuration directly, independent of the monitor's
                // stored uimodeType.
                if (this.getDarkModeStatus(this.cordova.getContext())) {
                    mode = "dark";
                } else {
                    mode = "light";
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mode));
                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(changUIMode)) {
            try {
                final String modeType = args.getString(0);
                final String barColor = args.getString(1);
                // The cast assumes the host activity is a WebActivity; a ClassCastException lands
                // in the catch below and is reported as ERROR.
                final WebActivity mainActivity = (WebActivity) cordova.getActivity();
                if (mainActivity != null) {
                    // Window and view changes must run on the UI thread, which execute is not
                    // called on.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mainActivity.changeBar(modeType, barColor);
                        }
                    });
                } else {
                    LOG.d(TAG, "do changUIMode Cordova activity does not exist.");
                }
                // OK is sent right away, before the posted bar change has actually run.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                return false;
            }
        } else if (action.equals(getNotice)) {
            try {
                // Performs the same status bar change as changUIMode, but without the null check,
                // and it returns true even after sending an error.
                final String modeType = args.getString(0);
                final String barColor = args.getString(1);
                final WebActivity mainActivity = (WebActivity) cordova.getActivity();
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.changeBar(modeType, barColor);
                    }
                });
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
            }
            return true;
        } else if (action.equals(aliVisionInstall)) {
            // The ZIMFacade and vendor actions always return true; each helper sends its own
            // result.
            this.aliVisionInstall(args, callbackContext);
            return true;
        } else if (action.equals(getAliVisionMetaInfos)) {
            this.getAliVisionMetaInfos(args, callbackContext);
            return true;
        } else if (action.equals(aliVisionVerify)) {
            this.aliVisionVerify(args, callbackContext);
            return true;
        } else if (action.equals(getVendor)) {
            this.getVendor(args, callbackContext);
            return true;
        } else if (action.equals(getPermission)) {
            // A new helper is created per request and takes over the stored callback routing from
            // any previous one.
            getPermissionHelper = new GetPermissionHelper(this, callbackContext);
            getPermissionHelper.get(args);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        JSONObject newUIMode = this.getUIModeInfo(newConfig);
        if (newUIMode != null) {
            sendUpdate(newUIMode, true);
        }
    }

    /**
     * Does nothing unless a monitor callback is stored; keepCallback decides whether the
     * JavaScript callback stays open.
     */
    private void sendUpdate(JSONObject info, boolean keepCallback) {
        if (this.Callback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            result.setKeepCallback(keepCallback);
            this.Callback.sendPluginResult(result);
        }
    }

    /**
     * Updates uimodeType as a side effect. For example, with "light" stored and a night
     * configuration, it stores "dark" and returns {"style":"dark"}; a second call with the same
     * configuration returns null.
     */
    private JSONObject getUIModeInfo(Configuration config) {
        JSONObject obj = null;
        try {
            String newModeType = getUIModeType(config);
            if (newModeType.equals(this.uimodeType)) {
                return null;
            } else {
                this.uimodeType = newModeType;
            }
            obj = new JSONObject();
            obj.put("style", this.uimodeType);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return obj;
    }

    private String getUIModeType(Configuration config) {
        String modeType = "";
        if (this.getDarkModeStatus(config)) {
            modeType = "dark";
        } else {
            modeType = "light";
        }
        return modeType;
    }

    private boolean getDarkModeStatus(Context context) {
        // Keeps only the night bits of uiMode. Both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // count as light.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean getDarkModeStatus(Configuration config) {
        // Reads the given configuration, such as the one passed to onConfigurationChanged, rather
        // than the context's.
        int mode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void aliVisionInstall(JSONArray args, CallbackContext callbackContext) {
        ZIMFacade.install(this.cordova.getContext());
        // Reports "ok" unconditionally once install returns; an exception from install propagates
        // out of execute.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "ok"));
    }

    private void getAliVisionMetaInfos(JSONArray args, CallbackContext callbackContext) {
        String metaInfosResult = ZIMFacade.getMetaInfos(this.cordova.getContext());
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, metaInfosResult));
    }

    private void aliVisionVerify(JSONArray args, CallbackContext callbackContext) {
        try {
            // Expects the arguments certifyId and useMsgBox in that order; a missing or mistyped
            // argument is reported through the outer catch as ERROR.
            String certifyId = args.getString(0);
            boolean useMsgBox = args.getBoolean(1);
            ZIMFacadeBuilder.create(this.cordova.getContext())
                    .verify(certifyId, useMsgBox, new ZIMCallback() {
                        @Override
                        public boolean response(ZIMResponse response) {
                            JSONObject obj = new JSONObject();
                            try {
                                if (response == null) {
                                    obj.put("success", false);
                                    obj.put("code", "noresponsedata");
                                    obj.put("reason", "返回值无数据");
                                } else {
                                    obj.put("code", response.code);
                                    obj.put("deviceToken", response.deviceToken);
                                    obj.put("msg", response.msg);
                                    obj.put("reason", response.reason);
                                    obj.put("videoFilePath", response.videoFilePath);
                                    if (response != null && 1000 == response.code) {
                                        obj.put("success", true);
                                    } else {
                                        obj.put("success", false);
                                    }
                                }
                                Log.i(TAG, obj.toString());
                                // The status is OK even when verification failed, so callers must
                                // check the "success" field.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));

                            } catch (JSONException e) {
                                Log.e(TAG, "VisionVerify 已返回值，序列化异常", e);
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "返回值序列化异常"));
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    private void getVendor(JSONArray args, CallbackContext callbackContext) {
        // The brand is lowercased before matching, and "honor" is grouped with "huawei". For
        // example, "HONOR" becomes "honor" and maps to "huawei", while an unlisted brand yields
        // "unknow".
        String vendor = "unknow";
        String brand = Build.BRAND.toLowerCase();
        if (brand.equals("xiaomi")) {
            vendor = "xiaomi";
        } else if (brand.equals("huawei") || brand.equals("honor")) {
            vendor = "huawei";
        } else if (brand.equals("samsung")) {
            vendor = "samsung";
        } else if (brand.equals("oppo")) {
            vendor = "oppo";
        } else if (brand.equals("oneplus")) {
            vendor = "oneplus";
        } else if (brand.equals("vivo")) {
            vendor = "vivo";
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, vendor));
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (getPermissionHelper != null) {
            getPermissionHelper.onRequestPermissionResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getPermissionHelper != null) {
            getPermissionHelper.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
