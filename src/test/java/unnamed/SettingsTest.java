/*
 * Checks settings lookups on values set through the emulator: a key prefixed with the account, as
 * "1.testLimit", overrides the plain key for that account. Account 0 and the account-less getInt
 * read the plain key, and a missing or unparsable value gives the caller's default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The per-account settings lookups. */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void anAccountsValueWinsOverTheGlobalOneAndBadValuesGiveTheDefault() throws Exception {
        Settings s = Settings.getInstance();
        Emulator.setting("testLimit", "5");
        // The leading space must not spoil parsing, since account 1 is expected to read 7.
        Emulator.setting("1.testLimit", " 7");
        Emulator.setting("testFlag", "yes");
        Emulator.setting("testColor", "#10A0FF");
        assertEquals(7, s.getInt(1, "testLimit", 0));
        assertEquals(5, s.getInt(0, "testLimit", 0));
        assertEquals(5, s.getInt("testLimit", 0));
        assertEquals(3, s.getInt(1, "testMissing", 3));
        // "yes" is neither a number nor a boolean word that getBoolean accepts, so getInt and both
        // getBoolean calls return their defaults.
        assertEquals(4, s.getInt(1, "testFlag", 4));
        assertTrue(s.getBoolean(0, "testFlag", true));
        assertFalse(s.getBoolean(0, "testFlag", false));
        assertEquals(0x10A0FF, s.getColor("testColor", 0));
        assertEquals(0x123456, s.getColor("testFlag", 0x123456));
    }
}
