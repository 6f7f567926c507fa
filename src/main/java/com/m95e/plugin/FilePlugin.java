/*
 * Gives pages file system access by path. settings reports the app root, the external storage
 * directory when it is mounted, and the separator; the other messages create, list, read, write,
 * copy, move or remove files and folders. Results are wrapped as {"value": ...}, and boolJSONValue
 * builds the success flags. Copying recurses through folders via copyFolder and copyFile, and move
 * tries a rename before falling back to copy and delete.
 */
package com.m95e.plugin;

import android.os.Environment;

import com.m95e.utils.ApplicationEx;
import com.m95e.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin implements IPlugin {
	
	@Override
	public void init(PluginManager pluginManager) {

	}

	@Override
	public String[] getParameterTable(String typeName) {
		if (typeName.equals("create") || typeName.equals("read") ||
			typeName.equals("remove") || typeName.equals("list") || 
			typeName.equals("toUri"))
		{
			return new String[]{"path"};
		}
		else if (typeName.equals("copy") || typeName.equals("move")) {
			return new String[]{"source", "dest"};
		}
		else if (typeName.equals("write")) {
			return new String[]{ "path", "value"};
		}
		else
			return null;
	}
	private JSONObject boolJSONValue(boolean b) {
		JSONObject jsonReturn = new JSONObject();
		try {
			jsonReturn.put("value", b);
		}
		catch (JSONException e) {}
		return jsonReturn;
	}
	/**
	 * Copies in 1 KB chunks; returns false when the source does not exist or any I/O error occurs.
	 */
	private boolean copyFile(File s, File d) {
		try {
			if (s.exists()) {
				FileInputStream in = new FileInputStream(s);   
	            FileOutputStream out = new FileOutputStream(d);
	              
	            byte[] buffer = new byte[1024];   
	            while(true) {   
	            	int lenRead = in.read(buffer);   
	            	if (lenRead == -1) {   
	            		break;   
	            	}   
	            	out.write(buffer, 0, lenRead);   
	            }
	            out.close();
				in.close();
				return true;  
			}
		}
		catch (Exception e){ }
		return false;
	}
	/**
	 * Recreates the tree under d, recursing into subfolders; returns true whatever the individual
	 * file copies report.
	 */
	private boolean copyFolder(File s, File d) {
		d.mkdirs();
		File[] files = s.listFiles();
		for (int i = 0; i < files.length; i++) {
			File destFile = new File(d.getAbsolutePath() + File.separator + files[i].getName());
			if (files[i].isFile()) {
				copyFile(files[i], destFile);
			}
			if (files[i].isDirectory()) {
				copyFolder(files[i], destFile);
			}
		}
		return true;
	}
	private boolean copyFileOrFolder(File s, File d) {
		// Anything that is not a plain file is treated as a folder.
		return s.isFile() ? copyFile(s, d) : copyFolder(s, d);
	}
	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {
		JSONObject jsonReturn = null;
		if (typeSuffixName.equals("settings")) {
			JSONObject jsonValue = new JSONObject();
			jsonValue.put("root", ApplicationEx.AppFilePath);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				jsonValue.put("sd", Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			jsonValue.put("separator", File.separator);
			jsonReturn = new JSONObject();
			jsonReturn.put("value", jsonValue);
		}
		else {
			if (typeSuffixName.equals("copy") || typeSuffixName.equals("move")) {
				File sf = new File(parameter.optString("source"));
				File df = new File(parameter.optString("dest"));
				// Creates the destination's parent folders first so that the rename or copy has
				// somewhere to land.
				if(df.getParentFile() != null)
					df.getParentFile().mkdirs();
				if (typeSuffixName.equals("move")) {
					// Fall back to copy and delete when renaming is not possible
					if (sf.renameTo(df)) {
						return boolJSONValue(true);
					}
					else if (!copyFileOrFolder(sf, df)) {
						return boolJSONValue(false);
					}
					else if (sf.isFile()) {
						// After a successful copy, the reply reflects only whether the source file
						// could then be deleted.
						return boolJSONValue(sf.delete());
					}
					else {
						Helper.clearFolderEx(sf);
						return boolJSONValue(true);
					}
				}
				else if (typeSuffixName.equals("copy")) {
					return boolJSONValue(copyFileOrFolder(sf, df));
				}
			}
			String path = parameter.optString("path");
			File f = new File(path);
			// Each entry reports its type, absolute path, name, size in bytes and modification
			// time as MM/dd/yyyy HH:mm:ss.
			if(typeSuffixName.equals("list")) {
				File[] files = f.listFiles();
				JSONArray items = new JSONArray();
				for (int i = 0; i < files.length; i++) {
					JSONObject item = new JSONObject();
					item.put("isFile", files[i].isFile());
					item.put("path", files[i].getAbsolutePath());
					item.put("name", files[i].getName());
					item.put("length", files[i].length());
					item.put("updateTime", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(files[i].lastModified())));
					items.put(item);
				}
				jsonReturn = new JSONObject();
				jsonReturn.put("value", items);
				return jsonReturn;
			}
			if (typeSuffixName.equals("toUri")) {
				jsonReturn = new JSONObject();
				jsonReturn.put("value", "file://" + path);
			}
			else if (typeSuffixName.equals("create")) {
				// An existing path counts as success even when it is a file rather than a folder.
				if (f.exists()) {
					jsonReturn = boolJSONValue(true);
				}
				else {
					jsonReturn = boolJSONValue(f.mkdirs());
				}	
			}
			else if (typeSuffixName.equals("write")) {
				// Example: "/sdcard/app/notes.txt" gives "/sdcard/app". The path must contain a
				// separator, since substring throws when lastIndexOf returns -1.
				String folderPath = path.substring(0, path.lastIndexOf(File.separator));
				File folder = new File(folderPath);
				if (!(folder.exists() || folder.mkdirs())) {
					jsonReturn = boolJSONValue(false);
				}
				else {
					try {
						Helper.setStringToFile(path, parameter.optString("value"));
						jsonReturn = boolJSONValue(true);
					}
					catch (Exception e) {
						jsonReturn = boolJSONValue(false);
					}
				}
			}
			else if (typeSuffixName.equals("read")) {
				if (!f.exists()) {
					// A missing file yields false rather than an empty string.
					jsonReturn = boolJSONValue(false);
				}
				else {
					jsonReturn = new JSONObject();
					jsonReturn.put("value", Helper.getStringFromFile(path));
				}
			}
			else if (typeSuffixName.equals("remove")) {
				if (!f.exists()) {
					// Removing a path that does not exist reports success.
					jsonReturn = boolJSONValue(true);
				}
				else if (f.isFile()) {
					jsonReturn = boolJSONValue(f.delete());
				}
				else {
					Helper.clearFolderEx(f);
					jsonReturn = boolJSONValue(true);
				}
			}
		}
		return jsonReturn;
	}

	@Override
	public void close() { }

	@Override
	public String getTypeRootName() {
		return "file";
	}

}
