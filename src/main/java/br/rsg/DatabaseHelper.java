/*
 * Creates and upgrades the SQLite database holding the clips2 table of clip ids, names and a loop
 * flag. On an upgrade it reads every id and name from the current clips2 table into a map, drops
 * and recreates the table through onCreate, then reinserts each pair with loop set to 0. Names
 * survive an upgrade, but loop settings are reset.
 */
package br.rsg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String CREATE_CLIPS = "create table clips2 (_id integer primary key , nome text , loop integer DEFAULT 0  );";
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "MyCustomSoundBoard";
	
	/**
	 * Set only when onCreate runs on this instance. The framework calls onCreate when the database
	 * file is first made, and onUpgrade calls it too, so this is also true after an upgrade.
	 */
	private boolean dbCreated = false;
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	
	}

	/**
	 * @return the dbCreated
	 */
	public boolean isDbCreated() {
		return dbCreated;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_CLIPS);
		dbCreated = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Must run before the DROP, since the rows are read from the very table about to be
		// removed.
		Map map = getBase1(db);
		db.execSQL("DROP TABLE IF EXISTS clips2");
		onCreate(db);
		putBase1Into2(db, map);
		

	}
	
	private Map getBase1(SQLiteDatabase db) {
		String[] columns = { "_id", "nome" };
		Cursor c = db.query("clips2", columns, null, null, null, null, null);
		Map base = new HashMap();				
		c.moveToFirst();
		while (!c.isAfterLast()) {
			base.put(c.getInt(0), c.getString(1));
			c.moveToNext();
		}
		c.close();
		return base;
	}
	
	private void putBase1Into2(SQLiteDatabase db, Map<Integer,String> map){
		Set keys = map.keySet();
		for (Object key : keys) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", (Integer)key);
			initialValues.put("nome", map.get(key));
			initialValues.put("loop", 0);
			db.insert("clips2", null, initialValues);
		}
		
	}
	
	

}
