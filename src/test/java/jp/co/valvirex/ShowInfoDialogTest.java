/*
 * Each test sets one show-info flag, opens the screen that checks it, and asserts the dialog's
 * title and asset page through assertShows. It then presses a button and reads the flag back:
 * positive keeps the flag so the dialog shows again, while negative clears it. On the history
 * screen, the call chooser appears after the notice is dismissed.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

/** Each screen's information dialog: its page, its title and the flag its buttons store. */
public class ShowInfoDialogTest extends AppTestBase {

    /**
     * Reads the most recent alert and checks its title and the asset URL last loaded into its
     * WebView.
     */
    private void assertShows(String page, String title) {
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals("file:///android_asset/" + page,
                shadowOf((WebView) dialog.findViewById(R.id.informationView)).getLastLoadedUrl());
    }

    @Test
    public void settingsNewFeatureShowsLaterUntilDontShow() {
        prefs().edit().putBoolean(key(R.string.is_show_info_save_prefix), true).commit();
        start(SetupActivity.class);
        assertShows("infoSavePrefix.html", "新機能のご案内");
        // Positive leaves the flag true, so the second start shows the dialog again and its
        // negative button clears the flag.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(prefs().getBoolean(key(R.string.is_show_info_save_prefix), false));

        start(SetupActivity.class);
        click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean(key(R.string.is_show_info_save_prefix), true));
    }

    @Test
    public void dialPadShowsTheHistoryNotice() {
        prefs().edit().putBoolean(key(R.string.is_show_info_history), true).commit();
        start(DialActivity.class);
        assertShows("infoHistory.html", "お知らせ");
        click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean(key(R.string.is_show_info_history), true));
    }

    @Test
    public void historyShows0067NoticeThenTheChooser() {
        prefs().edit().putBoolean(key(R.string.is_show_info_0067), true).commit();
        addHistory("0312345678", "0312345678", "2026/12/02 10:00:00");
        HistoryActivity history = start(HistoryActivity.class);
        ((ListView) history.findViewById(R.id.historylist)).performItemClick(null, 0, 0);
        idle();
        assertShows("info0067.html", "お知らせ");
        AlertDialog notice = latestAlert();
        click(notice.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean(key(R.string.is_show_info_0067), true));
        assertTrue(latestAlert() != notice);
        assertEquals(key(R.string.title), shadowOf(latestAlert()).getTitle().toString());
        // The chooser, titled with the app's title string, lists six entries.
        assertEquals(6, items(latestAlert()).size());
    }
}
