/*
 * Checks the settings screen. It shows the version text and raises no dialog on first open. Its
 * prefix checkbox saves is_use_prev_prefix and restores it on restart. Its link opens the web page
 * screen, which loads the callback page and closes from its button.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SetupActivityTest extends AppTestBase {

    @Test
    public void versionShowsAndThePrefixSettingIsSavedAndReadBack() {
        SetupActivity setup = start(SetupActivity.class);
        assertEquals("1.0", ((TextView) setup.findViewById(R.id.textVersion)).getText().toString());
        // is_show_info_save_prefix is not set in this test, so no information dialog appears.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        CheckBox check = (CheckBox) setup.findViewById(R.id.checkUsePrevPrefix);
        assertFalse(check.isChecked());
        click(check);
        assertTrue(prefs().getBoolean(key(R.string.is_use_prev_prefix), false));
        // A fresh start reads the saved flag back into the checkbox.
        assertTrue(((CheckBox) start(SetupActivity.class).findViewById(R.id.checkUsePrevPrefix)).isChecked());
    }

    @Test
    public void linkOpensTheCallbackPageWhichCloses() {
        SetupActivity setup = start(SetupActivity.class);
        click(setup.findViewById(R.id.textView5));
        Intent page = nextStarted(setup);
        assertEquals(ShowWebPage.class.getName(), page.getComponent().getClassName());

        // The captured intent is passed on unchanged, so the web page screen receives whatever the
        // link put in it and loads callback.html.
        ShowWebPage web = start(ShowWebPage.class, page);
        assertEquals("file:///android_asset/callback.html",
                shadowOf((WebView) web.findViewById(R.id.showWebView)).getLastLoadedUrl());
        click(web.findViewById(R.id.btn_close));
        assertTrue(web.isFinishing());
    }
}
