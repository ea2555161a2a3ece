/*
 * Edits a short name one character at a time from polled key bits. The caller calls update each
 * frame until it returns true, then reads isFinished for confirm or cancel and getText for the
 * name. paint draws the title and the text, with a highlighted box behind the cursor character.
 * setText seeds the buffer, truncated to maxLength, and puts the cursor on the last character.
 */
import javax.microedition.lcdui.Graphics;

/**
 * In-canvas name entry: up/down change the letter at the cursor, right moves on (adding a letter), left moves back
 * (deleting the last letter); fire or the left soft key confirms, the right soft key cancels.
 */
public final class TextMenu {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

    private final String title;
    private final TextBundle texts;
    private final int maxLength;
    private final StringBuffer text = new StringBuffer();
    private int cursor;
    private boolean finished;

    public TextMenu(String title, TextBundle texts, int maxLength) {
        this.title = title;
        this.texts = texts;
        this.maxLength = maxLength;
    }

    public final void setText(String s) {
        text.setLength(0);
        if (s != null) {
            text.append((s.length() > maxLength) ? s.substring(0, maxLength) : s);
        }
        // Empty text leaves the cursor at 0, and the first handled key then inserts an 'A' there.
        cursor = (text.length() > 0) ? text.length() - 1 : 0;
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * @return true if the name was confirmed, false if cancelled
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Handles one key press.
     *
     * @return true when the entry closes
     */
    public final boolean update(int delta) {
        // Only a fresh, non-zero key state is handled, and resetting it afterwards means a held
        // key counts once.
        if (!GameCanvas.isInputDirty() || (GameCanvas.getKeyState() == 0)) {
            return false;
        }
        final int keys = GameCanvas.getKeyState();
        GameCanvas.resetInputState();
        if (text.length() == 0) {
            text.append('A');
            cursor = 0;
        }
        // Confirm is tested before cancel, and both before editing, so with combined bits only the
        // first match acts.
        if (((keys & 16) != 0) || ((keys & 64) != 0)) {
            finished = true;
            return true;
        }
        if ((keys & 128) != 0) {
            finished = false;
            return true;
        }
        if ((keys & 3) != 0) {
            int k = LETTERS.indexOf(text.charAt(cursor));
            // Bit 1 steps forward and bit 2 steps back by adding length minus one, wrapping within
            // the 37 letters. For example, 'Z' (25) goes forward to '0' (26), ' ' (36) goes
            // forward to 'A' (0), and 'A' goes back to ' '. A character not in LETTERS has index
            // -1, so it becomes 'A' going forward or '9' going back.
            k = (k + (((keys & 1) != 0) ? 1 : LETTERS.length() - 1)) % LETTERS.length();
            text.setCharAt(cursor, LETTERS.charAt(k));
        } else if ((keys & 8) != 0) {
            if (cursor == text.length() - 1) {
                if (text.length() < maxLength) {
                    text.append('A');
                    cursor++;
                }
            } else {
                cursor++;
            }
        } else if ((keys & 4) != 0) {
            // Moving left from the last character deletes it, but the first character is never
            // deleted. Moving left elsewhere only moves the cursor.
            if ((cursor == text.length() - 1) && (cursor > 0)) {
                text.setLength(cursor);
            }
            if (cursor > 0) {
                cursor--;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        final int w = GameScreen2.getWidth();
        g.setClip(0, 0, w, 360);
        g.setColor(0x1b0836);
        g.fillRect(0, 0, w, 360);
        final int lineH = texts.getFont().getHeight();
        // An empty title falls back to text 42 of the bundle.
        texts.drawString(g, (title.length() > 0) ? title : texts.getText(42), w / 2, 120, Graphics.HCENTER | Graphics.TOP);
        final String s = text.toString();
        final int x = (w - texts.getFont().stringWidth(s)) / 2;
        final int cx = x + texts.getFont().stringWidth(s.substring(0, cursor));
        // A 10-pixel box is used when the cursor has no character under it.
        final int cw = (cursor < s.length()) ? texts.getFont().charWidth(s.charAt(cursor)) : 10;
        g.setColor(0xc04890);
        // The highlight is filled before the string is drawn, so the letters stay visible on top
        // of it.
        g.fillRect(cx, 180, cw, lineH);
        texts.drawString(g, s, x, 180, Graphics.LEFT | Graphics.TOP);
    }
}
