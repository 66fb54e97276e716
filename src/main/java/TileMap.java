/*
 * Builds the current level's tile grid from a numbered byte resource and tracks which actor
 * occupies each cell. load pads the map until it covers the screen, using duplicated rows on top
 * and duplicated edge columns on both sides, with tiles of 48 by 36 pixels. It then fixes the
 * playable column range, sets up the planner, board and object grid, clears the cells and hands
 * the tiles to TileRenderer. setCell keeps placedCount in step and recycles removed actors, while
 * the query methods test cells against actors listed in ObjectGrid.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * Resource id for each level index passed to load.
     */
    private static final int[] resourceIds = {
        0x00010001,
        0x00010002,
        0x00010003,
        0x00010004,
        0x00010005,
        0x00010006,
        0x00010007,
        0x00010008,
        0x00010009,
        0x0001000A,
        0x0001000B,
        0x0001000C,
        0x0001000D,
        0x0001000E,
        0x0001000F,
        0x00010010,
        0x00010011,
        0x00010012,
        0x00010013,
        0x00010014,
        0x00010015,
        0x00010016,
        0x00010017,
        0x00010018,
        0x00010019,
        0x0001001A,
        0x0001001B,
        0x0001001C,
        0x0001001D,
        0x0001001E,
        0x0001001F,
        0x00010020,
        0x00010021,
        0x00010022,
        0x00010023,
        0x00010024,
        0x00010025,
        0x00010026,
        0x00010027,
        0x00010028
    };
    public static int columnCount = 0, rowCount = 0;
    private static int padCols = 0;
    public static int padRows = 0;
    private static byte[] tiles = null;
    /**
     * Occupant of each cell in row-major order: -1 when empty, otherwise an Actor.pool index.
     */
    public static byte[] cells = null;
    public static int currentIndex = 0;
    public static int placedCount = 0;
    /**
     * Inclusive playable column range and its width, set by load.
     */
    public static int firstCol, lastCol, span;

    public static void load(int index) {
        currentIndex = index;
        byte[] src = null, data = null;
        src = Strings.getBytes(resourceIds[index]);
        // The first two bytes give the width and height in tiles as unsigned values, and the tile
        // bytes follow row by row.
        columnCount = src[0] & 0xFF;
        rowCount = src[1] & 0xFF;

        // Rows are added on top until the map height minus 144 pixels reaches the screen height,
        // rounding up. For example, 10 rows on a 320-pixel screen give 360 - 144 = 216, leaving
        // 104, which is 2 full rows plus 1 for the rest, so 3 rows.
        int heightDiff = rowCount * 36 - 144;
        padRows = 0;
        if (heightDiff < GameScreen.screenHeight) {
            int remainder = GameScreen.screenHeight - heightDiff;
            padRows = remainder / 36;
            if (remainder % 36 != 0) {
                padRows++;
            }

            byte[] dst = new byte[src.length + padRows * columnCount];
            // Each padding row is a copy of the map's first row, and the original rows follow
            // below.
            for (int r = 0; r < padRows; r++) {
                System.arraycopy(src, 2, dst, 2 + r * columnCount, columnCount);
            }
            System.arraycopy(src, 2, dst, 2 + padRows * columnCount, columnCount * rowCount);
            rowCount += padRows;
            int newSize = 2 + columnCount * rowCount;
            data = new byte[newSize];
            System.arraycopy(dst, 0, data, 0, newSize);
        } else {
            data = src;
        }

        boolean widened = false;
        int origW = columnCount;
        int mapWidthDiff = columnCount * 48;
        padCols = 0;
        // Columns are added equally on both sides, rounding up: e.g. 4 columns on a 240-pixel
        // screen cover 192 pixels, leaving 48, so padCols is 1 and the width becomes 6.
        if (mapWidthDiff < GameScreen.screenWidth) {
            mapWidthDiff = GameScreen.screenWidth - mapWidthDiff;
            padCols = mapWidthDiff / 48;
            if (mapWidthDiff % 48 != 0) {
                padCols++;
            }
            widened = true;
            columnCount += 2 * padCols;
        }

        int newSize = columnCount * rowCount;
        tiles = new byte[newSize];
        if (widened) {
            int j = 0;
            for (int y = 0; y < rowCount; y++) {
                j = y * columnCount;
                System.arraycopy(data, 2 + y * origW, tiles, j, origW);
                // Working right to left spreads the row outward without overwriting tiles still to
                // be read. With 6 columns, padCols 1 and the row a b c d, the result is a a b c d
                // d, with each edge tile repeated into its padding.
                for (int x = columnCount - 1; x > 0; x--) {
                    if (x >= columnCount - padCols) {
                        tiles[j + x] = tiles[j + origW - 1];
                    } else if (x <= padCols) {
                        tiles[j + x] = tiles[j];
                    } else {
                        int x2 = columnCount - padCols - 1 - x;
                        tiles[j + x] = tiles[j + origW - 1 - x2];
                    }
                }
            }
        } else {
            System.arraycopy(data, 2, tiles, 0, newSize);
        }

        cells = new byte[newSize];
        int margin = 0;
        // Levels 0 to 2 use only the three centre columns, e.g. 9 columns give columns 3 to 5.
        // Later levels leave one column plus the padding on each side, e.g. 6 columns with padCols
        // 1 give columns 2 to 3.
        if (currentIndex < 3) {
            span = 3;
            firstCol = (columnCount - span) / 2;
            lastCol = firstCol + span - 1;
        } else {
            margin = 2 + 2 * padCols;
            span = columnCount - margin;
            firstCol = margin / 2;
            lastCol = firstCol + span - 1;
        }

        // The planner, board and grid are set up before reset, which clears cells and spawns into
        // the grid, and the renderer receives the final padded tiles.
        AttackPlanner.init();
        GameBoard.initLevel();
        ObjectGrid.init();
        reset();
        TileRenderer.setViewport(GameBoard.offsetX, 0, GameScreen.screenWidth - GameBoard.offsetX, GameScreen.screenHeight);
        TileRenderer.load(tiles, columnCount, rowCount);
    }
    
    public static void unload() {
        tiles = null;
        cells = null;
        AttackPlanner.clearCandidates();
        GameBoard.release();
        ObjectGrid.release();
    }

    public static void reset() {
        ObjectGrid.reset();
        for (int j = 0; j < columnCount; j++) {
            for (int i = 0; i < rowCount; i++) {
                cells[i * columnCount + j] = -1;
            }
        }
        TileRenderer.reset();
        placedCount = 0;
        // Spawns a type 38 actor above column 0, turning lane0Y into pixels with a right shift of
        // 15 and lifting it by one tile row.
        Actor.spawn(38, 2, GameBoard.colToX(0), (GameBoard.lane0Y >> 15) - 36);
    }

    /**
     * Sets lifeTimer to 1500 on blocked actors in the column's list that collide with source. It
     * then does the same in group 1's single list, skipping ignored types and type 15. Nothing
     * happens when the column is empty or its head is of type 38.
     */
    public static void alertNearby(Actor source, int col) {
        int x = col % columnCount;
        Actor other = ObjectGrid.cellHeads[0][x];
        if (other != null && other.type != 38) {
            for (; other != null; other = other.nextInCell) {
                if (other.isBlocked(0) && Actor.collides(source, other, 0)) {
                    other.lifeTimer = 1500;
                }
            }

            other = ObjectGrid.cellHeads[1][0];
            while (other != null) {
                if (other.isBlocked(0)) {
                    if (LevelData.isIgnoredType(other.type)) {
                        other = other.nextInCell;
                        continue;
                    }
                    if (other.type != 15 && Actor.collides(source, other, 0)) {
                        other.lifeTimer = 1500;
                    }
                }
                other = other.nextInCell;
            }
        }
    }

    /**
     * Tests a tile's box against blocked actors or type 13 in one group. Group 1 keeps a single
     * list at index 0, and other groups keep one list per column. Type -9999 selects a default 24
     * by 18 box instead of an actor type's offsets and size.
     */
    public static boolean overlapsAt(int group, int pos, int actorType) {
        int col = (pos % columnCount);
        int ax = GameBoard.colPixel(pos) << 15;
        int ay = GameBoard.rowPixel(pos) << 15;
        int aw;
        int ah;
        if (actorType == -9999) {
            aw = 24 << 16;
            ah = 18 << 16;
        } else {
            ax += Actor.xOffsets[0][actorType];
            ay += Actor.yOffsets[0][actorType] + 1;
            aw = Actor.widths[0][actorType];
            ah = Actor.heights[0][actorType];
        }
        int bottom = ay + (18 << 16);
        boolean overlap = false;
        Actor head = (group == 1) ? ObjectGrid.cellHeads[group][0] : ObjectGrid.cellHeads[group][col];

        // The scan stops at the first overlap or at the first actor whose y lies below the box's
        // bottom, so later actors in the list are not tested.
        while (!overlap && head != null && bottom >= head.getYAt(0)) {
            if (head.isBlocked(0) || head.type == 13) {
                overlap = Actor.rectsOverlap(ax, ay, aw, ah,
                        head.getXAt(0), head.getYAt(0), Actor.widths[0][head.type], Actor.heights[0][head.type]);
            }
            head = head.nextInCell;
        }
        return overlap;
    }

    /**
     * A cell is free only if it has no recorded occupant and nothing in either group overlaps it;
     * group 1 is checked only when group 0 is clear.
     */
    public static boolean isFree(int cell) {
        boolean blocked = overlapsAt(0, cell, -9999);
        if (blocked == false) {
            blocked = overlapsAt(1, cell, -9999);
        }

        if (cells[cell] == -1 && !blocked) {
            return true;
        }
        return false;
    }

    public static boolean isOccupied(int cell) {
        // A recorded occupant that is no longer alive counts as unoccupied.
        if (cells[cell] > -1 && Actor.pool[cells[cell]].isAlive()) {
            return true;
        }
        return false;
    }

    public static void draw(Graphics g) {
        TileRenderer.paint(g);
    }

    /**
     * Passing -1 clears the cell and disposes of the previous occupant; any other value records a
     * new occupant and raises placedCount.
     */
    public static void setCell(int occupantIndex, int index) {
        int previousOccupant = cells[index];
        // The cell is cleared before the search below, so the actor being removed is never picked
        // as its own successor.
        cells[index] = (byte) occupantIndex;
        if (occupantIndex == -1) {
            Actor removed = Actor.pool[previousOccupant];
            if (removed == null) {
                return;
            }
            // A dead occupant is not recycled here, but placedCount still drops.
            if (removed.isAlive()) {
                if (removed.attachment != null) {
                    ObjectGrid.removeFromGrid(removed.attachment);
                    Actor.recycle(removed.attachment);
                    removed.attachment = null;
                }
                // A type 7 actor with stats 3 = 4000 and 7 = 20 passes both values to the first
                // other type 7 occupant found in row-major order, which also restarts its timer 3
                // from the new value. If there is no such actor, Actor.bankPaying is cleared.
                if (removed.type == 7 && removed.stats[3] == 4000 && removed.stats[7] == 20) {
                    Actor roundBoss = null;
                    int totalCells = columnCount * rowCount;
                    for (int i = 0; i < totalCells && roundBoss == null; i++) {
                        if (cells[i] != -1) {
                            Actor actorAtCell = Actor.pool[cells[i]];
                            if (actorAtCell.type == 7) {
                                roundBoss = actorAtCell;
                            }
                        }
                    }
                    if (roundBoss != null) {
                        roundBoss.stats[7] = 20;
                        roundBoss.stats[3] = 4000;
                        roundBoss.timers[3] = roundBoss.stats[3];
                    } else {
                        Actor.bankPaying = false;
                    }
                }
                ObjectGrid.removeFromGrid(removed);
                Actor.recycle(removed);
            }
            placedCount--;
            return;
        }
        placedCount++;
    }
}
