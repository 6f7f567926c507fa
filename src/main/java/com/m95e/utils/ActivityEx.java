/*
 * Base activity that builds its screen from the current theme settings as a vertical stack of
 * WebViewEx views, each with its own PluginManager. onCreate must initialize ApplicationEx before
 * initLayout, because the layout reads the paths, display density and settings file that
 * initialization sets up. Registered ActivityListener objects receive pause and resume calls, and
 * destroying the activity closes every plugin manager. Subclasses supply AddPlugin to attach
 * plugins to each web view's manager.
 */
package com.m95e.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.m95e.plugin.PluginManager;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ActivityEx extends Activity {

    /**
     * Listeners are called in the order they were added; one added twice is called twice.
     */
    private ArrayList<ActivityListener> _listeners = new ArrayList<ActivityListener>();

    public void addListener(ActivityListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(ActivityListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.enabled = Helper.isDebugMode(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // In debug mode the cache folder and the WebView databases are deleted on every start.
        if (Helper.isDebugMode(this)) {
            Helper.clearFolder(this.getCacheDir());
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
        }
        ApplicationEx.getApplication(this);
        initLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners hear of a pause before Mobclick does, and of a resume after Mobclick does.
        for (ActivityListener listener : _listeners) {
            listener.onPause();
        }
        if (!Helper.isDebugMode(this)) MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Helper.isDebugMode(this)) MobclickAgent.onResume(this);
        for (ActivityListener listener : _listeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // closeAll is static, so it covers the managers of every web view; failures are only
            // logged.
            PluginManager.closeAll();
        } catch (Exception e) {
            Log.e(ApplicationEx.TAG, "ActivityEx.onDestroy: " + e.toString());
        }
    }

    /**
     * Called once per web view in settings order, with mainWebView true only for the index given
     * by the "mainWebview" setting.
     */
    protected abstract void AddPlugin(PluginManager pluginManager, boolean mainWebView);

    private void initLayout() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制为竖屏

            FrameLayout outer = new FrameLayout(this);
            outer.setId(9999);

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            outer.addView(container);

            // read webviews from settings
            JSONObject settings = ApplicationEx.getCurrentSettings();
            // A missing "webviews" or "mainWebview" key throws, is logged below, and leaves no
            // content view set.
            JSONArray webViewSettings = settings.getJSONArray("webviews");
            int length = webViewSettings.length();
            int mainWebviewIndex = settings.getInt("mainWebview");

            // set webviews' height
            int windowHeight = Helper.getWindowHeight(this);
            int[] h = new int[length];
            int hTotal = 0;
            int iStar = -1;
            for (int i = 0; i < length; i++) {
                String height = webViewSettings.getJSONObject(i).optString("height");
                if (height.equals("*")) {
                    iStar = i;
                } else {
                    // Values below 1 are a fraction of window height, others are dp, for example
                    // 0.1 of 800 gives 80, and 50 at density 2 gives 100. The 0.999 rounds up. A
                    // non-number height throws and leaves the layout unset.
                    if (Float.valueOf(height) < 1) {
                        h[i] = (int) (windowHeight * Float.valueOf(height) + 0.999f);
                    } else {
                        h[i] = (int) (Float.valueOf(height) * ApplicationEx.DisplayDensity + 0.999f);
                    }
                    hTotal += h[i];
                }
            }
            // A "*" entry takes the space left over, floored at 0. For example, in an 800 window
            // with heights "0.1" and "50" at density 2 it gets 800 - 80 - 100 = 620. If several
            // entries are "*", only the last gets the remainder and the others keep height 0.
            if (iStar != -1) {
                h[iStar] = windowHeight - hTotal;
                if (h[iStar] < 0) h[iStar] = 0;
            }

            // init webviews
            for (int i = 0; i < length; i++) {
                String homepage = webViewSettings.getJSONObject(i).optString("homepage");
                // if homepage is a url（with '://'）, use it directly, or it's local
                if (homepage.indexOf("://") < 0) homepage = "file://" + ApplicationEx.AppFilePath + File.separator
                        + ApplicationEx.ThemeName + File.separator + homepage;
                WebViewEx webView = new WebViewEx(this, homepage);

                // set webviews' height
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        h[i]);
                container.addView(webView, params);

                // set webviews' plugins
                PluginManager pluginManager = new PluginManager(this, webView);
                pluginManager.init();
                AddPlugin(pluginManager, i == mainWebviewIndex);
            }
            setContentView(outer);
        } catch (Exception e) {
            Log.e(ApplicationEx.TAG, "ActivityEx.initLayout: " + e.toString());
        }
    }

}
