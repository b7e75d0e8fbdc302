/*
 * Checks where the launcher screen sends the user, based on stored state: terms not agreed,
 * authorization never obtained, authorization expired, or authorized today. The first three cases
 * expect a hand-over to another activity. The last expects the screen to stay, show its
 * information dialog once and open the dial, history and setup screens from its buttons.
 * pointAuthorizationAt and seedAuthorization prepare the authorization reply and the stored date
 * before the screen starts.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void notAgreedOpensTheTerms() {
        MainActivity main = start(MainActivity.class);
        assertOpens(main, AgreementActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void neverAuthorizedIsRefusedByTheServerAndAsksForTheNumber() throws Exception {
        pointAuthorizationAt(true);
        // Only the agreement flag is set and no authorization date is stored, so the refused reply
        // leads to the number screen with expire false.
        prefs().edit().putBoolean(key(R.string.is_agree), true).commit();
        MainActivity main = start(MainActivity.class);
        Intent next = nextStarted(main);
        assertEquals(AuthorizeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("expire", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredAuthorizationIsRefusedAndAsksWithExpire() throws Exception {
        pointAuthorizationAt(true);
        // Two days back lies before the most recent day boundary, so the stored authorization
        // counts as expired and the request carries expire true.
        seedAuthorization(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        MainActivity main = start(MainActivity.class);
        Intent next = nextStarted(main);
        assertEquals(AuthorizeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("expire", false));
    }

    @Test
    public void authorizedTodayShowsTheMainScreenAndItsInformation() {
        seedAuthorization(System.currentTimeMillis());
        MainActivity main = start(MainActivity.class);
        assertFalse(main.isFinishing());
        // A null next intent means no other activity was started.
        assertEquals(null, nextStarted(main));

        AlertDialog info = latestAlert();
        assertEquals("最新情報", shadowOf(info).getTitle().toString());
        assertEquals("file:///android_asset/info.html",
                shadowOf((WebView) info.findViewById(R.id.informationView)).getLastLoadedUrl());
        // The negative button stores is_show_info as false, which the final restart check relies
        // on.
        click(info.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean(key(R.string.is_show_info), true));

        click(main.findViewById(R.id.button_dial));
        assertOpens(main, DialActivity.class);
        click(main.findViewById(R.id.button_history));
        assertOpens(main, HistoryActivity.class);
        click(main.findViewById(R.id.button_setup));
        assertOpens(main, SetupActivity.class);

        // Counting shown dialogs before and after a second start proves the information dialog is
        // not raised again once dismissed.
        int shown = ShadowDialog.getShownDialogs().size();
        start(MainActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
