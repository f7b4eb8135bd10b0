package unnamed;

/**
 * Alert popup standing on the soft key bar: a title bar and the alert text, scrolling when it is
 * long, with the alert's soft keys. align holds Graphics anchor bits: 1 (HCENTER) centres the
 * rows, 2 (VCENTER) centres the text vertically. A presence alert also names its contact.
 */
final public class AlertEvent extends ContentEvent
{
    private final int height;

    public AlertEvent(int accountId, String title, String text, int align, ContactEntry contact, SoftKeyBar commands)
    {
        super(accountId, commands);

        TitleBar titleBar = new TitleBar(accountId, title);
        titleBar.setWidth(StyleManager.screenWidth);

        RichTextField field = new RichTextField(accountId);
        field.setFont(StyleManager.fontMedium);
        field.setColor(StyleManager.getColor(accountId, 4));
        field.setTextAlign((align & 1) != 0 ? 1 : 0, 0);
        field.setPadding(StyleManager.scrollLength, StyleManager.scrollOffset, StyleManager.scrollLength, StyleManager.scrollOffset);
        field.setText(contact != null ? contact.getDisplayName() + "\n" + text : text);
        field.setWidth(StyleManager.screenWidth);
        field.setFixedSize(true);
        field.layoutChildren();

        // The text takes what it needs, up to half of the space above the soft keys.
        int bodyHeight = Math.min(Math.max(field.getHeight(), 3 * field.getLineHeight()), SoftKeyBar.barTop / 2);
        height = titleBar.getHeight() + bodyHeight;
        int top = SoftKeyBar.barTop - height;
        titleBar.setPosition(0, top);

        Layout body = new Layout(new Icon(accountId, 4));
        body.setBounds(0, top + titleBar.getHeight(), StyleManager.screenWidth, bodyHeight);
        body.setLayoutMode((align & 2) != 0 ? 1 : 0);
        body.setChildren(new UiComponent[] { field });

        root = new UiComponent();
        root.setChildren(new UiComponent[] { titleBar, body });
        setFocused(body);
        root.layoutChildren();
    }

    public AlertEvent(int accountId, String title, String text, int align, SoftKeyBar commands)
    {
        this(accountId, title, text, align, null, commands);
    }

    /** Above menus: showing an alert closes an open menu. */
    public final int getLayerIndex()
    {
        return 4;
    }

    public final int getHeight()
    {
        return height;
    }
}
