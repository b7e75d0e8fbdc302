/*
 * Feeds call-state changes straight into a receiver built on the dial screen and reads back the
 * history rows. Idle alone, or ringing followed by idle, writes nothing. Only off-hook followed by
 * idle writes a row, holding the dialled number next to its prefix-free form.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PhoneReceiverTest extends AppTestBase {

    @Test
    public void offhookThenIdleWritesOneRow() {
        PhoneReceiver receiver = new PhoneReceiver(start(DialActivity.class));
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(Collections.emptyList(), historyRows());

        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(Collections.emptyList(), historyRows());

        // The second off-hook number is ignored and the second idle adds nothing. The single row
        // keeps the first number with its prefix and "0312345678" without it.
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "006751312345678");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "09099999999");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(Arrays.asList("006751312345678|0312345678|00:00"), historyRows());
    }

    @Test
    public void aFailedWriteDoesNotLockTheNextOne() {
        PhoneReceiver receiver = new PhoneReceiver(start(DialActivity.class));
        // An off-hook with a null number writes no row, and the next call is still recorded
        // normally.
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, null);
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0312345678");
        receiver.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(Arrays.asList("0312345678|0312345678|00:00"), historyRows());
    }
}
