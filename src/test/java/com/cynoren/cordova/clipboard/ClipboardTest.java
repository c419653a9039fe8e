/*
 * Drives the Clipboard plugin of a fully started WebActivity through PluginCall.call, which runs
 * one action and keeps every PluginResult the plugin sends back. The tests then check the status
 * and message of the last answer. Each test gets a fresh activity from start, so clipboard text,
 * the UI-mode monitor and the bar colours do not carry over between tests. The UI-mode test needs
 * the controller kept in a field, because configuration changes reach the activity only through
 * it. The bar checks read the window's status bar colour, its system UI flags and the main
 * layout's background colour.
 */
package com.cynoren.cordova.clipboard;

import static com.cynoren.cordova.clipboard.PluginCall.assertOk;
import static com.cynoren.cordova.clipboard.PluginCall.call;
import static com.gardetix.gangxiao2.WebActivityTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.gardetix.gangxiao2.R;
import com.gardetix.gangxiao2.WebActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** The Clipboard plugin's clipboard, UI-mode, changeBar and vendor calls. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    /**
     * Kept beside the activity because configurationChange must be called on the controller that
     * built it.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume, so Cordova and its plugins are loaded before any
        // test calls an action.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void copyPasteAndClear() throws Exception {
        // copy answers with the copied text itself, and paste then reads that same text back from
        // the clipboard.
        assertOk("some text", call(activity, "copy", "some text"));
        assertOk("some text", call(activity, "paste"));
        // clear is checked by status only; the paste after it shows that the clipboard now yields
        // an empty string rather than an error.
        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "clear").last().getStatus());
        assertOk("", call(activity, "paste"));
        // copy with no argument fails to read its argument, and this comes back as a
        // JSON_EXCEPTION status rather than as an exception in the test.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call(activity, "copy").last().getStatus());
    }

    @Test
    public void uiModeMonitorReportsASwitchToItsOwnCallbackUntilStopped() throws Exception {
        // The monitor call stays open: its first answer is NO_RESULT with keepCallback set, so
        // later mode switches can arrive on the same callback.
        PluginCall monitor = call(activity, "uimodemonitorstart");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), monitor.last().getStatus());
        assertTrue(monitor.last().getKeepCallback());
        assertOk("light", call(activity, "getuimode"));

        // Adding the night qualifier changes the resources' configuration, and the controller then
        // hands it to the activity as a real configuration change would.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // Exactly one new result arrives on the monitor's own callback, a JSON object with the new
        // style, and the callback is still kept open.
        assertEquals(2, monitor.results.size());
        assertEquals("{\"style\":\"dark\"}", monitor.last().getMessage());
        assertTrue(monitor.last().getKeepCallback());
        assertOk("dark", call(activity, "getuimode"));

        // A second change to the same night configuration must not notify again, so the count
        // stays at two.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(2, monitor.results.size());

        // Stopping sends a last empty object on the monitor callback with keepCallback cleared,
        // and the stop call itself gets exactly one OK answer.
        PluginCall stop = call(activity, "uimodemonitorstop");
        assertEquals("{}", monitor.last().getMessage());
        assertFalse(monitor.last().getKeepCallback());
        assertEquals(PluginResult.Status.OK.ordinal(), stop.last().getStatus());
        assertEquals(1, stop.results.size());
    }

    /**
     * Checks the three things a mode change sets: the status bar colour, the decor view's system
     * UI flags and the main layout's background.
     */
    private void assertBar(int statusBarColor, int flags, int background) {
        Window window = activity.getWindow();
        assertEquals(statusBarColor, window.getStatusBarColor());
        assertEquals(flags, window.getDecorView().getSystemUiVisibility());
        assertEquals(background, background(activity.findViewById(R.id.mainlayout)));
    }

    @Test
    public void changUIModeAndGetNoticeChangeTheBar() throws Exception {
        // Dark gives a black bar with no light-status-bar flag and uses the given hex colour as
        // the layout background.
        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "changuimode", "dark", "#123456").last().getStatus());
        assertBar(Color.BLACK, View.SYSTEM_UI_FLAG_VISIBLE, Color.parseColor("#123456"));

        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "changuimode", "light", "#abcdef").last().getStatus());
        assertBar(Color.WHITE, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.parseColor("#abcdef"));

        // getnotice takes the same arguments as changuimode and has the same effect on the bar.
        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "getnotice", "dark", "#654321").last().getStatus());
        assertBar(Color.BLACK, View.SYSTEM_UI_FLAG_VISIBLE, Color.parseColor("#654321"));

        // A colour string that Color.parseColor cannot read yields an ERROR status.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(activity, "changuimode", "dark", "no colour").last().getStatus());
    }

    @Test
    public void getVendorMapsTheBrand() throws Exception {
        // ShadowBuild replaces the device brand. Two brands map to lower-case vendor names, the
        // second to a name other than its own, and any other brand gives "unknow".
        ShadowBuild.setBrand("Xiaomi");
        assertOk("xiaomi", call(activity, "getVendor"));
        ShadowBuild.setBrand("HONOR");
        assertOk("huawei", call(activity, "getVendor"));
        ShadowBuild.setBrand("nokia");
        assertOk("unknow", call(activity, "getVendor"));
    }
}
