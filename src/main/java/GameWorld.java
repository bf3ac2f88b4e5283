/*
 * Runs the overworld map screen and keeps, in static fields, the game's shared state: party stats,
 * items, the current map's events and scripts, and battle data. Each paint call refreshes the
 * cached player position, turns the held key into a repeating key, and passes it to the top
 * running script command on eventStack or, when none is running, to movement and event checks.
 * paintScene then redraws the map if needed and runs the top script command. Loading is split into
 * small steps, each chosen by one ActionQueue.counters entry: runLoadStep drives enterStage, which
 * drives loadMapData, which drives loadStep, and each sets its counter to 20 when done, so a
 * caller repeats the call until it reads 20. Party stats flow from level through computeBaseStats
 * and computeDerivedStats with equipment effects, and saveGame and loadGame write and read the
 * same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is static, so game state outlives any one GameWorld object; instance points
 * at the newest one, and the constructor builds player and partner only the first time.
 */
public class GameWorld extends BaseScreen {
   // maps the stored flip index to the sprite transform flags
   static final int[] mirrorMap = {0, 2, 1, 6, 3, 5, 4, 7};
   public static char currentChar;
   /**
    * Number of consecutive clips that each composed fight sprite uses, indexed by the sprite id in
    * the low byte of a fightSlots entry. loadFightSprites sizes fightFrames from it, and since
    * every entry is 1, each composed sprite takes exactly one clip.
    */
   private static final int[] unitFrameCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
         1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   static int[] stageIds = null;
   static int[] npcTypeIds;
   static GameWorld instance;
   /**
    * Scratch list of sprite indices for one tile row, refilled by each paintUnits call; at most 50
    * sprites per row fit.
    */
   private static short[] rowSelection = new short[50];
   private static Sprite2 cachedSprite;
   public static Image mapImage = null;
   public static int spawnFlag = 0;
   static boolean skipLoad = false;
   /**
    * Stage being entered or played. loadMapData keeps only events and scripts whose stage byte
    * equals it or has the high nibble 0xF0.
    */
   static int currentStage;
   /**
    * Stage the player came from; loadMapData picks the entry point whose from-stage matches it.
    */
   static short previousStage;
   static int statCount;
   /**
    * Last pressed key code, or 0. onKeyPressed sets it, and paint clears it after a release, after
    * a script or event has used it, or after a soft action has opened a command.
    */
   static int pendingAction = 0;
   static int lastKeyCode = 0;
   /**
    * False while a pressed key is held. onKeyReleased sets it back to true, and only then does
    * paint clear pendingAction after drawing, so a short tap still lasts at least one frame.
    */
   static boolean actionPending = true;
   static long keyHeldSince;
   /**
    * Text entries by global entry index, filled by loadDialog for the current stage and for global
    * stages; entries of other stages are null.
    */
   static String[] labelTable = new String[200];
   static String[] textTable = new String[700];
   /**
    * Option records per text entry, five bytes each, filled by loadDialog when readOptions is
    * true.
    */
   static byte[][][] dialogTexts = new byte[700][][];
   public static String[] textLines = null;
   public static Sprite2 menuImage = null;
   public static int creditsScroll = 0;
   public static final int[] dirOrder = {1, 0, 2};
   public static final byte[] equipmentParts = {1, 3, 6, 9, 8};
   /**
    * Two display lines per item slot, written by setItemText.
    */
   static String[][] itemNameLines = new String[2][50];
   /**
    * Maps the low byte of a fight sprite id to a portrait frame; loadBattleSprites reads it, so
    * sprite ids must be below 32.
    */
   static final int[] photoIndexes = {4, 4, 0, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9,
                                       10, 11, 12, 4, 4, 0, 1, 13, 12, 14, 15, 13,
                                       4, 0, 4, 7, 6, 16};
   static int pendingCount = 0;
   /**
    * 2000 ints for the rain effect: x positions in the first 1000 slots, y positions in the second
    * 1000.
    */
   public static int[] rainDots;
   /**
    * Ten timed screen effect slots. A type of -1 marks a free slot and type 1 is rain; the timer
    * is 0 when idle and counts frames from 1 while running. A duration of 200 or more never
    * expires.
    */
   public static int[] effectTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static long[] effectTimers = {0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
   public static int[] effectDurations = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Frame countdown shown as digits in the top-left corner. When it reaches 0, paintMap queues
    * the scripts of the map event whose id equals pendingFxId, then sets it back to -1. Both
    * values are saved.
    */
   public static int pendingFxFrames = -1;
   public static int pendingFxId = -1;
   public static int actionCount = 5;
   public static int battleTurn = 0;
   public static int selectedTarget = -1;
   public static Sprite2 hintImage = null;
   static int fileLength;
   static int loadRate;
   static int turnSerial;
   static int turnSerialAux;
   /**
    * Per battle slot; loadFightSprites sets 1 for a slot whose composed sprite id is 27.
    */
   public static int[] specialSpriteFlags = new int[3];
   static int[] sheetFrameCounts;
   public static TileMap tileMap;
   /**
    * World pixel position of the screen's top-left corner; updateCamera keeps it within
    * viewMinX..viewMaxX and viewMinY..viewMaxY minus the screen size.
    */
   static int cameraX;
   static int cameraY;
   static int savedCameraX;
   static int savedCameraY;
   static int panStartX;
   static int panStartY;
   static int panTargetX;
   static int panTargetY;
   private int viewMarginX = 8 * GameUtil.tileWidth;
   private int viewMarginY = 18 * GameUtil.tileHeight;
   static int mapIndex;
   static int startX;
   static int startY;
   /**
    * Pixel bounds of the current map region, read from /sze. The max values include the whole last
    * tile.
    */
   static int viewMinX;
   static int viewMaxX;
   static int viewMinY;
   static int viewMaxY;
   /**
    * Set when the map needs redrawing: by movement, by rain, and by paintSprites when no script
    * command is running. paintScene clears it after redrawing, and a few command types also clear
    * it so the map is not repainted over them.
    */
   static boolean mapDirty;
   short nextSkillSlot;
   static short hudLeft = 215;
   static short hudRight = 62;
   static short hudGapY = 253;
   static short hudHeight = 20;
   static short hudBorder = 4;
   static short hudWidth = 3;
   static short dialogRows = 2;
   static short hudX = 148;
   static short menuMode;
   /**
    * Stage transition records: byte 0 is the from-stage, byte 1 the to-stage, and the rest are
    * script ids that triggerEvents queues.
    */
   static byte[][] eventData;
   static short commandCount;
   /**
    * Parsed script commands of 28 shorts for the current or a global stage, with 150 slots from
    * resetMapBuffers. Element 2 is the id, 3 the stage, 5 the type and 6 the flags; flag 8 marks a
    * command as used.
    */
   static short[][] commandList = null;
   /**
    * Script commands that are running. Flag 8 in element 6 makes a command skipped when the top
    * command is chosen. Flag 1 makes tryTrigger and paintSprites remove it and pass it to
    * applyCommand.
    */
   static Vector eventStack = new Vector<>();
   static short usedCommandCount;
   /**
    * Keys of used commands, built as id low byte plus stage times 256. loadMapData marks matching
    * commands with flag 8 after each map load, and saveGame stores them.
    */
   static short[] usedCommandKeys = new short[1200];
   /**
    * Map event records: [0] stage, [1] trigger flags (bit 0 set means disarmed until
    * clearUsedFlags), [2] parameter, [3] and [4] left and top tile, [5] and [6] left+width and
    * top+height, [7] id, [8] script count, then the script ids.
    */
   static byte[][] mapEvents = null;
   static short mapEventCount;
   /**
    * Enabled flags of player and partner from a save; loadMapData applies them when skipLoad is
    * set.
    */
   static boolean savedPlayerEnabled;
   static boolean savedPartnerEnabled;
   static short saveRecordCount;
   /**
    * Target id and enabled flag of each saved NPC, read by loadGame up to and including the 255
    * terminator entry; at most 100 entries fit.
    */
   static short[] unitStatusIds = new short[100];
   static boolean[] unitStatusFlags = new boolean[100];
   static final int[][] emptyTable = {{4}};
   /**
    * Per enemy-table row: fight sprite id with the single image frame in the low byte, and a zero
    * high byte meaning a single image rather than a composed clip.
    */
   static short[] unitSpriteIds;
   /**
    * Enemy level per enemy-table row. calcMaxHp, calcDamage and calcAttackPower use it modulo 100,
    * while calcGain and the battle order use the raw value.
    */
   static short[] enemyLevels;
   static short[] enemyNameIds;
   static short[] enemyExtra;
   static short[] fightOffsetsY;
   static short[] fightOffsetsAux;
   /**
    * Four ints per battle slot: x base, y offset, width and height. Slots 0..2 are enemies and
    * slots 3..5 the party, whose values start at index 12.
    */
   static int[] spriteBounds;
   /**
    * X,y pairs per battle slot: enemies at indices 0..5 with x 66, and party members at 6..11 with
    * x set to screen width minus 66.
    */
   static int[] unitPositions;
   /**
    * Battle slots 0..2 for enemies and 3..5 for the party. The low byte is the sprite id; the high
    * byte is 0 for single images, and after loadFightSprites it is the index of the copied clip in
    * fightFrames for composed sprites.
    */
   static int[] fightSlots = new int[9];
   /**
    * X base per single-image sprite id; only ids 0..9 can index it.
    */
   static final int[] unitBaseIndex = {0, 8, 6, 12, 33, 0, 0, 0, 0, 24};
   static Sprite2[] partySprites;
   static int[] partySpriteIds;
   static short[][] fightFrameBounds;
   static short[][][] fightFrames;
   static Sprite2[][] fightSprites;
   static int statusTab = 0;
   static Sprite2[] battleSprites;
   static Sprite2[] enemySprites;
   static Sprite2[] enemyPortraits;
   static Sprite2[] partyPortraits;
   static int menuBase = 0;
   /**
    * Per party slot; a nonzero value makes calcAttackPower keep a random 0 to 50 percent of the
    * damage.
    */
   static int[] defendFlags = new int[3];
   static int partyCursor = 0;
   static int detailCursor = 0;
   static int lastItem = 0;
   static int partyScroll = 0;
   /**
    * Multipliers applied last to party damage (damageScale) and experience gain (expScale); both
    * are saved.
    */
   static int damageScale = 1;
   static int expScale = 1;
   public static int blinkFrame;
   short[] skillSlots = new short[3];
   static int menuCursor;
   static int menuOffset;
   static short selectFlag;
   static short[] commandSlots = new short[3];
   static short currentSkill;
   static int textLength;
   static String notice;
   static int damageIndex;
   static boolean[] isBusy = new boolean[3];
   static int eventCounter = 0;
   static int[] tileCounts = new int[255];
   static int dialogOffset = 0;
   static int dialogColumns = 0;
   /**
    * Permanent attack and defense boosts from consumables, added last in computeDerivedStats so
    * they survive recomputation; saved per unit.
    */
   static int[] attackMod = new int[3];
   static int[] defenseMod = new int[3];
   static int[] unitStatusB = new int[3];
   static int[] unitStatusC = new int[3];
   static short enemyCount = 0;
   static int randomCounter = 0;
   /**
    * Current HP, max HP and rank of each battle enemy, set by initBattleUnits.
    */
   static int[] enemyHp = new int[3];
   static int[] enemyMaxHp = new int[3];
   static int[] enemyStatusA = new int[3];
   static int[] enemyRank = new int[3];
   /**
    * Cycles from 0 to 1000 and then back to 0, one step per randomRange call, to vary its seed.
    */
   static int randomSeed = 0;
   static int actionTimer = 0;
   /**
    * Battle screen state: the y of the column of target HP bars, the frame of the running skill
    * effect (-1 before it starts), the hit roll (1 critical, -1 miss, 0 normal), the pause before
    * the first turn, the result (0 win, 1 party wiped with the retry screen, 2 escaped, 3 scripted
    * loss) and the direction of the action wheel's turn (-1, 0 or 1).
    */
   static int barY;
   static int effectFrame = -1;
   static int hitResult;
   static int introDelay;
   static int battleResult;
   static int wheelTurn;
   /**
    * Turn-order sort keys and resulting offsets. sortTurnOrder gives offsets 0, 100, 200 and so on
    * in ascending key order.
    */
   static int[] enemySpeedKeys = new int[3];
   static int[] enemyOrderOffsets = new int[3];
   static int[] unitSpeedKeys = new int[3];
   static int[] unitOrderOffsets = new int[3];
   /**
    * setActionType resets an actor's order offset to 0 when the offset equals this value.
    */
   static int turnThreshold = 1000;
   static byte actor = 0;
   static byte cursorIndex = 0;
   static String[] enemyNames = new String[3];
   static int hudTop = 58;
   static int hudMargin = 100;
   static int columnWidth = 0;
   static int viewScale = 40;
   static int targetSlot;
   static int[] partyOrder = {0, 1, 2};
   static int[] defaultOrder = {0, 1, 2};
   /**
    * Last map event that fired, set by checkEventArea and checkEventTrigger before its scripts are
    * queued.
    */
   static byte[] eventPayload;
   static short partyLevelHint = 5;
   /**
    * Item tables indexed by item id, loaded with the map. itemEffects holds triples of stat type,
    * modifier type and value for applyItemEffects.
    */
   static short[] itemNameIds;
   static int[] itemPrices;
   static byte[] itemClasses;
   static byte[] itemTypes;
   static short[][] itemEffects;
   static byte[] itemFlags;
   static short[] itemIcons;
   /**
    * Per link: [0][0] an id, with [1] and [2] two parallel lists of the same length.
    */
   static int[][][] tileLinks;
   static byte[] storyFlags = new byte[50];
   /**
    * Skill tables by skill id. skillPowers feeds calcSkillEffect and calcSkillCost, and
    * skillAnimGroups picks the clip group that the skill frame drawers show.
    */
   static short[] skillNameIds;
   static byte[] skillAnimGroups;
   static byte[] skillTargets;
   static byte[] skillCosts;
   static byte[] skillPowers;
   static byte[] skillKinds;
   static byte[] flagAReg;
   static byte[] flagBReg;
   static short[] flagNameIds;
   /**
    * Allocated only while null, so values from a save or an earlier map survive later map loads;
    * loadGame replaces it with an array of the saved length.
    */
   static byte[] flagBytes = null;
   static boolean nonRenderFlag = true;
   /**
    * Indexed by hero id: partyClasses is the map actor template, and partyStartIds the enemy-table
    * row used for the hero's battle sprite.
    */
   static int[] partyClasses = {0, 1, 6, 5, 2, 3};
   static int[] partyStartIds = {0, 1, 4, 60, 2, 14};
   static int[] partyKinds = {0, 1, 3, 4, 2, 5};
   static short partySize = 1;
   /**
    * Hero id per party slot; loadGame replaces it with the slot's record from
    * MainCanvas.dataRecord.
    */
   static int[] partyOrderIds = {0, 1, 2, 3};
   static final int[] heroNameIds = {10, 11, 16, 15, 12, 13};
   static Sprite2[] photoSprites = null;
   /**
    * Growth formula per hero id for computeBaseStats: 0, 1, or anything else for the third
    * formula.
    */
   static final int[] unitCommands = {0, 1, 2, 2, 1, 2};
   /**
    * Starting skill ids per hero id. resetBattleData appends them to learnedSkills, and row 0 has
    * 15 entries, exactly filling a 15-slot row.
    */
   static final short[][] formationSlots = {
         {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
         {1, 4}, {0, 5}, {0, 3}, {8, 9}, {10, 13}
   };
   static String stageName = "";
   static short noUnit = -1;
   /**
    * Value that onUnitDown stores in turnSlots and that advanceTurnIndex skips.
    */
   static int noneIndex = -1;
   static int[] turnSlots = new int[3];
   static int[] unitHealed = new int[3];
   static int[] unitDamage = new int[3];
   static int[] enemyDamage = new int[3];
   static boolean musicOn = false;
   static int turnIndex;
   static int selectedItem;
   static int[] unitHpMax = new int[3];
   static int[] unitHp = new int[3];
   static int[] unitMpMax = new int[3];
   static int[] unitMp = new int[3];
   static int[] unitLevels = new int[3];
   static int[] unitExp = new int[3];
   static int[] unitExpNext = new int[3];
   static int[] unitGainSum = new int[3];
   static int[] unitHpExtra = new int[3];
   static int[] unitMpExtra = new int[3];
   static int money;
   /**
    * Owned count per item id; useItem rejects ids at or above 400.
    */
   static short[] itemCounts = new short[400];
   static Sprite2[] itemImages = new Sprite2[100];
   static Sprite2 itemSheet = null;
   /**
    * Item id per unit and equipment slot, -1 when empty; equipment slot n is stored at index n-1.
    */
   static short[][] equippedItems = new short[3][9];
   static short[] learnedSkillCount = new short[3];
   static int[] unitAttack = new int[3];
   static int[] unitDefense = new int[3];
   static int[] battleMoveRanges = new int[3];
   static int[] unitStrengthBonus = new int[3];
   static int[] unitStrength = new int[3];
   static int[] unitAgilityBonus = new int[3];
   static int[] unitAgility = new int[3];
   static int[] unitStaminaBonus = new int[3];
   static int[] unitStamina = new int[3];
   static int[] unitWisdomBonus = new int[3];
   static int[] unitWisdom = new int[3];
   static int[] unitEvade = new int[3];
   static int[] unitCrit = new int[3];
   static int[] unitAccuracy = new int[3];
   static int[] unitLuck = new int[3];
   static int[] unitSpareStat = new int[3];
   static short[] inventorySlots = new short[16];
   static short skillNone = 0;
   static short skillAttack = 1;
   static short skillDefense = 2;
   static short skillBurst = 3;
   static short skillGuard = 4;
   static short skillHeal = 5;
   static short skillPierce = 6;
   static short skillSwift = 7;
   static short skillRage = 8;
   static short skillSnare = 9;
   static short skillSpell = 10;
   static short skillRally = 11;
   static short skillSunder = 12;
   static short skillSilence = 13;
   static short skillFinal = 14;
   static Sprite2[][] skillSprites = null;
   static short[][] skillFrameBounds = null;
   static short[][][] skillFrames = null;
   static short[][] skillFrameSizes = null;
   static int pathStep = 0;
   static int ticks = 0;
   static int bossPhase = 0;
   /**
    * Learned skill ids per unit, with learnedSkillCount entries in use.
    */
   static short[][] learnedSkills = new short[3][15];
   static final byte[] zeroPad = {0, 0, 0, 0, 0, 0, 0};
   /**
    * Copies of the player's world position and facing, refreshed by updateState each frame. Facing
    * 0 is right, 1 up, 2 left and 3 down, matching stepX and stepY.
    */
   static int cursorX;
   static int cursorY;
   static int activeSide;
   /**
    * Successful steps since events were last re-armed; at 32 handleTileAction calls clearUsedFlags
    * and resets it.
    */
   static short moveCount;
   static int stageTimer;
   /**
    * Play time in milliseconds, grown in paint on each key press and saved with the game.
    */
   static long playTimeMillis;
   static long lastInputTime = 0L;
   static int killCount;
   static int deathCount = 0;
   static int winCount = 0;
   static int lossCount = 0;
   static int turnCount;
   static short fadeLevel = 150;
   public static ControlledSprite player = null;
   /**
    * Every map sprite: the NPCs of the current map, followed by player and partner once
    * refreshUnitsList adds them.
    */
   public static Vector sprites = new Vector<>();
   public static int scrollMaxX;
   public static int scrollMinX;
   private int saveSlot;
   static Sprite2[][] otherSprites;
   /**
    * Two frames per expression; loadExpressionImages fills rows 1..12 and leaves row 0 empty.
    */
   public static Sprite2[][] expressionSprites = new Sprite2[13][2];
   /**
    * Per clip, action and part: x, y, transform from mirrorMap, and an image id whose high byte is
    * the group (255 for standalone images) and whose low byte is the item.
    */
   static short[][][][] animClips;
   static short[][] animClipBounds;
   /**
    * 33-byte rows per actor template; byte 0 is the clip index into animClips.
    */
   static byte[][] actorTemplates;
   /**
    * Number of NPC records in the file before the first one for this map.
    */
   static int npcCount = 0;
   static boolean stageLoaded = false;
   static Sprite2[] spriteCache = new Sprite2[15];
   static int mapTier = 1;
   static int mapFlag = 0;
   /**
    * Follower that walks along the trail of points that extendPartnerTrail records from the
    * player's steps.
    */
   static DragScroller partner;
   static Sprite2[] uiImages = new Sprite2[12];
   static boolean panelHidden;
   static Sprite2 hudTarget;
   static String bannerText = null;
   /**
    * Banner animation state: [0] the black strip's width, [1] the text x, and [2] the strip's left
    * edge.
    */
   static int[] bannerPos = new int[3];
   static int bannerTimer = 0;
   /**
    * paint does work only on frames where frameCounter is a multiple of frameDivisor.
    */
   int frameDivisor = 1;
   static int frameCounter = 0;
   int fadeCount = 0;
   boolean moveBlocked = false;
   boolean attackBlocked = false;
   /**
    * Height of the black bars drawn at the top and bottom of the map; 0 hides them.
    */
   public static int letterboxHeight = 0;
   public static boolean shakeScreen = false;
   /**
    * Half-sprite offsets in each facing direction, used to move the event probe in checkEventArea
    * ahead of the player.
    */
   final int[] stepX = {Sprite.halfW, 0, -Sprite.halfW, 0};
   final int[] stepY = {0, -Sprite.halfH, 0, Sprite.halfH};
   static boolean firstTurn = true;
   public static int speedMultiplier = 1;
   public static int battleSpeed = 1;
   public static boolean skipTurn = false;
   public static boolean autoBattle = false;
   public static boolean easyMode = false;
   public static boolean refillBonus = false;
   public static int bonusCount = 3;
   public static int difficulty = 1;
   /**
    * Which side tryAutoMove tries first when a step is blocked; it flips after each failed slide.
    */
   static boolean preferClockwise = true;
   static boolean autoMoveEnabled = true;
   static int menuIndex = 0;
   static int lastMenuIndex = 0;
   static Sprite2[] bgSprites = new Sprite2[13];
   static boolean dialogOpen = false;
   static int scrollStep = 0;

   /**
    * Shares the app's sprite and registers this object as instance. player and partner are static,
    * so only the first screen creates them and later screens reuse them with their positions.
    */
   public GameWorld(MainCanvas mainCanvas) {
      super(mainCanvas);
      cachedSprite = BaseScreen.getApp().getSharedSprite();
      instance = this;
      if(player == null) {
         player = new ControlledSprite(this);
         partner = new DragScroller(this);
         player.visible = true;
         partner.visible = true;
      }

   }

   /**
    * Performs one step of starting a new game, chosen by counters[0]: release the sound and screen
    * images, reset the party and the script state, load the stage through enterStage, queue the
    * entry scripts for the move from stage 0, then show the world. The last step sets counters[0]
    * to 20, which callers test for completion.
    */
   public final void runLoadStep(int step) {
      if(ActionQueue.counters[0] == 0) {
         BaseScreen.getApp().getSound().release();
         this.onHide();
         enemyExtra = null;
         currentStage = step;
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 1) {
         // resetBattleData must run before enterStage, because loading the map applies saved or
         // initial flags on top of a clean party.
         this.resetBattleData();
         this.clearAllState();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 2) {
         this.enterStage(0, currentStage);
         // enterStage sets counters[1] to 20 only after its last step, so this step repeats over
         // many calls until then.
         if(ActionQueue.counters[1] >= 20) {
            ActionQueue.counters[0]++;
            ActionQueue.counters[1] = 0;
         }
      } else if(ActionQueue.counters[0] == 3) {
         // Transition records from stage 0 to the start stage hold the opening scripts.
         triggerEvents(0, currentStage);
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 4) {
         // A new game starts the play-time clock from zero on save slot 0.
         BaseScreen.getApp().showWorld();
         this.setSaveSlot(0);
         MainCanvas.playTimeBase = 0L;
         MainCanvas.sessionStart = System.currentTimeMillis();
         ActionQueue.counters[0] = 20;
      }

   }

   /**
    * Returns whether paint should go on to the soft and confirm actions. While a script command is
    * active, the key goes to it, and the result is the value ScriptRunner.handleKey returned.
    * Otherwise the key drives movement, and the result is false only when handleTileAction
    * returned 0, which happens when an event of trigger 8 or 2 fired in front of the player.
    */
   public final boolean canPointerAct(int key) {
      if(this.hasActiveCommands()) {
         if(!this.tryTrigger(key)) {
            return true;
         }
         return false;
      }

      if((this.handleTileAction(key) & 2) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Records a press for paint to read; actionPending false means the key is still held.
    */
   public final void onKeyPressed(int keyCode) {
      actionPending = false;
      pendingAction = keyCode;
   }

   /**
    * Only releasing the key that is being held marks it released, so letting go of another key
    * does not end the hold.
    */
   public final void onKeyReleased(int keyCode) {
      if(pendingAction == keyCode) {
         actionPending = true;
      }

      if(player.getState() == 1) {
         player.setState(1);
      }

   }

   /**
    * Splits text at the two-character marker "/n": part 1 is the text after it and any other part
    * the text before it. Without the marker, part 1 is the whole text and other parts are empty.
    * Example: "Sword/nA blade" gives "Sword" for part 0 and "A blade" for part 1.
    */
   public static final String pickLinePart(String text, int part) {
      int index = text.indexOf("/n");
      String after;
      String before;
      if(-1 == index) {
         after = text;
         before = "";
      } else {
         before = text.substring(0, index);
         after = text.substring(index + 2);
      }

      if(part == 1) {
         return after;
      }
      return before;
   }

   public final void paint(Graphics g) {
      frameCounter++;
      // The wrap keeps frameCounter small for the modulo tests that use it.
      if(frameCounter > 1000000) {
         frameCounter = 0;
      }

      // With frameDivisor 1 every frame is processed; with 2, only even frames are.
      if(frameCounter % this.frameDivisor != 0) {
         return;
      }

      this.updateState();
      int key;
      // A newly pressed key fires at once and restarts the hold timer.
      if(lastKeyCode != pendingAction) {
         lastKeyCode = pendingAction;
         key = pendingAction;
         keyHeldSince = System.currentTimeMillis();
      } else {
         // a held key repeats only after 150 ms
         if(System.currentTimeMillis() - keyHeldSince > 150L) {
            // A key held longer than 150 ms repeats on every processed frame, and until then it
            // counts as no key.
            key = lastKeyCode;
         } else {
            key = 0;
         }
      }

      int pointerAction = GameUtil.keyToAction(key);
      int softAction = GameUtil.keyToSoftAction(key);
      // Gaps of under 10 s between keys count in full, and longer gaps count as 5 s, so idle time
      // adds little. Example: a key 3 s after the last adds 3000 ms, and one after 60 s adds 5000
      // ms; the first key ever also adds 5000 ms because lastInputTime starts at 0.
      if(key != 0) {
         if(System.currentTimeMillis() - lastInputTime < 10000L) {
            playTimeMillis += System.currentTimeMillis() - lastInputTime;
         } else {
            playTimeMillis += 5000L;
         }

         lastInputTime = System.currentTimeMillis();
      }

      // The key was used by a script or blocked by an event: draw the frame and drop the key.
      if(!this.canPointerAct(key)) {
         pendingAction = 0;
         this.paintScene(g);
         return;
      }

      // Soft action 20003 comes from the bottom-right touch area that paintScene registers. It
      // opens a 28-short command only when no script is running: the command is set up by
      // ScriptRunner.initCommand with 251 and 77, slot 14 holds a count of 6, and slots 15..20
      // hold the values 94..99.
      if(softAction == 20003 && getLastEvent() == null) {
         short[] cmd = new short[28];
         statusTab = 0;
         ScriptRunner.initCommand(cmd, 251, (short)77);
         cmd[8] = 0;
         cmd[12] = 0;
         cmd[13] = 0;
         cmd[14] = 6;

         for(int i = 0; i < 6; i++) {
            cmd[15 + i] = (short)(94 + i);
         }

         ScriptRunner.queueCommand(cmd);
         pendingAction = 0;
      }

      // Confirm first tries trigger-6 events in front of the player, then trigger-4 events, and
      // otherwise selects the sprite that selectUnitAt linked to the player. Each of these paths
      // returns before paintScene, so nothing is drawn on that frame.
      if(pointerAction == 20000) {
         if(this.checkAnyEvent(activeSide, cursorX, cursorY, 6)) {
            pendingAction = 0;
            return;
         }

         if(this.checkAnyEvent(activeSide, cursorX, cursorY, 4)) {
            pendingAction = 0;
            return;
         }

         Sprite target = player.getParent();
         if(target != null) {
            target.setSelected(true);
            target.processFrames(true);
            return;
         }
      }

      // Soft action 20001 comes from the bottom-left touch area and opens a command set up with
      // 251 and 11, after loading the two text icons it needs.
      if(softAction == 20001) {
         loadCommonText();
         short[] cmd = new short[28];
         statusTab = 0;
         ScriptRunner.initCommand(cmd, 251, (short)11);
         cmd[8] = 0;
         ScriptRunner.queueCommand(cmd);
         pendingAction = 0;
      }

      this.paintScene(g);
      // The key is cleared only after release, so a held key stays in pendingAction for the repeat
      // logic.
      if(actionPending) {
         pendingAction = 0;
      }

   }

   /**
    * Draws nothing unless this screen is the app's current one. The camera follows the player only
    * while no script command is active, and the map and units are redrawn only when mapDirty is
    * set. The two corner touch areas are registered each frame, and paintSprites then runs the top
    * script over the map.
    */
   public final void paintScene(Graphics g) {
      if(BaseScreen.getApp().getScreen() != this) {
         return;
      }

      // Clearing the flag before drawing lets paintSprites or drawRain set it again for the next
      // frame.
      if(mapDirty) {
         if(getLastEvent() == null) {
            updateViewport();
         }

         mapDirty = false;
         this.updateUnits();
         this.paintMap(g);
      }

      GameUtil.addTouchArea(1, 20003, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
      GameUtil.addTouchArea(1, 20001, 0, GameUtil.screenHeight() - 30, 30, 30);
      this.paintSprites(g);
   }

   /**
    * Draws the visible tiles of each layer, from the highest layer index down to 0, so layer 0
    * ends up on top. Units are drawn row by row during the first pass only, and map objects row by
    * row on every layer. Example: cameraY 40, 16-pixel tiles and a 320-pixel screen give rows 2 up
    * to, but not including, row 23. Objects are drawn two rows further down and four columns
    * further to each side, so objects that begin just off screen still appear.
    */
   public final void paintMap(Graphics g) {
      if(shakeScreen) {
         g.translate(GameUtil.randomInt(0, 5) - 2, GameUtil.randomInt(0, 5) - 2);
      }

      int firstRow = cameraY / GameUtil.tileHeight;
      int firstCol = cameraX / GameUtil.tileWidth;
      int lastRow = (cameraY + GameUtil.screenHeight()) / GameUtil.tileHeight + 1;
      int lastCol = (cameraX + GameUtil.screenWidth()) / GameUtil.tileWidth + 1;
      int objectRowEnd = lastRow + 2;
      int objectRowStart = firstRow;
      MainCanvas.getSound().play(GameUtil.musicTrack);
      int rowCount = tileMap.getMapRows();
      tileMap.getMapCols();
      // Near the map's bottom, the object rows stop at the map's last row.
      if(lastRow >= rowCount - 1) {
         objectRowEnd = rowCount;
      }

      int objectColStart = firstCol - 4;
      if(objectColStart < 0) {
         objectColStart = 0;
      }

      int objectColEnd = lastCol + 4;
      if(objectColEnd >= tileMap.getMapCols()) {
         objectColEnd = tileMap.getMapCols() - 1;
      }

      // Objects of each layer are drawn after its tiles, and the units in the first layer pass, so
      // later layers cover them.
      for(int layer = TileMap.mapCount - 1; layer >= 0; layer--) {
         for(int row = firstRow; row < lastRow; row++) {
            for(int col = firstCol; col < lastCol; col++) {
               tileMap.drawTile(g, layer, col, row, col * GameUtil.tileWidth - cameraX, row * GameUtil.tileHeight - cameraY, 0);
            }
         }

         for(int row = objectRowStart; row < objectRowEnd; row++) {
            if(layer == TileMap.mapCount - 1) {
               this.paintUnits(g, row);
            }

            tileMap.drawSprites(g, layer, row, objectColStart, objectColEnd, 0);
         }
      }

      if(shakeScreen) {
         // Undoes the shake offset so the overlays below are not shaken.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
      }

      if(letterboxHeight > 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameUtil.screenWidth(), letterboxHeight);
         g.fillRect(0, GameUtil.screenHeight() - letterboxHeight, GameUtil.screenWidth(), letterboxHeight + 1);
         drawRepeatedBar(g, letterboxHeight);
      }

      // A slot runs while its timer is above 0, and each frame adds 1. A slot whose duration is
      // below 200 ends once the timer passes it, freeing the rain dots if it was rain. Example: a
      // duration of 50 ends the effect after the frame on which the timer reaches 51.
      for(int i = 0; i < effectTypes.length; i++) {
         if(effectTimers[i] > 0L) {
            if(effectTypes[i] == 1) {
               this.drawRain(g, i);
            }

            effectTimers[i] += 1L;
            if(effectDurations[i] < 200 && effectTimers[i] > effectDurations[i]) {
               if(effectTypes[i] == 1) {
                  rainDots = null;
               }

               effectTypes[i] = -1;
               effectDurations[i] = 0;
               effectTimers[i] = 0L;
               System.gc();
            }
         }
      }

      if(pendingFxFrames >= 0) {
         GameUtil.drawScoreDigits(g, pendingFxFrames, 5, 5, 0, 1);
         pendingFxFrames--;
         // Only the first event whose id matches has its unused scripts queued.
         if(pendingFxFrames == 0) {
            int i = 0;
            while(i < mapEventCount) {
               if(pendingFxId != mapEvents[i][7]) {
                  i++;
                  continue;
               }

               byte[] event = mapEvents[i];
               byte count = event[8];

               for(int j = 0; j < count; j++) {
                  short[] cmd = findCommandById(event[8 + j + 1]);
                  if(cmd != null && (cmd[6] & 8) == 0) {
                     ScriptRunner.queueCommand(cmd);
                  }
               }
               break;
            }

            pendingFxFrames = -1;
         }
      }

      if(bannerTimer > 0) {
         this.drawBanner(g, bannerText);
      }

      // The hint image is loaded on the first frame and drawn from the next. Both corner icons bob
      // by up to 2 pixels with frameCounter % 3.
      if(hintImage == null) {
         hintImage = GameUtil.loadSpriteFrame((byte)6, 9, "text");
      } else {
         hintImage.draw(g, 3, GameUtil.screenHeight() - 4 - frameCounter % 3, Graphics.BOTTOM | Graphics.LEFT);
      }

      GameUtil.hudIcons[7].draw(g, GameUtil.screenWidth() - 4, GameUtil.screenHeight() - 4 - frameCounter % 3, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Collects the sprites of one tile row that are enabled, active and not dead, sorts them by
    * world y so that lower sprites draw in front, and draws those whose screen bounds overlap the
    * screen.
    */
   public final void paintUnits(Graphics g, int row) {
      int count = 0;

      for(int i = 0; i < 50; i++) {
         rowSelection[i] = 0;
      }

      for(short i = 0; i < sprites.size(); i++) {
         if(((Sprite)sprites.elementAt(i)).isEnabled() && ((Sprite)sprites.elementAt(i)).isActive() && !((Sprite)sprites.elementAt(i)).isDead()
               && ((Sprite)sprites.elementAt(i)).getTileRow() == row) {
            rowSelection[count] = i;
            count++;
         }
      }

      this.sortByY(rowSelection, count);

      for(short i = 0; i < count; i++) {
         Sprite unit = (Sprite)sprites.elementAt(rowSelection[i]);
         if(unit.getLeft() <= GameUtil.screenWidth() && unit.getRight() >= 0 && unit.getTop() <= GameUtil.screenHeight() && unit.getBottom() >= 0) {
            unit.render(g);
         }
      }

   }

   /**
    * Recomputes screen positions of enabled sprites from the current camera; paintScene calls it
    * after the camera may have moved and before drawing.
    */
   public final void updateUnits() {
      for(int i = 0; i < sprites.size(); i++) {
         Sprite unit = (Sprite)sprites.elementAt(i);
         if(unit.isEnabled()) {
            unit.updateScreenPos();
         }
      }

   }

   /**
    * Caches the player's position and facing for the event probes in this frame, and advances tile
    * animation using frameCounter.
    */
   public final void updateState() {
      cursorX = player.getWorldX();
      cursorY = player.getWorldY();
      activeSide = player.getDirection();
      tileMap.advanceAnimation(frameCounter);
      this.noopTick();
   }

   /**
    * Compares the length of a text entry with textLength; an entry that was not loaded for this
    * stage is null and throws.
    */
   public static final boolean checkTextLength(int index) {
      return textTable[index].length() == textLength;
   }

   /**
    * Passes the key to the top command on eventStack that lacks flag 8, found by scanning down
    * from the top; canPointerAct calls this only when such a command exists. Commands flagged 1
    * are then removed and passed to applyCommand. Types 3, 8, 100 and 101 clear mapDirty so the
    * map is not repainted under them. Returns the negation of ScriptRunner.handleKey.
    */
   public final boolean tryTrigger(int key) {
      if(eventStack.size() <= 0) {
         return false;
      }

      int i = eventStack.size() - 1;
      short[] event;
      do {
         event = (short[])eventStack.elementAt(i);
         i--;
      } while((event[6] & 8) != 0 && i >= 0);

      boolean handled = ScriptRunner.handleKey(event, key);

      // Walks from the top down so that removing an entry does not shift the entries still to be
      // visited.
      for(int j = eventStack.size() - 1; j >= 0; j--) {
         short[] cmd = (short[])eventStack.elementAt(j);
         if((cmd[6] & 1) != 0) {
            eventStack.removeElementAt(j);
            applyCommand(cmd);
         }
      }

      if(event[5] == 3 || event[5] == 8 || event[5] == 100 || event[5] == 101) {
         mapDirty = false;
      }

      return !handled;
   }

   /**
    * Runs the draw step of the top command that lacks flag 8 through ScriptRunner.runCommand, then
    * removes commands flagged 1. When runCommand returns true and the type is not 3, it calls
    * itself so the next top command also runs this frame. The recursion ends on an empty stack
    * (which sets mapDirty), a stack where every command is flagged 8, a false result, or type 3.
    */
   public final void paintSprites(Graphics g) {
      if(eventStack.size() <= 0) {
         mapDirty = true;
         return;
      }

      int i = eventStack.size() - 1;
      short[] event;
      do {
         event = (short[])eventStack.elementAt(i);
         i--;
      } while((event[6] & 8) != 0 && i >= 0);

      if((event[6] & 8) != 0) {
         return;
      }

      boolean drawn = ScriptRunner.runCommand(g, event);
      short eventType = event[5];

      for(int j = eventStack.size() - 1; j >= 0; j--) {
         short[] cmd = (short[])eventStack.elementAt(j);
         if((cmd[6] & 1) != 0) {
            eventStack.removeElementAt(j);
            applyCommand(cmd);
         }
      }

      if(drawn && eventType != 3) {
         this.paintSprites(g);
      }

   }

   /**
    * Empties the inventory slots, forgets every used command and stops all running scripts for a
    * new game.
    */
   public final void clearAllState() {
      for(int i = 0; i < inventorySlots.length; i++) {
         inventorySlots[i] = 0;
      }

      usedCommandCount = 0;
      eventStack.removeAllElements();
   }

   /**
    * True when any stacked command lacks flag 8; used commands do not count.
    */
   public final boolean hasActiveCommands() {
      for(int i = 0; i < eventStack.size(); i++) {
         if((((short[])eventStack.elementAt(i))[6] & 8) == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Looks in the running stack first, for a command with this id and either the current stage or
    * a stage whose high nibble is 0xF0; then it looks in commandList, which holds only such stages
    * already. Returns null when neither has the id. Ids are stored as signed bytes both in events
    * and in element 2 of a command, so ids from 128 up compare as the same negative value on both
    * sides.
    */
   public static final short[] findCommandById(short id) {
      for(int i = 0; i < eventStack.size(); i++) {
         short[] command = (short[])eventStack.elementAt(i);
         if(command[2] == id && (command[3] == currentStage || (command[3] & 0xf0) == 240)) {
            return command;
         }
      }

      for(int i = 0; i < commandCount; i++) {
         if(commandList[i][2] == id) {
            return commandList[i];
         }
      }

      return null;
   }

   /**
    * For each transition record from fromStage to toStage, queues its unused scripts from the last
    * listed id to the first. Stage bytes are compared unsigned, so stages up to 255 match.
    */
   public static final void triggerEvents(int fromStage, int toStage) {
      for(int i = 0; i < eventData.length; i++) {
         if(fromStage == (eventData[i][0] & 0xff) && toStage == (eventData[i][1] & 0xff)) {
            for(int idx = eventData[i].length - 2 - 1; idx >= 0; idx--) {
               short[] cmd = findCommandById(eventData[i][2 + idx]);
               if((cmd[6] & 8) == 0) {
                  ScriptRunner.queueCommand(cmd);
               }
            }
         }
      }

   }

   /**
    * Builds a probe in world pixels that is one sprite wide and 10 pixels tall, lies just above
    * the player's reference point, and is moved half a sprite in the facing direction. The probe
    * is tested against the event's tile rectangle, whose right and bottom edges are inclusive. The
    * event fires only when bit 0 of its flags is clear and the other bits equal trigger. Example:
    * left 3 with width 2 stores 5 in [5], so the area spans 5 - 3 + 1 = 3 tiles.
    */
   public final boolean checkEventArea(byte[] event, int trigger) {
      if(GameUtil.rectsOverlap(event[3] * GameUtil.tileWidth, event[4] * GameUtil.tileHeight, (event[5] - event[3] + 1) * GameUtil.tileWidth,
            (event[6] - event[4] + 1) * GameUtil.tileHeight,
            player.getScreenX() + this.stepX[activeSide] + cameraX - (player.getSpriteWidth() >> 1),
            player.getScreenY() - 10 + this.stepY[activeSide] + cameraY, player.getSpriteWidth(), 10) && (event[1] & 1) == 0
            && (event[1] & 0xfffe) == trigger) {
         eventPayload = event;
         return runEvent(event);
      }
      return false;
   }

   /**
    * Queues each unused script of the event and returns true if any queue call did. Trigger-8
    * events always return false, so they run their scripts without stopping the step or the event
    * scan that follows.
    */
   public static final boolean runEvent(byte[] event) {
      boolean result = false;
      byte count = event[8];

      for(int i = 0; i < count; i++) {
         short[] cmd = findCommandById(event[8 + i + 1]);
         if(cmd != null && (cmd[6] & 8) == 0) {
            result |= ScriptRunner.queueCommand(cmd);
         }
      }

      if((event[1] & 0xfffe) == 8) {
         return false;
      }
      return result;
   }

   /**
    * Links the first enabled, visible, living sprite other than player and partner whose position
    * lies within half a tile of the given point. Player and sprite become each other's parent, and
    * the sprite's chase resets, so every such sprite must be a ChaserSprite. Later matches are
    * ignored, and the player's link is cleared when nothing is found.
    */
   public final boolean selectUnitAt(int worldX, int worldY) {
      boolean found = false;

      for(int i = 0; i < sprites.size(); i++) {
         Sprite unit = (Sprite)sprites.elementAt(i);
         if(unit.isEnabled() && unit.isVisible() && !unit.isDead() && unit != this.getPlayer() && unit != this.getPartner()) {
            int unitX = unit.getWorldX();
            int unitY = unit.getWorldY();
            int radiusX = GameUtil.tileWidth / 2;
            int radiusY = GameUtil.tileHeight / 2;
            if(!found && GameUtil.circlesOverlap(unitX, unitY, worldX, worldY, radiusX, radiusY)) {
               found = true;
               unit.setSelected(true);
               this.getPlayer().setParent(unit);
               unit.setParent(this.getPlayer());
               ((ChaserSprite)unit).resetChase();
            }
         }
      }

      if(!found) {
         this.getPlayer().setParent(null);
      }

      return found;
   }

   /**
    * Approach triggers 6 and 4 fire only when approachTrigger is true, and triggers 2 and 8 only
    * when it is false; the event must also be armed. When at least one script is queued, it stops
    * the player and returns true.
    */
   public final boolean checkEventTrigger(byte[] event, boolean approachTrigger) {
      if((event[1] & 1) == 0 && ((event[1] & 0xfffe) == 6 && approachTrigger || (event[1] & 0xfffe) == 4 && approachTrigger
            || (event[1] & 0xfffe) == 2 && !approachTrigger || (event[1] & 0xfffe) == 8 && !approachTrigger)) {
         short queued = 0;
         eventPayload = event;
         byte count = event[8];

         for(int i = 0; i < count; i++) {
            short[] cmd = findCommandById(event[8 + i + 1]);
            if(cmd != null && (cmd[6] & 8) == 0 && ScriptRunner.queueCommand(cmd)) {
               queued++;
            }
         }

         if(queued == 0) {
            return false;
         }

         player.setState(0);
         return true;
      }
      return false;
   }

   /**
    * Draws the text four times in the outline colour, offset by one pixel left, right, up and
    * down, then once in the fill colour on top.
    */
   public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Black text with a white outline.
    */
   public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
      drawOutlinedText(g, text, x, y, anchor, 0, 16777215);
   }

   /**
    * Takes corner coordinates and passes width and height to drawFrame.
    */
   public static final void drawPanel(Graphics g, int x1, int y1, int x2, int y2) {
      // drawBattleBg tests this flag right after drawing the panel.
      panelHidden = false;
      GameUtil.drawFrame(0, g, x1, y1, x2 - x1, y2 - y1, 13142345);
   }

   /**
    * Steps turnIndex to the next party slot, wrapping at partySize and skipping slots marked -1.
    * At least one slot below partySize must be live, or the loop does not end.
    */
   public static final void advanceTurnIndex() {
      do {
         turnIndex++;
         if(turnIndex >= partySize) {
            turnIndex = 0;
         }
      } while(turnSlots[turnIndex] == -1);
   }

   /**
    * Takes a fallen party slot out of the turn rotation, which advanceTurnIndex skips.
    */
   public static final void onUnitDown(int slot) {
      turnSlots[slot] = noneIndex;
   }

   /**
    * Re-arms every event on the map by clearing bit 0, so events that fire once can fire again.
    */
   public final void clearUsedFlags() {
      for(short i = 0; i < mapEventCount; i++) {
         mapEvents[i][1] &= ~1;
      }

   }

   /**
    * Performs one step of entering a stage, chosen by counters[1]: record the stages, load the map
    * through loadMapData until counters[2] reaches 20, reapply script effects, then place the
    * cursor, start the music and stop player and partner. The last step sets counters[1] to 20.
    */
   public final void enterStage(int fromStage, int toStage) {
      if(ActionQueue.counters[1] == 0) {
         currentStage = (short)toStage;
         previousStage = (short)fromStage;
         ActionQueue.counters[1]++;
      } else if(ActionQueue.counters[1] == 1) {
         // loadMapData resets counters[2] to 0 here when it finishes, so the next map load starts
         // at its first step.
         this.loadMapData(toStage);
         if(ActionQueue.counters[2] >= 20) {
            ActionQueue.counters[2] = 0;
            ActionQueue.counters[1]++;
         }
      } else if(ActionQueue.counters[1] == 2) {
         ScriptRunner.reapplyEffects();
         ActionQueue.counters[1]++;
      } else if(ActionQueue.counters[1] == 3) {
         cursorX = (short)(startX + cameraX);
         cursorY = (short)(startY + cameraY);
         if(toStage != 0 && toStage != 32) {
            if(toStage != 4 && toStage != 9 && toStage != 10 && toStage != 21 && toStage != 27 && toStage != 28 && toStage != 33 && toStage != 39
                  && toStage != 40 && toStage != 50 && toStage != 52 && toStage != 54) {
               GameUtil.musicTrack = "/mid/1.mid";
            } else {
               GameUtil.musicTrack = "/mid/1.mid";
            }
         } else {
            GameUtil.musicTrack = "/mid/1.mid";
         }

         MainCanvas.getSound().play(GameUtil.musicTrack);
         player.setState(0);
         partner.setState(0);
         ActionQueue.counters[1] = 20;
      }

   }

   /**
    * Always returns true after updating the camera.
    */
   public static final boolean updateViewport() {
      updateCamera();
      return true;
   }

   /**
    * Redraws the map and re-syncs the camera, for example after a battle.
    */
   public final void refresh() {
      mapDirty = true;
      updateViewport();
   }

   /**
    * Clears what the last battle left and loads the skill clips that the effects draw.
    */
   public static void resetBattle() {
      // The HP bars start 24 pixels above hudTop.
      barY = hudTop - 24;
      effectFrame = -1;
      hitResult = 0;
      battleResult = 0;
      wheelTurn = 0;
      loadSkillImages();
   }

   /**
    * Loads the banner of the result screen with the rest of the battle, so the rewards show at
    * once.
    */
   public static void loadRewards(short[] battle) {
      GameUtil.hudIcons[3] = GameUtil.loadSpriteFrame((byte)6, 6, "text");
   }

   /**
    * Adds the player's new position to the partner's trail only when the player actually moved, so
    * a blocked step leaves the trail unchanged.
    */
   public static final void extendPartnerTrail(int previousX, int previousY) {
      if(previousX != player.getWorldX() || previousY != player.getWorldY()) {
         partner.addPoint(player.getWorldX(), player.getWorldY());
      }

   }

   /**
    * Resets the party for a new game. Equipment is cleared before stats are computed, so no item
    * effects apply; levels are set to 1 before computeNextExp and recomputeStats; and HP and MP
    * are filled only after their maximums exist. Example: at level 1, computeNextExp gives 2*2*2/4
    * + 115 = 117.
    */
   public final void resetBattleData() {
      for(int i = 0; i < 3; i++) {
         for(int idx = 0; idx < equippedItems[i].length; idx++) {
            equippedItems[i][idx] = -1;
         }

         unitLevels[i] = 1;
         unitExp[i] = 0;
         computeNextExp(i);
         recomputeStats(i);
         unitHp[i] = unitHpMax[i];
         unitMp[i] = unitMpMax[i];
         learnedSkillCount[i] = 0;
      }

      for(int i = 0; i < itemCounts.length; i++) {
         itemCounts[i] = 0;
      }

      // A new game starts with 50 money and ten each of items 0 and 7.
      money = 50;
      turnSerialAux = 0;
      turnSerial = 0;
      itemCounts[0] = 10;
      itemCounts[7] = 10;

      // learnedSkillCount was set to 0 above, so this appends each hero's starting skills from
      // position 0.
      for(int i = 0; i < partySize; i++) {
         for(short j = 0; j < formationSlots[partyOrderIds[i]].length; j++) {
            learnedSkills[i][learnedSkillCount[i]++] = formationSlots[partyOrderIds[i]][j];
         }
      }

      killCount = 0;
      deathCount = 0;
      winCount = 0;
      lossCount = 0;
      playTimeMillis = 0L;
      turnCount = 0;
   }

   /**
    * Turns a key into movement. The result has value 2 when the key is an action, when it is not a
    * direction, or when a step was attempted, and 0 when an event of trigger 8 or 2 in front of
    * the player stopped the step. Up, down, left and right set facing 1, 3, 2 and 0.
    */
   public final byte handleTileAction(int key) {
      if(GameUtil.keyToAction(key) != 0) {
         return 2;
      }

      int direction = GameUtil.keyToDirection(key);
      if(Canvas.UP == direction) {
         activeSide = 1;
      } else if(Canvas.DOWN == direction) {
         activeSide = 3;
      } else if(Canvas.LEFT == direction) {
         activeSide = 2;
      } else {
         // With no direction held, a walking player stops.
         if(Canvas.RIGHT != direction) {
            if(player.getState() == 1) {
               player.setState(0);
            }

            return 2;
         }

         activeSide = 0;
      }

      player.setDirection(activeSide);
      byte result = 0;
      int previousX = player.getWorldX();
      int previousY = player.getWorldY();
      // Events in front are checked before moving. Trigger-8 events run their scripts but never
      // stop the step, while a trigger-2 event that queued a script does.
      if(!this.checkAnyEvent(activeSide, cursorX, cursorY, 8) && !this.checkAnyEvent(activeSide, cursorX, cursorY, 2)) {
         result |= 2;
         player.setState(1);
         // Only successful steps count toward re-arming events.
         if(this.tryAutoMove(activeSide)) {
            moveCount++;
            if(moveCount >= 32) {
               this.clearUsedFlags();
               moveCount = 0;
            }
         }

         extendPartnerTrail(previousX, previousY);
      } else {
         player.setState(0);
      }

      mapDirty = true;
      return result;
   }

   /**
    * Only trigger is used; the position comes from the fields that updateState cached. It returns
    * at the first event that reports true, so events returning false, such as trigger 8, let the
    * scan go on to later events.
    */
   public final boolean checkAnyEvent(int direction, int worldX, int worldY, int trigger) {
      for(short i = 0; i < mapEventCount; i++) {
         if(this.checkEventArea(mapEvents[i], trigger)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Tries a step in the given direction. When blocked, and the step did not change the player's
    * linked sprite, it tries one neighbouring direction. Example: blocked facing 1 tries (1+1)%4 =
    * 2 when preferClockwise is true and (1+3)%4 = 0 when it is false.
    */
   public final boolean tryAutoMove(int direction) {
      Sprite parentBefore = player.getParent();
      boolean moved;
      if(direction == 1) {
         moved = player.moveUp(false, 0);
      } else if(direction == 3) {
         moved = player.moveDown(false, 0);
      } else if(direction == 2) {
         moved = player.moveLeft(false, 0);
      } else {
         moved = player.moveRight(false, 0);
      }

      Sprite parentAfter = player.getParent();
      // A changed parent means the step ran into a sprite, so no slide is tried then.
      if(!moved && autoMoveEnabled && parentBefore == parentAfter) {
         // blocked: try sliding sideways, alternating the side on each failure
         int alternative = (direction + 3) % 4;
         if(preferClockwise) {
            alternative = (direction + 1) % 4;
         }

         if(alternative == 1) {
            moved = player.moveUp(false, 0);
         } else if(alternative == 3) {
            moved = player.moveDown(false, 0);
         } else if(alternative == 2) {
            moved = player.moveLeft(false, 0);
         } else {
            moved = player.moveRight(false, 0);
         }

         if(!moved) {
            preferClockwise = !preferClockwise;
         }
      }

      return moved;
   }

   /**
    * Max HP of an enemy-table row. Example: level 10 gives (10 + 10*12/8)*10 + 10*15 = 25*10 + 150
    * = 400.
    */
   public static final int calcMaxHp(short enemyId) {
      int level = enemyLevels[enemyId] % 100;
      return (10 + level * (level + 2) / 8) * 10 + level * 15;
   }

   /**
    * Damage a party unit deals to an enemy. Skill id 32767 means a plain attack, which uses the
    * unit's attack minus a level term. Any other skill uses calcSkillEffect, where the +15 and -15
    * cancel out. The result is at least 1 before damageScale. Example: plain attack 50 against
    * level 4: 50 + 20 - 120 / 16 = 63, minus 15 = 48, divided by 10 = 4.
    */
   public static final int calcDamage(int unitIndex, int enemyId, short skillId) {
      int level = enemyLevels[enemyId] % 100;
      int unitLevel = unitLevels[unitIndex];
      int damage;
      if(skillId == 32767) {
         damage = unitAttack[unitIndex] + 20 - level * (level + 2) * 5 / 16;
      } else {
         // Example: a skill of power 3 used at unit level 5 gives 40 + 2*5*5 = 90, which becomes 9
         // after the +15, -15 and division by 10.
         damage = calcSkillEffect(skillId, unitLevel) + 15;
      }

      damage -= 15;
      int result = damage / 10;
      if(result <= 0) {
         result = 1;
      }

      return result * damageScale;
   }

   /**
    * Skill effect before scaling. Example: power 3 at level 5 gives 40 + 2*5*(3+2) = 90.
    */
   public static final int calcSkillEffect(short skillId, int level) {
      return 40 + 2 * level * (skillPowers[skillId] + 2);
   }

   /**
    * Skill cost from power alone. Example: power 3 gives 80 + 3*(6+9) = 125, and power 0 gives 80.
    */
   public static final int calcSkillCost(int unused, short skillId) {
      return 80 + skillPowers[skillId] * (skillPowers[skillId] * 2 + 9);
   }

   /**
    * Damage an enemy deals to a party unit. The base comes from the enemy level minus defenseMod
    * of the unit at damageIndex, and skills add calcSkillEffect at the enemy's level. A defending
    * target takes a random 0 to 50 percent of it. Example: level 4 gives 4*(40 + 24*3/4)/5 =
    * 4*58/5 = 46, which is 4 after the division by 10 when defenseMod is 0. The result is at least
    * 1.
    */
   public static final int calcAttackPower(int enemyId, int skillId, int targetIndex) {
      int level = enemyLevels[enemyId] % 100;
      int damage = 4 * (40 + level * (level + 2) * 3 / 4) / 5 - defenseMod[damageIndex];
      if(skillId != 32767) {
         damage += calcSkillEffect((short)skillId, level);
      }

      if(defendFlags[targetIndex] != 0) {
         damage = damage * GameUtil.randomInt(0, 50) / 100;
      }

      int result = damage / 10;
      if(result <= 0) {
         result = 1;
      }

      return result;
   }

   /**
    * Experience for beating an enemy; integer division happens before expScale. Example: enemy
    * level 4 against unit level 2 gives (9 + 60)*4/2 = 138.
    */
   public static final int calcGain(int enemyId, int unitIndex) {
      short level = enemyLevels[enemyId];
      return ((level - 1) * (level - 1) + 60) * level / unitLevels[unitIndex] * expScale;
   }

   /**
    * Base stats must come first, because derived stats are built from them.
    */
   public static final void recomputeStats(int unitIndex) {
      computeBaseStats(unitIndex);
      computeDerivedStats(unitIndex);
   }

   /**
    * Rebuilds strength, agility, stamina and wisdom from level with the class formula, using n =
    * L*(L+2). Permanent bonuses are then added, and equipment effects applied in mode 1. Example:
    * class 0 at level 1 has n = 3, giving strength 15 + 5/5 = 16, agility 13 + 1 = 14, stamina 10
    * + 2/2 = 11 and wisdom 10 + 1 = 11.
    */
   public static final void computeBaseStats(int unitIndex) {
      int heroClass = unitCommands[partyOrderIds[unitIndex]];
      if(heroClass == 0) {
         unitStrength[unitIndex] = 15 + (2 * unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) - 1) / 5;
         unitAgility[unitIndex] = 13 + unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) / 3;
         unitStamina[unitIndex] = 10 + (unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) - 1) / 2;
         unitWisdom[unitIndex] = 10 + unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) / 3;
      } else if(heroClass == 1) {
         unitStrength[unitIndex] = 15 + (unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) - 1) / 2;
         unitAgility[unitIndex] = 13 + (unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) + 1) / 4;
         unitStamina[unitIndex] = 10 + (2 * unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) - 3) / 3;
         unitWisdom[unitIndex] = 10 + unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) / 3;
      } else {
         unitStrength[unitIndex] = 15 + (unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) + 1) / 4;
         unitAgility[unitIndex] = 13 + unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) / 3;
         unitStamina[unitIndex] = 10 + unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) / 3;
         unitWisdom[unitIndex] = 10 + (2 * unitLevels[unitIndex] * (unitLevels[unitIndex] + 2) - 3) / 3;
      }

      unitStrength[unitIndex] += unitStrengthBonus[unitIndex];
      unitAgility[unitIndex] += unitAgilityBonus[unitIndex];
      unitStamina[unitIndex] += unitStaminaBonus[unitIndex];
      unitWisdom[unitIndex] += unitWisdomBonus[unitIndex];

      for(int i = 0; i < equippedItems[unitIndex].length; i++) {
         if(equippedItems[unitIndex][i] != -1) {
            applyItemEffects(unitIndex, equippedItems[unitIndex][i], 1);
         }
      }

   }

   /**
    * Rebuilds max HP and MP, attack and defense from the base stats, then applies equipment
    * effects in mode 2 and the permanent attack and defense mods. Example: level 1 with strength
    * 16, agility 14, stamina 11 and wisdom 11 gives HP max 15 + 110 = 125, MP max 10 + 110 = 120,
    * attack 3*46/4 = 34 and defense 14 + 5 = 19, before extras.
    */
   public static final void computeDerivedStats(int unitIndex) {
      unitHpMax[unitIndex] = unitHpExtra[unitIndex] + unitLevels[unitIndex] * 15 + unitStamina[unitIndex] * 10;
      unitMpMax[unitIndex] = unitMpExtra[unitIndex] + unitLevels[unitIndex] * 10 + unitWisdom[unitIndex] * 10;
      unitAttack[unitIndex] = 3 * (unitStrength[unitIndex] * 2 + unitAgility[unitIndex]) / 4;
      unitDefense[unitIndex] = unitAgility[unitIndex] + unitStamina[unitIndex] / 2;

      for(int i = 0; i < equippedItems[unitIndex].length; i++) {
         if(equippedItems[unitIndex][i] != -1) {
            applyItemEffects(unitIndex, equippedItems[unitIndex][i], 2);
         }
      }

      unitAttack[unitIndex] += attackMod[unitIndex];
      unitDefense[unitIndex] += defenseMod[unitIndex];
   }

   /**
    * Experience needed for the next level: (L+1)^3/4 + 115. Example: level 1 needs 117 and level
    * 10 needs 1331/4 + 115 = 447.
    */
   public static final int computeNextExp(int unitIndex) {
      unitExpNext[unitIndex] = (unitLevels[unitIndex] + 1) * (unitLevels[unitIndex] + 1) * (unitLevels[unitIndex] + 1) / 4 + 115;
      return unitExpNext[unitIndex];
   }

   /**
    * Adds gain and levels the unit up while experience covers the threshold, carrying the
    * remainder over. Each level restores full HP and MP and adds 5 to unitGainSum. At level 40
    * experience is held at the threshold. Example: level 1 with 100 experience gains 50; 150 - 117
    * leaves 33 at level 2, whose next threshold is 27/4 + 115 = 121.
    */
   public static final String addExperience(int gain, int unitIndex) {
      computeNextExp(unitIndex);
      unitExp[unitIndex] += gain;
      String result = null;

      while(unitExp[unitIndex] >= unitExpNext[unitIndex]) {
         if(unitLevels[unitIndex] >= 40) {
            unitLevels[unitIndex] = 40;
            unitExp[unitIndex] = unitExpNext[unitIndex];
            break;
         }

         if(unitExp[unitIndex] >= unitExpNext[unitIndex]) {
            unitExp[unitIndex] -= unitExpNext[unitIndex];
            unitLevels[unitIndex]++;
            computeNextExp(unitIndex);
            recomputeStats(unitIndex);
            unitHp[unitIndex] = unitHpMax[unitIndex];
            unitMp[unitIndex] = unitMpMax[unitIndex];
            unitGainSum[unitIndex] += 5;
         }
      }

      return result;
   }

   /**
    * Uses the item with mode 1.
    */
   public static final short useItem(int itemId, int unitIndex, int unused) {
      return useItem(itemId, unitIndex, unused, 1);
   }

   /**
    * For equipment (slot 1..9) the unit needs at least one owned copy. Any item already in that
    * slot goes back to the inventory, and the result is 0. Consumables (slot 0) are allowed even
    * at count 0, are not subtracted here, and return the value of their first effect. Returns -1
    * when the item is rejected.
    */
   public static final short useItem(int itemId, int unitIndex, int unused, int mode) {
      // low nibble of the item type is the equipment slot (1..9), 0 means consumable
      int slot = itemTypes[itemId] & 0xf;
      if(itemId < itemCounts.length && (itemCounts[itemId] > 0 || slot == 0)) {
         int result = 0;
         if(slot >= 1 && slot <= 9) {
            if(equippedItems[unitIndex][slot - 1] >= 0) {
               itemCounts[equippedItems[unitIndex][slot - 1]]++;
            }

            itemCounts[itemId]--;
            equippedItems[unitIndex][slot - 1] = (short)itemId;
            recomputeStats(unitIndex);
         } else {
            // recomputeStats rebuilds these stats, so a boost is kept in their bonus fields
            int strength = unitStrength[unitIndex];
            int stamina = unitStamina[unitIndex];
            int agility = unitAgility[unitIndex];
            int wisdom = unitWisdom[unitIndex];
            int attack = unitAttack[unitIndex];
            int defense = unitDefense[unitIndex];
            // Mode 3 applies both the base-stat and the derived parts, so HP and MP change
            // directly as well. Example: strength 20 with a +10 percent effect becomes 22, and 2
            // is added to the strength bonus.
            result = applyItemEffects(unitIndex, itemId, 3);
            unitStrengthBonus[unitIndex] += unitStrength[unitIndex] - strength;
            unitStaminaBonus[unitIndex] += unitStamina[unitIndex] - stamina;
            unitAgilityBonus[unitIndex] += unitAgility[unitIndex] - agility;
            unitWisdomBonus[unitIndex] += unitWisdom[unitIndex] - wisdom;
            attackMod[unitIndex] += unitAttack[unitIndex] - attack;
            defenseMod[unitIndex] += unitDefense[unitIndex] - defense;
            recomputeStats(unitIndex);
         }

         return (short)result;
      }
      return -1;
   }

   /**
    * Applies every effect triple of the item in the given mode and returns the value of the first
    * triple, or 0 when there are none.
    */
   public static final int applyItemEffects(int unitIndex, int itemId, int mode) {
      int count = itemEffects[itemId].length / 3;
      short first = 0;

      for(int i = 0; i < count; i++) {
         short statType = itemEffects[itemId][3 * i + 0];
         short modType = itemEffects[itemId][3 * i + 1];
         short modValue = itemEffects[itemId][3 * i + 2];
         applyStatMod(unitIndex, statType, modType, modValue, mode);
         if(i == 0) {
            first = modValue;
         }
      }

      return first;
   }

   /**
    * Bit 1 of applyMode changes base stats: 0 strength, 1 stamina, 2 agility, 3 wisdom, 8 evade.
    * Bit 2 changes derived values: 4 HP of a living unit, 12 HP even of a fallen unit, 5 MP, 6
    * attack, 7 defense, 9 crit, 10 accuracy, 11 luck. A modType of 1 is a percent of the current
    * value and other values are flat; percents truncate, so 10 percent of 7 adds 0.
    */
   public static final void applyStatMod(int unitIndex, int statType, int modType, int modValue, int applyMode) {
      if((applyMode & 1) != 0) {
         if(statType == 0) {
            if(modType == 1) {
               unitStrength[unitIndex] += unitStrength[unitIndex] * modValue / 100;
            } else {
               unitStrength[unitIndex] += modValue;
            }
         } else if(statType == 1) {
            if(modType == 1) {
               unitStamina[unitIndex] += unitStamina[unitIndex] * modValue / 100;
            } else {
               unitStamina[unitIndex] += modValue;
            }
         } else if(statType == 2) {
            if(modType == 1) {
               unitAgility[unitIndex] += unitAgility[unitIndex] * modValue / 100;
            } else {
               unitAgility[unitIndex] += modValue;
            }
         } else if(statType == 3) {
            if(modType == 1) {
               unitWisdom[unitIndex] += unitWisdom[unitIndex] * modValue / 100;
            } else {
               unitWisdom[unitIndex] += modValue;
            }
         } else if(statType == 8) {
            if(modType == 1) {
               unitEvade[unitIndex] += unitEvade[unitIndex] * modValue / 100;
            } else {
               unitEvade[unitIndex] += modValue;
            }
         }
      }

      if((applyMode & 2) != 0) {
         // For HP and MP, modType 0 adds flat to the current value, 1 adds a percent of the max, 2
         // adds flat to the extra max, and others add a percent of the max to the extra max;
         // current is then clamped to max. Example: max 200, current 50, and modType 1 with value
         // 30 give 50 + 60 = 110.
         if(statType == 4 && unitHp[unitIndex] > 0 || statType == 12) {
            if(modType == 0) {
               unitHp[unitIndex] += modValue;
            } else if(modType == 1) {
               unitHp[unitIndex] += unitHpMax[unitIndex] * modValue / 100;
            } else if(modType == 2) {
               unitHpExtra[unitIndex] += modValue;
            } else {
               unitHpExtra[unitIndex] += unitHpMax[unitIndex] * modValue / 100;
            }

            if(unitHp[unitIndex] >= unitHpMax[unitIndex]) {
               unitHp[unitIndex] = unitHpMax[unitIndex];
            }
         } else if(statType == 5) {
            if(modType == 0) {
               unitMp[unitIndex] += modValue;
            } else if(modType == 1) {
               unitMp[unitIndex] += unitMpMax[unitIndex] * modValue / 100;
            } else if(modType == 2) {
               unitMpExtra[unitIndex] += modValue;
            } else {
               unitMpExtra[unitIndex] += unitMpMax[unitIndex] * modValue / 100;
            }

            if(unitMp[unitIndex] >= unitMpMax[unitIndex]) {
               unitMp[unitIndex] = unitMpMax[unitIndex];
            }
         } else if(statType == 6) {
            if(modType == 1) {
               unitAttack[unitIndex] += unitAttack[unitIndex] * modValue / 100;
            } else {
               unitAttack[unitIndex] += modValue;
            }
         } else if(statType == 7) {
            if(modType == 1) {
               unitDefense[unitIndex] += unitDefense[unitIndex] * modValue / 100;
            } else {
               unitDefense[unitIndex] += modValue;
            }
         } else if(statType == 9) {
            if(modType == 1) {
               unitCrit[unitIndex] += unitCrit[unitIndex] * modValue / 100;
            } else {
               unitCrit[unitIndex] += modValue;
            }
         } else if(statType == 10) {
            if(modType == 1) {
               unitAccuracy[unitIndex] += unitAccuracy[unitIndex] * modValue / 100;
            } else {
               unitAccuracy[unitIndex] += modValue;
            }
         } else if(statType == 11) {
            if(modType == 1) {
               unitLuck[unitIndex] += unitLuck[unitIndex] * modValue / 100;
            } else {
               unitLuck[unitIndex] += modValue;
            }
         }
      }

   }

   /**
    * Writes the whole game to record slotIndex + 4 of the record store, in a fixed order that
    * loadGame reads back field for field, so adding a field means changing both. setRecord
    * replaces an existing record, so that record must already exist. Any exception closes the
    * store and returns false.
    */
   public static final boolean saveGame(int slotIndex) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("EngineSanguos", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(previousStage);
         out.writeShort(currentStage);
         out.writeShort(cameraX);
         out.writeShort(cameraY);
         out.writeLong(playTimeMillis);
         out.writeInt(killCount);
         out.writeInt(deathCount);
         out.writeInt(winCount);
         out.writeInt(lossCount);
         out.writeInt(turnCount);
         out.writeByte(partySize);
         out.writeInt(player.getWorldX());
         out.writeInt(player.getWorldY());
         out.writeShort(activeSide);
         out.writeInt(money);
         out.writeInt(turnSerial);
         out.writeInt(turnSerialAux);
         out.writeUTF("");
         out.writeInt(stageTimer);

         for(int i = 0; i < inventorySlots.length; i++) {
            out.writeShort(inventorySlots[i]);
         }

         out.writeInt(pendingFxFrames);
         out.writeInt(pendingFxId);

         for(int i = 0; i < 3; i++) {
            out.writeInt(unitHpMax[i]);
            out.writeInt(unitHp[i]);
            out.writeInt(unitMpMax[i]);
            out.writeInt(unitMp[i]);
            out.writeInt(unitLevels[i]);
            out.writeInt(unitExp[i]);
            out.writeInt(unitExpNext[i]);
            out.writeInt(attackMod[i]);
            out.writeInt(defenseMod[i]);
            out.writeInt(unitStatusC[i]);
            out.writeInt(unitStatusB[i]);
            out.writeInt(unitStrength[i]);
            out.writeInt(unitAgility[i]);
            out.writeInt(unitStamina[i]);
            out.writeInt(unitWisdom[i]);
            out.writeInt(unitEvade[i]);
            out.writeInt(unitCrit[i]);
            out.writeInt(unitAccuracy[i]);
            out.writeInt(unitLuck[i]);
            out.writeInt(unitGainSum[i]);
            out.writeInt(unitHpExtra[i]);
            out.writeInt(unitMpExtra[i]);
            out.writeInt(unitStrengthBonus[i]);
            out.writeInt(unitAgilityBonus[i]);
            out.writeInt(unitStaminaBonus[i]);
            out.writeInt(unitWisdomBonus[i]);

            for(int j = 0; j < equippedItems[i].length; j++) {
               out.writeShort(equippedItems[i][j]);
            }

            // Attack, defense and move range are written as shorts, unlike the int stats above.
            out.writeShort(unitAttack[i]);
            out.writeShort(unitDefense[i]);
            out.writeShort(battleMoveRanges[i]);
            out.writeShort(learnedSkillCount[i]);

            // Only the learned skills are written, after their count, which loadGame uses as its
            // loop bound.
            for(short j = 0; j < learnedSkillCount[i]; j++) {
               out.writeShort(learnedSkills[i][j]);
            }
         }

         out.writeShort(damageScale);
         out.writeShort(expScale);
         out.writeShort(player.effectId);
         out.writeShort(partner.effectId);

         for(int i = 0; i < itemCounts.length; i++) {
            out.writeShort(itemCounts[i]);
         }

         // The length comes first because loadGame allocates flagBytes from it; flagBytes must
         // already have been created by loading a map.
         out.writeShort(flagBytes.length);

         for(int i = 0; i < flagBytes.length; i++) {
            out.writeByte(flagBytes[i]);
         }

         for(int i = 0; i < storyFlags.length; i++) {
            out.writeByte(storyFlags[i]);
         }

         out.writeShort(usedCommandCount);

         for(short i = 0; i < usedCommandCount; i++) {
            out.writeShort(usedCommandKeys[i]);
         }

         out.writeBoolean(player.isEnabled());
         out.writeBoolean(partner.isEnabled());

         // One target id and enabled flag per NPC, in sprite order, so loadGame can match them
         // back by target id.
         for(int i = 0; i < sprites.size(); i++) {
            Sprite unit = (Sprite)sprites.elementAt(i);
            if(unit != player && unit != partner) {
               out.writeShort(unit.getTarget());
               out.writeBoolean(unit.isEnabled());
            }
         }

         // terminator record read back by loadGame
         out.writeShort(255);
         // Paired with the 255 id so the terminator has the same two-field shape as an NPC entry.
         out.writeBoolean(false);
         bytes.flush();
         byte[] record = bytes.toByteArray();
         store.setRecord(slotIndex + 4, record, 0, record.length);
         bytes.close();
         store.closeRecordStore();
         return BaseScreen.getApp().saveSlot(slotIndex, true);
      } catch (Exception e) {
         System.out.println("error: saveGame");
         MainCanvas.closeStore(store);
         return false;
      }
   }

   /**
    * Reads the fields in saveGame's order, then sets skipLoad and queues loading the saved stage.
    * While skipLoad is set, loadMapData keeps the saved position and facing, restores the saved
    * enabled flags and reapplies script effects. Play time, stage name and party order come from
    * the slot tables in MainCanvas. Any exception closes the store and returns false.
    */
   public static final boolean loadGame(int slotIndex) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("EngineSanguos", true);
         byte[] record = store.getRecord(slotIndex + 4);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         previousStage = in.readShort();
         currentStage = in.readShort();
         cameraX = in.readShort();
         cameraY = in.readShort();
         playTimeMillis = in.readLong();
         killCount = in.readInt();
         deathCount = in.readInt();
         winCount = in.readInt();
         lossCount = in.readInt();
         turnCount = in.readInt();
         partySize = (short)in.readByte();
         player.setWorldX(in.readInt());
         player.setWorldY(in.readInt());
         activeSide = in.readShort();
         money = in.readInt();
         turnSerial = in.readInt();
         turnSerialAux = in.readInt();
         in.readUTF();
         stageTimer = in.readInt();

         for(int i = 0; i < inventorySlots.length; i++) {
            inventorySlots[i] = in.readShort();
         }

         pendingFxFrames = in.readInt();
         pendingFxId = in.readInt();

         for(int i = 0; i < 3; i++) {
            unitHpMax[i] = in.readInt();
            unitHp[i] = in.readInt();
            unitMpMax[i] = in.readInt();
            unitMp[i] = in.readInt();
            unitLevels[i] = in.readInt();
            unitExp[i] = in.readInt();
            unitExpNext[i] = in.readInt();
            attackMod[i] = in.readInt();
            defenseMod[i] = in.readInt();
            unitStatusC[i] = in.readInt();
            unitStatusB[i] = in.readInt();
            unitStrength[i] = in.readInt();
            unitAgility[i] = in.readInt();
            unitStamina[i] = in.readInt();
            unitWisdom[i] = in.readInt();
            unitEvade[i] = in.readInt();
            unitCrit[i] = in.readInt();
            unitAccuracy[i] = in.readInt();
            unitLuck[i] = in.readInt();
            unitGainSum[i] = in.readInt();
            unitHpExtra[i] = in.readInt();
            unitMpExtra[i] = in.readInt();
            unitStrengthBonus[i] = in.readInt();
            unitAgilityBonus[i] = in.readInt();
            unitStaminaBonus[i] = in.readInt();
            unitWisdomBonus[i] = in.readInt();

            for(int j = 0; j < equippedItems[i].length; j++) {
               equippedItems[i][j] = in.readShort();
            }

            unitAttack[i] = in.readShort();
            unitDefense[i] = in.readShort();
            battleMoveRanges[i] = in.readShort();
            learnedSkillCount[i] = in.readShort();

            for(int j = 0; j < learnedSkillCount[i]; j++) {
               learnedSkills[i][j] = in.readShort();
            }
         }

         damageScale = in.readShort();
         expScale = in.readShort();
         player.effectId = in.readShort();
         partner.effectId = in.readShort();

         for(int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = in.readShort();
         }

         flagBytes = new byte[in.readShort()];

         for(int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = in.readByte();
         }

         for(int i = 0; i < storyFlags.length; i++) {
            storyFlags[i] = in.readByte();
         }

         usedCommandCount = in.readShort();

         for(int i = 0; i < usedCommandCount; i++) {
            usedCommandKeys[i] = in.readShort();
         }

         savedPlayerEnabled = in.readBoolean();
         savedPartnerEnabled = in.readBoolean();
         // Reads entries up to and including the 255 terminator, so saveRecordCount counts the
         // terminator too.
         short count = 0;
         short unitId;
         do {
            unitId = in.readShort();
            boolean enabled = in.readBoolean();
            unitStatusIds[count] = unitId;
            unitStatusFlags[count] = enabled;
            count++;
         } while(unitId != 255);

         saveRecordCount = count;
         bytes.close();
         store.closeRecordStore();
         skipLoad = true;
         // the loaded map plays the map track, as entering a stage chooses it
         GameUtil.musicTrack = "/mid/1.mid";
         // The map itself loads later through the action queue, with the stage number just read.
         BaseScreen.getApp().showLoadingScreen();
         BaseScreen.getApp().getActionQueue().queueLoadMap(currentStage);
         MainCanvas.playTimeBase = MainCanvas.savePlayTimes[slotIndex];
         MainCanvas.sessionStart = System.currentTimeMillis();
         stageName = MainCanvas.saveNames[slotIndex];
         partyOrderIds = MainCanvas.dataRecord[slotIndex];
         return true;
      } catch (Exception e) {
         System.out.println("error: loadGame");
         MainCanvas.closeStore(store);
         return false;
      }
   }

   public final TileMap getTileMap() {
      return tileMap;
   }

   public final int getCameraX() {
      return cameraX;
   }

   public final int getCameraY() {
      return cameraY;
   }

   public final Sprite getPlayer() {
      return player;
   }

   public final Sprite getPartner() {
      return partner;
   }

   public final int getScrollMaxX() {
      return scrollMaxX;
   }

   public final int getScrollMinX() {
      return scrollMinX;
   }

   /**
    * Scrolls the camera only when the player leaves the middle third of the screen, then clamps it
    * to the map bounds. Example: on a 240-pixel screen with cameraX 0, a player at x 200 is past
    * 160, so the camera moves right by 40 unless the map's right edge stops it. The min clamps
    * come last, so a map narrower than the screen stays pinned to viewMinX.
    */
   public static final void updateCamera() {
      scrollMinX = viewMinX;
      scrollMaxX = viewMaxX;
      int worldW = scrollMaxX;
      int worldH = viewMaxY;
      int playerX = player.getWorldX();
      int playerY = player.getWorldY();
      // keep the player inside the middle third of the screen
      if(playerX > 2 * GameUtil.screenWidth() / 3 + cameraX) {
         int move = playerX - cameraX - 2 * GameUtil.screenWidth() / 3;
         if(cameraX + move + GameUtil.screenWidth() > worldW) {
            move = worldW - cameraX - GameUtil.screenWidth();
         }

         cameraX += move;
      }

      // Leaving the left third moves the camera left, but not past scrollMinX.
      if(playerX < GameUtil.screenWidth() / 3 + cameraX) {
         int move = cameraX + GameUtil.screenWidth() / 3 - playerX;
         if(cameraX - move < scrollMinX) {
            move = cameraX - scrollMinX;
         }

         cameraX -= move;
      }

      if(playerY > 2 * GameUtil.screenHeight() / 3 + cameraY) {
         int move = playerY - cameraY - 2 * GameUtil.screenHeight() / 3;
         if(cameraY + move + GameUtil.screenHeight() > worldH) {
            move = worldH - cameraY - GameUtil.screenHeight();
         }

         cameraY += move;
      }

      if(playerY < GameUtil.screenHeight() / 3 + cameraY) {
         int move = cameraY + GameUtil.screenHeight() / 3 - playerY;
         if(cameraY - move < viewMinY) {
            move = cameraY - viewMinY;
         }

         cameraY -= move;
      }

      // Final clamps keep the screen within the map even if the player jumped, for example after
      // loading.
      if(cameraX > viewMaxX - GameUtil.screenWidth()) {
         cameraX = viewMaxX - GameUtil.screenWidth();
      }

      if(cameraY > viewMaxY - GameUtil.screenHeight()) {
         cameraY = viewMaxY - GameUtil.screenHeight();
      }

      if(cameraX < viewMinX) {
         cameraX = viewMinX;
      }

      if(cameraY < viewMinY) {
         cameraY = viewMinY;
      }

   }

   public final void clearHook() {
   }

   /**
    * Room for 150 events and 150 commands for the next map load.
    */
   public final void resetMapBuffers() {
      mapEvents = new byte[150][];
      commandList = new short[150][];
   }

   /**
    * Performs one step of loading a map, chosen by counters[2]. Step 0 clears clips and images;
    * step 1 parses /sze; step 2 marks used commands and restores saved flags; step 3 loads
    * animation and portrait images; step 4 the object file; step 5 the tile map; step 6 this
    * stage's text; step 8 finishes and sets 20. An exception outside the inner try leaves
    * counters[2] unchanged, so the same step runs again on the next call.
    */
   public final void loadMapData(int mapNo) {
      try {
         if(ActionQueue.counters[2] == 0) {
            loadAnimClips();
            resetExpressionImages();
            this.resetMapBuffers();
            System.gc();
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 1) {
            // The first three header bytes are skipped, and the event count is a big-endian 16-bit
            // value.
            InputStream in = this.getClass().getResourceAsStream("/sze");
            in.read();
            in.read();
            in.read();
            int eventTotal = in.read() * 256 + in.read();
            mapEventCount = 0;
            byte eventStage = 0;
            int remaining = 0;

            // Events come in groups: each group starts with a stage byte and a count of the events
            // that follow.
            for(int i = 0; i < eventTotal; i++) {
               if(remaining == 0) {
                  eventStage = (byte)in.read();
                  remaining = in.read();
               }

               remaining--;
               int id = in.read();
               int left = in.read();
               int top = in.read();
               // packed as (width << 4) | height
               int size = in.read();
               // Example: a size byte of 0x23 gives width 2 and height 3.
               int height = size & 0xf;
               int width = size >> 4;
               int flags = in.read();
               int param = in.read();
               int scriptCount = in.read();
               // Eight fixed bytes, the count byte and one byte per script id.
               byte[] event = new byte[scriptCount + 8 + 1];
               event[0] = eventStage;
               event[1] = (byte)flags;
               event[2] = (byte)param;
               event[7] = (byte)id;
               event[3] = (byte)left;
               event[4] = (byte)top;
               event[5] = (byte)(width + left);
               event[6] = (byte)(height + top);
               event[8] = (byte)scriptCount;

               for(int j = 0; j < event[8]; j++) {
                  event[8 + j + 1] = (byte)in.read();
               }

               // Events of other stages are read to keep the stream aligned, then dropped.
               if(event[0] == currentStage || (event[0] & 0xf0) == 240) {
                  mapEvents[mapEventCount++] = event;
               }
            }

            // Each map takes six bytes: tile-set index, min column, min row, max column, max row
            // and one unused byte. The reader skips to entry mapNo and then past the rest.
            // Example: with 16-pixel tiles a max column of 19 gives viewMaxX 320.
            int mapTotal = in.read();
            in.skip(mapNo * 6);
            mapIndex = in.read();
            viewMinX = in.read() * GameUtil.tileWidth;
            viewMinY = in.read() * GameUtil.tileHeight;
            viewMaxX = in.read() * GameUtil.tileWidth + GameUtil.tileWidth;
            viewMaxY = in.read() * GameUtil.tileHeight + GameUtil.tileHeight;
            in.read();
            in.skip((mapTotal - 1 - mapNo) * 6);
            // Entry points take four bytes: a packed byte with the facing index in its top 3 bits
            // and the from-stage in its low 5 bits, then the to-stage, x and y. The loop stops at
            // the entry from previousStage to currentStage; if none matches, the last entry's
            // values remain. Example: packed 0x43 gives facing index 2, so facing 0, and
            // from-stage 3.
            int entryTotal = in.read();
            int[] facings = {3, 2, 0, 1, 10};
            int entry;
            for(entry = 0; entry < entryTotal; entry++) {
               int packed = in.read();
               short facingIndex = (short)(packed >> 5);
               if(facingIndex > facings.length - 1) {
                  facingIndex = 0;
               }

               // A loaded save keeps its saved facing.
               if(!skipLoad) {
                  activeSide = facings[facingIndex];
               }

               player.setDirection(activeSide);
               player.setFacing(activeSide);
               int fromStage = packed & 0x1f;
               int toStage = in.read();
               startX = in.read() * GameUtil.tileWidth + GameUtil.tileWidth / 2;
               startY = in.read() * GameUtil.tileHeight + GameUtil.tileHeight / 2;
               // Entry tiles are relative to the map region, and the camera starts centred on the
               // entry point.
               startX += viewMinX;
               startY += viewMinY;
               cameraX = startX - GameUtil.screenWidth() / 2;
               cameraY = startY - GameUtil.screenHeight() / 2;
               if(fromStage == previousStage && toStage == currentStage) {
                  break;
               }
            }

            in.skip((entryTotal - 1 - entry) * 4);
            stageName = (new String[]{
               "马腾军营", "训练场", "营东树林", "军中大帐", "营南小路", "长安城外",
               "长安城下", "长安城", "长安大殿", "西凉马府", "西凉城", "西凉练兵场",
               "西凉驿站", "西凉后山", "潼关驿站", "草地迷宫", "树林迷宫", "潼关",
               "渭水", "马超军营", "渭河湿地", "山地迷宫", "汉宁城下", "汉宁大殿",
               "汉宁马府", "汉宁城", "城外山洞", "汉宁酒馆", "葭萌关", "", "河边"
            })[mapIndex];
            // Transition records are length-prefixed and later read by triggerEvents.
            int transitionTotal = in.read();
            eventData = new byte[transitionTotal][];

            for(int i = 0; i < transitionTotal; i++) {
               int length = in.read();
               eventData[i] = new byte[length];
               in.read(eventData[i], 0, length);
            }

            // Byte order differs from field to field (counts and effect values low byte first,
            // name ids and prices high byte first), so every read must match the file exactly.
            int itemTotal = in.read() + in.read() * 256;
            itemNameIds = new short[itemTotal];
            itemPrices = new int[itemTotal];
            itemTypes = new byte[itemTotal];
            itemClasses = new byte[itemTotal];
            itemEffects = new short[itemTotal][];
            itemFlags = new byte[itemTotal];
            itemIcons = new short[itemTotal];

            for(int i = 0; i < itemTotal; i++) {
               itemNameIds[i] = (short)(in.read() * 256 + in.read());
               itemPrices[i] = in.read() * 256 + in.read();
               itemTypes[i] = (byte)in.read();
               itemFlags[i] = (byte)in.read();
               int effectCount = in.read();
               itemEffects[i] = new short[effectCount * 3];

               for(int j = 0; j < effectCount; j++) {
                  itemEffects[i][j * 3 + 0] = (short)in.read();
                  itemEffects[i][j * 3 + 1] = (short)in.read();
                  itemEffects[i][j * 3 + 2] = (short)(in.read() + in.read() * 256);
               }

               itemClasses[i] = (byte)in.read();
               itemIcons[i] = (short)(in.read() + in.read() * 256);
            }

            // Each link is an id followed by a count of value pairs, all 16-bit, low byte first.
            int linkTotal = in.read() + in.read() * 256;
            tileLinks = new int[linkTotal][3][];

            for(int i = 0; i < linkTotal; i++) {
               tileLinks[i][0] = new int[1];
               tileLinks[i][0][0] = in.read() + in.read() * 256;
               int pairCount = in.read() + in.read() * 256;
               tileLinks[i][1] = new int[pairCount];
               tileLinks[i][2] = new int[pairCount];

               for(int j = 0; j < pairCount; j++) {
                  tileLinks[i][1][j] = in.read() + in.read() * 256;
                  tileLinks[i][2][j] = in.read() + in.read() * 256;
               }
            }

            // Each skill takes seven bytes: a big-endian name id, then animation group, target,
            // cost, power and kind.
            int skillTotal = in.read();
            skillNameIds = new short[skillTotal];
            skillAnimGroups = new byte[skillTotal];
            skillTargets = new byte[skillTotal];
            skillCosts = new byte[skillTotal];
            skillPowers = new byte[skillTotal];
            skillKinds = new byte[skillTotal];

            for(int i = 0; i < skillTotal; i++) {
               skillNameIds[i] = (short)(in.read() * 256 + in.read());
               skillAnimGroups[i] = (byte)in.read();
               skillTargets[i] = (byte)in.read();
               skillCosts[i] = (byte)in.read();
               skillPowers[i] = (byte)in.read();
               skillKinds[i] = (byte)in.read();
            }

            in.read();
            in.read();
            // Each flag takes four bytes: two single-byte fields and a big-endian name id.
            int flagTotal = in.read();
            flagAReg = new byte[flagTotal];
            flagBReg = new byte[flagTotal];
            flagNameIds = new short[flagTotal];
            if(flagBytes == null) {
               flagBytes = new byte[flagTotal];
            }

            for(int i = 0; i < flagTotal; i++) {
               flagAReg[i] = (byte)in.read();
               flagBReg[i] = (byte)in.read();
               flagNameIds[i] = (short)(in.read() * 256 + in.read());
            }

            // Two bytes per fight sprite id: a y offset and a second value.
            int offsetTotal = in.read();
            fightOffsetsY = new short[offsetTotal];
            fightOffsetsAux = new short[offsetTotal];

            for(int i = 0; i < offsetTotal; i++) {
               fightOffsetsY[i] = (short)in.read();
               fightOffsetsAux[i] = (short)in.read();
            }

            // Each enemy takes six bytes: name id, level, sprite id (whose high byte selects
            // composed clips) and one extra byte.
            int enemyTotal = in.read();
            unitSpriteIds = new short[enemyTotal];
            enemyLevels = new short[enemyTotal];
            enemyNameIds = new short[enemyTotal];
            enemyExtra = new short[enemyTotal];

            for(int i = 0; i < enemyTotal; i++) {
               enemyNameIds[i] = (short)(in.read() * 256 + in.read());
               enemyLevels[i] = (short)in.read();
               unitSpriteIds[i] = (short)(in.read() * 256 + in.read());
               enemyExtra[i] = (short)in.read();
            }

            this.nextSkillSlot = 0;
            // Maps a file byte from 0 to 3 to the reference value stored in commands of types 2
            // and 33.
            short[] actorRefs = {252, 251, 127, -1};

            try {
               // Scripts are grouped by stage, and within a stage into runs; each run starts with
               // an id and a length, and ids rise by one inside a run. Example: a run header of id
               // 10 with length 3 gives ids 10, 11 and 12.
               int scriptTotal = in.read() * 256 + in.read();
               commandCount = 0;
               byte scriptStage = 0;
               int stageRemaining = 0;
               int runRemaining = 0;
               int scriptId = 0;

               for(int i = 0; i < scriptTotal; i++) {
                  if(stageRemaining == 0) {
                     scriptStage = (byte)in.read();
                     stageRemaining = in.read();
                     scriptId = 0;
                  }

                  stageRemaining--;
                  if((runRemaining & 0xff) == 0) {
                     scriptId = in.read() & 0xff;
                     runRemaining = in.read() & 0xff;
                  }

                  runRemaining--;
                  short[] cmd = new short[28];
                  // Stored as a signed byte to match the script id bytes in map events, which
                  // findCommandById compares against.
                  cmd[2] = (byte)scriptId++;
                  cmd[3] = scriptStage;
                  cmd[4] = (short)(in.read() + in.read() * 256);
                  cmd[5] = (byte)in.read();
                  cmd[6] = (byte)in.read();
                  // Flag 2 adds four bytes, and a flags byte of 128 or more adds two 16-bit values
                  // that overwrite elements 10 and 11.
                  if((cmd[6] & 2) != 0) {
                     cmd[7] = (short)((in.read() & 0xff) + in.read() * 256);
                     cmd[10] = (byte)in.read();
                     cmd[11] = (byte)in.read();
                  }

                  if((cmd[6] & ~0x7f) != 0) {
                     cmd[10] = (short)(in.read() + in.read() * 256);
                     cmd[11] = (short)(in.read() + in.read() * 256);
                  }

                  cmd[0] = -1;
                  cmd[1] = -1;
                  // Each command type has its own payload layout; a wrong length shifts every read
                  // after it. Types 12 and 29 carry no payload.
                  if(cmd[5] == 2) {
                     cmd[17] = 1;
                     cmd[14] = actorRefs[in.read()];
                     cmd[15] = (byte)in.read();
                     cmd[16] = (byte)in.read();
                     cmd[18] = (short)(in.read() + in.read() * 256);
                  } else if(cmd[5] == 19) {
                     cmd[12] = (byte)in.read();

                     // For type 19 the count is in the low 3 bits of element 12, and the two lists
                     // are interleaved. Example: count 2 puts the first list in elements 14 and 16
                     // and the second in 13 and 15.
                     for(int j = 0; j < (cmd[12] & 7); j++) {
                        cmd[13 + j * 2 + 1] = (short)(in.read() & 0xff);
                     }

                     for(int j = 0; j < (cmd[12] & 7); j++) {
                        cmd[13 + j * 2] = (short)(in.read() & 0xff);
                     }
                  } else if(cmd[5] == 23) {
                     cmd[12] = (short)(in.read() + in.read() * 256);
                     cmd[13] = (short)(in.read() + in.read() * 256);
                  } else if(cmd[5] == 3) {
                     cmd[12] = (byte)in.read();
                     cmd[13] = (byte)in.read();
                     cmd[14] = (byte)in.read();
                     cmd[16] = (byte)in.read();
                     cmd[17] = (byte)in.read();
                     cmd[15] = (byte)in.read();

                     // For type 3 the count is in the low 3 bits of element 17. Example: count 2
                     // puts the first list in elements 19 and 21 and the second in 18 and 20.
                     for(int j = 0; j < (cmd[17] & 7); j++) {
                        cmd[17 + j * 2 + 2] = (short)(in.read() + in.read() * 256);
                     }

                     for(int j = 0; j < (cmd[17] & 7); j++) {
                        cmd[17 + j * 2 + 1] = (short)(in.read() + in.read() * 256);
                     }
                  } else if(cmd[5] == 5) {
                     cmd[12] = (byte)in.read();

                     // For type 5 the count in element 12 is followed by 16-bit values in the odd
                     // elements from 13 and bytes in the even elements from 14; 28 elements hold
                     // up to 7 pairs.
                     for(int j = 0; j < cmd[12]; j++) {
                        cmd[12 + j * 2 + 1] = (short)(in.read() + in.read() * 256);
                     }

                     for(int j = 0; j < cmd[12]; j++) {
                        cmd[12 + j * 2 + 2] = (byte)in.read();
                     }
                  } else if(cmd[5] == 4) {
                     cmd[14] = (byte)in.read();
                     cmd[12] = (byte)in.read();
                     cmd[13] = (byte)in.read();
                  } else if(cmd[5] != 12) {
                     if(cmd[5] == 20) {
                        cmd[12] = (byte)in.read();
                     } else if(cmd[5] == 13) {
                        cmd[12] = (byte)in.read();
                     } else if(cmd[5] == 26) {
                        byte value = (byte)in.read();
                        // Values of 13 or more become 0; 13 is the number of expression rows.
                        if(value >= 13) {
                           value = 0;
                        }

                        cmd[12] = value;
                        cmd[13] = (short)(in.read() * 256 + in.read());
                     } else if(cmd[5] == 28) {
                        cmd[12] = (short)(in.read() + in.read() * 256);
                        cmd[13] = (short)(in.read() + in.read() * 256);
                     } else if(cmd[5] != 29) {
                        if(cmd[5] == 30) {
                           cmd[12] = (short)(in.read() + in.read() * 256);
                           cmd[13] = (byte)in.read();
                        } else if(cmd[5] == 27) {
                           cmd[12] = (byte)in.read();
                           cmd[13] = (byte)in.read();
                        } else if(cmd[5] == 17) {
                           cmd[12] = (short)(in.read() + in.read() * 256);
                        } else if(cmd[5] == 31) {
                           cmd[12] = (byte)in.read();

                           for(int j = 0; j < cmd[12]; j++) {
                              cmd[12 + j + 1] = (byte)in.read();
                           }
                        } else if(cmd[5] == 32) {
                           cmd[12] = (short)(in.read() + in.read() * 256);
                        } else if(cmd[5] == 33) {
                           cmd[12] = (short)(in.read() | in.read() << 8);
                           cmd[13] = actorRefs[in.read()];
                           cmd[14] = (byte)in.read();
                           cmd[15] = (byte)in.read();

                           // For type 33 the count in element 15 is followed by pairs of a 16-bit
                           // value and a byte, from element 16 on.
                           for(int j = 0; j < cmd[15]; j++) {
                              cmd[15 + j * 2 + 1] = (short)(in.read() + in.read() * 256);
                              cmd[15 + j * 2 + 2] = (byte)in.read();
                           }
                        } else if(cmd[5] == 22) {
                           cmd[12] = (byte)in.read();
                        } else if(cmd[5] == 15) {
                           cmd[12] = (byte)in.read();

                           // For type 15 only the low nibble of element 12 is the count of 16-bit
                           // values that follow.
                           for(int j = 0; j < (cmd[12] & 0xf); j++) {
                              cmd[12 + j + 1] = (short)(in.read() + in.read() * 256);
                           }
                        } else if(cmd[5] == 34) {
                           cmd[12] = (byte)in.read();
                        } else if(cmd[5] == 36) {
                           cmd[12] = (short)(in.read() + in.read() * 256);
                        } else if(cmd[5] == 37) {
                           cmd[12] = (byte)in.read();
                           cmd[13] = (short)(in.read() * 256 + in.read());
                        } else if(cmd[5] == 38) {
                           cmd[12] = (short)(in.read() * 256 + in.read());
                           cmd[13] = (byte)in.read();
                           cmd[14] = (byte)in.read();
                           cmd[15] = (byte)in.read();
                           cmd[16] = (byte)in.read();
                        } else if(cmd[5] == 16) {
                           cmd[12] = (short)(in.read() + in.read() * 256);
                        } else if(cmd[5] == 21) {
                           cmd[12] = (byte)in.read();
                        } else if(cmd[5] == 39) {
                           cmd[12] = (byte)in.read();
                        }
                     }
                  }

                  // Scripts are kept for the current or a global stage only, so findCommandById does
                  // not need to check the stage on commandList. At most 150 fit.
                  if(cmd[3] == currentStage || (cmd[3] & 0xf0) == 240) {
                     commandList[commandCount] = cmd;
                     commandCount++;
                  }
               }

               loadExpressionImages();
               // Each template fills a 33-byte row. The kind values 0, 1 and 2 become 1, 2 and 4
               // in byte 1, and other kinds leave it 0. Byte 2 is the size plus 1, bytes 3..8 are
               // copied, 15 bytes are skipped, bytes 25..32 are copied, and one trailing byte is
               // dropped.
               int templateTotal = in.read();
               actorTemplates = new byte[templateTotal][33];

               for(int i = 0; i < templateTotal; i++) {
                  actorTemplates[i][0] = (byte)in.read();
                  byte kind = (byte)in.read();
                  if(kind == 0) {
                     actorTemplates[i][1] = 1;
                  } else if(kind == 1) {
                     actorTemplates[i][1] = 2;
                  } else if(kind == 2) {
                     actorTemplates[i][1] = 4;
                  }

                  int size = in.read();
                  actorTemplates[i][2] = (byte)(size + 1);
                  actorTemplates[i][3] = (byte)in.read();
                  actorTemplates[i][4] = (byte)in.read();
                  actorTemplates[i][5] = (byte)in.read();
                  actorTemplates[i][6] = (byte)in.read();
                  actorTemplates[i][7] = (byte)in.read();
                  actorTemplates[i][8] = (byte)in.read();
                  in.skip(15L);

                  for(int j = 0; j < 8; j++) {
                     actorTemplates[i][25 + j] = (byte)in.read();
                  }

                  in.read();
               }

               // Each NPC record starts with a map number. Records of this map create a
               // ChaserSprite, and others are skipped byte for byte with the same layout.
               // npcTypeIds is filled compactly for this map's NPCs and is -1 elsewhere.
               int npcTotal = in.read() | in.read() << 8;
               npcCount = 0;
               stageLoaded = false;
               npcTypeIds = new int[npcTotal];
               int npcIndex = 0;

               for(int i = 0; i < npcTotal; i++) {
                  npcTypeIds[i] = -1;
                  if(in.read() == mapNo) {
                     stageLoaded = true;
                     int unitId = in.read() + in.read() * 256;
                     Sprite npc = new ChaserSprite(this);
                     npcTypeIds[npcIndex] = in.read();
                     npc.setTarget(unitId);
                     npc.setTypeId(npcTypeIds[npcIndex]);
                     npcIndex++;
                     in.read();
                     in.read();
                     npc.setStatus((byte)in.read());
                     int waypointTotal = in.read();
                     // The type byte is mapped through this table: bit 0x10 becomes the move flag
                     // and the low nibble the direction, and types of 8 or more become 2. Example:
                     // type 5 maps to 17, giving move flag 16 and direction 1.
                     int[] moveTypes = {0, 1, 2, 3, 16, 17, 18, 19};

                     for(int j = 0; j < waypointTotal; j++) {
                        byte wayX = (byte)in.read();
                        byte wayY = (byte)in.read();
                        byte type = (byte)in.read();
                        byte mapped;
                        if(type < moveTypes.length) {
                           mapped = (byte)moveTypes[type];
                        } else {
                           mapped = 2;
                        }

                        byte moveFlag = (byte)(mapped & 0x10);
                        byte direction = (byte)(mapped & 0xf);
                        // Waypoints are relative to the map region's first tile.
                        byte tileX = (byte)(wayX + viewMinX / GameUtil.tileWidth);
                        byte tileY = (byte)(wayY + viewMinY / GameUtil.tileHeight);
                        npc.addMove(new byte[]{tileX, tileY, direction, moveFlag});
                        // The first waypoint is where the NPC starts and which way it faces.
                        if(j == 0) {
                           npc.setWorldX(tileX * GameUtil.tileWidth);
                           npc.setWorldY(tileY * GameUtil.tileHeight);
                           npc.setInput(moveFlag);
                           npc.setDirection(direction);
                           npc.setFacing(direction);
                        }
                     }

                     int eventLinkTotal = in.read();

                     // Every map event with a listed id is attached to the NPC.
                     for(int j = 0; j < eventLinkTotal; j++) {
                        byte eventId = (byte)in.read();

                        for(int k = 0; k < mapEventCount; k++) {
                           byte[] event = mapEvents[k];
                           if(event[7] == eventId) {
                              npc.addFrame(event);
                           }
                        }
                     }

                     sprites.addElement(npc);
                  } else {
                     if(!stageLoaded) {
                        npcCount++;
                     }

                     // Six bytes: unit id (2), type, two unused bytes and status, the same as in
                     // the branch above.
                     in.read();
                     in.read();
                     in.read();
                     in.read();
                     in.read();
                     in.read();
                     int waypointTotal = in.read();

                     for(int j = 0; j < waypointTotal; j++) {
                        in.read();
                        in.read();
                        in.read();
                     }

                     int eventLinkTotal = in.read();

                     for(int j = 0; j < eventLinkTotal; j++) {
                        in.read();
                     }
                  }
               }

               if(!skipLoad) {
                  player.setWorldX(startX);
                  player.setWorldY(startY);
               }

               // The player and partner are added after the NPCs, so they come last in sprites.
               updateCamera();
               refreshUnitsList();
               mapImage = null;
               in.close();
            } catch (Exception e) {
               System.out.println("erro:readmap1");
               e.printStackTrace();
            }

            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 2) {
            for(int i = 0; i < commandCount; i++) {
               // The same key form as usedCommandKeys. Example: id 5 on stage 3 gives 5 + 3*256 =
               // 773.
               short key = (short)((commandList[i][2] & 0xff) + (commandList[i][3] & 0xff) * 256);

               for(int j = 0; j < usedCommandCount; j++) {
                  if(usedCommandKeys[j] == key) {
                     commandList[i][6] |= 8;
                     break;
                  }
               }
            }

            if(skipLoad) {
               player.setEnabled(savedPlayerEnabled);
               partner.setEnabled(savedPartnerEnabled);

               // Saved flags are matched to NPCs by target id, not by position in sprites.
               for(int i = 0; i < saveRecordCount; i++) {
                  for(int j = 0; j < sprites.size(); j++) {
                     Sprite unit = (Sprite)sprites.elementAt(j);
                     if(unit != player && unit != partner && unit.getTarget() == unitStatusIds[i]) {
                        unit.setEnabled(unitStatusFlags[i]);
                     }
                  }
               }
            }

            System.gc();
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 3) {
            loadStep();
            if(ActionQueue.counters[3] == 20) {
               ActionQueue.counters[3] = 0;
               ActionQueue.counters[2]++;
            }
         } else if(ActionQueue.counters[2] == 4) {
            TileMap.readSzoFile();
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 5) {
            this.loadTileMap(mapIndex);
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 6) {
            this.loadDialog("/data.szd", textTable, dialogTexts, currentStage, true);
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 7) {
            ActionQueue.counters[2]++;
         } else if(ActionQueue.counters[2] == 8) {
            if(skipLoad) {
               ScriptRunner.reapplyEffects();
            }

            skipLoad = false;
            ActionQueue.counters[2] = 20;
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("erro:readMap+" + e.getMessage());
      }

   }

   /**
    * Clears every map sprite and the loaded images, then reads /szr. Each clip has four 16-bit
    * bounds, low byte first, and a list of actions; each action has parts of x, y, a flip byte
    * mapped through mirrorMap, and an image id.
    */
   public static final void loadAnimClips() {
      try {
         sprites.removeAllElements();
         otherSprites = null;
         InputStream in = ((Object)WarFire.instance).getClass().getResourceAsStream("/szr");
         in.read();
         int clipTotal = in.read();
         animClips = new short[clipTotal][][][];
         animClipBounds = new short[clipTotal][4];

         for(int i = 0; i < clipTotal; i++) {
            for(int j = 0; j < 4; j++) {
               int low = in.read();
               int high = in.read();
               animClipBounds[i][j] = (short)(low | high << 8);
            }

            int actionTotal = in.read();
            animClips[i] = new short[actionTotal][][];

            for(int j = 0; j < actionTotal; j++) {
               int partTotal = in.read();
               animClips[i][j] = new short[partTotal][];

               for(int k = 0; k < partTotal; k++) {
                  animClips[i][j][k] = new short[4];
                  animClips[i][j][k][0] = (short)(in.read() | in.read() << 8);
                  animClips[i][j][k][1] = (short)(in.read() | in.read() << 8);
                  int flip = in.read();
                  animClips[i][j][k][2] = (short)mirrorMap[flip];
                  animClips[i][j][k][3] = (short)(in.read() & 0xff | in.read() << 8);
               }
            }
         }

         in.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("erro:resetAnimeClips");
      }
   }

   /**
    * Drops the expressions and cached sprites so the next loadExpressionImages starts empty.
    */
   public static final void resetExpressionImages() {
      expressionSprites = null;
      expressionSprites = new Sprite2[13][2];

      for(int i = 0; i < spriteCache.length; i++) {
         spriteCache[i] = null;
      }

   }

   /**
    * Requests frames 0..25 and gives row i frames 2i-2 and 2i-1 for i from 1 to 12. Example: row 1
    * gets frames 0 and 1 and row 12 gets frames 22 and 23; frames 24 and 25 stay unused and row 0
    * stays empty.
    */
   public static final void loadExpressionImages() {
      int[] indices = new int[expressionSprites.length * 2];

      for(int i = 0; i < expressionSprites.length; i++) {
         indices[i * 2] = i * 2;
         indices[i * 2 + 1] = i * 2 + 1;
      }

      Sprite2[] images = GameUtil.loadSpriteSheet((byte)6, indices, "expression/img");

      for(int i = 1; i < expressionSprites.length; i++) {
         expressionSprites[i][0] = images[i * 2 - 2];
         expressionSprites[i][1] = images[i * 2 - 1];
      }

   }

   /**
    * Splits each image id into its high byte as the group and its low byte as the item. Example:
    * 0x0305 asks for item 5 of group 3, and 0xFF02 for standalone image 2.
    */
   public static void loadImageSet(int[] resourceIds) {
      int[] high = new int[resourceIds.length];
      int[] low = new int[resourceIds.length];

      for(int i = 0; i < resourceIds.length; i++) {
         high[i] = (resourceIds[i] & 0xff00) >> 8;
         low[i] = resourceIds[i] & 0xff;
      }

      loadImageSetPaired(high, low);
   }

   /**
    * Fills otherSprites with the requested images. Standalone ones (group 255) go into the extra
    * last row of 8, so their item ids must be below 8; a request may repeat them. Sheet frames are
    * cut from the sheet images, which arrive in request order. Sprites that already exist are
    * kept.
    */
   public static void loadImageSetPaired(int[] groups, int[] items) {
      String path = "other/img";

      try {
         InputStream in = ((Object)WarFire.instance).getClass().getResourceAsStream("/szr_c");
         in.read();
         int groupTotal = in.read();
         // Allocated once, so images from earlier requests stay until the array is cleared.
         if(otherSprites == null) {
            otherSprites = new Sprite2[groupTotal + 1][];
            otherSprites[groupTotal] = new Sprite2[8];
         }

         int[] sheetGroups = new int[groups.length];
         for(int i = 0; i < groups.length; i++) {
            sheetGroups[i] = -1;
         }

         int[] sheetItems = new int[groups.length];
         for(int i = 0; i < groups.length; i++) {
            sheetItems[i] = -1;
         }

         int[] looseItems = new int[groups.length];
         for(int i = 0; i < groups.length; i++) {
            looseItems[i] = -1;
         }

         Sprite2[] sheets = null;
         Sprite2[] loose = null;
         int looseCount = 0;
         int sheetCount = 0;

         // group 255 holds standalone images, the others are cut from a sheet
         for(int i = 0; i < groups.length; i++) {
            int group = groups[i];
            int item = items[i];
            if(group == 255) {
               looseItems[looseCount] = item;
               looseCount++;
            } else {
               sheetGroups[sheetCount] = group;
               sheetItems[sheetCount] = item;
               sheetCount++;
            }
         }

         if(looseCount > 0) {
            loose = GameUtil.loadSpriteSheet((byte)5, looseItems, path);
         }

         for(int i = 0; i < looseCount; i++) {
            otherSprites[otherSprites.length - 1][looseItems[i]] = loose[i];
         }

         if(sheetCount > 0) {
            sheets = GameUtil.loadSpriteSheet((byte)4, sheetGroups, path);
         }

         // The frame table of every group is read, even for groups not requested, to keep the
         // stream aligned.
         for(int group = 0; group < groupTotal; group++) {
            int frameTotal = in.read() & 0xff;
            if(otherSprites[group] == null) {
               otherSprites[group] = new Sprite2[frameTotal];
            }

            int[] frameX = new int[frameTotal];
            int[] frameY = new int[frameTotal];
            int[] frameW = new int[frameTotal];
            int[] frameH = new int[frameTotal];

            for(int i = 0; i < frameTotal; i++) {
               frameX[i] = in.read();
               frameY[i] = in.read();
               frameW[i] = in.read();
               frameH[i] = in.read();
            }

            for(int i = 0; i < sheetCount; i++) {
               int sheetGroup = sheetGroups[i];
               int sheetItem = sheetItems[i];
               if(sheetGroup == group) {
                  // sheets[i] belongs to request i, because the sheet ids were passed to
                  // loadSpriteSheet in request order.
                  Image image = sheets[i].getImage();

                  for(int j = 0; j < frameTotal; j++) {
                     if(j == sheetItem && (otherSprites == null || otherSprites[sheetGroup] == null || otherSprites[sheetGroup][sheetItem] == null)) {
                        otherSprites[sheetGroup][sheetItem] = new Sprite2(image, frameX[j], frameY[j], frameW[j], frameH[j]);
                     }
                  }
               }
            }
         }

         in.close();
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * Builds a fresh tile map for the given tile-set index and resets horizontal scrolling to start
    * at 0.
    */
   public final void loadTileMap(int index) {
      tileMap = null;
      tileMap = new TileMap(this);
      System.gc();
      tileMap.initMap(index);
      scrollMaxX = viewMaxX;
      scrollMinX = 0;
   }

   /**
    * Reads the text file. Its header gives the entry count and a 32-bit length, then one stage
    * byte and one length byte per entry, then blocks of entries. Entries of the given stage are
    * decoded into texts, with their options read when readOptions is true. Reading stops at the
    * first other-stage entry after a match, so one stage's entries must be contiguous. Before any
    * match, entries of non-global stages are cleared. The sum of the decoded bytes ends up in
    * statCount.
    */
   public final void loadDialog(String name, String[] texts, byte[][][] options, int stage, boolean readOptions) {
      byte[] raw = new byte[514];
      byte[] utf8 = new byte[1000];
      int checksum = 0;
      int charTotal = 0;
      int found = 0;
      long start = System.currentTimeMillis();

      try {
         InputStream in = this.getClass().getResourceAsStream(name);
         in.read();
         in.read();
         in.read();
         int entryTotal = in.read() * 256 + in.read();
         fileLength = in.read() * 256 + in.read();
         fileLength *= 65536;
         fileLength += in.read() * 256 + in.read();
         byte[] stages = new byte[entryTotal];
         byte[] lengths = new byte[entryTotal];
         in.read(stages);

         // stage ids are stored as deltas
         for(int i = 1; i < entryTotal; i++) {
            // Example: stored bytes 0, 0, 1, 0, 2 become stages 0, 0, 1, 1, 3.
            stages[i] += stages[i - 1];
         }

         in.read(lengths);
         int blockSize;
         // Each block gives the global index of its first entry and the number of entries in it.
         for(int i = 0; i < entryTotal; i += blockSize) {
            int baseIndex = in.read() * 256 + in.read();
            charTotal += baseIndex;
            blockSize = in.read();

            for(int j = 0; j < blockSize; j++) {
               int pos = 0;
               // Lengths are single bytes, so an entry holds at most 255 characters: 510 bytes fit
               // raw, and 765 UTF-8 bytes fit utf8.
               in.read(raw, 0, (lengths[i + j] & 0xff) * 2);
               if((stages[i + j] & 0xff) == stage) {
                  // each character is an XOR-masked UTF-16 pair, re-encoded as UTF-8
                  for(int k = 0; k < (lengths[i + j] & 0xff); k++) {
                     // The checksum is taken from the masked bytes, before unmasking.
                     checksum += (raw[k * 2] & 0xff) + (raw[k * 2 + 1] & 0xff);
                     raw[k * 2] ^= 0x1c;
                     raw[k * 2 + 1] ^= 0x95;
                     if(raw[k * 2 + 1] == 0) {
                        utf8[pos++] = raw[k * 2];
                     } else {
                        // Characters with a nonzero high byte use the three-byte UTF-8 form.
                        // Example: code point 0x4E2D becomes 0xE4, 0xB8, 0xAD.
                        utf8[pos++] = (byte)(0xe0 | raw[k * 2 + 1] >> 4 & 0xf);
                        utf8[pos++] = (byte)(0x80 | raw[k * 2 + 1] << 2 & 0x3c | raw[k * 2] >> 6 & 3);
                        utf8[pos++] = (byte)(0x80 | raw[k * 2] & 0x3f);
                     }
                  }

                  utf8[pos] = 0;
                  texts[baseIndex + j] = new String(utf8, 0, pos, "UTF-8");
                  found = 1;
                  int optionTotal = in.read();
                  if(readOptions) {
                     options[baseIndex + j] = new byte[optionTotal][5];

                     for(int k = 0; k < optionTotal; k++) {
                        options[baseIndex + j][k][0] = (byte)in.read();
                        options[baseIndex + j][k][1] = (byte)in.read();
                        options[baseIndex + j][k][2] = (byte)in.read();
                        options[baseIndex + j][k][3] = (byte)in.read();
                        options[baseIndex + j][k][4] = (byte)in.read();
                     }
                  } else {
                     for(int k = 0; k < optionTotal; k++) {
                        in.skip(5L);
                     }
                  }
               } else {
                  int optionTotal = in.read();

                  for(int k = 0; k < optionTotal; k++) {
                     in.skip(5L);
                  }

                  // After the stage's entries have been found, the first entry of another stage
                  // ends the read.
                  if(found != 0) {
                     in.close();
                     return;
                  }

                  // Global entries (high nibble 0xF0) are left as they are, so they stay loaded
                  // across stages.
                  if((stages[i + j] & 0xf0) != 240) {
                     texts[baseIndex + j] = null;
                     options[baseIndex + j] = null;
                  }
               }
            }
         }

         in.close();
      } catch (Exception e) {
         System.out.println("error: loadDialog");
      }

      System.gc();
      // The load rate is measured only when stage 240 is current.
      if(currentStage == 240) {
         loadRate = (int)(System.currentTimeMillis() - start) * 1000 / charTotal;
      }

      statCount = checksum;
   }

   public void setSaveSlot(int slot) {
      this.saveSlot = slot;
   }

   /**
    * Drops the map images and the tile map, so a new load starts with free memory.
    */
   public final void onHide() {
      otherSprites = null;

      for(int i = 0; i < expressionSprites.length; i++) {
         expressionSprites[i][0] = null;
         expressionSprites[i][1] = null;
      }

      for(int i = 0; i < uiImages.length; i++) {
         uiImages[i] = null;
      }

      for(int i = 0; i < bgSprites.length; i++) {
         bgSprites[i] = null;
      }

      tileMap = null;
      hintImage = null;
      System.gc();
   }

   public final void noopTick() {
   }

   /**
    * Sorts the indices by sprite world y in ascending order, so sprites lower on screen draw later
    * and in front.
    */
   public final void sortByY(short[] indices, int count) {
      if(count > 1) {
         for(int i = 0; i < count - 1; i++) {
            for(int j = i + 1; j < count; j++) {
               if(((Sprite)sprites.elementAt(indices[i])).getWorldY() > ((Sprite)sprites.elementAt(indices[j])).getWorldY()) {
                  short swap = indices[i];
                  indices[i] = indices[j];
                  indices[j] = swap;
               }
            }
         }
      }
   }

   /**
    * Drops the tables parsed from the map file, for example to free memory during a battle.
    */
   public static final void releaseMapData() {
      mapEvents = null;
      eventData = null;
      itemNameIds = null;
      itemPrices = null;
      itemTypes = null;
      itemClasses = null;
      itemEffects = null;
      fightOffsetsY = null;
      fightOffsetsAux = null;
      unitSpriteIds = null;
      enemyLevels = null;
      enemyNameIds = null;
      actorTemplates = null;
      commandList = null;
      System.gc();
   }

   /**
    * Collects the image id of every clip part of the player's and the partner's templates and
    * loads them, even when the partner is disabled.
    */
   public static final void reloadAnimSprites() {
      Sprite[] party = {player, partner};
      int total = 0;

      for(int i = 0; i < party.length; i++) {
         short[][][] clip = animClips[actorTemplates[party[i].getTypeId()][0]];
         for(short[][] action : clip) {
            total += action.length;
         }
      }

      int[] ids = new int[total];
      int index = 0;

      for(int i = 0; i < party.length; i++) {
         short[][][] clip = animClips[actorTemplates[party[i].getTypeId()][0]];
         int actionTotal = clip.length;

         for(int j = 0; j < actionTotal; j++) {
            int partTotal = clip[j].length;

            for(int k = 0; k < partTotal; k++) {
               ids[index] = clip[j][k][3];
               index++;
            }
         }
      }

      loadImageSet(ids);
   }

   /**
    * Collects the image ids of the clips of every NPC type on this map, repeats included, loads
    * them, then loads the party's images.
    */
   public static final void loadAnimTable() {
      Vector ids = new Vector<>();

      for(int i = 0; i < npcTypeIds.length; i++) {
         int typeId = npcTypeIds[i];
         if(typeId >= 0) {
            short[][][] clip = animClips[actorTemplates[typeId][0]];
            int actionTotal = clip.length;

            for(int j = 0; j < actionTotal; j++) {
               int partTotal = clip[j].length;

               for(int k = 0; k < partTotal; k++) {
                  short imageId = clip[j][k][3];
                  ids.addElement(new Integer(imageId));
               }
            }
         }
      }

      int[] values = new int[ids.size()];

      for(int i = 0; i < ids.size(); i++) {
         values[i] = (Integer)ids.elementAt(i);
      }

      loadImageSet(values);
      reloadAnimSprites();
   }

   /**
    * Reads the frame rectangles of the skill sheets, four bytes per frame, with one spare row,
    * then reads every skill clip. Each clip has four bounds and frames of parts, and each part is
    * x, y, a transform byte and an image id.
    */
   public static void loadSkillImages() {
      try {
         InputStream in = ((Object)WarFire.instance).getClass().getResourceAsStream("/fight/skill/szr_c");
         in.read();
         int sheetTotal = in.read() & 0xff;
         skillFrameSizes = new short[sheetTotal + 1][];

         for(int i = 0; i < sheetTotal; i++) {
            int size = (in.read() & 0xff) * 4;
            skillFrameSizes[i] = new short[size];

            for(int j = 0; j < size; j++) {
               skillFrameSizes[i][j] = (short)in.read();
            }
         }

         in.close();
         InputStream clipIn = ((Object)WarFire.instance).getClass().getResourceAsStream("/fight/skill/szr");
         clipIn.read();
         int clipTotal = clipIn.read() & 0xff;
         skillFrameBounds = new short[clipTotal][4];
         skillFrames = new short[clipTotal][][];

         for(int i = 0; i < clipTotal; i++) {
            for(int j = 0; j < 4; j++) {
               skillFrameBounds[i][j] = (short)(clipIn.read() | clipIn.read() << 8);
            }

            int frameTotal = clipIn.read() & 0xff;
            skillFrames[i] = new short[frameTotal][];

            for(int j = 0; j < frameTotal; j++) {
               int partTotal = clipIn.read() & 0xff;
               skillFrames[i][j] = new short[partTotal * 4];

               for(int k = 0; k < partTotal; k++) {
                  skillFrames[i][j][k * 4] = (short)(clipIn.read() | clipIn.read() << 8);
                  skillFrames[i][j][k * 4 + 1] = (short)(clipIn.read() | clipIn.read() << 8);
                  skillFrames[i][j][k * 4 + 2] = (short)clipIn.read();
                  skillFrames[i][j][k * 4 + 3] = (short)(clipIn.read() | clipIn.read() << 8);
               }
            }
         }

         clipIn.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("erro:readImageFightSkillDataAll+");
         e.printStackTrace();
      }

   }

   /**
    * Sets up a battle from its command. Bits 3 and up of element 17 give the enemy count minus 1,
    * so 16 means 3 enemies. Single-image sprites are loaded here with their bounds, and composed
    * ones are counted and built by loadFightSprites. Easy mode halves each enemy's current HP but
    * not its max.
    */
   public static void initBattleUnits(short[] battle) {
      for(int i = 0; i < 3; i++) {
         fightSlots[i] = 0;
         fightSlots[i + 3] = 0;
         specialSpriteFlags[i] = 0;
      }

      enemyCount = (short)((battle[17] >> 3) + 1);
      enemyNames = new String[3];
      spriteBounds = new int[24];
      unitPositions = new int[12];
      enemySprites = new Sprite2[enemyCount];
      int composedCount = 0;

      for(int i = 0; i < enemyCount; i++) {
         fightSlots[i] = unitSpriteIds[battle[ScriptRunner.enemyIdSlots[i]]];
         enemyMaxHp[i] = enemyHp[i] = calcMaxHp(battle[ScriptRunner.enemyIdSlots[i]]);
         enemyRank[i] = enemyLevels[battle[ScriptRunner.enemyIdSlots[i]]];
         if(easyMode) {
            enemyHp[i] /= 2;
         }

         if(refillBonus) {
            bonusCount = 3;
         }

         enemyNames[i] = textTable[enemyNameIds[battle[ScriptRunner.enemyIdSlots[i]] & 0xff]];
         // a zero high byte means a single-image sprite, otherwise it is composed from clips
         if(fightSlots[i] >> 8 == 0) {
            enemySprites[i] = GameUtil.loadSpriteFrame((byte)7, unitSpriteIds[battle[ScriptRunner.enemyIdSlots[i]]] & 0xff, "fight/fight");
            spriteBounds[i * 4 + 2] = enemySprites[i].getFrameWidth();
            spriteBounds[i * 4 + 3] = enemySprites[i].getFrameHeight();
            spriteBounds[i * 4] = unitBaseIndex[unitSpriteIds[battle[ScriptRunner.enemyIdSlots[i]]] & 0xff];
            spriteBounds[i * 4 + 1] = fightOffsetsY[unitSpriteIds[battle[ScriptRunner.enemyIdSlots[i]]] & 0xff];
         } else {
            spriteBounds[i * 4] = 0;
            spriteBounds[i * 4 + 1] = 0;
            spriteBounds[i * 4 + 2] = 0;
            spriteBounds[i * 4 + 3] = 0;
            composedCount++;
         }
      }

      battleSprites = new Sprite2[8];

      for(int i = 1; i < 5; i++) {
         battleSprites[i] = GameUtil.loadSpriteFrame((byte)6, i, "fight/fight");
      }

      // Frame 0 is one of 5..8. Half the time frame 5 is 9 or 10 and frame 6 is 11; otherwise
      // frame 5 stays null and frame 6 is 12.
      battleSprites[0] = GameUtil.loadSpriteFrame((byte)6, 5 + GameUtil.randomInt(0, 10) % 4, "fight/fight");
      if(GameUtil.randomInt(0, 100) < 50) {
         battleSprites[5] = GameUtil.loadSpriteFrame((byte)6, 9 + GameUtil.randomInt(0, 10) % 2, "fight/fight");
         battleSprites[6] = GameUtil.loadSpriteFrame((byte)6, 11, "fight/fight");
      } else {
         battleSprites[6] = GameUtil.loadSpriteFrame((byte)6, 12, "fight/fight");
      }

      partySprites = new Sprite2[partySize];
      partySpriteIds = new int[partySize];

      for(int i = 0; i < partySize; i++) {
         // Party battle sprites come from the enemy-table row that partyStartIds gives for each
         // hero.
         partySpriteIds[i] = partyStartIds[partyOrderIds[i]];
         fightSlots[i + 3] = unitSpriteIds[partySpriteIds[i]];
         if(fightSlots[i + 3] >> 8 == 0) {
            partySprites[i] = GameUtil.loadSpriteFrame((byte)7, unitSpriteIds[partySpriteIds[i]] & 0xff, "fight/fight");
            spriteBounds[i * 4 + 12] = unitBaseIndex[unitSpriteIds[partySpriteIds[i]] & 0xff];
            spriteBounds[i * 4 + 13] = fightOffsetsY[unitSpriteIds[partySpriteIds[i]] & 0xff];
            spriteBounds[i * 4 + 14] = partySprites[i].getFrameWidth();
            spriteBounds[i * 4 + 15] = partySprites[i].getFrameHeight();
         } else {
            spriteBounds[i * 4 + 12] = 0;
            spriteBounds[i * 4 + 13] = 0;
            spriteBounds[i * 4 + 14] = 0;
            spriteBounds[i * 4 + 15] = 0;
            composedCount++;
         }
      }

      if(composedCount > 0) {
         loadFightSprites(composedCount + 1);
      }

   }

   /**
    * Reads the fight sheet frame rectangles and all fight clips. It copies the clips of each
    * composed slot into fightFrames from index 1 on (index 0 stays empty) and points the slot's
    * high byte at them. It then loads the images each part needs: standalone parts by frame id,
    * and sheet parts by sheet id only when it differs from the previous part's, with -1 otherwise.
    * loadedIndex moves once per part, so the loaded array is read position by position against
    * that request.
    */
   public static void loadFightSprites(int slotTotal) {
      try {
         InputStream in = ((Object)WarFire.instance).getClass().getResourceAsStream("/fight/szr_c");
         in.read();
         int sheetTotal = in.read() & 0xff;
         fightSprites = new Sprite2[sheetTotal + 1][];
         int[][] frameRects = new int[sheetTotal][];

         for(int i = 0; i < sheetTotal; i++) {
            int size = (in.read() & 0xff) * 4;
            fightSprites[i] = new Sprite2[size / 4];
            frameRects[i] = new int[size];

            for(int j = 0; j < size; j++) {
               frameRects[i][j] = in.read();
            }
         }

         in.close();
         fightSprites[sheetTotal] = new Sprite2[80];
         InputStream clipIn = ((Object)WarFire.instance).getClass().getResourceAsStream("/fight/szr");
         clipIn.read();
         int clipTotal = clipIn.read() & 0xff;
         short[][][] clips = new short[clipTotal][][];
         short[][] bounds = new short[clipTotal][4];

         for(int i = 0; i < clipTotal; i++) {
            for(int j = 0; j < 4; j++) {
               bounds[i][j] = (short)(clipIn.read() | clipIn.read() << 8);
            }

            int frameTotal = clipIn.read() & 0xff;
            clips[i] = new short[frameTotal][];

            for(int j = 0; j < frameTotal; j++) {
               int partTotal = clipIn.read() & 0xff;
               clips[i][j] = new short[partTotal * 4];

               for(int k = 0; k < partTotal; k++) {
                  clips[i][j][k * 4] = (short)(clipIn.read() | clipIn.read() << 8);
                  clips[i][j][k * 4 + 1] = (short)(clipIn.read() | clipIn.read() << 8);
                  clips[i][j][k * 4 + 2] = (short)clipIn.read();
                  clips[i][j][k * 4 + 3] = (short)(clipIn.read() | clipIn.read() << 8);
               }
            }
         }

         clipIn.close();
         int nextClip = 1;
         int clipSlots = 1;

         for(int i = 0; i < 6; i++) {
            if(fightSlots[i] >> 8 != 0) {
               int spriteId = fightSlots[i] & 0xff;
               clipSlots += unitFrameCounts[spriteId];
            }
         }

         fightFrames = new short[clipSlots][][];
         fightFrameBounds = new short[clipSlots][4];

         for(int i = 0; i < 6; i++) {
            if(fightSlots[i] >> 8 != 0) {
               int spriteId = fightSlots[i] & 0xff;
               if(spriteId == 27) {
                  specialSpriteFlags[i] = 1;
               }

               // the high byte now points at the copied clip slot
               fightSlots[i] = fightSlots[i] & 0xff | nextClip << 8;

               for(int j = 0; j < unitFrameCounts[spriteId]; j++) {
                  for(int k = 0; k < 4; k++) {
                     fightFrameBounds[nextClip + j][k] = bounds[spriteId + j][k];
                  }

                  // Width and height come from the clip's bounds, right minus left and bottom
                  // minus top.
                  spriteBounds[i * 4 + 2] = bounds[spriteId + j][1] - bounds[spriteId + j][0];
                  spriteBounds[i * 4 + 3] = bounds[spriteId + j][3] - bounds[spriteId + j][2];
                  fightFrames[nextClip + j] = new short[clips[spriteId + j].length][];

                  for(int k = 0; k < clips[spriteId + j].length; k++) {
                     fightFrames[nextClip + j][k] = new short[clips[spriteId + j][k].length];

                     for(int m = 0; m < clips[spriteId + j][k].length; m++) {
                        fightFrames[nextClip + j][k][m] = clips[spriteId + j][k][m];
                     }
                  }
               }

               nextClip += unitFrameCounts[spriteId];
            }
         }

         System.gc();
         int lastSheet = -1;
         Sprite2 sheet = null;
         int partTotal = 0;

         for(int i = 1; i < fightFrames.length; i++) {
            for(int j = 0; j < fightFrames[i].length; j++) {
               for(int k = 0; k < fightFrames[i][j].length / 4; k++) {
                  partTotal++;
               }
            }
         }

         int[] sheetIds = new int[partTotal];
         int partIndex = 0;

         for(int i = 1; i < fightFrames.length; i++) {
            for(int j = 0; j < fightFrames[i].length; j++) {
               for(int k = 0; k < fightFrames[i][j].length / 4; k++) {
                  int sheetId = fightFrames[i][j][k * 4 + 3] >> 8 & 0xff;
                  int frameId = fightFrames[i][j][k * 4 + 3] & 0xff;
                  if(sheetId == 255) {
                     sheetIds[partIndex] = frameId;
                  } else if(lastSheet != sheetId) {
                     lastSheet = sheetId;
                     sheetIds[partIndex] = sheetId;
                  } else {
                     sheetIds[partIndex] = -1;
                  }

                  partIndex++;
               }
            }
         }

         Sprite2[] loaded = GameUtil.loadSpriteSheet((byte)4, sheetIds, "fight/fightc");
         int loadedIndex = 0;
         int currentSheet = -1;

         for(int i = 1; i < fightFrames.length; i++) {
            for(int j = 0; j < fightFrames[i].length; j++) {
               for(int k = 0; k < fightFrames[i][j].length / 4; k++) {
                  int sheetId = fightFrames[i][j][k * 4 + 3] >> 8 & 0xff;
                  int frameId = fightFrames[i][j][k * 4 + 3] & 0xff;
                  if(sheetId == 255) {
                     if(fightSprites[fightSprites.length - 1][frameId] == null) {
                        fightSprites[fightSprites.length - 1][frameId] = loaded[loadedIndex];
                     }
                  } else {
                     if(currentSheet != sheetId) {
                        currentSheet = sheetId;
                        sheet = loaded[loadedIndex];
                     }

                     // Each sheet part becomes a sub-sprite cut from the sheet image with the
                     // rectangle from the frame table.
                     fightSprites[sheetId][frameId] = new Sprite2(sheet.getImage(), frameRects[sheetId][frameId * 4], frameRects[sheetId][frameId * 4 + 1],
                           frameRects[sheetId][frameId * 4 + 2], frameRects[sheetId][frameId * 4 + 3]);
                  }

                  loadedIndex++;
               }
            }
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("erro:GetFightCatongSprite");
      }

   }

   /**
    * Draws one frame of a skill animation. Returns true when frameId is past the last frame, and
    * false otherwise. When skillSprites is null or frameId is negative, it loads the group's
    * images instead and draws nothing that frame. With a flip, each part is mirrored around x or
    * y. Example: a part at x offset 10 and 20 pixels wide, flipped horizontally, is drawn at x -
    * 10 - 20 = x - 30.
    */
   public static final boolean drawSkillFrame(Graphics g, int skillId, int frameId, int x, int y, int transform) {
      byte group = skillAnimGroups[skillId];
      if(frameId >= 0 && skillSprites != null) {
         if(frameId < skillFrames[group].length && skillSprites != null) {
            int flipX = (mirrorMap[transform] & 2) >> 1;
            int flipY = mirrorMap[transform] & 1;

            for(int i = 0; i < skillFrames[group][frameId].length / 4; i++) {
               int sheet = skillFrames[group][frameId][i * 4 + 3] >> 8 & 0xff;
               int index = skillFrames[group][frameId][i * 4 + 3] & 0xff;
               int partTransform;
               // A part whose own transform equals the requested one is drawn with no transform;
               // otherwise the two mapped transforms are combined with OR.
               if(transform == skillFrames[group][frameId][i * 4 + 2]) {
                  partTransform = 0;
               } else {
                  partTransform = mirrorMap[transform] | mirrorMap[skillFrames[group][frameId][i * 4 + 2]];
               }

               if(sheet == 255) {
                  sheet = skillSprites.length - 1;
               }

               if(partTransform == 0) {
                  skillSprites[sheet][index].draw(g,
                        x + skillFrames[group][frameId][i * 4] * (1 - 2 * flipX) + skillSprites[sheet][index].getFrameWidth()
                        * (-(skillFrames[group][frameId][i * 4] + 1000) / Math.abs(skillFrames[group][frameId][i * 4] + 1000)) * flipX,
                        y + skillFrames[group][frameId][i * 4 + 1] * (1 - 2 * flipY) + skillSprites[sheet][index].getFrameHeight()
                        * (-(skillFrames[group][frameId][i * 4 + 1] + 1000) / Math.abs(skillFrames[group][frameId][i * 4 + 1] + 1000)) * flipY,
                        0);
               } else {
                  skillSprites[sheet][index].drawRegionFrame(g, 0, 0, skillSprites[sheet][index].getFrameWidth(), skillSprites[sheet][index].getFrameHeight(), partTransform,
                        x + skillFrames[group][frameId][i * 4] * (1 - 2 * flipX) + skillSprites[sheet][index].getFrameWidth()
                        * (-(skillFrames[group][frameId][i * 4] + 1000) / Math.abs(skillFrames[group][frameId][i * 4] + 1000)) * flipX,
                        y + skillFrames[group][frameId][i * 4 + 1] * (1 - 2 * flipY) + skillSprites[sheet][index].getFrameHeight()
                        * (-(skillFrames[group][frameId][i * 4 + 1] + 1000) / Math.abs(skillFrames[group][frameId][i * 4 + 1] + 1000)) * flipY,
                        0);
               }
            }

            return false;
         }
         return true;
      }

      loadSkillSprites(group);
      return false;
   }

   /**
    * Like drawSkillFrame without an overall flip: each part is drawn at its offset with its own
    * transform.
    */
   public static final boolean drawSkillFrameSimple(Graphics g, int skillId, int frameId, int x, int y) {
      byte group = skillAnimGroups[skillId];
      if(frameId >= 0 && skillSprites != null) {
         if(frameId < skillFrames[group].length && skillSprites != null) {
            for(int i = 0; i < skillFrames[group][frameId].length / 4; i++) {
               int sheet = skillFrames[group][frameId][i * 4 + 3] >> 8 & 0xff;
               int index = skillFrames[group][frameId][i * 4 + 3] & 0xff;
               if(sheet == 255) {
                  sheet = skillSprites.length - 1;
               }

               if(skillFrames[group][frameId][i * 4 + 2] == 0) {
                  skillSprites[sheet][index].draw(g, x + skillFrames[group][frameId][i * 4], y + skillFrames[group][frameId][i * 4 + 1], 0);
               } else {
                  skillSprites[sheet][index].drawRegionFrame(g, 0, 0, skillSprites[sheet][index].getFrameWidth(), skillSprites[sheet][index].getFrameHeight(),
                        mirrorMap[skillFrames[group][frameId][i * 4 + 2]], x + skillFrames[group][frameId][i * 4], y + skillFrames[group][frameId][i * 4 + 1], 0);
               }
            }

            return false;
         }
         return true;
      }

      loadSkillSprites(group);
      return false;
   }

   /**
    * Requests one image per part of the group, by frame id for standalone parts and by sheet id
    * for the others, plus one trailing -1. It then rebuilds skillSprites, cutting sheet parts with
    * skillFrameSizes and putting standalone parts in a last row of 10. On failure skillSprites is
    * null, so the next draw call tries again.
    */
   public static final void loadSkillSprites(int group) {
      int partTotal = 0;

      for(int i = 0; i < skillFrames[group].length; i++) {
         for(int j = 0; j < skillFrames[group][i].length / 4; j++) {
            partTotal++;
         }
      }

      int[] ids = new int[partTotal + 1];

      for(int i = 0; i <= partTotal; i++) {
         ids[i] = -1;
      }

      int partIndex = 0;

      try {
         for(int i = 0; i < skillFrames[group].length; i++) {
            for(int j = 0; j < skillFrames[group][i].length / 4; j++) {
               int sheet = skillFrames[group][i][j * 4 + 3] >> 8 & 0xff;
               int index = skillFrames[group][i][j * 4 + 3] & 0xff;
               if(sheet == 255) {
                  ids[partIndex] = index;
               } else {
                  ids[partIndex] = sheet;
               }

               partIndex++;
            }
         }

         int loadedIndex = 0;
         Sprite2[] loaded = GameUtil.loadSpriteSheet((byte)4, ids, "fight/skill/img");
         skillSprites = new Sprite2[skillFrameSizes.length + 1][];

         for(int i = 0; i < skillFrames[group].length; i++) {
            for(int j = 0; j < skillFrames[group][i].length / 4; j++) {
               int sheet = skillFrames[group][i][j * 4 + 3] >> 8 & 0xff;
               int index = skillFrames[group][i][j * 4 + 3] & 0xff;
               if(sheet == 255) {
                  if(skillSprites[skillSprites.length - 1] == null) {
                     skillSprites[skillSprites.length - 1] = new Sprite2[10];
                  }

                  skillSprites[skillSprites.length - 1][index] = new Sprite2(loaded[loadedIndex].getImage());
               } else {
                  if(skillSprites[sheet] == null) {
                     skillSprites[sheet] = new Sprite2[skillFrameSizes[sheet].length / 4];
                  }

                  skillSprites[sheet][index] = new Sprite2(loaded[loadedIndex].getImage(), skillFrameSizes[sheet][index * 4], skillFrameSizes[sheet][index * 4 + 1],
                        skillFrameSizes[sheet][index * 4 + 2], skillFrameSizes[sheet][index * 4 + 3]);
               }

               loadedIndex++;
            }
         }
      } catch (Exception e) {
         skillSprites = null;
         System.out.println("erro:" + e.getMessage());
      }

   }

   public static final void releaseSkillSprites() {
      skillSprites = null;
      System.gc();
   }

   /**
    * Draws one frame of a composed fight clip; the clip index is the high byte of the slot's
    * fightSlots entry.
    */
   public static void drawSkillSprites(Graphics g, int clip, int frameIndex, int x, int y) {
      for(int i = 0; i < fightFrames[clip][frameIndex].length / 4; i++) {
         int sheet = fightFrames[clip][frameIndex][i * 4 + 3] >> 8 & 0xff;
         int index = fightFrames[clip][frameIndex][i * 4 + 3] & 0xff;
         if(sheet == 255) {
            sheet = fightSprites.length - 1;
         }

         if(fightFrames[clip][frameIndex][i * 4 + 2] == 0) {
            fightSprites[sheet][index].draw(g, x + fightFrames[clip][frameIndex][i * 4], y + fightFrames[clip][frameIndex][i * 4 + 1], 0);
         } else {
            fightSprites[sheet][index].drawRegionFrame(g, 0, 0, fightSprites[sheet][index].getFrameWidth(), fightSprites[sheet][index].getFrameHeight(),
                  mirrorMap[fightFrames[clip][frameIndex][i * 4 + 2]], x + fightFrames[clip][frameIndex][i * 4], y + fightFrames[clip][frameIndex][i * 4 + 1], 0);
         }
      }

   }

   /**
    * Performs one step of leaving a battle, chosen by counters[0]: drop the battle images, rebuild
    * the map sprites, then load animations and portraits until counters[3] reaches 20. It finishes
    * by setting counters[0] to 20.
    */
   public static void releaseBattle() {
      if(ActionQueue.counters[0] == 0) {
         battleSprites = null;
         enemySprites = null;
         enemyPortraits = null;
         partyPortraits = null;
         enemyNames = null;
         skillSprites = null;
         skillFrames = null;
         skillFrameSizes = null;
         partySprites = null;
         System.gc();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 1) {
         TileMap.instance.buildMapSprites();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 2) {
         loadStep();
         if(ActionQueue.counters[3] == 20) {
            ActionQueue.counters[3] = 0;
            ActionQueue.counters[0] = 20;
         }
      }

   }

   /**
    * Returns a value in [min, max) from a new Random each call, seeded with randomSeed times the
    * current time. max must be greater than min.
    */
   static int randomRange(int min, int max) {
      Random random = new Random(randomSeed * (int)System.currentTimeMillis());
      if(randomSeed < 1000) {
         randomSeed++;
      } else {
         randomSeed = 0;
      }

      int value = random.nextInt();
      if(value < 0) {
         value = -value;
      }

      return min + value % (max - min);
   }

   /**
    * Runs the rain effect of one slot and sets mapDirty so the map is redrawn under the rain. The
    * first frame places drops across twice the screen width and 0 to 200 pixels above the screen.
    * Each later frame moves drops right by 0 to 2 and down by 14 to 18 pixels and draws them as
    * short slanted lines. A drop below y 100 respawns with about a one-in-five chance, and always
    * past three quarters of the screen height.
    */
   public final void drawRain(Graphics g, int slot) {
      mapDirty = true;
      g.setColor(16777215);
      if(effectTimers[slot] == 1L) {
         // first frame: scatter 1000 drops, x in [0..999] and y in [1000..1999]
         rainDots = new int[2000];

         for(int i = 0; i < 1000; i++) {
            rainDots[i] = randomRange(0, GameUtil.screenWidth() * 2) - GameUtil.screenWidth();
            rainDots[i + 1000] = (randomRange(0, 100) - 100) * 2;
         }
      } else {
         // The clip keeps the rain out of the letterbox bars.
         g.setClip(0, letterboxHeight, GameUtil.screenWidth(), GameUtil.screenHeight() - letterboxHeight * 2);

         for(int i = 0; i < 1000; i++) {
            g.drawLine(rainDots[i] += randomRange(0, 3), rainDots[i + 1000] += randomRange(14, 19), rainDots[i] + 2, rainDots[i + 1000] + 4);
            if(rainDots[i + 1000] > 100 && (randomRange(0, 100) > 80 || rainDots[i + 1000] > GameUtil.screenHeight() * 3 / 4)) {
               rainDots[i] = randomRange(0, GameUtil.screenWidth() * 2) - GameUtil.screenWidth();
               rainDots[i + 1000] = (randomRange(0, 100) - 100) * 2;
            }
         }

         g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
      }

   }

   /**
    * Type 101 resets the order offset of the current actor if it reached turnThreshold. actor
    * 0..2 are enemies and 3..5 the party.
    */
   public static final void setActionType(short[] action, short type) {
      actionTimer = 0;
      if(type == 101) {
         for(int i = 0; i < enemySprites.length; i++) {
            if(enemyOrderOffsets[i] == turnThreshold && actor == i) {
               enemyOrderOffsets[i] = 0;
               break;
            }
         }

         for(int i = 0; i < partySize; i++) {
            if(unitOrderOffsets[i] == turnThreshold && actor == i + 3) {
               unitOrderOffsets[i] = 0;
               break;
            }
         }
      }

      // Element 8 of the action holds its type.
      action[8] = type;
   }

   /**
    * Drops the hint image and the map images so they reload on next use.
    */
   public static void clearScreen() {
      hintImage = null;
      otherSprites = null;
      System.gc();
   }

   /**
    * Loads portrait frames 0..25; photoIndexes stays within that range.
    */
   public static final boolean loadPhotos() {
      try {
         int[] ids = new int[26];

         for(int i = 0; i < ids.length; i++) {
            ids[i] = i;
         }

         photoSprites = null;
         photoSprites = GameUtil.loadSpriteSheet((byte)4, ids, "fight/fightcobbra");
         return true;
      } catch (Exception e) {
         System.out.println("erro:updateRolePhoto+" + e.getMessage());
         return false;
      }
   }

   /**
    * Loads portraits for each enemy and party slot through photoIndexes. It must run after
    * initBattleUnits, which fills fightSlots, and only the low byte is used, so running it after
    * loadFightSprites also works.
    */
   public static void loadBattleSprites(short[] battle) {
      int count = (battle[17] >> 3) + 1;
      enemyPortraits = new Sprite2[count];

      for(int i = 0; i < count; i++) {
         enemyPortraits[i] = GameUtil.loadSpriteFrame((byte)7, photoIndexes[fightSlots[i] & 0xff], "fight/fightcobbra");
      }

      partyPortraits = new Sprite2[partySize];

      for(int i = 0; i < partySize; i++) {
         partyPortraits[i] = GameUtil.loadSpriteFrame((byte)7, photoIndexes[fightSlots[i + 3] & 0xff], "fight/fightcobbra");
      }

   }

   /**
    * Turn key from level and the average level of the opposing side. Example: level 12 against an
    * average of 4 gives 33. averageLevel must not be 0.
    */
   public static final int calcTurnDelay(int level, int averageLevel) {
      return 30 + level / averageLevel;
   }

   /**
    * Resets per-battle state, places enemies and party in columns, computes speed keys from levels
    * (party members also gain agility/20) and sorts them into turn offsets. Example: a party
    * member of level 10 with agility 40 against an enemy average of 5 gets 30 + 2 + 2 = 34.
    */
   public static void initBattleOrder(short[] battle) {
      columnWidth = (GameUtil.screenWidth() - 10) / 3;

      for(int i = 0; i < 3; i++) {
         commandSlots[i] = 0;
         enemyOrderOffsets[i] = 0;
         unitOrderOffsets[i] = 0;
         enemySpeedKeys[i] = 0;
         unitSpeedKeys[i] = 0;
         defendFlags[i] = 0;
      }

      battleTurn = 0;
      actor = 0;
      selectedTarget = -1;
      int enemyLevelSum = 0;
      int count = (battle[17] >> 3) + 1;

      for(int i = count - 1; i >= 0; i--) {
         unitPositions[i * 2] = 66;
         unitPositions[i * 2 + 1] = getUnitY(i, 0);
         enemyLevelSum += enemyLevels[battle[ScriptRunner.enemyIdSlots[i]]];
      }

      int enemyAverage = enemyLevelSum / count;

      for(int i = 0; i < partySize; i++) {
         unitSpeedKeys[i] = calcTurnDelay(unitLevels[i], enemyAverage) + unitAgility[i] / 20;
      }

      int partyLevelSum = 0;

      for(int i = 0; i < partySize; i++) {
         unitPositions[i * 2 + 6] = GameUtil.screenWidth() - 66;
         unitPositions[i * 2 + 7] = getUnitY(i + 3, 0);
         partyLevelSum += unitLevels[i];
      }

      int partyAverage = partyLevelSum / partySize;

      for(int i = 0; i < count; i++) {
         enemySpeedKeys[i] = calcTurnDelay(enemyLevels[battle[ScriptRunner.enemyIdSlots[i]]], partyAverage);
      }

      sortTurnOrder(battle, count);
   }

   static void sortTurnOrder(short[] battle, int enemyTotal) {
      int[] order = new int[partySize + enemyTotal];
      int[] keys = new int[partySize + enemyTotal];

      // party members come first, enemies follow
      for(int i = 0; i < keys.length; i++) {
         // Indices below partySize are party members, and the rest are enemies in slot order.
         order[i] = i;
         if(i < partySize) {
            keys[i] = unitSpeedKeys[i];
         } else {
            keys[i] = enemySpeedKeys[i - partySize];
         }
      }

      // Ascending swap sort; equal keys are swapped too. Example: party key 34 and enemy key 31
      // give the enemy offset 0 and the party member offset 100.
      for(int i = 0; i < keys.length - 1; i++) {
         for(int j = i + 1; j < keys.length; j++) {
            if(keys[i] >= keys[j]) {
               int swap = keys[i];
               keys[i] = keys[j];
               keys[j] = swap;
               swap = order[i];
               order[i] = order[j];
               order[j] = swap;
            }
         }
      }

      int offset = 0;

      for(int i = 0; i < keys.length; i++) {
         if(order[i] < partySize) {
            unitOrderOffsets[order[i]] = offset;
         } else {
            enemyOrderOffsets[order[i] - partySize] = offset;
         }

         offset += 100;
      }

   }

   public static final void setItemText(int slotIndex, int textId) {
      String text = textTable[textId];
      int index = text.indexOf("/n");
      if(index > 0) {
         itemNameLines[0][slotIndex] = text.substring(0, index);
         itemNameLines[1][slotIndex] = text.substring(index + 2, text.length());
      } else {
         itemNameLines[0][slotIndex] = "未知物品！";
         itemNameLines[1][slotIndex] = text;
      }

   }

   /**
    * Three battle rows between hudTop and hudMargin above the bottom: slots 0 and 3 one third up,
    * 2 and 5 at the bottom, others two thirds up. Example: a 320-pixel screen with hudTop 58 and
    * hudMargin 100 spans 162, giving y 166, 112 and 220.
    */
   public static int getUnitY(int unitSlot, int unused) {
      switch(unitSlot) {
      case 0:
      case 3:
         return GameUtil.screenHeight() - hudMargin - (GameUtil.screenHeight() - hudTop - hudMargin) / 3;
      case 2:
      case 5:
         return GameUtil.screenHeight() - hudMargin;
      default:
         return GameUtil.screenHeight() - hudMargin - (GameUtil.screenHeight() - hudTop - hudMargin) * 2 / 3;
      }
   }

   /**
    * Two steps, chosen by counters[3]: animation images for NPCs and party, then portraits. It
    * finishes by setting counters[3] to 20.
    */
   public static void loadStep() {
      if(ActionQueue.counters[3] == 0) {
         actionTimer = 0;
         loadAnimTable();
         ActionQueue.counters[3]++;
      } else if(ActionQueue.counters[3] == 1) {
         loadPhotos();
         ActionQueue.counters[3] = 20;
      }

   }

   /**
    * Draws a 70-pixel panel at the bottom, then the portrait and a bobbing icon unless spriteId is
    * -1.
    */
   public static final void drawBattleBg(Graphics g, short spriteId, int photoIndex) {
      drawPanel(g, 4, GameUtil.screenHeight() - 75, GameUtil.screenWidth() - 4, GameUtil.screenHeight() - 5);
      if(!panelHidden && spriteId != -1) {
         photoSprites[photoIndex].draw(g, 6, GameUtil.screenHeight() - 65, 0);
         GameUtil.hudIcons[6].draw(g, GameUtil.screenWidth() - 10 - blinkFrame % 3, GameUtil.screenHeight() - 10, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Animates the banner in phases, once per frame. A black strip grows 30 pixels per frame to
    * full width. The text slides 20 pixels per frame to the centre and holds while bannerTimer
    * counts down to 1, then slides off to the right. The strip's left edge then moves right 40
    * pixels per frame. Once it is off screen, all state resets and bannerTimer is 0, which stops
    * paintMap calling this.
    */
   public final void drawBanner(Graphics g, String text) {
      g.setColor(0);
      g.fillRect(bannerPos[2], GameUtil.screenHeight() / 2, bannerPos[0], GameUtil.fontSmallHeight + 6);
      if(bannerPos[0] < GameUtil.screenWidth()) {
         bannerPos[0] += 30;
      } else {
         bannerPos[0] = GameUtil.screenWidth();
         g.setFont(GameUtil.fontSmall);
         g.setColor(16777215);
         g.drawString(text, bannerPos[1], GameUtil.screenHeight() / 2 + 4, Graphics.TOP | Graphics.HCENTER);
         if(bannerPos[1] < GameUtil.screenWidth() / 2) {
            bannerPos[1] += 20;
         } else if(bannerTimer > 1) {
            bannerTimer--;
         } else if(bannerTimer == 1) {
            if(bannerPos[1] < GameUtil.screenWidth()) {
               bannerPos[1] += 20;
            } else {
               bannerPos[1] = GameUtil.screenWidth() * 2;
               if(bannerPos[2] < GameUtil.screenWidth()) {
                  bannerPos[2] += 40;
               } else {
                  bannerTimer = 0;
                  bannerPos[0] = 0;
                  bannerPos[1] = 0;
                  bannerPos[2] = 0;
                  bannerText = null;
               }
            }
         }
      }

   }

   public void onShow() {
   }

   /**
    * Performs one step of rebuilding images and the tile map for the current mapIndex without
    * reparsing the map file, chosen by counters[0]; it finishes by setting counters[0] to 20.
    */
   public void reloadStage() {
      if(ActionQueue.counters[0] == 0) {
         BaseScreen.getApp().getSound().release();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 1) {
         resetExpressionImages();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 2) {
         loadExpressionImages();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 3) {
         loadStep();
         if(ActionQueue.counters[3] == 20) {
            ActionQueue.counters[0]++;
            ActionQueue.counters[3] = 0;
         }
      } else if(ActionQueue.counters[0] == 4) {
         TileMap.readSzoFile();
         ActionQueue.counters[0]++;
      } else if(ActionQueue.counters[0] == 5) {
         this.loadTileMap(mapIndex);
         ActionQueue.counters[0] = 20;
      }

   }

   /**
    * Returns the topmost stack entry that is not null and lacks flag 8, or null when there is
    * none.
    */
   public static final short[] getLastEvent() {
      int size = eventStack.size();
      if(size <= 0) {
         return null;
      }

      int i;
      for(i = size - 1; i >= 0 && (eventStack.elementAt(i) == null || (((short[])eventStack.elementAt(i))[6] & 8) != 0); i--) {
      }

      if(i < 0) {
         return null;
      }
      return (short[])eventStack.elementAt(i);
   }

   public static final void applyCommand(short[] action) {
   }

   /**
    * Chooses an enemy's action: enemyIndex 5 uses skill 4, the value of skillGuard, when the
    * target's HP is below half the max HP of enemy-table row 5; otherwise it is a plain attack
    * (32767).
    */
   public static final short getAutoAction(int enemyIndex, int targetIndex) {
      if(enemyIndex == 5 && enemyHp[targetIndex] < calcMaxHp((short)enemyIndex) / 2) {
         return 4;
      }
      return 32767;
   }

   /**
    * Sets the map templates of player and partner from the first two heroes. The player is added
    * to sprites when the party has at least one member, and the partner when it has two. The
    * partner starts one pixel above the player with the same facing and an empty trail.
    */
   public static final void refreshUnitsList() {
      player.setTypeId(partyClasses[partyOrderIds[0]]);
      partner.setTypeId(partyClasses[partyOrderIds[1]]);
      if(partySize >= 1) {
         if(!sprites.contains(player)) {
            sprites.addElement(player);
         }

         player.setEnabled(true);
      } else {
         if(sprites.contains(player)) {
            sprites.removeElement(player);
         }

         partner.setEnabled(false);
      }

      if(partySize >= 2) {
         if(!sprites.contains(partner)) {
            sprites.addElement(partner);
         }

         partner.setEnabled(true);
         partner.setWorldX(player.getWorldX());
         partner.setWorldY(player.getWorldY() - 1);
         partner.setDirection(player.getDirection());
         partner.setFacing(player.getFacing());
         partner.clearPoints();
      } else {
         if(sprites.contains(partner)) {
            sprites.removeElement(partner);
         }

         partner.setEnabled(false);
      }

   }

   /**
    * Wraps text entry 7 at 170 pixels, adds four blank lines, and puts the first wrapped line of
    * entry 8 last. Example: 5 wrapped lines give 9 lines, with 5..7 blank and 8 the footer.
    */
   public static void loadHelpText() {
      textLines = null;
      String[] lines = GameUtil.wrapText(textTable[7], GameUtil.fontSmall, 170);
      textLines = new String[lines.length + 4];

      for(int i = 0; i < textLines.length; i++) {
         textLines[i] = "";
      }

      for(int i = 0; i < lines.length; i++) {
         textLines[i] = lines[i];
      }

      String[] footer = GameUtil.wrapText(textTable[8], GameUtil.fontSmall, 170);
      textLines[textLines.length - 1] = footer[0];
   }

   /**
    * Tiles the first menu sprite across the bottom edge of the top bar and the top edge of the
    * bottom bar, then adds thin black strips. Looping up to and including count covers the
    * remainder. Example: width 240 with 32-pixel tiles gives count 7 and draws 8 tiles covering
    * 256 pixels.
    */
   public static void drawRepeatedBar(Graphics g, int barHeight) {
      int count = GameUtil.screenWidth() / MenuCanvas.instance.sprites[0].getFrameWidth();

      for(int i = 0; i <= count; i++) {
         MenuCanvas.instance.sprites[0].draw(g, i * MenuCanvas.instance.sprites[0].getFrameWidth(), barHeight, Graphics.BOTTOM | Graphics.LEFT);
         MenuCanvas.instance.sprites[0].draw(g, i * MenuCanvas.instance.sprites[0].getFrameWidth(), GameUtil.screenHeight() - barHeight, 0);
      }

      g.setColor(0);
      g.fillRect(0, barHeight - MenuCanvas.instance.sprites[0].getFrameHeight(), GameUtil.screenWidth(), 3);
      g.fillRect(0, GameUtil.screenHeight() - barHeight + MenuCanvas.instance.sprites[0].getFrameHeight() - 4, GameUtil.screenWidth(), 4);
   }

   /**
    * Loads the two text icons only if they are missing.
    */
   public static final void loadCommonText() {
      if(GameUtil.hudIcons[0] == null) {
         GameUtil.hudIcons[0] = GameUtil.loadSpriteFrame((byte)6, 3, "text");
      }

      if(GameUtil.hudIcons[5] == null) {
         GameUtil.hudIcons[5] = GameUtil.loadSpriteFrame((byte)6, 8, "text");
      }

   }

   public static final Sprite getUnitById(int unitId) {
      // 240 and 241 address the player and the partner
      if(unitId == 240) {
         // Otherwise returns the first sprite whose target equals unitId, or null when none does.
         return player;
      }

      if(unitId == 241) {
         return partner;
      }

      for(int i = 0; i < sprites.size(); i++) {
         Sprite unit = (Sprite)sprites.elementAt(i);
         if(unit.getTarget() == unitId) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Sets effectId on the addressed unit; the player's and partner's values are saved with the
    * game. Unknown ids are ignored.
    */
   public static final void setUnitFlag(int unitId, int value) {
      Sprite unit = getUnitById(unitId);
      if(unit != null) {
         unit.effectId = value;
      }

   }

   /**
    * Sets the addressed unit's state; unknown ids are ignored.
    */
   public static final void setUnitState(int unitId, int state) {
      Sprite unit = getUnitById(unitId);
      if(unit != null) {
         unit.setState(state);
      }

   }
}
