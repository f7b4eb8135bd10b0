/*
 * Draws a strip of per-community icons over a background image, showing the current account with
 * an "on" icon, a margin and arrows to its neighbours, and every other visible community with an
 * "off" icon. Left and right keys change the current account through AccountManager and slide the
 * visible window by one slot. The three image tables are static and are loaded only by the first
 * instance built, so every bar shares them. The number of slots that fit is computed once from the
 * background width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommunityBar extends UiComponent implements Navigable
{
	/**
	 * Indexed by community, then 0 for the "off" image and 1 for the "on" image.
	 */
	private static Image[][] onOffIcons;
	private static Image[] backgroundIcons;
	private static Image margin;
	
	private int firstVisible;
	private int visibleCount;
	
	public CommunityBar()
	{
		// background icons are only loaded once per platform run
		if (backgroundIcons == null)
		{
			backgroundIcons = new Image[AccountManager.communityCount];
			Image defaultImage = StyleManager.loadImage("ComBar_BG.png");
			for (int i = 0; i < AccountManager.communityCount; i++)
			{
				Image img = StyleManager.loadImage(i, "ComBar_BG.png");
				if (img == null)
				{
					// A community without its own background image falls back to the shared
					// default one.
					backgroundIcons[i] = defaultImage;
				} else
				{
					backgroundIcons[i] = img;
				}
			}
		}

		// margin icons are only loaded once per platform run
		if (margin == null)
		{
			margin = StyleManager.loadImage("ComBar_Margins.png");
		}

		// on/off icons are loaded once per platform run
		if (onOffIcons == null)
		{
			onOffIcons = new Image[AccountManager.communityCount][2];
			for (int i = 0; i < AccountManager.communityCount; i++)
			{
				onOffIcons[i][0] = StyleManager.loadImage(i + 0, "ComBar_off.png");
				onOffIcons[i][1] = StyleManager.loadImage(i + 0, "ComBar_on.png");
			}
		}
		// Counts how many icon slots fit in the background width, capped at the community count
		// below. For example, a width of 176, an icon width of 20, a base of 4, a size of 16 and
		// an offset of 8 give (176 - 20 - 4 + 16) / (8 + 16) = 7 slots.
		this.visibleCount = (backgroundIcons[0].getWidth() - StyleManager.connectionIconWidth - StyleManager.connectionIconBase + StyleManager.connectionIconSize) / (StyleManager.connectionIconOffsetY + StyleManager.connectionIconSize);
		if (this.visibleCount > AccountManager.communityCount)
		{
			this.visibleCount = AccountManager.communityCount;
		}
		firstVisible = 0;
		focusable = false;
	}
	
	public final int getHeight()
	{
		return backgroundIcons[0].getHeight();
	}
	
	/**
	 * Adds the interval to the current account. A zero step or a target outside
	 * 0..communityCount-1 is rejected. Otherwise the window shifts by one when the target leaves
	 * it; with firstVisible 0, 3 slots and account 2, a step of +1 gives account 3 and
	 * firstVisible 1. A transition of 1 starts for forward moves and 2 for backward moves.
	 */
	private boolean moveSelection(int interval)
	{
		AccountManager.getInstance();
		int account = AccountManager.getCurrentAccount(), previous = account;
		account += interval;
		if (account != previous && account >= 0 && account < AccountManager.communityCount)
		{
			if (account < this.firstVisible)
			{
				firstVisible--;
			} else if (account > this.firstVisible + this.visibleCount - 1)
			{
				firstVisible++;
			}
			AccountManager.getInstance();
			AccountManager.setCurrentAccount(account);
			AccountManager.getInstance().startTransition(interval > 0 ? 1 : 2);
			return true;
		}
		return false;
	}
	
	public final void paint(Graphics g)
	{
		AccountManager.getInstance();
		int j = AccountManager.getCurrentAccount();
		// Pulls the window forward when the current account was changed elsewhere past the last
		// slot. The window is never moved backward here.
		while (j > firstVisible + this.visibleCount - 1)
		{
			firstVisible++;
		}
		int x = posX + StyleManager.connectionIconWidth;
		// Anchor 20 is TOP|LEFT. The background is chosen by the current account.
		g.drawImage(backgroundIcons[j], posX, posY, 20);
		if (Settings.getInstance().getBoolean(j, "displayIconsInCommunityBar", true))
		{
			for (int i = firstVisible; i < firstVisible + visibleCount; i++)
			{
				if (i == j)
				{
					g.drawImage(margin, x, posY, 20);
					g.drawImage(onOffIcons[i][1], x + StyleManager.connectionIconPad, posY, 20);
					int arrowsY = posY + StyleManager.connectionIconHeight;
					g.setColor(StyleManager.separatorColor);
					// An arrow is drawn only on a side that has a neighbouring community.
					if (j > 0)
					{
						ArrowPainter.draw(g, x - StyleManager.connectionIconGap - StyleManager.sliderStep, arrowsY, StyleManager.sliderOffsets);
					}
					if (j < AccountManager.communityCount - 1)
					{
						ArrowPainter.draw(g, x + StyleManager.connectionIconOffsetY + StyleManager.connectionIconGap - StyleManager.connectionIconFlag, arrowsY, StyleManager.sliderValues);
					}
				} else
				{
					g.drawImage(onOffIcons[i][0], x + StyleManager.connectionIconPad, posY, 20);
				}
				// Each slot advances by one icon size plus the offset.
				x += StyleManager.connectionIconSize + StyleManager.connectionIconOffsetY;
			}
		}
	}
	
	public final boolean canMoveUp(int key)
	{
		// No account change is allowed while a transition or other work is busy.
		if (AccountManager.getInstance().isBusy())
		{
			return false;
		}
		switch (key)
		{
		case -3:
			return moveSelection(-1);
		case -4:
			return moveSelection(1);
		}
		return false;
	}
	
	/**
	 * Vertical movement never leaves this bar.
	 */
	public final boolean canMoveDown(int key)
	{
		return false;
	}
}
