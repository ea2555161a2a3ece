/**
 * Y positions of the 640x360 game screen: the board (312x320 at x=321, 8x8 cells of 39x40) on the right, the HUD
 * (counters, bars, clock, time bar, level, purchase history) on the left, and the bottom of the shop panel.
 */
final class Layout {
    /** Top of the visible board (its 320 px end 20 px above the screen bottom). */
    static int boardY = 20;
    /** Combo flash of resource kind 0 (+30 per kind), over its bar. */
    static int comboY = 24;
    /** Resource bars of kind 0 (+30 per kind). */
    static int barsY = 24;
    /** Counter text rows (+30 per row, 27 px high). */
    static int countersY = 24;
    /** Clock icon above the time bar. */
    static int clockY = 22;
    /** Top of the time bar. */
    static int timeBarY = 60;
    /** Level number under the time bar. */
    static int levelY = 272;
    /** Top of the 5x5 purchase history (33 px pitch). */
    static int historyY = 124;
    /** Bottom of the shop panel; the list of collected resources starts here. */
    static int shopTop = 252;
}
