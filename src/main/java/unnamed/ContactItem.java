/*
 * Draws one row of a contact list, showing either a contact or a group placeholder. The
 * constructor's type code decides which parts the row can show: checkbox, status icon, right-side
 * logo or client-type icon, second text line and carousel. bindContact or bindPlaceholder then
 * fills the two labels and the icons. computeContentHeight and paintWithOffset derive the layout
 * from the same flags plus the inherited hidden state, so a change to one must be matched in the
 * other. A click on a row with an enabled carousel expands it; the carousel is painted under the
 * row, and getHeight adds its height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactItem extends UiComponent implements Clickable, Navigable {
   /**
    * Shared checkbox images. The row index is checkboxIndex (0 for type 2, 1 for types 0 and 5,
    * otherwise 0), and the column is 1 when checked is true.
    */
   private static Image[][] statusIcons = new Image[][]
      {
         {StyleManager.loadImage("cboff.png"), StyleManager.loadImage("cbon.png")},
         {StyleManager.loadImage("minus.png"), StyleManager.loadImage("plus.png")}
      };

   private Image statusIcon;
   private Image bubbleIcon;
   private Image blockedIcon;
   private Image ispLogo;
   /**
    * Set only by bindContact when showClientTypeIcon is on; every other case stores null, so
    * hasLogoIcon then depends on ispLogo alone.
    */
   private Image clientTypeIcon;// adding the clientTypeLogo

   private boolean showStatusIcon;
   private boolean bubbleVisible;
   private boolean blocked;
   private boolean showIspLogo;
   private boolean showCheckbox;
   private boolean showClientTypeIcon;
   private boolean showDetails;
   private boolean compact;
   private boolean hasSecondLine;
   /**
    * Indexes the per-layout style arrays (tabFonts, labelOffset, labelAltSize, labelSize): 1 for
    * types 3 and 4, 0 for every other type.
    */
   private int layoutType;
   /**
    * Indexes textSizesAlt and logoWidths for the right-side icon box; only type 4 sets it to 1.
    */
   private int iconIndex;
   private int checkboxIndex;

   private Label mainLabel;
   private Label secondaryLabel;
   private CarouselView carousel;
   /**
    * Only types 0, 3 and 5 can set this true, and those same types build a carousel, so
    * hasCarousel() being true implies carousel is non-null.
    */
   private boolean carouselEnabled;
   /**
    * Set only through toggleExpanded and cleared by setHidden; while true, the carousel is painted
    * under the row and its height counts in getHeight.
    */
   private boolean expanded;
   private int type;
   private boolean checked;
   private boolean isPlaceholder;
   /**
    * Indexes iconSize, iconGap and iconPadding: 0 after bindContact, 1 after bindPlaceholder.
    */
   private int stateIndex;

   /**
    * These three offsets are read for every type but applied only to type 4 rows, and to type 3
    * rows while a ConversationScreen is current.
    */
   private int rightSideIconOffset;
   private int rightSideTextWidthOffset;
   private int iconOffset;

   private boolean enlargeMargin = false;//For increasing marging space
   private int accountId;
   public ContactItem(int accountId,int type) {
      this.enlargeMargin = Settings.getInstance().getBoolean("enlargeMarginInOCContactList", false);

      this.accountId = accountId;
      this.type = type;
      // Any type outside 0 to 5 keeps every flag false and layoutType 0, giving a plain,
      // non-focusable text row.
      switch (type) {
         case 0:
            carousel = new CarouselView(new ContactCarouselSource(accountId));
            focusable = true;
            carouselEnabled = Settings.getInstance().getBoolean("DisplayContactCarousel", true);
            layoutType = 0;
            showStatusIcon = true;
            showDetails = true;
            compact = false;
            showCheckbox = false;
            checkboxIndex = 1;
            showIspLogo = false;
            showClientTypeIcon = Settings.getInstance().getBoolean(accountId,"showClientTypeIcon" , false);
            break;

         case 1:
            focusable = true;
            carouselEnabled = false;
            layoutType = 0;
            showStatusIcon = false;
            showDetails = false;
            compact = false;
            showCheckbox = false;
            showIspLogo = false;
            break;

         case 2:
            focusable = true;
            carouselEnabled = false;
            layoutType = 0;
            showStatusIcon = true;
            showDetails = false;
            compact = false;
            showCheckbox = true;
            checkboxIndex = 0;
            showIspLogo = false;
            break;

         case 3:
            carousel = new CarouselView(new UserCarouselSource(accountId));
            // For the user row, focus and carousel go together: if the setting turns the carousel
            // off, the row cannot take focus either.
            focusable = carouselEnabled = Settings.getInstance().getBoolean("DisplayUserCarousel", true);
            layoutType = 1;
            showStatusIcon = true;
            showDetails = true;
            // Compact is on only in style mode 1, and a compact row always counts as having
            // secondary text (see hasSecondaryText).
            compact = StyleManager.styleMode == 1;
            showCheckbox = false;
            showIspLogo = true;
            // In style mode 1 no ISP logo is loaded, so ispLogo stays null and hasLogoIcon is
            // false for this type.
            if (StyleManager.styleMode == 1) {
               /* Use "small" icon. */
            } else {
               iconIndex = 0;
               ispLogo = StyleManager.loadImage(accountId, "ISP_logo_02.png");
            }
            break;

         case 4:
            focusable = false;
            carouselEnabled = false;
            layoutType = 1;
            showStatusIcon = true;
            showDetails = false;
            compact = false;
            showCheckbox = false;
            showIspLogo = true;
            iconIndex = 1;
            break;

         case 5:
            carousel = new CarouselView(new ContactCarouselSource(accountId));
            focusable = true;
            carouselEnabled = Settings.getInstance().getBoolean("DisplayContactCarousel", true);
            layoutType = 0;
            showStatusIcon = true;
            showDetails = true;
            compact = false;
            showCheckbox = false;
            checkboxIndex = 1;
            showIspLogo = false;
            showClientTypeIcon = false;
            break;

         default:
            break;
      }

      iconOffset = Settings.getInstance().getInt("ConversationScreenIconOffset", 0);
      rightSideIconOffset = Settings.getInstance().getInt("rightSideIconOffset", 0);
      rightSideTextWidthOffset = Settings.getInstance().getInt("rightSideTextWidthOffset", 0);

      mainLabel = new Label();
      mainLabel.setWrap(true);
      // The main label font follows layoutType, so type 3 and 4 rows get the second tab font.
      mainLabel.setFont(StyleManager.tabFonts [layoutType]);
      mainLabel.setColor(0);

      secondaryLabel = new Label();
      secondaryLabel.setWrap(true);
      secondaryLabel.setFont(StyleManager.detailFont);
      secondaryLabel.setColor(StyleManager.shadowColor);
   }

   public final int getCarouselPosition() {
      if (carousel != null) {
         return carousel.getSelectedIndex();
      }
      return 0;
   }

   public final void setCarouselPosition(int position) {
      if (carousel != null) {
         carousel.setSelectedIndex(position);
      }
   }

   /**
    * Resets the placeholder state and refills labels and icons from the entry, so one row object
    * can be rebound to other contacts. allowDetails controls whether a second line and a carousel
    * item are set.
    */
   public final void bindContact(ContactEntry item, boolean allowDetails) {
      isPlaceholder = false;
      stateIndex = 0;
      String name = item.getName();
      int status = item.getStatus();
      // For the user row, status 2 becomes 5 before both the icon lookup and the type label use
      // it.
      if (this.type == 3 && status == 2) {
         status = 5;
      }
      AccountManager.getInstance();
      boolean blockedState = AccountManager.getAccount(accountId).isBlocked(name);
      // blocked contacts get their own presence icon
      int iconType = status;
      if (blockedState) {
         // A blocked contact's icon type is 2 only when status is 2, otherwise 1. Because of the
         // remap above, a blocked type 3 row with status 2 reaches here as 5 and so gets icon type
         // 1.
         iconType = (status == 2 ? 2 : 1);
      }
      statusIcon = StyleManager.loadImage(accountId, Settings.getInstance().getString(accountId, iconType, true));
      // Both flags are cleared before re-evaluation so a rebound row does not keep the previous
      // contact's bubble or blocked overlay.
      bubbleVisible = false;
      blocked = false;
      AccountManager.getInstance();
      AccountInfo accountInfo = AccountManager.getAccountInfo(accountId);
      AccountManager.getInstance();

      // Only type 4 takes the contact's avatar as its logo, and only when the account reports
      // avatars; otherwise the earlier ispLogo is kept.
      if (showIspLogo && this.type == 4 && accountInfo.hasAvatars()) {
         ispLogo = accountInfo.getAvatar(name);
      }
      // The blocked overlay is never used on the user row (type 3), though its status icon type is
      // still chosen as blocked.
      if (blockedState && this.type != 3) {
         blockedIcon = StyleManager.loadImage(accountId, "blocked.png");
         blocked = true;
      }

      // Any contact with a conversation shows a bubble. When the root form is a StringSetter, the
      // contact whose name equals that form's target text gets non_bubble.png and every other
      // contact gets bubble.png. Otherwise a positive unread count picks bubble.png.
      if (item.getConversation() != null) {
         if (MainCanvas.getInstance().getRootForm() instanceof StringSetter) {
            boolean isOpenChat = ((StringSetter) MainCanvas.getInstance()
                    .getRootForm()).getTarget().getText().equals(item.getName());

            if (isOpenChat == false) {
               bubbleIcon = StyleManager.loadImage(accountId, "bubble.png");	//create bubble
               bubbleVisible = true;

            } else {
               bubbleIcon = StyleManager.loadImage(accountId, "non_bubble.png"); //clear bubble
               bubbleVisible = true;
            }
         } else {
            if (item.getConversation().getUnreadCount() > 0) {
               bubbleIcon = StyleManager.loadImage(accountId, "bubble.png");
               bubbleVisible = true;
            } else {
               bubbleIcon = StyleManager.loadImage(accountId, "non_bubble.png");
               bubbleVisible = true;
            }
         }
      }

      if (showClientTypeIcon) {
         String avatarFilePath = Settings.getAvatarPath(accountId, item.getClientType());

         if (avatarFilePath != null) {
            clientTypeIcon = StyleManager.loadImage(accountId, avatarFilePath);
         } else {
            clientTypeIcon = null;
         }
      } else {
         clientTypeIcon = null;
      }

      String displayName = item.getDisplayName();
      // The type label comes from the possibly remapped status. The main text is "displayName
      // (label)", falling back to the raw name when the display name has no text; for example,
      // display name "Ann" and label "Away" give "Ann (Away)".
      String typeLabel = ResourceStrings.getTypeLabel(accountId, status, StyleManager.styleMode == 1);
      if (DateFormatter.hasText(displayName)) {
         mainLabel.setText(new StringBuffer().append(displayName).append(" (").append(typeLabel).append(")").toString());
      } else {
         mainLabel.setText(new StringBuffer().append(name).append(" (").append(typeLabel).append(")").toString());
      }

      hasSecondLine = false;
      // When details are allowed, a second line always exists: the contact's status text, or the
      // type label if that is empty.
      if (allowDetails) {
         String userStatus;
         if (DateFormatter.hasText(userStatus = item.getStatusText())) {
            secondaryLabel.setText(userStatus);
            hasSecondLine = true;
         } else {
            secondaryLabel.setText(typeLabel);
            hasSecondLine = true;
         }
         if (carousel != null) {
            carousel.setItem(item);
         }
      }
   }

   /**
    * Turns the row into a group header: the title falls back to the group description, and checked
    * is true for a collapsed group, which picks checkbox column 1.
    */
   public final void bindPlaceholder(Group group) {
      isPlaceholder = true;
      stateIndex = 1;
      String title;
      if (DateFormatter.hasText(title = group.getName())) {
         mainLabel.setText(title);
      } else {
         mainLabel.setText(group.getDescription());
      }
      checked = !group.isExpanded();
   }

   private boolean hasCarousel() {
      return carouselEnabled && !isPlaceholder;
   }

   private boolean hasStatusIcon() {
      return showStatusIcon && !isPlaceholder;
   }

   private boolean hasCheckbox() {
      return showCheckbox || isPlaceholder;
   }

   private boolean hasSecondaryText() {
      // Compact rows always have a second line; other rows have one only when details are on, the
      // row is not a placeholder and the inherited hidden flag is set.
      return compact || (showDetails && !isPlaceholder && hidden);
   }

   private boolean hasLogoIcon() {
     // True when either right-side icon is enabled and its image has actually been loaded.
     return ((showIspLogo && ispLogo != null)
             || (showClientTypeIcon && clientTypeIcon != null));
   }

   public final int getHeight() {
      // expanded is only set through hasCarousel, so carousel is non-null whenever its height is
      // added here.
      return computeContentHeight() + (expanded ? carousel.getHeight() : 0);
   }

   // height of the row itself, without the carousel below it
   private int computeContentHeight() {
      // The text block height starts as the main label height, and fixed style heights then
      // replace it. Because && binds before ||, the first test reads as type 2 or (type 0 and not
      // hidden). The placeholder branch is therefore reached only for hidden type 0 rows.
      int textBlockHeight = mainLabel.getTextHeight();

      if (type == 2 || type == 0 && !hidden) {
         textBlockHeight = StyleManager.rowHeightAlt;
      } else if ((type == 0 && isPlaceholder)) {
         textBlockHeight = StyleManager.textWidthAlt;
      } else if (type == 4 && hasLogoIcon()) {
         textBlockHeight = StyleManager.textSizesAlt[iconIndex];
      }
      // Applied after the chain above, so on a hidden type 0 row with client-type icons enabled
      // the logo box height wins over the other cases.
      if (showClientTypeIcon && type == 0 && hidden) {
         textBlockHeight = StyleManager.textSizesAlt[iconIndex];
      }

      // Hidden placeholders reserve a second-line block even though hasSecondaryText is false for
      // them, which matches the placeholder case in paintWithOffset.
      int detailsBlockHeight = (hasSecondaryText() || isPlaceholder && hidden ? StyleManager.listMode
              + secondaryLabel.getTextHeight() : 0);
      int labelSize = hidden ? StyleManager.labelOffset [layoutType] : StyleManager.labelAltSize [layoutType];
      int extraMargin = (!hidden && enlargeMargin && (accountId == 0)) ? 5 : 0;

      // Top margin, text block, optional second line, bottom label margin and the extra margin are
      // summed. For example, a hidden type 1 row with no second line is labelOffset[0] + main text
      // height + labelSize[0].
      return labelSize + textBlockHeight + detailsBlockHeight + StyleManager.labelSize [layoutType] + extraMargin;
   }

   /**
    * Clearing expanded collapses the carousel area. The labels are invalidated because hidden
    * changes which height rules and visibility tests apply to them.
    */
   public final void setHidden(boolean hidden) {
      super.setHidden(hidden);
      expanded = false;
      mainLabel.invalidate();
      secondaryLabel.invalidate();
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      if (carousel != null) {
         carousel.setWidth(width);
      }
   }

   public final void layoutChildren() {
      super.layoutChildren();
      if (carousel != null) {
         carousel.layoutChildren();
      }
   }

   public final void paint(Graphics graphics) {
      // The inherited zOrder is passed as the offset; a value of 1 selects the lighter repaint
      // path in paintWithOffset when no animation is running.
      paintWithOffset(graphics, zOrder);
   }

   public final void paintWithOffset(Graphics graphics, int offset) {
      mainLabel.setVisible(hasDetails());
      secondaryLabel.setVisible(hasSecondaryDetails());

      // The block color is only ever painted for hidden rows or types 3 and 4: the fill below and
      // both light-path fills require one of those cases, so the value 0 is never drawn.
      int blockColor = 0;
      if (type == 3 || type == 4) {
         blockColor = StyleManager.getColor(accountId, 2);
      } else if (hidden) {
         blockColor = StyleManager.getColor(accountId, 3);
      }

      // Full layout pass: fill the background, place the checkbox, status icon, labels and
      // right-side icon from left to right, then draw the carousel.
      if (MainCanvas.animating || offset != 1) {
         if (hidden || (type == 3) || (type == 4)) {
            graphics.setColor(blockColor);
            graphics.fillRect(posX, posY, width, computeContentHeight());
         }

         // Without a logo the slack is 0. With a 20-pixel text block beside a 32-pixel logo box,
         // the slack is 12 and the labels move down 6 pixels to sit centered.
         int minimumBlockHeight = mainLabel.getTextHeight() +
                 (hasSecondaryText() ? StyleManager.listMode + secondaryLabel.getTextHeight() : 0);
         int iconBlockHeight = (hasLogoIcon() ? StyleManager.textSizesAlt[iconIndex] : 0);
         int blockHeight = Math.max(minimumBlockHeight, iconBlockHeight);
         // A hidden placeholder has no second line in minimumBlockHeight, so the slack becomes
         // listMode plus the secondary label height, and the single title moves down by half of
         // it.
         if (isPlaceholder && hidden) {
            blockHeight = mainLabel.getTextHeight() + StyleManager.listMode + secondaryLabel.getTextHeight();
         }
         // centers the text vertically next to a taller logo
         int slack = blockHeight - minimumBlockHeight;

         int labelY = 0 + slack / 2;

         // labelX works as a cursor: it starts at the left inset and moves right past each slot
         // that is drawn.
         int labelX = 0 + posX + StyleManager.iconSize[stateIndex];
         int labelTop = labelY + posY + StyleManager.labelSize[layoutType];

         if ((type == 4) ||
         (type == 3 && MainCanvas.getInstance().getCurrentScreen() instanceof ConversationScreen)) {
            labelX += iconOffset;
         }

         if (hasCheckbox()) {
            // The checkbox is centered in a textWidth-wide slot and on the first text line; the
            // cursor then skips the slot plus the gap.
            int checkX = labelX + StyleManager.textWidth / 2;
            int checkY = labelTop + mainLabel.getTextHeight() / 2;
            Image checkIcon;
            if ((checkIcon = statusIcons[checkboxIndex][checked ? 1 : 0]) != null) {
               graphics.drawImage(checkIcon, checkX, checkY, Graphics.VCENTER | Graphics.HCENTER);
            }
            labelX += StyleManager.textWidth + StyleManager.iconGap[stateIndex];
         }

         if (hasStatusIcon()) {
            int statusX = labelX + StyleManager.statusIconWidth / 2;
            int statusY = labelTop;

            // On a few specific vendor and model pairs, the status icon of type 0 and 3 rows is
            // lifted by iconGap[0].
            if ((Settings.getModel() == "U370" && Settings.getVendor() == "LG")
               || (Settings.getModel() == "W810i" && Settings.getVendor() == "Sony-Ericsson")
                  || (Settings.getModel() == "5500" && Settings.getVendor() == "Nokia")) {
               if (type == 3 || type == 0) {
                  if (type != 4) {
                     statusY -= StyleManager.iconGap[0];
                  }
               }
            }

            // In style mode 1 with a second line, the icon is centered on the whole text block;
            // otherwise it is centered on the first line.
            int statusCenterY = (StyleManager.styleMode == 1 && hasSecondLine
               ? statusY + minimumBlockHeight / 2 : statusY + mainLabel.getTextHeight() / 2);

            if (statusIcon != null) {
               graphics.drawImage(statusIcon, statusX, statusCenterY, Graphics.VCENTER | Graphics.HCENTER);
            }

            // The bubble and then the blocked marker are drawn at the same center as the status
            // icon, on top of it.
            if (bubbleVisible && bubbleIcon != null) {
               graphics.drawImage(bubbleIcon, statusX, statusCenterY, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (blocked && blockedIcon != null) {
               graphics.drawImage(blockedIcon, statusX, statusCenterY, Graphics.VCENTER | Graphics.HCENTER);
            }

            labelX += StyleManager.statusIconWidth + StyleManager.iconGap[stateIndex];
         }

         // Every horizontal reservation is added up and the total is taken from the row width. For
         // example, width 176 with inset 4, a status slot of 16 plus gap 2 and padding 4 leaves
         // 150 for the text.
         int labelWidth = StyleManager.iconSize [stateIndex] +
                          (hasCheckbox() ? StyleManager.textWidth + StyleManager.iconGap[stateIndex] : 0) +
                          (hasStatusIcon() ? StyleManager.statusIconWidth + StyleManager.iconGap[stateIndex] : 0) +
                          (hasLogoIcon() ? StyleManager.logoGap + StyleManager.logoWidths[iconIndex] : 0) +
                          StyleManager.iconPadding[stateIndex];

         labelWidth = width - (0 + labelWidth);

         int labelsX = labelX;
         int labelsY = labelTop;

         if ((type == 4) ||
         (type == 3 && MainCanvas.getInstance().getCurrentScreen() instanceof ConversationScreen)) {
            // This is the same condition that moved labelX by iconOffset, so the text is narrowed
            // by that shift plus the right-side offsets.
            labelWidth -= rightSideIconOffset + iconOffset + rightSideTextWidthOffset;
         }

         mainLabel.setWidth(labelWidth);
         mainLabel.setPosition(labelsX, labelsY);
         mainLabel.paint(graphics);

         if (hasSecondLine && hasSecondaryText()) {
            secondaryLabel.setWidth(labelWidth);
            secondaryLabel.setPosition(labelsX, labelsY + mainLabel.getTextHeight() + StyleManager.listMode);
            secondaryLabel.paint(graphics);
         }

         // The right-side icon is clipped to a logoWidths by textSizesAlt box at the row's right
         // edge, and saveClip/restoreClip keeps that clip from affecting the carousel and later
         // rows.
         if (!isPlaceholder && (hasLogoIcon() || showClientTypeIcon && clientTypeIcon != null)) {
            int iconRightX = posX + width - StyleManager.iconPadding[stateIndex];
            if (type == 4 ||
                    (type == 3 && MainCanvas.getInstance().getCurrentScreen() instanceof ConversationScreen)) {
               iconRightX -= rightSideIconOffset;
            }
            int iconTop = posY;
            if (hidden || type == 4 || type == 3) {
               iconTop += StyleManager.labelSize[layoutType];
            }
            // On one vendor and model pair, a hidden type 3 row with a client-type icon lifts the
            // icon box by 7 pixels.
            if (hidden && type == 3
                    && (showClientTypeIcon || clientTypeIcon != null)) {
               if (Settings.getVendor() == "LG" && Settings.getModel() == "U830") {
                  iconTop -= 7;
               }
            }
            saveClip(graphics);
            graphics.setClip(iconRightX - StyleManager.logoWidths[iconIndex], iconTop,
                    StyleManager.logoWidths[iconIndex], StyleManager.textSizesAlt[iconIndex]);

            int avatarX = iconRightX - StyleManager.logoWidths[iconIndex] / 2;
            int avatarY = iconTop + StyleManager.textSizesAlt[iconIndex] / 2;
            if (showClientTypeIcon) {
               if (hidden && type == 3
                       && (showClientTypeIcon || clientTypeIcon != null)) {
                  if (Settings.getVendor() == "LG" && Settings.getModel() == "U830") {
                     avatarY -= 7;
                  }
               }
               graphics.drawImage(this.clientTypeIcon, avatarX, avatarY,
                       Graphics.VCENTER | Graphics.HCENTER);
            } else {
               // The ISP logo is scaled into a size built from the "avatarPreferredDimensions"
               // setting. For example, "48x48" parses to 48 and 48, and fitDimensions turns that
               // and the image size into the drawn width and height, centered on the box.
               Image avatar = this.ispLogo;
               // setting value has the form "<width>x<height>"
               String preferredDimensions = Settings.getInstance().getString(accountId,"avatarPreferredDimensions", null);
               int preferredWidth = Integer.valueOf(preferredDimensions.substring(0,
                       preferredDimensions.indexOf("x"))).intValue();
               int preferredHeight = Integer.valueOf(preferredDimensions.substring(
                       preferredDimensions.indexOf("x") + 1)).intValue();
               int[] dimensions = DateFormatter.fitDimensions(preferredWidth, preferredHeight,
                       avatar.getWidth(), avatar.getHeight());
               ArrowPainter.drawScaledImage(graphics, avatar,
                       avatarX - dimensions[0] / 2, avatarY - dimensions[1] / 2,
                       dimensions[0], dimensions[1]);
            }
            restoreClip(graphics);
         }

         if (expanded) {
            // The carousel starts right under the row content. The 1-pixel border is drawn after
            // the carousel so it stays visible on top of it.
            int bottomY = computeContentHeight();
            carousel.setPosition(posX, posY + bottomY);
            carousel.paint(graphics);
            graphics.setColor(StyleManager.borderColor);
            graphics.fillRect(posX, posY + bottomY, width, 1);
         }
      } else {
         // Light path: only the label backgrounds and their offset text are redrawn, with no
         // layout or icons.
         if (hasDetails()) {
            graphics.setColor(blockColor);
            mainLabel.paintBackground(graphics);
            mainLabel.paintWithOffset(graphics, offset);
         }
         if (hasSecondaryDetails()) {
            graphics.setColor(blockColor);
            secondaryLabel.paintBackground(graphics);
            secondaryLabel.paintWithOffset(graphics, offset);
         }
      }
      // While either visible label reports content, a repaint of this row is scheduled after
      // Label.REPAINT_DELAY.
      if (hasDetails() || hasSecondaryDetails()) {
         MainCanvas.getInstance().scheduleRepaintAfter(Label.REPAINT_DELAY, this);
      }
   }

   private boolean hasDetails() {
      // The main label is marked visible only for hidden rows or rows of type 3 and 4, and only
      // when it has content.
      return (hidden || (type == 3) || (type == 4))
               && mainLabel.hasContent();
   }

   private boolean hasSecondaryDetails() {
      return hasSecondLine && hasSecondaryText() && secondaryLabel.hasContent();
   }

   /**
    * Only rows with a carousel react. The carousel's item is cleared before its expanded state
    * changes, and focus moves on. The true result tells the caller the event was used.
    */
   public final boolean toggleExpanded(boolean value) {
      if (hasCarousel()) {
         expanded = value;
         carousel.setItem(null);
         carousel.setExpanded(expanded);
         focusNext();
         return true;
      }
      return false;
   }

   public final boolean isExpanded() {
      return expanded;
   }

   public final void setActive(boolean checked) {
      this.checked=checked;
   }

   /**
    * The first click expands the carousel. Once it is open, a click closes it only when
    * carousel.isAtEnd() holds; otherwise false is returned.
    */
   public final boolean handleClick() {
      if ((hasCarousel())) {
         if (!expanded) {
            return toggleExpanded(true);
         }
         if (carousel.isAtEnd()) {
            return toggleExpanded(false);
         }
      }
      return false;
   }

   /**
    * Navigation in this direction is handed to the open carousel; a collapsed row never allows it.
    */
   public final boolean canMoveUp(int direction) {
      if (expanded) {
         return carousel.canMoveUp(direction);
      }
      return false;
   }

   public final boolean canMoveDown(int direction) {
      return false;
   }

}
