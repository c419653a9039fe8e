/*
 * Runs one permission request for a single Cordova callback. `get` turns a type string ("CAMERA",
 * "TAKEPHOTO", "PHOTOLIBRARY") into Android permissions chosen by API level, and answers
 * "authorized" at once when every permission is already held. Otherwise it either answers
 * "unauthorized", requests the permissions directly, or first shows an explanation dialog. The
 * owning plugin must forward `onRequestPermissionResult` and `onActivityResult`. On denial, a
 * second dialog can send the user to the app's settings page, and permissions are checked again on
 * return. `get` must run first, because it sets `NeedGetPermissions` and `GetPermissionType`,
 * which the later steps read.
 */
package com.cynoren.cordova.clipboard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class GetPermissionHelper {

    private CordovaPlugin Plugin = null;
    private CallbackContext Callback = null;
    /**
     * Both outcomes are delivered through success; an error is sent only for an unknown type or an
     * exception.
     */
    private static final String Authorized_CODE = "authorized";
    private static final String UNAuthorized_CODE = "unauthorized";
    private String[] NeedGetPermissions = null;
    private String GetPermissionType = null;
    private String GetPermissionActionName = null;

    /**
     * Request codes that mark this helper's own permission and settings requests; results with any
     * other code are ignored.
     */
    private static final int RequestPermissions_REQ_CODE = 966060;
    private static final int APPLICATION_DETAILS_SETTINGS_REQ_CODE = 966061;

    public GetPermissionHelper(CordovaPlugin plugin, CallbackContext callbackContext) {
        this.Plugin = plugin;
        this.Callback = callbackContext;
    }

    /**
     * Arguments are type, action name, needDialog and message, in that order. The result comes
     * straight from the current state, from the explanation dialog, or later from the permission
     * callbacks.
     */
    public void get(JSONArray args) {
        try {
            GetPermissionType = args.getString(0);
            GetPermissionActionName = args.getString(1);
            boolean needDialog = args.getBoolean(2);
            String message = args.getString(3);
            // A null or empty message skips the explanation dialog and requests the permissions
            // immediately.
            boolean hasMessage = !(message == null || message.isEmpty());

            NeedGetPermissions = this.getPermissions(GetPermissionType);
            if (NeedGetPermissions == null) {
                this.Callback.error("无法获取未知的权限");
                return;
            }
            if (this.checkPermissions()) {
                this.Callback.success(Authorized_CODE);
                return;
            }

            // With needDialog false, only the current state is reported and the user is never
            // prompted.
            if (!needDialog) {
                this.Callback.success(UNAuthorized_CODE);
                return;
            }

            if (!hasMessage) {
                requestPermissions();
                return;
            }

            AlertDialog dialog = new AlertDialog.Builder(Plugin.cordova.getActivity())
                    .setMessage(message)
                    .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions();
                        }
                    })
                    .setNegativeButton("不使用该功能", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            GetPermissionHelper.this.Callback.success(UNAuthorized_CODE);
                        }
                    })
                    .create();
            // Neither tapping outside nor the back key can dismiss the dialog, so one of the
            // buttons must resolve the callback.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // The button is fetched after show(), because AlertDialog creates its buttons only
            // when shown.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#888888"));
        } catch (Exception e) {
            e.printStackTrace();
            this.Callback.error("获取权限发生异常");
        }
    }

    private void requestPermissions() {
        PermissionHelper.requestPermissions(this.Plugin, RequestPermissions_REQ_CODE, NeedGetPermissions);
    }

    /**
     * Returns null for an unknown type. On API 33 and above, the photo types ask for the media
     * permissions in place of the storage ones, which are never granted there.
     */
    private String[] getPermissions(String getPermissionType) {
        String[] permissions = null;
        if (getPermissionType.equals("CAMERA")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//android 13
                permissions = new String[]{
                        Manifest.permission.CAMERA
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                };
            }
        } else if (getPermissionType.equals("TAKEPHOTO")) {
            // For example, TAKEPHOTO on API 33 asks for CAMERA, READ_MEDIA_IMAGES and
            // READ_MEDIA_VIDEO; below 33 it asks for CAMERA plus read and write external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            }
        } else if (getPermissionType.equals("PHOTOLIBRARY")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }
        }
        return permissions;
    }

    /**
     * Supplies the permission label inserted into the denial dialog, worded for the API level. An
     * unrecognised type gives an empty string.
     */
    private String getPermissionsName() {
        String name = "";
        if (GetPermissionType.equals("CAMERA")) {
            name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "摄像头" : "摄像头";
        } else if (GetPermissionType.equals("TAKEPHOTO")) {
            name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "摄像头，照片(相册)访问" : "摄像头，存储";
        } else if (GetPermissionType.equals("PHOTOLIBRARY")) {
            name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "照片(相册)读取" : "存储读取";
        }

        return name;
    }

    /**
     * True only when every listed permission is held; it stops at the first missing one. A null or
     * empty list counts as not granted.
     */
    private boolean checkPermissions() {
        boolean isGetPermission = false;
        if (NeedGetPermissions == null || NeedGetPermissions.length <= 0) {
            return isGetPermission;
        }
        for (int i = 0; i < NeedGetPermissions.length; i++) {
            if (PermissionHelper.hasPermission(this.Plugin, NeedGetPermissions[i])) {
                isGetPermission = true;
            } else {
                isGetPermission = false;
                break;
            }
        }
        return isGetPermission;
    }

    /**
     * Counts the request as granted only if every entry in grantResults is PERMISSION_GRANTED. For
     * example, {GRANTED, DENIED} breaks out with false, and an empty array also leaves it false,
     * which leads to the denial dialog.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            boolean isGetPermission = false;
            // Results for other request codes leave the callback unresolved.
            if (requestCode == RequestPermissions_REQ_CODE) {
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGetPermission = false;
                        break;
                    }
                    isGetPermission = true;
                }
                if (isGetPermission) {
                    this.Callback.success(Authorized_CODE);
                    return;
                } else {
                    String permissionsName = getPermissionsName();
                    AppCompatActivity activity = Plugin.cordova.getActivity();
                    final String packageName = activity.getPackageName();
                    AlertDialog dialog = new AlertDialog.Builder(Plugin.cordova.getActivity())
                            .setMessage("您已拒绝授权，无法使用该功能。\n\n如果您仍需使用，请前往手机设置手动开启\"" + permissionsName + "\"相关权限")
                            .setPositiveButton("前往手机设置", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Opens this app's details page in system settings by passing
                                    // a "package:" URI built from the package name.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null));
                                    Plugin.cordova.startActivityForResult(Plugin, intent, APPLICATION_DETAILS_SETTINGS_REQ_CODE);
                                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                    // Keeps the JavaScript callback open while the settings screen
                                    // is showing; onActivityResult resolves it on return.
                                    result.setKeepCallback(true);
                                    Callback.sendPluginResult(result);
                                    return;
                                }
                            })
                            .setNegativeButton("不使用该功能", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    GetPermissionHelper.this.Callback.success(UNAuthorized_CODE);
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#888888"));
                }
            }

        } catch (Exception e) {
            this.Callback.error("get permissions error");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == APPLICATION_DETAILS_SETTINGS_REQ_CODE) {
            // The resultCode and intent are not used; the answer comes from rechecking the actual
            // permission state.
            boolean isGetPermission = checkPermissions();

            if (isGetPermission) {
                this.Callback.success(Authorized_CODE);
            } else {
                this.Callback.success(UNAuthorized_CODE);
            }
        }
    }

}
