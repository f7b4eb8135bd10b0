package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Editable one-line text with multi-tap entry. The text is kept in buffer; cursor is the index of
 * the character left of the caret (-1 before the first). Keys while editing: digits enter
 * characters of the current input mode, '#' switches the mode, left/right move the caret, clear
 * (-8) deletes; fire starts or ends editing.
 */
public abstract class InputFieldBase extends UiComponent implements Navigable {
    protected StringBuffer buffer;
    protected int maxLength;
    protected String hint;
    /** Style index. */
    protected int styleIndex;
    protected int cursor;
    /** Index of the current input mode in modes. */
    protected int keySetIndex;
    /** A further press of the same key may cycle the last character. */
    protected boolean canRepeat;
    protected boolean hasText;
    /** A masked field shows the last typed character for a moment. */
    protected boolean showLastChar;
    protected InputMode[] modes;
    protected long lastKeyTime;
    /** Multi-tap timeout in ms. */
    protected long repeatWindow = 1000;
    /** Presses of each key 0-9 in the running multi-tap sequence. */
    protected int[] keyPressCounts = new int[10];
    protected boolean cursorVisible = true;
    /** Caret blink period in ms. */
    protected int blinkPeriod = 500;
    protected int repeatKeyCode;

    private final int constraints;
    private boolean editing;

    /**
     * @param constraints TextField constraints; the PASSWORD bit masks the text
     */
    public InputFieldBase(int width, int constraints, InputMode[] modes) {
        this.width = width;
        this.constraints = constraints;
        this.modes = modes;
    }

    protected abstract boolean insertChar(char c);

    public abstract boolean deleteChar();

    public abstract boolean moveCursor(int step);

    /** Multi-tap press of key 0-9. */
    protected abstract boolean pressKey(int key);

    public abstract void setText(String text, boolean cursorAtEnd);

    public abstract boolean handleKeyRepeat(int key);

    public void setEnabled(boolean editing) {
        this.editing = editing;
        resetKeyState();
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isMasked() {
        return (constraints & TextField.PASSWORD) != 0;
    }

    /** Multi-tap only: there is no predictive mode. */
    public boolean isT9Mode() {
        return false;
    }

    public boolean isBlank() {
        return buffer.length() == 0;
    }

    public String getText() {
        return buffer.toString();
    }

    /** Characters from..to, both inclusive; "" when to is before from. */
    public String getSubstring(int from, int to) {
        return to < from ? "" : buffer.toString().substring(from, to + 1);
    }

    /** Ends the running multi-tap sequence: the next press inserts a new character. */
    public void resetKeyState() {
        lastKeyTime = 0;
    }

    protected void clearState() {
        hasText = false;
        showLastChar = false;
        canRepeat = true;
        for (int i = 0; i < keyPressCounts.length; i++) {
            keyPressCounts[i] = 0;
        }
        resetKeyState();
    }

    /** Ends the key sequence and shows the caret. */
    public void resetCursor(int type) {
        resetKeyState();
        cursorVisible = true;
    }

    /** Called when the field becomes empty or non-empty. */
    protected void notifyState(boolean hasText) {
        MainCanvas.getInstance().requestRepaint();
    }

    public boolean handleKeyPress(int key) {
        repeatKeyCode = key;
        if (key == -5) {
            setEnabled(!editing);
            return true;
        }
        if (!editing) {
            return false;
        }
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            pressKey(key - Canvas.KEY_NUM0);
            return true;
        }
        if (key == Canvas.KEY_POUND) {
            keySetIndex = (keySetIndex + 1) % modes.length;
            resetKeyState();
            return true;
        }
        if (key == -3 || key == -4) {
            return moveCursor(key == -3 ? -1 : 1);
        }
        return key == -8 && deleteChar();
    }

    public boolean canMoveUp(int key) {
        return handleKeyPress(key);
    }

    public boolean canMoveDown(int key) {
        return handleKeyRepeat(key);
    }

    public void paint(Graphics g) {
        paintWithOffset(g, zOrder);
    }
}
