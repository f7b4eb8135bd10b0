/*
 * Shows the account's roster contacts in a ScrollList, or a padded text field with the empty-list
 * message when the roster has none. The screen is the list's RowSource: currentView draws the
 * focused row, and otherView is rebound and redrawn for every other row as the list paints. onShow
 * triggers reload, which reads the contacts, swaps the root children between the list and the
 * empty-state area, and restores the earlier focus position clamped to the new size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarouselScreen extends Screen implements RowSource
{
    private Command listCommand;
    private ContactItem otherView;
    private ContactItem currentView;
    private Vector items;
    private ScrollList carousel;
    private RichTextField layout;

    public CarouselScreen(int accountId)
    {
        super(accountId);

        // When the DisplayContactCarousel setting is true there is no list command, so the left
        // soft key stays empty.
        listCommand = Settings.getInstance().getBoolean("DisplayContactCarousel", false) ? null : new Command(ResourceStrings.get(accountId, ResourceStrings.LIST_COMMAND), new Dimension(17, accountId));

        softKeys         = new SoftKeyBar(listCommand, new Command(ResourceStrings.get(accountId, ResourceStrings.ACTION_COMMAND), new ActionTarget(accountId, 99)));
        UiComponent[] headerItems = new UiComponent[2];
        headerItems[0]   = showHeader ? new CommunityBar() : null;
        headerItems[1]   = new TitleBar(accountId, ResourceStrings.get(accountId, ResourceStrings.SCREEN_TITLE));
        headerPanel.setChildren(headerItems);
        layout           = new RichTextField(accountId);

        layout.setText(ResourceStrings.get(accountId, ResourceStrings.EMPTY_LIST_TEXT));
        layout.setFont(StyleManager.fontMedium);
        layout.scrollTo(0);
        layout.setMargins(0, 0);
        layout.setFixedSize(true);
        layout.setPadding(4, 4, 4, 4);
        contentArea.setChildren(new UiComponent[]{layout});
        currentView   = new ContactItem(accountId, 0);
        otherView     = new ContactItem(accountId, 0);
        // The list takes this screen as its row source; nav mode 2 lets up or down at either end
        // of the list hand focus to the screen's other components, as ScrollList.canMoveUp shows.
        carousel      = new ScrollList(this, new Icon(accountId, 1));
        carousel.setNavMode(2);
    }

    public final void onShow(Event event, boolean background, int status)
    {
        // Reloads only for a background show with status 0 or 1, or for any ContentEvent; other
        // shows keep the list as it is.
        if (background && (status == 0 || status == 1) || event instanceof ContentEvent)
        {
            reload();
            setFocused(carousel);
            root.layoutChildren();
            AlertManager.getInstance().refreshAlert(accountId);
        }
    }

    public final void reload()
    {
        AccountManager.getInstance();
        items = AccountManager.getAccount(accountId).getRoster().getContacts();
        if (items.size() > 0)
        {
            // The focus is read before updateItemCount, which resets it to the first row; e.g.
            // focus 7 on a roster that shrank to 5 contacts lands on row 4, and no focus lands on
            // row 0.
            int focusIndex = carousel.getFocusIndex();
            root.setChildren(new UiComponent[]{headerPanel, carousel, footerPanel});
            setFocused(carousel);
            // The left soft key is restored here and cleared in the empty branch, so the list
            // command is offered only while contacts are shown.
            softKeys.leftAction = listCommand;
            carousel.updateItemCount(0);

            if (focusIndex >= 0)
            {
                if (focusIndex < items.size())
                {
                    carousel.moveFocus(focusIndex);
                }
                else
                {
                    carousel.moveFocus(items.size() - 1);
                }
            }
            else
            {
                carousel.moveFocus(0);
            }

            carousel.layoutChildren();
        }
        else
        {
            // Without contacts the focus is dropped and the content area with the empty-list text
            // replaces the list.
            carousel.clearFocus();
            softKeys.leftAction = null;
            root.setChildren(new UiComponent[]{headerPanel, contentArea, footerPanel});
        }

        MainCanvas.getInstance().repaint();
    }

    /**
     * items is assigned only in reload, so reload must run before the list asks for its size.
     */
    public final int getSize()
    {
        return items.size();
    }

    /**
     * The index is not used; the answer comes from the focused contact bound into currentView.
     */
    public final boolean isSelectable(int index)
    {
        return currentView.handleClick();
    }

    /**
     * Opening a row's strip clears the contact bound to it, so the focused row is bound again
     * before each paint, as the contact list does.
     */
    public final void paint(Graphics g)
    {
        if (carousel.getFocusIndex() >= 0)
        {
            setSelected(carousel.getFocusIndex(), true);
        }
        super.paint(g);
    }

    public final UiComponent getHeaderView()
    {
        return currentView;
    }

    public final UiComponent getFooterView()
    {
        return otherView;
    }

    /**
     * The focused row is bound into currentView and any other row into otherView, which
     * ScrollList.paint rebinds for each unfocused row it draws.
     */
    public final void setSelected(int row, boolean currentItem)
    {
        ContactItem view = currentItem ? currentView : otherView;
        view.bindContact((ContactEntry) items.elementAt(row), currentItem);
    }
}
