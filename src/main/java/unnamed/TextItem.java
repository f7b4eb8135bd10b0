package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text component holding font, text, alignment bits and the text's horizontal and vertical
 * alignment (0 left or top, 1 centre, 2 right or bottom). Nothing here draws them.
 */
public class TextItem extends UiComponent
{

    protected Font font;
    protected String text;
    protected int alignment = 0;
    protected int hAlign = 0;
    protected int vAlign = 0;
    protected int textColor;

    public void setFont(Font font)
    {
        this.font = font;
    }

    public void setText(String t)
    {
        this.text = t;
    }

    public final void setAlignment(int modeBits)
    {
        this.alignment = modeBits;
    }

    public final void setTextAlign(int horizontal, int vertical)
    {
        this.hAlign = horizontal;
        this.vAlign = vertical;
    }

    public final void setColor(int rgb)
    {
        this.textColor = rgb;
    }

    public final String getText()
    {
        return text;
    }
}
