package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Account footer that shows the current account's logo. Its strip over all accounts' logos is the
 * overlay -3 and -4 open above the soft keys; the strip hangs below this footer only to belong to
 * the shown screen.
 */
public final class CarouselFooter extends UiComponent implements Navigable {
	private IspLogoOverlay logos = new IspLogoOverlay();
	private CarouselView carousel = new CarouselView(logos);

	public CarouselFooter() {
		setChildren(new UiComponent[] { carousel });
	}

	public final CarouselView getCarousel() {
		return carousel;
	}

	public final int getHeight() {
		return logos.getItemHeight() + 4;
	}

	/**
	 * The strip is placed by MainCanvas when it opens.
	 */
	public final void layoutChildren() {
	}

	public final void paint(Graphics g) {
		int account = AccountManager.getCurrentAccount();
		g.setColor(StyleManager.getColor(account, 2));
		g.fillRect(posX, posY, width, getHeight());
		Image logo = logos.getImage(account, true);
		if (logo != null)
			g.drawImage(logo, posX + width / 2, posY + getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Left and right are left to the overlay strip.
	 */
	public final boolean canMoveUp(int key) {
		return false;
	}

	public final boolean canMoveDown(int key) {
		return false;
	}
}
