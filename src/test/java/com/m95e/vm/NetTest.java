/*
 * Checks how net.get names the active network and how net.watch reports changes. Host.network sets
 * the network the device reports and returns its info object. change also broadcasts
 * CONNECTIVITY_ACTION carrying that info, then pumps the host so any net.change message lands in
 * host.messages.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.m95e.utils.WebViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	@Test
	public void getNamesTheActiveNetwork() throws Exception {
		Host host = Host.start();
		// Each case is type, subtype, expected name. The type matches regardless of case
		// ("mobile"); EDGE gives 2G, EvDo rev. A 3G, HSPA+ 4G, while NR and Ethernet read UNKNOWN.
		String[][] cases = {{"WIFI", "", "WIFI"}, {"MOBILE", "EDGE", "2G"}, {"mobile", "CDMA - EvDo rev. A", "3G"},
			{"MOBILE", "HSPA+", "4G"}, {"MOBILE", "NR", "UNKNOWN"}, {"ETHERNET", "", "UNKNOWN"}};
		for (String[] c : cases) {
			Host.network(c[0], c[1], true);
			assertEquals(c[0] + " " + c[1], "{\"value\":\"" + c[2] + "\"}", host.call("net.get", ""));
		}
		// A network that is not connected reads NONE, and so does no network at all.
		Host.network("WIFI", "", false);
		assertEquals("{\"value\":\"NONE\"}", host.call("net.get", ""));
		Host.network(null, null, false);
		assertEquals("{\"value\":\"NONE\"}", host.call("net.get", ""));
	}

	private static void change(Host host, String typeName, String subtypeName) throws Exception {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, Host.network(typeName, subtypeName, true));
		host.activity.sendBroadcast(intent);
		host.pump(200, 1000);
	}

	@Test
	public void watchSendsEachChangeUntilDisabledOrTheActivityCloses() throws Exception {
		Host host = Host.start();
		// Sent before watching starts, so no message comes of it.
		change(host, "WIFI", "");
		host.call("net.watch", "{\"enabled\":true}");
		// Only the first of these two identical Wi-Fi changes is reported, as old UNKNOWN and new
		// WIFI; the repeat sends nothing.
		change(host, "WIFI", "");
		change(host, "WIFI", "");
		change(host, "MOBILE", "LTE");
		// The anonymous form, with the flag in para, turns watching off, so the EDGE change below
		// sends nothing.
		host.call("net.watch", "{\"anonymous\":true,\"para\":[false]}");
		change(host, "MOBILE", "EDGE");
		assertEquals(2, host.messages.size());
		assertEquals("{\"old\":\"UNKNOWN\",\"new\":\"WIFI\"}", host.messages.get(0)[2]);
		assertEquals("{\"old\":\"WIFI\",\"new\":\"4G\"}", host.messages.get(1)[2]);
		assertEquals("net.change", host.messages.get(1)[1]);

		host.call("net.watch", "{\"enabled\":true}");
		WebViewEx page = host.mainWebView();
		String last = shadowOf(page).getLastLoadedUrl();
		// The activity is torn down while watching is on; a later change must not load anything
		// into the page. assertSame checks that the very same URL object is still the last one
		// loaded.
		host.controller.pause().stop().destroy();
		change(host, "WIFI", "");
		assertSame(last, shadowOf(page).getLastLoadedUrl());
	}
}
