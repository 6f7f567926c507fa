/*
 * Serves "http" messages (get, file and post) by running each request on its own thread and
 * reporting back through the plugin manager with messages that echo the caller's token.
 * HttpRunnable.run drives one request and sends its messages in this order: "http.connectSuccess"
 * after connecting, "http.postFinish" after a body is written, one "http.progress" per chunk read,
 * then "http.success" or "http.error". For post, transformParas first rewrites the "data" and
 * "files" objects into key=value&... strings. Whether "files" ends up non-empty decides between
 * multipart/form-data and form-urlencoded. A get response body is kept in memory and returned as
 * text, while a file response is streamed to the given path.
 */
package com.m95e.plugin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http插件，实现了一个功能齐全的http客户端
 * 
 */
public class HttpPlugin implements IPlugin{
	
	/**
	 * Set by init, which addPlugin calls; run sends every result through it, so a request can only
	 * be issued after the plugin has been added.
	 */
	private PluginManager _pluginManager;
	/**
	 * Added as User-Agent on every request; a non-empty "User-Agent" in the headers parameter
	 * replaces it, because headers are applied later with setRequestProperty.
	 */
	private String _userAgent;
	
	// 连接超时毫秒数
	private static final int ConnectTimeout = 8000;
	// 读取超时毫秒数
	private static final int ReadTimeout = 30000;
	
	public HttpPlugin(String userAgent)
	{
		_userAgent = userAgent;
	}

	/**
	 * 插件初始化函数
	 */
	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
	}

	/**
	 * 消息响应函数
	 */
	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter)throws Exception {
		// Each call starts a new, unpooled thread, so requests run in parallel; the null return
		// means the page gets no direct result and must match later messages by token.
		HttpRunnable http = new HttpRunnable(typeSuffixName, parameter);
		new Thread(http).start();
		return null;
	}

	/**
	 * 关闭插件时调用
	 */
	@Override
	public void close() {
		// do nothing
	}

	/**
	 * 获取类型名
	 */
	@Override
	public String getTypeRootName() {
		return "http";
	}
	
	/**
	 * 获取参数表
	 */
	@Override
	public String[] getParameterTable(String msg) {
		return msg.equals("get") ? new String[] {"token", "url", "headers"} : msg
				.equals("file") ? new String[] {"token", "url", "headers", "path"} : msg
				.equals("post") ? new String[] {"token", "url", "headers", "data", "files"} : null;
	}

	/**
	 * http线程，开启独立的线程进行http的请求执行，并在请求过程中发回相应的相应进度
	 * 
	 */
	private class HttpRunnable implements Runnable
	{
		private String _typeSuffixName;
		/**
		 * This is the caller's object itself; transformParas overwrites its "data" and "files"
		 * entries during run.
		 */
		private JSONObject _parameter;
		
		public HttpRunnable(String typeSuffixName, JSONObject parameter)
		{
			_typeSuffixName = typeSuffixName;
			_parameter = parameter;
		}
		
		/**
		 * 解析url,并将其中的url参数也进行url编码
		 * @param urlString
		 * @return
		 * @throws Exception
		 */
		private URL parseUrl(String urlString) throws Exception {
			
			int index = urlString.indexOf("?");
			if (index != -1)
			{
				String query = urlString.substring(index + 1);
				int hashIndex = urlString.lastIndexOf("#");
				if (hashIndex != -1)
				{
					query = urlString.substring(index + 1, hashIndex);
				}
				String encodedQuery = "";
				String[] pair = query.split("&");
				
				for (int i = 0; i < pair.length; i ++)
				{
					// Only the text before the first '=' and between the first and second '=' is
					// kept; a pair with no '=' becomes "name=".
					String[] para = pair[i].split("=");
					encodedQuery += URLEncoder.encode(para[0], "UTF-8") + "=";
					if (para.length > 1)
					{
						encodedQuery += URLEncoder.encode(para[1], "UTF-8");
					}
					encodedQuery += "&";
				}
				
				if (!encodedQuery.equals(""))
				{
					encodedQuery = encodedQuery.substring(0, encodedQuery.length() - 1);
				}
				
				// Keeps the part up to and including '?', then appends the rebuilt query and any
				// fragment unchanged.
				String url = urlString.substring(0, index + 1) + encodedQuery;
				if (hashIndex != -1)
				{
					url += urlString.substring(hashIndex);
				}
				
				return new URL(url);
			}
			else
			{
				return new URL(urlString);
			}
		}

		public void run()
		{
			//定义上传post文件时使用的唯一边界符
			String boundary = "----m95eFormBoundarydfsJVIDU834539Hw----";
			
			// optString gives "" when absent; the token is echoed in every message so the page can
			// match replies to its request.
			String token = _parameter.optString("token");
			try
			{
				// 创建http连接
				URL url = parseUrl(_parameter.optString("url"));
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				
				// 设置连接超时和读取超时
				con.setConnectTimeout(ConnectTimeout);
				// Connect must finish within 8 s and each read within 30 s; a timeout throws and
				// ends in "http.error" with status -1.
				con.setReadTimeout(ReadTimeout);

				// 设置请求方法
				if (_typeSuffixName.equals("get") || _typeSuffixName.equals("file"))
				{
					// Method, properties and doOutput must all be set before connect or
					// getOutputStream, or the connection rejects them.
					con.setRequestMethod("GET");
				}
				else if (_typeSuffixName.equals("post"))
				{
					con.setRequestMethod("POST");
				}
				
				// 设置UA
				con.addRequestProperty("User-Agent", _userAgent);
				
				if (_typeSuffixName.equals("post"))
				{
					// The two transformParas calls must come before the "files" test below: an
					// empty files object converts to "" and selects form-urlencoded, while a
					// non-empty one becomes a non-empty string.
					con.setDoOutput(true);
					transformParas(_parameter, "data");
					transformParas(_parameter, "files");

					// 如果上传的是文件使用multipart/form-data编码
					if (_parameter.optString("files").equals("") == true)
					{
						con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					else
					{
						con.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					}
				}

				// 设置HTTP头
				JSONObject headers = _parameter.optJSONObject("headers");
				if (headers != null)
				{
					@SuppressWarnings("rawtypes")
					Iterator it = headers.keys();
					while (it.hasNext())
					{
						String key = (String)it.next();
						// Headers with an empty value are skipped; setRequestProperty replaces any
						// Content-Type or User-Agent set above.
						if (headers.optString(key).equals("") == false)
						{
							con.setRequestProperty(key, headers.optString(key));
						}
					}
				}
				
				// 发起连接
				con.connect();

				JSONObject jsonOK = new JSONObject();
				jsonOK.put("token", token);
				// Sent once connect returns, before any body is written or any response is read.
				_pluginManager.sendMessage("http.connectSuccess", jsonOK);
				
				// http post数据协议
				// post协议分两种，一是常规协议，也就是application/x-www-form-urlencoded类型的协议，
				// 格式大致为：
				//   para1=XXX&para2=XXX&para3=XXX&para4=XXX
				// 另一种是支持文件上传的multipart/form-data类型协议，格式大致为：
				// --classic_boundary
				// Content-Disposition: form-data; name="MAX_FILE_SIZE"
				//
				// 10485760
				// --classic_boundary
				// Content-Disposition: form-data; name="uploaded"; filename="pubdir"
				// Content-Type: application/octet-stream
				//
				// (此处必须按二进制写入文件内容)
				// --classic_boundary
				// Content-Disposition: form-data; name="EXT"
				//
				// png
				// --classic_boundary
				// Content-Disposition: form-data; name="Upload"
				//
				// Upload
				// --classic_boundary--
				if (_typeSuffixName.equals("post"))
				{
					if (_parameter.optString("files").equals("") == false)
					{
						//写第一段的边界长度
						StringBuilder sb = new StringBuilder();
						// Each data pair becomes its own form-data part, using the values exactly
						// as transformParas stored them, that is URL-encoded.
						if (_parameter.optString("data").equals("") == false)
						{
							String[] pair = _parameter.optString("data").split("&");
							for (int i = 0; i < pair.length; i ++)
							{
								sb.append("--" + boundary + "\r\n");
								String[] para = pair[i].split("=");
								sb.append("Content-Disposition: form-data; name=\"" + para[0] + "\"" + "\r\n\r\n");
								if (para.length > 1)
								{
									sb.append(para[1]);
								}
								sb.append("\r\n");
							}
						}
						OutputStream outputStream = con.getOutputStream();
						// Written as ASCII, so any non-ASCII character in a name or value becomes
						// '?'.
						outputStream.write(sb.toString().getBytes("ASCII"));
						
						//写后面几段的边界长度
						String[] pair = _parameter.optString("files").split("&");
						for (int i = 0; i < pair.length; i ++)
						{
							String[] para = pair[i].split("=");
							// A pair without a path is skipped, and so is a path that does not
							// exist; neither adds a part.
							if (para.length > 1)
							{
								// the path came URL-encoded from transformParas
								para[1] = URLDecoder.decode(para[1], "UTF-8");
								if (new File(para[1]).exists() == false)
								{
									continue;
								}
								
								sb = new StringBuilder();
								sb.append("--" + boundary + "\r\n");
								sb.append("Content-Disposition: form-data; name=\"" + para[0] + "\"; filename=\"");
								// The filename is the text after the last '/', e.g.
								// "/sdcard/a/b.png" gives "b.png".
								String filename = para[1].substring(para[1].lastIndexOf('/') + 1);
								sb.append(filename);
								sb.append("\"" + "\r\n");
								sb.append("Content-Type: application/x-octet-stream" + "\r\n\r\n");
								outputStream.write(sb.toString().getBytes("ASCII"));
								
								// A failure while reading the file is only printed; the part is
								// still closed with CRLF and the request carries on with whatever
								// bytes were written.
								try
								{
									FileInputStream in = new FileInputStream(new File(para[1]));
									byte[] buffer = new byte[4 * 1024];
									int lenRead;
									
									while ((lenRead = in.read(buffer)) != -1)
									{
										outputStream.write(buffer, 0, lenRead);
									}							

									in.close();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								outputStream.write("\r\n".getBytes("ASCII"));
							}
						}
						// The closing delimiter ends with an extra "--" after the boundary.
						outputStream.write(("--" + boundary + "--" + "\r\n")
												.getBytes("ASCII"));
						outputStream.flush();
						outputStream.close();
						
						JSONObject jsonResult = new JSONObject();
						jsonResult.put("token", token);
						// This only means the body has been written; the response is read
						// afterwards.
						_pluginManager.sendMessage("http.postFinish", jsonResult);
					}
					else
					{
						// The form-urlencoded body uses the platform default charset; with empty
						// data no body is written and no "http.postFinish" is sent.
						if (_parameter.optString("data").equals("") == false)
						{
							OutputStream outputStream = con.getOutputStream();
							outputStream.write(_parameter.getString("data").getBytes());
							outputStream.flush();
							outputStream.close();
							
							JSONObject jsonResult = new JSONObject();
							jsonResult.put("token", token);
							_pluginManager.sendMessage("http.postFinish", jsonResult);
						}
					}
				}
				
				// 获取状态码
				int status = con.getResponseCode();
				// Only 200 counts as success; any other status, including 204 or 206, goes to the
				// error branch with its status and reason.
				if (status == 200)
				{
					// 从请求头中获取总长度和MIME类型
					int contentLength = con.getContentLength();
					String contentType = con.getContentType();
					
					// 获取网络输入流
					InputStream inStream = con.getInputStream();
					// 打开本地文件输出流
					String path = _parameter.optString("path");

					// This 32 KB array serves as both the read buffer and the BufferedOutputStream
					// size.
					byte[] buffer = new byte[32 * 1024];
					OutputStream outStream;
					if (_typeSuffixName.equals("file"))
					{
						(new File(path.substring(0, path.lastIndexOf(File.separator)))).mkdirs();
						File fTemp = new File(path);
						if (fTemp.exists() == false)
						{
							fTemp.createNewFile();
						}
						outStream = new BufferedOutputStream(
												new FileOutputStream(path),
												buffer.length);
					}
					else
					{
						outStream = new ByteArrayOutputStream();
					}

					int lenRead, len = 0;						
					// One progress message is sent per read, so the count depends on chunk sizes;
					// e.g. a 70 000-byte body read in full 32 KB chunks gives three messages with
					// length 32768, 65536 and 70000.
					while ((lenRead = inStream.read(buffer)) != -1)
					{
						outStream.write(buffer, 0, lenRead);
						len += lenRead;

						// 每读取一次就发回一次进度
						JSONObject jsonResult = new JSONObject();
						jsonResult.put("token", token);
						jsonResult.put("length", len);
						jsonResult.put("totalLength", contentLength);
						jsonResult.put("statusCode", status);
						jsonResult.put("contentType", contentType);
						_pluginManager.sendMessage("http.progress", jsonResult);
					}
					
					String contentValue = null;
					if (_typeSuffixName.equals("file") == false)
					{
						// toString decodes the bytes with the platform default charset, regardless
						// of contentType.
						contentValue = outStream.toString();
					}
					outStream.close();
					inStream.close();
					con.disconnect();
					
					// 结束后发回成功消息
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("token", token);
					jsonResult.put("length", len);
					jsonResult.put("totalLength", contentLength);
					jsonResult.put("statusCode", status);
					jsonResult.put("contentType", contentType);
					if (_typeSuffixName.equals("file"))
					{
						jsonResult.put("path", path);
					}
					else
					{
						jsonResult.put("contentValue", contentValue);
					}
					_pluginManager.sendMessage("http.success", jsonResult);
				}
				else
				{
					String message = con.getResponseMessage();
					con.disconnect();
					
					// 状态码不是200时发回状态码和错误消息
					JSONObject jsonError = new JSONObject();
					jsonError.put("token", token);
					jsonError.put("statusCode", status);
					jsonError.put("message", message);
					_pluginManager.sendMessage("http.error", jsonError);
				}
			}
			catch (Exception e)
			{
				// 发生异常时发送状态码为-1的错误消息
				JSONObject jsonError = new JSONObject();
				// Failures while filling the error object are ignored, so "http.error" is still
				// sent, possibly with missing fields.
				try
				{
					jsonError.put("token", token);
					jsonError.put("statusCode", -1);
					jsonError.put("message", e.toString());
				}
				catch (Exception e1){}
				_pluginManager.sendMessage("http.error", jsonError);
			}
		}

		/**
		 * 将http请求参数从object格式转为url编码字符串格式
		 * @param paras 要转换的参数对象
		 * @param paraName 要转换的参数名
		 */
		private void transformParas(JSONObject paras, String paraName)
		{
			// A value that is not a JSON object, such as a ready-made string, is left as it is;
			// e.g. {"a":"1 2","b":"x"} becomes "a=1+2&b=x" in the object's key order, with keys
			// left unencoded.
			JSONObject obj = paras.optJSONObject(paraName);
			
			if (obj != null)
			{
				StringBuffer buf = new StringBuffer();			
				@SuppressWarnings("rawtypes")
				Iterator it = obj.keys();
				while(it.hasNext())
				{
					String key = (String)it.next();
					buf.append(key + "=" + URLEncoder.encode(obj.optString(key)) + "&");
				}
				// Drops the trailing '&'; an empty object is stored as "".
				if (buf.length() > 0)
				{
					buf.deleteCharAt(buf.length() - 1);
				}
				try
				{
					paras.put(paraName, buf.toString());
				}
				catch (JSONException e) {
					
				}
			}
		}
	}
}
