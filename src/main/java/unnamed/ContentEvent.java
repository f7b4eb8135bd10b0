package unnamed;

/**
 * Layer shown above the root form (popup, menu, dialog).
 */
public class ContentEvent extends Event {

    public ContentEvent(int accountId, SoftKeyBar softKeys) {
        super(accountId, softKeys);
    }

    /** Layer 0-5 this event goes on; showing it clears that layer and all above. */
    public int getLayerIndex() {
        return 1;
    }

    /** Height the layer slides up by in transition 5; 0 means no slide. */
    public int getHeight() {
        return root != null ? root.getHeight() : 0;
    }
}
