/*
 * Draws a scrolling tile map through a ring-buffer cache. The cache is an offscreen image of
 * cacheW by cacheH tiles, each 48 by 36 pixels, and a cell is redrawn only when its tile id
 * changes. Calls must come in order: setViewport picks the sheet and the view rectangle, and load
 * sizes the cache from that view. drawTiles, called directly or through follow or centerOn, clamps
 * the scroll and refreshes the cache. paint then blits the cache to the screen, unwrapping the
 * ring. All state is static, so only one map exists at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{
	private static int tileW = 48;
	
	private static int tileH = 36;

	private static byte[] map;

	private static int mapW;

	private static int mapH;

	private static int tileX;

	private static int tileY;

	private static short[] cache;

	private static int cacheW;

	private static int cacheH;

	private static int cacheCol;

	private static int cacheRow;

	static int scrollX;

	static int scrollY;

	private static int clipW;

	private static int clipH;

	private static int drawX;

	private static int drawY;

	private static int viewX, viewY, viewW, viewH;
	
	private static int screenW;
	
	private static int screenH;

	private static Image cacheImage;

	private static Graphics cacheGraphics;
	
	private static Image tileImage;
	
	/**
	 * Tile columns per sheet, indexed by tileSet. Used to turn a tile id into a sheet row and
	 * column.
	 */
	private static int[] tileColumns = {6 , 5, 6, 6};
	
	private static int[] tileColumnsMax = {7 , 7, 6, 6};

	private static int tileSet;
	
	private static int[] tileSetIds = {
		65577, 65578, 65579, 131072
	};

	public static void setViewport(int x, int y, int w, int h)
	{
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
		
		// The slot must be a valid index into both tileSetIds and tileColumns.
		tileSet = GameScreen3.selectedSlot;
		
		tileImage = Strings.loadImage(tileSetIds[tileSet]);
	}

	public static void load(byte[] m, int w, int h)
	{
		screenW = Strings.getScreenWidth();
		screenH = Strings.getScreenHeight();
		
		scrollX = 0;
		scrollY = 0;
		mapW = w;
		map = m;
		mapH = h;

		scrollY = 0;
		scrollX = 0;

		cacheRow = cacheCol = tileX = tileY = 0;

		clipW = viewW;
		clipH = viewH;
		// Enough tiles to cover the view plus one, or plus two when a partial tile remains. For
		// example, width 240 gives 240/48 = 5, plus 1, so 6 columns; height 200 gives 200/36 = 5,
		// plus 2, so 7 rows.
		cacheW = clipW / tileW + (clipW % tileW == 0 ? 1 : 2);
		cacheH = clipH / tileH + (clipH % tileH == 0 ? 1 : 2);

		// A map smaller than the view shrinks both the cache and the drawn area to the map size.
		if (cacheW > w)
		{
			cacheW = w;
			clipW = w * tileW;
		}
		if (cacheH > h)
		{
			cacheH = h;
			clipH = h * tileH;
		}

		cache = new short[cacheW * cacheH];
		// -1 marks each cell stale, so the first drawTiles compares every cell against a fresh map
		// byte.
		for (int q = 0; q < cache.length; q++)
			cache[q] = -1;

		drawX = viewX;
		drawY = viewY;

		// The cache image is reused across loads unless it is too small.
		if (cacheImage == null || cacheImage.getWidth() < cacheW * tileW || cacheImage.getHeight() < cacheH * tileH)
		{
			cacheImage = Image.createImage(cacheW * tileW, cacheH * tileH);
			cacheGraphics = cacheImage.getGraphics();
		}
	}

	private static int camX, easeShift;

	static int camY;

	public static void reset()
	{
		scrollX = 0;
		scrollY = 0;
		camX = 0;
		camY = 0;
		easeShift = 1;
	}

	public static void drawTiles(int x, int y, int minY, int playerH)
	{
		int dx, dy;
		// x is clamped to 0 through mapW*tileW - clipW, and y to minY through mapH*tileH - clipH -
		// playerH. The loops below then wrap any value still outside the map.
		if (x < 0) dx = 0;
		else if (x >= mapW * tileW - clipW) dx = mapW * tileW - clipW;
		else dx = x;
		if (y < minY) dy = minY;
		else if (y >= TileRenderer.mapH * tileH - clipH - playerH) dy = TileRenderer.mapH * tileH - clipH - playerH;
		else dy = y;

		// wrap the scroll position into the map
		while (dx < 0)
			dx += mapW * tileW;
		while (dy < 0)
			dy += TileRenderer.mapH * tileH;
		while (dx >= mapW * tileW)
			dx -= mapW * tileW;
		while (dy >= TileRenderer.mapH * tileH)
			dy -= TileRenderer.mapH * tileH;
		scrollX = dx;
		scrollY = dy;

		tileX = scrollX / tileW;
		tileY = scrollY / tileH;

		// Map column tileX lives in cache column tileX % cacheW; rows follow the same rule.
		cacheCol = tileX % cacheW;
		cacheRow = tileY % cacheH;

		try
		{
			int id, mapX, mapY;
			id = 0;
			// Cache column c holds map column tileX + ((c - cacheCol) mod cacheW). The walk
			// therefore starts at tileX + cacheW - cacheCol and steps back by cacheW at cacheCol.
			// For example, cacheW 6 and tileX 8 give cacheCol 2: cells 0 and 1 take columns 12 and
			// 13, and cells 2 to 5 take 8 to 11.
			mapX = (tileX + (cacheW - cacheCol));
			mapY = (tileY + (cacheH - cacheRow));

			if (mapY < 0)
				mapY += mapH;
			if (mapY >= mapH)
				mapY -= mapH;
			if (mapX < 0)
				mapX += mapW;
			if (mapX >= mapW)
				mapX -= mapW;

			for (int cy = 0; cy < cacheH; cy++)
			{
				if (cy == cacheRow)
				{
					mapY -= cacheH;
					if (mapY < 0)
						mapY += mapH;
				}

				int cx = 0;
				int toX = cacheCol;
				// Pass 0 fills the cells before cacheCol and pass 1 fills the rest. When cacheCol
				// is 0, pass 0 only rewinds mapX to tileX.
				for (int pass = 0; pass < 2; pass++)
				{
					for (; cx < toX; cx++)
					{
						int index;
						// An index outside the map still advances id, which keeps the later cells
						// aligned.
						if ((index = mapY * mapW + mapX) < 0 || index >= map.length)
						{
							id++;
						}
						else
						{
							// A cell is redrawn only if its stored id differs. Ids of 0 or below
							// are recorded, but nothing is drawn for them.
							if (cache[id++] != map[index])
							{
								cache[id - 1] = map[index];
								if (cache[id - 1] > 0)
								{
									// Id v picks sheet tile v - 1 in row-major order. For example,
									// with 5 columns id 8 is row 1, column 2, so the source is
									// (96, 36).
									byte tex = (byte) (map[index] - 1);
									tex /= tileColumns[tileSet];

									int srcY = tex * 36;
									int srcX = ((byte) (map[index] - 1) % tileColumns[tileSet]) * 48;

									int dstX = cx * 48;
									int dstY = cy * 36;

									// Clipping to the cell while offsetting the whole sheet copies
									// exactly one tile.
									cacheGraphics.setClip(dstX, dstY, 48, 36);
									cacheGraphics.drawImage(tileImage , dstX - srcX , dstY - srcY , Graphics.LEFT | Graphics.TOP);
								}
							}
						}

						mapX++;
						if (mapX >= mapW) mapX -= mapW;
					}

					if (pass == 0)
					{
						mapX -= cacheW;
						if (mapX < 0)
							mapX += mapW;
						toX = cacheW;
					}
					else
					{
						mapY++;
						if (mapY >= mapH) mapY -= mapH;
					}
				}
			}

		}
		catch (Exception ex)
		{
			// Any failure while refreshing resets the scroll to the map origin.
			scrollX = scrollY = 0;
		}
	}

	public static void follow(int screenX, int screenY, int playerH)
	{
		screenX = 0 - screenW / 2;
		screenY = screenY - screenH / 2;

		// Each call moves the camera by the gap shifted right by easeShift, plus one. With
		// easeShift 1, a gap of 100 moves 51. The x target is fixed at minus half the screen
		// width.
		if (screenX > camX) camX += ((screenX - camX) >> easeShift) + 1;
		else if (screenX < camX) camX -= ((camX - screenX) >> easeShift) + 1;

		if (screenY > camY) camY += ((screenY - camY) >> easeShift) + 1;
		else if (screenY < camY) camY -= ((camY - screenY) >> easeShift) + 1;

		drawTiles(0 + camX , 0 + camY , 108, playerH);
	}

	public static void centerOn(int px, int py, int level, int playerH)
	{
		// Both values pass through the clamps in drawTiles, so a negative x becomes 0.
		int x = 0 - (cacheW >> 1), y = py - (cacheH >> 1);
		drawTiles(x, y, 0, playerH);
	}

	public static void paint(Graphics g)
	{
		if (cacheImage == null)
		{
			return;
		}

		int x_amount = scrollX % tileW;

		int y_amount = scrollY % tileH;

		// The visible width from ring column cacheCol to the cache's right edge, less the pixel
		// offset. For example, cacheW 6, cacheCol 2 and an offset of 10 give 4*48 - 10 = 182,
		// which leaves 240 - 182 = 58 for the wrapped part.
		int first_x_amount = (cacheW - cacheCol) * tileW - x_amount;

		int first_y_amount = (cacheH - cacheRow) * tileH - y_amount;

		int second_x_amount = clipW - first_x_amount;

		int second_y_amount = clipH - first_y_amount;

		// Drawing the image here puts cache pixel cacheCol*tileW + x_amount at drawX; in the
		// example above, that is pixel 106.
		int x_second = -((cacheCol) * tileW) - x_amount;

		int y_second = -((cacheRow) * tileH) - y_amount;

		// image splitting used
		// to get the last tile
		// row/col when scrolled
		// only one row or col

		if (cacheRow == 0)
		{
			// With no wrap in either direction, one blit covers the view. Otherwise the view is
			// cut into two or four clipped blits: the left and top pieces come from the cache's
			// tail, and the right and bottom pieces from its head.
			if (cacheCol == 0)
			{
				g.setClip(drawX, drawY, clipW, clipH);
				g.drawImage(cacheImage, x_second + drawX, y_second + drawY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setClip(drawX, drawY, first_x_amount, clipH);
				g.drawImage(cacheImage, x_second + drawX, y_second + drawY, Graphics.TOP | Graphics.LEFT);
				g.setClip((first_x_amount + drawX), drawY, second_x_amount, clipH);
				g.drawImage(cacheImage, (first_x_amount + drawX), y_second + drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			if (cacheCol == 0)
			{
				// Empty pieces are skipped, so no blit is made with a zero or negative clip.
				if (first_y_amount > 0)
				{
					g.setClip(drawX, drawY, clipW, first_y_amount);
					g.drawImage(cacheImage, x_second + drawX, y_second + drawY, Graphics.TOP | Graphics.LEFT);
				}
				if (second_y_amount > 0)
				{
					g.setClip((drawX), first_y_amount + drawY, clipW, second_y_amount);
					g.drawImage(cacheImage, (drawX + x_second), (first_y_amount + drawY), Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				if (first_y_amount > 0)
				{
					if (first_x_amount > 0)
					{
						g.setClip(drawX, drawY, first_x_amount, first_y_amount);
						g.drawImage(cacheImage, x_second + drawX, y_second + drawY, Graphics.TOP | Graphics.LEFT);
					}

					if (second_x_amount > 0)
					{
						g.setClip((first_x_amount + drawX), drawY, second_x_amount, first_y_amount);
						g.drawImage(cacheImage, (first_x_amount + drawX), y_second + drawY, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (second_y_amount > 0)
				{
					if (first_x_amount > 0)
					{
						g.setClip((drawX), first_y_amount + drawY, first_x_amount, second_y_amount);
						g.drawImage(cacheImage, (drawX + x_second), (first_y_amount + drawY), Graphics.TOP | Graphics.LEFT);
					}

					if (second_x_amount > 0)
					{
						g.setClip((first_x_amount + drawX), (first_y_amount + drawY), second_x_amount, second_y_amount);
						g.drawImage(cacheImage, first_x_amount + drawX, (first_y_amount + drawY), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		// Restores a full-screen clip for later drawing.
		g.setClip(0, 0, screenW, screenH);
	}
}
