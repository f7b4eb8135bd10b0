package unnamed;

/**
 * Interface to let an UI implementation handle up/down.
 */
public interface Navigable {

    /**
     * Request to navigate up.
     *
     * @return UI can move up?
     */
    boolean canMoveUp(int key);

    /**
     * Request to navigate down.
     *
     * @return UI can move down?
     */
    boolean canMoveDown(int key);

}
