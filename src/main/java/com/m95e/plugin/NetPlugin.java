/*
 * Reports the network type as NONE, WIFI, 2G, 3G, 4G or UNKNOWN. "net.get" returns it directly as
 * {"value": ...}. "net.watch" registers or unregisters a connectivity broadcast receiver, which
 * sends "net.change" with the old and new type whenever the type changes. init must run before
 * watch because it creates the receiver, and close unregisters it if still registered.
 */
package com.m95e.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络状态插件
 * 
 */
public class NetPlugin implements IPlugin {

	/**
	 * The last reported type; it starts at UNKNOWN, so a first broadcast that also yields UNKNOWN
	 * sends nothing.
	 */
	private String _oldStatus = "UNKNOWN";
	private PluginManager _pluginManager;
	private BroadcastReceiver _receiver;
	/**
	 * Keeps registration idempotent; unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean _watched = false;
	
	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// If the intent carries no NetworkInfo, getType receives null and the result is
				// NONE.
				String newStatus = getType((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
				
				if (newStatus.equals(_oldStatus) == false)
				{
					JSONObject jsonReturn = new JSONObject();
					try {
			            jsonReturn.put("old", _oldStatus);
			            jsonReturn.put("new", newStatus);		            
					} catch (JSONException e) {
					}
					// Updated before sending, so the next broadcast compares against the type just
					// reported.
					_oldStatus = newStatus;

	                _pluginManager.sendMessage("net.change", jsonReturn);
				}
	        }
	    };   
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter)
			throws Exception {
		JSONObject jsonReturn = null;
		if (typeSuffixName.equals("watch"))
		{
			// optBoolean gives false when "enabled" is missing, so omitting it stops watching.
			if (parameter.optBoolean("enabled"))
			{
				if (_watched == false)
				{
			        IntentFilter intentFilter = new IntentFilter();
			        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			        _pluginManager.getActivity().registerReceiver(_receiver,
			        		intentFilter);
			        _watched = true;
				}
			}
			else
			{
				if (_watched)
				{
			        _pluginManager.getActivity().unregisterReceiver(_receiver);
			        _watched = false;
				}
			}
		}
		else if (typeSuffixName.equals("get"))
		{
	        ConnectivityManager cm = (ConnectivityManager) 
	        		_pluginManager.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			jsonReturn = new JSONObject();
			// getActiveNetworkInfo returns null with no active network, which maps to NONE.
			jsonReturn.put("value", getType(cm.getActiveNetworkInfo()));
		}
		return jsonReturn;
	}

	private String getType(NetworkInfo info)
	{
		String typeName;
		if (info != null)
		{
			if (info.isConnected() == false)
			{
				typeName = "NONE";
			}
			else
			{
				String type = info.getTypeName().toLowerCase();
				if (type.equals("wifi"))
				{
					typeName = "WIFI";
				}
				else
				{
					// Covers non-wifi, non-mobile types and mobile subtypes not listed below; e.g.
					// "HSPA+" gives 4G, "HSPA" gives 3G, and any name starting with "cdma" gives
					// 3G.
					typeName = "UNKNOWN";
					
					if (type.equals("mobile"))
					{
				        type = info.getSubtypeName().toLowerCase();
				        if (type.equals("gsm")
				        		|| type.equals("gprs")
				        		|| type.equals("edge"))
				        {
				        	return "2G";
				        }
				        if (type.startsWith("cdma")
				        		|| type.equals("umts")
				        		|| type.equals("1xrtt")
				        		|| type.equals("ehrpd")
				        		|| type.equals("hsupa")
				        		|| type.equals("hsdpa")
				        		|| type.equals("hspa"))
				        {
				        	return "3G";
				        }
				        if (type.equals("lte")
				        		|| type.equals("umb")
				        		|| type.equals("hspa+"))
				        {
				        	return "4G";
				        }
					}
				}
			}
		}
		else typeName = "NONE";
		
		return typeName;
	}
	
	@Override
	public void close() {
		if (_watched)
		{
			_pluginManager.getActivity().unregisterReceiver(_receiver);
			_watched = false;
		}
	}

	@Override
	public String getTypeRootName() {
		return "net";
	}

	@Override
	public String[] getParameterTable(String msg) {
		// Only watch has a positional table; get needs no parameters.
		return msg.equals("watch") ? new String[] { "enabled" } : null;
	}

}
