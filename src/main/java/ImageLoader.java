/*
 * Caches art in parallel tables: Sprite objects by id with a use count, images by an index into
 * imageIds and images, and nested SpritePlayers by an index into playerIds and players. Indexes
 * are only ever appended, so one handed out stays valid. Queued images are filled one at a time by
 * loadNext, or on demand by getImage if drawn first. releaseUnused drops sprites whose count is
 * not above zero.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Sprites are kept by id with a count of their players; images are loaded at once for dynamic data,
// else queued for loadNext while a loading screen shows (or when first drawn).
public final class ImageLoader {
    private static Hashtable sprites = new Hashtable();
    private static Hashtable usage = new Hashtable();
    private static Vector imageIds = new Vector();
    private static Vector images = new Vector();
    private static Vector pending = new Vector();
    private static Vector playerIds = new Vector();
    private static Vector players = new Vector();

    public static Sprite load(int id, boolean dynamicData) {
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) sprites.get(key);
        // A new sprite starts with a use count of 0, so releaseUnused drops it until updateUsage
        // raises it; a failed read becomes a RuntimeException naming the id in hex.
        if (sprite == null) {
            try {
                sprite = new Sprite(id, dynamicData);
            } catch (IOException e) {
                throw new RuntimeException("sprite " + Integer.toHexString(id));
            }
            sprites.put(key, sprite);
            usage.put(sprite, new int[1]);
        }
        return sprite;
    }

    public static Sprite[] load(int[] ids, boolean dynamicData) {
        Sprite[] result = new Sprite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = load(ids[i], dynamicData);
        }
        return result;
    }

    public static void updateUsage(Sprite sprite, int delta) {
        int[] count = (int[]) usage.get(sprite);
        // Sprites not created through load have no count and are ignored.
        if (count != null) {
            count[0] += delta;
        }
    }

    public static void releaseUnused() {
        Enumeration keys = sprites.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Sprite sprite = (Sprite) sprites.get(key);
            if (((int[]) usage.get(sprite))[0] <= 0) {
                sprites.remove(key);
                usage.remove(sprite);
            }
        }
    }

    // out[0] the index for getImage, out[1] the flip flags; palette and frames unused: the art has neither
    public static void resolveImage(int id, int palette, int flags, int frames, boolean dynamicData, int[] out) {
        Integer key = new Integer(id);
        int index = imageIds.indexOf(key);
        if (index < 0) {
            index = imageIds.size();
            imageIds.addElement(key);
            images.addElement(null);
            // Dynamic data is read at once; other images wait in pending by index.
            if (dynamicData) {
                getImage(index);
            } else {
                pending.addElement(new Integer(index));
            }
        }
        out[0] = index;
        out[1] = flags;
    }

    public static ImageBuffer getImage(int index) {
        ImageBuffer image = (ImageBuffer) images.elementAt(index);
        // A queued image asked for early is read here, and loadNext later only finds it cached.
        if (image == null) {
            image = new ImageBuffer(Strings.loadImage(((Integer) imageIds.elementAt(index)).intValue()));
            images.setElementAt(image, index);
        }
        return image;
    }

    public static Image loadImageFile(int id) {
        int[] out = new int[2];
        // Loads at once, as dynamic data.
        resolveImage(id, 0, 0, 1, true, out);
        return getImage(out[0]).getImage();
    }

    public static int getPendingCount() {
        return pending.size();
    }

    public static void loadNext() {
        // One image a call, so a loading screen can show progress through getPendingCount.
        if (pending.size() > 0) {
            getImage(((Integer) pending.elementAt(0)).intValue());
            pending.removeElementAt(0);
        }
    }

    // a sprite drawn inside another sprite's frame; the index is for getSprite
    public static int loadSprite(int id, boolean dynamicData) {
        Integer key = new Integer(id);
        int index = playerIds.indexOf(key);
        // One shared SpritePlayer per id, however often it is asked for.
        if (index < 0) {
            index = players.size();
            players.addElement(new SpritePlayer(load(id, dynamicData)));
            playerIds.addElement(key);
        }
        return index;
    }

    public static SpritePlayer getSprite(int index) {
        return (SpritePlayer) players.elementAt(index);
    }

    public static int blendColor(int a, int b, int t, int d) {
        int color = 0;
        // Each of the four bytes blends alone: with a 0, b 0xFF, t 1 and d 2 the low byte becomes
        // 255 / 2 = 127. The unsigned shift keeps the top byte from going negative.
        for (int shift = 0; shift < 32; shift += 8) {
            color |= interpolate(a >>> shift & 255, b >>> shift & 255, t, d) << shift;
        }
        return color;
    }

    public static int interpolate(int a, int b, int t, int d) {
        // Integer division, so results round toward a.
        return a + (b - a) * t / d;
    }
}
