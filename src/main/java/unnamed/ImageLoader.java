package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the full-size image of a gallery entry and hands it to the item (null on failure).
 */
final class ImageLoader extends Thread {
    private final PhotoItem item;

    ImageLoader(PhotoItem item) {
        this.item = item;
    }

    public void run() {
        Image img = null;
        try {
            byte[] data = FileStore.getInstance().loadFile(item.getFolder(), item.getTitle());
            img = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
            Logger.logError(this, t, "can't load " + item.getTitle());
        }
        item.setFullImage(img);
    }
}
