/*
 * Runs the party status screen. handleKey turns a key or touch code into changes of GameWorld's
 * tab, cursor and scroll fields; handleAction applies a choice made in a queued selection list;
 * paintScreen draws the active tab and registers the touch areas whose codes handleKey later
 * receives. statusTab values 0 to 5 are list tabs, and adding 6 opens a tab's detail view.
 * handleKey leaves tab and cursor values unbounded and paintScreen clamps them on the next frame,
 * so the two are meant to alternate. Item and skill lists are built as 120-short command arrays
 * and handed to ScriptRunner.queueCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Pixel offsets of each equipment slot icon from the equipment picture's origin (screen centre
     * minus 44, minus 39). paintScreen indexes offsetX and offsetY by slot and by detailCursor, so
     * the two arrays pair up entry by entry; for example, slot 1 sits at (7, 50).
     */
    public static final int[] offsetX = new int[]{
            13, 7, 34, 59, 50
    };
    public static final int[] offsetY = new int[]{
            7, 50, 39, 50, 90
    };


    /**
     * Takes a decoded key or a touch code and updates the status screen state. Index 8 and bit 0
     * of index 6 of state are written when leaving, and index 2 is copied into queued commands.
     * Always returns false.
     */
    public static final boolean handleKey(short[] state, int key) {
        int dir = GameUtil.keyToDirection(key);
        int action = GameUtil.keyToAction(key);
        short current = state[8];
        // tabs 0..5 are the list views, 6 and above are the detail views of a tab
        if (GameWorld.statusTab < 6) {
            // Tab changes are not bounded here: left from tab 0 gives -1 and right from tab 4
            // gives 5, and paintScreen turns those back into 0 and 4 on the next frame. Cursor and
            // scroll reset so the new tab starts at its first row.
            if (dir == Canvas.LEFT) {
                GameWorld.statusTab--;
                GameWorld.partyCursor = 0;
                GameWorld.partyScroll = 0;
            } else if (dir == Canvas.RIGHT) {
                GameWorld.statusTab++;
                GameWorld.partyCursor = 0;
                GameWorld.partyScroll = 0;
            } else if (action == 20000) {
                if (GameWorld.statusTab != 4) {
                    GameWorld.statusTab += 6;
                } else {
                    ScriptRunner.releaseHudIcons();
                    state[8] = -1;
                    state[6] = (short)(state[6] | 0x1);
                    ScriptRunner.loadMenu(0);
                }
            } else if (dir == Canvas.UP) {
                GameWorld.partyCursor--;
            } else if (dir == Canvas.DOWN) {
                GameWorld.partyCursor++;
            } else if (key >= 20200 && key < 20300) {
                GameWorld.statusTab = (short)(key - 20200);
                GameWorld.partyCursor = 0;
                GameWorld.partyScroll = 0;
            } else if (key >= 20300 && key < 20400) {
                GameWorld.partyCursor = (short)(key - 20300);
            }
        } else if (GameWorld.statusTab == 6) {
            if (dir == Canvas.UP) {
                GameWorld.detailCursor--;
                GameWorld.detailCursor--;
            } else if (dir == Canvas.DOWN) {
                GameWorld.detailCursor++;
                GameWorld.detailCursor++;
            } else if (dir == Canvas.LEFT) {
                GameWorld.detailCursor--;
            } else if (dir == Canvas.RIGHT) {
                GameWorld.detailCursor++;
            } else if (action == 20000) {
                // Spends one unspent point of the selected unit on the stat under the cursor; for
                // example, detailCursor 2 raises the agility bonus. Nothing changes when the unit
                // has no points left. recomputeStats is called for the unit only after the bonus
                // is raised.
                if (GameWorld.unitGainSum[GameWorld.partyCursor] > 0) {
                    GameWorld.unitGainSum[GameWorld.partyCursor] = (short)(GameWorld.unitGainSum[GameWorld.partyCursor] - 1);
                    switch (GameWorld.detailCursor) {
                        case 0:
                            GameWorld.unitStrengthBonus[GameWorld.partyCursor] = (short)(GameWorld.unitStrengthBonus[GameWorld.partyCursor] + 1);
                            break;
                        case 1:
                            GameWorld.unitStaminaBonus[GameWorld.partyCursor] = (short)(GameWorld.unitStaminaBonus[GameWorld.partyCursor] + 1);
                            break;
                        case 2:
                            GameWorld.unitAgilityBonus[GameWorld.partyCursor] = (short)(GameWorld.unitAgilityBonus[GameWorld.partyCursor] + 1);
                            break;
                        case 3:
                            GameWorld.unitWisdomBonus[GameWorld.partyCursor] = (short)(GameWorld.unitWisdomBonus[GameWorld.partyCursor] + 1);
                            break;
                    }
                    GameWorld.recomputeStats(GameWorld.partyCursor);
                }
            } else if (key >= 20200 && key < 20300) {
                // In this view 20200-range codes set the stat cursor directly; since paintScreen
                // registers 20200 plus the tab index for the headers, a header tap lands here as a
                // stat index.
                GameWorld.detailCursor = (short)(key - 20200);
            }
        } else if (GameWorld.statusTab == 8) {
            if (dir == Canvas.UP) {
                GameWorld.detailCursor--;
                GameWorld.detailCursor--;
            } else if (dir == Canvas.DOWN) {
                GameWorld.detailCursor++;
                GameWorld.detailCursor++;
            } else if (dir == Canvas.LEFT) {
                // Left and right are kept within 1..3 here, while up and down are not bounded;
                // paintScreen clamps to the equipmentParts range.
                if (GameWorld.detailCursor > 1)
                    GameWorld.detailCursor--;
            } else if (dir == Canvas.RIGHT) {
                if (GameWorld.detailCursor < 3)
                    GameWorld.detailCursor++;
            } else if (action == 20000) {
                // build a selection list of owned items matching the chosen equipment slot
                short[] command = new short[120];
                // Command layout: entry 16 holds the count, and each listed item adds a pair at 17
                // + 2n (display row) and 18 + 2n (item index). For example, the third match fills
                // entries 21 and 22. The 120 entries give room for 51 pairs.
                GameWorld.notice = GameUtil.noItemsNotice;
                ScriptRunner.initCommand(command, 253, (short)8);
                GameWorld.menuMode = 4;
                byte count = 0;
                // loadItemImage is called with 0 before the scan, with 2 for each listed item and
                // with 4 after it; the tab 1 list uses the same bracketing.
                ScriptRunner.loadItemImage(0, 0);
                for (int index = 0; index < GameWorld.itemCounts.length; index++) {
                    // Lists only owned items whose class equals the slot value in equipmentParts.
                    if (GameWorld.itemCounts[index] > 0 && GameWorld.itemTypes[index] == GameWorld.equipmentParts[GameWorld.detailCursor]) {
                        ScriptRunner.loadItemImage(2, index);
                        GameWorld.setItemText(count, GameWorld.itemNameIds[index]);
                        command[16 + count * 2 + 1] = count;
                        command[16 + count * 2 + 2] = (short)index;
                        count++;
                    }
                }
                ScriptRunner.loadItemImage(4, 0);
                // The count is written only after the scan ends. Entries 12 to 15 are zeroed and
                // entry 1 takes state[2] before the command is queued.
                command[16] = count;
                command[12] = 0;
                command[13] = 0;
                command[14] = 0;
                command[15] = 0;
                command[1] = state[2];
                ScriptRunner.queueCommand(command);
            } else if (key >= 20200 && key < 20300) {
                GameWorld.detailCursor = (short)(key - 20200);
            }
        }
        // Code 20002 is the back action, also sent by the bottom-right touch area. From a list tab
        // it releases the HUD icons, sets state[8] to -1 and sets bit 0 of state[6]. From a detail
        // view it subtracts 6 to return to that list tab.
        if (action == 20002) {
            if (GameWorld.statusTab < 6) {
                ScriptRunner.releaseHudIcons();
                state[8] = -1;
                state[6] = (short)(state[6] | 0x1);
            } else {
                GameWorld.statusTab -= 6;
            }
        }
        // Runs after the key has been applied, so any call that ends with statusTab at 1,
        // including the move onto that tab, queues a fresh list. It lists owned items whose type
        // has its low four bits clear: types 0x10 and 0x20 qualify, but 0x11 does not.
        if (GameWorld.statusTab == 1) {
            short[] command = new short[120];
            GameWorld.notice = GameUtil.noItemsNotice;
            ScriptRunner.initCommand(command, 253, (short)8);
            GameWorld.menuMode = 4;
            ScriptRunner.loadItemImage(0, 0);
            byte count = 0;
            for (int index = 0; index < GameWorld.itemCounts.length; index++) {
                if (GameWorld.itemCounts[index] > 0 && (GameWorld.itemTypes[index] & 0xF) == 0) {
                    ScriptRunner.loadItemImage(2, index);
                    GameWorld.setItemText(count, GameWorld.itemNameIds[index]);
                    command[16 + count * 2 + 1] = count;
                    command[16 + count * 2 + 2] = (short)index;
                    count++;
                }
            }
            ScriptRunner.loadItemImage(4, 0);
            command[16] = count;
            command[12] = 0;
            command[13] = 0;
            command[14] = 0;
            command[15] = 0;
            command[1] = state[2];
            ScriptRunner.queueCommand(command);
        } else if (GameWorld.statusTab == 9) {
            // Tab 9 is reached by confirming on tab 3, and each call that leaves the tab there
            // queues the unit's skill list again. This list starts with loadItemImage(1, 0) rather
            // than 0.
            short[] command = new short[120];
            ScriptRunner.initCommand(command, 253, (short)8);
            GameWorld.notice = GameUtil.noSkillsNotice;
            byte count = 0;
            ScriptRunner.loadItemImage(1, 0);
            // Lists learned skills of the selected unit whose cost fits its current MP and whose
            // kind is 0; the pair stores the skill position, not the display
            // row.
            for (short position = 0; position < GameWorld.learnedSkillCount[GameWorld.partyCursor]; position++) {
                if (GameWorld.calcSkillCost(GameWorld.partyCursor, GameWorld.learnedSkills[GameWorld.partyCursor][position]) <= GameWorld.unitMp[GameWorld.partyCursor])
                    if (GameWorld.skillKinds[GameWorld.learnedSkills[GameWorld.partyCursor][position]] == 0) {
                        ScriptRunner.loadItemImage(2, GameWorld.learnedSkills[GameWorld.partyCursor][position]);
                        GameWorld.setItemText(count, GameWorld.skillNameIds[GameWorld.learnedSkills[GameWorld.partyCursor][position]]);
                        command[16 + count * 2 + 1] = position;
                        command[16 + count * 2 + 2] = GameWorld.learnedSkills[GameWorld.partyCursor][position];
                        count++;
                    }
            }
            ScriptRunner.loadItemImage(4, 0);
            command[16] = count;
            command[12] = 0;
            command[13] = 0;
            command[14] = 0;
            command[15] = 0;
            command[1] = state[2];
            ScriptRunner.queueCommand(command);
        }
        return false;
    }

    /**
     * Receives the value chosen from a queued list; 32767 returns without acting. Only in the
     * equipment view is the choice passed to useItem, for the unit under partyCursor with 3 as the
     * last argument. Every path returns true.
     */
    public static final boolean handleAction(short selection, short[] state) {
        if (selection == 32767) {
            return true;
        }
        if (GameWorld.statusTab == 8)
            GameWorld.useItem(selection, GameWorld.partyCursor, 3);
        return true;
    }

    /**
     * Draws the active tab and registers touch areas, after first clamping values that handleKey
     * left out of range. Always returns false.
     */
    public static final boolean paintScreen(Graphics g, short[] state) {
        // Frame counter; blinkFrame % 3 nudges the stat cursor right by 0 to 2 pixels so it
        // wobbles from frame to frame.
        GameWorld.blinkFrame++;
        // Keeps statusTab within the list tabs: -1 becomes 0 and 5 becomes 4, undoing left from
        // the first tab and right from the last.
        if (GameWorld.statusTab < 0) {
            GameWorld.statusTab = 0;
        } else if (GameWorld.statusTab == 5) {
            GameWorld.statusTab = 4;
        }
        g.setFont(GameUtil.fontSmall);
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        MenuCanvas.instance.paintBackground(g);
        // shift stays 0 throughout, so every subtraction of shift in the tab 6 layout has no
        // effect.
        int shift = 0;
        int top = MenuCanvas.instance.sprites[0].getFrameHeight();
        // tab headers; the active tab is drawn with the lower half of its frame
        for (int tab = 0; tab < 5; tab++) {
            // Each header sits one pixel after the previous one (x = tab * width + tab). The clip
            // shows only the top half of the frame; drawing the active tab's frame half a frame
            // higher shows its lower half instead. A detail view (tab + 6) highlights its list
            // tab.
            if (GameWorld.statusTab == tab || GameWorld.statusTab == tab + 6) {
                g.setClip(tab * GameUtil.frameParts[0].getFrameWidth() + tab, 2, GameUtil.frameParts[0].getFrameWidth(), GameUtil.frameParts[0].getFrameHeight() >> 1);
                GameUtil.frameParts[0].draw(g, tab * GameUtil.frameParts[0].getFrameWidth() + tab, 2 - (GameUtil.frameParts[0].getFrameHeight() >> 1), 0);
            } else {
                g.setClip(tab * GameUtil.frameParts[0].getFrameWidth() + tab, 2, GameUtil.frameParts[0].getFrameWidth(), GameUtil.frameParts[0].getFrameHeight() >> 1);
                GameUtil.frameParts[0].draw(g, tab * GameUtil.frameParts[0].getFrameWidth() + tab, 2, 0);
            }
            GameUtil.drawItemIcon(g, 7 + tab * GameUtil.frameParts[0].getFrameWidth() + tab, 8, 0, tab);
            // Touch codes 20200 to 20204 let handleKey jump straight to a tab.
            GameUtil.addTouchArea(1, 20200 + tab, tab * GameUtil.frameParts[0].getFrameWidth() + tab, 0, GameUtil.frameParts[0].getFrameWidth(), GameUtil.frameParts[0].getFrameHeight() >> 1);
        }
        GameUtil.addTouchArea(1, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
        GameUtil.addTouchArea(1, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
        GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight, GameUtil.screenWidth(), 20, 2831443);
        // Tab 1 draws only frames and two labels here; the item entries are not drawn by this
        // method.
        if (GameWorld.statusTab == 1) {
            GameUtil.drawFrame(0, g, 0, 21, GameUtil.screenWidth(), GameUtil.screenHeight() - 21 - GameUtil.fontSmallHeight - 2 - 5 - GameUtil.screenHeight() / 3 - 1, 2831443);
            GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() - 3 - GameUtil.fontSmallHeight - 2 - GameUtil.screenHeight() / 3 - 1, GameUtil.screenWidth(), GameUtil.screenHeight() / 3, 2831443);
            GameUtil.drawFrame(1, g, 5, 21, GameUtil.fontSmallCharWidth * 4 + 20, GameUtil.fontSmallHeight + 4, -1);
            GameUtil.drawFrame(1, g, 5 + GameUtil.fontSmallCharWidth * 4 + 20, 21, GameUtil.fontSmallCharWidth * 4 + 10, GameUtil.fontSmallHeight + 4, -1);
            g.setColor(16711680);
            g.drawString(GameWorld.labelTable[9], 5 + GameUtil.fontSmallCharWidth, 21 + GameUtil.fontSmallHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameWorld.labelTable[12],
                    5 + GameUtil.fontSmallCharWidth * 6 + 2, 21 + GameUtil.fontSmallHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
        } else if (GameWorld.statusTab < 4) {
            // Keeps the selected row visible: a row above the scroll offset scrolls up by one, a
            // row below the last whole row down by one, and a row past the party end is pulled
            // back to the last member.
            if (GameWorld.partyCursor - GameWorld.partyScroll < 0) {
                // Runs once per frame, so a cursor that moved above the scroll offset scrolls back
                // one row. With scroll already 0, the cursor itself was at -1 and is reset to 0.
                if (GameWorld.partyScroll > 0) {
                    GameWorld.partyScroll--;
                } else {
                    GameWorld.partyCursor = 0;
                }
            } else if (GameWorld.partyCursor >= GameWorld.partySize) {
                GameWorld.partyCursor = (short)(GameWorld.partySize - 1);
            }
            // Height available for the list; for example, a 320-pixel screen with a 16-pixel font
            // gives 320 - 21 - 32 - 40 = 227. Four members need 260 pixels and do not fit, so the
            // height is cut to 3 whole rows, 195 pixels. A list that fits keeps the raw height.
            int listHeight = GameUtil.screenHeight() - 21 - GameUtil.fontSmallHeight * 2 - 40;
            int rowHeight = 65;
            // clip the list to whole rows when the party does not fit
            if (listHeight < GameWorld.partySize * rowHeight) {
                listHeight /= rowHeight;
                listHeight *= rowHeight;
            }
            // Scrolls down one row when the selected row's bottom passes the list end. With 195
            // pixels, cursor 3 and scroll 0 give 4 * 65 = 260 > 195, so scroll becomes 1.
            if ((GameWorld.partyCursor - GameWorld.partyScroll + 1) * rowHeight > listHeight) {
                GameWorld.partyScroll++;
            }
            GameUtil.drawFrame(0, g, 0, 21, GameUtil.screenWidth(), GameUtil.screenHeight() - 21 - GameUtil.fontSmallHeight * 2 - 2 - 9, 2831443);
            GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight * 2 - 6, GameUtil.screenWidth(), 20, 2831443);
            g.setClip(0, 41, GameUtil.screenWidth(), listHeight);
            // Rows start at y 41 and step 65 pixels, offset by the scroll, and the clip hides rows
            // outside the list. The selected row gets a different colour, and each row registers
            // code 20300 plus its index.
            for (int row = 0; row < GameWorld.partySize; row++) {
                if (GameWorld.partyCursor == row) {
                    ScriptRunner.drawItemRow(g, 4, 41 + (row - GameWorld.partyScroll) * 65, row, row, 14043392);
                } else {
                    ScriptRunner.drawItemRow(g, 4, 41 + (row - GameWorld.partyScroll) * 65, row, row, 18588);
                }
                GameUtil.addTouchArea(3, 20300 + row, 4, 41 + (row - GameWorld.partyScroll) * 65, GameUtil.screenWidth(), 65);
            }
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            GameUtil.drawItemIcon(g, 4, GameUtil.screenHeight() - 19, 4, 2);
            // The money digits are drawn first, and the value drawScoreDigits returns sets how far
            // left of the right edge the money icon is placed.
            GameUtil.hudIcons[2].draw(g, GameUtil.screenWidth() - 8 - GameUtil.drawScoreDigits(g, GameWorld.money, GameUtil.screenWidth() - 4, GameUtil.screenHeight() - 20 - GameUtil.fontSmallHeight, 0, 0), GameUtil.screenHeight() - 10 - GameUtil.fontSmallHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (GameWorld.statusTab == 4) {
            g.setFont(GameUtil.fontSmall);
            g.setColor(11768415);
            g.drawString(GameWorld.labelTable[13], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
            GameUtil.drawItemIcon(g, 4, GameUtil.screenHeight() - 19, 4, 0);
        } else if (GameWorld.statusTab == 6) {
            // Clamps the stat cursor to 0..3, the four cases handled by handleKey's confirm.
            if (GameWorld.detailCursor < 0) {
                GameWorld.detailCursor = 0;
            } else if (GameWorld.detailCursor > 3) {
                GameWorld.detailCursor = 3;
            }
            g.setColor(0);
            g.fillRect(0, top, GameUtil.screenWidth(), GameUtil.screenHeight() - top * 2 + 1);
            g.setColor(16777215);
            g.setClip(7, top + 4, 48, 35);
            // The portrait is chosen through partyOrderIds and partyKinds for the selected member
            // and clipped to a 48x35 box.
            GameWorld.photoSprites[GameWorld.partyKinds[GameWorld.partyOrderIds[GameWorld.partyCursor]]].draw(g, 5, top - 4, 0);
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            GameUtil.drawFrame(-1, g, 7, top + 3, 48, 37, -1);
            g.drawString(GameWorld.textTable[GameWorld.heroNameIds[GameWorld.partyOrderIds[GameWorld.partyCursor]]], 60, top + 21, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameWorld.labelTable[11] + GameWorld.unitLevels[GameWorld.partyCursor], 60, top + 41, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawItemIcon(g, 7, top + 42 + GameUtil.fontSmallHeight - 12 - shift, 5, 0);
            GameUtil.drawItemIcon(g, 7, top + 43 + GameUtil.fontSmallHeight - shift, 5, 1);
            // Centres a block five character widths plus 84 pixels wide; the subtraction happens
            // before the shift because >> binds more weakly than -.
            int statsX = GameUtil.screenWidth() - (GameUtil.fontSmallCharWidth * 5 + 84) >> 1;
            int textOffset = GameUtil.fontSmallHeight - 10 - shift;
            GameUtil.drawItemIcon(g, statsX, textOffset + top + 58 + GameUtil.fontSmallHeight, 5, 2);
            GameUtil.drawScoreDigits(g, GameWorld.unitExp[GameWorld.partyCursor], statsX + 42, textOffset + top + 59 + GameUtil.fontSmallHeight, 1, 1);
            GameUtil.drawUnitSymbol(g, statsX + 42 + 5 + 42, textOffset + top + 59 + GameUtil.fontSmallHeight, 1);
            GameUtil.drawScoreDigits(g, GameWorld.unitExpNext[GameWorld.partyCursor], statsX + GameUtil.fontSmallCharWidth + 46 + 42, textOffset + top + 59 + GameUtil.fontSmallHeight, 1, 1);
            ScriptRunner.drawPanel(g, 7, top + 61 + GameUtil.fontSmallHeight * 2 - shift, GameUtil.screenWidth() - 14, GameUtil.fontSmallHeight - 4, GameWorld.partyCursor, -1);
            ScriptRunner.drawPanel(g, 47, top + 45 - shift, GameUtil.screenWidth() - 54, GameUtil.fontSmallHeight - 6, GameWorld.partyCursor, 0);
            ScriptRunner.drawPanel(g, 47, top + 60 - shift, GameUtil.screenWidth() - 54, GameUtil.fontSmallHeight - 6, GameWorld.partyCursor, 1);
            g.setColor(65535);
            GameUtil.drawUnitSymbol(g, GameUtil.screenWidth() / 2 + 20, top + 29 + GameUtil.fontSmallHeight - shift, 1);
            GameUtil.drawScoreDigits(g, GameWorld.unitHp[GameWorld.partyCursor], GameUtil.screenWidth() / 2 - 27, top + 29 + GameUtil.fontSmallHeight - shift, 1, 1);
            GameUtil.drawScoreDigits(g, GameWorld.unitHpMax[GameWorld.partyCursor], GameUtil.screenWidth() / 2 + 20 + GameUtil.fontSmallCharWidth, top + 29 + GameUtil.fontSmallHeight - shift, 1, 1);
            GameUtil.drawUnitSymbol(g, GameUtil.screenWidth() / 2 + 20, top + 44 + GameUtil.fontSmallHeight - shift, 1);
            GameUtil.drawScoreDigits(g, GameWorld.unitMp[GameWorld.partyCursor], GameUtil.screenWidth() / 2 - 27, top + 44 + GameUtil.fontSmallHeight - shift, 1, 1);
            GameUtil.drawScoreDigits(g, GameWorld.unitMpMax[GameWorld.partyCursor], GameUtil.screenWidth() / 2 + 20 + GameUtil.fontSmallCharWidth, top + 44 + GameUtil.fontSmallHeight - shift, 1, 1);
            // Works out to exactly fontSmallHeight, because the 10s cancel and 3 * h / 3 = h (16
            // for a 16-pixel font), so the floor below never changes it.
            int lineStep = (10 + GameUtil.fontSmallHeight * 3 - 10) / 3;
            if (lineStep < GameUtil.fontSmallHeight)
                lineStep = GameUtil.fontSmallHeight;
            GameUtil.drawInfoPanel(g, top + 61 + GameUtil.fontSmallHeight * 3 - shift, GameWorld.partyCursor, 1);
            // Unspent points of the selected unit, centred at the bottom.
            GameUtil.drawNumber(g, GameWorld.unitGainSum[GameWorld.partyCursor], GameUtil.screenWidth() >> 1, GameUtil.screenHeight() - 16, 1);
            // cursor over the selected stat in a two-column grid
            MenuCanvas.instance.sprites[2].draw(g, 11 + (GameUtil.screenWidth() / 2 - 11) * (GameWorld.detailCursor % 2) + GameUtil.fontSmallCharWidth + GameWorld.blinkFrame % 3, top + 61 + GameUtil.fontSmallHeight * 3 + lineStep *
                    (1 + GameWorld.detailCursor / 2) + 6 - shift, 0);
            // Column is detailCursor % 2 and row is detailCursor / 2, so cursor 3 sits in the
            // right column, second row, lineStep * 2 below the base. The touch area uses the
            // cursor's position without the blink offset and code 20000, so tapping the cursor
            // spends a point.
            GameUtil.addTouchArea(3, 20000, 11 + (GameUtil.screenWidth() / 2 - 11) * (GameWorld.detailCursor % 2) + GameUtil.fontSmallCharWidth, top + 61 + GameUtil.fontSmallHeight * 3 + lineStep * (1 + GameWorld.detailCursor / 2) + 6, MenuCanvas.instance.sprites[2].getFrameWidth(), MenuCanvas.instance.sprites[2].getFrameHeight());
            GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 19, 4, 1);
            GameUtil.drawItemIcon(g, 5, GameUtil.screenHeight() - 19, 4, 0);
        } else if (GameWorld.statusTab == 8) {
            // Keeps the cursor a valid index into equipmentParts, offsetX and offsetY; with five
            // parts, 6 becomes 4 and -2 becomes 0.
            if (GameWorld.detailCursor < 0) {
                GameWorld.detailCursor = 0;
            } else if (GameWorld.detailCursor >= GameWorld.equipmentParts.length) {
                GameWorld.detailCursor = (short)(GameWorld.equipmentParts.length - 1);
            }
            g.setClip(GameUtil.screenWidth() / 2 - 68, GameUtil.screenHeight() / 2 - 101, 44, 44);
            GameWorld.photoSprites[GameWorld.partyKinds[GameWorld.partyOrderIds[GameWorld.partyCursor]]].draw(g, GameUtil.screenWidth() / 2 - 72, GameUtil.screenHeight() / 2 - 104, 0);
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            g.setColor(16777215);
            g.setFont(GameUtil.fontSmall);
            GameUtil.drawFrame(-1, g, GameUtil.screenWidth() / 2 - 69, GameUtil.screenHeight() / 2 - 102, 46, 46, -1);
            g.drawString(GameWorld.textTable[GameWorld.heroNameIds[GameWorld.partyOrderIds[GameWorld.partyCursor]]], GameUtil.screenWidth() / 2 - 20, GameUtil.screenHeight() / 2 - 58 - GameUtil.fontSmallHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameWorld.labelTable[11] + GameWorld.unitLevels[GameWorld.partyCursor], GameUtil.screenWidth() / 2 - 20, GameUtil.screenHeight() / 2 - 56, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawFrame(0, g, GameUtil.screenWidth() / 2 - 69, GameUtil.screenHeight() / 2 - 52, 138, 140, 2831443);
            GameUtil.frameParts[6].draw(g, GameUtil.screenWidth() / 2 - 44, GameUtil.screenHeight() / 2 - 39, 0);
            for (int slot = 0; slot < GameWorld.equipmentParts.length; slot++) {
                // equipmentParts values are 1-based equipment part numbers.
                int part = GameWorld.equipmentParts[slot] - 1;
                // Only non-negative entries draw an icon; the slot's touch area is added either
                // way.
                if (GameWorld.equippedItems[GameWorld.partyCursor][part] >= 0)
                    // icons are cut lazily from the item sheet on first use
                    if (GameWorld.itemImages[GameWorld.equippedItems[GameWorld.partyCursor][part]] == null) {
                        // The icon is cut as a 20x20 region at x 0, y = item index * 20 of the
                        // item sheet, so item 3 starts at y 60. The frame that creates the icon
                        // does not draw it, so it first appears on the next paint.
                        GameWorld.itemImages[GameWorld.equippedItems[GameWorld.partyCursor][part]] = new Sprite2(Image.createImage(GameUtil.loadSpriteFrame((byte)6, 0, "items/img").getImage(), 0, GameWorld.equippedItems[GameWorld.partyCursor][part] * 20, 20, 20, 0));
                    } else {
                        GameWorld.itemImages[GameWorld.equippedItems[GameWorld.partyCursor][part]].draw(g, GameUtil.screenWidth() / 2 - 44 + offsetX[slot], GameUtil.screenHeight() / 2 - 39 + offsetY[slot], 0);
                    }
                // Slot codes 20200 plus the slot index share the header codes' range; in the
                // equipment view handleKey reads them as a slot index.
                GameUtil.addTouchArea(3, 20200 + slot, GameUtil.screenWidth() / 2 - 44 + offsetX[slot], GameUtil.screenHeight() / 2 - 39 + offsetY[slot], 20, 20);
            }
            g.setColor(16776960);
            // Two nested yellow rectangles, 23 and 21 pixels wide, start 2 and 1 pixels outside
            // the 20-pixel icon to form a two-pixel highlight.
            for (int line = 0; line < 2; line++)
                g.drawRect(GameUtil.screenWidth() / 2 - 44 + offsetX[GameWorld.detailCursor] - 2 + line, GameUtil.screenHeight() / 2 - 39 + offsetY[GameWorld.detailCursor] - 2 + line, 23 - line * 2, 23 - line * 2);
            GameUtil.drawItemIcon(g, 5, GameUtil.screenHeight() - 19, 4, 0);
        }
        // Drawn on every tab, including after tab 6's own call with the same arguments.
        GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 19, 4, 1);
        return false;
    }
}
