/*
 * Keeps live actors in doubly linked lists per kind and column, sorted by worldY, plus one list
 * sorted by depth that drawing follows. addToGrid and removeFromGrid maintain the column lists,
 * and insertSorted maintains the draw list. updateAll empties the draw list, then updates actors
 * kind by kind in a fixed order. drawAll paints that list, then health bars, lane 1's upper layer
 * and countdowns. Kinds for which LevelData.isSingleColumn is true live only in column 0. init
 * must run before any other call.
 */
import javax.microedition.lcdui.Graphics;

public final class ObjectGrid {
  // First and last actor of each kind and column, linked by nextInCell / prevInCell
  public static Actor[][] cellHeads;
  public static Actor[][] cellTails;

  // Head of the depth-sorted draw list, linked by nextDrawn / prevDrawn
  private static Actor drawHead;

  public static int columnCount;

  static {
    String[] groupNames = {"GROUP_ENEMY", "GROUP_ENEMY_FREE", "GROUP_TOWER", "GROUP_BULLET_ENEMY", "GROUP_BULLET_TOWER"};
  }

  public static void init(){
    columnCount
        = TileMap.columnCount;
    cellHeads
        = new Actor[7][columnCount];
    cellTails
        = new Actor[7][columnCount];

    reset();
  }

  public static void release(){
    cellHeads = null;
    cellTails = null;
  }

  public static void reset(){
    int size
        = cellHeads[0].length;
    for (int i = 0; i < 7; i++)
      for (int j = 0; j < size; j++){
        cellHeads[i][j] = null;
        cellTails[i][j] = null;
      }
    drawHead = null;
  }

  /**
   * Keeps ascending depth, placing a new actor after all entries of equal depth, so later inserts
   * paint on top. For example, depths 1, 3, 3 plus a new 3 become 1, 3, 3, new, while 1, 3, 5 plus
   * a new 3 put it before 5.
   */
  public static void insertSorted(Actor actor){
    if (drawHead == null){
      actor.prevDrawn = null;
      actor.nextDrawn = null;
      drawHead = actor;
      return;
    }

    Actor cursor = drawHead;
    while (cursor.nextDrawn != null && cursor.depth <= actor.depth){
      cursor = cursor.nextDrawn;
    }
    if (cursor.depth > actor.depth){
      if (cursor.prevDrawn == null)
        drawHead = actor;
      else
        cursor.prevDrawn.nextDrawn = actor;
      actor.prevDrawn = cursor.prevDrawn;
      actor.nextDrawn = cursor;
      cursor.prevDrawn = actor;
    } else {
      cursor.nextDrawn = actor;
      actor.prevDrawn = cursor;
      actor.nextDrawn = null;
    }
  }

  /**
   * Same rule as insertSorted, but ordered by worldY within the actor's kind and column. The tail
   * moves only when the actor is appended.
   */
  public static void addToGrid(Actor actor){
    int col
        = LevelData.isSingleColumn(actor.kind) == true ? 0 : toCell(actor.worldX);
    Actor cursor
        = cellHeads[actor.kind][col];
    if (cursor == null){
      actor.nextInCell = null;
      actor.prevInCell = null;
      cellHeads[actor.kind][col] = actor;
      cellTails[actor.kind][col] = actor;
      return;
    }

    while (cursor.nextInCell != null && cursor.worldY <= actor.worldY){
      cursor = cursor.nextInCell;
    }
    if (cursor.worldY > actor.worldY){
      if (cursor.prevInCell == null)
        cellHeads[actor.kind][col] = actor;
      else
        cursor.prevInCell.nextInCell = actor;
      actor.prevInCell = cursor.prevInCell;
      actor.nextInCell = cursor;
      cursor.prevInCell = actor;
    } else {
      cursor.nextInCell = actor;
      actor.prevInCell = cursor;
      actor.nextInCell = null;
      cellTails[actor.kind][col] = actor;
    }
  }

  /**
   * Returns whether the actor was found in its column list. The column is recomputed from the
   * current worldX, so an actor that crossed columns since insertion is not found and false is
   * returned. It is still unlinked from the draw list if present.
   */
  public static boolean removeFromGrid(Actor actor){
    // A paired attachment also clears its partner's link back.
    if (LevelData.isAttachable(actor.type) == true){
      if (actor.attachment != null){
        if (LevelData.isPairedAttachment(actor.type) == true)
          actor.attachment.attachment = null;
        actor.attachment = null;
      }
    }
    int col
        = LevelData.isSingleColumn(actor.kind) == true ? 0 : toCell(actor.worldX);
    Actor gridEntry
        = actor;
    Actor drawEntry
        = actor;

    Actor found = drawHead;
    while (found != drawEntry && found != null)
      found = found.nextDrawn;

    if (found != null){
      if (drawHead == drawEntry)
        drawHead = drawEntry.nextDrawn;
      if (drawEntry.nextDrawn != null){
        drawEntry.nextDrawn.prevDrawn = drawEntry.prevDrawn;
      }
      if (drawEntry.prevDrawn != null){
        drawEntry.prevDrawn.nextDrawn = drawEntry.nextDrawn;
        drawEntry.prevDrawn = null;
      }
      drawEntry.nextDrawn = null;
    }

    boolean removed;
    // Fast path: a head with no successor is taken as the only entry, and the column is emptied.
    if (cellHeads[gridEntry.kind][col] != gridEntry || gridEntry.nextInCell != null){
      if (cellHeads[gridEntry.kind][col] != null){
        Actor entry
            = cellHeads[gridEntry.kind][col];
        // The walk ends with entry null when the actor is not in this column.
        for (;entry != gridEntry;entry = entry.nextInCell)
          if (entry == null)
            break;

        if (entry != null){
          if (entry.nextInCell != null)
            entry.nextInCell.prevInCell = entry.prevInCell;
          if (entry.prevInCell != null)
            entry.prevInCell.nextInCell = entry.nextInCell;
          if (cellHeads[gridEntry.kind][col] == entry)
            cellHeads[gridEntry.kind][col] = entry.nextInCell;
          if (cellTails[gridEntry.kind][col] == entry)
            cellTails[gridEntry.kind][col] = entry.prevInCell;
          removed = true;
        } else
          removed = false;
      } else
        removed = false;
    } else {
      cellHeads[gridEntry.kind][col] = null;
      cellTails[gridEntry.kind][col] = null;
      removed = true;
    }
    return removed;
  }

  /**
   * Divides by one 48-pixel column in fixed point (48 << 15).
   */
  public static int toCell(int worldX){
    return worldX / 1572864;
  }

  public static int countGroup(int kind){
    int count = 0;
    for (int i = 0; i < columnCount; i++){
      for (Actor actor = cellHeads[kind][i];actor != null;actor = actor.nextInCell)
        count++;
    }
    return count;
  }

  /**
   * The player goes first. Then, per column, kinds 4 and 3 run from head to tail, and kinds 2 and
   * 0 from tail to head, which is from the largest worldY down. Last come kind 1 from its tail and
   * kinds 5 and 6 from their heads, all in column 0. The draw list is emptied first, so it holds
   * only actors inserted after this point.
   */
  public static void updateAll(int dt){
    Actor.updatePlayer(dt);
    drawHead = null;
    for (int i = 0; i < columnCount; i++){
      Actor next = null;
      Actor actor = cellHeads[4][i];
      while (true){
        if (actor == null)
          break;
        // The successor is read before update, so the walk survives the actor unlinking itself.
        next = actor.nextInCell;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = cellHeads[3][i];
      while (true){
        if (actor == null)
          break;
        next = actor.nextInCell;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = cellTails[2][i];
      while (true){
        if (actor == null)
          break;
        next = actor.prevInCell;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = cellTails[0][i];
      while (true){
        if (actor == null)
          break;
        next = actor.prevInCell;
        actor.update(dt, i);
        actor = next;
      }
    }

    Actor current = cellTails[1][0];
    Actor next;
    while (true){
      if (current == null)
        break;
      next = current.prevInCell;
      current.update(dt, 0);
      current = next;
    }

    current = cellHeads[5][0];
    while (true){
      if (current == null)
        break;
      next = current.nextInCell;
      current.update(dt, 0);
      current = next;
    }

    current = cellHeads[6][0];
    while (true){
      if (current == null)
        break;
      next = current.nextInCell;
      current.update(dt, 0);
      current = next;
    }
  }

  /**
   * Later steps paint over earlier ones: actors in depth order (inactive ones skipped), health
   * bars of kind 1 and then kind 0, lane 1's upper layer, and countdowns of kind 2 actors whose
   * type is 2.
   */
  public static void drawAll(Graphics graphics){
    Actor actor
        = drawHead;
    while (true){
      if (actor == null)
        break;
      if (actor.active == true)
        actor.paint(graphics);
      actor = actor.nextDrawn;
    }


    actor = cellTails[1][0];
    while (actor != null){
      actor.paintHealth(graphics);
      actor = actor.prevInCell;
    }


    for (int i = 0; i < columnCount; i++){
      actor = cellTails[0][i];
      while (actor != null){
        actor.paintHealth(graphics);
        actor = actor.prevInCell;
      }
    }


    // Lane 1's unmarked cells and overlays are drawn after the actors so they cover them.
    GameBoard.drawLane(graphics, 1, false);

    for (int i = 0; i < columnCount; i++){
      actor = cellTails[2][i];
      while (actor != null){
        if (actor.type == 2)
          actor.paintCountdown(graphics);
        actor = actor.prevInCell;
      }
    }
  }

}
