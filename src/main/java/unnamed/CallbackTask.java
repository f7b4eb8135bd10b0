package unnamed;

/** Task to execute a callback on the screen. */

public final class CallbackTask extends Task {
    private Object payload;
    private Callback listener;

    /**
     * Creates a new instance of CallbackTask
     */
    public CallbackTask(Object payload) {
        super(false);
        this.payload = payload;
    }

    public CallbackTask(final Object payload, final Callback listener) {
        super(false);
        this.payload = payload;
        this.listener = listener;
    }

    /**
     * A set listener always receives the payload. Otherwise the payload goes to the current root
     * form only if it implements Callback, and is dropped if not.
     */
    public final void run() {
        if (listener != null) { //send to particular screen
            listener.onCallback(payload);
            return;
        }
        // send to current screen
        final Screen screen = MainCanvas.getInstance().getRootForm();
        if (screen instanceof Callback)
            ((Callback) screen).onCallback(payload);
    }
}
