import javax.microedition.lcdui.Graphics;

public final class ObjectGrid {
  // First and last actor of each kind and column, linked by dirty (next) / linked (previous)
  public static Actor[][] _RoomGame_List;
  public static Actor[][] _RoomGame_Last;

  // Head of the depth-sorted draw list, linked by _nxt / _prv
  private static Actor _RoomGame_Head;

  public static int _RoomGame_CellSize;

  static {
    String[] groupNames = {"GROUP_ENEMY", "GROUP_ENEMY_FREE", "GROUP_TOWER", "GROUP_BULLET_ENEMY", "GROUP_BULLET_TOWER"};
  }

  public static void init(){
    _RoomGame_CellSize
        = TileMap.frameWidth;
    _RoomGame_List
        = new Actor[7][_RoomGame_CellSize];
    _RoomGame_Last
        = new Actor[7][_RoomGame_CellSize];

    reset();
  }

  public static void release(){
    _RoomGame_List = null;
    _RoomGame_Last = null;
  }

  public static void reset(){
    int size
        = _RoomGame_List[0].length;
    for (int i = 0; i < 7; i++)
      for (int j = 0; j < size; j++){
        _RoomGame_List[i][j] = null;
        _RoomGame_Last[i][j] = null;
      }
    _RoomGame_Head = null;
  }

  public static void insertSorted(Actor actor){
    if (_RoomGame_Head == null){
      actor._prv = null;
      actor._nxt = null;
      _RoomGame_Head = actor;
      return;
    }

    Actor cursor = _RoomGame_Head;
    while (cursor._nxt != null && cursor.depth <= actor.depth){
      cursor = cursor._nxt;
    }
    if (cursor.depth > actor.depth){
      if (cursor._prv == null)
        _RoomGame_Head = actor;
      else
        cursor._prv._nxt = actor;
      actor._prv = cursor._prv;
      actor._nxt = cursor;
      cursor._prv = actor;
    } else {
      cursor._nxt = actor;
      actor._prv = cursor;
      actor._nxt = null;
    }
  }

  public static void addToGrid(Actor actor){
    int col
        = LevelData.isSingleColumn(actor.kind) == true ? 0 : toCell(actor.worldX);
    Actor cursor
        = _RoomGame_List[actor.kind][col];
    if (cursor == null){
      actor.dirty = null;
      actor.linked = null;
      _RoomGame_List[actor.kind][col] = actor;
      _RoomGame_Last[actor.kind][col] = actor;
      return;
    }

    while (cursor.dirty != null && cursor.worldY <= actor.worldY){
      cursor = cursor.dirty;
    }
    if (cursor.worldY > actor.worldY){
      if (cursor.linked == null)
        _RoomGame_List[actor.kind][col] = actor;
      else
        cursor.linked.dirty = actor;
      actor.linked = cursor.linked;
      actor.dirty = cursor;
      cursor.linked = actor;
    } else {
      cursor.dirty = actor;
      actor.linked = cursor;
      actor.dirty = null;
      _RoomGame_Last[actor.kind][col] = actor;
    }
  }

  public static boolean removeFromGrid(Actor actor){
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

    Actor found = _RoomGame_Head;
    while (found != drawEntry && found != null)
      found = found._nxt;

    if (found != null){
      if (_RoomGame_Head == drawEntry)
        _RoomGame_Head = drawEntry._nxt;
      if (drawEntry._nxt != null){
        drawEntry._nxt._prv = drawEntry._prv;
      }
      if (drawEntry._prv != null){
        drawEntry._prv._nxt = drawEntry._nxt;
        drawEntry._prv = null;
      }
      drawEntry._nxt = null;
    }

    boolean removed;
    if (_RoomGame_List[gridEntry.kind][col] != gridEntry || gridEntry.dirty != null){
      if (_RoomGame_List[gridEntry.kind][col] != null){
        Actor entry
            = _RoomGame_List[gridEntry.kind][col];
        for (;entry != gridEntry;entry = entry.dirty)
          if (entry == null)
            break;

        if (entry != null){
          if (entry.dirty != null)
            entry.dirty.linked = entry.linked;
          if (entry.linked != null)
            entry.linked.dirty = entry.dirty;
          if (_RoomGame_List[gridEntry.kind][col] == entry)
            _RoomGame_List[gridEntry.kind][col] = entry.dirty;
          if (_RoomGame_Last[gridEntry.kind][col] == entry)
            _RoomGame_Last[gridEntry.kind][col] = entry.linked;
          removed = true;
        } else
          removed = false;
      } else
        removed = false;
    } else {
      _RoomGame_List[gridEntry.kind][col] = null;
      _RoomGame_Last[gridEntry.kind][col] = null;
      removed = true;
    }
    return removed;
  }

  public static int toCell(int worldX){
    return worldX / 1572864;
  }

  public static int countGroup(int kind){
    int count = 0;
    for (int i = 0; i < _RoomGame_CellSize; i++){
      for (Actor actor = _RoomGame_List[kind][i];actor != null;actor = actor.dirty)
        count++;
    }
    return count;
  }

  public static void updateAll(int dt){
    Actor.updatePlayer(dt);
    _RoomGame_Head = null;
    for (int i = 0; i < _RoomGame_CellSize; i++){
      Actor next = null;
      Actor actor = _RoomGame_List[4][i];
      while (true){
        if (actor == null)
          break;
        next = actor.dirty;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = _RoomGame_List[3][i];
      while (true){
        if (actor == null)
          break;
        next = actor.dirty;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = _RoomGame_Last[2][i];
      while (true){
        if (actor == null)
          break;
        next = actor.linked;
        actor.update(dt, i);
        actor = next;
      }

      next = null;
      actor = _RoomGame_Last[0][i];
      while (true){
        if (actor == null)
          break;
        next = actor.linked;
        actor.update(dt, i);
        actor = next;
      }
    }

    Actor current = _RoomGame_Last[1][0];
    Actor next;
    while (true){
      if (current == null)
        break;
      next = current.linked;
      current.update(dt, 0);
      current = next;
    }

    current = _RoomGame_List[5][0];
    while (true){
      if (current == null)
        break;
      next = current.dirty;
      current.update(dt, 0);
      current = next;
    }

    current = _RoomGame_List[6][0];
    while (true){
      if (current == null)
        break;
      next = current.dirty;
      current.update(dt, 0);
      current = next;
    }
  }

  public static void drawAll(Graphics graphics){
    Actor actor
        = _RoomGame_Head;
    while (true){
      if (actor == null)
        break;
      if (actor._bActive == true)
        actor.paint(graphics);
      actor = actor._nxt;
    }


    actor = _RoomGame_Last[1][0];
    while (actor != null){
      actor.paintHealth(graphics);
      actor = actor.linked;
    }


    for (int i = 0; i < _RoomGame_CellSize; i++){
      actor = _RoomGame_Last[0][i];
      while (actor != null){
        actor.paintHealth(graphics);
        actor = actor.linked;
      }
    }


    GameBoard.drawLane(graphics, 1, false);

    for (int i = 0; i < _RoomGame_CellSize; i++){
      actor = _RoomGame_Last[2][i];
      while (actor != null){
        if (actor.type == 2)
          actor.paintCountdown(graphics);
        actor = actor.linked;
      }
    }
  }

}
