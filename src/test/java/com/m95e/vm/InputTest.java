/*
 * Drives the main web view and the activity with synthetic touches, keys and link loads, then
 * checks what reached the page and what was loaded or started. Each test starts a fresh Host. It
 * reads host.messages, where index 1 of an entry is the message name and index 2 its JSON. swipe
 * feeds a down/move/up triple and pumps the host, so each gesture's message is recorded before the
 * next gesture begins.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.m95e.utils.WebViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * One gesture over 40 ms, all three events sharing down time t. The move and the up both sit
	 * at (toX, toY), so the gesture ends at the target point, and that point is what a swipe
	 * message reports.
	 */
	private static void swipe(Host host, float fromX, float fromY, float toX, float toY) throws Exception {
		WebViewEx view = host.mainWebView();
		view.setClickable(true); // as the platform's WebView is
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
		host.pump(100, 500);
	}

	@Test
	public void aHorizontalSwipeIsSentWhileEnabledAndASteepOneNever() throws Exception {
		Host host = Host.start();
		// Sent before ges.swipe is enabled, so it must add no message; the count of 2 below
		// depends on it.
		swipe(host, 100, 100, 200, 110);
		host.call("ges.swipe", "{\"enabled\":true}");
		swipe(host, 100, 100, 200, 110);
		// Worked cases: 100,100→200,110 has dx 100 and dy 10, so it reports RIGHT at (200,110);
		// 200,100→100,90 reports LEFT at (100,90). The next swipe has dx 10 and dy 100, too steep
		// to report.
		swipe(host, 200, 100, 100, 90);
		swipe(host, 100, 100, 110, 200);
		host.call("ges.swipe", "{\"enabled\":false}");
		// Sent after disabling, so it must add nothing.
		swipe(host, 200, 100, 100, 90);
		assertEquals(2, host.messages.size());
		assertEquals("ges.swipe", host.messages.get(0)[1]);
		assertEquals("{\"x\":200,\"y\":110,\"touches\":1,\"direction\":\"RIGHT\"}", host.messages.get(0)[2]);
		assertEquals("{\"x\":100,\"y\":90,\"touches\":1,\"direction\":\"LEFT\"}", host.messages.get(1)[2]);
	}

	@Test
	public void backAndMenuKeysAreSentToThePage() throws Exception {
		Host host = Host.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		host.activity.dispatchKeyEvent(back);
		host.pump(100, 500);
		// Same back key with repeat count 2; only two messages are expected overall, so this
		// repeat must not send a second backClick.
		host.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 2));
		host.pump(100, 500);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		host.pump(100, 500);
		assertEquals(2, host.messages.size());
		assertEquals("notify.backClick", host.messages.get(0)[1]);
		assertEquals("notify.menuClick", host.messages.get(1)[1]);
	}

	@Test
	public void httpeLinksOpenOutsideMailtoIsIgnoredOthersStayInTheView() throws Exception {
		Host host = Host.start();
		WebViewEx view = host.mainWebView();
		// The client the app installed on the view; calling it directly asks how each URL is
		// handled without real navigation.
		WebViewClient client = shadowOf(view).getWebViewClient();
		String home = shadowOf(view).getLastLoadedUrl();
		// mailto must neither change the view's last loaded URL nor start any activity.
		client.shouldOverrideUrlLoading(view, "mailto:someone@example.test");
		assertEquals(home, shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		// The httpe scheme is expected to go out as an ACTION_VIEW intent with the scheme turned
		// into http, while the view keeps its page.
		client.shouldOverrideUrlLoading(view, "httpe://example.test/a?b=1");
		Intent outside = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://example.test/a?b=1", outside.getDataString());
		assertEquals(home, shadowOf(view).getLastLoadedUrl());
		// Any other URL, here an asset file, is loaded into the view itself.
		client.shouldOverrideUrlLoading(view, "file:///android_asset/other.html");
		assertEquals("file:///android_asset/other.html", shadowOf(view).getLastLoadedUrl());
	}
}
