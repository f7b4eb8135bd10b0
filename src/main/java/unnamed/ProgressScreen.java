package unnamed;

/**
 * Waiting screen with an animated spinner above a centred, padded message label.
 */
final public class ProgressScreen extends Screen
{
    private String message;

    private RichTextField label;
    private AnimatedImage spinner;

    public ProgressScreen(int id, String text, int type_live_video, SoftKeyBar commandBar)
    {
        super(id, commandBar);
        message = text;

        //Header and footer
        if (id != -1)
        {
            // With an account id: header only if hasHeader, then the carousel footer or the plain
            // footer as hasFooter says.
            bars.setItems(new UiComponent[]
                    {
                        hasHeader ? new HeaderBar(id) : null,
                        hasFooter ? AccountManager.getInstance().getCarouselFooter() : AccountManager.getInstance().getPlainFooter()
                    });
        }
        else
        {
            // Id -1 gets a header only, and getView then returns null.
            bars.setItems(new UiComponent[]
                    {
                        new HeaderBar(id)
                    });
        }
        label = new RichTextField(id);
        label.setFont(StyleManager.fontMedium);
        label.setAlignment(0);
        label.setPosition2(1, 0);
        label.setCentered(true);
        label.setMaxWidth(StyleManager.screenWidth);
        label.setPadding(4, 4, 4, 4);
        spinner = new AnimatedImage(StyleManager.loadImage(id, "progress_anim.png"));
        spinner.setFrameDelay(250);
        spinner.setCentered(true);
        body.setItems(new UiComponent[]
                {
                    spinner, label
                });
        body.setBackground(new Icon(id, 1));
        body.setLayoutMode(1);
        // Lays out the label and body once with the initial text.
        setMessage(message);
    }

    public final void setMessage(String s)
    {
        label.setText(s);
        label.layoutChildren();
        body.layoutChildren();
    }


    /**
     * Failure only marks the alert shown (id != -1). On success, codes 0 and 2 refresh the alert
     * when a PendingTask is pending, 0 and 1 focus the bars, 1 starts the spinner and 2 stops it.
     */
    public final void onResult(Event event, boolean success, int code)
    {
        if (screenId != -1)
        {
            AlertManager.getInstance().markShown(screenId);
            if (success)
            {
                if (code == 0 || code == 2)
                {
                    if (AccountManager.getInstance().getPendingTask(screenId) instanceof PendingTask)
                    {
                        AlertManager.getInstance().refreshAlert(screenId);
                    }
                }
            }
        }
        if (success)
        {
            if (code == 0 || code == 1)
            {
                focus(bars);
                rootLayer.layoutChildren();
            }
            if (code == 1)
            {
                spinner.start();
            }
            else if (code == 2)
            {
                spinner.stop();
            }
        }
    }

    public final Navigable getView()
    {
        if (screenId != -1)
        {
            return hasFooter ? AccountManager.getInstance().getCarouselFooter() : AccountManager.getInstance().getPlainFooter();
        }
        return null;
    }

    /**
     * Null unless the screen has the carousel footer.
     */
    public final CarouselView getOverlay()
    {
        return hasFooter ? AccountManager.getInstance().getCarouselFooter().getCarousel() : null;
    }
}
