package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text component holding font, text, alignment bits and a second position. Nothing here draws
 * them.
 */
public class TextItem extends UiComponent
{

    protected Font font;
    protected String text;
    protected int alignment = 0;
    protected int posX2 = 0;
    protected int posY2 = 0;
    protected int textColor;

    public void setFont(Font pfont)
    {
        this.font = pfont;
    }

    public void setText(String t)
    {
        this.text = t;
    }

    public final void setAlignment(int modeBits)
    {
        this.alignment = modeBits;
    }

    public final void setPosition2(int r, int cc)
    {
        this.posX2 = r;
        this.posY2 = cc;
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
