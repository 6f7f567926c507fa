/*
 * A TimerTask that, on each run, asks an update service by HTTP GET whether a newer app or theme
 * exists for the given uuid, package and version strings. A non-empty 200 response is parsed as
 * JSON. If it has an "app" or "theme" key, the object goes to the handler as an
 * EventUpdaterStarterResult message; otherwise nothing is sent. Non-200 statuses and exceptions
 * are only logged.
 */
package com.m95e.utils;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpdaterChecker extends TimerTask {

	/**
	 * The result message is handled on the handler's own thread, not the timer thread that calls
	 * run.
	 */
	public UpdaterChecker(Handler handler, String uuid, String packageName, String applicationVersion, String themeVersion) {
		this._handler = handler;
		this._uuid = uuid;
		this._packageName = packageName;
		this._applicationVersion = applicationVersion;
		this._themeVersion = themeVersion;
	}

	@Override
	public void run() {
		JSONObject status = getUpdateStatus();

		if (status == null)
			return;

		if (status.has("app") || status.has("theme")) {
			Message msg = new Message();

			msg.what = EventListener.EventUpdaterStarterResult;
			msg.obj = status;

			this._handler.sendMessage(msg);
		}
	}

	private JSONObject getUpdateStatus() {
		try {
			// The four values are inserted into the query without URL encoding, so they must not
			// contain characters such as &, = or spaces.
			String para = String.format("uuid=%s&package=%s&applicationVersion=%s&themeVersion=%s",
					this._uuid,
					this._packageName,
					this._applicationVersion,
					this._themeVersion);
			URL url = new URL("http://app.updater.example/checkUpdate.aspx?" + para);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.addRequestProperty("User-Agent", ApplicationEx.UserAgent);
			con.connect();
			int status = con.getResponseCode();

			if (status == 200) {
				InputStream in = con.getInputStream();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 4];

				while (true) {
					int readLen = in.read(buffer);
					if (readLen == -1)
						break;

					bs.write(buffer, 0, readLen);
				}

				String contentValue = bs.toString();

				bs.close();
				in.close();
				con.disconnect();

				// An empty body gives null; a body that is not a JSON object throws into the catch
				// and also ends in null.
				return contentValue.equals("") ? null : new JSONObject(contentValue);
			} else {
				con.disconnect();
			}

			// Reached only for non-200 statuses, since the 200 branch always returns.
			Log.e(ApplicationEx.TAG, "UpdaterChecker.getUpdateStatus: status:" + status);
		} catch (Exception e) {
			Log.e(ApplicationEx.TAG, "UpdaterChecker.getUpdateStatus: " + e.toString());
		}

		return null;
	}

	private Handler _handler;
	private String _uuid;
	private String _packageName;
	private String _applicationVersion;
	private String _themeVersion;
}
