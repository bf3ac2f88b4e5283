/*
 * Runs the scripted event commands frame by frame and routes key input to them. Each command is a
 * short array whose slots hold its link ids, type, flags and per-type parameters. runCommand is
 * called every frame: it first runs the command linked in [1], calls prepareCommand on a command's
 * first frame, then draws or advances that type and reports whether it ended. handleKey turns key
 * and touch codes into cursor moves or choices and calls finishCommand, which passes a finished
 * command's result to its parent through selectOption and unlinks it. queueCommand pushes new
 * dialogs, shops, pickers and help screens onto GameWorld.eventStack, findCommandById looks
 * commands up there or in GameWorld.commandList, and enableCommand and disableCommand keep
 * GameWorld.usedCommandKeys and the map changes made by applyEffect in step. Frame counters and
 * menu cursors such as GameWorld.blinkFrame and GameWorld.menuCursor are shared through GameWorld
 * rather than stored in the arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the scripted event commands. Each command is a short[] whose type sits in [5]
 * and whose flags sit in [6]: 1 finished, 8 disabled, 16 started, 32 disable itself when finished.
 */
public class ScriptRunner {
    static final byte[] enemyIdSlots = {12, 13, 14};
    static int pendingCount = 0;
    static Sprite2[] sprites = new Sprite2[3];
    static int loadedCount = 0;
    static boolean paused = false;
    static int scale = 1;
    /**
     * Cursor of the help screen's entry list, moved by handleKey, clamped and drawn by
     * drawHelpScreen and added to [13] to pick the reward in grantReward; finishCommand puts it
     * back to 0 when a help command closes.
     */
    public static int selectedIndex = 0;

    /**
     * Advances command by one frame and returns true once it has ended. The linked parent in [1]
     * runs first, so a child such as a list or picker is drawn over its parent. Setup happens
     * lazily through prepareCommand, and each type branch below sets the finished bit and clears
     * the started bit when it ends. Several drawing branches never set done here; they end when
     * handleKey and finishCommand set the finished bit.
     */
    public static final boolean runCommand(Graphics g, short[] command) {
        // A missing or finished command reports done at once, so a missing parent at the recursive
        // call below is a no-op.
        if (command == null || (command[6] & 1) != 0) {
            return true;
        }
        // A disabled command also reports done, so whatever waits on it is not held up.
        if ((command[6] & 8) != 0) {
            return true;
        }
        // The parent's own return value is ignored; it is run only so that its frame is drawn and
        // advanced beneath this one.
        if (command[1] != -1) {
            runCommand(g, findCommandById(command[1]));
        }
        // Started bit clear means this is the command's first frame since it was queued or
        // re-enabled; prepareCommand sets it and resets per-type counters such as blinkFrame
        // before the type branch reads them.
        if ((command[6] & 16) == 0) {
            prepareCommand(command);
        }
        // Collects whether the command ended this frame; it is returned and also decides the
        // self-disable step at the end.
        boolean done = false;
        short type = command[5];

        // Types 7, 12 and 21 end on their first frame; type 12's healing already happened in
        // prepareCommand.
        if (type == 7 || type == 12 || type == 21) {
            // Setting finished while clearing started means a later re-enable goes through
            // prepareCommand again; every ending below uses the same pair.
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // prepareCommand already marks type 39 finished; this sets the same bits again so done is
        // true for the caller.
        if (type == 39) {
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Slides the letterbox bars: [12] 0 shrinks them to zero, 1 grows them to a sixth of the
        // screen height, 4 pixels per frame. With a 320 pixel screen, opening takes about 14
        // frames.
        if (type == 34) {
            // blinkFrame only counts frames here; the bar height alone decides when the slide
            // ends.
            GameWorld.blinkFrame++;
            if (command[12] == 0) {
                GameWorld.mapDirty = true;
                // Ends on the first frame the height reaches zero or below, for example 8, 4, 0
                // after three frames.
                GameWorld.letterboxHeight -= 4;
                if (GameWorld.letterboxHeight <= 0) {
                    command[6] |= 1;
                    command[6] &= ~16;
                    done = true;
                }
            }
            if (command[12] == 1) {
                GameWorld.mapDirty = true;
                GameWorld.letterboxHeight += 4;
                if (GameWorld.letterboxHeight >= GameUtil.screenHeight() / 6) {
                    command[6] |= 1;
                    command[6] &= ~16;
                    done = true;
                }
            }
        }
        // Announces a flag change in the banner and raises the stored flag level.
        if (type == 27) {
            GameWorld.mapDirty = true;
            // bannerTimer is reset to 0 by prepareCommand, so the text is built and the flag
            // written only on the first frame while the timer is still 0.
            if (GameWorld.bannerTimer == 0) {
                // [13] picks one of two fixed prefixes, 1 or 4; the name after it is part 1 of the
                // flag's text line. Other values keep whatever banner text was set before.
                if (command[13] == 1) {
                    GameWorld.bannerText = "接到任务：" + GameWorld.pickLinePart(GameWorld.textTable[GameWorld.flagNameIds[command[12]]], 1);
                } else if (command[13] == 4) {
                    GameWorld.bannerText = "完成任务：" + GameWorld.pickLinePart(GameWorld.textTable[GameWorld.flagNameIds[command[12]]], 1);
                }
                GameWorld.bannerTimer = 20;
                // The flag only ever rises: a stored 4 stays 4 when [13] is 1, while a stored 0
                // becomes 1.
                if (GameWorld.flagBytes[command[12]] < command[13]) {
                    GameWorld.flagBytes[command[12]] = (byte) command[13];
                }
            }
            // [4] equal to 0 ends the command on the same frame; otherwise it waits until
            // bannerTimer reads 1, so the banner stays up for its countdown.
            if (command[4] == 0 || GameWorld.bannerTimer == 1) {
                command[8] = -1;
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Pans the camera over 24 steps: type 28 moves to tile ([12], [13]) and type 29 returns to
        // the position type 28 saved.
        if (type == 28 || type == 29) {
            GameWorld.mapDirty = true;
            // The step is read before blinkFrame is incremented, so the first frame uses step 0
            // (the start position) and the last frame step 24 (exactly the target).
            int step = GameWorld.blinkFrame;
            if (GameWorld.blinkFrame == 0) {
                if (type == 28) {
                    // Type 28 saves the starting camera position in savedCameraX/Y so a later type
                    // 29 can pan back to it.
                    GameWorld.savedCameraX = GameWorld.panStartX = GameWorld.cameraX;
                    GameWorld.savedCameraY = GameWorld.panStartY = GameWorld.cameraY;
                    // Targets are tile coordinates times tile size, so tile 10 with 16 pixel tiles
                    // is pixel 160.
                    GameWorld.panTargetX = command[12] * GameUtil.tileWidth;
                    GameWorld.panTargetY = command[13] * GameUtil.tileHeight;
                }
                if (type == 29) {
                    GameWorld.panStartX = GameWorld.cameraX;
                    GameWorld.panStartY = GameWorld.cameraY;
                    GameWorld.panTargetX = GameWorld.savedCameraX;
                    GameWorld.panTargetY = GameWorld.savedCameraY;
                }
            }
            // Linear interpolation, multiplying before dividing to keep precision: start 0, target
            // 480, step 12 gives 480 * 12 / 24 = 240.
            int offsetX = (GameWorld.panTargetX - GameWorld.panStartX) * step / 24;
            int offsetY = (GameWorld.panTargetY - GameWorld.panStartY) * step / 24;
            // 30000 in [12] or [13] leaves that axis of the camera unchanged; type 29 reads the
            // same slots.
            if (command[12] != 30000) {
                GameWorld.cameraX = GameWorld.panStartX + offsetX;
            }
            if (command[13] != 30000) {
                GameWorld.cameraY = GameWorld.panStartY + offsetY;
            }
            GameWorld.blinkFrame++;
            // Ends on the 25th frame, the one drawn with step 24.
            if (step >= 24) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Sub-command chosen by [12]; every sub-command shown ends on its first frame.
        if (type == 23) {
            GameWorld.blinkFrame++;
            // Sub-commands 1 and 3 pick an event tag by money: above 3000 takes [13], otherwise
            // [4], then run the first map event whose [7] equals the tag.
            if (command[12] == 1) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                byte tag;
                if (GameWorld.money > 3000) {
                    tag = (byte) command[13];
                } else {
                    tag = (byte) command[4];
                }
                for (int i = 0; i < GameWorld.mapEventCount; i++) {
                    // A tag of 0 runs no event; the test sits inside the loop so the loop simply
                    // exits on its first pass.
                    if (tag == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[i][7] == tag) {
                        GameWorld.runEvent(GameWorld.mapEvents[i]);
                        break;
                    }
                }
            } else if (command[12] == 2) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                // Sub-commands 2 and 5 queue a help screen (type 77, id 251) of one entry; they
                // differ only in the reward base in [13] and the entry's label index in [15].
                short[] help = new short[28];
                GameWorld.statusTab = 0;
                // initCommand records the current stage and unlinks the new command, so it is
                // found on eventStack and runs without a parent.
                initCommand(help, 251, (short) 77);
                help[8] = 0;
                // [12] 0 opens the help screen on its list page, [13] is added to selectedIndex to
                // choose the reward, and [14] is the entry count that drawHelpScreen reads.
                help[12] = 0;
                help[13] = 6;
                help[14] = 1;
                help[15] = 124;
                queueCommand(help);
            } else if (command[12] == 3) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                byte tag;
                if (GameWorld.money > 3000) {
                    tag = (byte) command[13];
                } else {
                    tag = (byte) command[4];
                }
                for (int i = 0; i < GameWorld.mapEventCount; i++) {
                    if (tag == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[i][7] == tag) {
                        GameWorld.runEvent(GameWorld.mapEvents[i]);
                        break;
                    }
                }
            } else if (command[12] == 4) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                // Sub-command 4 deducts 3000 from money with no check on the balance here.
                GameWorld.money -= 3000;
            } else if (command[12] == 5) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                short[] help = new short[28];
                GameWorld.statusTab = 0;
                initCommand(help, 251, (short) 77);
                help[8] = 0;
                help[12] = 0;
                help[13] = 7;
                help[14] = 1;
                help[15] = 126;
                queueCommand(help);
            } else if (command[12] == 6) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                byte tag;
                // Sub-command 6 picks the tag by whether inventory slot 0 is above zero rather
                // than by money.
                if (GameWorld.inventorySlots[0] > 0) {
                    tag = (byte) command[13];
                } else {
                    tag = (byte) command[4];
                }
                for (int i = 0; i < GameWorld.mapEventCount; i++) {
                    if (tag == 0) {
                        break;
                    }
                    if (GameWorld.mapEvents[i][7] == tag) {
                        GameWorld.runEvent(GameWorld.mapEvents[i]);
                        break;
                    }
                }
            }
        }
        // Sets a unit flag on the first frame and holds the command for a few frames afterwards.
        if (type == 26) {
            GameWorld.blinkFrame++;
            GameWorld.mapDirty = true;
            // blinkFrame starts at 0 from prepareCommand, so after the increment above it is 1
            // only on the first frame and setUnitFlag runs once.
            if (GameWorld.blinkFrame == 1) {
                GameWorld.setUnitFlag(command[13], command[12]);
            }
            int holdFrames = 4;
            if (command[12] == 0) {
                holdFrames = 4;
            }
            // With holdFrames 4, the command ends on the fifth frame, when blinkFrame becomes 5.
            if (GameWorld.blinkFrame > holdFrames) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Applies setUnitState with [13] and [12] and ends on the same frame.
        if (type == 37) {
            GameWorld.mapDirty = true;
            GameWorld.setUnitState(command[13], command[12]);
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        if (type == 38) {
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Changes an inventory slot: the low nibble of [12] picks the slot and the high nibble
        // minus 3 is the change.
        if (type == 22) {
            // Example: [12] = 0x52 adds 5 - 3 = 2 to slot 2, while [12] = 0x11 subtracts 2 from
            // slot 1.
            GameWorld.inventorySlots[command[12] & 15] += (command[12] >> 4 & 15) - 3;
            // A high nibble of exactly 3 would add nothing, so it instead resets the slot to 0.
            if ((command[12] >> 4 & 15) == 3) {
                GameWorld.inventorySlots[command[12] & 15] = 0;
            }
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Walks the player one step per frame towards a target tile row or column.
        if (type == 13) {
            GameWorld.blinkFrame++;
            // The player is put in state 1 on each frame of the walk and returned to state 0 when
            // the target is reached.
            GameWorld.player.setState((byte) 1);
            if (GameWorld.blinkFrame % 1 == 0) {
                int previousX = GameWorld.player.getWorldX();
                int previousY = GameWorld.player.getWorldY();
                // Bit 128 of [12] clear walks along Y to a row, set walks along X to a column; the
                // low 7 bits are the target tile.
                if ((command[12] & 128) == 0) {
                    // Example: cursorY 100 with 16 pixel tiles is row 6, so a target of 3 moves up
                    // and sets activeSide 1.
                    if (GameWorld.cursorY / GameUtil.tileHeight == (command[12] & 127)) {
                        done = true;
                    } else if (GameWorld.cursorY / GameUtil.tileHeight > (command[12] & 127)) {
                        GameWorld.activeSide = 1;
                        GameWorld.player.moveUp(true, 3);
                    } else {
                        GameWorld.activeSide = 3;
                        GameWorld.player.moveDown(true, 3);
                    }
                } else if (GameWorld.cursorX / GameUtil.tileWidth == (command[12] & 127)) {
                    done = true;
                } else if (GameWorld.cursorX / GameUtil.tileWidth > (command[12] & 127)) {
                    GameWorld.activeSide = 2;
                    GameWorld.player.moveLeft(true, 3);
                } else {
                    GameWorld.activeSide = 0;
                    GameWorld.player.moveRight(true, 3);
                }
                // The partner trail is extended from the position before this step, and the
                // viewport follows the new position.
                GameWorld.extendPartnerTrail(previousX, previousY);
                GameWorld.updateViewport();
            }
            GameWorld.mapDirty = true;
            // Reached on the frame the tile already matches, so no move is made on the ending
            // frame.
            if (done) {
                GameWorld.player.setState((byte) 0);
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Shows text id [12]: as a short banner when [4] is non-zero, otherwise as a full screen
        // black caption held for about 24 frames.
        if (type == 17) {
            GameWorld.blinkFrame++;
            // The banner path ends on its first frame and leaves the display to bannerTimer.
            if (command[4] != 0) {
                // Masking with 65535 lets text ids above 32767, stored as negative shorts, still
                // index the table.
                GameWorld.bannerText = GameWorld.pickLinePart(GameWorld.textTable[command[12] & 65535], 1);
                GameWorld.bannerTimer = 20;
                GameWorld.mapDirty = true;
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            } else {
                // The caption is drawn only on frames 2 to 23, so the first and the 24th frames
                // draw nothing from this branch.
                if (GameWorld.blinkFrame > 1 && GameWorld.blinkFrame < 24) {
                    int textId = command[12] & 65535;
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                    g.setFont(GameUtil.fontSmall);
                    int length = GameWorld.textTable[textId].length();
                    // Seven characters per centred line
                    for (int line = 0; line < length / 7 + 1; line++) {
                        if (line * 7 >= length) {
                            break;
                        }
                        // The last line is cut at the text length: 10 characters give lines of 7
                        // and 3.
                        String part = GameWorld.textTable[textId].substring(line * 7, (line + 1) * 7 > length ? length : (line + 1) * 7);
                        if (part != null && part.length() > 0) {
                            // Lines are 17 pixels apart, the first one starting 17 pixels above
                            // the screen centre.
                            GameWorld.drawText(g, part, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 17 + 17 * line, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                // Ends on the 25th frame, when blinkFrame first exceeds 24.
                if (GameWorld.blinkFrame > 24) {
                    GameWorld.mapDirty = true;
                    command[6] |= 1;
                    command[6] &= ~16;
                    done = true;
                }
            }
        }
        // Enables or disables up to seven commands named by (id, stage) pairs from [13] on, in a
        // single frame.
        if (type == 19) {
            short bit = 8;
            // The low three bits of [12] give the pair count; each pair's switch is the next bit
            // upwards from 8.
            for (int i = 0; i < (command[12] & 7); i++) {
                short[] target = findCommandById(command[13 + i * 2]);
                // Example: [12] = 10 has count 2 and bit 8 set, so the first pair is enabled and
                // the second, with bit 16 clear, disabled.
                if (null == target || target[3] != command[13 + i * 2 + 1]) {
                    // When the id is not found, or is found in another stage, a fresh array
                    // carrying only id and stage is used so its key is still recorded in or
                    // removed from usedCommandKeys; its flag bit 2 is clear, so applyEffect does
                    // nothing for it.
                    target = new short[28];
                    target[3] = command[13 + i * 2 + 1];
                    target[2] = command[13 + i * 2];
                    target[6] = 0;
                }
                if ((bit & command[12]) != 0) {
                    enableCommand(target);
                } else {
                    disableCommand(target);
                }
                bit <<= 1;
                GameWorld.mapDirty = true;
            }
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Turns on the sprites whose target equals group [12] when [13] is 1, and turns them off
        // for any other value.
        if (type == 30) {
            short group = command[12];
            if (command[13] == 1) {
                setGroupActive(group, true);
            } else {
                setGroupActive(group, false);
            }
            GameWorld.mapDirty = true;
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Sets the party: [12] is its size and [13] onwards the member ids in order.
        if (type == 31) {
            GameWorld.partySize = command[12];
            for (int member = 0; member < GameWorld.partySize; member++) {
                // Only a slot whose member id changes is rebuilt; an unchanged member keeps level,
                // HP, MP and EXP.
                if (GameWorld.partyOrderIds[member] != command[12 + member + 1]) {
                    GameWorld.partyOrderIds[member] = command[12 + member + 1];
                    // A new member starts two levels below the leader, at least 1: a level 2
                    // leader gives 0, raised to 1.
                    GameWorld.unitLevels[member] = GameWorld.unitLevels[0] - 2;
                    if (GameWorld.unitLevels[member] < 1) {
                        GameWorld.unitLevels[member] = 1;
                    }
                    // Stats are recomputed for the new level before HP and MP are filled to the
                    // new maxima.
                    GameWorld.recomputeStats(member);
                    GameWorld.unitHp[member] = GameWorld.unitHpMax[member];
                    GameWorld.unitMp[member] = GameWorld.unitMpMax[member];
                    GameWorld.unitExp[member] = 0;
                }
                GameWorld.learnedSkillCount[member] = 0;
                // Skills are rebuilt from the member's formation table on every call, so
                // learnedSkillCount ends equal to that table's length.
                for (int j = 0; j < GameWorld.formationSlots[GameWorld.partyOrderIds[member]].length; j++) {
                    GameWorld.learnedSkills[member][GameWorld.learnedSkillCount[member]++] = GameWorld.formationSlots[GameWorld.partyOrderIds[member]][j];
                }
                // Equipment is cleared for every member after the leader on each call, including
                // members whose id did not change.
                if (member > 0) {
                    for (int j = 0; j < GameWorld.equippedItems[member].length; j++) {
                        GameWorld.equippedItems[member][j] = -1;
                    }
                }
            }
            GameWorld.refreshUnitsList();
            command[6] |= 1;
            command[6] &= ~16;
            done = true;
        }
        // Waits [12] + 1 frames: with [12] = 10 it ends on the 11th frame, when blinkFrame becomes
        // 11.
        if (type == 32) {
            GameWorld.mapDirty = true;
            GameWorld.blinkFrame++;
            if (GameWorld.blinkFrame > command[12]) {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Changes stage to ([12], [13]) behind a transition; the low nibble of [14] picks the wipe
        // and the high nibble the mode.
        if (type == 4) {
            GameWorld.mapDirty = true;
            int wipeFrames = 20;
            // Mode 16 cancels the mapDirty set just above on the first frame.
            if (GameWorld.blinkFrame == 0 && (command[14] & 240) == 16) {
                GameWorld.mapDirty = false;
            }
            // The stage is torn down and the new one queued on the first frame, or on every frame
            // in mode 32.
            if (GameWorld.blinkFrame == 0 || (command[14] & 240) == 32) {
                clearCaches();
                GameWorld.tileMap.removeMap();
                GameWorld.releaseMapData();
                BaseScreen.getApp().showLoadingScreen();
                BaseScreen.getApp().getActionQueue().queueEnterStage(command[12], command[13]);
            }
            // Mode 32 skips the wipe, so its first frame also takes the ending branch below.
            if (GameWorld.blinkFrame < wipeFrames && (command[14] & 240) != 32) {
                g.setColor(0);
                // Nibble 0 covers the screen in black; nibbles 1 and 2 use wipe styles 2 and 1,
                // nibbles 3 to 6 the style of the same number, and other nibbles draw nothing.
                if ((command[14] & 15) == 0) {
                    g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                }
                if ((command[14] & 15) == 1) {
                    drawWipe(g, GameWorld.blinkFrame, 2, true);
                } else if ((command[14] & 15) == 2) {
                    drawWipe(g, GameWorld.blinkFrame, 1, true);
                } else if ((command[14] & 15) == 3) {
                    drawWipe(g, GameWorld.blinkFrame, 3, true);
                } else if ((command[14] & 15) == 4) {
                    drawWipe(g, GameWorld.blinkFrame, 4, true);
                } else if ((command[14] & 15) == 5) {
                    drawWipe(g, GameWorld.blinkFrame, 5, true);
                } else if ((command[14] & 15) == 6) {
                    drawWipe(g, GameWorld.blinkFrame, 6, true);
                }
                // Mode 16 also draws the stage change label at the centre of the screen during the
                // wipe.
                if ((command[14] & 240) == 16) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    GameWorld.drawText(g, GameUtil.stageChangeLabel, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The wipe lasts 20 frames, 0 to 19, and the command ends on the 21st.
                GameWorld.blinkFrame++;
            } else {
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                // Stage events for the move from previousStage to currentStage are triggered as
                // the command ends.
                GameWorld.triggerEvents(GameWorld.previousStage, GameWorld.currentStage);
            }
        }
        // Shows a scrolling text over a menu picture, then returns to the title menu.
        if (type == 20) {
            if (GameWorld.menuImage == null) {
                GameWorld.menuImage = GameUtil.loadSpriteFrame((byte) 6, 9, "menu");
                // Returning false skips the end-of-frame disable and spends this frame on loading;
                // the image and the text each take a frame of their own.
                return false;
            }
            if (GameWorld.textLines == null) {
                GameWorld.loadHelpText();
                return false;
            }
            // creditsScroll is the scroll position, 2 pixels per frame. The scroll stops once
            // the whole text plus 50 pixels has passed.
            if (GameWorld.creditsScroll < GameWorld.textLines.length * GameUtil.fontSmallHeight + 50) {
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
                GameWorld.menuImage.draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Text is clipped to a 170 by 50 box at the bottom centre of the screen.
                g.setClip(GameUtil.screenWidth() / 2 - 85, GameUtil.screenHeight() - 50, 170, 50);
                g.setColor(4754616);
                g.setFont(GameUtil.fontSmall);
                for (int line = 0; line < GameWorld.textLines.length; line++) {
                    g.drawString(GameWorld.textLines[line], GameUtil.screenWidth() / 2 - 85, GameUtil.screenHeight() - GameWorld.creditsScroll + line * GameUtil.fontSmallHeight, 0);
                }
                GameWorld.creditsScroll += 2;
                g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            } else {
                // Disables the command itself before marking it finished, because this path hands
                // control to the menu through resetToTitle.
                if ((command[6] & 32) != 0) {
                    disableCommand(command);
                }
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                GameWorld.menuImage = null;
                GameWorld.textLines = null;
                GameWorld.creditsScroll = 0;
                // The flags word is passed to resetToTitle after the image, text and scroll are
                // released.
                BaseScreen.getApp().resetToTitle(command[6]);
            }
        }
        // Draws a dialog over its background; it never sets done here and ends only through key
        // input and finishCommand.
        if (type == 2) {
            // Only a dialog with no parent marks the map for redraw; a dialog over a parent leaves
            // that to the parent.
            if (command[1] == -1) {
                GameWorld.mapDirty = true;
            }
            g.setFont(GameUtil.fontSmall);
            GameWorld.blinkFrame++;
            GameWorld.drawBattleBg(g, command[14], command[15]);
            // panelHidden is set by prepareCommand, so the text box is not drawn until that flag
            // is cleared.
            if (!GameWorld.panelHidden) {
                g.setColor(0);
                drawDialog(g, command);
            }
            // The whole screen becomes a touch area with code 20002.
            GameUtil.addTouchArea(1, 20002, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        }
        // Screen effects, chosen by [12]; each sub-command shown ends on its first frame.
        if (type == 16) {
            if (command[12] == 1) {
                // Effect slots are searched in order and at most one slot is changed, because each
                // branch breaks after a change.
                for (int slot = 0; slot < GameWorld.effectTimers.length; slot++) {
                    if (command[4] == 0) {
                        // [4] equal to 0 stops the first slot holding effect type 1 and drops its
                        // rain dots; a non-zero [4] starts the effect in the first slot whose
                        // timer is 0 with duration [4]. If no slot matches, nothing changes.
                        if (GameWorld.effectTypes[slot] == command[12]) {
                            GameWorld.effectTypes[slot] = -1;
                            GameWorld.effectTimers[slot] = 0L;
                            GameWorld.effectDurations[slot] = 0;
                            GameWorld.rainDots = null;
                            break;
                        }
                    } else {
                        if (GameWorld.effectTimers[slot] == 0L) {
                            GameWorld.effectTimers[slot] = 1L;
                            GameWorld.effectTypes[slot] = command[12];
                            GameWorld.effectDurations[slot] = command[4];
                            break;
                        }
                    }
                }
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
                System.gc();
            } else if (command[12] == 2) {
                // Toggles a pending effect: when idle (-1) it starts with 1000 frames and id [4],
                // otherwise it cancels.
                if (GameWorld.pendingFxFrames == -1) {
                    GameWorld.pendingFxFrames = 1000;
                    GameWorld.pendingFxId = command[4];
                } else {
                    GameWorld.pendingFxFrames = -1;
                    GameWorld.pendingFxId = -1;
                }
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            } else if (command[12] == 3) {
                // Sub-command 3 only calls syncDirection on the player.
                GameWorld.player.syncDirection();
                command[6] |= 1;
                command[6] &= ~16;
                done = true;
            }
        }
        // Draws the shop: [18] is the row count, row r stores its item id at [20 + 3r] and its
        // quantity at [21 + 3r], [12] is the cursor, [13] the scroll, [14] 1 to buy and 0 to sell,
        // [15] the total and [16]/[17] the description scroll.
        if (type == 101) {
            GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 19, GameUtil.screenWidth(), 19, 2831443);
            GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth(), GameUtil.fontSmallHeight + 4, 2831443);
            GameUtil.drawItemIcon(g, 3, GameUtil.screenHeight() - 17, 4, 0);
            GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 17, 4, 1);
            GameUtil.hudIcons[2].draw(g, GameUtil.screenWidth() - 4 - GameUtil.drawScoreDigits(g, GameWorld.money, GameUtil.screenWidth() - 3, GameUtil.screenHeight() - 33, 1, 0), GameUtil.screenHeight() - 23, Graphics.BOTTOM | Graphics.RIGHT);
            GameUtil.drawFrame(0, g, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 25, 2831443);
            GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth(), GameUtil.screenHeight() / 4, 2831443);
            g.setFont(GameUtil.fontSmall);
            g.setColor(0xff0000);
            // With no rows only label 0 is drawn, and returning false skips the list.
            short entryCount = command[18];
            if (entryCount <= 0) {
                g.drawString(GameWorld.labelTable[0], 16, 12, 0);
                return false;
            }
            GameUtil.drawFrame(1, g, 4, 10, GameUtil.fontSmallCharWidth * 4 + 24, GameUtil.fontSmallHeight + 4, 2831443);
            GameUtil.drawFrame(1, g, 30 + GameUtil.fontSmallCharWidth * 4, 10, GameUtil.fontSmallCharWidth * 4 + 4, GameUtil.fontSmallHeight + 4, 2831443);
            g.drawString(GameWorld.labelTable[1], 16, 12, 0);
            // The total is drawn in white when affordable or when selling, otherwise in red.
            if (GameWorld.money >= command[15] || command[14] == 0) {
                g.setColor(0xffffff);
            }
            g.drawString(GameWorld.labelTable[2], 3, GameUtil.screenHeight() - 22, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawScoreDigits(g, command[15], 64 + GameUtil.fontSmallCharWidth, GameUtil.screenHeight() - 33, 1, 0);
            g.setColor(0xff0000);
            if (command[14] > 0) {
                g.drawString(GameWorld.labelTable[3], 32 + GameUtil.fontSmallCharWidth * 4, 12, 0);
            } else {
                g.drawString(GameWorld.labelTable[4], 32 + GameUtil.fontSmallCharWidth * 4, 12, 0);
            }
            // List geometry: rows are one small font line tall and the description wraps at
            // charsPerLine.
            int listY = 15 + GameUtil.fontSmallHeight + 4;
            int listHeight = GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight * 2 - 50;
            // Characters per line use the font height as the width of a character.
            int charsPerLine = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            // Keeps the cursor within 0 to count - 1, because handleKey moves it without bounds.
            if (command[12] >= entryCount) {
                command[12] = (short) (entryCount - 1);
            } else if (command[12] < 0) {
                command[12] = 0;
            }
            // [13] is zero or negative and -[13] is the first visible row; when the cursor is
            // above it, the list scrolls up one row per frame: cursor 2, [13] = -4 gives -2, so
            // [13] becomes -3.
            if (command[12] + command[13] < 0) {
                command[13]++;
            }
            // When the cursor's row would pass the bottom of the list box, the list scrolls down
            // one row.
            if ((command[12] + command[13] + 1) * GameUtil.fontSmallHeight >= listHeight) {
                command[13]--;
            }
            if (command[13] > 0) {
                command[13] = 0;
            }
            GameWorld.blinkFrame++;
            // blinkFrame only drives the 3 frame wobble of the arrows here, so it is wrapped to
            // stay small.
            if (GameWorld.blinkFrame > 10000) {
                GameWorld.blinkFrame = 0;
            }
            GameUtil.drawScrollBar(g, listY, listHeight, GameUtil.fontSmallHeight + 2, entryCount, command[12]);
            g.setClip(5, listY, GameUtil.screenWidth() - 24, listHeight);
            // Visible rows run from -[13] for as many rows as fit in listHeight, capped at the row
            // count.
            int firstRow = -command[13];
            int lastRow = listHeight / GameUtil.fontSmallHeight - command[13];
            if (lastRow > entryCount) {
                lastRow = entryCount;
            }
            for (int row = firstRow; row < lastRow; row++) {
                // The selected row gets white text and wobbling arrows on each side of its
                // quantity.
                if (row == command[12]) {
                    g.setColor(0xffffff);
                    GameUtil.hudIcons[6].draw(g, 25 + GameUtil.fontSmallCharWidth * 6 + 20 + 8 + GameWorld.blinkFrame % 3, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, 0);
                    GameUtil.hudIcons[6].drawRegionFrame(g, 0, 0, GameUtil.hudIcons[6].getFrameWidth(), GameUtil.hudIcons[6].getFrameHeight(), 2, 20 + GameUtil.fontSmallCharWidth * 4 + 20 - GameWorld.blinkFrame % 3, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, 0);
                    // The arrows' touch codes 2 and 5 are the values of Canvas.LEFT and
                    // Canvas.RIGHT.
                    GameUtil.addTouchArea(3, 2, 36 + GameUtil.fontSmallCharWidth * 4, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, GameUtil.hudIcons[6].getFrameWidth() + 4, GameUtil.hudIcons[6].getFrameHeight());
                    GameUtil.addTouchArea(3, 5, 53 + GameUtil.fontSmallCharWidth * 6, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 12, GameUtil.hudIcons[6].getFrameWidth() + 4, GameUtil.hudIcons[6].getFrameHeight());
                } else {
                    g.setColor(0);
                }
                // Icons are looked up by item id, the same index loadItemImage stored them under.
                GameWorld.itemImages[command[18 + row * 3 + 2]].draw(g, 8, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight, 0);
                g.drawString(GameWorld.itemNameLines[1][row], 30, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight, 0);
                GameUtil.drawNumber(g, command[18 + row * 3 + 3], 25 + GameUtil.fontSmallCharWidth * 5 + 10 + 3, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight + GameUtil.fontSmallHeight - 10, 1);
                g.drawString(GameWorld.labelTable[7], 25 + GameUtil.fontSmallCharWidth * 6 + 20 + 5, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight, Graphics.TOP | Graphics.RIGHT);
                // Each row's touch code is 21500 plus the row, which handleKey turns back into a
                // cursor position.
                GameUtil.addTouchArea(3, 21500 + row, 4, listY + 2 + command[13] * GameUtil.fontSmallHeight + row * GameUtil.fontSmallHeight, 35 + GameUtil.fontSmallCharWidth * 4, 20);
            }
            g.setClip(5, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 23, GameUtil.screenWidth() - 10, GameUtil.screenHeight() / 4);
            g.setColor(0);
            // Description text scrolls up and down when it is taller than its box
            int textHeight = GameUtil.fontSmallHeight + GameWorld.itemNameLines[0][command[12]].length() / charsPerLine * GameUtil.fontSmallHeight;
            if (textHeight > GameUtil.screenHeight() / 4) {
                // [17] 0 scrolls the text up one pixel per frame until its bottom fits the box,
                // then [17] 1 scrolls it back down to 0.
                if (command[17] == 0) {
                    if (textHeight - command[16] > GameUtil.screenHeight() / 4) {
                        command[16]++;
                    } else {
                        command[17] = 1;
                    }
                } else {
                    if (command[16] > 0) {
                        command[16]--;
                    } else {
                        command[17] = 0;
                    }
                }
            } else {
                command[16] = 0;
            }
            g.setClip(0, GameUtil.screenHeight() / 4 * 3 - GameUtil.fontSmallHeight - 20, GameUtil.screenWidth(), GameUtil.screenHeight() / 4 - 6);
            for (int i = 0; i < GameWorld.itemNameLines[0][command[12]].length(); i++) {
                // Characters are laid on a grid, wrapping every charsPerLine and shifted up by the
                // scroll in [16].
                g.drawChar(GameWorld.itemNameLines[0][command[12]].charAt(i), 10 + i % charsPerLine * GameUtil.fontSmallCharWidth, GameUtil.screenHeight() / 4 * 3 - command[16] - GameUtil.fontSmallHeight - 23 + 4 + i / charsPerLine * GameUtil.fontSmallHeight, 0);
            }
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        }
        // Draws the party picker: [12] is the cursor, [13] the first row shown, [14] the highlight
        // and choice bits and [15] the party size.
        if (type == 100) {
            short cursor = command[12];
            short top = command[13];
            // A cursor above the first row scrolls up one row, or when already at the top is set
            // to 0.
            if (cursor - top < 0) {
                if (top > 0) {
                    top--;
                    command[13] = top;
                } else {
                    command[12] = 0;
                    cursor = 0;
                }
            } else if (cursor >= GameWorld.partySize) {
                cursor = command[12] = (short) (GameWorld.partySize - 1);
            }
            int listHeight = GameUtil.screenHeight() - 21 - GameUtil.fontSmallHeight * 2 - 2 - 9 - 40;
            int rowHeight = GameUtil.fontSmallHeight * 3 + 5;
            int firstRow = top;
            int lastRow = listHeight / 2 + top;
            if (lastRow > GameWorld.partySize) {
                lastRow = GameWorld.partySize;
            }
            // Scrolling down happens only when the rows are taller than the list area and the
            // cursor reaches the row count that fits.
            if (listHeight < GameWorld.partySize * rowHeight) {
                int visibleRows = listHeight / rowHeight;
                if (cursor == visibleRows && cursor + top < GameWorld.partySize) {
                    top++;
                    command[13] = top;
                }
            }
            for (int row = firstRow; row < lastRow; row++) {
                // With bit 1 of [14] set only the cursor row uses the second colour; with it clear
                // all rows use that colour.
                if (command[12] != row && (command[14] & 1) != 0) {
                    drawItemRow(g, 4, 41 + (row - top) * 65, row, row, 18588);
                } else {
                    drawItemRow(g, 4, 41 + (row - top) * 65, row, row, 14043392);
                }
                // Rows are 65 pixels apart from y = 41; touch code 21400 plus the row selects it.
                GameUtil.addTouchArea(3, 21400 + row, 4, 41 + (row - top) * 65, GameUtil.screenWidth() - 26, 65);
            }
        }
        // Help screen drawing is all in drawHelpScreen; it ends through handleKey.
        if (type == 77) {
            drawHelpScreen(g, command);
        }
        // Item or skill list drawn over the command linked in [1]. The frame layout depends on the
        // linked type and on statusTab.
        if (type == 8) {
            short[] parent = findCommandById(command[1]);
            short parentType = parent[5];
            g.setFont(GameUtil.fontSmall);
            // Battle lists and the skill tab 9 of the status screen use the larger frame layout.
            if (parent != null && (parentType == 3 || parentType == 11 && GameWorld.statusTab == 9)) {
                GameUtil.drawFrame(1, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight, GameUtil.screenWidth(), 20, 2831443);
                GameUtil.drawFrame(0, g, 0, GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight - GameUtil.screenHeight() / 3 - 2, GameUtil.screenWidth(), GameUtil.screenHeight() / 3, 2831443);
                GameUtil.drawFrame(0, g, 0, 0, GameUtil.screenWidth(), GameUtil.screenHeight() - 4 - GameUtil.fontSmallHeight - GameUtil.screenHeight() / 3 - 3, 2831443);
                GameUtil.drawFrame(1, g, 5, 3, GameUtil.fontSmallCharWidth * 4 + 20, GameUtil.fontSmallHeight + 4, -1);
                GameUtil.drawFrame(1, g, 5 + GameUtil.fontSmallCharWidth * 4 + 20, 3, GameUtil.fontSmallCharWidth * 4 + 10, GameUtil.fontSmallHeight + 4, -1);
                g.setColor(0xff0000);
                // Header labels 9 and 10 are shown unless the parent is choosing a skill (action
                // 7) or the tab is 9, which use labels 5 and 6.
                if (parent[8] != 7 && GameWorld.statusTab != 9) {
                    g.drawString(GameWorld.labelTable[9], 15, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GameWorld.labelTable[10], 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(GameWorld.labelTable[5], 15, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GameWorld.labelTable[6], 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, 5, Graphics.TOP | Graphics.LEFT);
                }
            } else if (parent != null && parentType == 11 && GameWorld.statusTab == 8) {
                GameUtil.drawInfoPanel(g, GameUtil.screenHeight() - 8 - GameUtil.fontSmallHeight * 4, GameWorld.partyCursor, 0);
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
            // Touch code 20000 covers the bottom left corner and 20002 the bottom right.
            GameUtil.addTouchArea(1, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
            GameUtil.addTouchArea(1, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
            drawList(g, command, parent);
        }
        // Battle commands end when BattleScreen.drawScreen reports that they did.
        if (type == 3) {
            done = BattleScreen.drawScreen(g, command);
        }
        // Type 33 only counts frames and redraws the map; finishCommand handles its self-disable.
        if (type == 33) {
            GameWorld.mapDirty = true;
            g.setFont(GameUtil.fontSmall);
            GameWorld.blinkFrame++;
        }
        // Status screen drawing is all in GameScreen.paintScreen.
        if (type == 11) {
            GameScreen.paintScreen(g, command);
        }
        // Flag 32 disables a command once it ends, which removes its map effect and records its
        // key; paths that returned early skip this.
        if (done && (command[6] & 32) != 0) {
            disableCommand(command);
        }
        return done;
    }

    /**
     * Handles key keyCode for the command. Returns true when only the cursor moved, so the caller can
     * skip heavier work.
     */
    public static final boolean handleKey(short[] command, int keyCode) {
        // Directions and actions are both derived from the same key code, so one press can match a
        // direction test and an action test.
        int direction = GameUtil.keyToDirection(keyCode);
        int action = GameUtil.keyToAction(keyCode);
        short type = command[5];

        // Any action key while menuIndex is between 0 and half of lastMenuIndex jumps it to that
        // half and is consumed: lastMenuIndex 10, menuIndex 3 becomes 5.
        if (action != 0 && GameWorld.menuIndex > 0 && GameWorld.menuIndex < GameWorld.lastMenuIndex / 2) {
            GameWorld.menuIndex = GameWorld.lastMenuIndex / 2;
            return false;
        }
        // An action on a shown dialog advances it; finishCommand then either closes it or moves to
        // the next page.
        if (type == 2 && action != 0 && !GameWorld.panelHidden) {
            // When checkTextLength reports true for dialog text [18], the dialog is marked
            // finished and hudTarget is cleared.
            if (GameWorld.checkTextLength(command[18] & 32767)) {
                command[6] |= 1;
                GameWorld.hudTarget = null;
            }
            finishCommand(command);
        }
        // Type 33 ignores every key.
        if (type != 33) {
            if (type == 11) {
                GameScreen.handleKey(command, keyCode);
            } else if (type == 101) {
                // Up and down only move the cursor; the next draw clamps it and scrolls the list.
                if (Canvas.UP == direction) {
                    command[12]--;
                    return true;
                }
                if (Canvas.DOWN == direction) {
                    command[12]++;
                    return true;
                }
                if (Canvas.LEFT == direction) {
                    // The unit price comes from the selected row's item id.
                    int price = GameWorld.itemPrices[command[18 + command[12] * 3 + 2]];
                    // Selling pays half the price: an item priced 120 adds 60 to the total.
                    if (command[14] == 0) {
                        price /= 2;
                    }
                    // Left removes one unit from the row and its price from the total, never below
                    // a quantity of 0.
                    if (command[18 + command[12] * 3 + 3] > 0) {
                        command[15] -= price;
                        command[18 + command[12] * 3 + 3]--;
                    }
                    return true;
                }
                if (Canvas.RIGHT == direction) {
                    int price = GameWorld.itemPrices[command[18 + command[12] * 3 + 2]];
                    if (command[14] == 0) {
                        price /= 2;
                    }
                    // Right adds one unit while the row holds fewer than 9, a sale does not exceed
                    // the owned count and the total is below 30000.
                    if (command[18 + command[12] * 3 + 3] < 9 && (command[14] > 0 || command[18 + command[12] * 3 + 3] < GameWorld.itemCounts[command[18 + command[12] * 3 + 2]]) && command[15] < 30000) {
                        command[15] += price;
                        command[18 + command[12] * 3 + 3]++;
                    }
                    return true;
                }
                // Action 20000 settles the deal only when the money covers the total or the shop
                // is selling; otherwise nothing is marked and the shop stays open.
                if (action == 20000) {
                    if (GameWorld.money >= command[15] || command[14] == 0) {
                        if (command[14] != 0) {
                            GameWorld.money -= command[15];
                        } else {
                            GameWorld.money += command[15];
                        }
                        // Every row with a quantity above 0 adds to (buying) or removes from
                        // (selling) that item's stock.
                        for (int i = 0; i < command[18]; i++) {
                            if (command[18 + i * 3 + 3] > 0) {
                                if (command[14] != 0) {
                                    GameWorld.itemCounts[command[18 + i * 3 + 2]] += command[18 + i * 3 + 3];
                                } else {
                                    GameWorld.itemCounts[command[18 + i * 3 + 2]] -= command[18 + i * 3 + 3];
                                }
                            }
                        }
                        command[6] |= 1;
                    }
                } else if (action == 20002) {
                    command[6] |= 1;
                } else {
                    // Touch codes 21500 to 22499 select a row; other keys are consumed by
                    // returning true.
                    if (keyCode < 21500 || keyCode >= 22500) {
                        return true;
                    }
                    command[12] = (short) (keyCode - 21500);
                }
                // finishCommand closes the shop only if one of the branches above set the finished
                // bit.
                finishCommand(command);
                return false;
            } else if (type == 100) {
                // Picker keys: up and down move the cursor, which the next draw clamps to the
                // party.
                if (Canvas.UP == direction) {
                    command[12]--;
                    return true;
                }
                if (Canvas.DOWN == direction) {
                    command[12]++;
                    return true;
                }
                // Confirm stores the choice in menuCursor for finishCommand: 32767 when [15] is 0,
                // 32766 when bit 2 of [14] is set, otherwise the cursor row.
                if (action == 20000) {
                    if (command[15] == 0) {
                        GameWorld.menuCursor = 32767;
                    } else if ((command[14] & 2) == 0) {
                        GameWorld.menuCursor = command[12];
                    } else {
                        GameWorld.menuCursor = 32766;
                    }
                    command[6] |= 1;
                } else if (action == 20002) {
                    // Action 20002 stores 32767, which the parent receives as its value in
                    // selectOption.
                    GameWorld.menuCursor = 32767;
                    command[6] |= 1;
                } else {
                    // Touch codes 21400 to 21499 pick a member; other keys return false without
                    // finishing.
                    if (keyCode < 21400 || keyCode >= 21500) {
                        return false;
                    }
                    command[12] = (short) (keyCode - 21400);
                }
                finishCommand(command);
                return false;
            } else if (type == 15) {
                command[6] &= ~16;
                GameWorld.setActionType(command, (short) 0);
                GameWorld.eventStack.removeAllElements();
            } else if (type == 77) {
                // Help screen pages are held in [12]: 0 entry list, 1 details, 2 and 3 the result
                // pages; up and down move selectedIndex only on the list page.
                if (Canvas.UP == direction) {
                    if (command[12] == 0) {
                        selectedIndex--;
                    }
                    return true;
                }
                if (Canvas.DOWN == direction) {
                    if (command[12] == 0) {
                        selectedIndex++;
                    }
                    return true;
                }
                // Confirm moves from list to details, from details to sending, from page 2 to
                // closing, and from page 3 back to details.
                if (action == 20000) {
                    if (command[12] == 0) {
                        command[12]++;
                    } else if (command[12] == 1) {
                        boolean sent = false;
                        int sendsNeeded = 1;
                        // Entries 4 and 5 need two and three successful sends; every other entry
                        // needs one.
                        if (selectedIndex == 4) {
                            sendsNeeded = 2;
                        } else if (selectedIndex == 5) {
                            sendsNeeded = 3;
                        }
                        // Sending stops at the first failed call, so sent is true only when every
                        // call returned true.
                        for (int i = 0; i < sendsNeeded; i++) {
                            if (!WarFire.sendSms()) {
                                sent = false;
                                break;
                            }
                            sent = true;
                        }
                        // On success the reward [13] + selectedIndex is granted and page 2 shown;
                        // on failure page 3.
                        if (sent) {
                            grantReward(command[13] + selectedIndex);
                            command[12] = 2;
                        } else {
                            command[12] = 3;
                        }
                    } else if (command[12] == 2) {
                        command[6] |= 1;
                    } else {
                        command[12] = 1;
                    }
                } else if (action == 20002) {
                    if (command[12] == 2) {
                        command[6] |= 1;
                    } else if (command[12] == 3) {
                        command[12] = 1;
                    } else if (command[12] == 1) {
                        command[12]--;
                    } else {
                        command[6] |= 1;
                    }
                }
                finishCommand(command);
            } else if (type == 8) {
                short[] parent = findCommandById(command[1]);
                short parentType = parent[5];
                if (Canvas.UP == direction) {
                    command[12]--;
                    return true;
                }
                if (Canvas.DOWN == direction) {
                    command[12]++;
                    return true;
                }
                // Left and right switch tabs only on status tab 1, leaving the list with the
                // cancel value 32767.
                if (Canvas.LEFT == direction) {
                    if (parentType == 11 && GameWorld.statusTab == 1) {
                        GameWorld.statusTab--;
                        GameWorld.menuCursor = 32767;
                        command[6] |= 1;
                    }
                } else if (Canvas.RIGHT == direction) {
                    if (parentType == 11 && GameWorld.statusTab == 1) {
                        GameWorld.statusTab++;
                        GameWorld.menuCursor = 32767;
                        command[6] |= 1;
                    }
                } else if (action == 20000) {
                    // On the status screen, except tab 8, confirm on an empty list ([16] 0)
                    // cancels; tab 9 falls back to tab 3.
                    if (parentType == 11 && GameWorld.statusTab != 8) {
                        if (command[16] == 0) {
                            GameWorld.menuCursor = 32767;
                            command[6] |= 1;
                            if (GameWorld.statusTab == 9) {
                                GameWorld.statusTab = 3;
                            }
                        } else {
                            // A non-empty list opens a party picker (type 100, id 254) to choose
                            // whom the item or skill affects.
                            short[] picker = new short[120];
                            initCommand(picker, 254, (short) 100);
                            // Item class 0 sets picker bit 1, which highlights one member; class 1
                            // leaves it clear, highlighting all members.
                            if (GameWorld.statusTab == 1) {
                                if (GameWorld.itemClasses[command[16 + command[12] * 2 + 2]] == 0) {
                                    picker[14] = 1;
                                } else if (GameWorld.itemClasses[command[16 + command[12] * 2 + 2]] == 1) {
                                    picker[14] = 0;
                                }
                            } else if (GameWorld.statusTab == 9) {
                                if (GameWorld.skillTargets[command[16 + command[12] * 2 + 2]] == 3) {
                                    picker[14] = 3;
                                } else {
                                    picker[14] = 2;
                                }
                            }
                            picker[12] = 0;
                            picker[15] = GameWorld.partySize;
                            // Linking the picker to this list makes the list draw beneath it and
                            // lets the chosen member reach this list through selectOption.
                            picker[1] = command[2];
                            queueCommand(picker);
                        }
                    } else if (command[16] == 0) {
                        GameWorld.menuCursor = 32767;
                        command[6] |= 1;
                    } else if (parent[8] == 7) {
                        // A skill is accepted only if its cost calcSkillCost does not exceed the
                        // acting unit's MP.
                        if (GameWorld.calcSkillCost(GameWorld.turnIndex, command[16 + command[12] * 2 + 2]) <= GameWorld.unitMp[GameWorld.turnIndex]) {
                            GameWorld.menuCursor = command[12];
                            command[6] |= 1;
                        }
                    } else {
                        GameWorld.menuCursor = command[12];
                        command[6] |= 1;
                    }
                } else if (action == 20002) {
                    // Back on status tab 1 empties the whole event stack; elsewhere it cancels the
                    // list, with tab 9 returning to tab 3.
                    if (parentType == 11 && GameWorld.statusTab == 1) {
                        GameWorld.eventStack.removeAllElements();
                    } else {
                        if (GameWorld.statusTab == 9) {
                            GameWorld.statusTab = 3;
                        }
                        GameWorld.menuCursor = 32767;
                        command[6] |= 1;
                    }
                } else if ((keyCode >= 20400) && keyCode < 21400) {
                    command[12] = (short) (keyCode - 20400);
                } else {
                    if (keyCode < 20200 || keyCode >= 20300) {
                        return true;
                    }
                    // Tab touch codes 20200 to 20299 switch status tabs from tab 1, except 20201,
                    // which is tab 1 itself.
                    if (parentType == 11 && GameWorld.statusTab == 1 && keyCode != 20201) {
                        GameWorld.statusTab = keyCode - 20200;
                        GameWorld.menuCursor = 32767;
                        command[6] |= 1;
                    }
                }
                finishCommand(command);
                return false;
            } else if (type == 3) {
                BattleScreen.handleKey(command, keyCode);
            }
        }
        // Battle and status screen keys fall through to here and report false.
        return false;
    }

    /**
     * Completes a command's step after input or setup and returns true once it has closed. For
     * lists and pickers it converts the stored cursor into a value, hands it to the parent with
     * selectOption and unlinks [1] so the parent no longer runs beneath it.
     */
    public static final boolean finishCommand(short[] command) {
        int type = command[5];
        // Type 33 disables itself here whenever flag 32 is set, whether or not it has finished.
        if (type == 33) {
            if ((command[6] & 32) != 0) {
                disableCommand(command);
                command[6] &= ~16;
            }
        }
        // A finished dialog also disables the command linked in [0] and, with flag 32, itself.
        if (type == 2) {
            if ((command[6] & 1) != 0) {
                if (command[0] != -1) {
                    short[] linked = findCommandById(command[0]);
                    if (null != linked) {
                        disableCommand(linked);
                    }
                }
                if ((command[6] & 32) != 0) {
                    disableCommand(command);
                }
                command[6] &= ~16;
                return true;
            } else {
                // An unfinished dialog turns the page: [13] counts pages and the text offset moves
                // by one page, for example 12 columns by 3 rows moves it 36 characters.
                command[13]++;
                GameWorld.dialogOffset += GameWorld.dialogColumns * GameWorld.dialogRows;
            }
        } else if (type == 100) {
            if ((command[6] & 1) != 0) {
                short choice;
                if (GameWorld.menuCursor == 32767) {
                    choice = 32767;
                } else if (GameWorld.menuCursor == 32766) {
                    choice = (short) (command[12] | 16384);
                } else {
                    choice = command[12];
                }
                // The parent link is cleared only when the parent accepted the value; the result
                // is true either way once the picker has finished.
                if (command[1] != -1 && selectOption(choice, findCommandById(command[1]))) {
                    command[1] = -1;
                    GameWorld.mapDirty = true;
                    return true;
                }
                return true;
            }
        } else if (type == 101) {
            if ((command[6] & 1) != 0) {
                command[1] = -1;
                GameWorld.mapDirty = true;
                return true;
            }
        } else if (type == 100) {
            if ((command[6] & 1) != 0) {
                short choice;
                if (GameWorld.menuCursor == 32767) {
                    choice = 32767;
                } else if (GameWorld.menuCursor == 32766) {
                    choice = (short) (command[12] | 16384);
                } else {
                    choice = command[12];
                }
                if (command[1] != -1 && selectOption(choice, findCommandById(command[1]))) {
                    command[1] = -1;
                    GameWorld.mapDirty = true;
                    return true;
                }
                return true;
            }
        } else if (type == 77) {
            if ((command[6] & 1) != 0) {
                selectedIndex = 0;
                command[1] = -1;
                GameWorld.mapDirty = true;
                return true;
            }
        } else if (type == 8) {
            // A finished list passes the item or skill id of the row at menuCursor, read from [18
            // + 2 * row], or 32767 for a cancel.
            if ((command[6] & 1) != 0) {
                short choice;
                if (GameWorld.menuCursor == 32767) {
                    choice = 32767;
                } else {
                    choice = command[16 + GameWorld.menuCursor * 2 + 2];
                }
                if (command[1] != -1) {
                    short[] parent = findCommandById(command[1]);
                    short parentType = parent[5];
                    if (selectOption(choice, parent)) {
                        command[1] = -1;
                        // Over a battle the list disables itself when flag 32 is set; over other
                        // parents it asks for a map redraw.
                        if (parentType == 3) {
                            if ((command[6] & 32) != 0) {
                                disableCommand(command);
                            }
                        } else {
                            GameWorld.mapDirty = true;
                        }
                        return true;
                    }
                }
                return true;
            }
        } else if (type == 3) {
            BattleScreen.commitResult(command);
        }
        return false;
    }

    /**
     * Sets up a command on its first frame: clears finished, sets started, then does the type's
     * one-off work. The return value is only meaningful for the types that end with finishCommand;
     * most other types fall through to true.
     */
    public static final boolean prepareCommand(short[] command) {
        int type = command[5];
        command[6] &= ~1;
        command[6] |= 16;
        tickCommand(command);
        // Type 39 finishes at setup, disabling itself when flag 32 is set.
        if (type == 39) {
            command[6] |= 1;
            command[6] &= ~16;
            if ((command[6] & 32) != 0) {
                disableCommand(command);
            }
        }
        // The ending sequence rebuilds the title menu with six entries and preloads the picture
        // and text, so runCommand's loading steps are skipped.
        if (type == 20) {
            MenuCanvas menu = BaseScreen.getApp().getTitleMenu();
            menu.menuItems = null;
            menu.menuItems = new int[6];
            menu.menuItems[0] = 0;
            menu.menuItems[1] = 1;
            menu.menuItems[2] = 2;
            menu.menuItems[3] = 8;
            menu.menuItems[4] = 4;
            menu.menuItems[5] = 5;
            menu.leftButton = 1;
            menu.setState((byte) 3);
            GameWorld.menuImage = GameUtil.loadSpriteFrame((byte) 6, 9, "menu");
            GameWorld.loadHelpText();
        }
        // A dialog starts on its first page with a hidden panel; dialogColumns 0 makes drawText
        // compute the width again.
        if (type == 2) {
            command[13] = 0;
            GameWorld.textLength = 0;
            GameWorld.dialogOffset = 0;
            GameWorld.dialogColumns = 0;
            GameWorld.panelHidden = true;
            GameWorld.blinkFrame = 0;
            // With the finished bit clear, finishCommand takes the page-turn path; because
            // dialogColumns is 0, the offset stays 0 while [13] becomes 1.
            return finishCommand(command);
        }

        // Builds a shop command (type 101, id 253) from this command and queues it.
        if (type == 15) {
            // three shorts a row, for as many rows as the list has names
            short[] shop = new short[19 + GameWorld.itemNameLines[0].length * 3];
            initCommand(shop, 253, (short) 101);
            byte count = 0;
            // Mode 0 empties the icon slots and loads item sheet 0; mode 2 below cuts one icon per
            // listed item.
            loadItemImage(0, 0);
            // A low nibble above 0 lists that many items from [13] on for buying; otherwise every
            // item in stock is listed for selling.
            if ((command[12] & 15) > 0) {
                for (int i = 0; i < (command[12] & 15); i++) {
                    loadItemImage(2, command[12 + i + 1]);
                    GameWorld.setItemText(count, GameWorld.itemNameIds[command[12 + i + 1]]);
                    shop[18 + count * 3 + 1] = count;
                    shop[18 + count * 3 + 2] = command[12 + i + 1];
                    shop[18 + count * 3 + 3] = (0);
                    count++;
                }
                shop[14] = (1);
            } else {
                for (int i = 0; i < GameWorld.itemCounts.length; i++) {
                    if (GameWorld.itemCounts[i] > 0) {
                        loadItemImage(2, i);
                        GameWorld.setItemText(count, GameWorld.itemNameIds[i]);
                        shop[18 + count * 3 + 1] = count;
                        shop[18 + count * 3 + 2] = (short) (i);
                        shop[18 + count * 3 + 3] = (0);
                        count++;
                    }
                }
                shop[14] = (0);
            }
            // Mode 4 releases the sheet once all icons are cut.
            loadItemImage(4, 0);
            shop[18] = count;
            shop[12] = (0);
            shop[13] = (0);
            shop[16] = (0);
            shop[17] = (0);
            // The shop's parent is this command, so it runs beneath the shop until the shop
            // closes.
            shop[1] = command[2];
            queueCommand(shop);
            return false;
        }

        // Timed types start their frame counter at 0 and hide the dialog panel.
        if (type == 4 || type == 13 || type == 17 || type == 28 || type == 29 || type == 16 || type == 26 || type == 32 || type == 34 || type == 23) {
            GameWorld.blinkFrame = 0;
            GameWorld.panelHidden = true;
            return false;
        }
        if (type == 33) {
            GameWorld.blinkFrame = 0;
            GameWorld.panelHidden = true;
            return false;
        }
        // The quest banner starts empty with its timer at 0, which runCommand uses to build it on
        // the first frame.
        if (type == 27) {
            GameWorld.bannerTimer = 0;
            GameWorld.bannerPos[0] = 0;
            GameWorld.bannerPos[1] = 0;
            GameWorld.bannerPos[2] = 0;
            GameWorld.bannerText = null;
        }
        // Battle setup resets the turn and menu state before the first battle frame.
        if (type == 3) {
            GameWorld.battleTurn = 0;
            GameWorld.menuOffset = 0;
            GameWorld.menuCursor = 0;
            GameWorld.turnIndex = 0;
            // Of the first three members, living ones get their own index as turn slot; downed
            // ones go to onUnitDown.
            for (int member = 0; member < 3; member++) {
                if (GameWorld.unitHp[member] > 0) {
                    GameWorld.turnSlots[member] = member;
                } else {
                    GameWorld.onUnitDown(member);
                }
            }
            // The payload buffer is allocated once and reused by later battles.
            if (GameWorld.eventPayload == null) {
                GameWorld.eventPayload = new byte[100];
            }
            GameWorld.eventPayload[1] &= ~1;
            GameWorld.setActionType(command, (short) 0);
            GameWorld.blinkFrame = 0;
            GameWorld.targetSlot = (short) GameWorld.partyOrder[0];
            GameWorld.selectFlag = 0;
            System.gc();
            return finishCommand(command);
        }
        // menuCursor 32767 left by a cancel starts the picker at row 0.
        if (type == 100) {
            if (GameWorld.menuCursor == 32767) {
                GameWorld.menuCursor = 0;
                GameWorld.menuOffset = 0;
            }
            // The cursor is pulled back below the count, with the offset kept at 0 or above:
            // cursor 5 with 3 rows steps to 2.
            while (GameWorld.menuCursor >= command[15]) {
                GameWorld.menuCursor--;
                GameWorld.menuOffset--;
                if (GameWorld.menuOffset < 0) {
                    GameWorld.menuOffset = 0;
                }
            }
            // With the finished bit clear, finishCommand only falls through and returns false.
            command[6] &= ~1;
            return finishCommand(command);
        }
        if (type == 8) {
            if (GameWorld.menuCursor == 32767) {
                GameWorld.menuCursor = 0;
                GameWorld.menuOffset = 0;
            }
            while (GameWorld.menuCursor >= command[16]) {
                GameWorld.menuCursor--;
                GameWorld.menuOffset--;
                if (GameWorld.menuOffset < 0) {
                    GameWorld.menuOffset = 0;
                }
            }
            command[6] &= ~1;
            return finishCommand(command);
        }
        // The status screen starts scrolled to the top.
        if (type == 11) {
            GameWorld.menuOffset = 0;
            command[6] &= ~1;
            return finishCommand(command);
        }
        // Fully restores HP and MP of the first three members.
        if (type == 12) {
            for (int member = 0; member < 3; member++) {
                GameWorld.unitHp[member] = GameWorld.unitHpMax[member];
                GameWorld.unitMp[member] = GameWorld.unitMpMax[member];
            }
        }
        // Applies a list of rewards or losses and queues a dialog describing them.
        if (type == 5) {
            String text = null;
            GameWorld.turnCount++;
            command[6] |= 1;
            command[6] &= ~16;
            // [14] is also the first entry's amount, so a negative first amount picks the loss
            // label.
            if (command[14] < 0) {
                text = GameUtil.lossLabel;
            } else {
                text = GameUtil.rewardLabel;
            }
            // [12] entries follow as (item id, amount) pairs from [13]: [12] = 1, [13] = 9999,
            // [14] = 5 adds 500 money.
            for (int i = 0; i < command[12]; i++) {
                if (i > 0) {
                    text += GameUtil.rewardSeparator;
                }
                // Item id 9999 stands for money, counted in hundreds
                if (command[12 + i * 2 + 1] == 9999) {
                    GameWorld.money += command[12 + i * 2 + 2] * 100;
                    text += Math.abs(command[12 + i * 2 + 2] * 100) + GameUtil.moneyUnit;
                    // Money is capped at 99999 after each change.
                    if (GameWorld.money > 99999) {
                        GameWorld.money = 99999;
                    }
                } else {
                    GameWorld.itemCounts[command[12 + i * 2 + 1]] += command[12 + i * 2 + 2];
                    String name = GameWorld.pickLinePart(GameWorld.textTable[GameWorld.itemNameIds[command[12 + i * 2 + 1]]], 1);
                    text += Math.abs(command[12 + i * 2 + 2]) + GameUtil.countSeparator + name;
                }
            }
            // The text is written into text table slot 8, which the queued dialog shows through
            // [18] = 8.
            GameWorld.textTable[8] = text;
            short[] dialog = new short[28];
            initCommand(dialog, 251, (short) 2);
            dialog[14] = -1;
            dialog[15] = 0;
            dialog[17] = 1;
            dialog[18] = 8;
            queueCommand(dialog);
            if ((command[6] & 32) != 0) {
                disableCommand(command);
            }
        }
        // Types without their own return reach here, including types 5, 12 and 27.
        return true;
    }

    /**
     * Gives the value chosen in a list or picker to its parent command parent. Returns true when the
     * parent accepted it.
     */
    public static final boolean selectOption(short value, short[] parent) {
        // The parent's type decides how the value is used: battle (3), list (8), status screen
        // (11) or any other parent.
        int type = parent[5];
        // For a battle, parent[8] is the menu the value came from: 7 skills, 12 items; value 32767
        // returns to action 1.
        if (type == 3) {
            if (parent[8] == 7) {
                if (value == 32767) {
                    GameWorld.setActionType(parent, (short) 1);
                } else {
                    // A chosen skill resets the frame counter and starts target selection.
                    GameWorld.currentSkill = value;
                    GameWorld.blinkFrame = 0;
                    int living = 0;
                    short lastLiving = 0;
                    // Counts living enemies among (parent[17] >> 3) + 1 slots and remembers the
                    // party order entry of the last one: parent[17] = 16 checks 3 slots.
                    for (int i = 0; i < ((parent[17] >> 3) + 1); i++) {
                        if (GameWorld.enemyHp[i] > 0) {
                            living++;
                            lastLiving = (short) GameWorld.partyOrder[i];
                        }
                    }
                    if (GameWorld.currentSkill == 32767) {
                        GameWorld.targetSlot = (short) (GameWorld.targetSlot & 15);
                        GameWorld.setActionType(parent, (short) 3);
                    } else if (GameWorld.skillKinds[GameWorld.currentSkill] == 0) {
                        if (GameWorld.skillTargets[GameWorld.currentSkill] == 3) {
                            GameWorld.targetSlot = (short) (GameWorld.targetSlot & 15);
                            GameWorld.setActionType(parent, (short) 4);
                        } else {
                            GameWorld.targetSlot = (short) (GameWorld.targetSlot & 15);
                            GameWorld.setActionType(parent, (short) 11);
                        }
                    } else if (GameWorld.skillKinds[GameWorld.currentSkill] == 1) {
                        // Skill kind 1 with a single living enemy targets it at once with action
                        // 6.
                        if (living == 1) {
                            GameWorld.targetSlot = lastLiving;
                            GameWorld.menuBase = lastLiving;
                            GameWorld.setActionType(parent, (short) 6);
                        } else if (GameWorld.skillTargets[GameWorld.currentSkill] == 0) {
                            GameWorld.targetSlot = (short) (GameWorld.targetSlot & 15);
                            GameWorld.setActionType(parent, (short) 3);
                        } else {
                            GameWorld.targetSlot = (short) (GameWorld.targetSlot & 15);
                            GameWorld.setActionType(parent, (short) 6);
                        }
                    }
                }
            } else if (parent[8] == 12) {
                if (value == 32767) {
                    GameWorld.setActionType(parent, (short) 1);
                } else {
                    // An item is used only if it is in stock and its row flags' low nibble is
                    // zero; otherwise the action falls back to the wheel (1).
                    if (value < GameWorld.itemCounts.length && GameWorld.itemCounts[value] > 0 && (GameWorld.itemFlags[value] & 15) == 0) {
                        if (GameWorld.itemClasses[value] == 0) {
                            GameWorld.selectedItem = value;
                            // A single-target item keeps bit 0x8000 set on its id before action 4.
                            GameWorld.selectedItem |= 0x8000;
                            GameWorld.setActionType(parent, (short) 4);
                        } else if (GameWorld.itemClasses[value] == 1) {
                            GameWorld.selectedItem = value;
                            GameWorld.setActionType(parent, (short) 10);
                        } else {
                            GameWorld.setActionType(parent, (short) 1);
                        }
                    } else {
                        GameWorld.setActionType(parent, (short) 1);
                    }
                }
            } else if (parent[8] == 0) {
                return false;
            }
            return true;
        }
        // For a list parent, value is the picked member from a picker; 32767 is accepted with no
        // effect.
        if (type == 8) {
            if (value == 32767) {
                return true;
            }
            short row = parent[12];
            // Bit 0x4000 marks a skill used from MP, the low bits hold the target
            int fromMp = value & 16384;
            short target = (short) (value & 8191);
            if (fromMp == 0) {
                // An item needs stock and its count drops by one before use. A single-target item
                // affects unit target only, a party item every member.
                if (parent[16 + row * 2 + 2] >= GameWorld.itemCounts.length || GameWorld.itemCounts[parent[16 + row * 2 + 2]] <= 0) {
                    return false;
                }
                // One unit is used even when the item affects the whole party.
                GameWorld.itemCounts[parent[16 + row * 2 + 2]]--;
                // Class 0 items act on member target only; class 1 items act on every member.
                for (int member = 0; member < GameWorld.partySize; member++) {
                    if ((GameWorld.itemClasses[parent[16 + row * 2 + 2]] == 0 && member == target) || GameWorld.itemClasses[parent[16 + row * 2 + 2]] == 1) {
                        GameWorld.useItem(parent[16 + row * 2 + 2], member, 3);
                    }
                }
            } else {
                // The acting member's MP must be above the cost: MP 10 against cost 10 rejects the
                // skill.
                if (GameWorld.unitMp[GameWorld.partyCursor] <= GameWorld.calcSkillCost(target, parent[16 + row * 2 + 2])) {
                    return false;
                }
                GameWorld.unitMp[GameWorld.partyCursor] -= GameWorld.calcSkillCost(target, parent[16 + row * 2 + 2]);
                if (GameWorld.unitMp[GameWorld.partyCursor] < 0) {
                    GameWorld.unitMp[GameWorld.partyCursor] = 0;
                }
                // Target kind 3 affects only member target; any other kind affects every member.
                byte reach = GameWorld.skillTargets[parent[16 + row * 2 + 2]];
                for (int member = 0; member < GameWorld.partySize; member++) {
                    if ((reach == 3 && member == target) || reach != 3) {
                        // Skill id 3 also works on members at 0 HP; other skills only on living
                        // members.
                        if (parent[16 + row * 2 + 2] == 3) {
                            GameWorld.unitHp[member] += GameWorld.calcSkillEffect(parent[16 + row * 2 + 2], GameWorld.unitLevels[member]);
                        } else if (GameWorld.unitHp[member] > 0) {
                            GameWorld.unitHp[member] += GameWorld.calcSkillEffect(parent[16 + row * 2 + 2], GameWorld.unitLevels[member]);
                        }
                    }
                    // HP is capped at its maximum for every member on each pass.
                    if (GameWorld.unitHp[member] > GameWorld.unitHpMax[member]) {
                        GameWorld.unitHp[member] = GameWorld.unitHpMax[member];
                    }
                }
            }
            return true;
        }
        if (type == 11) {
            GameScreen.handleAction(value, parent);
        } else {
            parent[6] |= 1;
            parent[6] &= ~16;
            finishCommand(parent);
        }
        return false;
    }

    /**
     * Pushes command onto the event stack and returns true, or returns false when its condition
     * fails.
     */
    public static final boolean queueCommand(short[] command) {
        // A command with a condition in [10]/[11] is only queued when the condition holds
        if ((command[6] & -128) != 0) {
            // The high byte of [10] is the operand and the low byte the comparison code; [11] is
            // the value.
            int operand = command[10] >> 8 & 255;
            int comparison = command[10] & 255;
            // Codes 0 to 3 need inventory slot [operand], read unsigned, to be equal to, above,
            // below or different from [11]; codes 4 to 7 need itemCounts[[11]] to be equal to,
            // above, below or different from the operand; other codes always fail. Example: [10] =
            // 0x0302, [11] = 5 is queued only while slot 3 holds less than 5.
            if ((comparison != 0 || (GameWorld.inventorySlots[operand] & 65535) != (command[11] & 65535))
                    && (comparison != 1 || (GameWorld.inventorySlots[operand] & 65535) <= (command[11] & 65535))
                    && (comparison != 2 || (GameWorld.inventorySlots[operand] & 65535) >= (command[11] & 65535))
                    && (comparison != 3 || (GameWorld.inventorySlots[operand] & 65535) == (command[11] & 65535))
                    && (comparison != 4 || GameWorld.itemCounts[command[11]] != operand)
                    && (comparison != 5 || GameWorld.itemCounts[command[11]] <= operand)
                    && (comparison != 6 || GameWorld.itemCounts[command[11]] >= operand)
                    && (comparison != 7 || GameWorld.itemCounts[command[11]] == operand)) {
                return false;
            }
        }
        // The finished bit is cleared so runCommand does not take it as already ended.
        GameWorld.eventStack.addElement(command);
        command[6] &= ~1;
        return true;
    }

    /**
     * Looks on the event stack first for id in the current stage or in a global stage (high nibble
     * 0xF0), then in commandList by id alone; returns null when neither holds it.
     */
    public static final short[] findCommandById(short id) {
        int i;
        short[] command;
        for (i = 0; i < GameWorld.eventStack.size(); i++) {
            command = (short[]) GameWorld.eventStack.elementAt(i);
            if (command[2] == id && (command[3] == GameWorld.currentStage || (command[3] & 240) == 240)) {
                return command;
            }
        }
        for (i = 0; i < GameWorld.commandCount; i++) {
            if (GameWorld.commandList[i][2] == id) {
                return GameWorld.commandList[i];
            }
        }
        return null;
    }

    public static final void tickCommand(short[] command) {
    }

    /**
     * Clears disabled and finished, removes the command's key from usedCommandKeys and reapplies
     * its map effect.
     */
    public static final void enableCommand(short[] command) {
        command[6] &= ~8;
        command[6] &= ~1;
        // The key packs id and stage into one short: id 5 in stage 2 gives 5 + 2 * 256 = 517.
        short key = (short) ((command[2] & 255) + (command[3] & 255) * 256);

        short i;
        // Finding the key shrinks the count by one; the loop below then shifts later keys down
        // over it, and a key that is absent leaves the list unchanged.
        for (i = 0; i < GameWorld.usedCommandCount; i++) {
            if (GameWorld.usedCommandKeys[i] == key) {
                GameWorld.usedCommandCount--;
                break;
            }
        }
        for (; i < GameWorld.usedCommandCount; i++) {
            GameWorld.usedCommandKeys[i] = GameWorld.usedCommandKeys[i + 1];
        }
        applyEffect(command, true);
    }

    /**
     * Applies (apply true) or reverts a command's map change; only commands with flag bit 2 and a
     * non-global stage have one.
     */
    public static final void applyEffect(short[] command, boolean apply) {
        if ((command[6] & 2) == 0) {
            return;
        }
        if ((command[3] & 240) == 240) {
            return;
        }
        short x = command[11];
        short y = command[10];
        // [7] holds the effect code in its upper bits and a 6 bit argument below: 133 is effect
        // 128 with argument 5.
        byte argument = (byte) (command[7] & ~0xffc0);
        int effect = command[7] & 0xffc0;

        if (effect == 64) { //设定地形
            if (apply) {
                // Effect 64 writes the argument into the last map layer at (x, y) = ([11], [10]).
                GameWorld.tileMap.setTile(GameWorld.tileMap.mapCount - 1, x, y, 16384, argument);
            } else if (GameWorld.tileMap.getTileSlot(GameWorld.tileMap.mapCount - 1, x, y, 16384) == argument) {
                GameWorld.tileMap.setTile(GameWorld.tileMap.mapCount - 1, x, y, 0, 0);
            }
        } else if (effect == 128) { //设定动画
            if (apply) {
                setGroupActive(argument, true);
            } else {
                setGroupActive(argument, false);
            }
        } else if (effect == 192) {
        } else if (effect == 256) { //设定开关
            // Effect 256 sets unit flag argument to x when applied; reverting leaves the flag
            // unchanged.
            if (apply) {
                GameWorld.setUnitFlag(argument, x);
            }
        } else if (effect == 384) {
        } else if (effect == 448) { //切换动画
            if (apply) {
                setGroupActive(argument, false);
            } else {
                setGroupActive(argument, true);
            }
        } else if (effect == 0) {
        }

        // Every effect that got past the two early returns asks for a redraw, including the codes
        // with no action.
        GameWorld.mapDirty = true;
    }

    /**
     * Walks commandList and reapplies the effect of each enabled command and reverts that of each
     * disabled one.
     */
    public static final void reapplyEffects() {
        short[] command;
        for (int i = 0; i < GameWorld.commandCount; i++) {
            command = GameWorld.commandList[i];
            if ((command[6] & 8) == 0) {
                applyEffect(command, true);
            } else {
                applyEffect(command, false);
            }
        }
    }

    /**
     * Enables or disables every sprite whose target equals group.
     */
    public static final void setGroupActive(int group, boolean active) {
        Sprite sprite;
        for (int i = 0; i < GameWorld.sprites.size(); i++) {
            sprite = (Sprite) GameWorld.sprites.elementAt(i);
            if (sprite.getTarget() == group) {
                sprite.setEnabled(active);
            }
        }
    }

    /**
     * Drops the other sprites and animation clips and requests garbage collection before the map
     * is released.
     */
    public static final void clearCaches() {
        GameWorld.otherSprites = null;
        GameWorld.animClips = null;
        System.gc();
    }

    /**
     * Draws a transition as a grid of 16 pixel squares whose sizes come from wipeSquareSize.
     * inverted inverts them so the screen is uncovered rather than covered.
     */
    public static final void drawWipe(Graphics g, int frame, int style, boolean inverted) {
        int cell = 16;
        // One extra column and row cover the partial cells at the edges: a 240 pixel width gives
        // 16 cells covering 256 pixels.
        int columns = GameUtil.screenWidth() / cell + 1;
        int rows = GameUtil.screenHeight() / cell + 1;
        g.setColor(0);
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                int size = wipeSquareSize(frame, column, row, cell, style);
                // Inverting turns a growing square into a shrinking one, so the grid opens instead
                // of closing.
                if (inverted) {
                    size = cell - size;
                }

                if (size != 0) {
                    // Each square is centred in its cell: size 6 in a 16 pixel cell is offset by
                    // 5.
                    g.fillRect(column * cell + (cell - size) / 2, row * cell + (cell - size) / 2, size, size);
                }
            }
        }
    }

    /**
     * Sets disabled and finished, records the command's key once in usedCommandKeys and reverts
     * its map effect.
     */
    public static final void disableCommand(short[] command) {
        command[6] |= 8;
        command[6] |= 1;
        short key = (short) ((command[2] & 255) + (command[3] & 255) * 256);

        short i;
        // Searches for the key; the loop ends at the count when it is absent.
        for (i = 0; i < GameWorld.usedCommandCount && GameWorld.usedCommandKeys[i] != key; i++) {
        }

        // Adding only when absent keeps each key listed once, however often the command is
        // disabled.
        if (i == GameWorld.usedCommandCount) {
            GameWorld.usedCommandKeys[GameWorld.usedCommandCount++] = key;
        }
        applyEffect(command, false);
    }

    /**
     * Draws a list over its parent: [16] is the row count, row r has its item or skill id at [18 +
     * 2r], [12] is the cursor, [13] the scroll and [14] the description offset. Rows are 22 pixels
     * tall; the parent's type and the status tab set the area.
     */
    static void drawList(Graphics g, short[] command, short[] parent) {
        short parentType = parent[5];
        short parentAction = parent[8];
        short count = command[16];
        // Top of the list, its height and the characters per description line
        int top = 0;
        int height = 0;
        int charsPerLine = 0;

        g.setFont(GameUtil.fontSmall);
        g.setColor(0);

        // A battle parent uses the area below the header; the status screen has its own layout for
        // tabs 8, 9 and the rest.
        if (parentType == 3) {
            top = 5 + GameUtil.fontSmallHeight + 1 + 10;
            height = GameUtil.screenHeight() - GameUtil.fontSmallHeight * 2 - GameUtil.screenHeight() / 3 - 31;
            charsPerLine = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
        } else if (parentType == 11) {
            if (GameWorld.statusTab == 8) {
                top = 10 + GameUtil.fontSmallHeight;
                height = GameUtil.screenHeight() - 14 - GameUtil.fontSmallHeight * 4 - top - GameUtil.screenHeight() / 3 - 7;
                charsPerLine = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            } else if (GameWorld.statusTab == 9) {
                top = 10 + GameUtil.fontSmallHeight;
                height = GameUtil.screenHeight() - top + 2 - 5 - GameUtil.screenHeight() / 3 - 1 - GameUtil.fontSmallHeight - 14;
                charsPerLine = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            } else {
                top = 21 + GameUtil.fontSmallHeight + 4;
                height = GameUtil.screenHeight() - top + 2 - 5 - GameUtil.screenHeight() / 3 - 1 - GameUtil.fontSmallHeight - 14;
                charsPerLine = (GameUtil.screenWidth() - 10) / GameUtil.fontSmallHeight;
            }
        }

        // The cursor is kept within 0 to count - 1, because handleKey moves it without bounds.
        if (command[12] >= count) {
            command[12] = (short) (count - 1);
        } else if (command[12] < 0) {
            command[12] = 0;
        }

        // [13] is 0 or negative; a cursor above the window scrolls up one row, and one that would
        // pass the bottom scrolls down one row.
        if (command[12] + command[13] < 0) {
            command[13]++;
        }

        if ((command[12] + command[13] + 1) * 22 >= height) {
            command[13]--;
        }

        if (command[13] > 0) {
            command[13] = 0;
        }

        // An empty list shows only the notice text.
        if (count == 0) {
            if (parentType == 3) {
                g.drawString(GameWorld.notice, 5, 6 + GameUtil.fontSmallHeight, Graphics.TOP | Graphics.LEFT);
            } else if (parentType == 11) {
                g.drawString(GameWorld.notice, 5, 8 + GameUtil.fontSmallHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else if (parentType == 3 || parentType == 11) {
            g.setColor(0);
            // A black bar marks the cursor row, which is drawn in white over it.
            g.fillRect(5, top + 2 + (command[12] + command[13]) * 22, GameUtil.screenWidth() - 24, 20);

            int firstRow = -command[13];
            int lastRow = height / 22 - command[13];

            if (lastRow > count) {
                lastRow = count;
            }

            for (int row = firstRow; row < lastRow; row++) {
                if (row == command[12]) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                GameWorld.itemImages[command[16 + row * 2 + 2]].draw(g, 8, top + 2 + command[13] * 22 + row * 22, 0);
                g.drawString(GameWorld.itemNameLines[1][row], 30, top + 2 + command[13] * 22 + row * 22, 0);
                // Item lists show the stock with a count suffix; skill lists (parent action 7 or
                // status tab 9) show the cost instead.
                if (parentAction != 7 && (parentType != 11 || GameWorld.statusTab != 9)) {
                    g.drawString(GameWorld.itemCounts[command[16 + row * 2 + 2]] + "个", 5 + GameUtil.fontSmallCharWidth * 8 + 20 + 5, top + 2 + command[13] * 22 + row * 22, Graphics.TOP | Graphics.RIGHT);
                } else {
                    // A cost above the MP of the member whose turn it is is drawn in red.
                    int cost = GameWorld.calcSkillCost(GameWorld.turnIndex, command[16 + row * 2 + 2]);
                    if (cost > GameWorld.unitMp[GameWorld.turnIndex]) {
                        g.setColor(0xff0000);
                    }
                    g.drawString("" + cost, 5 + GameUtil.fontSmallCharWidth * 4 + 20 + 5, top + 2 + command[13] * 22 + row * 22, 0);
                }

                int rowBottom = top + 24 + command[13] * 22 + row * 22;

                // Touch areas are registered only for rows whose bottom lies inside the list, so
                // scrolled-off rows cannot be tapped.
                if (rowBottom > top && rowBottom < top + height + 22) {
                    GameUtil.addTouchArea(1, 20400 + row, 5, top + 2 + command[13] * 22 + row * 22, GameUtil.screenWidth() - 24, 22);
                }
            }

            // The cursor row's description is clipped to the box below the list, wrapped every
            // charsPerLine characters.
            g.setClip(5, top + height + 16, GameUtil.screenWidth() - 10, GameUtil.screenHeight() / 3);
            g.setColor(0);
            for (int i = 0; i < GameWorld.itemNameLines[0][command[12]].length(); i++) {
                g.drawChar(GameWorld.itemNameLines[0][command[12]].charAt(i), 10 + i % charsPerLine * GameUtil.fontSmallCharWidth, top - command[14] + height + 16 + i / charsPerLine * GameUtil.fontSmallHeight, 0);
            }
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            // A scroll bar appears when the rows exceed the area; its thumb is height squared over
            // total height: 110 pixels for 10 rows gives 12100 / 220 = 55.
            if (22 * count > height - 3) {
                GameUtil.drawScrollBar(g, top, height, height * height / (22 * count), count, command[12]);
            }
        }
    }

    /**
     * Gives a new command its id, type and the current stage, clears its flags and unlinks [0] and
     * [1], so findCommandById finds it on the event stack.
     */
    public static final void initCommand(short[] command, int id, short type) {
        command[2] = (short) id;
        command[3] = (short) GameWorld.currentStage;
        command[5] = type;
        command[6] = 0;
        command[1] = -1;
        command[0] = -1;
    }

    /**
     * Mode bit 2 cuts the 20x20 icon id out of the item sheet. Without bits 2 and 4 the slots
     * and sheet are reset, bit 1 picking the sheet; bit 4 frees the sheet.
     */
    public static void loadItemImage(int mode, int id) {
        if ((mode & 2) != 0) {
            // Icons are stacked 20 pixels apart in the sheet: icon 3 is cut from y = 60.
            GameWorld.itemImages[id] = new Sprite2(Image.createImage(GameWorld.itemSheet.getImage(), 0, id * 20, 20, 20, 0));
            return;
        }
        // Resetting empties all 100 slots before loading the sheet chosen by bit 1.
        if ((mode & 4) == 0) {
            GameWorld.itemImages = null;
            System.gc();
            GameWorld.itemImages = new Sprite2[100];
            GameWorld.itemSheet = GameUtil.loadSpriteFrame((byte) 6, mode & 1, "items/img");
        } else {
            GameWorld.itemSheet = null;
            System.gc();
        }
    }

    /**
     * Opens the title menu: mode 0 with eight entries, any other mode with five entries, menu
     * music, save slots loaded and menu state 10.
     */
    public static void loadMenu(int mode) {
        MenuCanvas menu = BaseScreen.getApp().getTitleMenu();

        MenuCanvas.menuItems = null;
        if (mode == 0) {
            MenuCanvas.menuItems = new int[8];
            MenuCanvas.menuItems[1] = 0;
            MenuCanvas.menuItems[0] = 7;
            MenuCanvas.menuItems[2] = 6;
            MenuCanvas.menuItems[3] = 1;
            MenuCanvas.menuItems[4] = 2;
            MenuCanvas.menuItems[5] = 8;
            MenuCanvas.menuItems[6] = 4;
            MenuCanvas.menuItems[7] = 5;
            menu.setNextScreen(BaseScreen.getApp().getScreen());
            MenuCanvas.leftButton = 1;
            menu.setState((byte) 3);
        } else {
            MenuCanvas.menuItems = new int[5];
            MenuCanvas.menuItems[0] = 0;
            MenuCanvas.menuItems[1] = 1;
            MenuCanvas.menuItems[2] = 2;
            MenuCanvas.menuItems[3] = 4;
            MenuCanvas.menuItems[4] = 5;
            menu.setNextScreen(BaseScreen.getApp().getScreen());
            MenuCanvas.leftButton = 5;
            GameUtil.musicTrack = "/mid/menu.mid";
            menu.loadSaveSlots();
            menu.setState((byte) 10);
        }
        // Menu position and selection are reset before the menu is shown.
        GameWorld.menuIndex = 0;
        MenuCanvas.selection = 0;
        BaseScreen.getApp().showTitleMenu();
    }

    /**
     * Size 0 to cell of the wipe square at column column, row row on frame frame. Each square grows
     * over 5 frames once the front reaches it. Style 1 grows from the centre, 2 closes from the
     * edges, and 3 to 6 sweep from top, bottom, left and right.
     */
    public static final int wipeSquareSize(int frame, final int column, final int row, final int cell, int style) {
        // The front moves one cell per frame; distances are counted in cells from the centre or an
        // edge.
        int columns = GameUtil.screenWidth() / cell;
        int rows = GameUtil.screenHeight() / cell;
        int centerColumn = columns / 2;
        int centerRow = rows / 2;
        int growFrames = 5;
        int distance;

        // Style 1: a square starts growing when the frame reaches its distance from the centre
        // cell, using the larger of column and row distances.
        if (style == 1) {
            distance = column - centerColumn;
            int rowDistance = row - centerRow;

            if (distance < 0) {
                distance = -distance;
            }
            if (rowDistance < 0) {
                rowDistance = -rowDistance;
            }
            // Example: frame 3, a square 1 cell from the centre grows for 2 frames, so 16 * 2 / 5
            // = 6 pixels.
            return distance <= frame && rowDistance <= frame ? cell * Math.min(frame - Math.max(distance, rowDistance), growFrames) / growFrames : 0;
        } else if (style == 2) {
            distance = column - centerColumn;
            int rowDistance = row - centerRow;
            int radius;
            if (distance < 0) {
                distance = -distance;
            }
            if (rowDistance < 0) {
                rowDistance = -rowDistance;
            }
            // Style 2 uses the larger centre index as radius; squares inside radius - frame stay
            // empty while the outer ring fills inward.
            radius = centerColumn > centerRow ? centerColumn : centerRow;
            return distance < radius - frame && rowDistance < radius - frame ? 0 : cell * Math.min(Math.max(distance, rowDistance) - (radius - frame), growFrames) / growFrames;
        } else if (style == 3) {
            // Style 3 sweeps down from the top: row 2 on frame 4 has grown for 2 frames, 6 pixels
            // with 16 pixel cells.
            distance = frame - row;
            return distance < 0 ? 0 : cell * Math.min(distance, growFrames) / growFrames;
        } else if (style == 4) {
            // Style 4 sweeps up from the bottom row and style 6 left from the right edge; style 5
            // sweeps right from the left edge.
            distance = row - (rows - frame);
            return distance < 0 ? 0 : cell * Math.min(distance, growFrames) / growFrames;
        } else if (style == 5) {
            distance = frame - column;
            return distance < 0 ? 0 : cell * Math.min(distance, growFrames) / growFrames;
        } else if (style == 6) {
            distance = column - (columns - frame);
            return distance < 0 ? 0 : cell * Math.min(distance, growFrames) / growFrames;
        } else {
            return cell;
        }
    }

    /**
     * Draws one picker row: a 60 by 60 portrait frame, a wide frame with name and level, and HP
     * and MP bars for unit.
     */
    public static final void drawItemRow(Graphics g, int x, int y, int member, int unit, int color) {
        GameUtil.drawFrame(0, g, x, y, 60, 60, color);
        GameUtil.drawFrame(1, g, x + 66, y, GameUtil.screenWidth() - 66 - x * 2, 60, color);
        g.setColor(0xffffff);
        // The portrait is chosen through the kind of the member's character id.
        GameWorld.photoSprites[GameWorld.partyKinds[GameWorld.partyOrderIds[member]]].draw(g, x + 5, y + 7, 0);
        g.drawString(GameWorld.textTable[GameWorld.heroNameIds[GameWorld.partyOrderIds[member]]], x + 70, y + 29, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(GameWorld.labelTable[11] + GameWorld.unitLevels[member], x + 73 + GameUtil.fontSmallCharWidth * 2, y + 29, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawItemIcon(g, x + 70, y + 31, 5, 0);
        GameUtil.drawItemIcon(g, x + 70, y + 31 + 13, 5, 1);
        // drawPanel kind 0 draws the HP bar and kind 1 the MP bar, 13 pixels below it.
        drawPanel(g, x + 102, y + 31, GameUtil.screenWidth() - 106 - x * 2, 11, unit, 0);
        drawPanel(g, x + 102, y + 31 + 13, GameUtil.screenWidth() - 106 - x * 2, 11, unit, 1);
    }

    /**
     * Draws the text whose id is in the low 15 bits of [18], also used for its coloured ranges, in
     * a box from x = 60 that is screenWidth - 85 wide.
     */
    public static final void drawDialog(Graphics g, short[] command) {
        drawText(g, GameWorld.textTable[command[18] & 32767], 60, GameUtil.screenHeight() - 40 - GameUtil.fontSmallHeight, command[18] & 32767, GameUtil.screenWidth() - 85, GameWorld.dialogRows);
    }

    /**
     * Draws the help screen's page [12]: [14] is the entry count and [15] onwards the entries'
     * label indices; each entry's description sits count labels after its name and its detail text
     * another 28 after that.
     */
    public static final void drawHelpScreen(Graphics g, short[] command) {
        GameUtil.drawFrame(0, g, 2, 2, GameUtil.screenWidth() - 4, GameUtil.screenHeight() - 4, 16773070);
        g.setFont(GameUtil.fontSmall);
        short count = command[14];
        // Keeps the selection within the count entries; it can exceed the range by one step at
        // most.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex == count) {
            selectedIndex = count - 1;
        }
        int margin = 15;
        int top = 26;
        // The list page draws the entries in one frame and the selected entry's description, at
        // most three lines, in a second frame below.
        if (command[12] == 0) {
            GameUtil.drawFrame(1, g, 10, top, GameUtil.screenWidth() - 20, count * (GameUtil.fontSmallHeight + 2) + 8, 14803403);
            GameUtil.drawFrame(1, g, 10, top + count * (GameUtil.fontSmallHeight + 2) + 12, GameUtil.screenWidth() - 20, 3 * (GameUtil.fontSmallHeight + 2) + 10, 14803403);
            g.setColor(0);
            for (int entry = 0; entry < count; entry++) {
                if (entry == selectedIndex) {
                    // The arrow before the selected entry wobbles by frameCounter modulo 3 pixels.
                    GameUtil.hudIcons[6].draw(g, GameUtil.screenWidth() / 2 - GameUtil.fontSmallCharWidth * 3 - 8 + GameWorld.frameCounter % 3, top + 4 + entry * (GameUtil.fontSmallHeight + 2) + (GameUtil.fontSmallHeight - 11) / 2, Graphics.TOP | Graphics.RIGHT);
                    // Description of the selected entry, at most three lines
                    int charsPerLine = (GameUtil.screenWidth() - margin * 2) / GameUtil.fontSmallCharWidth;
                    for (int line = 0; line < 3; line++) {
                        int length = 0;
                        if (line * charsPerLine >= GameWorld.labelTable[command[14 + entry + 1] + count].length()) {
                            break;
                        }
                        // Each line takes at most charsPerLine characters: 45 characters at 20 per
                        // line give 20, 20 and 5.
                        for (int i = 0; i < charsPerLine && line * charsPerLine + i < GameWorld.labelTable[command[14 + entry + 1] + count].length(); i++) {
                            length++;
                        }
                        g.drawSubstring(GameWorld.labelTable[command[14 + entry + 1] + count], line * charsPerLine, length, margin, top + (count + line) * (GameUtil.fontSmallHeight + 2) + 12 + 5, 0);
                    }
                }
                g.drawString(GameWorld.labelTable[command[14 + entry + 1]], GameUtil.screenWidth() / 2 - GameUtil.fontSmallCharWidth * 3, top + 4 + entry * (GameUtil.fontSmallHeight + 2), 0);
            }
        } else if (command[12] == 1) {
            GameUtil.drawFrame(1, g, 10, 26, GameUtil.screenWidth() - 20, GameUtil.screenHeight() - 26 - 10 - GameUtil.fontSmallHeight - 4, 14803403);
            g.setColor(0);

            int charsPerLine = (GameUtil.screenWidth() - 30) / GameUtil.fontSmallCharWidth;

            int textId = command[15 + selectedIndex] + count;
            // Line count rounds up: 45 characters at 20 per line give 3 lines.
            int lines = GameWorld.labelTable[textId].length() / charsPerLine;
            if (GameWorld.labelTable[textId].length() % charsPerLine != 0) {
                lines++;
            }
            for (int line = 0; line < lines; line++) {
                int length = 0;
                for (int i = 0; i < charsPerLine && line * charsPerLine + i < GameWorld.labelTable[textId].length(); i++) {
                    length++;
                }
                g.drawSubstring(GameWorld.labelTable[textId], line * charsPerLine, length, 15, 30 + line * (GameUtil.fontSmallHeight + 2), 0);
            }
            int moreLines = GameWorld.labelTable[textId + 28].length() / charsPerLine;
            if (GameWorld.labelTable[textId + 28].length() % charsPerLine != 0) {
                moreLines++;
            }
            for (int line = 0; line < moreLines; line++) {
                int length = 0;
                for (int i = 0; i < charsPerLine && line * charsPerLine + i < GameWorld.labelTable[textId + 28].length(); i++) {
                    length++;
                }
                g.drawSubstring(GameWorld.labelTable[textId + 28], line * charsPerLine, length, 15, 30 + (line + lines) * (GameUtil.fontSmallHeight + 2), 0);
            }
        } else if (command[12] == 2) {
            g.setColor(0);
            g.drawString(GameWorld.labelTable[109], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (command[12] == 3) {
            g.setColor(0);
            g.drawString(GameWorld.labelTable[110], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Footer labels and the two corner touch areas match the confirm (20000) and back (20002)
        // actions handled in handleKey.
        g.setColor(2631720);
        g.drawString(GameWorld.labelTable[107], 13, GameUtil.screenHeight() - 13, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(GameWorld.labelTable[108], GameUtil.screenWidth() - 13, GameUtil.screenHeight() - 13, Graphics.BOTTOM | Graphics.RIGHT);
        GameUtil.addTouchArea(1, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
        GameUtil.addTouchArea(1, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
    }

    /**
     * Gives reward reward. Reward 5 grants rewards 0 to 4 together.
     */
    public static final void grantReward(int reward) {
        // Rewards 0 to 4 are the help entries' choices; 5 grants all of them, and 6 and 7 are
        // granted only when a caller passes them.
        switch (reward) {
            case 0:
                GameWorld.money += 3000;
                GameWorld.itemCounts[33]++;
                GameWorld.itemCounts[49]++;
                GameWorld.itemCounts[64]++;
                GameWorld.itemCounts[78]++;
                break;
            case 1:
                // Reward 1 adds one of five consecutive item ids from each of four ranges, such as
                // 31 to 35.
                for (int i = 0; i < 5; i++) {
                    GameWorld.itemCounts[31 + i]++;
                    GameWorld.itemCounts[47 + i]++;
                    GameWorld.itemCounts[62 + i]++;
                    GameWorld.itemCounts[76 + i]++;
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
                for (int i = 0; i < 5; i++) {
                    grantReward(i);
                }
                break;
            case 6:
                GameWorld.money += 3000;
                break;
            case 7:
                // Reward 7 sets inventory slot 0 to 5 rather than adding to it.
                GameWorld.inventorySlots[0] = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Draws up to rows rows of text starting at character dialogOffset, with the row width set by
     * the first call of a dialog. A newline ends the current row. Reaching the end, or a page that
     * ends on the text's last character, stores the end in textLength.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int dialogId, int width, int rows) {
        g.setFont(GameUtil.fontSmall);
        // The width is fixed by the first call after prepareCommand reset it: 155 pixels with 12
        // pixel characters gives 12 columns.
        if (GameWorld.dialogColumns == 0) {
            GameWorld.dialogColumns = width / GameUtil.fontSmallCharWidth;
        }

        // Position of each cell is offset + column + row * columns, so each page covers columns *
        // rows characters.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < GameWorld.dialogColumns; column++) {
                int pos = GameWorld.dialogOffset + column + row * GameWorld.dialogColumns;
                // Running past the end stores the end position and stops drawing.
                if (pos >= text.length()) {
                    GameWorld.textLength = pos;
                    return;
                }

                g.setColor(0xffffff);
                // Coloured ranges of the dialog: rgb in [0..2], first and last character in [3] and [4]
                if (dialogId >= 0) {
                    for (int range = 0; range < GameWorld.dialogTexts[dialogId].length; range++) {
                        if (pos >= GameWorld.dialogTexts[dialogId][range][3] && pos <= GameWorld.dialogTexts[dialogId][range][4]) {
                            g.setColor(GameWorld.dialogTexts[dialogId][range][0] & 255, GameWorld.dialogTexts[dialogId][range][1] & 255, GameWorld.dialogTexts[dialogId][range][2] & 255);
                            break;
                        }
                    }
                }

                // A newline ends the current row; the next row starts at its fixed position, so
                // the rest of this row's cells stay empty.
                GameWorld.currentChar = text.charAt(pos);
                if (GameWorld.currentChar == '\n') {
                    pos++;
                    break;
                }

                // Rows are one font height plus one pixel apart.
                g.drawChar(GameWorld.currentChar, x + column * GameUtil.fontSmallCharWidth, y + row * GameUtil.fontSmallHeight + row, 0);
            }
        }
        // A page whose cells reach the text end also records the full length, even when a newline
        // stopped drawing earlier.
        if (GameWorld.dialogOffset + rows * GameWorld.dialogColumns >= text.length()) {
            GameWorld.textLength = text.length();
        }
    }

    /**
     * Draws a framed bar for unit: kind 0 HP, negative kinds EXP, 1 MP, any other enemy HP.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height, int unit, int kind) {
        g.setColor(9071680);
        g.drawRect(x, y, width, height);

        g.setColor(7032584);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);

        g.setColor(4404488);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(15652231);
        // The four corner pixels and the pixels next to them are drawn in lighter colours to round
        // the frame.
        for (int corner = 0; corner < 4; corner++) {
            g.fillRect(x + corner % 2 * width, y + corner / 2 * height, 1, 1);
        }

        g.setColor(11768415);
        g.fillRect(x + 1, y, 1, 1);
        g.fillRect(x + 1, y + height, 1, 1);
        g.fillRect(x, y + 1, 1, 1);
        g.fillRect(x, y + height - 1, 1, 1);
        g.fillRect(x + width - 1, y, 1, 1);
        g.fillRect(x + width - 1, y + height, 1, 1);
        g.fillRect(x + width, y + 1, 1, 1);
        g.fillRect(x + width, y + height - 1, 1, 1);

        int corner;
        int fillColor;
        int value;
        int max;
        if (kind == 0) {
            corner = 12990976;
            fillColor = 16711680;
            value = GameWorld.unitHp[unit];
            max = GameWorld.unitHpMax[unit];
        } else if (kind < 0) {
            corner = 41283;
            fillColor = 65280;
            value = GameWorld.unitExp[unit];
            max = GameWorld.unitExpNext[unit];
        } else if (kind == 1) {
            corner = 551404;
            fillColor = 3115518;
            value = GameWorld.unitMp[unit];
            max = GameWorld.unitMpMax[unit];
        } else {
            corner = 12990976;
            fillColor = 16711680;
            value = GameWorld.enemyHp[unit];
            max = GameWorld.enemyMaxHp[unit];
        }

        // A value of 0 or less leaves the bar empty.
        if (value > 0) {
            g.setColor(fillColor);
            // Fill width is (width - 3) * value / max: width 100 with 50 of 200 HP gives 97 * 50 /
            // 200 = 24 pixels.
            g.fillRect(x + 2, y + 2, (width - 3) * value / max, height - 3);
            g.setColor(corner);
            // Highlight lines run along the filled part's top edge and its left edge.
            g.drawLine(x + 2, y + 2, x + 2 + (width - 3) * value / max - 1, y + 2);
            g.drawLine(x + 2, y + 2, x + 2, y + height - 2);
        }
    }

    /**
     * Drops the references to HUD icons 5 and 0.
     */
    public static final void releaseHudIcons() {
        GameUtil.hudIcons[5] = null;
        GameUtil.hudIcons[0] = null;
    }
}
