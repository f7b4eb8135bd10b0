package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static text and number helpers: dates, address keys, tokens, link detection and the row layout
 * of RichTextField.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    /**
     * Canonical form of an address or id for map keys: trimmed and lower case (ids are
     * case-insensitive); idempotent, null stays null.
     */
    public static String normalizeKey(String key, int accountId) {
        return key == null ? null : key.trim().toLowerCase();
    }

    /**
     * True when both addresses give the same key; two nulls match, one null doesn't.
     */
    public static boolean keysMatch(String a, String b, int accountId) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeKey(a, accountId).equals(normalizeKey(b, accountId));
    }

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * {w, h} scaled to fit into prefW x prefH with the aspect ratio kept; no size gives the box.
     */
    public static int[] fitDimensions(int prefW, int prefH, int w, int h) {
        if (w <= 0 || h <= 0) {
            return new int[]{prefW, prefH};
        }
        if (w * prefH > h * prefW) {
            return new int[]{prefW, Math.max(1, h * prefW / w)};
        }
        return new int[]{Math.max(1, w * prefH / h), prefH};
    }

    /**
     * Number of sep-separated tokens; null or "" gives 0.
     */
    public static int countTokens(String text, char sep) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        int count = 1;
        for (int i = text.indexOf(sep); i != -1; i = text.indexOf(sep, i + 1)) {
            count++;
        }
        return count;
    }

    /**
     * The n-th token (1-based), or null when there are fewer.
     */
    public static String getToken(String text, char sep, int n) {
        int start = 0;
        for (int i = 1; i < n; i++) {
            start = text.indexOf(sep, start) + 1;
            if (start == 0) {
                return null;
            }
        }
        int end = text.indexOf(sep, start);
        return end == -1 ? text.substring(start) : text.substring(start, end);
    }

    /**
     * True for a web address: "http://", "https://", "www." or "wap." (any case).
     */
    public static boolean isLinkText(int accountId, String text) {
        String t = text.toLowerCase();
        return t.startsWith("http://") || t.startsWith("https://") || t.startsWith("www.") || t.startsWith("wap.");
    }

    /**
     * Phone number: optional '+', then digits and '-' with at least 5 digits.
     */
    private static boolean isPhoneNumber(String text) {
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (!(c == '-' || c == '+' && i == 0)) {
                return false;
            }
        }
        return digits >= 5;
    }

    /**
     * Style 0 "HH:MM", style 1 "DD.MM.YYYY HH:MM", in local time.
     */
    public static String format(long millis, int style) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        String time = pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE));
        if (style == 0) {
            return time;
        }
        return pad(c.get(Calendar.DAY_OF_MONTH)) + "." + pad(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR) + " " + time;
    }

    private static String pad(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Replaces every occurrence of token in template with value.
     */
    public static String format(String template, String token, String value) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = template.indexOf(token, start)) != -1) {
            sb.append(template.substring(start, i)).append(value);
            start = i + token.length();
        }
        return sb.append(template.substring(start)).toString();
    }

    /**
     * Slide position: the product extent * elapsed divided by the duration (linear).
     */
    public static int easeProgress(int extentTimesElapsed, int durationMs) {
        return durationMs <= 0 ? extentTimesElapsed : extentTimesElapsed / durationMs;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Word-wraps text into rows of TextElements of at most width pixels (at least one character
     * per row). With rich, web addresses become type 3, phone numbers type 4 and the account's
     * emoticon codes type 2; otherwise everything is type 1. '\n' breaks the row. null gives null.
     */
    public static TextElement[][] layoutRows(int accountId, String text, Font font, int width, boolean rich) {
        if (text == null) {
            return null;
        }
        ImageProvider images = rich ? ImageProvider.forAccount(accountId) : null;
        Vector rows = new Vector();
        Vector row = new Vector();
        int x = 0;
        int len = text.length();
        int pos = 0;
        while (pos <= len) {
            if (pos == len || text.charAt(pos) == '\n') {
                rows.addElement(row);
                row = new Vector();
                x = 0;
                pos++;
                continue;
            }
            int end = pos;
            while (end < len && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            int spaces = end;
            while (spaces < len && text.charAt(spaces) == ' ') {
                spaces++;
            }
            Vector pieces = wordPieces(accountId, text, pos, end, font, images);
            int wordWidth = 0;
            for (int i = 0; i < pieces.size(); i++) {
                wordWidth += ((int[]) pieces.elementAt(i))[3];
            }
            if (x > 0 && x + wordWidth > width) {
                rows.addElement(row);
                row = new Vector();
                x = 0;
            }
            for (int i = 0; i < pieces.size(); i++) {
                int[] p = (int[]) pieces.elementAt(i);
                // A piece wider than the rest of the row is split; images are not
                while (x + p[3] > width && p[0] != 2 && p[2] - p[1] > 1) {
                    int fit = 0;
                    while (p[1] + fit < p[2] && x + font.substringWidth(text, p[1], fit + 1) <= width) {
                        fit++;
                    }
                    if (fit == 0 && x > 0) {
                        rows.addElement(row);
                        row = new Vector();
                        x = 0;
                        continue;
                    }
                    fit = Math.max(fit, 1);
                    row.addElement(new int[]{p[0], p[1], p[1] + fit, font.substringWidth(text, p[1], fit), p[4]});
                    rows.addElement(row);
                    row = new Vector();
                    x = 0;
                    p[1] += fit;
                    p[3] = font.substringWidth(text, p[1], p[2] - p[1]);
                }
                row.addElement(p);
                x += p[3];
            }
            if (spaces > end) {
                int spaceWidth = font.substringWidth(text, end, spaces - end);
                int[] last = row.isEmpty() ? null : (int[]) row.lastElement();
                // Spaces join a text run, so two links are always apart by a text element
                if (last != null && last[0] == 1 && last[2] == end) {
                    last[2] = spaces;
                    last[3] += spaceWidth;
                } else {
                    row.addElement(new int[]{1, end, spaces, spaceWidth, font.getHeight()});
                }
                x += spaceWidth;
            }
            pos = spaces;
        }
        TextElement[][] result = new TextElement[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            Vector r = (Vector) rows.elementAt(i);
            result[i] = new TextElement[r.size()];
            for (int j = 0; j < result[i].length; j++) {
                int[] p = (int[]) r.elementAt(j);
                result[i][j] = new TextElement(p[0], p[1], p[2], p[3], p[4]);
            }
        }
        return result;
    }

    /**
     * Pieces {type, start, end, width, height} of the word text[start, end).
     */
    private static Vector wordPieces(int accountId, String text, int start, int end, Font font, ImageProvider images) {
        Vector pieces = new Vector();
        if (start == end) {
            return pieces;
        }
        int h = font.getHeight();
        String word = text.substring(start, end);
        if (images != null && (isLinkText(accountId, word) || isPhoneNumber(word))) {
            pieces.addElement(new int[]{isLinkText(accountId, word) ? 3 : 4, start, end, font.stringWidth(word), h});
            return pieces;
        }
        int run = start;
        int i = start;
        while (i < end) {
            int codeLength = images != null ? images.match(text, i) : 0;
            if (codeLength > 0 && i + codeLength <= end) {
                if (run < i) {
                    pieces.addElement(new int[]{1, run, i, font.substringWidth(text, run, i - run), h});
                }
                Image img = images.getImage(text, i, i + codeLength);
                pieces.addElement(new int[]{2, i, i + codeLength, img != null ? img.getWidth() : font.substringWidth(text, i, codeLength),
                    img != null ? Math.max(h, img.getHeight()) : h});
                i += codeLength;
                run = i;
            } else {
                i++;
            }
        }
        if (run < end) {
            pieces.addElement(new int[]{1, run, end, font.substringWidth(text, run, end - run), h});
        }
        return pieces;
    }

    /**
     * Tallest element of all rows; 0 when there are none.
     */
    public static int maxElementHeight(TextElement[][] rows) {
        int max = 0;
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                max = Math.max(max, rows[i][j].getHeight());
            }
        }
        return max;
    }
}
