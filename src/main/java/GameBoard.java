/*
 * Runs the two defence lanes of a level. initLevel loads sprites and sizes the per-column arrays,
 * and reset fills them. Each tick, update advances the planner, actors, overlay timers and stacked
 * spawns. handleEvent turns actor events into lives, kills, completion counts and lane cell marks.
 * Lane arrays are indexed [lane][column], with lane 0 drawn at lane0Y and lane 1 at lane1Y.
 * initLevel must run before update or draw, and isLost and isDone read what handleEvent counts.
 */
import javax.microedition.lcdui.Graphics;

public final class GameBoard {
  // Positions are fixed point values (pixels << 15)
  public static final int TOP_MARGIN = 4 * 36 << 15;

  public static int offsetX;

  public static int firstCol;
  private static int screenLeft;
  public static int screenRight;
  public static int lane0Y;
  public static int lane1Y;

  public static boolean active;
  private static int lives;

  public static int scroll;
  public static int focusY;
  public static int bottomMargin;

  private static SpritePlayer laneTiles;
  private static SpritePlayer laneOverlay;
  private static SpritePlayer backdropLeft;
  private static SpritePlayer cellSprites;
  private static SpritePlayer backdropRight;
  private static SpritePlayer backdropTop;

  /**
   * Per lane and column: -2 is off or expired, -1 is idle inside TileMap.firstCol..lastCol, and 0
   * or more means the overlay animation is running, with its time held in timers.
   */
  private static int[][] lockState;
  private static int[][] timers;
  /**
   * Frame index for laneTiles: 0 untouched, 4 marked by handleEvent, 2 or 3 when only the cell to
   * its right or left is marked, and 1 once a second neighbour is marked.
   */
  private static int[][] cellState;

  public static int laneScrollRange;

  private static int gridOffsetX;
  private static int columnCount;
  /**
   * Both are indexed by column minus TileMap.firstCol. In spawnStage, -1 is idle, 0 to 3 counts
   * the stacked actors spawned so far, and 4 ends the sequence.
   */
  private static int[] cooldowns;
  private static int[] spawnStage;

  private static int elapsed;

  public static int kills;
  public static int targetCount;
  private static int doneCount;
  /**
   * Set by the key check in update; it makes isDone true and isLost false.
   */
  private static boolean finished;



  public static void initLevel(){
    // Init Lane
    screenLeft
        = (2 + TileMap.padRows) * 36 << 15;
    screenRight
        = (TileMap.rowCount - 3) * 36 << 15;

    lane0Y
        = (4 + 1 + TileMap.padRows) * 36 << 15;
    lane1Y
        = (TileMap.rowCount - 4) * 36 << 15;

    if (backdropLeft == null){
      backdropLeft  = new SpritePlayer(ImageLoader.load(131126, false), false);
      backdropTop  = new SpritePlayer(ImageLoader.load(131128, false), false);
      backdropRight = new SpritePlayer(ImageLoader.load(131127, false), true);
    }

    // Only levels whose ones digit is 4 or 9 get a mode: 1 below index 10, 2 in the teens, 3 in
    // the twenties, and 1 again from 30. For example, index 14 gives 2, index 9 gives 1, and index
    // 12 gives 0.
    int mode
        = 0;
    int levelIndex = TileMap.currentIndex % 10;
    int tensDigit = TileMap.currentIndex / 10;
    if (levelIndex == 4 || levelIndex == 9){
      mode = 1;
      if (tensDigit == 1)
        mode = 2;
      else if (tensDigit == 2)
        mode = 3;
    }
    // The assignment both stores and tests the flag. It must come before resize, which reads it to
    // spawn borders.
    if (HudRenderer.isActive = mode != 0)
      HudRenderer.initParticles(mode);

    resize();

    // Lane sprites, lockState and timers are created only while laneTiles is null, so they keep
    // the column count of the first initLevel after a release.
    if (laneTiles == null){
      lockState = new int[2][columnCount];
      timers = new int[2][columnCount];

      laneTiles = new SpritePlayer(ImageLoader.load(131131, false), false);
      laneTiles.setFrame(0);
      laneScrollRange = laneTiles.getCurrentY() - laneTiles.getOffsetY();

      laneOverlay = new SpritePlayer(ImageLoader.load(new int[] { 131132, 131133 }, false), false);

      if (cellSprites == null) {
        cellSprites = new SpritePlayer(ImageLoader.load(131134, false), false);
      }
    }
    cellState    = new int[2][columnCount];
    cooldowns   = new int[TileMap.span];
    spawnStage = new int[TileMap.span];
    reset();
  }

  public static void release(){
    cellState  = null;
    cooldowns = null;
    spawnStage = null;

    if (backdropLeft != null){
      backdropLeft.release();
      backdropTop.release();
      backdropRight.release();

      backdropLeft  = null;
      backdropTop  = null;
      backdropRight = null;
    }
    if (laneTiles != null){
      lockState = null;
      timers = null;
      laneTiles.release();
      laneOverlay.release();
      cellSprites.release();

      laneTiles = null;
      laneOverlay = null;
      cellSprites = null;
    }
    HudRenderer.clearParticles();
  }

  public static void reset(){
    lives
        = 1;
    GameBoard.targetCount
     = AttackPlanner.totalCount;

    if (LevelData.hasBonusTarget(GameScreen2.levelIndex) == true){
      GameBoard.targetCount++;
    }
    GameBoard.kills = 0;
    doneCount = 0;
    active = true;
    focusY = 0;
    elapsed = 0;
    for (int i = 0; i < 2; i++){
      for (int j = 0; j < columnCount; j++){
        // Columns outside firstCol..lastCol get -2, so drawLane never overlays them. Idle in-range
        // columns (-1) are overlaid only on lane 1, whose threshold is -2.
        if (j >= TileMap.firstCol && j <=TileMap.lastCol)
          lockState[i][j] = -1;
        else
          lockState[i][j] = -2;

        timers[i][j] = 0;
        cellState[i][j]   = 0;

      }
    }
    for (int i = 0; i < TileMap.span; i++){
      cooldowns[i]
           = 0;
      spawnStage[i]
           = -1;
    }
    bottomMargin
     = 72;
    finished = false;
    if (HudRenderer.isActive == true)
      drawBorders();
  }

  public static void resize(){
    // Shift binds looser than subtraction, so the spare width is halved. A 240-pixel screen with 4
    // columns of 48 gives (240 - 192) >> 1 = 24.
    offsetX
     = GameScreen.screenWidth - TileMap.columnCount * 48 >> 1;

    firstCol = 0;
    columnCount
     = TileMap.columnCount;
    int boardWidth
  = 48 * columnCount;
    gridOffsetX
     = GameScreen.screenWidth - boardWidth >> 1;
    scroll
  = 0;
    if (HudRenderer.isActive == true)
      drawBorders();
  }

  private static void drawBorders(){
    int centerWidth
        = GameScreen.screenWidth >> 1;

    int centerColor
     = 10066329;
    if (HudRenderer.type == 1)
      centerColor
       = 6710886;
    else if (HudRenderer.type == 3)
      centerColor
       = 0;
    HudRenderer.spawnGroup(0, centerWidth, 0, GameScreen.screenWidth - centerWidth, GameScreen.screenHeight, centerColor, 8);

    int edgeColor
     = 14540253;
    if (HudRenderer.type == 1)
      edgeColor
       = 9869007;
    else if (HudRenderer.type == 3)
      edgeColor
       = 3355443;
    HudRenderer.spawnGroup(1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, edgeColor, 4);
  }

  public static void setFocusY(int value){
    focusY
     = value;
  }

  public static int colToX(int col){
    return col * 48;
  }

  public static int rowToY(int row){
    return row * 36;
  }

  public static int colPixel(int index){
    int column
        = index % TileMap.columnCount;
    return column * 48;
  }

  public static int rowPixel(int index){
    int row
        = index / TileMap.columnCount;
    return row * 36;
  }

  public static int screenX(int index){
    return offsetX + colPixel(index);
  }

  public static int screenY(int index){
    return 0 + rowPixel(index) - TileRenderer.scrollY;
  }

  /**
   * The divisors are 48 << 15 and 36 << 15, which turn fixed point coordinates into whole cells;
   * worldX 3,200,000 gives column 2. The result is row-major, the same form colPixel and rowPixel
   * split.
   */
  public static int cellIndex(int worldX, int worldY){
    int col = worldX / 1572864;
    int row
        = worldY / 1179648;
    return row * TileMap.columnCount + col;
  }

  public static boolean inXRange(int worldX){
    if (worldX < screenLeft || worldX > screenRight)
      return false;
    return true;
  }

  public static boolean overlaps(int left, int width){
    if (left + width < screenLeft || left > screenRight)
      return false;
    return true;
  }

  public static void update(int dt){
    elapsed += dt;
    // Key 0x40 ends the level while the flag is set
    if (GameScreen3.cheatsEnabled == true){
      if ((GameScreen.keyState & 0x40) != 0)
        finished = true;
    }
    // While active is false, planning and actor updates stop, but the camera, lane timers, sprite
    // ticks and spawns below keep running.
    if (active == true){
      AttackPlanner.update(dt);
      ObjectGrid.updateAll(dt);
    }
    TileRenderer.follow(0, focusY, bottomMargin );

    for (int i = 0; i < 2; i++){
      // The lane's overlay set is selected first, so getTotalTicks reports that lane's animation
      // length.
      laneOverlay.selectSet(i, -1, false);
      for (int j = TileMap.firstCol; j <= TileMap.lastCol; j++){
        if (lockState[i][j] > -1){
          timers[i][j] += dt;
          if (timers[i][j] >= laneOverlay.getTotalTicks()){
            lockState[i][j] = -2;
          }
        }
      }
    }
    Actor.tickSprites(dt);
    for (int i = 0; i < TileMap.span; i++){
      // A triggered lane 1 column spawns four actors, each 36 pixels above the last: stage 0 at
      // lane1Y, stage 3 three rows up. They come 400 ticks apart. The first one appears on the
      // next update, because the cooldown is still 0 from reset.
      if (spawnStage[i] > -1 && spawnStage[i] < 4){
        cooldowns[i] -= dt;
        if (cooldowns[i] < 0){
          Actor actor
              = Actor.spawn(34, 5, (i + TileMap.firstCol) * 48, (GameBoard.lane1Y >> 15) - spawnStage[i] * 36);

          actor.attributes[10]
           = 1572864;
          actor.attributes[11]
           = 1179648;
          actor.attributes[7]
           = 9999;
          cooldowns[i] = 400;
          spawnStage[i]++;
        }
      }
    }
    if (backdropRight != null)
      backdropRight.advance(dt);
  }

  /**
   * Event 0 costs a life but never goes below 0. Event 1 counts a kill and scores any reward.
   * Events 3 and 5 mark cells under obj in lane 1 and lane 0. Events 2 and 4 count toward isDone,
   * and 4 also counts a kill. Other values do nothing.
   */
  public static void handleEvent(int eventType, Actor obj){
    switch (eventType){
    case 0:
      if (lives > 0){
        lives--;
        break;
      }
      break;
    case 1:
      kills++;
      GameScreen2.killsIcon.selectSet(0, 1, true);
      if (LevelData.getReward(obj.type, obj.level) > 0){
        GameScreen2.addScore(LevelData.getReward(obj.type, obj.level));
        GameScreen2.scorePanelActive = true;
      }
      break;
    case 3:
    case 5:
      int col = ObjectGrid.toCell(obj.getXAt(0) + (Actor.widths[0][obj.type] >> 1));
      int startCol = col;
      int endCol = col;

      if (LevelData.spansColumns(obj.type) == true){
        startCol = ObjectGrid.toCell(obj.getXAt(0));
        endCol = ObjectGrid.toCell(obj.getXAt(0) + Actor.widths[0][obj.type]);

        if (startCol < TileMap.firstCol)
          startCol = TileMap.firstCol;
        if (endCol > TileMap.lastCol)
          endCol = TileMap.lastCol;
      }
      int lane
          = eventType != 3 ? 0 : 1;
      for (int i = startCol; i <= endCol; i++){
        // Marked cells are skipped, so each cell, and each lane 1 spawn sequence, is started at
        // most once per reset, with its timer still at 0.
        if (cellState[lane][i] != 4){
          lockState[lane][i] = 0;

          if (i < cellState[0].length
              && cellState[lane][i] != 4){
            cellState[lane][i] = 4;
            // Neighbours get frame 2 or 3 on first contact and 1 when touched again. Marking
            // column 3 and then column 5 sets column 4 to 3 and then to 1.
            if (i > 0){
              if (cellState[lane][i - 1] == 0)
                cellState[lane][i - 1] = 2;
              else if (cellState[lane][i - 1] != 4)
                cellState[lane][i - 1] = 1;
            }
            if (i < cellState[0].length- 1){
              if (cellState[lane][i + 1] == 0)
                cellState[lane][i + 1] = 3;
              else if (cellState[lane][i + 1] != 4)
                cellState[lane][i + 1] = 1;
            }
          }
          if (lane == 1){
            if (LevelData.spansColumns(obj.type) != true)
              obj.setState(14);
            spawnStage[i - TileMap.firstCol] = 0;
          }
        }
      }
      break;
    case 2:
    case 4: doneCount++;
      if (eventType == 4){
        kills++;
        GameScreen2.killsIcon.selectSet(0, 1, true);
      }
      break;
    }
  }

  /**
   * Lanes are drawn here with underUnits true, so only marked cells sit beneath the actors.
   * ObjectGrid.drawAll then paints actors and lane 1's upper layer, and the player and particles
   * come last.
   */
  public static void draw(Graphics graphics){

    TileMap.draw(graphics);

        int textureX
     = GameScreen.screenWidth  - 240 + backdropTop.getOffsetX() >> 1;
        backdropTop.draw(graphics, textureX, -TileRenderer.scrollY);
    for (int i = 0; i < 2; i++){
      drawLane(graphics, i, true);
    }

    ObjectGrid.drawAll(graphics);

    if (Actor.player != null)
      Actor.player.paint(graphics);

    HudRenderer.renderParticles(graphics);

  }

  public static void drawLane(Graphics graphics, int row, boolean underUnits){
    // Threshold for overlays: lane 0 shows only running ones (lockState 0 or more), while lane 1
    // also shows idle columns at -1.
    int setID = row == 0 ? -1 : -2 ;
    int laneY
        = (row == 0 ? lane0Y : lane1Y) >> 15;
    int drawY
        = laneY - TileRenderer.scrollY;
    if (row == 0)
      drawY -= laneScrollRange;

    for (int col = 0; col < columnCount; col++){
      int drawX
  = col * 48 + gridOffsetX;
      // With underUnits true, only marked cells inside firstCol..lastCol are drawn. With false,
      // only unmarked cells are drawn, in any column. cellSprites goes beneath the frame in both
      // cases.
      if (underUnits == true && cellState[row][col] == 4 && col >= TileMap.firstCol && col <= TileMap.lastCol || underUnits != true && cellState[row][col] != 4){
        cellSprites.draw(graphics, drawX, drawY);
        laneTiles.setFrame(cellState[row][col]);
        laneTiles.draw(graphics, drawX, drawY);
      }

      if (underUnits == false && lockState[row][col] > setID){
        laneOverlay.selectSet(row, -1, false);
        laneOverlay.advance(timers[row][col]);
        laneOverlay.draw(graphics, drawX, drawY);
      }
    }

    if (row == 1){
      int backdropX = GameScreen.screenWidth - 240 + backdropLeft.getOffsetX() >> 1;

      backdropLeft.draw(graphics, backdropX, drawY);
      backdropRight.draw(graphics, backdropX, drawY);
    }
  }

  public static boolean isLost(){
    if (finished == true)
      return false;
    if (lives == 0)
      return true;
    return false;
  }

  public static boolean isLaneEmpty(){
    for (int index = TileMap.firstCol; index <= TileMap.lastCol; index++){
      if (GameBoard.cellState[1][index] != 0)
        return false;
    }
    return true;
  }

  public static boolean isDone(){
    if (finished == true)
      return true;
    if (doneCount >= targetCount)
      return true;
    return false;
  }

}
