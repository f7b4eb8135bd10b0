package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The photo gallery: the image files of FileStore.getImageFolder(), shown one at a time in a
 * PhotoItem on the account's ImageCache screen. Images are loaded in the background: QueueWorker
 * waits on lock and starts an ImageLoadTask for the current entry.
 */
final class TaskQueue {
    /**
     * Monitor of the worker; producers set hasWork and notify it.
     */
    static Object lock;
    private static TaskQueue instance;
    boolean hasWork;
    boolean stopped;
    int currentIndex = -1;
    private boolean loading;
    private int loadedIndex = -1;
    private int pending;
    private String folder;
    private Vector files = new Vector();
    private PhotoItem item;
    private ImageCache cache;

    private TaskQueue() {
    }

    static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
            lock = new Object();
            new QueueWorker(instance).start();
        }
        return instance;
    }

    /**
     * The photo screen the gallery is shown on, or null before open.
     */
    ImageCache getActiveCache() {
        return cache;
    }

    /**
     * Lists the image folder and shows its first image on the account's photo screen.
     */
    void open(int accountId) {
        Vector images = new Vector();
        folder = FileStore.getImageFolder();
        try {
            Vector all = FileStore.getInstance().listFiles(folder)[1];
            for (int i = 0; i < all.size(); i++) {
                String name = (String) ((Object[]) all.elementAt(i))[0];
                if (ImageCache.getFormatIndex(name.substring(name.lastIndexOf('.') + 1)) != -1) {
                    images.addElement(all.elementAt(i));
                }
            }
        } catch (IOException e) {
            Logger.logError(this, e, "no file access");
        }
        synchronized (this) {
            files = images;
            currentIndex = -1;
            loadedIndex = -1;
            cache = ImageCache.getInstance(accountId);
            ImageCache.setContext(AccountManager.getInstance().getContext());
            item = new PhotoItem(accountId);
            cache.showGallery(item);
        }
        if (images.size() == 0) {
            item.setItem(ResourceStrings.get(accountId, ResourceStrings.NO_PHOTOS), 0, folder, null, folder, 0, 1, false);
        } else {
            show(0);
        }
        AccountManager.show(accountId, cache, 0);
    }

    /**
     * Moves to the previous (-1) or next (1) image.
     */
    void move(int delta) {
        int index = DateFormatter.clamp(currentIndex + delta, 0, files.size() - 1);
        if (index != currentIndex && files.size() > 0) {
            show(index);
            MainCanvas.getInstance().repaint();
        }
    }

    private void show(int index) {
        synchronized (this) {
            currentIndex = index;
            Object[] entry = (Object[]) files.elementAt(index);
            item.setItem((String) entry[0], Long.parseLong((String) entry[1]), (String) entry[2], null, folder, index, files.size(), true);
        }
        post();
    }

    void post() {
        synchronized (lock) {
            hasWork = true;
            lock.notify();
        }
    }

    /**
     * The current entry is pending while its image is not loaded.
     */
    synchronized void refresh() {
        pending = currentIndex >= 0 && currentIndex != loadedIndex ? 1 : 0;
    }

    synchronized int pendingCount() {
        return pending;
    }

    synchronized boolean isLoading() {
        return loading;
    }

    synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Loads the image of the current entry and hands it to the PhotoItem (error image on failure).
     */
    void loadNext() {
        int index;
        String name;
        synchronized (this) {
            index = currentIndex;
            name = (String) ((Object[]) files.elementAt(index))[0];
        }
        Image img = null;
        try {
            byte[] data = FileStore.getInstance().loadFile(folder, name);
            img = ImageCache.scale(Image.createImage(data, 0, data.length), Metrics.baseSize, StyleManager.screenWidth * 2 / 3);
        } catch (Throwable t) {
            Logger.logError(this, t, "can't load " + name);
        }
        synchronized (this) {
            if (index == currentIndex) {
                Object[] entry = (Object[]) files.elementAt(index);
                item.setItem(name, Long.parseLong((String) entry[1]), (String) entry[2], img, folder, index, files.size(), img != null);
                loadedIndex = index;
            }
        }
        refresh();
        MainCanvas.getInstance().repaint();
    }
}
