package unnamed;

/**
 * An alert AlertManager shows for an account. Types: 1 presence request, 2 chat, 8 information,
 * 16 presence error (the text is an error code), 32 error. For types 1 and 2 the title holds the
 * originating contact.
 */
final public class Alert
{
    private String title;
    private String text;
    private SoftKeyBar commands;
    private int type;
    private long timestamp;
    private Object data;

    public Alert()
    {
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final String getText()
    {
        return text;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final SoftKeyBar getCommands()
    {
        return commands;
    }

    public final void setCommands(SoftKeyBar commands)
    {
        this.commands = commands;
    }

    public final int getType()
    {
        return type;
    }

    public final void setType(int type)
    {
        this.type = type;
    }

    public final long getTimestamp()
    {
        return timestamp;
    }

    public final void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /** What the alert is about, handed back to the account when it is acknowledged. */
    public final Object getData()
    {
        return data;
    }

    public final void setData(Object data)
    {
        this.data = data;
    }

    /** True when there is a title or a text to show. */
    public final boolean isShowable()
    {
        return title != null || text != null;
    }
}
