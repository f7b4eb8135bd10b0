/*
 * Keeps one instance per account id in a static table. Each instance reads the avatar name-to-file
 * pairs once, when it is built, and loads each image only when it is first asked for. Only images
 * that load are cached.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The avatar images of one account, named in the theme file "avatars.txt" (lines "name=image.png").
 */
final public class AccountInfo {
	private static Hashtable instances = new Hashtable();
	private final int accountId;
	private final Hashtable files = new Hashtable();
	private final Hashtable avatars = new Hashtable();

	public static AccountInfo forAccount(int accountId) {
		Integer key = new Integer(accountId);
		AccountInfo info = (AccountInfo) instances.get(key);
		if (info == null) {
			info = new AccountInfo(accountId);
			instances.put(key, info);
		}
		return info;
	}

	private AccountInfo(int accountId) {
		this.accountId = accountId;
		Vector names = new Vector();
		Vector values = new Vector();
		ImageProvider.readTable(accountId, "avatars.txt", names, values);
		for (int i = 0; i < names.size(); i++) {
			files.put(names.elementAt(i), values.elementAt(i));
		}
	}

	public final boolean hasAvatars() {
		return !files.isEmpty();
	}

	/**
	 * The avatar of that name, or null.
	 */
	public final Image getAvatar(String name) {
		Image image = (Image) avatars.get(name);
		String file;
		// A name missing from the table gives null. A failed load is not cached, so the next call
		// tries it again.
		if (image == null && (file = (String) files.get(name)) != null) {
			image = StyleManager.loadImage(accountId, file);
			if (image != null) {
				avatars.put(name, image);
			}
		}
		return image;
	}
}
