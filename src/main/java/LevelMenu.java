/*
 * Shows a level picker for each of four worlds. init(0) builds one ten-entry Panel per world.
 * setState(1) opens the panel of GameScreen3.selectedSlot on GameScreen3.level. update, paint and
 * handleKey then act on that panel, or on the shared dialog while GameScreen.dialogVisible is set.
 * handleKey only records input in keyMask and pendingKey. update consumes that input once 16 ms
 * have built up, and returns 7 once a level is chosen, 8 on soft key 5, and 0 otherwise.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelMenu
{
	/**
	 * Bits of keys held down, set by handleKey: 4, 1, 16, 2 and 8 stand for keys mapped to num 2,
	 * 4, 5, 6 and 8. Bit 16 acts as confirm in update.
	 */
	private int keyMask = 0;

	/**
	 * Key code of the last event of type 3, or -1 once reset() has consumed it.
	 */
	private int pendingKey = -1;

	/**
	 * Milliseconds gathered since update last ran its logic.
	 */
	private int tickAccumulator;

	/**
	 * Set when soft keys must be rebuilt on the next update.
	 */
	private boolean dirty;

	private Panel[] rows;

	private byte state;

	/** String ids of the level names, one row per world. */
	private static int[][] textIds =
	{
		{
			100,
			101,
			102,
			103,
			104,
			105,
			106,
			107,
			108,
			109
		},
		{
			110,
			111,
			112,
			113,
			114,
			115,
			116,
			117,
			118,
			119
		},
		{
			120,
			121,
			122,
			123,
			124,
			125,
			126,
			127,
			128,
			129
		},
		{
			130,
			131,
			132,
			133,
			134,
			135,
			136,
			137,
			138,
			139
		}
	};
	private static int[] lockIds =
	{
		92,
		93,
		94,
		95
	};

	public final void init( int step )
	{
		if( step == 0 )
		{
			rows = new Panel[ 4 ];
			SpritePlayer iconSprite = new SpritePlayer( ImageLoader.load( new int[]{ 262229, 262229 }, true ), false );
			for( int row = 0; row < 4; row++ )
			{
				rows[ row ] = new Panel();
				rows[ row ].setLayout( 0, 10, 0 );
				rows[ row ].setAlignment( 3 );
				rows[ row ].minItemHeight = 40;
				rows[ row ].setTitleImage( Strings.getText( 91 ), null, 3 );
				for( int col = 0; col < 10; col++ )
				{
					String cellText = Strings.getText( textIds[ row ][ col ] );
					// Columns past the unlocked count get the shared icon sprite. With
					// unlockedLevels[row] at 3, columns 4 to 9 carry it.
					if( GameScreen3.unlockedLevels[ row ] < col )
					{
						rows[ row ].setItem( col, 0, cellText, iconSprite, 0 );
					}
					else
					{
						rows[ row ].setItem( col, 0, cellText, null, 0 );
					}
				}
				rows[ row ].setSize( Strings.getScreenWidth(), Strings.getScreenHeight() );
			}
		}
	}

	public final void setState( byte newState )
	{
		state = newState;
		if( state == 1 )
		{
			// Selects the last played level in the open world's panel.
			rows[ GameScreen3.selectedSlot ].setSelected( GameScreen3.level );
		}
		dirty = true;
	}

	public final int update( int dt )
	{
		if( dirty )
		{
			Strings.clearSoftKeys();
			if( GameScreen.dialogVisible )
			{
				Strings.setSoftKey( 1, 0 );
			}
			else if( state == 1 )
			{
				rows[ GameScreen3.selectedSlot ].setSoftKey( -1, 0 );
				rows[ GameScreen3.selectedSlot ].setSoftKey( -1, 1 );
				rows[ GameScreen3.selectedSlot ].setSoftKey( 0, 0 );
				rows[ GameScreen3.selectedSlot ].setSoftKey( 5, 1 );
				rows[ GameScreen3.selectedSlot ].show();
			}
			dirty = false;
		}
		int elapsed;
		tickAccumulator += dt;
		// Logic runs only once 16 ms have built up, and a long gap is clamped to 333 ms so one
		// step never covers more.
		if( tickAccumulator < 16 )
		{
			return 0;
		}
		if( ( elapsed = tickAccumulator ) > 333 )
		{
			elapsed = 333;
		}
		tickAccumulator = 0;
		if( GameScreen.dialogVisible )
		{
			int[] result = GameScreen.panel.update( elapsed );
			// A confirm press or any dialog result closes the dialog. reset() drops the key so it
			// does not also act on the level list.
			if( ( keyMask & 0x10 ) != 0 || result != null )
			{
				GameScreen.dialogVisible = false;
				reset();
				dirty = true;
			}
			return 0;
		}
		if( state == 1 )
		{
			int[] result = rows[ GameScreen3.selectedSlot ].update( elapsed );
			if( ( keyMask & 0x10 ) != 0 || pendingKey == 0 || result != null && result[ 0 ] == 1 )
			{
				reset();
				// A selected column beyond the unlocked count shows a dialog instead of starting
				// the level.
				if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] < rows[ GameScreen3.selectedSlot ].getSelected() )
				{
					GameScreen.showDialog( Strings.getText( 96 ), Strings.getText( 97 ) );
					GameScreen.panel.minItemHeight = 3;
					dirty = true;
					return 0;
				}
				GameScreen3.level = rows[ GameScreen3.selectedSlot ].getSelected();
				// Flattens world and column into one index: world 2, column 3 gives 23.
				GameScreen2.levelIndex = GameScreen3.selectedSlot * 10 + GameScreen3.level;
				return 7;
			}
			if( pendingKey == 5 )
			{
				reset();
				return 8;
			}
		}
		return 0;
	}

	public final void paint( Graphics g )
	{
		if( state == 1 )
		{
			rows[ GameScreen3.selectedSlot ].paint( g );
		}
		if( GameScreen.dialogVisible )
		{
			GameScreen.paintBanner( g );
		}
	}

	public final void handleKey( int keyCode, int eventType )
	{
		if( GameScreen.dialogVisible )
		{
			GameScreen.panel.handleKey( keyCode, eventType );
		}
		else
		{
			if( state == 1 )
			{
				rows[ GameScreen3.selectedSlot ].handleKey( keyCode, eventType );
			}
		}
		if( eventType == 0 || eventType == 1 )
		{
			int action = Strings.mapKey( keyCode );
			int mask = 0;
			switch( action )
			{
				case Canvas.KEY_NUM2:
					mask = 4;
					break;
				case Canvas.KEY_NUM4:
					mask = 1;
					break;
				case Canvas.KEY_NUM5:
					mask = 16;
					break;
				case Canvas.KEY_NUM6:
					mask = 2;
					break;
				case Canvas.KEY_NUM8:
					mask = 8;
					break;
				default:
					break;
			}
			switch( keyCode )
			{
				case Canvas.KEY_STAR:
					// With cheats on, a star press unlocks up to the selected column. Picking
					// column 9 stores 10 instead, so no column is past the count.
					if( GameScreen3.cheatsEnabled && eventType == 0 && state == 1 )
					{
						int unlocked = rows[ GameScreen3.selectedSlot ].getSelected();
						GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] = unlocked;
						if( unlocked == 9 )
						{
							GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] = 10;
						}
						// setState re-selects GameScreen3.level and marks soft keys dirty, so the
						// chosen column is selected again right after.
						setState( state );
						rows[ GameScreen3.selectedSlot ].setSelected( unlocked );
					}
					break;
			}
			// Type 0 sets the key's bit and type 1 clears it, so keyMask tracks keys held down.
			if( eventType != 0 )
			{
				keyMask &= ~mask;
			} else {
				keyMask |= mask;
			}
		} else if( eventType == 3 )
		{
			pendingKey = keyCode;
		}
	}

	/**
	 * Clears the held bits and the pending key so one press is not handled twice.
	 */
	private void reset()
	{
		pendingKey = -1;
		keyMask = 0;
	}
}
