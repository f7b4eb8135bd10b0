package unnamed;

/**
 * Network and runtime settings of the transport (NetworkManager, HttpTask, ConnectionPinger).
 */
public final class Settings2 {
    /**
     * Set by ConnectionPinger before a PING; the connection reader clears it when a line arrives.
     */
    public static volatile boolean pinging;
    private static long timeout = Settings.getInstance().getInt("networkTimeout", 30000);

    private Settings2() {
    }

    /**
     * Whether the account keeps the push (TCP) connection of HttpTask; setting "httpTask", default true.
     */
    public static boolean isHttpAccount(int accountId) {
        return accountId >= 0 && accountId < AccountManager.communityCount
                && Settings.getInstance().getBoolean(accountId, "httpTask", true);
    }

    /**
     * Whether the shared keep-alive session may be enabled; setting "pollSession", default true.
     */
    public static boolean isSessionEnabled() {
        return Settings.getInstance().getBoolean("pollSession", true);
    }

    public static void setTimeout(long ms) {
        timeout = ms;
    }
}
