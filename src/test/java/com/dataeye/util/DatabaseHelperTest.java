/*
 * Robolectric tests for DatabaseHelper. They check that a fresh install reaches schema version 5
 * with seven dataeye tables, and that a store hand-built at version 3 or 4 is upgraded to the same
 * user and event column layout while keeping its rows. upgradeFrom reads the fresh layout first,
 * deletes the file, writes the old schema and version directly, then reopens the store through the
 * helper so the upgrade runs.
 */
package com.dataeye.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallCreatesSevenTablesAtVersionFive() {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// The LIKE filter leaves out SQLite's own tables, such as sqlite_sequence from
		// AUTOINCREMENT. ORDER BY makes the list comparison deterministic.
		assertEquals(Arrays.asList("dataeye_device", "dataeye_error_report", "dataeye_event", "dataeye_online",
				"dataeye_oss", "dataeye_payment", "dataeye_user"),
				firstColumn(db, "SELECT name FROM sqlite_master WHERE type = ? AND name LIKE ? ORDER BY name", "table",
						"dataeye%"));
		// Two inserts with the same uID leave one row holding the later brand. A uID clash
		// therefore replaces the row instead of making insertOrThrow fail.
		for (String brand : new String[] { "first", "second" }) {
			ContentValues device = new ContentValues();
			device.put("uID", "u1");
			device.put("brand", brand);
			db.insertOrThrow("dataeye_device", null, device);
		}
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "dataeye_device"));
		assertEquals("[second]", firstColumn(db, "SELECT brand FROM dataeye_device").toString());
	}

	@Test
	public void upgradeFromVersionFourAddsColumnsAndKeepsRows() {
		upgradeFrom(4);
	}

	@Test
	public void upgradeFromVersionThreeAlsoCreatesErrorReportTable() {
		SQLiteDatabase db = upgradeFrom(3);
		// queryNumEntries would throw if the upgrade had not created this table.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "dataeye_error_report"));
	}

	/** Builds a pre-5 store at the given version, opens it as a caller does and checks it against a fresh one. */
	private SQLiteDatabase upgradeFrom(int version) {
		// The reference column lists come from a fresh create. The file is then deleted so the
		// next open finds the hand-built old store.
		DatabaseHelper fresh = new DatabaseHelper(context);
		SQLiteDatabase freshDb = fresh.getReadableDatabase();
		List<String> freshUser = columns(freshDb, "dataeye_user");
		List<String> freshEvent = columns(freshDb, "dataeye_event");
		fresh.close();
		context.deleteDatabase("dataeye_database.db");

		// Opened without the helper so no onCreate or onUpgrade runs while the old schema is
		// written.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dataeye_database.db"), null);
		old.execSQL("CREATE TABLE dataeye_user (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " accoundID VARCHAR not null default '', accoundName VARCHAR not null default '',"
				+ " accoundType INTEGER not null default 0, regTime INTEGER not null default 0,"
				+ " gender INTEGER not null default 0, age INTEGER not null default 0,"
				+ " gameServer VARCHAR not null default '', level INTEGER not null default 0,"
				+ " isFirstPayment INTEGER not null default 0, syncTime INTEGER not null default 0,"
				+ " UNIQUE (accoundID) ON CONFLICT REPLACE)");
		old.execSQL("CREATE TABLE dataeye_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " accoundID VARCHAR not null default '', eventID VARCHAR not null default '',"
				+ " duration LONG not null default 0, keyValue VARCHAR not null default '',"
				+ " startTime INTEGER not null default 0, endTime INTEGER not null default 0,"
				+ " type VARCHAR not null default '', createTime INTEGER not null default 0,"
				+ " onlineDuration LONG not null default 0, UNIQUE (accoundID,eventID, type) ON CONFLICT REPLACE)");
		// Only accoundID and level are set; every other column takes its declared default.
		ContentValues user = new ContentValues();
		user.put("accoundID", "a1");
		user.put("level", 7);
		old.insertOrThrow("dataeye_user", null, user);
		ContentValues event = new ContentValues();
		event.put("accoundID", "a1");
		event.put("eventID", "e1");
		old.insertOrThrow("dataeye_event", null, event);
		// A version below 5 makes the helper's open take its upgrade path.
		old.setVersion(version);
		old.close();

		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// Columns are compared in cid order, so added columns must land where a fresh create puts
		// them.
		assertEquals(freshUser, columns(db, "dataeye_user"));
		assertEquals(freshEvent, columns(db, "dataeye_event"));
		assertTrue(freshUser.containsAll(Arrays.asList("tag", "totalOnline", "lastOnline")));
		// Expected values are level 7, tag '', totalOnline 0 and lastOnline 0. A NULL in any part
		// would make the whole concatenation NULL.
		assertEquals("[7||0|0]", firstColumn(db, "SELECT level || '|' || tag || '|' || totalOnline || '|' || lastOnline"
				+ " FROM dataeye_user WHERE accoundID = ?", "a1").toString());
		assertEquals(Arrays.asList(""), firstColumn(db, "SELECT tag FROM dataeye_event WHERE eventID = ?", "e1"));
		return db;
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		return firstColumn(db, "SELECT name FROM pragma_table_info(?) ORDER BY cid", table);
	}

	/**
	 * Returns column 0 of every row as a string, or an empty list when no rows match. The cursor
	 * closes when the loop ends.
	 */
	private static List<String> firstColumn(SQLiteDatabase db, String sql, String... args) {
		List<String> values = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		}
		return values;
	}
}
