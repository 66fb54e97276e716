/*
 * Pooled board units. initPool builds 127 reusable actors once, and spawn takes the first free
 * one, fills it from LevelData scaled by upgrade level and map index, and files it in ObjectGrid.
 * Each frame update dispatches on type and kind to walk, guard, fly, blast or rise, then
 * recomputes depth and re-sorts the unit in ObjectGrid's draw list. strike scans grid cells under
 * a rectangle to find and hurt targets. hurt moves a unit to the dying state 13, whose timer ends
 * in remove, which takes it off the grid, frees it and reports an event to GameBoard.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
  // Every unit on the board, from a static pool (types in LevelData). Positions are fixed point (pixels << 15).
  public static Actor[] pool;
  // The special unit while it acts (outside the grid, drawn by GameBoard)
  public static Actor player;
  // A bank pays out
  public static boolean bankPaying;

  public static SpritePlayer[] sprites;
  // Per box row (0 the body, 1 the picture: the same here) and type
  public static int[][] widths, heights, xOffsets, yOffsets;
  // Health bar above the box, and the line enemies start from (pixels)
  public static int[] labelY;

  // Per type: box width, height, x and y from the position (pixels); 0 wide: no such unit
  private static final short[] BOXES = {
      40, 30, 4, 3,   40, 30, 4, 3,   40, 30, 4, 3,   40, 30, 4, 3,      // 0..3
      40, 30, 4, 3,   40, 30, 4, 3,   240, 24, -96, 0, 40, 30, 4, 3,     // 4..7
      24, 24, 6, 0,   20, 20, 7, 0,   32, 30, 4, 0,   24, 26, 6, 0,      // 8..11
      28, 20, 5, 0,   24, 24, 6, 0,   36, 32, 3, 0,   28, 24, 0, 0,      // 12..15
      40, 40, 4, 0,   44, 44, 2, 0,   88, 48, 4, 0,   0, 0, 0, 0,        // 16..19
      0, 0, 0, 0,     6, 10, 0, 0,    10, 10, 0, 0,   4, 8, 0, 0,        // 20..23
      0, 0, 0, 0,     4, 6, 0, 0,     0, 0, 0, 0,     0, 0, 0, 0,        // 24..27
      0, 0, 0, 0,     0, 0, 0, 0,     0, 0, 0, 0,     10, 10, 0, 0,      // 28..31
      0, 0, 0, 0,     0, 0, 0, 0,     48, 36, 0, 0,   0, 0, 0, 0,        // 32..35
      0, 0, 0, 0,     0, 0, 0, 0,     336, 36, 0, 0                      // 36..38
  };

  public int type, kind, poolIndex, level, state, depth;
  public int worldX, worldY, targetX, moveSpeed, lifeTimer;
  // stats/timers: [0] health, [3] period, [7] power; attributes: [0] [1] lanes passed,
  // [7] blast damage, [8] blast pays, [9] event when gone, [10] [11] blast size
  public int[] stats = new int[8], timers = new int[4], attributes = new int[12];
  public Actor attachment, nextDrawn, prevDrawn, nextInCell, prevInCell;
  public boolean active;

  static {
    // Both box rows get the same BOXES numbers in fixed point; type 6, for example, is 240 wide
    // with x offset -96, so its box starts 96 pixels left of its position.
    widths = new int[2][39];
    heights = new int[2][39];
    xOffsets = new int[2][39];
    yOffsets = new int[2][39];
    labelY = new int[39];
    for (int t = 0; t < 39; t++){
      for (int b = 0; b < 2; b++){
        widths[b][t] = BOXES[t << 2] << 15;
        heights[b][t] = BOXES[(t << 2) + 1] << 15;
        xOffsets[b][t] = BOXES[(t << 2) + 2] << 15;
        yOffsets[b][t] = BOXES[(t << 2) + 3] << 15;
      }
      // Every type draws its health bar 6 pixels above the top of its box.
      labelY[t] = -6;
    }
  }

  /**
   * The array is built only on the first call, and poolIndex stays equal to the slot; later calls
   * only free every actor.
   */
  public static void initPool(){
    if (pool == null){
      pool = new Actor[127];
      for (int i = 0; i < pool.length; i++){
        pool[i] = new Actor();
        pool[i].poolIndex = i;
      }
    }
    linkPool();
  }

  /**
   * Resetting bankPaying lets the first bank of the next level pay again.
   */
  public static void linkPool(){
    for (int i = 0; i < pool.length; i++)
      recycle(pool[i]);
    player = null;
    bankPaying = false;
  }

  /**
   * initPool must run again before the next spawn.
   */
  public static void shutdown(){
    pool = null;
    player = null;
  }

  /**
   * Type 0 must be loaded first, since that call creates the array the later calls fill; types
   * whose box is 0 wide get no sprite.
   */
  public static void loadSprites(int type){
    if (type == 0)
      sprites = new SpritePlayer[39];
    if (widths[0][type] > 0)
      sprites[type] = new SpritePlayer(ImageLoader.load(0x50000 + type, false), true);
  }

  public static void releaseSprites(){
    if (sprites == null)
      return;
    for (int t = 0; t < 39; t++)
      if (sprites[t] != null)
        sprites[t].release();
    sprites = null;
  }

  /**
   * Needs loadSprites to have run, or sprites is null.
   */
  public static void tickSprites(int dt){
    for (int t = 0; t < 39; t++)
      if (sprites[t] != null)
        sprites[t].advance(dt);
  }

  public static void updatePlayer(int dt){
    if (player != null)
      player.update(dt, 0);
  }

  // A unit of the type and ObjectGrid group at (x, y) in pixels
  public static Actor spawn(int type, int kind, int x, int y){
    Actor a = null;
    // Linear search for the first free actor; null when all 127 are in use, so callers check the
    // result.
    for (int i = 0; a == null && i < pool.length; i++)
      if (pool[i].active == false)
        a = pool[i];
    if (a == null)
      return null;
    a.active = true;
    a.type = type;
    a.kind = kind;
    a.state = 0;
    a.worldX = a.targetX = x << 15;
    a.worldY = y << 15;
    a.level = UpgradeMenu.itemLevel(type);
    a.lifeTimer = 0;
    for (int i = 0; i < 12; i++)
      a.attributes[i] = 0;
    // The player's units scale by (4 + level) / 4, so upgrade level 2 gives 6/4, or 150 percent;
    // enemies stay at 4/4.
    int up = type < 8 ? 4 + a.level : 4;
    int health = type < LevelData.health.length ? LevelData.health[type] : 1;
    // Enemy health grows with the map index: at index 5 a grunt's 100 becomes 100 * 30 / 25 = 120.
    if (type >= 8)
      health = health * (25 + TileMap.currentIndex) / 25;
    // stats[0] keeps the full health and timers[0] the current health; a gunner at level 1 gets
    // 200 * 5 / 4 = 250.
    a.stats[0] = a.timers[0] = health * up / 4;
    a.stats[3] = a.timers[3] = type < LevelData.period.length ? LevelData.period[type] : 0;
    a.stats[7] = type < LevelData.power.length ? LevelData.power[type] * up / 4 : 0;
    // Pixels a second become fixed point a millisecond: 150 gives 150 * 32768 / 1000 = 4915,
    // multiplied by dt in the move methods.
    a.moveSpeed = (type < LevelData.speed.length ? LevelData.speed[type] : 0) * 32768 / 1000;
    // Only the first bank spawned while bankPaying is false pays, 20 score every 4000 ms; later
    // banks keep period 0 and do nothing in guard.
    if (type == 7 && bankPaying == false){
      a.stats[3] = a.timers[3] = 4000;
      a.stats[7] = 20;
      bankPaying = true;
    }
    // A unit that starts past lane0Y is marked at once, so walk never reports event 5 for it.
    if (a.getYAt(0) + heights[0][type] >= GameBoard.lane0Y)
      a.attributes[0] = 1;
    // Type 6 stays out of ObjectGrid, so strike never finds it and update returns before
    // re-sorting it.
    if (type != 6)
      ObjectGrid.addToGrid(a);
    return a;
  }

  public static void recycle(Actor actor){
    actor.active = false;
    actor.attachment = null;
  }

  public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh){
    // The comparisons are strict, so boxes that only share an edge (one ending at x 10, one
    // starting there) do not overlap.
    return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
  }

  public static boolean collides(Actor a, Actor b, int box){
    return rectsOverlap(a.getXAt(box), a.getYAt(box), widths[box][a.type], heights[box][a.type],
        b.getXAt(box), b.getYAt(box), widths[box][b.type], heights[box][b.type]);
  }

  // The first enemy (group 0, free ones too) or player's unit (group 2) alive in the rect; a damage hurts
  // every enemy there, or the first only when one is set
  private static Actor strike(int group, int x, int y, int w, int h, int damage, boolean reward, boolean one){
    Actor first = null;
    int last = ObjectGrid.toCell(x + w - 1);
    // One pass beyond the last cell reads cellHeads[1][0], for group 0 only, so the enemies kept
    // there are checked whatever columns the rect covers; cells outside the map are skipped.
    for (int c = ObjectGrid.toCell(x); c <= last + 1; c++){
      Actor a = null;
      if (c > last)
        a = group == 0 ? ObjectGrid.cellHeads[1][0] : null;
      else if (c >= 0 && c < TileMap.columnCount)
        a = ObjectGrid.cellHeads[group][c];
      for (; a != null; a = a.nextInCell){
        if ((group == 2 ? a.type < 8 && a.isAlive() : LevelData.isTargetable(a))
            && rectsOverlap(x, y, w, h, a.getXAt(0), a.getYAt(0), widths[0][a.type], heights[0][a.type])){
          if (first == null)
            first = a;
          // Damage comes before the one test, so with one set only the first match is hurt;
          // otherwise every match is hurt and the first is returned.
          if (damage > 0)
            a.hurt(damage, reward);
          if (one)
            return first;
        }
      }
    }
    return first;
  }

  public void update(int dt, int col){
    // Dying units only count down and then leave with the event hurt stored; state 16 skips
    // behaviour but is still re-sorted.
    if (state == 13){
      if ((lifeTimer -= dt) <= 0){
        remove(attributes[9]);
        return;
      }
    } else if (state != 16){
      if (type == 6)
        rise(dt);
      else if (kind < 2)
        walk(dt);
      else if (kind == 2)
        guard(dt);
      else if (kind == 4)
        fly(dt);
      else if (kind == 5)
        blast(dt);
      // A unit removed during its behaviour must not be put back in the draw list.
      if (active == false || type == 6)
        return;
    }
    // Shots and blasts (kind above 2) sort 1000 deeper than ground units.
    depth = (worldY >> 15) + (kind > 2 ? 1000 : 0);
    ObjectGrid.insertSorted(this);
  }

  // Enemies walk down their lane (the raider runs left), hit the units in the way, break the lanes
  private void walk(int dt){
    if (lifeTimer > 0)
      lifeTimer -= dt;
    // Flyers never stop for units.
    Actor unit = LevelData.isIgnoredType(type) ? null
        : strike(2, getXAt(0), getYAt(0), widths[0][type], heights[0][type], 0, false, true);
    if (unit != null){
      state = 1;
      // lifeTimer is the hit cooldown: a grunt takes 15 from the blocking unit's health once every
      // 1000 ms.
      if (lifeTimer <= 0){
        unit.timers[0] -= stats[7];
        lifeTimer = stats[3];
      }
      return;
    }
    // A held enemy stays still while nothing blocks it.
    if (state == 14)
      return;
    state = 0;
    int step = moveSpeed * dt;
    // The raider moves left and leaves with event 2 once its box is fully past the left edge.
    if (type == 15){
      if ((worldX -= step) < -widths[0][type])
        remove(2);
      return;
    }
    worldY += step;
    int bottom = getYAt(0) + heights[0][type];
    if (attributes[0] == 0 && bottom >= GameBoard.lane0Y){
      attributes[0] = 1;
      GameBoard.handleEvent(5, this);
    }
    // Crossing 18 pixels below lane1Y is reported once; when its top gets 36 pixels below lane1Y
    // the enemy leaves with events 0 and 2.
    if (attributes[1] == 0 && bottom >= GameBoard.lane1Y + (18 << 15)){
      attributes[1] = 1;
      AttackPlanner.onEvent(1);
      GameBoard.handleEvent(3, this);
    } else if (attributes[1] != 0 && getYAt(0) >= GameBoard.lane1Y + (36 << 15)){
      GameBoard.handleEvent(0, this);
      remove(2);
    }
  }

  // The player's units: fire up their lane, arm (the mine), pay out (the bank), fall when worn out
  private void guard(int dt){
    if (type >= 8)
      return;
    int cell = GameBoard.cellIndex(worldX, worldY);
    // A worn out unit empties its map cell; the actor itself is not removed here.
    if (timers[0] <= 0){
      TileMap.setCell(-1, cell);
      return;
    }
    // A period of 0 never acts; otherwise timers[3] counts down and the unit acts once it reaches
    // 0.
    if (stats[3] == 0 || (timers[3] -= dt) > 0)
      return;
    if (type == 7){
      GameScreen2.addScore(stats[7]);
      GameScreen2.scorePanelActive = true;
      timers[3] = stats[3];
    } else if (type == 2){
      if (strike(0, getXAt(0), getYAt(0), widths[0][2], heights[0][2], 0, false, true) != null){
        Actor b = spawn(34, 5, worldX >> 15, worldY >> 15);
        if (b != null){
          b.attributes[7] = stats[7];
          b.attributes[8] = 1;
          b.attributes[10] = 48 << 15;
          b.attributes[11] = 36 << 15;
        }
        TileMap.setCell(-1, cell);
      }
    } else if (strike(0, worldX, GameBoard.lane0Y, 48 << 15, getYAt(0) + heights[0][type] - GameBoard.lane0Y, 0, false, true) != null){
      int shot = LevelData.shotTypes[type];
      // widths >> 16 is half the shot's width in pixels: a 4 wide shot starts 22 pixels in,
      // centred on the 48 pixel column.
      Actor s = spawn(shot, 4, (worldX >> 15) + 24 - (widths[0][shot] >> 16), worldY >> 15);
      if (s != null)
        s.stats[7] = stats[7];
      timers[3] = stats[3];
    }
  }

  // Shots fly up and hit the first enemy they meet
  private void fly(int dt){
    // A shot goes on its first hit or above TOP_MARGIN, with no event.
    worldY -= moveSpeed * dt;
    if (strike(0, getXAt(0), getYAt(0), widths[0][type], heights[0][type], stats[7], true, true) != null
        || worldY < GameBoard.TOP_MARGIN)
      remove(0);
  }

  // A blast hurts every enemy in its rect once, then fades
  private void blast(int dt){
    // lifeTimer is 0 from spawn, so the blast strikes exactly once, then lasts 400 ms more.
    if (lifeTimer == 0){
      strike(0, worldX, worldY, attributes[10], attributes[11], attributes[7], attributes[8] != 0, false);
      lifeTimer = 400;
    } else if ((lifeTimer -= dt) <= 0)
      remove(0);
  }

  // The special unit sweeps up the board, hurting all enemies it passes
  private void rise(int dt){
    worldY -= moveSpeed * dt;
    // Damage a second is scaled by the frame: 1500 power over a 33 ms frame hurts each enemy
    // passed by 49.
    strike(0, getXAt(0), getYAt(0), widths[0][6], heights[0][6], stats[7] * dt / 1000, true, false);
    if (worldY < GameBoard.lane0Y - (72 << 15)){
      // It is not in the grid, so recycle alone frees it.
      recycle(this);
      player = null;
    }
  }

  private void hurt(int damage, boolean reward){
    if ((timers[0] -= damage) <= 0){
      // Event 2 is reported on removal after a rewarded kill, 4 otherwise; event 1 goes out at
      // once only when rewarding.
      attributes[9] = reward ? 2 : 4;
      if (reward)
        GameBoard.handleEvent(1, this);
      setState(13);
    }
  }

  private void remove(int event){
    ObjectGrid.removeFromGrid(this);
    recycle(this);
    if (event > 0)
      GameBoard.handleEvent(event, this);
  }

  // 0 on the move, 1 fighting, 13 dying, 14 held at the lane, 16 on show
  public void setState(int newState){
    state = newState;
    // Dying lasts 300 ms.
    if (newState == 13)
      lifeTimer = 300;
  }

  public boolean isAlive(){
    return active && state != 13;
  }

  public boolean isBlocked(int box){
    return isAlive() && state != 16;
  }

  public int getXAt(int box){
    return worldX + xOffsets[box][type];
  }

  public int getYAt(int box){
    return worldY + yOffsets[box][type];
  }

  // -1 sound, 0 hurt, 1 nearly gone
  public int getDamageLevel(){
    // With full health 100: 60 gives -1, 30 gives 0, 20 gives 1.
    return timers[0] * 2 > stats[0] ? -1 : timers[0] * 4 > stats[0] ? 0 : 1;
  }

  public void paint(Graphics g){
    // Dying units blink, drawn only while bit 64 of the timer is clear, about every 64 ms.
    if (sprites[type] != null && (state != 13 || (lifeTimer & 64) == 0))
      sprites[type].draw(g, GameBoard.offsetX + (worldX >> 15) - TileRenderer.scrollX, (worldY >> 15) - TileRenderer.scrollY);
  }

  public void paintHealth(Graphics g){
    if (isAlive() && timers[0] < stats[0]){
      int x = GameBoard.offsetX + (getXAt(0) >> 15) - TileRenderer.scrollX;
      int y = (getYAt(0) >> 15) - TileRenderer.scrollY + labelY[type];
      int w = widths[0][type] >> 15;
      g.setColor(0);
      g.fillRect(x, y, w, 3);
      g.setColor(0xFF0000);
      // The red part shrinks with health: 50 of 200 on a 40 pixel box is 10 pixels.
      g.fillRect(x, y, w * timers[0] / stats[0], 3);
    }
  }

  // The mine's arming time in seconds
  public void paintCountdown(Graphics g){
    // Whole seconds rounded up: 2500 ms shows 3, and 1 ms still shows 1.
    if (timers[3] > 0)
      HudRenderer.drawNumber(g, HudRenderer.digitFont, timers[3] / 1000 + 1, 1,
          GameBoard.offsetX + (worldX >> 15) - TileRenderer.scrollX + 20, (worldY >> 15) - TileRenderer.scrollY + 10, false);
  }
}
