package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Source of the entries a CarouselView shows: their count, pictures and labels, and the action
 * run when one is selected.
 */
public interface Container {
	/** Called once by the view that shows this source. */
	void attach(CarouselView view);

	int getSize();

	/** Runs the entry's action; false when nothing changed. */
	boolean select(int index);

	/** "ON" when the view becomes active, "OFF" when it stops. */
	void onCommand(Object command);

	void onShow();

	void onHide();

	boolean isAvailable();

	/** Graphics anchor of an entry's image inside its cell, e.g. 3 (centred) or 24 (top right). */
	int getStyleId();

	int getItemWidth();

	int getItemHeight();

	String getLabel(int index);

	Image getImage(int index, boolean selected);
}
