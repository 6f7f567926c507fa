package com.m95e.vm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.m95e.plugin.AcclPlugin;
import com.m95e.plugin.PluginManager;
import com.m95e.plugin.ProgressDialogEx;
import com.m95e.plugin.ToastEx;
import com.m95e.utils.ApplicationEx;
import com.m95e.utils.Helper;
import com.m95e.utils.WebViewEx;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the start and the tests: starts MainActivity as Android would, calls a
 * web view's m95e bridge as its page would, and runs the main looper, collecting what reaches the
 * pages (HandleNativeMessage), the dialogs and the toasts.
 */
public class Host {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	/** page messages in arrival order: web view index, type, json */
	public final List<String[]> messages = new ArrayList<String[]>();
	/**
	 * Dialogs as they show; the reused progress dialog once per showing.
	 */
	public final List<Dialog> dialogs = new ArrayList<Dialog>();
	public final List<Toast> toasts = new ArrayList<Toast>();
	/**
	 * Per web view, the last URL already seen, to tell a new page message from an old one.
	 */
	private final List<String> _lastUrls = new ArrayList<String>();
	private Dialog _lastDialog;
	private boolean _lastShown;
	private int _toastCount;

	/** Static state lives on across runs in one JVM: each start begins from a new process's. */
	public static void reset() throws Exception {
		// Plugin managers must be cleared so that index i is this start's web view i.
		setStatic(ApplicationEx.class, "_instance", null);
		setStatic(ProgressDialogEx.class, "_progress", null);
		setStatic(ProgressDialogEx.class, "_added", false);
		setStatic(ToastEx.class, "_toast", null);
		setStatic(ToastEx.class, "_timeout", 0L);
		setStatic(ToastEx.class, "_paused", false);
		PluginManager._pluginManagers.clear();
		AcclPlugin._paused = false;
	}

	private static boolean shown(Dialog dialog) {
		// A dialog counts as shown only while its window's decor view is visible as well.
		return dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Host start() throws Exception {
		reset();
		Host host = new Host();
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		host.activity = host.controller.get();
		// Baselines are taken after setup, so start-up messages, dialogs and toasts are not
		// collected.
		for (PluginManager pm : PluginManager._pluginManagers) {
			host._lastUrls.add(shadowOf(pm.getWebView()).getLastLoadedUrl());
		}
		host._lastDialog = ShadowDialog.getLatestDialog();
		host._lastShown = shown(host._lastDialog);
		host._toastCount = ShadowToast.shownToastCount();
		return host;
	}

	/** Writes a theme's settings into the app's files, as an install or a saved update left it. */
	public static void installTheme(String folder, String settings) throws Exception {
		File theme = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
		theme.mkdirs();
		Helper.setStringToFile(theme.getPath() + "/settings.txt", settings);
	}

	public static void debugBuild() {
		// Applies to hosts started after the call, so call it before start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.m95e.vm").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/** Makes the device's active network one of that type (null: none). */
	public static NetworkInfo network(String typeName, String subtypeName, boolean connected) {
		NetworkInfo info = null;
		if (typeName != null) {
			info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, connected);
			// Type and subtype names have no setter, so they are written into the fields.
			ReflectionHelpers.setField(info, "mTypeName", typeName);
			ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		}
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
		return info;
	}

	public WebViewEx webView(int index) {
		return PluginManager._pluginManagers.get(index).getWebView();
	}

	public WebViewEx mainWebView() {
		// The theme's mainWebview index, 0 when the setting is missing.
		return webView(ApplicationEx.getCurrentSettings().optInt("mainWebview"));
	}

	/** Calls handleJSMessage on the web view's m95e bridge, as its page does. */
	public static String call(WebViewEx webView, String type, String json) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("m95e");
		Method m = bridge.getClass().getMethod("handleJSMessage", String.class, String.class);
		m.setAccessible(true);
		return (String) m.invoke(bridge, type, json);
	}

	public String call(String type, String json) throws Exception {
		return call(mainWebView(), type, json);
	}

	/** Runs main-looper tasks until nothing has come for quietMillis, or maxMillis pass. */
	public void pump(long quietMillis, long maxMillis) throws Exception {
		long start = System.currentTimeMillis();
		long last = start;
		// The quiet time restarts whenever something is collected; maxMillis caps the whole run.
		while (System.currentTimeMillis() - last < quietMillis && System.currentTimeMillis() - start < maxMillis) {
			if (collect()) last = System.currentTimeMillis();
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				if (collect()) last = System.currentTimeMillis();
			} else {
				// Sleeps on an idle looper so work on other threads can post its tasks.
				Thread.sleep(20);
			}
		}
	}

	/** Waits until a page message of that type has come, or maxMillis pass; returns its json. */
	public JSONObject await(String type, long maxMillis) throws Exception {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < maxMillis) {
			JSONObject json = message(type);
			if (json != null) return json;
			// Short pumps so the message is checked at least every 200 ms.
			pump(50, 200);
		}
		return message(type);
	}

	/** The json of the first page message of that type (an empty object when it came bare). */
	public JSONObject message(String type) throws Exception {
		for (String[] m : messages) {
			// A message sent without json is stored as empty text.
			if (m[1].equals(type)) return new JSONObject(m[2].equals("") ? "{}" : m[2]);
		}
		return null;
	}

	private boolean collect() {
		boolean got = false;
		// Web views added after start have no baseline and are skipped.
		for (int i = 0; i < PluginManager._pluginManagers.size() && i < _lastUrls.size(); i++) {
			String url = shadowOf(webView(i)).getLastLoadedUrl();
			// each message is a new string, so a repeated one still differs by identity
			if (url != _lastUrls.get(i) && url != null && url.startsWith("javascript:HandleNativeMessage(\"")) {
				// For javascript:HandleNativeMessage("geo.loc", "{\"a\":1}") the body is geo.loc",
				// "{\"a\":1}: type before ", " and json after it, unescaped.
				String body = url.substring("javascript:HandleNativeMessage(\"".length(), url.length() - 2);
				int sep = body.indexOf("\", \"");
				String json = body.substring(sep + 4).replace("\\\"", "\"").replace("\\\\", "\\");
				messages.add(new String[] {String.valueOf(i), body.substring(0, sep), json});
				got = true;
			}
			// Updated on every pass, so each URL is collected once.
			_lastUrls.set(i, url);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// the progress dialog is reused: it counts again when shown after being hidden
		if (dialog != null && (dialog != _lastDialog || shown(dialog) && !_lastShown)) {
			dialogs.add(dialog);
			_lastDialog = dialog;
			got = true;
		}
		// Tracked on every pass, so a hide followed by a show is seen as a new showing.
		_lastShown = shown(dialog);
		while (_toastCount < ShadowToast.shownToastCount()) {
			toasts.add(ShadowToast.getLatestToast());
			_toastCount++;
			got = true;
		}
		return got;
	}
}
