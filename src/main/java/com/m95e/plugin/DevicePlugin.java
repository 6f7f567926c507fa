/*
 * Answers "device.get" with one object describing the device, the installed package and the
 * current theme settings; any other message returns null.
 */
package com.m95e.plugin;

import android.os.Build;

import com.m95e.utils.ActivityEx;
import com.m95e.utils.ApplicationEx;

import org.json.JSONObject;

public class DevicePlugin implements IPlugin {
	private PluginManager _pluginManager;
	
	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
	}

	@Override
	public String[] getParameterTable(String typeName) {
		return null;
	}
	
	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {
		JSONObject jsonReturn = null;
		if (typeSuffixName.equals("get")) {
			JSONObject jsonValue = new JSONObject();
			jsonValue.put("uuid", ApplicationEx.UUID);
			jsonValue.put("platform", "Android");
			jsonValue.put("platformVersion", Build.VERSION.RELEASE);
			// The brand is reported under the manufacturer key.
			jsonValue.put("manufacturer", Build.BRAND);
			jsonValue.put("model", Build.MODEL);
			ActivityEx activity = _pluginManager.getActivity();
			// Version name of the running package, read from the package manager.
			jsonValue.put("applicationVersion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
			// Empty string when the current settings have no version.
			jsonValue.put("themeVersion", ApplicationEx.getCurrentSettings().optString("version"));
			jsonValue.put("package", activity.getPackageName());
			jsonReturn = new JSONObject();
			jsonReturn.put("value", jsonValue);
		}
		return jsonReturn;
	}

	@Override
	public void close() { }

	@Override
	public String getTypeRootName() {
		return "device";
	}
}
