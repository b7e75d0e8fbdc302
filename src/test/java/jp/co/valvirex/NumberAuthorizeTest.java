/*
 * Exercises the authorization object directly on a bare activity. It covers reading carrier flags
 * from a reply, storing an accepted reply, keeping an existing authorization after a refusal, and
 * the expiry rule tied to 11:00. executePost is overridden to capture the trimmed reply, so tests
 * can see what reached it. Each reply test calls showProgressDialog before setResult and then
 * inspects the preferences the result wrote.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** The rules that the authorization rests on. */
public class NumberAuthorizeTest extends AppTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private String posted;
    /**
     * Records what setResult passes on; posted stays null until a reply is handled.
     */
    private final NumberAuthorize authorize = new NumberAuthorize(activity) {
        @Override
        protected void executePost(String response) {
            posted = response;
        }
    };

    @Test
    public void anyAuthorizedCarrierInTheFirstThreeOrFourCharacters() {
        // Null is refused. A 1 in any of the first three or four characters authorizes, as with
        // "001", "100" and "0010", but a 1 only in the fifth place ("00001") does not.
        assertFalse(authorize.isAuthorized(null));
        assertFalse(authorize.isAuthorized("000"));
        assertTrue(authorize.isAuthorized("001"));
        assertTrue(authorize.isAuthorized("100"));
        assertFalse(authorize.isAuthorized("0000"));
        assertTrue(authorize.isAuthorized("0001"));
        assertTrue(authorize.isAuthorized("0010"));
        assertFalse(authorize.isAuthorized("00001"));
    }

    @Test
    public void acceptedReplyStoresFlagDateNumberAndCarriers() throws Exception {
        pointAuthorizationAt(false);
        authorize.authorize("09012345678");
        // Calling authorize alone posts nothing; the reply only arrives through setResult below.
        assertNull(posted);

        long before = System.currentTimeMillis();
        authorize.showProgressDialog();
        // "1011\r\n" is trimmed to "1011". The asserts map its positions in order to 0063 yes,
        // 005356 no, 0032 yes and 0067 yes, stored together with the number and the current time.
        authorize.setResult("1011\r\n");
        assertEquals("1011", posted);
        assertTrue(authorize.isAuthorized());
        long date = Long.parseLong(prefs().getString(key(R.string.auth_date), "0"));
        assertTrue(date >= before && date <= System.currentTimeMillis());
        assertEquals("09012345678", prefs().getString(key(R.string.auth_num), null));
        assertEquals(key(R.string.auth_flag_yes), prefs().getString(key(R.string.auth_0063), null));
        assertEquals(key(R.string.auth_flag_no), prefs().getString(key(R.string.auth_005356), null));
        assertEquals(key(R.string.auth_flag_yes), prefs().getString(key(R.string.auth_0032), null));
        assertEquals(key(R.string.auth_flag_yes), prefs().getString(key(R.string.auth_0067), null));
        assertFalse(authorize.isExpired());
    }

    @Test
    public void threeCharacterReplyLeaves0067Unstored() {
        authorize.showProgressDialog();
        authorize.setResult("100\r\n");
        assertTrue(authorize.containsAuthorized0032());
        assertFalse(authorize.containsAuthorized0067());
        assertNull(prefs().getString(key(R.string.auth_num), null));
    }

    @Test
    public void refusedReplyOnAnAutomaticRunKeepsTheAuthorization() {
        // With today's authorization seeded, a refused "0000" still reaches executePost but the
        // authorization is kept.
        seedAuthorization(System.currentTimeMillis());
        authorize.showProgressDialog();
        authorize.setResult("0000\r\n");
        assertEquals("0000", posted);
        assertTrue(authorize.isAuthorized());
    }

    @Test
    public void dayChangesAtEleven() {
        // Nothing is stored yet, so the authorization counts as expired.
        assertTrue(authorize.isExpired());

        // Finds the most recent 11:00. For example, at 09:30 that is 11:00 of the previous day,
        // while at 14:00 it is 11:00 today.
        Calendar dayStart = Calendar.getInstance();
        if (dayStart.get(Calendar.HOUR_OF_DAY) < 11) {
            dayStart.add(Calendar.DATE, -1);
        }
        dayStart.set(Calendar.HOUR_OF_DAY, 11);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        seedAuthorization(dayStart.getTimeInMillis());
        assertFalse(authorize.isExpired());
        // One minute before the boundary is already expired.
        seedAuthorization(dayStart.getTimeInMillis() - 60 * 1000);
        assertTrue(authorize.isExpired());
        // A date an hour later than now also counts as expired.
        seedAuthorization(System.currentTimeMillis() + 60 * 60 * 1000);
        assertTrue(authorize.isExpired());
    }
}
