package unnamed;

/**
 * Writes log lines to System.out. Levels run from 2 (list noise) to 7 (ping loop).
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String msg, int level) {
        System.out.println("[" + level + "] " + msg);
    }

    /**
     * source is a Class, a String or the object that failed; t may be null.
     */
    public static void logError(Object source, Throwable t, String msg) {
        String name = source instanceof Class ? ((Class) source).getName()
                : source instanceof String || source == null ? (String) source : source.getClass().getName();
        System.out.println("[ERROR] " + name + ": " + msg + (t != null ? " (" + t + ")" : ""));
    }
}
