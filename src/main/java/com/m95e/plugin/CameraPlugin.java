/*
 * Starts an image pick through ImageHelper with the requested width, height and optional output
 * path.
 */
package com.m95e.plugin;

import com.m95e.image.ImageHelper;

import org.json.JSONObject;

public class CameraPlugin implements IPlugin {
	private PluginManager _pluginManager;
	private ImageHelper _imageHelper;
	
	public static final int GETIMAGE = 0;
	public CameraPlugin() {

	}
	public void init(PluginManager pluginManager) {
		this._pluginManager = pluginManager;
	}
	public String[] getParameterTable(String typeName) {
		if (typeName.equals("pick"))
			return new String[]{"width", "height", "flash", "path"};
		else
			return null;
	}
	
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {
		if (typeSuffixName.equals("pick")) {
			// width and height are required, since getLong throws when either is missing; path
			// defaults to an empty string. This call returns no result of its own.
			_imageHelper = new ImageHelper(_pluginManager, (int)parameter.getLong("width"), (int)parameter.getLong("height"), parameter.optString("path"));
			_imageHelper.createSelector(GETIMAGE);
		}
		return null;
	}
	
	public void close() {
		
	}
	public String getTypeRootName() {
		return "camera";
	}
}
