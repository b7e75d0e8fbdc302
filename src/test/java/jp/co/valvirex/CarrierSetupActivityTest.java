/*
 * Tests the screen that stores a carrier or a calling method for one number, chosen by the SETUP
 * extra. In carrier mode the screen shows the number without its prefix and the name, and
 * preselects the stored carrier. OK stores the spinner choice, which DialActivity then shows, and
 * Cancel stores nothing. In method mode the list length depends on the number, the stored choice
 * is preselected, and OK writes the index that TelNoUtil reads back.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

public class CarrierSetupActivityTest extends AppTestBase {

    /**
     * Sends the TELNO, NAME and SETUP extras in the form DialActivity's add menu sends them.
     */
    private CarrierSetupActivity setup(int setup, String telno) {
        return start(CarrierSetupActivity.class, new Intent(app, CarrierSetupActivity.class)
                .putExtra("TELNO", telno).putExtra("NAME", "山田太郎").putExtra("SETUP", setup));
    }

    private Spinner spinner(Activity activity) {
        return (Spinner) activity.findViewById(R.id.spinner_carriers);
    }

    @Test
    public void carrierIsPreselectedAndOkStoresTheChosenOne() {
        storeCarrier("09012345678", "SoftBank");
        // Given the prefixed form, the screen shows the bare number and preselects the carrier
        // stored under it.
        CarrierSetupActivity screen = setup(CarrierSetupActivity.CARRIER_SETUP, "006309012345678");
        assertEquals("09012345678", ((TextView) screen.findViewById(R.id.textview_telno)).getText().toString());
        assertEquals("山田太郎", ((TextView) screen.findViewById(R.id.textview_name)).getText().toString());
        assertEquals("SoftBank", spinner(screen).getSelectedItem());

        // Picks a different carrier than the stored one; the fresh DialActivity below shows it for
        // the same number, which proves OK wrote the Carrier table.
        spinner(screen).setSelection(1);
        click(screen.findViewById(R.id.button_auth));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        DialActivity dial = start(DialActivity.class);
        ((TextView) dial.findViewById(R.id.editTelno)).setText("09012345678");
        assertEquals("au", ((TextView) dial.findViewById(R.id.carrier)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() {
        CarrierSetupActivity screen = setup(CarrierSetupActivity.CARRIER_SETUP, "09012345678");
        spinner(screen).setSelection(2);
        click(screen.findViewById(R.id.button_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The reopened screen's selection is checked against a fixed value, so a write by Cancel
        // would show up here.
        assertEquals("docomo", spinner(setup(CarrierSetupActivity.CARRIER_SETUP, "09012345678")).getSelectedItem());
    }

    @Test
    public void callingMethodListFitsTheNumberAndOkStoresIt() {
        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        CarrierSetupActivity screen = setup(CarrierSetupActivity.PREFIX_SETUP, "09012345678");
        // The first number gives two calling methods and the other gives three, matching the
        // DialActivity chooser without its cancel item.
        assertEquals(2, spinner(screen).getCount());
        assertEquals("通常発信", spinner(screen).getItemAtPosition(1).toString());

        // Stores index 1 for this number beforehand, which the next screen must preselect.
        new TelNoUtil(screen).replacePrefix("0312345678", 1);
        screen = setup(CarrierSetupActivity.PREFIX_SETUP, "0312345678");
        assertEquals(3, spinner(screen).getCount());
        assertEquals("G-Call( 番号表示)発信", spinner(screen).getSelectedItem().toString());

        spinner(screen).setSelection(2);
        click(screen.findViewById(R.id.button_auth));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After OK, both getPrefixIndex and a reopened screen report index 2.
        assertEquals(2, new TelNoUtil(screen).getPrefixIndex("0312345678"));
        assertEquals(2, spinner(setup(CarrierSetupActivity.PREFIX_SETUP, "0312345678")).getSelectedItemPosition());
    }
}
