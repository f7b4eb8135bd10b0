/*
 * Menu item that hands its stored index to ChoiceList.choose when executed and always returns
 * true.
 */
package unnamed;

final public class ItemSelectCommand extends MenuItem
{
    private ChoiceList cs;
    private int id;

    public ItemSelectCommand(ChoiceList cs, int index, String name)
    {
        super(null, name);
        this.cs = cs;
        this.id = index;
    }

    public final  boolean execute()
    {
        cs.choose(id);
        return true;
    }
}
