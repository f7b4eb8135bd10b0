package unnamed;

import javax.microedition.lcdui.Graphics;

// The PopupMenu class builds a PopupMenu from the MenuItems contained in the menu array.

public final class PopupMenu extends ContentEvent {

  private int layerType;
  private Layout menuList;
  private static int width = StyleManager.screenWidth; // set the menu list width
  private int top;
  private int height;

  public PopupMenu(MenuItem[] array) {
	 this(MainCanvas.getInstance().getCurrentScreen().accountId,array,0,0);
   }

  public PopupMenu(MenuItem[] array,int index,int hot) {
	 this(MainCanvas.getInstance().getCurrentScreen().accountId,array,index,hot);
   }

   /**
    * Null entries are dropped first. An array with no items leaves menuList null and height 0, so
    * getItems() returns null.
    */
   private PopupMenu(int accountId, MenuItem[] array,int index,int hot) {
	    super(accountId,new SoftKeyBar(Command.BACK,Command.CLOSE));
		// drop the empty entries of the array
		MenuItem[] source = array;
		int i, count;
		for(i = 0, count = 0; i < source.length; i++) {
		  if(source[i] != null) {
		    count++;
		  }
		}
		MenuItem[] temp=new MenuItem[count];
		for(i = 0, count = 0; i < source.length; i++) {
			if(source[i] != null) {
				temp[count++] = source[i];
			}
		}
		MenuItem[] items = temp;
	    if(items.length > 0) {
	      layerType=hot;
	    	// Every item gets the same layer type, which also picks the list icon (4 or 5) and
	    	// getLayerIndex() (2 or 3).
	    	for(i=0;i<items.length;i++){
	      		items[i].setLayerType(hot);
	    	}
		// at most checkSizes[layerType] items are shown at once
	    	height=(items[0].getHeight()*(Math.min(items.length,StyleManager.checkSizes[layerType])));
	    	if((Settings.getVendor() == "Samsung" && Settings.getModel() == "SGH-F510")
		        	   || (Settings.getVendor() == "LG" && Settings.getModel() == "SGH-KT610")) {
		      	if(height > 290) {
		        	Logger.log("changing the menuLayer height" , 6 );
		        	height-=15;
		      	}
		    }

		    // the menu sits directly above the soft key bar
	    	top=SoftKeyBar.barTop-height-StyleManager.checkStyle;
			menuList=new Layout(new Icon(accountId,(hot==0)?4:5));
			menuList.setBounds(0,top+StyleManager.checkStyle,width,height);
			menuList.setItems(items,index);
	    	root=menuList;
	    	setFocused(menuList);
			root.layoutChildren();
    }
  }

	/**
	 * Paint the menu, draws the separator line above it
	 *
	 * @param g
	 *          The Graphics context to draw in.
	 */
	public final void paint(Graphics g) {
		g.setColor(StyleManager.checkColor);
		g.fillRect(0,top,width,StyleManager.checkStyle);
		super.paint(g);
	}

  // return the drawn menu height
  public final int getHeight() {
    return height;
  }

  public final int getLayerIndex() {
      return (layerType == 0 ? 2 : 3);
  }

  public final MenuItem[] getItems() {
    return menuList != null && menuList.getChildren() instanceof MenuItem[] ?
                (MenuItem[])menuList.getChildren() : null;
  }
}
