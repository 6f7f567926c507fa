/*
 * Exposes the accelerometer as the "accl" plugin: "get" returns one reading, and "watch" posts
 * "accl.notify" when the total acceleration reaches a threshold. The inner listener owns sensor
 * registration. Its status moves from Stopped to Starting on start, to Running on the first event,
 * and back to Stopped on stop. Readings are divided by g, so values are multiples of gravity; a
 * device lying at rest reads about (0, 0, 1) with magnitude 1. The outer fields _watched,
 * _threshold and _sound, and the static _paused that follows the activity lifecycle, are read by
 * the listener. init must run before any message, since it creates the listener.
 */
package com.m95e.plugin;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.util.FloatMath;

import com.m95e.utils.ActivityListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcclPlugin implements IPlugin {
	class AcclListener implements SensorEventListener {
		public static final int Stopped = 0;
		public static final int Starting = 1;
		public static final int Running = 2;
		public static final int Error = 3;
		public static final float g = 9.8f;
		private SensorManager _sensorManager;
		private Sensor _sensor;
		public int _status = Stopped;
		public float _x = 0;
		public float _y = 0;
		public float _z = 0;
		public long _lastGetTime = 0;
		public long _lastNotifyTime = 0;
		/**
		 * Runs on its own thread so that the two-second sleep before closing the descriptor does
		 * not block sensor callbacks; any failure is only printed.
		 */
		class PlaySoundRunnable implements Runnable {
			@Override
			public void run() {
				AssetFileDescriptor fd;
				try {
					fd = _pluginManager.getActivity().getResources().openRawResourceFd(_soundId);
					MediaPlayer mp = new MediaPlayer();
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());  
					mp.prepare();

					mp.start();
					Thread.sleep(2000);
					fd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads _pluginManager, so the listener can only be built after init has stored it.
		 */
		public AcclListener() {
			_sensorManager = (SensorManager)_pluginManager.getActivity().getSystemService(Context.SENSOR_SERVICE);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Events that arrive after stop are ignored.
				if (_status == Stopped) return;
				_x = event.values[0] / g;
				_y = event.values[1] / g;
				_z = event.values[2] / g;
				// The first event after start moves Starting to Running, which ends the wait loop
				// in the get branch of handleMessage.
				_status = Running;
				if (_watched && !_paused) {
					// Example: raw (0, 0, 14.7) becomes (0, 0, 1.5), magnitude 1.5, which meets
					// the default threshold of 1.5.
					float scalar = FloatMath.sqrt((float)(Math.pow(_x, 2) + Math.pow(_y, 2) + Math.pow(_z, 2)));
					// Notifications are throttled to at most one every two seconds.
					if (scalar >= _threshold && System.currentTimeMillis() - _lastNotifyTime > 2000) {
						// Stamped before the lock check, so a notification suppressed by the lock
						// still starts the two-second quiet period.
						_lastNotifyTime = System.currentTimeMillis();
						JSONObject jsonReturn = new JSONObject();
						JSONArray values = new JSONArray();
						try {
							values.put(_x);
							values.put(_y);
							values.put(_z);
							values.put(scalar);
							jsonReturn.put("value", values);
						} catch (JSONException e) { }
						// No notification while the screen is locked
						if (((KeyguardManager)_pluginManager.getActivity().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) return;
						if (_sound) {
							new Thread(new PlaySoundRunnable()).start();
						}
						_pluginManager.sendMessage("accl.notify", jsonReturn);
					}
				}
				// Release the sensor when nobody watches and no value was requested for a while
				if (!_watched && System.currentTimeMillis() - _lastGetTime > 30 * 1000) {
					stop();
				}
			}
		}
		/**
		 * Registers the first accelerometer at the fastest rate and returns Starting, or Error
		 * when the device has none. Calls made while Starting or Running return the current status
		 * without registering again.
		 */
		public int start() {
			if (_status == Running || _status == Starting) return _status;
			List<Sensor> sensorList = _sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensorList != null && sensorList.size() > 0) {
				_sensor = sensorList.get(0);
				_sensorManager.registerListener(_listener, _sensor,  SensorManager.SENSOR_DELAY_FASTEST);
				_status = Starting;
			}
			else {
				_status = Error;
			}
			return _status;
		}
		public void stop() {
			// Unregisters only when registered, so stop can be called repeatedly.
			if (_status != Stopped) {
				_sensorManager.unregisterListener(this);
			}
			_status = Stopped;
		}
	}
	
	/**
	 * Pausing suppresses watch notifications but leaves the sensor registered.
	 */
	class AcclActivityListener implements ActivityListener {
		@Override
		public void onResume() {
			_paused = false;
		}
		@Override
		public void onPause() {
			_paused = true;
		}
	}
	
	private PluginManager _pluginManager;
	private AcclListener _listener;
	private double _threshold;
	private boolean _sound;
	private int _soundId;
    private boolean _watched = false;
    /**
     * Static, so the pause flag is shared by every plugin instance.
     */
    public static boolean _paused = false;
    
	public AcclPlugin(int soundId) {
		_soundId = soundId;
	}
	
	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
		_listener = new AcclListener();
		_pluginManager.addActivityListener(new AcclActivityListener());
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {
		JSONObject jsonReturn = null;
		if (typeSuffixName.equals("watch")) {
            // Enabling while already watching keeps the earlier threshold and sound settings;
            // watching stays off when start reports Error.
            if (parameter.optBoolean("enabled")) {
            	if (!_watched) {
	                _threshold = parameter.optDouble("threshold", 1.5D);
	                _sound = parameter.optBoolean("sound", true);
	                _watched = (_listener.start() != AcclListener.Error);
            	}
            }
            else {
            	// Disabling stops the sensor even when a get call started it.
            	if (_watched) {
	                _listener.stop();
	                _watched = false;
            	}
            }
		}
		else if(typeSuffixName.equals("get")) {
			jsonReturn = new JSONObject();
			// Starts the sensor on demand; when it is already Running this returns at once and the
			// latest stored values are used.
			int status = _listener.start();
			if (status == AcclListener.Error) {
				jsonReturn.put("value", null);
				return jsonReturn;
			}
			else if (status == AcclListener.Starting) {
				// Wait up to two seconds for the first sensor value
				long timeout = 2000;
				// Polls every 100 ms, at most 20 times; timeout reaches 0 only when no reading
				// arrived within that window.
				while (_listener._status == AcclListener.Starting && timeout > 0){
					timeout -= 100;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
		        }
				if (timeout <= 0){
					jsonReturn.put("value", null);
					return jsonReturn;
		        }
			}
			// Refreshing this keeps the idle check in onSensorChanged from stopping the sensor for
			// another 30 seconds.
			_listener._lastGetTime = System.currentTimeMillis();	
			JSONArray values = new JSONArray();
			values.put(_listener._x);
			values.put(_listener._y);
			values.put(_listener._z);
			values.put(Math.sqrt(Math.pow(_listener._x, 2) + Math.pow(_listener._y, 2) + Math.pow(_listener._z, 2)));
			values.put(0);
			jsonReturn.put("value", values);
		}
		return jsonReturn;
	}

	@Override
	public void close() {
		_listener.stop();
	}

	@Override
	public String getTypeRootName() {
		return "accl";
	}
	
	@Override
	public String[] getParameterTable(String typeName) {
		if (typeName.equals("watch"))
			return new String[]{"enabled", "threshold", "sound"};
		else
			return null;
	}
}
