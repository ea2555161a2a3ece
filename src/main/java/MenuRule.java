import java.util.Vector;

/**
 * Rule of one menu page: mode (0 = list, 1 = text page, 3 = list with the left soft key), key policy
 * (0 = one action per press, 1 = directions repeat every frame, 2 = auto-repeat after 400 ms), soft-key icons,
 * the entries (LayerBuffer) with the selected one, and touch on the entry rows.
 * The static members are the key-repeat timer shared by all pages.
 */
public final class MenuRule {

    /**
     * Static: one repeat timer and ready flag shared by every page.
     */
    private static boolean ready = true;
    private static int heldTime;

    /**
     * All keys released: ready again.
     */
    public static void reset() {
        ready = true;
        heldTime = 0;
    }

    /**
     * @return true if no key has been handled since the last release
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * Marks the key as handled.
     */
    public static void trigger() {
        ready = false;
    }

    /**
     * Starts the repeat delay.
     */
    public static void pause() {
        heldTime = 0;
    }

    public static int elapsed() {
        return heldTime;
    }

    public static void tick(int delta) {
        heldTime += delta;
    }

    private final LayerInfo owner;
    private final int fileMode;
    private final int fileKind;
    private int mode;
    private int kind;
    private final int leftIcon;
    private final int rightIcon;
    /**
     * 1 = no right soft-key icon.
     */
    final int layout;
    /**
     * String id of the page title, -1 = none.
     */
    final int title;
    private final Vector buffers = new Vector();
    private int selected;
    private int initial = -1;
    private int touched = -1;
    private int pressed = -1;
    /**
     * Entry index of each row as last painted, with the rows' area (for touch).
     */
    int[] rowEntry = new int[0];
    int rowX, rowTop, rowWidth, rowHeight;

    MenuRule(LayerInfo owner, int mode, int kind, int leftIcon, int rightIcon, int layout, int title) {
        this.owner = owner;
        this.fileMode = this.mode = mode;
        this.fileKind = this.kind = kind;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.layout = layout;
        this.title = title;
    }

    /**
     * The page is entered: its own mode and key policy; the set entry (setInitialEntry) is selected, else the one
     * selected at the last visit, else the first shown one.
     */
    final void enter() {
        // Restores the file's mode and key policy, undoing setMode and setKeyPolicy from the last
        // visit.
        mode = fileMode;
        kind = fileKind;
        touched = pressed = -1;
        // An out-of-range initial entry is ignored and the last selection stands.
        if ((initial >= 0) && (initial < buffers.size())) {
            selected = initial;
        }
        if ((selected < 0) || (selected >= buffers.size())) {
            selected = 0;
        }
        // A hidden selection moves to the next shown entry. If none is shown, it stays put.
        if ((buffers.size() > 0) && !isVisible(selected)) {
            selectNext();
        }
    }

    final boolean isVisible(int entry) {
        return ((LayerBuffer) buffers.elementAt(entry)).isAllowed(owner);
    }

    final LayerBuffer getSelected() {
        if ((selected < 0) || (selected >= buffers.size())) {
            return null;
        }
        return (LayerBuffer) buffers.elementAt(selected);
    }

    final LayerBuffer getBuffer(int entry) {
        return (LayerBuffer) buffers.elementAt(entry);
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final int getMode() {
        return mode;
    }

    public final int getKind() {
        return kind;
    }

    /**
     * @return the left soft-key icon cell, -1 = none
     */
    public final int getLeftIcon() {
        return leftIcon;
    }

    /**
     * @return the right soft-key icon cell, -1 = none
     */
    public final int getRightIcon() {
        return rightIcon;
    }

    /**
     * @return the number of entries
     */
    public final int getEntryCount() {
        return buffers.size();
    }

    /**
     * Selects entry i.
     */
    public final void selectEntry(int i) {
        selected = i;
    }

    /**
     * Sets the entry selected when the page is entered (-1 = the first one).
     */
    public final void setInitialEntry(int entry) {
        initial = entry;
    }

    /**
     * Sets the mode (1 makes the page a text page).
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets the key policy.
     */
    public final void setKeyPolicy(int kind) {
        this.kind = kind;
    }

    public final void clearBuffers() {
        buffers.removeAllElements();
        selected = 0;
    }

    public final void addBuffer(LayerBuffer buffer) {
        buffers.addElement(buffer);
    }

    /**
     * Selects the previous shown entry (wrapping).
     *
     * @return true if the selection changed
     */
    public final boolean selectPrevious() {
        return step(-1);
    }

    /**
     * Selects the next shown entry (wrapping).
     *
     * @return true if the selection changed
     */
    public final boolean selectNext() {
        return step(1);
    }

    /**
     * Selects the touched entry.
     *
     * @return true if the selection changed
     */
    public final boolean selectTouched() {
        if ((touched < 0) || (touched == selected)) {
            return false;
        }
        selected = touched;
        return true;
    }

    private boolean step(int dir) {
        final int n = buffers.size();
        int k = selected;
        for (int i = 0; i < n; i++) {
            // Adding n keeps the index non-negative going back; for example, k = 0, n = 4 gives (0
            // - 1 + 4) % 4 = 3.
            k = (k + dir + n) % n;
            if (isVisible(k)) {
                break;
            }
        }
        // With no entry shown, the loop ends on a hidden one, so the selection is kept. With n = 0
        // the loop never runs.
        if ((n == 0) || (k == selected) || !isVisible(k)) {
            return false;
        }
        selected = k;
        return true;
    }

    private int rowAt(int x, int y) {
        // Taps left, right or above the rows miss. Below the last row, row reaches rowEntry.length
        // and also misses.
        if ((x < rowX) || (x >= rowX + rowWidth) || (y < rowTop) || (rowHeight <= 0)) {
            return -1;
        }
        final int row = (y - rowTop) / rowHeight;
        return (row < rowEntry.length) ? rowEntry[row] : -1;
    }

    /**
     * Touch on the entry rows (kind 1 = press, 2 = drag, 0 = release): a tap selects the entry and runs its fire
     * actions.
     */
    public final void onTouch(int x, int y, int kind) {
        final int entry = rowAt(x, y);
        if (kind == 1) {
            pressed = entry;
            return;
        }
        // A tap is a release on the same row it was pressed on. Drags are ignored.
        if ((kind != 0) || (entry < 0) || (entry != pressed)) {
            return;
        }
        pressed = -1;
        // touched is set only while the op-7 action runs, so selectTouched can change the
        // selection only from within it.
        touched = entry;
        final GameScreen2 screen = GameScreen2.getInstance();
        screen.runAction(GameScreen2.menu, LayerInfo.make(7, 0));
        touched = -1;
        // If that action left the page, the fire actions of this page are not run.
        if (GameScreen2.menu.getRule() != this) {
            return;
        }
        final Vector actions = GameScreen2.menu.getItems(6);
        for (int k = 0; k < actions.size(); k++) {
            screen.runAction(GameScreen2.menu, (int[]) actions.elementAt(k));
        }
    }
}
