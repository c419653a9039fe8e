package com.cynoren.cordova.clipboard;

import static org.junit.Assert.assertEquals;

import com.gardetix.gangxiao2.WebActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One call of the started app's Clipboard plugin, as Cordova makes it, with what the plugin sends back. */
class PluginCall extends CallbackContext {
    /**
     * Every result sent to this call, in order, including the interim ones sent with keepCallback.
     */
    final List<PluginResult> results = new ArrayList<>();

    private PluginCall() {
        // The results never reach a web view, because sendPluginResult below only records them.
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    PluginResult last() {
        // Throws IndexOutOfBoundsException if the plugin has sent nothing yet.
        return results.get(results.size() - 1);
    }

    /** The call's last answer is OK with this message. */
    static void assertOk(String message, PluginCall call) {
        assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
        assertEquals(message, call.last().getStrMessage());
    }

    /** The plugin that config.xml registers under the service name Clipboard. */
    static CordovaPlugin clipboard(WebActivity activity) {
        // appView is read by reflection from WebActivity's field of that name, so renaming the
        // field breaks every test.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return appView.getPluginManager().getPlugin("Clipboard");
    }

    static PluginCall call(WebActivity activity, String action, Object... args) throws JSONException {
        PluginCall call = new PluginCall();
        // execute runs on the test thread. Anything the plugin posts to the main looper answers
        // only after the looper is idled.
        clipboard(activity).execute(action, new JSONArray(Arrays.asList(args)), call);
        return call;
    }
}
