/*
 * Handles only the "swipe" gesture message, setting the web view's swiped flag from "enabled",
 * which defaults to true; other suffixes do nothing.
 */
package com.m95e.plugin;

import org.json.JSONObject;

public class GesPlugin implements IPlugin {
	private PluginManager _pluginManager;

	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {		
		if(typeSuffixName.equals("swipe")){
			_pluginManager.getWebView().swiped = parameter.optBoolean("enabled",true);
		}
		return null;
	}
	
	@Override
	public void close() {
	}

	@Override
	public String getTypeRootName() {
		return "ges";
	}

	@Override
	public String[] getParameterTable(String msg) {
		// Gives the parameter names for swipe, tap and longPress, and null for anything else.
		if(msg.equals("swipe"))
			return new String[]{"enabled"};
		else if(msg.equals("tap"))
			return new String[]{"enabled","taps"};
		else if(msg.equals("longPress"))
			return new String[]{"enabled","duration"};
		return null;
	}
}
