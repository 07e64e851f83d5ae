/*
 * Creates and versions the app's SQLite database "ROUTEITDB" through Android's SQLiteOpenHelper.
 * The helper calls onCreate the first time the database is opened and onUpgrade when the stored
 * version is lower than DB_VERSION. The class holds a CREATE and a DROP statement for each of
 * eight tables, plus public table-name constants for use in queries. onUpgrade drops every table
 * and then reruns onCreate, so any version bump rebuilds the schema from scratch and discards all
 * stored rows.
 */
package com.tallavex.x220.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ROUTEITDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which empties all
     * eight tables.
     */
    private static final int DB_VERSION = 1;
    private static final boolean LOG_FLAG = false;

    /**
     * These names must match the ones spelled out literally inside the CREATE and DROP strings
     * below. Renaming a table means editing all three places.
     */
    public static final String TRACKING_TABLE = "tracking";
    public static final String SUGROUTE_TABLE = "suggestedroute";
    public static final String CONFIGURATION_TABLE = "configdata";
    public static final String MAESTROCLIENTES_TABLE = "maestroclientes";
    public static final String ITINERARY_TABLE = "itinerario";
    public static final String NONVISITEDCUST_TABLE = "nonvisitedcustomers";
    public static final String VISITEDCUST_TABLE = "visitedcustomers";
    public static final String FLAGS_TABLE = "banderas";

    public static final String DROP_TRACKING_TABLE = "DROP TABLE IF EXISTS tracking;";
    public static final String DROP_SUGROUTE_TABLE = "DROP TABLE IF EXISTS suggestedroute;";
    public static final String DROP_CONFIGURATION_TABLE = "DROP TABLE IF EXISTS configdata;";
    public static final String DROP_MAESTROCLIENTES_TABLE = "DROP TABLE IF EXISTS maestroclientes;";
    public static final String DROP_ITINERARY_TABLE = "DROP TABLE IF EXISTS itinerario;";
    public static final String DROP_NONVISITEDCUST_TABLE = "DROP TABLE IF EXISTS nonvisitedcustomers;";
    public static final String DROP_VISITEDCUST_TABLE = "DROP TABLE IF EXISTS visitedcustomers;";
    public static final String DROP_FLAGS_TABLE = "DROP TABLE IF EXISTS banderas;";

    /**
     * SQLite does not enforce VARCHAR lengths; declared types only set column affinity, so VARCHAR
     * becomes TEXT and double becomes REAL. When lastlogin is not supplied on insert, SQLite fills
     * it with the current UTC time as "YYYY-MM-DD HH:MM:SS".
     */
    public static final String CREATE_CONFIGURATION_TABLE = "CREATE TABLE IF NOT EXISTS configdata ("
            + "id integer primary key autoincrement, "
            + "clientid integer, "
            + "name VARCHAR(255),"
            + "email VARCHAR(51), "
            + "latitude double, "
            + "longitude double, "
            + "distCenter VARCHAR(129),"
            + "fleet VARCHAR(51), "
            + "zone VARCHAR(51), "
            + "route INT,"
            + "machineid VARCHAR(10),"
            + "lastlogin DATETIME DEFAULT CURRENT_TIMESTAMP);";
    /**
     * Carries a column for each Cliente field, with the visit order stored as vorder; a plain
     * order column would need quoting, since ORDER is an SQL keyword. latitud and longitud are NOT
     * NULL, so an insert that omits either fails.
     */
    public static final String CREATE_MAESTROCLIENTES_TABLE = "CREATE TABLE IF NOT EXISTS maestroclientes ("
            + "id integer primary key autoincrement, "
            + "clientid integer, "
            + "nombre VARCHAR(255),"
            + "rfc VARCHAR(15),"
            + "numero VARCHAR(10),"
            + "encargado VARCHAR(255),"
            + "telefono VARCHAR(10),"
            + "movil VARCHAR(10),"
            + "latitud double NOT NULL, "
            + "longitud double NOT NULL, "
            + "direccion varchar(255),"
            + "key VARCHAR(40),"
            + "vorder integer, "
            + "type VARCHAR(10),"
            + "cedi VARCHAR(50),"
            + "route varchar(50),"
            + "visited integer,"
            + "horaLlegadaMax varchar(50),"
            + "horaLlegadaMin varchar(50)"
            + ");";
    public static final String CREATE_SUGROUTE_TABLE = "CREATE TABLE IF NOT EXISTS suggestedroute ("
            + "pointid integer primary key autoincrement, "
            + "ptype char(1), "
            + "time TIMESTAMP, "
            + "latitude double NOT NULL, "
            + "longitude double NOT NULL, "
            + "altitude double);";
    /**
     * Private, unlike the other CREATE strings, and within this class used only by onCreate.
     * Columns declared byte (idcliente and the delta columns) get NUMERIC affinity in SQLite, so
     * they are not limited to one-byte values. Every NOT NULL column except totalsale, which
     * defaults to 0, must be supplied on insert.
     */
    private static final String CREATE_TRACKING_TABLE = "CREATE TABLE IF NOT EXISTS tracking ("
            + "pointid integer primary key autoincrement, "
            + "ptype char(1) NOT NULL, "
            + "time TIMESTAMP, "
            + "latitude double NOT NULL, "
            + "longitude double NOT NULL, "
            + "altitude double NOT NULL, "
            + "accuracy double NOT NULL, "
            + "altaccuracy double NOT NULL, "
            + "heading double NOT NULL, "
            + "speed double NOT NULL, "
            + "totalsale double NOT NULL default 0, "
            + "start TIMESTAMP, "
            + "end TIMESTAMP, "
            + "wpname varchar(255), "
            + "wpimage varchar(255), "
            + "idcliente byte,"
            + "storename VARCHAR(128),"
            + "rfc VARCHAR(15),"
            + "address VARCHAR(45),"
            + "encargado VARCHAR(255),"
            + "phone VARCHAR(10),"
            + "mobile VARCHAR(10),"
            + "sended TIMESTAMP,"
            + "field01 VARCHAR(45),"
            + "field02 VARCHAR(45),"
            + "field03 VARCHAR(45),"
            + "field04 VARCHAR(45),"
            + "field05 VARCHAR(45),"
            + "field06 VARCHAR(45),"
            + "deltalong byte,"
            + "deltalat byte,"
            + "deltaheight byte,"
            + "deltatime byte"
            + ");";

    public static final String CREATE_NONVISITEDCUST_TABLE = "CREATE TABLE IF NOT EXISTS nonvisitedcustomers ("
            + "id integer primary key autoincrement, "
            + "clientid integer, "
            + "nombre VARCHAR(255),"
            + "latitud double NOT NULL, "
            + "longitud double NOT NULL, "
            + "vorder integer, "
            + "visited integer"
            + ");";

    public static final String CREATE_ITINERARY_TABLE = "CREATE TABLE IF NOT EXISTS itinerario ("
            + "id integer primary key autoincrement, "
            + "orden integer, "
            + "clientid integer, "
            + "clientname VARCHAR(255),"
            + "latitude double NOT NULL, "
            + "longitude double NOT NULL"
            + ")";

    public static final String CREATE_VISITEDCUST_TABLE = "CREATE TABLE IF NOT EXISTS visitedcustomers ("
            + "id integer primary key autoincrement, "
            + "clientid integer, "
            + "nombre VARCHAR(255),"
            + "latitud double NOT NULL, "
            + "longitud double NOT NULL, "
            + "vorder integer"
            + ");";

    /**
     * wid is declared long, which SQLite also gives NUMERIC affinity.
     */
    public static final String CREATE_FLAGS_TABLE = "CREATE TABLE IF NOT EXISTS banderas ("
            + "id integer primary key autoincrement, "
            + "wid long, "
            + "description VARCHAR(255),"
            + "latitud double NOT NULL, "
            + "longitud double NOT NULL, "
            + "type VARCHAR(40)"
            + ");";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets onUpgrade reuse this method after its drops, and makes it
     * harmless for a table that already exists. An SQLiteException is logged, then System.exit(0)
     * ends the whole process instead of returning to the caller.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TRACKING_TABLE);
            db.execSQL(CREATE_CONFIGURATION_TABLE);
            db.execSQL(CREATE_MAESTROCLIENTES_TABLE);
            db.execSQL(CREATE_ITINERARY_TABLE);
            db.execSQL(CREATE_NONVISITEDCUST_TABLE);
            db.execSQL(CREATE_VISITEDCUST_TABLE);
            db.execSQL(CREATE_FLAGS_TABLE);
            db.execSQL(CREATE_SUGROUTE_TABLE);
        } catch (SQLiteException ex) {
            Log.e("DBHelper->onCreate(SQLiteDatabase db)", ex.getMessage());
            System.exit(0);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops run before onCreate so every table is rebuilt from its current CREATE
        // statement. oldVersion and newVersion are ignored, so every upgrade path loses all data.
        db.execSQL(DROP_TRACKING_TABLE);
        db.execSQL(DROP_CONFIGURATION_TABLE);
        db.execSQL(DROP_MAESTROCLIENTES_TABLE);
        db.execSQL(DROP_ITINERARY_TABLE);
        db.execSQL(DROP_NONVISITEDCUST_TABLE);
        db.execSQL(DROP_VISITEDCUST_TABLE);
        db.execSQL(DROP_FLAGS_TABLE);
        db.execSQL(DROP_SUGROUTE_TABLE);

        onCreate(db);
    }
}//end class
