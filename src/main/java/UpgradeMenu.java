/*
 * Drives the screen shown after a board, with two layouts chosen by screenMode. Modes 0 to 4 draw
 * a framed panel with up to two wrapped text rows around a tiled sprite strip. Mode 5 draws a
 * scrollable list in which one unit upgrade can be raised a level. loadStage must run once per
 * stage before enterScreen, which picks the mode and calls layoutMenu to fix every position paint
 * reads. handleKey only records input; update consumes it, changes GameScreen3 progress, and
 * returns 0 to stay or 11, 12, 13 or 19.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu
{
	/**
	 * Held-key bits from handleKey: 16 is confirm, and 8 and 4 move the list selection in mode 5.
	 */
	private static int keyMask = 0;
	/**
	 * Key code of the last type-3 event, or -1 once consumed.
	 */
	private static int pendingKey = -1;
	private static int tickAccumulator = 0;
	/**
	 * Set from outside. A value of 0 makes enterScreen pick a result mode from the board outcome,
	 * and any other value gives mode 0. It is reset to -1 whenever a key leaves the screen.
	 */
	public static int selectState;

	/**
	 * Set when a dialog closes, so the next update rebuilds the soft keys.
	 */
	private static boolean needRefresh = false;
	/**
	 * Progress rule applied on leaving: 1 advances the world's unlocked count, 0 returns 13, and
	 * any other value returns 11.
	 */
	public static int choice;

	// Upgrade index shown on each list row
	private static final int[] rowOrder = { 3, 0, 6, 2, 1, 4, 5 };
	/**
	 * Panel colours indexed by screenMode 0 to 5.
	 */
	private static final int[] bgColors = { 0x790606, 0x112000, 0x112000, 0x112000, 0x0C2E67, 0x112000 };
	private static final int[] fgColors = { 0xCA0000, 0x556310, 0x556310, 0x556310, 0x3D65A9, 0x556310 };
	/**
	 * Image ids for sprites, loaded one per loadStage stage 0 to 4.
	 */
	private static final int[] iconIds = { 262248, 131131, 262249, 262250, 262251 };
	private static SpritePlayer[] sprites;
	private static SpritePlayer levelMarkSprite;
	/**
	 * String ids behind labels. slotTable and screenLabel index into labels, not into this table.
	 */
	private static final int[] labelIndex = { 77, 63, 78, 64, 56, 79, 67, 81, 65, 66, 74, 76 };
	private static String[] labels;

	/**
	 * Index into labels of the banner title for each screenMode.
	 */
	private static final int[] screenLabel = { 10, 0, 0, 1, 1, 7 };
	public static int screenMode;
	/**
	 * Which entry of sprites forms the strip in modes 0 to 4.
	 */
	private static int[] spriteIndex = { 0, 1, 1, 1, 1 };

	/**
	 * True from an upgrade until its flash animation ends, and list input is ignored meanwhile.
	 */
	private static boolean actionDone;

	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int[] rowY;
	private static int textY;
	/**
	 * Wrapped lines built by layoutMenu and drawn by paint; null when that row has no label.
	 */
	private static String[] firstRowLines;
	private static String[] secondRowLines;

	/**
	 * For each screenMode, the label indices of the upper and lower text rows; 0xFFFFFFFF is -1
	 * and means no label.
	 */
	private static final int[][] slotTable = { { 0xFFFFFFFF, 4 }, { 2, 0xFFFFFFFF }, { 11, 0xFFFFFFFF }, { 3, 5 }, { 6, 5 }, { 0xFFFFFFFF, 0xFFFFFFFF } };

	private static int itemCount;
	private static int selectedIndex;
	/**
	 * Cap on levels: an upgrade to level + 1 is refused while level + 1 exceeds it.
	 */
	public static int maxUpgrades;

	private static int listX, listY, cellWidth, listHeight, cellHeight;
	private static int visibleCount, scrollOffset;
	private static int levelMarkX, levelMarkSpacing, arrowX, upArrowY, downArrowY;
	private static int blinkTimer;
	private static boolean blinkOn;

	private static boolean canUpgrade;
	// Tab button icons
	private static int[] tabIds =
	{
		262186,
		262178,
		262180,
		262184,
		262182,
		262176,
		262336,
		262174
	};
	private static SpritePlayer[] tabSprites;
	private static Panel panel;

	/**
	 * With the current tables this returns 8, the number of tab icons, which is how many loadStage
	 * stages it takes to fill tabSprites.
	 */
	public static int rowCapacity()
	{
		return Math.max( 5, Math.max( tabIds.length, 3 ) );
	}

	/**
	 * Loads one slice per call. Stage 0 allocates the arrays and the title panel, so it must run
	 * first. Each stage also loads that stage's tab icon, and for stages below 5 its strip icon.
	 */
	public static void loadStage( int stage )
	{
		if( stage == 0 )
		{
			sprites = new SpritePlayer[ 5 ];
			tabSprites = new SpritePlayer[ tabIds.length ];
			panel = new Panel();
			panel.setLayout( 0, 0, 0 );
			panel.setTitle( Strings.getText( 81 ), null, 3 );
			panel.setSize( GameScreen.screenWidth, GameScreen.screenHeight );
		}
		else if( stage == 1 )
		{
			levelMarkSprite = new SpritePlayer( ImageLoader.load( 262334, false ), false );
			selectState = -1;
		}
		else if( stage == 2 && labels == null )
		{
			labels = new String[ 12 ];
			for( int i = 0; i < 12; i++ )
			{
				labels[ i ] = Strings.getText( labelIndex[ i ] );
			}
			rowY = new int[ 2 ];
		}

		if( stage < 5 )
		{
			sprites[ stage ] = new SpritePlayer( ImageLoader.load( iconIds[ stage ], false ), true );
		}

		tabSprites[ stage ] = new SpritePlayer( ImageLoader.load( tabIds[ stage ], false ), true );
	}

	/**
	 * Expects all five icon slots to be filled, which holds once loadStage has run stages 0 to 4.
	 */
	public static void release()
	{
		if( sprites != null )
		{
			for( int i = 0; i < 5; i++ )
			{
				sprites[ i ].release();
			}
			sprites = null;
		}
		if( tabSprites != null )
		{
			for( int i = 0; i < tabSprites.length; i++ )
			{
				tabSprites[ i ].release();
			}
			tabSprites = null;
		}
		if( levelMarkSprite != null )
		{
			levelMarkSprite.release();
			levelMarkSprite = null;
		}
		labels = null;
		rowY = null;
	}

	/**
	 * Maps item ids 21, 22, 25 and 31 onto upgrade slots 3, 5, 4 and 1 and returns that slot's
	 * level. Other ids from 8 up give 0, so itemLevel(22) returns upgradeLevels[5].
	 */
	public static int itemLevel( int itemIdx )
	{
		if( itemIdx >= 8 )
		{
			switch( itemIdx )
			{
				case 21:
					itemIdx = 3;
					break;
				case 22:
					itemIdx = 5;
					break;
				case 25:
					itemIdx = 4;
					break;
				case 31:
					itemIdx = 1;
					break;
				default:
					return 0;
			}
		}
		return itemIdx < 8 ? GameScreen3.upgradeLevels[ itemIdx ] : 0;
	}

	public static int update( int delta )
	{
		// Advances the shared scroll effect on every call, before the 16 ms gate.
		HudRenderer.advanceScroll( delta );

		if( needRefresh )
		{
			refreshSoftKeys();
			needRefresh = false;
		}

		tickAccumulator += delta;
		// Nothing runs until 16 ms build up, and a single step covers at most 333 ms.
		if( tickAccumulator < 16 )
		{
			return 0;
		}

		int dt = tickAccumulator;
		if( dt > 333 )
		{
			dt = 333;
		}
		tickAccumulator = 0;

		if( GameScreen.dialogVisible )
		{
			int[] dlgResult = GameScreen.panel.update( dt );
			if( dlgResult != null || ( keyMask & 0x10 ) != 0 )
			{
				GameScreen.dialogVisible = false;
				needRefresh = true;
				resetInput();
			}
			return 0;
		}

		if( screenMode == 5 )
		{
			HudRenderer.updatePulseTiles( dt );
			panel.update( dt );

			int prevSelected = selectedIndex;

			if( !actionDone )
			{
				if( ( keyMask & 0x08 ) != 0 )
				{
					resetInput();
					if( selectedIndex < itemCount - 1 )
					{
						selectedIndex++;
						// Scrolls down one cell once the new row's top reaches the list's middle.
						// It does so only while the last row's top is still at or below the list
						// bottom, so the list never scrolls past its end.
						if( ( listY - scrollOffset + selectedIndex * cellHeight ) >= ( listY + listHeight / 2 ) && ( listY - scrollOffset + ( itemCount - 1 ) * cellHeight ) >= ( listY + listHeight ) )
						{
							scrollOffset += cellHeight;
						}
						HudRenderer.resetPulseTile( 1 );
					}
				}
				else if( ( keyMask & 0x04 ) != 0 )
				{
					resetInput();
					if( selectedIndex > 0 )
					{
						selectedIndex--;
						// The test reduces to scrollOffset > 0, so while the list is scrolled at
						// all, each step up also scrolls up one cell.
						if( ( listY - scrollOffset ) < listY )
						{
							scrollOffset -= cellHeight;
						}
						HudRenderer.resetPulseTile( 0 );
					}
				}
			}

			if( !actionDone )
			{
				if( selectedIndex != prevSelected && !actionDone )
				{
					// The confirm soft key is shown only for rows below level 4, so keys are
					// rebuilt when the move crosses between a maxed and an unmaxed row.
					if( ( GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] < 4 && GameScreen3.upgradeLevels[ rowOrder[ prevSelected ] ] >= 4 ) || ( GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] >= 4 && GameScreen3.upgradeLevels[ rowOrder[ prevSelected ] ] < 4 ) )
					{
						refreshSoftKeys();
					}
				}

				blinkTimer += dt;
				// Flips blinkOn every 200 ms while no upgrade is running.
				if( blinkTimer >= 200 )
				{
					blinkTimer = 0;
					blinkOn = !blinkOn;
				}
			}

			if( ( pendingKey == 0 || ( keyMask & 0x10 ) != 0 ) && !actionDone )
			{
				selectState = -1;
				int upgradeIdx = rowOrder[ selectedIndex ];
				int level = GameScreen3.upgradeLevels[ upgradeIdx ];

				if( level < 4 )
				{
					resetInput();
					// With maxUpgrades 2, a row at level 2 would need level 3, so the refusal
					// dialog shows instead.
					if( level + 1 > maxUpgrades )
					{
						GameScreen.showDialog( Strings.getText( 80 ), Strings.getText( 82 ) );
						return 0;
					}
					GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ]++;
					actionDone = true;
					refreshSoftKeys();

					// Seven upgrades of four levels each make 28, so this dialog appears once the
					// last one is maxed.
					int totalLevel = 0;
					for( int i = 0; i < 7; i++ )
					{
						totalLevel += GameScreen3.upgradeLevels[ i ];
					}
					if( totalLevel == 28 )
					{
						GameScreen.showDialog( Strings.getText( 80 ), Strings.getText( 88 ) );
					}
					// Starts the flash animation; the actionDone branch below waits for it to
					// finish before leaving.
					GameScreen2.unitSprites[ GameScreen2.flashSpriteIndex ].selectSet( 0, 1, false );
				}
			}

			if( actionDone )
			{
				GameScreen2.unitSprites[ GameScreen2.flashSpriteIndex ].advance( dt );
				if( GameScreen2.unitSprites[ GameScreen2.flashSpriteIndex ].isFinished() )
				{
					resetInput();
					// Choice 1 adds one to the world's unlocked count. Past 9 in worlds 0 to 2,
					// the next world opens at level 0 and 12 is returned; past 9 in world 3, 13 is
					// returned. Choice 0 returns 13, and anything else returns 11.
					if( choice == 1 )
					{
						GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ]++;
						if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 && GameScreen3.selectedSlot < 3 )
						{
							GameScreen3.selectedSlot++;
							// maxUpgrades rises only when the selected row is not yet at level 4.
							if( GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] < 4 )
							{
								maxUpgrades++;
							}
							GameScreen3.maxSlot = GameScreen3.selectedSlot;
							GameScreen3.level = 0;
							return 12;
						}
						else if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 )
						{
							return 13;
						}
					}
					else
					{
						if( choice == 0 )
						{
							return 13;
						}
					}
					return 11;
				}
			}
		}
		else
		{
			// In mode 4, after a board from index 4 on with an upgrade still possible, the right
			// soft key or confirm opens the upgrade list.
			if( TileMap.currentIndex >= 4 && screenMode == 4 && canUpgrade && ( pendingKey == GameScreen3.softKeyRight || ( keyMask & 0x10 ) != 0 ) )
			{
				screenMode = 5;
				GameScreen.prizeLocked = false;
				layoutMenu();
				refreshSoftKeys();
				resetInput();
				GameScreen.pendingShow = false;
				Strings.stopSound();
				Strings.playSound( 131073, -1 );
			}
			else
			{
				// Ids 2, 7 and 15 match soft keys set by refreshSoftKeys. Key 23, key 2, or
				// confirm with selectState 1 returns 19.
				if( pendingKey == 23 || pendingKey == 2 || ( ( keyMask & 0x10 ) != 0 && selectState == 1 ) )
				{
					selectState = -1;
					return 19;
				}

				// Confirm with selectState 0 returns 19 while the board is not done, so the next
				// test sees confirm only after a finished board.
				if( pendingKey == 2 || ( ( keyMask & 0x10 ) != 0 && selectState == 0 && !GameBoard.isDone() ) )
				{
					selectState = -1;
					return 19;
				}

				if( pendingKey == 15 || ( ( keyMask & 0x10 ) != 0 && selectState == 0 ) )
				{
					selectState = -1;
					checkAchievements();
					resetInput();
					// Same choice rule as in the list branch, applied after checkAchievements.
					if( choice == 1 )
					{
						GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ]++;
						if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 && GameScreen3.selectedSlot < 3 )
						{
							GameScreen3.selectedSlot++;
							// selectedIndex here is 0 from enterScreen unless the list was opened
							// on this visit.
							if( GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] < 4 )
							{
								maxUpgrades++;
							}
							GameScreen3.maxSlot = GameScreen3.selectedSlot;
							GameScreen3.level = 0;
							checkAchievements();
							return 12;
						}
						else if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 )
						{
							return 13;
						}
					}
					else
					{
						if( choice == 0 )
						{
							return 13;
						}
					}
					return 11;
				}

				if( pendingKey == 7 )
				{
					// Soft key 7 in selectState 0 applies the choice rule while the world still
					// has fewer than ten unlocked. Otherwise it returns 13.
					if( selectState == 0 && GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] < 10 )
					{
						checkAchievements();
						if( choice == 1 )
						{
							GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ]++;
							if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 && GameScreen3.selectedSlot < 3 )
							{
								GameScreen3.selectedSlot++;
								if( GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] < 4 )
								{
									maxUpgrades++;
								}
								GameScreen3.maxSlot = GameScreen3.selectedSlot;
								GameScreen3.level = 0;
								return 12;
							}
							else if( GameScreen3.unlockedLevels[ GameScreen3.selectedSlot ] > 9 )
							{
								return 13;
							}
						}
						else
						{
							if( choice == 0 )
							{
								return 13;
							}
						}
						return 11;
					}
					selectState = -1;
					return 13;
				}
			}
		}

		return 0;
	}

	/**
	 * Scans the 40 achieved flags. At the first unset flag, if index 39 was just played and its
	 * notice is unseen, it shows that notice and stops. When all 40 are set, it shows the other
	 * notice once.
	 */
	private static void checkAchievements()
	{
		int achieved = 0;
		for( int i = 0; i < 40; i++ )
		{
			if( !GameScreen3.achieved[ i ] )
			{
				if( GameScreen2.levelIndex == 39 && !GameScreen.finalLevelNoticeShown )
				{
					GameScreen.showDialog( Strings.getText( 79 ), Strings.getText( 87 ) );
					GameScreen.finalLevelNoticeShown = true;
					return;
				}
			}
			else
			{
				achieved++;
			}
		}
		if( !GameScreen.allLevelsNoticeShown && achieved == 40 )
		{
			GameScreen.showDialog( Strings.getText( 69 ), Strings.getText( 70 ) );
			GameScreen.allLevelsNoticeShown = true;
		}
	}

	/**
	 * Draws mode 5 as the upgrade list, and modes 0 to 4 as the banner, text rows and sprite
	 * strip. The dialog banner is drawn last, on top.
	 */
	public static void paint( Graphics g )
	{
		if( screenMode != 5 )
		{
			HudRenderer.drawLabeledBar( g, panelX, panelY, panelWidth, panelHeight, labels[ screenLabel[ screenMode ] ], GameScreen.sfont, 0xFFFE41, 0xFEA700, bgColors[ screenMode ], fgColors[ screenMode ] );
		}

		int lineH = GameScreen.sfont.getHeight();
		if( screenMode != 5 )
		{
			for( int slot = 0; slot < 2; slot++ )
			{
				if( slotTable[ screenMode ][ slot ] == 0xFFFFFFFF && !hasSecondRow() )
				{
					continue;
				}

				int labelIdx = slotTable[ screenMode ][ slot ];
				// The label choice mirrors layoutMenu, which wrapped the lines drawn below, so the
				// two must change together.
				if( slot == 0 && screenMode == 4 )
				{
					if( TileMap.currentIndex < 4 || !canUpgrade )
					{
						labelIdx = slotTable[ 3 ][ slot ];
					}
				}

				if( slot == 1 )
				{
					if( hasSecondRow() )
					{
						if( TileMap.currentIndex < 3 )
						{
							labelIdx = 8;
						}
						else if( TileMap.currentIndex == 3 )
						{
							labelIdx = 9;
						}
					}
					else if( screenMode == 4 )
					{
						labelIdx = slotTable[ 3 ][ slot ];
					}
				}

				if( labelIndex[ labelIdx ] == -1 )
				{
					continue;
				}

				if( slot == 0 )
				{
					for( int line = 0; line < firstRowLines.length; line++ )
					{
						// Centres each wrapped line across the screen.
						int x = ( GameScreen.screenWidth - GameScreen.sfont.measureWidth( firstRowLines[ line ] ) ) / 2;
						GameScreen.sfont.drawText( g, firstRowLines[ line ], x, rowY[ slot ] + lineH * line, Graphics.TOP | Graphics.LEFT );
					}
				}
				else
				{
					for( int line = 0; line < secondRowLines.length; line++ )
					{
						int x = ( GameScreen.screenWidth - GameScreen.sfont.measureWidth( secondRowLines[ line ] ) ) / 2;
						GameScreen.sfont.drawText( g, secondRowLines[ line ], x, rowY[ slot ] + lineH * line, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}

		if( screenMode == 5 )
		{
			panel.paint( g );

			int itemX = listX;
			// tabY is the icon's top, centred in the current cell, and cellTop is the cell's top;
			// both are shifted up by the scroll offset.
			int tabY = listY + ( cellHeight - tabSprites[ 0 ].getOffsetHeight() ) / 2 - scrollOffset;
			int cellTop = listY - scrollOffset;

			for( int i = 0; i < itemCount; i++ )
			{
				// Rows scrolled above the list top are skipped, but they still advance both
				// positions.
				if( tabY - 5 + 1 < listY )
				{
					tabY += cellHeight;
					cellTop += cellHeight;
					if( tabY >= listY + listHeight )
					{
						break;
					}
					continue;
				}

				// cell background
				Panel.drawPanel( g, itemX, listY + i * cellHeight - scrollOffset, cellWidth, cellHeight, 0x0C2E67, 0x3D65A9, 1 );
				// highlighted background for the selected row
				if( i == selectedIndex )
				{
					Panel.drawPanel( g, itemX, listY + i * cellHeight - scrollOffset, cellWidth, cellHeight, 0xFFFE41, 0xFEA700, 1 );
				}
				g.setColor( 0xffffff );
				g.drawRect( itemX, listY + i * cellHeight - scrollOffset, cellWidth, cellHeight );

				int currentLevel = itemLevel( rowOrder[ i ] );

				if( i < itemCount && GameScreen.unitUnlocked[ rowOrder[ i ] ] )
				{
					tabSprites[ rowOrder[ i ] ].setFrame( 0 );
				}
				tabSprites[ rowOrder[ i ] ].draw( g, itemX + tabSprites[ 0 ].getOffsetX() + 5, tabY + tabSprites[ 0 ].getOffsetY() );

				if( GameScreen3.upgradeLevels[ rowOrder[ i ] ] > 0 && currentLevel > 0 )
				{
					GameScreen2.iconSprites[ currentLevel - 1 ].setFrame( 0 );
					GameScreen2.iconSprites[ currentLevel - 1 ].draw( g, itemX, tabY );
				}

				int barX = levelMarkX;
				int maxLevel = 4;
				for( int j = 0; j < maxLevel; j++ )
				{
					int spriteFrame;
					// Marks 2 and 3 depend on worlds 0 and 1 having all ten levels unlocked; until
					// then they use frame 2 or 3 by selection. Otherwise, marks below the row's
					// level use frame 1, so level 2 fills marks 0 and 1.
					if( ( j > 1 && GameScreen3.unlockedLevels[ j - 2 ] < 10 ) || i >= itemCount )
					{
						if( i == selectedIndex )
						{
							spriteFrame = 2;
						}
						else
						{
							spriteFrame = 3;
						}
					}
					else if( currentLevel > j )
					{
						spriteFrame = 1;
					}
					else
					{
						spriteFrame = 0;
					}
					levelMarkSprite.setFrame( spriteFrame );
					levelMarkSprite.draw( g, barX, cellTop + ( cellHeight - levelMarkSprite.getOffsetHeight() ) / 2 );
					barX += levelMarkSpacing;
				}

				tabY += cellHeight;
				cellTop += cellHeight;

				if( tabY >= listY + listHeight )
				{
					break;
				}
			}

			// Corner brackets follow the selected row, shifted by the scroll offset.
			HudRenderer.drawCorners( g, listX, listY + cellHeight * selectedIndex - scrollOffset, cellWidth, cellHeight );

			// Scroll arrows when rows are hidden above or below
			if( scrollOffset > 0 )
			{
				HudRenderer.scrollArrows[ 0 ].draw( g, arrowX, upArrowY );
			}
			// Shows the down arrow when the last row's bottom lies below the list's bottom.
			if( listY + itemCount * cellHeight - scrollOffset > listY + listHeight )
			{
				HudRenderer.scrollArrows[ 1 ].draw( g, arrowX, downArrowY );
			}
		}
		else
		{
			SpritePlayer sp = sprites[ spriteIndex[ screenMode ] ];
			int centerX = panelX + ( panelWidth >> 1 );

			if( screenMode == 0 )
			{
				sp.draw( g, centerX, textY );
			}
			else
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.setClip( panelX, panelY, panelWidth, panelHeight );

				int iconW = sp.getOffsetWidth();
				int startX = panelX - iconW;

				// Modes 1 and 2 build the strip outward from the centre. Frames 4 and 3 go at and
				// right of centre and frame 2 to its left. Frame 0 then fills both sides to one
				// icon past the panel edges, which the clip trims.
				if( screenMode == 1 || screenMode == 2 )
				{
					int centerTileX = panelX + ( panelWidth >> 1 ) - ( iconW >> 1 );
					int tileX = centerTileX;
					sp.setFrame( 4 );
					sp.draw( g, tileX, textY );
					tileX += iconW;
					sp.setFrame( 3 );
					sp.draw( g, tileX, textY );
					tileX += iconW;

					sp.setFrame( 0 );
					int endX = panelX + panelWidth + iconW;
					while( tileX <= endX )
					{
						sp.draw( g, tileX, textY );
						tileX += iconW;
					}

					tileX = centerTileX - iconW;
					sp.setFrame( 2 );
					sp.draw( g, tileX, textY );
					tileX -= iconW;

					sp.setFrame( 0 );
					while( tileX >= startX )
					{
						sp.draw( g, tileX, textY );
						tileX -= iconW;
					}
				}
				else
				{
					// Other modes tile the current frame from the right edge leftward.
					for( int pos = panelX + panelWidth; pos >= startX; pos -= iconW )
					{
						sp.draw( g, pos, textY );
					}
					if( screenMode == 4 )
					{
						int upgradeTextLines = 1;
						if( firstRowLines != null )
						{
							upgradeTextLines = firstRowLines.length;
						}
						int firstRowTextEndY = rowY[ 0 ] + lineH * upgradeTextLines;
						// Puts the three icons midway between the first row's last line and the
						// second row's top, with the outer two set 1.5 icon widths from centre.
						int separatorY = firstRowTextEndY + ( rowY[ 1 ] - firstRowTextEndY >> 1 );
						UpgradeMenu.sprites[ 2 ].draw( g, centerX, separatorY );
						int offsetX = UpgradeMenu.sprites[ 3 ].getOffsetWidth() * 3 / 2;
						UpgradeMenu.sprites[ 3 ].draw( g, centerX - offsetX, separatorY );
						UpgradeMenu.sprites[ 4 ].draw( g, centerX + offsetX, separatorY );
					}
				}
				// Restores the caller's clip saved above.
				g.setClip( clipX, clipY, clipW, clipH );
			}
		}

		if( GameScreen.dialogVisible )
		{
			GameScreen.paintBanner( g );
		}
	}

	public static void handleKey( int keyCode, int eventType )
	{
		if( GameScreen.dialogVisible )
		{
			GameScreen.panel.handleKey( keyCode, eventType );
		}

		// Uses the same bit mapping as LevelMenu: type 0 sets a bit and type 1 clears it. Input is
		// recorded here even while a dialog also takes the key.
		if( eventType == 0 || eventType == 1 )
		{
			int action = Strings.mapKey( keyCode );
			int mask = 0;
			switch( action )
			{
				case Canvas.KEY_NUM2:
					mask = 4;
					if( screenMode == 5 )
					{
					}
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
					if( screenMode == 5 )
					{
					}
			}
			if( eventType != 0 )
			{
				keyMask &= ~mask;
			}
			else
			{
				keyMask |= mask;
			}
		}
		else if( eventType == 3 )
		{
			pendingKey = keyCode;
		}
	}

	/**
	 * The lower row gets a label of its own only before index 4, outside mode 0, and when choice
	 * is non-zero.
	 */
	private static boolean hasSecondRow()
	{
		return TileMap.currentIndex < 4 && screenMode != 0 && choice != 0;
	}

	/**
	 * Must run after screenMode, canUpgrade and choice are final, since paint reads every position
	 * and wrapped line set here.
	 */
	private static void layoutMenu()
	{
		int availH = GameScreen.screenHeight - Strings.getSoftKeyHeight();
		int lineH = GameScreen.sfont.getHeight();
		panelWidth = GameScreen.screenWidth * 9 / 10;

		firstRowLines = null;
		secondRowLines = null;

		for( int row = 0; row < 2; row++ )
		{
			int labelIdx = slotTable[ screenMode ][ row ];
			if( row == 0 && screenMode == 4 )
			{
				if( TileMap.currentIndex < 4 || !canUpgrade )
				{
					labelIdx = slotTable[ 3 ][ row ];
				}
			}
			if( row == 1 )
			{
				if( hasSecondRow() )
				{
					if( TileMap.currentIndex < 3 )
					{
						labelIdx = 8;
					}
					else if( TileMap.currentIndex == 3 )
					{
						labelIdx = 9;
					}
				}
				else if( screenMode == 4 )
				{
					labelIdx = slotTable[ 3 ][ row ];
				}
			}

			if( labelIdx <= -1 || labelIndex[ labelIdx ] == -1 )
			{
				continue;
			}

			if( row == 0 )
			{
				firstRowLines = Panel.wrapText( labels[ labelIdx ], GameScreen.sfont, panelWidth );
			}
			else
			{
				secondRowLines = Panel.wrapText( labels[ labelIdx ], GameScreen.sfont, panelWidth );
			}
		}

		if( screenMode == 5 )
		{
			panelHeight = GameScreen.screenHeight;
			panelWidth = GameScreen.screenWidth;
			panelX = 0;
			panelY = 0;

			itemCount = 0;
			for( int i = 0; i < 7; i++ )
			{
				itemCount += GameScreen.unitUnlocked[ i ] ? 1 : 0;
			}
			int scrollButtonHeight = HudRenderer.scrollArrows[ 0 ].getOffsetHeight();
			// Room for cells is the screen height less the header, both arrows, a 20 px margin and
			// the soft keys.
			int maxHeight = panelHeight - panel.getHeaderHeight() - ( scrollButtonHeight << 1 ) - 20 - Strings.getSoftKeyHeight();
			cellHeight = tabSprites[ 0 ].getOffsetHeight() + 10;
			// Number of whole cells that fit, capped at the count of unlocked units.
			visibleCount = maxHeight / cellHeight;
			if( visibleCount > itemCount )
			{
				visibleCount = itemCount;
			}
			listHeight = cellHeight * visibleCount;
			// Centres the list in that room, below the header, a 10 px margin and the up arrow.
			listY = panel.getHeaderHeight() + 10 + scrollButtonHeight + ( maxHeight - listHeight ) / 2;
			cellWidth = panelWidth - 55;
			listX = panelX + ( panelWidth - cellWidth ) / 2;
			// Four level marks share the cell width left after the tab icon and 5 px. With
			// cellWidth 185 and a 40 px icon, each gets 35 px, and levelMarkX centres the first
			// mark in its slot.
			levelMarkSpacing = ( cellWidth - tabSprites[ 0 ].getOffsetWidth() - 5 ) / 4;
			levelMarkX = listX + tabSprites[ 0 ].getOffsetWidth() + 5 + ( levelMarkSpacing - levelMarkSprite.getOffsetWidth() ) / 2;
			scrollOffset = 0;
			arrowX = GameScreen.screenWidth / 2;
			upArrowY = panel.getHeaderHeight() + 5 + HudRenderer.scrollArrows[ 0 ].getOffsetY();
			downArrowY = panelHeight - Strings.getSoftKeyHeight() - scrollButtonHeight - 5 + HudRenderer.scrollArrows[ 1 ].getOffsetY();
			return;
		}
		else
		{
			// gapCount counts text lines: one for the title plus the wrapped lines of each row.
			int gapCount = 1;
			if( slotTable[ screenMode ][ 0 ] != 0xFFFFFFFF )
			{
				gapCount = 1 + firstRowLines.length;
			}
			if( slotTable[ screenMode ][ 1 ] != 0xFFFFFFFF || hasSecondRow() )
			{
				gapCount += secondRowLines.length;
			}

			panelHeight = gapCount * lineH;
			SpritePlayer sp = sprites[ spriteIndex[ screenMode ] ];
			if( screenMode == 0 )
			{
				rowY[ 1 ] = sp.getOffsetHeight();
			}
			else
			{
				rowY[ 1 ] = GameBoard.laneScrollRange + sp.getOffsetY();
			}
			panelHeight += rowY[ 1 ];

			// Adds up to two lines of padding, less on a short screen, then splits it into
			// gapCount + 1 gaps. For example, with lineH 10, rows of 2 and 1 lines and a 30 px
			// strip: gapCount is 4, height 70, padding 20, each gap 4.
			int padding = lineH << 1;
			if( availH - panelHeight < padding )
			{
				padding = availH - panelHeight;
			}
			panelHeight += padding;
			padding = padding / ( gapCount + 1 );

			panelX = GameScreen.screenWidth - panelWidth >> 1;
			panelY = GameScreen.screenHeight - panelHeight - Strings.getSoftKeyHeight() >> 1;

			rowY[ 0 ] = panelY;
			if( slotTable[ screenMode ][ 0 ] != 0xFFFFFFFF )
			{
				// Leaves one line plus a gap for the banner title when an upper row exists.
				rowY[ 0 ] += lineH + padding;
			}

			int firstRowLineCount = 1;
			if( firstRowLines != null )
			{
				firstRowLineCount = firstRowLines.length;
			}

			textY = rowY[ 0 ] + lineH * firstRowLineCount + padding;
			textY += sprites[ spriteIndex[ screenMode ] ].getOffsetY();

			rowY[ 1 ] += padding;
			// The lower row sits below the upper row's text, a gap, the strip height and another
			// gap. In the example above, rowY[1] is rowY[0] + 58.
			rowY[ 1 ] += rowY[ 0 ] + lineH * firstRowLineCount + padding;
		}
	}

	public static void enterScreen()
	{
		resetInput();

		if( selectState == 0 )
		{
			int maxIdx;
			// Scans from the second-to-last upgrade down for one below level 4. The last entry is
			// not checked, so it does not affect canUpgrade.
			for( maxIdx = GameScreen3.upgradeLevels.length - 2; maxIdx > -1 && GameScreen3.upgradeLevels[ maxIdx ] == 4; maxIdx-- )
			{
			}

			canUpgrade = maxIdx > -1;
			if( GameBoard.isDone() )
			{
				// The first clear of this board marks it achieved and uses mode 4; a repeat clear
				// uses mode 3.
				if( !GameScreen3.achieved[ TileMap.currentIndex ] )
				{
					GameScreen3.achieved[ TileMap.currentIndex ] = true;
					screenMode = 4;
				}
				else
				{
					screenMode = 3;
				}
			}
			else if( !canUpgrade )
			{
				screenMode = 2;
			}
			else if( !GameScreen3.achieved[ TileMap.currentIndex ] && TileMap.currentIndex >= 4 )
			{
				screenMode = 1;
			}
			else
			{
				screenMode = 2;
			}
		}
		else
		{
			screenMode = 0;
		}

		actionDone = false;
		selectedIndex = 0;
		layoutMenu();
	}

	private static void resetInput()
	{
		pendingKey = -1;
		keyMask = 0;
	}

	/**
	 * Soft keys per mode: 2 and 7 in modes 0 and 1, and 0 in mode 5 only for an unmaxed row before
	 * an upgrade. In other modes the key is 15, unless mode 4 allows the upgrade list, which gets
	 * softKeyRight.
	 */
	public static void refreshSoftKeys()
	{
		Strings.clearSoftKeys();
		if( GameScreen.dialogVisible )
		{
			Strings.setSoftKey( 1, 0 );
			return;
		}
		if( screenMode == 0 || screenMode == 1 )
		{
			Strings.setSoftKey( 2, 1 );
			Strings.setSoftKey( 7, 3 );
		}
		else if( screenMode == 5 )
		{
			if( !actionDone && GameScreen3.upgradeLevels[ rowOrder[ selectedIndex ] ] < 4 )
			{
				Strings.setSoftKey( 0, 1 );
			}
		}
		else
		{
			if( screenMode == 3 || TileMap.currentIndex < 4 || screenMode == 2 || !canUpgrade )
			{
				Strings.setSoftKey( 15, 1 );
			}
			else
			{
				Strings.setSoftKey( GameScreen3.softKeyRight, 1 );
			}
		}
	}
}
