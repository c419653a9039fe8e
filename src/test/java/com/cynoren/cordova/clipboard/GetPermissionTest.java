/*
 * Runs the getPermission action on a started WebActivity and plays the user's part through
 * Robolectric. That means tapping buttons on the latest AlertDialog, answering the recorded system
 * permission request, and coming back from the app's settings screen. A call's answer is checked
 * only after the step that ends its flow. The main looper is idled after each dialog action so
 * that posted work runs before the next check. Each permission type asks for a fixed set of
 * Android permissions, compared against what the request recorded.
 */
package com.cynoren.cordova.clipboard;

import static com.cynoren.cordova.clipboard.PluginCall.assertOk;
import static com.cynoren.cordova.clipboard.PluginCall.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gardetix.gangxiao2.WebActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The getPermission action's dialogs, the system request and the settings round trip. */
@RunWith(RobolectricTestRunner.class)
public class GetPermissionTest {
    private WebActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    private PluginCall getPermission(String type, boolean needDialog, String message) throws Exception {
        // The second argument is always "action"; the tests vary only the type, whether a dialog
        // comes first, and the dialog's message.
        return call(activity, "getPermission", type, "action", needDialog, message);
    }

    /** The dialog on screen: checks its message and taps the button. */
    private void tap(String message, int button) {
        // The cast to the AppCompat AlertDialog gives access to getButton and the message view;
        // contains lets a later dialog be matched by part of its text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The back key leaves the dialog on screen, so one of its buttons still answers the call. */
    private void pressBack() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The assert below confirms that back does not dismiss the dialog, so the call still waits
        // for a button.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    /** Answers the last system request: every permission granted or every one denied. */
    private String[] answerRequest(boolean grant) {
        // Robolectric records the request instead of showing a prompt; the result array is sized
        // to the number of permissions asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application too makes later permission checks see the grant,
            // not only this callback.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivered through the activity, as Android does once the prompt closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    @Test
    public void dialogThenRequestThenGranted() throws Exception {
        PluginCall call = getPermission("PHOTOLIBRARY", true, "需要读取相册");
        tap("需要读取相册", DialogInterface.BUTTON_POSITIVE);
        String[] asked = answerRequest(true);

        // PHOTOLIBRARY asks for the two media read permissions.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, asked);
        assertOk("authorized", call);
    }

    @Test
    public void deniedThenSettingsAndTheRecheckOnReturn() throws Exception {
        // Three rounds on CAMERA: decline the first dialog; deny the request and then decline the
        // follow-up dialog; deny and then go to settings. Only the last ends authorized.
        PluginCall declined = getPermission("CAMERA", true, "需要摄像头");
        pressBack();
        tap("需要摄像头", DialogInterface.BUTTON_NEGATIVE);
        assertOk("unauthorized", declined);

        PluginCall deniedThenDeclined = getPermission("CAMERA", true, "需要摄像头");
        tap("需要摄像头", DialogInterface.BUTTON_POSITIVE);
        answerRequest(false);
        pressBack();
        tap("摄像头", DialogInterface.BUTTON_NEGATIVE);
        assertOk("unauthorized", deniedThenDeclined);

        PluginCall settings = getPermission("CAMERA", true, "需要摄像头");
        tap("需要摄像头", DialogInterface.BUTTON_POSITIVE);
        answerRequest(false);
        tap("摄像头", DialogInterface.BUTTON_POSITIVE);
        // The follow-up dialog's positive button opens this app's details page in settings for a
        // result, and meanwhile the call is kept open with NO_RESULT.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), settings.last().getStatus());
        assertTrue(settings.last().getKeepCallback());

        // The permission is granted while away, and returning from settings turns the waiting call
        // into authorized.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertOk("authorized", settings);
    }

    @Test
    public void unknownTypeHeldNoDialogAndEmptyMessage() throws Exception {
        // A type outside the known set gives ERROR with a fixed message.
        PluginCall unknown = getPermission("MICROPHONE", true, "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.last().getStatus());
        assertEquals("无法获取未知的权限", unknown.last().getStrMessage());

        // Without the dialog and with nothing granted, the answer is unauthorized at once.
        assertOk("unauthorized", getPermission("CAMERA", false, "需要摄像头"));

        // An empty message skips the dialog even when one is asked for and goes straight to the
        // request; TAKEPHOTO asks for the camera plus the two media permissions.
        PluginCall straight = getPermission("TAKEPHOTO", true, "");
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO}, answerRequest(true));
        assertOk("authorized", straight);

        // Once granted, CAMERA answers authorized at once, with no tap needed.
        assertOk("authorized", getPermission("CAMERA", true, "需要摄像头"));
    }
}
