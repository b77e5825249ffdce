/*
 * Keeps a two-layer tile map and draws it through a wrap-around off-screen buffer that is a little
 * larger than the 240x300 view. loadMap reads the map file and the tile sheets, and creates the
 * buffer on first use. setView then either repaints the whole buffer with redrawAt or, for small
 * moves, draws only the newly exposed tile columns and rows into the buffer slots that scrolled
 * out of view. paint copies the buffer to the screen in up to four pieces, because the visible
 * region can wrap past both buffer edges. One shared instance holds all of this state, and an
 * optional overlay image serves both as a backdrop for layer 0 and as a scrolling layer on top.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameApp {
	public byte mapId;
	/**
	 * Two bytes per map cell in row-major order: the layer 0 code first, then the layer 1 code.
	 */
	private byte[] tileData;
	/**
	 * One flag byte per map cell, in the same row-major order as the tile data.
	 */
	private byte[] cellFlags;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Number of tiles per row in each sheet, used to turn a tile index into a source x and y.
	 */
	private int primaryColumns;
	private int secondaryColumns;
	public static byte tileWidth;
	public static byte tileHeight;
	public int pixelWidth;
	public int pixelHeight;
	public String primarySheetName;
	public String secondarySheetName;
	public Image primarySheet;
	public Image secondarySheet;
	private static GameApp instance;
	/**
	 * Map pixel position of the buffer's top-left tile. redrawAt sets it to a multiple of the tile
	 * size, and scrolling changes it one tile at a time.
	 */
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private int bufferWidth;
	private int bufferHeight;
	private int bufferCols;
	private int bufferRows;
	/**
	 * Map pixel position of the visible area's top-left corner; it can sit anywhere from originX
	 * up to originX + marginX before a new column is needed.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Slack given by the extra buffer columns and rows. With the (2, 2) used by loadSheets, it is
	 * 32 pixels in each direction.
	 */
	private int marginX;
	private int marginY;
	private Graphics bufferGraphics;
	private Image buffer;
	/**
	 * Forces the next setView to repaint the whole buffer; it is set by the constructor and by
	 * every sheet load.
	 */
	private boolean needsRedraw;
	public boolean animating;
	/**
	 * Vertical positions of two copies of the overlay. Each animated paint moves them 10 pixels,
	 * and each copy wraps 320 pixels above the other.
	 */
	public int overlayOffsetA;
	public int overlayOffsetB;
	public int overlayEnd;
	public boolean overlayWrapped;
	public Image overlayImage;

	/**
	 * Drops the map, sheets and buffer. Because buffer becomes null, the next loadSheets creates a
	 * new one.
	 */
	public final void release() {
		tileData = null;
		cellFlags = null;
		if (overlayImage != null) {
			this.overlayImage = null;
		}

		primarySheet = null;
		secondarySheet = null;
		buffer = null;
		bufferGraphics = null;
	}

	// Bit 7 and bit 6 of a tile code select the transform.
	private static int getFlipMode(int code) {
		// For example, a code with both top bits set gives 3, and a code with only bit 6 set gives
		// 2. The result is passed unchanged to Painter as its transform argument.
		if ((code & 128) != 0) {
			return (code & 64) != 0 ? 3 : 1;
		} else {
			return (code & 64) != 0 ? 2 : 0;
		}
	}

	/**
	 * The view size is rounded to the nearest whole number of tiles, and the extra tiles are
	 * added. For 16-pixel tiles: (240+8)/16+2 = 17 columns (272 px) and (300+8)/16+2 = 21 rows
	 * (336 px), with 32-pixel margins.
	 */
	private void createBuffer(int extraCols, int extraRows) {
		viewWidth = 240;
		viewHeight = 300;
		bufferCols = (viewWidth + (tileWidth >> 1)) / tileWidth + extraCols;
		bufferRows = (viewHeight + (tileHeight >> 1)) / tileHeight + extraRows;
		bufferWidth = bufferCols * tileWidth;
		bufferHeight = bufferRows * tileHeight;
		marginX = extraCols * tileWidth;
		marginY = extraRows * tileHeight;
		this.buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public final void setView(int newX, int newY) {
		// The buffer is fully redrawn when the move exceeds the buffer size, measured as
		// dx/bufferWidth + dy/bufferHeight > 1, which is cross-multiplied to avoid division. With
		// a 272x336 buffer, a jump of 200 px right and 100 px down gives 67200 + 27200 = 94400,
		// which exceeds 272 * 336 = 91392, so the buffer is repainted.
		if (Math.abs(newX - viewX) * bufferHeight + Math.abs(newY - viewY) * bufferWidth > bufferHeight * bufferWidth) {
			needsRedraw = true;
		}

		if (needsRedraw) {
			redrawAt(newX, newY);
			needsRedraw = false;
		} else {
			viewX = newX;
			viewY = newY;

			int endRow;
			// Moving right: each new column at getEndCol lands in the slot of the leftmost column,
			// because (originX + bufferWidth) % bufferWidth equals originX % bufferWidth. That
			// slot is drawn before originX advances.
			if (newX > originX + marginX) {
				while (viewX > originX + marginX) {
					drawColumn(getEndCol(), getStartRow(), getRowsRemaining(), getBufferOffsetX(),
							getBufferOffsetY());
					originX += tileWidth;
				}
			} else if (newX < originX) {
				// Moving left: originX is lowered first, so the new leftmost column reuses the
				// slot of the column that just fell off the right edge.
				do {
					originX -= tileWidth;
					drawColumn(getStartCol(), getStartRow(), getRowsRemaining(), getBufferOffsetX(),
							getBufferOffsetY());
				} while (viewX < originX);
			}

			if (newY > originY + marginY) {
				while (viewY > originY + marginY) {
					endRow = getEndRow();
					drawRow(getStartCol(), endRow, getColsRemaining(), getBufferOffsetX(), getBufferOffsetY());
					originY += tileHeight;
				}
			} else if (newY < originY) {
				// Moving up works like moving left: originY is decremented before drawing, so the
				// new top row overwrites the old bottom row's slot.
				do {
					originY -= tileHeight;
					drawRow(getStartCol(), getStartRow(), getColsRemaining(), getBufferOffsetX(), getBufferOffsetY());
				} while (originY > viewY);
			}

		}
	}

	/**
	 * Draws one map column into a fixed buffer x, wrapping vertically. For example, with originY
	 * 48 and a 336-pixel buffer, rowsRemaining is 18: rows 0 to 17 go at y 48 to 320, and rows 18
	 * to 20 wrap to y 0, 16 and 32.
	 */
	private void drawColumn(int col, int startRow, int rowsRemaining, int offsetX, int offsetY) {
		int i;
		int drawY;
		for (i = 0; i < rowsRemaining; ++i) {
			drawY = offsetY + i * tileHeight;
			drawCell(bufferGraphics, 0, startRow + i, col, offsetX, drawY);
			drawCell(bufferGraphics, 1, startRow + i, col, offsetX, drawY);
		}

		for (i = rowsRemaining; i < bufferRows; ++i) {
			drawY = (i - rowsRemaining) * tileHeight;
			drawCell(bufferGraphics, 0, startRow + i, col, offsetX, drawY);
			drawCell(bufferGraphics, 1, startRow + i, col, offsetX, drawY);
		}

	}

	/**
	 * Draws one map row into a fixed buffer y. It is the horizontal counterpart of drawColumn: the
	 * first colsRemaining cells run from offsetX to the buffer's right edge, and the rest wrap to
	 * x 0.
	 */
	private void drawRow(int startCol, int row, int colsRemaining, int offsetX, int offsetY) {
		int i;
		int drawX;
		for (i = 0; i < colsRemaining; ++i) {
			drawX = offsetX + i * tileWidth;
			drawCell(bufferGraphics, 0, row, startCol + i, drawX, offsetY);
			drawCell(bufferGraphics, 1, row, startCol + i, drawX, offsetY);
		}

		for (i = colsRemaining; i < bufferCols; ++i) {
			drawX = (i - colsRemaining) * tileWidth;
			drawCell(bufferGraphics, 0, row, startCol + i, drawX, offsetY);
			drawCell(bufferGraphics, 1, row, startCol + i, drawX, offsetY);
		}

	}

	private int getStartCol() {
		return originX / tileWidth;
	}

	private int getStartRow() {
		return originY / tileHeight;
	}

	/**
	 * Where originX falls inside the ring buffer, which is also the slot that a column entering or
	 * leaving at the left uses.
	 */
	private int getBufferOffsetX() {
		return originX % bufferWidth;
	}

	private int getBufferOffsetY() {
		return originY % bufferHeight;
	}

	/**
	 * Whole tiles between the origin slot and the buffer's right edge; for an offset of 48 in a
	 * 272-pixel buffer, this is (272-48)/16 = 14.
	 */
	private int getColsRemaining() {
		return (bufferWidth - originX % bufferWidth) / tileWidth;
	}

	private int getRowsRemaining() {
		return (bufferHeight - originY % bufferHeight) / tileHeight;
	}

	/**
	 * The map column just past the buffer's right edge, which is the next column to draw when
	 * scrolling right.
	 */
	private int getEndCol() {
		return (originX + bufferWidth) / tileWidth;
	}

	private int getEndRow() {
		return (originY + bufferHeight) / tileHeight;
	}

	/**
	 * The view may straddle the buffer's wrap seam, so it is drawn as four pieces. For example,
	 * with viewX 100, regionX is 100 and widthA is 172, so the second piece fills the last 68
	 * pixels from buffer x 0. With viewX 300, widthA is 244, which is at least the view width, so
	 * the wrap pieces get a non-positive width and drawClipped skips them.
	 */
	public final void paint(Graphics g, int x, int y) {
		int regionX = viewX % bufferWidth;
		int regionY = viewY % bufferHeight;
		int widthA = bufferWidth - regionX;
		int heightA = bufferHeight - regionY;
		drawClipped(g, buffer, regionX, regionY, widthA, heightA, 0, x, y);
		drawClipped(g, buffer, 0, regionY, viewWidth - widthA, heightA, 0, x + widthA, y);
		drawClipped(g, buffer, regionX, 0, widthA, viewHeight - heightA, 0, x, y + heightA);
		drawClipped(g, buffer, 0, 0, viewWidth - widthA, viewHeight - heightA, 0, x + widthA, y + heightA);
		// Each call advances both overlay copies by 10 pixels. When a copy reaches 320 it is
		// placed 320 above the other copy, so the two copies tile the overlay continuously
		// downward.
		if (animating && overlayImage != null) {
			overlayOffsetA += 10;
			overlayOffsetB += 10;
			overlayEnd += 10;
			if (overlayOffsetA >= 320) {
				overlayOffsetA = overlayOffsetB - 320;
			}

			if (!overlayWrapped) {
				if (overlayOffsetB >= 320) {
					overlayOffsetB = overlayOffsetA - 320;
					overlayWrapped = true;
				}
			} else if (overlayOffsetB >= 320) {
				overlayOffsetB = overlayOffsetA - 320;
			}

			// The overlay is drawn as a 2x2 grid of 240x160 steps for each copy and is clipped to
			// the 240x300 view.
			g.setClip(0, 0, 240, 300);

			for (int col = 0; col < 2; ++col) {
				for (int row = 0; row < 2; ++row) {
					g.drawImage(overlayImage, col * 240, overlayOffsetA + row * 160, 0);
					g.drawImage(overlayImage, col * 240, overlayOffsetB + row * 160, 0);
				}
			}

		}
	}

	public final void clearBuffer() {
		Painter.fillBox(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * Puts the overlay back at its starting positions: copy A one step of 320 above copy B.
	 */
	public final void resetOverlay() {
		animating = false;
		overlayWrapped = false;
		overlayOffsetA = -320;
		overlayOffsetB = 0;
		overlayEnd = 320;
	}

	/**
	 * Repaints every buffer cell, starting at the tile that contains (x, y). Each cell goes to its
	 * ring position (tile coordinate times tile size, mod the buffer size), so incremental
	 * scrolling can continue from the result.
	 */
	public final void redrawAt(int x, int y) {
		int startRow = y / tileHeight;
		int startCol = x / tileWidth;
		int endRow = startRow + bufferRows;
		int endCol = startCol + bufferCols;

		for (int row = startRow; row < endRow; ++row) {
			int drawY = tileHeight * row % bufferHeight;

			for (int col = startCol; col < endCol; ++col) {
				int drawX = tileWidth * col % bufferWidth;
				drawCell(bufferGraphics, 0, row, col, drawX, drawY);
				drawCell(bufferGraphics, 1, row, col, drawX, drawY);
			}
		}

		// The origin is floored to the tile grid; for example, x = 37 gives originX 32 while viewX
		// stays 37.
		originX = x / tileWidth * tileWidth;
		originY = y / tileHeight * tileHeight;
		viewX = x;
		viewY = y;
	}

	/**
	 * Skips pieces with a zero or negative size and clamps oversize pieces to the view, so paint
	 * can pass raw wrap widths.
	 */
	private void drawClipped(Graphics g, Image image, int srcX, int srcY, int w, int h, int flip, int destX,
			int destY) {
		if (w > 0 && h > 0) {
			if (w > viewWidth) {
				w = viewWidth;
			}

			if (h > viewHeight) {
				h = viewHeight;
			}

			Painter.drawRegionClippedAlt(g, image, srcX, srcY, w, h, flip, destX, destY);
		}
	}

	/**
	 * needsRedraw starts true, so the first setView repaints the whole buffer.
	 */
	private GameApp() {
		this.needsRedraw = true;
		this.animating = false;
		this.overlayOffsetA = -320;
		this.overlayOffsetB = 0;
		this.overlayEnd = 320;
		this.overlayWrapped = false;
		tileWidth = 16;
		tileHeight = 16;
	}

	public static GameApp getInstance() {
		if (instance == null) {
			instance = new GameApp();
		}

		return instance;
	}

	/**
	 * Draws one layer of one map cell at a buffer position. The low 6 bits of the code are the
	 * sheet index, and 63 means the layer is empty.
	 */
	private void drawCell(Graphics g, int layer, int cellY, int cellX, int posX, int posY) {
		// Cells outside the map are not drawn, so their buffer pixels keep whatever was there
		// before.
		if (cellY >= 0 && cellY < mapHeight && cellX >= 0 && cellX < mapWidth) {
			byte tileVal;

			tileVal = getTileValue(cellX, cellY, layer);
			byte tileIndex = (byte) (tileVal & 63);
			switch(layer) {
			case 0:
				// When an overlay exists, it is tiled behind layer 0. The patch is taken at the
				// cell's map position modulo the image size.
				if(overlayImage != null)
				{
			    	Painter.drawRegionClipped(g, overlayImage, (cellX * tileWidth) % overlayImage.getWidth(), (cellY * tileHeight) % overlayImage.getHeight(), tileWidth, tileHeight, 0, posX, posY);	
			}			

					    // An empty layer 0 is filled black only when there is no overlay; with an
					    // overlay, the overlay patch stays visible.
					    if(tileIndex == 63&&overlayImage == null)
					    {
					    	g.setColor(0);
					    	Painter.fillBox(g, 0, posX, posY, tileWidth, tileHeight);
					    	break;
					    }
				    if(tileIndex == 63)
				    	break;
					 if(getFlipMode(tileVal) == 2)
					 {
						 // Source position in the sheet: for example, with 8 columns, index 19
						 // reads from x 48, y 32.
						 Painter.drawRegionClipped(g, primarySheet, tileIndex % primaryColumns * tileWidth,
									tileIndex / primaryColumns * tileHeight, tileWidth, tileHeight, getFlipMode(tileVal), posX,
									posY);
						 Painter.drawRegionClipped(g, primarySheet, tileIndex % primaryColumns * tileWidth,
									tileIndex / primaryColumns * tileHeight + 1, tileWidth, 1, 0, posX,
									posY);
					 }
					 else
					 {
						 Painter.drawRegionClipped(g, primarySheet, tileIndex % primaryColumns * tileWidth,
									tileIndex / primaryColumns * tileHeight, tileWidth, tileHeight, getFlipMode(tileVal), posX,
									posY);
					 }
				    break;								
			case 1:
				// An empty layer 1 cell draws nothing, so layer 0 shows through.
				if (tileIndex != 63) {
					Painter.drawRegionClipped(g, secondarySheet, tileIndex % secondaryColumns * tileWidth,
							tileIndex / secondaryColumns * tileHeight, tileWidth, tileHeight, getFlipMode(tileVal), posX, posY);
				}	
				break;
			}

	}
	}

	/**
	 * primarySheetName and secondarySheetName must be set before this call, because loadSheets
	 * dereferences them. The column counts assume 16-pixel tiles in both sheets.
	 */
	public final void loadMap() {
		readMapFile("/m/" + mapId + ".hy");
		loadSheets();
		primaryColumns = primarySheet.getWidth() / 16;
		secondaryColumns = secondarySheet.getWidth() / 16;
	}

	private void loadSheets() {
		// Only this sheet name loads an overlay; any other name clears the overlay from a previous
		// map.
		if (primarySheetName.equals("28m")) {
			this.overlayImage = ByteUtil.loadImage("/m/0");
		} else {
			overlayImage = null;
		}
		primarySheet = ByteUtil.loadImage("/m/" + primarySheetName);
		secondarySheet = ByteUtil.loadImage("/m/" + secondarySheetName);
		// The buffer is created once and reused across maps, because its size depends only on the
		// view and the tile size.
		if (buffer == null) {
			createBuffer(2, 2);
		}

		needsRedraw = true;
	}

	private byte getTileValue(int x, int y, int layer) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			switch (layer) {
			case 0:
				// The layer 0 byte is at twice the cell index and the layer 1 byte follows it; for
				// a width of 10, cell (3, 2) has index 23 and its bytes are at 46 and 47.
				return tileData[(y * mapWidth + x) << 1];
			case 1:
				return tileData[((y * mapWidth + x) << 1) + 1];
			default:
				return 0;
			}
		} else {
			return 0;
		}
	}

	public final byte getCellFlag(int x, int y) {
		// Returns -2 for any cell off the map, so callers can probe beyond the edges without range
		// checks.
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? cellFlags[mapWidth * y + x] : -2;
	}

	private final void readMapFile(String path) {
		// File layout: an unsigned width byte and an unsigned height byte, then width*height*2
		// tile bytes, then width*height flag bytes. Any exception is swallowed, so a missing or
		// short file leaves the fields as they were assigned up to the point of failure.
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
			mapWidth = in.readByte() & 255;
			mapHeight = in.readByte() & 255;
			tileWidth = 16;
			tileHeight = 16;
			pixelWidth = tileWidth * mapWidth;
			pixelHeight = tileHeight * mapHeight;
			tileData = new byte[mapWidth * mapHeight << 1];
			cellFlags = new byte[mapWidth * mapHeight];
			in.readFully(tileData);
			in.readFully(cellFlags);
			in.close();
		} catch (Exception e) {
		}

	}
}
