import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneController
{
    public static boolean gameFinished = false;
    private GameScreen3 view;
    private byte[] data;
    private short[] entryIds;
    private short[] offsets;
    private byte[] states;
    private int current = -1;
    public static int pendingTarget = -1;
    private Panel node;
    private int[] branchTargets;
    private int[] choiceTargets;
    private Panel[] nodes;
    private short[][] extras;
    private int[][] nodeData;
    private int[][] links;
    private int nodeCount;
    private int stateStart;
    private int extraCount;
    private int endIndex;
    private int linkCount;
    private boolean inAction;
    private boolean flag;
    private short[] stack;
    private int stackTop;
    private int stepCount;
    private int stepIndex;
    private int preCount;
    private int postCount;
    private int progressBase;
    private boolean loaded;
    private short[] pending;
    private byte[] lastOption;
    private boolean[] visited;
    private boolean waiting;
    private long waitStart;
    private static Hashtable imageCache;
    private int mode;
    private int savedHead;
    private int lastIndex;
    private boolean resetRequested;
    private static final int[] EMPTY_INTS = new int[0];

    public SceneController(final int n, final GameScreen3 view) {
        try {
            this.load(n, view);
        }
        catch (IOException ex) {}
    }

    public final void update(final int n) {
        if (this.mode != 0) {
            GameMidlet.requestFrameSkip();
            if (this.mode == 3) {
                if (this.stepIndex < this.stepCount) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Spread the loading work over frames, at most about 50 ms per call
                    do {
                        if (this.loaded) {
                            ImageLoader.loadNext();
                        }
                        else if (this.stepIndex < this.preCount) {
                            final byte b = this.states[SceneController.pendingTarget];
                            this.view.configureState(b, this.stepIndex);
                        }
                        else if (this.stepIndex - this.preCount < this.postCount) {
                            this.view.updateState(SceneController.pendingTarget, this.stepIndex - this.preCount);
                        }
                        else {
                            final short n2 = this.pending[this.stepIndex - this.preCount - this.postCount];
                            try {
                                if (SceneController.imageCache == null) {
                                    SceneController.imageCache = new Hashtable();
                                }
                                final short n3 = this.offsets[n2];
                                int n4 = 0;
                                Image image = null;
                                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data, n3, this.data.length - n3));
                                final int read = dataInputStream.read();
                                final Vector<Integer> vector = new Vector<Integer>();
                                final Image[][] array = new Image[1][];
                                final SpritePlayer[] array2 = new SpritePlayer[1];
                                final int read2 = dataInputStream.read();
                                final int read3 = dataInputStream.read();
                                final Panel node = new Panel();
                                node.entryId = n2;
                                this.view.setupMenuItems(n2, node, 0);
                                this.view.addEntry(node, read2, read, read3);
                                final int read4 = dataInputStream.read();
                                this.view.addValue(node, read4);
                                final int int1 = dataInputStream.readInt();
                                final String textForItem = this.view.getTextForItem(n2, int1, -1);
                                readImages(dataInputStream, 1, array, array2);
                                if (array[0] != null) {
                                    image = array[0][0];
                                }
                                final SpritePlayer spritePlayer = array2[0];
                                final int read5 = dataInputStream.read();
                                if (textForItem != null || spritePlayer != null || image != null) {
                                    if (spritePlayer != null) {
                                        this.view.addLabel(node, textForItem, spritePlayer, read5);
                                    }
                                    else {
                                        this.view.addImageLabel(node, textForItem, image, read5);
                                    }
                                }
                                final byte byte1 = dataInputStream.readByte();
                                final int read6 = dataInputStream.read();
                                if (read6 != 255) {
                                    vector.addElement(new Integer(byte1));
                                    vector.addElement(new Integer(read6));
                                }
                                this.view.addPair(node, byte1, 0);
                                final byte byte2 = dataInputStream.readByte();
                                final int read7 = dataInputStream.read();
                                if (read7 != 255) {
                                    vector.addElement(new Integer(byte2));
                                    vector.addElement(new Integer(read7));
                                }
                                this.view.addPair(node, byte2, 1);
                                for (int i = 0; i < read; ++i) {
                                    final int read8 = dataInputStream.read();
                                    switch (read8) {
                                        case 0: {
                                            final int int2 = dataInputStream.readInt();
                                            String s = this.view.getTextForItem(n2, int2, i);
                                            if (int2 == -2 && i == 8) {
                                                s = "更多游戏";
                                            }
                                            readImages(dataInputStream, 3, array, array2);
                                            final Image[] array3 = array[0];
                                            final SpritePlayer spritePlayer2 = array2[0];
                                            final int optionalIndex = readOptionalIndex(dataInputStream);
                                            this.view.addTextItem(n2, node, i, read8, s, spritePlayer2, array3, optionalIndex);
                                            break;
                                        }
                                        case 1: {
                                            final int int3 = dataInputStream.readInt();
                                            final int n5 = i;
                                            String s2 = this.view.getTextForItem(n2, int3, n5);
                                            readImages(dataInputStream, 4, array, array2);
                                            final Image[] array4 = array[0];
                                            final SpritePlayer spritePlayer3 = array2[0];
                                            final String[] array5 = new String[n4 = dataInputStream.read()];
                                            for (int j = 0; j < n4; ++j) {
                                                array5[j] = this.view.getTextForItem(n2, dataInputStream.readInt(), i);
                                            }
                                            readImages(dataInputStream, n4, array, array2);
                                            final int optionalIndex2 = readOptionalIndex(dataInputStream);
                                            this.view.addTextItems(n2, node, i, s2, spritePlayer3, array4, array5, array2[0], array[0], optionalIndex2);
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
                                            final int int4 = dataInputStream.readInt();
                                            String s3 = this.view.getTextForItem(n2, int4, i);
                                            readImages(dataInputStream, 1, array, array2);
                                            final Image[] array6 = array[0];
                                            final SpritePlayer spritePlayer4 = array2[0];
                                            this.view.addTextItem(n2, node, i, 1, s3, spritePlayer4, array6, -1);
                                            break;
                                        }
                                    }
                                }
                                this.view.setupMenuItems(n2, node, 1);
                                this.view.layoutPanel(node);
                                node.setSelected(0);
                                this.nodes[n2] = node;
                                if (vector.size() > 0) {
                                    final short[] extras = new short[vector.size()];
                                    for (int n7 = 0; n7 < vector.size(); ++n7) {
                                        extras[n7] = (short)(int)vector.elementAt(n7);
                                    }
                                    this.extras[n2] = extras;
                                }
                            }
                            catch (IOException ex) {}
                        }
                        ++this.stepIndex;
                    } while (this.stepIndex < this.stepCount && (int)(System.currentTimeMillis() - currentTimeMillis) < 50);
                    return;
                }
                int pendingCount;
                if (!this.loaded && (pendingCount = ImageLoader.getPendingCount()) > 0) {
                    this.stepIndex = 0;
                    this.stepCount = pendingCount;
                    this.loaded = true;
                    return;
                }
                final SceneController sceneController = this;
                final long currentTimeMillis2 = System.currentTimeMillis();
                if (!sceneController.waiting) {
                    sceneController.waiting = true;
                    sceneController.waitStart = currentTimeMillis2;
                }
                // Keep the finished loading screen up for at least 150 ms
                if ((int)(currentTimeMillis2 - sceneController.waitStart) >= 150) {
                    sceneController.waiting = false;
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
        this.applyResult(this.view.handleKey(this.current, n));
        if (this.node == null) {
            return;
        }
        final int[] choice = this.node.update(n);
        this.lastOption[this.current] = (byte)this.node.getSelected();
        if (choice == null) {
            return;
        }
        if (choice[0] == 1) {
            this.applyResult(choice[1]);
            return;
        }
        if (choice[0] != 0) {
            return;
        }
        int n9 = 0;
        final short[] extras = this.extras[this.current];
        if (extras != null) {
            for (int n12 = 0; n12 < extras.length; ++n12) {
                final int n13 = extras[n12++];
                final int n14 = extras[n12];
                if (n13 == choice[1]) {
                    this.applyResult(n14);
                    n9 = 1;
                }
            }
        }
        if (n9 == 0 && choice[1] != -1 && Strings.getKind(choice[1]) == 2) {
            this.applyResult(-3);
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.isLoading()) {
            this.view.paintProgress(graphics, this.getProgress());
            return;
        }
        this.view.paintState(this.current, graphics);
        if (this.node != null) {
            this.view.renderOverlays(this.current, graphics, this.node);
        }
    }

    public final void onPointer(final int n, final int n2) {
        if (this.mode != 0 && this.mode != 5) {
            return;
        }
        if (this.node != null) {
            this.node.handleKey(n, n2);
        }
        if (this.view != null) {
            this.view.handlePointer(this.current, n, n2);
        }
    }

    private boolean isLoading() {
        return this.mode >= 2 && this.mode <= 4;
    }

    public final void suspend() {
        if (this.isLoading()) {
            return;
        }
        if (this.node != null) {
            this.node.suspend();
        }
        this.view.reset();
    }

    public final void resume() {
        this.view.requestExit();
    }

    private void load(final int n, final GameScreen3 view) throws IOException {
        this.view = view;
        this.data = Strings.getBytes(n);
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
        final int read = dataInputStream.read();
        dataInputStream.read();
        this.entryIds = new short[read];
        for (int i = 0; i < read; ++i) {
            this.entryIds[i] = dataInputStream.readShort();
        }
        this.visited = new boolean[dataInputStream.read()];
        this.nodeCount = dataInputStream.read();
        this.stateStart = this.nodeCount;
        this.endIndex = this.stateStart + (this.extraCount = dataInputStream.read());
        final int read2 = dataInputStream.read();
        final int n2 = this.nodeCount + this.extraCount + read2;
        this.states = new byte[n2];
        for (int j = 0; j < n2; ++j) {
            this.states[j] = dataInputStream.readByte();
        }
        this.offsets = new short[n2];
        for (int k = 0; k < n2; ++k) {
            this.offsets[k] = dataInputStream.readShort();
        }
        SceneController.pendingTarget = dataInputStream.read();
        this.nodes = new Panel[this.nodeCount];
        this.extras = new short[this.nodeCount][];
        this.nodeData = new int[this.extraCount][];
        this.links = new int[read2][];
        this.lastOption = new byte[this.nodeCount];
        for (int l = this.nodeCount; l < this.nodeCount + this.extraCount; ++l) {
            this.loadExtras(l);
        }
        for (int n3 = this.nodeCount + this.extraCount; n3 < this.nodeCount + this.extraCount + read2; ++n3) {
            final short n4 = this.offsets[n3];
            final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(this.data, n4, this.data.length - n4));
            this.links[n3 - this.endIndex] = new int[] { readOptionalIndex(dataInputStream2), readOptionalIndex(dataInputStream2) };
        }
        this.linkCount = read2;
        this.stack = new short[this.nodeCount + read2 + this.extraCount];
        this.stackTop = 0;
        this.flag = false;
    }

    private void advance() {
        int next = this.mode;
        // Step through the modes until loading work is pending (mode 3) or the switch completes (mode 5)
        do {
            switch (next) {
                case 1: {
                    if (this.current != -1) {
                        if (this.resetRequested) {
                            this.resetRequested = false;
                            for (int i = this.nodeCount; --i >= 0; this.releaseNode(i)) {}
                            SceneController.imageCache = null;
                            this.node = null;
                        }
                        final byte b = this.states[SceneController.pendingTarget];
                        final byte b2 = (byte)((this.current != -1) ? this.states[this.current] : -1);
                        if (b2 != -1) {
                            if (b2 != b && !this.view.isAllowedPair(b2, b)) {
                                for (int j = this.visited.length; --j >= 0; ) {
                                    if (this.visited[j] && j != b) {
                                        this.view.releaseState(j);
                                        for (int k = this.states.length; --k >= 0; ) {
                                            if (this.states[k] == j && this.isPlayable(k)) {
                                                this.releaseNode(k);
                                            }
                                        }
                                        this.visited[j] = false;
                                    }
                                }
                            }
                        }
                        else if (this.isPlayable(this.current)) {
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
                    if (this.states[SceneController.pendingTarget] != -1) {
                        this.visited[this.states[SceneController.pendingTarget]] = true;
                    }
                    SceneController.imageCache = null;
                    this.view.toggleMusic(false);
                    final int current = this.current;
                    this.current = SceneController.pendingTarget;
                    SceneController.pendingTarget = -1;
                    for (int n = this.stackTop; --n >= 0; ) {
                        if (this.stack[n] == this.current) {
                            this.stackTop = n;
                            break;
                        }
                    }
                    final int current2 = this.current;
                    if (this.isPlayable(current2)) {
                        (this.node = this.nodes[current2]).setSelected(this.inAction ? 0 : (this.lastOption[this.current] & 0xFF));
                        this.view.setupMenuItems(current2, this.node, 2);
                        this.node.show();
                        this.view.setupMenuItems(current2, this.node, 3);
                        this.flag = this.view.isTouchEnabled(current2);
                    }
                    else if (current2 >= this.stateStart && current2 < this.stateStart + this.extraCount) {
                        this.branchTargets = this.nodeData[current2 - this.stateStart];
                        this.flag = this.view.isTouchEnabled(current2);
                    }
                    else {
                        this.loadChoices(current2);
                    }
                    this.view.onStateChange(current, this.current, this.node);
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
            this.loaded = false;
            Strings.flushCache();
        }
        this.mode = next;
    }

    private void enterState() {
        if (this.current == 24) {
            SceneController.gameFinished = true;
        }
        this.savedHead = this.current;
        while (pendingTarget >= this.stateStart + this.extraCount && pendingTarget < this.stateStart + this.extraCount + this.linkCount) {
            this.current = SceneController.pendingTarget;
            this.loadChoices(SceneController.pendingTarget);
            if (view.isFeatureEnabled(SceneController.pendingTarget)) {
                applyResult(choiceTargets[0]);
            } else {
                applyResult(choiceTargets[1]);
            }
        }
        this.current = this.savedHead;
        this.lastIndex = SceneController.pendingTarget;
        this.preCount = 0;
        final byte b = this.states[SceneController.pendingTarget];
        byte b2 = -1;
        if (!this.resetRequested && this.current != -1) {
            b2 = this.states[this.current];
        }
        if (b != -1 && b != b2) {
            if (!this.view.isAllowedPair(b, b2)) {
                this.preCount = this.view.getItemLimit(b);
            }
            final Vector<Short> vector = new Vector<Short>();
            for (int i = 0; i < this.states.length; ++i) {
                if (this.states[i] == b && this.isPlayable(i) && (this.nodes[i] == null || this.resetRequested) && this.view.isNotNine(i)) {
                    vector.addElement(new Short((short)i));
                }
            }
            this.pending = new short[vector.size()];
            for (int j = 0; j < this.pending.length; ++j) {
                this.pending[j] = (short)vector.elementAt(j);
            }
        }
        else if (this.isPlayable(SceneController.pendingTarget) && this.nodes[SceneController.pendingTarget] == null) {
            this.pending = new short[] { (short)SceneController.pendingTarget };
        }
        else {
            this.pending = new short[0];
        }
        this.postCount = this.view.getMenuHeight(SceneController.pendingTarget);
        this.stepCount = this.preCount + this.postCount + this.pending.length;
        this.progressBase = 75;
        this.advance();
    }

    private boolean isPlayable(final int n) {
        return n < this.nodeCount;
    }

    private void loadChoices(final int n) {
        this.choiceTargets = this.links[n - this.endIndex];
        this.flag = false;
    }

    private static void readImages(final DataInputStream dataInputStream, final int n, final Image[][] array, final SpritePlayer[] array2) throws IOException {
        array[0] = null;
        array2[0] = null;
        final int[] array3 = new int[n];
        final byte[] array4 = new byte[n];
        boolean b = false;
        boolean b2 = false;
        for (int i = 0; i < n; ++i) {
            array3[i] = dataInputStream.readInt();
            array4[i] = dataInputStream.readByte();
            if (array4[i] == 2 || array4[i] == 3) {
                b = true;
            }
            if (array3[i] != -1) {
                b2 = true;
            }
        }
        if (!b2) {
            return;
        }
        if (b) {
            final Sprite[] array5 = new Sprite[n];
            for (int j = 0; j < n; ++j) {
                int n2 = array3[j];
                if (n2 == 131083) {
                    n2 = GameScreen3.getLocaleTextId();
                }
                final Integer key = new Integer(n2);
                Sprite sprite;
                if ((sprite = (Sprite)SceneController.imageCache.get(key)) == null) {
                    sprite = ImageLoader.load(n2, false);
                    SceneController.imageCache.put(key, sprite);
                }
                array5[j] = sprite;
            }
            array2[0] = new SpritePlayer(array5, true);
        }
        else {
            array[0] = new Image[n];
            for (int k = 0; k < n; ++k) {
                final int n3 = array3[k];
                final Integer key2 = new Integer(n3);
                Image image;
                if ((image = (Image)SceneController.imageCache.get(key2)) == null) {
                    if (array4[k] == 0) {
                        image = Strings.loadImage(n3);
                    }
                    else if (array4[k] == 1) {
                        image = ImageLoader.loadImageFile(n3);
                    }
                    if (image != null) {
                        SceneController.imageCache.put(key2, image);
                    }
                }
                array[0][k] = image;
            }
        }
    }

    private void loadExtras(final int n) throws IOException {
        int[] array = SceneController.EMPTY_INTS;
        final short n2 = this.offsets[this.nodeCount + (n - this.stateStart)];
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data, n2, this.data.length - n2));
        final int read = dataInputStream.read();
        if (read > 0) {
            array = new int[read];
            for (int i = 0; i < read; ++i) {
                array[i] = readOptionalIndex(dataInputStream);
            }
        }
        this.nodeData[n - this.stateStart] = array;
    }

    private static int readOptionalIndex(final DataInputStream dataInputStream) throws IOException {
        final int read = dataInputStream.read();
        if (read == 255) {
            return -1;
        }
        return read;
    }

    private void applyResult(final int n) {
        int n2 = -1;
        if (this.stackTop > 0) {
            n2 = this.stack[this.stackTop - 1];
        }
        if (n == -1) {
            return;
        }
        if (n == -2) {
            if (this.branchTargets != null && this.branchTargets.length > 0) {
                this.applyResult(this.branchTargets[0]);
            }
            return;
        }
        if (n == -3) {
            this.inAction = false;
            SceneController.pendingTarget = n2;
            --this.stackTop;
            return;
        }
        if (n < 0) {
            return;
        }
        short n3 = this.entryIds[n];
        if (n3 == 6 && n == 34) {
            n3 = -1;
            System.out.println("退出这个游戏！！！");
            SplashScreen.confirmExit = true;
            SplashScreen.resetColor();
        }
        if (n3 != -1) {
            this.inAction = true;
            SceneController.pendingTarget = n3;
            if (this.isPlayable(this.current)) {
                this.lastOption[this.current] = (byte)this.node.getSelected();
            }
            if (n2 == n3) {
                this.inAction = false;
                --this.stackTop;
            } else if (this.flag) {
                this.stack[this.stackTop++] = (short)this.current;
            }
        }
        if (n == 27 || n == 21) {
            this.resetRequested = true;
            if (SceneController.pendingTarget == -1) {
                SceneController.pendingTarget = this.current;
            }
            if (this.mode != 0) {
                this.mode = 1;
                this.enterState();
            }
        }
        this.view.onStateChanged(n);
    }

    private void releaseNode(final int n) {
        if (this.nodes[n] != null) {
            this.nodes[n].release();
            this.nodes[n] = null;
        }
    }

    public final int getProgress() {
        if (this.mode != 3) {
            return -1;
        }
        if (this.waiting) {
            return 100;
        }
        final int n = 100 - this.progressBase;
        if (this.loaded) {
            return n + this.stepIndex * this.progressBase / this.stepCount;
        }
        return this.stepIndex * n / this.stepCount;
    }
}
