package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed protocol field: a two-character tag and either a plain value or a list of child
 * elements, as in "ST=(200,\"ok\")".
 */
final public class MessageElement
{
    private String tag;
    private String value;
    private Vector children;

    public MessageElement()
    {
    }

    public final String getTag()
    {
        return tag;
    }

    public final void setTag(String tag)
    {
        this.tag = tag;
    }

    public final String getValue()
    {
        return value;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    public final void appendValue(String s)
    {
        value = value == null ? s : value + s;
    }

    public final void addChild(MessageElement child)
    {
        if (children == null)
        {
            children = new Vector();
        }
        children.addElement(child);
    }

    public final boolean hasChildren()
    {
        return children != null && !children.isEmpty();
    }

    /** The child elements, or null for a plain value. */
    public final Vector getChildren()
    {
        return children;
    }

    /** True for the protocol flag "T". */
    public final boolean getBoolean()
    {
        return "T".equals(value);
    }

    public final int getInt()
    {
        return Integer.parseInt(value);
    }

    /** The values of the children, or the plain value alone. */
    public final String[] getStringArray()
    {
        if (children == null)
        {
            return new String[] { value };
        }
        String[] a = new String[children.size()];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = ((MessageElement) children.elementAt(i)).getValue();
        }
        return a;
    }

    /**
     * For each child that is itself a list long enough, maps the value of its entry keyIndex to
     * the value of its entry valueIndex: (0,1) name/value pairs, (1,0) alias/id pairs keyed by id.
     * Never null.
     */
    public final Hashtable getTable(int keyIndex, int valueIndex)
    {
        Hashtable table = new Hashtable();
        if (children == null)
        {
            return table;
        }
        int max = Math.max(keyIndex, valueIndex);
        for (int i = 0; i < children.size(); i++)
        {
            Vector entry = ((MessageElement) children.elementAt(i)).getChildren();
            if (entry != null && entry.size() > max)
            {
                String k = ((MessageElement) entry.elementAt(keyIndex)).getValue();
                String v = ((MessageElement) entry.elementAt(valueIndex)).getValue();
                if (k != null && v != null)
                {
                    table.put(k, v);
                }
            }
        }
        return table;
    }
}
