package unnamed;

/**
 * Facts about the running application build.
 */
public final class AppHelper {
    private static AppHelper instance;
    private String versionID;

    private AppHelper() {
        versionID = ui.Main.midlet != null ? ui.Main.midlet.getAppProperty("MIDlet-Version") : null;
        if (versionID == null) {
            versionID = "1.0";
        }
    }

    public static synchronized AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * The MIDlet-Version property, or "1.0" when it is not set; stable between runs.
     */
    public String getVersionID() {
        return versionID;
    }
}
