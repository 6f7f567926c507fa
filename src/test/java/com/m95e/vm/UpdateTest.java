/*
 * Runs UpdateServer on a temporary folder of release files and starts the app. It then runs the
 * update check at once with the activity's own handler, so replies are handled when the main
 * looper is pumped. The tests check the dialog buttons, the installer intent, the theme saved for
 * the next start, and that no zip entry is written outside the files folder.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.m95e.utils.ApplicationEx;
import com.m95e.utils.UpdaterChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import updater.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder releases = new TemporaryFolder();
	/**
	 * One server per test; it is stopped before a new one starts and again after the test, since
	 * both bind the same port.
	 */
	private UpdateServer _server;

	@After
	public void stopServer() {
		if (_server != null) _server.stop();
	}

	private File release(String name, byte[] content) throws Exception {
		File f = new File(releases.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** Starts the app against the update server and runs its update check at once, not 10 s on;
	 *  the reply waits on the main looper. */
	private Host startAndCheck(String minAppVersion) throws Exception {
		if (_server != null) _server.stop();
		_server = new UpdateServer(releases.getRoot(), minAppVersion, 80);
		_server.start();
		Host host = Host.start();
		// The activity's private handler, fetched by reflection, so the checker's reply is posted
		// where the activity handles it.
		Handler handler = ReflectionHelpers.getField(host.activity, "_handler");
		new UpdaterChecker(handler, ApplicationEx.UUID, ApplicationEx.PackageName, ApplicationEx.AppVersion,
				ApplicationEx.getCurrentSettings().optString("version")).run();
		return host;
	}

	/** The update dialog of this activity (an earlier run's timer may show its own). */
	private static AlertDialog dialog(Host host) {
		for (Dialog d : host.dialogs) {
			Context c = d.getContext();
			while (c != host.activity && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			if (c == host.activity) return (AlertDialog) d;
		}
		return null;
	}

	private static Intent awaitStarted(Host host) throws Exception {
		// Up to 50 rounds of pumping; returns null if nothing was started by then.
		for (int i = 0; i < 50 && shadowOf(host.activity).peekNextStartedActivity() == null; i++) host.pump(50, 100);
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void anAppUpdateAsksThenDownloadsAndOpensTheInstaller() throws Exception {
		release("app-1.1.0.apk", "APK".getBytes());
		// 1.1.0 is above the app's 1.0.0 and the caller meets minimum 1.0, so the dialog offers
		// later and update without forcing.
		Host host = startAndCheck("1.0");
		host.pump(300, 3000);
		AlertDialog dialog = dialog(host);
		assertEquals(" [以后再说] [现在更新]", Launch.buttons(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = awaitStarted(host);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer intent points at the downloaded file, whose bytes must equal the release's
		// "APK".
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void aThemeUpdateIsSavedSilentlyAndInForceAtTheNextStart() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(releases.getRoot(), "theme-2.0.zip")));
		String[][] entries = {
			{"assets/theme/settings.txt", "{\"version\":\"2.0\",\"mainWebview\":0,\"webviews\":[{\"homepage\":\"new.html\",\"height\":\"*\"}]}"},
			{"assets/theme/new.html", "<html></html>"},
			{"assets/theme/../../evil.txt", "outside"}};
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes());
		}
		zip.close();
		Host host = startAndCheck("1.0");
		File saved = new File(host.activity.getFilesDir(), ".theme/settings.txt");
		// The theme is saved in the background, so this polls up to 50 rounds for
		// ".theme/settings.txt".
		for (int i = 0; i < 50 && !saved.exists(); i++) host.pump(50, 100);
		assertTrue(saved.exists());
		// A theme update shows no dialog.
		assertNull(dialog(host));
		assertFalse(new File(host.activity.getFilesDir().getParentFile(), "evil.txt").exists());

		// The next start swaps the saved 2.0 theme in and loads its new.html.
		host = Host.start();
		assertEquals("2.0", ApplicationEx.getCurrentSettings().getString("version"));
		assertTrue(shadowOf(host.mainWebView()).getLastLoadedUrl().endsWith("/theme/new.html"));
	}

	@Test
	public void noNewerReleaseShowsNothingMustUpdateOffersExitAndAnUnreachableFileOnlyOk() throws Exception {
		release("app-1.0.0.apk", "APK".getBytes());
		release("theme-1.0.0.zip", "ZIP".getBytes());
		// Releases equal to the running versions are not newer, so the server answers {} and
		// neither a dialog nor an activity follows.
		Host host = startAndCheck("1.0");
		host.pump(300, 3000);
		assertNull(dialog(host));
		assertNull(shadowOf(host.activity).peekNextStartedActivity());

		release("app-1.2.apk", "APK".getBytes());
		// The app at 1.0.0 is below minimum 1.1, so mustUpdate is set and the negative button
		// offers exit.
		host = startAndCheck("1.1");
		host.pump(300, 3000);
		assertEquals(" [退出] [现在更新]", Launch.buttons(dialog(host)));

		host = startAndCheck("1.0");
		// The server already answered with app-1.2.apk, but the file is deleted before the looper
		// runs, so its URL now returns 404 and the dialog offers a single button.
		new File(releases.getRoot(), "app-1.2.apk").delete();
		host.pump(300, 3000);
		assertEquals(" [确定]", Launch.buttons(dialog(host)));
	}
}
