package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object RecordStoreUtil can save and load. The record holds getHeader() ("name//v:version")
 * followed by the data of write; getStoreName() names the record store (null for objects that are
 * only written inside another one).
 */
public interface Persistable
{
    String getStoreName();

    String getHeader();

    /** Called when nothing usable was stored. */
    void setDefaults();

    /** Reads data written by another version; false means it could not, so defaults are used. */
    boolean readOldVersion(DataInputStream dis) throws IOException;

    void read(DataInputStream dis) throws IOException;

    void write(DataOutputStream dos) throws IOException;
}
