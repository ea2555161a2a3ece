/**
 * Bounce of the scroll arrows that ScrollingText draws above and below a text box ({@link LayerInfo#scrollPos})
 * while a message, a tip or the shop is up during play: the menu's own per-frame tick, which GameScreen2 runs
 * only while the menu is up.
 */
final class PanelAnimator {
    static void advance(int ms) {
        GameScreen2.menu.processTick(ms);
    }
}
