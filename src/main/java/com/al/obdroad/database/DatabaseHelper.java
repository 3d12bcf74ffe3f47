/*
 * Opens the SQLite database "alda" at schema version 2 and creates its three tables, master_data,
 * command_details and history_details; the DAO subclasses inherit its open and close logic and the
 * writer handshake. A DAO that inserts on a background thread stores that thread in writer and
 * calls awaitWriter before opening the database again, so it never works on a connection that the
 * previous thread is still using and is about to close. An upgrade drops every table and recreates
 * it, so it discards all stored rows, unsynced history included.
 */
package com.al.obdroad.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The last background write started through this helper. It closes the helper's connection
	 * when it ends, so a later use of the same helper waits for it in awaitWriter first.
	 */
	protected volatile Thread writer;

	public DatabaseHelper(Context context) {
		// Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs,
		// which wipes every table.
		super(context, "alda", null, 2);
	}

	/**
	 * Reads writer once into a local, so a reassignment during the join cannot change which thread
	 * is waited on. If the caller is interrupted, the interrupt flag is restored and the method
	 * returns without waiting, while the writer may still be running.
	 */
	protected void awaitWriter() {
		Thread pending = writer;
		if (pending != null) {
			try {
				pending.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("create table master_data "
				+ "(id INTEGER primary key AUTOINCREMENT, performanceId TEXT, errorCode TEXT, errorDescription TEXT, "
				+ "flowStepNo TEXT, component TEXT, reactional_error TEXT, " +
				"checking TEXT, options TEXT, resultYes TEXT, " +
				"resultNo TEXT, screenContentText TEXT, screenContentImage TEXT, " +
				"user_type TEXT, fuel_system TEXT, " +
				"screenContentText_TAM TEXT, screenContentText_HINDI TEXT, screenContentText_TELUGU TEXT, " +
				"screenContentText_KANNADA TEXT, screenContentText_MALAYALAM TEXT, screenContentImage_NB TEXT, " +
				"screenContentImage_HD TEXT, liveCmd TEXT, delflag TEXT, date_time DATETIME DEFAULT CURRENT_TIMESTAMP)");

		db.execSQL("create table command_details "
				+ "(id INTEGER primary key AUTOINCREMENT, description TEXT, unit TEXT, command TEXT, "
				+ "formula TEXT, formula_id TEXT, date_time DATETIME DEFAULT CURRENT_TIMESTAMP)");

		// is_sync 0 marks rows that HistoryDetailsDao.getUnsyncedHistory still has to return.
		db.execSQL("create table history_details "
				+ "(id INTEGER primary key AUTOINCREMENT, vin_number TEXT, errorCode TEXT, "
				+ "error_type TEXT, imei_number TEXT, latitude TEXT, longitude TEXT, " +
				"address TEXT, device_model TEXT, os_version TEXT, " +
				"search_date TEXT, is_sync INTEGER, " +
				"date_time DATETIME DEFAULT CURRENT_TIMESTAMP)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Every table is dropped before onCreate runs, because its plain "create table" statements
		// fail if the table already exists.
		db.execSQL("DROP TABLE IF EXISTS master_data");
		db.execSQL("DROP TABLE IF EXISTS command_details");
		db.execSQL("DROP TABLE IF EXISTS history_details");
		onCreate(db);

	}

}
