/*
 * Defines the column names and the CREATE statement for the single SCT table that DbOpenHelper
 * builds and writes to. Every reading column is text and must not be null, and _ID comes from
 * BaseColumns.
 */
package com.lorvitix.ride3;

import android.provider.BaseColumns;

public class DataBases {
    public static final class CreateDB implements BaseColumns {
        public static final String CODE = "code";
        public static final String RPM = "RPM";
        public static final String SP = "SP";
        public static final String CAD = "CAD";
        public static final String Tm = "Tm";
        public static final String W = "W";
        public static final String H = "H";
        public static final String DATE = "datetime";
        public static final String _TABLENAME0 = "SCT";
        /**
         * "if not exists" makes rerunning this on an existing database do nothing. The datetime
         * column falls back to local time only when an insert leaves it out. The column order here
         * fixes the cursor indexes: _id 0, code 1, RPM 2, SP 3, CAD 4, Tm 5.
         */
        public static final String _CREATE0 = "create table if not exists "+_TABLENAME0+"("
                +_ID+" integer primary key autoincrement, "
                +CODE+" text not null , "
                +RPM+" text not null , "
                +SP+" text not null , "
                +CAD+" text not null , "
                +Tm+" text not null,"
                +W+" text not null,"
                +H+" text not null,"
                +DATE+" DATETIME DEFAULT (datetime('now','localtime')));";

    }
}
