/*
 * String key-value settings store backed by the SQLite table kv_table, with an in-memory Hashtable
 * in front. Reads check the Hashtable first and fall back to a query, which caches any non-null
 * hit. Writes update both. The instance is built in a static initializer, so the Datastore's
 * database must be available when this class is first loaded.
 */
package com.syrafen.language_room.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

public class SettingsDB {

	private static SettingsDB singleton;
	
	static {
		singleton = new SettingsDB();
	}
	
	/**
	 * Grows with each key read or written and is never evicted. Hashtable rejects null keys and
	 * values, so setValueForKey with a null value throws NullPointerException before anything
	 * reaches the database.
	 */
	protected Hashtable<String, String> kvTable = new Hashtable<String, String>();
	
	protected SettingsDB() {
		// A key inserted again replaces its row, so the last value set is the one read back.
		Datastore.sharedInstance().getDatabase().execSQL("CREATE TABLE IF NOT EXISTS kv_table (key TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)");
	}
	
	public static SettingsDB sharedInstance() {
		return singleton;
	}
	
	public String getValueForKey(String key) {
		String result;
		
		if (kvTable.containsKey(key)) {
			result = kvTable.get(key);
		} else {
			// A missing key returns null. Misses are not cached, so each later call queries again.
			result = tryLoadKeyFromDB(key);
		}
		
		return result;
	}
	
	public int getIntValueForKey(String key) {
		String intermediate = getValueForKey(key);
		
		// A missing key gives 0. A stored non-numeric string throws NumberFormatException.
		return (intermediate == null ? 0 : Integer.parseInt(intermediate));
	}
	
	public String getValueForKeyWithDefault(String key, String defaultValue) {
		String value = getValueForKey(key);
		// The default is used only when the key has no stored value.
		return (value == null ? defaultValue : value);
	}
	
	public void setValueForKey(String key, String value) {
		kvTable.put(key, value);
		saveKVToDB(key, value);
	}
	
	protected String tryLoadKeyFromDB(String key) {
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		String value = null;
		// The key is bound as a parameter. moveToFirst is false when no row matches.
		Cursor cursor = db.query("kv_table", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
			// A stored SQL NULL is returned as null without caching.
			if (value != null)
				kvTable.put(key, value);
		}
		cursor.close();
		return value;
	}	

	protected void saveKVToDB(String key, String value) {
		SQLiteDatabase db = Datastore.sharedInstance().getDatabase();
		db.execSQL("INSERT INTO kv_table (key, value) VALUES (?, ?)", new Object[]{key, value});
	}
}
