/*
 * Draws the soft-key bar along the bottom of the screen and maps key directions to its left and
 * right commands. Both key labels are static and shared by every instance, and each paint writes
 * the current instance's command labels into them. canMoveUp and canMoveDown act on -6 and -7 only
 * after setActive(true). Direction -11 looks for a back or close command on either key whether or
 * not the bar is active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar extends UiComponent implements Navigable {
   /**
    * Twice cornerSizeAlt plus the dialog font height. For example, a 3-pixel corner and a 16-pixel
    * font give 22, so on a 220-pixel screen barTop is 198.
    */
   public static int barHeight = (StyleManager.cornerSizeAlt << 1) +
                                 StyleManager.dialogFont.getHeight();
   public static int barTop = StyleManager.screenHeight - barHeight;
   private static Label leftLabel;
   private static Label rightLabel;
   public static SoftKeyBar empty;
   public Command leftAction;
   public Command rightAction;
   public boolean dismissable;
   private boolean active;

   static {
      leftLabel = createLabel();
      leftLabel.setPosition(0, barTop);
      leftLabel.setTextAlign(0, 0);
      leftLabel.setPadding(StyleManager.cornerRadius, StyleManager.cornerSizeAlt,
                           StyleManager.cornerSize, 0);
      rightLabel = createLabel();
      rightLabel.setPosition(StyleManager.screenWidth / 2, barTop);
      rightLabel.setTextAlign(2, 0);
      rightLabel.setPadding(StyleManager.cornerSize, StyleManager.cornerSizeAlt,
                            StyleManager.cornerRadius, 0);
      empty = new SoftKeyBar(null, null);
   }

   public SoftKeyBar(Command leftAction, Command rightAction) {
      this.rightAction = rightAction;
      this.leftAction = leftAction;
      active = false;
   }

   private static Label createLabel() {
      Label label;
      label = new Label();
      label.setFont(StyleManager.dialogFont);
      label.setColor(StyleManager.dialogFgAlt);
      label.setSize(StyleManager.screenWidth / 2, barHeight);
      label.setVisible(true);
      return label;
   }

   public final boolean canMoveUp(int direction) {
      // A BACK command is not executed directly but sent to the current screen's scrollable as
      // handleBack. True is returned even when no scrollable exists.
      if (direction == -6 && active && leftAction != null) {
         if (leftAction == Command.BACK) {
            Scrollable scrollable;
            if ((scrollable = MainCanvas.getInstance().getCurrentScreen().scrollable) != null) {
               scrollable.handleBack();
            }
         } else {
            leftAction.execute();
         }
         return true;
      }
      if (direction == -7 && active) {
         return performRightAction();
      }
      // The right command is tried first, then the left one.
      if (direction == -11)  {
    	  // look for a back or close command on either soft key
    	  if(matchesAction(rightAction))
    		  return true;
    	  else
    		  return matchesAction(leftAction);
      }
      return false;
   }

   public final boolean canMoveDown(int direction) {
      // The right key also works through this direction, but only on bars marked dismissable.
      if (direction == -7 && dismissable && active) {
          return performRightAction();
      }
      return false;
   }

   private boolean performRightAction() {
      if (rightAction != null) {
          // CLOSE goes back one screen through MainCanvas instead of running the command.
          if(rightAction == Command.CLOSE)  {
            MainCanvas.getInstance().goBack();
          } else {
            rightAction.execute();
          }
          return true;
      }
      return false;
   }

   // runs the command, or the entry of its menu, labelled back or close
   private static boolean matchesAction(Command action) {
      // The command's label is compared with the localized back and close strings of the root
      // form's account. If no label matches and its action is a Dimension, the first menu item
      // with a matching label is run instead, and that execute result is returned.
      String backLabel = ResourceStrings.get(MainCanvas.getInstance().getRootForm().accountId,
                                                   ResourceStrings.BACK);
      String closeLabel = ResourceStrings.get(MainCanvas.getInstance().getRootForm().accountId,
                                                    ResourceStrings.CLOSE_LABEL);
      if (action != null) {
        if (action.getLabel().equals(backLabel) || action.getLabel().equals(closeLabel)) {
           return action.execute();
        } else if (action.getAction() instanceof Dimension) {
          MenuItem items[]; if ((items = ((Dimension)action.getAction()).getMenu().getItems()) != null) {
             for (int i = 0; i < items.length; i++) {
                if (items[i].getLabel().equals(backLabel) || items[i].getLabel().equals(closeLabel)) {
                   return items[i].execute();
                }
             }
          }
        }
      }
      return false;
   }

   public final void paint(Graphics graphics) {
      paintWithOffset(graphics, 0);
   }

   public final void paintWithOffset(Graphics graphics, int offset) {
     // The background is drawn one pixel below barTop so the separator line painted next keeps the
     // top row.
     if (StyleManager.gradientColors != null) {
        ArrowPainter.paintGradient(graphics, 0, barTop + 1, StyleManager.screenWidth,
                                   barHeight - 1, 4, 0, StyleManager.gradientColors);
     } else {
       graphics.setColor(StyleManager.dialogBg);
       graphics.fillRect(0, barTop + 1, StyleManager.screenWidth, barHeight - 1);
     }
     graphics.setColor(StyleManager.dialogFg);
     graphics.fillRect(0, barTop, StyleManager.screenWidth, 1);
     boolean animationNeeded = false;
     if (leftAction != null) {
        leftLabel.setText(leftAction.getLabel());
        leftLabel.paintWithOffset(graphics, offset);
        animationNeeded |= leftLabel.hasContent();
     }
     if (rightAction != null) {
        rightLabel.setText(rightAction.getLabel());
        rightLabel.paintWithOffset(graphics, offset);
        animationNeeded |= rightLabel.hasContent();
     }
     // While either label reports content, the bar asks for another repaint after
     // Label.REPAINT_DELAY.
     if (animationNeeded) {
        MainCanvas.getInstance().scheduleRepaintAfter(Label.REPAINT_DELAY, this);
     }
   }

   public final void setActive(boolean value) {
      active = value;
   }
}
