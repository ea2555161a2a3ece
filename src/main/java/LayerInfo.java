import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The menu model read from m.smi: pages (styles) with their rule, page actions per key kind and entries,
 * the widgets (panels), the text page, the dynamic text slots and the visibility flags.
 * <p>
 * m.smi is UTF-8 text, one record per line, words and decimal ints separated by blanks, '#' starts a comment:
 * <pre>
 * page  style mode keyPolicy leftIcon rightIcon layout title   a page (title = string id, -1 none)
 * key   kinds op args...                                       a page action
 * entry label isSlot visibility                                an entry of the last page (visibility -1 = always)
 * act   kinds op args...                                       an action of the last entry
 * </pre>
 * kinds: key kinds 0..7 (0 left soft, 1 right soft, 2 left, 3 right, 4 up, 5 down, 6 fire, 7 on enter), several
 * joined by '/', e.g. 6/0.
 */
public final class LayerInfo {

    /**
     * Style indices in m.smi must be below 64, or the page line throws.
     */
    private static final int MAX_STYLES = 64;
    private static final int ROW_GAP = 8;

    /**
     * Bounce offset of the scroll arrows (22.10 fixed point).
     */
    public static int scrollPos;
    private static int bounceDir = 1;

    /**
     * Visibility flags 0..7, all shown until setVisible clears one.
     */
    public boolean[] allowed = new boolean[8];
    public TextBundle textBundle;
    private final MenuRule[] rules = new MenuRule[MAX_STYLES];
    private final LayerBuffer[] pages = new LayerBuffer[MAX_STYLES];
    private int current = -1;
    private final Vector widgets = new Vector();
    private int index;
    private TileMap slideMap;
    /**
     * Text slots 0..39. A slot that was never set reads as "".
     */
    private final String[] slots = new String[40];
    private final ScrollingText scrolling = new ScrollingText();
    private boolean textShown;

    public LayerInfo() {
        for (int k = 0; k < allowed.length; k++) {
            allowed[k] = true;
        }
    }

    /**
     * @return a new action {op, 0 x nArgs}
     */
    public static int[] make(int op, int nArgs) {
        final int[] action = new int[nArgs + 1];
        action[0] = op;
        return action;
    }

    // ── loading ───────────────────────────────────────────────────────────────

    public final void loadFromFile(MIDlet m, String path) {
        final Vector lines = TextBundle.readLines(m, path);
        LayerBuffer page = null;
        LayerBuffer entry = null;
        MenuRule rule = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Everything from '#' on is dropped before splitting.
            final int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            final Vector words = split(line);
            if (words.size() == 0) {
                continue;
            }
            final String word = (String) words.elementAt(0);
            // v holds every word after the keyword. A word containing '/' is a kinds list and
            // becomes 0 here. kinds keeps the raw second word.
            final int[] v = new int[words.size() - 1];
            final String kinds = v.length > 0 ? (String) words.elementAt(1) : "";
            for (int k = 0; k < v.length; k++) {
                final String w = (String) words.elementAt(k + 1);
                v[k] = (w.indexOf('/') >= 0) ? 0 : Integer.parseInt(w);
            }
            if (word.equals("page")) {
                rule = new MenuRule(this, v[1], v[2], v[3], v[4], v[5], v[6]);
                rules[v[0]] = rule;
                pages[v[0]] = page = new LayerBuffer();
                entry = null;
            } else if (word.equals("entry")) {
                entry = new LayerBuffer();
                entry.setCurrentType(v[0]);
                entry.paused = v[1] != 0;
                // Visibility -1 gives an entry that is always shown, with flag index 0 unused.
                entry.active = v[2] >= 0;
                entry.setCurrentIndex(v[2] >= 0 ? v[2] : 0);
                // An entry line needs an earlier page line, or rule is null.
                rule.addBuffer(entry);
            } else if (word.equals("key") || word.equals("act")) {
                // The action is v without the kinds word. The same array is added under every
                // listed kind.
                final int[] action = new int[v.length - 1];
                System.arraycopy(v, 1, action, 0, action.length);
                // A key line needs an earlier page and an act line an earlier entry, or target is
                // null.
                final LayerBuffer target = word.equals("key") ? page : entry;
                for (int k = 0; k < kinds.length(); k++) {
                    if (kinds.charAt(k) != '/') {
                        // Each digit is its own kind, so "6/0" adds kinds 6 and 0, and "67" adds 6
                        // and 7.
                        target.addEntry(kinds.charAt(k) - '0', action);
                    }
                }
            }
        }
        // pages the file does not name are empty
        for (int k = 0; k < MAX_STYLES; k++) {
            if (rules[k] == null) {
                // Unnamed styles: list mode, key policy 0, no icons, no title, no entries.
                rules[k] = new MenuRule(this, 0, 0, -1, -1, 0, -1);
                pages[k] = new LayerBuffer();
            }
        }
    }

    private static Vector split(String line) {
        final Vector words = new Vector();
        int k = 0;
        while (k < line.length()) {
            // Any char up to ' ' counts as a blank, including tabs and the CR of CRLF lines.
            while ((k < line.length()) && (line.charAt(k) <= ' ')) {
                k++;
            }
            final int from = k;
            while ((k < line.length()) && (line.charAt(k) > ' ')) {
                k++;
            }
            if (k > from) {
                words.addElement(line.substring(from, k));
            }
        }
        return words;
    }

    // ── pages and their actions ───────────────────────────────────────────────

    /**
     * Makes style n the current page (its entry actions are run by the caller).
     */
    public final void setPage(int n) {
        current = n;
        textShown = false;
        rules[n].enter();
    }

    public final MenuRule getRule() {
        return (current < 0) ? null : rules[current];
    }

    public final MenuRule getRuleAt(int style) {
        return rules[style];
    }

    /**
     * @return 1 if the right soft-key icon is not drawn on this page
     */
    public final int getLayout() {
        return (current < 0) ? 0 : rules[current].layout;
    }

    /**
     * @return the number of the page's on-enter actions
     */
    public final int getPageEnterCount() {
        // Needs setPage first; with current -1 the array index throws.
        return pages[current].getBucketSize(7);
    }

    public final Vector getPageActions(int kind) {
        return pages[current].copyBucket(kind);
    }

    /**
     * @return the number of the selected entry's on-enter actions
     */
    public final int getEntryEnterCount() {
        final LayerBuffer entry = rules[current].getSelected();
        return (entry == null) ? 0 : entry.getBucketSize(7);
    }

    public final Vector getEntryActions(int kind) {
        final LayerBuffer entry = rules[current].getSelected();
        return (entry == null) ? new Vector() : entry.copyBucket(kind);
    }

    /**
     * @return the number of actions of key kind (page and selected entry); 0 for kind -1
     */
    public final int getCount(int kind) {
        if ((kind < 0) || (kind > 7) || (current < 0)) {
            return 0;
        }
        return getItems(kind).size();
    }

    /**
     * @return a copy of the page's and then the selected entry's actions of key kind
     */
    public final Vector getItems(int kind) {
        // The page's actions come first, then the selected entry's, and the entry's only while its
        // visibility flag is set.
        final Vector actions = pages[current].copyBucket(kind);
        final LayerBuffer entry = rules[current].getSelected();
        if ((entry != null) && entry.isAllowed(this)) {
            for (int k = 0; k < entry.getBucketSize(kind); k++) {
                actions.addElement(entry.getEntry(kind, k));
            }
        }
        return actions;
    }

    public final void setVisible(int flag, boolean shown) {
        allowed[flag] = shown;
    }

    public final boolean isAllowed(int flag) {
        return allowed[flag];
    }

    // ── texts ─────────────────────────────────────────────────────────────────

    public final void setTextBundle(TextBundle bundle) {
        textBundle = bundle;
        scrolling.setLayout(bundle);
        for (int k = 0; k < widgets.size(); k++) {
            ((Widget) widgets.elementAt(k)).setTextBundle(bundle);
        }
    }

    /**
     * Dynamic text slot.
     */
    public final void setText(String text, int slot) {
        slots[slot] = text;
    }

    private String getLabel(LayerBuffer entry) {
        if (entry.paused) {
            // For slot entries the type is the slot index, not a string id.
            final String s = slots[entry.getCurrentType()];
            return (s == null) ? "" : s;
        }
        return textBundle.getText(entry.getCurrentType());
    }

    /**
     * Clears the text page.
     */
    public final void clearText() {
        textShown = false;
        scrolling.scrollOffset = 0;
    }

    /**
     * Puts string ref (a text slot if isSlot) into the text page of the current widget.
     */
    public final void showText(int ref, boolean isSlot) {
        String text = isSlot ? slots[ref] : textBundle.getText(ref);
        setMessage((text == null) ? "" : text);
    }

    /**
     * Puts text into the text page of the current widget ("" clears it).
     */
    public final void setMessage(String text) {
        final Widget w = getWidget(index);
        if (w != null) {
            // The widget is laid out at its base height first, so the text area follows that size,
            // not the list height.
            w.layout(w.getBaseHeight(), 0);
            scrolling.setX(w.getCurX() + w.getMarginX());
            scrolling.setY(w.getCurY() + w.getPaddingTop());
            scrolling.setWidth(w.getCurWidth() - 2 * w.getMarginX());
            scrolling.setHeight(w.getCurHeight() - w.getPaddingTop() - w.getPaddingBottom());
        }
        scrolling.setAlignment(Graphics.HCENTER | Graphics.TOP);
        scrolling.setText(text);
        textShown = true;
    }

    public final ScrollingText getScrolling() {
        return scrolling;
    }

    // ── widgets ───────────────────────────────────────────────────────────────

    public final void addWidget(Widget w, boolean visible, boolean enabled) {
        w.setTileMap(slideMap);
        w.setTextBundle(textBundle);
        w.layout(w.getBaseHeight(), 0);
        widgets.addElement(w);
    }

    /**
     * @return widget i, null if there is none
     */
    public final Widget getWidget(int i) {
        if ((i < 0) || (i >= widgets.size())) {
            return null;
        }
        return (Widget) widgets.elementAt(i);
    }

    /**
     * Chooses the widget that hosts the current page.
     */
    public final void setIndex(int i) {
        index = i;
    }

    /**
     * The panel art (m.sai).
     */
    public final void setSlideMap(TileMap map) {
        slideMap = map;
        for (int k = 0; k < widgets.size(); k++) {
            ((Widget) widgets.elementAt(k)).setTileMap(map);
        }
    }

    // ── frame ─────────────────────────────────────────────────────────────────

    /**
     * Per-frame update: the bounce of the scroll arrows.
     */
    public final void processTick(int delta) {
        // The multiply runs before the divide so small steps survive. With scrollSpeed 800 and
        // delta 50: 100 * 50 / 1000 = 5 units. With scrollSpeed 160 and delta 16 the step is 0.
        scrollPos += bounceDir * ((GameScreen2.scrollSpeed >> 3) * delta / 1000);
        // Bounces between 0 and 6 px (6 << 10), reversing at each end.
        if (scrollPos > (6 << 10)) {
            scrollPos = 6 << 10;
            bounceDir = -1;
        } else if (scrollPos < 0) {
            scrollPos = 0;
            bounceDir = 1;
        }
    }

    /**
     * Draws the current page inside its widget: the title, then the entries (the selected one on a bar) or the
     * text page.
     */
    public final void paint(Graphics g) {
        final MenuRule rule = getRule();
        if ((rule == null) || (textBundle == null)) {
            return;
        }
        final Widget w = getWidget(index);
        final int lineH = textBundle.getFont().getHeight();
        final int rowH = lineH + ROW_GAP;
        int shown = 0;
        // Text pages (mode 1) have no rows, so shown stays 0.
        if (rule.getMode() != 1) {
            for (int k = 0; k < rule.getEntryCount(); k++) {
                if (rule.isVisible(k)) {
                    shown++;
                }
            }
        }
        // Without a widget only the 360 px background is filled, with no title or entries.
        if (w == null) {
            g.setColor(0x1b0836);
            g.fillRect(0, 0, GameScreen2.getWidth(), 360);
            return;
        }
        // For lists the widget height follows the visible rows; for example, 3 rows of a 20 px
        // font give 3 * 28 = 84.
        w.layout((rule.getMode() == 1) ? w.getBaseHeight() : shown * rowH, 0);
        w.paint(g);
        if (slideMap != null) {
            w.paintFrame(g);
        }
        // The clip is reset after the widget paint so the title above the widget is not cut.
        g.setClip(0, 0, GameScreen2.getWidth(), 360);
        if (rule.title >= 0) {
            // Title lines are stacked upward: the last line ends ROW_GAP above the widget's top.
            final String[] lines = textBundle.wrap(textBundle.getText(rule.title), ' ', GameScreen2.getWidth() - 40);
            for (int k = 0; k < lines.length; k++) {
                textBundle.drawString(g, lines[k], GameScreen2.getWidth() / 2,
                        w.getCurY() - ROW_GAP - (lines.length - k) * lineH, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (rule.getMode() == 1) {
            if (textShown) {
                scrolling.paint(g);
            }
            g.setClip(0, 0, GameScreen2.getWidth(), 360);
            return;
        }
        // Only the horizontal anchor bits count. With none set, the text is centred.
        final int anchor = w.getAnchorFlags() & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        final int left = w.getCurX() + w.getMarginX();
        final int width = w.getCurWidth() - 2 * w.getMarginX();
        int x = left + width / 2;
        if (anchor == Graphics.LEFT) {
            x = left;
        } else if (anchor == Graphics.RIGHT) {
            x = left + width;
        }
        // Row geometry is kept for MenuRule touch hit-testing. rowEntry skips hidden entries, so
        // row and entry index can differ.
        rule.rowEntry = new int[shown];
        rule.rowX = left;
        rule.rowWidth = width;
        rule.rowHeight = rowH;
        // Rows are centred vertically in the padded area; for example, 100 px inner height with 3
        // rows of 28 starts (100 - 84) / 2 = 8 px down.
        rule.rowTop = w.getCurY() + w.getPaddingTop() + (w.getCurHeight() - w.getPaddingTop()
                - w.getPaddingBottom() - shown * rowH) / 2;
        int row = 0;
        for (int k = 0; k < rule.getEntryCount(); k++) {
            if (!rule.isVisible(k)) {
                continue;
            }
            rule.rowEntry[row] = k;
            final int top = rule.rowTop + row * rowH;
            if (k == rule.getSelectedIndex()) {
                g.setColor(0xc04890);
                g.fillRect(left, top, width, rowH);
            }
            // The text sits ROW_GAP / 2 = 4 px below the row top, centred in the row's gap.
            textBundle.drawString(g, getLabel(rule.getBuffer(k)), x, top + ROW_GAP / 2, (anchor == 0 ? Graphics.HCENTER : anchor) | Graphics.TOP);
            row++;
        }
    }
}
