/*
 * An AsyncTask that downloads one file from the URL given to execute into a "95e" folder on
 * external storage. The file is named by the current time in milliseconds, plus .apk for type
 * "app" or .zip for "theme". For "app", a NotificationHelper shows an ongoing notification with
 * percent progress from onPreExecute until onPostExecute cancels it; other types get no
 * notification. If the download completes without an exception, onPostExecute opens the APK with a
 * view intent, or hands the zip path to ApplicationEx.saveTheme.
 */
package com.m95e.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdaterDownloader extends AsyncTask<String, Integer, Void> {

	public UpdaterDownloader(Context context, String type) {
		this._context = context;
		this._type = type;

		// type is compared with equals, so it must not be null; only "app" gets a notification
		// helper, and every helper call below is guarded by a null check.
		if (this._type.equals("app"))
			this._notificationHelper = new NotificationHelper();
	}

	@Override
	protected void onPreExecute() {
		if (this._notificationHelper != null)
			this._notificationHelper.createNotification();
	}

	@Override
	protected Void doInBackground(String... urls) {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet get = new HttpGet(urls[0]);
			get.addHeader("User-Agent", ApplicationEx.UserAgent);

			HttpResponse response = httpClient.execute(get);
			long fileLength = response.getEntity().getContentLength();

			String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "95e";
			File dir = new File(dirName);
			if (!dir.exists())
				dir.mkdirs();

			// The millisecond time keeps successive downloads from overwriting each other; any
			// other type than "app" or "theme" gets no extension.
			this._fileName = dirName + File.separator + new Date().getTime();

			if (this._type.equals("app"))
				this._fileName += ".apk";
			else if (this._type.equals("theme"))
				this._fileName += ".zip";

			OutputStream output = new FileOutputStream(this._fileName);
			byte[] buf = new byte[1024 * 4];
			long readTotal = 0;
			InputStream input = response.getEntity().getContent();

			while (true) {
				int readCount = input.read(buf);
				if (readCount == -1)
					break;

				readTotal += readCount;
				// Percent of Content-Length read so far: 2048 of 8192 bytes gives 25.
				this.onProgressUpdate((int) (readTotal * 100 / fileLength));

				output.write(buf, 0, readCount);
			}

			output.flush();
			output.close();
			input.close();
			// The connection manager is shut down on both the success and the exception path, so
			// the client's connections are released.
			httpClient.getConnectionManager().shutdown();

			// Set only after the whole body is written; onPostExecute acts on the file only when
			// this is true.
			this._succeeded = true;
		} catch (Exception e) {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (this._notificationHelper != null)
			this._notificationHelper.progressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this._notificationHelper != null)
			this._notificationHelper.completed();

		if (this._succeeded) {
			if (this._type.equals("app")) {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setDataAndType(Uri.parse("file://" + this._fileName), "application/vnd.android.package-archive");

				this._context.startActivity(i);
			} else if (this._type.equals("theme")) {
				ApplicationEx.saveTheme(this._fileName);
			}
		}
	}

	/**
	 * Owns one notification with the fixed id 1; createNotification must run before progressUpdate
	 * or completed, because it sets the manager, notification and intent they use.
	 */
	class NotificationHelper {
		public void createNotification() {
			this._notificationManager = (NotificationManager) UpdaterDownloader.this._context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			this._notification = new Notification(android.R.drawable.stat_sys_download,
					"下载中...",
					System.currentTimeMillis());

			// Wraps an empty Intent, used as the content intent that setLatestEventInfo requires.
			this._intent = PendingIntent.getActivity(UpdaterDownloader.this._context, 0, new Intent(), 0);

			this._notification.setLatestEventInfo(UpdaterDownloader.this._context, this._title, "已完成0%", this._intent);

			// The ongoing flag keeps the user from dismissing it while the download runs.
			this._notification.flags |= Notification.FLAG_ONGOING_EVENT;

			this._notificationManager.notify(this.NotificationID, this._notification);
		}

		public void progressUpdate(int percentageComplete) {
			// Posting again under the same id replaces the shown notification instead of adding a
			// second one.
			this._notification.setLatestEventInfo(UpdaterDownloader.this._context, this._title, "已完成" + percentageComplete
					+ "%", this._intent);

			this._notificationManager.notify(this.NotificationID, this._notification);
		}

		public void completed() {
			this._notificationManager.cancel(this.NotificationID);
		}

		private final int NotificationID = 1;
		private final CharSequence _title = "下载";
		private PendingIntent _intent;
		private Notification _notification;
		private NotificationManager _notificationManager;
	}

	private Context _context;
	private NotificationHelper _notificationHelper;
	private String _fileName;
	private String _type;
	private boolean _succeeded = false;
}
