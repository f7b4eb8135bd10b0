/*
 * Holds the application's look as static state: fonts sized from stored settings, layout metrics
 * chosen by screen width, a per-theme color table, per-theme resource paths and an image cache.
 * initStyles must run first; it fills the defaults, color row 0 and the default resource path.
 * reloadColors then rebuilds the theme rows and paths for AccountManager.communityCount themes and
 * keeps those defaults. getColor and loadImage(int, String) both read index theme + 1, so -1
 * selects the defaults. Images are read through ResourceLoader and kept in imageCache under path
 * plus name, while the other helpers pass reads, vector loads and writes straight to
 * ResourceLoader.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StyleManager {
    public static int styleMode;
    public static int defaultAlpha;
    public static int notificationColor;
    // Row 0 holds the default colors, row i + 1 the colors of theme i
    private static int[][] colorTable;
    /**
     * Maps a stored size setting 0, 1 or 2 to the platform's small, medium or large font size
     * constant.
     */
    private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * The stored setting is used directly as an index into fontSizes, so any value outside 0 to 2
     * throws during class initialization. The small fonts default to index 0 and the medium fonts
     * to index 1.
     */
    public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[Settings.getInstance().getInt("FontSizeSmall", 0)]);
    public static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizes[Settings.getInstance().getInt("FontSizeSmall", 0)]);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[Settings.getInstance().getInt("FontSizeMedium", 1)]);
    public static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizes[Settings.getInstance().getInt("FontSizeMedium", 1)]);
    public static Font fontMediumItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSizes[Settings.getInstance().getInt("FontSizeMedium", 1)]);
    /**
     * Chat fonts: line headers, message text, highlighted (bold) text; detailFont for second rows.
     */
    public static Font textFont = fontSmall;
    /**
     * Static fields initialize in textual order, so these aliases pick up the fonts already built
     * above.
     */
    public static Font messageFont = fontMedium;
    public static Font highlightFont = fontMediumBold;
    public static Font detailFont = fontSmall;
    /**
     * Fixed at 240, so every width test in initStyles compares against this constant; at 240 each
     * if/else chain takes the branch for widths not listed before it.
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static boolean skipAnimation;
    public static final int baseOffset = 0;
    private static boolean isLgU960 = Settings.getVendor() == "LG" && Settings.getModel() == "U960";
    public static int[][] frameSizes;
    public static int[][] frameOffsets;
    public static int[][] stepSizes;
    public static int[][] stepOffsets;
    public static int frameCount;
    public static int[][] sliderValues;
    public static int[][] sliderOffsets;
    public static int sliderStep;
    public static int sliderRange;
    public static int[][] gaugeSteps;
    public static int gaugeRange;
    public static int gaugeHalf;
    public static int barHeight;
    public static int[][] barSizes;
    public static int[][] barOffsets;
    public static int barCount;
    public static int barSpacing;
    public static int marginTop;
    public static int[] iconSize;
    public static int[] iconOffset;
    public static int[] iconPadding;
    // Indexed like iconSize: 0 contact rows, 1 group rows
    public static int[] iconGap;
    public static int statusIconWidth;
    public static int logoGap;
    // Logo box width by ContactItem iconIndex: 0 client type icon, 1 ISP logo
    public static int[] logoWidths;
    public static int textOffsetY;
    public static int listMode;
    public static int[] labelSize;
    public static int[] labelAltSize;
    public static int[] labelOffset;
    public static int highlightColor;
    public static int shadowColor;
    public static int borderColor;
    public static Font[] tabFonts;
    public static Font defaultFont;
    public static int rowHeight;
    public static int rowHeightAlt;
    public static int[] textSizes;
    public static int[] textSizesAlt;
    public static int textOffset;
    public static int textWidth;
    public static int textWidthAlt;
    public static int itemHeight;
    private static int itemHeightFull;
    public static int headerHeight;
    public static int headerRows;
    public static int titleY;
    public static int titleYAlt;
    public static int titleYAlt2;
    public static Font titleFont;
    public static int titleColor;
    public static int titleColorAlt;
    public static int titleBgColor;
    public static int padLeft;
    public static int padRight;
    public static int padTop;
    public static int padBottom;
    public static Font subtitleFont;
    public static int subtitleColor;
    public static int subtitleBg;
    public static int titleMarginLeft;
    public static int titleMarginRight;
    public static int titleMarginTop;
    public static int titleMarginBottom;
    public static int menuGap;
    public static int menuOffset;
    public static int menuCount;
    public static int menuWidth;
    public static Font menuFont;
    public static int menuPad;
    public static int menuPadSmall;
    public static int buttonGap;
    public static int buttonOffset;
    public static int buttonOffsetAlt;
    public static int popupWidth;
    public static int popupWidthAlt;
    public static int popupHeight;
    public static int popupHeightAlt;
    public static int cornerRadius;
    public static int cornerSize;
    public static int cornerSizeAlt;
    public static Font dialogFont;
    public static int dialogFg;
    public static int dialogFgAlt;
    public static int[] gradientColors;
    public static int dialogBg;
    public static int scrollGap;
    public static int scrollSize;
    public static int scrollLength;
    public static int scrollOffset;
    public static int scrollLengthAlt;
    public static int borderWidth;
    public static int[] tabWidths;
    public static int[] tabOffsets;
    public static int[] tabWidthsAlt;
    public static int[] tabOffsetsAlt;
    public static int[] tabColorSet;
    public static int[] tabColorSetAlt;
    public static int[] disabledColors;
    public static int[] focusColors;
    public static int[] selectColors;
    public static int[][] paletteColors;
    public static Font[] paletteFonts;
    public static int[] checkSizes;
    public static int checkStyle;
    public static int checkColor;
    public static int checkRadius;
    public static int checkMax;
    public static int checkGap;
    public static Font inputFont;
    public static Font hintFont;
    public static int hintOffset;
    public static int hintColor;
    public static Font linkFont;
    public static int linkGap;
    public static int linkGapAlt;
    public static int linkPad;
    public static int iconRowHeight;
    public static int iconRowHeightAlt;
    public static Font footerFont;
    public static int footerPad;
    public static Font toolbarFont;
    public static int toolbarHeight;
    public static int toolbarGap;
    public static int toolbarPad;
    public static int toolbarPadAlt;
    public static Font statusFont;
    private static int connectionIconOffset;
    public static int connectionIconWidth;
    public static int connectionIconBase;
    public static int connectionIconSize;
    public static int connectionIconGap;
    public static int connectionIconHeight;
    public static int connectionIconPad;
    public static int connectionIconOffsetY;
    public static int connectionIconFlag;
    public static int separatorColor;
    // Index 0 is the default resource path, index i + 1 the path of theme i
    private static String[] resourcePaths;
    /**
     * Keys are the resource path concatenated with the image name. Only getLocalImage adds
     * entries, and this class never removes any.
     */
    private static Hashtable imageCache = new Hashtable();

    /**
     * The theme index reads row theme + 1, so -1 gives the default row and valid theme indexes run from
     * -1 to AccountManager.communityCount - 1. Columns 0 to 5 are background, foreground, contact background,
     * focused contact, popup foreground and popup background. The default row fills only columns 0
     * and 1, and theme rows stay 0 until reloadColors runs.
     */
    public static int getColor(int theme, int column) {
        return colorTable[theme + 1][column];
    }

    /**
     * Must run before getColor, reloadColors or any image load, because it creates colorTable and
     * resourcePaths. Fields are assigned in dependency order: later values such as logoWidths,
     * titleYAlt2 and hintColor read values set earlier in the method.
     */
    public static void initStyles() {
        styleMode = 1;
        // Only the default path exists after this call, so loadImage(int, String) accepts just
        // theme -1 until reloadColors resizes the array.
        resourcePaths = new String[1];
        resourcePaths[0] = Settings.getThemePath(-1);
        // Backslashes become forward slashes so the path joins cleanly with image names in
        // getLocalImage.
        resourcePaths[0] = resourcePaths[0].replace('\\', '/');
        // Rows for every theme are allocated here, but only row 0 is filled below; the theme rows
        // stay 0 until reloadColors.
        colorTable = new int[AccountManager.communityCount + 1][6];
        defaultAlpha = 127;
        notificationColor = Settings.getInstance().getColor("colorNotification", 15269888);
        colorTable[0][0] = Settings.getInstance().getColor("colorBackground", 16777215);
        colorTable[0][1] = Settings.getInstance().getColor("colorForeground", 0);
        skipAnimation = false;
        if (styleMode == 0) {
            if (screenWidth <= 176 || screenWidth == 208) {
                frameSizes = new int[][]{new int[]{0, 0, 0, 0}, new int[]{4, 2, 1, 1}};
                frameOffsets = new int[][]{new int[]{0, 2, 3, 3}, new int[]{4, 2, 1, 1}};
                stepSizes = new int[][]{new int[]{0, 0, 0, 0}, new int[]{1, 1, 2, 4}};
                stepOffsets = new int[][]{new int[]{3, 3, 2, 0}, new int[]{1, 1, 2, 4}};
                frameCount = 4;
            } else {
                frameSizes = new int[][]{new int[]{0, 0, 0, 0, 0}, new int[]{5, 3, 2, 1, 1}};
                frameOffsets = new int[][]{new int[]{0, 2, 3, 4, 4}, new int[]{5, 3, 2, 1, 1}};
                stepSizes = new int[][]{new int[]{0, 0, 0, 0, 0}, new int[]{1, 1, 2, 3, 5}};
                stepOffsets = new int[][]{new int[]{4, 4, 3, 2, 0}, new int[]{1, 1, 2, 3, 5}};
                frameCount = 5;
            }
        }
        // Widths up to 176, and exactly 208, get an 8-entry slider and a 4-step gauge; other
        // widths get 10 entries and 5 steps. sliderRange matches the length of each sliderValues
        // row, and gaugeHalf is half of gaugeRange.
        if (screenWidth <= 176 || screenWidth == 208) {
            sliderValues = new int[][]{new int[]{0, 0, 0, 0, 0, 0, 0, 0}, new int[]{1, 2, 3, 4, 4, 3, 2, 1}};
            sliderOffsets = new int[][]{new int[]{3, 2, 1, 0, 0, 1, 2, 3}, new int[]{1, 2, 3, 4, 4, 3, 2, 1}};
            sliderStep = 4;
            sliderRange = 8;
            gaugeSteps = new int[][]{new int[]{0, 1, 2, 3}, new int[]{8, 6, 4, 2}};
            gaugeRange = 8;
            gaugeHalf = 4;
        } else {
            sliderValues = new int[][]{new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
            sliderOffsets = new int[][]{new int[]{4, 3, 2, 1, 0, 0, 1, 2, 3, 4}, new int[]{1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
            sliderStep = 5;
            sliderRange = 10;
            gaugeSteps = new int[][]{new int[]{0, 1, 2, 3, 4}, new int[]{10, 8, 6, 4, 2}};
            gaugeRange = 10;
            gaugeHalf = 5;
        }
        if (styleMode == 0) {
            if (screenWidth <= 176 || screenWidth == 208) {
                barHeight = 6;
                barSizes = new int[][]{new int[]{4, 2, 1, 1}, new int[]{2, 4, 5, 5}};
                barOffsets = new int[][]{new int[]{1, 1, 2, 4}, new int[]{5, 5, 4, 2}};
                barCount = 4;
                barSpacing = (barCount << 1) + 8;
            } else {
                barHeight = 8;
                barSizes = new int[][]{new int[]{5, 3, 2, 1, 1}, new int[]{3, 5, 6, 7, 7}};
                barOffsets = new int[][]{new int[]{1, 1, 2, 3, 5}, new int[]{7, 7, 6, 5, 3}};
                barCount = 5;
                barSpacing = (barCount << 1) + 10;
            }
        }
        marginTop = 0;
        // Four tiers by width. The first test catches 128 before the second tier, whose extra
        // conditions admit the LG U960, 205 and 208. Exactly 352 gets the largest metrics. At the
        // fixed width of 240 the last branch applies, giving iconSize {12, 7}, textSizesAlt {27,
        // 34} and rowHeight 22.
        if (screenWidth <= 128) {
            iconSize = new int[]{9, 7};
            iconOffset = new int[]{4, 6};
            iconPadding = new int[]{6, 6};
            iconGap = new int[]{3, 3};
            textSizes = new int[]{13, 20};
            textSizesAlt = new int[]{18, 20};
            textOffset = 0;
            textWidth = 12;
            textWidthAlt = 12;
            rowHeight = 15;
            rowHeightAlt = 15;
            labelSize = new int[]{5, 5};
            if (Settings.getVendor() == "Sony-Ericsson" && Settings.getModel() == "Z310i") {
                labelSize = new int[]{5, 5};
            }
            labelAltSize = new int[]{5, 5};
            labelOffset = new int[]{5, 7};
        } else if (screenWidth <= 176 || isLgU960 || screenWidth == 208 || screenWidth == 205) {
            iconSize = new int[]{9, 7};
            iconOffset = new int[]{4, 6};
            iconPadding = new int[]{6, 6};
            iconGap = new int[]{3, 3};
            textSizes = new int[]{31, 34};
            textSizesAlt = new int[]{24, 34};
            textOffset = 0;
            textWidth = 12;
            textWidthAlt = 12;
            rowHeight = 15;
            rowHeightAlt = 15;
            labelSize = new int[]{12, 5};
            labelAltSize = new int[]{7, 5};
            labelOffset = new int[]{7, 7};
        } else if (screenWidth == 352) {
            iconSize = new int[]{16, 9};
            iconOffset = new int[]{8, 10};
            iconPadding = new int[]{10, 10};
            iconGap = new int[]{4, 4};
            labelSize = new int[]{7, 10};
            labelAltSize = new int[]{7, 10};
            labelOffset = new int[]{7, 18};
            textSizes = new int[]{40, 44};
            textSizesAlt = new int[]{30, 44};
            textOffset = 0;
            textWidth = 21;
            textWidthAlt = 21;
            rowHeight = 28;
            rowHeightAlt = 28;
        } else {
            iconSize = new int[]{12, 7};
            iconOffset = new int[]{6, 6};
            iconPadding = new int[]{8, 6};
            iconGap = new int[]{4, 4};
            labelSize = new int[]{5, 8};
            labelAltSize = new int[]{5, 8};
            labelOffset = new int[]{5, 14};
            textSizes = new int[]{31, 34};
            textSizesAlt = new int[]{27, 34};
            textOffset = 0;
            textWidth = 16;
            textWidthAlt = 16;
            rowHeight = 22;
            rowHeightAlt = 22;
        }
        // Derived from the tier chosen above: with iconSize[0] = 12 the status icon is 16 wide.
        statusIconWidth = iconSize[0] + 4;
        logoGap = iconGap[0];
        // Column 1 scales the second textSizesAlt entry by 4/3 in integer math: at 240 that is 34
        // * 4 / 3 = 136 / 3 = 45, and column 0 is 12 + 4 = 16.
        logoWidths = new int[]{iconSize[0] + 4, textSizesAlt[1] * 4 / 3};
        textOffsetY = 0;
        listMode = 1;
        if (styleMode == 1) {
            highlightColor = 0;
            shadowColor = 0;
        } else {
            highlightColor = 0;
            shadowColor = 8421504;
        }
        borderColor = 12632256;
        tabFonts = new Font[]{fontMedium, fontMediumBold};
        defaultFont = fontMedium;
        // At 240 itemHeight is 12, and itemHeightFull is 12 + 22 + 6 = 40: the icon size, the row
        // height and the icon offset added together.
        itemHeight = iconSize[0];
        itemHeightFull = iconSize[0] + rowHeight + iconOffset[0];
        headerHeight = screenWidth == 352 ? 32 : 24;
        headerRows = 3;
        titleY = itemHeight;
        // Relies on sliderStep having been set by the slider block above: at 240, titleYAlt2 = 12
        // + 5 + 8 = 25.
        if (styleMode == 1) {
            titleYAlt = itemHeight;
            titleYAlt2 = titleY + sliderStep + 8;
        } else {
            titleYAlt = itemHeightFull;
            titleYAlt2 = itemHeightFull;
        }
        titleFont = fontMedium;
        if (styleMode == 1) {
            titleColor = 0;
            titleColorAlt = 0;
        } else {
            titleColor = 16777215;
            titleColorAlt = 16777215;
        }
        titleBgColor = 15269888;
        if (screenWidth <= 176 || screenWidth == 208) {
            padLeft = 3;
            padRight = 3;
            padTop = 3;
            padBottom = 3;
        } else {
            padLeft = 4;
            padRight = 4;
            padTop = 4;
            padBottom = 4;
        }
        subtitleFont = fontMediumBold;
        subtitleColor = 0;
        subtitleBg = 16777215;
        if (styleMode == 1) {
            // The stored setting shifts the title text right: a setting of 2 gives 4 + 2 = 6, and
            // the default 0 leaves 4.
            titleMarginLeft = 4 + Settings.getInstance().getInt("TitleBarMarginLeft", 0);
            titleMarginRight = 6;
            titleMarginTop = 4;
            titleMarginBottom = 6;
        } else if (screenWidth <= 176 || screenWidth == 208) {
            titleMarginLeft = 3;
            titleMarginRight = 3;
            titleMarginTop = 3;
            titleMarginBottom = 3;
        } else {
            titleMarginLeft = 4;
            titleMarginRight = 4;
            titleMarginTop = 4;
            titleMarginBottom = 4;
        }
        menuGap = 4;
        menuOffset = 0;
        menuCount = 4;
        menuWidth = 6;
        menuFont = fontMedium;
        menuPad = 4;
        menuPadSmall = 3;
        buttonGap = 4;
        buttonOffset = 2;
        buttonOffsetAlt = 2;
        popupWidth = 45;
        popupWidthAlt = 45;
        popupHeight = 22;
        popupHeightAlt = 22;
        if (screenWidth <= 176 || screenWidth == 208) {
            cornerRadius = 6;
            cornerSize = 3;
            cornerSizeAlt = 3;
        } else {
            cornerRadius = 8;
            cornerSize = 4;
            cornerSizeAlt = 4;
        }
        dialogFont = fontMedium;
        if (styleMode == 1) {
            dialogFg = 2904179;
            dialogFgAlt = 3426136;
            gradientColors = new int[]{16777215, 14737632};
        } else {
            dialogFg = 12632256;
            dialogFgAlt = 8421504;
            dialogBg = 16777215;
        }
        if (screenWidth <= 176 || screenWidth == 208) {
            scrollGap = 3;
            scrollSize = 3;
            scrollLength = 6;
            scrollOffset = 3;
            scrollLengthAlt = 6;
        } else {
            scrollGap = 3;
            scrollSize = 5;
            scrollLength = 8;
            scrollOffset = 4;
            scrollLengthAlt = 8;
        }
        // The nested conditional yields 1 in style mode 1; otherwise it gives 2 at widths up to
        // 176 and 3 above that.
        borderWidth = styleMode == 1 ? 1 : screenWidth <= 176 ? 2 : 3;
        tabWidths = new int[]{4, 6};
        tabOffsets = new int[]{0, 2};
        tabWidthsAlt = new int[]{4, 6};
        tabOffsetsAlt = new int[]{4, 0};
        tabColorSet = new int[]{6, 7};
        tabColorSetAlt = new int[]{6, 7};
        disabledColors = new int[]{11053224, 11053224};
        focusColors = new int[]{16777215, 5263440};
        selectColors = new int[]{0, 16777215};
        paletteColors = new int[][]{new int[0], new int[]{16777215, 10066329}};
        paletteFonts = new Font[]{fontMedium, fontMedium};
        if (screenWidth <= 176 || screenWidth == 208) {
            checkSizes = new int[]{5, 5};
            checkRadius = 6;
            checkMax = 16;
            checkGap = 3;
        } else {
            checkSizes = new int[]{7, 7};
            checkRadius = 8;
            checkMax = 16;
            checkGap = 4;
        }
        if (styleMode == 1) {
            checkStyle = 1;
            checkColor = 3364212;
        } else {
            checkStyle = screenWidth <= 176 ? 2 : 3;
            checkColor = 0;
        }
        inputFont = fontMedium;
        hintFont = fontMedium;
        hintOffset = 0;
        if (styleMode == 1) {
            hintColor = 10800367;
        } else {
            // Reads the default background from color row 0, so it depends on colorTable having
            // been filled at the top of this method.
            hintColor = getColor(-1, 0);
        }
        linkFont = fontSmall;
        if (screenWidth <= 176 || screenWidth == 208) {
            linkGap = 3;
            linkGapAlt = 3;
            linkPad = 3;
        } else {
            linkGap = 4;
            linkGapAlt = 4;
            linkPad = 4;
        }
        // Only a width of exactly 128 gets the shorter 15-pixel icon rows; every other width, 240
        // included, gets 22.
        if (screenWidth == 128) {
            iconRowHeight = 15;
            iconRowHeightAlt = 15;
        } else {
            iconRowHeight = 22;
            iconRowHeightAlt = 22;
        }
        footerFont = fontMedium;
        if (screenWidth <= 176 || screenWidth == 208) {
            footerPad = 3;
        } else {
            footerPad = 4;
        }
        toolbarFont = fontMedium;
        if (screenWidth <= 176 || screenWidth == 208) {
            toolbarHeight = 16;
            toolbarGap = 4;
            toolbarPad = 3;
            toolbarPadAlt = 3;
        } else if (screenWidth == 352) {
            toolbarHeight = 25;
            toolbarGap = 6;
            toolbarPad = 4;
            toolbarPadAlt = 4;
        } else {
            toolbarHeight = 20;
            toolbarGap = 6;
            toolbarPad = 4;
            toolbarPadAlt = 4;
        }
        statusFont = fontSmall;
        // A user offset that widens the connection icon and raises it in the lines below; the
        // default is 0.
        connectionIconOffset = Settings.getInstance().getInt("connectionIconGoRight", 0);
        // Because of operator precedence the offset is added only in the final branch, so widths
        // 352 and 128 ignore it. At 240 with an offset of 8 the width is 16 + 8 = 24.
        connectionIconWidth = screenWidth == 352 ? 40 : screenWidth == 128 ? 12 : (screenWidth == 176 ? 15 : 16) + connectionIconOffset;
        // The same width table as connectionIconWidth but with the offset left out.
        connectionIconBase = screenWidth == 352 ? 40 : screenWidth == 128 ? 12 : screenWidth == 176 ? 15 : 16;
        connectionIconSize = screenWidth == 352 ? 10 : screenWidth == 128 ? 4 : screenWidth == 176 ? 6 : 8;
        connectionIconGap = 3;
        connectionIconHeight = screenWidth == 352 ? 18 : screenWidth == 128 ? 5 : screenWidth == 176 ? 7 : 10;
        connectionIconPad = 2;
        // The offset lifts the icon only in the final branch: at 240 with offset 8 it is 46 - (8 /
        // 4 + 1) = 43, and with offset 0 it stays 46.
        connectionIconOffsetY = screenWidth == 352 ? 59 : screenWidth == 128 ? 23 : (screenWidth == 176 ? 32 : 46) - (connectionIconOffset > 0 ? (connectionIconOffset / 4) + 1 : 0);
        connectionIconFlag = screenWidth == 208 ? 14 : screenWidth == 128 ? 2 : 0;
        separatorColor = 7960953;
    }

    /**
     * Call only after initStyles, because row 0 and resourcePaths[0] are carried over from it.
     * Call again whenever AccountManager.communityCount changes, since both arrays are resized to AccountManager.communityCount + 1.
     */
    public static void reloadColors() {
        // Keeps the default row built by initStyles, since the theme colors are read below but the
        // defaults are only read there.
        int[] iArr = null;
        iArr = colorTable[0];
        // Discards every old theme row; a themes count that has shrunk or grown is handled by
        // rebuilding from scratch.
        colorTable = new int[AccountManager.communityCount + 1][6];
        colorTable[0] = iArr;
        int i = 0;
        // Fills row i + 1 for theme i, so getColor(i, column) finds it. Each lookup falls back to
        // the given default when the theme has no value.
        while (i < AccountManager.communityCount) {
            colorTable[i + 1][0] = Settings.getInstance().getThemeColor(i, "colorBackground", 16777215);
            colorTable[i + 1][1] = Settings.getInstance().getThemeColor(i, "colorForeground", 0);
            colorTable[i + 1][2] = Settings.getInstance().getThemeColor(i, "colorContactBG", 16777215);
            colorTable[i + 1][3] = Settings.getInstance().getThemeColor(i, "colorContactFocused", 16777215);
            // Popup colors default to this theme's own foreground and background, so columns 1 and
            // 0 must be filled before these two lines.
            colorTable[i + 1][4] = Settings.getInstance().getThemeColor(i, "colorPopupFG", colorTable[i + 1][1]);
            colorTable[i + 1][5] = Settings.getInstance().getThemeColor(i, "colorPopupBG", colorTable[i + 1][0]);
            i++;
        }
        String str = null;
        // Carries the default path over for the same reason as color row 0, before the array is
        // rebuilt at the new size.
        str = resourcePaths[0];
        resourcePaths = new String[AccountManager.communityCount + 1];
        resourcePaths[0] = str;
        int i2 = 0;
        // The bound equals AccountManager.communityCount, so theme i gets its path at index i + 1, matching the
        // colorTable rows.
        while (i2 < resourcePaths.length - 1) {
            resourcePaths[i2 + 1] = Settings.getThemePath(i2);
            // Normalized to forward slashes like the default path in initStyles.
            resourcePaths[i2 + 1] = resourcePaths[i2 + 1].replace('\\', '/');
            i2++;
        }
    }

    /**
     * Returns false for every index.
     */
    public static boolean isDisabled(int i) {
        return false;
    }

    /**
     * Delegates with caching requested, loading from the default resource path.
     */
    public static Image loadImage(String name) {
        return loadImage(name, true);
    }

    /**
     * Reads from resourcePaths[0], the default path, through getLocalImage, which caches an image
     * only when it could be created.
     */
    public static Image loadImage(String name, boolean cache) {
        return getLocalImage(resourcePaths[0], name, true);
    }

    /**
     * The theme index maps to resourcePaths[theme + 1]. Index -1 gives the default path.
     */
    public static Image loadImage(int theme, String name) {
        // Theme indexes from 0 work only after reloadColors has sized resourcePaths; before that
        // only -1 is in range.
        return getLocalImage(resourcePaths[theme + 1], name, true);
    }

    /**
     * Returns null when the name has no '.', when the text after the last '.' is not a format
     * known to ImageCache, or when reading or decoding fails. It uses the same path-plus-name key
     * as getLocalImage, so an image that method cached is returned without reading the file.
     */
    public static Image loadImageFile(String str, String str2, boolean z) {
        byte[] bArr;
        int lastIndexOf = str2.lastIndexOf(46);
        if (lastIndexOf == -1) {
            return null;
        }
        // Only file extensions known as image formats are loaded
        if (ImageCache.getFormatIndex(str2.substring(lastIndexOf + 1)) == -1) {
            return null;
        }
        String stringBuffer = new StringBuffer().append(str).append(str2).toString();
        Image image = (Image) imageCache.get(stringBuffer);
        if (image == null) {
            bArr = null;
            try {
                ResourceLoader.getInstance();
                // A null result from the read leaves image null, and null is returned without
                // logging.
                bArr = ResourceLoader.readFile(str, str2);
                if (bArr != null) {
                    image = Image.createImage(bArr, 0, bArr.length);
                }
            } catch (Throwable th) {
                // Any failure, including a decoding error from Image.createImage, is logged at
                // level 5 and turned into a null result.
                Logger.log(th.getMessage(), 5);
                return null;
            }
        }
        return image;
    }

    /**
     * Returns the bytes of the named file in the given folder, or null when the read throws
     * anything.
     */
    public static byte[] readResource(String folder, String name) {
        byte[] data = null;
        try {
            ResourceLoader.getInstance();
            data = ResourceLoader.readFile(folder, name);
            return data;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Joins path and name into one key, serving the cached image if one is present; otherwise it
     * reads the combined path and decodes the whole byte array.
     */
    private static Image getLocalImage(String str, String str2, boolean z) {
        byte[] bArr;
        String stringBuffer = new StringBuffer().append(str).append(str2).toString();
        Image image = (Image) imageCache.get(stringBuffer);
        if (image == null) {
            bArr = ResourceLoader.getInstance().read(stringBuffer);
            if (bArr != null) {
                image = Image.createImage(bArr, baseOffset, bArr.length);
            } else {
                // A missing resource is logged at level 5 and null is returned; nothing is cached,
                // so the next call tries the read again.
                Logger.log(new StringBuffer().append("ERROR while loading [").append(stringBuffer).append("] at StyleManager.getLocalImage()").toString(), 5);
            }
            // Only successfully created images are stored, and only when the caller asks for
            // caching.
            if (z && image != null) {
                imageCache.put(stringBuffer, image);
            }
        }
        return image;
    }

    /**
     * Passes the resource name to ResourceLoader and returns its array of vectors unchanged.
     */
    public static Vector[] loadVectors(String str) {
        ResourceLoader.getInstance();
        return ResourceLoader.readVectors(str);
    }

    /**
     * Writes the bytes to the named file in the given folder; an IOException from the write
     * reaches the caller.
     */
    public static void writeResource(String folder, String name, byte[] data) throws IOException {
        ResourceLoader.getInstance();
        ResourceLoader.writeFile(folder, name, data);
    }
}
