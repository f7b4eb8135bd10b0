package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One roster contact. Its addresses are the keys of the groups it belongs to. status is the
 * presence shown by icon and label (0 to 2 online states, 3 to 5 offline ones), clientType the
 * device kind (1 MP, 2 CO, 3 PD, 4 CL, 5 OT). The conversation, group membership and presence are
 * not stored; DataModel links them again after loading.
 */
final public class ContactEntry implements Persistable
{
    private String key;
    private String name;
    private String avatar;
    private String statusText;
    private String alias;
    private int status;
    private int clientType;
    private boolean online;
    private boolean deletable;
    private Vector addresses = new Vector();
    private Conversation conversation;
    private Object pendingRequest;

    public ContactEntry()
    {
    }

    public ContactEntry(String key, String name, String avatar, String address, String statusText, boolean online, int status)
    {
        this.key = key;
        this.name = name;
        this.avatar = avatar;
        if (address != null)
        {
            addresses.addElement(address);
        }
        this.statusText = statusText;
        this.online = online;
        this.status = status;
    }

    public final String getKey()
    {
        return key;
    }

    public final void setKey(String key)
    {
        this.key = key;
    }

    /** The name, or the key when there is none. */
    public final String getName()
    {
        return (name == null || name.length() == 0) ? key : name;
    }

    /** The alias when it has text, else getName(). */
    public final String getDisplayName()
    {
        return (alias == null || alias.length() == 0) ? getName() : alias;
    }

    public final void setAlias(String alias)
    {
        this.alias = alias;
    }

    public final String getAvatar()
    {
        return avatar;
    }

    /** The live vector of addresses (group keys). */
    public final Vector getAddresses()
    {
        return addresses;
    }

    /** Adds the address unless an equal one (for this account's key form) is there. */
    public final void addAddress(String address, int accountId)
    {
        if (!hasAddress(address, accountId))
        {
            addresses.addElement(address);
        }
    }

    public final boolean hasAddress(String address, int accountId)
    {
        for (int i = 0; i < addresses.size(); i++)
        {
            if (DateFormatter.keysMatch((String) addresses.elementAt(i), address, accountId))
            {
                return true;
            }
        }
        return false;
    }

    public final void removeAddress(String address)
    {
        addresses.removeElement(address);
    }

    public final Conversation getConversation()
    {
        return conversation;
    }

    public final void setConversation(Conversation conversation)
    {
        this.conversation = conversation;
    }

    public final int getStatus()
    {
        return status;
    }

    public final void setStatus(int status)
    {
        this.status = status;
    }

    public final String getStatusText()
    {
        return statusText;
    }

    public final void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public final boolean isOnline()
    {
        return online;
    }

    public final void setOnline(boolean online)
    {
        this.online = online;
    }

    public final int getClientType()
    {
        return clientType;
    }

    public final void setClientType(int clientType)
    {
        this.clientType = clientType;
    }

    /** A request of this contact still waiting for an answer, or null. */
    public final Object getPendingRequest()
    {
        return pendingRequest;
    }

    public final void setPendingRequest(Object pendingRequest)
    {
        this.pendingRequest = pendingRequest;
    }

    /** True when the contact may go away together with its conversation. */
    public final boolean isDeletable()
    {
        return deletable;
    }

    /** Back to a bare entry with only the key. */
    public final void reset()
    {
        name = null;
        avatar = null;
        statusText = null;
        alias = null;
        status = 0;
        clientType = 0;
        online = false;
        deletable = false;
        addresses = new Vector();
        conversation = null;
        pendingRequest = null;
    }

    public final void write(DataOutputStream dos) throws IOException
    {
        Message.writeText(dos, key);
        Message.writeText(dos, name);
        Message.writeText(dos, avatar);
        Message.writeText(dos, statusText);
        Message.writeText(dos, alias);
        dos.writeInt(clientType);
        dos.writeBoolean(deletable);
        dos.writeInt(addresses.size());
        for (int i = 0; i < addresses.size(); i++)
        {
            dos.writeUTF((String) addresses.elementAt(i));
        }
    }

    public final void read(DataInputStream dis) throws IOException
    {
        key = Message.readText(dis);
        name = Message.readText(dis);
        avatar = Message.readText(dis);
        statusText = Message.readText(dis);
        alias = Message.readText(dis);
        // Presence is not stored: a loaded contact is offline until the server tells otherwise.
        status = 3;
        online = false;
        clientType = dis.readInt();
        deletable = dis.readBoolean();
        int count = dis.readInt();
        addresses = new Vector(count);
        for (int i = 0; i < count; i++)
        {
            addresses.addElement(dis.readUTF());
        }
    }

    public final String getStoreName()
    {
        return null;
    }

    public final String getHeader()
    {
        return "ContactEntry" + VersionController.getVersionTag();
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
