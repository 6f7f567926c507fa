/*
 * Runs the app's main screen, registers the plugin set with a PluginManager, and acts as the "cmd"
 * plugin itself. onCreate schedules an UpdaterChecker to run once after ten seconds. Its reply
 * comes back through _handler to onHandleMessage, which either shows an update dialog or starts an
 * UpdaterDownloader. Camera results and Back and Menu key presses are forwarded as named messages
 * through the manager, which is stored only when init is called, so init must run before those
 * callbacks.
 */
package com.m95e.vm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.widget.TextView;

import com.m95e.plugin.AcclPlugin;
import com.m95e.plugin.CachePlugin;
import com.m95e.plugin.CameraPlugin;
import com.m95e.plugin.DevicePlugin;
import com.m95e.plugin.FilePlugin;
import com.m95e.plugin.Geo3Plugin;
import com.m95e.plugin.GesPlugin;
import com.m95e.plugin.HttpPlugin;
import com.m95e.plugin.IPlugin;
import com.m95e.plugin.LogPlugin;
import com.m95e.plugin.NetPlugin;
import com.m95e.plugin.PluginManager;
import com.m95e.plugin.UIPlugin;
import com.m95e.plugin.UmengPlugin;
import com.m95e.utils.ActivityEx;
import com.m95e.utils.ApplicationEx;
import com.m95e.utils.EventListener;
import com.m95e.utils.Helper;
import com.m95e.utils.UpdaterChecker;
import com.m95e.utils.UpdaterDownloader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import org.json.JSONObject;

public class MainActivity extends ActivityEx implements IPlugin {
	/**
	 * Created in onCreate and handed to UpdaterChecker; each message it receives is passed to
	 * onHandleMessage.
	 */
	private Handler _handler;
	/**
	 * Assigned only in init; onActivityResult, onKeyDown and handleMessage rely on it.
	 */
	private PluginManager _pluginManager;
	
	/**
	 * Returns a builder with the app name as its title and desc rendered as HTML in a TextView;
	 * callers add the buttons.
	 */
	private AlertDialog.Builder createAlertDialogBuilder(String desc) {
		TextView view = new TextView(this);
		Spanned s = Html.fromHtml(desc);
		
		view.setText(s);
		Linkify.addLinks(view, Linkify.WEB_URLS);
		view.setTextColor(Color.parseColor("#FFFFFF"));
		view.setLinkTextColor(Color.parseColor("#219AC6"));
		view.setTextSize(14);
		// Padding is 8 by 4 density units, converted to pixels.
		view.setPadding(getDensitySize(8), getDensitySize(4), getDensitySize(8), getDensitySize(4));
		view.setLineSpacing(0, 1.25f);
		// Without a movement method the links in the text would not react to taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		
		return new AlertDialog.Builder(this)
		.setTitle(ApplicationEx.AppName)
		.setView(view);
	}
	
	public void onHandleMessage(Message msg) {
		// Only the updater result is handled; msg.obj is the checker's JSON reply.
		switch(msg.what) {
			case EventListener.EventUpdaterStarterResult: {
				JSONObject reply = (JSONObject)msg.obj;
				JSONObject info = reply.optJSONObject("app");
				String type;
				
				// An "app" section takes precedence over "theme"; if neither is present, nothing
				// is shown.
				if (info == null) {
					info = reply.optJSONObject("theme");
					if (info == null) break;
					type = "theme";
				} else {
					type = "app";
				}
				
				final String desc = info.optString("desc");
				boolean needUpdate = info.optBoolean("needUpdate");
				boolean mustUpdate = info.optBoolean("mustUpdate");
				final String url = info.optString("url");
				
				// A theme update downloads at once, with no dialog, when either flag is set.
				if (type.equals("theme") && (needUpdate || mustUpdate)) {
					new UpdaterDownloader(this, type).execute(url);
					break;
				}
				
				AlertDialog.Builder ad;
				AlertDialog dialog;
				// Effectively-final copy so the anonymous click listeners can capture it.
				final String s = type;
				
				// A required update offers only updating or exiting the process.
				if (mustUpdate) {
					ad = createAlertDialogBuilder(desc)
						.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new UpdaterDownloader(MainActivity.this, s).execute(url);
							}
						})
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								System.exit(0);
							}
						});
					dialog = ad.create();
					dialog.show();
				} else if (needUpdate) {
					// When the URL does not answer 200, desc is still shown, but only with a
					// dismiss button.
					if (!checkURL(url)) {
						ad = createAlertDialogBuilder(desc)
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
						dialog = ad.create();
						dialog.show();
						break;
					}
					ad = createAlertDialogBuilder(desc)
						.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new UpdaterDownloader(MainActivity.this, s).execute(url);
							}
						})
						.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					dialog = ad.create();
					dialog.show();
				}
				break;
			}
		}
	}
	
	/**
	 * Adds 0.999 before truncating, so almost any fraction rounds up: 4 at density 1.33 gives 5.32
	 * + 0.999 = 6.319, which becomes 6.
	 */
	private int getDensitySize(int value) {
		return (int)(value * ApplicationEx.DisplayDensity + 0.999f);
	}
	
	/**
	 * Returns true only if a GET returns status 200; a bad URL, a failed connection or the
	 * 2-second connect timeout all give false.
	 */
	private boolean checkURL(String sUrl) {
		boolean res = false;
		try {
			URL url = new URL(sUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(2000);
			con.setRequestMethod("GET");
			con.addRequestProperty("User-Agent", ApplicationEx.UserAgent);
			con.connect();
			int retCode = con.getResponseCode();
			res = retCode == 200;
			con.disconnect();
		} catch(Exception e) {
		}
		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already available while the base class runs.
		ApplicationEx.AppName = getString(R.string.app_name);
		super.onCreate(savedInstanceState);
		
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onHandleMessage(msg);
			}
		};
		
		// The last argument is the "version" value from the current settings.
		UpdaterChecker updater = new UpdaterChecker(
			_handler,
			ApplicationEx.UUID,
			ApplicationEx.PackageName,
			ApplicationEx.AppVersion,
			ApplicationEx.getCurrentSettings().optString("version")
		);
		
		Timer timer = new Timer();
		// Runs the checker once, 10,000 ms from now, on the timer's own thread.
		timer.schedule(updater, 10 * 1000);
	}
	
	@Override
	protected void AddPlugin(PluginManager pm, boolean main) {
		if (main) pm.addPlugin(this);
		pm.addPlugin(new LogPlugin(Helper.isDebugMode(this)));
		
		pm.addPlugin(new HttpPlugin(ApplicationEx.UserAgent));
		pm.addPlugin(new CachePlugin());
		pm.addPlugin(new DevicePlugin());
		pm.addPlugin(new UmengPlugin());
		pm.addPlugin(new UIPlugin());
		pm.addPlugin(new NetPlugin());
		
		pm.addPlugin(new Geo3Plugin());
		pm.addPlugin(new GesPlugin());
		pm.addPlugin(new FilePlugin());
		pm.addPlugin(new CameraPlugin());
		pm.addPlugin(new AcclPlugin(R.raw.shake));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored; an OK result sends the returned "path" extra, and any
		// other result sends a cancel.
		if (requestCode != CameraPlugin.GETIMAGE) return;
		if (resultCode == RESULT_OK) {
			JSONObject json = new JSONObject();
			try {
				json.put("path", data.getStringExtra("path"));
			} catch (Exception e) {
			}
			_pluginManager.sendMessage("camera.pick", json);
		} else {
			_pluginManager.sendMessage("camera.cancel", null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back keeps repeating while it is held; once the repeat count reaches 6 the process
		// exits. A first press (repeat 0) becomes notify.backClick, and repeats 1 to 5 are
		// consumed without any action.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() >= 6)) {
			System.exit(0);
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				(event.getRepeatCount() == 0)) {
			_pluginManager.sendMessage("notify.backClick", null);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			_pluginManager.sendMessage("notify.menuClick", null);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void init(PluginManager pm) {
		_pluginManager = pm;
	}

	@Override
	public JSONObject handleMessage(String action, JSONObject jparam)
			throws Exception {
		// Only "exit" does anything; every other action returns null.
		if (action.equals("exit")) System.exit(0);
		return null;
	}

	@Override
	public void close() {} // no-op

	@Override
	public String getTypeRootName() {
		return "cmd";
	}

	@Override
	public String[] getParameterTable(String action) {
		if (action.equals("gesture"))
			return new String[]{"enabled"};
		return null;
	}
}
