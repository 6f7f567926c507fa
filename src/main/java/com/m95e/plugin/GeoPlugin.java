/*
 * Answers "coords" and "loc" requests through one location client and listener that all instances
 * share. The first init builds and configures the client, with GPS on, detailed addresses and
 * gcj02 coordinates, and records the setup time. handleMessage stores the suffix in the shared
 * listener, waits until at least one second has passed since setup, then starts the client and
 * asks for a fix. The listener turns the fix into JSON, sends it as "geo.<suffix>" and stops the
 * client in every case, so each request starts the client again.
 */
package com.m95e.plugin;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPlugin implements IPlugin {
	/**
	 * Static, so the client and listener are shared by every instance and configured only once.
	 */
	private static LocationClient _locationClient = null;
	private static GeoPlugin.MyReceiveListener _receiveListener;
	private PluginManager _pluginManager;
	private static long _start;

	@Override
	public void init(PluginManager pluginManager) {
		if(_locationClient == null)	{
			_pluginManager = pluginManager;
			_locationClient = new LocationClient(_pluginManager.getActivity()); // 声明LocationClent类  
			if (_receiveListener == null)
				_receiveListener = new MyReceiveListener();
			_locationClient.registerLocationListener(_receiveListener); // 注册监听函数

			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setAddrType("detail"); // 返回的定位结果包含地址信息
			option.setCoorType("gcj02"); // 设置坐标类型
			option.setPriority(2); // 设置网络优先 			
			_locationClient.setLocOption(option);
			// handleMessage measures its one-second wait from this moment.
			_start = System.currentTimeMillis();
		}		
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {		
		if (typeSuffixName.equals("coords") || typeSuffixName.equals("loc"))
		{
			// One shared field holds the suffix, so a newer request overwrites it and a pending
			// reply goes out under the newer suffix.
			_receiveListener._typeSuffixName = typeSuffixName;
			// A request 300 ms after setup sleeps 700 ms on the calling thread; from 1000 ms on
			// there is no wait.
			long passed = System.currentTimeMillis() - _start;
			if (passed < 1000)
				Thread.sleep(1000 - passed);
			_locationClient.start();
			_locationClient.requestLocation();
		}
		return null;
	}

	public class MyReceiveListener implements BDLocationListener {  
		private String _typeSuffixName = "";  

		public void onReceiveLocation(BDLocation location) {  
			try {  
				if (location != null && _typeSuffixName != ""){
					// A latitude below 1 is treated as no fix: nothing is sent, but the client is
					// still stopped.
					if(!(location.getLatitude() < 1)){
						JSONObject jsonReturn = new JSONObject();
						jsonReturn.put("longitude", location.getLongitude());
						jsonReturn.put("latitude", location.getLatitude());
						// Altitude and speed are added only when the fix has them, so those keys
						// may be missing.
						if(location.hasAltitude())jsonReturn.put("altitude", location.getAltitude());
						if(location.hasSpeed()) jsonReturn.put("speed", location.getSpeed()); 

						//  如果需要地址,则返回以下内容
						if(_typeSuffixName.equals("loc")){
							jsonReturn.put("countryCode", "CN");
							jsonReturn.put("country", "中国");
							jsonReturn.put("region", location.getProvince());
							jsonReturn.put("city", location.getCity()+location.getDistrict());
							jsonReturn.put("street", location.getStreet()+location.getStreetNumber());
							jsonReturn.put("address", location.getProvince()+location.getCity()+location.getDistrict()+location.getStreet()+location.getStreetNumber());
						}

						//  发送请求结果 
						_pluginManager.sendMessage(GeoPlugin.this.getTypeRootName()+"."+_typeSuffixName, jsonReturn);
						return;
					}
				}
			} catch (JSONException e) {
				return;
			} finally{
				// Runs after a send, a skip or a JSON error alike, so each start of the client
				// gives at most one callback's worth of work.
				_locationClient.stop(); 
			}
		}  

		public void onReceivePoi(BDLocation poiLocation) {  
		}  
	} 

	@Override
	public void close() {
		if(_locationClient != null){
			_locationClient.stop(); // 停止定位服务
			_locationClient.unRegisterLocationListener(_receiveListener); // 销毁监听函数
			// The listener is unregistered and dropped, but the client reference stays set.
			_receiveListener = null;
		}
	}

	@Override
	public String getTypeRootName() {
		return "geo";
	}

	@Override
	public String[] getParameterTable(String msg) {
		return null;
	}
}
