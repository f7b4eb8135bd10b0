/*
 * Shows one conversation message as a list row: either a header (sender name and time) above the
 * body, or the body alone, with font and color chosen by a numeric type. setWidth must size the
 * body before layoutChildren fits the sender name into the width the timestamp leaves. paint then
 * stacks header and body at the left margin and draws a separator line on the row's top edge. Link
 * handling and scrolling are passed to the RichTextField body.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConversationMessageItem extends UiComponent implements Scrollable, Clickable {
   private static Font nameFont = StyleManager.defaultFont;
   private static Font timeFont = StyleManager.defaultFont;
   private static Font lineFont = StyleManager.textFont;

   private static Font errorFont = StyleManager.highlightFont;  /* Used for errors! */
   private static Font textFont = StyleManager.messageFont;
   private static Font boldTextFont = StyleManager.highlightFont;

   /**
    * Width of one space in the name font; it separates the sender name from the timestamp and is
    * reserved when fitting the name.
    */
   private static int spaceWidth = nameFont.stringWidth(" ");
   private static int leftMargin = StyleManager.itemHeight;
   private static int rightPadding = 4;
   private static int topPadding = 2;
   private static int bottomPadding = 2;


   private int accountId;
   private boolean hasHeader;
   private boolean showSeparator;
   private boolean isSelected;
   private Label headerLabel;
   private Label timestampLabel;
   private RichTextField bodyText;


   /* Use this constructor for timestamp/userid headers. */
   public ConversationMessageItem(int accountId, String userId, boolean isSelected,
      long timestamp, String content, int color) {
      this.accountId = accountId;
      headerLabel = new Label();
      headerLabel.setWrap(true);
      headerLabel.setColor(15269888);
      headerLabel.setFont(nameFont);
      headerLabel.setText(userId);
      timestampLabel = new Label();
      timestampLabel.setWrap(true);
      timestampLabel.setTruncated(true);
      timestampLabel.setColor(8421504);
      timestampLabel.setFont(timeFont);
      timestampLabel.setText(ResourceStrings.formatTime(timestamp));
      bodyText = new RichTextField(accountId);
      bodyText.setWrap(true);
      bodyText.setLinksEnabled(true);
      // Type 8 selects the bold font with its own color; every other value gets the plain line
      // font.
      if (color != 8) {
         bodyText.setColor(0);
         bodyText.setFont(lineFont);
      } else {
         bodyText.setColor(126);
         bodyText.setFont(boldTextFont);
      }
      bodyText.setText(content);
      hasHeader = true;
      this.isSelected = isSelected;
      showSeparator = true;
   }

   /* Use this constructor for messages without a header line. */
   public ConversationMessageItem(int accountId, String content, int color) {
      this.accountId = accountId;
      bodyText = new RichTextField(accountId);
      bodyText.setWrap(true);
      bodyText.setText(content);
      // Types -1, -2, 128 and 256 each map to a font and color. Any other type is logged, and the
      // body text is replaced with the code in brackets first; for example, type 7 with "hi" shows
      // "[7] hi".
      if (color == -1) {
         bodyText.setColor(0);
         bodyText.setFont(errorFont);
      } else if (color == -2) {
         bodyText.setColor(15269888);
         bodyText.setFont(textFont);
      } else if (color == 256
               || color == 128) {
         bodyText.setColor(126);
         bodyText.setFont(textFont);
      } else {
         Logger.log("Strange - unknown message type while "
                  + "creating a ConversationMessage. mType: " + color,
                  2);
         bodyText.setColor(126);
         bodyText.setFont(textFont);
         bodyText.setText("[" + color + "] " + content);
      }
      hasHeader = false;
      showSeparator = true;
   }

   public final int getHeight() {
      // The final 1 is the separator row painted at the top. For example, padding 2, header 14,
      // body 30 and padding 2 give 2 + 14 + 30 + 2 + 1 = 49.
      return topPadding + (hasHeader ? headerLabel.getTextHeight() : 0)
             + bodyText.getHeight() + bottomPadding + 1;
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      // The body gets the row width minus the left margin and right padding, so with width 176 and
      // a 20-pixel margin it gets 152.
      bodyText.setWidth(width - (leftMargin + rightPadding));
   }

   public final void layoutChildren() {
      if (hasHeader) {
         headerLabel.setTruncated(true);
         headerLabel.layoutChildren();
         timestampLabel.layoutChildren();
         // the sender name gets whatever the timestamp leaves free
         int availableSpace = width - (leftMargin + timestampLabel.getWidth() + spaceWidth + rightPadding);
         if (headerLabel.getWidth() > availableSpace) {
            headerLabel.setTruncated(false);
            headerLabel.setWidth(availableSpace);
            headerLabel.layoutChildren();
         }
      }
      bodyText.layoutChildren();
   }

   public final void paint(Graphics graphics) {
      if (isSelected) {
         graphics.setColor(16777215);
         // The highlight starts one pixel down so the separator row is left out, and it spans the
         // full screen width rather than the row width.
         graphics.fillRect(posX, posY + 1, StyleManager.screenWidth, getHeight() - 1);
      }
      int x = posX + leftMargin;
      int y = posY + topPadding;
      if (hasHeader) {
         headerLabel.setPosition(x, y);
         headerLabel.paint(graphics);
         // The timestamp follows the name's laid-out width plus one space on the same line.
         timestampLabel.setPosition(x + headerLabel.getWidth() + spaceWidth, y);
         timestampLabel.paint(graphics);
         y += headerLabel.getHeight();
      }
      bodyText.setPosition(x, y);
      bodyText.paint(graphics);
      if (showSeparator && !isSelected) {
         graphics.setColor(16777215);
         graphics.fillRect(posX, posY, StyleManager.screenWidth, 1);
      }
   }

   public static int getLineHeight() {
      return lineFont.getHeight();
   }

   /**
    * A selected link is routed by DateFormatter.isLinkText: matching text runs an ActionTarget
    * with code 24, and any other text runs a Dimension with code 26 and the parameters text and
    * style 1. False is always returned.
    */
   public final boolean handleClick() {
      String item;
      if ((item = bodyText.getSelectedLinkText()) != null) {
         if(DateFormatter.isLinkText(accountId, item)) {
            Task.execute(new ActionTarget(accountId, 24, item));
         } else {
            Hashtable parameters = new Hashtable();
            parameters.put("text",item);
            parameters.put("style", new Integer(1));
            Task.execute(new Dimension(26, parameters, accountId));
         }
      }
      return false;
   }

   public final String getText() {
      return bodyText.getSelectedLinkText();
   }

   public final void setHidden(boolean hidden) {
      super.setHidden(hidden);
      bodyText.setHidden(hidden);
   }

   public final void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   // keeps the list from moving to a link that lies outside the visible area
   public final boolean canMoveUp(int direction) {
      boolean disallowed = false;
      // When a link exists in that direction, the current screen's focused component is cast to
      // ListBase. The link's y position is its row times the line height, plus the header height.
      int linkRow = bodyText.findLinkRow(direction);
      if (linkRow != -1) {
         ListBase list = (ListBase)MainCanvas.getInstance().getCurrentScreen().getFocused();
         int linkY = lineFont.getHeight() * linkRow + headerLabel.getHeight();
         int itemHeight = list.getItemHeight(list.getFocusIndex());
         // Direction -2 is refused when the link's bottom would pass the list's visible end.
         // Direction -1 is refused when the link would sit above the scroll offset.
         if (direction == -2) {
            disallowed = linkY + itemHeight + headerLabel.getHeight() > list.getScrollOffset() + list.getViewHeight();
         } else if (direction == -1) {
            disallowed = linkY + itemHeight < list.getScrollOffset();
         }
      }
      if (!disallowed) {
         return bodyText.canMoveUp(direction);
      }
      return false;
   }

   public final boolean canMoveDown(int direction) {
      return false;
   }

   public final boolean handleBack() {
      return false;
   }

   /**
    * This and the scroll queries and notifications below go straight to the body text field.
    */
   public final boolean isFocusSelectable() {
      return bodyText.isFocusSelectable();
   }

   public final boolean canScroll() {
      return bodyText.canScroll();
   }

   public final boolean isActive() {
      return bodyText.isActive();
   }

   public final void onScrollStart() {
      bodyText.onScrollStart();
   }

   public final void onScrollEnd() {
      bodyText.onScrollEnd();
   }
}
