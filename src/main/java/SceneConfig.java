/*
 * Draws a loading screen with a progress bar. configure lays the bar out from the screen edges and
 * sets its fill and border colours. setStepCount, update and reset drive the ratio done/steps,
 * where update stops at steps. paint clears the 360-pixel-high screen to a dark colour, draws the
 * logo centred horizontally halfway above the bar, then draws the bordered bar, and it draws
 * nothing while inactive.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen: the logo (lg.sai) over the background and a progress bar laid out like a Widget.
 */
public final class SceneConfig {

    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int fillColor;
    private int borderColor;
    private TileMap logo;
    private int steps = 1;
    private int done;
    private boolean active = true;

    /**
     * Same parameters as Widget.configure without its three unused ones; the area is the progress bar.
     */
    public final void configure(int baseX, int xType, int right, int mXType, int baseY, int yType,
                                int bottom, int hType, int marginXParam, int marginYParam, int paddingTop,
                                int paddingBot, int xAnchor, int yAnchor, int layoutType, int drawMode,
                                int r, int g, int b, int selR, int selG, int selB, int textAlign, int alignYMode,
                                int imageIndex, int centered, int unused1, int operation, int unused2) {
        // Offsets are absolute pixels when their type is 0 and a percentOf of the screen size
        // otherwise; the width is what remains after the left offset and the right margin.
        barX = (xType == 0) ? baseX : GameUtil.percentOf(baseX, GameScreen2.getWidth());
        barWidth = GameScreen2.getWidth() - barX - ((mXType == 0) ? right : GameUtil.percentOf(right, GameScreen2.getWidth()));
        // The vertical axis always uses a fixed height of 360, not a screen getter.
        barY = (yType == 0) ? baseY : GameUtil.percentOf(baseY, 360);
        barHeight = 360 - barY - ((hType == 0) ? bottom : GameUtil.percentOf(bottom, 360));
        fillColor = GameUtil.packRgb(r, g, b);
        borderColor = GameUtil.packRgb(selR, selG, selB);
    }

    /**
     * The logo graphic.
     */
    public final void setLogo(TileMap map) {
        logo = map;
    }

    /**
     * Number of progress steps.
     */
    public final void setStepCount(int count) {
        // Keeps steps at least 1, so the division in paint never divides by zero.
        steps = (count > 0) ? count : 1;
    }

    /**
     * One step done.
     */
    public final void update() {
        // Stops at steps, so the fill never grows past the bar width.
        if (done < steps) {
            done++;
        }
    }

    public final void reset() {
        done = 0;
    }

    public final void setActive(boolean shown) {
        active = shown;
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        g.setClip(0, 0, GameScreen2.getWidth(), 360);
        g.setColor(0x1b0836);
        g.fillRect(0, 0, GameScreen2.getWidth(), 360);
        if (logo != null) {
            logo.drawCellAnimated(g, 0, 0, GameScreen2.getWidth() / 2, barY / 2, 0);
        }
        g.setColor(borderColor);
        // Draws the border 2 pixels outside the fill area.
        g.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
        g.setColor(fillColor);
        // For example, with barWidth 300, steps 4 and done 1, the fill is 300 * 1 / 4 = 75 pixels
        // wide.
        g.fillRect(barX, barY, barWidth * done / steps, barHeight);
    }
}
