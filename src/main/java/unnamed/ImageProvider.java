package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The emoticons of one account: text codes with their images, read from the theme file
 * "emoticons.txt" (lines "code=image.png"). Rich text shows the images inline and the picker popup
 * offers them with their codes as captions.
 */
final public class ImageProvider {
	private static final String[] DEFAULT_CODES = {":)", ":(", ";)", ":D", ":P", ":O", ":*", ":|"};
	private static final String[] DEFAULT_FILES = {"smile.png", "sad.png", "wink.png", "grin.png", "tongue.png", "surprise.png", "kiss.png", "neutral.png"};
	private static Hashtable instances = new Hashtable();
	private static Image[] linkIcons = new Image[2];
	private final int accountId;
	private String[] codes;
	private String[] names;
	private Hashtable images = new Hashtable();

	public static ImageProvider forAccount(int accountId) {
		Integer key = new Integer(accountId);
		ImageProvider provider = (ImageProvider) instances.get(key);
		if (provider == null) {
			provider = new ImageProvider(accountId);
			instances.put(key, provider);
		}
		return provider;
	}

	private ImageProvider(int accountId) {
		this.accountId = accountId;
		Vector keys = new Vector();
		Vector values = new Vector();
		readTable(accountId, "emoticons.txt", keys, values);
		if (keys.size() == 0) {
			codes = DEFAULT_CODES;
			names = DEFAULT_FILES;
		} else {
			codes = new String[keys.size()];
			names = new String[keys.size()];
			keys.copyInto(codes);
			values.copyInto(names);
		}
	}

	/**
	 * Reads "key=value" lines of a theme text file of the account into the two vectors.
	 */
	static void readTable(int accountId, String file, Vector keys, Vector values) {
		byte[] data = ResourceLoader.getInstance().read(Settings.getThemePath(accountId).replace('\\', '/') + file);
		if (data == null) {
			return;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			text = new String(data);
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			int eq = line.lastIndexOf('=');
			if (eq > 0 && eq < line.length() - 1) {
				keys.addElement(line.substring(0, eq).trim());
				values.addElement(line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	/**
	 * Image names in display order.
	 */
	public final String[] getNames() {
		return names;
	}

	/**
	 * The text codes, in the order of getNames.
	 */
	public final String[] getLabels() {
		return codes;
	}

	public final Image getImage(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			image = StyleManager.loadImage(accountId, name);
			if (image != null) {
				images.put(name, image);
			}
		}
		return image;
	}

	/**
	 * The image of the code text[start, end), or null.
	 */
	public final Image getImage(String text, int start, int end) {
		String code = text.substring(start, end);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return getImage(names[i]);
			}
		}
		return null;
	}

	/**
	 * Length of the longest code starting at pos, 0 when none does.
	 */
	public final int match(String text, int pos) {
		int best = 0;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].length() > best && text.startsWith(codes[i], pos)) {
				best = codes[i].length();
			}
		}
		return best;
	}

	/**
	 * The theme's link icon ("link.png", "link_focused.png"), or a drawn arrow when it is missing.
	 */
	public static Image getLinkIcon(boolean focused) {
		int i = focused ? 1 : 0;
		if (linkIcons[i] == null) {
			linkIcons[i] = StyleManager.loadImage(focused ? "link_focused.png" : "link.png");
		}
		if (linkIcons[i] == null) {
			int size = StyleManager.linkFont.getHeight() - 2;
			Image image = Image.createImage(size, size);
			Graphics g = image.getGraphics();
			g.setColor(focused ? StyleManager.focusColors[1] : 0xFFFFFF);
			g.fillRect(0, 0, size, size);
			g.setColor(focused ? 0xFFFFFF : StyleManager.checkColor);
			g.drawRect(0, 0, size - 1, size - 1);
			g.drawLine(3, size - 4, size - 4, 3);
			g.drawLine(size / 2, 3, size - 4, 3);
			g.drawLine(size - 4, 3, size - 4, size / 2);
			linkIcons[i] = image;
		}
		return linkIcons[i];
	}
}
