/*
 * Drives DbOpenHelper through one table's whole life in a single test. Rows are inserted and two
 * are moved to fixed past dates by raw SQL. They are then updated, sorted, filtered by date range
 * and deleted, and the newest-row time is checked while the table is empty at both ends.
 */
package com.lorvitix.ride3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The ride record store. */
@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {
    private static String tm(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow(DataBases.CreateDB.Tm));
    }

    @Test
    public void insertsUpdatesSelectsAndDeletesRows() {
        // The activity is only built, not set up, so it serves just as the helper's Context.
        DbOpenHelper db = new DbOpenHelper(Robolectric.buildActivity(MainActivity.class).get()).open();
        db.create();
        assertEquals("", db.getResult());
        long first = db.insertColumn("00", "100", "36", "0", "00:00", "30", "40");
        long second = db.insertColumn("00", "80", "28", "0", "01:00", "65", "50");
        long third = db.insertColumn("00", "0", "0", "0", "02:00", "50", "50");
        String moveBack = "UPDATE SCT SET datetime = ? WHERE _id = ?";
        DbOpenHelper.mDB.execSQL(moveBack, new Object[]{"2000-01-01 09:00:00", first});
        DbOpenHelper.mDB.execSQL(moveBack, new Object[]{"2000-01-02 10:00:00", third});
        // All three rows get today's date on insert. Once the first and third are moved to 2000,
        // the second is the newest, so getResult is expected to give its Tm.
        assertEquals("01:00", db.getResult());
        assertEquals(3, db.selectColumns().getCount());

        assertTrue(db.updateColumn(second, "00", "90", "32", "0", "01:30", "60", "45"));
        // third + 1 names no row, so the update reports false.
        assertFalse(db.updateColumn(third + 1, "00", "90", "32", "0", "01:30", "60", "45"));
        Cursor sorted = db.sortColumn(DataBases.CreateDB.Tm + " DESC");
        sorted.moveToFirst();
        // Tm is text, so DESC orders it as strings: 02:00, then the updated 01:30, then 00:00.
        assertEquals("02:00", tm(sorted));
        sorted.moveToNext();
        assertEquals("01:30", tm(sorted));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(1, db.selectColumnsBetween(today, today).getCount());
        // The end date counts whole days: the row at 10:00 on 2000-01-02 is still included.
        assertEquals(2, db.selectColumnsBetween("2000-01-01", "2000-01-02").getCount());
        assertEquals(0, db.selectColumnsBetween("1999-01-01", "1999-12-31").getCount());

        assertTrue(db.deleteColumn(first));
        assertFalse(db.deleteColumn(first));
        assertEquals(2, db.selectColumns().getCount());
        db.deleteAllColumns();
        assertEquals(0, db.selectColumns().getCount());
        assertEquals("", db.getResult());
    }
}
