/*
 * Checks start-up handling of the theme. The bundled theme is unpacked under files/theme and its
 * homepage loaded. Web view heights and URLs follow the theme's settings. A saved ".theme" is
 * swapped in against the bundled one by version. device.get is also checked for its description of
 * the device, the app and the theme. Host.installTheme writes settings before Host.start, and
 * host.webView(i) follows the settings' webviews order.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.m95e.plugin.PluginManager;
import com.m95e.utils.ApplicationEx;
import com.m95e.utils.Helper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startUnpacksTheBundledThemeAndLoadsItsHomepage() throws Exception {
		Host host = Host.start();
		File theme = new File(host.activity.getFilesDir(), "theme");
		assertTrue(new File(theme, "settings.txt").exists());
		// The homepage is loaded as a file URL under the unpacked theme folder.
		assertEquals("file://" + theme.getPath() + "/index.html", shadowOf(host.mainWebView()).getLastLoadedUrl());
		assertEquals("com.m95e.vm", new JSONObject(host.call("device.get", "")).getJSONObject("value").getString("package"));
	}

	@Test
	public void deviceGetDescribesTheDeviceTheAppAndItsTheme() throws Exception {
		Host host = Host.start();
		JSONObject device = new JSONObject(host.call("device.get", "")).getJSONObject("value");
		assertEquals("Android", device.getString("platform"));
		assertEquals(Build.VERSION.RELEASE, device.getString("platformVersion"));
		assertEquals(Build.BRAND, device.getString("manufacturer"));
		assertEquals(Build.MODEL, device.getString("model"));
		assertEquals("com.m95e.vm", device.getString("package"));
		assertEquals("1.0.0", device.getString("applicationVersion"));
		assertEquals("1.0.0", device.getString("themeVersion"));
		assertEquals(ApplicationEx.UUID, device.getString("uuid"));
		assertTrue(device.getString("uuid").length() > 0);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void heightsAreAShareOfTheWindowDpOrTheRestAndUrlsLoadAsGiven() throws Exception {
		// Three views: a fraction ("0.25") of the window, a dp count ("50"), and "*" for what is
		// left; mainWebview 1 picks the second.
		Host.installTheme("theme", "{\"version\":\"9.0\",\"mainWebview\":1,\"webviews\":["
				+ "{\"homepage\":\"http://example.test/top.html\",\"height\":\"0.25\"},"
				+ "{\"homepage\":\"index.html\",\"height\":\"*\"},{\"homepage\":\"bar.html\",\"height\":\"50\"}]}");
		Host host = Host.start();
		int window = Helper.getWindowHeight(host.activity);
		// The fraction rounds up: a window of 1001 px gives 250.25 + 0.999 = 251.249, so 251; 1000
		// px gives exactly 250.
		int quarter = (int) (window * 0.25f + 0.999f);
		assertEquals(quarter, host.webView(0).getLayoutParams().height);
		// Under xhdpi, 50 dp is 100 px, and the "*" view takes the rest; e.g. 1000 - 250 - 100 =
		// 650.
		assertEquals(window - quarter - 100, host.webView(1).getLayoutParams().height);
		assertEquals(100, host.webView(2).getLayoutParams().height);
		// An absolute http homepage is loaded as given, while a relative one resolves under the
		// theme folder.
		assertEquals("http://example.test/top.html", shadowOf(host.webView(0)).getLastLoadedUrl());
		assertEquals(host.webView(1), host.mainWebView());
		assertTrue(shadowOf(host.mainWebView()).getLastLoadedUrl().endsWith("/theme/index.html"));
	}

	@Test
	public void aSavedThemeIsSwappedInAndOnlyANewerBundledOneReplacesIt() throws Exception {
		String single = "\"mainWebview\":0,\"webviews\":[{\"homepage\":\"saved.html\",\"height\":\"*\"}]}";
		// Bundled theme at 0.5, saved ".theme" at 1.0.0: the saved one is newer, so start-up swaps
		// it in, and the settings then read 1.0.0 and load saved.html from /theme/.
		Host.installTheme("theme", "{\"version\":\"0.5\"," + single);
		Host.installTheme(".theme", "{\"version\":\"1.0.0\"," + single);
		Host.start();
		assertEquals("1.0.0", ApplicationEx.getCurrentSettings().getString("version"));
		assertTrue(shadowOf(PluginManager._pluginManagers.get(0).getWebView()).getLastLoadedUrl().endsWith("/theme/saved.html"));

		// A second start with a bundled theme at 0.9.9 is expected to load index.html rather than
		// saved.html.
		Host.installTheme("theme", "{\"version\":\"0.9.9\"," + single);
		Host host = Host.start();
		assertTrue(shadowOf(host.mainWebView()).getLastLoadedUrl().endsWith("/theme/index.html"));
	}
}
