/**
 * Immutable rectangle with a type tag; it stores x, y, width and height but exposes only the type,
 * the size and the y offset, never x.
 */
public final class Frame
{
	private int x;

	private int y;

	private int width;

	private int height;

	private int type;

	public Frame(int x, int y, int w, int h, int type)
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		this.type = type;
	}

	public final int getType()
	{
		return type;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getOffsetY()
	{
		return y;
	}
}
