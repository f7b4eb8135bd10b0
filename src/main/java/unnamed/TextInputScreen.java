package unnamed;

/**
 * Single text entry.
 *
 */
public final class TextInputScreen extends ContentEvent {

    /**
     * UI.
     */

    private T9TextField input;
    private TitleBar titleBar;

    private int topHeight;
    private int bodyHeight;


    /**
     * Width of the outer container, taken from the screen width.
     */
    private static int padding = StyleManager.screenWidth;

    /**
     * Constructor.
     *
     * @param styleIndex Style to be used
     * @param title      Title.
     * @param bar        bar.
     */
    public TextInputScreen(int styleIndex, String title, SoftKeyBar bar) {
        super(styleIndex, bar);

        // UI assembly and formatting...

        int inputHeight = 0;

        this.titleBar = new TitleBar(title);
        titleBar.setPadding(
                StyleManager.scrollLength,
                StyleManager.scrollOffset,
                StyleManager.scrollLength,
                StyleManager.scrollOffset
        );
        titleBar.setFont(StyleManager.fontMedium);
        titleBar.setColor(0xffffff);
        titleBar.setBackgroundColor(StyleManager.getColor(styleIndex, 2));

        this.input = new T9TextField(styleIndex, 64, 0, 0);
        inputHeight += input.getHeight2();

        final Layout contentLayout = new Layout(
                new Icon(styleIndex, 4)
        );

        // Title and input are stacked directly above the soft key bar. With barTop 300, title
        // height 20 and input height 30, topHeight is 50, the title sits at y 250 and the input
        // area at y 270 with height 30.
        topHeight = titleBar.getHeight2() + inputHeight;
        bodyHeight = SoftKeyBar.barTop - topHeight;

        // padding is static and read once when the class loads, so a later change of screen width
        // doesn't apply.
        titleBar.setWidth(padding);
        titleBar.setPosition(0, bodyHeight);

        contentLayout.setBounds(
                0,
                bodyHeight + titleBar.getHeight2(),
                padding,
                inputHeight
        );

        contentLayout.setChildren(new UiComponent[]{input});

        // The whole tree is assembled before root.layoutChildren(), which positions every child.
        this.root = new UiComponent();
        root.setChildren(new UiComponent[]{titleBar, contentLayout});

        setFocused(contentLayout);

        root.layoutChildren();
    }


    public final int getLayerIndex() {
        return 0;
    }


    public final void setText(String text) {
        input.setText(text, true);
    }

    public final String getText() {
        return input.getText();
    }


    public final void setEditable(boolean editable) {
        input.setEnabled(editable);
    }

}
