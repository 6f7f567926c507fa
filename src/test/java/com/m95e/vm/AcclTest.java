/*
 * Tests the accelerometer feature through the page bridge under Robolectric. Each test that needs
 * a sensor registers a shadow accelerometer before Host.start, then feeds it synthetic readings
 * with shake. The tests check the page messages that Host collects, the reading that accl.get
 * answers, and whether a sound was played. accl.watch must be called before shake, or there is
 * nothing to notify.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AcclTest {
	/**
	 * Set by startWithAccelerometer, so shake can only be called after it.
	 */
	private Sensor _sensor;

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	private Host startWithAccelerometer() throws Exception {
		// The sensor is added before Host.start, so the app sees an accelerometer when the
		// activity starts.
		_sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(_sensor);
		return Host.start();
	}

	private void shake(float x) {
		// Every event has y 0 and z 9.8, so shake(9.8f) sends the vector (9.8, 0, 9.8).
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(_sensor, new float[] {x, 0, 9.8f}).build());
	}

	private static int count(Host host, String type) {
		int n = 0;
		// Entries in host.messages are web view index, type and json, so m[1] is the type.
		for (String[] m : host.messages) if (m[1].equals(type)) n++;
		return n;
	}

	@Test
	public void aShakePastTheThresholdNotifiesThePageAndPlaysTheSound() throws Exception {
		final List<DataSource> played = new ArrayList<DataSource>();
		// Records each data source the media player is given, so played counts the sounds; each
		// gets a 200 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		Host host = startWithAccelerometer();
		host.call("accl.watch", "{\"enabled\":true,\"threshold\":1.2}");
		shake(9.8f);
		JSONArray value = host.await("accl.notify", 3000).getJSONArray("value");
		// The values are expected in units of 9.8: x is 9.8 / 9.8 = 1, and element 3 is |(9.8, 0,
		// 9.8)| / 9.8 = √2 ≈ 1.414, which is above the 1.2 threshold.
		assertEquals(1, value.getDouble(0), 1e-6);
		assertEquals(Math.sqrt(2), value.getDouble(3), 1e-6);
		// The sound starts asynchronously, so this polls for up to 30 × 100 ms.
		for (int i = 0; i < 30 && played.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, played.size());

		JSONArray got = new JSONObject(host.call("accl.get", "")).getJSONArray("value");
		// Five values; element 2 is z, 9.8 / 9.8 = 1.
		assertEquals(5, got.length());
		assertEquals(1, got.getDouble(2), 1e-6);
		assertEquals(0, got.getInt(4));
	}

	@Test
	public void noNotifyBelowTheThresholdWithinTwoSecondsWhileLockedPausedOrClosed() throws Exception {
		Host host = startWithAccelerometer();
		// No threshold is given, so the default applies; sound is off. shake(1f) gives √(1 +
		// 96.04) / 9.8 ≈ 1.005, which the test expects to stay below it.
		host.call("accl.watch", "{\"enabled\":true,\"sound\":false}");
		shake(1f);
		host.pump(200, 1000);
		assertEquals(0, count(host, "accl.notify"));
		// Each shake(20f) reaches about 2.27, but the second comes within two seconds of the
		// first, so only one notify is expected.
		shake(20f);
		shake(20f);
		host.pump(200, 1000);
		assertEquals(1, count(host, "accl.notify"));

		// Sleeping 2.1 s leaves the two-second window, so only the lock can stop the next notify.
		Thread.sleep(2100);
		// Restricted input mode makes the keyguard report the device as locked.
		shadowOf((KeyguardManager) host.activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		shake(20f);
		shadowOf((KeyguardManager) host.activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		Thread.sleep(2100);
		host.controller.pause();
		shake(20f);
		host.pump(200, 1000);
		assertEquals(1, count(host, "accl.notify"));
		host.controller.resume();
		shake(20f);
		host.pump(200, 1000);
		assertEquals(2, count(host, "accl.notify"));
		host.controller.pause().stop().destroy();
		// Destroying the activity must unregister its sensor listener.
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void getAnswersNullWithoutAnAccelerometer() throws Exception {
		// No accelerometer is registered in this test, so accl.get answers a null value.
		Host host = Host.start();
		assertTrue(new JSONObject(host.call("accl.get", "")).isNull("value"));
	}
}
