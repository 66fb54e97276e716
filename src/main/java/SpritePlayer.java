/*
 * Plays animations from one or more Sprite sets. It keeps a fixed-point position with 10
 * fractional bits inside the current frame and moves it forward or backward through advance, and a
 * pass counter decides whether the end wraps or parks. drawAt applies the set's modifier tracks to
 * the renderer's tint, offset, rotation and scale. It then renders the frame either directly or
 * through an off-screen ImageBuffer taken from a static pool shared by all players. Construction
 * raises each sprite's usage count and release lowers it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpritePlayer {
    private Sprite[] sets;
    private Sprite currentSet;
    private int frameIndex;
    private int tickAccum;
    private boolean clamp;
    /**
     * Repeat request: -2 takes looping from the sprite, -1 repeats forever, and a positive value
     * plays that many passes.
     */
    private int loopMode;
    /**
     * Passes remaining: -1 means endless and 0 means finished.
     */
    private int repeatsLeft;
    private boolean reversed;
    private static boolean poolReady = false;
    /**
     * Pool shared by all players: idle buffers wait in freeBuffers, and the buffer being drawn
     * sits in activeBuffers.
     */
    private static Vector activeBuffers, freeBuffers;
    private static int fixedShift = 10;
    public static int fixedOne = 1 << fixedShift;
    /**
     * Speed in the same fixed point, so fixedOne (1024) is normal speed and 512 is half speed.
     */
    private int speedScale = fixedOne;
    /**
     * Wraps completed since the last setFrame; drawAt uses it to keep frame ticks increasing
     * across loops.
     */
    private int cycleCount;

    private SpritePlayer(Sprite[] sprites) {
        setSets(sprites, -2);
    }

    public SpritePlayer(Sprite sprite) {
        this(new Sprite[]{sprite});
    }

    public SpritePlayer(Sprite[] sprites, boolean repeat) {
        setSets(sprites, (repeat ? -1 : 1));
    }

    public SpritePlayer(Sprite sprite, boolean repeat) {
        this(new Sprite[]{sprite}, repeat);
    }

    public SpritePlayer() {
    }

    /**
     * The copy shares this player's sprite array and raises its usage counts again, but starts
     * fresh at frame 0 of set 0 with normal speed.
     */
    public final SpritePlayer duplicate() {
        if (loopMode == -2) {
            return new SpritePlayer(sets);
        } else {
            return new SpritePlayer(sets, (loopMode == -1));
        }
    }

    /**
     * Sets held before are released before the new ones are counted, and playback restarts at set
     * 0 with clamping on.
     */
    private void setSets(Sprite[] value, int mode) {
        if (sets != null) {
            release();
        }
        sets = value;
        int i = value.length;
        while (--i >= 0) {
            ImageLoader.updateUsage(value[i], 1);
        }
        selectSet(0, mode, true);
    }

    public final int getFrameCount() {
        return currentSet.getFrameCount();
    }

    public final int getTotalTicks() {
        return currentSet.getTotalTicks();
    }

    /**
     * Whole ticks since the set's start: the current frame's start plus the integer part of the
     * accumulator.
     */
    public final int getTickPosition() {
        return currentSet.getFrameStart(frameIndex) + (tickAccum >> fixedShift);
    }

    public final Sprite getCurrentSet() {
        return currentSet;
    }

    public final Frame[] getCurrentParts() {
        return currentSet.getFrame(frameIndex).getObjects();
    }

    public final Frame getPart(int i) {
        return currentSet.getFrame(frameIndex).findObject(i);
    }

    /**
     * Repeating players wrap the position, e.g. total 10 and position 23 give target 3 and
     * cycleCount 2, while other players stop at total - 1. Clamping and speed are suspended during
     * the replay so that advance moves exactly target ticks.
     */
    public final void seekTo(int position) {
        int total = currentSet.getTotalTicks();
        boolean repeating = isRepeating();
        int target = repeating ? (position % total) : position >= total ? total - 1 : position;
        setFrame(0);
        boolean saveClamp = clamp;
        int saveScale = speedScale;
        clamp = false;
        speedScale = fixedOne;
        advance(target);
        speedScale = saveScale;
        clamp = saveClamp;
        if (repeating) {
            cycleCount = position / total;
        }
    }

    /**
     * The step is in ticks and becomes fixed point by multiplying by speedScale, e.g. 3 ticks at
     * speed 512 add 1536, which is one and a half ticks.
     */
    public final void advance(int value) {
        int time;
        if (value > 0) {
            value *= speedScale;
            if (value == 0 && speedScale > 0) {
                value = 1;
            }
        }

        // Going forward, each time the whole-tick part reaches the frame's duration, one frame's
        // length is subtracted and the next frame begins. With clamp set, the leftover is dropped
        // so each frame starts at zero.
        if (!reversed) {
            int duration = currentSet.getFrameDuration(frameIndex);
            time = duration << fixedShift;
            tickAccum += value;
            while ((tickAccum >> fixedShift) >= duration) {
                tickAccum -= time;
                if (clamp) {
                    tickAccum = 0;
                }

                int count = currentSet.getFrameCount();
                ++frameIndex;
                // Passing the last frame uses up one pass. When passes run out, the player parks
                // on the final unit of the last frame and isFinished turns true. A count of -1
                // never reaches 0, so it wraps to frame 0 instead.
                if (frameIndex >= count) {
                    if (repeatsLeft > 0) {
                        repeatsLeft--;
                    }
                    if (repeatsLeft == 0) {
                        frameIndex = count - 1;
                        tickAccum = time - 1;
                        break;
                    }
                    frameIndex = 0;
                    cycleCount++;
                }
                duration = currentSet.getFrameDuration(frameIndex);
                time = duration << fixedShift;
            }

        } else {
            // Going backward, a negative accumulator steps to the previous frame and adds that
            // frame's length, while clamp puts it on the frame's last unit. Leaving frame 0 uses
            // up a pass just as the forward end does.
            tickAccum -= value;
            while (tickAccum < 0) {
                --frameIndex;
                if (frameIndex == -1) {
                    if (repeatsLeft > 0) {
                        repeatsLeft--;
                    }
                    if (repeatsLeft == 0) {
                        frameIndex = 0;
                        tickAccum = 0;
                        break;
                    }
                    frameIndex = currentSet.getFrameCount() - 1;
                    cycleCount++;
                }
                time = currentSet.getFrameDuration(frameIndex);
                // An endless duration is added unshifted, since shifting Integer.MAX_VALUE would
                // overflow.
                if (time != Integer.MAX_VALUE) {
                    time <<= fixedShift;
                }
                tickAccum += time;
                if (clamp) {
                    tickAccum = time - 1;
                }
            }
        }

    }

    public final void drawAt(int x, int y) {
        Sprite currSet = this.currentSet;
        MapData currFrame = currSet.getFrame(frameIndex);
        int[][] events = currFrame.getEvents();
        int eCount = events.length;
        if (eCount == 0) {
            return;
        }
        Canvas g = Strings.getRenderer();
        int tint = g.getTint();
        int rotation = g.getRotation();
        int scaleX = g.getScaleX();
        int scaleY = g.getScaleY();
        int tickPos = getTickPosition();

        // Track indices are 0 tint, 1 x offset, 2 y offset, 3 and 4 horizontal and vertical scale,
        // and 5 rotation, all sampled at the current tick position.
        boolean modified = this.currentSet.hasModifiers();
        if (modified) {
            x += currentSet.hasModifiers() ? currentSet.getModifierValue(1, tickPos, isRepeating()) : 0;
            y += currentSet.hasModifiers() ? currentSet.getModifierValue(2, tickPos, isRepeating()) : 0;
            boolean repeating = isRepeating();
            int rotationDelta = currSet.getModifierValue(5, tickPos, repeating);
            // A tint already set on the renderer takes precedence over the track.
            if (tint == Canvas.NO_TINT) {
                tint = currSet.getModifierValue(0, tickPos, repeating);
            }
            int modScaleX = currSet.getModifierValue(3, tickPos, repeating);
            int modScaleY = currSet.getModifierValue(4, tickPos, repeating);
            rotation += rotationDelta;
            // Scales use 1024 as 1.0, e.g. a track value of 512 on a scale of 1024 gives 512,
            // which is half size.
            scaleX = modScaleX * scaleX >> 10;
            scaleY = modScaleY * scaleY >> 10;
        }

        // fully transparent: nothing to draw
        if ((tint & ~0xFFFFFF) == 0) {
            return;
        }
        // Renderer state is saved only after the transparency check, so the early returns above
        // need no restore.
        if (modified) {
            g.save();
            g.setTint(tint);
            g.setRotation(rotation);
            g.setScale(scaleX, scaleY);
        }

        int gx = currSet.getMinX();
        int gy = currSet.getMinY();
        boolean singleImage = false;
        int flip = 0;
        boolean needsBuffer = false;
        ImageBuffer buff = null;

        // Events are scanned only while some transform, tint or pixel scaling is active; a pixel
        // scale above 1 always needs a buffer.
        if (g.getTint() != Canvas.NO_TINT || g.getScaleX() != 1024 || g.getScaleY() != 1024 || g.getRotation() != 0
                || g.getTransform() != 0 || g.getPixelScaleX() > 1 || g.getPixelScaleY() > 1) {
            if (g.getPixelScaleX() > 1 || g.getPixelScaleY() > 1) {
                needsBuffer = true;
            }

            for (int j = 0; j < eCount; j++) {
                int[] evt = events[j];
                switch (evt[0]) {
                    // A frame made of a single image event uses that image itself as the buffer,
                    // drawn at the event's offset with flip bits taken from its flags, so nothing
                    // is rendered off-screen.
                    case 1:
                        if (eCount == 1) {
                            singleImage = true;
                            gx = -evt[1];
                            gy = -evt[2];
                            buff = ImageLoader.getImage(evt[3]);
                            int drawFlags = evt[4];
                            if ((drawFlags & 1) != 0) {
                                flip = 1;
                            }
                            if ((drawFlags & 2) != 0) {
                                flip |= 2;
                            }
                        }
                        break;
                    case 5:
                        // Type 5 needs a buffer only when its fields 4 and 5 differ under a
                        // nonzero rotation; types 1, 7 and 9 always do, and other types are
                        // ignored.
                        if (evt[4] != evt[5] && g.getRotation() != 0) {
                            break;
                        }
                        continue;
                    case 7:
                    case 9:
                        break;
                    default:
                        continue;
                }
                // these events force drawing through an off-screen buffer
                needsBuffer = true;
                // Setting j to eCount ends the scan after the first event that needs a buffer.
                j = eCount;
            }
        }
        if (tint != Canvas.NO_TINT) {
            needsBuffer = true;
        }

        // Adding completed cycles keeps frame ticks growing across loops, e.g. position 3 in cycle
        // 2 of a 10-tick set gives 23.
        int absTick = tickPos + cycleCount * currSet.getTotalTicks();
        if (!needsBuffer) {
            currSet.renderFrame(x, y, absTick);
            if (modified) {
                g.restore();
            }
            return;
        }

        boolean useFrameCache = false;
        if (!singleImage) {
            int buffW = currSet.getMaxX();
            int buffH = currSet.getMaxY();
            boolean cached = false;
            if (!useFrameCache) {
                if (activeBuffers == null) {
                    activeBuffers = new Vector();
                    freeBuffers = new Vector();
                }
                boolean reused = false;
                ImageBuffer candidate = null;
                // The free list is searched from its end for any buffer at least as large as
                // needed, and the clip of each buffer inspected is reset along the way.
                int i = freeBuffers.size();
                while (--i >= 0) {
                    candidate = (ImageBuffer) freeBuffers.elementAt(i);
                    candidate.setClip(0, 0, 0, 0);
                    if (buffW <= candidate.getWidth() && buffH <= candidate.getHeight()) {
                        freeBuffers.removeElementAt(i);
                        reused = true;
                        break;
                    }
                }

                if (!reused) {
                    // New buffers get 20% headroom, e.g. a need of 50 x 40 allocates 60 x 48, so
                    // later, slightly larger frames can reuse them.
                    candidate = new ImageBuffer(buffW * 12 / 10, buffH * 12 / 10);
                }

                // A larger buffer is clipped to the needed size so that rendering and drawing
                // cover only that area.
                if (buffW != candidate.getWidth() || buffH != candidate.getHeight()) {
                    candidate.setClip(0, 0, buffW, buffH);
                }

                activeBuffers.addElement(candidate);
                buff = candidate;
            } else {
                buff = currFrame.getBounds();
                if (!currFrame.hasPortal()) {
                    cached = g.isCached(buff);
                }
            }

            if (!cached) {
                // The frame is rendered into the buffer from a reset state that keeps only the
                // blend mode, and save and restore bring back the caller's target and settings
                // afterwards.
                g.save();
                int blendMode = g.getBlendMode();
                g.resetState();
                g.setBlendMode(blendMode);
                g.prepareTarget(buff, buffW, buffH);
                g.setOrigin(0, 0);
                g.setTarget(buff);
                currSet.renderFrame(gx, gy, absTick);
                g.restore();
            }
        }

        int originX = g.getOriginX();
        int originY = g.getOriginY();
        // The buffer is drawn relative to (x, y) at the negated render offset, and then the
        // caller's origin is put back.
        g.setOrigin(x, y);
        g.drawImage(buff, -gx, -gy, flip, Graphics.TOP | Graphics.LEFT);
        g.setOrigin(originX, originY);

        // Once drawn, the pooled buffer returns to the free list for the next draw.
        if (!useFrameCache && !singleImage) {
            activeBuffers.removeElement(buff);
            freeBuffers.addElement(buff);
        }

        if (modified) {
            g.restore();
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        Strings.getRenderer().setGraphics(graphics);
        drawAt(x, y);
    }

    /**
     * Reversed players start on the last frame and others on the first; the repeat request and
     * clamp setting apply to the new set.
     */
    public final void selectSet(int index, int times, boolean clamp) {
        currentSet = sets[index];
        loopMode = times;
        this.clamp = clamp;
        if (!reversed) {
            setFrame(0);
        } else {
            setFrame(currentSet.getFrameCount() - 1);
        }

    }

    public final int getSetIndex() {
        int i;
        // Identity search: currentSet must be one of sets, otherwise the loop runs past the array.
        for (i = 0; currentSet != sets[i]; i++) ;
        return i;
    }

    public final int getSetCount() {
        return sets.length;
    }

    public final void setFrame(int index) {
        frameIndex = index;
        cycleCount = 0;
        // Mode -2 is resolved here from the sprite: endless if it loops, a single pass otherwise.
        if (loopMode == -2) {
            repeatsLeft = currentSet.isLooping() ? -1 : 1;
        } else {
            repeatsLeft = loopMode;
        }

        if (!reversed) {
            tickAccum = 0;
        } else {
            // Reversed playback starts on the frame's last fixed-point unit.
            tickAccum = (currentSet.getFrameDuration(index) << fixedShift) - 1;
        }

    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final boolean isFinished() {
        return repeatsLeft == 0;
    }

    public final int getOffsetX() {
        return currentSet.getAltMinX();
    }

    public final int getOffsetY() {
        return currentSet.getAltMinY();
    }

    public final int getOffsetWidth() {
        return currentSet.getAltMaxX();
    }

    public final int getOffsetHeight() {
        return currentSet.getAltMaxY();
    }

    /**
     * The argument is a frame index within the current set.
     */
    public final int getPartX(int index) {
        return currentSet.getFrame(index).getOffsetX();
    }

    public final int getPartY(int index) {
        return currentSet.getFrame(index).getOffsetY();
    }

    public final int getCurrentX() {
        return getPartX(frameIndex);
    }

    public final int getCurrentY() {
        return getPartY(frameIndex);
    }

    /**
     * Each sprite's frames are released and its usage count lowered, then unused images are
     * dropped. Clearing sets makes any second call do nothing.
     */
    public final void release() {
        if (sets != null) {
            int i = sets.length;
            while (--i >= 0) {
                sets[i].releaseFrames();
            }
            ImageLoader.releaseUnused();
            sets = null;
        }
    }

    public final void setReversed(boolean value) {
        reversed = value;
    }

    private boolean isRepeating() {
        // Repeating means endless, or more than one pass left, so the current pass is not the
        // last.
        return repeatsLeft == -1 ? true : repeatsLeft > 1;
    }

    public final void setSpeed(int value) {
        speedScale = value;
    }
}
