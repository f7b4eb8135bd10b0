package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of a popup menu: a label and the action run when the row is clicked.
 */
public class MenuItem extends UiComponent implements Clickable {
	private static final Font font = StyleManager.menuFont;
	private final Task action;
	private final String label;
	private int layerType;

	public MenuItem(Task action, String label) {
		this.action = action;
		this.label = label;
		focusable = true;
	}

	/**
	 * Runs the action; false when the item has none.
	 */
	public boolean execute() {
		if (action == null) {
			return false;
		}
		Task.execute(action);
		return true;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * 0 for a main menu row, 1 for a submenu row (indented).
	 */
	public final void setLayerType(int type) {
		layerType = type;
	}

	/**
	 * The menus close before the action runs, unless the action opens a further menu.
	 */
	public final boolean handleClick() {
		if (!(action instanceof Dimension)) {
			MainCanvas.getInstance().clearBottomLayersAndRefresh();
		}
		execute();
		return true;
	}

	public int getHeight() {
		return font.getHeight() + (StyleManager.menuPad << 1);
	}

	public void paint(Graphics g) {
		int height = getHeight();
		// hidden is the focus flag of the row
		if (hidden) {
			g.setColor(StyleManager.focusColors[1]);
			g.fillRect(posX, posY, width, height);
		}
		g.setColor(hidden ? StyleManager.focusColors[0] : StyleManager.getColor(-1, 1));
		g.setFont(font);
		int[] clip = MainCanvas.saveClip(g);
		g.clipRect(posX, posY, width - StyleManager.menuPad, height);
		g.drawString(label, posX + StyleManager.menuPad + layerType * StyleManager.menuGap * 2, posY + StyleManager.menuPad, Graphics.TOP | Graphics.LEFT);
		MainCanvas.restoreClip(g, clip);
	}
}
