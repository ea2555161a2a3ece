/**
 * One row of the online high-score list: drawn as <code>number + '.' + code</code> on the left and
 * <code>name</code> (the score text) on the right.
 */
public final class TextEntry {
    public int number;
    public String code;
    public String name;

    public TextEntry(int number, String code, String name) {
        this.number = number;
        this.code = code;
        this.name = name;
    }
}
