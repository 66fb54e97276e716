/*
 * Drives a four-entry menu whose entries unlock from progress held in GameScreen3. init loads the
 * header panel and sprites, and setSelected marks each entry open, locked or selected. show lays
 * out the rows and decides whether the list must scroll, and updateScroll shifts the list to keep
 * the selection in view. keyEvent only records key state in keyFlag and lastKey; update consumes
 * it on throttled ticks, moves the selection, runs the shared label-scroll animation and returns a
 * code to the caller. paint draws everything from the layout fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {

    /**
     * The same bit values serve two masks: keyFlag records which of keys 2, 4, 5, 6 and 8 are down
     * (see keyEvent), while itemFlags uses F_UP for an open entry, F_PRESSED for a locked one and
     * F_DOWN for the selected one (see setSelected).
     */
    private static final int F_PRESSED = 1;
    private static final int F_UP = 2;
    private static final int F_DOWN = 4;
    private static final int F_LEFT = 8;
    private static final int F_SOFT = 16;
    /**
     * Text ids of the four entry labels; its length fixes the size of every per-item array.
     */
    private static final int[] ITEM_LABEL = {92, 93, 94, 95};
    private SpritePlayer spr;
    private SpritePlayer sprMed;
    private SpritePlayer sprStarEnable;
    private SpritePlayer sprStarDisable;
    private Panel statusBar;
    private int statusHeight;
    private int itemX;
    private int itemWidth;
    private int[] itemY = new int[ITEM_LABEL.length];
    private int[] itemHeight = new int[ITEM_LABEL.length];
    private int itemSpan;
    private int visibleCount;
    /**
     * scrollTop is -1 when the whole list fits; otherwise it is the top of the visible band and
     * visibleHeight is its height, and clipping, row skipping, arrows and updateScroll all depend
     * on it.
     */
    private int scrollTop;
    private int visibleHeight;
    /**
     * Pixels subtracted from every itemY when painting.
     */
    private int scrollPosition;
    private int topArrowY;
    private int bottomArrowY;
    /**
     * -1 means no pending key code.
     */
    private int lastKey = -1;
    private int keyFlag;
    private int animTime;
    private boolean textChanged;
    /**
     * Static, so the animation phase and the scroll fraction (0 to 256) are shared by every
     * instance and persist across show calls.
     */
    private static int textStage;
    private static int textScroll;
    /**
     * One label cycle lasts 7000 ms: hold at start 1000, scroll 2500, hold at end 1000, scroll
     * back 2500.
     */
    private static final int STOP_CONST = 1000;
    private static final int SHOW_CONST = 1000;
    private static final int SCROLL_CONST = 2500;
    private int selectedItem;
    private String[] itemLabel = new String[ITEM_LABEL.length];
    private int[] itemLabelX = new int[ITEM_LABEL.length];
    private int[] itemFlags = new int[ITEM_LABEL.length];

    public void init() {

        // Each resource is created only when absent, so a repeated init keeps existing objects but
        // still recomputes the metrics below.
        if (statusBar == null) {
            statusBar = new Panel();
            statusBar.setLayout(0, 0, 0);
            statusBar.setTitle(Strings.getText(90), null, 3);
            statusBar.setStyle(3);
            statusBar.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
        }

        if (spr == null) {
            spr = new SpritePlayer(ImageLoader.load(262228, true), false);
        }

        if (sprMed == null) {
            sprMed = new SpritePlayer(ImageLoader.load(262229, true), false);
        }

        if (sprStarEnable == null) {
            sprStarEnable = new SpritePlayer(ImageLoader.load(262227, true), false);
        }

        if (sprStarDisable == null) {
            sprStarDisable = new SpritePlayer(ImageLoader.load(262226, true), false);
        }

        // Статус бар
        statusHeight = statusBar.getHeaderHeight();
        // Rows take 90% of the screen width, centered; 240 px gives itemWidth 216 and itemX 12.
        itemWidth = GameScreen.screenWidth * 9 / 10;
        itemX = (GameScreen.screenWidth - itemWidth) / 2;

        initText();
    }

    private void initText() {
        for (int i = 0; i < ITEM_LABEL.length; i++) {
            itemLabel[i] = Strings.getText(ITEM_LABEL[i]);
            itemLabelX[i] = (GameScreen.screenWidth - GameScreen.sfont.measureWidth(itemLabel[i])) / 2;
        }
    }

    /**
     * After this, init must run again before show or paint, since both dereference the sprites.
     */
    public void dispose() {
        statusBar = null;
        spr.release();
        spr = null;
        sprMed.release();
        sprMed = null;
        sprStarEnable.release();
        sprStarEnable = null;
        sprStarDisable.release();
        sprStarDisable = null;
    }

    public int update(int frameTime) {
        for (int i = 0; i < ITEM_LABEL.length; i++) {
            // Only an entry carrying F_DOWN advances textStage, so the label animation pauses when
            // none is selected; it uses the raw frameTime, before the 16 ms throttle below.
            if ((itemFlags[i] & F_DOWN) != 0) {
                // Выполняем анимацию
                if ((textStage += frameTime) > STOP_CONST + SHOW_CONST + SCROLL_CONST * 2) {
                    textStage -= STOP_CONST + SHOW_CONST + SCROLL_CONST * 2;
                }

                if (textStage < STOP_CONST) {
                    textScroll = 0;
                } else if (textStage < STOP_CONST + SCROLL_CONST) {
                    // Ramp up: at textStage 2250, (1250 << 8) / 2500 gives 128, half the overflow.
                    textScroll = ((textStage - STOP_CONST) << 8) / SCROLL_CONST;
                } else if (textStage < STOP_CONST + SHOW_CONST + SCROLL_CONST) {
                    textScroll = 1 << 8;
                } else {
                    // Ramp back down, reaching 0 as textStage nears 7000.
                    textScroll = (1 << 8) - ((textStage - STOP_CONST - SHOW_CONST - SCROLL_CONST) << 8) / SCROLL_CONST;
                }
            }
        }
        
        // Set by show, so soft keys are rebuilt once on the first tick after show.
        if (textChanged) {
            updateSoftKeys();
            textChanged = false;
        }

        // Time accumulates until at least 16 ms have passed, and a stall is capped at 333 ms, so
        // input and HUD animation never jump more than a third of a second.
        animTime += frameTime;
        if (animTime < 16) {
            return 0;
        }

        if (animTime > 333) {
            animTime = 333;
        }
        frameTime = animTime;
        animTime = 0;

        // While a dialog is up only the dialog updates; the select key or any clicked button
        // dismisses it, and pending input is dropped so it does not also act on the menu.
        if (GameScreen.dialogVisible) {

            int[] clikedButton = GameScreen.panel.update(frameTime);

            // Если нажали кнопку выбора, тогда скрываем сообщение
            if ((keyFlag & F_SOFT) != 0 || clikedButton != null) {
                GameScreen.dialogVisible = false;
                updateSoftKeys();
            }

            releasekey();
            return 0;
        }

        HudRenderer.updatePulseTiles(frameTime);
        HudRenderer.advanceCornerTiles(frameTime);

        // Confirm comes from key 5 or lastKey 0. Entry 0 is always enterable; entry i needs
        // unlockedLevels[i - 1] above 9, the same rule setSelected uses. Success stores the slot
        // and returns 20, otherwise a notice dialog opens and 0 is returned.
        if ((keyFlag & F_SOFT) != 0 || lastKey == 0) {
            releasekey();
            if (selectedItem == 0 || selectedItem > 0 && GameScreen3.unlockedLevels[selectedItem - 1] > 9) {
                GameScreen3.selectedSlot = selectedItem;
                return 20;
            }
            GameScreen.showDialog(Strings.getText(98), Strings.getText(99));
            updateSoftKeys();
            releasekey();
            return 0;
        }

        // Оброботка событий
        if (lastKey == 13) {
            releasekey();
            return 6;
        }
        // Key 8 moves the selection one row down the list and key 2 one row up, stopping at either
        // end; setSelected rebuilds the flags before updateScroll reads selectedItem.
        if ((keyFlag & F_LEFT) != 0) {
            if (selectedItem < ITEM_LABEL.length - 1) {
                selectedItem++;
                setSelected(selectedItem);
                updateScroll();
                HudRenderer.resetPulseTile(1);
            }
        } else if ((keyFlag & F_DOWN) != 0) {
            if (selectedItem > 0) {
                selectedItem--;
                setSelected(selectedItem);
                updateScroll();
                HudRenderer.resetPulseTile(0);
            }
        }

        // keyFlag is cleared on every processed tick, so each press moves the selection at most
        // one step.
        releasekey();
        return 0;
    }

    public void paint(Graphics g) {

        statusBar.paint(g);

        int lineHeight = GameScreen.sfont.getHeight();

        // In scrolling mode the clip is the visible band plus 4 px above and below, leaving room
        // for frame edges.
        if (scrollTop > -1) {
            g.setClip(0, scrollTop - 4, GameScreen.screenWidth, visibleHeight + 8);
        }
        for (int i = 0; i < ITEM_LABEL.length; i++) {

            int pozY = itemY[i] - scrollPosition;

            // Rows not fully inside the band are skipped rather than partly drawn.
            if (scrollTop > -1 && ((pozY + itemHeight[i] > scrollTop + visibleHeight) || (pozY < scrollTop))) {
                continue;
            }

            // Выводим подложку меню
            HudRenderer.drawFrame(g, itemX, pozY, itemWidth, itemHeight[i]);

            // Выводим фон пункта
            if ((itemFlags[i] & F_DOWN) != 0) {
                if ((itemFlags[i] & F_UP) != 0) {
                    Panel.drawPanel(g, itemX, pozY, itemWidth, lineHeight, 0xFFFE41, 0xFEA700, 1);
                    Panel.drawPanel(g, itemX, pozY + lineHeight, itemWidth, itemHeight[i] - lineHeight, 0x03354B, 0x068BB0, 1);
                } else {
                    Panel.drawPanel(g, itemX, pozY, itemWidth, itemHeight[i], 0xB1B79E, 0x929783, 1);
                }

                HudRenderer.drawCorners(g, itemX, pozY, itemWidth, itemHeight[i]);
            } else {

                if ((itemFlags[i] & F_UP) != 0) {
                    Panel.drawPanel(g, itemX, pozY, itemWidth, lineHeight, 0xA2B842, 0x6C7D1F, 1);
                    Panel.drawPanel(g, itemX, pozY + lineHeight, itemWidth, itemHeight[i] - lineHeight, 0x112000, 0x556310, 1);
                } else {
                    Panel.drawPanel(g, itemX, pozY, itemWidth, itemHeight[i], 0x858C65, 0x595F40, 1);
                }
            }

            // Если есть звезды, тогда выводим их
            if ((itemFlags[i] & F_UP) != 0) {
                // Ten star slots are spaced evenly and centered: with itemWidth 216, starW is 21
                // and the leftover 6 px gives offsetCenter 3.
                int starW = (itemWidth - 5) / 10;
                int offsetCenter = (itemWidth - starW * 10) / 2;
                int starX = offsetCenter + itemX + 5;
                int starY = pozY + lineHeight + sprMed.getOffsetY() + 5;

                // Отрисовываем звезды
                for (int star = 0; star < 10; star++) {

                    // Slots whose index exceeds the entry's unlockedLevels value use sprMed; the
                    // rest show enabled or disabled from achieved, indexed ten per entry.
                    if (GameScreen3.unlockedLevels[i] < star) {
                        sprMed.draw(g, starX + sprMed.getOffsetX(), starY);
                    } else if (GameScreen3.achieved[i * 10 + star]) {
                        sprStarEnable.draw(g, starX + sprMed.getOffsetX(), starY);
                    } else {
                        sprStarDisable.draw(g, starX + sprMed.getOffsetX(), starY);
                    }

                    starX += starW;
                }
            } else {
                // Выводим картинку
                spr.draw(g, itemX + spr.getOffsetX() + 5, pozY + itemHeight[i] / 2);
            }

            // Если уровень доступен, тогда рисуем полосу
            if ((itemFlags[i] & F_UP) != 0) {
                // Two-pixel white-over-black separator under the header strip.
                g.setColor(0xFFFFFF);
                g.fillRect(itemX, pozY + lineHeight, itemWidth, 1);
                g.setColor(0x000000);
                g.fillRect(itemX, pozY + lineHeight + 1, itemWidth, 1);
            }

            // Выводим текст, длинный текст прокручивается
            String label = itemLabel[i];
            int labelX = GameScreen.screenWidth - itemWidth + sprMed.getOffsetWidth() + 5;
            int labelWidth = itemWidth * 3 / 4;
            int textWidth = GameScreen.sfont.measureWidth(label);
            // The current clip is saved so the label clip does not leak into the next row; it is
            // restored after drawing.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(labelX, pozY, labelWidth, GameScreen.sfont.getHeight());
            // labelWidth is reduced by one before the test. Long labels slide left by a fraction
            // of their overflow: textWidth 200 against labelWidth 161 overflows by 39, so at
            // textScroll 128 the text shifts 19 px. textScroll is shared, so every overflowing
            // label moves in step; short labels are centered in the box.
            if (textWidth > --labelWidth) {
                GameScreen.sfont.drawText(g, label, labelX - ((textWidth - labelWidth) * textScroll >> 8), pozY, Graphics.TOP | Graphics.LEFT);
            } else {
                GameScreen.sfont.drawText(g, label, labelX + (labelWidth >> 1), pozY, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // Выводим стрелочки
        if (scrollTop > -1) {
            // Стрелки вверх
            if (selectedItem > visibleCount - 1) {
                HudRenderer.scrollArrows[0].draw(g, GameScreen.screenWidth / 2, topArrowY);
            }

            // Стрелки вниз
            if (selectedItem < ITEM_LABEL.length - 1) {
                HudRenderer.scrollArrows[1].draw(g, GameScreen.screenWidth / 2, bottomArrowY);
            }
        }

        if (GameScreen.dialogVisible) {
            GameScreen.paintBanner(g);
        }
    }

    /**
     * Only records state; every action happens in update. While a dialog is visible, keys go to
     * its panel and are still recorded here.
     */
    public void keyEvent(int keyCode, int keyType) {

        if (GameScreen.dialogVisible) {
            GameScreen.panel.handleKey(keyCode, keyType);
        }

        switch (keyType) {
            case 0: // нажатие
            case 1: // отпускание
                // Keys other than 2, 4, 5, 6 and 8 leave mask at 0, so keyFlag stays unchanged.
                int keyIndex = Strings.mapKey(keyCode);
                int mask = 0;

                switch (keyIndex) {
                    case Canvas.KEY_NUM2:
                        mask = F_DOWN;
                        break;
                    case Canvas.KEY_NUM4:
                        mask = F_PRESSED;
                        break;
                    case Canvas.KEY_NUM5:
                        mask = F_SOFT;
                        break;
                    case Canvas.KEY_NUM6:
                        mask = F_UP;
                        break;
                    case Canvas.KEY_NUM8:
                        mask = F_LEFT;
                        break;
                }

                if (keyType == 1) {
                    keyFlag &= ~mask;
                } else {
                    keyFlag |= mask;
                }

                break;
            // Keeps the raw code, which update compares with 0 and 13.
            case 3:
                lastKey = keyCode;
                break;
        }

    }

    private void releasekey() {
        keyFlag = 0;
        lastKey = -1;
    }

    /**
     * Outside a dialog the soft-key entries are 0 and 13, the same values update tests in lastKey;
     * with a dialog up only one entry is set.
     */
    private static void updateSoftKeys() {
        Strings.clearSoftKeys();
        if (GameScreen.dialogVisible) {
            Strings.setSoftKey(1, 1);
            return;
        }
        Strings.setSoftKey(0, 1);
        Strings.setSoftKey(13, 3);
    }

    /**
     * Needs init first (statusHeight, sprMed, arrows) and reads itemFlags, so row heights follow
     * the last setSelected call.
     */
    public void show() {
        releasekey();

        textChanged = true;
        GameMidlet.getInstance().resetFrameTimes();

        // Определяем высоту и темат
        int availHeight = GameScreen.screenHeight - Strings.getSoftKeyHeight() - statusHeight;

        int arrowHeight = HudRenderer.scrollArrows[0].getOffsetHeight();

        int startY = statusHeight + 10;
        int nextY = startY;
        int labelHeight = GameScreen.sfont.getHeight();
        scrollTop = -1;
        visibleHeight = -1;
        // One row pitch: a text line, the star sprite height and 20 px of spacing.
        itemSpan = labelHeight + sprMed.getOffsetHeight() + 20;

        // Вычисляем безразмерную сетку меню
        for (int i = 0; i < ITEM_LABEL.length; i++) {


            // Locked rows collapse to one text line and drop a quarter pitch; open rows hold the
            // label, the star row and 10 px.
            if ((itemFlags[i] & F_PRESSED) != 0) {
                itemHeight[i] = labelHeight;
                itemY[i] = nextY + itemSpan / 4;
            } else {
                itemHeight[i] = labelHeight + sprMed.getOffsetHeight() + 10;
                itemY[i] = nextY;
            }
            // Go to some next item
            nextY += itemSpan;
        }

        int menuHeight = itemSpan * ITEM_LABEL.length;
        topArrowY = startY;
        bottomArrowY = startY + itemSpan * ITEM_LABEL.length - HudRenderer.scrollArrows[1].getOffsetY();

        // Проверяем выходит ли меню за границу области отображения
        if (menuHeight > availHeight) {

            // Вычисляем возможное число отображаймых дорожек
            int deltaHeight = availHeight - arrowHeight * 2;
            visibleCount = deltaHeight / itemSpan;
            // Вычисляем новую высоты начальной точки отображения
            startY = startY + arrowHeight;
            visibleHeight = visibleCount * itemSpan;
            scrollTop = startY + (deltaHeight - visibleHeight) / 2;
            int rowY = scrollTop;
            for (int i = 0; i < ITEM_LABEL.length; i++) {
                if ((itemFlags[i] & F_PRESSED) != 0) {
                    itemY[i] = rowY + itemSpan / 4;
                } else {
                    itemY[i] = rowY;
                }
                // Go to some next item
                rowY += itemSpan;
            }

            // The bottom arrow moves to the end of the area reserved above the lower arrow strip.
            bottomArrowY = startY + deltaHeight - HudRenderer.scrollArrows[1].getOffsetY();
        }
    }

    /**
     * Entry 0 is always open; entry i is open when unlockedLevels[i - 1] exceeds 9 and locked
     * otherwise. Only the entry equal to index gets F_DOWN, so an out-of-range index leaves none
     * selected.
     */
    public void setSelected(int index) {
        selectedItem = index;

        itemFlags[0] = F_UP;
        if (index == 0) {
            itemFlags[0] |= F_DOWN;
        }

        for (int i = 1; i < ITEM_LABEL.length; i++) {

            // Если в предыдущем уровне больше 9 звезд, тогда разблокировка возможна
            if (GameScreen3.unlockedLevels[i - 1] > 9) {
                itemFlags[i] = F_UP;
            } else {
                itemFlags[i] = F_PRESSED;
            }

            if (index == i) {
                itemFlags[i] |= F_DOWN;
            }
        }
    }

    /**
     * Scrolls only when the selected slot would end below the band, then makes it the last visible
     * row: with visibleCount 3 and selection 3, scrollPosition is one itemSpan. It relies on itemY
     * from show.
     */
    public void updateScroll() {
        // Работаем только если имеет смысл
        if (scrollTop > -1) {
            scrollPosition = 0;
            if (itemY[selectedItem] + itemSpan > scrollTop + visibleHeight) {
                scrollPosition = itemSpan * (selectedItem - (visibleCount - 1));
            }
        }

    }
}
