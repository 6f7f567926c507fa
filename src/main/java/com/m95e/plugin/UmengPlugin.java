/*
 * Forwards "umeng.event" messages to MobclickAgent.onEvent, but only when the app is not in debug
 * mode; every message returns null.
 */
package com.m95e.plugin;

import com.m95e.utils.Helper;
import com.mobclick.android.MobclickAgent;

import org.json.JSONObject;

public class UmengPlugin implements IPlugin {

    private PluginManager _pluginManager = null;

    @Override
    public void init(PluginManager pluginManager) {
        _pluginManager = pluginManager;
    }

    @Override
    public void close() {

    }

    @Override
    public String getTypeRootName() {
        return "umeng";
    }

    @Override
    public String[] getParameterTable(String msg) {
        return msg.equals("event") ? new String[] {
                "event", "lable", "count"
        } : null;
    }

    @Override
    public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {

        if (!Helper.isDebugMode(_pluginManager.getActivity())) {
            if (typeSuffixName.equals("event")) {
                // A missing event or "lable" becomes an empty string, and a missing count becomes
                // 1.
                MobclickAgent.onEvent(_pluginManager.getActivity(), parameter.optString("event"),
                        parameter.optString("lable"), parameter.optInt("count", 1));
            }
        }

        return null;
    }
}
