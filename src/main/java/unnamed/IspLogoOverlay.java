/*
 * Shows one ISP logo per community in a carousel and switches the current account when another
 * logo is chosen. The static block loads two images per community. select and onCommand keep the
 * view's selection in step with AccountManager's current account.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final public class IspLogoOverlay implements Container
{
    /**
     * Two slots per community, even for the unselected logo and odd for the selected one, so
     * getImage(2, true) reads slot 5.
     */
    private static Image[] logoImages = new Image[AccountManager.communityCount << 1];
    private CarouselView view;
    private CarouselView overlay = null;

    static
    {
        for (int i = 0; i < (AccountManager.communityCount << 1); i += 2)
        {
            try
            {
                logoImages[i + 0] = StyleManager.loadImage(0 + (i >> 1), "ISP_logo_01.png");
                logoImages[i + 1] = StyleManager.loadImage(0 + (i >> 1), "ISP_logo_02.png");
            }
            catch (Exception e)
            {
                // A failed load leaves both of that community's slots null.
                logoImages[i + 0] = null;
                logoImages[i + 1] = null;
            }
        }
    }

    public final void attach(CarouselView view)
    {
        this.view = view;
        if (Settings.getInstance().getBoolean("DisplayOverlayCarousel", true))
        {
            if (overlay == null)
            {
                overlay = new CarouselView(new ListRenderer(this, true));
            }
            view.setOverlay(overlay);
        }
        view.setSelectedIndex(AccountManager.getInstance().getCurrentAccount());
    }

    public final int getSize()
    {
        return AccountManager.communityCount;
    }

    public final boolean select(int index)
    {
        int indexOffset = index - AccountManager.getInstance().getCurrentAccount();
        if (indexOffset != 0)
        {
            AccountManager.getInstance().setCurrentAccount(index);
            // The sign of the offset picks the transition: 1 toward a higher index, 2 toward a
            // lower one; choosing the current account returns false.
            AccountManager.getInstance().startTransition(indexOffset > 0 ? 1 : 2);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Acts only while the carousel belongs to the root form. "ON" moves focus to the carousel's
     * focused item, and any other action snaps the selection back to the current account; then the
     * form is laid out and repainted.
     */
    public final void onCommand(Object action)
    {
        Screen rootForm = MainCanvas.getInstance().getRootForm();
        if (rootForm != null && view.getRoot().equals(rootForm.root))
        {
            if (action == "ON")
            {
                if (view.hasFocusedItem())
                {
                    rootForm.setFocused((Scrollable) view.getFocusedItem());
                }
            }
            else
            {
                view.setSelectedIndex(AccountManager.getInstance().getCurrentAccount());
            }
            rootForm.root.layoutChildren();
            MainCanvas.getInstance().requestFullRepaint();
        }
    }

    public final void onShow()
    {
        // Nothing
    }

    public final void onHide()
    {
        // Nothing
    }

    /**
     * Unavailable while the account manager is busy.
     */
    public final boolean isAvailable()
    {
        return !AccountManager.getInstance().isBusy();
    }

    public final int getStyleId()
    {
        return 24;
    }

    public final int getItemWidth()
    {
        return 31;
    }

    public final int getItemHeight()
    {
        return 27;
    }

    public final String getLabel(int index)
    {
        return null;
    }

    public final Image getImage(int index, boolean selected)
    {
        return logoImages[(index << 1) + (selected ? 1 : 0)];
    }
}
