/*
 * Runs a menu-and-screen state machine read from one packed byte resource, where entry ids below
 * nodeCount are menus built lazily as Panel objects, the next screenCount ids are screens with
 * result lists, and the rest are two-way links. applyResult turns a result index into a target id
 * in the static pendingTarget and keeps a back stack. update then calls enterState, which counts
 * loading steps, and advance walks the mode numbers. The walk pauses at mode 3 while update does
 * the load in time slices. It then commits the switch in mode 4 and returns to mode 0, where input
 * and per-frame view updates run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneController
{
    /**
     * Set by enterState when a switch starts while the current entry is 24.
     */
    public static boolean introDone = false;
    private GameScreen3 view;
    private byte[] data;
    /**
     * Maps a result index to a target entry id; applyResult treats -1 as "no navigation".
     */
    private short[] resultTargets;
    /**
     * Start offset in data of each entry's record, indexed by entry id across menus, screens and
     * links.
     */
    private short[] offsets;
    /**
     * Group number per entry id, or -1 for an ungrouped entry; groupLoaded is indexed by these
     * values.
     */
    private byte[] groups;
    private int current = -1;
    /**
     * Entry id to switch to, or -1 when none is queued; update starts a switch whenever this is
     * set in mode 0.
     */
    public static int pendingTarget = -1;
    private Panel node;
    /**
     * Result list of the current screen; a -2 result follows its first element.
     */
    private int[] branchTargets;
    /**
     * The two results of the link being resolved: index 0 when the view's feature check passes,
     * index 1 otherwise.
     */
    private int[] choiceTargets;
    /**
     * Built menu panels indexed by menu id; a null slot means the menu must be built during
     * loading before it can be shown.
     */
    private Panel[] nodes;
    /**
     * Flat command/result pairs per menu, so even indices hold soft-key commands and the following
     * odd index holds the result to apply.
     */
    private short[][] softKeyResults;
    private int[][] screenResults;
    private int[][] linkResults;
    private int nodeCount;
    private int screenStart;
    private int screenCount;
    private int linkStart;
    private int linkCount;
    /**
     * True for forward navigation, which starts a menu on item 0; false restores the item stored
     * in lastOption.
     */
    private boolean goingForward;
    /**
     * Whether the current entry is pushed on the back stack when navigating away; links always
     * clear it.
     */
    private boolean returnable;
    /**
     * Back stack of entry ids, sized to the total entry count; stackTop is the number of live
     * entries.
     */
    private short[] stack;
    private int stackTop;
    /**
     * Steps in the current loading phase: preCount group steps, then postCount node steps, then
     * one per pending menu; reused for image loads once loadingImages is set.
     */
    private int stepCount;
    private int stepIndex;
    private int preCount;
    private int postCount;
    /**
     * Share of the progress bar, out of 100, given to the image phase; the build phase gets the
     * remainder.
     */
    private int progressBase;
    private boolean loadingImages;
    /**
     * Menu ids to build during loading, processed after the group and node steps.
     */
    private short[] pending;
    /**
     * Last selected item per menu, stored as a byte and read back with & 0xFF, so indices 0 to 255
     * survive.
     */
    private byte[] lastOption;
    private boolean[] groupLoaded;
    /**
     * Set on the first frame after all loading work ends; waitStart holds that time for the 150 ms
     * hold.
     */
    private boolean waiting;
    private long waitStart;
    /**
     * Shared cache of Image and Sprite objects keyed by resource id; created before the first menu
     * build and dropped at each commit and reset.
     */
    private static Hashtable imageCache;
    /**
     * 0 runs normally, 1 releases old content, 3 loads in slices, 4 commits the switch and 5
     * returns to 0; isLoading counts 2 to 4.
     */
    private int mode;
    private int savedCurrent;
    private int lastIndex;
    /**
     * Set by results 21 and 27 so the next switch rebuilds every menu and ignores the current
     * group.
     */
    private boolean resetRequested;
    private static final int[] EMPTY_INTS = new int[0];

    /**
     * An IOException during parsing is swallowed, so the fields keep whatever load had set before
     * the read failed.
     */
    public SceneController(final int resourceId, final GameScreen3 view) {
        try {
            this.load(resourceId, view);
        }
        catch (IOException ex) {}
    }

    /**
     * Called each frame with the elapsed time dt. In a loading mode it advances the load, in mode
     * 0 it starts any queued switch, and otherwise it forwards the view's and the menu panel's
     * results to applyResult.
     */
    public final void update(final int dt) {
        if (this.mode != 0) {
            GameMidlet.requestFrameSkip();
            if (this.mode == 3) {
                // Build phase: stepIndex walks one combined index across the three kinds of steps,
                // so their order here must match how enterState summed stepCount.
                if (this.stepIndex < this.stepCount) {
                    final long start = System.currentTimeMillis();
                    // Spread the loading work over frames, at most about 50 ms per call
                    do {
                        if (this.loadingImages) {
                            ImageLoader.loadNext();
                        }
                        else if (this.stepIndex < this.preCount) {
                            this.view.loadGroupStep(this.groups[SceneController.pendingTarget], this.stepIndex);
                        }
                        else if (this.stepIndex - this.preCount < this.postCount) {
                            this.view.loadNodeStep(SceneController.pendingTarget, this.stepIndex - this.preCount);
                        }
                        else {
                            // Steps past the group and node ranges build one menu from its record
                            // at offsets[id].
                            final short id = this.pending[this.stepIndex - this.preCount - this.postCount];
                            try {
                                if (SceneController.imageCache == null) {
                                    SceneController.imageCache = new Hashtable();
                                }
                                final short offset = this.offsets[id];
                                int valueCount = 0;
                                Image titleImage = null;
                                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
                                // Record header order: item count, list mode, alignment, style,
                                // title text id, one title image entry, title alignment, then two
                                // soft keys as a command byte and a result byte each.
                                final int itemCount = dataInputStream.read();
                                final Vector<Integer> softKeyList = new Vector<Integer>();
                                final Image[][] images = new Image[1][];
                                final SpritePlayer[] sprites = new SpritePlayer[1];
                                final int listMode = dataInputStream.read();
                                final int align = dataInputStream.read();
                                final Panel node = new Panel();
                                node.entryId = id;
                                // setupMenuItems is called with phase 0 before items are added and
                                // phase 1 after; phases 2 and 3 run when the menu is shown.
                                this.view.setupMenuItems(id, node, 0);
                                this.view.addEntry(node, listMode, itemCount, align);
                                final int style = dataInputStream.read();
                                this.view.addValue(node, style);
                                final int titleId = dataInputStream.readInt();
                                final String title = this.view.getTextForItem(id, titleId, -1);
                                readImages(dataInputStream, 1, images, sprites);
                                if (images[0] != null) {
                                    titleImage = images[0][0];
                                }
                                final SpritePlayer titleSprite = sprites[0];
                                final int titleAlign = dataInputStream.read();
                                // A sprite title wins over a still image; with no title text,
                                // sprite or image, no label is added.
                                if (title != null || titleSprite != null || titleImage != null) {
                                    if (titleSprite != null) {
                                        this.view.addLabel(node, title, titleSprite, titleAlign);
                                    }
                                    else {
                                        this.view.addImageLabel(node, title, titleImage, titleAlign);
                                    }
                                }
                                final byte leftCommand = dataInputStream.readByte();
                                final int leftResult = dataInputStream.read();
                                // A result byte of 255 means the soft key has no result, so no
                                // pair is stored, but the command is still attached to the panel.
                                if (leftResult != 255) {
                                    softKeyList.addElement(new Integer(leftCommand));
                                    softKeyList.addElement(new Integer(leftResult));
                                }
                                this.view.addPair(node, leftCommand, 0);
                                final byte rightCommand = dataInputStream.readByte();
                                final int rightResult = dataInputStream.read();
                                if (rightResult != 255) {
                                    softKeyList.addElement(new Integer(rightCommand));
                                    softKeyList.addElement(new Integer(rightResult));
                                }
                                this.view.addPair(node, rightCommand, 1);
                                // Item kinds: 0 reads text, three image entries and a result; 1
                                // adds a value list with its own images; 2 and 3 are skipped as
                                // fixed-size blocks; 4 reads text and one image entry and has no
                                // result.
                                for (int i = 0; i < itemCount; ++i) {
                                    final int kind = dataInputStream.read();
                                    switch (kind) {
                                        case 0: {
                                            final int textId = dataInputStream.readInt();
                                            String text = this.view.getTextForItem(id, textId, i);
                                            // Text id -2 at item index 8 is replaced by a fixed
                                            // literal.
                                            if (textId == -2 && i == 8) {
                                                text = "更多游戏";
                                            }
                                            readImages(dataInputStream, 3, images, sprites);
                                            final Image[] itemImages = images[0];
                                            final SpritePlayer itemSprite = sprites[0];
                                            final int result = readOptionalIndex(dataInputStream);
                                            this.view.addTextItem(id, node, i, kind, text, itemSprite, itemImages, result);
                                            break;
                                        }
                                        case 1: {
                                            final int textId = dataInputStream.readInt();
                                            String text = this.view.getTextForItem(id, textId, i);
                                            readImages(dataInputStream, 4, images, sprites);
                                            final Image[] itemImages = images[0];
                                            final SpritePlayer itemSprite = sprites[0];
                                            // valueCount comes from one unsigned byte, so a value
                                            // list holds 0 to 255 strings, each a 4-byte text id.
                                            final String[] values = new String[valueCount = dataInputStream.read()];
                                            for (int j = 0; j < valueCount; ++j) {
                                                values[j] = this.view.getTextForItem(id, dataInputStream.readInt(), i);
                                            }
                                            readImages(dataInputStream, valueCount, images, sprites);
                                            final int result = readOptionalIndex(dataInputStream);
                                            this.view.addTextItems(id, node, i, text, itemSprite, itemImages, values, sprites[0], images[0], result);
                                            break;
                                        }
                                        case 2: {
                                            dataInputStream.skip(27L);
                                            break;
                                        }
                                        case 3: {
                                            dataInputStream.skip(26L);
                                            break;
                                        }
                                        case 4: {
                                            final int textId = dataInputStream.readInt();
                                            String text = this.view.getTextForItem(id, textId, i);
                                            readImages(dataInputStream, 1, images, sprites);
                                            final Image[] itemImages = images[0];
                                            final SpritePlayer itemSprite = sprites[0];
                                            this.view.addTextItem(id, node, i, 1, text, itemSprite, itemImages, -1);
                                            break;
                                        }
                                    }
                                }
                                this.view.setupMenuItems(id, node, 1);
                                this.view.layoutPanel(node);
                                // Built menus start on item 0; the stored selection is applied
                                // only when the menu is shown in advance.
                                node.setSelected(0);
                                this.nodes[id] = node;
                                if (softKeyList.size() > 0) {
                                    final short[] softKeys = new short[softKeyList.size()];
                                    for (int k = 0; k < softKeyList.size(); ++k) {
                                        softKeys[k] = (short)(int)softKeyList.elementAt(k);
                                    }
                                    this.softKeyResults[id] = softKeys;
                                }
                            }
                            catch (IOException ex) {}
                        }
                        ++this.stepIndex;
                    } while (this.stepIndex < this.stepCount && (int)(System.currentTimeMillis() - start) < 50);
                    return;
                }
                int pendingCount;
                // Once build steps end, images queued by ImageLoader get a phase of their own;
                // loadingImages stays true afterwards so this check passes only once per load.
                if (!this.loadingImages && (pendingCount = ImageLoader.getPendingCount()) > 0) {
                    this.stepIndex = 0;
                    this.stepCount = pendingCount;
                    this.loadingImages = true;
                    return;
                }
                final long now = System.currentTimeMillis();
                if (!this.waiting) {
                    this.waiting = true;
                    this.waitStart = now;
                }
                // Keep the finished loading screen up for at least 150 ms
                if ((int)(now - this.waitStart) >= 150) {
                    this.waiting = false;
                    this.advance();
                }
                return;
            }
        }
        else if (SceneController.pendingTarget != -1) {
            GameMidlet.requestFrameSkip();
            this.enterState();
            return;
        }
        // The view's per-frame result is applied before the panel is updated, so it may queue a
        // switch in the same frame.
        this.applyResult(this.view.update(this.current, dt));
        if (this.node == null) {
            return;
        }
        final int[] choice = this.node.update(dt);
        // The selection is saved each frame so going back can restore it even when no choice is
        // made.
        this.lastOption[this.current] = (byte)this.node.getSelected();
        if (choice == null) {
            return;
        }
        // choice[0] == 1 carries an item result; choice[0] == 0 carries a soft-key command to
        // match against the menu's pairs.
        if (choice[0] == 1) {
            this.applyResult(choice[1]);
            return;
        }
        if (choice[0] != 0) {
            return;
        }
        int handled = 0;
        final short[] softKeys = this.softKeyResults[this.current];
        if (softKeys != null) {
            // k is advanced twice per pass to step over each command/result pair; every matching
            // pair is applied, not only the first.
            for (int k = 0; k < softKeys.length; ++k) {
                final int command = softKeys[k++];
                final int result = softKeys[k];
                if (command == choice[1]) {
                    this.applyResult(result);
                    handled = 1;
                }
            }
        }
        // An unmatched command whose Strings kind is 2 is treated as a back request.
        if (handled == 0 && choice[1] != -1 && Strings.getKind(choice[1]) == 2) {
            this.applyResult(-3);
        }
    }

    public final void paint(final Graphics graphics) {
        // While loading, only the progress bar is drawn, so the view never paints a half-built
        // state.
        if (this.isLoading()) {
            this.view.paintProgress(graphics, this.getProgress());
            return;
        }
        this.view.paintState(this.current, graphics);
        if (this.node != null) {
            this.view.renderOverlays(this.current, graphics, this.node);
        }
    }

    public final void onKey(final int keyCode, final int event) {
        // Keys are ignored during loading and in the release and commit modes.
        if (this.mode != 0 && this.mode != 5) {
            return;
        }
        if (this.node != null) {
            this.node.handleKey(keyCode, event);
        }
        if (this.view != null) {
            this.view.handleKey(this.current, keyCode, event);
        }
    }

    private boolean isLoading() {
        return this.mode >= 2 && this.mode <= 4;
    }

    /**
     * Ignored while loading, as the panel may not be built yet.
     */
    public final void suspend() {
        if (this.isLoading()) {
            return;
        }
        if (this.node != null) {
            this.node.suspend();
        }
        this.view.suspend();
    }

    public final void resume() {
        this.view.resume();
    }

    /**
     * Header layout: result count byte, one skipped byte, result targets as shorts, group count,
     * menu, screen and link counts, one group byte and one offset short per entry, then the
     * starting target id.
     */
    private void load(final int resourceId, final GameScreen3 view) throws IOException {
        this.view = view;
        this.data = Strings.getBytes(resourceId);
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
        final int resultCount = dataInputStream.read();
        dataInputStream.read();
        this.resultTargets = new short[resultCount];
        for (int i = 0; i < resultCount; ++i) {
            this.resultTargets[i] = dataInputStream.readShort();
        }
        this.groupLoaded = new boolean[dataInputStream.read()];
        this.nodeCount = dataInputStream.read();
        this.screenStart = this.nodeCount;
        this.linkStart = this.screenStart + (this.screenCount = dataInputStream.read());
        final int linkCount = dataInputStream.read();
        final int total = this.nodeCount + this.screenCount + linkCount;
        this.groups = new byte[total];
        for (int j = 0; j < total; ++j) {
            this.groups[j] = dataInputStream.readByte();
        }
        this.offsets = new short[total];
        for (int k = 0; k < total; ++k) {
            this.offsets[k] = dataInputStream.readShort();
        }
        SceneController.pendingTarget = dataInputStream.read();
        this.nodes = new Panel[this.nodeCount];
        this.softKeyResults = new short[this.nodeCount][];
        this.screenResults = new int[this.screenCount][];
        this.linkResults = new int[linkCount][];
        this.lastOption = new byte[this.nodeCount];
        // Screens and links are small and parsed eagerly here; only menus are built later, during
        // loading.
        for (int l = this.nodeCount; l < this.nodeCount + this.screenCount; ++l) {
            this.loadScreen(l);
        }
        for (int id = this.nodeCount + this.screenCount; id < this.nodeCount + this.screenCount + linkCount; ++id) {
            final short offset = this.offsets[id];
            final DataInputStream record = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
            // Each link record holds two optional result bytes, 255 meaning -1.
            this.linkResults[id - this.linkStart] = new int[] { readOptionalIndex(record), readOptionalIndex(record) };
        }
        this.linkCount = linkCount;
        this.stack = new short[this.nodeCount + linkCount + this.screenCount];
        this.stackTop = 0;
        this.returnable = false;
    }

    /**
     * Runs the modes from the current one upward. From 0 it releases old content, then stops at 3
     * if enterState queued any steps, or else commits at once. From 3, after loading, it commits
     * and finishes.
     */
    private void advance() {
        int next = this.mode;
        // Step through the modes until loading work is pending (mode 3) or the switch completes (mode 5)
        do {
            switch (next) {
                case 1: {
                    // At the first switch current is -1, so there is nothing to release.
                    if (this.current != -1) {
                        if (this.resetRequested) {
                            this.resetRequested = false;
                            for (int i = this.nodeCount; --i >= 0; this.releaseNode(i)) {}
                            SceneController.imageCache = null;
                            this.node = null;
                        }
                        final byte group = this.groups[SceneController.pendingTarget];
                        final byte oldGroup = (byte)((this.current != -1) ? this.groups[this.current] : -1);
                        if (oldGroup != -1) {
                            // When the group changes and the view doesn't allow the old and new
                            // groups together, every loaded group except the new one is dropped
                            // along with its built menus.
                            if (oldGroup != group && !this.view.isAllowedPair(oldGroup, group)) {
                                for (int j = this.groupLoaded.length; --j >= 0; ) {
                                    if (this.groupLoaded[j] && j != group) {
                                        this.view.releaseGroup(j);
                                        for (int k = this.groups.length; --k >= 0; ) {
                                            if (this.groups[k] == j && this.isMenu(k)) {
                                                this.releaseNode(k);
                                            }
                                        }
                                        this.groupLoaded[j] = false;
                                    }
                                }
                            }
                        }
                        else if (this.isMenu(this.current)) {
                            this.releaseNode(this.current);
                        }
                        this.node = null;
                        this.branchTargets = null;
                        this.choiceTargets = null;
                        Strings.flushCache();
                    }
                    break;
                }
                case 4: {
                    if (this.groups[SceneController.pendingTarget] != -1) {
                        this.groupLoaded[this.groups[SceneController.pendingTarget]] = true;
                    }
                    // Built panels hold their own image references, so the cache is needed only
                    // while building.
                    SceneController.imageCache = null;
                    this.view.toggleMusic(false);
                    final int previous = this.current;
                    this.current = SceneController.pendingTarget;
                    SceneController.pendingTarget = -1;
                    // If the new entry is already on the back stack, it and all entries above it
                    // are dropped; for a stack [3, 7, 9] and target 7, stackTop becomes 1, leaving
                    // [3].
                    for (int n = this.stackTop; --n >= 0; ) {
                        if (this.stack[n] == this.current) {
                            this.stackTop = n;
                            break;
                        }
                    }
                    final int target = this.current;
                    if (this.isMenu(target)) {
                        (this.node = this.nodes[target]).setSelected(this.goingForward ? 0 : (this.lastOption[this.current] & 0xFF));
                        this.view.setupMenuItems(target, this.node, 2);
                        this.node.show();
                        this.view.setupMenuItems(target, this.node, 3);
                        this.returnable = this.view.isReturnable(target);
                    }
                    else if (target >= this.screenStart && target < this.screenStart + this.screenCount) {
                        this.branchTargets = this.screenResults[target - this.screenStart];
                        this.returnable = this.view.isReturnable(target);
                    }
                    else {
                        this.loadChoices(target);
                    }
                    this.view.onStateChange(previous, this.current, this.node);
                    break;
                }
                case 5: {
                    this.mode = 0;
                    return;
                }
            }
            ++next;
        } while (!(next == 3 && this.stepCount > 0));
        if (next == 3) {
            this.view.toggleMusic(true);
            this.stepIndex = 0;
            this.loadingImages = false;
            Strings.flushCache();
        }
        this.mode = next;
    }

    /**
     * Prepares a switch to pendingTarget: resolves link chains, counts loading steps, then starts
     * advance.
     */
    private void enterState() {
        if (this.current == 24) {
            SceneController.introDone = true;
        }
        this.savedCurrent = this.current;
        // Links are resolved here without loading: each one picks a result through the view's
        // feature check and applyResult, repeating until pendingTarget names a menu or screen.
        // current is set to the link meanwhile so the panel code in applyResult is skipped.
        while (pendingTarget >= this.screenStart + this.screenCount && pendingTarget < this.screenStart + this.screenCount + this.linkCount) {
            this.current = SceneController.pendingTarget;
            this.loadChoices(SceneController.pendingTarget);
            if (view.isFeatureEnabled(SceneController.pendingTarget)) {
                applyResult(choiceTargets[0]);
            } else {
                applyResult(choiceTargets[1]);
            }
        }
        this.current = this.savedCurrent;
        this.lastIndex = SceneController.pendingTarget;
        this.preCount = 0;
        final byte group = this.groups[SceneController.pendingTarget];
        byte oldGroup = -1;
        // After a reset request, the old group is treated as none, so the new group's menus are
        // all rebuilt.
        if (!this.resetRequested && this.current != -1) {
            oldGroup = this.groups[this.current];
        }
        if (group != -1 && group != oldGroup) {
            // Group loading steps are only queued when the view doesn't allow the two groups
            // together.
            if (!this.view.isAllowedPair(group, oldGroup)) {
                this.preCount = this.view.getGroupLoadSteps(group);
            }
            final Vector<Short> menus = new Vector<Short>();
            for (int i = 0; i < this.groups.length; ++i) {
                // All menus of the new group are built up front, skipping those already built
                // unless a reset was requested, and those for which isNotNine returns false.
                if (this.groups[i] == group && this.isMenu(i) && (this.nodes[i] == null || this.resetRequested) && this.view.isNotNine(i)) {
                    menus.addElement(new Short((short)i));
                }
            }
            this.pending = new short[menus.size()];
            for (int j = 0; j < this.pending.length; ++j) {
                this.pending[j] = menus.elementAt(j);
            }
        }
        else if (this.isMenu(SceneController.pendingTarget) && this.nodes[SceneController.pendingTarget] == null) {
            this.pending = new short[] { (short)SceneController.pendingTarget };
        }
        else {
            this.pending = new short[0];
        }
        this.postCount = this.view.getNodeLoadSteps(SceneController.pendingTarget);
        this.stepCount = this.preCount + this.postCount + this.pending.length;
        // Build steps fill the first 25 percent of the bar and image loading the remaining 75.
        this.progressBase = 75;
        this.advance();
    }

    private boolean isMenu(final int n) {
        return n < this.nodeCount;
    }

    private void loadChoices(final int n) {
        this.choiceTargets = this.linkResults[n - this.linkStart];
        this.returnable = false;
    }

    /**
     * Reads count image entries, each an int id and a type byte, and returns them through the
     * one-element out arrays. If every id is -1, both outputs stay null. If any type is 2 or 3,
     * the whole set becomes sprite frames in one SpritePlayer; otherwise it becomes an Image
     * array. imageCache must already exist.
     */
    private static void readImages(final DataInputStream dataInputStream, final int count, final Image[][] imagesOut, final SpritePlayer[] spriteOut) throws IOException {
        imagesOut[0] = null;
        spriteOut[0] = null;
        final int[] ids = new int[count];
        final byte[] types = new byte[count];
        boolean isSprite = false;
        boolean hasImage = false;
        for (int i = 0; i < count; ++i) {
            ids[i] = dataInputStream.readInt();
            types[i] = dataInputStream.readByte();
            if (types[i] == 2 || types[i] == 3) {
                isSprite = true;
            }
            if (ids[i] != -1) {
                hasImage = true;
            }
        }
        if (!hasImage) {
            return;
        }
        if (isSprite) {
            final Sprite[] frames = new Sprite[count];
            for (int j = 0; j < count; ++j) {
                int id = ids[j];
                // This one id is swapped for the id that GameScreen3.getGameNameId returns.
                if (id == 131083) {
                    id = GameScreen3.getGameNameId();
                }
                final Integer key = new Integer(id);
                Sprite sprite;
                if ((sprite = (Sprite)SceneController.imageCache.get(key)) == null) {
                    sprite = ImageLoader.load(id, false);
                    SceneController.imageCache.put(key, sprite);
                }
                frames[j] = sprite;
            }
            spriteOut[0] = new SpritePlayer(frames, true);
        }
        else {
            imagesOut[0] = new Image[count];
            for (int k = 0; k < count; ++k) {
                final int id = ids[k];
                final Integer key = new Integer(id);
                Image image;
                if ((image = (Image)SceneController.imageCache.get(key)) == null) {
                    // Type 0 images come from Strings and type 1 from ImageLoader; any other type
                    // leaves the slot null.
                    if (types[k] == 0) {
                        image = Strings.loadImage(id);
                    }
                    else if (types[k] == 1) {
                        image = ImageLoader.loadImageFile(id);
                    }
                    // Null images are not cached, so a later build tries again.
                    if (image != null) {
                        SceneController.imageCache.put(key, image);
                    }
                }
                imagesOut[0][k] = image;
            }
        }
    }

    /**
     * Stores a screen's result list, where each byte is a result index and 255 means -1; a count
     * of 0 keeps the shared empty array.
     */
    private void loadScreen(final int n) throws IOException {
        int[] results = SceneController.EMPTY_INTS;
        final short offset = this.offsets[this.nodeCount + (n - this.screenStart)];
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
        final int count = dataInputStream.read();
        if (count > 0) {
            results = new int[count];
            for (int i = 0; i < count; ++i) {
                results[i] = readOptionalIndex(dataInputStream);
            }
        }
        this.screenResults[n - this.screenStart] = results;
    }

    /**
     * Reads one unsigned byte and maps 255 to -1, so indices range from 0 to 254.
     */
    private static int readOptionalIndex(final DataInputStream dataInputStream) throws IOException {
        final int value = dataInputStream.read();
        if (value == 255) {
            return -1;
        }
        return value;
    }

    /**
     * Handles one result: -1 does nothing, -2 follows the screen's first branch, -3 goes back,
     * other negatives are ignored, and 0 or more is looked up in resultTargets. The top of the
     * back stack is read first because several of these cases compare against it or pop it.
     */
    private void applyResult(final int result) {
        int backTarget = -1;
        if (this.stackTop > 0) {
            backTarget = this.stack[this.stackTop - 1];
        }
        if (result == -1) {
            return;
        }
        if (result == -2) {
            if (this.branchTargets != null && this.branchTargets.length > 0) {
                this.applyResult(this.branchTargets[0]);
            }
            return;
        }
        if (result == -3) {
            this.goingForward = false;
            // With an empty stack, backTarget stays -1, so no switch is queued.
            SceneController.pendingTarget = backTarget;
            --this.stackTop;
            return;
        }
        if (result < 0) {
            return;
        }
        short target = this.resultTargets[result];
        // Result 34 mapping to target 6 is turned into an exit confirmation instead of a switch.
        if (target == 6 && result == 34) {
            target = -1;
            System.out.println("退出这个游戏！！！");
            SplashScreen.confirmExit = true;
            SplashScreen.clearLastKey();
        }
        if (target != -1) {
            this.goingForward = true;
            SceneController.pendingTarget = target;
            if (this.isMenu(this.current)) {
                this.lastOption[this.current] = (byte)this.node.getSelected();
            }
            // Going forward to the entry on top of the stack counts as going back: the entry is
            // popped rather than pushed again, and the menu restores its saved item.
            if (backTarget == target) {
                this.goingForward = false;
                --this.stackTop;
            } else if (this.returnable) {
                this.stack[this.stackTop++] = (short)this.current;
            }
        }
        // Results 21 and 27 force a rebuild. With no target queued, the current entry is reloaded,
        // and if a switch is already under way, it is restarted from the release mode.
        if (result == 27 || result == 21) {
            this.resetRequested = true;
            if (SceneController.pendingTarget == -1) {
                SceneController.pendingTarget = this.current;
            }
            if (this.mode != 0) {
                this.mode = 1;
                this.enterState();
            }
        }
        this.view.onStateChanged(result);
    }

    private void releaseNode(final int n) {
        if (this.nodes[n] != null) {
            this.nodes[n].release();
            this.nodes[n] = null;
        }
    }

    /**
     * Returns -1 outside mode 3. With stepCount 10 and stepIndex 4 in the build phase, it returns
     * 4 * 25 / 10 = 10; in the image phase with stepCount 20 and stepIndex 10, it returns 25 + 10
     * * 75 / 20 = 62.
     */
    public final int getProgress() {
        if (this.mode != 3) {
            return -1;
        }
        if (this.waiting) {
            return 100;
        }
        final int buildShare = 100 - this.progressBase;
        if (this.loadingImages) {
            return buildShare + this.stepIndex * this.progressBase / this.stepCount;
        }
        return this.stepIndex * buildShare / this.stepCount;
    }
}
