/*
 * Answers "coords" and "loc" requests by finding the device position on a background thread and
 * sending it back through the plugin manager as a "geo.<suffix>" message. The worker first tries
 * the last known network fix, then the last known GPS fix, and turns the result into JSON with
 * getJLocationByNative; if that yields nothing, it registers a listener on each enabled provider
 * and sends the first fix that converts. For "loc" the JSON also gets address fields from a
 * reverse-geocoding lookup. getJLocationByWeibo builds the same JSON shape from a web service
 * instead, by posting the current cell tower and Wi-Fi scan data.
 */
package com.m95e.plugin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.m95e.utils.ApplicationEx;
import com.m95e.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Geo3Plugin implements IPlugin {
	private PluginManager _pluginManager;

	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) {
		// Only these two suffixes start any work; every call returns null at once, and the answer
		// arrives later through sendMessage.
		if (typeSuffixName.equals("coords")
				|| typeSuffixName.equals("loc")) {
			// Each request gets its own runnable and thread, so concurrent requests keep separate
			// suffixes, listeners and provider registrations.
			Runnable geoRunnable = new GeoRunnable(typeSuffixName, parameter);
			new Thread(geoRunnable).start();
		}
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public String getTypeRootName() {
		return "geo";
	}

	@Override
	public String[] getParameterTable(String msg) {
		return null;
	}
	
	/**
	 * Carries one request from lookup to reply; the suffix picks between coordinates only
	 * ("coords") and coordinates plus address ("loc").
	 */
	private class GeoRunnable implements Runnable{
		private String _typeSuffixName;
		private LocationManager _locationManager;

		public GeoRunnable(String typeSuffixName, JSONObject parameter){
			_typeSuffixName = typeSuffixName;
			// The location manager is fetched on the calling thread when the request is created,
			// before the worker thread starts.
			_locationManager = (LocationManager) _pluginManager
					.getActivity().getSystemService(
							android.content.Context.LOCATION_SERVICE);
		}

		@Override
		public void run() {
			// Any exception here ends the request silently, and no message is sent for it.
			try {
				// 优先尝试走wifi定位
				Location location = null;
				JSONObject jlocation = null;
				// Network is tried first; GPS is read only when network is disabled or has no last
				// known fix.
				if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(location == null && _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A null result here means either no cached fix or a conversion failure, and both
				// cases fall through to live updates.
				jlocation = getJLocationByNative(location);
				if(jlocation != null){
					sendMessage(jlocation);
				}else{
					// Both providers may share the one listener; whichever delivers a convertible
					// fix first triggers sendMessage, which unregisters the listener from both.
					if(_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
					if(_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						requestLocationUpdates(LocationManager.GPS_PROVIDER);
				}				
			} catch (Exception e) {
			}
		}
		
		/**
		 * Registration is posted to the activity's UI thread because requestLocationUpdates
		 * without a Looper argument needs a Looper on the calling thread, and this worker thread
		 * has none; zero time and distance ask for every update.
		 */
		private void requestLocationUpdates(final String provider){
			_pluginManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_locationManager.requestLocationUpdates(provider, 0, 0, _locationListener);						
				}
			});
		}

		/**
		 * Updates are removed before sending, so a reply from the cached fix or from the first
		 * live fix ends this request's registrations.
		 */
		private void sendMessage(JSONObject jo)
		{
			if (_locationListener != null)
				_locationManager.removeUpdates(_locationListener);
			// 发送请求结果
			Log.d("geo.sendMessage", jo.toString());
			// For example, a "loc" request is answered with the message type "geo.loc".
			_pluginManager.sendMessage(getTypeRootName() + "."
					+ _typeSuffixName, jo);
		}
		
		private final LocationListener _locationListener = new LocationListener() {
			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				// A fix that fails to convert is dropped and the listener stays registered,
				// waiting for the next one.
				JSONObject jl = getJLocationByNative(location);
				if(jl != null)
					sendMessage(jl);
			}		
			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		
		/**
		 * Returns null for a null location or when any step throws; otherwise the object always
		 * has coordinates, altitude and speed, plus address fields only for "loc" when geocoding
		 * found a match.
		 */
		private JSONObject getJLocationByNative(Location location) {
			if (location == null) return null;
			double latitude = 0, longitude = 0;
			JSONObject jsonReturn = null;// 回传对象
			try {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				jsonReturn = new JSONObject();

				jsonReturn.put("latitude", latitude);// 纬度
				jsonReturn.put("longitude", longitude);// 经度
				jsonReturn.put("altitude", location.getAltitude());// 高度米(无高度时为0)
				jsonReturn.put("heading", null);// 航向，固定为null
				jsonReturn.put("speed", location.getSpeed());// 速度米/秒(无速度时为0)

				// If all three attempts come back empty, the loop ends after about three seconds
				// of sleeping, and the coordinates are returned without address fields.
				if (_typeSuffixName.equals("loc")) {
					for (int i = 0; i < 3; i++) {// 尝试获取3次地址信息
						// Locale.CHINA makes the geocoder return place names in that locale, and a
						// new Geocoder is built on each attempt.
						Geocoder gc = new Geocoder(_pluginManager.getActivity(),
								Locale.CHINA);
						List<Address> locationList = gc.getFromLocation(
								latitude, longitude, 1);// 返回最近的一个解析
						// A null or empty list counts as a miss; the thread waits one second
						// before trying again.
						if (locationList == null || locationList.size() <= 0) {
							Thread.sleep(1000);
							continue;
						}
						Address addressObj = locationList.get(0);
						jsonReturn.put("countryCode", addressObj.getCountryCode());
						jsonReturn.put("country", addressObj.getCountryName());
						// Parts are joined with "|"; a missing part adds nothing, as in "Guangdong".
						jsonReturn.put("region", join(addressObj.getAdminArea(), "|",
								addressObj.getLocality()));
						jsonReturn.put("city", join(addressObj.getSubAdminArea(), "|",
								addressObj.getSubLocality()));
						jsonReturn.put("street", join(addressObj.getThoroughfare(), " ",
								addressObj.getSubThoroughfare()));
						// The native path always leaves the full address empty and fills only the
						// split fields above.
						jsonReturn.put("address", "");
						// Stops after the first attempt that finds a match, so a hit on attempt
						// two costs one second of waiting.
						break;
					}
				}
			} catch (Exception e) {
				Log.e(ApplicationEx.TAG, "GeoPlugin.getJLocationByNative:" + e.toString());
				// Partial data is discarded, so a geocoder exception also loses the coordinates
				// and the caller sees no location.
				jsonReturn = null;// 清空当前数据
			}
			return jsonReturn;
		}

		/**
		 * Returns an empty string when both parts are null, and "A|B" for join("A", "|", "B").
		 */
		private String join(String first, String separator, String second) {
			if (first == null) return second == null ? "" : second;
			return second == null ? first : first + separator + second;
		}

		/**
		 * Builds a JSON request body with service flags, one cell tower entry and the visible
		 * Wi-Fi access points, then posts it and maps the reply's "location" object to the same
		 * fields that getJLocationByNative produces; any exception gives null.
		 */
		public JSONObject getJLocationByWeibo() {
			JSONObject result = null;
			try {
				JSONObject paramObject = new JSONObject();
				paramObject.put("version", "1.1.0");
				paramObject.put("host", "api.weibo.com/2/location/mobile/get_location");
				paramObject.put("decode_pos", true);
				paramObject.put("request_address", true);
				TelephonyManager tel = (TelephonyManager) _pluginManager.getActivity()
						.getSystemService(android.content.Context.TELEPHONY_SERVICE);

				// 获取基站信息
				if (tel.getCellLocation() != null) {
					// The cell object is added to the array first and filled in afterward; the
					// array goes into the request only when a supported radio type gives tower
					// data.
					JSONArray arrCell = new JSONArray();
					JSONObject cellObj = new JSONObject();
					arrCell.put(cellObj);

					// 获取国家码
					int countryId = 460;// 默认中国
					// Takes the first three characters of the operator string; if that string is
					// too short or not numeric, the default stays in place.
					try {
						countryId = Integer.valueOf(tel.getNetworkOperator()
								.substring(0, 3));
					} catch (Exception e) {
					}
					cellObj.put("mobile_country_code", countryId);

					// 获取网络类型
					switch (tel.getNetworkType()) {
					// Only these five network types add a radio type and tower data; for any other
					// type, the request carries Wi-Fi data only.
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						paramObject.put("radio_type", "cdma");
						CdmaCellLocation cdmaCell = (CdmaCellLocation) tel
								.getCellLocation();
						if (cdmaCell != null) {
							// On CDMA, the base station, network and system ids fill the cell id,
							// area code and network code slots.
							cellObj.put("cell_id", cdmaCell.getBaseStationId());
							cellObj.put("location_area_code", cdmaCell.getNetworkId());
							cellObj.put("mobile_network_code",
									cdmaCell.getSystemId());
							paramObject.put("cell_towers", arrCell);
						}
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						paramObject.put("radio_type", "gsm");
						GsmCellLocation gsmCell = (GsmCellLocation) tel
								.getCellLocation();
						if (gsmCell != null) {
							cellObj.put("cell_id", gsmCell.getCid());
							cellObj.put("location_area_code", gsmCell.getLac());
							// Characters three to five of the operator give the network code, so
							// "12345" gives country 123 and network 45; a parse failure here is
							// not caught locally and makes the whole method return null.
							cellObj.put("mobile_network_code", Integer.valueOf(tel
									.getNetworkOperator().substring(3, 5)));
							paramObject.put("cell_towers", arrCell);
						}
						break;
					}
				}

				// 获取WIFI信息
				WifiManager wifiMan = (WifiManager) _pluginManager.getActivity()
						.getSystemService(android.content.Context.WIFI_SERVICE);
				// Scan results are read only when connection info is available, and each access
				// point adds its BSSID, SSID and signal level.
				if (wifiMan.getConnectionInfo() != null) {
					List<ScanResult> listWifi = wifiMan.getScanResults();
					if (listWifi != null) {
						JSONArray arrWifi = new JSONArray();
						for (ScanResult scanResult : listWifi) {
							JSONObject wifiObj = new JSONObject();
							arrWifi.put(wifiObj);
							wifiObj.put("mac_address", scanResult.BSSID);
							wifiObj.put("mac_name", scanResult.SSID);
							wifiObj.put("signal_strength", scanResult.level);
						}
						paramObject.put("wifi_towers", arrWifi);
					}
				}

				// post到微博
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(
						"http://api.weibo.com/2/location/mobile/get_location.json?source=YOUR_APP_KEY&access_token=YOUR_ACCESS_TOKEN");
				// The body is the request object serialized as JSON text.
				httpPost.setHeader("Content-Type", "application/json");
				StringEntity stringEntity = new StringEntity(paramObject.toString());
				httpPost.setEntity(stringEntity);
				HttpResponse res = httpClient.execute(httpPost);
				HttpEntity entity = res.getEntity();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				// Lines are appended without separators, which is harmless because the body is
				// parsed as one JSON value.
				StringBuffer strb = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					strb.append(line);
				}
				reader.close();

				// 返回GPS对象
				JSONObject resObj = new JSONObject(strb.toString());
				// get throws when "location" is missing, and the outer catch then returns null.
				result = (JSONObject) resObj.get("location");
				if (result != null) {
					JSONObject jsonValue = new JSONObject();
					jsonValue.put("longitude", result.getDouble("longitude"));
					jsonValue.put("latitude", result.getDouble("latitude"));
					jsonValue.put("altitude", 0);
					jsonValue.put("heading", null);
					jsonValue.put("speed", null);

					if (_typeSuffixName.equals("loc")) {
						// getJSONObject and getString throw when "address", "province" or
						// "country" is missing, so the method returns null; optString gives an
						// empty string for a missing city, district or addr.
						JSONObject address = result.getJSONObject("address");
						jsonValue.put("countryCode", "CN");
						jsonValue.put("country", "中国");
						jsonValue.put("region", address.getString("province"));
						jsonValue.put("city", address.optString("city"));
						jsonValue.put("street", address.optString("district"));
						// Country, province, city and district are joined with commas, and addr
						// follows district with no separator.
						jsonValue.put("address",
								address.getString("country") + ","
										+ address.getString("province") + ","
										+ address.optString("city") + ","
										+ address.optString("district")
										+ address.optString("addr"));
					}
					// The raw service object is replaced by the normalized one, so callers never
					// see the service's own field names.
					result = jsonValue;
				}
			} catch (Exception e) {
				result = null;
			}
			return result;
		}
	}
}
