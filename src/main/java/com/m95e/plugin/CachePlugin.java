/*
 * Persists JSON values by string key in a SQLite table so that pages can set, get, list and date
 * cached entries. Each row records the owning instance, the value wrapped as {"container": value},
 * an absolute expiry in Unix seconds (0 for none) and the write time. init opens the database and
 * purges rows whose expiry has passed. close purges again and closes it, so handleMessage works
 * only between the two.
 */
package com.m95e.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachePlugin implements IPlugin {
	private class CacheDBHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "cache.db";
		/**
		 * Any version change drops and recreates the table, discarding all cached rows.
		 */
		private static final int DATABASE_VERSION = 4;
		private static final String TABLE_NAME = "Cache";
		public CacheDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
					"Instance TEXT NOT NULL, " +
					"Key TEXT NOT NULL, " +
					"Value TEXT NOT NULL, " +
					"Timeout1970 INTEGER NOT NULL, " +
					"Timestamp1970 INTEGER NOT NULL);");
			db.execSQL("CREATE INDEX indexKey ON " + TABLE_NAME + "(Key);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			onCreate(db);
		}
	}
	private CacheDBHelper _cacheDBHelper = null;
	private SQLiteDatabase _db;
	private String _instance;
	private PluginManager _pluginManager;
	@Override
	public void init(PluginManager pluginManager) {
		_pluginManager = pluginManager;
		// Identifies this plugin object. Rows written without a timeout carry this value, while
		// timed rows use an empty instance.
		_instance = String.valueOf(hashCode());
		_cacheDBHelper = new CacheDBHelper(_pluginManager.getActivity());
		_db = _cacheDBHelper.getWritableDatabase();
		// Entries without a timeout store 0, which is below any current time, so this purge
		// removes them too; they last only until the next init or close.
		_db.delete("Cache", "Timeout1970 < ?", new String[]{String.valueOf(new Date().getTime() / 1000)});
	}

	@Override
	public String[] getParameterTable(String typeName) {
		if (typeName.equals("set")) {
			return new String[]{"key", "value", "timeout"};
		}
		else if (typeName.equals("get") || typeName.equals("timestamp")) {
			return new String[]{"key"};
		}
		else if (typeName.equals("list")) {
			return new String[]{"regex"};
		}
		return null;
	}

	@Override
	public JSONObject handleMessage(String typeSuffixName, JSONObject parameter) throws Exception {		
		String key = parameter.optString("key");
		JSONObject jsonReturn = new JSONObject();
		if (typeSuffixName.equals("set")) {
			if (parameter.isNull("value")) {
				// A null or missing value deletes the key for every instance.
				_db.delete("Cache", "key = ?", new String[]{key});
			}
			else {
				String instance = _instance;
				long timestamp1970 = new Date().getTime() / 1000;
				long timeout1970 = 0;
				// Entries with a timeout are shared across instances
				if (parameter.has("timeout")) {
					// timeout is in seconds. At time 1000000, a timeout of 60 makes the row expire
					// at 1000060.
					timeout1970 = parameter.getLong("timeout") + timestamp1970;
					instance = "";
				}
				ContentValues values = new ContentValues();
				JSONObject container = new JSONObject();
				// Wrapping lets strings, numbers, arrays and objects all be stored as one JSON
				// text and read back with their original type.
				container.put("container", parameter.get("value"));
				values.put("Value", container.toString());
				values.put("Timeout1970", timeout1970);
				values.put("Timestamp1970", timestamp1970);				
				values.put("Instance", instance);
				values.put("Key", key);
				// Updates first and inserts only when no row matched, keeping one row per instance
				// and key.
				int i = _db.update("Cache", values, "Instance = ? AND Key = ?", new String[]{instance, key});
				if (i == 0) {
					_db.insert("Cache", null, values);
				}
			}
		}
		else if (typeSuffixName.equals("get")) {
			String timeout = String.valueOf(new Date().getTime() / 1000);
			// Does not filter on Instance, so the first unexpired row with this key from any
			// instance is returned; when none matches, value is left out of the reply.
			Cursor cursor = _db.query("Cache", new String[]{"Value"}, "Key = ? AND (Timeout1970 = 0 OR Timeout1970 > ?)",
					new String[]{key, timeout}, null, null, null);
			if(cursor.moveToNext()) {
				jsonReturn.put("value", new JSONObject(cursor.getString(0)).get("container"));
			}
			cursor.close();
		}
		else if (typeSuffixName.equals("timestamp")) {
			String timeout = String.valueOf(new Date().getTime() / 1000);
			Cursor cursor = _db.query("Cache", new String[]{"Timestamp1970"}, "Key = ? AND (Timeout1970 = 0 OR Timeout1970 > ?)",
					new String[]{key, timeout}, null, null, null);
			if(cursor.moveToNext()) {
				// Seconds are scaled to milliseconds and formatted in the device's default time
				// zone.
				jsonReturn.put("value", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(cursor.getLong(0) * 1000)));
			}
			cursor.close();
		}
		else if (typeSuffixName.equals("list")) {
			// find matches anywhere in the key, so "user" also matches "olduser". A missing regex
			// gives the empty pattern, which matches every key. Keys come back sorted and can
			// repeat when several instances stored the same key.
			Pattern p = Pattern.compile(parameter.optString("regex"));
			JSONArray keys = new JSONArray();
			String timeout = String.valueOf(new Date().getTime() / 1000);
			Cursor cursor = _db.query("Cache", new String[]{"Key"}, "Timeout1970 = 0 OR Timeout1970 > ?",
					new String[]{timeout}, null, null, "Key");
			while(cursor.moveToNext()) {
				if (p.matcher(cursor.getString(0)).find()) {
					keys.put(cursor.getString(0));
				}
			}
			cursor.close();
			jsonReturn.put("value", keys);
			return jsonReturn;
		}
		return jsonReturn;
	}

	@Override
	public void close() {
		_db.delete("Cache", "Timeout1970 < ?", new String[]{String.valueOf(new Date().getTime() / 1000)});
		_db.close();
	}

	@Override
	public String getTypeRootName() {
		return "cache";
	}
}
