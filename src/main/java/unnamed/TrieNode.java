/*
 * One node of a character trie owned by a PropertyMap, mapping string keys to values. put adds
 * keys while children is a Vector kept in ascending character order; toArray then turns each child
 * Vector into an Object[], and get reads only that array form, so all puts must come before
 * toArray and all lookups after it. get adds one to the map's count for each character it matches.
 */
package unnamed;

import java.util.Vector;

final class TrieNode
{
    private final PropertyMap trie;
    private char key;
    private Object value;
    private Object children;

    public TrieNode(PropertyMap trie, char ch)
    {
        this.trie = trie;
        value = null;
        children = null;
        this.key = ch;
    }

    /**
     * Returns the value previously stored under the key, or null for a new key; an empty key
     * stores on this node itself.
     */
    public final Object put(String key, Object value)
    {
        Object result;

        if (key.length() == 0)
        {
            result = this.value;
            this.value = value;
            return result;
        }

        int i;

        // children is Vector
        if (children == null)
        {
            children = new Vector();
        }
        else
        {
            for (i=0; i<((Vector)children).size(); i++)
            {
                if (((TrieNode)((Vector)children).elementAt(i)).key == key.charAt(0))
                {
                    return ((TrieNode)((Vector)children).elementAt(i)).put(key.substring(1, key.length()), value);
                }
            }
        }

        TrieNode child = new TrieNode(trie, key.charAt(0));

        boolean inserted = false;
        for (i=0; i<((Vector)children).size(); i++)
        {
            // The new child goes before the first child with a larger character, e.g. 'b' between
            // 'a' and 'c' lands at index 1; with none larger it is appended.
            if (child.key < ((TrieNode)((Vector)children).elementAt(i)).key)
            {
                ((Vector)children).insertElementAt(child, i);
                inserted = true;
                break;
            }
        }

        if (!inserted)
        {
            ((Vector)children).insertElementAt(child, ((Vector)children).size());
        }

        return child.put(key.substring(1, key.length()), value);
    }

    /**
     * Matches characters index to length-1 from this node; an empty range returns this node's
     * value, and a missing character returns null.
     */
    public final Object get(String key, int index, int length)
    {
        TrieNode node = this;

        // children is an Object[] once toArray() has run
        Object[] children = (Object[]) this.children;

        int i;
        while (index < length)
        {
            if (children == null)
            {
                return null;
            }

            boolean found = false;
            for (i=0; i<children.length; i++)
            {
                if (((TrieNode) children[i]).key == key.charAt(index))
                {
                    this.trie.count++;
                    node = (TrieNode) children[i];
                    children = (Object[]) node.children;
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                return null;
            }

            index++;
        }

        return node.value;
    }

    public final void toArray()
    {
        // Nodes already converted are skipped, so a second call changes nothing.
        if (children != null && children instanceof Vector)
        {
            Object[] children = new Object[((Vector)this.children).size()];
            ((Vector)this.children).copyInto(children);
            this.children = null;
            this.children = children;
            for (int i=0; i<children.length; i++)
            {
                ((TrieNode)children[i]).toArray();
            }
        }
    }
}
