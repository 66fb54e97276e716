/*
 * Loads one animation from a numbered binary resource and draws it by tick. The constructor reads
 * header flags, the frame count, loop and mirror bytes, bounds, per-frame source indices and tick
 * durations. It then reads optional alternate bounds with six modifier tracks, and finally the
 * data of each frame that is not shared. Shared frames are linked to their source only after the
 * stream is closed. Frame start ticks are precomputed so that renderFrame can map any tick to a
 * frame, and an id of -1 yields a single shared empty frame that never ends.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite {
    private int minX, minY, maxX, maxY;
    private MapData[] frames;
    private int[] frameDurations;
    private int[] frameStarts;
    private int[] frameSources;
    private int totalTicks = Integer.MAX_VALUE;
    private boolean looping, mirrored;
    private Track[] modifiers;
    private int altMinX, altMinY, altMaxX, altMaxY;
    private boolean isDynamicData;
    /**
     * Static arrays used by every id -1 sprite; sharedFrame is created by the first such sprite
     * and reused by later ones.
     */
    private static final int[] emptyIntArray = new int[1];
    private static final int[] maxTicksArray = {Integer.MAX_VALUE};
    private static MapData[] sharedFrame;

    public Sprite(int spriteId, boolean dynamicData) throws IOException {
        if (spriteId == -1) {
            if (sharedFrame == null) {
                sharedFrame = new MapData[1];
                sharedFrame[0] = new MapData(true, this);
            }
            frames = sharedFrame;
            frameDurations = maxTicksArray;
            frameSources = emptyIntArray;
            frameStarts = emptyIntArray;
            return;
        } else {
            // Loads without dynamic data first ask the image loader to drop unused images.
            if (dynamicData == false) {
                ImageLoader.releaseUnused();
            }

            DataInputStream dis = Strings.openStream(spriteId);
            int flags = dis.read();
            // When flag bit 0 is clear, bounds are single bytes (signed minimums, unsigned
            // maximums) instead of shorts. When bit 1 is clear, durations are unsigned bytes
            // instead of unsigned shorts.
            boolean sbyte = (flags & 1) == 0;
            boolean byteTicks = (flags & 2) == 0;

            int frameCount = dis.read();
            frameDurations = new int[frameCount];
            frameStarts = new int[frameCount];
            // Source indices are kept only for multi-frame sprites; reusesFrame tests
            // frames.length first, so single-frame sprites never touch the unallocated array.
            if (frameCount > 1) {
                frameSources = new int[frameCount];
            }
            frames = new MapData[frameCount];

            looping = dis.read() == 1;
            mirrored = dis.read() == 1;

            if (sbyte) {
                minX = dis.readByte();
                minY = dis.readByte();
                maxX = dis.read();
                maxY = dis.read();
            } else {
                minX = dis.readShort();
                minY = dis.readShort();
                maxX = dis.readShort();
                maxY = dis.readShort();
            }

            // One header byte is read and discarded.
            dis.read();
            for (int frame = 0; frame < frameCount; frame++) {
                int index = dis.read();
                if (frameCount > 1) {
                    frameSources[frame] = index;
                }
                // A source byte of 0xFF marks a frame with its own data. Any other value names the
                // frame it shares, so no object is created for it here.
                if (!reusesFrame(frame)) {
                    frames[frame] = new MapData(false, this);
                }
            }

            boolean endless = false;
            int dur = 0, total = 0;
            for (int st = 0; st < frameCount; st++) {
                if (byteTicks) {
                    dur = dis.read();
                } else {
                    dur = dis.readShort() & 0xFFFF;
                }
                // A zero duration means the frame never ends, which leaves totalTicks at
                // Integer.MAX_VALUE.
                if (dur == 0) {
                    dur = Integer.MAX_VALUE;
                    endless = true;
                }
                frameDurations[st] = dur;
                // Starts are running sums, e.g. durations 3, 5, 2 give starts 0, 3, 8 and
                // totalTicks 10.
                frameStarts[st] = total;
                total += dur;
            }
            if (endless == false) {
                totalTicks = frameStarts[frameCount - 1] + frameDurations[frameCount - 1];
            }

            boolean hasModifiers = dis.read() == 1;
            altMinX = minX;
            altMinY = minY;
            altMaxX = maxX;
            altMaxY = maxY;
            if (hasModifiers) {
                if (sbyte) {
                    altMinX = dis.readByte();
                    altMinY = dis.readByte();
                    altMaxX = dis.read();
                    altMaxY = dis.read();
                } else {
                    altMinX = dis.readShort();
                    altMinY = dis.readShort();
                    altMaxX = dis.readShort();
                    altMaxY = dis.readShort();
                }
                modifiers = new Track[6];
                for (int m = 0; m < modifiers.length; m++) {
                    modifiers[m] = new Track(m, totalTicks);
                    modifiers[m].load(dis, sbyte);
                }
            }

            // Frame data follows the modifier tracks in the stream, so frames are loaded after the
            // tracks and in frame order.
            for (int frame = 0; frame < frameCount; frame++) {
                if (!reusesFrame(frame)) {
                    frames[frame].load(dis, sbyte, dynamicData);
                }
            }
            dis.close();

            // Sharing is resolved last, once every source frame exists.
            if (frameCount > 1) {
                for (int frame = 0; frame < frameCount; frame++) {
                    int target = frameSources[frame];
                    if (reusesFrame(frame)) {
                        frames[frame] = frames[target];
                    }
                }
            }
        }
    }

    public final int getMinX() {
        return minX;
    }

    public final int getMinY() {
        return minY;
    }

    public final int getMaxX() {
        return maxX;
    }

    public final int getMaxY() {
        return maxY;
    }

    public final int getAltMinX() {
        return altMinX;
    }

    public final int getAltMinY() {
        return altMinY;
    }

    public final int getAltMaxX() {
        return altMaxX;
    }

    public final int getAltMaxY() {
        return altMaxY;
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getTotalTicks() {
        return totalTicks;
    }

    public final int getFrameStart(int i) {
        return frameStarts[i];
    }

    public final int getFrameDuration(int i) {
        return frameDurations[i];
    }

    public final void renderFrame(int x, int y, int tick) {
        int wrapped = tick;
        // Ticks past the end wrap, e.g. tick 13 with totalTicks 10 becomes 3. The backward search
        // then picks the last frame starting at or before 3, which is frame 1 with starts 0, 3, 8,
        // giving a frame-relative tick of 0.
        if (wrapped >= totalTicks) {
            wrapped %= totalTicks;
        }
        int frame = frameDurations.length;
        while (--frame >= 0) {
            if (wrapped >= frameStarts[frame]) {
                break;
            }
        }
        // when mirrored, the frame receives the raw tick instead of a frame-relative one
        int finalTick = mirrored ? tick : wrapped - frameStarts[frame];
        frames[frame].draw(x, y, finalTick);
    }

    public final MapData getFrame(int i) {
        return frames[i];
    }

    public final boolean reusesFrame(int frame) {
        if (frames.length > 1 && frameSources[frame] != 0xFF) {
            return true;
        }
        return false;
    }

    public final int getModifierValue(int i, int tick, boolean loopBack) {
        return modifiers[i].sample(tick, loopBack);
    }

    /**
     * True when any of the six tracks holds at least one key; a sprite without modifier data
     * always returns false.
     */
    public final boolean hasModifiers() {
        if (modifiers != null) {
            int i = 6;
            while (--i >= 0) {
                if (modifiers[i].size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears every frame's bounds and lowers this sprite's usage count by one, matching the
     * per-sprite increment SpritePlayer makes when it takes a sprite.
     */
    public final void releaseFrames() {
        int i = frames.length;
        while (--i >= 0) {
            frames[i].clearBounds();
        }
        ImageLoader.updateUsage(this, -1);
    }
}
