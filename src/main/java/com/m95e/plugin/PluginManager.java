/*
 * Routes messages between one WebView and plugins keyed by root name, the text before the first
 * dot. handleMessage splits "root.suffix", parses the JSON parameter, optionally maps positional
 * values to names, calls the plugin and returns its result as a JSON string or null. sendMessage
 * pushes messages to the WebView. Every manager adds itself to a static list, which "broadcast.*"
 * messages use to reach other managers' WebViews, until close removes it. Both methods lock the
 * same object, so plugin threads that send messages wait while a message is being handled.
 */
package com.m95e.plugin;

import com.m95e.utils.ActivityEx;
import com.m95e.utils.ActivityListener;
import com.m95e.utils.ApplicationEx;
import com.m95e.utils.Log;
import com.m95e.utils.WebViewEx;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件管理器<br/>
 * 插件管理器可用于添加删除插件(必须实现IPlugin接口)，实现对WebView消息的对应处理，<br/>
 * 每个PluginManager对应一个WebView，所有的PluginManager之间可以广播消息
 * 
 */
public class PluginManager {
	/** 所有的pluginManager，用静态成员变量来保存 */
	public static ArrayList<PluginManager> _pluginManagers = new ArrayList<PluginManager>();
	/** 是否in_message，防止重入 */
	private boolean _inMessage;
	/** 管理器内对应的插件列表 */
	private Hashtable<String, IPlugin> _plugins = new Hashtable<String, IPlugin>();
	/** 管理器所作用的WebView，每个PluginManager只能作用一个WebView */
	private WebViewEx _webView;
	/** 所处的activity */
	private ActivityEx _activity;
	/** 互斥对象 */
	private Object _lock = new Object();
	
	/**
	 * Registers itself in the static list and binds to the WebView during construction; the list
	 * keeps this manager reachable until close.
	 */
	public PluginManager(ActivityEx activity, WebViewEx webView)
	{
		_activity = activity;
		_webView = webView;
		_pluginManagers.add(this);
		webView.bindPluginManager(this);
	}
	
	/**
	 * 初始化函数<br/>
	 * 派生类可override该函数以实现相关初始化
	 */
	public void init() {
		
	}
	
	/**
	 * 关闭PluginManager<br/>
	 * 关闭所有插件并从全局列表中移除，不调用close则该PluginManager会一直被全局列表引用
	 */
	public void close() {
		// Plugins are closed before the manager leaves the list.
		clearPlugin();
		_pluginManagers.remove(this);
	}

	/**
	 * 关闭所有的PluginManager
	 */
	public static void closeAll() {
		// close会从列表中移除自身，因此遍历列表的副本
		for (PluginManager pm : new ArrayList<PluginManager>(_pluginManagers))
		{
			// Iterates over a copy because each close removes its manager from the list.
			pm.close();
		}
	}
	
	/**
	 * 获取所属的Activity
	 * 
	 * @return 返回所属的ActivityEx
	 */
	public ActivityEx getActivity() {
		return _activity;
	}
	
	/**
	 * 获取所属的webView
	 * 
	 * @return 返回所属的WebViewEx，注意，该WebView可能已经不再在屏幕中显示
	 */
	public WebViewEx getWebView() {
		return _webView;
	}

	/**
	 * 在所绑定的Activity上添加activity监听<br/>
	 * 注意，当相应的WebView不再显示时，要及时将activity监听remove，否则会导致PluginManager无法GC，从而导致内存泄露
	 * @param listener 要监听的activity事件
	 */
	public void addActivityListener(ActivityListener listener) {
		_activity.addListener(listener);
	}

	/**
	 * 在所绑定的Activity上移除activity监听
	 * @param listener 已监听的activity事件
	 */
	public void removeActivityListener(ActivityListener listener) {
		_activity.removeListener(listener);
	}

	/**
	 * 为PluginManager添加插件
	 * 
	 * @param plugin
	 *            要添加的插件，不能为null<br/>
	 *            如果与另一个已有的插件有类型冲突，则该函数没有任何效果
	 */
	public void addPlugin(IPlugin plugin) {
		// When a plugin with this root name is already present, the new one is ignored and its
		// init is never called.
		String key = plugin.getTypeRootName();
		if (_plugins.containsKey(key) == false)
		{
			plugin.init(this);
			_plugins.put(key, plugin);
		}
	}

	/**
	 * 从PluginManager中移除插件
	 * 
	 * @param plugin
	 *            要移除的插件，不能为null
	 */
	public void removePlugin(IPlugin plugin) {
		// The lookup uses the root name only: close is called on the argument and the entry is
		// removed, even if a different instance is stored under that name.
		String key = plugin.getTypeRootName();
		if (_plugins.containsKey(key))
		{
			plugin.close();
			_plugins.remove(key);
		}
	}

	/**
	 * 移除PluginManager中的所有插件
	 */
	public void clearPlugin() {
		// Each plugin is closed before the table is cleared.
		Enumeration<IPlugin> e = _plugins.elements();

		while (e.hasMoreElements()) {
			e.nextElement().close();
		}
		_plugins.clear();
	}

	/**
	 * 广播一条消息.<br/>
	 * 消息会通过其它的pluginManager发送到它们所作用的WebView上
	 * @param typeFullName 消息的类型
	 * @param parameter 消息的参数，JSON化的字符串
	 */
	private void broadcastMessage(String typeFullName, String parameter)
	{
        try {
			// Each other manager gets its own freshly parsed object and the full name, still
			// prefixed with "broadcast."; a parse failure stops the loop for the remaining
			// managers.
			for (PluginManager pm : _pluginManagers)
			{
				if (pm != this)
				{
					JSONObject jsonParameter = null;
					if (parameter != null && parameter.equals("") == false)
					{
						jsonParameter = new JSONObject(parameter);
					}
					pm.sendMessage(typeFullName, jsonParameter);
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理一条消息.<br/>
	 * 如果该消息在PluginManager中找到对应的插件，则调用插件的handleMessage函数，并将处理的结果返回<br/>
	 * 如果该消息无对应插件，则不进行处理
	 * @param typeFullName 消息的类型
	 * @param parameter 消息的参数，JSON化的字符串
	 * @return 消息处理的结果，JSON化的字符串，如果没有有效的处理结果(消息不能被处理/抛出异常)，则返回null
	 */
	public String handleMessage(String typeFullName, String parameter) {
		synchronized (_lock) 
		{
			// The monitor is reentrant, so a plugin calling back into handleMessage on the same
			// thread passes the lock and gets null here; other threads simply wait for the lock.
			if (_inMessage)
			{
				// 禁止重入
				return null;
			}
			_inMessage = true;

			try {
				// 获取消息名
				int index = typeFullName.indexOf('.');
				if (index == -1)
				{
					Log.e(ApplicationEx.TAG,
							"PluginManager.handleMessage: Invalid typeFullName - "
									+ typeFullName);
					return null;
				}
				// The split is at the first dot: "http.get" gives "http" and "get", "a.b.c" gives
				// "a" and "b.c".
				String typeRootName = typeFullName.substring(0, index);
				String typeSuffixName = typeFullName.substring(index + 1);

				// Checked before the plugin lookup, so no plugin registered as "broadcast" ever
				// gets messages.
				if (typeRootName.equals("broadcast"))
				{
					broadcastMessage(typeFullName, parameter);
					return null;
				}

				// 消息无对应的插件则结束
				if (_plugins.containsKey(typeRootName) == false) {
					Log.e(ApplicationEx.TAG,
							"PluginManager.handleMessage: No plugin for this type message - "
									+ typeFullName);
					return null;
				}

				try {
					// 解析参数
					JSONObject jsonParameter;
					// A null or empty parameter becomes an empty object, so plugins never receive
					// null.
					if (parameter != null && parameter.equals("") == false)
					{
						jsonParameter = new JSONObject(parameter);
					}
					else
					{
						jsonParameter = new JSONObject();
					}
					
					// 如果是匿名参数则进行参数转换
					if (jsonParameter.optBoolean("anonymous", false))
					{
						JSONArray values = jsonParameter.optJSONArray("para");
						String[] names = _plugins.get(typeRootName).getParameterTable(typeSuffixName);
						
						JSONObject obj = new JSONObject();
						if (values != null && names != null)
						{
							for (int i = 0; i < Math.min(values.length(), names.length); i ++) 
							{
								obj.put(names[i], values.get(i));
							}
						}
						jsonParameter = obj;
					}

					// 调用对应插件处理消息
					JSONObject jsonReturn = _plugins.get(typeRootName).handleMessage(typeSuffixName, jsonParameter);
					if (jsonReturn == null) {
						return null;
					}

					// jsonReturn为合法返回结果时转为JSON化的字符串并返回
					return jsonReturn.toString();
				} catch (Exception e) {

					Log.e(ApplicationEx.TAG, "PluginManager.handleMessage: "
										+ typeFullName
										+ ","
										+ parameter
										+ "; e:" + e.toString());
					// 在消息处理过程中抛出了异常，则返回null
					return null;
				}
			} finally {
				// Runs on every return path, including the early ones, so the guard is always
				// reset.
				_inMessage = false;
			}
		}
	}

	/**
	 * 发送一条消息<br/>
	 * 消息会发送到所作用的WebView上
	 * @param typeFullName 消息的类型
	 * @param jsonParameter 消息的参数
	 * @return 总是返回null
	 */
	public JSONObject sendMessage(String typeFullName, JSONObject jsonParameter) {
		// Uses the same lock as handleMessage, so a plugin thread's send waits while a message is
		// being handled.
		synchronized (_lock)
		{
			_webView.sendMessage(typeFullName, jsonParameter);
			return null;
		}
	}
}
