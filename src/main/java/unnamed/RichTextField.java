package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text item split into rows of TextElement objects and painted with a vertical scroll offset. Rows
 * are rebuilt by layoutChildren, and access to them is guarded by lock.
 */
public final class RichTextField extends TextItem implements Scrollable
{
	/**
	 * current line height based on the current font
	 */
	private int lineHeight;
	
	/**
	 * size of the content: number of rows times the line height
	 */
	private int contentHeight;

	private int firstRow;
	
	private int lastRow;
	
	
	private int unusedIndex = 0;
	
	
	/**
	 * rows of text (TextElement objects)
	 */
	private TextElement[][] rows;
	/**
	 * lock to make adding/removing rows atomic
	 */
	private Object lock = new Object();
	/**
	 * number of rows
	 */
	private int rowCount;
	/**
	 * false keeps the first row at the top, without alignment or scrolling
	 */
	private boolean wrapText = true;
	
	/**
	 * in case of scrollable text, we have a scrollOffset.
	 */
	private int scrollOffset;
	
	private int scrollStart;
	
	private boolean overflows;
		
	private int appId;
	
	
	
	public RichTextField(int appId)
	{
		this.appId = appId;
	}
	
	/**
	 * overridden so we can adapt any caching
	 */
	public final void setText(String s)
	{
		synchronized(lock)
		{
			super.setText(s);
			// Clearing rows under the lock makes paint and getSelectedLinkText return early
			// instead of indexing rows built from the previous text, until layoutChildren rebuilds
			// them.
			rows = null;
		}
	}
	
	public final void setFont(Font f)
	{
		super.setFont(f);
		this.lineHeight = f.getHeight();
	}	

	private boolean recalcNeeded = false;
	
	public final void setRecalcNeeded(boolean recalcNeeded)
	{
		this.recalcNeeded = recalcNeeded;
	}
	
	private boolean linksEnabled = false;
	
	public final void setLinksEnabled(boolean linksEnabled)
	{
		this.linksEnabled = linksEnabled;
	}
	
	
	public final int getContentHeight()
	{
		return contentHeight;
	}
	
	/**
	 * total number of links in this text
	 */
	private int linkCount = 0;
	
	/**
	 * index of the currently select ?th link on the page. E.g. if there are 3
	 * links on the page, and the third is currently selected, then selectedLink = 2
	 */
	private int selectedLink = -1;
	
	/**
	 * Joins the run of elements carrying selectedLink, from the start of the first to the end of
	 * the last, searching only the visible rows firstRow..lastRow. Returns null when nothing is
	 * selected, the rows are not built or the link is not visible.
	 */
	public final String getSelectedLinkText()
	{
		// Checked before taking the lock, so a cleared selection (-1) returns null at once.
		if (selectedLink < 0 || selectedLink > linkCount - 1)
		{
			return null;
		}
		
		// reconstruct out-of-paint the identifier of the link text
		synchronized (lock)
		{
			if (text == null || rows == null)
			{
				return null;
			}
			int start = 0;
			int end = 0;
			int elementType = 0;
			for (int i = firstRow; i <= lastRow; i++)
			{
				for (int j = 0; j < rows[i].length; j++)
				{
					TextElement e = rows[i][j];
					int et = e.getType();
					if (TextElement.isLink(et))
					{
						int cl = e.getLinkId();
						if (cl == selectedLink)
						{
							// found link!
							if (elementType == 0)
							{
								// first element of multi-token URL 
								start = e.getStart();
								end = e.getEnd();
								elementType = et;
							} else
							{
								// other element of multi-token URL
								end = e.getEnd();
							}
						} else
						{
							// we found the complete link text! So return it
							if (elementType != 0)
							{
								return text.substring(start, end);
							}
						}
					}
				}
			}
			if (elementType != 0)
			{
				return text.substring(start, end);
			}
		}
		return null;
	}

	public final void layoutChildren()
	{
		minWidth = width - paddingLeft - paddingRight;
		
		if (fixedSize)
		{
			// With a fixed size the item grows to fit every row, so all rows are visible and
			// nothing scrolls. For example 5 rows of 12 px give minHeight 60.
			buildRows(text, recalcNeeded || linksEnabled);
			minHeight = rowCount * lineHeight;
			contentHeight = minHeight;
			height = minHeight + paddingTop + paddingBottom;
			firstRow = 0;
			lastRow = rowCount - 1;
			scrollOffset = 0;
			
		} else
		{
			// Otherwise the height is given, and text taller than minHeight overflows.
			minHeight = height - paddingTop - paddingBottom;
			if (text == null || minWidth <= 0)
			{
				return;
			}
			buildRows(text, recalcNeeded || linksEnabled);
			
			int oldScrollStart = scrollStart;
			int x = 0;
			
			contentHeight = rowCount * lineHeight;
			overflows = contentHeight > minHeight;
			
			if (!wrapText)
			{
				x = 0;
				scrollStart = 0;
			} else
			{
				if (!overflows)
				{
					scrollStart = 0;
					switch (vAlign)
					{
					case 1: // center
						// Without overflow contentHeight - minHeight is zero or negative.
						// rowForOffset maps it to row 0, and scrollOffset = -x pushes the text
						// down. For example 2 rows of 10 px in 50 px centered give x = -15 and
						// scrollOffset 15.
						x = (contentHeight - minHeight ) / 2;
						break;
					case 2: // bottom
						x = (contentHeight - minHeight );
						break;
					}
				} else 
				{
					scrollStart = DateFormatter.clamp(scrollStart, 0, contentHeight - minHeight);
					x = scrollStart;
				}
			}

			firstRow = rowForOffset(x);
			// The last row is taken from the last visible pixel. With lineHeight 10, x 0 and
			// minHeight 35, rows 0..3 are drawn and row 3 is clipped.
			lastRow = rowForOffset(x + minHeight - 1);
			// This is zero or negative when scrolled. With x 25 and lineHeight 10, firstRow is 2
			// and row 2 starts 5 px above the top.
			scrollOffset = firstRow * lineHeight - x;

			if (scrollStart != oldScrollStart)
			{
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		synchronized (lock)
		{
			if (text == null || rows == null || minWidth <= 0)
			{
				return;
			}
			
			int x = posX + paddingLeft;
			int y = posY + paddingTop;
			
		// setting clip limits the text to this element
			saveClip(g);
			g.clipRect(x, y, minWidth, minHeight);
			// Starting one line above the clip top means a row that is only partly visible at the
			// top is still drawn.
			int minClip = clipY - lineHeight;
			int maxClip = clipY + clipHeight;
			
			g.setColor(textColor);
			g.setFont(font);
			y += scrollOffset;
			for (int i = firstRow; i <= lastRow; i++)
			{
				// Alignment 1 centers and 2 right-aligns by shifting the row start by the width
				// left over.
				if (hAlign == 1 || 
						hAlign == 2)
				{
					int rowLen = 0;
					for (int j = 0; j < rows[i].length; j++)
					{
						rowLen += rows[i][j].getWidth();
					}
					switch (hAlign)
					{
					case 1: // center
						x += (minWidth - rowLen) / 2;
						break;
					case 2: // right
						x += (minWidth - rowLen);
					}
				}
				for (int j = 0; j < rows[i].length; j++)
				{
					TextElement element = rows[i][j];
					if (y >= minClip && y <= maxClip)
					{
						drawElement(g, x, y + StyleManager.textOffsetY, element, appId);
					}
					x += element.getWidth();
				}
				y += lineHeight;
				// x is reset per row so one row's alignment shift does not carry into the next.
				x = posX + paddingLeft;
			}
			restoreClip(g);
		}
	}
	
	/**
	 * Element types: 1 text, 2 image with a text fallback, 3 and 4 link styles, 6 link icon.
	 * Anchor 20 is TOP|LEFT. Exceptions are logged so a stale element does not abort the whole
	 * paint.
	 */
	private void drawElement(Graphics g, int x, int y, TextElement element, int appId)
	{
		try
		{
			switch (element.getType())
			{
			case 1:
				g.setColor(textColor);
				g.drawSubstring(text, element.getStart(), element.getEnd() - element.getStart(), x, y, 20);
				break;
			case 2:
			{
				Image image = ImageProvider.forAccount(appId).getImage(text, element.getStart(), element.getEnd());
				if (image != null)
				{
					g.drawImage(image, x,
							y + (Math.max(g.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2, 20);
					break;
				}
				// no image available, draw the text instead
				g.setColor(textColor);
				g.drawSubstring(text, element.getStart(), element.getEnd() - element.getStart(), x, y, 20);
				break;
			}
			case 3:
				if (linksEnabled)
				{
					if (hidden && element.getLinkId() == selectedLink)
					{
						g.setColor(0, 0, 255);
						int underlineY = y + g.getFont().getBaselinePosition() + 1
								+ Settings.getInstance().getInt("UnderLineURL", 0);
						g.drawLine(x, underlineY, x + element.getWidth(), underlineY);
					} else
					{
						g.setColor(textColor);
						int underlineY = y + g.getFont().getBaselinePosition() + 1
								+ Settings.getInstance().getInt("UnderLineURL", 0);
						g.drawLine(x, underlineY, x + element.getWidth(), underlineY);
					}
				} else
				{
					g.setColor(textColor);
				}
				g.drawSubstring(text, element.getStart(), element.getEnd() - element.getStart(), x, y, 20);
				break;
			case 4:
				if (linksEnabled)
				{
					if (hidden && element.getLinkId() == selectedLink)
					{
						g.setColor(0, 255, 255);
						g.fillRect(x, y, element.getWidth(), element.getHeight());
						g.setColor(0, 0, 255);
					} else
					{
						g.setColor(textColor);
						int underlineY = y + g.getFont().getBaselinePosition() + 1
								+ Settings.getInstance().getInt("UnderLineURL", 0);
						g.drawLine(x, underlineY, x + element.getWidth(), underlineY);
					}
				} else
				{
					g.setColor(textColor);
				}
				g.drawSubstring(text, element.getStart(), element.getEnd() - element.getStart(), x, y, 20);
				break;
			case 6:
			{
				ImageProvider.forAccount(appId);
				Image image = ImageProvider.getLinkIcon(hidden && element.getLinkId() == selectedLink);
				g.drawImage(image, x,
						y + (Math.max(g.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2, 20);
				break;
			}
			default:
				break;
			}
		} catch (Exception e)
		{
			Logger.logError("drawElement", e,
					"probably because the text changed and we're trying to draw the previous text...");
		}
	}
	
	/**
	 * Maps a pixel offset to a row, clamped to 0 at or below zero and to rowCount - 1 past the
	 * end. Needs lineHeight > 0. An offset of 25 with lineHeight 10 gives row 2.
	 */
	private int rowForOffset(int offset)
	{
		if (offset <= 0)
		{
			return 0;
		} else if (offset >= rowCount * lineHeight)
		{
			return rowCount - 1;
		} else
		{
			return offset / lineHeight;
		}
	}
	
	public final int getLineHeight()
	{
		return lineHeight;
	}
	
	private void buildRows(String text, boolean linksEnabled)
	{
		// Empty text has no rows and no links.
		if ("".equals(text))
		{
			rowCount = 0;
			linkCount = 0;
			return;
		}
		rows = DateFormatter.layoutRows(appId, text, font, minWidth, linksEnabled);
		if (rows != null)
		{
			int currLink = -1;
			int old_type = 0;
			for (int i = 0; i < this.rows.length; i++)
			{
				for (int j = 0; j < this.rows[i].length; j++)
				{
					TextElement element = this.rows[i][j];
					int et = element.getType();
					if (TextElement.isLink(et))
					{
						// Consecutive link elements of the same type share an id, and a non-link
						// element or another link type starts a new one. Types 1,3,3,1,4 give ids
						// -,0,0,-,1 and a linkCount of 2.
						if (old_type != et)
						{
							// new link id for a new link
							currLink++;
						}
						element.setLinkId(currLink);
					}
					old_type = et;
				}
			}
			this.linkCount = currLink + 1;
			if (linksEnabled)
			{
				// With links enabled, rows grow to fit the tallest element, such as an inline
				// image.
				lineHeight = Math.max(font.getHeight(), DateFormatter.maxElementHeight(rows));
			} else
			{
				lineHeight = font.getHeight();
			}
			rowCount = rows.length;
		}
	}
	
	/**
	 * -1 selects the previous link and -2 the next. Returns true when the selection moved, and
	 * false at either end or when there are no links.
	 */
	public final boolean canMoveUp(int interval)
	{
		if (linksEnabled && linkCount > 0)
		{
			boolean focusMoved;
			switch (interval)
			{
			case -1:		
				if (selectedLink > 0)
				{
					selectedLink--;
					focusMoved = true;
				} else
				{
					focusMoved = false;
				}
				if (focusMoved)
				{
					return true;
				}
				break;
			case -2:
				if (selectedLink < linkCount - 1)
				{
					selectedLink++;
					focusMoved = true;
				} else
				{
					focusMoved = false;
				}
				if (focusMoved)
				{
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	public final boolean canMoveDown(int interval)
	{
		return false;
	}
	
	public final int findLinkRow(int interval)
	{
		// Looks for the link that canMoveUp would select next, searching visible rows only.
		// Returns -1 when it is not found, the item is not focused or the rows are not built.
		if (rows == null)
		{
			return -1;
		}
		int linkToFind = interval == -2 ? selectedLink + 1 : selectedLink - 1;
		for (int i = firstRow; i <= lastRow; i++)
		{
			for (int j = 0; j < rows[i].length; j++)
			{
				TextElement e = rows[i][j];
				int et = e.getType();
				if (TextElement.isLink(et) && hidden &&
						e.getLinkId() == linkToFind)
				{
					// found it
					return i;
				}
			}
		}
		return -1;
	}
	
	public final boolean isFocusSelectable()
	{
		return false;
	}
	
	public final boolean canScroll()
	{
		selectedLink = linkCount - 1;
		return false;
	}
	
	public final boolean isActive()
	{
		selectedLink = 0;
		return false;
	}
	
	public final void onScrollStart()
	{
		selectedLink = -1;
	}
	
	public final void onScrollEnd()
	{
		selectedLink = -1;
	}
	
	public final boolean handleBack()
	{
		MainCanvas.getInstance().goBack();
		return true;
	}
	
	/**
	 * Top offset of the visible text, applied (clamped) by the next layoutChildren.
	 */
	public final void scrollTo(int offset)
	{
		scrollStart = offset;
	}
	
	public final void setMargins(int left, int right)
	{
		paddingLeft = left;
		paddingRight = right;
	}
	
	/**
	 * Centres the rows vertically when they do not fill the height.
	 */
	public final void setCentered(boolean centered)
	{
		vAlign = centered ? 1 : 0;
	}
	
	private int maxWidth;
	
	/**
	 * The field then sizes itself to its rows, at most maxWidth wide.
	 */
	public final void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
		fixedSize = true;
	}
	
	public final void setWidth(int width)
	{
		super.setWidth(maxWidth > 0 ? Math.min(width, maxWidth) : width);
	}
	
	/**
	 * Wrapped text grows the field to fit all its rows, as a fixed size does.
	 */
	public final void setWrap(boolean wrap)
	{
		fixedSize = wrap;
	}
	
}
