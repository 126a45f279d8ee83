package br.rsg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Service for manipulating the m_clipsDb database.
 * 
 * 
 */
public class DatabaseService {

	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private Context context;

	public DatabaseService(Context context) {
		this.context = context;
	}

	public static final String CLIPS_TABLE = "clips2";
	public static final String CLIPS_ROWID = "_id";
	public static final String CLIPS_NOME = "nome";
	public static final String CLIPS_LOOP = "loop";

	/**
	 * Open the m_clipsDb. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws android.database.SQLException
	 *             if the database could be neither opened or created
	 */
	public DatabaseService open() throws SQLException {
		// Each call makes a new helper. The first writable open runs onCreate or onUpgrade.
		// dbHelper stays null until this runs, so close() must come after open().
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The caller supplies _id. If that id already exists, the insert fails and returns -1;
	 * otherwise it returns the new row id.
	 */
	public long addClip(int idClip, String nome, int loop) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CLIPS_ROWID, idClip);
		initialValues.put(CLIPS_NOME, nome);
		initialValues.put(CLIPS_LOOP, loop);
		return database.insert(CLIPS_TABLE, null, initialValues);
	}

	public boolean updateClip(int idClip, String name, int loop) {
		ContentValues newValues = new ContentValues();
		newValues.put(CLIPS_NOME, name);
		newValues.put(CLIPS_LOOP, loop);
		// idClip is an int, so only a number is placed in the where clause. Returns true only if a
		// row changed.
		return database.update(CLIPS_TABLE, newValues, CLIPS_ROWID + "="
				+ idClip, null) > 0;
	}

	/**
	 * loop must not be null, since it is unboxed to an int. A present id is updated and echoed
	 * back, and the update result is not checked. An absent id goes to addClip and gets its
	 * result, -1 on failure.
	 */
	public long insertOrUpdateClip(int idClip, String nome, Integer loop) {
		int[] ids = fetchAllClipIds();
		boolean hadFound = false;
		for (int i : ids) {
			if (i == idClip) {
				hadFound = true;
				break;
			}
		}
		long id = -1;
		if (hadFound) {
			updateClip(idClip, nome, loop);
			id = idClip;
		} else {
			id = addClip(idClip, nome, loop);
		}
		return id;
	}

	public boolean deleteClip(long rowId) {
		return database.delete(CLIPS_TABLE, CLIPS_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllClips() {
		String[] columns = { CLIPS_ROWID, CLIPS_NOME, CLIPS_LOOP };
		return database.query(CLIPS_TABLE, columns, null, null, null, null,
				null);
	}

	private Cursor fetchClip(long rowId) throws SQLException {
		String[] columns = { CLIPS_ROWID, CLIPS_NOME, CLIPS_LOOP };
		Cursor mCursor = database.query(true, CLIPS_TABLE, columns, CLIPS_ROWID
				+ "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			// If no row matches, the cursor is empty and stays unpositioned.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public int[] fetchAllClipIds() {
		// Ruim mas funciona.
		String[] columns = { CLIPS_ROWID, CLIPS_NOME };
		Cursor c = database.query(CLIPS_TABLE, columns, null, null, null, null,
				null);
		// The array is sized from the row count, so the loop fills it exactly. For an empty table,
		// moveToFirst leaves the cursor after the last row and an empty array comes back.
		int[] lista = new int[c.getCount()];
		c.moveToFirst();
		int numClips1 = 0;
		while (!c.isAfterLast()) {
			lista[numClips1] = c.getInt(0);
			numClips1++;
			c.moveToNext();
		}
		c.close();
		return lista;

	}

	public String[] fetchAllClipNames() {
		// Ruim mas funciona.
		String[] columns = { CLIPS_ROWID, CLIPS_NOME };
		Cursor c = database.query(CLIPS_TABLE, columns, null, null, null, null,
				null);
		String[] lista = new String[c.getCount()];
		c.moveToFirst();
		int numClips1 = 0;
		while (!c.isAfterLast()) {
			lista[numClips1] = c.getString(1);
			numClips1++;
			c.moveToNext();
		}
		c.close();
		return lista;
	}

	public void insertClip(int id, String nome) {
		// Values are bound as arguments so the name cannot alter the statement
		database.execSQL("insert into " + CLIPS_TABLE + "(" + CLIPS_ROWID
				+ "," + CLIPS_NOME + ") values(?,?)", new Object[] { id, nome });
	}

}
