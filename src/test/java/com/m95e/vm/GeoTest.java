/*
 * Tests geo.loc and geo.coords against Robolectric's location manager and a replaced Geocoder. loc
 * answers with the last known fix plus an address from the geocoder, leaving out the parts that
 * are not set. coords waits for a location update when there is no last fix. Each test enables its
 * provider before Host.start, and both answers reach the page as messages.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoTest.GeocoderService.class)
public class GeoTest {
	/** The device's geocoder service: every Geocoder answers from the same addresses. */
	@Implements(Geocoder.class)
	public static class GeocoderService {
		/**
		 * Static, so every Geocoder answers from the list that a test sets, whatever the
		 * coordinates or max.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return addresses;
		}
	}

	private static Location fix(String provider) {
		Location location = new Location(provider);
		location.setLatitude(23.1);
		location.setLongitude(113.3);
		location.setAltitude(12);
		location.setSpeed(1.5f);
		// Timed now; the other fields are fixed numbers that the tests compare against.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void locAnswersTheLastFixWithItsAddressLeavingOutMissingParts() throws Exception {
		// The network provider is enabled and has a last fix, so loc can answer from it without
		// waiting.
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER));
		Address address = new Address(Locale.CHINA);
		address.setCountryName("中国");
		address.setAdminArea("Guangdong");
		address.setSubAdminArea("Guangzhou");
		address.setSubLocality("Tianhe");
		address.setThoroughfare("Tianhe Road");
		// The locality is left unset, so city must join only the sub admin area and the sub
		// locality with "|".
		GeocoderService.addresses = Arrays.asList(address);
		Host host = Host.start();

		host.call("geo.loc", "");
		JSONObject loc = host.await("geo.loc", 5000);
		assertEquals(23.1, loc.getDouble("latitude"), 1e-9);
		assertEquals(113.3, loc.getDouble("longitude"), 1e-9);
		// Altitude and speed come through as well, 12 and 1.5.
		assertEquals(12, loc.getDouble("altitude"), 1e-9);
		assertEquals(1.5, loc.getDouble("speed"), 1e-9);
		assertEquals("中国", loc.getString("country"));
		assertEquals("Guangdong", loc.getString("region"));
		assertEquals("Guangzhou|Tianhe", loc.getString("city"));
		assertEquals("Tianhe Road", loc.getString("street"));
	}

	@Test
	public void coordsWithoutALastFixAnswersTheFirstUpdate() throws Exception {
		// GPS is enabled but has no last fix, so coords must wait for an update.
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host host = Host.start();

		host.call("geo.coords", "");
		// Runs the looper for a quiet 500 ms, at most 3 s; no geo.coords may arrive yet.
		host.pump(500, 3000);
		assertEquals(null, host.message("geo.coords"));
		// The simulated location is delivered to the registered listeners, and the answer must
		// follow it.
		locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER));
		assertEquals(23.1, host.await("geo.coords", 3000).getDouble("latitude"), 1e-9);
	}
}
