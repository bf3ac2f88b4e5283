import javax.microedition.lcdui.Graphics;

public class BattleScreen
{
	public static final boolean handleKey(short Data[], int event)
	{
		int direction = GameCanvas.getDirection(event);
		int key = GameCanvas.getKeyCode(event);
	
		// Data[8] holds the battle state: 1 is the action wheel, 3 is enemy target selection, 4 is
		// party target selection and 13 is the result screen.
		switch (Data[8])
		{
			case 1:
			{
				// A turn is refused while the wheel is still animating (wheelTurn != 0) or while
				// bit 0 of the hero's status flags is set, so one press moves the wheel by exactly
				// one slot.
				if (2 == direction && 0 == (Battle.statusFlags[Battle.activeHero] & 1) && Battle.wheelTurn == 0)
				{
					Battle.wheelTurn = -1;
					Battle.frame = 0;
					Battle.selectedAction[Battle.activeHero] --;
					// The selection wraps, so with actionCount 5, stepping back from 0 gives 4.
					if (Battle.selectedAction[Battle.activeHero] < 0)
					{
						Battle.selectedAction[Battle.activeHero] = (short) (Battle.actionCount - 1);
					}
				}
				else if (5 == direction && 0 == (Battle.statusFlags[Battle.activeHero] & 1) && Battle.wheelTurn == 0)
				{
					Battle.wheelTurn = +1;
					Battle.frame = 0;
					Battle.selectedAction[Battle.activeHero] ++;
					if (Battle.selectedAction[Battle.activeHero] >= Battle.actionCount)
					{
						Battle.selectedAction[Battle.activeHero] = 0;
					}
				}
				else if (key == 20000 && Battle.wheelTurn == 0)
				{
					Battle.frame = 0;
					switch (Battle.selectedAction[Battle.activeHero])
					{
						case 0:
						{
							// 32767 marks a plain attack rather than a skill index; states 5, 6, 8
							// and 9 test for this value.
							Battle.currentSkill			= 32767;
							Battle.setState(Data, (short) 3);
						}
						break;
							
						case 1:
						{
							Battle.setState(Data, (short) 7);
							
							// The layout is 16 header shorts, then a count at 16, then one pair
							// per option at 17 + 2n and 18 + 2n, so the array needs 17 + 2 *
							// skillCount entries; the extra room covers this with some to spare.
							short battleData[] = new short[11 + (Battle.heroSkillCount[Battle.activeHero] * 2) + 10];
							Script.init(battleData, 251, (short) 8);
							
							Battle.menuSource = GameCanvas.skillMenu;
							
							byte optionIndex = 0;
							Script.menu(1, 0);
							for(short i = 0; i < Battle.heroSkillCount[Battle.activeHero]; i++)
							{
								Battle.setOption(optionIndex, Battle.skillLabels[Battle.heroSkills[Battle.activeHero][i]]);
								Script.menu(2, Battle.heroSkills[Battle.activeHero][i]);
								
								// For skills, the pair holds the skill's position in the hero's
								// list and then its skill id.
								battleData[16 + optionIndex * 2 + 1] = (short) (i);
								battleData[16 + optionIndex * 2 + 2] = (short) (Battle.heroSkills[Battle.activeHero][i]);
								
								optionIndex ++;
							}
							Script.menu(4, 0);
							
							battleData[16] = (short)optionIndex;
							battleData[12] = (short) (0);
							battleData[13] = (short) (0);
							battleData[14] = (short) (0);
							battleData[15] = (short) (0);
							
							battleData[1] = Data[2];
							
							Script.push(battleData);
						}
						break;
							
						case 2:
						{
							Battle.setState(Data, (short) 12);
							
							// Fixed at 120 shorts, so at most (120 - 17) / 2 = 51 item options fit
							// before the pair writes overflow.
							short battleData[] = new short[120];
								
							Battle.menuSource = GameCanvas.itemMenu;
							Script.init(battleData, 253, (short) 8);
							
							Battle.menuMode = 4;
							Script.menu(0, 0);
							
							byte optionIndex = 0;
							for(int i = 0; i < Battle.inventory.length; i ++)
							{
								// Only items the party holds and whose low four flag bits are
								// clear are offered in battle.
								if (Battle.inventory[i] <= 0)
								{
									continue;
								}
								
								if ((Battle.itemFlags[i] & 0xf) != 0)
								{
									continue;
								}
								
								Script.menu(2, i);
								Battle.setOption(optionIndex, Battle.itemNameIds[i]);
								
								// For items, the pair holds the option's menu position and then
								// the inventory index.
								battleData[16 + optionIndex * 2 + 1] = (short) (optionIndex);
								battleData[16 + optionIndex * 2 + 2] = (short) (i);
								
								optionIndex ++;
							}
							Script.menu(4, 0);
							
							battleData[16] = (short)optionIndex;
							battleData[12] = (short) (0);
							battleData[13] = (short) (0);
							battleData[14] = (short) (0);
							battleData[15] = (short) (0);

							battleData[1] = Data[2];
							Script.push(battleData);
						}
						break;
							
						case 3:
						{
							// actor counts heroes from 3 (0 to 2 are enemies), so actor - 3 is the
							// hero slot.
							Battle.defending[Battle.actor - 3] = 1;
							Battle.actionDelay = 0;
							Battle.setState(Data, (short) 101);
						}
						break;
							
						case 4:
						{
							//撤退成功率
							if (Battle.random(0, 100) >= 10)
							{
								if (Data[4] != 255 
									&& Data[4] != 254)
								{
									// Result codes used here: 0 win, 1 party wiped out, 2 escaped,
									// 3 party wiped out in a battle whose Data[4] is neither 0 nor
									// 255.
									Battle.result	= 2;
									
									Battle.setState(Data, (short) 13);
									// This break only leaves the switch on the selected action, so
									// the failed-escape state below is skipped.
									break;
								}
							}
							
							Battle.setState(Data, (short) 103);
						}
						break;
					}
				}
				else if (event >= 22500 && event < 23000)
				{
					Battle.selectedAction[Battle.activeHero]	= (short) (event - 22500);
				}
			}
			break;

			case 13:
				// Any key closes the screen for every result except a party wipe, which instead
				// offers retry (20000) or returning to the main menu (20002).
				if ( Battle.result != 1)
				{
					if (key != 0)
					{
						Data[6] |= 1;
						GameCanvas.popups[3] = null;
						return commitResult(Data);
					}
				}
				else
				{
					if (key == 20000)
					{
						// Retry clears bit 4 of Data[6] and the event queue, then restarts the
						// script without applying any result.
						Data[6] &= ~0x10;
						Battle.eventQueue.removeAllElements();
						GameCanvas.popups[3] = null;
						Script.next(1);
						return false;
					}
					else if (key == 20002)
					{
						Game.getInstance().getMainMenu().show();
						GameCanvas.popups[3] = null;
						return false;
					}
						
				}
				break;

			case 3:
				if (direction == 1
						|| direction == 5)
				{
					// Steps to the previous living enemy, wrapping around. It loops forever if no
					// enemy is alive, so it relies on state 101 ending the battle once all enemies
					// are dead.
					do
					{
						Battle.target--;
						if (Battle.target < 0)
						{
							Battle.target = Battle.enemySlots - 1;
						}
					} while(Battle.enemyHp[Battle.target] <= 0 || Battle.target < 0);
				}
				else if (direction == 6
						|| direction == 2)
				{
					do
					{
						Battle.target++;
						if (Battle.target == Battle.enemySlots)
						{
							Battle.target = 0;
						}
					} while(Battle.enemyHp[Battle.target] <= 0 || Battle.target < 0);
				}
				else if (key == 20000)
				{
					Battle.setState(Data, (short) 6);
				}
				else if (key == 20002)
				{
					Battle.setState(Data, (short) 1);
				}
				else if (event >= 22500 && event < 23000)
				{
					Battle.target	= event - 22500;
				}
				break;
				
			case 4:
				if (direction == 6
					|| direction == 5)
				{
					do
					{
						Battle.target--;
						if (Battle.target < 0)
						{
							Battle.target = Battle.heroCount - 1;
						}
					} while((Battle.heroHp[Battle.target] <= 0 && Battle.currentSkill != 5) || Battle.target < 0);
				}
				else if (direction == 1
						|| direction == 2)
				{
					do
					{
						Battle.target++;
						if (Battle.target == Battle.heroCount)
						{
							Battle.target = 0;
						}
					} while((Battle.heroHp[Battle.target] <= 0 && Battle.currentSkill != 5) || Battle.target < 0);
				}
				else if (key == 20000)
				{
					// the high bit marks an item chosen from the inventory
					if ((Battle.selectedItem & 0x8000) != 0)
					{
						Battle.selectedItem &= 0x7fff;
						Battle.setState(Data, (short) 10);
					}
					else
					{
						Battle.setState(Data, (short) 11);
					}
				}
				else if (key == 20002)
				{
					Battle.setState(Data, (short) 1);
				}
				else if (event >= 22500 && event < 23000)
				{
					Battle.target	= event - 22500;
				}
	
				break;	
		}

		// Called after every key event; it only acts once bit 0 of Data[6] has been set, so for
		// ordinary input it returns without effect.
		commitResult(Data);
		return false;
	}
	
	public static final boolean drawScreen(Graphics g, short Data[])
	{
		// frame counts redraws and drives every timed animation; setState callers often reset it
		// to 0.
		Battle.frame	+= 1;
		
		// touch areas of the two soft keys
		GameCanvas.addTouchArea(3, 20000, 0, GameCanvas.screenHeight() - 30, 30, 30);
		GameCanvas.addTouchArea(3, 20002, GameCanvas.screenWidth() - 30, GameCanvas.screenHeight() - 30, 30, 30);
			
		short status = Data[8];
		if (status == 0)
		{	
			// The map music is saved here so that commitResult can restore it.
			GameCanvas.lastMusic	= GameCanvas.music;
			GameCanvas.music	= "/mid/2.mid";
			SoundPlayer.getInstance().stop();
			Battle.setState(Data, (short) 16);
			
			Battle.introDelay	= 0;
			
			return false;
		}

		if (status == 16)
		{
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			
			g.setColor(0x00FF0000);
			g.drawString(Battle.texts[14],
					GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			
			// Loading waits three frames so that the loading text gets painted before the heavy
			// setup work.
			if (Battle.frame > 2)
			{
				Battle.frame = 0;
				
				// Clearing the resource cache before loading frees memory for the battle sprites.
				Resources.cache.clear();
				Battle.resetBattle();

				Battle.loadEnemies(Data);
				
				Battle.loadParty(Data);
				
				Battle.initLayout();
				
				Battle.loadRewards(Data);			
				
				Battle.setState(Data, (short) 101);
			}
			
			return false;
		}

		SoundPlayer.getInstance().play(GameCanvas.music);

		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		
		Battle.sprites[0].draw(g, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2 - 105, Graphics.HCENTER | Graphics.TOP);
		
		if (Battle.sprites[5] != null) 
		{
			Battle.sprites[5].draw(g, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2 - 65, Graphics.HCENTER | Graphics.TOP);
			Battle.sprites[6].draw(g, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2 - 16, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			Battle.sprites[6].draw(g, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2 - 65, Graphics.HCENTER | Graphics.TOP);
		}
		
		if (status == 3)
		{
			// Keeps the cursor off dead or out-of-range enemies, for example after the current
			// target dies.
			if (Battle.enemyHp[Battle.target] <= 0 || Battle.target >= Battle.enemySprites.length)
			{
				do
				{
					Battle.target++;
					if (Battle.target >= Battle.enemySlots)
					{
						Battle.target = 0;
					}
				} while(Battle.enemyHp[Battle.target] <= 0 || Battle.target < 0);
			}

			for (int i = 0; i < Battle.enemySlots; i++)						
			{
				Script.drawBar(g, GameCanvas.screenWidth() / 2 - 30, Battle.barY + 9 * i, 60, 8, i, 2);
			}
				
			Battle.sprites[4].draw(g , Battle.positions[Battle.target * 2], Battle.positions[Battle.target * 2 + 1], Graphics.RIGHT | Graphics.VCENTER);
			
			GameCanvas.addTouchArea(11, 
					20000,
					GameCanvas.screenWidth() / 2 - 20,
					GameCanvas.screenHeight() / 2 - 40,
					40, 
					40);
			GameCanvas.addTouchArea(11, 
					20002,
					GameCanvas.screenWidth() / 2 - 20,
					GameCanvas.screenHeight() / 2,
					40, 
					40);
				
			g.setFont(GameCanvas.font);
			g.setColor(0x00FF0000);
			g.drawString(Battle.enemyNames[Battle.target],
					5,
					20,
					0);
		}
		else if (status == 4)
		{
			if (Battle.heroHp[Battle.target] <= 0 || Battle.target >= Battle.heroCount)
			{
				do
				{
					Battle.target++;
					if (Battle.target >= Battle.heroCount)
					{
						Battle.target = 0;
					}
				} while(Battle.heroHp[Battle.target] <= 0 || Battle.target < 0);
			}

			for (int i = 0; i < Battle.heroCount; i++)						
			{
				Script.drawBar(g, GameCanvas.screenWidth() / 2 - 30, Battle.barY + 9 * i, 60, 8, i, 2);
			}
				
			Battle.sprites[4].draw(g , Battle.positions[Battle.target * 2 + 6], Battle.positions[Battle.target * 2 + 7], Graphics.LEFT | Graphics.VCENTER);
			
			GameCanvas.addTouchArea(11, 
					20000,
					GameCanvas.screenWidth() / 2 - 20,
					GameCanvas.screenHeight() / 2 - 40,
					40, 
					40);
		
			GameCanvas.addTouchArea(11, 
					20002,
					GameCanvas.screenWidth() / 2 - 20,
					GameCanvas.screenHeight() / 2,
					40, 
					40);
		}

		g.setColor(0x00B3925F);
		g.fillRect(40, 12, GameCanvas.screenWidth() - 80, 4);
		g.setColor(0x00433716);
		g.fillRect(40, 11, GameCanvas.screenWidth() - 80, 1);
		g.fillRect(40, 13, GameCanvas.screenWidth() - 80, 1);
		g.fillRect(40, 15, GameCanvas.screenWidth() - 80, 1);
		
		g.setClip(20, 8, 20, 11);
		Battle.sprites[3].draw(g, 20, 8, 0);
		
		g.setClip(GameCanvas.screenWidth() - 20 - 20, 8, 20, 11);
		Battle.sprites[3].draw(g, GameCanvas.screenWidth() - 20 - 20 - 20, 8, 0);

		int partyIndex = 0;
		
		g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		g.setColor(0xFF0000);
		// The loop index is swapped through drawOrder on entry and again on exit, which assumes
		// drawOrder undoes itself (applying it twice gives the original index); otherwise the loop
		// skips or repeats slots.
		int enemyCount = Battle.enemySprites.length;
		
		for (int i = 0; i < enemyCount; i++)	
		{
			if(enemyCount > 1)
			{
				i = Battle.drawOrder[i];
			}
			
			if (Battle.enemyHp[i] > 0)
			{
				switch(Battle.animInfo[i] >> 8)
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
				
				int tmp = 0;
				Battle.enemyIcons[partyIndex].draw(g, 
						GameCanvas.screenWidth() - 49 - (Battle.enemyTime[partyIndex] * (GameCanvas.screenWidth() - 80)/ Battle.timeMax),
						6, 0);

				// In state 2, the acting enemy is drawn by the attack code instead, so it is
				// skipped here.
				if (status != 2
						|| Battle.actor != partyIndex)
				{
					tmp	= Battle.animInfo[partyIndex] >> 8;
					
					switch(tmp)
					{
						case 0:
						{
							g.setClip(
									Battle.positions[partyIndex * 2] - Battle.frameBounds[partyIndex * 4],
									Battle.positions[partyIndex * 2 + 1],
									Battle.frameBounds[partyIndex * 4 + 1],
									Battle.frameBounds[partyIndex * 4 + 3]);
								
							Battle.enemySprites[partyIndex].draw(g, 
									Battle.positions[partyIndex * 2] - Battle.frameBounds[partyIndex * 4],
									Battle.positions[partyIndex * 2 + 1],
									0);
							g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
						}
						break;
							
						default:
							if (status == 3 && Battle.target == partyIndex)
							{	
								Battle.drawAnimation(g, tmp, Battle.frame / 2 % 2, Battle.positions[partyIndex * 2],
										Battle.positions[partyIndex * 2 + 1]);				
							}
							else
							{	
								Battle.drawAnimation(g, tmp, 0, Battle.positions[partyIndex * 2],
										Battle.positions[partyIndex * 2 + 1]);
							}
							break;
					}
					
					GameCanvas.addTouchArea(3, 22500
							+ partyIndex, 0,
							Battle.positions[partyIndex * 2 + 1] - Battle.frameBounds[partyIndex * 4 + 3],
							Battle.positions[partyIndex * 2],
							Battle.frameBounds[partyIndex * 4 + 3]);
				}
			}

			if(enemyCount > 1)
			{
				i = Battle.drawOrder[i];
			}
		}
		
		for (int i = 0; i < Battle.heroCount; i++)	
		{
			if(1 < Battle.heroCount)
			{
				i	= Battle.drawOrder[i];
			}
			
			if (Battle.heroHp[i] > 0)
			{
				int tmp = 0;
				
				tmp	= Battle.animInfo[i + 3] >> 8;
				
				Battle.heroIcons[i].draw(g, GameCanvas.screenWidth() - 49 - (Battle.heroTime[i] * (GameCanvas.screenWidth() - 80) / Battle.timeMax), 6, 0);
				if (Battle.actor == i + 3)
				{
					GameCanvas.drawFrame(0, g, 
							2 +  Battle.panelWidth * i,
							GameCanvas.screenHeight() - 65,
							Battle.panelWidth,
							60,
							0x00FF0000);
					
				}
				else
				{
					GameCanvas.drawFrame(0, g, 
							2 +  Battle.panelWidth * i,
							GameCanvas.screenHeight() - 65,
							Battle.panelWidth,
							60,
							0x004A320F);
				}
				
				g.setClip(2 +  Battle.panelWidth * i, GameCanvas.screenHeight() - 60, Battle.panelWidth - 6, 25);
				g.setColor(0x000000);
				g.fillRect(5 + Battle.panelWidth * i + Battle.panelWidth / 2 - 25, GameCanvas.screenHeight() - 60, 50, 25);
				Battle.portraits[Battle.portraitIds[Battle.heroIds[i]]].draw(g, 5 + Battle.panelWidth * i + Battle.panelWidth / 2, GameCanvas.screenHeight() - 75, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

				Script.drawBar(g, 5 + Battle.panelWidth * i, GameCanvas.screenHeight() - 30,
						Battle.panelWidth - 8,
						8, i, 0);
				
				Script.drawBar(g, 5 + Battle.panelWidth * i, GameCanvas.screenHeight() - 20,
						Battle.panelWidth - 8,
						8, i, 1);
				
				if (status != 6
						|| Battle.actor != i + 3)
				{
					switch(tmp)
					{
						case 0:
						{
							g.setClip(
									Battle.positions[i * 2 + 6] - Battle.frameBounds[i * 4 + 12],
									Battle.positions[i * 2 + 1 + 6],
									Battle.frameBounds[i * 4 + 13],
									Battle.frameBounds[i * 4 + 15]);
								
							Battle.heroSprites[i].draw(g, Battle.positions[i * 2 + 6] - Battle.frameBounds[i * 4 + 12],
									Battle.positions[i * 2 + 7],
									0);
							g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
						}
						break;
							
						default:
							if (status == 3
									|| status == 1)
							{	
								if (Battle.actor == i + 3)
								{
									Battle.drawAnimation(g, tmp, Battle.frame / 2 % 2, Battle.positions[i * 2 + 6], Battle.positions[i * 2 + 7]);
								}
								else
								{
									Battle.drawAnimation(g, tmp, 0, Battle.positions[i * 2 + 6], Battle.positions[i * 2 + 7]);
								}
							}
							else
							{
								Battle.drawAnimation(g, tmp, 0, Battle.positions[i * 2 + 6], Battle.positions[i * 2 + 7]);
							}
							break;
					}
						
					GameCanvas.addTouchArea(3, 
							22500 + i, 
							Battle.positions[i * 2 + 6],
							Battle.positions[i * 2 + 7] - Battle.frameBounds[i * 4 + 15],
							GameCanvas.screenWidth() - Battle.positions[i * 2 + 6],
							Battle.frameBounds[i * 4 + 15]);
				}
				
				if (Battle.actor == i + 3)
				{
					g.setFont(GameCanvas.font);
					g.setColor(0x00FF0000);
					
					int heroId = Battle.heroIds[Battle.actor - 3];
					g.drawString( Battle.names[Battle.heroNameIds[heroId]], GameCanvas.screenWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);
				}
			}
			
			if(1 < Battle.heroCount)
			{
				i	= Battle.drawOrder[i];
			}
		}

		if (status == 101)
		{
			// The first ten frames of state 101 are a short pause before any turn logic runs.
			if (Battle.introDelay < 10)
			{
				Battle.introDelay++;
				return false;
			}
			else
			{
				Battle.turnDelay++;
			}
			
			if (Battle.turnDelay < 10)
			{
				return false;
			}
				
			// how many enemy alive?
			int enemyAlive = 0;
			for (int i = 0; i < Battle.enemySprites.length; i++)
			{
				if (Battle.enemyHp[i] > 0)
				{
					enemyAlive ++;
				}
			}
			
			if (enemyAlive == 0)
			{
				Battle.result = 0;
				// On a win, a money reward of 1 to 10 is stored in Data[16] before the result
				// screen.
				Data[16] = (short) GameCanvas.random(1, 10);
				Battle.setState(Data, (short) 13);
				return false;
			}
				
			// how many party alive?
			int partyCount = 0;
			for(int i = 0; i < Battle.heroCount; i++)
			{
				if (Battle.heroHp[i] > 0)
				{
					partyCount ++;
				}
			}
			
			if (partyCount == 0)
			{
				// A wipe becomes result 3 unless Data[4] is 0 or 255, in which case it is a plain
				// loss (1) with the retry screen.
				if (Data[4] != 0 && Data[4] != 255)
				{
					Battle.result = 3;
				}
				else
				{
					Battle.result = 1;
				}
					
				Battle.setState(Data, (short) 13);
				return false;
			}

			// Enemies are checked before heroes, so when both gauges fill on the same tick the
			// enemy acts first. Enemy gauges keep filling even after an enemy dies.
			for (int i = 0; i < Battle.enemySprites.length; i ++)
			{
				Battle.enemyTime[i] += Battle.enemySpeed[i];
			}

			for (int i = 0; i < Battle.enemySprites.length; i ++)
			{
				if (Battle.enemyHp[i] > 0 && Battle.enemyTime[i] >= Battle.timeMax)
				{
					Battle.enemyTime[i] = Battle.timeMax;
					
					Battle.actor = (byte) i;
					Battle.setState(Data, (short) 102);
					return false;
				}
			}
		
			for (int i = 0; i < Battle.heroCount; i ++)
			{
				Battle.heroTime[i] += Battle.heroSpeed[i];
			}
			
			for(int i = 0; i < Battle.heroCount; i++)
			{
				if (Battle.heroHp[i] > 0 && Battle.heroTime[i] >= Battle.timeMax)
				{
					// A new turn clears the defend stance taken in the previous turn.
					if (Battle.defending[i] != 0)
					{
						Battle.defending[i] = 0;
					}
					
					Battle.heroTime[i] = Battle.timeMax;				
					Battle.actor = (byte) (i + 3);
					Battle.setState(Data, (short) 102);
					return false;
				}
			}
		}
		else if (status == 102)
		{
			// actors 0 to 2 are enemies, the party starts at 3
			if (Battle.actor < 3)
			{
				Battle.setState(Data, (short) 2);
			}
			else if (Battle.actor > 2)
			{
				Battle.setState(Data, (short) 1);
				Battle.activeHero = Battle.actor - 3;
			}
		}
		else if (status == 2)
		{
			if (Battle.frame == 1)
			{
				int target;
				// Picks a random living hero; this assumes at least one is alive, which the check
				// in state 101 guarantees.
				do
				{
					target = Battle.random(0, Battle.heroCount);
				}while(Battle.heroHp[target] <= 0);
				 
				Battle.target = target;
				Battle.currentSkill			= Battle.chooseEnemySkill(Data[Script.slotIndex[Battle.actor]], Battle.actor);
			}
			
			int sx;
			int sy;
			// A plain melee attack draws the enemy beside its target; skills, and attack type 1,
			// draw it at its own place.
			if (Battle.currentSkill == 32767 && Battle.enemyAttackType[Battle.actor] != 1)
			{
				sx = Battle.positions[Battle.target * 2 + 6];
				sy = Battle.positions[Battle.target * 2 + 7];
			}
			else
			{
				sx = Battle.positions[Battle.actor * 2];
				sy = Battle.positions[Battle.actor * 2 + 1];
			}

			int tmp = Battle.animInfo[Battle.actor] >> 8;
			
			switch(tmp)
			{
				case 0:
				{
					g.setClip(
							sx - Battle.frameBounds[6] - Battle.enemySprites[Battle.actor].getWidth() + Battle.frameBounds[Battle.actor * 4 + 1] + 15,
							sy,
							Battle.enemySprites[Battle.actor].getWidth() - Battle.frameBounds[Battle.actor * 4 + 1],
							Battle.enemySprites[Battle.actor].getHeight());
						
					Battle.enemySprites[Battle.actor].draw(g, 
							sx - Battle.frameBounds[6] - Battle.enemySprites[Battle.actor].getWidth() + 15,
							sy,
							0);
					g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
				}
				break;
					
				default:
					Battle.drawAnimation(g, Battle.animInfo[Battle.actor] >> 8, Battle.frame / 2 % 3 + 1, sx, sy);
					break;
			}

			if (Battle.frame > 6)
			{
				Battle.frame = 0;

				Battle.effectFrame = -1;
				Battle.setState(Data, (short) 5);
			}
		}
		else if (status == 1)
		{
			// The wheel shows five slots around a center at (x, y); the selected action sits at
			// the top and the touch areas map the other slots to their actions.
			int x = (GameCanvas.screenWidth() >> 1) - 31;
			int y = (GameCanvas.screenHeight() >> 1) - 30;
			
			Battle.sprites[2].draw(g, x, y, 0);
			if (Battle.wheelTurn == 0)
			{
				int tmpIndex	= Battle.selectedAction[Battle.activeHero];
				
				g.setClip(x + 23, y + 1, 16, 16);
				Battle.sprites[1].draw(g, x
						+ 23 - (tmpIndex % 5 * 16), y + 1 - 16, 0);

				g.setClip(x + 2, y + 19, 16, 16);
				Battle.sprites[1].draw(g, x
						+ 2 - (((tmpIndex + 1) % 5) * 16), y + 19, 0);

				g.setClip(x + 10, y + 43, 16, 16);
				Battle.sprites[1].draw(g, x
						+ 10 - (((tmpIndex + 2) % 5) * 16), y + 43, 0);

				g.setClip(x + 35, y + 43, 16, 16);
				Battle.sprites[1].draw(g, x
						+ 35 - (((tmpIndex + 3) % 5) * 16), y + 43, 0);

				g.setClip(x + 43, y + 19, 16, 16);
				Battle.sprites[1].draw(g, x
						+ 43 - (((tmpIndex + 4) % 5) * 16), y + 19, 0);
					
					
				GameCanvas.addTouchArea(9, 
						22500+(tmpIndex + 1) % 5, 
							x + 2, y + 19, 16, 16);
				GameCanvas.addTouchArea(9, 
						22500+(tmpIndex + 2) % 5, 
							x + 10, y + 43, 16, 16);
				GameCanvas.addTouchArea(9, 
						22500+(tmpIndex + 3) % 5, 
							x + 35, y + 43, 16, 16);
				GameCanvas.addTouchArea(9, 
						22500+(tmpIndex + 4) % 5, 
							x + 43, y + 19, 16, 16);
					
				GameCanvas.addTouchArea(3, 
						20000,
							x + 20, y + 20, 20, 20);
			}
			else if (Battle.wheelTurn < 0)
			{
				if (Battle.frame < 5)
				{

					int tmpIndex	= Battle.selectedAction[Battle.activeHero];
					
					g.setClip(x + 9, y + 3, 16, 16);
					Battle.sprites[1].draw(g, x
							+ 9 - ((tmpIndex + 1) % 5 * 16), y + 3, 0);

					g.setClip(x - 1, y + 27, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (-1 - (((tmpIndex + 2) % 5) * 16)), y + 27, 0);

					g.setClip(x + 19, y + 46, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (19 - (((tmpIndex + 3) % 5) * 16)), y + 46, 0);

					g.setClip(x + 43, y + 35, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (43 - (((tmpIndex + 4) % 5) * 16)), y + 35, 0);

					g.setClip(x + 40, y + 7, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (40 - (((tmpIndex) % 5) * 16)), y + 7, 0);
				}
				else
				{
					Battle.wheelTurn	= 0;
				}
			}
			else
			{
				if (Battle.frame < 5)
				{

					int tmpIndex	= Battle.selectedAction[Battle.activeHero];
					g.setClip(x + 9, y + 3, 16, 16);
					Battle.sprites[1].draw(g, x
							+ 9 - (((tmpIndex) % 5) * 16), y + 3, 0);

					g.setClip(x - 1, y + 27, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (-1 - (((tmpIndex + 1) % 5) * 16)), y + 27, 0);

					g.setClip(x + 19, y + 46, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (19 - (((tmpIndex + 2) % 5) * 16)), y + 46, 0);

					g.setClip(x + 43, y + 35, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (43 - (((tmpIndex + 3) % 5) * 16)), y + 35, 0);

					g.setClip(x + 40, y + 7, 16, 16);
					Battle.sprites[1].draw(g, x
							+ (40 - (((tmpIndex + 4) % 5) * 16)), y + 7, 0);
				}
				else
				{
					Battle.wheelTurn	= 0;
				}

			}

			g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		}
		else if (status != 7 && status != 12)
		{
			if (status == 13)
			{
				if (Battle.result == 3)
				{
					Data[6] |= 1;
					return commitResult(Data);
				}

				if (GameCanvas.popups[3] == null)
				{
					GameCanvas.popups[3] = GameCanvas.loadSprite((byte) 6, 6, "text");
					return false;
				}

				if (Battle.result == 0)
				{
					GameCanvas.drawFrame(0, g, 
						0,
						0,
						GameCanvas.screenWidth(), GameCanvas.screenHeight() - 20,
						0x002B3453);
					GameCanvas.drawFrame(1, g, 
						0,
						GameCanvas.screenHeight() - 20, 
						GameCanvas.screenWidth(), 20,
						0x002B3453);
		
					GameCanvas.drawLabel(g, 
							GameCanvas.screenWidth() / 2 - 47,
							6,
							3,
							0);
	
					GameCanvas.drawLabel(g, 4, GameCanvas.screenHeight() - 17, 4, 0);
	
					int tmpX		= 6;
					int tmpY		= 30;
						
					g.setFont(GameCanvas.font);
					
					g.setColor(0x00ffffff);
					for(int i = 0; i < Battle.heroCount; i ++)
					{
						int exp	= 0;
						if (Battle.heroHp[i] > 0)
						{
							for (int j = 0; j <= ((Data[17]) >> 3); j ++)
							{
								exp	+= Battle.expFor(Data[Script.slotIndex[j]], (short) i);
							}
							
							g.drawString(Battle.names[Battle.heroNameIds[Battle.heroIds[i]]]	+ Battle.texts[15] + exp, tmpX, tmpY,
									0);
							tmpY		+= GameCanvas.lineHeight;

							if (Battle.heroExp[i] + exp >= Battle.heroNextExp[i])
							{
								g.drawString(Battle.names[Battle.heroNameIds[Battle.heroIds[i]]]	+ Battle.texts[16],tmpX, tmpY,
										0);
								tmpY		+= GameCanvas.lineHeight;
							}

						}

					}
					
					if ((Data[17] & 7) > 0)
					{
						for (int i = 0; i < (Data[17] & 7); i ++)
						{
							g.drawString(Battle.texts[17]
								 + Battle.formatText(Battle.names[Battle.itemNameIds[Data[17 + i * 2 + 1]]], 1)
								 + Data[17 + i * 2 + 2]
								 + "个"
								, tmpX, tmpY,
									0);
							tmpY		+= GameCanvas.lineHeight;
						}
					}
					else
					{										
						g.drawString(Battle.texts[18], tmpX, tmpY,
								0);
						tmpY		+= GameCanvas.lineHeight;
					}

					if (Data[16] > 0)
					{
						g.drawString(Battle.texts[19] + Data[16],
								tmpX, tmpY,
								0);
					}
					else
					{
						g.drawString(Battle.texts[20], tmpX, tmpY,
								0);
					}
				}
				else if (Battle.result == 1)
				{
					GameCanvas.drawFrame(0, g, 
							0,
							0,
							GameCanvas.screenWidth(), GameCanvas.screenHeight() - 20,
							0);
		
					GameCanvas.drawFrame(1, g, 
							0,
							GameCanvas.screenHeight() - 20, 
							GameCanvas.screenWidth(), 20,
							0x002B3453);
					
					GameCanvas.drawLabel(g, 
							GameCanvas.screenWidth() / 2 - 47,
							6,
							3,
							1);
						
					GameCanvas.drawLabel(g, 4, GameCanvas.screenHeight() - 17, 4, 8);
					GameCanvas.drawLabel(g, 34, GameCanvas.screenHeight() - 17, 4, 11);
					GameCanvas.drawLabel(g, GameCanvas.screenWidth() - 65, GameCanvas.screenHeight() - 17, 4, 10);
					GameCanvas.drawLabel(g, GameCanvas.screenWidth() - 35, GameCanvas.screenHeight() - 17, 4, 11);
			
					if (Battle.sprites[7] == null)
					{ // 加载图片
						Battle.sprites[7] = GameCanvas.loadSprite((byte) 6, 13,
								"fight/fight");
					}
					else
					{
						Battle.sprites[7].draw(g, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
									Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else
				{
					GameCanvas.drawFrame(0, g, 
						0,
						0,
						GameCanvas.screenWidth(), GameCanvas.screenHeight() - 20,
						0x002B3453);
		
					GameCanvas.drawFrame(1, g, 
						0,
						GameCanvas.screenHeight() - 20, 
						GameCanvas.screenWidth(), 20,
						0x002B3453);
						
					GameCanvas.drawLabel(g, 
							GameCanvas.screenWidth() / 2 - 47,
							6,
							3,
							1);
					
					GameCanvas.drawLabel(g, 4, GameCanvas.screenHeight() - 17, 4, 0);
				}
			}
			else if (status == 103)
			{
				g.setColor(0x002B3453);
				g.drawString(Battle.texts[21],
					GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
					Graphics.HCENTER | Graphics.BOTTOM);

				if (Battle.frame > 6)
				{
					Battle.heroTime[Battle.actor - 3] = 0;
					Battle.actor = 0;
					Battle.actionDelay = 0;
					Battle.setState(Data, (short) 101);
				}
			}
			else if (status == 6)
			{	
				int sx = 0;
				int sy = 0;
				
				if (Battle.frame < 7)
				{
					if (Battle.currentSkill == 32767)
					{
						sx = Battle.positions[Battle.target * 2];
						sy = Battle.positions[Battle.target * 2 + 1];
					}
					else
					{
						sx = Battle.positions[(Battle.actor - 3) * 2 + 6];
						sy = Battle.positions[(Battle.actor - 3) * 2 + 7];
					}
				}
				else if (Battle.frame > 6)
				{
					sx = Battle.positions[(Battle.actor - 3) * 2 + 6];
					sy = Battle.positions[(Battle.actor - 3) * 2 + 7];

					if (Battle.currentSkill == 32767)
					{
						if (GameCanvas.random(0, 1000) < Battle.heroCritRate[Battle.actor - 3])
						{
							Battle.hitResult		= +1;
						}
						else if (GameCanvas.random(0, 100) < (10 - Battle.heroCritRate[Battle.actor - 3] / 100))
						{
							Battle.hitResult		= -1;
						}
						else
						{
							Battle.hitResult		= 0;
						}

						Battle.setState(Data, (short) 8);
					}
					else
					{
						int x = 66;
						int y = 180;
						byte form = Battle.skillTargets[Battle.currentSkill];
						switch(form)
						{
							case 1:
							{
								x = 66;
								y = Battle.positions[1];
								// drawEffect returns true when the effect is finished; only then
								// is MP charged and the hit rolled.
								if (Battle.drawEffect(g, Battle.currentSkill, Battle.effectFrame ++ / 1, x, y))
								{						
									Battle.effectFrame = -1;
									Battle.endEffect();

									Battle.heroMp[Battle.actor - 3] -= Battle.skillCost(Battle.actor - 3, Battle.currentSkill);
									if (Battle.heroMp[Battle.actor - 3] < 0)
									{
										Battle.heroMp[Battle.actor - 3] = 0;
									}
									if (GameCanvas.random(0, 1000) < Battle.heroCritRate[Battle.actor - 3])
									{
										Battle.hitResult		= +1;
									}
									else if (GameCanvas.random(0, 100) < (10 - Battle.heroCritRate[Battle.actor - 3] / 100))
									{
										Battle.hitResult		= -1;
									}
									else
									{
										Battle.hitResult		= 0;
									}

									Battle.setState(Data, (short) 8);
								}			
							}
							break;
								
							default:
							{
								for(int i = 0; i < Battle.enemySprites.length; i++)
								{									
									if (Battle.enemyHp[i] <= 0)
									{
										continue;
									}
									
									if (form != 2 && i != Battle.target)
									{
										continue;
									}
										
									x = 66;
									y = Battle.positions[i * 2 + 1];
									if (Battle.drawEffect(g, Battle.currentSkill,Battle.effectFrame ++ / 1, x, y))
									{						
										Battle.effectFrame = -1;
										Battle.heroMp[Battle.actor - 3] -= Battle.skillCost(Battle.actor - 3, Battle.currentSkill);
										if (Battle.heroMp[Battle.actor - 3] < 0)
										{
											Battle.heroMp[Battle.actor - 3] = 0;
										}
										
										Battle.endEffect();
				
										if (GameCanvas.random(0, 1000) < Battle.heroCritRate[Battle.actor - 3])
										{
											Battle.hitResult		= +1;
										}
										else if (GameCanvas.random(0, 100) < (10 - Battle.heroCritRate[Battle.actor - 3] / 100))
										{
											Battle.hitResult		= -1;
										}
										else
										{
											Battle.hitResult		= 0;
										}

										Battle.setState(Data, (short) 8);
										break;
									}
								}
								
							}
							break;
						}
					}
				}
				
				int tmp = Battle.animInfo[Battle.actor] >> 8;

				switch(tmp)
				{
					case 0:
					{
						g.setClip(
								sx - Battle.frameBounds[Battle.target * 4] + Battle.frameBounds[Battle.target * 4 + 1] - 5,
								sy,
								Battle.frameBounds[(Battle.actor - 3) * 4 + 2] - Battle.frameBounds[(Battle.actor - 3) * 4 + 13],
								Battle.frameBounds[(Battle.actor - 3) * 4 + 3]);
							
						Battle.heroSprites[Battle.actor - 3].draw(g, 
								sx - Battle.frameBounds[Battle.target * 4] + Battle.frameBounds[Battle.target * 4 + 1] - 5 - Battle.frameBounds[(Battle.actor - 3) * 4 + 13],
								sy,
								0);
						g.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
					}
					break;
						
					default:
						Battle.drawAnimation(g, Battle.animInfo[Battle.actor] >> 8, 1 + Battle.frame / 2 % 3, sx, sy);
						break;
				}	

			}
			else if (status == 11)	
			{	
				// Form 4 plays one effect for the whole party and form 5 plays one per hero; any
				// other form affects only the target.
				byte form = Battle.skillTargets[Battle.currentSkill];
				int x = 66;
				int y = 180;
				
				switch(form)
				{
					case 4:
						x = GameCanvas.screenWidth() - 66;
						y = Battle.positions[7];
						Battle.drawEffect(g, Battle.currentSkill, Battle.effectFrame ++ / 1, x, y);
						break;
						
					default:
					{
						for(int i = 0; i < Battle.heroCount; i++)
						{									
							
							if (form != 5 && i != Battle.target)
							{
								continue;
							}
								
							x = GameCanvas.screenWidth() - 66;
							y = Battle.positions[i * 2 + 7];
							if (Battle.drawEffect(g, Battle.currentSkill, Battle.effectFrame ++ / 1, x, y))
							{
								break;
							}
						}

					}
					break;
				}

				if (Battle.frame > 5)
				{	
					for(int i = 0; i < Battle.heroCount; i++)
					{									
						
						if (form != 4 && form != 5 && i != Battle.target)
						{
							continue;
						}
						
						// Only skill 5 can heal a fallen hero back above 0 HP.
						if (Battle.currentSkill == 5)
						{
							Battle.heroHp[i] += Battle.healAmount(Battle.currentSkill, Battle.heroPower[i]);
						}
						else
						{
							if (Battle.heroHp[i] > 0)
							{	
								Battle.heroHp[i] += Battle.healAmount(Battle.currentSkill, Battle.heroPower[i]);
							}
						}
						
						if (Battle.heroHp[i] > Battle.heroMaxHp[i])
						{
							Battle.heroHp[i] = Battle.heroMaxHp[i];								
						}
					}
					Battle.effectFrame = -1;
					Battle.endEffect();
					Battle.heroMp[Battle.actor - 3] -= Battle.skillCost(Battle.actor - 3, Battle.currentSkill);
					if (Battle.heroMp[Battle.actor - 3] < 0)
					{
						Battle.heroMp[Battle.actor - 3] = 0;
					}

					Battle.currentSkill			= 0;
					Battle.setState(Data, (short) 101);
				}
			}
			else if (status == 9)	
			{	
				if (Battle.hitResult != 0)
				{
					g.setFont(GameCanvas.font);
					g.setColor(0x002B3453);
					if (Battle.hitResult > 0)
					{
						g.drawString(Battle.texts[22],
								GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						g.drawString(Battle.texts[23],
								GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					
				}
					
				if (Battle.frame < 11 )
				{
					for(int i = 0; i < Battle.heroCount; i++)
					{
						// A target of 32767 hits every hero.
						if (i != Battle.target && Battle.target != 32767)
						{
							continue;
						}
						
						if (Battle.heroHp[i] > 0)
						{
							// Damage is applied on every frame below 11, not once per attack. A
							// crit deals 3/2 of the damage and a miss (-1) deals nothing.
							if (Battle.hitResult> 0)
							{
								Battle.heroHp[i] -= Battle.enemyDamage(Data[Script.slotIndex[Battle.actor]], Battle.currentSkill, Battle.target) * 3 / 2;
							}
							else if (Battle.hitResult== 0)
							{
								Battle.heroHp[i] -= Battle.enemyDamage(Data[Script.slotIndex[Battle.actor]], Battle.currentSkill, Battle.target);
							}					
							
							Battle.positions[i * 2 + 6] += Battle.frame % 3; 
							Battle.drawEffect(g, 16, Battle.effectFrame ++ / 1 % 5, Battle.positions[i * 2 + 6], Battle.positions[i * 2 + 7]);
						}
					}
				}
				else
				{
					if (Battle.frame > 14)
					{
						Battle.frame = 0;
						
						Battle.effectFrame = -1;
						Battle.endEffect();
							
						for(int i = 0; i < Battle.heroCount; i++)
						{
							if (i != Battle.target && Battle.target != 32767)
							{
								continue;
							}
							Battle.positions[i * 2 + 6] = GameCanvas.screenWidth() - 66; 
						}

						Battle.currentSkill			= 0;
						Battle.target = 0;
						Battle.hitResult= 0;
						Battle.setState(Data, (short) 101);
					}
				}
			}
			else if (status == 8)
			{
				byte form;
				if (Battle.currentSkill == 32767)
				{
					form = -1;
				}
				else
				{
					form = Battle.skillTargets[Battle.currentSkill];
				}
				
				for (int i = 0; i < Battle.enemySlots; i++)
				{
					if (i == 0)
					{
						Script.drawBar(g, GameCanvas.screenWidth() / 2 - 30, Battle.barY, 60, 8, i, 2);
					}
					else if (i == 1)
					{
						Script.drawBar(g, GameCanvas.screenWidth() / 2 - 30, Battle.barY - 9, 60, 8, i, 2);
					}
					else
					{
						Script.drawBar(g, GameCanvas.screenWidth() / 2 - 30, Battle.barY + 9, 60, 8, i, 2);
					}
				}
				
				if (Battle.hitResult != 0)
				{
					g.setFont(GameCanvas.font);
					g.setColor(0x002B3453);
					if (Battle.hitResult > 0)
					{
						g.drawString(Battle.texts[22],
								GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						g.drawString(Battle.texts[23],
								GameCanvas.screenWidth() / 2, GameCanvas.screenHeight() / 2,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				
				// As in state 9, damage repeats each frame until frame 11; a positive form hits
				// every living enemy.
				if (Battle.frame < 11)
				{
					for (int i = 0; i < Battle.enemySlots; i++)
					{
						if ((form > 0 || i == Battle.target) && Battle.enemyHp[i] > 0)
						{
							Battle.positions[i * 2] -= Battle.frame % 3;
							if (Battle.hitResult > 0)
							{
								Battle.enemyHp[i] -= Battle.heroDamage((short) (Battle.actor - 3), Data[Script.slotIndex[i]], Battle.currentSkill) * 3 / 2;
							}
							else if (Battle.hitResult == 0)
							{
								Battle.enemyHp[i] -= Battle.heroDamage((short) (Battle.actor - 3), Data[Script.slotIndex[i]], Battle.currentSkill);
							}
							
							if (Battle.drawEffect(g, 15, Battle.effectFrame ++ / 1 % 5, Battle.positions[i * 2], Battle.positions[i * 2 + 1]))
							{
								Battle.effectFrame = -1;
								return false;
							}
						}
					}
				}
				else if (Battle.frame > 14)
				{
					for (int i = 0; i < Battle.enemySlots; i++)
					{
						if (form > 0 || i == Battle.target)
						{
							Battle.positions[i * 2] = 66;
						}
					}
					Battle.effectFrame = -1;
					Battle.currentSkill = 0;
					Battle.endEffect();
					Battle.hitResult = 0;
					Battle.setState(Data, (short) 101);
				}
			}
			else if (status == 10)
			{
				for(int i = 0; i < Battle.heroCount; i ++)
				{
					if (Battle.inventory[Battle.selectedItem] > 0)
					{
						if (Battle.itemForAll[Battle.selectedItem] == 0 && i == Battle.target)
						{
							Battle.useItem((short) Battle.selectedItem, i, 3);
						}
						else if (Battle.itemForAll[Battle.selectedItem] != 0)
						{
							Battle.useItem((short) Battle.selectedItem, i, 3);
						}
					}
				}

				// The item count drops even if no hero was helped.
				Battle.inventory[Battle.selectedItem]--;

				Battle.currentSkill			= 0;
				Battle.setState(Data, (short) 101);
			}
			else if (status == 5)		
			{
				int sx = GameCanvas.screenWidth() - 66;
				int sy = GameCanvas.screenHeight() / 2;

				if (Battle.currentSkill == 32767
						|| Battle.drawAttack(g, Battle.currentSkill, Battle.effectFrame ++ / 1, sx, sy, 1))
				{
					Battle.frame = 0;		

					Battle.effectFrame = -1;
				
					Battle.endEffect();
					if (GameCanvas.random(0, 100) < 6)
					{
						Battle.hitResult	= +1;
					}
					else if (GameCanvas.random(0, 100) < 6)
					{
						Battle.hitResult	= -1;
					}
					else
					{
						Battle.hitResult	= 0;
					}
						
					Battle.setState(Data, (short) 9);
				}
			}
		}

		return false;
	}

	// Applies the outcome of the battle once the result flag is set and leaves the battle
	public static final boolean commitResult(short Data[])
	{
		// Nothing happens until bit 0 of Data[6] is set; callers set it first, so calling this on
		// every key event is harmless while the battle is still running.
		if ((Data[6] & 1) != 0)
		{
			Data[6] &= ~0x10;
			if (0 == Battle.result)
			{
				// The low three bits of Data[17] count the reward items; each one's id and
				// quantity follow as a pair at 18 + 2i and 19 + 2i.
				for(int i = 0; i < (Data[17] & 7); i ++)
				{
					Battle.inventory[Data[17 + i * 2 + 1]] += Data[17 + i * 2 + 2];
				}
	
				for(int i = 0; i < Battle.heroCount; i ++)
				{
					if (Battle.heroHp[i] > 0)
					{
						// Data[17] >> 3 is the index of the last enemy slot whose exp is counted.
						for (int j = 0; j <= ((Data[17]) >> 3); j ++)
						{
							Battle.gainExp(Battle.expFor(Data[Script.slotIndex[j]], (short) i), i);
						}
					}
				}
	
				Battle.money	+= Data[16];
				Battle.storyFlags[1]	|= 1;
	
				if ((Data[6] & 0x20) != 0)
				{
					Script.clearEncounter(Data);
				}
			}
			else if (3 == Battle.result)
			{
				// Script 300 + Data[4] is queued after the defeat, except when Data[4] is 254.
				if (Data[4] != 254)
				{
					Battle.eventQueue.removeAllElements();
					short d2[]	= new short[28];
					
					Script.init(d2, -5,
							(short) 2);
					d2[14] = 0;
					d2[15] = 0;
					
					d2[17] = 1;
					d2[18] = (short) (300 + Data[4]);
					
					Script.push(d2);
				}
			}
			else if (2 == Battle.result)
			{
				Battle.eventQueue.removeAllElements();
				if (Data[4] != 0
						&& Data[4] < 254)
				{
					short d2[]	= new short[28];
					
					Script.init(d2, -5,
							(short) 2);
					d2[14] = 0;
					d2[15] = 0;
					
					d2[17] = 1;
					d2[18] = (short) (300 + Data[4]);
					
					Script.push(d2);
				}
			}
			else
			{
				if ((Data[4] & 1) == 0)
				{
					Battle.eventQueue.removeAllElements();
				}
			}
	
			for(int i = 0; i < Battle.heroCount; i++)
			{
				if (Battle.heroHp[i] <= 0)
				{
					// Fallen heroes leave the battle with 1 HP.
					Battle.heroHp[i]	= 1;
				}
			}

			Battle.setState(Data, (short) 0);
			SoundPlayer.getInstance().stop();
			GameCanvas.music = GameCanvas.lastMusic;
			
			Game.getInstance().returnToMap();
			Game.getInstance().getMap().refresh();
			
			System.gc();
			return false;
		}

		return false;
	}
}
