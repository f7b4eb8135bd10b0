/*
 * Wraps the File Connection API for saving, loading and listing files, and for finding where
 * images are stored. A FileStore can only be built when the device reports that API, and each
 * construction becomes the shared instance that getInstance returns. saveFile and loadFile are
 * synchronized on that instance, always close their connections, and report any failure to the
 * caller as an IOException. listFiles returns two Vectors, folders first and then files, and keeps
 * whatever rows it gathered before an error. getImageFolder works out the image folder once and
 * keeps it in a static field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore {

    /**
     * Singleton Object.
     */
    private static FileStore instance;

    /**
     * Image Storage folder.
     */
    private static String imageFolder = null;
    /**
     * Default Top Level Path for Image storage.
     */
    public static String defaultPath = "NO_PATH";


    /**
     * Constructor.
     *
     * @throws IOException if the File Connection API is not available
     */
    public FileStore() throws IOException {
        // Devices that support the File Connection API set this property; without it construction
        // fails and the shared instance is left unchanged.
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            throw (new IOException("File Connection API is not available"));
        } else {
            // A direct new FileStore() also replaces the instance that getInstance hands out.
            instance = this;
        }
    }

    /**
     * Saves file.
     *
     * @param folderPath Folder
     * @param fileName   File name
     * @param content    Content
     * @throws IOException Exception
     */
    public final synchronized void saveFile(String folderPath, String fileName, byte[] content) throws IOException {
        // Never overwrites: an existing file is reported as FILE_ALREADY_EXISTS. Every failure is
        // logged and reaches the caller as IOException, with the message stored in exception.
        OutputStream os = null;
        FileConnection fc = null;
        // Holds the message of the first failure; if it is non-null after cleanup, the method
        // throws.
        String exception = null;

        try {
            // The path is plain folderPath + fileName, so folderPath needs its trailing '/'. The
            // connection is opened READ_WRITE because the method both checks for the file and
            // creates it.
            fc = (FileConnection) Connector.open(folderPath + fileName, Connector.READ_WRITE);
            // This throw is caught just below, logged, and thrown again only after both
            // connections are closed.
            if (fc.exists()) {
                exception = "FILE_ALREADY_EXISTS";
                throw new IOException(exception);
            }

            // The file is created before openOutputStream, because an output stream can only be
            // opened on a file that exists.
            fc.create();
            os = fc.openOutputStream();

            if (!fc.canWrite()) {
                exception = "Can't write to output file";
                throw new IOException(exception);
            }
            os.write(content);
            // The cleanup below closes os again whatever happens, so a failure at any point after
            // openOutputStream still releases the stream.
            os.close();
        }
        catch (Throwable t) {
            Logger.logError(this, t, "Error occured while trying to save file + [" + folderPath + fileName + "]");
            // Keeps a specific message already set inside the try instead of replacing it with the
            // generic Throwable text.
            if (exception == null) {
                exception = t.toString();
            }
        }

        if (os != null) {
            try {
                os.close();
            }
            catch (IOException e) {
                Logger.logError(this, e, "Can't close output stream?");
            }
        }
        if (fc != null) {
            try {
                fc.close();
            }
            catch (IOException e) {
                Logger.logError(this, e, "Can't close saved file?");
            }
        }

        // A fresh exception carries only the message; the original Throwable reaches nothing but
        // the log.
        if (exception != null) {
            throw new IOException(exception);
        }

    }

    /**
     * Loads file from device.
     *
     * @param folderPath Folder path
     * @param fileName   File name
     * @return file content
     * @throws IOException if the file can't be read
     */
    public final synchronized byte[] loadFile(String folderPath, String fileName) throws IOException {
        // Stays null on every failure before allocation, and that null is the one failure signal
        // checked at the end.
        byte[] content = null;
        DataInputStream dataInputStream = null;
        FileConnection fc = null;
        String filePath = folderPath + fileName;

        try {
            fc = (FileConnection) Connector.open(filePath, Connector.READ);
            if (!fc.exists()) {
                throw new IOException("Can't open file");
            }
            dataInputStream = new DataInputStream(fc.openInputStream());

            // fileSize() returns a long and is turned into an int through a string; a size above
            // Integer.MAX_VALUE throws NumberFormatException, which is caught and logged below.
            int fileSize = Integer.valueOf(String.valueOf(fc.fileSize())).intValue();
            Runtime.getRuntime().gc();
            content = new byte[fileSize];
            dataInputStream.readFully(content);
        }
        catch (Throwable t) {
            Logger.logError(this, t, "Error occured while trying to open file + [" + filePath + "]");
        }

        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            }
            catch (IOException ignore) {
                Logger.logError(this, ignore, "Can't close input stream?");
            }
        }

        if (fc != null) {
            try {
                fc.close();
            }
            catch (IOException ignore) {
                Logger.logError(this, ignore, "Can't close file?");
            }
        }

        // A missing file, an open error and a failed allocation all end here with the same
        // message; the cause is only logged.
        if (content == null) {
            throw new IOException("Can't open file");
        }

        return content;
    }

    /**
     * Creates or returns instance of this singleton.
     *
     * @return Instance
     * @throws IOException
     */
    public static FileStore getInstance() throws IOException {
        // Not synchronized. While the API is missing, each call tries to build the instance again
        // and throws once more.
        if (instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

    /**
     * Get the file listing of a folder.
     * First element is Vecter with folder list, second one is file list.
     *
     * @param folderPath Folder path
     * @return folder listing
     */
    public final Vector[] listFiles(String folderPath) {

        // Both Vectors exist from the start, so callers always get two non-null lists, even when
        // the listing fails.
        Vector[] elements = new Vector[2];
        elements[0] = new Vector();
        elements[1] = new Vector();

        FileConnection fc = null;

        try {

            Enumeration e2;

            // This pseudo-root lists the file-system roots from FileSystemRegistry, and fc stays
            // null.
            if (folderPath.equals("file://localhost/")) {
                e2 = FileSystemRegistry.listRoots();
            }
            else {
                fc = (FileConnection) Connector.open(folderPath, Connector.READ);

                //returns enum of file & folders
                e2 = fc.list();
            }

            while (e2.hasMoreElements()) {
                String fileName = (String) e2.nextElement();
                // the folder's, or the previous entry's, connection is done with
                if (fc != null) {
                    fc.close();
                }
                try {
                    // Each entry gets its own connection to folderPath + name; an entry that can't
                    // be opened is skipped.
                    fc = (FileConnection) Connector.open(folderPath + fileName);
                }
                catch (Exception e1) {
                    continue;
                }

                long lModified = fc.lastModified();
                String sModified = DateFormatter.format(lModified, 1);

                int elementType = -1; //elementType: 0: Folder, 1: File

                //figure out if it is a file or folder
                if (fileName.charAt(fileName.length() - 1) == '/') {

                    // FileConnection.list marks directories with a trailing '/'.
                    elementType = 0;

                    int childCount = 0;

                    Enumeration e3 = fc.list();
                    while (e3.hasMoreElements()) {
                        childCount++;
                        e3.nextElement();
                    }
                    if (elements[elementType] == null) {
                        elements[elementType] = new Vector();
                    }
                    // A folder row is {name, number of children as text, formatted date}; for
                    // example, a folder holding 3 entries gives "3".
                    elements[elementType].addElement(new Object[]{fileName, String.valueOf(childCount), sModified});
                }
                else {
                    elementType = 1;

                    // A file row is {name, size in bytes as text, formatted date}.
                    elements[elementType].addElement(new Object[]{fileName, String.valueOf(fc.fileSize()), sModified});
                    fc.availableSize();
                }

            }
        }
        catch (Throwable t) {
            // Any error ends the loop, but the rows already added are still returned.
            Logger.logError(this, t, "Error occured while getting file list for + [" + folderPath + "]");
        }

        // Closes the connection still open, which is either the last entry's or, for an empty
        // folder, the folder's own.
        if (fc != null) {
            try {
                fc.close();
            }
            catch (IOException e) {
                Logger.logError(this, e, "Can't close folder?");
            }
        }

        return elements;
    }

    /**
     * Returns image folder.
     *
     * @return Image folder
     */
    public static final String getImageFolder() {

        // Resolved on the first call only; later calls return the cached value, even when it is
        // the fallback.
        if (imageFolder == null) {
            imageFolder = Settings.getInstance().getString("savedImageLocation", defaultPath);
            // Settings falls back to defaultPath, so equality here means the user set no folder.
            if (defaultPath.equals(imageFolder)) {
                Logger.log("User didn't enter any forced image folder, trying the system default folder.", 5);
                Logger.log("trying the device provided value", 5);

                imageFolder = System.getProperty("fileconn.dir.photos");
                Logger.log("system property1: [" + imageFolder + "]", 5);

                // The second property name is tried only when the first one is absent.
                if (imageFolder == null) {
                    imageFolder = System.getProperty("filconn.dir.photos");
                    Logger.log("system property2: [" + imageFolder + "]", 5);
                }

                // When no property gives a folder, defaultPath is cached and returned.
                if (imageFolder == null) {
                    imageFolder = defaultPath;
                    Logger.log("no path found at all!", 5);
                }
            }
            else {
                Logger.log("User entered the following forced image folder: [" + imageFolder + "]", 5);
            }
        }
        return imageFolder;
    }
}
