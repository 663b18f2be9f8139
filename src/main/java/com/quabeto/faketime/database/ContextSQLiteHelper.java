/*
 * Base SQLite open helper that keeps its Context in a field for subclasses and passes no cursor
 * factory.
 */
package com.quabeto.faketime.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

abstract class ContextSQLiteHelper extends SQLiteOpenHelper {

	protected Context context;

	ContextSQLiteHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}
}
