/*
 * Pins down the number rules: adding a route prefix, removing one, deciding which numbers allow a
 * route choice, and remembering the chosen route per number. Inputs cover plain, hyphenated and
 * +81 forms, numbers already carrying a prefix, and numbers led by 184 or 186. replacePrefix
 * stores a route at any time, but it is read back only while is_use_prev_prefix is on.
 */
package jp.co.valvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The number rules that the calls, the history and the registrations rest on. */
public class TelNoUtilTest extends AppTestBase {

    private final TelNoUtil util = new TelNoUtil(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void prefixIsAddedForTheChosenRoute() {
        // Route 0 prepends 0063. Route 1 prepends 00675 and drops the leading 0, so 0312345678
        // becomes 006751312345678. A +81 number becomes its 0 form first, and an existing prefix,
        // including the 0033010 and 010 forms shown, is swapped out.
        assertEquals("00630312345678", util.getTelNoWithPrefix("0312345678", 0));
        assertEquals("006751312345678", util.getTelNoWithPrefix("0312345678", 1));
        assertEquals("00630312345678", util.getTelNoWithPrefix("+81312345678", 0));
        assertEquals("006751312345678", util.getTelNoWithPrefix("00630312345678", 1));
        assertEquals("00630312345678", util.getTelNoWithPrefix("00330100312345678", 0));
        assertEquals("00630312345678", util.getTelNoWithPrefix("0100312345678", 0));
        // A leading 184 stays in front on route 0 but is dropped on route 1, while a leading 186
        // is kept on route 1.
        assertEquals("18400630312345678", util.getTelNoWithPrefix("1840312345678", 0));
        assertEquals("006751312345678", util.getTelNoWithPrefix("1840312345678", 1));
        assertEquals("186006751312345678", util.getTelNoWithPrefix("1860312345678", 1));
        // Null gives an empty string rather than an exception.
        assertEquals("", util.getTelNoWithPrefix(null, 0));
    }

    @Test
    public void prefixIsRemovedAndThe0067ZeroRestored() {
        // Removing 00675 restores the zero, so 006751312345678 becomes 0312345678. A number
        // without a prefix passes through unchanged.
        assertEquals("0312345678", util.getTelNoWithoutPrefix("00630312345678"));
        assertEquals("0312345678", util.getTelNoWithoutPrefix("006751312345678"));
        assertEquals("09012345678", util.getTelNoWithoutPrefix("09012345678"));
        assertEquals("", util.getTelNoWithoutPrefix(null));
        // startsWithPrefix looks only at the very start, so a leading 184 hides the prefix.
        // startsWithPrefixIgnoreNotify looks past it.
        assertTrue(util.startsWithPrefix("006751312345678"));
        assertFalse(util.startsWithPrefix("18400630312345678"));
        assertTrue(util.startsWithPrefixIgnoreNotify("18400630312345678"));
        assertFalse(util.startsWithPrefixIgnoreNotify("1840312345678"));
    }

    @Test
    public void onlyTenDigitDomesticNumbersAllowSelection() {
        // Selection is allowed when, once hyphens, +81, 186 or a prefix are dealt with, the number
        // is a ten-digit one starting with 0. The eleven-digit 090 number and the nine-digit one
        // are refused.
        assertTrue(util.isSelectPrefix("0312345678"));
        assertTrue(util.isSelectPrefix("03-1234-5678"));
        assertTrue(util.isSelectPrefix("+81312345678"));
        assertTrue(util.isSelectPrefix("1860312345678"));
        assertTrue(util.isSelectPrefix("006751312345678"));
        assertFalse(util.isSelectPrefix("09012345678"));
        assertFalse(util.isSelectPrefix("312345678"));
    }

    @Test
    public void storedMethodIsReadBackOnlyWithTheSettingOn() {
        // Routes are stored while the setting is off, so reading gives -1 and an empty label.
        util.replacePrefix("03-1234-5678", 1);
        util.replacePrefix("09012345678", 0);
        assertEquals(-1, util.getPrefixIndex("0312345678"));
        assertEquals("", util.getPrefixString("0312345678"));

        prefs().edit().putBoolean(key(R.string.is_use_prev_prefix), true).commit();
        // The lookup finds what was stored under the hyphenated form even through the
        // 0063-prefixed form. The label depends on the number as well as the index: the ten-digit
        // number's 1 and the mobile's 0 read the same.
        assertEquals(1, util.getPrefixIndex("00630312345678"));
        assertEquals("G-Call発信", util.getPrefixString("0312345678"));
        assertEquals(0, util.getPrefixIndex("09012345678"));
        assertEquals("G-Call発信", util.getPrefixString("09012345678"));

        // Storing again for the same number replaces the earlier route. Here the ten-digit
        // number's 2 and the mobile's 1 share the other label.
        util.replacePrefix("0312345678", 2);
        util.replacePrefix("09012345678", 1);
        assertEquals(2, util.getPrefixIndex("0312345678"));
        assertEquals("通常発信", util.getPrefixString("0312345678"));
        assertEquals(1, util.getPrefixIndex("09012345678"));
        assertEquals("通常発信", util.getPrefixString("09012345678"));
        // A number never stored gives -1.
        assertEquals(-1, util.getPrefixIndex("0120123456"));
    }
}
