package unnamed;

/**
 * Multi-tap key table: the characters of keys 0 to 9 in one input mode. Digits come last on each
 * key, so cycling a held key ends on the digit.
 */
public final class InputMode {
    public static final InputMode PRIMARY = new InputMode("abc", new String[] {
            " 0", ".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" });
    public static final InputMode SECONDARY = new InputMode("ABC", new String[] {
            " 0", ".,?!'\"-()@/:_1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" });
    public static final InputMode TERTIARY = new InputMode("123", new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" });

    private final String label;
    private final String[] keys;

    private InputMode(String label, String[] keys) {
        this.label = label;
        this.keys = keys;
    }

    /** Number of characters on key 0-9; 0 for any other key. */
    public int getCharCount(int key) {
        return key >= 0 && key < keys.length ? keys[key].length() : 0;
    }

    public char getChar(int key, int index) {
        return keys[key].charAt(index);
    }

    /** Indicator drawn at the right of the field. */
    public String getLabel() {
        return label;
    }
}
