package unnamed;

import java.util.Hashtable;

/**
 * Gate before joining a new chat room: an account may be in at most "maxJoinedRooms" rooms
 * (per-account setting, 0 = no limit).
 */
final class AccessChecker {
    private static int[] limits;

    private AccessChecker() {
    }

    /**
     * Reads the room limits of all accounts from the settings.
     */
    static void refresh() {
        limits = new int[AccountManager.communityCount];
        for (int i = 0; i < limits.length; i++) {
            limits[i] = Settings.getInstance().getInt(i, "maxJoinedRooms", 0);
        }
    }

    /**
     * False when joining one more room is refused; the user is then told so by an alert. contact
     * (may be null) is the room's contact and does not change the rule.
     */
    static boolean canJoin(int accountId, ContactEntry contact) {
        if (limits == null) {
            refresh();
        }
        int limit = limits[accountId];
        if (limit <= 0 || AccountManager.getAccount(accountId).getRooms().size() < limit) {
            return true;
        }
        Hashtable data = new Hashtable();
        data.put("title", ResourceStrings.get(accountId, ResourceStrings.ERROR_TITLE));
        data.put("text", DateFormatter.format(ResourceStrings.get(accountId, ResourceStrings.ROOM_LIMIT_TEXT), "$", String.valueOf(limit)));
        AlertManager.getInstance().postAlertWithOptions(accountId, 16, true, data);
        return false;
    }
}
