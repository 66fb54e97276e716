/**
 * Plans enemy launches for the current level from a per-slot stock loaded out of LevelData. While
 * active and GameScreen2 is in state 4, update either watches the units on board or counts down a
 * timer. When the timer expires it sizes a budget, draws unit kinds by weighted roll in
 * distributeLaunches, orders columns in selectTargets, and spawns squads through launchSquads and
 * launchUnit. A strength value from 0 to 100 grows after each launch, unlocking slots and moving
 * the trigger thresholds. All state is static, so init must run before reset or update.
 */
public final class AttackPlanner {
    /**
     * Mode set in update; it decides how the launch budget is sized and how selectTargets orders
     * columns, and AI_FINAL sizes its budget at the whole remaining stock.
     */
    public static final int AI_NONE       = 0;
    public static final int AI_SELECTIVE  = 1;
    public static final int AI_KAMIKAZE   = 2;
    public static final int AI_AIR        = 3;
    public static final int AI_FINAL      = 4;

    /**
     * Stays AI_NONE after reset until the first trigger in update picks a mode.
     */
    private static int       aiMode;
    /**
     * Wave messages shown so far; update stops announcing after two.
     */
    private static int       waveIndex;
    /**
     * Running sum of launch budgets, compared with minTarget to announce the second wave.
     */
    private static int       progress;
    /**
     * Half the stock between the starting total and retreatLevel, or 0 when reset rules out a
     * numbered wave message.
     */
    private static int       minTarget;
    /**
     * Countdown in the same units as elapsed; a value below zero means no launch is scheduled.
     */
    private static int       timer;
    /**
     * Time since the last launch, compared with highLimit to force a new trigger.
     */
    private static int       idleTicks;
    private static int       pendingLaunches;
    /**
     * On-board count stored when a launch is scheduled, then raised by one for each unit placed,
     * so later drops are measured against a baseline that includes the new squad.
     */
    private static int       lastReading;

    /**
     * Remaining stock per slot; slot s launches unit type s + 8.
     */
    public static int[]      unitCounts;
    /**
     * Stock level below which update switches to AI_FINAL.
     */
    private static int       retreatLevel;
    private static int       initialTotal;
    /**
     * Sum of the stock, lowered by one for each launched unit.
     */
    public static int        totalCount;
    /**
     * Stock in slots unlocked at the current strength, recomputed before each launch.
     */
    private static int       availableCount;
    /**
     * Distinct slots picked by the last draw; launchSquads sizes its arrays from it.
     */
    private static int       groupCount;
    /**
     * The on-board count scaled against lastReading must fall to this value to trigger a launch.
     */
    private static int       lowLimit;
    private static int       highLimit;
    /**
     * Delay before a scheduled launch fires; it shrinks as strength grows.
     */
    private static int       reserveCycle;
    /**
     * Escalation from 0 to 100; a slot unlocks when strength reaches its entry in the odd row of
     * groupLimits.
     */
    private static int       strength;
    /**
     * Unused entries of candidates; launchUnit takes them from the end.
     */
    private static int       selectedCount;
    /**
     * Free cells for type 13 units, sized for every cell of the span in rows 5 to rowCount - 9.
     */
    private static int[]     candidates;
    public static boolean    active;

    /**
     * Allocates the arrays once, then loads the current level through reset.
     */
    public static void init() {
        unitCounts = new int[8];
        int rows = TileMap.rowCount - 8;
        int size = TileMap.span * (rows - 5);
        candidates = new int[size];
        reset();
    }

    /**
     * init must run again before update gathers candidates.
     */
    public static void clearCandidates() {
        candidates = null;
    }

    /**
     * Reloads the stock for TileMap.currentIndex from the even row of groupLimits and clears all
     * planning state; unitCounts must already exist.
     */
    public static void reset() {
        totalCount = 0;
        for (int slot = 0; slot < 8; slot++) {
            unitCounts[slot] = 0;
        }

        for (int slot = 0; slot < 8; slot++) {
            if (LevelData.groupLimits[TileMap.currentIndex << 1][slot] <= 0) {
                continue;
            }

            // A slot whose group maps to another slot adds its limit times the unit weight to that
            // slot; e.g. 3 units of weight 2 add 6 to the other slot.
            int group = slot + 8;
            int other = LevelData.groupOf(group) - 8;
            if (other != slot) {
                int amount = LevelData.groupLimits[TileMap.currentIndex << 1][slot] * LevelData.unitWeight(group);
                unitCounts[other] += amount;
                totalCount        += amount;
            } else {
                unitCounts[slot]  = LevelData.groupLimits[TileMap.currentIndex << 1][slot];
                totalCount        += unitCounts[slot];
            }
        }

        initialTotal = totalCount;
        retreatLevel = totalCount * LevelData.lossPercent[TileMap.currentIndex] / 100;
        lowLimit     = LevelData.minPercent[TileMap.currentIndex][0];
        reserveCycle = LevelData.reserveBase[TileMap.currentIndex];
        highLimit    = LevelData.idleTimes[TileMap.currentIndex][0];
        aiMode       = AI_NONE;
        strength     = 0;
        lastReading  = 0;
        pendingLaunches = 0;
        // With no launch pending, the first update goes to the watching branch, where lastReading
        // 0 triggers at once.
        timer        = -1;
        waveIndex    = 0;
        progress     = 0;
        // For example, a stock of 60 with lossPercent 25 gives retreatLevel 15 and minTarget (60 -
        // 15) >> 1 = 22.
        minTarget    = (initialTotal - retreatLevel) >> 1;

        // A margin under 5, a slotTable entry of -1 or a level index below 2 clears minTarget, so
        // update shows the plain message instead of a numbered one.
        if (minTarget < 5
            || LevelData.slotTable[LevelData.levelRows[TileMap.currentIndex]][0] == -1
            || TileMap.currentIndex < 2) {
            minTarget = 0;
        }

        selectedCount = 0;
        active        = true;
    }

    public static void update(int elapsed) {
        if (!active || GameScreen2.state != 4) return;

        // The launch happens on the call that brings timer to zero or below.
        if (timer >= 0) {
            timer -= elapsed;
            if (timer > 0) return;

            // Slot 5 launches type 13, which spawns on free cells, so those cells are collected
            // and shuffled before the draw; selectedCount also caps slot 5 picks in
            // distributeLaunches.
            if (canLaunch(5)) {
                int span = TileMap.span;
                int rows = TileMap.rowCount - 8;
                // Levels before phaseStart[5][0] scan one row fewer.
                if (TileMap.currentIndex < LevelData.phaseStart[5][0]) {
                    rows--;
                }

                selectedCount = 0;
                for (int row = 5; row < rows; row++) {
                    for (int col = 0; col < span; col++) {
                        int cell = row * TileMap.columnCount + col + TileMap.firstCol;
                        if (TileMap.isFree(cell)) {
                            candidates[selectedCount] = cell;
                            selectedCount++;
                        }
                    }
                }
                HudRenderer.shuffle(candidates, selectedCount);
            }

            // E.g. thresholds 10 and 30 at strength 50 give 10 + 20 * 50 / 100 = 20 in
            // AI_SELECTIVE; AI_KAMIKAZE adds a random part of the range, other modes keep the
            // base.
            int budget;
            if (aiMode == AI_FINAL) {
                budget = totalCount;
            } else {
                budget             = LevelData.thresholds[TileMap.currentIndex][0];
                int range          = LevelData.thresholds[TileMap.currentIndex][1]
                                   - LevelData.thresholds[TileMap.currentIndex][0];
                if (aiMode == AI_SELECTIVE) {
                    budget += range * strength / 100;
                } else if (aiMode == AI_KAMIKAZE) {
                    budget += HudRenderer.nextRandom(range);
                }
            }

            // The budget is clamped to the stock in unlocked slots and to the total stock.
            availableCount = 0;
            int slotRow    = (TileMap.currentIndex << 1) + 1;
            for (int slot = 0; slot < 8; slot++) {
                if (strength >= LevelData.groupLimits[slotRow][slot]) {
                    availableCount += unitCounts[slot];
                }
            }

            if (budget > availableCount) budget = availableCount;
            if (budget > totalCount)     budget = totalCount;
            pendingLaunches = budget;

            // At most two wave messages per level, and AI_FINAL announces only on level 0; the
            // first launch always announces, the second once progress reaches a nonzero minTarget.
            if ((aiMode != AI_FINAL || TileMap.currentIndex == 0) && waveIndex < 2) {
                progress += pendingLaunches;
                if (waveIndex == 0
                    || (minTarget > 0 && progress >= minTarget)) {
                    waveIndex++;
                    String message;
                    if (minTarget == 0) {
                        message = Strings.getText(84);
                    } else {
                        message = Strings.format(Strings.getText(83), new String[]{waveIndex + ""});
                    }
                    GameScreen.showMessageLines(message, 0);
                }
            }

            if (pendingLaunches > 0) {
                launchSquads(selectTargets(), distributeLaunches());
            }

            // Pinning strength at 100 also sets the thresholds below to their end values.
            if (aiMode == AI_FINAL) strength = 100;

            // Strength grows by 8, plus 4 each for a score above 200, more than 10 placed tiles
            // and idleTicks below highLimit; all three give 20 per launch.
            if (strength < 100) {
                int bonus = 8;
                if (GameScreen2.score > 200)    bonus += 4;
                if (TileMap.placedCount > 10)   bonus += 4;
                if (idleTicks < highLimit)      bonus += 4;
                strength += bonus;
                if (strength > 100)             strength = 100;
            }

            // Thresholds move linearly with strength: lowLimit rises toward minPercent[1],
            // highLimit falls from idleTimes[1] to idleTimes[0], reserveCycle falls to 0; e.g.
            // idle times 100 and 300 at strength 50 give highLimit 300 - 100 = 200.
            idleTicks    = 0;
            int minOffset = (LevelData.minPercent[TileMap.currentIndex][1]
                           - LevelData.minPercent[TileMap.currentIndex][0]) * strength / 100;
            lowLimit      = LevelData.minPercent[TileMap.currentIndex][0] + minOffset;
            reserveCycle  = LevelData.reserveScale[TileMap.currentIndex] * (100 - strength) / 100;
            int idleOffset = (LevelData.idleTimes[TileMap.currentIndex][1]
                            - LevelData.idleTimes[TileMap.currentIndex][0]) * strength / 100;
            highLimit     = LevelData.idleTimes[TileMap.currentIndex][1] - idleOffset;
        } else if (aiMode != AI_FINAL) {
            // AI_FINAL never reaches this branch, so once its launch has fired, nothing further is
            // scheduled.
            idleTicks += elapsed;
            // Counts groups 0 and 1, the groups launchUnit spawns into.
            int onBoard = ObjectGrid.countGroup(0)
                        + ObjectGrid.countGroup(1);

            // A launch is scheduled on the first check, when the scaled count falls to lowLimit,
            // or when idleTicks reaches highLimit.
            if (lastReading == 0
                || HudRenderer.scale(onBoard, lastReading, 100) <= lowLimit
                || idleTicks >= highLimit) {
                // Below retreatLevel the final push starts: after a 4500 delay and a message when
                // minTarget is nonzero, otherwise at once.
                if (totalCount < retreatLevel) {
                    aiMode = AI_FINAL;
                    if (minTarget > 0) {
                        timer = 4500;
                        GameScreen.showMessageLines(Strings.getText(57), 4);
                    } else {
                        timer = 0;
                    }
                } else {
                    lastReading = onBoard;
                    // Level 0 always goes final; elsewhere, strength at tierPercent or above
                    // allows AI_KAMIKAZE when a roll beats tierChance.
                    aiMode = (TileMap.currentIndex == 0) ? AI_FINAL :
                             (strength >= LevelData.tierPercent[TileMap.currentIndex]) ?
                                 (HudRenderer.nextRandom(100) > LevelData.tierChance[TileMap.currentIndex] ? AI_KAMIKAZE : AI_SELECTIVE) :
                                 AI_SELECTIVE;
                    timer = reserveCycle;
                }
            }
        }
    }

    /**
     * Returns columns in launch order; launchSquads sends squad k to entry k.
     */
    private static int[] selectTargets() {
        int[] result;
        if (aiMode == AI_SELECTIVE) {
            int n = TileMap.span;
            int[] values = new int[n];
            int[] order = new int[n];
            for (int k = 0; k < n; k++)
                values[k] = 9999;
            // Each column's load is the sum of timers[0] and stats[7] over its live heavy units.
            for (int k = 0; k < n; k++) {
                int col = k + TileMap.firstCol;
                int total = 0;
                int pos;

                // weigh the live heavy units of group 2 (the player's) in this column
                for (Actor actor = ObjectGrid.cellHeads[2][col]; actor != null; actor = actor.nextInCell)
                    if (actor.isAlive() && LevelData.isHeavy(actor.type)) {
                        total += (actor.timers[0] + actor.stats[7]);
                    }

                if (k == 0) {
                    values[k] = total;
                    order[k] = k;
                    continue; 
                }
                // Stops at the first stored load above total, so equal loads keep column order and
                // the arrays stay sorted ascending; loads 5, 0, 5 give order 1, 0, 2.
                for (pos = 0; pos < k && values[pos] <= total; pos++)
                ;
                if (pos != k) {

                    for (int shift = k - 1; shift >= pos; shift--) {
                        values[shift + 1] = values[shift];
                        order[shift + 1] = order[shift];
                    }

                }
                values[pos] = total;
                order[pos] = k;
            }
            // Maps sorted positions back to absolute column numbers.
            int count = n;
            result = new int[n];
            for (int base = 0; base < n; base++) {
                if (base < count) {

                    result[base] = order[base] + TileMap.firstCol;
                }
            }
            int group;
            // Each run of equal loads is shuffled between its first and last index, so weaker
            // columns stay ahead while ties are broken randomly; above, positions 1 and 2 may
            // swap.
            for (int start = 0; start < count; start = group + 1) {

                for (group = start; group < count && values[group] == values[start]; group++)
                ;
                if (group > start)
                    group--;
                result = HudRenderer.shuffleRange(result, start, group);
            }
        } else if (TileMap.currentIndex == 0) {

            // Level 0 uses the span's columns in order, leaving out the last.
            result = new int[TileMap.span - 1];
            for (int i = 0; i < TileMap.span - 1; i++)
                result[i] = i + TileMap.firstCol;

        } else {
            // Other modes take every column in random order.
            int[] pool = new int[TileMap.span];
            for (int i = 0; i < TileMap.span; i++)
                pool[i] = i + TileMap.firstCol;
            result = HudRenderer.shuffle(pool, TileMap.span);
        }
        return result;
    }

    /**
     * Draws pendingLaunches units one at a time and returns how many to take from each slot.
     */
    private static int[] distributeLaunches() {
        int[] picks = new int[8];
        int[] pool = new int[8];
        int slotRow = (TileMap.currentIndex << 1) + 1;
        if (availableCount > 0) {
            for (int slot = 0; slot < 8; slot++)
                if (strength >= LevelData.groupLimits[slotRow][slot])
                    pool[slot] = HudRenderer.scale(unitCounts[slot], availableCount, 100);
        }
        int[] remaining = pool;
        int diggers = 0;
        groupCount = 0;
        int placed = 0;
        int roll;
        boolean ok;
        while (placed < pendingLaunches) {
            roll = 1 + HudRenderer.nextRandom(99);
            int idx = 0;
            int acc = 0;
            // With weights 75 and 25 in slots 0 and 1, a roll of 80 passes slot 0 (acc 75 <= 80)
            // and stops after slot 1, giving kind 1; a roll of 74 gives kind 0.
            while (idx < 8 && acc <= roll) {
                acc += remaining[idx];
                idx++;
            }
            {
                int kind = idx - 1;
                ok = canLaunch(kind);
                // Outside AI_FINAL, slot 5 picks are capped at selectedCount + 1.
                if (ok && aiMode != AI_FINAL)
                    if (kind == 5) {
                        if (diggers <= selectedCount) ++diggers;
                        else ok = false;
                    } else if (kind == 7) ok = true;
                // An accepted pick consumes stock and raises lastReading; groupCount counts each
                // slot picked at least once.
                if (ok) {
                    if (picks[kind] == 0) ++groupCount;
                    ++picks[kind]; ++placed;
                    --totalCount; --unitCounts[kind]; ++lastReading;
                } else {
                    // A refused slot drops out of later draws.
                    remaining[kind] = 0;
                    // a roll past every weight lands on slot 7: stop when nothing else is left to pick
                    if (kind == 7) {
                        for (acc = 0, idx = 0; idx < 8; idx++)
                            acc += remaining[idx];
                        if (acc == 0)
                            break;
                    }
                }
            }
        }
        return picks;
    }

    /**
     * True when the slot has stock and strength meets its unlock value.
     */
    private static boolean canLaunch(int unit) {
        int slotRow = (TileMap.currentIndex << 1) + 1;
        if (unitCounts[unit] > 0
            && strength >= LevelData.groupLimits[slotRow][unit])
            return true;
        return false;
    }

    /**
     * Positions one unit in column lane and spawns it; positions use 15 fractional bits and are
     * shifted back to pixels at the spawn.
     */
    private static void launchUnit(int type, int lane) {
        int group   = 0;
        // Types 12 and 15 and bosses join group 1; all others join group 0.
        if (type == 12 || type == 15 || LevelData.isBoss(type))
            group = 1;

        // The jitter bound is half the space a 48-pixel lane leaves beside the unit, less one; a
        // 20-pixel width gives (48 - 20 >> 1) - 1 = 13.
        int offsetX = (48 - (Actor.widths[1][type] >> 15) >> 1) - 1;
        int jitter  = (type < 11) ? HudRenderer.nextRandom(offsetX) : 0;
        int px      = 0;
        int py      = 0;
        int fixed   = 1;

        // Type 13 takes the last shuffled free cell as its exact spot; with none left it falls
        // back to type 8 at the normal lane position.
        if (type == 13) {
            if (selectedCount > 0) {
                selectedCount--;
                lane = candidates[selectedCount] % TileMap.columnCount;
                int row = candidates[selectedCount] / TileMap.columnCount;
                px = GameBoard.colToX(lane)  << 15;
                py = 0 + (GameBoard.rowToY(row) << 15);
                fixed = 0;
            } else {
                type = 8;
            }
        } else if (type == 15) {
            // Type 15 appears at row 7, at the x of column columnCount, one past the last column
            // index.
            py    = 0 + (GameBoard.rowToY(7) << 15);
            px    = GameBoard.colToX(lane = TileMap.columnCount) << 15;
            fixed = 0;
        }

        // The base height comes from labelY; the unit is lifted onto the head actor of group 0 in
        // the lane when that actor's top reaches the unit's foot, except for type 12.
        if (fixed != 0) {
            px = (GameBoard.colToX(lane) + jitter) << 15;
            py = ((72 + Actor.labelY[type]) << 15) - Actor.yOffsets[0][type];

            Actor occupant;

            occupant = ObjectGrid.cellHeads[0][lane];
            int groundY;
            if (type != 12 && occupant != null
                && (groundY = occupant.getYAt(0)) <= py + Actor.heights[0][type]) {
                py = groundY - Actor.heights[0][type] - Actor.yOffsets[0][type];
            }

            Actor above;
            // The unit is also lifted above the head actor of group 1 in column 0 when their boxes
            // overlap.
            if ((above = ObjectGrid.cellHeads[1][0]) != null) {
                int aboveY = above.worldY;
                if (Actor.rectsOverlap(above.worldX, aboveY
                                       , Actor.widths[0][above.type]
                                       , Actor.heights[0][above.type]
                                       , px, py, Actor.widths[0][type]
                                       , Actor.heights[0][type])) {
                    py = aboveY - Actor.heights[0][type] - Actor.yOffsets[0][type];
                }
            }
        }

        Actor.spawn(type, group, px >> 15, py >> 15);
    }

    /**
     * Each picked slot becomes a squad in its own lane, and AI_SELECTIVE may add lanes by
     * splitting squads.
     */
    private static void launchSquads(int[] lanes, int[] counts) {
        int length = counts.length;
        int laneCount = lanes.length;
        // AI_SELECTIVE draws a lane count from laneRange and raises it to groupCount when lower.
        if (aiMode == AI_SELECTIVE && (laneCount = LevelData.laneRange[TileMap.currentIndex][0]
                                             + HudRenderer.nextRandom(LevelData.laneRange[TileMap.currentIndex][1]
                                                                     - LevelData.laneRange[TileMap.currentIndex][0])) < groupCount) {
            laneCount = groupCount;
        }
        int[] sizes = new int[groupCount];
        int[] slots = new int[groupCount];
        int filled = 0;
        // Compacts the nonzero counts so index i holds the i-th picked slot and its size.
        for (int k = 0; k < length; k++)

            if (counts[k] > 0) {
                slots[filled]    = k;
                sizes[filled]    = counts[k];
                filled++;
            }

        int[] amounts = new int[laneCount];
        int[] squadSlots = new int[laneCount];

        for (int group = 0; group < laneCount; group++) {
            int largest;
            // Each lane past groupCount halves the largest squad so far, so sizes 6 and 2 with
            // three lanes end as 3, 2 and 3; a largest squad of one is not split, and that lane
            // stays empty.
            if (group >= groupCount) {
                largest = 0;
                for (int j = 1; j < group; j++) {
                    if (amounts[j] > amounts[largest]) {
                        largest = j;
                    }
                }
                if (amounts[largest] > 1) {
                    squadSlots[group]  = squadSlots[largest];
                    amounts[group] = amounts[largest] / 2;
                    amounts[largest] -= amounts[group];
                }
            } else {
                amounts[group] = sizes[group];
                squadSlots[group] = slots[group];
            }
        }
        int k;
        // Squad k goes to lanes[k], so lanes needs at least laneCount entries.
        for (k = 0; k < laneCount; k++) {
            int type   = squadSlots[k] + 8;
            for (int m = 0; m < amounts[k]; m++) {
                launchUnit(type, lanes[k]);
            }
        }
        // With fewer lanes than picked slots, the leftover slots reuse lanes from the start of the
        // list.
        if (laneCount < groupCount) {
            int extra = groupCount - laneCount;
            for (k = 0; k < extra; k++) {
                int idx     = laneCount + k;
                int type    = slots[idx] + 8;
                for (int m2 = 0; m2 < sizes[idx]; m2++) {
                    launchUnit(type, lanes[k]);
                }
            }
        }
        // The final push also sends the level's boss to the middle column, one column to the left
        // for boss type 18.
        if (aiMode == AI_FINAL && LevelData.hasBoss(TileMap.currentIndex)) {
            int bossType = LevelData.bossType(TileMap.currentIndex);
            int bossX    = TileMap.firstCol + (TileMap.span >> 1);
            if (bossType == 18) bossX--;
            launchUnit(LevelData.bossType(TileMap.currentIndex), bossX);
        }
    }

    /**
     * Only event 1 has an effect; it restarts GameScreen2's elapsed time.
     */
    public static void onEvent(int eventId) {

        switch (eventId) {
        case 1:
            GameScreen2.elapsedTime = 0;
        }

    }
}
