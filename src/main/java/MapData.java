/*
 * Holds one map layer: an offset, a list of typed object rectangles and a list of draw events, all
 * read by load from a binary stream. The sbyte flag selects a compact encoding that uses byte
 * fields in place of shorts. Each event is a flat int array with its type in slot 0: 1 places an
 * image, 9 places an animated sprite, and the other types draw coloured lines and rectangles. draw
 * replays the events through the shared renderer, translated to the given position, and restores
 * the previous translation afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapData
{
	private int offsetX;

	private int offsetY;

	private Frame[] objects;

	private int[][] events;

	private ImageBuffer bounds;

	private Sprite host;

	/**
	 * With noObjects the lists start as shared empty arrays, so lookups work before load.
	 * Otherwise they stay null until load runs.
	 */
	public MapData(boolean noObjects, Sprite parent)
	{
		if (noObjects)
		{
			objects = NO_OBJECTS;
			events = NO_EVENTS;
		}
		host = parent;
	}

	public final int getOffsetX()
	{
		return offsetX;
	}

	public final int getOffsetY()
	{
		return offsetY;
	}

	public final void load(DataInputStream data, boolean sbyte, boolean dynamicData) throws IOException
	{
		int type;

		if (sbyte)
		{
			// Compact offsets are unsigned bytes (0 to 255). Compact object x and y below are
			// signed, while w and h are unsigned.
			offsetX = data.read();
			offsetY = data.read();
		}
		else
		{
			offsetX = data.readShort();
			offsetY = data.readShort();
		}

		// The object count is one byte; the event count further down is a short.
		if ((type = data.read()) == 0) objects = NO_OBJECTS;
		else objects = new Frame[type];

		for (int i = 0; i < objects.length; i++)
		{
			type = data.read();
			short x, y, w, h;

			if (sbyte)
			{
				x = data.readByte();
				y = data.readByte();
				w = (short) data.read();
				h = (short) data.read();
			}
			else
			{
				x = data.readShort();
				y = data.readShort();
				w = data.readShort();
				h = data.readShort();
			}
			objects[i] = new Frame(x, y, w, h, type);
		}

		if ((type = data.readShort()) == 0) events = NO_EVENTS;
		else events = new int[type][];

		for (int i = 0; i < events.length; i++)
		{
			int[] e = null;

			// Type 1 layout: e[1] and e[2] hold the position, and e[3] and e[4] hold the image
			// handle and flip flags, which resolveImage returns through the shared scratch array.
			if ((type = data.read()) == 1) // add image
			{
				e = new int[5];

				if (sbyte)
				{
					e[1] = data.readByte();
					e[2] = data.readByte();
				}
				else
				{
					e[1] = data.readShort();
					e[2] = data.readShort();
				}
				int m = data.read();
				// The byte packs two fields: the high nibble plus one is the animation, and the
				// low nibble is m. For example, 0x23 gives animation 3 and m 3.
				int animation = m >> 4;
				animation ++;
				m &= 0xf;

				int imageID = data.readInt();
				ImageLoader.resolveImage(imageID, data.read(), m, animation, dynamicData, scratch);

				e[3] = scratch[0];
				e[4] = scratch[1];
			}
			else if (type == 9) // spriteid
			{
				e = new int[5];

				if (sbyte)
				{
					e[1] = data.readByte();
					e[2] = data.readByte();
				}
				else
				{
					e[1] = data.readShort();
					e[2] = data.readShort();
				}
				// One byte is skipped. e[3] stays 0 and e[4] holds the sprite handle.
				data.read();
				e[4] = ImageLoader.loadSprite(data.readInt(), dynamicData);
			}
			else
			{
				// The other types keep the colour in e[1] and four geometry values in e[2] to
				// e[5]. In compact form, lines use signed endpoints and rectangles use unsigned
				// sizes.
				int color = data.readInt();
				e = new int[6];

				if (sbyte)
				{
					e[2] = data.readByte();
					e[3] = data.readByte();
					if (type == 4)
					{
						e[4] = data.readByte();
						e[5] = data.readByte();
					}
					else
					{
						e[4] = data.read();
						e[5] = data.read();
					}
				}
				else
				{
					for (int q = 0; q < 4; q++) e[q + 2] = data.readShort();
				}
				e[1] = color;
			}
			e[0] = type;
			events[i] = e;
		}
	}

	public final void draw(int x, int y, int time)
	{
		Canvas g;
		int origTranslateX = (g = Strings.getRenderer()).getTranslateX(), origTranslateY = g.getTranslateY();
		g.setTranslate(x, y);
		int type, event[];

		for (int i = 0, l = events.length; i < l; i++)
		{
			type = (event = events[i])[0];
			if (type == 1) // add image
			{
				int px = event[1], py = event[2];
				ImageBuffer image = ImageLoader.getImage(event[3]);
				int flags = event[4], flip = 0;
				// Flag bits 0 and 1 become flip bits 1 and 2.
				if ((flags & 1) != 0) flip = 1;
				if ((flags & 2) != 0) flip |= 2;
				g.drawImage(image, px, py, flip, Graphics.TOP | Graphics.LEFT);
			}
			else if (type == 9) // spriteid
			{
				// The sprite position adds x and y to the event position. The alt bounds give the
				// sprite's box, and a sprite wholly outside the clip is neither seeked nor drawn.
				int px = events[i][1] + x, py = events[i][2] + y;
				SpritePlayer player;
				Sprite current = (player = ImageLoader.getSprite(event[4])).getCurrentSet();
				if (!(((px - current.getAltMinX() + current.getAltMaxX()) <= g.getClipX()
						|| (py - current.getAltMinY() + current.getAltMaxY()) <= g.getClipY()
						|| (px - current.getAltMinX()) >= g.getClipX() + g.getClipWidth()
						|| (py - current.getAltMinY()) >= g.getClipY() + g.getClipHeight())))
				{
					player.seekTo(time);
					player.drawAt(px, py);
				}
			}
			else
			{
				g.setColor(events[i][1]);
				// Types other than 4, 2 and 5 only set the colour.
				if (type == 4) g.drawLine(events[i][2], events[i][3], events[i][4], events[i][5]);
				else if (type == 2) g.fillRect(events[i][2], events[i][3], events[i][4], events[i][5]);
				else if (type == 5) g.drawRect(events[i][2], events[i][3], events[i][4], events[i][5]);
			}
		}
		g.setTranslate(origTranslateX, origTranslateY);
	}

	public final Frame[] getObjects()
	{
		return objects;
	}

	public final Frame findObject(int type)
	{
		// Searches from the end, so when types are duplicated the last object read wins.
		for (int m = objects.length; --m >= 0;)
			if (objects[m].getType() == type) return objects[m];
		return null;
	}

	public final int[][] getEvents()
	{
		return events;
	}

	public final ImageBuffer getBounds()
	{
		// Created on first use at the host sprite's max size, and kept until clearBounds drops it.
		if (bounds == null) bounds = new ImageBuffer(host.getMaxX(), host.getMaxY());
		return bounds;
	}

	public final boolean hasPortal()
	{
		for (int m = events.length; --m >= 0;)
			if (events[m][0] == 9) return true;
		return false;
	}

	public final void clearBounds()
	{
		if (bounds != null) bounds = null;
	}

	private static final Frame[] NO_OBJECTS = new Frame[0];

	private static final int[][] NO_EVENTS = new int[0][];

	/**
	 * Shared by every instance as the output of resolveImage; load copies the two values out
	 * immediately.
	 */
	private static int[] scratch = new int[2];

}
