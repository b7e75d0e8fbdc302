/*
 * Tests the agreement screen under Robolectric, covering two flows. In the first, the rule page
 * loads and the agree button stores is_agree, opens MainActivity and finishes, while the disagree
 * button asks first and quits only on the positive button. In the second, the screen requests the
 * runtime permissions at start and stores the grant in is_permission_ok. A denial is followed
 * either by a dialog that opens the app's settings or by one that quits, depending on
 * shouldShowRequestPermissionRationale.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;

public class AgreementActivityTest extends AppTestBase {

    /**
     * Read from an instance's PERMISSIONS field, so the asserts compare against exactly what the
     * activity asks for without listing the permissions here.
     */
    private final String[] permissions = new AgreementActivity().PERMISSIONS;

    @Test
    public void agreeStoresItAndOpensTheStart() {
        AgreementActivity agreement = start(AgreementActivity.class);
        assertEquals("file:///android_asset/rule.html",
                shadowOf((WebView) agreement.findViewById(R.id.agreementView)).getLastLoadedUrl());
        click(agreement.findViewById(R.id.button_agree));
        assertTrue(prefs().getBoolean(key(R.string.is_agree), false));
        // assertOpens consumes the started intent, so each started screen is checked only once.
        assertOpens(agreement, MainActivity.class);
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void disagreeAsksThenQuits() {
        AgreementActivity agreement = start(AgreementActivity.class);
        click(agreement.findViewById(R.id.button_disagree));
        AlertDialog ask = latestAlert();
        assertEquals("アプリを終了します。", shadowOf(ask).getMessage().toString());
        // The negative button only closes the dialog, so the screen stays. The second round takes
        // the positive button, which finishes the screen without writing is_agree.
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(agreement.isFinishing());
        click(agreement.findViewById(R.id.button_disagree));
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(agreement.isFinishing());
        assertFalse(prefs().getBoolean(key(R.string.is_agree), false));
    }

    @Test
    public void permissionsAreRequestedAndAGrantIsStored() {
        AgreementActivity agreement = start(AgreementActivity.class);
        assertArrayEquals(permissions, shadowOf(agreement).getLastRequestedPermission().requestedPermissions);
        // The default here is true, so the assert passes only if the screen stored false before
        // any grant.
        assertFalse(prefs().getBoolean(key(R.string.is_permission_ok), true));

        // Grants the permissions first so that the checks inside the result handler see them as
        // granted. The test then calls the callback itself, with request code 1000 and every
        // result granted.
        shadowOf(agreement.getApplication()).grantPermissions(permissions);
        agreement.onRequestPermissionsResult(1000, permissions, grants(PackageManager.PERMISSION_GRANTED));
        assertTrue(prefs().getBoolean(key(R.string.is_permission_ok), false));

        // Granted before: stored at once, nothing asked.
        AgreementActivity again = start(AgreementActivity.class);
        // A second start finds the permissions already granted, so no request is recorded and the
        // flag is stored at once.
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void rationaleIsShownBeforeTheRequest() {
        // With a rationale flag set, the screen shows the explanation dialog instead of
        // requesting. The request is made only after that dialog's positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        AgreementActivity agreement = start(AgreementActivity.class);
        assertEquals(null, shadowOf(agreement).getLastRequestedPermission());
        assertEquals("アクセス許可について", shadowOf(latestAlert()).getTitle().toString());
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertArrayEquals(permissions, shadowOf(agreement).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void denialQuitsOrOpensTheAppSettings() {
        AgreementActivity agreement = start(AgreementActivity.class);
        int[] denied = grants(PackageManager.PERMISSION_DENIED);

        // Denied for good ("don't ask again"): the app's settings open.
        agreement.onRequestPermissionsResult(1000, permissions, denied);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().startsWith("今後は許可しないが選択されました。"));
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(agreement).getAction());

        // Denied this time: the app quits.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[1], true);
        agreement.onRequestPermissionsResult(1000, permissions, denied);
        assertEquals("アプリを終了します。", shadowOf(latestAlert()).getMessage().toString());
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(agreement.isFinishing());
        // Checked with a default of true, which proves false was stored after the denial.
        assertFalse(prefs().getBoolean(key(R.string.is_permission_ok), true));
    }

    /**
     * Builds one result per requested permission, each entry set to the same value, to match what
     * onRequestPermissionsResult expects.
     */
    private int[] grants(int result) {
        int[] grants = new int[permissions.length];
        java.util.Arrays.fill(grants, result);
        return grants;
    }
}
