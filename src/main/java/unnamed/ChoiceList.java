package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Exclusive choice among strings. Type 0 lists every entry and up/down move the choice; any other
 * type shows only the chosen entry and fire opens a popup menu of all entries. A non-empty label is
 * shown as a caption row; wrap lets the selection run round from one end to the other.
 */
final public class ChoiceList extends UiComponent implements Scrollable, Clickable {
	private static final Font font = StyleManager.fontMedium;
	private final int accountId;
	private final int type;
	private final String[] items;
	private final String label;
	private final boolean wrap;
	private int selectedIndex;
	private int firstVisible;
	private int visibleRows;

	public ChoiceList(int accountId, int type, String[] items, int selectedIndex, String label, boolean wrap) {
		this.accountId = accountId;
		this.type = type;
		this.items = items;
		this.label = label;
		this.wrap = wrap;
		this.selectedIndex = Math.max(0, Math.min(selectedIndex, items.length - 1));
		this.visibleRows = type == 0 ? items.length : 1;
		focusable = true;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void choose(int index) {
		selectedIndex = index;
		showSelected();
		MainCanvas.getInstance().requestRepaint();
	}

	private int rowHeight() {
		return font.getHeight() + (StyleManager.menuPad << 1);
	}

	private int captionHeight() {
		return label != null && label.length() > 0 ? rowHeight() : 0;
	}

	public final int getHeight() {
		return captionHeight() + visibleRows * rowHeight();
	}

	/**
	 * A type 0 list shows as many rows as its parent's height leaves room for.
	 */
	public final void layoutChildren() {
		UiComponent parent = getParent();
		if (type == 0) {
			visibleRows = items.length;
			if (parent != null && parent.getHeight() > 0) {
				visibleRows = Math.max(1, Math.min(items.length, (parent.getHeight() - captionHeight()) / rowHeight()));
			}
		}
		showSelected();
	}

	private void showSelected() {
		if (type != 0) {
			return;
		}
		if (selectedIndex < firstVisible) {
			firstVisible = selectedIndex;
		} else if (selectedIndex >= firstVisible + visibleRows) {
			firstVisible = selectedIndex - visibleRows + 1;
		}
	}

	public final boolean canMoveUp(int key) {
		if (type != 0 || (key != -1 && key != -2)) {
			return false;
		}
		int index = selectedIndex + (key == -1 ? -1 : 1);
		if (index < 0 || index >= items.length) {
			if (!wrap) {
				return false;
			}
			index = index < 0 ? items.length - 1 : 0;
		}
		choose(index);
		return true;
	}

	public final boolean canMoveDown(int key) {
		return canMoveUp(key);
	}

	/**
	 * Other types than 0 open the popup of all entries.
	 */
	public final boolean handleClick() {
		if (type == 0) {
			return false;
		}
		MenuItem[] entries = new MenuItem[items.length];
		for (int i = 0; i < items.length; i++) {
			entries[i] = new ItemSelectCommand(this, i, items[i]);
		}
		MainCanvas.getInstance().showScreenWithTransition(new PopupMenu(entries, selectedIndex, 0), 5);
		return true;
	}

	public final void paint(Graphics g) {
		int[] clip = MainCanvas.saveClip(g);
		g.clipRect(posX, posY, width, getHeight());
		g.setFont(font);
		int y = posY;
		if (captionHeight() > 0) {
			g.setColor(StyleManager.getColor(accountId, 1));
			g.drawString(label, posX + StyleManager.menuPad, y + StyleManager.menuPad, Graphics.TOP | Graphics.LEFT);
			y += rowHeight();
		}
		if (type == 0) {
			for (int i = firstVisible; i < firstVisible + visibleRows && i < items.length; i++, y += rowHeight()) {
				paintRow(g, y, i, i == selectedIndex);
			}
		} else if (items.length > 0) {
			paintRow(g, y, selectedIndex, hidden);
		}
		MainCanvas.restoreClip(g, clip);
	}

	private void paintRow(Graphics g, int y, int index, boolean marked) {
		int h = rowHeight();
		int mark = font.getHeight() - 4;
		// hidden is the focus flag: the chosen row of a focused list is filled
		if (marked && hidden) {
			g.setColor(StyleManager.getColor(accountId, 3));
			g.fillRect(posX, y, width, h);
		}
		g.setColor(StyleManager.getColor(accountId, 1));
		int x = posX + StyleManager.menuPad;
		if (type == 0) {
			g.drawArc(x, y + (h - mark) / 2, mark, mark, 0, 360);
			if (index == selectedIndex) {
				g.fillArc(x + 3, y + (h - mark) / 2 + 3, mark - 5, mark - 5, 0, 360);
			}
			x += mark + StyleManager.menuPad;
		}
		g.drawString(items[index], x, y + StyleManager.menuPad, Graphics.TOP | Graphics.LEFT);
	}

	public final boolean isFocusSelectable() {
		return type != 0;
	}

	public final boolean isActive() {
		return false;
	}

	public final boolean canScroll() {
		return false;
	}

	public final void onScrollStart() {
	}

	public final void onScrollEnd() {
	}

	public final boolean handleBack() {
		return false;
	}
}
