/*
 * Tests handleJSMessage routing: a type of the form root.action goes to the plugin for that root.
 * Parameters come either named or as an anonymous positional array. A type with no dot, an unknown
 * root, or a plugin that throws gets a null answer. It also tests broadcasts between web views and
 * the log plugin's dependence on the debuggable flag.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.m95e.plugin.IPlugin;
import com.m95e.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	@Test
	public void callsGoToThePluginOfTheirRootNamedOrAnonymousParameters() throws Exception {
		Host host = Host.start();
		// An anonymous call passes parameters by position, here key then value; the extra
		// positional value in the next get is ignored.
		host.call("cache.set", "{\"anonymous\":true,\"para\":[\"k\",\"v\"]}");
		assertEquals("{\"value\":\"v\"}", host.call("cache.get", "{\"key\":\"k\"}"));
		assertEquals("{\"value\":\"v\"}", host.call("cache.get", "{\"anonymous\":true,\"para\":[\"k\",\"extra\"]}"));
	}

	@Test
	public void noDotNoPluginOrAThrowingPluginAnswerNullAndOneRootHasOnePlugin() throws Exception {
		Host host = Host.start();
		assertNull(host.call("cacheget", "{}"));
		assertNull(host.call("nothing.get", "{}"));
		// A timeout of "soon" makes the cache plugin fail, so the call answers null and nothing is
		// stored.
		assertNull(host.call("cache.set", "{\"key\":\"k\",\"value\":1,\"timeout\":\"soon\"}"));
		assertEquals("{}", host.call("cache.get", "{\"key\":\"k\"}"));

		PluginManager pm = PluginManager._pluginManagers.get(0);
		// A proxy plugin claims the root "cache" and answers null to everything else; get still
		// answers from the first cache plugin, so one root is served by one plugin.
		pm.addPlugin((IPlugin) java.lang.reflect.Proxy.newProxyInstance(IPlugin.class.getClassLoader(),
				new Class<?>[] {IPlugin.class}, (proxy, method, args) -> method.getName().equals("getTypeRootName") ? "cache" : null));
		assertEquals("{}", host.call("cache.get", "{\"key\":\"k\"}"));
	}

	@Test
	public void aBroadcastReachesEveryOtherPage() throws Exception {
		// Three web views with web view 0 as the main one, so the broadcast below comes from a
		// page that is not main.
		Host.installTheme("theme", "{\"version\":\"9\",\"mainWebview\":0,\"webviews\":[{\"homepage\":\"a.html\",\"height\":\"*\"},"
				+ "{\"homepage\":\"b.html\",\"height\":\"0.2\"},{\"homepage\":\"c.html\",\"height\":\"40\"}]}");
		Host host = Host.start();
		assertNull(Host.call(host.webView(1), "broadcast.hello", "{\"n\":1}"));
		host.pump(200, 2000);
		// The sender, web view 1, gets nothing; web views 0 and 2 get one message each.
		assertEquals(2, host.messages.size());
		for (String[] m : host.messages) {
			assertTrue(!m[0].equals("1") && m[1].equals("broadcast.hello") && m[2].equals("{\"n\":1}"));
		}
	}

	@Test
	public void logWritesToThePlatformLogInADebugBuildOnly() throws Exception {
		Host.start();
		Host.call(PluginManager._pluginManagers.get(0).getWebView(), "log.e", "{\"tag\":\"page\",\"message\":\"lost\"}");
		// The app is not debuggable yet, so the log call writes nothing.
		assertEquals(0, ShadowLog.getLogsForTag("page").size());

		// The flag is set before the next start because the app reads it when it starts.
		Host.debugBuild();
		Host host = Host.start();
		String[] levels = {"d", "i", "v", "w", "e"};
		// The expected platform priority for each level, in the same order as levels.
		int[] priorities = {Log.DEBUG, Log.INFO, Log.VERBOSE, Log.WARN, Log.ERROR};
		for (String level : levels) host.call("log." + level, "{\"tag\":\"page\",\"message\":\"" + level + "\"}");
		for (int i = 0; i < levels.length; i++) {
			ShadowLog.LogItem item = ShadowLog.getLogsForTag("page").get(i);
			assertEquals(levels[i], item.msg);
			assertEquals(priorities[i], item.type);
		}
	}
}
