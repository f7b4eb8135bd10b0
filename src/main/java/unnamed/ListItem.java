package unnamed;

/**
 * Representing one item on a list screen.
 *
 */
public abstract class ListItem extends UiComponent {

    /**
     * Enabled/disabled.
     */
    protected boolean enabled;
    /**
     * Index of the item.
     */
    protected int index;
    /**
     * Item count.
     */
    protected int count;
    /**
     * Offset of the item inside of the listing.
     */
    protected int offset;
    /**
     * Size (height) of the list item.
     */
    protected int size;


    /**
     * Get item height.
     *
     * @return Item height
     */
    public abstract int getItemHeight(int styleIndex);

}
