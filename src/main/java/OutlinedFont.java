/*
 * Measures and draws text in one font and colour, optionally ringed by a one-pixel outline in a
 * second colour. An outline colour of 0xFFFFFFFF turns the outline off. Otherwise the reported
 * width and height grow by 2 pixels, and drawText paints four offset copies in the outline colour
 * before the main text, then restores the caller's colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedFont {
    private Font font;
    private int color, outlineColor;
    private boolean outlined;

    public OutlinedFont(Font font, int color, int outlineColor) {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        this.outlined = outlineColor != 0xFFFFFFFF;
    }
    
    public final int measureWidth(String text) {
        return font.stringWidth(text) + (outlined ? 2 : 0);
    }
    
    public final int charWidth(char c) {
        // Unlike measureWidth, this adds no outline padding.
        return font.charWidth(c);
    }
    
    public final int getOutlinePad() {
        return (outlined ? 2 : 0);
    }
    
    public final int getHeight() {
        return font.getHeight() + (outlined ? 2 : 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);

        int currColor = g.getColor();
        if (outlined) {
            // Moving one pixel away from each anchored edge keeps the outline, which reaches one
            // pixel past the text on every side, inside the box that measureWidth and getHeight
            // report.
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }

            // One fixed literal text always gets a red outline instead of the configured colour.
            if ("更多游戏".equals(text)) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(outlineColor);
            }

            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(currColor);
    }
}
