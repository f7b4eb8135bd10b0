package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Filter box of the contact list. It sees the keys before the list: typing a digit starts editing,
 * and every handled key re-filters the list. Fire and the navigation keys stay with the list.
 */
public final class SearchField extends T9TextField {
    private final ContactListView owner;

    public SearchField(int accountId, int maxLength, ContactListView owner) {
        super(accountId, maxLength, StyleManager.screenWidth, 0);
        this.owner = owner;
    }

    public void setText(String text) {
        setText(text, true);
    }

    /** Clears the text and leaves editing. */
    public void reset() {
        clearState();
        setEnabled(false);
    }

    /** The field shows the focus look while editing. */
    public void setEnabled(boolean editing) {
        super.setEnabled(editing);
        setHidden(editing);
    }

    public boolean handleKeyPress(int key) {
        if (key == -5 || !isEditing() && (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)) {
            repeatKeyCode = key;
            return false;
        }
        if (!isEditing()) {
            setEnabled(true);
        }
        if (!super.handleKeyPress(key)) {
            return false;
        }
        owner.onRefreshRequested(true);
        return true;
    }

    /** An emptied field leaves editing. */
    protected void notifyState(boolean hasText) {
        if (!hasText) {
            setEnabled(false);
        }
    }
}
