/*
 * Edits a single-line, bounded text buffer with multi-tap number keys and keeps a horizontal
 * window of characters, from viewStart to viewEnd, that fits the drawn width. It paints a frame,
 * the input-mode label, the visible text and a blinking caret. cursor is the index of the
 * character just before the caret, and -1 means the caret is before the first character.
 * insertChar, deleteChar, moveCursor, pressKey and setText move the cursor and the window, then
 * call updateViewport to refit the window to availWidth. availWidth is only known after the first
 * paint, so until then updateViewport just records a pending layout that paintWithOffset replays.
 * Masked fields show asterisks, with the last typed character visible for a short time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Text field with text wrapping and T9 input method. */
public class T9TextField extends InputFieldBase {
    /** left most visible character */
    private int viewStart;
    /** right most visible character */
    private int viewEnd;
    /**
     * Pixel width available for text; it is -1 until paintWithOffset computes it on every paint.
     */
    private int availWidth;
    /** last key pressed */
    private int lastKey;
    /** pending update */
    private boolean layoutPending, pendingLeft;
    /** widest input mode label */
    private int maxLabelWidth;
    /**
     * Frame colours used when isHidden() is false; activeColors is used otherwise.
     */
    private int[] idleColors = new int[] {0xA8A8A8, 0xFFFFFF};
    private int[] activeColors;

    /**
     * The buffer capacity and the length limit both come from maxLength. clearState leaves an
     * empty buffer, cursor -1 and an empty window; activeColors takes colour 1 of the given style.
     */
    public T9TextField(int styleIndex, InputMode[] modes, int maxLength, int width, int constraints) {
        super(width, constraints, modes);
        buffer = new StringBuffer(maxLength);
        this.maxLength = maxLength;
        this.setFocusable(true);
        availWidth = -1;
        hint = null;
        maxLabelWidth = -1;
        setEnabled(false);
        this.styleIndex = styleIndex;
        clearState();
        activeColors = new int[]{StyleManager.getColor(styleIndex, 1), 0xffffff};
    }

    public T9TextField(int styleIndex, int maxLength, int width, int constraints) {
        // Defaults to the primary, secondary and tertiary input modes, in that order.
        this(styleIndex, new InputMode[]{InputMode.PRIMARY, InputMode.SECONDARY, InputMode.TERTIARY}, maxLength, width, constraints);
    }

    /**
     * Puts the caret at viewEnd and restarts the window at 0. The refit is left for the next
     * paint, which first tries the right side.
     */
    public final void resetCursor(final int parType) {
        super.resetCursor(parType);
        cursor = viewEnd;
        viewStart = 0;
        layoutPending = true;
        pendingLeft = false;
    }

    /**
     * Besides emptying the buffer, returns to the first input mode and sets cursor and viewEnd to
     * -1, which means no character and an empty window.
     */
    protected final void clearState() {
        super.clearState();
        layoutPending = false;
        lastKey = -1;
        buffer = new StringBuffer(maxLength);
        // Reset to the first input mode
        keySetIndex = 0;
        cursor = -1;
        viewStart = 0;
        viewEnd = -1;
    }

    /**
     * Returns false once the buffer holds maxLength characters. At the end, for example "abc" with
     * cursor 2, the character is appended and the cursor and viewEnd become 3. The first character
     * (cursor reaching 0) sets hasText. Otherwise the character is inserted after the caret, and
     * the refit keeps the right side only when the caret was at viewEnd.
     */
    protected final boolean insertChar(final char charID) {
        if (buffer.length() >= maxLength) return false;
        boolean left;
        canRepeat = true;
        if (cursor == buffer.length() - 1) {
            buffer.append(charID);
            //show right side
            left = false;
            viewEnd++;
            cursor++;
            if (cursor == 0) { hasText = true; notifyState(hasText); }
        } else {
            if (cursor == viewEnd) {
                left = false;
                viewEnd++;
            } else {
                viewEnd++;
                left = true;
            }
            cursor++;
            buffer.insert(cursor, charID);
        }
        updateViewport(left);
        return true;
    }

    /**
     * First clamps viewEnd to the cursor or to the end of the text. If the window text is wider
     * than activeWidth, a left refit drops characters from the right end, while a right refit
     * advances viewStart. The leftover room is then filled from the other side: a left refit moves
     * viewStart back while characters fit, and a right refit extends viewEnd forward.
     */
    private void updateViewport(final boolean left) {
        // Before the first paint there is no width to measure, so only the request and its side
        // are stored.
        if (availWidth == -1) {
            layoutPending = true;
            pendingLeft = left;
            return;
        }
        layoutPending = false;
        final String string = maskText(this.getText(), cursor);
        if (cursor > viewEnd) viewEnd = cursor;
        else if (viewEnd >= string.length()) viewEnd = string.length() - 1;
        if (viewStart <= -1) viewStart = 0;
        int activeWidth = availWidth;
        // room for the cursor
        if (cursor == viewEnd) activeWidth--;
        int width = StyleManager.toolbarFont.stringWidth(maskText(getSubstring(viewStart, viewEnd), cursor - viewStart));
        int temp = 0;
        int i = 0;
        // Here temp measures the characters cut off; the loop stops once the remaining width fits.
        if (left) {
            while ((width - temp) > activeWidth) {
                viewEnd--;
                i++;
                temp = StyleManager.toolbarFont.substringWidth(string, viewEnd, Math.min(buffer.length() - 1, i + 1));
            }
        } else {
            while ((width - temp) > activeWidth) {
                i++;
                temp = StyleManager.toolbarFont.substringWidth(string, viewStart, i);
            }
            viewStart += i;
        }
        // temp now holds the pixel width still shown, which the fill loops below compare with
        // activeWidth.
        temp = width - temp;
        i = 0;
        if (left) {
            while (viewStart > 0) {
                i++;
                if (temp + StyleManager.toolbarFont.substringWidth(string, viewStart - 1, i) > activeWidth) break;
                viewStart--;
            }
        } else {
            for (int j = string.length() - 1; viewEnd + i < j;) {
                if (temp + StyleManager.toolbarFont.substringWidth(string, viewEnd + 1, i + 1) > activeWidth) break;
                i++;
            }
            viewEnd += i;
        }
    }

    /**
     * Removes the character before the caret and steps back; the window shifts left when the
     * cursor falls below viewStart. Returns false when the caret is already before the first
     * character (cursor -1). hasText is cleared once the text is blank.
     */
    public boolean deleteChar() {
        if (cursor >= 0) {
            showLastChar = false;
            buffer.deleteCharAt(cursor);
            cursor--;
            if (cursor < viewStart)
                viewStart--;
            updateViewport(true);
            if (isBlank()) { hasText = false; notifyState(hasText); }
            return true;
        }
        return false;
    }

    /**
     * pos is relative and the result must lie between -1 and length-1. For example, with cursor 0,
     * a pos of -1 reaches -1 and is accepted, but a further -1 is rejected with false. The window
     * is nudged one character toward the cursor and then refitted.
     */
    final public boolean moveCursor(int pos) {
        int newCursor = cursor + pos;
        if (newCursor >= -1 && newCursor < buffer.length()) {
            cursor = newCursor;
            resetKeyState();
            if (cursor <= viewStart) {
                viewStart--;
                updateViewport(true);
            } else if (cursor > viewEnd) {
                viewEnd++;
                updateViewport(false);
            }
            return true;
        }
        return false;
    }

    protected final boolean pressKey(int keyCode) {
        // A key with no characters in the current mode returns false without touching lastKey or
        // lastKeyTime.
        if (modes[keySetIndex].getCharCount(keyCode) < 1) {
            return false;
        }
        int offset = 0;
        long now = System.currentTimeMillis();
        long keyTimeDiff = now - lastKeyTime;
        lastKeyTime = now;
        boolean successful = false;
        // The same key again, within repeatWindow, on a key with several characters, cycles in
        // place. For a key with three characters the count runs 0, 1, 2, 0.
        if (keyCode == lastKey && modes[keySetIndex].getCharCount(keyCode) > 1 && keyTimeDiff < repeatWindow) {
            if (canRepeat) {
                keyPressCounts[keyCode] = (keyPressCounts[keyCode] + 1) % modes[keySetIndex].getCharCount(keyCode);
                char charID = modes[keySetIndex].getChar(keyCode, keyPressCounts[keyCode]);
                if (cursor < buffer.length()) {
                    // replace the character at the cursor with the next one of the key
                    buffer.deleteCharAt(cursor);
                    buffer.insert(cursor, charID);
                    if (cursor != viewEnd) {
                        viewEnd++;
                        updateViewport(true);
                    }
                    successful = true;
                }
            }
        } else {
            // A new key inserts the key's first character and restarts its count. A full buffer
            // clears canRepeat instead, so later presses cannot cycle.
            if (buffer.length() < maxLength) {
                keyPressCounts[keyCode] = 0;
                successful = insertChar(modes[keySetIndex].getChar(keyCode, 0));
            } else {
                successful = false;
                canRepeat = false;
            }
        }
        lastKey = keyCode;
        if (successful) showLastChar = true;
        return successful;
    }

    /** Sets the text to be displayed in this text field.
     *
     * @param parString the new text the be displayed.
     * @param cursorAtEnd whether the cursor is placed after the last character.
     */
    public final void setText(String parString, boolean cursorAtEnd) {
        // The text is cut to maxLength, so "hello" with maxLength 3 becomes "hel". With the cursor
        // at the end the refit keeps the right side; otherwise it keeps the left side from 0.
        clearState();
        final int count = parString.length() <= maxLength ? parString.length() : maxLength;
        for (int baseIndex = 0; baseIndex < count; ++baseIndex)
            buffer.append(parString.charAt(baseIndex));
        if (cursorAtEnd) {
            cursor = buffer.length() - 1;
            viewEnd = cursor;
        } else {
            cursor = -1;
            viewStart = 0;
            viewEnd = buffer.length() - 1;
        }

        hasText = buffer.length() > 0;
        // hasText is always updated, but listeners are only notified while the field is hidden and
        // editing.
        if (isHidden() && isEditing()) notifyState(hasText);
        updateViewport(!cursorAtEnd);
    }

    /** Preferred height in pixels */
    public int getHeight() {
        // The font height plus the top and bottom padding, plus twice footerPad.
        return StyleManager.footerPad * 2 + paddingTop + paddingBottom + StyleManager.toolbarFont.getHeight();
    }

    /** replace text entry if in password mode */
    private String maskText(String input, int aPos) {
        // Blank text gives "" and unmasked text is returned as it is. Otherwise every character
        // becomes '*' except the one at aPos while showLastChar and isHidden() hold, so "abc" with
        // aPos 2 gives "**c".
        if (isBlank()) return "";
        else if (!isMasked()) return input;

        String result = "";
        int len = input.length();
        for (int i = 0; i < len; ++i) {
            if ((i == aPos && isHidden() && showLastChar)) // show last typed char
                result = result + input.charAt(aPos);
            else
                result = result + "*";
        }
        return result;
    }

    public final void paintWithOffset(final Graphics gc, final int priority) {
        gc.setFont(StyleManager.toolbarFont);
        // The widest mode label is measured once and cached, because it depends only on the modes
        // and the font.
        if (maxLabelWidth == -1) {
            maxLabelWidth = StyleManager.toolbarFont.stringWidth(modes[0].getLabel());
            for (int i = 0, w = modes.length; i < w; i++) {
                int t = StyleManager.toolbarFont.stringWidth(modes[i].getLabel());
                if (t > maxLabelWidth) maxLabelWidth = t;
            }
        }
        int dx = posX + paddingLeft, dy = posY + paddingTop, cellW = width - paddingLeft - paddingRight;
        final int cellH = StyleManager.toolbarFont.getHeight() + StyleManager.footerPad * 2;
        // The horizontal inset from posX is paddingLeft plus one and a half footerPad, using
        // integer division. With paddingLeft 2 and footerPad 4 it is 8, so cellWidth is width -
        // 16.
        final int padding = dx + StyleManager.footerPad + StyleManager.footerPad / 2 - posX;
        final int cellWidth = (width - padding * 2);
        availWidth = cellWidth - maxLabelWidth - StyleManager.footerPad;
        if (layoutPending) {
            updateViewport(pendingLeft);
            // If the replayed refit still leaves the cursor outside the window, a refit toward the
            // other side is tried.
            if (cursor < viewStart || cursor > viewEnd) updateViewport(!pendingLeft);
        }
        final int borderWidth;
        final int[] colors;
        if (isHidden()) {
            borderWidth = 3;
            colors = activeColors;
        } else {
            borderWidth = 1;
            colors = idleColors;
        }
        ArrowPainter.drawFrame(gc, dx, dy, cellW, cellH, 3, borderWidth, colors);
        if (isHidden() && isEditing()) {
            String mText = isT9Mode() ? "T9" : modes[keySetIndex].getLabel();
            // Centres the shorter label within the space reserved for the widest one, measured
            // from the right edge.
            int midPadding = (maxLabelWidth - StyleManager.toolbarFont.stringWidth(mText)) / 2;
            gc.setColor(0xC0C0C0);
            gc.drawString(mText, posX + width - padding - midPadding, dy + StyleManager.footerPad, Graphics.TOP | Graphics.RIGHT);
        }
        gc.setColor(0x000000);
        saveClip(gc);
        gc.clipRect(dx + StyleManager.footerPad, dy + StyleManager.footerPad, cellW - 2 * StyleManager.footerPad, cellH - 2 * StyleManager.footerPad);
        final long currentTimeDiff = System.currentTimeMillis() - lastKeyTime;
        // The last typed character stays visible for 1.5 s after the last key press, then is
        // masked again on the next paint.
        if (isHidden() && isMasked() && showLastChar && currentTimeDiff > 1500L)
            showLastChar = false;
        String text;
        // A masked, non-blank field that is not being edited always shows ten asterisks, whatever
        // the text length.
        if (!isEditing() && isMasked() && !isBlank()) text = "**********";
        else if (!isEditing()) {
            // show as many characters as fit into the cell
            int width = cellWidth;
            String converted = "";
            String displayed = getText();
            int temp = 0;
            for (int j = 0; j < buffer.length(); j++) {
                final int l = StyleManager.toolbarFont.substringWidth(displayed, j, 1);
                if (temp + l > width) break;
                converted = converted + displayed.charAt(j);
                temp += l;
            }
            text = converted;
        } else text = maskText(getSubstring(viewStart, viewEnd), cursor - viewStart);

        gc.drawString(text, this.posX + padding, dy + StyleManager.footerPad, Graphics.TOP | Graphics.LEFT);
        // priority 2 is the tick of the timer started below, which toggles the caret blink.
        if (priority == 2) cursorVisible = !cursorVisible;
        if (isEditing() && isHidden()) {
            // Each paint while editing schedules the next blink tick, so the caret keeps toggling.
            MainCanvas.getInstance().scheduleRepaint(blinkPeriod, this, 2);
        }
        // No caret is drawn in T9 mode. Its x position is the width of the masked text from
        // viewStart to the cursor.
        if (isHidden() && isEditing() && cursorVisible && !isT9Mode()) {
            text = maskText(getSubstring(viewStart, cursor), cursor - viewStart);
            int pos = posX + padding + gc.getFont().stringWidth(text);
            dy += StyleManager.footerPad;
            gc.drawLine(pos, dy, pos, dy + StyleManager.toolbarFont.getHeight());
        }
        restoreClip(gc);
    }

    //prevent automatic key repeat due to press and hold
    public boolean handleKeyRepeat(final int keyID) {
        // A repeat reported for a key other than repeatKeyCode is logged and ignored.
        if (keyID != repeatKeyCode) {
            Logger.log("Emulator error: keyRepeated bug", 5); // keyPressed events repeat if key held
            return false;
        }
        if (isEditing()) {
            // Outside T9 mode, a held number key is pressed once for each character of that key,
            // stopping with true as soon as the character at the cursor is a digit. lastKeyTime is
            // refreshed before each press, so the time since the last key stays near zero. Any
            // other key is passed to handleKeyPress once.
            if (keyID >= Canvas.KEY_NUM0 && keyID <= Canvas.KEY_NUM9 && !isT9Mode()) {
                final int keyIndex = keyID - Canvas.KEY_NUM0;
                for (int i = 0; i < modes[keySetIndex].getCharCount(keyIndex); i++) {
                    if (buffer.charAt(cursor) >= '0' && buffer.charAt(cursor) <= '9') return true;
                    lastKeyTime = System.currentTimeMillis();
                    handleKeyPress(keyID);
                }
                return false;
            } else {
                return handleKeyPress(keyID);
            }
        }
        return false;
    }
}
