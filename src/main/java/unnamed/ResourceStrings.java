/*
 * Looks up display texts by numeric id in a table loaded lazily from /strings.txt through
 * Settings.readTable, preferring an account-specific "<accountId>.<id>" entry over the shared one.
 * The public id constants are only keys: get turns an id into its decimal string, so CLOSE_LABEL
 * reads the line "1=...". Presence labels use "type<n>" keys instead, and all getters return ""
 * rather than null when nothing matches.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Localized UI texts, read on first use from the resource /strings.txt ("id=text" lines, '#'
 * comments, "\n" for a line break). "&lt;accountId&gt;.id" overrides a text for one account. An
 * unknown id gives "".
 */
public final class ResourceStrings {
    /**
     * Each id is looked up as its decimal string, so the values must stay distinct and match the
     * numbers used in /strings.txt.
     */
    public static final int CLOSE_LABEL = 1;
    public static final int BACK = 2;
    public static final int OK = 3;
    public static final int OPTIONS = 4;
    public static final int SELECT = 5;
    public static final int ERROR_TITLE = 6;
    public static final int PRESENCE_ALERT_TITLE = 7;
    public static final int IGNORE_LABEL = 8;
    public static final int VIEW_LABEL = 9;
    public static final int CHAT_ALERT_TITLE = 10;
    public static final int CHAT_ALERT_TEXT = 11;
    public static final int CAMERA_ACTIVE = 12;
    public static final int CAMERA_IDLE = 13;
    public static final int CAMERA_UNAVAILABLE = 14;
    public static final int SNAPSHOT_ERROR = 15;
    public static final int SNAPSHOT_FAILED = 16;
    public static final int SEARCH_LIMIT_NOTICE = 17;
    public static final int SELECT_TEXT_TITLE = 18;
    public static final int EMPTY_TEXT = 19;
    public static final int TITLE_CONTACTS = 20;
    public static final int CONTACTS_TITLE = 21;
    public static final int LIST_LABEL = 22;
    public static final int SEARCH_RESULTS_LABEL = 23;
    public static final int ALERT_TITLE = 24;
    public static final int ALERT_TEXT_TEMPLATE = 25;
    public static final int ALERT_TEXT_GENERIC = 26;
    public static final int LIST_COMMAND = 27;
    public static final int ACTION_COMMAND = 28;
    public static final int SCREEN_TITLE = 29;
    public static final int EMPTY_LIST_TEXT = 30;
    public static final int LOADING_ALERT_TEXT = 31;
    public static final int LOADING_ALERT_COMMAND = 32;
    public static final int statusTextId = 33;
    public static final int messageTextId = 34;
    public static final int CONNECTING = 35;
    public static final int SEARCH_CONTACTS = 36;
    public static final int SEARCH_ROOMS = 37;
    public static final int ROSTER_VIEW = 38;
    public static final int EDIT_LABEL = 39;
    public static final int CONTACT_LIST = 40;
    public static final int CHAT_LABEL = 41;
    public static final int JOIN_LABEL = 42;
    public static final int SEND_SMS = 43;
    public static final int CAPTURE_LABEL = 44;
    public static final int SAVE_LABEL = 45;
    public static final int CAMERA_TITLE = 46;
    public static final int PHOTOS_TITLE = 47;
    public static final int IMAGE_SAVED = 48;
    public static final int NO_PHOTOS = 49;
    public static final int ROOM_LIMIT_TEXT = 50;
    public static final int WRITE_LABEL = 51;
    public static final int SEND_LABEL = 52;
    public static final int CONTACT_REQUESTS = 53;
    public static final int ERR_REQUEST = 54;
    public static final int ERR_SERVICE = 55;
    public static final int ERR_SESSION = 56;
    public static final int ERR_CONTACTS = 57;
    public static final int ERR_GROUP = 58;
    public static final int ERR_GENERAL = 59;
    public static final int SAVE_FAILED = 60;
    public static final int CAMERA_USAGE_DELAY = 61;
    public static final int EMOTICONS_TITLE = 62;
    public static final int LEAVE_LABEL = 63;

    /**
     * Null until the first lookup fills it; later calls reuse the same table for all accounts.
     */
    private static Hashtable table;

    private ResourceStrings() {
    }

    /**
     * The text of key for the account, else the common one, else null.
     */
    private static synchronized String lookup(int accountId, String key) {
        // Loading happens inside the synchronized method, so concurrent first calls read the
        // resource only once.
        if (table == null) {
            table = Settings.readTable("/strings.txt");
        }
        // A negative accountId skips the override, so get(id) sees only shared texts; for account
        // 2 and key "5" the entry "2.5" is tried before "5".
        String text = accountId >= 0 ? (String) table.get(accountId + "." + key) : null;
        return text != null ? text : (String) table.get(key);
    }

    public static String get(int accountId, int id) {
        String text = lookup(accountId, String.valueOf(id));
        if (text == null) {
            return "";
        }
        int i;
        // Turns each two-character escape (a backslash followed by n) into a real line break; for
        // the text A, backslash, n, B the index is 1, giving "A", a newline and "B". Searching
        // again from the start also catches later escapes.
        while ((i = text.indexOf("\\n")) != -1) {
            text = text.substring(0, i) + '\n' + text.substring(i + 2);
        }
        return text;
    }

    public static String get(int id) {
        return get(-1, id);
    }

    /**
     * Label of presence type 0..5 (strings "type&lt;n&gt;"; compact gives "type&lt;n&gt;.short").
     */
    public static String getTypeLabel(int accountId, int type, boolean compact) {
        // With compact true, type 2 tries "type2.short" and, if that is absent, recurses with
        // compact false to "type2"; a missing full label gives "". Unlike get, no line-break
        // escapes are expanded here.
        String text = lookup(accountId, "type" + type + (compact ? ".short" : ""));
        return text != null ? text : (compact ? getTypeLabel(accountId, type, false) : "");
    }

    /**
     * Local time "HH:MM".
     */
    public static String formatTime(long millis) {
        return DateFormatter.format(millis, 0);
    }
}
