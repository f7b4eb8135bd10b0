package unnamed;

/**
 * Clickable interface.
 *
 */
public interface Clickable {

    /**
     * Use this to verify, if an action happened.
     *
     * @return true, if other objects don't need to handle the event, false, if the event can be passed to other objects automatically
     */
    boolean handleClick();

}
