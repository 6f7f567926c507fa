package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.m95e.utils.ApplicationEx;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startUnpacksTheBundledThemeAndLoadsItsHomepage() throws Exception {
		Host host = Host.start();
		File theme = new File(host.activity.getFilesDir(), "theme");
		assertTrue(new File(theme, "settings.txt").exists());
		assertEquals("file://" + theme.getPath() + "/index.html", shadowOf(host.mainWebView()).getLastLoadedUrl());
		JSONObject device = new JSONObject(host.call("device.get", "")).getJSONObject("value");
		assertEquals("com.m95e.vm", device.getString("package"));
		assertEquals(ApplicationEx.AppVersion, device.getString("applicationVersion"));
	}
}
