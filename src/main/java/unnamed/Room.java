/*
 * Holds one chat room or room invitation with its free attributes and conversation, and stores it
 * as a Persistable record. write and read use the same field order, ending with the attribute
 * pairs and the conversation, so any added field must go into both at the same position.
 * readOldVersion reads with the current layout, and getStoreName gives no store name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A chat room, or an invitation to one. inviter is null for an own room and set for an
 * invitation. code is the room password, extra a free description shown as subtitle.
 */
final public class Room implements Persistable
{
    public String key;
    public String name;
    public String inviter;
    public String code;
    public String extra;
    public String invitationId;
    public boolean accepted;
    public boolean enabled = true;
    public Hashtable attributes = new Hashtable();
    public Conversation conversation = new Conversation();

    public Room()
    {
    }

    public final void setKey(String key)
    {
        this.key = key;
    }

    public final String getRoomKey()
    {
        return key;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final String getInviter()
    {
        return inviter;
    }

    public final String getSubtitle()
    {
        return extra;
    }

    /** Copies all entries of the table into the attributes. */
    public final void putAttributes(Hashtable table)
    {
        // Entries already present under the same key are overwritten; keys absent from table stay
        // as they are.
        Enumeration e = table.keys();
        while (e.hasMoreElements())
        {
            Object attribute = e.nextElement();
            attributes.put(attribute, table.get(attribute));
        }
    }

    public final void write(DataOutputStream dos) throws IOException
    {
        Message.writeText(dos, key);
        Message.writeText(dos, name);
        // The flag records whether there is an inviter, so read can bring back null for an own
        // room.
        dos.writeBoolean(inviter != null);
        Message.writeText(dos, inviter);
        Message.writeText(dos, code);
        Message.writeText(dos, extra);
        Message.writeText(dos, invitationId);
        dos.writeBoolean(accepted);
        dos.writeBoolean(enabled);
        // The count comes first so read knows how many key/value pairs follow; keys and values are
        // stored through toString.
        dos.writeInt(attributes.size());
        Enumeration e = attributes.keys();
        while (e.hasMoreElements())
        {
            Object attribute = e.nextElement();
            dos.writeUTF(attribute.toString());
            dos.writeUTF(attributes.get(attribute).toString());
        }
        conversation.write(dos);
    }

    public final void read(DataInputStream dis) throws IOException
    {
        key = Message.readText(dis);
        name = Message.readText(dis);
        // The inviter text is read in every case to keep the stream position, then dropped when
        // the flag was false.
        boolean invited = dis.readBoolean();
        inviter = dis.readUTF();
        if (!invited)
        {
            inviter = null;
        }
        code = Message.readText(dis);
        extra = Message.readText(dis);
        invitationId = Message.readText(dis);
        accepted = dis.readBoolean();
        enabled = dis.readBoolean();
        int count = dis.readInt();
        // A fresh table drops any attributes set before reading, and each stored key and value
        // comes back as a String.
        attributes = new Hashtable();
        for (int i = 0; i < count; i++)
        {
            String attribute = dis.readUTF();
            attributes.put(attribute, dis.readUTF());
        }
        conversation.read(dis);
    }

    public final String getStoreName()
    {
        return null;
    }

    public final String getHeader()
    {
        return "Room" + VersionController.getVersionTag();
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
