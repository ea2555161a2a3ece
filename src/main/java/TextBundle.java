import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * String table of one language read from a .sts file (UTF-8 text: a line with
 * the language count, one label line per language, then per language a line "@lang" and lines "id=text"), and
 * text drawing with the device font.
 */
public final class TextBundle {

    private static final int TEXT_COLOR = 0xffffff;

    private String[] labels = new String[0];
    private String[] texts = new String[0];
    private TileMap glyphs;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Reads the language count and labels, and the strings of language 0.
     */
    public TextBundle(MIDlet m, String path) {
        load(m, path, 0);
    }

    /**
     * Loads the strings of language lang.
     */
    public final void load(MIDlet m, String path, int lang) {
        // If the resource cannot be read, the vector is empty. Then count stays 0, texts stays
        // empty and every getText returns "".
        final Vector lines = readLines(m, path);
        int count = 0;
        int k = 0;
        // header: the language count, then one label per language
        while (k < lines.size()) {
            final String line = (String) lines.elementAt(k++);
            if ((line.length() > 0) && (line.charAt(0) != '#')) {
                // A non-numeric count line throws NumberFormatException out of load.
                count = Integer.parseInt(line.trim());
                break;
            }
        }
        labels = new String[count];
        // Only non-blank, non-comment lines fill a label. k still steps over the skipped lines, so
        // the string section starts right after the last label.
        for (int n = 0; (n < count) && (k < lines.size()); k++) {
            final String line = (String) lines.elementAt(k);
            if ((line.length() > 0) && (line.charAt(0) != '#')) {
                labels[n++] = line.trim();
            }
        }
        final Vector ids = new Vector();
        final Vector values = new Vector();
        // Before the first "@" line the block is -1, so id lines placed there belong to no
        // language and are never loaded.
        int block = -1;
        int max = -1;
        for (; k < lines.size(); k++) {
            final String line = (String) lines.elementAt(k);
            if ((line.length() == 0) || (line.charAt(0) == '#')) {
                continue;
            }
            if (line.charAt(0) == '@') {
                block = Integer.parseInt(line.substring(1).trim());
                continue;
            }
            final int eq = line.indexOf('=');
            // Lines of other languages and lines without '=' are skipped. A non-numeric id in the
            // chosen language throws.
            if ((block != lang) || (eq < 0)) {
                continue;
            }
            final int id = Integer.parseInt(line.substring(0, eq).trim());
            ids.addElement(new Integer(id));
            values.addElement(unescape(line.substring(eq + 1)));
            if (id > max) {
                max = id;
            }
        }
        // The table is sized by the highest id, and unused slots stay null. For ids 0, 3 and 7 it
        // has length 8, and slots 1, 2 and 4 to 6 read as "". When an id repeats, the later line
        // wins.
        texts = new String[max + 1];
        for (int n = 0; n < ids.size(); n++) {
            texts[((Integer) ids.elementAt(n)).intValue()] = (String) values.elementAt(n);
        }
    }

    /**
     * The whole resource is read into one string before it is split. A missing resource gives a
     * null stream, and the resulting exception is swallowed, so the result is then empty.
     */
    static Vector readLines(MIDlet m, String path) {
        final Vector lines = new Vector();
        InputStream in = null;
        try {
            in = m.getClass().getResourceAsStream(path);
            final byte[] buffer = new byte[1024];
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            final String raw = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Running k up to raw.length() keeps a last line that has no newline. A trailing
            // newline yields a final empty line, which load skips as blank.
            for (int k = 0; k <= raw.length(); k++) {
                if ((k == raw.length()) || (raw.charAt(k) == '\n')) {
                    int end = k;
                    // The carriage return of CRLF line ends is dropped, so labels and ids do not
                    // end in '\r'.
                    if ((end > start) && (raw.charAt(end - 1) == '\r')) {
                        end--;
                    }
                    lines.addElement(raw.substring(start, end));
                    start = k + 1;
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        return lines;
    }

    /**
     * "\n" becomes a newline and any other escaped character stands for itself: "\\" gives a
     * backslash and "\=" gives "=". A lone backslash at the end is kept.
     */
    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        final StringBuffer out = new StringBuffer();
        for (int k = 0; k < s.length(); k++) {
            final char c = s.charAt(k);
            if ((c == '\\') && (k + 1 < s.length())) {
                final char next = s.charAt(++k);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Binds the glyph atlas (its art is blank: text is drawn with the device font).
     */
    public final void setGlyphs(TileMap glyphs) {
        this.glyphs = glyphs;
    }

    /**
     * @return the number of languages
     */
    public final int getCount() {
        return labels.length;
    }

    public final String getLabel(int lang) {
        return labels[lang];
    }

    /**
     * @return string id of the loaded language, "" if there is none
     */
    public final String getText(int id) {
        // Negative ids, ids past the table and gaps all return "" rather than null, so drawing and
        // measuring never get null.
        if ((id < 0) || (id >= texts.length) || (texts[id] == null)) {
            return "";
        }
        return texts[id];
    }

    /**
     * @return pixel width of string id
     */
    public final int getTextWidth(int id) {
        return font.stringWidth(getText(id));
    }

    public final Font getFont() {
        return font;
    }

    /**
     * Draws one line; anchor as in Graphics, where VCENTER is allowed too.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        // Graphics.drawString rejects VCENTER, so it is turned into TOP shifted up by half the
        // font height. With font height 20 and y 100, the text's top is at 90.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // drawString needs one horizontal and one vertical flag, so anchor 0 becomes LEFT | TOP.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(s, x, y, anchor);
    }

    public final void drawTextById(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getText(id), x, y, anchor);
    }

    /**
     * Draws text placed as if it were as wide as widthTemplate (so that changing numbers do not move).
     */
    public final void drawStringFixed(Graphics g, String text, int x, int y, int anchor, String widthTemplate) {
        // The text starts at the left edge of a box as wide as the template. With a 40 px
        // template, HCENTER and x 200, the text always starts at 180 whatever its own width.
        final int w = font.stringWidth(widthTemplate);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        drawString(g, text, x, y, anchor & ~(Graphics.HCENTER | Graphics.RIGHT));
    }

    /**
     * Draws lines into the box x, y, w, h moved by scrollPx; a block shorter than the box is centred vertically
     * when the anchor has VCENTER.
     */
    public final void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int scrollPx, int anchor) {
        if (lines == null) {
            return;
        }
        // clipRect only narrows the clip, so the caller's clip is saved here and restored at the
        // end.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        final int lineH = font.getHeight();
        int top = y + scrollPx;
        // Centring ignores scrollPx and only applies when the block is shorter than the box. Three
        // 20 px lines in h 100 start at y + 20.
        if (((anchor & Graphics.VCENTER) != 0) && (lines.length * lineH < h)) {
            top = y + (h - (lines.length * lineH)) / 2;
        }
        int lineX = x;
        int lineAnchor = Graphics.LEFT | Graphics.TOP;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
            lineAnchor = Graphics.HCENTER | Graphics.TOP;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
            lineAnchor = Graphics.RIGHT | Graphics.TOP;
        }
        for (int k = 0; k < lines.length; k++) {
            final int lineY = top + k * lineH;
            // Lines wholly above or below the box are not drawn at all. Lines that partly overlap
            // it are cut by the clip.
            if ((lineY + lineH > y) && (lineY < y + h)) {
                drawString(g, lines[k], lineX, lineY, lineAnchor);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Word wrap with the bundle's font.
     */
    public final String[] wrap(String s, char sep, int width) {
        return wrap(s, sep, width, font);
    }

    /**
     * Word wrap: breaks at '\n' and at sep so that each line fits width pixels of font (a word longer than a line
     * is cut).
     */
    public static String[] wrap(String s, char sep, int width, Font font) {
        final Vector out = new Vector();
        if (s == null) {
            s = "";
        }
        int start = 0;
        // Using <= means "" gives one empty line and a trailing '\n' gives a trailing empty line.
        // A null string is treated as "".
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            final String para = s.substring(start, end);
            String line = "";
            int k = 0;
            // Using <= processes the last word too. Two separators in a row produce an empty word.
            while (k <= para.length()) {
                int next = para.indexOf(sep, k);
                if (next < 0) {
                    next = para.length();
                }
                String word = para.substring(k, next);
                String joined = (line.length() == 0) ? word : line + sep + word;
                // An empty join is always accepted, so an empty paragraph does not emit an extra
                // line.
                if ((font.stringWidth(joined) <= width) || (joined.length() == 0)) {
                    line = joined;
                } else {
                    if (line.length() > 0) {
                        out.addElement(line);
                    }
                    // cut words that are wider than a line
                    while ((word.length() > 1) && (font.stringWidth(word) > width)) {
                        int cut = word.length() - 1;
                        while ((cut > 1) && (font.stringWidth(word.substring(0, cut)) > width)) {
                            cut--;
                        }
                        out.addElement(word.substring(0, cut));
                        word = word.substring(cut);
                    }
                    // The rest of a cut word, or a whole word that did not fit, starts the next
                    // line.
                    line = word;
                }
                k = next + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        final String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * @return src with every occurrence of token replaced by value
     */
    public static String replace(String src, String token, String value) {
        // An empty token would match at the same index forever, so it returns src unchanged like a
        // null token.
        if ((src == null) || (token == null) || (token.length() == 0)) {
            return src;
        }
        if (value == null) {
            value = "";
        }
        final StringBuffer out = new StringBuffer();
        int start = 0;
        int k;
        while ((k = src.indexOf(token, start)) >= 0) {
            out.append(src.substring(start, k));
            out.append(value);
            // The search resumes after the replaced token, so a value that contains the token is
            // not replaced again.
            start = k + token.length();
        }
        out.append(src.substring(start));
        return out.toString();
    }
}
