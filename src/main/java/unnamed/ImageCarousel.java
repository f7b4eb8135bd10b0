/*
 * Grid of equally sized images with one selected cell that direction keys move; it also tracks
 * which rows are visible so that a scrolling container can follow the selection. The cell size
 * comes from the first image. setWidth derives the columns and rows that paint, onKey and the
 * scroll methods all divide or multiply by, so it must run before them. onPointerScroll maintains
 * the visible row window, and scrollAfterSelection resets that window after the selection wraps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCarousel extends UiComponent {
	private Image[] images;
	private String[] captions;
	
	private int selectedIndex = 0;
	
	/**
	 * rows is the image count divided by columns and rounded up. firstRow and lastRow bound the
	 * visible window, and visibleRows is recomputed on each onPointerScroll.
	 */
	private int rows;
	private int columns;
	private int visibleRows;
	private int firstRow = 0;
	private int lastRow = 0;
	
	private int backgroundColor;
	private boolean showBackground;
	
	private int imageWidth;
	private int imageHeight;
	
	/**
	 * Vertical frames stacked in one image. When animated, frameIndex advances by one for each
	 * image painted.
	 */
	private int frameCount;
	private int frameIndex;
	
	private boolean animated;
	
	public ImageCarousel(final int accountId, Image[] _images, final String[] _captions, final boolean usePointer) {
		// An empty array or a null first image throws here, and the cell size falls back to 16x16.
		try {
			this.imageWidth = _images[0].getWidth();
			this.imageHeight = _images[0].getHeight();
		} catch (Exception e) {
			this.imageWidth = 16;
			this.imageHeight = 16;
		}
		
		this.captions = _captions;
		
		showBackground = StyleManager.styleMode == 0;

		backgroundColor = StyleManager.getColor(accountId, 0);

		// A new array of the same references, so later changes to the caller's array do not affect
		// the grid.
		images = new Image[_images.length];

		for (int i = 0; i < _images.length; i++) {
			images[i] = _images[i];
			animated = false;
			frameCount = 1;
		}
	}
	
	public final void setWidth(int width) {
		// Each cell is the image width plus 2. For example, width 160 with 16-pixel images gives 8
		// columns, and 20 images then give 2 rows plus 1 for the remainder of 4, so 3 rows. A
		// width below imageWidth + 2 gives 0 columns, and the division that follows throws
		// ArithmeticException.
		columns = width / (imageWidth + 2);
		rows = images.length / columns;
		
		if (images.length % columns != 0)
			rows ++;
		
		super.setWidth(width);
	}
	
	public final int getHeight() {
		// For example, 3 rows of 16-pixel images give 3 * 18 + 2 = 56.
		return (rows * (imageHeight + 2)) + 2;
	}
	
	public final void paint(final Graphics g) {
		if (showBackground) {
			g.setColor(backgroundColor);
			g.fillRect(posX, posY, getWidth(), getHeight());
		}

		if (images != null) {
			saveClip(g);
			g.clipRect(posX, posY, getWidth(), getHeight());
			
			// Rows step by imageHeight + 2. The inner loop stops at the last image, so the final
			// row can be partial. The selected cell gets a black outline one pixel outside the
			// image.
			for (int i = 0, y = 1; i < rows; i++, y += imageHeight + 1 + 1) {

				for (int j = 0, rank, x = 1; j < columns && (rank = (i * columns) + j) <= images.length - 1; j++) {
					int imageX = posX + x + 1, imageY = posY + y + 1;
					
					if (rank == selectedIndex) {
						g.setColor(0x00000000);
						g.drawRect(imageX - 1, imageY - 1, imageWidth + 1, imageHeight + 1);
					}
					
					Image image;
					
					if ((image = images[rank]) != null) {
						
						int frameHeight = imageHeight / frameCount;
						
						if (animated) {
							g.clipRect(imageX, imageY, imageWidth, frameHeight);
							g.drawImage(image, imageX, imageY - frameIndex * frameHeight, Graphics.LEFT | Graphics.TOP);
						
							frameIndex = (frameIndex + 1) % frameCount;

							MainCanvas.getInstance().extendRepaintDeadline(100);
						} else
							g.drawImage(image, imageX, imageY, Graphics.LEFT | Graphics.TOP);
						
						// x advances by the actual image width plus 2, so a wider image pushes the
						// later cells in its row to the right. A null image advances by
						// imageWidth.
						x += image.getWidth() + 1 + 1;
					} else
						x += imageWidth + 1 + 1;
				}
			}
			
			restoreClip(g);
		}
	}
	
	/**
	 * -2 and -1 move one row down or up and wrap by columns * rows; -3 and -4 move one cell and
	 * wrap around the ends. For example, with 10 images, 3 columns and 4 rows, pressing -2 at
	 * index 8 gives 11, then 11 - 12 = -1, which the check below clamps to 9. Returns false when
	 * the row did not change.
	 */
	public final boolean onKey(final int keyCode) {
		int previousIndex = selectedIndex;
		boolean move = true;
		
		switch (keyCode) {
			case -2: selectedIndex += columns; if (selectedIndex > images.length - 1) selectedIndex -= columns * rows; break;
			case -1: selectedIndex -= columns; if (selectedIndex < 0) selectedIndex += columns * rows; break;
			
			case -3: selectedIndex--; if (selectedIndex < 0) selectedIndex = images.length - 1; break;
			case -4: selectedIndex ++; if (selectedIndex > images.length - 1) selectedIndex = 0; break;
		}
		
		if (selectedIndex < 0 || selectedIndex > images.length - 1) {
			selectedIndex = images.length - 1;
		}
		
		if (previousIndex / columns == selectedIndex / columns)
			move = false;
		
		return move;
	}
	
	/**
	 * Compares the selection with lastRow * columns and firstRow * columns and shifts the window
	 * by one row when the selection falls outside it or on the boundary. For example, with 3
	 * columns and 2 visible rows from row 0, lastRow is 1; index 4 > 3 moves the window to rows
	 * 1..2, and index 3 shifts it in the given direction.
	 */
	public final boolean onPointerScroll(final int visibleHeight, final int direction) {
		visibleRows = visibleHeight / (imageHeight + 2);
		lastRow = firstRow + visibleRows - 1;
		
		if (selectedIndex > lastRow * columns) {
			firstRow ++; lastRow ++;
			
			return true;
		} else if (selectedIndex < firstRow * columns) {
			firstRow --; lastRow --;
			
			return true;
		} else if (selectedIndex == lastRow * columns || selectedIndex < (firstRow * columns)) {
			if (direction == 0x01) {
				firstRow ++;
				lastRow ++;
			} else if (direction == -0x01) {
				firstRow --;
				lastRow --;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Call after onPointerScroll. A selection past the window (wrapped to the end) snaps the
	 * window to the last rows and returns 1; one before the window snaps it to the top and returns
	 * 2; otherwise it returns 0.
	 */
	public final int scrollAfterSelection() {
		if (selectedIndex > lastRow * columns) {
			lastRow = rows - 1;
			firstRow = lastRow - visibleRows + 1;
			
			return 0x01;
		} else if (selectedIndex < firstRow * columns) {
			firstRow = 0;
			lastRow = firstRow + visibleRows - 1;
			
			return 0x02;
		}
		
		return 0x00;
	}
	
	public final String getSelectedCaption() {
		// captions must have an entry for every image index.
		return captions[selectedIndex];
	}
	
	public final int getRowHeight() {
		return imageHeight + 2;
	}
}
