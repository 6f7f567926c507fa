/*
 * Runs the app on a reported Wi-Fi network and prints what each web view loaded. It then replays
 * page calls read from the file named by the "calls" system property, printing each call's return
 * value. After each step, print writes out whatever new the host gathered: messages sent to the
 * page, dialogs and toasts. The run is stretched to at least 12 s from start so the timed update
 * check also shows.
 */
package com.m95e.vm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.m95e.plugin.PluginManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app as Android would and stands in for the page's JavaScript.
 * mvn -q test -Dtest=Launch -Dcalls=FILE, FILE holding lines "root.action {json}".
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Index of the first message not yet printed; host.messages is only read here, so print walks
	 * just the new tail each time.
	 */
	private int _printed;
	/**
	 * Text of the last toast printed, so a toast repeating the same text prints once; it starts
	 * empty, so a first toast with no text is not printed.
	 */
	private String _lastToast = "";

	@Test
	public void run() throws Exception {
		// the device is on Wi-Fi, as a phone would be
		Host.network("WIFI", "", true);
		Host host = Host.start();
		long started = System.currentTimeMillis();
		for (int i = 0; i < PluginManager._pluginManagers.size(); i++) {
			System.out.println("webview " + i + " loaded " + shadowOf(host.webView(i)).getLastLoadedUrl());
		}
		host.pump(500, 2000);
		print(host);
		String calls = System.getProperty("calls");
		// With no property set, the list is empty and only start-up and update-check output
		// appears.
		for (String line : calls == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(calls))) {
			line = line.trim();
			if (line.equals("") || line.startsWith("#")) continue;
			// Example: "ui.tip {\"message\":\"hi\"}" gives type "ui.tip" and json
			// {"message":"hi"}; a line with no space calls with empty JSON.
			int space = line.indexOf(' ');
			String type = space < 0 ? line : line.substring(0, space);
			String json = space < 0 ? "" : line.substring(space + 1).trim();
			System.out.println("> " + type + " " + json);
			System.out.println("  returns " + host.call(type, json));
			host.pump(1500, 10000);
			print(host);
		}
		// the update check runs 10 s after the start
		long left = started + 12000 - System.currentTimeMillis();
		if (left > 0) host.pump(left, left);
		print(host);
	}

	/**
	 * Dialogs and toasts are removed as they are printed, while messages stay and are tracked by
	 * _printed.
	 */
	private void print(Host host) {
		for (; _printed < host.messages.size(); _printed++) {
			String[] m = host.messages.get(_printed);
			System.out.println("  page " + m[0] + ": HandleNativeMessage(\"" + m[1] + "\", " + m[2] + ")");
		}
		while (!host.dialogs.isEmpty()) {
			Dialog d = host.dialogs.remove(0);
			// the progress dialog's text is in the content view that ProgressDialogEx sets
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				// Prefers the dialog's message and falls back to the text inside its custom view.
				String text = s.getMessage() != null && s.getMessage().length() > 0 ? s.getMessage().toString() : texts(s.getView());
				System.out.println("  dialog: " + s.getTitle() + ": " + text + buttons((AlertDialog) d));
			} else {
				System.out.println("  dialog: " + texts(d.getWindow().getDecorView()));
			}
		}
		while (!host.toasts.isEmpty()) {
			Toast t = host.toasts.remove(0);
			String text = texts(t.getView());
			if (!text.equals(_lastToast)) System.out.println("  toast: " + text);
			_lastToast = text;
		}
	}

	/**
	 * which -3, -2, -1 are the platform's BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE, so
	 * labels come out in that order; e.g. a confirm with positive 是 and negative 否 gives " [否]
	 * [是]". Hidden or empty buttons are left out.
	 */
	static String buttons(AlertDialog d) {
		String s = "";
		for (int which = -3; which <= -1; which++) {
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) s += " [" + b.getText() + "]";
		}
		return s;
	}

	/**
	 * Depth-first text of a view tree, joining non-empty texts with single spaces. A TextView, a
	 * Button included, returns its own text without descending; a null or plain view gives "".
	 */
	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (!t.equals("")) s += (s.equals("") ? "" : " ") + t;
			}
		}
		return s;
	}
}
