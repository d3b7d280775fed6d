/*
 * Defines and migrates the local SQLite schema that stores device, user, online, payment,
 * monitoring, event and error-report rows. The Android framework calls onCreate once for a
 * database file that does not exist yet, and onUpgrade when the version stored in the file is
 * below DATABASE_VERSION. Both paths go through per-table helpers, each of which runs a drop
 * statement and then the matching create statement. The create strings and the columns added in
 * onUpgrade must describe the same final schema, so a fresh install and an upgraded file end up
 * alike.
 */
package com.dataeye.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the framework call onUpgrade with the version stored in the file;
	 * each new migration step belongs in its own oldVersion check there.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "dataeye_database.db";

	/**
	 * Each drop uses IF EXISTS, so the paired create helper also works when the table is absent,
	 * as it is in onCreate.
	 */
	private final String dropDeviceTableSql = "DROP TABLE IF EXISTS dataeye_device";
	private final String dropUserTableSql = "DROP TABLE IF EXISTS dataeye_user";
	private final String dropOnlineTableSql = "DROP TABLE IF EXISTS dataeye_online";
	private final String dropPaymentTableSql = "DROP TABLE IF EXISTS dataeye_payment";
	private final String dropOssTableSql = "DROP TABLE IF EXISTS dataeye_oss";
	private final String dropEventTableSql = "DROP TABLE IF EXISTS dataeye_event";
	private final String dropErrorReportTableSql = "DROP TABLE IF EXISTS dataeye_error_report";

	/**
	 * UNIQUE with ON CONFLICT REPLACE makes SQLite delete any existing row with the same uID
	 * before inserting the new one, so the table keeps at most one row per uID and the replacement
	 * row gets a fresh _id.
	 */
	private final String createDeviceTableSql = "CREATE TABLE dataeye_device "
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "appID VARCHAR not null default '' ,"
			+ " channelID VARCHAR not null default '' "
			+ " , uID VARCHAR not null default '' ,"
			+ " resolution VARCHAR not null default '',"
			+ " appVersion VARCHAR not null default '', "
			+ " operSystem VARCHAR not null default ''," + " brand VARCHAR not null default '' ,"
			+ " ver INTEGER not null default 0 ," + " actTime INTEGER not null default 0,"
			+ " syncTime INTEGER not null default 0," + " UNIQUE (uID) ON CONFLICT REPLACE)";

	private final String createUserTableSql = "CREATE TABLE dataeye_user " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " accoundID VARCHAR not null default '',"
			+ " accoundName VARCHAR not null default '',"
			+ " accoundType INTEGER not null default 0," + " regTime INTEGER not null default 0,"
			+ " gender INTEGER not null default 0," + " age INTEGER not null default 0,"
			+ " gameServer VARCHAR not null default '' ," + " level INTEGER not null default 0,  "
			+ " isFirstPayment INTEGER not null default 0," + " syncTime INTEGER not null default 0,"
			+ " tag VARCHAR not null default ''," + " totalOnline LONG not null default 0,"
			+ " lastOnline LONG not null default 0," + " UNIQUE (accoundID) ON CONFLICT REPLACE  )";

	/**
	 * The unique key pairs accoundID with loginTime, so an account keeps one row per distinct
	 * login time and a repeated pair overwrites the earlier row.
	 */
	private final String createOnlineTableSql = "CREATE TABLE dataeye_online (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " accoundID VARCHAR not null default '',"
			+ " level INTEGER not null default 0," + " onlineTime INTEGER not null default 0,"
			+ " loginTime INTEGER not null default 0," + " isFirstLogin INTEGER not null default 0,"
			+ " createTime INTEGER not null default 0,"
			+ " UNIQUE (accoundID,loginTime) ON CONFLICT REPLACE )";

	private final String createPaymentTableSql = "CREATE TABLE dataeye_payment " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " accoundID VARCHAR not null default '', " + " orderID VARCHAR not null default '', "
			+ " level INTEGER not null default 0, "
			+ " iapID VARCHAR not null default '', " + " payTime INTEGER not null default 0, "
			+ " payType VARCHAR not null default '', " + " currencyAmount DOUBLE not null default 0 ,"
			+ " virtualCurrencyAmount DOUBLE not null default 0 , " + " currencyType VARCHAR not null default '', "
			+ " isFirstPayment INTEGER not null default 0, " + " createTime INTEGER not null default 0 ,"
			+ " UNIQUE (accoundID,orderID) ON CONFLICT REPLACE  )";

	private final String createOssTableSql = "CREATE TABLE dataeye_oss "
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "accoundID VARCHAR not null default ''," + "  monitorName VARCHAR  not null default '',"
			+ "  callerDesc1 VARCHAR not null default '',"
			+ " costTime LONG not null default 0," + "  succTimes INTEGER not null default 0,"
			+ " failTimes INTEGER not null default 0 ," + "  createTime INTEGER not null default 0,"
			+ " UNIQUE (accoundID,monitorName,callerDesc1) ON CONFLICT REPLACE )";

	private final String createEventTableSql = "CREATE TABLE dataeye_event "
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "accoundID VARCHAR not null default ''," + "  eventID VARCHAR not null default '',"
			+ "  duration LONG  not null default 0 ," + "  keyValue VARCHAR not null default '',"
			+ "  startTime INTEGER not null default 0 ," + "  endTime INTEGER not null default 0 ,"
			+ "   type VARCHAR not null default ''," + " createTime INTEGER not null default 0,"
			+ "  onlineDuration LONG not null default 0," + "  tag VARCHAR not null default '',"
			+ "  UNIQUE (accoundID,eventID, type) ON CONFLICT REPLACE )";

	/**
	 * Unlike the other tables this one has no UNIQUE clause, so every insert adds a new row.
	 */
	private final String createErrorReportTableSql = "CREATE TABLE dataeye_error_report "
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "errorTime INTEGER not null default 0,  title varchar not null default '', "
			+ "content varchar not null default '' "
			+ ")";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLite rejects ADD COLUMN when the column already exists, so this must only run against a
	 * user table created before these three columns were part of createUserTableSql.
	 */
	private void addUserColumns(final SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE dataeye_user ADD COLUMN  tag VARCHAR not null default ''");
		db.execSQL(" ALTER TABLE dataeye_user ADD COLUMN  totalOnline LONG not null default 0  ");
		db.execSQL(" ALTER TABLE dataeye_user ADD COLUMN  lastOnline LONG not null default 0 ");
	}

	private void addEventTagColumn(final SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE dataeye_event ADD COLUMN  tag VARCHAR not null default ''");
	}

	/**
	 * Dropping first discards any existing rows, so calling any of these helpers on a populated
	 * database erases that table's data.
	 */
	private void createDeviceTable(final SQLiteDatabase db) {
		db.execSQL(dropDeviceTableSql);
		db.execSQL(createDeviceTableSql);
	}

	private void createUserTable(final SQLiteDatabase db) {
		db.execSQL(dropUserTableSql);
		db.execSQL(createUserTableSql);
	}

	private void createOnlineTable(final SQLiteDatabase db) {
		db.execSQL(dropOnlineTableSql);
		db.execSQL(createOnlineTableSql);
	}

	private void createPaymentTable(final SQLiteDatabase db) {
		db.execSQL(dropPaymentTableSql);
		db.execSQL(createPaymentTableSql);
	}

	private void createOssTable(final SQLiteDatabase db) {
		db.execSQL(dropOssTableSql);
		db.execSQL(createOssTableSql);
	}

	private void createEventTable(final SQLiteDatabase db) {
		db.execSQL(dropEventTableSql);
		db.execSQL(createEventTableSql);
	}

	private void createErrorReportTable(final SQLiteDatabase db) {
		db.execSQL(dropErrorReportTableSql);
		db.execSQL(createErrorReportTableSql);
	}

	/**
	 * The creation order does not matter here because none of the create statements declares a
	 * reference to another table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDeviceTable(db);
		createUserTable(db);
		createOnlineTable(db);
		createPaymentTable(db);
		createOssTable(db);
		createEventTable(db);
		createErrorReportTable(db);
	}

	/**
	 * Steps run cumulatively by oldVersion alone: an upgrade from version 3 to 5 runs both blocks,
	 * while one from 4 to 5 runs only the column additions; newVersion is never consulted.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Going through the create helper drops any existing error-report table first, so its rows
		// are lost on this step.
		if (oldVersion < 4) {
			createErrorReportTable(db);
		}

		// These steps assume the user and event tables predate the tag and online-time columns.
		if (oldVersion < 5) {
			addUserColumns(db);
			addEventTagColumn(db);
		}
	}

}
