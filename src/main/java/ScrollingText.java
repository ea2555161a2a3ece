/*
 * Wraps a string to the box width with a TextBundle and draws the visible lines, scrolling them
 * vertically when they do not fit. scrollOffset is fixed point with 10 fractional bits: paint, the
 * clamps and the indicator tests all use scrollOffset >> 10 as a pixel offset, which is 0 at the
 * top and grows negative as the text moves up. setLayout, setWidth and setHeight must be called
 * before setText, because it wraps with the width and compares against the height.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
	private TextBundle layout = null;

	private String[] lines;

	public int scrollOffset = 0;

	private int lineCount;

	private int totalHeight, alignment, x, y, width, height;

	private boolean scrolling;

	public final void setLayout(final TextBundle t) {
		layout = t;
	}

	public final void setText(final String s) {

		lines = layout.wrap(s, ' ', width);
		lineCount = lines.length;
		// one extra unit on top of the line heights
		totalHeight = (lineCount * layout.getFont().getHeight()) + 1;

		// Example: 3 lines of a 12-pixel font give 37, so a 30-pixel box scrolls and the lowest
		// offset becomes -7 pixels, or -7168 in fixed point.
		scrolling = totalHeight > height ? true : false;
		scrollOffset = 0;
	}

	public final int getTotalHeight() {
		return totalHeight;
	}

	public final void setX(final int x) {
		this.x = x;
	}

	public final void setY(final int y) {
		this.y = y;
	}

	public final void setWidth(final int w) {
		this.width = w;
	}

	public final void setHeight(final int h) {
		this.height = h;
	}

	public final void setAlignment(final int alignment) {
		this.alignment = alignment;
		// Vertical centring is always added, whatever the caller passed.
		if ((this.alignment & Graphics.VCENTER) == 0) {
			this.alignment = this.alignment | Graphics.VCENTER;
		}
	}

	public final void setFrame(final int index) {
		// the device font has one colour: nothing to select
	}

	public final void paint(final Graphics g) {

		layout.drawLines(g, lines, x, y, width, height,
				scrollOffset >> 10, alignment);
		if (scrolling) {
			// The row-9 cell is drawn below the box once the text has moved up from its top, and
			// the row-8 cell above it until the bottom limit is reached; both are placed at the
			// middle of the screen width and shift with LayerInfo.scrollPos.
			if ((this.scrollOffset >> 10) < 0)
				GameScreen2.overlayImage.drawCellAnimated(g, 9, 0,
						GameScreen2.getWidth() / 2, y + height
								+ (LayerInfo.scrollPos >> 10), 0);
			if ((this.scrollOffset >> 10) > -(totalHeight - height))
				GameScreen2.overlayImage.drawCellAnimated(g, 8, 0,
						GameScreen2.getWidth() / 2, y
								- (LayerInfo.scrollPos >> 10), 0);
		}
	}

	public final void scrollUp(final int height, final int scrollFactor) {

		int scroll = 1; // always scroll by at least one step
		if (scrollFactor > 0) {
			// The step is a percentage of the height parameter, not this.height, and is in the
			// same 1/1024 units as scrollOffset: height 200 at factor 10 gives 20, that is 20/1024
			// of a pixel.
			final int scrollDist = (height * scrollFactor) / 100;
			scroll = scrollDist < 1 ? 1 : scrollDist;
		}

		if (scrolling) {
			this.scrollOffset -= scroll;
			// Clamps at the bottom: once the text has moved past totalHeight - height pixels, it
			// is pinned there, shifted back into the fixed-point scale.
			if ((this.scrollOffset >> 10) < 0
					- (totalHeight - this.height)) {
				this.scrollOffset = -(totalHeight - this.height << 10);
			}
		}

	}

	public final void scrollDown(final int height, final int scrollFactor) {

		int scroll = 1; // always scroll by at least one step
		if (scrollFactor > 0) {
			final int scrollDist = (height * scrollFactor) / 100;
			scroll = scrollDist < 1 ? 1 : scrollDist;
		}

		if (scrolling) {
			this.scrollOffset += scroll;

			if (this.scrollOffset > 0) {
				// XOR with itself yields zero, which pins the text at its top.
				this.scrollOffset ^= this.scrollOffset;
			} else {
				if ((this.scrollOffset >> 10) < 0
						- (totalHeight - this.height)) {
					this.scrollOffset = -(totalHeight - this.height << 10);
				}
			}
		}
	}

	public final boolean isScrolling() {
		return this.scrolling;
	}

	public final void stopScrolling() {
		this.scrolling = false;
	}

	public final int getY() {
		return y;
	}

	public final int getX() {
		return x;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}

}
