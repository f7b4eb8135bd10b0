package unnamed;

/**
 * Converts user ids between the server form ("wv:" + id) and the form the application shows and
 * keys by.
 */
final public class Listener
{
    private static final String PREFIX = "wv:";

    private Listener()
    {
    }

    /** The server id without its "wv:" prefix; null stays null. */
    public static String decode(String id)
    {
        if (id != null && id.startsWith(PREFIX))
        {
            return id.substring(PREFIX.length());
        }
        return id;
    }

    /** The server form of an id of the account, as the server keys its tables. */
    public static String resolveKey(String id, int accountId)
    {
        if (id == null)
        {
            return null;
        }
        return PREFIX + DateFormatter.normalizeKey(decode(id), accountId);
    }
}
