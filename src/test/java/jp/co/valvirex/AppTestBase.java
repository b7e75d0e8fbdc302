/*
 * Base for every test class: it runs them with the Robolectric runner and prepares the host before
 * each test. Setup makes AsyncTask work run inline and routes contact queries to ContactsProvider.
 * Helpers seed SharedPreferences, the SQLite tables through CreateProductHelper and contacts,
 * drive views, and read back dialogs and started intents. pointAuthorizationAt routes the app's
 * HTTP traffic through proxy system properties to a local server, and teardown stops that server
 * and clears the properties so no later test inherits them.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.AuthServer;
import stubs.ContactsProvider;

/** Runs the app as its host does: stand-ins registered, background tasks run to their end. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Context app;
    private HttpServer authServer;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // With Runnable::run as the executor, doInBackground runs on the calling thread before
        // execute returns. The result is still delivered through the main looper, which click and
        // start drain with idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Contact inserts and queries made through the content resolver for the contacts authority
        // reach the ContactsProvider class.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDownHost() {
        // Null when no server was started or when pointAuthorizationAt(false) already stopped it.
        if (authServer != null) {
            authServer.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Points the app at the authorization stand-in; port 0 leaves nothing listening there. */
    void pointAuthorizationAt(boolean running) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        authServer = AuthServer.start(0);
        int port = authServer.getAddress().getPort();
        // When not running, the server is stopped at once, so the port is known to have nothing
        // listening. The app's connection then fails with an IOException and the task hands on a
        // null reply.
        if (!running) {
            authServer.stop(0);
            authServer = null;
        }
        // HttpURLConnection honours the http.proxyHost and http.proxyPort properties, so requests
        // to the app's fixed authorization URL go to this local port without changing the app.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_name), Context.MODE_PRIVATE);
    }

    String key(int id) {
        return app.getString(id);
    }

    /** A past authorization at the given time, as setResult leaves it. */
    void seedAuthorization(long time) {
        // commit writes synchronously, so an activity started right after reads these values.
        prefs().edit().putBoolean(key(R.string.is_agree), true)
                .putString(key(R.string.auth_flag), key(R.string.auth_flag_yes))
                .putString(key(R.string.auth_date), Long.toString(time)).commit();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a view or a dialog button and lets the main looper run what that posts. */
    void click(View view) {
        view.performClick();
        idle();
    }

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible; idle then runs
        // anything posted meanwhile, such as a finished task's result.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertOpens(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), nextStarted(activity).getComponent().getClassName());
    }

    void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, number);
        values.put(Phone.DISPLAY_NAME, name);
        // Goes through the content resolver, so the row lands in the registered ContactsProvider
        // where the app's lookups find it.
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    void storeCarrier(String telno, String carrier) {
        // Each database helper opens its own connection and closes it before returning, so no
        // handle stays open while the app uses the same file.
        SQLiteDatabase db = new CreateProductHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("telno", telno);
        values.put("carrier", carrier);
        db.insert("Carrier", null, values);
        db.close();
    }

    void addHistory(String telno, String noPretelno, String date) {
        SQLiteDatabase db = new CreateProductHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("createDT", date);
        values.put("name", "");
        values.put("telno", telno);
        values.put("noPretelno", noPretelno);
        // createDT and date get the same string. historyRows sorts by createDT as text, so
        // zero-padded date strings sort by time.
        values.put("date", date);
        values.put("time", "01:05");
        db.insert("History", null, values);
        db.close();
    }

    /** Leaves the name column NULL, as the schema allows. */
    void clearName(String telno) {
        SQLiteDatabase db = new CreateProductHelper(app).getWritableDatabase();
        // addHistory always writes an empty name, so this is the only way a test gets a NULL
        // there.
        db.execSQL("update History set name = null where telno = ?", new Object[]{telno});
        db.close();
    }

    /** The History table's rows as "telno|noPretelno|time", newest first. */
    List<String> historyRows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new CreateProductHelper(app).getReadableDatabase();
        // ROWID desc breaks ties between equal createDT values, putting the later insert first.
        Cursor c = db.rawQuery("select telno, noPretelno, time from History order by createDT desc, ROWID desc", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        c.close();
        db.close();
        return rows;
    }
}
