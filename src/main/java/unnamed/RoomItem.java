/*
 * Paints one room row: a background filled in colour 3 when the hidden flag is set (colour 2
 * otherwise), the icon centred vertically at the left, and the title above the subtitle to its
 * right. layoutChildren sizes both labels to the width left beside the icon and must run before
 * paint, which positions them; while the flag is set and the title has content, paint asks for
 * another repaint after Label.REPAINT_DELAY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of a chat-room search result: room icon at the left, title and subtitle lines beside it.
 * The focused row (hidden flag) gets the focused colour and a scrolling title.
 */
public final class RoomItem extends UiComponent {
    private final int accountId;
    private final Label title = new Label();
    private final Label subtitle = new Label();
    private Image icon;

    /**
     * @param type row kind; 1 is a room search result
     */
    public RoomItem(int accountId, int type) {
        this.accountId = accountId;
        title.setFont(StyleManager.fontMediumBold);
        title.setColor(StyleManager.getColor(accountId, 1));
        title.setWrap(true);
        subtitle.setFont(StyleManager.fontSmall);
        subtitle.setColor(StyleManager.getColor(accountId, 1));
        setPadding(2, 2, 2, 2);
        focusable = true;
    }

    public void setData(String title, String subtitle) {
        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        title.setVisible(hidden);
    }

    public int getHeight() {
        return paddingTop + title.getHeight() + subtitle.getHeight() + paddingBottom;
    }

    public void layoutChildren() {
        // With padding 2 and a 16-pixel icon, text starts at 20; in a 176-pixel row each label
        // gets 176 - 20 - 2 = 154 pixels.
        int textX = paddingLeft + (icon != null ? icon.getWidth() + paddingLeft : 0);
        title.setWidth(width - textX - paddingRight);
        subtitle.setWidth(width - textX - paddingRight);
        title.layoutChildren();
        subtitle.layoutChildren();
        // Height is taken after the labels have laid out, since wrapping changes the title height.
        height = getHeight();
    }

    public void paint(Graphics g) {
        g.setColor(StyleManager.getColor(accountId, hidden ? 3 : 2));
        g.fillRect(posX, posY, width, height);
        int x = posX + paddingLeft;
        if (icon != null) {
            g.drawImage(icon, x, posY + height / 2, Graphics.LEFT | Graphics.VCENTER);
            x += icon.getWidth() + paddingLeft;
        }
        title.setPosition(x, posY + paddingTop);
        title.paint(g);
        subtitle.setPosition(x, posY + paddingTop + title.getHeight());
        subtitle.paint(g);
        if (hidden && title.hasContent()) {
            MainCanvas.getInstance().scheduleRepaintAfter(Label.REPAINT_DELAY, this);
        }
    }
}
