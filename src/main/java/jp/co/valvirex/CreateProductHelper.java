/*
 * Opens data.db at schema version 2, which holds three tables: Carrier (carrier per number),
 * Prefix (prefix choice per number) and History. A fresh install creates all three in one
 * transaction. An upgrade from version 1 adds only Prefix.
 */
package jp.co.valvirex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CreateProductHelper extends SQLiteOpenHelper {
    /**
     * Raising this value triggers `onUpgrade`, so each new version needs its own branch there.
     */
    private static final int DATABASE_VERSION = 2;
	private static final String CREATE_HISTORY =
			"create table History (id INTEGER, createDT, updateDT, name TEXT, telno TEXT, noPretelno TEXT, date TEXT, time TEXT, primary key(id, telno));";
	private static final String CREATE_PREFIX =
			"create table Prefix (telno TEXT primary key, prefix INTEGER, prefixselect INTEGER);";

	public CreateProductHelper(Context context) {
        super(context, "data.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        //テーブル作成
		database.beginTransaction();
		try {
			database.execSQL("create table Carrier (id INTEGER, createDT, updateDT, telno TEXT, carrier TEXT, primary key(id, telno));");
			database.execSQL(CREATE_PREFIX);
			database.execSQL(CREATE_HISTORY);
			
			// Without this call `endTransaction` rolls back, so if any CREATE fails none of the
			// three tables exist.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}   	
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// Only Prefix is created here, so a version 1 database must already contain Carrier and
		// History.
		if (oldVersion < 2) {
			database.execSQL(CREATE_PREFIX);
		}
    }
}
