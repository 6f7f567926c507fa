package com.m95e.plugin;

import org.json.JSONObject;

/**
 * 插件接口
 * 
 */
public interface IPlugin {
	/**
	 * 插件初始化函数
	 * @param pluginManager 该插件所处的pluginManager
	 */
	public void init(PluginManager pluginManager);

	/**
	 * 消息响应函数
	 * @param typeSuffixName 消息类型，在点(.)号后的几个字符
	 * @param parameter 消息的参数
	 */
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception;

	/**
	 * 关闭插件时调用
	 */
	public void close();

	/**
	 * 获取消息类型
	 * @return 返回该类型插件所能处理的消息类型，在点(.)号前的几个字符
	 */
	public String getTypeRootName();
	
	/**
	 * 获取该消息的参数表
	 * @param msg 给定的消息
	 * @return 该消息的参数表
	 */
	public String[] getParameterTable(String msg);
}
