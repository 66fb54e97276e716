/**
 * Per-level tables hold 40 entries, one per level. groupLimits holds two rows per level, 2L and 2L
 * + 1, with column i for type 8 + i: level 1 has 6 grunts and 2 runners, both waiting for strength
 * 0. In slotTable -1 marks an empty slot.
 */
public final class LevelData {
    // Unit types: 0..7 the player's units (0 gunner, 1 cannon, 2 mine, 3 blaster, 4 rapid gun, 5 mortar,
    // 6 the special unit, 7 the bank), 8..15 enemies (grunt, runner, brute, spitter, flyer, digger, tank,
    // raider), 16..18 bosses, 21 22 23 25 31 shots, 34 the lane blast, 38 the base

    // Slot units: price and recharge time (ms)
    public static final int[] prices = {75, 150, 25, 50, 100, 125, 0, 50};
    /**
     * Indexed by unit type 0..7, as slotTable entries are. The special unit costs nothing and has
     * no recharge.
     */
    public static final int[] rechargeTimes = {6000, 10000, 15000, 4000, 7000, 9000, 0, 8000};

    // Per type: health, power (damage a hit; the mine's blast; the special unit's damage a second),
    // period (ms between hits, the mine's arming time), speed (pixels a second) and the reward for a kill.
    // A bank has neither: the one bank that pays gets its score and payout time in Actor.spawn
    public static final short[] health = {200, 250, 100, 250, 200, 200, 1, 150,
        100, 70, 300, 150, 90, 150, 600, 150, 1500, 2500, 4000};
    /**
     * These per-type tables stop at 18 (speed at 31). spawn gives later types power 0, period 0
     * and health 1, and getReward gives 0.
     */
    public static final short[] power = {15, 80, 400, 40, 12, 60, 1500, 0,
        15, 10, 30, 20, 0, 20, 50, 25, 60, 80, 100};
    public static final short[] period = {600, 2500, 6000, 1200, 400, 2000, 0, 0,
        1000, 800, 1200, 1000, 0, 1000, 1500, 800, 1500, 1500, 1500};
    /**
     * Shots have speeds too: 21 moves 180 pixels a second, 22 moves 120, 23 moves 220, 25 moves
     * 240 and 31 moves 150.
     */
    public static final short[] speed = {0, 0, 0, 0, 0, 0, 150, 0,
        8, 14, 6, 8, 12, 8, 5, 20, 5, 4, 4, 0, 0, 180, 120, 220, 0, 240, 0, 0, 0, 0, 0, 150};
    public static final short[] rewards = {0, 0, 0, 0, 0, 0, 0, 0,
        25, 20, 50, 35, 35, 35, 75, 50, 300, 400, 500};
    // The shot each unit fires (0 none)
    public static final byte[] shotTypes = {23, 31, 0, 21, 25, 22, 0, 0};

    // The units each level offers in the slot bar (at most 6)
    public static final byte[][] slotTable = {
        {3, -1, -1, -1, -1, -1, -1, -1},
        {3, 0, -1, -1, -1, -1, -1, -1},
        {3, 0, 7, -1, -1, -1, -1, -1},
        {3, 0, 7, 2, -1, -1, -1, -1},
        {3, 0, 7, 2, 1, -1, -1, -1},
        {3, 0, 7, 2, 1, 4, -1, -1},
        {3, 0, 2, 4, 1, 5, -1, -1},
        {3, 0, 7, 4, 1, 5, -1, -1},
        {3, 0, 7, 2, 1, 5, -1, -1}
    };
    /**
     * Level 12 maps to row 3, offering the blaster, gunner, bank and mine.
     */
    public static final byte[] levelRows = {
        0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        2, 3, 3, 3, 3, 4, 4, 4, 5, 5,
        5, 5, 5, 5, 5, 6, 6, 6, 6, 6,
        7, 7, 7, 7, 7, 8, 8, 8, 8, 8
    };
    // The unit won at the start of each level (-1 none)
    public static final byte[] unlockedUnits = {
        -1, -1, 0, -1, 6, -1, 7, -1, -1, -1,
        -1, 2, -1, -1, -1, 1, -1, -1, 4, -1,
        -1, -1, -1, -1, -1, 5, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    // The special unit on the left soft key (-1 none)
    public static final byte[] specialTypes = {
        -1, -1, -1, -1, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6
    };
    // The boss launched with the final wave (-1 none)
    private static final byte[] bosses = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, 16,
        -1, -1, -1, -1, 16, -1, -1, -1, -1, 17,
        -1, -1, -1, -1, 17, -1, -1, -1, -1, 18,
        -1, -1, -1, -1, 18, -1, -1, -1, -1, 18
    };
    public static final int[] startScores = {
        150, 150, 200, 200, 200, 200, 200, 200, 200, 200,
        225, 225, 225, 225, 225, 225, 225, 225, 225, 225,
        250, 250, 250, 250, 250, 250, 250, 250, 250, 250,
        275, 275, 275, 275, 275, 275, 275, 275, 275, 275
    };
    public static final int[] bonusScores = {
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100
    };

    // Per level two rows: the enemies of each kind (types 8..15), then the attack strength each kind waits for
    public static final byte[][] groupLimits = {
        {4, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {6, 2, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {7, 3, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {7, 3, 2, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {8, 4, 2, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {8, 4, 2, 0, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {8, 4, 3, 2, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {9, 5, 3, 2, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {9, 5, 4, 3, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 5, 4, 3, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 6, 4, 3, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 6, 4, 4, 4, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {9, 6, 4, 4, 0, 3, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 6, 5, 4, 0, 4, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 7, 5, 0, 4, 4, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 7, 5, 5, 0, 5, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 7, 5, 0, 5, 5, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 6, 6, 5, 0, 0, 3, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {11, 7, 6, 0, 5, 0, 3, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {11, 7, 6, 5, 0, 0, 4, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
        {12, 8, 6, 0, 5, 4, 0, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {12, 8, 6, 5, 0, 0, 4, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {12, 8, 7, 0, 6, 0, 4, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {12, 8, 7, 0, 0, 5, 0, 4}, {0, 0, 0, 0, 0, 0, 8, 0},
        {12, 8, 7, 6, 0, 0, 5, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {13, 9, 7, 0, 6, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 8, 0},
        {13, 9, 8, 6, 0, 6, 0, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {13, 9, 8, 0, 6, 0, 5, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {14, 10, 8, 0, 0, 6, 5, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {14, 10, 8, 7, 0, 0, 6, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {15, 10, 9, 0, 7, 0, 6, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {15, 10, 9, 7, 0, 0, 0, 6}, {0, 0, 0, 0, 0, 0, 8, 0},
        {15, 11, 9, 0, 7, 7, 0, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {16, 11, 10, 0, 0, 7, 7, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {16, 11, 10, 8, 0, 0, 7, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {16, 12, 10, 0, 8, 0, 7, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {17, 12, 11, 8, 0, 8, 0, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {17, 12, 11, 0, 8, 0, 8, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {18, 13, 11, 0, 0, 8, 8, 0}, {0, 0, 0, 0, 0, 0, 8, 0},
        {18, 13, 12, 8, 0, 0, 9, 0}, {0, 0, 0, 0, 0, 0, 8, 0}
    };
    // The enemies launched in one wave: fewest, most (most stays below the final wave's share)
    public static final int[][] thresholds = {
        {1, 1}, {1, 2}, {1, 3}, {1, 3}, {2, 4}, {2, 5}, {2, 5}, {3, 6}, {3, 7}, {3, 7},
        {3, 7}, {4, 8}, {3, 7}, {4, 8}, {4, 8}, {4, 9}, {4, 9}, {4, 8}, {4, 9}, {4, 9},
        {4, 9}, {4, 9}, {5, 10}, {5, 10}, {5, 10}, {5, 11}, {5, 11}, {5, 11}, {5, 11}, {6, 12},
        {6, 12}, {6, 12}, {6, 13}, {6, 13}, {7, 14}, {7, 14}, {7, 15}, {7, 15}, {7, 15}, {8, 16}
    };
    // The share of enemies (percent) left when the final wave comes
    public static final int[] lossPercent = {
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40
    };
    // The next wave comes when the enemies on the board fall to this percent of the last wave
    // (at strength 0 and 100), or after this idle time in ms (at strength 100 and 0)
    public static final int[][] minPercent = {
        {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40},
        {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50}, {25, 50},
        {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55}, {30, 55},
        {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}, {35, 60}
    };
    /**
     * Row L belongs to level L, as in minPercent: level 0 waits 18000 ms at strength 100 and 35000
     * ms at strength 0.
     */
    public static final int[][] idleTimes = {
        {18000, 35000}, {18000, 35000}, {18000, 35000}, {18000, 35000}, {18000, 35000},
        {18000, 35000}, {18000, 35000}, {18000, 35000}, {18000, 35000}, {18000, 35000},
        {16000, 32000}, {16000, 32000}, {16000, 32000}, {16000, 32000}, {16000, 32000},
        {16000, 32000}, {16000, 32000}, {16000, 32000}, {16000, 32000}, {16000, 32000},
        {14000, 28000}, {14000, 28000}, {14000, 28000}, {14000, 28000}, {14000, 28000},
        {14000, 28000}, {14000, 28000}, {14000, 28000}, {14000, 28000}, {14000, 28000},
        {12000, 25000}, {12000, 25000}, {12000, 25000}, {12000, 25000}, {12000, 25000},
        {12000, 25000}, {12000, 25000}, {12000, 25000}, {12000, 25000}, {12000, 25000}
    };
    // The wait (ms) before the first wave, and before each later one at strength 0
    public static final int[] reserveBase = {
        3000, 8000, 8000, 8000, 8000, 8000, 8000, 8000, 8000, 8000,
        7000, 7000, 7000, 7000, 7000, 7000, 7000, 7000, 7000, 7000,
        6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000,
        5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000
    };
    public static final int[] reserveScale = {
        6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000,
        5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000,
        4500, 4500, 4500, 4500, 4500, 4500, 4500, 4500, 4500, 4500,
        4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000
    };
    // From this strength a wave may rush in at random; the chance (percent) it still picks the weakest lanes
    public static final int[] tierPercent = {
        70, 70, 70, 70, 70, 70, 70, 70, 70, 70,
        60, 60, 60, 60, 60, 60, 60, 60, 60, 60,
        50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40
    };
    public static final int[] tierChance = {
        75, 75, 75, 75, 75, 75, 75, 75, 75, 75,
        65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
        55, 55, 55, 55, 55, 55, 55, 55, 55, 55,
        50, 50, 50, 50, 50, 50, 50, 50, 50, 50
    };
    // The lanes a picked wave spreads over: fewest, most + 1 (never more than the level's lanes)
    public static final int[][] laneRange = {
        {1, 3}, {1, 3}, {1, 3}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4},
        {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5}, {2, 5},
        {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6}, {2, 6},
        {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}
    };
    // The first level of each enemy kind
    public static final int[][] phaseStart = {{0}, {1}, {3}, {6}, {5}, {12}, {17}, {23}};

    /**
     * Each enemy type is its own group, and unitWeight counts every enemy as one.
     */
    public static int groupOf(int type) {
        return type;
    }

    public static int unitWeight(int type) {
        return 1;
    }

    /**
     * Bosses come on levels 9, 14, 19, 24, 29, 34 and 39. hasBonusTarget and hasExtra follow the
     * same rule, and extraType is the boss.
     */
    public static boolean hasBoss(int level) {
        return bosses[level] > -1;
    }

    public static int bossType(int level) {
        return bosses[level];
    }

    public static boolean hasBonusTarget(int level) {
        return hasBoss(level);
    }

    public static boolean hasExtra(int level) {
        return hasBoss(level);
    }

    public static int extraType(int level) {
        return bosses[level];
    }

    /**
     * level is not used, so a kill pays the same on every level.
     */
    public static int getReward(int type, int level) {
        return type < rewards.length ? rewards[type] : 0;
    }

    public static int getCost(int slot, int level) {
        return prices[slot];
    }

    // The text floated over a sold unit
    public static String getSellText() {
        return "+15";
    }

    // Bosses walk free of the lanes
    public static boolean isBoss(int type) {
        // True for every type from 16 up, not only 16..18.
        return type >= 16;
    }

    /**
     * False only for the flyer and the tank.
     */
    public static boolean isSpecialSlot(int type) {
        return type != 12 && type != 14;
    }

    /**
     * The player's units 0..5 except the mine.
     */
    public static boolean isHeavy(int type) {
        return type < 6 && type != 2;
    }

    /**
     * Only enemies and bosses (8..18) that are alive and not on show. Shots, blasts, the base and
     * the player's units never are.
     */
    public static boolean isTargetable(Actor actor) {
        return actor.isAlive() && actor.state != 16 && actor.type >= 8 && actor.type < 19;
    }

    public static boolean isSingleColumn(int kind) {
        return kind == 1 || kind >= 5;
    }

    // Flyers pass over the units
    public static boolean isIgnoredType(int type) {
        return type == 12;
    }

    /**
     * Only the largest boss, 88 pixels wide.
     */
    public static boolean spansColumns(int type) {
        return type == 18;
    }

    public static boolean isAttachable(int type) {
        return false;
    }

    public static boolean isPairedAttachment(int type) {
        return false;
    }
}
