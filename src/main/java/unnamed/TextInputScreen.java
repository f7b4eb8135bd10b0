package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Single text entry.
 *
 */
public final class TextInputScreen extends ContentEvent implements Callback {

    /**
     * UI.
     */

    private T9TextField input;
    private TitleBar titleBar;
    /** The bar's left command; it is offered only while the field holds text, else Close. */
    private Command send;

    private int topHeight;
    private int bodyHeight;


    /**
     * Width of the outer container, taken from the screen width.
     */
    private static int containerWidth = StyleManager.screenWidth;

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

        send = bar.leftAction;
        this.input = new T9TextField(styleIndex, 64, 0, 0) {
            protected void notifyState(boolean hasText) {
                softKeys.leftAction = hasText ? send : Command.CLOSE;
                super.notifyState(hasText);
            }
        };
        inputHeight += input.getHeight();

        final Layout contentLayout = new Layout(
                new Icon(styleIndex, 4)
        );

        // Title and input are stacked directly above the soft key bar. With barTop 300, title
        // height 20 and input height 30, topHeight is 50, the title sits at y 250 and the input
        // area at y 270 with height 30.
        topHeight = titleBar.getHeight() + inputHeight;
        bodyHeight = SoftKeyBar.barTop - topHeight;

        // containerWidth is static and read once when the class loads, so a later change of screen width
        // doesn't apply.
        titleBar.setWidth(containerWidth);
        titleBar.setPosition(0, bodyHeight);

        contentLayout.setBounds(
                0,
                bodyHeight + titleBar.getHeight(),
                containerWidth,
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


    /**
     * '*' while typing opens the emoticon picker; its Select (or fire) adds the chosen code.
     */
    public final boolean onKey(int key) {
        if (key == Canvas.KEY_STAR && input.isEditing()) {
            SoftKeyBar keys = new SoftKeyBar(null, Command.CLOSE);
            CarouselPopup picker = new CarouselPopup(ResourceStrings.get(accountId, ResourceStrings.EMOTICONS_TITLE), accountId, keys);
            keys.leftAction = new Command(ResourceStrings.get(accountId, ResourceStrings.SELECT), new CallbackTask(picker, this));
            MainCanvas.getInstance().showScreen(picker);
            return true;
        }
        return super.onKey(key);
    }

    public final void onCallback(Object picker) {
        MainCanvas.getInstance().goBack();
        input.setText(input.getText() + ((CarouselPopup) picker).getSelectedCaption(), true);
    }

    public final void setEditable(boolean editable) {
        input.setEnabled(editable);
        input.notifyState(!input.isBlank());
    }

}
