/*
 * Starts WebActivity under Robolectric and checks what its creation sets up. That covers the
 * Cordova web view tied to the layout's SystemWebView, the Clipboard plugin registered in it, the
 * launch URL loaded, and status bar and background colours that follow the system's light or dark
 * mode. background is shared with ClipboardTest for reading a view's colour.
 */
package com.gardetix.gangxiao2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.cynoren.cordova.clipboard.Clipboard;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** WebActivity starts as the README's start command starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /** The colour that setBackgroundColor gave the view. */
    public static int background(View view) {
        // Works only when the background is a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startsCordovaFromConfigXmlAndLoadsTheLaunchUrlInLightMode() throws Exception {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();

        SystemWebView webView = activity.findViewById(R.id.cordovaWebView);
        // appView is private in WebActivity, so it is read by reflection. Being the same object as
        // the layout's view shows that Cordova uses that view.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertTrue(appView.getView() == webView);
        assertTrue(appView.getPluginManager().getPlugin("Clipboard") instanceof Clipboard);
        // The loaded URL is an https localhost address; the asset read below checks that
        // www/index.html is packaged and does not start empty.
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            assertTrue(page.read() > 0);
        }
        // Creation sets the static flag that isIsShowedMain reads.
        assertTrue(WebActivity.isIsShowedMain());

        Window window = activity.getWindow();
        assertEquals(Color.WHITE, window.getStatusBarColor());
        // Light mode gives a white bar with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, and white layout and
        // web view backgrounds.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
        assertEquals(Color.WHITE, background(activity.findViewById(R.id.mainlayout)));
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
    }

    /**
     * The night qualifier starts the activity in dark mode: a black bar, no light flag and black
     * backgrounds.
     */
    @Test
    @Config(qualifiers = "night")
    public void followsDarkMode() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();

        Window window = activity.getWindow();
        assertEquals(Color.BLACK, window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());
        assertEquals(Color.BLACK, background(activity.findViewById(R.id.mainlayout)));
        assertEquals(Color.BLACK, shadowOf((SystemWebView) activity.findViewById(R.id.cordovaWebView)).getBackgroundColor());
    }
}
