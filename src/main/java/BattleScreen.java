/*
 * Runs a battle as a state machine held in battle[8] and in shared static GameWorld fields such as
 * actor, targetSlot, currentSkill, actionTimer, hitResult and effectFrame. drawScreen runs once
 * per frame: it draws the field and drives the automatic states (start, loading, turn gauge,
 * actions, damage, result). handleKey turns key and touch codes into wheel, target and result
 * choices, and both change state only through GameWorld.setActionType. The touch codes drawScreen
 * registers (20000, 20002 and 22500 plus an index) are the codes handleKey tests. Setting bit 0 of
 * battle[6] and calling commitResult applies the outcome and leaves the battle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Has no fields; every member is static and works on the battle array passed in plus shared
 * GameWorld and GameUtil state.
 */
public class BattleScreen
{
	/**
	 * Reacts to one key or touch code for the current battle state; states not listed in the
	 * switch ignore input. Every path returns false, since commitResult returns false in all of
	 * its branches.
	 */
	public static final boolean handleKey(short battle[], int keyCode)
	{
		// The same code is read both as a direction and as an action. Action 20000 confirms in
		// states 1, 3, 4 and 13. Action 20002 backs out to the wheel from states 3 and 4, or
		// returns to the title after a lost battle.
		int direction = GameUtil.keyToDirection(keyCode);
		int key = GameUtil.keyToAction(keyCode);
	
		// battle[8] holds the battle state: 1 is the action wheel, 3 is enemy target selection, 4 is
		// party target selection and 13 is the result screen.
		switch (battle[8])
		{
			case 1:
			{
				// Left turns the wheel only when bit 0 of the acting member's unitStatusB is clear
				// and no turn is still animating. wheelTurn -1 and actionTimer 0 start the turn
				// that drawScreen animates in state 1, which sets wheelTurn back to 0 after five
				// ticks; until then further turns are refused. The slot wraps downward: with
				// actionCount 5, slot 0 becomes -1 and then 4.
				if (Canvas.LEFT == direction && 0 == (GameWorld.unitStatusB[GameWorld.turnIndex] & 1) && GameWorld.wheelTurn == 0)
				{
					GameWorld.wheelTurn = -1;
					GameWorld.actionTimer = 0;
					GameWorld.commandSlots[GameWorld.turnIndex] --;
					if (GameWorld.commandSlots[GameWorld.turnIndex] < 0)
					{
						GameWorld.commandSlots[GameWorld.turnIndex] = (short) (GameWorld.actionCount - 1);
					}
				}
				else if (Canvas.RIGHT == direction && 0 == (GameWorld.unitStatusB[GameWorld.turnIndex] & 1) && GameWorld.wheelTurn == 0)
				{
					// Mirror of the left turn: with actionCount 5, slot 4 becomes 5 and wraps to
					// 0.
					GameWorld.wheelTurn = +1;
					GameWorld.actionTimer = 0;
					GameWorld.commandSlots[GameWorld.turnIndex] ++;
					if (GameWorld.commandSlots[GameWorld.turnIndex] >= GameWorld.actionCount)
					{
						GameWorld.commandSlots[GameWorld.turnIndex] = 0;
					}
				}
				else if (key == 20000 && GameWorld.wheelTurn == 0)
				{
					GameWorld.actionTimer = 0;
					// Acts on the slot shown at the top of the wheel; a slot value outside 0 to 4
					// matches no case and does nothing.
					switch (GameWorld.commandSlots[GameWorld.turnIndex])
					{
						case 0:
						{
							// 32767 is the value later states test for an action with no skill
							// behind it: state 6 moves the sprite to the enemy, and state 8 then
							// hits only targetSlot.
							GameWorld.currentSkill			= 32767;
							GameWorld.setActionType(battle, (short) 3);
						}
						break;
							
						case 1:
						{
							// Opens the skill list. The command's option count sits at index 16,
							// with one pair per learned skill at 17 + 2k and 18 + 2k (the index
							// into learnedSkills, then the skill id). The length 21 + 2n leaves
							// room for the last pair: with 3 skills the length is 27 and the
							// highest index written is 22. loadItemImage is called with 1 before
							// the loop, with 2 for each entry and with 4 after it.
							GameWorld.setActionType(battle, (short) 7);
							
							short battleData[] = new short[11 + (GameWorld.learnedSkillCount[GameWorld.turnIndex] * 2) + 10];
							ScriptRunner.initCommand(battleData, 251, (short) 8);
							
							GameWorld.notice = GameUtil.noSkillsNotice;
							
							byte optionIndex = 0;
							ScriptRunner.loadItemImage(1, 0);
							for(short i = 0; i < GameWorld.learnedSkillCount[GameWorld.turnIndex]; i++)
							{
								GameWorld.setItemText(optionIndex, GameWorld.skillNameIds[GameWorld.learnedSkills[GameWorld.turnIndex][i]]);
								ScriptRunner.loadItemImage(2, GameWorld.learnedSkills[GameWorld.turnIndex][i]);
								
								battleData[16 + optionIndex * 2 + 1] = i;
								battleData[16 + optionIndex * 2 + 2] = GameWorld.learnedSkills[GameWorld.turnIndex][i];
								
								optionIndex ++;
							}
							ScriptRunner.loadItemImage(4, 0);
							
							battleData[16] = optionIndex;
							battleData[12] = (short) (0);
							battleData[13] = (short) (0);
							battleData[14] = (short) (0);
							battleData[15] = (short) (0);
							
							battleData[1] = battle[2];
							
							ScriptRunner.queueCommand(battleData);
						}
						break;
							
						case 2:
						{
							// Opens the item list in a fixed 120-short array. It lists only items
							// with a positive count and the low four bits of itemFlags clear. Each
							// pair holds the list position and the item index. The last pair
							// written ends at 18 + 2k, so the array has room for 51 listed items.
							GameWorld.setActionType(battle, (short) 12);
							
							short battleData[] = new short[120];
								
							GameWorld.notice = GameUtil.noItemsNotice;
							ScriptRunner.initCommand(battleData, 253, (short) 8);
							
							GameWorld.menuMode = 4;
							ScriptRunner.loadItemImage(0, 0);
							
							byte optionIndex = 0;
							for(int i = 0; i < GameWorld.itemCounts.length; i ++)
							{
								if (GameWorld.itemCounts[i] <= 0)
								{
									continue;
								}
								
								if ((GameWorld.itemFlags[i] & 0xf) != 0)
								{
									continue;
								}
								
								ScriptRunner.loadItemImage(2, i);
								GameWorld.setItemText(optionIndex, GameWorld.itemNameIds[i]);
								
								battleData[16 + optionIndex * 2 + 1] = (short) (optionIndex);
								battleData[16 + optionIndex * 2 + 2] = (short) (i);
								
								optionIndex ++;
							}
							ScriptRunner.loadItemImage(4, 0);
							
							battleData[16] = optionIndex;
							battleData[12] = (short) (0);
							battleData[13] = (short) (0);
							battleData[14] = (short) (0);
							battleData[15] = (short) (0);

							battleData[1] = battle[2];
							ScriptRunner.queueCommand(battleData);
						}
						break;
							
						case 3:
						{
							// defendFlags is indexed by party position (actor minus 3) and is
							// cleared when that member's gauge next fills in state 101. Setting
							// battleTurn to 0 holds the gauges in state 101 until it counts back
							// up to 10.
							GameWorld.defendFlags[GameWorld.actor - 3] = 1;
							GameWorld.battleTurn = 0;
							GameWorld.setActionType(battle, (short) 101);
						}
						break;
							
						case 4:
						{
							//撤退成功率
							if (GameWorld.randomRange(0, 100) >= 10)
							{
								// A roll of 10 or more from randomRange(0, 100) passes, and
								// fleeing then succeeds only when battle[4] is neither 255 nor
								// 254. The inner break leaves the command switch, so the failure
								// path below is skipped. A failed roll or a blocked battle goes to
								// state 103, which shows labelTable[21] and empties the member's
								// gauge.
								if (battle[4] != 255 
									&& battle[4] != 254)
								{
									// Result codes used here: 0 win, 1 party wiped out, 2 escaped,
									// 3 party wiped out in a battle whose battle[4] is neither 0 nor
									// 255.
									GameWorld.battleResult	= 2;
									
									GameWorld.setActionType(battle, (short) 13);
									break;
								}
							}
							
							GameWorld.setActionType(battle, (short) 103);
						}
						break;
					}
				}
				else if (keyCode >= 22500 && keyCode < 23000)
				{
					// A touched wheel icon sets the slot directly without changing state.
					// drawScreen registers the codes 22500 + (slot + k) % 5, so touching code
					// 22502 makes slot 2 the selection.
					GameWorld.commandSlots[GameWorld.turnIndex]	= (short) (keyCode - 22500);
				}
			}
			break;

			case 13:
				// On the result screen, any nonzero action leaves a battle whose result is not 1.
				// Result 1 instead waits for 20000 (retry) or 20002 (title) and leaves without
				// commitResult. hudIcons[3] is cleared so that drawScreen loads it again on the
				// next result screen.
				if ( GameWorld.battleResult != 1)
				{
					if (key != 0)
					{
						battle[6] |= 1;
						GameUtil.hudIcons[3] = null;
						return commitResult(battle);
					}
				}
				else
				{
					if (key == 20000)
					{
						// Retry clears bit 4 of battle[6] and the event queue, then opens the
						// game-over menu on the save slots without applying any result.
						battle[6] &= ~0x10;
						GameWorld.eventStack.removeAllElements();
						GameUtil.hudIcons[3] = null;
						ScriptRunner.loadMenu(1);
						return false;
					}
					else if (key == 20002)
					{
						// None of commitResult's reward, revival or music-restore steps run on
						// this path.
						MainCanvas.instance.resetToTitle((short) 0);
						GameUtil.hudIcons[3] = null;
						return false;
					}
						
				}
				break;

			// Enemy targeting: UP or RIGHT steps to the previous index and DOWN or LEFT to the
			// next, wrapping at enemyCount and skipping enemies with hp at or below 0. Each loop
			// needs at least one living enemy to end; state 101 only hands out turns while one is
			// alive.
			case 3:
				if (direction == Canvas.UP
						|| direction == Canvas.RIGHT)
				{
					do
					{
						GameWorld.targetSlot--;
						if (GameWorld.targetSlot < 0)
						{
							GameWorld.targetSlot = GameWorld.enemyCount - 1;
						}
					} while(GameWorld.enemyHp[GameWorld.targetSlot] <= 0 || GameWorld.targetSlot < 0);
				}
				else if (direction == Canvas.DOWN
						|| direction == Canvas.LEFT)
				{
					do
					{
						GameWorld.targetSlot++;
						if (GameWorld.targetSlot == GameWorld.enemyCount)
						{
							GameWorld.targetSlot = 0;
						}
					} while(GameWorld.enemyHp[GameWorld.targetSlot] <= 0 || GameWorld.targetSlot < 0);
				}
				else if (key == 20000)
				{
					// Confirming starts the party action animation in state 6; cancelling returns
					// to the wheel.
					GameWorld.setActionType(battle, (short) 6);
				}
				else if (key == 20002)
				{
					GameWorld.setActionType(battle, (short) 1);
				}
				else if (keyCode >= 22500 && keyCode < 23000)
				{
					// A touched enemy is taken as is, even a fallen one. The state 3 branch of
					// drawScreen moves targetSlot to the next living enemy on the following frame.
					GameWorld.targetSlot	= keyCode - 22500;
				}
				break;
				
			// Party targeting uses the opposite mapping to state 3: DOWN or RIGHT steps to the
			// previous member and UP or LEFT to the next, wrapping at partySize. Fallen members
			// are skipped unless currentSkill is 5.
			case 4:
				if (direction == Canvas.DOWN
					|| direction == Canvas.RIGHT)
				{
					do
					{
						GameWorld.targetSlot--;
						if (GameWorld.targetSlot < 0)
						{
							GameWorld.targetSlot = GameWorld.partySize - 1;
						}
					} while((GameWorld.unitHp[GameWorld.targetSlot] <= 0 && GameWorld.currentSkill != 5) || GameWorld.targetSlot < 0);
				}
				else if (direction == Canvas.UP
						|| direction == Canvas.LEFT)
				{
					do
					{
						GameWorld.targetSlot++;
						if (GameWorld.targetSlot == GameWorld.partySize)
						{
							GameWorld.targetSlot = 0;
						}
					} while((GameWorld.unitHp[GameWorld.targetSlot] <= 0 && GameWorld.currentSkill != 5) || GameWorld.targetSlot < 0);
				}
				else if (key == 20000)
				{
					// the high bit marks an item chosen from the inventory
					if ((GameWorld.selectedItem & 0x8000) != 0)
					{
						// Bit 15 is cleared before the item state so that selectedItem can index
						// itemCounts in state 10. Without the bit, state 11 applies currentSkill
						// to the party.
						GameWorld.selectedItem &= 0x7fff;
						GameWorld.setActionType(battle, (short) 10);
					}
					else
					{
						GameWorld.setActionType(battle, (short) 11);
					}
				}
				else if (key == 20002)
				{
					// Cancelling also clears the item bit, so a later target choice is not taken
					// for an item.
					GameWorld.selectedItem &= 0x7fff;
					GameWorld.setActionType(battle, (short) 1);
				}
				else if (keyCode >= 22500 && keyCode < 23000)
				{
					GameWorld.targetSlot	= keyCode - 22500;
				}
	
				break;	
		}

		// Called after every key event; it only acts once bit 0 of battle[6] has been set, so for
		// ordinary input it returns without effect.
		commitResult(battle);
		return false;
	}
	
	/**
	 * Called once per frame. It draws the battle for the state in battle[8] and advances the
	 * automatic states. actionTimer rises by one on every call and is the clock that every
	 * animation below compares against. Every path returns false.
	 */
	public static final boolean drawScreen(Graphics g, short battle[])
	{
		GameWorld.actionTimer	+= 1;
		
		// touch areas of the two soft keys
		GameUtil.addTouchArea(3, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
		// Both soft-key squares are 30 by 30 in the bottom corners and carry the codes 20000 and
		// 20002.
		GameUtil.addTouchArea(3, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
			
		short status = battle[8];
		// State 0 only prepares. It keeps the current track in lastMusicTrack for commitResult to
		// restore, selects the battle track, stops the sound, zeroes introDelay for state 101 and
		// moves to the loading state 16.
		if (status == 0)
		{	
			GameUtil.lastMusicTrack	= GameUtil.musicTrack;
			GameUtil.musicTrack	= "/mid/2.mid";
			MainCanvas.getSound().stop();
			GameWorld.setActionType(battle, (short) 16);
			
			GameWorld.introDelay	= 0;
			
			return false;
		}

		// Loading state: a white screen with labelTable[14] is shown until actionTimer exceeds 2.
		// Then, in one frame, the tile cache is cleared, the battle is reset, its units, sprites,
		// turn order and rewards are set up, and the gauge state 101 begins.
		if (status == 16)
		{
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
			
			g.setColor(0x00FF0000);
			g.drawString(GameWorld.labelTable[14],
					GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			
			if (GameWorld.actionTimer > 2)
			{
				GameWorld.actionTimer = 0;
				
				TileMap.instance.clearCache();
				GameWorld.resetBattle();

				GameWorld.initBattleUnits(battle);
				
				GameWorld.loadBattleSprites(battle);
				
				GameWorld.initBattleOrder(battle);
				
				GameWorld.loadRewards(battle);			
				
				GameWorld.setActionType(battle, (short) 101);
			}
			
			return false;
		}

		// All remaining states share this field drawing; play is called with the battle track on
		// every frame.
		MainCanvas.getSound().play(GameUtil.musicTrack);

		g.setColor(0x000000);
		g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
		
		GameWorld.battleSprites[0].draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 105, Graphics.HCENTER | Graphics.TOP);
		
		// When battleSprites[5] exists it takes the upper spot, and sprite 6 moves 49 pixels
		// lower.
		if (GameWorld.battleSprites[5] != null) 
		{
			GameWorld.battleSprites[5].draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 65, Graphics.HCENTER | Graphics.TOP);
			GameWorld.battleSprites[6].draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 16, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			GameWorld.battleSprites[6].draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2 - 65, Graphics.HCENTER | Graphics.TOP);
		}
		
		if (status == 3)
		{
			// Repairs a target that is dead or beyond the enemy sprite range, for instance one set
			// by touch. It steps forward to the next living enemy before anything is indexed with
			// it.
			if (GameWorld.enemyHp[GameWorld.targetSlot] <= 0 || GameWorld.targetSlot >= GameWorld.enemySprites.length)
			{
				do
				{
					GameWorld.targetSlot++;
					if (GameWorld.targetSlot >= GameWorld.enemyCount)
					{
						GameWorld.targetSlot = 0;
					}
				} while(GameWorld.enemyHp[GameWorld.targetSlot] <= 0 || GameWorld.targetSlot < 0);
			}

			// Draws one panel per enemy, stacked 9 pixels apart from barY. The cursor sprite 4 is
			// right-aligned on the target's position pair. Two 40 by 40 areas above and below the
			// screen centre give confirm and back.
			for (int i = 0; i < GameWorld.enemyCount; i++)						
			{
				ScriptRunner.drawPanel(g, GameUtil.screenWidth() / 2 - 30, GameWorld.barY + 9 * i, 60, 8, i, 2);
			}
				
			GameWorld.battleSprites[4].draw(g , GameWorld.unitPositions[GameWorld.targetSlot * 2], GameWorld.unitPositions[GameWorld.targetSlot * 2 + 1], Graphics.RIGHT | Graphics.VCENTER);
			
			GameUtil.addTouchArea(11, 
					20000,
					GameUtil.screenWidth() / 2 - 20,
					GameUtil.screenHeight() / 2 - 40,
					40, 
					40);
			GameUtil.addTouchArea(11, 
					20002,
					GameUtil.screenWidth() / 2 - 20,
					GameUtil.screenHeight() / 2,
					40, 
					40);
				
			g.setFont(GameUtil.fontSmall);
			g.setColor(0x00FF0000);
			g.drawString(GameWorld.enemyNames[GameWorld.targetSlot],
					5,
					20,
					0);
		}
		else if (status == 4)
		{
			// Skill 5 may aim at a fallen hero, as the keys allow.
			if ((GameWorld.unitHp[GameWorld.targetSlot] <= 0 && GameWorld.currentSkill != 5) || GameWorld.targetSlot >= GameWorld.partySize)
			{
				do
				{
					GameWorld.targetSlot++;
					if (GameWorld.targetSlot >= GameWorld.partySize)
					{
						GameWorld.targetSlot = 0;
					}
				} while((GameWorld.unitHp[GameWorld.targetSlot] <= 0 && GameWorld.currentSkill != 5) || GameWorld.targetSlot < 0);
			}

			// unitPositions holds x, y pairs. The enemies' pairs come first, and party member i's
			// pair starts at 6 + 2i. That is why the cursor reads targetSlot * 2 + 6 and is
			// left-aligned on the hero.
			for (int i = 0; i < GameWorld.partySize; i++)						
			{
				ScriptRunner.drawPanel(g, GameUtil.screenWidth() / 2 - 30, GameWorld.barY + 9 * i, 60, 8, i, 0);
			}
				
			GameWorld.battleSprites[4].draw(g , GameWorld.unitPositions[GameWorld.targetSlot * 2 + 6], GameWorld.unitPositions[GameWorld.targetSlot * 2 + 7], Graphics.LEFT | Graphics.VCENTER);
			
			GameUtil.addTouchArea(11, 
					20000,
					GameUtil.screenWidth() / 2 - 20,
					GameUtil.screenHeight() / 2 - 40,
					40, 
					40);
		
			GameUtil.addTouchArea(11, 
					20002,
					GameUtil.screenWidth() / 2 - 20,
					GameUtil.screenHeight() / 2,
					40, 
					40);
		}

		// The gauge track is a 4-pixel band from x 40 to the width minus 40, striped by three
		// 1-pixel dark lines at y 11, 13 and 15.
		g.setColor(0x00B3925F);
		g.fillRect(40, 12, GameUtil.screenWidth() - 80, 4);
		g.setColor(0x00433716);
		g.fillRect(40, 11, GameUtil.screenWidth() - 80, 1);
		g.fillRect(40, 13, GameUtil.screenWidth() - 80, 1);
		g.fillRect(40, 15, GameUtil.screenWidth() - 80, 1);
		
		g.setClip(20, 8, 20, 11);
		GameWorld.battleSprites[3].draw(g, 20, 8, 0);
		
		// Sprite 3 is drawn at both ends through a 20 by 11 clip. The right copy is drawn 20
		// pixels left of its clip, so its columns 20 to 39 show there, while the left end shows
		// columns 0 to 19.
		g.setClip(GameUtil.screenWidth() - 20 - 20, 8, 20, 11);
		GameWorld.battleSprites[3].draw(g, GameUtil.screenWidth() - 20 - 20 - 20, 8, 0);

		int partyIndex = 0;
		
		g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
		g.setColor(0xFF0000);
		// Enemies are drawn in dirOrder. i is replaced by dirOrder[i] at the top of the body and
		// again at the bottom, so the counter resumes where it was only where
		// dirOrder[dirOrder[i]] equals i; with {2, 1, 0} the body sees 2, 1, 0 in turn. The party
		// loop below follows the same rule.
		int enemyCount = GameWorld.enemySprites.length;
		
		for (int i = 0; i < enemyCount; i++)	
		{
			if(enemyCount > 1)
			{
				i = GameWorld.dirOrder[i];
			}
			
			if (GameWorld.enemyHp[i] > 0)
			{
				switch(GameWorld.fightSlots[i] >> 8)
				{
					case 0:
					{
						partyIndex	= i;
					}
					break;
					
					default:
						partyIndex	= i;
						break;
				}
				
				int clip = 0;
				// Gauge portraits slide left as the order offset grows: x = width - 49 - offset *
				// (width - 80) / turnThreshold. With width 240 and an offset of half the
				// threshold, x is 240 - 49 - 80 = 111; a full gauge reaches x 31.
				GameWorld.enemyPortraits[partyIndex].draw(g, 
						GameUtil.screenWidth() - 49 - (GameWorld.enemyOrderOffsets[partyIndex] * (GameUtil.screenWidth() - 80)/ GameWorld.turnThreshold),
						6, 0);

				// An enemy acting in state 2 is skipped here because that state draws it at its
				// moving position. fightSlots >> 8 selects the look. A value of 0 draws the plain
				// sprite clipped to its spriteBounds entries (index 0 is the x offset, 1 the
				// width, 3 the height). Any other value goes to drawSkillSprites, whose frame
				// flips between 0 and 1 every two ticks while that enemy is targeted in state 3.
				if (status != 2
						|| GameWorld.actor != partyIndex)
				{
					clip	= GameWorld.fightSlots[partyIndex] >> 8;
					
					switch(clip)
					{
						case 0:
						{
							g.setClip(
									GameWorld.unitPositions[partyIndex * 2] - GameWorld.spriteBounds[partyIndex * 4],
									GameWorld.unitPositions[partyIndex * 2 + 1],
									GameWorld.spriteBounds[partyIndex * 4 + 1],
									GameWorld.spriteBounds[partyIndex * 4 + 3]);
								
							GameWorld.enemySprites[partyIndex].draw(g, 
									GameWorld.unitPositions[partyIndex * 2] - GameWorld.spriteBounds[partyIndex * 4],
									GameWorld.unitPositions[partyIndex * 2 + 1],
									0);
							g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
						}
						break;
							
						default:
							if (status == 3 && GameWorld.targetSlot == partyIndex)
							{	
								GameWorld.drawSkillSprites(g, clip, GameWorld.actionTimer / 2 % 2, GameWorld.unitPositions[partyIndex * 2],
										GameWorld.unitPositions[partyIndex * 2 + 1]);				
							}
							else
							{	
								GameWorld.drawSkillSprites(g, clip, 0, GameWorld.unitPositions[partyIndex * 2],
										GameWorld.unitPositions[partyIndex * 2 + 1]);
							}
							break;
					}
					
					// The enemy's touch area runs from the left edge to the enemy's x position, at
					// its y and with its sprite height, carrying code 22500 + index for targeting
					// in state 3.
					GameUtil.addTouchArea(3, 22500
							+ partyIndex, 0,
							GameWorld.unitPositions[partyIndex * 2 + 1],
							GameWorld.unitPositions[partyIndex * 2],
							GameWorld.spriteBounds[partyIndex * 4 + 3]);
				}
			}

			if(enemyCount > 1)
			{
				i = GameWorld.dirOrder[i];
			}
		}
		
		for (int i = 0; i < GameWorld.partySize; i++)	
		{
			if(1 < GameWorld.partySize)
			{
				i	= GameWorld.dirOrder[i];
			}
			
			if (GameWorld.unitHp[i] > 0)
			{
				int clip = 0;
				
				// Party members use fightSlots from index 3 on, matching their actor numbers i +
				// 3.
				clip	= GameWorld.fightSlots[i + 3] >> 8;
				
				GameWorld.partyPortraits[i].draw(g, GameUtil.screenWidth() - 49 - (GameWorld.unitOrderOffsets[i] * (GameUtil.screenWidth() - 80) / GameWorld.turnThreshold), 6, 0);
				// The acting member's column frame is red and the others are brown; columns are
				// columnWidth wide from x 2, in the bottom 65 pixels.
				if (GameWorld.actor == i + 3)
				{
					GameUtil.drawFrame(0, g, 
							2 +  GameWorld.columnWidth * i,
							GameUtil.screenHeight() - 65,
							GameWorld.columnWidth,
							60,
							0x00FF0000);
					
				}
				else
				{
					GameUtil.drawFrame(0, g, 
							2 +  GameWorld.columnWidth * i,
							GameUtil.screenHeight() - 65,
							GameWorld.columnWidth,
							60,
							0x004A320F);
				}
				
				// The photo is clipped to a 25-pixel strip of the column over a 50-pixel black
				// backing, and is picked through partyKinds of partyOrderIds[i].
				g.setClip(2 +  GameWorld.columnWidth * i, GameUtil.screenHeight() - 60, GameWorld.columnWidth - 6, 25);
				g.setColor(0x000000);
				g.fillRect(5 + GameWorld.columnWidth * i + GameWorld.columnWidth / 2 - 25, GameUtil.screenHeight() - 60, 50, 25);
				GameWorld.photoSprites[GameWorld.partyKinds[GameWorld.partyOrderIds[i]]].draw(g, 5 + GameWorld.columnWidth * i + GameWorld.columnWidth / 2, GameUtil.screenHeight() - 75, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());

				ScriptRunner.drawPanel(g, 5 + GameWorld.columnWidth * i, GameUtil.screenHeight() - 30,
						GameWorld.columnWidth - 8,
						8, i, 0);
				
				ScriptRunner.drawPanel(g, 5 + GameWorld.columnWidth * i, GameUtil.screenHeight() - 20,
						GameWorld.columnWidth - 8,
						8, i, 1);
				
				// A member acting in state 6 is left to that state's drawing. Otherwise a
				// non-plain look blinks between drawSkillSprites frames 0 and 1 only for the
				// actor, and only in states 1 and 3.
				if (status != 6
						|| GameWorld.actor != i + 3)
				{
					switch(clip)
					{
						case 0:
						{
							g.setClip(
									GameWorld.unitPositions[i * 2 + 6] - GameWorld.spriteBounds[i * 4 + 12],
									GameWorld.unitPositions[i * 2 + 1 + 6],
									GameWorld.spriteBounds[i * 4 + 13],
									GameWorld.spriteBounds[i * 4 + 15]);
								
							GameWorld.partySprites[i].draw(g, GameWorld.unitPositions[i * 2 + 6] - GameWorld.spriteBounds[i * 4 + 12],
									GameWorld.unitPositions[i * 2 + 7],
									0);
							g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
						}
						break;
							
						default:
							if (status == 3
									|| status == 1)
							{	
								if (GameWorld.actor == i + 3)
								{
									GameWorld.drawSkillSprites(g, clip, GameWorld.actionTimer / 2 % 2, GameWorld.unitPositions[i * 2 + 6], GameWorld.unitPositions[i * 2 + 7]);
								}
								else
								{
									GameWorld.drawSkillSprites(g, clip, 0, GameWorld.unitPositions[i * 2 + 6], GameWorld.unitPositions[i * 2 + 7]);
								}
							}
							else
							{
								GameWorld.drawSkillSprites(g, clip, 0, GameWorld.unitPositions[i * 2 + 6], GameWorld.unitPositions[i * 2 + 7]);
							}
							break;
					}
						
					// The member's touch area spans from its x to the right edge, carrying code
					// 22500 + i for party targeting in state 4.
					GameUtil.addTouchArea(3, 
							22500 + i, 
							GameWorld.unitPositions[i * 2 + 6],
							GameWorld.unitPositions[i * 2 + 7],
							GameUtil.screenWidth() - GameWorld.unitPositions[i * 2 + 6],
							GameWorld.spriteBounds[i * 4 + 15]);
				}
				
				if (GameWorld.actor == i + 3)
				{
					g.setFont(GameUtil.fontSmall);
					g.setColor(0x00FF0000);
					
					int heroId = GameWorld.partyOrderIds[GameWorld.actor - 3];
					g.drawString( GameWorld.textTable[GameWorld.heroNameIds[heroId]], GameUtil.screenWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);
				}
			}
			
			if(1 < GameWorld.partySize)
			{
				i	= GameWorld.dirOrder[i];
			}
		}

		// Gauge state. introDelay gives a ten-frame lead only after state 0 has reset it.
		// battleTurn is reset to 0 by defending or a failed flee, and holds the gauges until it
		// reaches 10. Victory is checked before defeat, so a frame in which both sides are at 0 hp
		// counts as a win.
		if (status == 101)
		{
			if (GameWorld.introDelay < 10)
			{
				GameWorld.introDelay++;
				return false;
			}
			else
			{
				GameWorld.battleTurn++;
			}
			
			if (GameWorld.battleTurn < 10)
			{
				return false;
			}
				
			// how many enemy alive?
			int enemyAlive = 0;
			for (int i = 0; i < GameWorld.enemySprites.length; i++)
			{
				if (GameWorld.enemyHp[i] > 0)
				{
					enemyAlive ++;
				}
			}
			
			if (enemyAlive == 0)
			{
				GameWorld.battleResult = 0;
				// On a win, a money reward of 1 to 10 is stored in battle[16] before the result
				// screen.
				battle[16] = (short) GameUtil.randomInt(1, 10);
				GameWorld.setActionType(battle, (short) 13);
				return false;
			}
				
			// how many party alive?
			int partyCount = 0;
			for(int i = 0; i < GameWorld.partySize; i++)
			{
				if (GameWorld.unitHp[i] > 0)
				{
					partyCount ++;
				}
			}
			
			if (partyCount == 0)
			{
				// A wipe becomes result 3 unless battle[4] is 0 or 255, in which case it is a plain
				// loss (1) with the retry screen.
				if (battle[4] != 0 && battle[4] != 255)
				{
					GameWorld.battleResult = 3;
				}
				else
				{
					GameWorld.battleResult = 1;
				}
					
				GameWorld.setActionType(battle, (short) 13);
				return false;
			}

			// Every enemy gauge, living or not, advances by its speed, and the lowest-index living
			// enemy at or past turnThreshold acts. Because this returns before the party loop,
			// party gauges do not move in that frame, and a tie goes to the enemy. Offsets are
			// capped at turnThreshold, so the portrait stops at the end of the track.
			for (int i = 0; i < GameWorld.enemySprites.length; i ++)
			{
				GameWorld.enemyOrderOffsets[i] += GameWorld.enemySpeedKeys[i];
			}

			for (int i = 0; i < GameWorld.enemySprites.length; i ++)
			{
				if (GameWorld.enemyHp[i] > 0 && GameWorld.enemyOrderOffsets[i] >= GameWorld.turnThreshold)
				{
					GameWorld.enemyOrderOffsets[i] = GameWorld.turnThreshold;
					
					GameWorld.actor = (byte) i;
					GameWorld.setActionType(battle, (short) 102);
					return false;
				}
			}
		
			for (int i = 0; i < GameWorld.partySize; i ++)
			{
				GameWorld.unitOrderOffsets[i] += GameWorld.unitSpeedKeys[i];
			}
			
			for(int i = 0; i < GameWorld.partySize; i++)
			{
				if (GameWorld.unitHp[i] > 0 && GameWorld.unitOrderOffsets[i] >= GameWorld.turnThreshold)
				{
					// A member's defend flag lasts until its own next turn starts.
					if (GameWorld.defendFlags[i] != 0)
					{
						GameWorld.defendFlags[i] = 0;
					}
					
					GameWorld.unitOrderOffsets[i] = GameWorld.turnThreshold;				
					// Party actors are numbered from 3, so actor minus 3 indexes every party
					// array.
					GameWorld.actor = (byte) (i + 3);
					GameWorld.setActionType(battle, (short) 102);
					return false;
				}
			}
		}
		else if (status == 102)
		{
			// actors 0 to 2 are enemies, the party starts at 3
			if (GameWorld.actor < 3)
			{
				GameWorld.setActionType(battle, (short) 2);
			}
			else if (GameWorld.actor > 2)
			{
				GameWorld.setActionType(battle, (short) 1);
				// turnIndex is what the wheel uses to read commandSlots and unitStatusB for this
				// member.
				GameWorld.turnIndex = GameWorld.actor - 3;
			}
		}
		else if (status == 2)
		{
			// Enemy action. On the tick where actionTimer is 1, a party member is drawn at random,
			// retrying until one has hp above 0. The enemy's action is then chosen by
			// getAutoAction from its id in battle. Later ticks only animate.
			if (GameWorld.actionTimer == 1)
			{
				int target;
				do
				{
					target = GameWorld.randomRange(0, GameWorld.partySize);
				}while(GameWorld.unitHp[target] <= 0);
				 
				GameWorld.targetSlot = target;
				GameWorld.currentSkill			= GameWorld.getAutoAction(battle[ScriptRunner.enemyIdSlots[GameWorld.actor]], GameWorld.actor);
			}
			
			int sx;
			int sy;
			// A plain attack moves the enemy to its target's position unless its
			// specialSpriteFlags entry is 1; anything else is drawn at the enemy's own position.
			if (GameWorld.currentSkill == 32767 && GameWorld.specialSpriteFlags[GameWorld.actor] != 1)
			{
				sx = GameWorld.unitPositions[GameWorld.targetSlot * 2 + 6];
				sy = GameWorld.unitPositions[GameWorld.targetSlot * 2 + 7];
			}
			else
			{
				sx = GameWorld.unitPositions[GameWorld.actor * 2];
				sy = GameWorld.unitPositions[GameWorld.actor * 2 + 1];
			}

			int clip = GameWorld.fightSlots[GameWorld.actor] >> 8;
			
			switch(clip)
			{
				case 0:
				{
					g.setClip(
							sx - GameWorld.spriteBounds[6] - GameWorld.enemySprites[GameWorld.actor].getFrameWidth() + GameWorld.spriteBounds[GameWorld.actor * 4 + 1] + 15,
							sy,
							GameWorld.enemySprites[GameWorld.actor].getFrameWidth() - GameWorld.spriteBounds[GameWorld.actor * 4 + 1],
							GameWorld.enemySprites[GameWorld.actor].getFrameHeight());
						
					GameWorld.enemySprites[GameWorld.actor].draw(g, 
							sx - GameWorld.spriteBounds[6] - GameWorld.enemySprites[GameWorld.actor].getFrameWidth() + 15,
							sy,
							0);
					g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
				}
				break;
					
				default:
					// Action frames cycle through 1, 2 and 3 every two ticks: actionTimer 4 gives
					// 4 / 2 % 3 + 1 = 3.
					GameWorld.drawSkillSprites(g, GameWorld.fightSlots[GameWorld.actor] >> 8, GameWorld.actionTimer / 2 % 3 + 1, sx, sy);
					break;
			}

			// After six ticks the enemy's effect plays in state 5, with effectFrame reset to -1.
			if (GameWorld.actionTimer > 6)
			{
				GameWorld.actionTimer = 0;

				GameWorld.effectFrame = -1;
				GameWorld.setActionType(battle, (short) 5);
			}
		}
		else if (status == 1)
		{
			// Command wheel: five 16 by 16 icons around a point left of and above centre. Each
			// icon is cut from the battleSprites[1] strip by shifting the draw left by 16 times
			// its cell index (slot + k) % 5; with slot 3, the top icon is drawn at x + 23 - 48.
			// The top icon is drawn 16 pixels above its clip, so it shows the strip's second row.
			int x = (GameUtil.screenWidth() >> 1) - 31;
			int y = (GameUtil.screenHeight() >> 1) - 30;
			
			GameWorld.battleSprites[2].draw(g, x, y, 0);
			if (GameWorld.wheelTurn == 0)
			{
				int slot	= GameWorld.commandSlots[GameWorld.turnIndex];
				
				g.setClip(x + 23, y + 1, 16, 16);
				GameWorld.battleSprites[1].draw(g, x
						+ 23 - (slot % 5 * 16), y + 1 - 16, 0);

				g.setClip(x + 2, y + 19, 16, 16);
				GameWorld.battleSprites[1].draw(g, x
						+ 2 - (((slot + 1) % 5) * 16), y + 19, 0);

				g.setClip(x + 10, y + 43, 16, 16);
				GameWorld.battleSprites[1].draw(g, x
						+ 10 - (((slot + 2) % 5) * 16), y + 43, 0);

				g.setClip(x + 35, y + 43, 16, 16);
				GameWorld.battleSprites[1].draw(g, x
						+ 35 - (((slot + 3) % 5) * 16), y + 43, 0);

				g.setClip(x + 43, y + 19, 16, 16);
				GameWorld.battleSprites[1].draw(g, x
						+ 43 - (((slot + 4) % 5) * 16), y + 19, 0);
					
					
				// Only the four outer icons get touch areas, each carrying the slot it shows; the
				// 20 by 20 centre carries confirm.
				GameUtil.addTouchArea(9, 
						22500+(slot + 1) % 5, 
							x + 2, y + 19, 16, 16);
				GameUtil.addTouchArea(9, 
						22500+(slot + 2) % 5, 
							x + 10, y + 43, 16, 16);
				GameUtil.addTouchArea(9, 
						22500+(slot + 3) % 5, 
							x + 35, y + 43, 16, 16);
				GameUtil.addTouchArea(9, 
						22500+(slot + 4) % 5, 
							x + 43, y + 19, 16, 16);
					
				GameUtil.addTouchArea(3, 
						20000,
							x + 20, y + 20, 20, 20);
			}
			else if (GameWorld.wheelTurn < 0)
			{
				if (GameWorld.actionTimer < 5)
				{

					int slot	= GameWorld.commandSlots[GameWorld.turnIndex];
					
					g.setClip(x + 9, y + 3, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ 9 - ((slot + 1) % 5 * 16), y + 3, 0);

					g.setClip(x - 1, y + 27, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (-1 - (((slot + 2) % 5) * 16)), y + 27, 0);

					g.setClip(x + 19, y + 46, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (19 - (((slot + 3) % 5) * 16)), y + 46, 0);

					g.setClip(x + 43, y + 35, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (43 - (((slot + 4) % 5) * 16)), y + 35, 0);

					g.setClip(x + 40, y + 7, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (40 - (((slot) % 5) * 16)), y + 7, 0);
				}
				else
				{
					GameWorld.wheelTurn	= 0;
				}
			}
			else
			{
				if (GameWorld.actionTimer < 5)
				{

					int slot	= GameWorld.commandSlots[GameWorld.turnIndex];
					g.setClip(x + 9, y + 3, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ 9 - (((slot) % 5) * 16), y + 3, 0);

					g.setClip(x - 1, y + 27, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (-1 - (((slot + 1) % 5) * 16)), y + 27, 0);

					g.setClip(x + 19, y + 46, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (19 - (((slot + 2) % 5) * 16)), y + 46, 0);

					g.setClip(x + 43, y + 35, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (43 - (((slot + 3) % 5) * 16)), y + 35, 0);

					g.setClip(x + 40, y + 7, 16, 16);
					GameWorld.battleSprites[1].draw(g, x
							+ (40 - (((slot + 4) % 5) * 16)), y + 7, 0);
				}
				else
				{
					GameWorld.wheelTurn	= 0;
				}

			}

			g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
		}
		else if (status != 7 && status != 12)
		{
			if (status == 13)
			{
				// Result 3 skips the result screen and commits straight away.
				if (GameWorld.battleResult == 3)
				{
					battle[6] |= 1;
					return commitResult(battle);
				}

				// The first result frame only loads hudIcons[3]; drawing starts on the next frame.
				if (GameUtil.hudIcons[3] == null)
				{
					GameUtil.hudIcons[3] = GameUtil.loadSpriteFrame((byte) 6, 6, "text");
					return false;
				}

				// Victory screen. For each living member it shows the experience commitResult will
				// add (the same calcGain sum over enemy slots 0 to battle[17] >> 3), plus a
				// level-up line when unitExp plus that gain reaches unitExpNext. Next come the
				// reward items from battle[17], or labelTable[18] when there are none, and then
				// the money in battle[16], or labelTable[20].
				if (GameWorld.battleResult == 0)
				{
					GameUtil.drawFrame(0, g, 
						0,
						0,
						GameUtil.screenWidth(), GameUtil.screenHeight() - 20,
						0x002B3453);
					GameUtil.drawFrame(1, g, 
						0,
						GameUtil.screenHeight() - 20, 
						GameUtil.screenWidth(), 20,
						0x002B3453);
		
					GameUtil.drawItemIcon(g, 
							GameUtil.screenWidth() / 2 - 47,
							6,
							3,
							0);
	
					GameUtil.drawItemIcon(g, 4, GameUtil.screenHeight() - 17, 4, 0);
	
					int textX		= 6;
					int textY		= 30;
						
					g.setFont(GameUtil.fontSmall);
					
					g.setColor(0x00ffffff);
					for(int i = 0; i < GameWorld.partySize; i ++)
					{
						int exp	= 0;
						if (GameWorld.unitHp[i] > 0)
						{
							for (int j = 0; j <= ((battle[17]) >> 3); j ++)
							{
								exp	+= GameWorld.calcGain(battle[ScriptRunner.enemyIdSlots[j]], (short) i);
							}
							
							g.drawString(GameWorld.textTable[GameWorld.heroNameIds[GameWorld.partyOrderIds[i]]]	+ GameWorld.labelTable[15] + exp, textX, textY,
									0);
							textY		+= GameUtil.fontSmallHeight;

							if (GameWorld.unitExp[i] + exp >= GameWorld.unitExpNext[i])
							{
								g.drawString(GameWorld.textTable[GameWorld.heroNameIds[GameWorld.partyOrderIds[i]]]	+ GameWorld.labelTable[16],textX, textY,
										0);
								textY		+= GameUtil.fontSmallHeight;
							}

						}

					}
					
					if ((battle[17] & 7) > 0)
					{
						for (int i = 0; i < (battle[17] & 7); i ++)
						{
							g.drawString(GameWorld.labelTable[17]
								 + GameWorld.pickLinePart(GameWorld.textTable[GameWorld.itemNameIds[battle[17 + i * 2 + 1]]], 1)
								 + battle[17 + i * 2 + 2]
								 + "个"
								, textX, textY,
									0);
							textY		+= GameUtil.fontSmallHeight;
						}
					}
					else
					{										
						g.drawString(GameWorld.labelTable[18], textX, textY,
								0);
						textY		+= GameUtil.fontSmallHeight;
					}

					if (battle[16] > 0)
					{
						g.drawString(GameWorld.labelTable[19] + battle[16],
								textX, textY,
								0);
					}
					else
					{
						g.drawString(GameWorld.labelTable[20], textX, textY,
								0);
					}
				}
				else if (GameWorld.battleResult == 1)
				{
					// Defeat screen. battleSprites[7] is loaded on the first frame it is needed
					// and drawn from the next frame on.
					GameUtil.drawFrame(0, g, 
							0,
							0,
							GameUtil.screenWidth(), GameUtil.screenHeight() - 20,
							0);
		
					GameUtil.drawFrame(1, g, 
							0,
							GameUtil.screenHeight() - 20, 
							GameUtil.screenWidth(), 20,
							0x002B3453);
					
					GameUtil.drawItemIcon(g, 
							GameUtil.screenWidth() / 2 - 47,
							6,
							3,
							1);
						
					GameUtil.drawItemIcon(g, 4, GameUtil.screenHeight() - 17, 4, 8);
					GameUtil.drawItemIcon(g, 34, GameUtil.screenHeight() - 17, 4, 11);
					GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 65, GameUtil.screenHeight() - 17, 4, 10);
					GameUtil.drawItemIcon(g, GameUtil.screenWidth() - 35, GameUtil.screenHeight() - 17, 4, 11);
			
					if (GameWorld.battleSprites[7] == null)
					{ // 加载图片
						GameWorld.battleSprites[7] = GameUtil.loadSpriteFrame((byte) 6, 13,
								"fight/fight");
					}
					else
					{
						GameWorld.battleSprites[7].draw(g, GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
									Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else
				{
					// Any other result that reaches here, such as an escape, gets the plain frames
					// and one icon.
					GameUtil.drawFrame(0, g, 
						0,
						0,
						GameUtil.screenWidth(), GameUtil.screenHeight() - 20,
						0x002B3453);
		
					GameUtil.drawFrame(1, g, 
						0,
						GameUtil.screenHeight() - 20, 
						GameUtil.screenWidth(), 20,
						0x002B3453);
						
					GameUtil.drawItemIcon(g, 
							GameUtil.screenWidth() / 2 - 47,
							6,
							3,
							1);
					
					GameUtil.drawItemIcon(g, 4, GameUtil.screenHeight() - 17, 4, 0);
				}
			}
			else if (status == 103)
			{
				// Failed flee: after six ticks the member's gauge is emptied, actor is set to 0
				// and battleTurn is reset, so state 101 waits before the gauges move again.
				g.setColor(0x002B3453);
				g.drawString(GameWorld.labelTable[21],
					GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
					Graphics.HCENTER | Graphics.BOTTOM);

				if (GameWorld.actionTimer > 6)
				{
					GameWorld.unitOrderOffsets[GameWorld.actor - 3] = 0;
					GameWorld.actor = 0;
					GameWorld.battleTurn = 0;
					GameWorld.setActionType(battle, (short) 101);
				}
			}
			else if (status == 6)
			{	
				// Party action: while actionTimer is below 7, the sprite stands at the target
				// enemy for a plain attack or at home for a skill. After that it is drawn at home
				// and the hit is resolved.
				int sx = 0;
				int sy = 0;
				
				if (GameWorld.actionTimer < 7)
				{
					if (GameWorld.currentSkill == 32767)
					{
						sx = GameWorld.unitPositions[GameWorld.targetSlot * 2];
						sy = GameWorld.unitPositions[GameWorld.targetSlot * 2 + 1];
					}
					else
					{
						sx = GameWorld.unitPositions[(GameWorld.actor - 3) * 2 + 6];
						sy = GameWorld.unitPositions[(GameWorld.actor - 3) * 2 + 7];
					}
				}
				else if (GameWorld.actionTimer > 6)
				{
					sx = GameWorld.unitPositions[(GameWorld.actor - 3) * 2 + 6];
					sy = GameWorld.unitPositions[(GameWorld.actor - 3) * 2 + 7];

					if (GameWorld.currentSkill == 32767)
					{
						// Hit roll from unitCrit. A draw below it from randomInt(0, 1000) is a
						// strong hit (+1). Otherwise, a draw from randomInt(0, 100) below 10 -
						// unitCrit / 100 is a miss (-1). With unitCrit 200 the second threshold is
						// 10 - 2 = 8.
						if (GameUtil.randomInt(0, 1000) < GameWorld.unitCrit[GameWorld.actor - 3])
						{
							GameWorld.hitResult		= +1;
						}
						else if (GameUtil.randomInt(0, 100) < (10 - GameWorld.unitCrit[GameWorld.actor - 3] / 100))
						{
							GameWorld.hitResult		= -1;
						}
						else
						{
							GameWorld.hitResult		= 0;
						}

						GameWorld.setActionType(battle, (short) 8);
					}
					else
					{
						int x = 66;
						int y = 180;
						// skillTargets gives the skill's form: 1 plays one effect at the first
						// enemy's height, 2 plays on every living enemy, and any other value plays
						// only on targetSlot. When drawSkillFrameSimple returns true, MP is
						// charged through calcSkillCost and clamped at 0, the hit is rolled as
						// above, and damage follows in state 8.
						byte form = GameWorld.skillTargets[GameWorld.currentSkill];
						switch(form)
						{
							case 1:
							{
								x = 66;
								y = GameWorld.unitPositions[1];
								if (GameWorld.drawSkillFrameSimple(g, GameWorld.currentSkill, GameWorld.effectFrame ++, x, y))
								{						
									GameWorld.effectFrame = -1;
									GameWorld.releaseSkillSprites();

									GameWorld.unitMp[GameWorld.actor - 3] -= GameWorld.calcSkillCost(GameWorld.actor - 3, GameWorld.currentSkill);
									if (GameWorld.unitMp[GameWorld.actor - 3] < 0)
									{
										GameWorld.unitMp[GameWorld.actor - 3] = 0;
									}
									if (GameUtil.randomInt(0, 1000) < GameWorld.unitCrit[GameWorld.actor - 3])
									{
										GameWorld.hitResult		= +1;
									}
									else if (GameUtil.randomInt(0, 100) < (10 - GameWorld.unitCrit[GameWorld.actor - 3] / 100))
									{
										GameWorld.hitResult		= -1;
									}
									else
									{
										GameWorld.hitResult		= 0;
									}

									GameWorld.setActionType(battle, (short) 8);
								}			
							}
							break;
								
							default:
							{
								for(int i = 0; i < GameWorld.enemySprites.length; i++)
								{									
									if (GameWorld.enemyHp[i] <= 0)
									{
										continue;
									}
									
									if (form != 2 && i != GameWorld.targetSlot)
									{
										continue;
									}
										
									x = 66;
									y = GameWorld.unitPositions[i * 2 + 1];
									// effectFrame advances once per enemy drawn, so with form 2
									// and two living enemies the animation moves two frames per
									// tick. The break stops at the first effect that finishes.
									if (GameWorld.drawSkillFrameSimple(g, GameWorld.currentSkill,GameWorld.effectFrame ++, x, y))
									{						
										GameWorld.effectFrame = -1;
										GameWorld.unitMp[GameWorld.actor - 3] -= GameWorld.calcSkillCost(GameWorld.actor - 3, GameWorld.currentSkill);
										if (GameWorld.unitMp[GameWorld.actor - 3] < 0)
										{
											GameWorld.unitMp[GameWorld.actor - 3] = 0;
										}
										
										GameWorld.releaseSkillSprites();
				
										if (GameUtil.randomInt(0, 1000) < GameWorld.unitCrit[GameWorld.actor - 3])
										{
											GameWorld.hitResult		= +1;
										}
										else if (GameUtil.randomInt(0, 100) < (10 - GameWorld.unitCrit[GameWorld.actor - 3] / 100))
										{
											GameWorld.hitResult		= -1;
										}
										else
										{
											GameWorld.hitResult		= 0;
										}

										GameWorld.setActionType(battle, (short) 8);
										break;
									}
								}
								
							}
							break;
						}
					}
				}
				
				// The actor's number indexes fightSlots directly. For the plain look, the sprite
				// is clipped to a width taken from its bounds entries 13 and 14 and a height from
				// entry 15, shifted by the target enemy's bounds.
				int clip = GameWorld.fightSlots[GameWorld.actor] >> 8;

				switch(clip)
				{
					case 0:
					{
						g.setClip(
								sx - GameWorld.spriteBounds[GameWorld.targetSlot * 4] + GameWorld.spriteBounds[GameWorld.targetSlot * 4 + 1] - 5,
								sy,
								GameWorld.spriteBounds[(GameWorld.actor - 3) * 4 + 14] - GameWorld.spriteBounds[(GameWorld.actor - 3) * 4 + 13],
								GameWorld.spriteBounds[(GameWorld.actor - 3) * 4 + 15]);
							
						GameWorld.partySprites[GameWorld.actor - 3].draw(g, 
								sx - GameWorld.spriteBounds[GameWorld.targetSlot * 4] + GameWorld.spriteBounds[GameWorld.targetSlot * 4 + 1] - 5 - GameWorld.spriteBounds[(GameWorld.actor - 3) * 4 + 13],
								sy,
								0);
						g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
					}
					break;
						
					default:
						// Frames cycle 1, 2, 3 every two ticks, as in the enemy action.
						GameWorld.drawSkillSprites(g, GameWorld.fightSlots[GameWorld.actor] >> 8, 1 + GameWorld.actionTimer / 2 % 3, sx, sy);
						break;
				}	

			}
			else if (status == 11)	
			{	
				// Party skill: form 4 plays one effect at the first member's height, form 5 plays
				// on every member, and other forms play only on targetSlot. After five ticks the
				// effect is applied whether or not the animation has finished: calcSkillEffect by
				// level is added to hp, capped at unitHpMax, and forms 4 and 5 reach every member.
				// Skill 5 also reaches members at 0 hp; other skills reach only living ones.
				byte form = GameWorld.skillTargets[GameWorld.currentSkill];
				int x = 66;
				int y = 180;
				
				switch(form)
				{
					case 4:
						x = GameUtil.screenWidth() - 66;
						y = GameWorld.unitPositions[7];
						GameWorld.drawSkillFrameSimple(g, GameWorld.currentSkill, GameWorld.effectFrame ++, x, y);
						break;
						
					default:
					{
						for(int i = 0; i < GameWorld.partySize; i++)
						{									
							
							if (form != 5 && i != GameWorld.targetSlot)
							{
								continue;
							}
								
							x = GameUtil.screenWidth() - 66;
							y = GameWorld.unitPositions[i * 2 + 7];
							if (GameWorld.drawSkillFrameSimple(g, GameWorld.currentSkill, GameWorld.effectFrame ++, x, y))
							{
								break;
							}
						}

					}
					break;
				}

				if (GameWorld.actionTimer > 5)
				{	
					for(int i = 0; i < GameWorld.partySize; i++)
					{									
						
						if (form != 4 && form != 5 && i != GameWorld.targetSlot)
						{
							continue;
						}
						
						if (GameWorld.currentSkill == 5)
						{
							GameWorld.unitHp[i] += GameWorld.calcSkillEffect(GameWorld.currentSkill, GameWorld.unitLevels[i]);
						}
						else
						{
							if (GameWorld.unitHp[i] > 0)
							{	
								GameWorld.unitHp[i] += GameWorld.calcSkillEffect(GameWorld.currentSkill, GameWorld.unitLevels[i]);
							}
						}
						
						if (GameWorld.unitHp[i] > GameWorld.unitHpMax[i])
						{
							GameWorld.unitHp[i] = GameWorld.unitHpMax[i];								
						}
					}
					GameWorld.effectFrame = -1;
					GameWorld.releaseSkillSprites();
					GameWorld.unitMp[GameWorld.actor - 3] -= GameWorld.calcSkillCost(GameWorld.actor - 3, GameWorld.currentSkill);
					if (GameWorld.unitMp[GameWorld.actor - 3] < 0)
					{
						GameWorld.unitMp[GameWorld.actor - 3] = 0;
					}

					GameWorld.currentSkill			= 0;
					GameWorld.setActionType(battle, (short) 101);
				}
			}
			else if (status == 9)	
			{	
				// Enemy hit on the party: targetSlot 32767 reaches every member, otherwise only
				// targetSlot is hit. While actionTimer is below 11, damage is subtracted on each
				// frame from members still above 0 hp. A strong hit takes 3/2 of calcAttackPower
				// (10 becomes 15) and a miss takes nothing. Each hit member's x shakes right by
				// actionTimer % 3.
				if (GameWorld.hitResult != 0)
				{
					g.setFont(GameUtil.fontSmall);
					g.setColor(0x002B3453);
					if (GameWorld.hitResult > 0)
					{
						g.drawString(GameWorld.labelTable[22],
								GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						g.drawString(GameWorld.labelTable[23],
								GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					
				}
					
				if (GameWorld.actionTimer < 11 )
				{
					for(int i = 0; i < GameWorld.partySize; i++)
					{
						if (i != GameWorld.targetSlot && GameWorld.targetSlot != 32767)
						{
							continue;
						}
						
						if (GameWorld.unitHp[i] > 0)
						{
							if (GameWorld.hitResult> 0)
							{
								GameWorld.unitHp[i] -= GameWorld.calcAttackPower(battle[ScriptRunner.enemyIdSlots[GameWorld.actor]], GameWorld.currentSkill, GameWorld.targetSlot) * 3 / 2;
							}
							else if (GameWorld.hitResult== 0)
							{
								GameWorld.unitHp[i] -= GameWorld.calcAttackPower(battle[ScriptRunner.enemyIdSlots[GameWorld.actor]], GameWorld.currentSkill, GameWorld.targetSlot);
							}					
							
							GameWorld.unitPositions[i * 2 + 6] += GameWorld.actionTimer % 3; 
							GameWorld.drawSkillFrameSimple(g, 16, GameWorld.effectFrame ++ / 1 % 5, GameWorld.unitPositions[i * 2 + 6], GameWorld.unitPositions[i * 2 + 7]);
						}
					}
				}
				else
				{
					// Ticks 11 to 14 only hold. After that, the hit members are put back at x
					// width - 66 and the shared action fields are cleared before the gauge state
					// resumes.
					if (GameWorld.actionTimer > 14)
					{
						GameWorld.actionTimer = 0;
						
						GameWorld.effectFrame = -1;
						GameWorld.releaseSkillSprites();
							
						for(int i = 0; i < GameWorld.partySize; i++)
						{
							if (i != GameWorld.targetSlot && GameWorld.targetSlot != 32767)
							{
								continue;
							}
							GameWorld.unitPositions[i * 2 + 6] = GameUtil.screenWidth() - 66; 
						}

						GameWorld.currentSkill			= 0;
						GameWorld.targetSlot = 0;
						GameWorld.hitResult= 0;
						GameWorld.setActionType(battle, (short) 101);
					}
				}
			}
			else if (status == 8)
			{
				byte form;
				// A plain attack gets form -1, so only targetSlot is hit; any skill form above 0
				// hits every living enemy.
				if (GameWorld.currentSkill == 32767)
				{
					form = -1;
				}
				else
				{
					form = GameWorld.skillTargets[GameWorld.currentSkill];
				}
				
				for (int i = 0; i < GameWorld.enemyCount; i++)
				{
					// Enemy panels here sit at barY for enemy 0, 9 pixels above for enemy 1 and 9
					// pixels below for the rest.
					if (i == 0)
					{
						ScriptRunner.drawPanel(g, GameUtil.screenWidth() / 2 - 30, GameWorld.barY, 60, 8, i, 2);
					}
					else if (i == 1)
					{
						ScriptRunner.drawPanel(g, GameUtil.screenWidth() / 2 - 30, GameWorld.barY - 9, 60, 8, i, 2);
					}
					else
					{
						ScriptRunner.drawPanel(g, GameUtil.screenWidth() / 2 - 30, GameWorld.barY + 9, 60, 8, i, 2);
					}
				}
				
				if (GameWorld.hitResult != 0)
				{
					g.setFont(GameUtil.fontSmall);
					g.setColor(0x002B3453);
					if (GameWorld.hitResult > 0)
					{
						g.drawString(GameWorld.labelTable[22],
								GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						g.drawString(GameWorld.labelTable[23],
								GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				
				if (GameWorld.actionTimer < 11)
				{
					// While actionTimer is below 11, calcDamage is subtracted on each frame from
					// every hit enemy still above 0 hp. It is multiplied by 3/2 for a strong hit
					// and not applied at all for a miss. Each hit enemy shakes left by actionTimer
					// % 3. When hit effect 15 finishes, the frame ends early.
					for (int i = 0; i < GameWorld.enemyCount; i++)
					{
						if ((form > 0 || i == GameWorld.targetSlot) && GameWorld.enemyHp[i] > 0)
						{
							GameWorld.unitPositions[i * 2] -= GameWorld.actionTimer % 3;
							if (GameWorld.hitResult > 0)
							{
								GameWorld.enemyHp[i] -= GameWorld.calcDamage((short) (GameWorld.actor - 3), battle[ScriptRunner.enemyIdSlots[i]], GameWorld.currentSkill) * 3 / 2;
							}
							else if (GameWorld.hitResult == 0)
							{
								GameWorld.enemyHp[i] -= GameWorld.calcDamage((short) (GameWorld.actor - 3), battle[ScriptRunner.enemyIdSlots[i]], GameWorld.currentSkill);
							}
							
							if (GameWorld.drawSkillFrameSimple(g, 15, GameWorld.effectFrame ++ / 1 % 5, GameWorld.unitPositions[i * 2], GameWorld.unitPositions[i * 2 + 1]))
							{
								GameWorld.effectFrame = -1;
								return false;
							}
						}
					}
				}
				else if (GameWorld.actionTimer > 14)
				{
					// After tick 14, the hit enemies return to x 66 and the shared action fields
					// are cleared.
					for (int i = 0; i < GameWorld.enemyCount; i++)
					{
						if (form > 0 || i == GameWorld.targetSlot)
						{
							GameWorld.unitPositions[i * 2] = 66;
						}
					}
					GameWorld.effectFrame = -1;
					GameWorld.currentSkill = 0;
					GameWorld.releaseSkillSprites();
					GameWorld.hitResult = 0;
					GameWorld.setActionType(battle, (short) 101);
				}
			}
			else if (status == 10)
			{
				// Item use: items of class 0 go only to targetSlot and other items go to every
				// member, each only while the count is positive. One unit is taken after the loop,
				// and the gauge state resumes in the same frame.
				for(int i = 0; i < GameWorld.partySize; i ++)
				{
					if (GameWorld.itemCounts[GameWorld.selectedItem] > 0)
					{
						if (GameWorld.itemClasses[GameWorld.selectedItem] == 0 && i == GameWorld.targetSlot)
						{
							GameWorld.useItem((short) GameWorld.selectedItem, i, 3);
						}
						else if (GameWorld.itemClasses[GameWorld.selectedItem] != 0)
						{
							GameWorld.useItem((short) GameWorld.selectedItem, i, 3);
						}
					}
				}

				GameWorld.itemCounts[GameWorld.selectedItem]--;

				GameWorld.currentSkill			= 0;
				GameWorld.setActionType(battle, (short) 101);
			}
			else if (status == 5)		
			{
				// Enemy effect: a plain attack skips the animation; otherwise drawSkillFrame plays
				// on the party side until it returns true. The strong hit and the miss are two
				// separate 6 in 100 rolls, so a miss needs the first roll to fail. State 9 then
				// applies the damage.
				int sx = GameUtil.screenWidth() - 66;
				int sy = GameUtil.screenHeight() / 2;

				if (GameWorld.currentSkill == 32767
						|| GameWorld.drawSkillFrame(g, GameWorld.currentSkill, GameWorld.effectFrame ++, sx, sy, 1))
				{
					GameWorld.actionTimer = 0;		

					GameWorld.effectFrame = -1;
				
					GameWorld.releaseSkillSprites();
					if (GameUtil.randomInt(0, 100) < 6)
					{
						GameWorld.hitResult	= +1;
					}
					else if (GameUtil.randomInt(0, 100) < 6)
					{
						GameWorld.hitResult	= -1;
					}
					else
					{
						GameWorld.hitResult	= 0;
					}
						
					GameWorld.setActionType(battle, (short) 9);
				}
			}
		}

		return false;
	}

	// Applies the outcome of the battle once the result flag is set and leaves the battle
	public static final boolean commitResult(short battle[])
	{
		// Nothing happens until bit 0 of battle[6] is set; callers set it first, so calling this on
		// every key event is harmless while the battle is still running.
		if ((battle[6] & 1) != 0)
		{
			// Bit 4 of battle[6] is cleared for every result, as the retry path in handleKey also
			// does.
			battle[6] &= ~0x10;
			if (0 == GameWorld.battleResult)
			{
				// The low three bits of battle[17] count the reward items; each one's id and
				// quantity follow as a pair at 18 + 2i and 19 + 2i.
				for(int i = 0; i < (battle[17] & 7); i ++)
				{
					GameWorld.itemCounts[battle[17 + i * 2 + 1]] += battle[17 + i * 2 + 2];
				}
	
				// For example, battle[17] = 18 gives 18 & 7 = 2 reward items at battle[18] to
				// battle[21], and 18 >> 3 = 2, so each living member gains experience for enemy
				// slots 0, 1 and 2.
				for(int i = 0; i < GameWorld.partySize; i ++)
				{
					if (GameWorld.unitHp[i] > 0)
					{
						// battle[17] >> 3 is the index of the last enemy slot whose exp is counted.
						for (int j = 0; j <= ((battle[17]) >> 3); j ++)
						{
							GameWorld.addExperience(GameWorld.calcGain(battle[ScriptRunner.enemyIdSlots[j]], (short) i), i);
						}
					}
				}
	
				// The money set at victory is added and bit 0 of eventPayload[1] is set. When bit
				// 5 of battle[6] is set, the battle command is disabled through ScriptRunner.
				GameWorld.money	+= battle[16];
				GameWorld.eventPayload[1]	|= 1;
	
				if ((battle[6] & 0x20) != 0)
				{
					ScriptRunner.disableCommand(battle);
				}
			}
			else if (3 == GameWorld.battleResult)
			{
				// Script 300 + battle[4] is queued after the defeat, except when battle[4] is 254.
				if (battle[4] != 254)
				{
					// The event stack is cleared and a 28-short command of type -5 is queued with
					// one entry, script 300 + battle[4]; battle[4] = 7 queues 307.
					GameWorld.eventStack.removeAllElements();
					short dialog[]	= new short[28];
					
					ScriptRunner.initCommand(dialog, -5,
							(short) 2);
					dialog[14] = 0;
					dialog[15] = 0;
					
					dialog[17] = 1;
					dialog[18] = (short) (300 + battle[4]);
					
					ScriptRunner.queueCommand(dialog);
				}
			}
			else if (2 == GameWorld.battleResult)
			{
				// An escape clears the event stack in every case; the follow-up script is queued
				// only when battle[4] is nonzero and below 254.
				GameWorld.eventStack.removeAllElements();
				if (battle[4] != 0
						&& battle[4] < 254)
				{
					short dialog[]	= new short[28];
					
					ScriptRunner.initCommand(dialog, -5,
							(short) 2);
					dialog[14] = 0;
					dialog[15] = 0;
					
					dialog[17] = 1;
					dialog[18] = (short) (300 + battle[4]);
					
					ScriptRunner.queueCommand(dialog);
				}
			}
			else
			{
				// Any other result clears the event stack only when battle[4] is even.
				if ((battle[4] & 1) == 0)
				{
					GameWorld.eventStack.removeAllElements();
				}
			}
	
			// Members at 0 hp or less are revived with 1 hp, whatever the result.
			for(int i = 0; i < GameWorld.partySize; i++)
			{
				if (GameWorld.unitHp[i] <= 0)
				{
					GameWorld.unitHp[i]	= 1;
				}
			}

			// State 0 makes the next battle begin at drawScreen's start step. The music saved
			// there is restored before the world takes over through the loading screen and the
			// leave-battle action.
			GameWorld.setActionType(battle, (short) 0);
			MainCanvas.getSound().stop();
			GameUtil.musicTrack = GameUtil.lastMusicTrack;
			
			MainCanvas.instance.setLoadingScreen();
			MainCanvas.instance.getActionQueue().queueLeaveBattle();
			MainCanvas.instance.getWorld().refresh();
			
			System.gc();
			return false;
		}

		return false;
	}
}
