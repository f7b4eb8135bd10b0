package unnamed;

/**
 * Receives the payload of a CallbackTask, such as a soft-key command string.
 */
public interface Callback {
    void onCallback(Object payload);
}
