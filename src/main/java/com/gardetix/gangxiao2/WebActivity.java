/*
 * Hosts the Cordova web view inside a custom layout and colors the status bar and main layout for
 * light or dark night mode. `onCreate` marks the activity as shown in a static flag, sets the
 * layout, initializes Cordova, applies bar colors and loads the launch URL. Cordova's `init`
 * creates the web view through `makeWebView` and `createViews`, which are overridden to use the
 * `SystemWebView` already in the layout. The public `changeBar(String, String)` is also called by
 * the plugin, on the UI thread.
 */
package com.gardetix.gangxiao2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebActivity extends CordovaActivity {

    private final String TAG = WebActivity.class.getSimpleName();
    /**
     * Static, so it stays set across activity instances; onCreate sets it to true.
     */
    private static boolean isShowedMain = false;

    public static boolean isIsShowedMain() {
        return isShowedMain;
    }

    private void setIsShowedMain(boolean isShowedMain) {
        WebActivity.isShowedMain = isShowedMain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w("NoticeTest", "onCreate");
        super.onCreate(savedInstanceState);
        setIsShowedMain(true);
        // The layout must be in place before init, because init calls makeWebView, which looks up
        // the web view by id in that layout.
        this.setContentView(R.layout.main_layout);
        this.init();
        this.changeBar();
        this.loadUrl(this.launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.w("NoticeTest", "onNewIntent");
        super.onNewIntent(intent);
        processExtraData(intent);
    }

    private void processExtraData(Intent intent){
    }

    @Override
    protected CordovaWebView makeWebView() {
        SystemWebView systemWebView = findViewById(R.id.cordovaWebView);
        // Compatibility mode allows a secure page to load some insecure subresources instead of
        // blocking all of them.
        systemWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        return new CordovaWebViewImpl(new SystemWebViewEngine(systemWebView));

    }

    @Override
    protected void createViews() {
        this.setViewBGColor();
        this.appView.getView().requestFocusFromTouch();

    }


    private void setViewBGColor() {
        try {
            // A configured BackgroundColor preference takes precedence and leaves the bar
            // untouched. Without it, both background and bar follow night mode.
            if (preferences.contains("BackgroundColor")) {
                int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
                this.appView.getView().setBackgroundColor(backgroundColor);
            } else {
                //白天黑夜颜色适配
                if (this.getDarkModeStatus(WebActivity.this)) {
                    this.appView.getView().setBackgroundColor(Color.BLACK);
                    changeBar("dark", "#000000");
                } else {
                    this.appView.getView().setBackgroundColor(Color.WHITE);
                    changeBar("light", "#ffffff");
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    //白天黑夜颜色适配
    private boolean getDarkModeStatus(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void changeBar() {
        //白天黑夜颜色适配
        if (this.getDarkModeStatus(WebActivity.this)) {
            changeBar("dark", "#000000");
        } else {
            changeBar("light", "#ffffff");
        }
    }

    public void changeBar(String modeType, String barColor) {
        // Values are trimmed first; anything other than "dark", including null, takes the light
        // branch.
        modeType = modeType == null ? null : modeType.trim();
        barColor = barColor == null ? null : barColor.trim();
        if ("dark".equals(modeType)) {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor("#000000"));
            }
            // Clearing the light-status-bar flag leaves the status bar icons light on the black
            // bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            View mainlayout = findViewById(R.id.mainlayout);
            // barColor colors the main layout only, while the status bar itself is always black or
            // white here.
            mainlayout.setBackgroundColor(Color.parseColor(barColor));
        } else {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor("#ffffff"));
            }
            // The light-status-bar flag switches to dark icons so they stay visible on the white
            // bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            View mainlayout = findViewById(R.id.mainlayout);
            mainlayout.setBackgroundColor(Color.parseColor(barColor));
        }
    }

}
