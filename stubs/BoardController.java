/*
 * Stand-in for the SDK's screen content (GameController's `game`): the page an SDK screen shows, drawn as plain
 * black text on the white GameController.paint lays down: a title, wrapped text, an optional list of entries and the
 * soft-key labels (left = OK, action 69; right = back, action 70). Up/left (64, 66) and down/right (65, 67) move
 * the list selection or scroll the text; a touch on a row selects it, on a soft-key label presses that key, and
 * dragging scrolls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class BoardController {

    /** One list entry; kind 0 = an item to buy, 1 = sign in (GameController.handleKey, screen 23). */
    static final class Entry {
        final int kind;
        final String id;
        final String label;

        Entry(int kind, String id, String label) {
            this.kind = kind;
            this.id = id;
            this.label = label;
        }

        int getKind() {
            return kind;
        }

        String getId() {
            return id;
        }
    }

    private final GameController controller;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private String title = "";
    private String text = "";
    private String left;
    private String right;
    private final Vector entries = new Vector();
    private int selected;
    private int scroll;
    private int dragY;

    BoardController(GameController controller) {
        this.controller = controller;
    }

    /** Sets the page; null soft-key labels are not drawn (and their keys do nothing there). */
    void setPage(String title, String text, String left, String right) {
        this.title = title;
        this.text = text;
        this.left = left;
        this.right = right;
        entries.removeAllElements();
        reset();
    }

    void addEntry(int kind, String id, String label) {
        entries.addElement(new Entry(kind, id, label));
    }

    String getText() {
        return title + "\n" + text;
    }

    void reset() {
        selected = 0;
        scroll = 0;
    }

    Entry getSelection() {
        return entries.isEmpty() ? new Entry(-1, null, null) : (Entry) entries.elementAt(selected);
    }

    void handleKey(int action) {
        final int step = ((action == 64) || (action == 66)) ? -1 : 1;
        if (!entries.isEmpty()) {
            selected = (selected + step + entries.size()) % entries.size();
        } else {
            scroll = Math.max(0, scroll + step * font.getHeight());
        }
    }

    void draw(Graphics g) {
        final int w = controller.getScreenWidth();
        final int h = controller.getScreenHeight();
        final int lh = font.getHeight();
        g.setColor(0x000000);
        g.setFont(titleFont);
        g.drawString(title, w / 2, 8, Graphics.TOP | Graphics.HCENTER);
        final int top = 16 + titleFont.getHeight();
        g.drawLine(8, top - 4, w - 8, top - 4);
        g.setFont(font);
        g.setClip(0, top, w, h - top - lh - 8);
        int y = top - scroll;
        final Vector lines = wrap(text, w - 32);
        for (int i = 0; i < lines.size(); i++, y += lh) {
            g.drawString((String) lines.elementAt(i), 16, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < entries.size(); i++, y += lh + 4) {
            if (i == selected) {
                g.setColor(0x2060c0);
                g.fillRect(12, y, w - 24, lh + 2);
                g.setColor(0xffffff);
            }
            g.drawString(((Entry) entries.elementAt(i)).label, 16, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
        }
        g.setClip(0, 0, w, h);
        if (left != null) {
            g.drawString(left, 6, h - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, w - 6, h - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private Vector wrap(String s, int width) {
        final Vector lines = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int from = start;
            while (font.substringWidth(s, from, end - from) > width) {
                int cut = end;
                while ((cut > from) && (font.substringWidth(s, from, cut - from) > width)) {
                    cut = s.lastIndexOf(' ', cut - 1);
                }
                if (cut <= from) {
                    cut = from + 1;
                    while (font.substringWidth(s, from, cut - from + 1) <= width) {
                        cut++;
                    }
                }
                lines.addElement(s.substring(from, cut));
                from = (cut < end) && (s.charAt(cut) == ' ') ? cut + 1 : cut;
            }
            lines.addElement(s.substring(from, end));
            start = end + 1;
        }
        return lines;
    }

    /** The row of the list under the pointer, or -1. */
    private int rowAt(int y) {
        final int lh = font.getHeight();
        final int first = 16 + titleFont.getHeight() - scroll + wrap(text, controller.getScreenWidth() - 32).size() * lh;
        final int row = (y - first) / (lh + 4);
        return ((y >= first) && (row < entries.size())) ? row : -1;
    }

    void onPress(int x, int y) {
        dragY = y;
        final int row = rowAt(y);
        if (row >= 0) {
            selected = row;
        }
    }

    void onDrag(int x, int y) {
        scroll = Math.max(0, scroll + dragY - y);
        dragY = y;
    }

    void onRelease(int x, int y) {
        dragY = y;
    }

    /** The action a touch at (x, y) stands for: a soft-key label or a list row -> 69 / 70, else 0. */
    int getKeyAt(int x, int y) {
        final int w = controller.getScreenWidth();
        if (y >= controller.getScreenHeight() - font.getHeight() - 12) {
            if ((left != null) && (x < w / 3)) {
                return 69;
            }
            if ((right != null) && (x > w - w / 3)) {
                return 70;
            }
            return 0;
        }
        return (rowAt(y) >= 0) ? 69 : 0;
    }
}
