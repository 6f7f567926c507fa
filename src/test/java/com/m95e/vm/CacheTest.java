/*
 * Tests the cache plugin through the main web view's bridge. Values of any JSON type round-trip, a
 * null value deletes the key, and expired entries disappear from get and list. list filters keys
 * by a regex, and timestamp gives the time a key was set.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	@Test
	public void valuesOfAnyJsonTypeRoundTripAndANullValueDeletes() throws Exception {
		Host host = Host.start();
		// Numbers, strings, booleans, arrays and nested objects must come back exactly as written,
		// including a null nested inside an object.
		for (String value : new String[] {"1", "2.5", "\"s\"", "true", "[1,\"a\"]", "{\"o\":{\"p\":null}}"}) {
			host.call("cache.set", "{\"key\":\"k\",\"value\":" + value + "}");
			assertEquals("{\"value\":" + value + "}", host.call("cache.get", "{\"key\":\"k\"}"));
		}
		host.call("cache.set", "{\"key\":\"k\",\"value\":null}");
		// After a null set the key is gone, so get answers an object with no value.
		assertEquals("{}", host.call("cache.get", "{\"key\":\"k\"}"));
	}

	@Test
	public void timedOutEntriesAreGoneListFiltersByRegexAndTimestampIsWhenSet() throws Exception {
		Host host = Host.start();
		// A timeout of -1 has already expired; 60 keeps a2 alive for this test; b1 has no timeout.
		host.call("cache.set", "{\"key\":\"a1\",\"value\":1,\"timeout\":-1}");
		host.call("cache.set", "{\"key\":\"a2\",\"value\":2,\"timeout\":60}");
		host.call("cache.set", "{\"key\":\"b1\",\"value\":3}");
		assertEquals("{}", host.call("cache.get", "{\"key\":\"a1\"}"));
		// a1 has expired, so only a2 matches ^a.
		assertEquals("{\"value\":[\"a2\"]}", host.call("cache.list", "{\"regex\":\"^a\"}"));
		assertEquals("{\"value\":[\"a2\",\"b1\"]}", host.call("cache.list", "{}"));
		String stamp = new JSONObject(host.call("cache.timestamp", "{\"key\":\"b1\"}")).getString("value");
		// The timestamp has the form MM/dd/yyyy HH:mm:ss and must be within 5 s of now.
		long set = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(stamp).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - set) < 5000);
	}
}
