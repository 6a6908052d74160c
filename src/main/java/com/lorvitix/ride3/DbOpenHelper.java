/*
 * Wraps an SQLite database that holds one table of ride readings. open() builds a SQLiteOpenHelper
 * and stores its writable handle in the static mDB, and every insert, update, delete and query
 * uses that handle. So open() must run before any other call, and again after close(). Rows get a
 * local timestamp on insert, and reads come back as Cursors that the caller closes; getResult is
 * the exception and closes its own.
 */
package com.lorvitix.ride3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DbOpenHelper {


    private static final String DATABASE_NAME = "InnerDatabase(SQLite).db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Static, so it is shared by every instance; each open() replaces it with a new handle.
     */
    public static SQLiteDatabase mDB;
    private Context mCtx = null;

    private DatabaseHelper mDBHelper;

    private class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version){
            super(context,  name,  factory, version);
        }
        /**
         * Runs when the database file is first created, and also on demand through create(). That
         * second path is harmless because the statement only creates the table if it is missing.
         */
        @Override
        public void onCreate(SQLiteDatabase db){
            db.execSQL(DataBases.CreateDB._CREATE0);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            db.execSQL("DROP TABLE IF EXISTS "+ DataBases.CreateDB._TABLENAME0);
            onCreate(db);
        }
    }
    /**
     * Only stores the context; no database exists until open() is called.
     */
    public DbOpenHelper(MainActivity con){
        this.mCtx = con;
    }

    public DbOpenHelper open() throws SQLException{
        mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }
    public void create(){
        mDBHelper.onCreate(mDB);
    }
    public void close(){
        mDB.close();
    }
    private String getDateTime() {
        // This pattern matches the text form that SQLite's date() reads, which
        // selectColumnsBetween relies on.
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    public long insertColumn(String code,String RPM,String SP,String CAD,String Tm,String W,String H){
        ContentValues values = new ContentValues();
        values.put(DataBases.CreateDB.CODE, code);
        values.put(DataBases.CreateDB.RPM, RPM);
        values.put(DataBases.CreateDB.SP, SP);
        values.put(DataBases.CreateDB.CAD, CAD);
        values.put(DataBases.CreateDB.Tm, Tm);
        values.put(DataBases.CreateDB.W, W);
        values.put(DataBases.CreateDB.H, H);
        // The time is set explicitly, so the column default never applies to rows inserted here.
        // insert returns the new row id, or -1 if the insert failed.
        values.put(DataBases.CreateDB.DATE, getDateTime());
        return mDB.insert(DataBases.CreateDB._TABLENAME0, null, values);
    }

    public boolean updateColumn(long id, String code,String RPM,String SP,String CAD,String Tm,String W,String H){
        ContentValues values = new ContentValues();
        values.put(DataBases.CreateDB.CODE, code);
        values.put(DataBases.CreateDB.RPM, RPM);
        values.put(DataBases.CreateDB.SP, SP);
        values.put(DataBases.CreateDB.CAD, CAD);
        values.put(DataBases.CreateDB.Tm, Tm);
        values.put(DataBases.CreateDB.W, W);
        values.put(DataBases.CreateDB.H, H);
        // Overwrites all seven reading columns of row id and leaves datetime unchanged. Returns
        // true only if at least one row matched, so an unknown id gives false.
        return mDB.update(DataBases.CreateDB._TABLENAME0, values, DataBases.CreateDB._ID+"="+id, null) > 0;
    }
    public void deleteAllColumns() {
        // Removes every row. With autoincrement, later ids keep counting from the previous highest
        // rather than restarting.
        mDB.delete(DataBases.CreateDB._TABLENAME0, null, null);
    }

    public boolean deleteColumn(long id){
        // True only when a row with this id existed and was removed.
        return mDB.delete(DataBases.CreateDB._TABLENAME0, DataBases.CreateDB._ID+"="+id, null) > 0;
    }

    public Cursor selectColumns(){
        // Returns all columns of all rows in no guaranteed order.
        return mDB.query(DataBases.CreateDB._TABLENAME0, null, null, null, null, null, null);
    }
    public Cursor sortColumn(String sort){
        // sort is pasted into the SQL as written, so it must be a complete ORDER BY expression
        // such as "datetime DESC".
        return mDB.rawQuery( "SELECT * FROM "+DataBases.CreateDB._TABLENAME0
                +" ORDER BY "+sort+";", null);
    }

    public Cursor selectColumnsBetween(String start,String end){
        // Both bounds are inclusive and are compared as text against the day part of datetime, so
        // start and end must use the yyyy-MM-dd form.
        return mDB.rawQuery( "SELECT * FROM "+DataBases.CreateDB._TABLENAME0
                +" WHERE date(datetime) >= ? AND date(datetime) <= ?;", new String[]{start, end});
    }
    public String getResult(){

        String tm= "";
        // Only the newest row by datetime is read. Index 5 is the Tm column, and an empty table
        // leaves the result "".
        Cursor c = mDB.rawQuery( "SELECT * FROM "+DataBases.CreateDB._TABLENAME0+
                " ORDER BY datetime DESC limit 1;", null);
        while(c.moveToNext()){
            tm = c.getString(5);
        }
        c.close();
        return tm;
    }
}
