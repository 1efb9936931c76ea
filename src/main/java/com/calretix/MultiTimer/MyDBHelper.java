/*
 * Stores string settings as key and data rows in one SQLite table, MultiTimerConfig. Callers open
 * the database, pass it to putKeyData or getKeyData, and close it afterwards. putKeyData looks the
 * key up first and then inserts or updates, so rows written through it stay one per key.
 */
package com.calretix.MultiTimer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
	public static String dbNm = "eonMultiTimer.db";
	public static int dbVer = 5;

	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The key column has no unique constraint; one row per key depends on putKeyData checking
		// before it inserts.
		db.execSQL("CREATE TABLE  IF NOT EXISTS  MultiTimerConfig(_id INTEGER PRIMARY KEY AUTOINCREMENT,  key TEXT, data TEXT  );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep existing rows, because the table is only created when it is missing.
		db.execSQL("CREATE TABLE  IF NOT EXISTS  MultiTimerConfig(_id INTEGER PRIMARY KEY AUTOINCREMENT,  key TEXT, data TEXT  );");
	}

	public void putKeyData(SQLiteDatabase sd, String key, String data) {
		Cursor cursor = sd.rawQuery("SELECT data FROM MultiTimerConfig" + " WHERE key=?", new String[] { key.replaceAll("'", "`") });

		if (cursor.getCount() == 0) {
			// Single quotes in the key or data are stored as backticks, so a title "It's" reads
			// back as "It`s". Lookups turn the key's quotes into backticks too.
			sd.execSQL("insert into MultiTimerConfig (key ,data) values  ( '" + key.replaceAll("'", "`") + "' , '" + data.replaceAll("'", "`") + "' );");
		} else {
			// Updates every row that has this key.
			sd.execSQL("update MultiTimerConfig set data = '" + data.replaceAll("'", "`") + "'  where key ='" + key.replaceAll("'", "`") + "'  ");
		}
		cursor.close();
		return;
	}

	public String getKeyData(SQLiteDatabase sd, String key) {

		Cursor cursor = sd.rawQuery("SELECT data FROM MultiTimerConfig" + " WHERE key=?", new String[] { key.replaceAll("'", "`") });

		// Returns null when the key was never written; callers turn that into an empty string or
		// 0. Otherwise it returns the first matching row's data.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToNext();
			String data = cursor.getString(0);
			cursor.close();
			return data;
		}
	}
}
