package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6: the per-account settings lookups, and the shipped strings. */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void anAccountsValueWinsOverTheGlobalOneAndBadValuesGiveTheDefault() throws Exception {
        Settings s = Settings.getInstance();
        Emulator.setting("testLimit", "5");
        Emulator.setting("1.testLimit", " 7");
        Emulator.setting("testFlag", "yes");
        Emulator.setting("testColor", "#10A0FF");
        assertEquals(7, s.getInt(1, "testLimit", 0));
        assertEquals(5, s.getInt(0, "testLimit", 0));
        assertEquals(5, s.getInt("testLimit", 0));
        assertEquals(3, s.getInt(1, "testMissing", 3));
        assertEquals(4, s.getInt(1, "testFlag", 4));
        assertTrue(s.getBoolean(0, "testFlag", true));
        assertFalse(s.getBoolean(0, "testFlag", false));
        assertEquals(0x10A0FF, s.getColor("testColor", 0));
        assertEquals(0x123456, s.getColor("testFlag", 0x123456));
        assertEquals("/theme1/", Settings.getThemePath(1));
        assertEquals("status_2.png", s.getString(0, 2, true));
        assertNull(s.getString(0, 9, false));
    }

    @Test
    public void everyStringIdHasItsText() throws Exception {
        for (Field f : ResourceStrings.class.getFields()) {
            if (f.getType() == int.class) {
                assertFalse(f.getName() + " has no text", ResourceStrings.get(0, f.getInt(null)).isEmpty());
            }
        }
        assertEquals("Online", ResourceStrings.getTypeLabel(0, 0, false));
        assertEquals("DND", ResourceStrings.getTypeLabel(1, 5, true));
    }
}
