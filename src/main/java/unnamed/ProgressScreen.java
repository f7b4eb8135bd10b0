package unnamed;

/**
 * Waiting screen with an animated spinner above a centred, padded message label.
 */
final public class ProgressScreen extends Screen
{
    private String message;

    private RichTextField label;
    private AnimatedImage spinner;

    public ProgressScreen(int id, String text, int type, SoftKeyBar commandBar)
    {
        super(id, commandBar);
        message = text;

        //Header and footer
        if (id != -1)
        {
            // With an account id: header only if showHeader, then the carousel footer or the plain
            // footer as hasFooter says.
            headerPanel.setChildren(new UiComponent[]
                    {
                        showHeader ? new CommunityBar() : null,
                        hasFooter ? AccountManager.getInstance().getCarouselFooter() : AccountManager.getInstance().getPlainFooter()
                    });
        }
        else
        {
            // Id -1 gets a header only, and getNavigable then returns null.
            headerPanel.setChildren(new UiComponent[]
                    {
                        new CommunityBar()
                    });
        }
        label = new RichTextField(id);
        label.setFont(StyleManager.fontMedium);
        label.setAlignment(0);
        label.setTextAlign(1, 0);
        label.setCentered(true);
        label.setMaxWidth(StyleManager.screenWidth);
        label.setPadding(4, 4, 4, 4);
        spinner = new AnimatedImage(StyleManager.loadImage(id, "progress_anim.png"));
        spinner.setFrameDelay(250);
        spinner.setCentered(true);
        contentArea.setChildren(new UiComponent[]
                {
                    spinner, label
                });
        contentArea.setBackground(new Icon(id, 1));
        contentArea.setLayoutMode(1);
        // Lays out the label and body once with the initial text.
        setMessage(message);
    }

    public final void setMessage(String text)
    {
        label.setText(text);
        label.layoutChildren();
        contentArea.layoutChildren();
    }


    /**
     * Failure only marks the alert shown (id != -1). On success, codes 0 and 2 refresh the alert
     * when a PendingTask is pending, 0 and 1 focus the header panel, 1 starts the spinner and 2 stops it.
     */
    public final void onShow(Event event, boolean success, int code)
    {
        if (accountId != -1)
        {
            AlertManager.getInstance().markShown(accountId);
            if (success)
            {
                if (code == 0 || code == 2)
                {
                    if (AccountManager.getInstance().getTopEvent(accountId) instanceof PendingTask)
                    {
                        AlertManager.getInstance().refreshAlert(accountId);
                    }
                }
            }
        }
        if (success)
        {
            if (code == 0 || code == 1)
            {
                setFocused(headerPanel);
                root.layoutChildren();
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

    /**
     * onShow holds the account's alerts back; once another root form replaces this screen they
     * may show again.
     */
    public final void onHide(Event next, boolean pushed)
    {
        if (pushed && accountId != -1)
        {
            AlertManager.getInstance().clearAlert(accountId, false);
        }
    }

    public final Navigable getNavigable()
    {
        if (accountId != -1)
        {
            return hasFooter ? AccountManager.getInstance().getCarouselFooter() : AccountManager.getInstance().getPlainFooter();
        }
        return null;
    }

    /**
     * Null unless the screen has the carousel footer.
     */
    public final CarouselView getMenu()
    {
        return hasFooter ? AccountManager.getInstance().getCarouselFooter().getCarousel() : null;
    }
}
