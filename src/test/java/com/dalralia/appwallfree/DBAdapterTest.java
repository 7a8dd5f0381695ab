/*
 * Exercises DBAdapter's cache methods against the SQLite database that Robolectric gives the app.
 * It runs as one sequence, with each step relying on the rows left by the one before. The sequence
 * covers insert, count, ordered and id-based reads, update, insert-or-update and deletes. It also
 * covers closing and reopening the cache between writes and reads.
 */
package com.dalralia.appwallfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /**
     * Reassigned after close, because getInstance then hands back an open cache for the later
     * steps.
     */
    private DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        DBAdapter.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static String label(Cursor c) {
        return c.getString(c.getColumnIndex("label"));
    }

    @Test
    public void cacheCallsWorkOnTheRealDatabase() {
        // On an empty cache delete() returns false, so its result tells whether any row was
        // removed.
        assertFalse(db.delete());
        // insert returns the new row id; the id-based calls take it as an int.
        long camera = db.insert("org.example.camera.Main", "org.example.camera", "Camera", 20, new byte[] {1});
        db.insert("org.example.mail.Main", "org.example.mail", "Mail", 10, new byte[] {2});
        assertEquals(2, db.getCount());

        Cursor all = db.get();
        assertEquals(2, all.getCount());
        all.close();
        // Installdate ascending puts Mail (10) before Camera (20).
        Cursor ordered = db.get("installdate ASC");
        ordered.moveToFirst();
        assertEquals("Mail", label(ordered));
        ordered.close();

        Cursor one = db.get((int) camera);
        assertEquals("org.example.camera", one.getString(one.getColumnIndex("package")));
        assertArrayEquals(new byte[] {1}, one.getBlob(one.getColumnIndex("icon")));
        one.close();

        // update returns the number of rows changed: 1 for an existing id.
        assertEquals(1, db.update((int) camera, "org.example.camera.Main", "org.example.camera", "Photos", 20, new byte[] {3}));
        // insertOrUpdate adds a new id and updates an existing one.
        assertEquals(7, db.insertOrUpdate(7, "org.example.maps.Main", "org.example.maps", "Maps", 30, new byte[] {4}));
        // When id 7 already exists, the same call returns 1, the updated row count, instead of the
        // id.
        assertEquals(1, db.insertOrUpdate(7, "org.example.maps.Main", "org.example.maps", "Atlas", 30, new byte[] {4}));
        assertEquals(3, db.getCount());

        // The rows outlive closing and reopening the cache.
        db.close();
        db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        one = db.get(7);
        assertEquals("Atlas", label(one));
        one.close();
        one = db.get((int) camera);
        assertEquals("Photos", label(one));
        one.close();

        assertTrue(db.delete((int) camera));
        // Deleting the same id again finds no row and returns false.
        assertFalse(db.delete((int) camera));
        // A missing id gives an empty cursor, not null.
        assertEquals(0, db.get((int) camera).getCount());
        assertTrue(db.delete());
        assertEquals(0, db.getCount());
    }
}
