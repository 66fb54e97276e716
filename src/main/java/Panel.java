/*
 * A scrolling panel that lists items (text, sprites or images) under an optional title header,
 * keeps one of them selected and draws it all with gradient backdrops. Items live in parallel
 * arrays filled by the add and set methods. Text wrapping and row positions are computed by layout
 * and cached until the width or anything that affects size changes. Keys go through handleKey,
 * which moves the selection, scrolls or records a pending choice. update hands that choice out
 * once per frame, and paint draws the backdrop and then the contents. A typical order is
 * setLayout, then adding items, then setBounds, show, and then update and paint each frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel {
    // Shared sprites: the animated backdrop of style 3 (the title) and the header edge
    public static SpritePlayer introSprite;
    public static SpritePlayer headerSprite;
    private static final int PAD = 4;
    public int entryId;
    /**
     * RGB colour used both for the selected row's highlight and for the scroll arrows.
     */
    public int color = 0xFEA700;
    // Minimum height of an item row
    public int minItemHeight;
    private int mode;
    /**
     * A bit mask: bit 1 is tested for horizontal centring and bit 2 for vertical centring, so 3
     * does both.
     */
    private int align;
    private int style;
    private int x, y, width, height;
    private String title;
    private SpritePlayer titleSprite;
    private Image titleImage;
    private int titleAlign;
    private OutlinedFont titleFont, itemFont, selectedFont;
    private int count;
    /**
     * These are parallel arrays indexed by slot, of which only the first count are in use. values
     * holds each item's toggle, which is also its index into options.
     */
    private int[] ids, kinds, results, values;
    private String[] texts;
    private SpritePlayer[] sprites;
    private Image[][] images;
    private String[][] options;
    private OutlinedFont[] fonts;
    private int[][] timings;
    private int[] softKeys = new int[] { -1, -1 };
    private int selected = -1;
    private int scroll;
    private int time;
    /**
     * The pending result as {kind, value}. It is set by handleKey and cleared by update, show,
     * suspend and setTitle.
     */
    private int[] choice;
    /**
     * This is the layout cache. itemY has count + 1 entries, so itemY[i + 1] - itemY[i] is row i's
     * height including its 2 px gap. A layoutWidth of -1 forces the next layout call to recompute.
     */
    private String[][] lines;
    private int[] itemY, itemPad;
    private int contentHeight;
    private int layoutWidth = -1;

    /**
     * The shared sprites are loaded only when none are held yet. setLayout(0, 0, 0) starts with
     * zero-length arrays, so the first put grows them.
     */
    public Panel() {
        if (headerSprite == null) {
            introSprite = new SpritePlayer(ImageLoader.load(131079, false), false);
            headerSprite = new SpritePlayer(ImageLoader.load(131080, false), false);
        }
        titleFont = itemFont = selectedFont = GameScreen.sfont;
        setLayout(0, 0, 0);
    }

    /**
     * Both sprites are always set together, so checking one is enough. A later constructor loads
     * them again.
     */
    public static void clearCache() {
        if (headerSprite != null) {
            introSprite.release();
            headerSprite.release();
        }
        introSprite = null;
        headerSprite = null;
    }

    // mode 0 a list chosen from, 1 text that up/down scrolls; align 1 centres items across, 2 down
    public final void setLayout(int mode, int count, int align) {
        this.mode = mode;
        this.align = align;
        this.count = 0;
        ids = new int[count];
        kinds = new int[count];
        results = new int[count];
        values = new int[count];
        texts = new String[count];
        sprites = new SpritePlayer[count];
        images = new Image[count][];
        options = new String[count][];
        fonts = new OutlinedFont[count];
        timings = new int[count][];
        selected = -1;
        scroll = 0;
        layoutWidth = -1;
    }

    /**
     * setLayout resets count, selection and scroll, so these are saved first and restored after it
     * runs. The used slots are then copied into the new arrays. Because put asks for only one more
     * slot, each add beyond capacity reallocates all ten arrays.
     */
    public final void ensureCapacity(int n) {
        if (n > ids.length) {
            int[] oldIds = ids, oldKinds = kinds, oldResults = results, oldValues = values;
            String[] oldTexts = texts;
            SpritePlayer[] oldSprites = sprites;
            Image[][] oldImages = images;
            String[][] oldOptions = options;
            OutlinedFont[] oldFonts = fonts;
            int[][] oldTimings = timings;
            int used = count, oldSelected = selected, oldScroll = scroll;
            setLayout(mode, n, align);
            count = used;
            selected = oldSelected;
            scroll = oldScroll;
            System.arraycopy(oldIds, 0, ids, 0, used);
            System.arraycopy(oldKinds, 0, kinds, 0, used);
            System.arraycopy(oldResults, 0, results, 0, used);
            System.arraycopy(oldValues, 0, values, 0, used);
            System.arraycopy(oldTexts, 0, texts, 0, used);
            System.arraycopy(oldSprites, 0, sprites, 0, used);
            System.arraycopy(oldImages, 0, images, 0, used);
            System.arraycopy(oldOptions, 0, options, 0, used);
            System.arraycopy(oldFonts, 0, fonts, 0, used);
            System.arraycopy(oldTimings, 0, timings, 0, used);
        }
    }

    /**
     * A null argument keeps that font, and the cache is invalidated because the fonts decide line
     * heights.
     */
    public final void setFonts(OutlinedFont title, OutlinedFont item, OutlinedFont selected) {
        if (title != null) titleFont = title;
        if (item != null) itemFont = item;
        if (selected != null) selectedFont = selected;
        layoutWidth = -1;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final int getStyle() {
        return style;
    }

    public final void setAlignment(int align) {
        this.align = align;
    }

    public final void setTitle(String text, SpritePlayer sprite, int align) {
        title = text;
        titleSprite = sprite;
        titleImage = null;
        titleAlign = align;
        choice = null;
    }

    /**
     * setTitle clears titleImage, so it has to run before the image is stored.
     */
    public final void setTitleImage(String text, Image image, int align) {
        setTitle(text, null, align);
        titleImage = image;
    }

    // Puts item id (kind 0 chosen from, 1 text) in place of the one with that id, or after the others
    public final void setItem(int id, int kind, String text, SpritePlayer sprite, int result) {
        put(id, kind, text, sprite, null, null, result);
    }

    public final void addItem(int id, int kind, String text, Image[] images, int result) {
        put(id, kind, text, null, images, null, result);
    }

    public final void addChoice(int id, String text, Image[] images, String[] choices, Image[] choiceImages, int result) {
        put(id, 0, text, null, images, choices, result);
    }

    public final void addSpriteChoice(int id, String text, SpritePlayer sprite, String[] choices, SpritePlayer choiceSprite, int result) {
        put(id, 0, text, sprite, null, choices, result);
    }

    /**
     * An existing id keeps its slot and its value, and only the other fields are replaced. A new
     * id takes the next slot, growing the arrays when they are full. Scroll resets to the top, and
     * the first selectable item becomes the selection while none is selected.
     */
    private void put(int id, int kind, String text, SpritePlayer sprite, Image[] imgs, String[] choices, int result) {
        int i = indexOf(id);
        if (i == -1) {
            if (count == ids.length) {
                ensureCapacity(count + 1);
            }
            i = count++;
        }
        ids[i] = id;
        kinds[i] = kind;
        texts[i] = text;
        sprites[i] = sprite;
        images[i] = imgs;
        options[i] = choices;
        results[i] = result;
        layoutWidth = -1;
        scroll = 0;
        if (selected == -1) {
            setSelected(id);
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    /**
     * In mode 1 nothing is selectable, so up and down scroll the text instead.
     */
    private boolean isSelectable(int i) {
        return mode == 0 && kinds[i] == 0;
    }

    /**
     * The value is also used by label as an index into the item's options, so for a choice item it
     * must lie within 0 and options.length - 1.
     */
    public final void setToggle(int id, int value) {
        int i = indexOf(id);
        if (i != -1) values[i] = value;
        layoutWidth = -1;
    }

    public final int getToggle(int id) {
        int i = indexOf(id);
        return i == -1 ? 0 : values[i];
    }

    public final void setItemFont(int id, OutlinedFont font) {
        int i = indexOf(id);
        if (i != -1 && font != null) {
            fonts[i] = font;
            layoutWidth = -1;
        }
    }

    // Blinks item id: shown for timings[0] ms, hidden for timings[1] ms, and so on
    public final void setTimings(int id, int[] t) {
        int i = indexOf(id);
        if (i != -1) timings[i] = t;
    }

    // pos 0 the left soft key, 1 the right; command -1 for none
    public final void setSoftKey(int command, int pos) {
        // The key is only remembered here. show applies it, mapping pos 0 and 1 to Strings slots 1
        // and 3.
        softKeys[pos] = command;
    }

    public final void show() {
        Strings.clearSoftKeys();
        if (softKeys[0] != -1) Strings.setSoftKey(softKeys[0], 1);
        if (softKeys[1] != -1) Strings.setSoftKey(softKeys[1], 3);
        choice = null;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The tallest of the title text, the sprite and the image, plus the margin and PAD above and
     * below. For example, a 12 px font alone with a margin of 4 gives 4 + 12 + 8 = 24. With no
     * title parts the result is 0.
     */
    public final int getHeaderHeight() {
        int h = 0;
        if (title != null) h = titleFont.getHeight();
        if (titleSprite != null) h = Math.max(h, titleSprite.getOffsetHeight());
        if (titleImage != null) h = Math.max(h, titleImage.getHeight());
        return h == 0 ? 0 : margin() + h + 2 * PAD;
    }

    /**
     * The header sprite's height when it is loaded, otherwise PAD.
     */
    private static int margin() {
        return headerSprite != null ? headerSprite.getOffsetHeight() : PAD;
    }

    // The height the panel needs at width w, at most maxHeight
    public final int layoutHeight(int w, int maxHeight) {
        return Math.min(maxHeight, bodyTop(0) + margin() + layout(w));
    }

    /**
     * The widest of the title and item labels plus 16 px, kept between half of maxWidth and
     * maxWidth. For example, maxWidth 176 and a widest label of 60 give max(88, min(176, 76)) =
     * 88.
     */
    public final int getPreferredWidth(int maxWidth) {
        int w = title != null ? titleFont.measureWidth(title) : 0;
        for (int i = 0; i < count; i++) {
            if (texts[i] != null) w = Math.max(w, fontOf(i).measureWidth(label(i)));
        }
        return Math.max(maxWidth >> 1, Math.min(maxWidth, w + 4 * PAD));
    }

    /**
     * A per-item font wins; otherwise the selected slot uses selectedFont. Because of this, row
     * heights depend on the selection, which is why selection changes reset layoutWidth.
     */
    private OutlinedFont fontOf(int i) {
        if (fonts[i] != null) return fonts[i];
        return i == selected ? selectedFont : itemFont;
    }

    private String label(int i) {
        if (options[i] == null || texts[i] == null) return texts[i];
        return texts[i] + ": " + options[i][values[i]];
    }

    /**
     * Each row's height is the larger of minItemHeight and its wrapped lines times the font height
     * plus the sprite's or first image's height. A 2 px gap follows each row. Results are cached
     * for width w.
     */
    private int layout(int w) {
        if (w == layoutWidth) return contentHeight;
        layoutWidth = w;
        lines = new String[count][];
        itemY = new int[count + 1];
        itemPad = new int[count];
        int h = 0;
        for (int i = 0; i < count; i++) {
            itemY[i] = h;
            int ih = 0;
            if (texts[i] != null) {
                lines[i] = wrapText(label(i), fontOf(i), w - 2 * PAD);
                ih = lines[i].length * fontOf(i).getHeight();
            }
            if (sprites[i] != null) ih += sprites[i].getOffsetHeight();
            else if (images[i] != null && images[i][0] != null) ih += images[i][0].getHeight();
            // Shift binds looser than minus, so this is (max - ih) / 2, which centres the content
            // in a taller row. For example, minItemHeight 20 and ih 12 give a pad of 4 and a row
            // of 22 including the gap.
            itemPad[i] = Math.max(minItemHeight, ih) - ih >> 1;
            h += Math.max(minItemHeight, ih) + 2;
        }
        itemY[count] = h;
        return contentHeight = h;
    }

    /**
     * The body starts below the header, or below just the margin when there is no header, plus
     * PAD.
     */
    private int bodyTop(int py) {
        int hh = getHeaderHeight();
        return py + (hh > 0 ? hh : margin()) + PAD;
    }

    /**
     * The body stops at the panel's bottom margin or at the soft key bar, whichever is higher.
     */
    private int bodyBottom(int py) {
        return Math.min(py + height - margin(), Strings.getScreenHeight() - Strings.getSoftKeyHeight());
    }

    /**
     * An unknown or unselectable id falls back to the first selectable slot, or to -1 when there
     * is none. The view is then scrolled to show the selection.
     */
    public final void setSelected(int id) {
        int i = indexOf(id);
        if (i == -1 || !isSelectable(i)) {
            for (i = 0; i < count && !isSelectable(i); i++) {}
            if (i == count) i = -1;
        }
        selected = i;
        layoutWidth = -1;
        showSelected();
    }

    public final int getSelected() {
        return selected == -1 ? -1 : ids[selected];
    }

    /**
     * Scrolls as little as needed to bring the selected row fully into view. For example, with a
     * view of 100, a row spanning 90 to 112 and scroll 0, scroll becomes 12. Nothing happens
     * before a size is set.
     */
    private void showSelected() {
        if (selected == -1 || width == 0) return;
        layout(width);
        int view = bodyBottom(y) - bodyTop(y);
        if (itemY[selected] < scroll) scroll = itemY[selected];
        if (itemY[selected + 1] > scroll + view) scroll = itemY[selected + 1] - view;
    }

    /**
     * Event 3 carries a command id in keyCode rather than a key. A select-kind command chooses the
     * selected item, and any other command is queued as {0, id}. Only event 0 is handled as a key
     * press.
     */
    public final void handleKey(int keyCode, int event) {
        if (event == 3) {
            if (Strings.getKind(keyCode) == 0 && selected != -1) {
                choose(1);
            } else {
                choice = new int[] { 0, keyCode };
            }
            return;
        }
        if (event != 0) return;
        int key = Strings.mapKey(keyCode);
        // 50 and 56 are the keypad 2 and 8, which mapKey gives for up and down. 53 (fire or 5)
        // chooses, and 52 and 54 (left and right) step an item's options backwards or forwards.
        if (key == 50 || key == 56) {
            move(key == 50 ? -1 : 1);
        } else if (selected != -1 && (key == 53 || options[selected] != null && (key == 52 || key == 54))) {
            choose(key == 52 ? -1 : 1);
        }
    }

    /**
     * With no selection this scrolls by one line, clamped between 0 and the content height minus
     * the view. Otherwise it wraps round the slots, trying at most count - 1 others, and keeps the
     * current selection if none of them is selectable.
     */
    private void move(int dir) {
        if (selected == -1) {
            int view = bodyBottom(y) - bodyTop(y);
            scroll = Math.max(0, Math.min(scroll + dir * itemFont.getHeight(), layout(width) - view));
            return;
        }
        int i = selected;
        for (int n = count; --n > 0; ) {
            i = (i + dir + count) % count;
            if (isSelectable(i)) {
                selected = i;
                layoutWidth = -1;
                break;
            }
        }
        showSelected();
    }

    /**
     * Option indexes wrap. For example, 3 options at value 0 with step -1 give (0 - 1 + 3) % 3 =
     * 2.
     */
    private void choose(int step) {
        String[] o = options[selected];
        if (o != null) {
            values[selected] = (values[selected] + step + o.length) % o.length;
            layoutWidth = -1;
        }
        choice = new int[] { 1, results[selected] };
    }

    public final void advance(int dt) {
        time += dt;
        if (titleSprite != null) titleSprite.advance(dt);
    }

    // {1, result} once an item is chosen, {0, command} once a soft key is, else null
    public final int[] update(int dt) {
        advance(dt);
        int[] c = choice;
        choice = null;
        return c;
    }

    public final void suspend() {
        choice = null;
    }

    /**
     * Even-numbered phases are shown and odd ones hidden. For example, with {300, 200} and a time
     * of 1350, m = 350, which is past the first phase by 50 and inside the second phase (k = 1),
     * so the item is hidden.
     */
    private boolean isShown(int i) {
        int[] t = timings[i];
        if (t == null) return true;
        int total = 0;
        for (int k = 0; k < t.length; k++) total += t[k];
        int m = time % total;
        int k = 0;
        while (m >= t[k]) m -= t[k++];
        return (k & 1) == 0;
    }

    /**
     * Releases the title and item sprites, but not the shared static ones.
     */
    public final void release() {
        if (titleSprite != null) titleSprite.release();
        titleSprite = null;
        for (int i = 0; i < count; i++) {
            if (sprites[i] != null) sprites[i].release();
            sprites[i] = null;
        }
    }

    public final void paint(Graphics g) {
        drawBackdrop(g, x, y, width, height);
        draw(g, x, y);
    }

    /**
     * Style 3 is a single gradient with the intro sprite centred on it. Styles 4 and 5 are a blue
     * gradient with a white frame. Any other style gets a header band as tall as bodyTop(0), a 2
     * px white rule under it and the header sprite centred along the top.
     */
    public final void drawBackdrop(Graphics g, int px, int py, int w, int h) {
        if (style == 3) {
            drawPanel(g, px, py, w, h, 0x112000, 0x556310, 1);
            introSprite.draw(g, px + (w >> 1), py + (h >> 1));
            return;
        }
        if (style == 4 || style == 5) {
            drawPanel(g, px, py, w, h, 0x0C2E67, 0x3D65A9, 1);
            g.setColor(0xFFFFFF);
            g.drawRect(px, py, w - 1, h - 1);
            return;
        }
        int hh = bodyTop(0);
        drawPanel(g, px, py, w, hh, 0xA2B842, 0x6C7D1F, 1);
        // style 1 leaves the body to what is under it
        if (style != 1) drawPanel(g, px, py + hh, w, h - hh, 0x112000, 0x556310, 1);
        g.setColor(0xFFFFFF);
        g.fillRect(px, py + hh, w, 2);
        headerSprite.draw(g, px + (w >> 1), py + headerSprite.getOffsetY());
    }

    public final void draw(Graphics g, int px, int py) {
        int cx = px + (width >> 1);
        int top = py + margin();
        // The header height is reduced by the margin so the title text is centred vertically
        // within the area below the margin.
        int hh = getHeaderHeight();
        if (hh > 0) {
            // Bit 0 of titleAlign selects centred rather than left-aligned title text.
            int left = (titleAlign & 1) != 0 ? cx : px + 2 * PAD;
            hh -= margin();
            if (titleSprite != null) {
                titleSprite.draw(g, cx, top + PAD + titleSprite.getOffsetY());
            } else if (titleImage != null) {
                g.drawImage(titleImage, cx, top + PAD, Graphics.TOP | Graphics.HCENTER);
            }
            if (title != null) {
                titleFont.drawText(g, title, left, top + (hh - titleFont.getHeight() >> 1), Graphics.TOP | ((titleAlign & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
            }
        }
        int bodyTop = bodyTop(py);
        int view = bodyBottom(py) - bodyTop;
        int h = layout(width);
        int iy = bodyTop - scroll;
        if ((align & 2) != 0 && h < view) iy += view - h >> 1;
        // The caller's clip is saved here and restored after the rows, so rows scrolled past the
        // body's edges are cut off without affecting later drawing.
        int cx0 = g.getClipX(), cy0 = g.getClipY(), cw0 = g.getClipWidth(), ch0 = g.getClipHeight();
        g.clipRect(px, bodyTop, width, view);
        for (int i = 0; i < count; i++) {
            int ty = iy + itemY[i];
            // Skips rows lying wholly outside the view and rows in a hidden blink phase.
            if (ty > bodyTop + view || iy + itemY[i + 1] < bodyTop || !isShown(i)) continue;
            if (i == selected) {
                g.setColor(color);
                g.fillRect(px + PAD, ty, width - 2 * PAD, itemY[i + 1] - itemY[i] - 2);
            }
            int tx = (align & 1) != 0 ? cx : px + 2 * PAD;
            ty += itemPad[i];
            // A selected item shows its second image when it has one, otherwise its first.
            Image img = images[i] == null ? null : images[i][i == selected && images[i].length > 1 && images[i][1] != null ? 1 : 0];
            if (sprites[i] != null) {
                // A sprite without text is centred. With text, the sprite is drawn at the left and
                // the text starts at the same top.
                sprites[i].draw(g, texts[i] == null ? cx : px + 2 * PAD + sprites[i].getOffsetX(), ty + sprites[i].getOffsetY());
                if (texts[i] == null) ty += sprites[i].getOffsetHeight();
            } else if (img != null) {
                g.drawImage(img, cx, ty, Graphics.TOP | Graphics.HCENTER);
                ty += img.getHeight();
            }
            if (lines[i] != null) {
                OutlinedFont f = fontOf(i);
                for (int k = 0; k < lines[i].length; k++) {
                    f.drawText(g, lines[i][k], tx, ty, Graphics.TOP | ((align & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
                    ty += f.getHeight();
                }
            }
        }
        g.setClip(cx0, cy0, cw0, ch0);
        // Arrows while there is more above or below
        g.setColor(color);
        if (scroll > 0) {
            g.fillTriangle(cx - 5, bodyTop + 6, cx + 5, bodyTop + 6, cx, bodyTop + 1);
        }
        // The down arrow appears while content remains below the view.
        if (h - scroll > view && view > 0) {
            int by = bodyTop + view;
            g.fillTriangle(cx - 5, by - 6, cx + 5, by - 6, cx, by - 1);
        }
    }

    // A vertical gradient from colour c1 at the top to c2 at the bottom, in bands of step lines
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int c1, int c2, int step) {
        for (int i = 0; i < h; i += step) {
            int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * i / h;
            int gr = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * i / h;
            int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / h;
            g.setColor(r << 16 | gr << 8 | b);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    // Splits text into lines no wider than width, at spaces where it can; "\n" breaks a line
    public static String[] wrapText(String text, OutlinedFont font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            int bs = text.indexOf("\\n", start);
            int end = nl == -1 || bs != -1 && bs < nl ? bs : nl;
            String para = text.substring(start, end == -1 ? text.length() : end);
            int from = 0, space = -1;
            for (int i = 0; i < para.length(); i++) {
                if (para.charAt(i) == ' ') space = i;
                if (i > from && font.measureWidth(para.substring(from, i + 1)) > width) {
                    int cut = space > from ? space : i;
                    out.addElement(para.substring(from, cut));
                    from = cut == space ? cut + 1 : cut;
                    space = -1;
                    i = from - 1;
                }
            }
            out.addElement(para.substring(from));
            if (end == -1) break;
            start = end + (end == bs ? 2 : 1);
        }
        String[] a = new String[out.size()];
        out.copyInto(a);
        return a;
    }
}
