/*
 * Base node of the UI tree: it holds box geometry, padding, state flags, a child array with parent
 * links, and default paint and layout that recurse into children in array order. setBounds and
 * setSize go through the overridable setters, so subclass overrides such as a width that derives
 * columns still run. saveClip and restoreClip store one Graphics clip rectangle in fields to
 * bracket clipped drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class UiComponent {
	protected int posX, posY, width, height, minWidth, minHeight, paddingLeft, paddingTop, paddingRight, paddingBottom;
	
	protected boolean fixedSize, focusable, hidden, selected;

	/**
	 * Only one saved rectangle exists per instance, so a second saveClip before restoreClip
	 * overwrites the first.
	 */
	private int clipX;
	protected int clipY;
	private int clipWidth;
	protected int clipHeight;
	
	protected int zOrder;
	private UiComponent parent;
	
	protected UiComponent[] children;
	
	public void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}
	
	/**
	 * Width is set before height, so a subclass setWidth that changes its content runs before the
	 * height is stored.
	 */
	public final void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public final void setBounds(int posX, int posY, int width, int height) {
		setPosition(posX, posY);
		setSize(width, height);
	}
	
	public final void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
	}
	
	public void setFocusable(boolean focusable) { this.focusable = focusable; }
	
	public void setHidden(boolean hidden) { this.hidden = hidden; }
	
	public final void setParent(UiComponent parent) { this.parent = parent; }
	
	public final void setFixedSize(boolean fixedSize) { this.fixedSize = fixedSize; }
	
	public final int getPosX() {
		return posX;
	}
	
	public final int getPosY() {
		return posY;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public boolean isFocusable() {
		return focusable;
	}
	
	public final boolean isHidden() {
		return hidden;
	}
	
	public final UiComponent getParent() {
		return parent;
	}

	public final boolean isSelected() {
		return selected;
	}
	
	/**
	 * Children paint in array order, so later ones draw over earlier ones; zOrder is not read
	 * here.
	 */
	public void paint(Graphics g) {
		if(children != null) {
			for(int i = 0; i < children.length; i++) {
				children[i].paint(g);
			}
		}
	}
	
	/**
	 * By default the offset is ignored and a plain paint is done.
	 */
	public void paintWithOffset(Graphics g, int offset) {
		this.paint(g);
	}
	
	public void layoutChildren() {
		if(children != null) {
			for(int i = 0; i < children.length; i++) {
				children[i].layoutChildren();
			}
		}
	}
	
	public final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	
	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public final UiComponent[] getChildren() {
		return children;
	}
	
	/**
	 * Null entries are dropped and order is kept. For example, {null, a, b} becomes {a, b}.
	 * Without nulls, the caller's array is stored as is and shared. A null items array throws
	 * NullPointerException.
	 */
	public void setChildren(UiComponent[] items) {
		int to = 0;
		
		for (int i = 0; i < items.length; i++)
			if (items[i] != null)
				to ++;

		if (to == items.length)
			this.children = items;
		else {
			children = new UiComponent[to]; int j = 0;

			for (int i = 0; i < items.length; i++)
				if (items[i] != null)
					children[j ++] = items[i];
		}
		
		// Every child is unhidden and reparented, so hiding done before this call is undone.
		for (int i = 0; i < children.length; i++) {
			children[i].hidden = false;
			children[i].parent = this;
		}
	}
	
	public final UiComponent getPreviousSibling(UiComponent child) {
		int previousIndex;
		int index = indexOfChild(child);

		// Returns null for the first child and for a component that is not a child, since -1 - 1
		// is negative.
		return ((previousIndex = index - 1) > -1 && previousIndex >= 0) ? children[previousIndex] : null;
	}
	
	public final UiComponent getNextSibling(UiComponent child) {
		int nextIndex;
		int index = indexOfChild(child);

		// Returns null for the last child and for a component that is not a child; the index check
		// comes first, so a null children array is not read.
		return (index > -1 && (nextIndex = index + 1) < children.length) ? children[nextIndex] : null;
	}
	
	/**
	 * Matches by identity, not equals.
	 */
	public final int indexOfChild(UiComponent child) {
		if(children != null)
			for(int i = 0; i < children.length; i++)
				if(children[i] == child)
					return i;
		
		return -1;
	}
	
	public final UiComponent getRoot() {
		UiComponent result = this;
		
		while (result.parent != null)
			result = result.parent;
		
		return result;
	}
	
	public final void setZOrder(int depth) {
		this.zOrder = depth;
	}
	
	/**
	 * Walks up past fixedSize ancestors and lays out the first ancestor that is not fixed; does
	 * nothing if every ancestor is fixed.
	 */
	public final void focusNext() {
		UiComponent relative = this.parent;
		
		while(relative != null && relative.fixedSize)
			relative = relative.parent;

		if(relative != null)
			relative.layoutChildren();
	}
	
	/**
	 * Re-links parents through the whole subtree, which covers children that were placed without
	 * setChildren.
	 */
	public final void relinkChildren() {
		if (children != null)
			for (int i = 0; i < children.length; i++) {
				children[i].parent = this;
				children[i].relinkChildren();
			}
	}
}
