/*
 * Checks the schema that CreateProductHelper builds. A new file gets the Carrier, History and
 * Prefix tables at version 2. A hand-made version 1 file with only Carrier and History gains
 * Prefix on opening and keeps its existing Carrier row.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateProductHelperTest extends AppTestBase {

    private List<String> tables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        // android_metadata is left out because Android's SQLiteDatabase adds that table itself;
        // sorting by name keeps the list comparable.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name <> 'android_metadata' order by name", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        return tables;
    }

    @Test
    public void newFileHasAllThreeTables() {
        SQLiteDatabase db = new CreateProductHelper(app).getReadableDatabase();
        assertEquals(Arrays.asList("Carrier", "History", "Prefix"), tables(db));
        assertEquals(2, db.getVersion());
        db.close();
    }

    @Test
    public void versionOneFileGainsPrefixAndKeepsItsRows() {
        // Written under the same file name the helper opens, so the helper finds this older file
        // instead of creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data.db"), null);
        old.execSQL("create table Carrier (id INTEGER, createDT, updateDT, telno TEXT, carrier TEXT, primary key(id, telno));");
        old.execSQL("create table History (id INTEGER, createDT, updateDT, name TEXT, telno TEXT, noPretelno TEXT, date TEXT, time TEXT, primary key(id, telno));");
        old.execSQL("insert into Carrier (telno, carrier) values (?, ?)", new Object[] {"09012345678", "au"});
        // Version 1 makes the helper upgrade the existing file rather than create a new schema.
        old.setVersion(1);
        old.close();

        // Opening for writing is what triggers the upgrade step.
        SQLiteDatabase db = new CreateProductHelper(app).getWritableDatabase();
        assertEquals(Arrays.asList("Carrier", "History", "Prefix"), tables(db));
        Cursor c = db.rawQuery("select carrier from Carrier where telno = ?", new String[] {"09012345678"});
        c.moveToFirst();
        assertEquals("au", c.getString(0));
        c.close();
        db.close();
    }
}
