import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the scripted event commands. Each command is a short[] whose type sits in [5]
 * and whose flags sit in [6]: 1 finished, 8 disabled, 16 started, 32 disable itself when finished.
 */
public class ScriptRunner {
    static final byte[] levelCodes = {12, 13, 14};
    static int pendingCount = 0;
    static Sprite2[] sprites = new Sprite2[3];
    static int loadedCount = 0;
    /**
     * While true the event commands are not advanced; cleared or set elsewhere.
     */
    static boolean paused = false;
    static int scale = 1;
    public static int selectedIndex = 0;

    /**
     * Advances one command by one frame, drawing into g where the type needs it. A command linked
     * in [1] is run first, so a chain of commands draws bottom-up. Returns true once the command
     * finished this frame; a finished command that carries flag 32 is disabled before returning.
     */
    public static final boolean runCommand(Graphics g, short[] var1) {
        // Null and already finished commands count as done, so callers can loop over them without
        // special cases.
        if (var1 == null || (var1[6] & 1) != 0) {
            return true;
        }
        if ((var1[6] & 8) != 0) {
            return true;
        }
        // Runs the command named in [1] first, so an overlay such as a list drawn over a dialog
        // paints on top of its parent.
        if (var1[1] != -1) {
            runCommand(g, findCommandById((short) var1[1]));
        }
        // First frame only: flag 16 marks that prepareCommand already ran and reset the shared
        // counters for this command.
        if ((var1[6] & 16) == 0) {
            prepareCommand(var1);
        }
        boolean var2 = false;
        short var3 = var1[5];

        // These types have no per-frame work and finish on their first frame.
        if (var3 == 7 || var3 == 12 || var3 == 21) {
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        if (var3 == 39) {
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        // Slides the letterbox bars: [12] 0 shrinks them to zero, 1 grows them to a sixth of the
        // screen height, 4 pixels per frame. With a 320 pixel screen, opening takes about 14
        // frames.
        if (var3 == 34) {
            GameWorld.blinkFrame++;
            if (var1[12] == 0) {
                GameWorld.mapDirty = true;
                GameWorld.letterboxHeight -= 4;
                if (GameWorld.letterboxHeight <= 0) {
                    var1[6] |= 1;
                    var1[6] &= ~16;
                    var2 = true;
                }
            }
            if (var1[12] == 1) {
                GameWorld.mapDirty = true;
                GameWorld.letterboxHeight += 4;
                if (GameWorld.letterboxHeight >= GameUtil.screenHeight() / 6) {
                    var1[6] |= 1;
                    var1[6] &= ~16;
                    var2 = true;
                }
            }
        }
        // Shows a quest banner once, then raises the quest's stored state in flagBytes to [13] but
        // never lowers it. [13] 1 is the "received" text, 4 the "completed" text.
        if (var3 == 27) {
            GameWorld.mapDirty = true;
            if (GameWorld.bannerTimer == 0) {
                if (var1[13] == 1) {
                    GameWorld.bannerText = new StringBuffer().append("接到任务：").append(GameWorld.pickLinePart(GameWorld.textTable[(GameWorld.flagCReg[var1[12]])], 1)).toString();
                } else if (var1[13] == 4) {
                    GameWorld.bannerText = new StringBuffer().append("完成任务：").append(GameWorld.pickLinePart(GameWorld.textTable[(GameWorld.flagCReg[var1[12]])], 1)).toString();
                }
                GameWorld.bannerTimer = 20;
                if (GameWorld.flagBytes[var1[12]] < var1[13]) {
                    GameWorld.flagBytes[var1[12]] = (byte) var1[13];
                }
            }
            // With [4] zero the command finishes at once; otherwise it waits until the 20-frame
            // banner timer counts down to 1.
            if (var1[4] == 0 || GameWorld.bannerTimer == 1) {
                var1[8] = -1;
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        // Type 28 saves the current camera and pans to tile ([12],[13]); type 29 pans back to the
        // saved position. Either axis given as 30000 stays where it is.
        if (var3 == 28 || var3 == 29) {
            GameWorld.mapDirty = true;
            int var4 = GameWorld.blinkFrame / 1;
            // Start and target positions are captured only on the first frame, so the pan is a
            // fixed interpolation rather than a chase.
            if (GameWorld.blinkFrame == 0) {
                if (var3 == 28) {
                    GameWorld.swapDelay = GameWorld.chosenUnit = GameWorld.cameraX;
                    GameWorld.shakeOffset = GameWorld.turnSide = GameWorld.cameraY;
                    GameWorld.stageDelay = var1[12] * GameUtil.tileWidth;
                    GameWorld.tileMaxY = var1[13] * GameUtil.tileHeight;
                }
                if (var3 == 29) {
                    GameWorld.chosenUnit = GameWorld.cameraX;
                    GameWorld.turnSide = GameWorld.cameraY;
                    GameWorld.stageDelay = GameWorld.swapDelay;
                    GameWorld.tileMaxY = GameWorld.shakeOffset;
                }
            }
            // Linear steps over 24 frames: a 48 pixel move advances 2 pixels per frame and reaches
            // the target when the counter reaches 24.
            int var5 = (GameWorld.stageDelay - GameWorld.chosenUnit) * var4 / 24;
            int var6 = (GameWorld.tileMaxY - GameWorld.turnSide) * var4 / 24;
            if ((var1[12]) != 30000) {
                GameWorld.cameraX = GameWorld.chosenUnit + var5;
            }
            if ((var1[13]) != 30000) {
                GameWorld.cameraY = GameWorld.turnSide + var6;
            }
            GameWorld.blinkFrame++;
            if (var4 >= 24) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        // Branch on [12]: 1 and 3 run the map event tagged [13] when gold exceeds 3000, else the
        // one tagged [4]; 2 and 5 queue a help command; 4 takes 3000 gold; 6 branches on the first
        // inventory slot.
        if (var3 == 23) {
            GameWorld.blinkFrame++;
            if ((var1[12]) == 1) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                byte var4;
                if (GameWorld.money > 3000) {
                    var4 = (byte) var1[13];
                } else {
                    var4 = (byte) var1[4];
                }
                for (int var6 = 0; var6 < GameWorld.mapEventCount; var6++) {
                    // A zero tag means no event is run.
                    if (var4 == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[var6][7] == var4) {
                        GameWorld.runEvent(GameWorld.mapEvents[var6]);
                        break;
                    }
                }
            } else if ((var1[12]) == 2) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                short[] var4 = new short[28];
                GameWorld.eventSlot = 0;
                initCommand(var4, 251, (short) 77);
                var4[8] = 0;
                var4[12] = 0;
                var4[13] = 6;
                var4[14] = 1;
                var4[15] = 124;
                queueCommand(var4);
            } else if ((var1[12]) == 3) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                byte var4;
                if (GameWorld.money > 3000) {
                    var4 = (byte) var1[13];
                } else {
                    var4 = (byte) var1[4];
                }
                for (int var6 = 0; var6 < GameWorld.mapEventCount; var6++) {
                    if (var4 == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[var6][7] == var4) {
                        GameWorld.runEvent(GameWorld.mapEvents[var6]);
                        break;
                    }
                }
            } else if ((var1[12]) == 4) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                GameWorld.money -= 3000;
            } else if ((var1[12]) == 5) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                short[] var4 = new short[28];
                GameWorld.eventSlot = 0;
                initCommand(var4, 251, (short) 77);
                var4[8] = 0;
                var4[12] = 0;
                var4[13] = 7;
                var4[14] = 1;
                var4[15] = 126;
                queueCommand(var4);
            } else if ((var1[12]) == 6) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                byte var4;
                if (GameWorld.inventorySlots[0] > 0) {
                    var4 = (byte) var1[13];
                } else {
                    var4 = (byte) var1[4];
                }
                for (int var6 = 0; var6 < GameWorld.mapEventCount; var6++) {
                    if (var4 == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[var6][7] == var4) {
                        GameWorld.runEvent(GameWorld.mapEvents[var6]);
                        break;
                    }
                }
            }
        }
        // Sets the unit flag on the first frame, then holds for 4 more frames before finishing.
        if (var3 == 26) {
            GameWorld.blinkFrame++;
            GameWorld.mapDirty = true;
            if (GameWorld.blinkFrame == 1) {
                GameWorld.setUnitFlag(var1[13], var1[12]);
            }
            int var4 = 4;
            if ((var1[12]) == 0) {
                var4 = 4;
            }
            if (GameWorld.blinkFrame > var4) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        if (var3 == 37) {
            GameWorld.mapDirty = true;
            GameWorld.setUnitState(var1[13], var1[12]);
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        if (var3 == 38) {
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        // [12] packs a slot index in the low nibble and a change in the next nibble, biased by 3:
        // 0x52 adds 2 to slot 2, 0x12 subtracts 2. A change nibble of exactly 3 clears the slot
        // instead.
        if (var3 == 22) {
            GameWorld.inventorySlots[var1[12] & 15] += (var1[12] >> 4 & 15) - 3;
            if ((var1[12] >> 4 & 15) == 3) {
                GameWorld.inventorySlots[var1[12] & 15] = 0;
            }
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        // Walks the cursor one step per frame toward the tile row or column in the low 7 bits of
        // [12]; bit 128 chooses a column rather than a row. Finishes when the cursor's tile
        // matches.
        if (var3 == 13) {
            GameWorld.blinkFrame++;
            GameWorld.gameplayUi.setState((byte) 1);
            if (GameWorld.blinkFrame % 1 == 0) {
                int var6 = GameWorld.gameplayUi.getWorldX();
                int var7 = GameWorld.gameplayUi.getWorldY();
                if ((var1[12] & 128) == 0) {
                    if (GameWorld.cursorY / GameUtil.tileHeight == (var1[12] & 127)) {
                        var2 = true;
                    } else if (GameWorld.cursorY / GameUtil.tileHeight > (var1[12] & 127)) {
                        GameWorld.activeSide = 1;
                        GameWorld.gameplayUi.moveUp(true, 3);
                    } else {
                        GameWorld.activeSide = 3;
                        GameWorld.gameplayUi.moveDown(true, 3);
                    }
                } else if (GameWorld.cursorX / GameUtil.tileWidth == (var1[12] & 127)) {
                    var2 = true;
                } else if (GameWorld.cursorX / GameUtil.tileWidth > (var1[12] & 127)) {
                    GameWorld.activeSide = 2;
                    GameWorld.gameplayUi.moveLeft(true, 3);
                } else {
                    GameWorld.activeSide = 0;
                    GameWorld.gameplayUi.moveRight(true, 3);
                }
                GameWorld.followCamera(var6, var7);
                GameWorld.updateViewport();
            }
            GameWorld.mapDirty = true;
            // Ends the walk state before finishing so the UI stops treating the cursor as moving.
            if (var2) {
                GameWorld.gameplayUi.setState((byte) 0);
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        // With [4] set, text [12] appears as a banner. Otherwise it is drawn full screen for
        // frames 2 to 23 and the command finishes after frame 24.
        if (var3 == 17) {
            GameWorld.blinkFrame++;
            if ((var1[4]) != 0) {
                GameWorld.bannerText = GameWorld.pickLinePart(GameWorld.textTable[((var1[12])) & 65535], 1);
                GameWorld.bannerTimer = 20;
                GameWorld.mapDirty = true;
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            } else {
                if (GameWorld.blinkFrame > 1 && GameWorld.blinkFrame < 24) {
                    // The text index is read unsigned so indices above 32767 still work.
                    int var5 = ((var1[12])) & 65535;
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                    g.setFont(GameUtil.fontSmall);
                    int var6 = GameWorld.textTable[var5].length();
                    // Seven characters per centred line
                    for (int var7 = 0; var7 < var6 / 7 + 1; var7++) {
                        // Guards the last line when the length is an exact multiple of seven. The
                        // loop limit of length/7+1 would otherwise start an empty line: for 14
                        // characters it runs 3 times, and the third is stopped here.
                        if (var7 * 7 >= var6) {
                            break;
                        }
                        String var8 = GameWorld.textTable[var5].substring(var7 * 7, (var7 + 1) * 7 > var6 ? var6 : (var7 + 1) * 7);
                        if (var8 != null && var8.length() > 0) {
                            GameWorld.drawText(g, var8, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 17 + 17 * var7, 17);
                        }
                    }
                }
                if (GameWorld.blinkFrame > 24) {
                    GameWorld.mapDirty = true;
                    var1[6] |= 1;
                    var1[6] &= ~16;
                    var2 = true;
                }
            }
        }
        // Enables or disables up to 7 other commands. The count is in the low 3 bits of [12] and
        // the id and stage pairs start at [13]. Bit 8 of [12] governs the first pair, bit 16 the
        // second, and so on.
        if (var3 == 19) {
            short var5 = 8;
            for (int var6 = 0; var6 < ((var1[12]) & 7); var6++) {
                short[] var4 = findCommandById((short) var1[13 + var6 * 2]);
                // A command that is not found, or belongs to another stage, is replaced by a fresh
                // record. Toggling it still updates the used-id list and its effect.
                if (null == var4 || var4[3] != (short) var1[13 + var6 * 2 + 1]) {
                    var4 = new short[28];
                    var4[3] = (short) var1[13 + var6 * 2 + 1];
                    var4[2] = (short) var1[13 + var6 * 2];
                    var4[6] = 0;
                }
                if ((var5 & (var1[12])) != 0) {
                    enableCommand(var4);
                } else {
                    disableCommand(var4);
                }
                var5 <<= 1;
                GameWorld.mapDirty = true;
            }
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        if (var3 == 30) {
            short var7 = ((var1[12]));
            if ((var1[13]) == 1) {
                setGroupActive(var7, true);
            } else {
                setGroupActive(var7, false);
            }
            GameWorld.mapDirty = true;
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        // Sets the party from the ids in [13..]. A newly joined member starts two levels below the
        // leader, but never below 1, with full HP and MP and zero experience.
        if (var3 == 31) {
            GameWorld.partySize = ((var1[12]));
            for (int var6 = 0; var6 < GameWorld.partySize; var6++) {
                if (GameWorld.partyOrderIds[var6] != ((var1[12 + var6 + 1]))) {
                    GameWorld.partyOrderIds[var6] = ((var1[12 + var6 + 1]));
                    GameWorld.unitLevels[var6] = GameWorld.unitLevels[0] - 2;
                    if (GameWorld.unitLevels[var6] < 1) {
                        GameWorld.unitLevels[var6] = 1;
                    }
                    GameWorld.recomputeStats(var6);
                    GameWorld.unitHp[var6] = GameWorld.unitHpMax[var6];
                    GameWorld.unitMp[var6] = GameWorld.unitMpMax[var6];
                    GameWorld.unitExp[var6] = 0;
                }
                GameWorld.learnedSkillCount[var6] = 0;
                // Skills are rebuilt from the member's formation table on every call, so
                // learnedSkillCount ends equal to that table's length.
                for (int var7 = 0; var7 < GameWorld.formationSlots[GameWorld.partyOrderIds[var6]].length; var7++) {
                    GameWorld.learnedSkills[var6][GameWorld.learnedSkillCount[var6]++] = GameWorld.formationSlots[GameWorld.partyOrderIds[var6]][var7];
                }
                // The leader keeps equipment; other members have theirs cleared to -1.
                if (var6 > 0) {
                    for (int var7 = 0; var7 < GameWorld.equippedItems[var6].length; var7++) {
                        GameWorld.equippedItems[var6][var7] = -1;
                    }
                }
            }
            GameWorld.refreshUnitsList();
            var1[6] |= 1;
            var1[6] &= ~16;
            var2 = true;
        }
        if (var3 == 32) {
            GameWorld.mapDirty = true;
            GameWorld.blinkFrame++;
            if (GameWorld.blinkFrame > (var1[12])) {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        // Stage change with a transition. The low nibble of [14] picks the wipe style, 0 being a
        // plain black fill. A high nibble of 16 also shows the help label, and 32 skips the
        // transition.
        if (var3 == 4) {
            GameWorld.mapDirty = true;
            int var4 = 20;
            if (GameWorld.blinkFrame == 0 && ((var1[14]) & 240) == 16) {
                GameWorld.mapDirty = false;
            }
            // Map data is dropped and the new offset applied on the first frame, or every frame in
            // skip mode, before anything of the new stage is drawn.
            if (GameWorld.blinkFrame == 0 || ((var1[14]) & 240) == 32) {
                clearCaches();
                GameWorld.battleView.removeMap();
                GameWorld.releaseMapData();
                BaseScreen.getApp().showGameScreen();
                BaseScreen.getApp().getDialogScreen().queueMove((var1[12]), (var1[13]));
            }
            if (GameWorld.blinkFrame < var4 && ((var1[14]) & 240) != 32) {
                g.setColor(0);
                if (((var1[14]) & 15) == 0) {
                    g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                }
                if (((var1[14]) & 15) == 1) {
                    drawWipe(g, GameWorld.blinkFrame, 2, true);
                } else if (((var1[14]) & 15) == 2) {
                    drawWipe(g, GameWorld.blinkFrame, 1, true);
                } else if (((var1[14]) & 15) == 3) {
                    drawWipe(g, GameWorld.blinkFrame, 3, true);
                } else if (((var1[14]) & 15) == 4) {
                    drawWipe(g, GameWorld.blinkFrame, 4, true);
                } else if (((var1[14]) & 15) == 5) {
                    drawWipe(g, GameWorld.blinkFrame, 5, true);
                } else if (((var1[14]) & 15) == 6) {
                    drawWipe(g, GameWorld.blinkFrame, 6, true);
                }
                if (((var1[14]) & 240) == 16) {
                    g.setFont(Font.getFont(0, 0, 0));
                    GameWorld.drawText(g, GameUtil.helpLabel, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameWorld.blinkFrame++;
            } else {
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                // Stage events for the change fire only after the transition ends.
                GameWorld.triggerEvents((int) GameWorld.previousStage, GameWorld.currentStage);
            }
        }
        // Scrolling credits. Each missing resource is loaded on a frame that returns false, so
        // loading and drawing never happen in the same frame.
        if (var3 == 20) {
            if (GameWorld.portraitImage == null) {
                GameWorld.portraitImage = GameUtil.loadSpriteFrame((byte) 6, 9, "menu");
                return false;
            }
            if (GameWorld.textLines == null) {
                GameWorld.loadHelpText();
                return false;
            }
            // Here mapId serves as the scroll position, 2 pixels per frame. The scroll stops once
            // the whole text plus 50 pixels has passed.
            if (GameWorld.mapId < GameWorld.textLines.length * GameUtil.fontSmallHeight + 50) {
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                GameWorld.portraitImage.draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(GameUtil.screenWidth() / 2 - 85, GameUtil.screenHeight() - 50, 170, 50);
                g.setColor(4754616);
                g.setFont(GameUtil.fontSmall);
                for (int var6 = 0; var6 < GameWorld.textLines.length; var6++) {
                    g.drawString(GameWorld.textLines[var6], GameUtil.screenWidth() / 2 - 85, GameUtil.screenHeight() - GameWorld.mapId + var6 * GameUtil.fontSmallHeight, 0);
                }
                GameWorld.mapId += 2;
                g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            } else {
                // Disables the command itself before marking it finished, because this path hands
                // control to the menu through resetToMap.
                if ((var1[6] & 32) != 0) {
                    disableCommand(var1);
                }
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                GameWorld.portraitImage = null;
                GameWorld.textLines = null;
                GameWorld.mapId = 0;
                BaseScreen.getApp().resetToMap(var1[6]);
            }
        }
        // A dialog command is never finished here; only keys, through finishCommand, end it.
        if (var3 == 2) {
            if (var1[1] == -1) {
                GameWorld.mapDirty = true;
            }
            g.setFont(GameUtil.fontSmall);
            GameWorld.blinkFrame++;
            GameWorld.drawBattleBg(g, ((var1[14])), ((var1[15])));
            if (!GameWorld.panelHidden) {
                g.setColor(0);
                drawDialog(g, var1);
            }
            GameUtil.addTouchArea(1, 20002, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        }
        // Subtype [12]: 1 starts rain in a free slot when [4] is nonzero, with [4] as its limit,
        // and stops it when [4] is zero. 2 toggles a pending effect. 3 resyncs the facing.
        if (var3 == 16) {
            if ((var1[12]) == 1) {
                for (int var6 = 0; var6 < GameWorld.effectTimers.length; var6++) {
                    if (var1[4] == 0) {
                        if (GameWorld.effectTypes[var6] == (var1[12])) {
                            GameWorld.effectTypes[var6] = -1;
                            GameWorld.effectTimers[var6] = 0L;
                            GameWorld.effectDurations[var6] = 0;
                            GameWorld.rainDots = null;
                            break;
                        }
                    } else {
                        if (GameWorld.effectTimers[var6] == 0L) {
                            GameWorld.effectTimers[var6] = 1L;
                            GameWorld.effectTypes[var6] = (var1[12]);
                            GameWorld.effectDurations[var6] = (var1[4]);
                            break;
                        }
                    }
                }
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
                System.gc();
            } else if ((var1[12]) == 2) {
                // Toggle: a second call cancels the pending effect rather than restarting it.
                if (GameWorld.pendingFxFrames == -1) {
                    GameWorld.pendingFxFrames = 1000;
                    GameWorld.pendingFxId = var1[4];
                } else {
                    GameWorld.pendingFxFrames = -1;
                    GameWorld.pendingFxId = -1;
                }
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            } else if ((var1[12]) == 3) {
                GameWorld.gameplayUi.syncDirection();
                var1[6] |= 1;
                var1[6] &= ~16;
                var2 = true;
            }
        }
        // Shop screen. [18] holds the entry count, followed by entries of three shorts: index,
        // item id and count. [12] is the cursor, [13] a zero or negative scroll, [14] nonzero when
        // buying, [15] the running total. [16] and [17] are the description scroll and its
        // direction.
        if (var3 == 101) {
            GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 19, GameUtil.screenWidth(), 19, 2831443);
            GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth(), GameUtil.fontSmallHeight + 4, 2831443);
            GameUtil.drawItemIcon(g, 3, GameUtil.screenHeight() - 17, 4, 0);
            GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 17, 4, 1);
            GameUtil.hudIcons[2].draw(g, GameUtil.screenWidth() - 4 - GameUtil.drawScoreDigits(g, GameWorld.money, GameUtil.screenWidth() - 3, GameUtil.screenHeight() - 33, 1, 0), GameUtil.screenHeight() - 23, 40);
            GameUtil.drawFrame(0, g, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 25, 2831443);
            GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth(), GameUtil.screenHeight() / 4, 2831443);
            g.setFont(GameUtil.fontSmall);
            g.setColor(0xff0000);
            short var7 = ((var1[18]));
            // With no entries only the empty notice is shown; returning false keeps the shop open
            // until a key closes it.
            if (var7 <= 0) {
                g.drawString(GameWorld.labelTable[0], 16, 12, 0);
                return false;
            }
            GameUtil.drawFrame(1, g, 4, 10, GameUtil.fontSmallCharWidth * 4 + 24, GameUtil.fontSmallHeight + 4, 2831443);
            GameUtil.drawFrame(1, g, 30 + GameUtil.fontSmallCharWidth * 4, 10, GameUtil.fontSmallCharWidth * 4 + 4, GameUtil.fontSmallHeight + 4, 2831443);
            g.drawString(GameWorld.labelTable[1], 16, 12, 0);
            // The price label turns white when the total is affordable, or when selling.
            if (GameWorld.money >= (var1[15]) || (var1[14]) == 0) {
                g.setColor(0xffffff);
            }
            g.drawString(GameWorld.labelTable[2], 3, GameUtil.screenHeight() - 22, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawScoreDigits(g, (var1[15]), 64 + GameUtil.fontSmallCharWidth, GameUtil.screenHeight() - 33, 1, 0);
            g.setColor(0xff0000);
            if ((var1[14]) > 0) {
                g.drawString(GameWorld.labelTable[3], 32 + GameUtil.fontSmallCharWidth * 4, 12, 0);
            } else {
                g.drawString(GameWorld.labelTable[4], 32 + GameUtil.fontSmallCharWidth * 4, 12, 0);
            }
            int var6 = 15 + GameUtil.fontSmallHeight + 4;
            int var5 = GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight * 2 - 50;
            int var4 = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            // Clamps the cursor to the entries, then nudges the scroll by one row to keep the
            // cursor visible. The scroll is never positive.
            if ((var1[12]) >= var7) {
                var1[12] = (short) (var7 - 1);
            } else if ((var1[12]) < 0) {
                var1[12] = 0;
            }
            if ((var1[12]) + (var1[13]) < 0) {
                var1[13]++;
            }
            if (((var1[12]) + (var1[13]) + 1) * GameUtil.fontSmallHeight >= var5) {
                var1[13]--;
            }
            if ((var1[13]) > 0) {
                var1[13] = 0;
            }
            GameWorld.blinkFrame++;
            // Wraps the frame counter, which only drives the 3-frame arrow wobble.
            if (GameWorld.blinkFrame > 10000) {
                GameWorld.blinkFrame = 0;
            }
            GameUtil.drawScrollBar(g, var6, var5, GameUtil.fontSmallHeight + 2, var7, (var1[12]));
            g.setClip(5, var6, GameUtil.screenWidth() - 24, var5);
            int var7X = -(var1[13]);
            int var8X = var5 / GameUtil.fontSmallHeight - (var1[13]);
            if (var8X > var7) {
                var8X = var7;
            }
            for (int var9 = var7X; var9 < var8X; var9++) {
                if (var9 == (var1[12])) {
                    g.setColor(0xffffff);
                    GameUtil.hudIcons[6].draw(g, 25 + GameUtil.fontSmallCharWidth * 6 + 20 + 8 + GameWorld.blinkFrame % 3, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, 0);
                    GameUtil.hudIcons[6].drawRegionFrame(g, 0, 0, GameUtil.hudIcons[6].getFrameWidth(), GameUtil.hudIcons[6].getFrameHeight(), 2, 20 + GameUtil.fontSmallCharWidth * 4 + 20 - GameWorld.blinkFrame % 3, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, 0);
                    GameUtil.addTouchArea(3, 2, 36 + GameUtil.fontSmallCharWidth * 4, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, GameUtil.hudIcons[6].getFrameWidth() + 4, GameUtil.hudIcons[6].getFrameHeight());
                    GameUtil.addTouchArea(3, 5, 53 + GameUtil.fontSmallCharWidth * 6, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, GameUtil.hudIcons[6].getFrameWidth() + 4, GameUtil.hudIcons[6].getFrameHeight());
                } else {
                    g.setColor(0);
                }
                GameWorld.portraitSlots[var1[18 + var9 * 3 + 2]].draw(g, 8, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight, 0);
                g.drawString(GameWorld.itemNameLines[1][var9], 30, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight, 0);
                GameUtil.drawNumber(g, var1[18 + var9 * 3 + 3], 25 + GameUtil.fontSmallCharWidth * 5 + 10 + 3, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 10, 1);
                g.drawString(GameWorld.labelTable[7], 25 + GameUtil.fontSmallCharWidth * 6 + 20 + 5, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                GameUtil.addTouchArea(3, 21500 + var9, 4, var6 + 2 + (var1[13]) * GameUtil.fontSmallHeight + var9 * GameUtil.fontSmallHeight, 35 + GameUtil.fontSmallCharWidth * 4, 20);
            }
            g.setClip(5, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth() - 10, GameUtil.screenHeight() / 4);
            g.setColor(0);
            // Description text scrolls up and down when it is taller than its box
            int var10 = GameUtil.fontSmallHeight + (GameWorld.itemNameLines[0][(var1[12])]).length() / var4 * GameUtil.fontSmallHeight;
            // The description bounces: it scrolls down a pixel per frame until its end is visible,
            // then back up to zero.
            if (var10 > GameUtil.screenHeight() / 4) {
                if ((var1[17]) == 0) {
                    if (var10 - (var1[16]) > GameUtil.screenHeight() / 4) {
                        var1[16]++;
                    } else {
                        var1[17] = 1;
                    }
                } else {
                    if ((var1[16]) > 0) {
                        var1[16]--;
                    } else {
                        var1[17] = 0;
                    }
                }
            } else {
                var1[16] = 0;
            }
            g.setClip(0, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 20, GameUtil.screenWidth(), GameUtil.screenHeight() / 4 - 6);
            for (int var11 = 0; var11 < (GameWorld.itemNameLines[0][(var1[12])]).length(); var11++) {
                g.drawChar((GameWorld.itemNameLines[0][(var1[12])]).charAt(var11), 10 + var11 % var4 * GameUtil.fontSmallCharWidth, GameUtil.screenHeight() / 4 * 3 - (var1[16]) - GameUtil.fontSmallHeight - 23 + 4 + var11 / var4 * GameUtil.fontSmallHeight, 0);
            }
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        }
        // Party picker. [12] is the cursor, [13] the first visible row, [14] bit 1 dims rows other
        // than the cursor, [15] the option count.
        if (var3 == 100) {
            short var7 = ((var1[12]));
            short var4 = ((var1[13]));
            // A cursor above the visible window scrolls up one row, or wraps to zero when already
            // at the top.
            if (var7 - var4 < 0) {
                if (var4 > 0) {
                    var4--;
                    var1[13] = var4;
                } else {
                    var1[12] = 0;
                    var7 = 0;
                }
            } else if (var7 >= GameWorld.partySize) {
                var7 = var1[12] = (short) (GameWorld.partySize - 1);
            }
            int var5 = GameUtil.screenHeight() - 21 - GameUtil.fontSmallHeight * 2 - 2 - 9 - 40;
            int var6 = GameUtil.fontSmallHeight * 3 + 5;
            int var7X = var4;
            int var8X = var5 / 2 + var4;
            if (var8X > GameWorld.partySize) {
                var8X = GameWorld.partySize;
            }
            if (var5 < GameWorld.partySize * var6) {
                int var9 = var5 / var6;
                if (var7 == var9 && var7 + var4 < GameWorld.partySize) {
                    var4++;
                    var1[13] = var4;
                }
                int var10 = var9 * (var6 + var9);
            }
            // Rows are 65 pixels apart starting at 41; each registers touch id 21400 plus its
            // index.
            for (int var11 = var7X; var11 < var8X; var11++) {
                if ((var1[12]) != var11 && ((var1[14]) & 1) != 0) {
                    drawItemRow(g, 4, 41 + (var11 - var4) * 65, var11, var11, 18588);
                } else {
                    drawItemRow(g, 4, 41 + (var11 - var4) * 65, var11, var11, 14043392);
                }
                GameUtil.addTouchArea(3, 21400 + var11, 4, 41 + (var11 - var4) * 65, GameUtil.screenWidth() - 26, 65);
            }
        }
        if (var3 == 77) {
            drawHelpScreen(g, var1);
        }
        // Item or skill list drawn over the command linked in [1]. The frame layout depends on the
        // linked type and on eventSlot.
        if (var3 == 8) {
            short[] var4 = findCommandById((short) var1[1]);
            short var5 = var4[5];
            g.setFont(GameUtil.fontSmall);
            if (var4 != null && (var5 == 3 || var5 == 11 && GameWorld.eventSlot == 9)) {
                GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight, GameUtil.screenWidth(), 20, 2831443);
                GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight - GameUtil.screenHeight() / 3 - 2, GameUtil.screenWidth(), GameUtil.screenHeight() / 3, 2831443);
                GameUtil.drawFrame(0, g, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight - GameUtil.screenHeight() / 3 - 3, 2831443);
                GameUtil.drawFrame(1, g, 5, 3, GameUtil.fontSmallCharWidth * 4 + 20, GameUtil.fontSmallHeight + 4, -1);
                GameUtil.drawFrame(1, g, 5 + GameUtil.fontSmallCharWidth * 4 + 20, 3, GameUtil.fontSmallCharWidth * 4 + 10, GameUtil.fontSmallHeight + 4, -1);
                g.setColor(0xff0000);
                if ((var4[8]) != 7 && GameWorld.eventSlot != 9) {
                    g.drawString(GameWorld.labelTable[9], 15, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GameWorld.labelTable[10], 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(GameWorld.labelTable[5], 15, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GameWorld.labelTable[6], 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, 5, Graphics.TOP | Graphics.LEFT);
                }
            } else if (var4 != null && var5 == 11 && GameWorld.eventSlot == 8) {
                GameUtil.drawInfoPanel(g, GameUtil.screenHeight() - 8 - GameUtil.fontSmallHeight * 4, GameWorld.bonusTurns, 0);
                GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight, GameUtil.screenWidth(), 20, 2831443);
                GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight * 4 - GameUtil.screenHeight() / 3 - 6, GameUtil.screenWidth(), GameUtil.screenHeight() / 3, 2831443);
                GameUtil.drawFrame(0, g, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight * 4 - GameUtil.screenHeight() / 3 - 7, 2831443);
                GameUtil.drawFrame(1, g, 5, 3, GameUtil.fontSmallCharWidth * 4 + 20, GameUtil.fontSmallHeight + 4, -1);
                GameUtil.drawFrame(1, g, 5 + GameUtil.fontSmallCharWidth * 4 + 20, 3, GameUtil.fontSmallCharWidth * 4 + 10, GameUtil.fontSmallHeight + 4, -1);
                g.setColor(0xff0000);
                g.drawString(GameWorld.labelTable[9], 15, 5, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.labelTable[10], 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, 5, Graphics.TOP | Graphics.LEFT);
            }
            GameUtil.drawItemIcon(g, 3, GameUtil.screenHeight() - 19, 4, 3);
            GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 19, 4, 1);
            GameUtil.addTouchArea(1, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
            GameUtil.addTouchArea(1, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
            drawList(g, var1, var4);
        }
        if (var3 == 3) {
            var2 = BattleScreen.drawScreen(g, var1);
        }
        if (var3 == 33) {
            GameWorld.mapDirty = true;
            g.setFont(GameUtil.fontSmall);
            GameWorld.blinkFrame++;
        }
        if (var3 == 11) {
            GameScreen.paintScreen(g, var1);
        }
        // Only a command finished this frame and marked with flag 32 is disabled.
        if (var2 && (var1[6] & 32) != 0) {
            disableCommand(var1);
        }
        return var2;
    }

    /**
     * Handles key var2 for the command. Returns true when only the cursor moved, so the caller can
     * skip heavier work.
     */
    public static final boolean handleKey(short[] var1, int var2) {
        int var3 = GameUtil.keyToDirection(var2);
        int var4 = GameUtil.keyToAction(var2);
        short var5 = var1[5];

        // An action key during the first half of a menu animation jumps it to the midpoint and
        // swallows the key.
        if (var4 != 0 && GameWorld.menuIndex > 0 && GameWorld.menuIndex < GameWorld.lastMenuIndex / 2) {
            GameWorld.menuIndex = GameWorld.lastMenuIndex / 2;
            return false;
        }
        // A dialog advances a page per key. When checkTextLength reports the text ended it is
        // marked done, and finishCommand then closes it.
        if (var5 == 2 && var4 != 0 && !GameWorld.panelHidden) {
            if (GameWorld.checkTextLength((var1[18]) & 32767)) {
                var1[6] |= 1;
                GameWorld.hudTarget = null;
            }
            finishCommand(var1);
        }
        if (var5 != 33) {
            if (var5 == 11) {
                GameScreen.handleKey(var1, var2);
            } else if (var5 == 101) {
                if (1 == var3) {
                    var1[12]--;
                    return true;
                }
                if (6 == var3) {
                    var1[12]++;
                    return true;
                }
                // Directions 2 and 5 lower and raise the count of the selected entry by its unit
                // price, halved when selling. Counts stay between 0 and 9; selling is capped at
                // stock and totals below 30000.
                if (2 == var3) {
                    int var6 = GameWorld.itemPrices[(var1[18 + ((var1[12])) * 3 + 2])];
                    if ((var1[14]) == 0) {
                        var6 /= 2;
                    }
                    if ((var1[18 + ((var1[12])) * 3 + 3]) > 0) {
                        var1[15] -= var6;
                        var1[18 + ((var1[12])) * 3 + 3]--;
                    }
                    return true;
                }
                if (5 == var3) {
                    int var6 = GameWorld.itemPrices[(var1[18 + ((var1[12])) * 3 + 2])];
                    if ((var1[14]) == 0) {
                        var6 /= 2;
                    }
                    if ((var1[18 + ((var1[12])) * 3 + 3]) < 9 && ((var1[14]) > 0 || (var1[18 + ((var1[12])) * 3 + 3]) < (GameWorld.itemCounts[(var1[18 + ((var1[12])) * 3 + 2])])) && (var1[15]) < 30000) {
                        var1[15] += var6;
                        var1[18 + ((var1[12])) * 3 + 3]++;
                    }
                    return true;
                }
                // Confirming with too little gold does nothing but still reaches finishCommand,
                // which leaves the shop open.
                if (var4 == 20000) {
                    if (GameWorld.money >= (var1[15]) || (var1[14]) == 0) {
                        if ((var1[14]) != 0) {
                            GameWorld.money -= (var1[15]);
                        } else {
                            GameWorld.money += (var1[15]);
                        }
                        for (int var6 = 0; var6 < (var1[18]); var6++) {
                            if ((var1[18 + var6 * 3 + 3]) > 0) {
                                if ((var1[14]) != 0) {
                                    GameWorld.itemCounts[(var1[18 + var6 * 3 + 2])] += (var1[18 + var6 * 3 + 3]);
                                } else {
                                    GameWorld.itemCounts[(var1[18 + var6 * 3 + 2])] -= (var1[18 + var6 * 3 + 3]);
                                }
                            }
                        }
                        var1[6] |= 1;
                    }
                } else if (var4 == 20002) {
                    var1[6] |= 1;
                } else {
                    // Touch ids 21500 to 22499 select a shop row; other unknown keys return true.
                    if (var2 < 21500 || var2 >= 22500) {
                        return true;
                    }
                    var1[12] = (short) (var2 - 21500);
                }
                finishCommand(var1);
                return false;
            } else if (var5 == 100) {
                if (1 == var3) {
                    var1[12]--;
                    return true;
                }
                if (6 == var3) {
                    var1[12]++;
                    return true;
                }
                // Chosen values are 32767 for cancel or no options, 32766 for an MP target, which
                // finishCommand marks with bit 0x4000, and the row index otherwise.
                if (var4 == 20000) {
                    if (((var1[15])) == 0) {
                        GameWorld.menuCursor = 32767;
                    } else if (((var1[14]) & 2) == 0) {
                        GameWorld.menuCursor = var1[12];
                    } else {
                        GameWorld.menuCursor = 32766;
                    }
                    var1[6] |= 1;
                } else if (var4 == 20002) {
                    GameWorld.menuCursor = 32767;
                    var1[6] |= 1;
                } else {
                    if (var2 < 21400 || var2 >= 21500) {
                        return false;
                    }
                    var1[12] = (short) (var2 - 21400);
                }
                finishCommand(var1);
                return false;
            } else if (var5 == 15) {
                var1[6] &= ~16;
                GameWorld.setActionType(var1, (short) 0);
                GameWorld.eventStack.removeAllElements();
            } else if (var5 == 77) {
                if (1 == var3) {
                    if ((var1[12]) == 0) {
                        selectedIndex--;
                    }
                    return true;
                }
                if (6 == var3) {
                    if ((var1[12]) == 0) {
                        selectedIndex++;
                    }
                    return true;
                }
                if (var4 == 20000) {
                    if ((var1[12]) == 0) {
                        var1[12]++;
                    } else if ((var1[12]) == 1) {
                        boolean var6 = false;
                        int var7 = 1;
                        // Entries 4 and 5 need 2 and 3 successful sends. Any failure stops the
                        // loop and shows the failure page, so no reward is granted after a partial
                        // send.
                        if (selectedIndex == 4) {
                            var7 = 2;
                        } else if (selectedIndex == 5) {
                            var7 = 3;
                        }
                        for (int var8 = 0; var8 < var7; var8++) {
                            if (!WarFire.sendSms()) {
                                var6 = false;
                                break;
                            }
                            var6 = true;
                        }
                        if (var6) {
                            grantReward(((var1[13])) + selectedIndex);
                            var1[12] = 2;
                        } else {
                            var1[12] = 3;
                        }
                    } else if ((var1[12]) == 2) {
                        var1[6] |= 1;
                    } else {
                        var1[12] = 1;
                    }
                } else if (var4 == 20002) {
                    if ((var1[12]) == 2) {
                        var1[6] |= 1;
                    } else if ((var1[12]) == 3) {
                        var1[12] = 1;
                    } else if ((var1[12]) == 1) {
                        var1[12]--;
                    } else {
                        var1[6] |= 1;
                    }
                }
                finishCommand(var1);
            } else if (var5 == 8) {
                short[] var9 = findCommandById((short) var1[1]);
                short var6 = var9[5];
                if (1 == var3) {
                    var1[12]--;
                    return true;
                }
                if (6 == var3) {
                    var1[12]++;
                    return true;
                }
                if (2 == var3) {
                    if (var6 == 11 && GameWorld.eventSlot == 1) {
                        GameWorld.eventSlot--;
                        GameWorld.menuCursor = 32767;
                        var1[6] |= 1;
                    }
                } else if (5 == var3) {
                    if (var6 == 11 && GameWorld.eventSlot == 1) {
                        GameWorld.eventSlot++;
                        GameWorld.menuCursor = 32767;
                        var1[6] |= 1;
                    }
                } else if (var4 == 20000) {
                    // With an empty list, confirming closes it. In the item or skill menu a
                    // nonempty list opens a target picker, type 100, linked back to this list.
                    if (var6 == 11 && GameWorld.eventSlot != 8) {
                        if ((var1[16]) == 0) {
                            GameWorld.menuCursor = 32767;
                            var1[6] |= 1;
                            if (GameWorld.eventSlot == 9) {
                                GameWorld.eventSlot = 3;
                            }
                        } else {
                            short[] var10 = new short[120];
                            initCommand(var10, 254, (short) 100);
                            if (GameWorld.eventSlot == 1) {
                                if (GameWorld.itemClasses[var1[16 + var1[12] * 2 + 2]] == 0) {
                                    var10[14] = 1;
                                } else if (GameWorld.itemClasses[var1[16 + var1[12] * 2 + 2]] == 1) {
                                    var10[14] = 0;
                                }
                            } else if (GameWorld.eventSlot == 9) {
                                if (GameWorld.skillTargets[var1[16 + var1[12] * 2 + 2]] == 3) {
                                    var10[14] = 3;
                                } else {
                                    var10[14] = 2;
                                }
                            }
                            var10[12] = 0;
                            var10[15] = (short) GameWorld.partySize;
                            var10[1] = (short) var1[2];
                            queueCommand(var10);
                        }
                    } else if ((var1[16]) == 0) {
                        GameWorld.menuCursor = 32767;
                        var1[6] |= 1;
                    } else if (var9[8] == 7) {
                        // A skill is accepted only if its cost calcDefense does not exceed the
                        // acting unit's MP.
                        if (GameWorld.calcDefense(GameWorld.turnIndex, var1[16 + ((var1[12])) * 2 + 2]) <= GameWorld.unitMp[GameWorld.turnIndex]) {
                            GameWorld.menuCursor = var1[12];
                            var1[6] |= 1;
                        }
                    } else {
                        GameWorld.menuCursor = var1[12];
                        var1[6] |= 1;
                    }
                } else if (var4 == 20002) {
                    if (var6 == 11 && GameWorld.eventSlot == 1) {
                        GameWorld.eventStack.removeAllElements();
                    } else {
                        if (GameWorld.eventSlot == 9) {
                            GameWorld.eventSlot = 3;
                        }
                        GameWorld.menuCursor = 32767;
                        var1[6] |= 1;
                    }
                } else if ((var2 >= 20400) && var2 < 21400) {
                    var1[12] = (short) (var2 - 20400);
                } else {
                    if (var2 < 20200 || var2 >= 20300) {
                        return true;
                    }
                    if (var6 == 11 && GameWorld.eventSlot == 1 && var2 != 20201) {
                        GameWorld.eventSlot = var2 - 20200;
                        GameWorld.menuCursor = 32767;
                        var1[6] |= 1;
                    }
                }
                finishCommand(var1);
                return false;
            } else if (var5 == 3) {
                BattleScreen.handleKey(var1, var2);
            }
        }
        return false;
    }

    /**
     * Applies the result of a command that was just marked done (flag 1) to its parent, or
     * advances a dialog page. Returns true when the command is closed.
     */
    public static final boolean finishCommand(short[] var1) {
        int var2 = var1[5];
        if (var2 == 33) {
            if ((var1[6] & 32) != 0) {
                disableCommand(var1);
                var1[6] &= ~16;
            }
        }
        if (var2 == 2) {
            if (((var1[6]) & 1) != 0) {
                // A closing dialog also disables the command named in [0].
                if ((var1[0]) != -1) {
                    short[] var3 = findCommandById((short) (var1[0]));
                    if (null != var3) {
                        disableCommand(var3);
                    }
                }
                if ((var1[6] & 32) != 0) {
                    disableCommand(var1);
                }
                var1[6] &= ~16;
                return true;
            } else {
                // Not finished: moves the text window on by one page, the rows times the
                // characters per row.
                var1[13]++;
                GameWorld.eventLevel += GameWorld.eventSequence * GameWorld.hudGapX;
            }
        } else if (var2 == 100) {
            if (((var1[6]) & 1) != 0) {
                short var3;
                // 32766 means an MP target, sent as the row with bit 0x4000 set; 32767 means
                // cancel and is sent unchanged.
                if (GameWorld.menuCursor == 32767) {
                    var3 = 32767;
                } else if (GameWorld.menuCursor == 32766) {
                    var3 = (short) ((var1[12]) | 16384);
                } else {
                    var3 = (short) ((var1[12]));
                }
                if ((var1[1]) != -1 && selectOption(var3, findCommandById((short) (var1[1])))) {
                    var1[1] = -1;
                    GameWorld.mapDirty = true;
                    return true;
                }
                return true;
            }
        } else if (var2 == 101) {
            if (((var1[6]) & 1) != 0) {
                var1[1] = -1;
                GameWorld.mapDirty = true;
                return true;
            }
        } else if (var2 == 100) {
            if (((var1[6]) & 1) != 0) {
                short var3;
                if (GameWorld.menuCursor == 32767) {
                    var3 = 32767;
                } else if (GameWorld.menuCursor == 32766) {
                    var3 = (short) ((var1[12]) | 16384);
                } else {
                    var3 = (short) ((var1[12]));
                }
                if ((var1[1]) != -1 && selectOption(var3, findCommandById((short) (var1[1])))) {
                    var1[1] = -1;
                    GameWorld.mapDirty = true;
                    return true;
                }
                return true;
            }
        } else if (var2 == 77) {
            if (((var1[6]) & 1) != 0) {
                selectedIndex = 0;
                var1[1] = -1;
                GameWorld.mapDirty = true;
                return true;
            }
        } else if (var2 == 8) {
            if (((var1[6]) & 1) != 0) {
                short var3;
                if (GameWorld.menuCursor == 32767) {
                    var3 = 32767;
                } else {
                    // The entry's item id, not the row, is sent to the parent.
                    var3 = (short) (var1[16 + GameWorld.menuCursor * 2 + 2]);
                }
                if ((var1[1]) != -1) {
                    short[] var4 = findCommandById((short) (var1[1]));
                    short var5 = var4[5];
                    if (selectOption(var3, var4)) {
                        var1[1] = -1;
                        if (var5 == 3) {
                            if ((var1[6] & 32) != 0) {
                                disableCommand(var1);
                            }
                        } else {
                            GameWorld.mapDirty = true;
                        }
                        return true;
                    }
                }
                return true;
            }
        } else if (var2 == 3) {
            BattleScreen.commitResult(var1);
        }
        return false;
    }

    /**
     * Runs once when a command starts: clears done, sets started and resets shared state for its
     * type. Several types finish or queue a child at once.
     */
    public static final boolean prepareCommand(short[] var1) {
        int var2 = var1[5];
        var1[6] &= ~1;
        var1[6] |= 16;
        tickCommand(var1);
        if (var2 == 39) {
            var1[6] |= 1;
            var1[6] &= ~16;
            if ((var1[6] & 32) != 0) {
                disableCommand(var1);
            }
        }
        if (var2 == 20) {
            MenuCanvas var3 = BaseScreen.getApp().getMapScreen();
            var3.menuItems = null;
            var3.menuItems = new int[6];
            var3.menuItems[0] = 0;
            var3.menuItems[1] = 1;
            var3.menuItems[2] = 2;
            var3.menuItems[3] = 8;
            var3.menuItems[4] = 4;
            var3.menuItems[5] = 5;
            var3.leftButton = 1;
            var3.setState((byte) 3);
            GameWorld.portraitImage = GameUtil.loadSpriteFrame((byte) 6, 9, "menu");
            GameWorld.loadHelpText();
        }
        if (var2 == 2) {
            var1[13] = 0;
            GameWorld.textLength = 0;
            GameWorld.eventLevel = 0;
            GameWorld.eventSequence = 0;
            GameWorld.panelHidden = true;
            GameWorld.blinkFrame = 0;
            return finishCommand(var1);
        }

        // Opens a shop. If the low nibble of [12] is nonzero, the ids that follow it are items for
        // sale; otherwise the player's stock is offered for sale.
        if (var2 == 15) {
            // three shorts a row, for as many rows as the list has names
            short[] var3 = new short[19 + GameWorld.itemNameLines[0].length * 3];
            initCommand(var3, 253, (short) 101);
            byte var4 = 0;
            loadItemImage(0, 0);
            if (((var1[12]) & 15) > 0) {
                for (int var5 = 0; var5 < ((var1[12]) & 15); var5++) {
                    loadItemImage(2, ((var1[12 + var5 + 1])));
                    GameWorld.setItemText(var4, GameWorld.itemNameIds[((var1[12 + var5 + 1]))]);
                    var3[18 + var4 * 3 + 1] = (short) var4;
                    var3[18 + var4 * 3 + 2] = (((var1[12 + var5 + 1])));
                    var3[18 + var4 * 3 + 3] = (0);
                    var4++;
                }
                var3[14] = (1);
            } else {
                for (int var5 = 0; var5 < GameWorld.itemCounts.length; var5++) {
                    if (GameWorld.itemCounts[var5] > 0) {
                        loadItemImage(2, var5);
                        GameWorld.setItemText(var4, GameWorld.itemNameIds[var5]);
                        var3[18 + var4 * 3 + 1] = (short) var4;
                        var3[18 + var4 * 3 + 2] = (short) (var5);
                        var3[18 + var4 * 3 + 3] = (0);
                        var4++;
                    }
                }
                var3[14] = (0);
            }
            loadItemImage(4, 0);
            var3[18] = (short) var4;
            var3[12] = (0);
            var3[13] = (0);
            var3[16] = (0);
            var3[17] = (0);
            var3[1] = (short) var1[2];
            queueCommand(var3);
            return false;
        }

        // Timed types restart the shared frame counter used as their clock.
        if (var2 == 4 || var2 == 13 || var2 == 17 || var2 == 28 || var2 == 29 || var2 == 16 || var2 == 26 || var2 == 32 || var2 == 34 || var2 == 23) {
            GameWorld.blinkFrame = 0;
            GameWorld.panelHidden = true;
            return false;
        }
        if (var2 == 33) {
            GameWorld.blinkFrame = 0;
            GameWorld.panelHidden = true;
            return false;
        }
        if (var2 == 27) {
            GameWorld.bannerTimer = 0;
            GameWorld.bannerPos[0] = 0;
            GameWorld.bannerPos[1] = 0;
            GameWorld.bannerPos[2] = 0;
            GameWorld.bannerText = null;
        }
        if (var2 == 3) {
            GameWorld.battleTurn = 0;
            GameWorld.menuOffset = 0;
            GameWorld.menuCursor = 0;
            GameWorld.turnIndex = 0;
            for (int var3 = 0; var3 < 3; var3++) {
                if (GameWorld.unitHp[var3] > 0) {
                    GameWorld.turnSlots[var3] = var3;
                } else {
                    GameWorld.onUnitDown(var3);
                }
            }
            if (GameWorld.eventPayload == null) {
                GameWorld.eventPayload = new byte[100];
            }
            GameWorld.eventPayload[1] &= ~1;
            GameWorld.setActionType(var1, (short) 0);
            GameWorld.blinkFrame = 0;
            GameWorld.randomSlot = (short) (GameWorld.partyOrder[0]);
            GameWorld.selectFlag = 0;
            System.gc();
            return finishCommand(var1);
        }
        // Brings a remembered cursor back inside the option count; 32767 means none and restarts
        // at the top.
        if (var2 == 100) {
            if (GameWorld.menuCursor == 32767) {
                GameWorld.menuCursor = 0;
                GameWorld.menuOffset = 0;
            }
            while (GameWorld.menuCursor >= ((var1[15]))) {
                GameWorld.menuCursor--;
                GameWorld.menuOffset--;
                if (GameWorld.menuOffset < 0) {
                    GameWorld.menuOffset = 0;
                }
            }
            var1[6] &= ~1;
            return finishCommand(var1);
        }
        if (var2 == 8) {
            if (GameWorld.menuCursor == 32767) {
                GameWorld.menuCursor = 0;
                GameWorld.menuOffset = 0;
            }
            while (GameWorld.menuCursor >= ((var1[16]))) {
                GameWorld.menuCursor--;
                GameWorld.menuOffset--;
                if (GameWorld.menuOffset < 0) {
                    GameWorld.menuOffset = 0;
                }
            }
            var1[6] &= ~1;
            return finishCommand(var1);
        }
        if (var2 == 11) {
            GameWorld.menuOffset = 0;
            var1[6] &= ~1;
            return finishCommand(var1);
        }
        if (var2 == 12) {
            for (int var3 = 0; var3 < 3; var3++) {
                GameWorld.unitHp[var3] = GameWorld.unitHpMax[var3];
                GameWorld.unitMp[var3] = GameWorld.unitMpMax[var3];
            }
        }
        // Gives rewards: [12] pairs of item id and count from [13]. The result text goes into
        // textTable slot 8 and a dialog showing it is queued.
        if (var2 == 5) {
            String var6 = null;
            GameWorld.turnCount++;
            var1[6] |= 1;
            var1[6] &= ~16;
            if (((var1[14])) < 0) {
                var6 = GameUtil.wrongLabel;
            } else {
                var6 = GameUtil.noLabel;
            }
            for (int var4 = 0; var4 < ((var1[12])); var4++) {
                if (var4 > 0) {
                    var6 += GameUtil.retryLabel;
                }
                // Item id 9999 stands for money, counted in hundreds
                if (((var1[12 + var4 * 2 + 1])) == 9999) {
                    GameWorld.money += ((var1[12 + var4 * 2 + 2])) * 100;
                    var6 += Math.abs(((var1[12 + var4 * 2 + 2])) * 100) + GameUtil.shareLabel;
                    // Gold is capped at 99999 after each money reward.
                    if (GameWorld.money > 99999) {
                        GameWorld.money = 99999;
                    }
                } else {
                    GameWorld.itemCounts[(var1[12 + var4 * 2 + 1])] += (var1[12 + var4 * 2 + 2]);
                    String var5 = GameWorld.pickLinePart(GameWorld.textTable[GameWorld.itemNameIds[(var1[12 + var4 * 2 + 1])]], 1);
                    var6 += Math.abs(((var1[12 + var4 * 2 + 2]))) + GameUtil.rankLabel + var5;
                }
            }
            GameWorld.textTable[8] = var6;
            short[] var7 = new short[28];
            initCommand(var7, 251, (short) 2);
            var7[14] = -1;
            var7[15] = 0;
            var7[17] = 1;
            var7[18] = 8;
            queueCommand(var7);
            if ((var1[6] & 32) != 0) {
                disableCommand(var1);
            }
        }
        return true;
    }

    /**
     * Gives the value chosen in a list or picker to its parent command var2. Returns true when the
     * parent accepted it.
     */
    public static final boolean selectOption(short var1, short[] var2) {
        int var3 = var2[5];
        if (var3 == 3) {
            if ((var2[8]) == 7) {
                if (var1 == 32767) {
                    GameWorld.setActionType(var2, (short) 1);
                } else {
                    GameWorld.cancelFlag = var1;
                    GameWorld.blinkFrame = 0;
                    int var10 = 0;
                    short var11 = 0;
                    // Counts living members among the first ([17]>>3)+1 and remembers the last
                    // one, so a one-target skill can be aimed without a picker.
                    for (int var12 = 0; var12 < ((var2[17] >> 3) + 1); var12++) {
                        if (GameWorld.enemyHp[var12] > 0) {
                            var10++;
                            var11 = (short) (GameWorld.partyOrder[var12]);
                        }
                    }
                    if (GameWorld.cancelFlag == 32767) {
                        GameWorld.randomSlot = (short) (GameWorld.randomSlot & 15);
                        GameWorld.setActionType(var2, (short) 3);
                    } else if (GameWorld.skillKinds[GameWorld.cancelFlag] == 0) {
                        if (GameWorld.skillTargets[GameWorld.cancelFlag] == 3) {
                            GameWorld.randomSlot = (short) (GameWorld.randomSlot & 15);
                            GameWorld.setActionType(var2, (short) 4);
                        } else {
                            GameWorld.randomSlot = (short) (GameWorld.randomSlot & 15);
                            GameWorld.setActionType(var2, (short) 11);
                        }
                    } else if (GameWorld.skillKinds[GameWorld.cancelFlag] == 1) {
                        if (var10 == 1) {
                            GameWorld.randomSlot = var11;
                            GameWorld.menuBase = var11;
                            GameWorld.setActionType(var2, (short) 6);
                        } else if (GameWorld.skillTargets[GameWorld.cancelFlag] == 0) {
                            GameWorld.randomSlot = (short) (GameWorld.randomSlot & 15);
                            GameWorld.setActionType(var2, (short) 3);
                        } else {
                            GameWorld.randomSlot = (short) (GameWorld.randomSlot & 15);
                            GameWorld.setActionType(var2, (short) 6);
                        }
                    }
                }
            } else if ((var2[8]) == 12) {
                if (var1 == 32767) {
                    GameWorld.setActionType(var2, (short) 1);
                } else {
                    // An item is used only if it is in stock and its row flags' low nibble is
                    // zero; otherwise the action falls back to the wheel (1).
                    if (var1 < GameWorld.itemCounts.length && (GameWorld.itemCounts[var1]) > 0 && (GameWorld.itemFlags[var1] & 15) == 0) {
                        if (GameWorld.itemClasses[var1] == 0) {
                            GameWorld.battleRound = var1;
                            GameWorld.battleRound |= 0x8000;
                            GameWorld.setActionType(var2, (short) 4);
                        } else if (GameWorld.itemClasses[var1] == 1) {
                            GameWorld.battleRound = var1;
                            GameWorld.setActionType(var2, (short) 10);
                        } else {
                            GameWorld.setActionType(var2, (short) 1);
                        }
                    } else {
                        GameWorld.setActionType(var2, (short) 1);
                    }
                }
            } else if ((var2[8]) == 0) {
                return false;
            }
            return true;
        }
        if (var3 == 8) {
            if (var1 == 32767) {
                return true;
            }
            short var5 = var2[12];
            // Bit 0x4000 marks a skill used from MP, the low bits hold the target
            int var6 = var1 & 16384;
            short var7 = (short) (var1 & 8191);
            if (var6 == 0) {
                // An item needs stock and its count drops by one before use. A single-target item
                // affects unit var7 only, a party item every member.
                if (var2[16 + var5 * 2 + 2] >= GameWorld.itemCounts.length || GameWorld.itemCounts[var2[16 + var5 * 2 + 2]] <= 0) {
                    return false;
                }
                GameWorld.itemCounts[var2[16 + var5 * 2 + 2]]--;
                for (int var8 = 0; var8 < GameWorld.partySize; var8++) {
                    if ((GameWorld.itemClasses[var2[16 + var5 * 2 + 2]] == 0 && var8 == var7) || GameWorld.itemClasses[var2[16 + var5 * 2 + 2]] == 1) {
                        GameWorld.useItem(var2[16 + var5 * 2 + 2], var8, 3);
                    }
                }
            } else {
                // The MP cost must be strictly below current MP, so a skill never spends the last
                // point.
                if (GameWorld.unitMp[GameWorld.bonusTurns] <= GameWorld.calcDefense((int) var7, var2[16 + var5 * 2 + 2])) {
                    return false;
                }
                GameWorld.unitMp[GameWorld.bonusTurns] -= GameWorld.calcDefense((int) var7, var2[16 + var5 * 2 + 2]);
                if (GameWorld.unitMp[GameWorld.bonusTurns] < 0) {
                    GameWorld.unitMp[GameWorld.bonusTurns] = 0;
                }
                byte var8 = GameWorld.skillTargets[var2[16 + var5 * 2 + 2]];
                for (int var9 = 0; var9 < GameWorld.partySize; var9++) {
                    if ((var8 == 3 && var9 == var7) || var8 != 3) {
                        if ((var2[16 + var5 * 2 + 2]) == 3) {
                            GameWorld.unitHp[var9] += GameWorld.calcSpeedStat(var2[16 + var5 * 2 + 2], GameWorld.unitLevels[var9]);
                        } else if (GameWorld.unitHp[var9] > 0) {
                            GameWorld.unitHp[var9] += GameWorld.calcSpeedStat(var2[16 + var5 * 2 + 2], GameWorld.unitLevels[var9]);
                        }
                    }
                    // HP is capped at the maximum for every member after each heal.
                    if (GameWorld.unitHp[var9] > GameWorld.unitHpMax[var9]) {
                        GameWorld.unitHp[var9] = GameWorld.unitHpMax[var9];
                    }
                }
            }
            return true;
        }
        if (var3 == 11) {
            GameScreen.handleAction(var1, var2);
        } else {
            var2[6] |= 1;
            var2[6] &= ~16;
            finishCommand(var2);
        }
        return false;
    }

    /**
     * Pushes a command onto the event stack and clears its done flag. Returns false without
     * queueing when its condition fails.
     */
    public static final boolean queueCommand(short[] var0) {
        // A command with a condition in [10]/[11] is only queued when the condition holds
        if ((var0[6] & -128) != 0) {
            // [10] holds the operand index in its high byte and the comparison in its low byte:
            // 0-3 test an inventory slot against [11], 4-7 test item count [11] against the index.
            // The operators are ==, >, <, != in each group.
            int var1 = var0[10] >> 8 & 255;
            int var2 = var0[10] & 255;
            if ((var2 != 0 || (GameWorld.inventorySlots[var1] & 65535) != (var0[11] & 65535))
                    && (var2 != 1 || (GameWorld.inventorySlots[var1] & 65535) <= (var0[11] & 65535))
                    && (var2 != 2 || (GameWorld.inventorySlots[var1] & 65535) >= (var0[11] & 65535))
                    && (var2 != 3 || (GameWorld.inventorySlots[var1] & 65535) == (var0[11] & 65535))
                    && (var2 != 4 || GameWorld.itemCounts[var0[11]] != var1)
                    && (var2 != 5 || GameWorld.itemCounts[var0[11]] <= var1)
                    && (var2 != 6 || GameWorld.itemCounts[var0[11]] >= var1)
                    && (var2 != 7 || GameWorld.itemCounts[var0[11]] == var1)) {
                return false;
            }
        }
        GameWorld.eventStack.addElement(var0);
        var0[6] &= ~1;
        return true;
    }

    /**
     * The live stack is searched before the stage's command list. A stack entry matches the
     * current stage, or any stage when its [3] high nibble is all ones.
     */
    public static final short[] findCommandById(short var0) {
        int var1;
        short[] var2;
        for (var1 = 0; var1 < GameWorld.eventStack.size(); var1++) {
            var2 = (short[]) GameWorld.eventStack.elementAt(var1);
            if (var2[2] == var0 && (var2[3] == GameWorld.currentStage || (var2[3] & 240) == 240)) {
                return var2;
            }
        }
        for (var1 = 0; var1 < GameWorld.itemCount; var1++) {
            if (GameWorld.itemList[var1][2] == var0) {
                return GameWorld.itemList[var1];
            }
        }
        return null;
    }

    public static final void tickCommand(short[] var0) {
        short var1 = var0[5];
    }

    /**
     * Re-enables a command and removes its key, id plus stage times 256, from the used list by
     * shifting later entries down.
     */
    public static final void enableCommand(short[] var1) {
        var1[6] &= ~8;
        var1[6] &= ~1;
        short var2 = (short) ((var1[2] & 255) + (var1[3] & 255) * 256);

        short var3;
        for (var3 = 0; var3 < GameWorld.inventoryCount; var3++) {
            if (GameWorld.usedItemIds[var3] == var2) {
                GameWorld.inventoryCount--;
                break;
            }
        }
        for (; var3 < GameWorld.inventoryCount; var3++) {
            GameWorld.usedItemIds[var3] = GameWorld.usedItemIds[var3 + 1];
        }
        applyEffect(var1, true);
    }

    /**
     * Applies or undoes the map effect of a command with flag 2. Commands valid on every stage
     * have none. The upper bits of [7] pick the effect, the low 6 bits its argument, and [11],[10]
     * the tile position.
     */
    public static final void applyEffect(short[] var0, boolean var1) {
        if ((var0[6] & 2) == 0) {
            return;
        }
        if ((var0[3] & 240) == 240) {
            return;
        }
        short var2 = var0[11];
        short var3 = var0[10];
        byte var6 = (byte) (var0[7] & ~0xffc0);
        int var4 = var0[7] & 0xffc0;
        int var7 = 245;

        if (var4 == 64) { //设定地形
            if (var1) {
                GameWorld.battleView.setTile(GameWorld.battleView.mapCount - 1, var2, var3, 16384, var6);
            } else if (GameWorld.battleView.getTileSlot(GameWorld.battleView.mapCount - 1, var2, var3, 16384) == var6) {
                GameWorld.battleView.setTile(GameWorld.battleView.mapCount - 1, var2, var3, 0, 0);
            }
        } else if (var4 == 128) { //设定动画
            if (var1) {
                setGroupActive(var6, true);
            } else {
                setGroupActive(var6, false);
            }
        } else if (var4 == 192) {
        } else if (var4 == 256) { //设定开关
            if (var1) {
                GameWorld.setUnitFlag(var6, var2);
            }
        } else if (var4 == 384) {
        } else if (var4 == 448) { //切换动画
            if (var1) {
                setGroupActive(var6, false);
            } else {
                setGroupActive(var6, true);
            }
        } else if (var4 == 0) {
            int var8 = 127;
        }

        GameWorld.mapDirty = true;
    }

    /**
     * Reapplies every stage command's effect from its disabled flag, for example after a map
     * reload.
     */
    public static final void reapplyEffects() {
        short[] var1;
        for (int var2 = 0; var2 < GameWorld.itemCount; var2++) {
            var1 = GameWorld.itemList[var2];
            if ((var1[6] & 8) == 0) {
                applyEffect(var1, true);
            } else {
                applyEffect(var1, false);
            }
        }
    }

    public static final void setGroupActive(int var0, boolean var1) {
        Sprite var2;
        for (int var3 = 0; var3 < GameWorld.sprites.size(); var3++) {
            var2 = (Sprite) GameWorld.sprites.elementAt(var3);
            if (var2.getTarget() == var0) {
                var2.setEnabled(var1);
                var2.setEnabled(var1);
            }
        }
    }

    public static final void clearCaches() {
        GameWorld.otherSprites = (Sprite2[][]) null;
        GameWorld.animClips = (short[][][][]) null;
        System.gc();
    }

    /**
     * Draws a transition as a grid of 16 pixel squares whose sizes come from computeWipeAlpha.
     * var3 inverts them so the screen is uncovered rather than covered.
     */
    public static final void drawWipe(Graphics var0, int var1, int var2, boolean var3) {
        int var4 = 16;
        int var5 = GameUtil.screenWidth() / var4 + 1;
        int var6 = GameUtil.screenHeight() / var4 + 1;
        var0.setColor(0);
        for (int var7 = 0; var7 < var5; var7++) {
            for (int var8 = 0; var8 < var6; var8++) {
                int var9 = computeWipeAlpha(var1, var7, var8, var4, var2);
                if (var3) {
                    var9 = var4 - var9;
                }

                if (var9 != 0) {
                    var0.fillRect(var7 * var4 + (var4 - var9) / 2, var8 * var4 + (var4 - var9) / 2, var9, var9);
                }
            }
        }
    }

    /**
     * Disables a command and records its key once in the used list, so repeat calls add no
     * duplicates.
     */
    public static final void disableCommand(short[] var1) {
        var1[6] |= 8;
        var1[6] |= 1;
        short var2 = (short) ((var1[2] & 255) + (var1[3] & 255) * 256);

        short var3;
        for (var3 = 0; var3 < GameWorld.inventoryCount && GameWorld.usedItemIds[var3] != var2; var3++) {
        }

        if (var3 == GameWorld.inventoryCount) {
            GameWorld.usedItemIds[GameWorld.inventoryCount++] = var2;
        }
        applyEffect(var1, false);
    }

    static void drawList(Graphics var0, short[] var1, short[] var2) {
        short var8 = var2[5];
        short var9 = var2[8];
        short var10 = var1[16];
        // Top of the list, its height and the characters per description line
        int var4 = 0;
        int var5 = 0;
        int var6 = 0;

        var0.setFont(GameUtil.fontSmall);
        var0.setColor(0);

        if (var8 == 3) {
            var4 = 5 + GameUtil.fontSmallHeight + 1 + 10;
            var5 = GameUtil.screenHeight() - GameUtil.fontSmallHeight * 2 - GameUtil.screenHeight() / 3 - 31;
            var6 = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
        } else if (var8 == 11) {
            if (GameWorld.eventSlot == 8) {
                var4 = 10 + GameUtil.fontSmallHeight;
                var5 = GameUtil.screenHeight() - 14 - GameUtil.fontSmallHeight * 4 - var4 - GameUtil.screenHeight() / 3 - 7;
                var6 = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            } else if (GameWorld.eventSlot == 9) {
                var4 = 10 + GameUtil.fontSmallHeight;
                var5 = GameUtil.screenHeight() - var4 + 2 - 5 - GameUtil.screenHeight() / 3 - 1 - GameUtil.fontSmallHeight - 14;
                var6 = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            } else {
                var4 = 21 + GameUtil.fontSmallHeight + 4;
                var5 = GameUtil.screenHeight() - var4 + 2 - 5 - GameUtil.screenHeight() / 3 - 1 - GameUtil.fontSmallHeight - 14;
                var6 = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            }
        }

        if ((var1[12]) >= var10) {
            var1[12] = (short) (var10 - 1);
        } else if ((var1[12]) < 0) {
            var1[12] = 0;
        }

        if ((var1[12]) + (var1[13]) < 0) {
            var1[13]++;
        }

        // Rows here are 22 pixels high, unlike the font-height rows in the shop.
        if (((var1[12]) + (var1[13]) + 1) * 22 >= var5) {
            var1[13]--;
        }

        if ((var1[13]) > 0) {
            var1[13] = 0;
        }

        if (var10 == 0) {
            if (var8 == 3) {
                var0.drawString(GameWorld.notice, 5, 6 + GameUtil.fontSmallHeight, Graphics.TOP | Graphics.LEFT);
            } else if (var8 == 11) {
                var0.drawString(GameWorld.notice, 5, 8 + GameUtil.fontSmallHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else if (var8 == 3 || var8 == 11) {
            var0.setColor(0);
            var0.fillRect(5, var4 + 2 + ((var1[12]) + (var1[13])) * 22, GameUtil.screenWidth() - 24, 20);

            int var11 = -(var1[13]);
            int var12 = var5 / 22 - (var1[13]);

            if (var12 > var10) {
                var12 = var10;
            }

            for (int var13 = var11; var13 < var12; var13++) {
                if (var13 == (var1[12])) {
                    var0.setColor(0xffffff);
                } else {
                    var0.setColor(0);
                }
                GameWorld.portraitSlots[var1[16 + var13 * 2 + 2]].draw(var0, 8, var4 + 2 + (var1[13]) * 22 + var13 * 22, 0);
                var0.drawString(GameWorld.itemNameLines[1][var13], 30, var4 + 2 + (var1[13]) * 22 + var13 * 22, 0);
                if (var9 != 7 && (var8 != 11 || GameWorld.eventSlot != 9)) {
                    var0.drawString(new StringBuffer().append(GameWorld.itemCounts[var1[16 + var13 * 2 + 2]]).append("个").toString(), 5 + GameUtil.fontSmallCharWidth * 8 + 20 + 5, var4 + 2 + (var1[13]) * 22 + var13 * 22, Graphics.TOP | Graphics.RIGHT);
                } else {
                    int var14 = GameWorld.calcDefense(GameWorld.turnIndex, var1[16 + var13 * 2 + 2]);
                    if (var14 > GameWorld.unitMp[GameWorld.turnIndex]) {
                        var0.setColor(0xff0000);
                    }
                    var0.drawString(new StringBuffer().append("").append(var14).toString(), 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, var4 + 2 + (var1[13]) * 22 + var13 * 22, 0);
                }

                int var15 = var4 + 24 + (var1[13]) * 22 + var13 * 22;

                if (var15 > var4 && var15 < var4 + var5 + 22) {
                    GameUtil.addTouchArea(1, 20400 + var13, 5, var4 + 2 + (var1[13]) * 22 + var13 * 22, GameUtil.screenWidth() - 24, 22);
                }
            }

            var0.setClip(5, var4 + var5 + 16, GameUtil.screenWidth() - 10, GameUtil.screenHeight() / 3);
            var0.setColor(0);
            for (int var16 = 0; var16 < GameWorld.itemNameLines[0][(var1[12])].length(); var16++) {
                var0.drawChar(GameWorld.itemNameLines[0][(var1[12])].charAt(var16), 10 + var16 % var6 * GameUtil.fontSmallCharWidth, var4 - (var1[14]) + var5 + 16 + var16 / var6 * GameUtil.fontSmallHeight, 0);
            }
            var0.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            // The scroll bar appears only when all rows are taller than the visible area.
            if (22 * var10 > var5 - 3) {
                GameUtil.drawScrollBar(var0, var4, var5, var5 * var5 / (22 * var10), var10, (var1[12]));
            }
        }
    }

    /**
     * A fresh command belongs to the current stage with no links, [0] and [1] both -1.
     */
    public static final void initCommand(short[] var0, int var1, short var2) {
        var0[2] = (short) var1;
        var0[3] = (short) GameWorld.currentStage;
        var0[5] = var2;
        var0[6] = 0;
        var0[1] = -1;
        var0[0] = -1;
    }

    /**
     * Mode bit 2 cuts the 20x20 icon var1 out of the item sheet. Without bits 2 and 4 the slots
     * and sheet are reset, bit 1 picking the sheet; bit 4 frees the sheet.
     */
    public static void loadItemImage(int var0, int var1) {
        if ((var0 & 2) != 0) {
            GameWorld.portraitSlots[var1] = new Sprite2(Image.createImage(GameWorld.namedPortrait.getImage(), 0, var1 * 20, 20, 20, 0));
            return;
        }
        if ((var0 & 4) == 0) {
            GameWorld.portraitSlots = (Sprite2[]) null;
            System.gc();
            GameWorld.portraitSlots = new Sprite2[100];
            GameWorld.namedPortrait = GameUtil.loadSpriteFrame((byte) 6, var0 & 1, "items/img");
        } else {
            GameWorld.namedPortrait = (Sprite2) null;
            System.gc();
        }
    }

    public static void loadMenu(int var0) {
        MenuCanvas var2 = BaseScreen.getApp().getMapScreen();

        MenuCanvas.menuItems = null;
        if (var0 == 0) {
            MenuCanvas.menuItems = new int[8];
            MenuCanvas.menuItems[1] = 0;
            MenuCanvas.menuItems[0] = 7;
            MenuCanvas.menuItems[2] = 6;
            MenuCanvas.menuItems[3] = 1;
            MenuCanvas.menuItems[4] = 2;
            MenuCanvas.menuItems[5] = 8;
            MenuCanvas.menuItems[6] = 4;
            MenuCanvas.menuItems[7] = 5;
            var2.setNextScreen(BaseScreen.getApp().getScreen());
            MenuCanvas.leftButton = 1;
            var2.setState((byte) 3);
        } else {
            MenuCanvas.menuItems = new int[5];
            MenuCanvas.menuItems[0] = 0;
            MenuCanvas.menuItems[1] = 1;
            MenuCanvas.menuItems[2] = 2;
            MenuCanvas.menuItems[3] = 4;
            MenuCanvas.menuItems[4] = 5;
            var2.setNextScreen(BaseScreen.getApp().getScreen());
            MenuCanvas.leftButton = 5;
            GameUtil.statusText = "/mid/menu.mid";
            var2.loadSaveSlots();
            var2.setState((byte) 10);
        }
        GameWorld.menuIndex = 0;
        MenuCanvas.selection = 0;
        BaseScreen.getApp().showMapScreen();
    }

    /**
     * Size 0 to var4 of the wipe square at column var2, row var3 on frame var1. Each square grows
     * over 5 frames once the front reaches it. Style 1 grows from the centre, 2 closes from the
     * edges, and 3 to 6 sweep from top, bottom, left and right.
     */
    public static final int computeWipeAlpha(int var1, final int var2, final int var3, final int var4, int var5) {
        int var6 = GameUtil.screenWidth() / var4;
        int var7 = GameUtil.screenHeight() / var4;
        int var8 = var6 / 2;
        int var9 = var7 / 2;
        int var10 = 5;
        int var11;

        if (var5 == 1) {
            var11 = var2 - var8;
            int var12 = var3 - var9;

            if (var11 < 0) {
                var11 = -var11;
            }
            if (var12 < 0) {
                var12 = -var12;
            }
            return var11 <= var1 && var12 <= var1 ? var4 * Math.min(var1 - Math.max(var11, var12), var10) / var10 : 0;
        } else if (var5 == 2) {
            var11 = var2 - var8;
            int var12 = var3 - var9;
            int var13;
            if (var11 < 0) {
                var11 = -var11;
            }
            if (var12 < 0) {
                var12 = -var12;
            }
            var13 = var8 > var9 ? var8 : var9;
            return var11 < var13 - var1 && var12 < var13 - var1 ? 0 : var4 * Math.min(Math.max(var11, var12) - (var13 - var1), var10) / var10;
        } else if (var5 == 3) {
            var11 = var1 - var3;
            return var11 < 0 ? 0 : var4 * Math.min(var11, var10) / var10;
        } else if (var5 == 4) {
            var11 = var3 - (var7 - var1);
            return var11 < 0 ? 0 : var4 * Math.min(var11, var10) / var10;
        } else if (var5 == 5) {
            var11 = var1 - var2;
            return var11 < 0 ? 0 : var4 * Math.min(var11, var10) / var10;
        } else if (var5 == 6) {
            var11 = var2 - (var6 - var1);
            return var11 < 0 ? 0 : var4 * Math.min(var11, var10) / var10;
        } else {
            return var4;
        }
    }

    public static final void drawItemRow(Graphics var0, int var1, int var2, int var3, int var4, int var5) {
        GameUtil.drawFrame(0, var0, var1, var2, 60, 60, var5);
        GameUtil.drawFrame(1, var0, var1 + 66, var2, GameUtil.screenWidth() - 66 - var1 * 2, 60, var5);
        var0.setColor(0xffffff);
        GameWorld.photoSprites[GameWorld.partyKinds[GameWorld.partyOrderIds[var3]]].draw(var0, var1 + 5, var2 + 7, 0);
        var0.drawString(GameWorld.textTable[GameWorld.stageMenuIds[GameWorld.partyOrderIds[var3]]], var1 + 70, var2 + 29, Graphics.BOTTOM | Graphics.LEFT);
        var0.drawString(new StringBuffer().append(GameWorld.labelTable[11]).append(GameWorld.unitLevels[var3]).toString(), var1 + 73 + GameUtil.fontSmallCharWidth * 2, var2 + 29, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawItemIcon(var0, var1 + 70, var2 + 31, 5, 0);
        GameUtil.drawItemIcon(var0, var1 + 70, var2 + 31 + 13, 5, 1);
        drawPanel(var0, var1 + 102, var2 + 31, GameUtil.screenWidth() - 106 - var1 * 2, 11, var4, 0);
        drawPanel(var0, var1 + 102, var2 + 31 + 13, GameUtil.screenWidth() - 106 - var1 * 2, 11, var4, 1);
    }

    public static final void drawDialog(Graphics var0, short[] var1) {
        drawText(var0, GameWorld.textTable[var1[18] & 32767], 60, GameUtil.screenHeight() - 40 - GameUtil.fontSmallHeight, var1[18] & 32767, GameUtil.screenWidth() - 85, GameWorld.hudGapX);
    }

    public static final void drawHelpScreen(Graphics var0, short[] var1) {
        GameUtil.drawFrame(0, var0, 2, 2, GameUtil.screenWidth() - 4, GameUtil.screenHeight() - 4, 16773070);
        var0.setFont(GameUtil.fontSmall);
        short var15 = var1[14];
        // Keeps the selection within the var15 entries; it can exceed the range by one step at
        // most.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex == var15) {
            selectedIndex = var15 - 1;
        }
        int var3 = 15;
        int var2 = 26;
        if ((var1[12]) == 0) {
            GameUtil.drawFrame(1, var0, 10, var2, GameUtil.screenWidth() - 20, var15 * (GameUtil.fontSmallHeight + 2) + 8, 14803403);
            GameUtil.drawFrame(1, var0, 10, var2 + var15 * (GameUtil.fontSmallHeight + 2) + 12, GameUtil.screenWidth() - 20, 3 * (GameUtil.fontSmallHeight + 2) + 10, 14803403);
            var0.setColor(0);
            for (int var5 = 0; var5 < var15; var5++) {
                if (var5 == selectedIndex) {
                    GameUtil.hudIcons[6].draw(var0, GameUtil.screenWidth() / 2 - GameUtil.fontSmallCharWidth * 3 - 8 + GameWorld.frameCounter % 3, var2 + 4 + var5 * (GameUtil.fontSmallHeight + 2) + (GameUtil.fontSmallHeight - 11) / 2, 24);
                    // Description of the selected entry, at most three lines
                    int var6 = (GameUtil.screenWidth() - var3 * 2) / GameUtil.fontSmallCharWidth;
                    int var9 = 0;
                    for (int var10 = 0; var10 < 3; var10++) {
                        int var11 = 0;
                        if (var10 * var6 >= GameWorld.labelTable[var1[14 + var5 + 1] + var15].length()) {
                            break;
                        }
                        for (int var12 = 0; var12 < var6 && var10 * var6 + var12 < GameWorld.labelTable[var1[14 + var5 + 1] + var15].length(); var12++) {
                            var11++;
                        }
                        var0.drawSubstring(GameWorld.labelTable[var1[14 + var5 + 1] + var15], var10 * var6, var11, var3, var2 + (var15 + var10) * (GameUtil.fontSmallHeight + 2) + 12 + 5, 0);
                    }
                }
                var0.drawString(GameWorld.labelTable[var1[14 + var5 + 1]], GameUtil.screenWidth() / 2 - GameUtil.fontSmallCharWidth * 3, var2 + 4 + var5 * (GameUtil.fontSmallHeight + 2), 0);
            }
        } else if ((var1[12]) == 1) {
            GameUtil.drawFrame(1, var0, 10, 26, GameUtil.screenWidth() - 20, GameUtil.screenHeight() - 26 - 10 - GameUtil.fontSmallHeight - 4, 14803403);
            var0.setColor(0);

            int var6 = (GameUtil.screenWidth() - 30) / GameUtil.fontSmallCharWidth;

            int var8 = 0;
            int var9 = 0;
            int var10 = var1[15 + selectedIndex] + var15;
            int var11 = GameWorld.labelTable[var10].length() / var6;
            if (GameWorld.labelTable[var10].length() % var6 != 0) {
                var11++;
            }
            for (int var12 = 0; var12 < var11; var12++) {
                int var13 = 0;
                for (int var14 = 0; var14 < var6 && var12 * var6 + var14 < GameWorld.labelTable[var10].length(); var14++) {
                    var13++;
                }
                var0.drawSubstring(GameWorld.labelTable[var10], var12 * var6, var13, 15, 30 + var12 * (GameUtil.fontSmallHeight + 2), 0);
            }
            int var16 = GameWorld.labelTable[var10 + 28].length() / var6;
            if (GameWorld.labelTable[var10 + 28].length() % var6 != 0) {
                var16++;
            }
            for (int var12 = 0; var12 < var16; var12++) {
                int var13 = 0;
                for (int var14 = 0; var14 < var6 && var12 * var6 + var14 < GameWorld.labelTable[var10 + 28].length(); var14++) {
                    var13++;
                }
                var0.drawSubstring(GameWorld.labelTable[var10 + 28], var12 * var6, var13, 15, 30 + (var12 + var11) * (GameUtil.fontSmallHeight + 2), 0);
            }
        } else if ((var1[12]) == 2) {
            var0.setColor(0);
            var0.drawString(GameWorld.labelTable[109], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if ((var1[12]) == 3) {
            var0.setColor(0);
            var0.drawString(GameWorld.labelTable[110], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        var0.setColor(2631720);
        var0.drawString(GameWorld.labelTable[107], 13, GameUtil.screenHeight() - 13, Graphics.BOTTOM | Graphics.LEFT);
        var0.drawString(GameWorld.labelTable[108], GameUtil.screenWidth() - 13, GameUtil.screenHeight() - 13, Graphics.BOTTOM | Graphics.RIGHT);
        GameUtil.addTouchArea(1, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
        GameUtil.addTouchArea(1, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
    }

    /**
     * Gives reward var1. Reward 5 grants rewards 0 to 4 together.
     */
    public static final void grantReward(int var1) {
        switch (var1) {
            case 0:
                GameWorld.money += 3000;
                GameWorld.itemCounts[33]++;
                GameWorld.itemCounts[49]++;
                GameWorld.itemCounts[64]++;
                GameWorld.itemCounts[78]++;
                break;
            case 1:
                for (int var2 = 0; var2 < 5; var2++) {
                    GameWorld.itemCounts[31 + var2]++;
                    GameWorld.itemCounts[47 + var2]++;
                    GameWorld.itemCounts[62 + var2]++;
                    GameWorld.itemCounts[76 + var2]++;
                }
                break;
            case 2:
                GameWorld.damageScale = 2;
                break;
            case 3:
                GameWorld.expScale = 2;
                break;
            case 4:
                GameWorld.money += 10000;
                break;
            case 5:
                for (int var2 = 0; var2 < 5; var2++) {
                    grantReward(var2);
                }
                break;
            case 6:
                GameWorld.money += 3000;
                break;
            case 7:
                GameWorld.inventorySlots[0] = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Draws up to var6 rows of var1 starting at character eventLevel, with the row width set by
     * the first call of a dialog. A newline ends the current row. Reaching the end, or a page that
     * ends on the text's last character, stores the end in textLength.
     */
    public static final void drawText(Graphics var0, String var1, int var2, int var3, int var4, int var5, int var6) {
        int var7 = 0;

        var0.setFont(GameUtil.fontSmall);
        if (GameWorld.eventSequence == 0) {
            GameWorld.eventSequence = var5 / GameUtil.fontSmallCharWidth;
        }

        for (int var8 = 0; var8 < var6; var8++) {
            for (int var9 = 0; var9 < GameWorld.eventSequence; var9++) {
                int var10 = GameWorld.eventLevel + var9 + var8 * GameWorld.eventSequence;
                if (var10 >= var1.length()) {
                    GameWorld.textLength = var10;
                    return;
                }

                var0.setColor(0xffffff);
                // Coloured ranges of the dialog: rgb in [0..2], first and last character in [3] and [4]
                if (var4 >= 0) {
                    for (int var11 = 0; var11 < GameWorld.dialogTexts[var4].length; var11++) {
                        if (var10 >= GameWorld.dialogTexts[var4][var11][3] && var10 <= GameWorld.dialogTexts[var4][var11][4]) {
                            var0.setColor(GameWorld.dialogTexts[var4][var11][0] & 255, GameWorld.dialogTexts[var4][var11][1] & 255, GameWorld.dialogTexts[var4][var11][2] & 255);
                            break;
                        }
                    }
                }

                GameWorld.currentChar = var1.charAt(var10);
                if (GameWorld.currentChar == '\n') {
                    var10++;
                    break;
                }

                var0.drawChar(GameWorld.currentChar, var2 + var9 * GameUtil.fontSmallCharWidth, var3 + var8 * GameUtil.fontSmallHeight + var8, 0);
            }
        }
        if (GameWorld.eventLevel + var6 * GameWorld.eventSequence >= var1.length()) {
            GameWorld.textLength = var1.length();
        }
    }

    public static final void drawPanel(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
        int var7 = 0;
        int var8 = 0;
        int var9 = 0;
        int var10 = 0;
        int var11 = 0;

        var0.setColor(9071680);
        var0.drawRect(var1, var2, var3, var4);

        var0.setColor(7032584);
        var0.fillRect(var1 + 2, var2 + 2, var3 - 3, var4 - 3);

        var0.setColor(4404488);
        var0.drawRect(var1 + 1, var2 + 1, var3 - 2, var4 - 2);

        var0.setColor(15652231);
        for (int var12 = 0; var12 < 4; var12++) {
            var0.fillRect(var1 + var12 % 2 * var3, var2 + var12 / 2 * var4, 1, 1);
        }

        var0.setColor(11768415);
        var0.fillRect(var1 + 1, var2, 1, 1);
        var0.fillRect(var1 + 1, var2 + var4, 1, 1);
        var0.fillRect(var1, var2 + 1, 1, 1);
        var0.fillRect(var1, var2 + var4 - 1, 1, 1);
        var0.fillRect(var1 + var3 - 1, var2, 1, 1);
        var0.fillRect(var1 + var3 - 1, var2 + var4, 1, 1);
        var0.fillRect(var1 + var3, var2 + 1, 1, 1);
        var0.fillRect(var1 + var3, var2 + var4 - 1, 1, 1);

        int var12;
        int var13;
        int var14;
        int var15;
        if (var6 == 0) {
            var12 = 12990976;
            var13 = 16711680;
            var14 = GameWorld.unitHp[var5];
            var15 = GameWorld.unitHpMax[var5];
        } else if (var6 < 0) {
            var12 = 41283;
            var13 = 65280;
            var14 = GameWorld.unitExp[var5];
            var15 = GameWorld.unitExpNext[var5];
        } else if (var6 == 1) {
            var12 = 551404;
            var13 = 3115518;
            var14 = GameWorld.unitMp[var5];
            var15 = GameWorld.unitMpMax[var5];
        } else {
            var12 = 12990976;
            var13 = 16711680;
            var14 = GameWorld.enemyHp[var5];
            var15 = GameWorld.enemyMaxHp[var5];
        }

        // The filled width scales with value over maximum: 50 of 100 on a 63 pixel bar fills 30
        // pixels. A maximum of 0 would divide by zero.
        if (var14 > 0) {
            var0.setColor(var13);
            var0.fillRect(var1 + 2, var2 + 2, (var3 - 3) * var14 / var15, var4 - 3);
            var0.setColor(var12);
            var0.drawLine(var1 + 2, var2 + 2, var1 + 2 + (var3 - 3) * var14 / var15 - 1, var2 + 2);
            var0.drawLine(var1 + 2, var2 + 2, var1 + 2, var2 + var4 - 2);
        }
    }

    public static final void releaseHudIcons() {
        GameUtil.hudIcons[5] = null;
        GameUtil.hudIcons[0] = null;
    }
}
