/*
 * A WebView that loads a homepage with JavaScript and file access enabled, routes links, and forms
 * a two-way bridge with a PluginManager. Pages call handleJSMessage on the object exposed as
 * "m95e", and native code calls the page's HandleNativeMessage function through sendMessage. It
 * also watches touches: when swiped is true, a mostly horizontal drag is kept from the page and
 * reported on release as a "ges.swipe" message with direction LEFT or RIGHT. bindPluginManager
 * must run before pages use the bridge and before a swipe is reported, since both rely on the
 * stored manager.
 */
package com.m95e.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.m95e.plugin.PluginManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewEx extends WebView {
	public WebViewEx(Activity activity, String homepage) {
		super(activity);

		this._activity = activity;

		this.initWebView(homepage);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String homepage) {
		// Returning true means the WebView never loads a URL by itself; the branches below decide
		// what happens.
		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// httpe:// links open outside as http://
				if (url.startsWith("httpe://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("httpe://", "http://")));
					WebViewEx.this._activity.startActivity(intent);
				} else if (url.startsWith("mailto:")) {
					// mailto links are ignored
				} else {
					// stay on the inner webview.
					view.loadUrl(url);
				}
				return true;
			}
		});

		this.setWebChromeClient(new WebChromeClient());

		// some initialize
		this.setFocusable(true);
		this.requestFocus();
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		// Initial scale is in percent: density 2.0 gives 200, so pages are drawn at device
		// density.
		this.setInitialScale((int) (100 * ApplicationEx.DisplayDensity));

		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setSupportZoom(false);
		this.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

		if (Helper.isDebugMode(this.getContext())) {
			// Debug builds skip the cache so page changes show up on reload.
			this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		// load url
		this.loadUrl(homepage);
	}

	/**
	 * The call is posted to the UI thread because the WebView must be driven from there; the
	 * method returns null at once and gets nothing back from the page.
	 */
	public String sendMessage(final String typeFullName, final JSONObject jsonParameter) {
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebViewEx.this.loadUrl("javascript:HandleNativeMessage(\"" + typeFullName + "\", \""
						+ WebViewEx.this.encodeJSONToJS(jsonParameter) + "\")");
			}
		});

		return null;
	}

	/**
	 * Backslashes are escaped before double quotes so the JSON can sit inside a double-quoted JS
	 * string; the reverse order would double the backslashes just added. Example: {"a":"x"}
	 * becomes {\"a\":\"x\"}. Null gives "".
	 */
	private String encodeJSONToJS(JSONObject srcJSON) {
		if (srcJSON == null)
			return "";

		String src = srcJSON.toString();
		Pattern p = Pattern.compile("\\\\");
		Matcher m = p.matcher(src);

		src = m.replaceAll("\\\\\\\\");
		p = Pattern.compile("\\\"");
		m = p.matcher(src);

		src = m.replaceAll("\\\\\"");

		return src;
	}

	public PluginManager getPluginManager() {
		return this._pluginManager;
	}

	public void bindPluginManager(PluginManager pluginManager) {
		this.addJavascriptInterface(new JSCallNativeBridge(pluginManager), "m95e");
		this._pluginManager = pluginManager;
	}

	class JSCallNativeBridge {
		public JSCallNativeBridge(PluginManager pluginManager) {
			this._pluginManager = pluginManager;
		}

		public String handleJSMessage(String typeFullName, String parameter) {
			return this._pluginManager.handleMessage(typeFullName, parameter);
		}

		private PluginManager _pluginManager;
	}

	private Activity _activity;
	private PluginManager _pluginManager;

	/**
	 * When false, every touch goes to the WebView unchanged and no swipe is reported.
	 */
	public boolean swiped = false;

	private float downX;
	private float downY;
	/**
	 * 1 after a down with direction not yet known, 2 once a horizontal swipe is recognised, 0
	 * otherwise.
	 */
	private int moved = 0;

	private boolean propagate(MotionEvent e) {
		Log.d(ApplicationEx.TAG, "propageted");
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A non-clickable view consumes every touch, so the page receives none.
		if (!this.isClickable()) {
			return true;
		}

		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			moved = 1;
			downX = e.getX();
			downY = e.getY();

			Log.d(ApplicationEx.TAG, "ondown: " + downX + ',' + downY + ',' + moved);
			return propagate(e);
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (!swiped)
				return propagate(e);

			Log.d(ApplicationEx.TAG, "onmove: " + moved);

			if (moved == 1) {
				final float x = e.getX();
				final float y = e.getY();

				float xDiff = Math.abs(x - downX);
				float yDiff = Math.abs(y - downY);

				// Only the first move after a down decides: under 30 degrees from horizontal and
				// more than 3 px across gives 2, anything else 0. Example: dx 40, dy 10 is about
				// 14 degrees, so 2.
				moved = ((float) Math.toDegrees(Math.atan2(yDiff, xDiff)) < 30.0f && xDiff > 3) ? 2 : 0;
			}

			Log.d(ApplicationEx.TAG, "onmove: " + moved);

			// Once recognised as a swipe, moves are consumed and the page does not scroll.
			if (moved == 2) {
				return true;
			}

			return propagate(e);
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			Log.d(ApplicationEx.TAG, "onup: " + moved);

			if (!swiped)
				return propagate(e);

			if (moved != 2)
				return propagate(e);

			moved = 0;

			// send "ges.swipe" message to container
			try {
				JSONObject value = new JSONObject();

				// x, y
				value.put("x", e.getX());
				value.put("y", e.getY());
				value.put("touches", 1);

				final float x = e.getX();
				final float y = e.getY();

				float xDiff = Math.abs(x - downX);
				float yDiff = Math.abs(y - downY);

				// The angle and distance are measured again from the release point, so a drag that
				// turned steep after the first move sends nothing even though its moves were
				// consumed.
				if ((float) Math.toDegrees(Math.atan2(yDiff, xDiff)) < 30.0f) {
					if (xDiff > 3) {
						Log.d(ApplicationEx.TAG, "sended");

						value.put("direction", (e.getX() > downX) ? "RIGHT" : "LEFT");
						this._pluginManager.sendMessage("ges.swipe", value);
					}
				}
			} catch (JSONException e1) {
			}
		} else {
			// ignore the else event
		}

		// Swipe releases and all other actions end here without reaching the WebView.
		return true;
	}
}
