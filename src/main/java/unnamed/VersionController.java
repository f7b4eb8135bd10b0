package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Version tracker. */
public final class VersionController implements Persistable {
    /**
     * Created on the first getInstance call; later calls share it.
     */
    private static VersionController instance = null;
    private String version;
    /** Single instance of this class will be created. */
    private VersionController() {}

    public static String versionPrefix = "//v:";
    /** Gets tag string for the current client version. */
    public static String getVersionTag() { return versionPrefix + VersionController.getInstance().version; }
    /** Gets the single instance of this class creating and loading it if necessary. */
    public static VersionController getInstance() {
        if (instance == null) {
            instance = new VersionController();
            // Defaults to the running build's version ID. A value loaded from the record store
            // replaces it, and if loading fails the default is kept.
            instance.version = AppHelper.getInstance().getVersionID();
            try {
                RecordStoreUtil.load(instance);
            } catch (Exception e) {
                Logger.log("Failed to load VersionController", 4);
            }
            Logger.log("Running version: " + instance.version, 6);
        }
        return instance;
    }

    public final void setDefaults() {
        try {
            RecordStoreUtil.save(instance);
        } catch (Exception e) {
            Logger.log("Failed to save VersionController", 4);
        }
    }

    public final String getHeader() { return getStoreName() + versionPrefix + version; }

    public final String getStoreName() { return "VersionController"; }

    /**
     * Reads a single UTF string and must stay in step with write.
     */
    public final void read(DataInputStream stream) throws IOException {
        version = stream.readUTF();
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(version);
    }

    /**
     * Nothing is stored after the version string.
     */
    public final boolean readOldVersion(DataInputStream stream) { return false; }

}
