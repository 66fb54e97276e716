public final class AttackPlanner {
    public static final int AI_NONE       = 0;
    public static final int AI_SELECTIVE  = 1;
    public static final int AI_KAMIKAZE   = 2;
    public static final int AI_AIR        = 3;
    public static final int AI_FINAL      = 4;

    private static int       aiMode;
    private static int       waveIndex;
    private static int       progress;
    private static int       minTarget;
    private static int       timer;
    private static int       idleTicks;
    private static int       pendingLaunches;
    private static int       lastReading;

    public static int[]      unitCounts;
    private static int       retreatLevel;
    private static int       initialTotal;
    public static int        totalCount;
    private static int       availableCount;
    private static int       groupCount;
    private static int       lowLimit;
    private static int       highLimit;
    private static int       reserveCycle;
    private static int       strength;
    private static int       selectedCount;
    private static int[]     candidates;
    public static boolean    active;

    public static void init() {
        unitCounts = new int[8];
        int rows = TileMap.rowCount - 8;
        int size = TileMap.span * (rows - 5);
        candidates = new int[size];
        reset();
    }

    public static void clearCandidates() {
        candidates = null;
    }

    public static void reset() {
        totalCount = 0;
        for (int slot = 0; slot < 8; slot++) {
            unitCounts[slot] = 0;
        }

        for (int slot = 0; slot < 8; slot++) {
            if (LevelData.groupLimits[TileMap.currentIndex << 1][slot] <= 0) {
                continue;
            }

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
        highLimit    = LevelData.maxPercent[TileMap.currentIndex][0];
        aiMode       = AI_NONE;
        strength     = 0;
        lastReading  = 0;
        pendingLaunches = 0;
        timer        = -1;
        waveIndex    = 0;
        progress     = 0;
        minTarget    = (initialTotal - retreatLevel) >> 1;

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

        if (timer >= 0) {
            timer -= elapsed;
            if (timer > 0) return;

            if (canLaunch(5)) {
                int span = TileMap.span;
                int rows = TileMap.rowCount - 8;
                if (TileMap.currentIndex < LevelData.phaseStart[5][0]) {
                    rows--;
                }

                selectedCount = 0;
                for (int row = 5; row < rows; row++) {
                    for (int col = 0; col < span; col++) {
                        int cell = row * TileMap.frameWidth + col + TileMap.halfSpanX;
                        if (TileMap.isFree(cell)) {
                            candidates[selectedCount] = cell;
                            selectedCount++;
                        }
                    }
                }
                HudRenderer.shuffle(candidates, selectedCount);
            }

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

            if (aiMode == AI_FINAL) strength = 100;

            if (strength < 100) {
                int bonus = 8;
                if (GameScreen2.score > 200)    bonus += 4;
                if (TileMap.placedCount > 10)   bonus += 4;
                if (idleTicks < highLimit)      bonus += 4;
                strength += bonus;
                if (strength > 100)             strength = 100;
            }

            idleTicks    = 0;
            int range;
            int minOffset = (range = LevelData.minPercent[TileMap.currentIndex][1]
                                   - LevelData.minPercent[TileMap.currentIndex][0]) * strength / 100;
            lowLimit      = LevelData.minPercent[TileMap.currentIndex][0] + minOffset;
            reserveCycle  = LevelData.reserveScale[TileMap.currentIndex] * (100 - strength) / 100;
            int qOffset   = (range = LevelData.maxPercent[TileMap.currentIndex][1]
                                   - LevelData.maxPercent[TileMap.currentIndex][0]) * strength / 100;
            highLimit     = LevelData.maxPercent[TileMap.currentIndex][1] - qOffset;
        } else if (aiMode != AI_FINAL) {
            idleTicks += elapsed;
            int budget = ObjectGrid.countGroup(0)
                       + ObjectGrid.countGroup(1);

            if (lastReading == 0
                || HudRenderer.scale(budget, lastReading, 100) <= lowLimit
                || idleTicks >= highLimit) {
                if (totalCount < retreatLevel) {
                    aiMode = AI_FINAL;
                    if (minTarget > 0) {
                        timer = 4500;
                        GameScreen.showMessageLines(Strings.getText(57), 4);
                    } else {
                        timer = 0;
                    }
                } else {
                    lastReading = budget;
                    int roll;
                    aiMode = (TileMap.currentIndex == 0) ? AI_FINAL :
                             (strength >= LevelData.tierPercent[TileMap.currentIndex]) ?
                                 ((roll = HudRenderer.nextRandom(100)) > LevelData.tierChance[TileMap.currentIndex] ? AI_KAMIKAZE : AI_SELECTIVE) :
                                 AI_SELECTIVE;
                    timer = reserveCycle;
                }
            }
        }
    }

    private static int[] selectTargets() {
        int[] result;
        if (aiMode == AI_SELECTIVE) {
            int n = TileMap.span;
            int[] values = new int[n];
            int[] order = new int[n];
            for (int k = 0; k < n; k++)
                values[k] = 9999;
            for (int k = 0; k < n; k++) {
                int col = k + TileMap.halfSpanX;
                int total = 0;
                int pos;

                // weigh the live heavy units in row 2 of this column
                for (Actor actor = ObjectGrid._RoomGame_List[2][col]; actor != null; actor = actor.dirty)
                    if (actor.isAlive() && LevelData.isHeavy(actor.type)) {
                        total += (actor.timers[0] + actor.stats[7]);
                    }

                if (k == 0) {
                    values[k] = total;
                    order[k] = k;
                    continue; 
                }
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
            int count = n;
            result = new int[n];
            for (int base = 0; base < n; base++) {
                if (base < count) {

                    result[base] = order[base] + TileMap.halfSpanX;
                }
            }
            int group;
            for (int start = 0; start < count; start = group + 1) {

                for (group = start; group < count && values[group] == values[start]; group++)
                ;
                if (group > start)
                    group--;
                result = HudRenderer.shuffleRange(result, start, group);
            }
        } else if (TileMap.currentIndex == 0) {

            result = new int[TileMap.span - 1];
            for (int i = 0; i < TileMap.span - 1; i++)
                result[i] = i + TileMap.halfSpanX;

        } else {
            int[] pool = new int[TileMap.span];
            for (int i = 0; i < TileMap.span; i++)
                pool[i] = i + TileMap.halfSpanX;
            result = HudRenderer.shuffle(pool, TileMap.span);
        }
        return result;
    }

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
        int bossHits = 0;
        groupCount = 0;
        int placed = 0;
        int roll;
        boolean ok;
        while (placed < pendingLaunches) {
            roll = 1 + HudRenderer.nextRandom(99);
            int idx = 0;
            int acc = 0;
            while (idx < 8 && acc <= roll) {
                acc += remaining[idx];
                idx++;
            }
            {
                int kind = idx - 1;
                ok = canLaunch(kind);
                if (ok && aiMode != 4)
                    if (kind == 5) {
                        if (bossHits <= selectedCount) ++bossHits;
                        else ok = false;
                    } else if (kind == 7) ok = true;
                if (ok) {
                    if (picks[kind] == 0) ++groupCount;
                    ++picks[kind]; ++placed;
                    --totalCount; --unitCounts[kind]; ++lastReading;
                } else {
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

    private static boolean canLaunch(int unit) {
        int slotRow = (TileMap.currentIndex << 1) + 1;
        if (unitCounts[unit] > 0
            && strength >= LevelData.groupLimits[slotRow][unit])
            return true;
        return false;
    }

    private static void launchUnit(int kind, int lane) {
        int aux    = 0;
        if (kind == 12 || kind == 15 || LevelData.isFixedSlot(kind))
            aux = 1;

        int offsetX = (48 - (Actor.widths[1][kind] >> 15) >> 1) - 1;
        int jitter  = (kind < 11) ? HudRenderer.nextRandom(offsetX) : 0;
        int px      = 0;
        int py      = 0;
        int fixed   = 1;

        if (kind == 13) {
            if (selectedCount > 0) {
                selectedCount--;
                lane = candidates[selectedCount] % TileMap.frameWidth;
                int row = candidates[selectedCount] / TileMap.frameWidth;
                px = GameBoard.colToX(lane)  << 15;
                py = 0 + (GameBoard.rowToY(row) << 15);
                fixed = 0;
            } else {
                kind = 8;
            }
        } else if (kind == 15) {
            py    = 0 + (GameBoard.rowToY(7) << 15);
            px    = GameBoard.colToX(lane = TileMap.frameWidth) << 15;
            fixed = 0;
        }

        if (fixed != 0) {
            px = (GameBoard.colToX(lane) + jitter) << 15;
            py = ((72 + Actor.labelY[kind]) << 15) - Actor.yOffsets[0][kind];

            Actor occupant;

            occupant = ObjectGrid._RoomGame_List[0][lane];
            int groundY;
            if (kind != 12 && occupant != null
                && (groundY = occupant.getYAt(0)) <= py + Actor.heights[0][kind]) {
                py = groundY - Actor.heights[0][kind] - Actor.yOffsets[0][kind];
            }

            Actor above;
            if ((above = ObjectGrid._RoomGame_List[1][0]) != null) {
                int aboveY = above.worldY;
                int aboveX;
                if (Actor.rectsOverlap(aboveX = above.worldX, aboveY
                                       , Actor.widths[0][above.type]
                                       , Actor.heights[0][above.type]
                                       , px, py, Actor.widths[0][kind]
                                       , Actor.heights[0][kind])) {
                    py = aboveY - Actor.heights[0][kind] - Actor.yOffsets[0][kind];
                }
            }
        }

        Actor.spawn(kind, aux, px >> 15, py >> 15);
    }

    private static void launchSquads(int[] lanes, int[] counts) {
        int length = counts.length;
        int laneCount = lanes.length;
        if (aiMode == AI_SELECTIVE && (laneCount = LevelData.unitRange[TileMap.currentIndex][0]
                                             + HudRenderer.nextRandom(LevelData.unitRange[TileMap.currentIndex][1]
                                                                     - LevelData.unitRange[TileMap.currentIndex][0])) < groupCount) {
            laneCount = groupCount;
        }
        int[] sizes = new int[groupCount];
        int[] laneIdx = new int[groupCount];
        int filled = 0;
        for (int k = 0; k < length; k++)

            if (counts[k] > 0) {
                laneIdx[filled]  = k;
                sizes[filled]    = counts[k];
                filled++;
            }

        int[] amounts = new int[laneCount];
        int[] lanesOut = new int[laneCount];

        for (int group = 0; group < laneCount; group++) {
            int amount;
            if (group >= groupCount) {
                amount = 0;
                for (int largest = 1; largest < group; largest++) {
                    if (amounts[largest] > amounts[amount]) {
                        amount = largest;
                    }
                }
                if (amounts[amount] > 1) {
                    lanesOut[group]  = lanesOut[amount];
                    amounts[group] = amounts[amount] / 2;
                    amounts[amount] -= amounts[group];
                }
            } else {
                amounts[group] = sizes[group];
                lanesOut[group] = laneIdx[group];
            }
        }
        int k;
        for (k = 0; k < laneCount; k++) {
            int kind   = lanesOut[k] + 8;
            for (int m = 0; m < amounts[k]; m++) {
                launchUnit(kind, lanes[k]);
            }
        }
        if (laneCount < groupCount) {
            int extra = groupCount - laneCount;
            for (k = 0; k < extra; k++) {
                int idx     = laneCount + k;
                int kind    = laneIdx[idx] + 8;
                for (int m2 = 0; m2 < sizes[idx]; m2++) {
                    launchUnit(kind, lanes[k]);
                }
            }
        }
        if (aiMode == AI_FINAL && LevelData.hasBoss(TileMap.currentIndex)) {
            int bossKind = LevelData.bossSlot(TileMap.currentIndex);
            int bossX    = TileMap.halfSpanX + (TileMap.span >> 1);
            if (bossKind == 18) bossX--;
            launchUnit(LevelData.bossSlot(TileMap.currentIndex), bossX);
        }
    }

    public static void onEvent(int eventId) {

        switch (eventId) {
        case 1:
            GameScreen2.elapsedTime = 0;
        }

    }
}
