/*
 * Checks which calls reach analytics. The analytics class writes each call to the platform log
 * under tag MobclickAgent, and analytics() reads those messages back in order. Only umeng.event
 * and the activity's resume and pause are expected there, and nothing at all in a debug build.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UmengTest {
	private static List<String> analytics() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) calls.add(item.msg);
		return calls;
	}

	@Test
	public void onlyTheEventMessageAndTheActivitysResumeAndPauseReachAnalytics() throws Exception {
		Host host = Host.start();
		// The label travels in the key "lable" and shows up as "home", with a count of 1.
		host.call("umeng.event", "{\"event\":\"open\",\"lable\":\"home\"}");
		// Any other umeng action must leave no entry.
		host.call("umeng.other", "{\"event\":\"skipped\"}");
		host.controller.pause();
		String activity = MainActivity.class.getName();
		assertEquals("[onResume " + activity + ", onEvent open home 1, onPause " + activity + "]", analytics().toString());
	}

	@Test
	public void nothingReachesAnalyticsInADebugBuild() throws Exception {
		// Set before start so the app starts as a debug build.
		Host.debugBuild();
		Host host = Host.start();
		host.call("umeng.event", "{\"event\":\"open\"}");
		host.controller.pause();
		assertEquals(0, analytics().size());
	}
}
