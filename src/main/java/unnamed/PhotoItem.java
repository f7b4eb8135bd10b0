/*
 * Shows one gallery photo. The picture is drawn turned 90°, with a thumbnail, title, counter, size
 * and name labels, and left/right arrows. setItem binds an entry and resets the state for that
 * entry. paintWithOffset lays out the picture, arrows and labels from the canvas width and
 * StyleManager metrics. For local items, handleClick shows the full image through this position's
 * ImageCache. If the full image isn't loaded yet, it opens a wait screen and starts an
 * ImageLoader. When setFullImage gets an image while a load is pending and a ProgressScreen is
 * current, it closes that screen and clicks again. The two colour fields are static, so every
 * instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image entry UI for gallery implementations.
 */
public final class PhotoItem extends UiComponent implements Clickable {

    /**
     * Static: shared by every PhotoItem and never changed after class load.
     */
    private static int backgroundColor;
    private static int textColor;

    static {
        backgroundColor = 0xffffff;
        // Overwritten by each constructor and by updatePosition, so the last call sets the text
        // colour for all items.
        textColor = 0xffffff;
    }

    /**
     * What gets drawn: the loading or error placeholder, or a rotated copy of the bound image.
     */
    private Image image = null;
    private Image fullImage = null;
    private Image thumbnail;
    private Image loadingImage;
    private Image errorImage;
    /**
     * folder + title of the bound entry; fullImage is kept only while this key stays the same.
     */
    private String lastKey;
    private Label titleLabel;
    private Label counterLabel;
    private Label sizeLabel;
    private Label nameLabel;
    private String folder;
    private boolean localOnly = false;
    private int index = 0;
    private int canvasWidth = 0;
    /**
     * True from a click that starts a load until setFullImage handles the result or setItem
     * rebinds the item.
     */
    private boolean pendingLoad;
    private boolean hasPrevious;
    private boolean hasNext;
    /**
     * Index passed to StyleManager, ResourceStrings and ImageCache.
     */
    private int position;


    public PhotoItem(int position) {
        this.position = position;
        this.titleLabel = new Label();
        this.titleLabel.setWrap(true);
        this.titleLabel.setFont(StyleManager.fontMedium);
        this.titleLabel.setColor(0);

        this.loadingImage = StyleManager.loadImage("loading.png", true);
        this.errorImage = StyleManager.loadImage("imageNA.png", true);
        // The loading placeholder is shown until setItem supplies content.
        this.image = loadingImage;

        this.counterLabel = new Label();
        this.counterLabel.setWrap(true);
        this.counterLabel.setFont(StyleManager.fontSmallBold);
        this.counterLabel.setColor(0);
        this.counterLabel.setText("");

        this.sizeLabel = new Label();
        this.sizeLabel.setWrap(true);
        this.sizeLabel.setFont(StyleManager.fontSmallBold);
        this.sizeLabel.setColor(0);
        this.sizeLabel.setText("");
        this.sizeLabel.setAlignRight(true);

        this.nameLabel = new Label();
        this.nameLabel.setWrap(true);
        this.nameLabel.setFont(StyleManager.fontSmallBold);
        this.nameLabel.setColor(0);
        this.nameLabel.setText("");


        // Taken once; centring and the bottom line use this value, not the component width.
        this.canvasWidth = MainCanvas.getInstance().getWidth();

        // Updates the static colour, which affects every instance.
        textColor = StyleManager.getColor(position, 3);

    }

    public final boolean handleClick() {

        // A click on a non-local item is consumed and does nothing.
        if (!localOnly) {
            return true;
        }

        // While the placeholder is up the click is also consumed, so a load can't be started
        // twice.
        if (image == loadingImage) {
            return true;
        }


        // With a full image, the active cache is cleared and this position's cache is shown. The
        // cache then receives a copy rotated by 90° under key 1 before the screen is rebuilt;
        // fullImage stays as loaded, so each click shows it turned the same way.
        if (fullImage != null) {

            ImageCache localCache = ImageCache.forPosition(position);

            ImageCache.clear(TaskQueue.getInstance().getActiveCache());
            AccountManager.getInstance().setScreen(localCache);

            Image rotated = Image.createImage(fullImage, 0, 0, fullImage.getWidth(), fullImage.getHeight(), Sprite.TRANS_ROT90);

            localCache.putImage(rotated, 1);
            // Reinit screen with fullimage map
            AccountManager.getInstance().refresh();

        } else {
            ActionTarget.showWaitScreen(
                    position,
                    ResourceStrings.get(position, ResourceStrings.LOADING_ALERT_TEXT),
                    0,
                    new SoftKeyBar(null, new Command(ResourceStrings.get(position, ResourceStrings.LOADING_ALERT_COMMAND), new ActionTarget(position, 99))),
                    false
            );

            AccountManager.getInstance().refresh();

            // Set before the loader starts, so a result that arrives quickly still finds the flag
            // and triggers the follow-up click.
            pendingLoad = true;
            new ImageLoader(this).start();
        }

        return true;
    }


    /**
     * Associate the item with the content it is supposed to show on screen.
     *
     * @param title   Label
     * @param size    Label
     * @param name    Label
     * @param image   Image
     * @param folder  Folder path
     * @param index   Image index
     * @param count   All items count
     * @param isLocal Is local?
     */
    public final void setItem(String title, long size, String name, Image image, String folder, int index, int count, boolean isLocal) {

        this.index = index;

        // Rebinding the same folder + title keeps fullImage, so opening that photo again needs no
        // reload.
        String newKey = folder + title;

        if (!newKey.equals(lastKey)) {
            lastKey = newKey;
            fullImage = null;
        }

        // Example: with count 5, index 0 shows only the next arrow and index 4 only the previous
        // arrow.
        hasNext = true;
        hasPrevious = true;
        if (index == 0) {
            hasPrevious = false;
        }

        if (index == (count - 1)) {
            hasNext = false;
        }

        // Also handles count 0: index 0 is not count − 1 = −1, so hasNext would otherwise stay
        // true.
        if (count < 2) {
            hasNext = false;
            hasPrevious = false;
        }


        localOnly = isLocal;

        // Rebinding cancels the automatic click of a load that is still running.
        pendingLoad = false;

        titleLabel.setText(title);
        titleLabel.layoutChildren();

        // The counter is 1-based: index 2 of 10 shows "(3/10)".
        counterLabel.setText("(" + (index + 1) + "/" + count + ")");

        this.folder = folder;

        if (image != null) {
            this.image = image;
            // Rotated copy of the image
            this.image = Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_ROT90);
            // The thumbnail is built from the rotated copy, so it is turned like the main picture.
            this.thumbnail = ImageCache.createThumbnail(this.image);
        } else {
            // Without an image, a remote entry shows the error placeholder. A local entry shows
            // the loading placeholder and drops fullImage so that a click loads it.
            if (!isLocal) {
                this.image = errorImage;
                this.thumbnail = ImageCache.createThumbnail(this.image);
            } else {
                this.image = loadingImage;
                fullImage = null;
            }
        }

        // Integer division truncates: 1536 shows "1 KB", while exactly 1024 still shows "1024 B".
        if (size > 1024) {
            sizeLabel.setText((int) (size / 1024) + " KB");
        } else {
            sizeLabel.setText(size + " B");
        }


        nameLabel.setText(name);

    }


    public final void setFullImage(Image image) {

        // Stored even when null or not requested; a later click uses whatever is here.
        fullImage = image;

        if (image != null && pendingLoad) {

            // Acts only while a ProgressScreen is current; otherwise the image just waits for the
            // next click.
            if (AccountManager.getInstance().getCurrentScreen() instanceof ProgressScreen) {

                AccountManager.getInstance().closeScreen(position);

                // Cleared before handleClick, so a repeated setFullImage won't close screens or
                // click again.
                pendingLoad = false;
                this.handleClick();
            }
        }
    }

    public final void paint(Graphics g) {
        paintWithOffset(g, 0);
    }


    public final void paintWithOffset(Graphics g, int layer) {

        // The title shows only while the item is hidden and the label has text.
        titleLabel.setVisible(isLabelVisible(titleLabel));

        // Layer 1 is the overlay layer. It draws only the title label, and only while the item is
        // hidden and the label animates.
        if (layer == 1) {
            // Only the title label is drawn on this layer.
            if (isLabelVisible(titleLabel)) {
                g.setColor(textColor);
                titleLabel.paintBackground(g);
                titleLabel.paintWithOffset(g, layer);
            }
        } else {

            // Draws the background itself
            g.setColor(backgroundColor);
            g.fillRect(posX, posY, width, getContentHeight());

            // Content starts one alternate row down; if there is an image, yPos later moves below
            // it.
            int yPos = StyleManager.rowHeightAlt;
            int inYPos = 0;

            if (image != null) {
                inYPos = yPos + Metrics.baseSize / 2;

                // The image is drawn with HCENTER, so this is the centre of canvasWidth. A canvasWidth of
                // 240 and a 100 px image give 70 + 50 = 120.
                int xPos = (((canvasWidth - image.getWidth()) / 2) + (image.getWidth() / 2));


                g.drawImage(image, posX + xPos, posY + inYPos, Graphics.HCENTER | Graphics.VCENTER);
                if (image != loadingImage && thumbnail != null) {
                    g.drawImage(thumbnail, posX + xPos, posY + inYPos + 3 * Metrics.baseSize / 4 + 4, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Frame around the image
                if (isHidden()) {
                    g.setColor(StyleManager.getColor(position, 2));
                    g.drawRect(posX + xPos - 3 - (image.getWidth() + 1) / 2, posY + inYPos - 3 - (image.getHeight() + 1) / 2,
                                        image.getWidth() + 6, image.getHeight() + 6);
                }

                // Arrows
                int offset = 10;

                // The arrows sit 10 px outside the image edges. With xPos 120 and a 100 px image,
                // the anchors are 60 and 180, and the tips reach 50 and 190.
                int xPosHelp1 = (xPos - (offset + image.getWidth() / 2));
                int xPosHelp2 = (xPos + image.getWidth() / 2) + offset;

                int yPosHelp = (inYPos + (StyleManager.labelSize[0] + Metrics.baseSize / 2));
                int arrowHeight = 5;
                int arrowWidth = 2 * arrowHeight;
                // Each arrow is 10 px tall (2 × arrowHeight), and its point is at mid-height.
                int arrowTop = yPosHelp - Metrics.baseSize / 2;


                if (hasPrevious) {

                    g.setColor(0x1);
                    g.fillTriangle(
                            posX + xPosHelp1, posY + arrowTop,
                            posX + xPosHelp1, posY + arrowTop + 2 * arrowHeight,
                            posX + xPosHelp1 - arrowWidth, posY + arrowTop + arrowHeight);
                }
                if (hasNext) {
                    g.setColor(0x1);
                    g.fillTriangle(
                            posX + xPosHelp2, posY + arrowTop,
                            posX + xPosHelp2, posY + arrowTop + 2 * arrowHeight,
                            posX + xPosHelp2 + arrowWidth, posY + arrowTop + arrowHeight);
                }

                // The title text starts a quarter baseSize below the arrow row.
                yPos = yPosHelp + Metrics.baseSize / 4;
            }

            // The title may use the width minus two icon widths; longer text is narrowed to that.
            int labelMaxWidth = width - 2 * StyleManager.iconSize[0];

            g.setColor(textColor);

            titleLabel.layoutChildren();

            if (titleLabel.getTextWidth() > labelMaxWidth) {
                titleLabel.setWidth(labelMaxWidth);
            }

            // Centred on canvasWidth: a canvas of 240 and text 100 px wide put the label at x 70.
            titleLabel.setPosition(posX + (canvasWidth - titleLabel.getTextWidth()) / 2, posY + yPos + StyleManager.labelSize[0]);
            titleLabel.paint(g);

            // Row below the title
            inYPos = yPos + titleLabel.getTextHeight() + StyleManager.labelSize[0];

            g.setColor(textColor);

            counterLabel.layoutChildren();
            counterLabel.setWidth(counterLabel.getTextWidth() + StyleManager.iconSize[0]);
            // The counter goes at the top row of the item, one label size down, not below the
            // title.
            counterLabel.setPosition(posX + StyleManager.iconSize[0], posY + StyleManager.labelSize[0]);
            counterLabel.paint(g);

            sizeLabel.layoutChildren();
            sizeLabel.setWidth(sizeLabel.getTextWidth());
            // The size label ends one icon width before the right canvas edge.
            sizeLabel.setPosition(posX + canvasWidth - StyleManager.iconSize[0] - sizeLabel.getTextWidth(), posY + inYPos);
            sizeLabel.paint(g);

            nameLabel.layoutChildren();
            nameLabel.setWidth(nameLabel.getTextWidth() + StyleManager.iconSize[0]);
            nameLabel.setPosition(posX + StyleManager.iconSize[0], posY + inYPos);
            nameLabel.paint(g);

            g.setColor(StyleManager.getColor(position, 2));
            // Draws a 2 px separator across the bottom of the item.
            g.fillRect(posX, posY + getContentHeight() - 2, canvasWidth, 2);

        }

        // While the item is hidden and the title has text, another repaint is booked after
        // Label.REPAINT_DELAY, so the title keeps animating.
        if (hidden && titleLabel.hasContent()) {
            MainCanvas.getInstance().scheduleRepaintAfter(Label.REPAINT_DELAY, this);
        }

    }

    /**
     * Two label sizes, one icon height, 1.5 baseSize when there is an image, and the title and
     * name heights, each at least rowHeightAlt.
     */
    private int getContentHeight() {
        return 2 * StyleManager.labelSize[0] +
               1 * StyleManager.iconSize[0] + ((image != null) ? 3 * Metrics.baseSize / 2 : 0) +
               Math.max(titleLabel.getTextHeight(), StyleManager.rowHeightAlt) +
               Math.max(nameLabel.getTextHeight(), StyleManager.rowHeightAlt);
    }

    public final int getHeight() {
        return getContentHeight();
    }


    public final void setWidth(int width) {
        super.setWidth(width);
        // Reserves room for the icon size, gap, offset and padding; paint may narrow the title
        // further.
        int labelWidth = width - (StyleManager.iconSize[0] + StyleManager.iconGap[0] + StyleManager.iconOffset[0] + StyleManager.iconPadding[0]);
        titleLabel.setWidth(labelWidth);
    }

    private boolean isLabelVisible(Label label) {
        return (hidden && label.hasContent());
    }

    /**
     * Gets the title.
     *
     * @return Title
     */
    public final String getTitle() {
        return titleLabel.getText();
    }


    /**
     * True only for a real picture, not for either placeholder.
     */
    public final boolean hasImage() {
        if (image != null && image != errorImage && image != loadingImage) {
            return true;
        } else {
            return false;
        }
    }

    public final String getFolder() {
        return folder;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Also rewrites the static text colour, which affects every instance.
     */
    public final void updatePosition(int position) {
        this.position = position;
        textColor = StyleManager.getColor(position, 3);
    }
}
