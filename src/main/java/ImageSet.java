/*
 * Builds flat-colour tile images from a binary resource, indexed first by palette and then by
 * tile, and keeps a selected palette index for callers. Both constructors run load, which reads a
 * byte palette count and a short tile count, then one width, height and colour record per palette
 * and tile. Each record becomes an image only when the tile is marked used and the palette is
 * enabled. The first constructor loads every palette and then selects one with setFrame; the
 * second loads the flagged palettes and leaves the selection at 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The tile images of a TileMap, images[palette][tile], read from a .sgs file:
// byte paletteCount, short tileCount, then per palette and tile: short width, short height, int rgb
// (a flat width x height rectangle of that colour)
public final class ImageSet {

	public Image[][] images;

	private int currentFrame = 0;

	public ImageSet(final MIDlet caller, final String path, final int palette,
			final boolean[] usedTiles, final boolean group) {
		load(caller, path, null, usedTiles);
		setFrame(palette);
	}

	public ImageSet(final MIDlet caller, final String path,
			final boolean[] paletteFlags, final boolean[] usedTiles,
			final boolean group) {
		load(caller, path, paletteFlags, usedTiles);
	}

	public final int getCurrentFrame() {
		return currentFrame;
	}

	public final void setFrame(final int palette) {
		// Out-of-range indices are ignored, so the previous selection stays in force.
		if (palette >= 0 && palette < images.length) {
			currentFrame = palette;
		}
	}

	private void load(final MIDlet caller, final String path,
			final boolean[] paletteFlags, final boolean[] usedTiles) {
		InputStream is = null;
		try {
			is = caller.getClass().getResourceAsStream(path);
			final DataInputStream dis = new DataInputStream(is);
			final int paletteCount = dis.readUnsignedByte();
			final int tileCount = dis.readUnsignedShort();
			// The array always has at least one palette row and 256 tile slots; for example, a
			// tile count of 40 still gives 256 slots, and the extra ones stay null.
			images = new Image[paletteCount > 0 ? paletteCount : 1][tileCount > 256 ? tileCount
					: 256];
			for (int p = 0; p < paletteCount; p++) {
				for (int t = 0; t < tileCount; t++) {
					// Every record is read, even a skipped one, so that the stream stays aligned
					// with the next record.
					final int w = dis.readShort();
					final int h = dis.readShort();
					final int rgb = dis.readInt();
					// Tiles beyond the usedTiles array are skipped, but palettes beyond the
					// paletteFlags array are loaded.
					if ((usedTiles == null || t < usedTiles.length && usedTiles[t])
							&& (paletteFlags == null || p >= paletteFlags.length || paletteFlags[p])) {
						images[p][t] = createTile(w, h, rgb);
					}
				}
			}
			dis.close();
		} catch (final Exception e) {
			// A failed read keeps any images already built; only a failure before allocation falls
			// back to an empty 1x256 table.
			if (images == null) {
				images = new Image[1][256];
			}
			if (is != null) {
				try {
					is.close();
				} catch (final Exception ex) {
				}
			}
		}
	}

	private static Image createTile(final int w, final int h, final int rgb) {
		// Sizes below 1 are raised to 1, because createImage rejects dimensions that are not
		// positive.
		final Image img = Image.createImage(w < 1 ? 1 : w, h < 1 ? 1 : h);
		final Graphics g = img.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		return img;
	}
}
