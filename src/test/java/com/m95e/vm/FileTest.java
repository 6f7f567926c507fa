/*
 * Tests the file plugin's actions on real disk under the app's files directory, each answered as
 * the value field of the JSON reply. One test runs a chain in which each step uses what the steps
 * before it left on disk. The chain is create, write, read, list, copy, move and remove, so the
 * order of the calls matters.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
	private Host _host;

	/**
	 * Unwraps the reply's value, which may be an object, an array, a string or a boolean.
	 */
	private Object value(String type, String json) throws Exception {
		return new JSONObject(_host.call("file." + type, json)).get("value");
	}

	@Test
	public void eachActionWorksOnDiskAndAnswersItsValue() throws Exception {
		_host = Host.start();
		// Empty parameters are enough; the root is the app's files directory and the separator is
		// "/".
		JSONObject settings = (JSONObject) value("settings", "");
		String root = settings.getString("root");
		assertEquals(_host.activity.getFilesDir().getPath(), root);
		assertEquals("/", settings.getString("separator"));
		String dir = root + "/docs";

		assertEquals(true, value("create", "{\"path\":\"" + dir + "\"}"));
		assertTrue(new File(dir).isDirectory());
		// Positional parameters are path then content; the sub directory does not exist yet, so
		// write must create it. The non-ASCII é and the newline must survive.
		assertEquals(true, value("write", "{\"anonymous\":true,\"para\":[\"" + dir + "/sub/a.txt\",\"héllo\\nworld\"]}"));
		assertEquals("héllo\nworld", value("read", "{\"path\":\"" + dir + "/sub/a.txt\"}"));
		assertEquals("file://" + dir, value("toUri", "{\"path\":\"" + dir + "\"}"));
		JSONArray items = (JSONArray) value("list", "{\"path\":\"" + dir + "\"}");
		// Only the direct child sub is listed, not the a.txt inside it.
		assertEquals(1, items.length());
		assertEquals("sub", items.getJSONObject(0).getString("name"));
		assertFalse(items.getJSONObject(0).getBoolean("isFile"));

		// Copying a directory copies its contents, so a.txt can be read under copy/sub.
		assertEquals(true, value("copy", "{\"source\":\"" + dir + "/sub\",\"dest\":\"" + root + "/copy/sub\"}"));
		assertEquals("héllo\nworld", value("read", "{\"path\":\"" + root + "/copy/sub/a.txt\"}"));
		assertEquals(true, value("move", "{\"source\":\"" + dir + "/sub/a.txt\",\"dest\":\"" + root + "/moved/b.txt\"}"));
		assertFalse(new File(dir + "/sub/a.txt").exists());
		assertEquals("héllo\nworld", value("read", "{\"path\":\"" + root + "/moved/b.txt\"}"));
		assertEquals(true, value("remove", "{\"path\":\"" + root + "/copy\"}"));
		assertFalse(new File(root + "/copy").exists());
		// Reading a missing file answers false instead of text.
		assertEquals(false, value("read", "{\"path\":\"" + root + "/copy/sub/a.txt\"}"));
		// Removing a path that is already gone still answers true.
		assertEquals(true, value("remove", "{\"path\":\"" + root + "/copy\"}"));
	}
}
