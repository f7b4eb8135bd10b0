package unnamed;

/** Protocol constants. */
final public class Constants
{
    /** Version in the "WV12" prefix of requests and responses. */
    public static final String PROTOCOL_VERSION = "12";

    /** Longest single response parsed, in KB (1024 characters). */
    public static final int MAX_RESPONSE_KB = 64;
}
