/**
 * One row of the online high-score list: drawn as <code>number + '.' + name</code> on the left and
 * <code>score</code> (the score text) on the right.
 */
public final class TextEntry {
    public int number;
    public String name;
    public String score;

    /**
     * The values are stored as given; a null name or score is not checked.
     */
    public TextEntry(int number, String name, String score) {
        this.number = number;
        this.name = name;
        this.score = score;
    }
}
