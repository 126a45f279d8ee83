/*
 * Robolectric tests of DatabaseService on a real SQLite database in the test app's context. The
 * first drives inserts, updates, a refused add and deletes through the id and name lists. The
 * second writes a version 2 "clips2" table by hand, then checks that opening the service keeps its
 * rows, with the loop column 0.
 */
package br.rsg;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void clipsAreAddedUpdatedAndDeleted() {
		DatabaseService db = new DatabaseService(context).open();
		assertEquals(1, db.insertOrUpdateClip(1, "/a/x.mp3", 0));
		// Reusing id 1 updates the row in place and still returns 1, while addClip on an id
		// already present is expected to return -1.
		assertEquals(1, db.insertOrUpdateClip(1, "/a/y.mp3", 1));
		assertEquals(-1, db.addClip(1, "/a/z.mp3", 0));
		db.insertClip(2, "/a/w.mp3");
		assertArrayEquals(new int[] { 1, 2 }, db.fetchAllClipIds());
		// Names come back in id order, and slot 1 shows the updated y.mp3, not x.mp3.
		assertArrayEquals(new String[] { "/a/y.mp3", "/a/w.mp3" }, db.fetchAllClipNames());
		assertTrue(db.deleteClip(1));
		// Deleting an id that is no longer there returns false.
		assertFalse(db.deleteClip(1));
		assertArrayEquals(new int[] { 2 }, db.fetchAllClipIds());
		db.close();
	}

	@Test
	public void upgradeKeepsIdsAndNamesWithLoopOff() {
		// The test only holds if this name is the database DatabaseService opens, so the old
		// schema is in place before the service upgrades it.
		SQLiteDatabase old = context.openOrCreateDatabase("MyCustomSoundBoard", 0, null);
		old.execSQL("create table clips2 (_id integer primary key, nome text)");
		old.execSQL("insert into clips2 values (4, '/a/x.mp3')");
		old.setVersion(2);
		old.close();

		DatabaseService db = new DatabaseService(context).open();
		Cursor c = db.fetchAllClips();
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(0));
		assertEquals("/a/x.mp3", c.getString(1));
		// Column 2, the loop flag, is 0 for rows carried over from the old table.
		assertEquals(0, c.getInt(2));
		assertEquals(1, c.getCount());
		db.close();
	}
}
