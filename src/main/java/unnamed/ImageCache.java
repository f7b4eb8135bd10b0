/*
 * Keeps one photo screen per account, created on first request and remembered as the current one
 * so that CameraManager and TaskQueue can reach it. The screen is in one of three states: live
 * camera preview (no image and no gallery item), gallery browsing (a PhotoItem in the body), or a
 * shown image from either source. hasImage, source and galleryItem together decide the soft keys,
 * what the select key does and what back does. Images arrive either as bytes (setImageData) or
 * already decoded (putImage), and they are scaled to the preview area. That area ends two
 * small-font lines above the soft key bar, where paint writes the caption and the status.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Per-account photo screen: the camera preview and its snapshot (driven by CameraManager), the
 * photo gallery (TaskQueue, one PhotoItem) and a full image. Image sources: 1 gallery, 3 camera.
 * Also holds the image format and thumbnail helpers.
 */
public final class ImageCache extends Screen implements Callback {
    private static final String[] FORMATS = {"png", "jpg", "jpeg", "gif", "bmp"};
    /**
     * One slot per community account, filled on demand by getInstance.
     */
    private static ImageCache[] caches;
    /**
     * The last screen returned by getInstance(accountId); the no-argument getInstance returns
     * this, and it is null until the first call.
     */
    private static ImageCache current;
    private static Screen context;
    /**
     * Base file name for save; numbers are inserted before its extension when the file exists.
     */
    private static String pendingName = "Captured.png";

    private final TitleBar title;
    private Player player;
    private VideoControl videoControl;
    private PhotoItem galleryItem;
    private Image image;
    private byte[] imageData;
    /**
     * 3 marks a camera snapshot, which can be saved; other sources (1 gallery) only show the
     * image.
     */
    private int source;
    private String status = "";
    private String caption;
    private String encoding = "png";
    private boolean hasImage;
    /**
     * Starts true, so isLoading reports loading until the preview is explicitly unpaused.
     */
    private boolean paused = true;
    private boolean inputEnabled = true;

    private ImageCache(int accountId) {
        super(accountId);
        title = new TitleBar(accountId, ResourceStrings.get(accountId, ResourceStrings.CAMERA_TITLE));
        // The community bar is left out (null child) when showHeader is off.
        headerPanel.setChildren(new UiComponent[]{showHeader ? new CommunityBar() : null, title});
        root.layoutChildren();
        updateKeys();
    }

    /**
     * Synchronized so that concurrent callers can't create two screens for one account.
     */
    public static synchronized ImageCache getInstance(int accountId) {
        if (caches == null) {
            caches = new ImageCache[AccountManager.communityCount];
        }
        if (caches[accountId] == null) {
            caches[accountId] = new ImageCache(accountId);
        }
        current = caches[accountId];
        return current;
    }

    public static ImageCache forPosition(int accountId) {
        return getInstance(accountId);
    }

    public static ImageCache getInstance() {
        return current;
    }

    /**
     * The screen shown again when the user leaves this one.
     */
    public static void setContext(Screen back) {
        context = back;
    }

    /**
     * File name of the next captured image.
     */
    public static void setPendingName(String name) {
        pendingName = name;
    }

    public static void clear(ImageCache cache) {
        if (cache != null) {
            cache.reset();
        }
    }

    /**
     * Index of the image file extension ext in the known formats, -1 if unknown.
     */
    public static int getFormatIndex(String ext) {
        for (int i = 0; i < FORMATS.length; i++) {
            // ext is lower-cased first, so "JPG" matches "jpg" at index 1; ext must not be null.
            if (FORMATS[i].equals(ext.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * At most 16x12: PhotoItem draws it 4 px below the picture's lower part, 6 px above the title.
     */
    public static Image createThumbnail(Image img) {
        return scale(img, 16, 12);
    }

    /**
     * img scaled down (nearest neighbour) to fit into maxW x maxH, aspect ratio kept; a smaller
     * image is returned as it is.
     */
    static Image scale(Image img, int maxW, int maxH) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (w <= maxW && h <= maxH) {
            return img;
        }
        // size[0] and size[1] are the target width and height.
        int[] size = DateFormatter.fitDimensions(maxW, maxH, w, h);
        // One full source row is read into this buffer for each output row.
        int[] row = new int[w];
        int[] out = new int[size[0] * size[1]];
        for (int y = 0; y < size[1]; y++) {
            // Output row y samples source row y*h/size[1]; for a 320x240 source and a 16x12
            // target, row 1 reads source row 20.
            img.getRGB(row, 0, w, 0, y * h / size[1], w, 1);
            for (int x = 0; x < size[0]; x++) {
                // Column x reads source column x*w/size[0]; in the same example, column 3 reads
                // source column 60.
                out[y * size[0] + x] = row[x * w / size[0]];
            }
        }
        // Alpha is kept (processAlpha true), so transparent pixels stay transparent.
        return Image.createRGBImage(out, size[0], size[1], true);
    }

    public void setStatus(String text) {
        status = text;
        MainCanvas.getInstance().repaint();
    }

    public void setCaption(String text) {
        caption = text;
    }

    public void setPlayer(Player p) {
        player = p;
        if (p != null) {
            // Entering camera mode drops any gallery item, so the Capture key returns.
            showPanel(null, ResourceStrings.CAMERA_TITLE);
        }
    }

    public Player getPlayer() {
        return player;
    }

    public void setVideoControl(VideoControl vc) {
        videoControl = vc;
    }

    public VideoControl getVideoControl() {
        return videoControl;
    }

    public int getPreviewTop() {
        return contentArea.getPosY();
    }

    public int getPreviewWidth() {
        return StyleManager.screenWidth;
    }

    public int getPreviewHeight() {
        // Two small-font lines are reserved below the preview for the caption and the status line
        // drawn in paint.
        return SoftKeyBar.barTop - getPreviewTop() - 2 * StyleManager.fontSmall.getHeight();
    }

    /**
     * Drops the image and caption: back to the preview (or gallery) state with input enabled.
     */
    public void reset() {
        // The status text and the player are kept, so a save message stays visible after a reset.
        image = null;
        imageData = null;
        caption = null;
        hasImage = false;
        source = 0;
        inputEnabled = true;
        updateKeys();
        MainCanvas.getInstance().repaint();
    }

    public void setHasImage(boolean hasImage) {
        // hasImage can only become true when an image is actually present.
        this.hasImage = hasImage && image != null;
        updateKeys();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        // Disabling leaves the current keys in place; onKey ignores them while disabled.
        if (enabled) {
            updateKeys();
        }
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    /**
     * File extension of the captured image (its encoding, e.g. "png").
     */
    public String getEncoding() {
        return encoding;
    }

    public void setImageData(byte[] data, int source) {
        imageData = data;
        try {
            // A failed decode is logged and the screen falls back to the preview or gallery state.
            putImage(Image.createImage(data, 0, data.length), source);
        } catch (RuntimeException e) {
            Logger.logError(this, e, "can't decode the captured image");
            reset();
        }
    }

    public void putImage(Image img, int source) {
        // Scaled to the preview size; a smaller image is shown at its own size.
        image = scale(img, getPreviewWidth(), getPreviewHeight());
        this.source = source;
        hasImage = true;
        inputEnabled = true;
        updateKeys();
        MainCanvas.getInstance().repaint();
    }

    /**
     * False only while the live camera preview runs (no image shown, not paused).
     */
    public boolean isLoading() {
        return player == null || paused || hasImage;
    }

    /**
     * Shows the gallery entry item (TaskQueue) in the body.
     */
    void showGallery(PhotoItem item) {
        // Cleared before reset so that reset's repaint no longer shows the old status.
        status = "";
        reset();
        showPanel(item, ResourceStrings.PHOTOS_TITLE);
    }

    private void showPanel(PhotoItem item, int titleId) {
        galleryItem = item;
        title.setText(ResourceStrings.get(accountId, titleId));
        // A null item empties the body; that is the camera preview layout.
        contentArea.setChildren(item != null ? new UiComponent[]{item} : new UiComponent[0]);
        if (item != null) {
            item.setWidth(StyleManager.screenWidth);
        }
        root.layoutChildren();
        updateKeys();
    }

    private void updateKeys() {
        Command left = null;
        // Left key: Save for a camera image, Capture in the live preview, and none for the gallery
        // or a gallery image; the right key is always Back.
        if (hasImage && source == 3) {
            left = new Command(ResourceStrings.get(accountId, ResourceStrings.SAVE_LABEL), new CallbackTask("SAVE", this));
        } else if (!hasImage && galleryItem == null) {
            left = new Command(ResourceStrings.get(accountId, ResourceStrings.CAPTURE_LABEL), new CallbackTask("CAPTURE", this));
        }
        // A new SoftKeyBar is made on each state change.
        softKeys = new SoftKeyBar(left, new Command(ResourceStrings.get(accountId, ResourceStrings.BACK), new CallbackTask("BACK", this)));
    }

    /**
     * The payloads match the strings given to the CallbackTasks in updateKeys.
     */
    public void onCallback(Object payload) {
        if ("CAPTURE".equals(payload)) {
            CameraManager.getInstance().takeSnapshot();
        } else if ("SAVE".equals(payload)) {
            save();
        } else if ("BACK".equals(payload)) {
            back();
        }
    }

    public boolean onKey(int key) {
        if (!inputEnabled) {
            // While input is disabled, every key is consumed so nothing else reacts to it.
            return true;
        }
        // Select key: it does the same as the left soft key, and otherwise closes a shown gallery
        // image or opens the gallery item.
        if (key == -5) {
            if (hasImage && source == 3) {
                save();
            } else if (hasImage) {
                back();
            } else if (galleryItem != null) {
                galleryItem.handleClick();
            } else {
                CameraManager.getInstance().takeSnapshot();
            }
            return true;
        }
        if (galleryItem != null && !hasImage && (key == -3 || key == -4)) {
            // In the gallery, -3 steps to the previous photo and -4 to the next one.
            TaskQueue.getInstance().move(key == -3 ? -1 : 1);
            return true;
        }
        return super.onKey(key);
    }

    /**
     * A shown image goes back to the preview or gallery; otherwise the camera is released and the
     * screen set by setContext is shown again.
     */
    private void back() {
        // After a camera image the preview restarts; after a gallery image the gallery shows
        // again.
        if (hasImage && source == 3 && player != null) {
            CameraManager.getInstance().startCapture();
        } else if (hasImage && galleryItem != null) {
            reset();
        } else {
            if (CameraManager.getInstance().isActive()) {
                CameraManager.getInstance().release(false);
                // the camera held the account's alerts back (markShown); they may show again
                AlertManager.getInstance().dismissAlert(accountId);
            }
            // The screen does not return to itself; without a different saved context it closes
            // for the account.
            if (context != null && context != this) {
                AccountManager.show(accountId, context, 0);
            } else {
                AccountManager.getInstance().closeScreen(accountId);
            }
        }
    }

    /**
     * Stores the captured image in the image folder under the pending name, numbered when that
     * file exists.
     */
    private void save() {
        String folder = FileStore.getImageFolder();
        int dot = pendingName.lastIndexOf('.');
        String name = pendingName;
        try {
            // Up to 100 attempts: "Captured.png", then "Captured1.png" to "Captured99.png"; the
            // next clash rethrows the exception.
            for (int i = 1; ; i++) {
                try {
                    FileStore.getInstance().saveFile(folder, name, imageData);
                    break;
                } catch (IOException e) {
                    // Only a name clash is retried; any other IOException goes straight to the
                    // failure status.
                    if (!"FILE_ALREADY_EXISTS".equals(e.getMessage()) || i > 99) {
                        throw e;
                    }
                    // Without a dot the number is appended, so "photo" becomes "photo1".
                    name = dot == -1 ? pendingName + i : pendingName.substring(0, dot) + i + pendingName.substring(dot);
                }
            }
            setStatus(DateFormatter.format(ResourceStrings.get(accountId, ResourceStrings.IMAGE_SAVED), "$", folder + name));
        } catch (IOException e) {
            setStatus(ResourceStrings.get(accountId, ResourceStrings.SAVE_FAILED) + " (" + e.getMessage() + ")");
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        int top = getPreviewTop();
        Font font = StyleManager.fontSmall;
        if (hasImage) {
            g.setColor(StyleManager.getColor(accountId, 0));
            // Clears the whole area down to the soft key bar, so no preview frame shows around a
            // smaller image.
            g.fillRect(0, top, getPreviewWidth(), SoftKeyBar.barTop - top);
            g.drawImage(image, getPreviewWidth() / 2, top + getPreviewHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Caption and status are written only in camera mode or over a shown image, not while
        // browsing the gallery.
        if (galleryItem == null || hasImage) {
            g.setColor(StyleManager.getColor(accountId, 1));
            g.setFont(font);
            int y = SoftKeyBar.barTop - 2 * font.getHeight();
            if (caption != null) {
                g.drawString(caption, getPreviewWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawString(status, getPreviewWidth() / 2, y + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }
}
