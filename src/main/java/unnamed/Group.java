package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A contact group. Members are kept in display-name order, ignoring case; they are not stored,
 * DataModel rebuilds them from the contacts' addresses. A member with status 3 or more counts as
 * offline.
 */
final public class Group implements Persistable
{
    /** Name of the group DataModel always keeps (key "2"). */
    public static String defaultName = "2";

    private String key;
    private String name;
    private boolean expanded = true;
    private Vector members = new Vector();

    public Group()
    {
    }

    public final void setKey(String key)
    {
        this.key = key;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    /** The name, or the key when there is no name. */
    public final String getSortName()
    {
        return name != null ? name : key;
    }

    /** Shown when the name has no text. */
    public final String getDescription()
    {
        return key;
    }

    /** Adds the contact at its sorted place, unless it is a member already. */
    public final void addMember(ContactEntry contact)
    {
        if (members.contains(contact))
        {
            return;
        }
        String name = contact.getDisplayName();
        name = name == null ? "" : name.toLowerCase();
        int i = 0;
        while (i < members.size())
        {
            String other = ((ContactEntry) members.elementAt(i)).getDisplayName();
            if (other != null && other.toLowerCase().compareTo(name) > 0)
            {
                break;
            }
            i++;
        }
        members.insertElementAt(contact, i);
    }

    /** True when the contact was a member. */
    public final boolean removeMember(ContactEntry contact)
    {
        return members.removeElement(contact);
    }

    /**
     * Appends the members to out and returns it. A collapsed group adds nothing unless
     * includeCollapsed; without includeOffline only members with status below 3 are added.
     */
    public final Vector collectMembers(Vector out, boolean includeCollapsed, boolean includeOffline)
    {
        if (!expanded && !includeCollapsed)
        {
            return out;
        }
        for (int i = 0; i < members.size(); i++)
        {
            ContactEntry contact = (ContactEntry) members.elementAt(i);
            if (includeOffline || contact.getStatus() < 3)
            {
                out.addElement(contact);
            }
        }
        return out;
    }

    /** Appends the members with this status to out and returns it. */
    public final Vector collectByStatus(Vector out, int status)
    {
        for (int i = 0; i < members.size(); i++)
        {
            ContactEntry contact = (ContactEntry) members.elementAt(i);
            if (contact.getStatus() == status)
            {
                out.addElement(contact);
            }
        }
        return out;
    }

    /** Number of members, offline ones left out when hideOffline. */
    public final int getItemCount(boolean hideOffline)
    {
        if (!hideOffline)
        {
            return members.size();
        }
        int count = 0;
        for (int i = 0; i < members.size(); i++)
        {
            if (((ContactEntry) members.elementAt(i)).getStatus() < 3)
            {
                count++;
            }
        }
        return count;
    }

    public final boolean isExpanded()
    {
        return expanded;
    }

    public final void toggleExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public final void write(DataOutputStream dos) throws IOException
    {
        Message.writeText(dos, key);
        Message.writeText(dos, name);
        dos.writeBoolean(expanded);
    }

    public final void read(DataInputStream dis) throws IOException
    {
        key = Message.readText(dis);
        name = Message.readText(dis);
        expanded = dis.readBoolean();
    }

    public final String getStoreName()
    {
        return null;
    }

    public final String getHeader()
    {
        return "Group" + VersionController.getVersionTag();
    }

    public final void setDefaults()
    {
    }

    public final boolean readOldVersion(DataInputStream dis) throws IOException
    {
        read(dis);
        return true;
    }
}
