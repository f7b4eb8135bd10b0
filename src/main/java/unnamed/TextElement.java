package unnamed;

/**
 * One laid-out run of a RichTextField row: type (1 text, 2 image with a text fallback, 3 and 4
 * link styles, 6 link icon), the text range start..end (end exclusive), its size in pixels and the
 * link id RichTextField assigns (-1 for none).
 */
public final class TextElement {
    private final int type;
    private final int start;
    private final int end;
    private final int width;
    private final int height;
    private int linkId = -1;

    public TextElement(int type, int start, int end, int width, int height) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.width = width;
        this.height = height;
    }

    public static boolean isLink(int type) {
        return type == 3 || type == 4 || type == 6;
    }

    public int getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }
}
