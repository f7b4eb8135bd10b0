package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Key/value settings read once from the resource /settings.txt ("key=value" lines without spaces
 * around '=', '#' comments).
 * A per-account or per-theme value is stored as "&lt;accountId&gt;.key" and wins over the global "key".
 * Device vendor and model come from the "vendor"/"model" settings or microedition.platform; both
 * are interned because callers compare them with ==.
 */
public final class Settings {
    private static Settings instance;
    private static String vendor;
    private static String model;
    /**
     * Set by ConnectionPinger before a PING; the connection reader clears it when a line arrives.
     */
    public static volatile boolean pinging;
    private static long timeout = getInstance().getInt("networkTimeout", 30000);
    private final Hashtable values;

    private Settings() {
        values = readTable("/settings.txt");
    }

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Reads a UTF-8 "key=value" resource into a table; a missing resource gives an empty table.
     */
    static Hashtable readTable(String resource) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = Settings.class.getResourceAsStream(resource);
            if (in == null) {
                return table;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int count;
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                int eq = line.indexOf('=');
                // The value is kept as written (a text may start with a space); only '\r' goes
                if (eq > 0 && line.trim().charAt(0) != '#') {
                    String value = line.substring(eq + 1);
                    table.put(line.substring(0, eq).trim(), value.endsWith("\r") ? value.substring(0, value.length() - 1) : value);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            Logger.logError("Settings", e, "can't read " + resource);
        }
        return table;
    }

    private String lookup(int accountId, String key) {
        String value = null;
        if (accountId >= 0) {
            value = (String) values.get(accountId + "." + key);
        }
        if (value == null) {
            value = (String) values.get(key);
        }
        return value != null ? value.trim() : null;
    }

    public boolean getBoolean(String key, boolean def) {
        return getBoolean(-1, key, def);
    }

    public boolean getBoolean(int accountId, String key, boolean def) {
        String value = lookup(accountId, key);
        if ("true".equals(value)) {
            return true;
        }
        return "false".equals(value) ? false : def;
    }

    public int getInt(String key, int def) {
        return getInt(-1, key, def);
    }

    public int getInt(int accountId, String key, int def) {
        String value = lookup(accountId, key);
        try {
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String key, String def) {
        return getString(-1, key, def);
    }

    public String getString(int accountId, String key, String def) {
        String value = lookup(accountId, key);
        return value == null ? def : value;
    }

    /**
     * Resource name of the status icon for presence type iconType (settings "statusIcon&lt;type&gt;").
     * When unset: "status_&lt;type&gt;.png" if useDefault, else null.
     */
    public String getString(int accountId, int iconType, boolean useDefault) {
        return getString(accountId, "statusIcon" + iconType, useDefault ? "status_" + iconType + ".png" : null);
    }

    public int getColor(String key, int def) {
        return parseColor(lookup(-1, key), def);
    }

    /**
     * Colour of theme (account) n: "&lt;n&gt;.key", else def.
     */
    public int getThemeColor(int theme, String key, int def) {
        String value = (String) values.get(theme + "." + key);
        return parseColor(value != null ? value.trim() : null, def);
    }

    private static int parseColor(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return Integer.parseInt(value.substring(2), 16);
            }
            if (value.startsWith("#")) {
                return Integer.parseInt(value.substring(1), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getVendor() {
        if (vendor == null) {
            readDevice();
        }
        return vendor;
    }

    public static String getModel() {
        if (model == null) {
            readDevice();
        }
        return model;
    }

    /**
     * "Nokia6280/..." gives Nokia and 6280, "SonyEricssonW810i/..." Sony-Ericsson and W810i,
     * "SAMSUNG-SGH-F510/..." Samsung and SGH-F510, "LG-U830/..." LG and U830; anything else "".
     */
    private static synchronized void readDevice() {
        String platformVendor = "";
        String platformModel = "";
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            int slash = platform.indexOf('/');
            if (slash != -1) {
                platform = platform.substring(0, slash);
            }
            String[][] prefixes = {{"Nokia", "Nokia"}, {"SonyEricsson", "Sony-Ericsson"}, {"SAMSUNG-", "Samsung"},
                {"Samsung-", "Samsung"}, {"LG-", "LG"}};
            for (int i = 0; i < prefixes.length; i++) {
                if (platform.startsWith(prefixes[i][0])) {
                    platformVendor = prefixes[i][1];
                    platformModel = platform.substring(prefixes[i][0].length());
                    break;
                }
            }
        }
        Settings settings = getInstance();
        vendor = settings.getString("vendor", "").length() > 0 ? settings.getString("vendor", "").intern() : platformVendor.intern();
        model = settings.getString("model", "").length() > 0 ? settings.getString("model", "").intern() : platformModel.intern();
    }

    /**
     * Camera locator after "capture://" (setting "captureDevice"), never null.
     */
    public static String getCaptureDevice() {
        return getInstance().getString("captureDevice", "video");
    }

    /**
     * Icon file for a contact's client type (setting "clientTypeIcon&lt;type&gt;"), or null.
     */
    public static String getAvatarPath(int accountId, int clientType) {
        return getInstance().getString(accountId, "clientTypeIcon" + clientType, null);
    }

    /**
     * Resource folder of theme n ("&lt;n&gt;.themePath", else "themePath", else "/"); -1 is the default
     * folder. Never null, ends with '/'.
     */
    public static String getThemePath(int theme) {
        String path = getInstance().getString(theme, "themePath", "/");
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Whether the account keeps the push (TCP) connection of HttpTask; setting "httpTask", default true.
     */
    public static boolean isHttpAccount(int accountId) {
        return accountId >= 0 && accountId < AccountManager.communityCount
                && getInstance().getBoolean(accountId, "httpTask", true);
    }

    /**
     * Whether the shared keep-alive session may be enabled; setting "pollSession", default true.
     */
    public static boolean isSessionEnabled() {
        return getInstance().getBoolean("pollSession", true);
    }

    public static void setTimeout(long ms) {
        timeout = ms;
    }
}
