/*
 * Tests the dial pad end to end. Key buttons build the number, and the name and carrier come from
 * contacts and the Carrier table. Delete and long delete shorten or clear the number. The call
 * chooser offers options that depend on the number, and each choice starts ACTION_CALL with or
 * without a prefix, while the call's returning result writes a History row. A remembered prefix
 * skips the chooser, the add menu opens the contact and setup screens, and without CALL_PHONE
 * nothing is dialled. Below P a recreated screen registers its call listener again.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class DialActivityTest extends AppTestBase {

    private DialActivity dial;

    @Before
    public void callPermission() {
        // Granted before each test so calls can start; one test revokes it again.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            // dial.numbers and dial.buttonids are used as parallel arrays: the key's index in one
            // picks the button id in the other.
            int index = Arrays.asList(dial.numbers).indexOf(String.valueOf(key));
            click(dial.findViewById(dial.buttonids[index]));
        }
    }

    private String text(int id) {
        return ((TextView) dial.findViewById(id)).getText().toString();
    }

    /** Dials, presses call and returns the dialog that opened, if any. */
    private AlertDialog call(String number) {
        // Counting shown dialogs first lets the method tell a newly opened chooser from an older
        // one, returning null when the call started with no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // Each call starts a fresh DialActivity and replaces dial.
        dial = start(DialActivity.class);
        press(number);
        click(dial.findViewById(R.id.button14));
        return ShadowDialog.getShownDialogs().size() > shown ? latestAlert() : null;
    }

    private Intent assertCalls(String uri) {
        Intent call = nextStarted(dial);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
        return call;
    }

    @Test
    public void keysBuildTheNumberAndShowItsNameAndCarrier() {
        addContact("山田太郎", "03-1234-5678");
        storeCarrier("0312345678", "au");
        dial = start(DialActivity.class);
        // The call key stays disabled while the number is empty.
        assertFalse(dial.findViewById(R.id.button14).isEnabled());

        press("0312345678");
        assertEquals("0312345678", text(R.id.editTelno));
        assertEquals("山田太郎", text(R.id.name));
        assertEquals("au", text(R.id.carrier));
        assertTrue(dial.findViewById(R.id.button14).isEnabled());

        // Deleting one digit leaves a nine-digit number that matches no contact or stored carrier,
        // so both labels reset.
        click(dial.findViewById(R.id.button15));
        assertEquals("031234567", text(R.id.editTelno));
        assertEquals("", text(R.id.name));
        assertEquals("－", text(R.id.carrier));

        // The field stops at 16 characters: the 9 digits already there plus the first 7 of the 12
        // pressed keys.
        press("*#0123456789");
        assertEquals("031234567*#01234", text(R.id.editTelno));

        // A long press clears the whole number and disables the delete key.
        dial.findViewById(R.id.button15).performLongClick();
        assertEquals("", text(R.id.editTelno));
        assertFalse(dial.findViewById(R.id.button15).isEnabled());
    }

    @Test
    public void chooserCallsWithThePrefixOrDirectAndTheReturnWritesHistory() {
        AlertDialog chooser = call("09012345678");
        assertEquals(Arrays.asList("G-Call発信", "通常発信", "キャンセル"), items(chooser));
        shadowOf(chooser).clickOnItem(0);
        Intent placed = assertCalls("tel:006309012345678");
        // Delivers the call's result by hand; the History row then holds the dialled number, the
        // bare number and an empty time.
        shadowOf(dial).receiveResult(placed, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("006309012345678|09012345678|"), historyRows());

        shadowOf(call("09012345678")).clickOnItem(1);
        assertCalls("tel:09012345678");

        // The last item is cancel, which starts nothing.
        shadowOf(call("09012345678")).clickOnItem(2);
        assertEquals(null, nextStarted(dial));
    }

    @Test
    public void selectableNumberOffersBothPrefixCalls() {
        // This number gets two prefixed options before the plain call, so the positions shift by
        // one compared with the mobile number.
        AlertDialog chooser = call("0312345678");
        assertEquals(Arrays.asList("G-Call( 番号非表示)発信", "G-Call( 番号表示)発信", "通常発信", "キャンセル"),
                items(chooser));
        shadowOf(chooser).clickOnItem(0);
        assertCalls("tel:00630312345678");
        shadowOf(call("0312345678")).clickOnItem(1);
        assertCalls("tel:006751312345678");
        shadowOf(call("0312345678")).clickOnItem(2);
        assertCalls("tel:0312345678");
    }

    @Test
    public void previousPrefixIsStoredAndReused() {
        // With the setting on, the chosen method is remembered; the next call to the same number
        // dials at once and the carrier label shows the method.
        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        shadowOf(call("0312345678")).clickOnItem(1);
        assertCalls("tel:006751312345678");

        assertEquals(null, call("0312345678"));
        assertCalls("tel:006751312345678");
        assertEquals("G-Call発信", text(R.id.carrier));

        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), false).commit();
        // Turning the setting off brings the chooser back even though a choice is stored.
        assertTrue(call("0312345678").isShowing());
    }

    @Test
    public void addKeyOpensContactsCarrierAndMethodScreens() {
        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        addContact("山田太郎", "03-1234-5678");
        dial = start(DialActivity.class);
        // The number is typed with its prefix: the contact insert gets it without the prefix,
        // while the setup screens get TELNO unchanged.
        press("00630312345678");
        click(dial.findViewById(R.id.button13));
        assertEquals(Arrays.asList("連絡先に登録", "携帯電話会社を登録", "発信方法を登録", "キャンセル"), items(latestAlert()));
        shadowOf(latestAlert()).clickOnItem(0);
        Intent contact = nextStarted(dial);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contact.getType());
        assertEquals("0312345678", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Items 1 and 2 both open CarrierSetupActivity, with SETUP equal to the item's position.
        for (int setup = 1; setup <= 2; setup++) {
            click(dial.findViewById(R.id.button13));
            shadowOf(latestAlert()).clickOnItem(setup);
            Intent screen = nextStarted(dial);
            assertEquals(CarrierSetupActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals("00630312345678", screen.getStringExtra("TELNO"));
            assertEquals("山田太郎", screen.getStringExtra("NAME"));
            assertEquals(setup, screen.getIntExtra("SETUP", 0));
        }
    }

    @Test
    public void withoutTheCallPermissionNothingIsDialled() {
        // With CALL_PHONE denied, picking a call option starts no activity.
        shadowOf((Application) app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(call("09012345678")).clickOnItem(0);
        assertEquals(null, nextStarted(dial));
    }

    @Test
    public void belowPTheRecreatedScreenListensForCallsAgain() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is forced to O_MR1 for the below-P path and restored in finally
        // to keep other tests unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            dial = Robolectric.buildActivity(DialActivity.class).setup().recreate().get();
            // An identity check: after recreate, the listener registered with the TelephonyManager
            // is the new activity's own listener.
            assertTrue(dial.myPhoneStateListener == shadowOf(dial.manager).getListener());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
