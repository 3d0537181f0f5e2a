/*
 * Caches images in a SQLite table keyed by URL, storing each as PNG bytes with its insertion time
 * in milliseconds. The constructor opens the database into a static field that every other method
 * uses, so one instance must be built before any call. cacheBitmap trims old rows first, then
 * inserts only when getBitmap finds no decodable entry for the URL. Both lock on the class, and
 * the nested getBitmap call re-enters the same monitor.
 */
package com.sohu.cyan.android.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Shared by all instances; each new helper replaces it with its own writable connection.
	 */
	private static SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		super(context, "imagecache.db", null, 1);
		database = getWritableDatabase();
	}

	public Bitmap getBitmap(String url) {
		synchronized (DatabaseHelper.class) {
			Cursor c = database.rawQuery(
					"select * from cy_image_cache where url= ?", new String[] { String.valueOf(url) });
			try {
				if (c != null) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						byte[] b = c.getBlob(c.getColumnIndex("bitmap"));
						if (b != null) {
							return BitmapFactory.decodeByteArray(b, 0,
									b.length);
						}
					}
				}
			} catch (Exception e) {
				Log.e("databasehelper err", e + "");
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		// Reached on a miss, a null blob, a decode failure or a query error, which is only logged.
		return null;
	}

	public void trimCache() {
		Cursor c = database.rawQuery("select * from cy_image_cache", new String[0]);
		int count;
		try {
			count = c.getCount();
		} finally {
			c.close();
		}
		// Once more than 128 rows exist, this deletes the rows whose insert_time is among the
		// first 42 in ascending order.
		if (count>128) {
			database.execSQL("delete from cy_image_cache where insert_time in (select insert_time from cy_image_cache order by insert_time limit 0,'42')");
		}
	}
	
	public void cacheBitmap(String url, Bitmap bitmap) {
		synchronized (DatabaseHelper.class) {
			trimCache();
			if (getBitmap(url) == null) {
				ContentValues values = new ContentValues();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(CompressFormat.PNG, 100, bos);
				values.put("url", url);
				values.put("bitmap", bos.toByteArray());
				// Stored as text; millisecond strings of equal length sort in time order, which
				// the trim's ordering depends on.
				values.put("insert_time", System.currentTimeMillis() + "");
				database.insert("cy_image_cache", null, values);
				if (bos != null)
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	public void clearCache(){
		database.execSQL("delete from cy_image_cache");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table cy_image_cache(url TEXT not null , bitmap BLOB not null ,insert_time TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		clearCache();
	}
}
