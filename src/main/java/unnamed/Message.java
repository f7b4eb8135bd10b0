package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One chat message. Types: 1 user message, 2 contact request, 64 search hit, 512 system message.
 * An incoming message stays unread (isUnread) until markRead. A message with a room key belongs to
 * that room, otherwise to the conversation with getKey().
 */
final public class Message implements Persistable
{
    private int type;
    private String from;
    private String to = "";
    private String text = "";
    private String content;
    private String roomKey;
    private Vector categories;
    private long time;
    private boolean incoming;
    private boolean read;
    private boolean encrypted;

    public Message()
    {
    }

    /** The other side: the sender of an incoming message, the recipient of an outgoing one. */
    public final String getKey()
    {
        return incoming ? from : to;
    }

    public final String getFrom()
    {
        return from;
    }

    public final void setSender(String from)
    {
        this.from = from;
    }

    public final String getTo()
    {
        return to;
    }

    public final void setTo(String to)
    {
        this.to = to;
    }

    public final boolean isIncoming()
    {
        return incoming;
    }

    public final void setIncoming(boolean incoming)
    {
        this.incoming = incoming;
    }

    public final long getTime()
    {
        return time;
    }

    public final void setTime(long time)
    {
        this.time = time;
    }

    public final int getType()
    {
        return type;
    }

    public final void setType(int type)
    {
        this.type = type;
    }

    public final String getText()
    {
        return text;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final void setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    public final void setCategories(Vector categories)
    {
        this.categories = categories;
    }

    public final String getContent()
    {
        return content;
    }

    public final void setContent(String content)
    {
        this.content = content;
    }

    /** True for an incoming message not yet read. */
    public final boolean isUnread()
    {
        return incoming && !read;
    }

    /** Marks the message as read. */
    public final void markRead()
    {
        read = true;
    }

    public final boolean isDirect()
    {
        return roomKey == null;
    }

    public final String getRoomKey()
    {
        return roomKey;
    }

    public final void setRoomKey(String roomKey)
    {
        this.roomKey = roomKey;
    }

    /** Drops the texts of a message that leaves its conversation. */
    public final void dispose()
    {
        text = null;
        content = null;
        categories = null;
    }

    public final void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(type);
        writeText(dos, from);
        writeText(dos, to);
        writeText(dos, text);
        dos.writeLong(time);
        dos.writeBoolean(incoming);
        dos.writeBoolean(read);
        writeText(dos, roomKey);
    }

    public final void read(DataInputStream dis) throws IOException
    {
        type = dis.readInt();
        from = dis.readUTF();
        to = dis.readUTF();
        text = dis.readUTF();
        time = dis.readLong();
        incoming = dis.readBoolean();
        read = dis.readBoolean();
        roomKey = readText(dis);
    }

    public final String getStoreName()
    {
        return null;
    }

    public final String getHeader()
    {
        return "Message" + VersionController.getVersionTag();
    }

    public final void setDefaults()
    {
    }

    public final boolean readOldVersion(DataInputStream dis) throws IOException
    {
        read(dis);
        return true;
    }

    /** Writes null as "". */
    static void writeText(DataOutputStream dos, String s) throws IOException
    {
        dos.writeUTF(s == null ? "" : s);
    }

    /** Reads "" back as null. */
    static String readText(DataInputStream dis) throws IOException
    {
        String s = dis.readUTF();
        return s.length() == 0 ? null : s;
    }
}
