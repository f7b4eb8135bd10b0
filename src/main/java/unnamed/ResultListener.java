package unnamed;

/** Listener notified about the state of a request. */
public interface ResultListener {
    /**
     * Each callback receives the request whose state changed.
     */
    void onUpdate(final RequestState req);

    void onReady(final RequestState req);

    void onClose(final RequestState req);
}
