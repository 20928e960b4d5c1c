/*
 * Builds the app's SQLite schema through SQLiteOpenHelper. onCreate runs its twelve CREATE TABLE
 * statements once, when the database is first created, not on every open. onUpgrade is called only
 * when DB_VERSION is higher than the version stored in an existing database. Only schedule and
 * offline declare a primary key. In the other tables, inserting a row whose _id already exists
 * adds a second row instead of replacing the first.
 */
package ru.norvolin.medi.prod.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store, with the tables and columns DBMethods reads and writes. Ids are INTEGER,
 * so lookups that bind them as strings still match. Without a context the database is held in
 * memory.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "medi.db";
    /**
     * SQLiteOpenHelper compares this value with the one stored in the database file. A higher
     * value calls onUpgrade, which here changes nothing, so existing databases would keep their
     * old tables.
     */
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, context == null ? null : DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE patient ( _id INTEGER, pn_id INTEGER, first_name TEXT, middle_name TEXT, region INTEGER,"
                + " discount INTEGER, age INTEGER, active INTEGER, question INTEGER, review INTEGER, appointment INTEGER )");
        db.execSQL("CREATE TABLE area ( _id INTEGER, name TEXT )");
        // A link table with one row per area and speciality pair, so an area can have many
        // specialities and a speciality can belong to many areas.
        db.execSQL("CREATE TABLE area_spec ( area_id INTEGER, spec_id INTEGER )");
        db.execSQL("CREATE TABLE clinic ( _id INTEGER, name TEXT, longitude REAL, latitude REAL, address TEXT )");
        db.execSQL("CREATE TABLE node ( _id INTEGER, name TEXT, consult INTEGER, visittype INTEGER, nd_desc TEXT,"
                + " nd_orders INTEGER, area INTEGER, up INTEGER, is_remote INTEGER )");
        db.execSQL("CREATE TABLE doctor ( _id INTEGER, dismiss INTEGER, first_name TEXT, last_name TEXT, middle_name TEXT,"
                + " spec_top TEXT, spec_name TEXT, spec_id INTEGER, photo TEXT, degree TEXT )");
        // Pairs msite_id with clinic_id, one row per link, with no uniqueness rule on either
        // column.
        db.execSQL("CREATE TABLE site_clinic ( msite_id INTEGER, clinic_id INTEGER )");
        // Columns a statement leaves out (addJournal, fillHistoryFor) take 0.
        db.execSQL("CREATE TABLE journal ( _id INTEGER, interval INTEGER, \"begin\" INTEGER, doctor_id INTEGER, clinic_id INTEGER,"
                + " node_id INTEGER, patient_id INTEGER, history INTEGER, assessed INTEGER, cancel INTEGER, is_request INTEGER,"
                + " offline INTEGER, area_id INTEGER, msite_id INTEGER DEFAULT 0, recommend TEXT, is_remote INTEGER DEFAULT 0,"
                + " is_active INTEGER DEFAULT 0, is_invite INTEGER DEFAULT 0, ttl INTEGER DEFAULT 0 )");
        db.execSQL("CREATE TABLE question ( _id INTEGER, patient_id INTEGER, text TEXT, created_at INTEGER, answer INTEGER,"
                + " cni_readon INTEGER, question_for_answer INTEGER )");
        db.execSQL("CREATE TABLE review ( _id INTEGER, patient_id INTEGER, text TEXT, created_at INTEGER, co_id INTEGER,"
                + " co_text TEXT, co_date INTEGER, with_answer INTEGER, cni_readon INTEGER )");
        // With INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns _id itself when an insert leaves
        // it out, and never reuses the id of a deleted row.
        db.execSQL("CREATE TABLE schedule ( _id INTEGER PRIMARY KEY AUTOINCREMENT, sh_date INTEGER, sh_clinic TEXT, sh_title TEXT,"
                + " sh_desc TEXT, sh_type INTEGER, sh_order INTEGER, pacient_id INTEGER, is_vacation INTEGER )");
        // clinic_id and doctor_id are TEXT here, unlike the INTEGER ids in the other tables, which
        // matches the String fields of Offline.
        db.execSQL("CREATE TABLE offline ( _id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, patient_id INTEGER, city_id INTEGER,"
                + " notify INTEGER, text TEXT, area_id INTEGER, node_id INTEGER, clinic_id TEXT, doctor_id TEXT, date TEXT,"
                + " time INTEGER )");
    }

    /**
     * There is only version 1, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
