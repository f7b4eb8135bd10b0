/*
 * Exercises FileStore on the emulator's JSR-75 file system inside a scratch PhotoFolder. The
 * folder's url is what the store reports as its image folder, and its dir lets the test create
 * files directly with java.io. The class setup starts the emulator, which installs the FileSystem
 * implementation, and creates the folder; the class teardown deletes it. Failures come back as
 * IOExceptions whose messages the tests compare.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FileStore over the emulator's JSR-75 file system. */
public class FileStoreTest {
    private static PhotoFolder folder;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        folder = new PhotoFolder();
    }

    @AfterClass
    public static void clean() {
        folder.delete();
    }

    /**
     * Returns the message of the IOException the body throws. If the body completes, fail()
     * throws, so the final return is never reached. Other exceptions pass through and fail the
     * test.
     */
    private static String failure(Emulator.Body body) throws Exception {
        try {
            body.run();
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("no IOException");
        return null;
    }

    @Test
    public void saveNeverOverwritesAndLoadReadsWhatWasSaved() throws Exception {
        FileStore fs = FileStore.getInstance();
        assertEquals(folder.url, FileStore.getImageFolder());
        fs.saveFile(folder.url, "a.bin", new byte[] {1, 2, 3});
        // A second save under the same name is refused rather than overwriting, and the following
        // load still returns the first bytes.
        assertEquals("FILE_ALREADY_EXISTS", failure(() -> fs.saveFile(folder.url, "a.bin", new byte[] {9})));
        assertArrayEquals(new byte[] {1, 2, 3}, fs.loadFile(folder.url, "a.bin"));
        // A missing file and a missing folder both give the same message on load. Saving into a
        // missing folder gives a message that includes the exception type.
        assertEquals("Can't open file", failure(() -> fs.loadFile(folder.url, "missing.bin")));
        assertEquals("Can't open file", failure(() -> fs.loadFile(folder.url + "nofolder/", "a.bin")));
        assertTrue(failure(() -> fs.saveFile(folder.url + "nofolder/", "a.bin", new byte[] {1})).contains("IOException"));
    }

    @Test
    public void listingGivesFoldersWithTheirCountAndFilesWithTheirSizeAndDate() throws Exception {
        File sub = new File(folder.dir, "album");
        sub.mkdir();
        new File(sub, "1.png").createNewFile();
        new File(sub, "2.png").createNewFile();
        File f = new File(folder.dir, "five.txt");
        java.nio.file.Files.write(f.toPath(), "12345".getBytes());
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 4, 5, 6, 0);
        f.setLastModified(c.getTimeInMillis());
        // Element 0 holds the folders as arrays of name (with a trailing slash) and entry count as
        // a string. Element 1 holds the files as name, size in bytes and a "dd.MM.yyyy HH:mm"
        // time.
        Vector[] list = FileStore.getInstance().listFiles(folder.url);
        assertEquals(1, list[0].size());
        assertArrayEquals(new Object[] {"album/", "2"}, java.util.Arrays.copyOf((Object[]) list[0].elementAt(0), 2));
        Object[] five = (Object[]) list[1].stream().filter(entry -> "five.txt".equals(((Object[]) entry)[0])).findFirst().get();
        assertArrayEquals(new Object[] {"five.txt", "5", "04.03.2021 05:06"}, five);
        // A folder that does not exist lists as two empty vectors instead of throwing.
        Vector[] none = FileStore.getInstance().listFiles(folder.url + "nofolder/");
        assertEquals(0, none[0].size() + none[1].size());
        // The root url lists the file system roots as folders; the emulator's roots include c/.
        Vector<?> roots = FileStore.getInstance().listFiles("file://localhost/")[0];
        assertTrue("root c/ listed", roots.stream().anyMatch(r -> "c/".equals(((Object[]) r)[0])));
    }
}
