/*
 * Tests the history screen. An empty History shows the empty text. Rows come newest first, with
 * the name taken from contacts and the kind from the Carrier table, and a list built from 52
 * stored rows holds 51. Tapping a row opens a chooser whose items call, open contacts or open
 * CarrierSetupActivity, shifted for numbers with two prefixed options. A call's result adds a row
 * at the top, and a prefixed row with the reuse setting on is called without any dialog.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

public class HistoryActivityTest extends AppTestBase {

    private HistoryActivity history;

    @Before
    public void callPermission() {
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private ListView list() {
        return (ListView) history.findViewById(R.id.historylist);
    }

    @SuppressWarnings("unchecked")
    private String row(int position) {
        // Each list item is a Map keyed by telno, name and kind.
        Map<String, String> row = (Map<String, String>) list().getItemAtPosition(position);
        return row.get("telno") + "|" + row.get("name") + "|" + row.get("kind");
    }

    private AlertDialog tap(int position) {
        // Clicks the item with no view; idle lets the chooser appear before the latest alert is
        // read.
        list().performItemClick(null, position, position);
        idle();
        return latestAlert();
    }

    @Test
    public void rowsNewestFirstWithNamesFromContactsAndKindsFromCarrier() {
        history = start(HistoryActivity.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.emptyTextView).getVisibility());

        addContact("山田太郎", "03-1234-5678");
        storeCarrier("09012345678", "docomo");
        addHistory("00630312345678", "0312345678", "2026/12/01 10:00:00");
        addHistory("09012345678", "09012345678", "2026/12/02 10:00:00");
        history = start(HistoryActivity.class);
        assertEquals(2, list().getCount());
        // "－" stands in the name or kind column when no contact or stored carrier matches.
        assertEquals("09012345678|－|docomo", row(0));
        // The row stored with a prefixed number still shows the contact's name.
        assertEquals("00630312345678|山田太郎|－", row(1));
        assertEquals(View.GONE, history.findViewById(R.id.emptyTextView).getVisibility());

        // i runs from 10 to 59, so the seconds field is always two digits and the 50 strings sort
        // by time, all older than the two rows above.
        for (int i = 10; i < 60; i++) {
            addHistory("01200000" + i, "01200000" + i, "2026/11/01 10:00:" + i);
        }
        history = start(HistoryActivity.class);
        assertEquals(51, list().getCount());
        // Position 2 holds the newest of the 50 added rows, right after the two newer ones.
        assertEquals("0120000059|－|－", row(2));
    }

    @Test
    public void chooserItemsEachDoTheirPart() {
        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        addHistory("09012345678", "09012345678", "2026/12/02 10:00:00");
        history = start(HistoryActivity.class);
        assertEquals(Arrays.asList("G-Call発信", "通常発信", "連絡先に登録", "携帯電話会社を登録", "発信方法を登録", "キャンセル"),
                items(tap(0)));

        shadowOf(latestAlert()).clickOnItem(0);
        Intent call = nextStarted(history);
        assertEquals("tel:006309012345678", call.getDataString());
        // The returning result writes a new row and the list reloads: the new row, with no name or
        // kind, is now at position 0.
        shadowOf(history).receiveResult(call, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, list().getCount());
        assertEquals("006309012345678|－|－", row(0));

        // The original row has moved to position 1, so each following tap targets it.
        shadowOf(tap(1)).clickOnItem(1);
        assertEquals("tel:09012345678", nextStarted(history).getDataString());
        shadowOf(tap(1)).clickOnItem(2);
        Intent contact = nextStarted(history);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("09012345678", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        shadowOf(tap(1)).clickOnItem(3);
        assertEquals(1, nextStarted(history).getIntExtra("SETUP", 0));
        shadowOf(tap(1)).clickOnItem(4);
        assertEquals(2, nextStarted(history).getIntExtra("SETUP", 0));
        shadowOf(tap(1)).clickOnItem(5);
        assertEquals(null, nextStarted(history));
    }

    @Test
    public void aRowWithoutANameIsListedWithTheRest() {
        addHistory("0311111111", "0311111111", "2026/12/02 10:00:00");
        addHistory("0322222222", "0322222222", "2026/12/01 10:00:00");
        // The NULL name is listed like an empty one and shown as "－".
        clearName("0311111111");
        history = start(HistoryActivity.class);
        assertEquals(2, list().getCount());
        assertEquals("0311111111|－|－", row(0));
    }

    @Test
    public void withoutTheCallPermissionTheCallItemsDialNothing() {
        // With CALL_PHONE denied, neither call item starts an activity.
        shadowOf((Application) app).denyPermissions(Manifest.permission.CALL_PHONE);
        addHistory("09012345678", "09012345678", "2026/12/02 10:00:00");
        history = start(HistoryActivity.class);
        shadowOf(tap(0)).clickOnItem(0);
        assertEquals(null, nextStarted(history));
        shadowOf(tap(0)).clickOnItem(1);
        assertEquals(null, nextStarted(history));
    }

    @Test
    public void selectableNumberShiftsTheItemsByOne() {
        // Two prefixed options come first for this number, so the plain call is item 2 and carrier
        // setup item 4; this list has no calling-method item.
        addHistory("0312345678", "0312345678", "2026/12/02 10:00:00");
        history = start(HistoryActivity.class);
        assertEquals(Arrays.asList("G-Call( 番号非表示)発信", "G-Call( 番号表示)発信", "通常発信", "連絡先に登録",
                "携帯電話会社を登録", "キャンセル"), items(tap(0)));
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals("tel:006751312345678", nextStarted(history).getDataString());
        shadowOf(tap(0)).clickOnItem(2);
        assertEquals("tel:0312345678", nextStarted(history).getDataString());
        shadowOf(tap(0)).clickOnItem(4);
        assertEquals(CarrierSetupActivity.class.getName(), nextStarted(history).getComponent().getClassName());
        shadowOf(tap(0)).clickOnItem(5);
        assertEquals(null, nextStarted(history));
    }

    @Test
    public void prefixedNumberWithTheSettingOnCallsAtOnce() {
        // With the setting on, tapping a row whose stored number is already prefixed calls at
        // once, and no new dialog is shown.
        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        addHistory("006751312345678", "0312345678", "2026/12/02 10:00:00");
        history = start(HistoryActivity.class);
        int shown = ShadowDialog.getShownDialogs().size();
        list().performItemClick(null, 0, 0);
        assertEquals("tel:006751312345678", nextStarted(history).getDataString());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deleteButtonOpensTheDeleteList() {
        history = start(HistoryActivity.class);
        // The delete button opens HistoryListActivity.
        click(history.findViewById(R.id.deletebtn));
        assertOpens(history, HistoryListActivity.class);
    }
}
