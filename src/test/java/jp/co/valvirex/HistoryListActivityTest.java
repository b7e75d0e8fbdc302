/*
 * Drives the history list screen through its delete flow. Before each test, three history rows are
 * seeded and the screen is opened. Each test then ticks rows, presses the delete button and
 * answers the dialog that follows. Helpers find the list, tick a row's checkbox by position and
 * fetch the latest dialog, asserting that it is showing, along with its message text. Results are
 * checked both on the visible list count and on the rows read back through historyRows.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class HistoryListActivityTest extends AppTestBase {

    private HistoryListActivity screen;

    /**
     * Runs before every test, so each one starts with the same three rows and a freshly started
     * screen.
     */
    @Before
    public void threeCalls() {
        addHistory("0311111111", "0311111111", "2026/12/01 10:00:00");
        addHistory("0322222222", "0322222222", "2026/12/02 10:00:00");
        addHistory("0333333333", "0333333333", "2026/12/03 10:00:00");
        screen = start(HistoryListActivity.class);
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.listView);
    }

    /**
     * Goes through getViewByPosition because a ListView only holds child views for rows it has
     * laid out. Ticking the row's checkbox is what marks that row for deletion.
     */
    private void check(int position) {
        ((CheckBox) screen.getViewByPosition(position, list()).findViewById(R.id.checkBox)).setChecked(true);
    }

    private AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void checkedRowsAreDeletedAfterTheConfirmation() {
        assertEquals(3, list().getCount());
        check(0);
        check(2);
        click(screen.findViewById(R.id.historyDelBtn));
        assertEquals("2件の履歴を削除します。", message());
        // The neutral button cancels, so all three stored rows must remain.
        click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(3, historyRows().size());

        // The ticks survive the cancelled dialog, so a second press offers the same two rows, and
        // the positive button confirms. Rows 0 and 2 go, leaving only the middle 0322222222 row.
        click(screen.findViewById(R.id.historyDelBtn));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("0322222222|0322222222|01:05"), historyRows());
        assertEquals(1, list().getCount());
        // One row is left, so the screen stays open; the select-all test shows that emptying the
        // list finishes it instead.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRowWithoutANameIsListedWithTheRest() {
        // The screen is restarted after clearName so that the list is rebuilt from storage with
        // the nameless row in it.
        clearName("0333333333");
        screen = start(HistoryListActivity.class);
        assertEquals(3, list().getCount());
    }

    @Test
    public void nothingCheckedShowsItsDialog() {
        click(screen.findViewById(R.id.historyDelBtn));
        assertEquals("履歴が選択されていません。", message());
        assertEquals(3, historyRows().size());
    }

    @Test
    public void selectAllThenDeleteEmptiesTheHistoryAndClosesTheScreen() {
        ((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
        click(screen.findViewById(R.id.historyDelBtn));
        assertEquals("3件の履歴を削除します。", message());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, historyRows().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheScreen() {
        click(screen.findViewById(R.id.returnBtn));
        assertTrue(screen.isFinishing());
    }
}
