/*
 * Static helpers for an Android app: whether the installed package is debuggable, whether external
 * storage is mounted, recursive emptying or deleting of folders, reading text from assets or files
 * and writing it as UTF-8, and screen, status bar and window heights in pixels. The methods are
 * independent, except that getWindowHeight subtracts getStatusBarHeight from getScreenHeight.
 * getDensitySize depends on ApplicationEx.DisplayDensity already holding the display density.
 * Failures in lookups and reads are swallowed and become a default return value.
 */
package com.m95e.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class Helper {
	static public boolean isDebugMode(Context context) {
		// Starts as true, so if the package lookup fails the app is treated as debuggable.
		boolean isDebug = true;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			isDebug = (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {

		}

		return isDebug;
	}

	static public boolean isSDExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Deletes every file below directory, recursing into subfolders, but leaves the directory and
	 * all subfolders in place; if listFiles returns null the loop throws and the catch ends the
	 * call silently.
	 */
	static public void clearFolder(File directory) {
		if (directory == null)
			return;

		try {
			for (File file : directory.listFiles()) {
				if (file.isDirectory())
					clearFolder(file);
				else
					file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same walk as clearFolder, but each subfolder is emptied and then deleted by its recursive
	 * call, and finally directory itself.
	 */
	static public void clearFolderEx(File directory) {
		if (directory == null)
			return;

		try {
			for (File file : directory.listFiles()) {
				if (file.isDirectory())
					clearFolderEx(file);
				else
					file.delete();
			}

			// Runs after the loop because File.delete fails on a non-empty directory; a child that
			// could not be deleted makes this return false silently.
			directory.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns "" when the asset is missing or cannot be read.
	 */
	static public String getStringFromAssets(Context context, String fileName) {
		String result = "";

		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];

			while (true) {
				int readLen = in.read(buffer);
				if (readLen == -1)
					break;

				bs.write(buffer, 0, readLen);
			}

			// Decodes with the platform default charset, which is UTF-8 on Android.
			String content = bs.toString();
			bs.close();
			in.close();
			result = content;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Unlike getStringFromAssets, returns null on failure, so callers can tell an unreadable file
	 * from an empty one; decodes as UTF-8.
	 */
	static public String getStringFromFile(String path) {
		String result = null;

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];

			while (true) {
				int count = in.read(buffer);
				if (count == -1)
					break;

				sb.append(buffer, 0, count);
			}

			in.close();
			result = sb.toString();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Creates or truncates the file and writes value as UTF-8; IOException reaches the caller.
	 */
	static public void setStringToFile(String path, String value) throws IOException {
		BufferedWriter
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		out.write(value);
		out.close();
	}

	static public int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		@SuppressWarnings("deprecation")
		int height = wm.getDefaultDisplay().getHeight();

		return height;
	}

	static public int getStatusBarHeight(Context context) {
		int result = 0;

		try {
			// Reads the framework's internal status_bar_height dimension id by reflection and
			// resolves it to pixels; any failure leaves the result 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int id = Integer.parseInt(field.get(obj).toString());
			result = context.getResources().getDimensionPixelSize(id);
		} catch (Exception e) {
		}

		return result;
	}

	static public int getWindowHeight(Context context) {
		// Example: screen 1280 and status bar 50 give 1230; if the status bar lookup failed, the
		// full screen height is returned.
		return getScreenHeight(context) - getStatusBarHeight(context);
	}

	static public int getDensitySize(int sizeInDp) {
		// Adding 0.999 before truncation rounds fractions up: 7 dp at density 1.5 is 10.5, plus
		// 0.999 gives 11.499, so 11; 10 dp gives exactly 15.
		return (int) (sizeInDp * ApplicationEx.DisplayDensity + 0.999f);
	}
}
