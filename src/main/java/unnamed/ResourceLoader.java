package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads and writes the program's resources: theme files from the jar (or from a file: URL) and
 * user files through the FileStore.
 */
final public class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * The bytes of a resource path, or null when there is none.
	 */
	public final byte[] read(String path) {
		if (path.startsWith("file:")) {
			try {
				return FileStore.getInstance().loadFile("", path);
			} catch (IOException e) {
				return null;
			}
		}
		InputStream in = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static byte[] readFile(String folder, String name) throws IOException {
		return FileStore.getInstance().loadFile(folder, name);
	}

	/**
	 * Folders and files of a directory URL, or null when the file system cannot be used.
	 */
	public static Vector[] readVectors(String path) {
		try {
			return FileStore.getInstance().listFiles(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Never overwrites an existing file.
	 */
	public static void writeFile(String folder, String name, byte[] data) throws IOException {
		FileStore.getInstance().saveFile(folder, name, data);
	}
}
