/*
 * Writes "log.*" messages to the Android log, choosing the level from the suffix: e, i, v, w, and
 * any other suffix as debug. It returns null in every case, so the page gets no reply.
 */
package com.m95e.plugin;

import android.util.Log;

import org.json.JSONObject;

/**
 * 日志插件，用于在控制台输出日志
 * 
 */
public class LogPlugin implements IPlugin {

	/**
	 * The flag is static, so the most recently constructed instance decides for all of them.
	 */
	private static boolean _enabled = true;
	public LogPlugin(boolean enabled)
	{
		_enabled = enabled;
	}
	
	@Override
	public void init(PluginManager pluginManager) {

	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter)
			throws Exception 
	{
		if (_enabled)
		{
			// A missing tag or message is logged as "".
			String tag = parameter.optString("tag");
			String msg = parameter.optString("message");
			if (typeSuffixName.equals("e")) {
				Log.e(tag, msg);
			} else if (typeSuffixName.equals("i")) {
				Log.i(tag, msg);
			} else if (typeSuffixName.equals("v")) {
				Log.v(tag, msg);
			} else if (typeSuffixName.equals("w")) {
				Log.w(tag, msg);
			} else {
				Log.d(tag, msg);
			}
		}
		return null;
	}

	@Override
	public void close() {
		// do nothing
	}

	@Override
	public String getTypeRootName() {
		return "log";
	}

	@Override
	public String[] getParameterTable(String msg) {
		// The positional order for anonymous parameters is message first, then tag.
		return new String[] { "message", "tag" };
	}
}
