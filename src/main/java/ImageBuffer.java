/*
 * Wraps an Image with an optional sub-rectangle and two attached data slots. A nonzero clip makes
 * getWidth and getHeight report the clip size and shifts readPixels coordinates by the clip
 * offset, so callers can address the sub-rectangle from 0,0. On a mutable image, setClip also sets
 * the Graphics clip. Graphics exists only for mutable images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer
{
    private Image    image;
    private Graphics graphics;
    private int[] pixels;
    private int[][] table;
    private int offsetX;
    private int offsetY;
    private int clipWidth;
    private int clipHeight;

    public ImageBuffer(Image image)
    {
        this.image = image;
        if (image.isMutable())
        {
            // Immutable images get no Graphics, so getGraphics returns null for them.
            graphics = image.getGraphics();
        }
    }

    public ImageBuffer(int width, int height)
    {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    public ImageBuffer(int id)
    {
        this(Engine.createImage(id));
    }

    public final void setTable(int[][] table)
    {
        this.table = table;
    }

    public final int[][] getTable()
    {
        return table;
    }

    public final int[] getPixels()
    {
        return pixels;
    }

    /**
     * Copies the values into a private array, reusing the existing array when the lengths match.
     * Later changes to the caller's array do not reach this buffer. A null argument drops the
     * stored array.
     */
    public final void setPixels(int[] pixels)
    {
        if (pixels != null)
        {
            int totalPixels = pixels.length;
            
            if (this.pixels == null || this.pixels.length != totalPixels)
            {
                this.pixels = new int[totalPixels];
            }
            
            for (int index = totalPixels; --index >= 0; )
            {
                this.pixels[index] = pixels[index];
            }
        }
        else
        {
            this.pixels = null;
        }
    }

    /**
     * When width or height is zero, the Graphics clip falls back to the whole image. On an
     * immutable image only the fields change.
     */
    public final void setClip(int offsetX, int offsetY, int width, int height)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        clipWidth = width;
        clipHeight = height;
        if (image.isMutable())
        {
            if (hasClip())
            {
                graphics.setClip(offsetX, offsetY, width, height);
                return;
            }
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        }
    }

    public final boolean hasClip()
    {
        if (clipWidth != 0 && clipHeight != 0)
        {
            return true;
        }
        return false;
    }

    public final int getOffsetX()
    {
        return offsetX;
    }

    public final int getOffsetY()
    {
        return offsetY;
    }

    public final int getClipWidth()
    {
        return clipWidth;
    }

    public final int getClipHeight()
    {
        return clipHeight;
    }

    public final Image getImage()
    {
        return image;
    }

    public final Graphics getGraphics()
    {
        return graphics;
    }

    /**
     * Each dimension falls back separately. A clip of 0 by 20 reports the image width but a height
     * of 20, while hasClip, which needs both, returns false.
     */
    public final int getHeight()
    {
        if (clipHeight != 0)
        {
            return clipHeight;
        }
        return image.getHeight();
    }

    public final void readPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height)
    {
        // Offsets apply only when both clip dimensions are nonzero. For example, offset 16,8 turns
        // a read at 0,0 into a read at 16,8.
        if (hasClip())
        {
            x += offsetX;
            y += offsetY;
        }
        image.getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    public final int getWidth()
    {
        if (clipWidth != 0)
        {
            return clipWidth;
        }
        return image.getWidth();
    }


    public final boolean isMutable()
    {
        return image.isMutable();
    }
}
