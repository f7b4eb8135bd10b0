/*
 * Per-account banner in the contact list header that shows how many contact requests are pending
 * and, when expanded, who sent them. getInstance creates one banner per account on first use.
 * Height, focusability and painting all go back to the pending count, so the banner shrinks to
 * zero height and drops out of focus once no requests remain. Fire flips expanded and moves focus
 * on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Banner of the pending contact requests of an account, in the contact list header. It takes no
 * room while there are none; fire shows or hides the names.
 */
public final class ContactBanner extends UiComponent implements Clickable {
    /**
     * One slot per account, filled on first getInstance; an account id must be below
     * AccountManager.communityCount.
     */
    private static ContactBanner[] instances = new ContactBanner[AccountManager.communityCount];

    private final int accountId;
    private boolean expanded;

    public static ContactBanner getInstance(int accountId) {
        if (instances[accountId] == null) {
            instances[accountId] = new ContactBanner(accountId);
        }
        return instances[accountId];
    }

    private ContactBanner(int accountId) {
        this.accountId = accountId;
        setPadding(4, 2, 4, 2);
    }

    /** Number of pending requests. */
    public int getCount() {
        return ChatManager.getInstance().getPendingCount(accountId);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        focusNext();
    }

    /**
     * With zero requests the banner has no height, so it must not take focus either.
     */
    public boolean isFocusable() {
        return getCount() > 0;
    }

    public boolean handleClick() {
        setExpanded(!expanded);
        return true;
    }

    public int getHeight() {
        int count = getCount();
        // Example: padding 2 and 2, small font height 12 and three requests give 16 collapsed and
        // 4 + 12 * 4 = 52 expanded; no requests give 0.
        return count == 0 ? 0 : paddingTop + paddingBottom + StyleManager.fontSmall.getHeight() * (expanded ? count + 1 : 1);
    }

    public void layoutChildren() {
        height = getHeight();
    }

    public void paint(Graphics g) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        Font font = StyleManager.fontSmall;
        // Uses colour 3 while hidden is set (the flag ChoiceList treats as focus), colour 2
        // otherwise.
        g.setColor(StyleManager.getColor(accountId, hidden ? 3 : 2));
        g.fillRect(posX, posY, width, getHeight());
        g.setColor(StyleManager.getColor(accountId, 1));
        g.setFont(font);
        String caption = ResourceStrings.get(accountId, ResourceStrings.CONTACT_REQUESTS);
        // Only the first '%' of the localized caption is replaced, e.g. "% requests" with two
        // pending reads "2 requests".
        int mark = caption.indexOf('%');
        if (mark >= 0) {
            caption = caption.substring(0, mark) + count + caption.substring(mark + 1);
        }
        int x = posX + paddingLeft;
        int y = posY + paddingTop;
        g.drawString(caption, x, y, Graphics.TOP | Graphics.LEFT);
        if (expanded) {
            Vector names = AccountManager.getAccount(accountId).getRequests();
            for (int i = 0; i < names.size(); i++) {
                y += font.getHeight();
                // Names sit one font line apart, indented by a second paddingLeft under the
                // caption.
                g.drawString((String) names.elementAt(i), x + paddingLeft, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
