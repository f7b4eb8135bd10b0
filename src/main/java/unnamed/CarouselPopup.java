/*
 * Shows a centred, framed popup with a title line, a caption line and a scrollable grid of one
 * account's images, and keeps the caption in step with the grid selection. The static block sizes
 * and centres the popup once from the screen size. The constructor stacks the two labels and a
 * Layout wrapping the ImageCarousel under root, and focuses that Layout. Keys go to the carousel
 * first. When the selection lands in another row, the popup asks the carousel to shift its visible
 * rows and then either calls the focused component or passes an up or down code to the parent
 * handler.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselPopup extends ContentEvent {
	private static int popupWidth;
	private static int popupHeight;
	
	private static int originX;
	private static int originY;
	
	/**
	 * Pixel gap used as the outer margin on every side and as the space between title, caption and
	 * grid.
	 */
	private static int padding = 8;
	
	private Font titleFont = StyleManager.fontMedium;
	
	private TitleBar textLabel;
	
	private int textBottom;
	
	private ImageCarousel carousel;
	private Layout carouselArea;
	
	static {
		if(StyleManager.screenHeight >= StyleManager.screenWidth)
			popupWidth = popupHeight = StyleManager.screenWidth;
		else
			popupHeight = popupWidth = StyleManager.screenHeight;

		popupWidth = Math.min(popupWidth, StyleManager.screenWidth - (padding * 2));
		// The height also leaves room for a soft key bar above and below. For example, with a
		// 208-pixel screen the limit is 208 - 2 * (8 + barHeight).
		popupHeight = Math.min(popupHeight, StyleManager.screenHeight - ((padding + SoftKeyBar.barHeight) * 2));
		
		// Centres the popup; any odd leftover pixel falls on the right or bottom because of
		// integer division.
		originX = (StyleManager.screenWidth - popupWidth) / 2;
		originY = (StyleManager.screenHeight - popupHeight) / 2;
	}
	
	public CarouselPopup(final String title, final int accountId, SoftKeyBar softKeyBar) {
		super(accountId, softKeyBar);
		
		TitleBar titleLabel = new TitleBar(title);
		titleLabel.setFont(titleFont);
		titleLabel.setAlignment(0);
		titleLabel.setBackgroundColor(0x00FFFFFF);
		titleLabel.setTextAlign(1, 0);
		// padding << 1 is twice the padding, so the label fits between the left and right margins.
		titleLabel.setWidth(popupWidth - (padding << 1));
		titleLabel.setPosition(originX + padding, originY + padding);
		
		textLabel = new TitleBar("");
		textLabel.setFont(titleFont);
		textLabel.setAlignment(0);
		textLabel.setBackgroundColor(0x00FFFFFF);
		textLabel.setTextAlign(1, 0);
		textLabel.setWidth(popupWidth - (padding << 1));
		// Places the caption label directly under the title, using the title's height as computed
		// for its font.
		textLabel.setPosition(originX + padding, originY + titleLabel.getHeight() + padding);
		
		// Offset from originY where the grid area begins: both label heights plus the top padding
		// plus a one-pixel gap.
		textBottom = titleLabel.getHeight() + textLabel.getHeight() + padding + 1;
		
		// Images are fetched by name into an array parallel to the names. Captions come from
		// getLabels and are read by the same index, so the labels must cover every image.
		String[] names = ImageProvider.forAccount(accountId).getNames();
		Image[] images = new Image[names.length];
		
		for (int i = 0; i < images.length; i++)
			images[i] = ImageProvider.forAccount(accountId).getImage(names[i]);
		
		carousel = new ImageCarousel(accountId, images, ImageProvider.forAccount(accountId).getLabels(), false);
		textLabel.setText(carousel.getSelectedCaption());
		
		carouselArea = new Layout(new Icon(accountId, 1));
		// The grid area's height ends padding pixels above the popup's bottom edge, matching the
		// top margin.
		carouselArea.setBounds(originX + padding, originY + textBottom, popupWidth - (padding << 1), popupHeight - textBottom - padding);
		// Each scroll step moves by exactly one carousel row, which is the image height plus 2.
		carouselArea.setScrollStep(carousel.getRowHeight());
		carouselArea.setChildren(new UiComponent[] {carousel});
		
		root = new UiComponent();
		root.setChildren(new UiComponent[] { titleLabel, textLabel, carouselArea });
		
		// Focusing the grid area means the parent key handling called from onKey acts on the
		// scrolling Layout.
		setFocused(carouselArea);
		root.layoutChildren();
	}
	
	public final void paint(Graphics g) {
		// Draws the outer frame at the popup bounds and a second frame inset by 2 pixels on each
		// side. Both are drawn before super.paint, so the children paint on top of them.
		ArrowPainter.drawFrame(g, originX, originY, popupWidth, popupHeight, 3, 3, new int[] { 0x00E6E6E6, 0x00FFFFFF });
		ArrowPainter.drawFrame(g, originX + 2, originY + 2, popupWidth - 4, popupHeight - 4, 1, 1, new int[] { 0x00CCCCCC, 0x00FFFFFF });
		
		super.paint(g);
	}
	
	public final int getHeight() {
		return 0;
	}

	public final boolean onKey(final int keyCode) {
		// The carousel returns true only when the selection moved into a different row.
		boolean move = carousel.onKey(keyCode);

		// The caption is refreshed after every key, whether or not the selection changed.
		textLabel.setText(carousel.getSelectedCaption());
		textLabel.layoutChildren();

		if (move) {
			int situation;
			boolean scroll = false;

			// Codes -1 and -3 scroll backward (direction -1) and become -1 for the parent. Codes
			// -2 and -4 scroll forward and become -2. Any other code is passed to the parent
			// unchanged.
			if (keyCode == -1 || keyCode == -3) {
				scroll = carousel.onPointerScroll(carouselArea.getHeight(), -0x01);
				situation = -1;
			} else if (keyCode == -2 || keyCode == -4) { 
				scroll = carousel.onPointerScroll(carouselArea.getHeight(), 0x01);
				situation = -2;
			} else
				situation = keyCode;
			
			if (scroll) {
				int idx;
				
				// A result of 1 means the selection wrapped past the visible window to the bottom
				// rows, and 2 means it wrapped to the top rows. For either one, only the focused
				// component is called. A result of 0 lets the parent scroll one step.
				if ((idx = carousel.scrollAfterSelection()) == 0x01) {
					getFocused().canScroll();
				} else if (idx == 0x02) {
					getFocused().isActive();
				} else
					super.onKey(situation);
			}
		}

		// Code -5 runs the left soft key action after the grid handling. The method returns true
		// for every key, so no key goes past the popup.
		if (keyCode == -5)
			softKeys.leftAction.execute();
		
		return true;
	}

	public final String getSelectedCaption() {
		return carousel.getSelectedCaption();
	}

	public final boolean onKeyRight(final int key) {
		return false;
	}
}
