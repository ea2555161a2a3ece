/*
 * Loads a binary descriptor of composite sprites and draws them from an ImageSet. The file lists
 * cells, each a set of tiles with x/y offsets, then rows of cells (cellFrames[row][column]) with a
 * further offset per entry, then frame, row and column counts. While loading, it records which
 * tile indices are reached from the selected rows so the image set receives the list of needed
 * tiles. Afterwards, per-cell bounding boxes and centres are worked out from the loaded images.
 * Drawing and measuring calls map a row and column to a cell and walk its tiles through shared
 * cur* scratch fields, so those fields hold only the last call's values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TileMap {

	private short tileWidth;

	private short tileHeight;

	/**
	 * tileIndices[cell][k] is the k-th tile of a cell (0 to 255, read as an unsigned byte);
	 * offsetX and offsetY hold that tile's position within the cell.
	 */
	private short[][] tileIndices;

	private short[][] offsetX;

	private short[][] offsetY;

	/**
	 * cellFrames[row][column] is a cell id; cellOffsetX and cellOffsetY move that whole cell for
	 * that one entry.
	 */
	public short cellFrames[][];

	public short cellOffsetX[][];

	private short cellOffsetY[][];

	/**
	 * Bounding box per cell id, relative to the cell origin, filled by computeBounds.
	 */
	public short minX[];

	private short maxX[];

	private short minY[];

	private short maxY[];

	private short centerX[];

	private short centerY[];

	/**
	 * widths[cell] is maxX - minX and heights[cell] is maxY - minY.
	 */
	private int widths[];

	private int heights[];

	public ImageSet imageSet = null;

	/**
	 * Counts read from the map section at the end of the descriptor.
	 */
	private int frameCount = 0;

	private int colCount = 0;

	private int rowCount = 0;

	// Scratch values reused by the drawing and measuring methods

	private short curCell;

	private short curOffsetX;

	private short curOffsetY;

	private int curTileCount;

	private short curTile;

	private short curDx, curDy;

	private int curImageIndex;

	public TileMap(final MIDlet caller, final String descriptorFile,
			final String imagesPath, final int tileWidth, final int tileHeight,
			final int paletteCount, final boolean[] paletteFlags,
			final boolean group) {
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;

		// One flag per possible tile index; loadData sets those used by the cells it reaches, and
		// the array then goes to ImageSet.
		final boolean[] usedTiles = new boolean[256];
		loadData(caller, descriptorFile, null, usedTiles, group);
		imageSet = new ImageSet(caller, imagesPath, 0, usedTiles, group);
		// Bounds and centres read the images, so they can only be computed after the image set
		// exists.
		computeBounds();
		computeCenters();
	}

	public TileMap(final MIDlet caller, final String descriptorFile,
			final String imagesPath, final int tileWidth, final int tileHeight,
			final boolean[] paletteFlags, final boolean[] rowFlags,
			final boolean group) {
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;

		final boolean[] usedTiles = new boolean[256];
		// Passing rowFlags limits the tiles marked as used to cells named in rows whose flag is
		// true.
		loadData(caller, descriptorFile, rowFlags, usedTiles, group);
		imageSet = new ImageSet(caller, imagesPath, null, usedTiles, group);
		computeBounds();
		computeCenters();
	}

	public TileMap(final MIDlet caller, final String descriptorFile,
			final int tileWidth, final int tileHeight,
			final boolean[] paletteFlags, final boolean group) {
		this.tileWidth = (short) tileWidth;
		this.tileHeight = (short) tileHeight;
		// Only descriptor data is loaded here: imageSet stays null and no bounds or centres are
		// computed, so of the public methods only nextFrame and the count getters work from data
		// this constructor sets.
		loadData(caller, descriptorFile, null, new boolean[256], group);
	}

	public final void drawCell(final Graphics g, int rowIndex, final int columnIndex,
			final int imageIndex, final int x, final int y, final int attribute) {
		// A row past the end falls back to row 0, and a column past the end wraps: with 4 entries
		// in the row, column 6 draws entry 2. Indices are expected to be non-negative.
		rowIndex = rowIndex >= cellFrames.length ? 0 : rowIndex;
		final int curRow = rowIndex;
		final int cellIndex = columnIndex >= cellFrames[curRow].length ? columnIndex
				% cellFrames[curRow].length : columnIndex;
		curCell = cellFrames[curRow][cellIndex];
		curOffsetX = cellOffsetX[curRow][cellIndex];
		curOffsetY = cellOffsetY[curRow][cellIndex];
		curTileCount = tileIndices[curCell].length;

		for (int i = 0; i < curTileCount; i++) {
			curTile = tileIndices[curCell][i];
			curDx = offsetX[curCell][i];
			curDy = offsetY[curCell][i];

			// Each tile goes to x plus its offset in the cell plus the cell's offset for this
			// entry, anchored at its top-left corner and taken from image set imageIndex.
			g
					.drawImage(imageSet.images[imageIndex][curTile], x + curDx
							+ curOffsetX, y + curDy + curOffsetY, Graphics.LEFT
							| Graphics.TOP);
		}
	}

	public final void drawCellAnimated(final Graphics g, int rowIndex, final int columnIndex,
			final int x, final int y, final int attribute) {
		rowIndex = rowIndex >= cellFrames.length ? 0 : rowIndex;
		final int curRow = rowIndex;
		final int cellIndex = columnIndex >= cellFrames[curRow].length ? columnIndex
				% cellFrames[curRow].length : columnIndex;
		curCell = cellFrames[curRow][cellIndex];
		curOffsetX = cellOffsetX[curRow][cellIndex];
		curOffsetY = cellOffsetY[curRow][cellIndex];
		curTileCount = tileIndices[curCell].length;
		// Unlike drawCell, this uses whatever frame the ImageSet currently reports, not a
		// caller-given index.
		curImageIndex = imageSet.getCurrentFrame();

		for (int i = 0; i < curTileCount; i++) {
			curTile = tileIndices[curCell][i];
			curDx = offsetX[curCell][i];
			curDy = offsetY[curCell][i];

			g.drawImage(imageSet.images[curImageIndex][curTile], x + curDx
					+ curOffsetX, y + curDy + curOffsetY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	public final int getWidth2(int rowIndex, int columnIndex) {
		rowIndex = rowIndex >= this.cellFrames.length ? 0 : rowIndex;

		columnIndex = columnIndex >= this.cellFrames[rowIndex].length ? columnIndex
				% this.cellFrames[rowIndex].length
				: columnIndex;

		// The size is the precomputed box of the cell, so the entry's cell offset does not affect
		// it.
		return this.widths[this.cellFrames[rowIndex][columnIndex]];

	}

	public final int getHeight2(int rowIndex, int columnIndex) {
		rowIndex = rowIndex >= this.cellFrames.length ? 0 : rowIndex;

		columnIndex = columnIndex >= this.cellFrames[rowIndex].length ? columnIndex
				% this.cellFrames[rowIndex].length
				: columnIndex;
		return this.heights[this.cellFrames[rowIndex][columnIndex]];
	}

	public final int nextFrame(final int currentRow, final int currentFrame,
			final int flags) {
		// A row past the end is treated as row 0.
		final int nextRow = currentRow > this.cellFrames.length - 1 ? 0
				: currentRow;
		final int nextFrame = currentFrame + 1;

		// Modulo operation
		if (flags == 0) {
			// With 5 entries, frame 4 advances to 5 % 5 = 0.
			if (nextFrame > this.cellFrames[nextRow].length - 1)
				return nextFrame % this.cellFrames[nextRow].length;
		}
		// Stay on the last frame
		else if (flags == 1) {
			// With 5 entries, frame 4 stays at 4.
			if (nextFrame >= this.cellFrames[nextRow].length)
				return this.cellFrames[nextRow].length - 1;
		}
		// Frames still inside the row, and any flag other than 0 or 1, simply advance by one with
		// no bound.
		return nextFrame;
	}

	// Tile Map Class specific Methods

	public final void setFrame(final int palette) {
		imageSet.setFrame(palette);
	}

	public final int getFrameCount() {
		return this.frameCount;
	}

	public final int getRowCount() {
		return this.rowCount;
	}

	public final int getColCount() {
		return this.colCount;
	}

	private void loadData(final MIDlet caller, final String filename,
			final boolean[] rowFlags, final boolean[] tileFlags,
			final boolean group) {
		// Cell ids reached from the selected rows; ids are read as shorts but must stay below 512
		// to index this table.
		boolean[] usedCells = new boolean[512];
		short wideTileX = 0, wideTileY = 0, wideCellX = 0, wideCellY = 0;
		int temp = 0;
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = (caller.getClass().getResourceAsStream(filename));
			dis = new DataInputStream(is);

			// Format Info
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			final short CellCount = dis.readShort();
			// The cell flags choose how every offset in the file is stored: 1 as signed bytes, 2
			// as shorts, 3 as a byte or short per axis, 4 as two signed 12-bit values packed into
			// three bytes.
			final byte flags = dis.readByte();
			// Cell info
			if (flags == 3) {
				// With flags 3, one extra byte says which axes use shorts: bit 0 for tile x, bit 1
				// for tile y, bit 2 for cell x, bit 3 for cell y.
				temp = dis.readByte();
				wideTileX = (temp & 1) == 1 ? (short) 1 : (short) 0;
				wideTileY = (temp >> 1 & 1) == 1 ? (short) 1 : (short) 0;
				wideCellX = (temp >> 2 & 1) == 1 ? (short) 1 : (short) 0;
				wideCellY = (temp >> 3 & 1) == 1 ? (short) 1 : (short) 0;
			}

			tileIndices = new short[CellCount][];
			offsetX = new short[CellCount][];
			offsetY = new short[CellCount][];

			for (int i = 0; i < CellCount; i++) {
				// Each cell starts with its tile count as an unsigned byte, so a cell holds at
				// most 255 tiles.
				temp = (short) dis.readUnsignedByte();
				int cellLength = temp;

				tileIndices[i] = new short[cellLength];
				offsetX[i] = new short[cellLength];
				offsetY[i] = new short[cellLength];

				for (int j = 0; j < cellLength; j++) {
					tileIndices[i][j] = (short) dis.readUnsignedByte();

					if (flags == 1) {
						offsetX[i][j] = dis.readByte();
						offsetY[i][j] = dis.readByte();
					} else if (flags == 2) {
						offsetX[i][j] = dis.readShort();
						offsetY[i][j] = dis.readShort();
					} else if (flags == 3) {
						offsetX[i][j] = (short) (wideTileX == 1 ? dis
								.readShort() : dis.readByte());
						offsetY[i][j] = (short) (wideTileY == 1 ? dis
								.readShort() : dis.readByte());
					} else if (flags == 4) {
						final byte b1 = dis.readByte();
						final byte b2 = dis.readByte();
						final byte b3 = dis.readByte();
						// X takes the high nibble of b1 plus b2, and Y takes the low nibble plus
						// b3. Values of 2048 and up have 4096 subtracted to make them signed, so
						// b1=0xF0 and b2=0x01 give 3841 - 4096 = -255.
						offsetX[i][j] = (short) (((b1 >> 4) & 0xf) << 8 | (b2 & 0xff));
						offsetX[i][j] = (short) (offsetX[i][j] >= 2048 ? offsetX[i][j] - 4096
								: offsetX[i][j]);
						offsetY[i][j] = (short) ((b1 & 0xf) << 8 | (b3 & 0xff));
						offsetY[i][j] = (short) (offsetY[i][j] >= 2048 ? offsetY[i][j] - 4096
								: offsetY[i][j]);
					}
					// When group is set, shifting left by one doubles each offset, so a stored 5
					// becomes 10.
					if (group) {
						offsetX[i][j] <<= 1;
						offsetY[i][j] <<= 1;
					}
				}
			}

			// Sprite Info
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// Sprite section: the row count, then a flags byte of which only the value 3 is acted
			// on.
			final short SpriteNodeCount = dis.readShort();
			final byte spriteFlags = dis.readByte();
			if (spriteFlags == 3) {
				final byte spriteFlagsOffset = dis.readByte();
				// These replace the cell-axis width bits read in the cell section and apply to the
				// node offsets that follow.
				wideCellX = (short) (spriteFlagsOffset >> 2 & 1);
				wideCellY = (short) (spriteFlagsOffset >> 3 & 1);
			}
			// Node info
			cellFrames = new short[SpriteNodeCount][];
			cellOffsetX = new short[SpriteNodeCount][];
			cellOffsetY = new short[SpriteNodeCount][];
			for (int i = 0; i < SpriteNodeCount; i++) {
				// Each row starts with its entry count as an unsigned byte.
				temp = dis.readUnsignedByte();
				final short nodeLength = (short) temp;

				cellFrames[i] = new short[nodeLength];
				cellOffsetX[i] = new short[nodeLength];
				cellOffsetY[i] = new short[nodeLength];
				// Node content; the offset layout follows the cell flags
				for (int j = 0; j < nodeLength; j++) {
					cellFrames[i][j] = dis.readShort();
					// A null rowFlags marks the cells of every row; otherwise only rows whose flag
					// is true contribute.
					if (rowFlags == null || rowFlags[i]) {
						usedCells[cellFrames[i][j]] = true;
					}
					if (flags == 1) {
						cellOffsetX[i][j] = dis.readByte();
						cellOffsetY[i][j] = dis.readByte();
					} else if (flags == 2) {
						cellOffsetX[i][j] = dis.readShort();
						cellOffsetY[i][j] = dis.readShort();
					} else if (flags == 3) {
						cellOffsetX[i][j] = (short) (wideCellX == 1 ? dis
								.readShort() : dis.readByte());
						cellOffsetY[i][j] = (short) (wideCellY == 1 ? dis
								.readShort() : dis.readByte());
					} else if (flags == 4) {
						final byte b1 = dis.readByte();
						final byte b2 = dis.readByte();
						final byte b3 = dis.readByte();
						cellOffsetX[i][j] = (short) (((b1 >> 4) & 0xf) << 8 | (b2 & 0xff));
						cellOffsetX[i][j] = (short) (cellOffsetX[i][j] >= 2048 ? cellOffsetX[i][j] - 4096
								: cellOffsetX[i][j]);
						cellOffsetY[i][j] = (short) ((b1 & 0xf) << 8 | (b3 & 0xff));
						cellOffsetY[i][j] = (short) (cellOffsetY[i][j] >= 2048 ? cellOffsetY[i][j] - 4096
								: cellOffsetY[i][j]);
					}
					// Doubled under group just as the tile offsets are, so both levels stay on one
					// scale.
					if (group) {
						cellOffsetX[i][j] <<= 1;
						cellOffsetY[i][j] <<= 1;

					}
				}
			}

			// Map Info
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// The counts are read as signed bytes, so values above 127 come back negative.
			this.frameCount = dis.readByte();
			this.rowCount = dis.readByte();
			this.colCount = dis.readByte();

			dis.close();
			dis = null;

		} catch (final Exception e) {

			// Any failure is swallowed after both streams are closed, and the arrays keep whatever
			// was read before it.
			if (is != null) {
				try {
					is.close();
				} catch (final Exception ex) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (final Exception ex) {
				}
			}
		}
		// Runs after the try: every tile of a marked cell is flagged in tileFlags, whose 256
		// entries cover all unsigned-byte tile indices.
		for (int i = 0; i < tileIndices.length; i++) {
			if (usedCells[i]) {
				for (int j = 0; j < tileIndices[i].length; j++) {
					tileFlags[tileIndices[i][j]] = true;
				}
			}
		}
	}

	private void computeCenters() {
		// tileCount here is the number of cells; each cell's centre is the average of its tiles'
		// centres.
		final int tileCount = tileIndices.length;

		centerX = new short[tileCount];
		centerY = new short[tileCount];

		int ctrX = 0;
		int ctrY = 0;

		for (int i = 0; i < tileCount; i++) {
			ctrX = 0;
			ctrY = 0;

			for (int j = 0; j < tileIndices[i].length; j++) {
				// Only tiles with an image in set 0 add to the sum, but the division below still
				// counts every tile. Example: tiles at x 0 and 10 with widths 8 and 4 give (4 +
				// 12) / 2 = 8.
				if (imageSet.images[0][tileIndices[i][j]] != null) {
					ctrX += offsetX[i][j]
							+ (imageSet.images[0][tileIndices[i][j]].getWidth() >> 1);
					ctrY += offsetY[i][j]
							+ (imageSet.images[0][tileIndices[i][j]].getHeight() >> 1);
				}
			}
			// An empty cell keeps the centre 0,0 instead of dividing by zero.
			if (tileIndices[i].length > 0) {
				ctrX /= tileIndices[i].length;
				ctrY /= tileIndices[i].length;
			}
			centerX[i] = (short) ctrX;
			centerY[i] = (short) ctrY;
		}
	}

	private void computeBounds() {
		final int tileCount = this.tileIndices.length;
		// Bounds use the images of the currently selected frame; when that index is negative,
		// every box stays 0 by 0.
		final int previousImageIndex = imageSet.getCurrentFrame();
		int width = 0;
		int height = 0;
		int tileLength = 0;
		this.minX = new short[tileCount];
		this.maxX = new short[tileCount];
		this.minY = new short[tileCount];
		this.maxY = new short[tileCount];
		this.widths = new int[tileCount];
		this.heights = new int[tileCount];

		for (int i = 0; i < tileCount; i++) {
			tileLength = this.tileIndices[i].length;
			maxY[i] = minY[i] = maxX[i] = minX[i] = 0;
			if (previousImageIndex > -1 && tileLength > 0) {
				width = 0;
				height = 0;

				// Compute X-Min, X-Max and Y-Min
				this.minX[i] = this.offsetX[i][0];
				if (this.imageSet.images[previousImageIndex][this.tileIndices[i][0]] != null)
					width = this.imageSet.images[previousImageIndex][this.tileIndices[i][0]]
							.getWidth();
				this.maxX[i] = (short) (this.offsetX[i][0] + width);
				this.minY[i] = this.offsetY[i][0];

				// Compute Y-Max
				if (this.imageSet.images[previousImageIndex][this.tileIndices[i][0]] != null)
					height = this.imageSet.images[previousImageIndex][this.tileIndices[i][0]]
							.getHeight();
				maxY[i] = (short) (this.offsetY[i][0] + height);

				for (int j = 1; j < tileLength; j++) {
					width = 0;
					height = 0;

					// Compute X-Min
					if (this.offsetX[i][j] < this.minX[i])
						this.minX[i] = this.offsetX[i][j];

					// Compute X-Max
					if (this.imageSet.images[previousImageIndex][this.tileIndices[i][j]] != null)
						width = this.imageSet.images[previousImageIndex][this.tileIndices[i][j]]
								.getWidth();

					// Example: tiles at x -4 with width 8 and at x 6 with width 10 give minX -4
					// and maxX 16, so a width of 20.
					if (this.offsetX[i][j] + width > this.maxX[i])
						this.maxX[i] = (short) (this.offsetX[i][j] + width);

					// Compute Y-Min

					if (this.offsetY[i][j] < this.minY[i])
						this.minY[i] = this.offsetY[i][j];

					// Compute Y-Max
					if (this.imageSet.images[previousImageIndex][this.tileIndices[i][j]] != null)
						height = this.imageSet.images[previousImageIndex][this.tileIndices[i][j]]
								.getHeight();

					if (this.offsetY[i][j] + height > maxY[i])
						maxY[i] = (short) (this.offsetY[i][j] + height);
				}
			}
			this.widths[i] = this.maxX[i] - this.minX[i];
			this.heights[i] = maxY[i] - this.minY[i];
		}
	}

	public final int getCellRight(int rowIndex, int columnIndex) {
		rowIndex = rowIndex >= cellFrames.length ? 0 : rowIndex;

		columnIndex = columnIndex >= cellFrames[rowIndex].length ? columnIndex
				% cellFrames[rowIndex].length : columnIndex;
		// Same row and column normalisation as drawCell; the shared scratch fields are
		// overwritten.
		curCell = cellFrames[rowIndex][columnIndex];
		curOffsetX = cellOffsetX[rowIndex][columnIndex];
		curOffsetY = cellOffsetY[rowIndex][columnIndex];
		curTileCount = tileIndices[curCell].length;
		int retval = 0;
		int tempx = 0;

		for (int i = 0; i < curTileCount; i++) {
			curTile = tileIndices[curCell][i];
			curDx = offsetX[curCell][i];
			curDy = offsetY[curCell][i];
			// The right edge is the largest tile offset plus width plus cell offset, starting from
			// 0, so the result is never negative; widths come from image set 0.
			if ((tempx = curDx + imageSet.images[0][curTile].getWidth()
					+ curOffsetX) > retval) {
				retval = tempx;
			}
		}
		return retval;
	}

	public final int getCellLeft(int rowIndex, int columnIndex) {
		rowIndex = rowIndex >= cellFrames.length ? 0 : rowIndex;

		columnIndex = columnIndex >= cellFrames[rowIndex].length ? columnIndex
				% cellFrames[rowIndex].length : columnIndex;
		curCell = cellFrames[rowIndex][columnIndex];
		curOffsetX = cellOffsetX[rowIndex][columnIndex];
		curOffsetY = cellOffsetY[rowIndex][columnIndex];
		curTileCount = tileIndices[curCell].length;
		int retval = 0;
		int tempx = 0;

		for (int i = 0; i < curTileCount; i++) {
			curTile = tileIndices[curCell][i];
			curDx = offsetX[curCell][i];
			curDy = offsetY[curCell][i];
			// The left edge is the smallest tile offset plus cell offset, starting from 0, so the
			// result is never positive: tiles at 5 and -3 with a cell offset of 1 give -2.
			if ((tempx = curDx + curOffsetX) < retval) {
				retval = tempx;
			}
		}
		return retval;
	}

}
