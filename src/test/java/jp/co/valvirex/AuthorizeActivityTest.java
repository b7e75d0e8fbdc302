/*
 * Tests the number-authorization screen against the local server set up through the base class's
 * proxy helper. A refusal shows the error text, dismisses the progress dialog, stores the no flag
 * and keeps the screen open. With no server, a network-error alert appears and no flag is stored.
 * The link opens a browser view, and the expire extra shows the expiry message.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AuthorizeActivityTest extends AppTestBase {

    @Test
    public void typedNumberIsRefusedByTheServer() throws Exception {
        // The running server's reply refuses the number, as the following asserts show.
        pointAuthorizationAt(true);
        AuthorizeActivity authorize = typeNumberAndAuthorize();

        assertEquals(key(R.string.autherror_msg), text(authorize, R.id.textViewMsg));
        // The latest dialog is the progress dialog shown in onPreExecute, and it must be dismissed
        // once setResult has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertEquals(key(R.string.auth_flag_no), prefs().getString(key(R.string.auth_flag), null));
        assertFalse(authorize.isFinishing());
        assertEquals(null, nextStarted(authorize));
    }

    @Test
    public void noReplyShowsTheNetworkError() throws Exception {
        // Nothing listens on the port, so the connection fails and the task's result is null.
        pointAuthorizationAt(false);
        AuthorizeActivity authorize = typeNumberAndAuthorize();

        assertEquals("ネットワークエラーが発生しました", shadowOf(latestAlert()).getMessage().toString());
        // A missing reply leaves auth_flag unwritten, unlike a refusal, which stores the no value.
        assertFalse(prefs().contains(key(R.string.auth_flag)));
    }

    @Test
    public void linkOpensTheServicePage() {
        AuthorizeActivity authorize = start(AuthorizeActivity.class);
        click(authorize.findViewById(R.id.link_textview));
        Intent browser = nextStarted(authorize);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.callservice.example/phone/phone01/phone.php", browser.getDataString());
    }

    @Test
    public void expiredShowsTheExpiryMessage() {
        AuthorizeActivity authorize = start(AuthorizeActivity.class,
                new Intent(app, AuthorizeActivity.class).putExtra("expire", true));
        assertEquals(key(R.string.expire_msg), text(authorize, R.id.textViewMsg));
    }

    private AuthorizeActivity typeNumberAndAuthorize() {
        AuthorizeActivity authorize = start(AuthorizeActivity.class);
        ((EditText) authorize.findViewById(R.id.editTextNumber)).setText("09012345678");
        click(authorize.findViewById(R.id.button_auth));
        return authorize;
    }

    private String text(AuthorizeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
