/*
 * Holds one chat: its messages with a read cursor, the participant names, last send and receive
 * times, an unread count and a '#'-joined buffer of pending texts. addMessage appends under the
 * per-account maxMsgsNumber cap, nextMessage and rewind walk the messages, and appendPending and
 * takePendingTexts share one static lock. write and read handle the fields in the same fixed
 * order, so both must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final public class Conversation implements Persistable
{
    private int type;
    private int id;
    private String pendingText = "";
    private Vector messages;
    private Vector participants;
    private long lastTime = -1;
    private long lastReceivedTime = -1;
    private int unreadCount = 0;
    private int readIndex;

    /**
     * Shared id source. Ids run 1 to 10000 and then wrap: the increment past 10000 resets the
     * counter to 0 before it is used.
     */
    private static int counter = 0;
    /**
     * Static, so pending-text updates in every conversation serialize on one monitor.
     */
    private static Object lock = new Object();

    public Conversation()
    {
        counter++;
        if (counter > 10000)
        {
            counter = 0;
        }
        id = counter;
        messages = new Vector();
        participants = new Vector();
        type = 0;
        readIndex = 0;
    }

    public final Vector getMessages()
    {
        return messages;
    }

    public final Vector getParticipants()
    {
        return participants;
    }

    public final boolean addMessage(Message message, int accountIndex)
    {
        String from = null;
        String to = null;
        boolean incoming = true;
        // The same cap bounds both the unread count and the number of stored messages.
        int storageCap = Settings.getInstance().getInt(accountIndex, "maxMsgsNumber", -1);
        if (message.isIncoming())
        {
            incoming = true;
            // -1 means no limit
            if (storageCap == -1 || unreadCount < storageCap)
            {
                unreadCount++;
            }
            from = message.getFrom();
            to = message.getTo();
        }
        else
        {
            // Outgoing messages swap the addresses, so from is always the other party and to the
            // local side.
            incoming = false;
            from = message.getTo();
            to = message.getFrom();
        }
        // The first message fixes element 0 as the local side; the other party then becomes
        // element 1, the name ContactList reads.
        if (participants.isEmpty())
        {
            participants.addElement(to);
        }
        // A self-addressed chat, where from matches to, still gets its second entry while only one
        // is present.
        if (from != null && (!participants.contains(from) || (DateFormatter.keysMatch(from, to, accountIndex) && participants.size() == 1)))
        {
            participants.addElement(from);
        }
        // At the cap, the oldest message is disposed and dropped, and readIndex moves back so
        // nextMessage keeps its place (it stays at 0 when nothing was read). With cap 50, the 51st
        // message removes the first.
        if (messages.size() >= storageCap && storageCap != -1)
        {
            if (readIndex > 0)
            {
                readIndex--;
            }
            Message dead = (Message) messages.elementAt(0);
            dead.dispose();
            messages.removeElementAt(0);
        }

        messages.addElement(message);
        lastTime = message.getTime();
        if (incoming)
        {
            lastReceivedTime = message.getTime();
        }
        return true;
    }

    public final void rewind()
    {
        readIndex = 0;
    }

    /**
     * Returns messages in order from the cursor, and null once the cursor reaches the end.
     */
    public final Message nextMessage()
    {
        Message m = null;
        if (messages.size() > readIndex)
        {
            m = (Message) messages.elementAt(readIndex);
            readIndex++;
        }
        return m;
    }

    public final int getUnreadCount()
    {
        return unreadCount;
    }

    public final void decrementUnread()
    {
        if (unreadCount > 0)
        {
            unreadCount--;
        }
    }

    public final void clearUnread()
    {
        unreadCount = 0;
    }

    /**
     * Messages are written only when rmsSaveTextMessages is on. read reads the same setting, so it
     * must match at save and load time or the later fields are misread.
     */
    public final void write(DataOutputStream dos)
            throws IOException
    {
        dos.writeInt(type);
        dos.writeInt(id);
        dos.writeUTF(pendingText);
        int i;
        int size = messages.size();
        if (Settings.getInstance().getBoolean("rmsSaveTextMessages", false))
        {
            dos.writeInt(size);
            for (i = 0; i < size; i++)
            {
                Message message = (Message) messages.elementAt(i);
                message.write(dos);
            }
        }
        size = participants.size();
        dos.writeInt(size);
        for (i = 0; i < size; i++)
        {
            dos.writeUTF((String) participants.elementAt(i));
        }
        dos.writeLong(lastTime);
        dos.writeLong(lastReceivedTime);
        dos.writeInt(unreadCount);
    }

    public final void read(DataInputStream dis)
            throws IOException
    {
        type = dis.readInt();
        id = dis.readInt();
        pendingText = dis.readUTF();
        if (Settings.getInstance().getBoolean("rmsSaveTextMessages", false))
        {
            int size = dis.readInt();
            messages = new Vector(size);
            for (int i = 0; i < size; i++)
            {
                Message m = new Message();
                m.read(dis);
                messages.addElement(m);
            }
        }
        int size = dis.readInt();
        participants = new Vector(size);
        for (int i = 0; i < size; i++)
        {
            participants.addElement(dis.readUTF());
        }
        lastTime = dis.readLong();
        lastReceivedTime = dis.readLong();
        unreadCount = dis.readInt();
    }

    public final String getStoreName()
    {
        return null;
    }

    public final void setDefaults()
    {
    }

    public final long getLastReceivedTime()
    {
        return lastReceivedTime;
    }

    public final long getLastTime()
    {
        return lastTime;
    }

    /**
     * Texts are joined with '#', so "a" then "b" store "a#b"; null is ignored.
     */
    public final void appendPending(String text)
    {
        if (text != null)
        {
            synchronized (lock)
            {
                if (pendingText.length() == 0)
                {
                    pendingText = pendingText + text;
                }
                else
                {
                    pendingText = pendingText + '#' + text;
                }
            } // end of synchronized block
            return;
        }
        return;
    }

    /**
     * Swaps the buffer out under the lock and splits it on '#'; a text that itself held '#' comes
     * back as separate pieces.
     */
    public final String[] takePendingTexts()
    {
        String pending = null;

        synchronized (lock)
        {
            pending = pendingText;
            pendingText = new String("");
        }

        int size = DateFormatter.countTokens(pending, '#');
        String[] texts = new String[size];
        for (int index = 0; index < size; index++)
        {
            texts[index] = DateFormatter.getToken(pending, '#', index + 1);
        }
        return texts;
    }

    public final String getHeader()
    {
        return new StringBuffer().append("Conversation").append(VersionController.getVersionTag()).toString();
    }

    /**
     * Delegates to read, so older records are parsed with the current layout.
     */
    public final boolean readOldVersion(DataInputStream stream)
            throws IOException
    {
        read(stream);
        return true;
    }
}
