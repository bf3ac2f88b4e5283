/*
 * Runs the game's menu screen on the MIDP Canvas as a state machine: the static state byte picks
 * what paint draws and which handler onKeyPressed calls. The splash (state 1) plays a grid
 * transition over the logo, loads shared sprites and strings at frame 45, then shows the sound
 * prompt (12). Its answer sets the music volume and starts the main menu, which slides its buttons
 * and panel in (2) before it accepts input (3). From the main carousel the player reaches settings
 * (6), help text (4), save or load slots (9, 10) or lists built from GameWorld.flagBytes (7, 11),
 * and back returns to the one recorded previousState. Pages register touch areas on each paint,
 * and their ids equal the key and action codes the handlers test, so taps and keys share one path.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends BaseScreen {
    /**
     * Current page, shared by every instance because it is static. Values used here: 0 intro, 1
     * splash, 2 main menu sliding in, 3 main menu, 4 help text, 6 settings, 7 and 11 lists, 9 save
     * slots, 10 load slots, 12 sound prompt.
     */
    public static byte state;
    /**
     * Holds the state from before the latest setState call. The back key returns here, so history
     * is only one page deep.
     */
    private byte previousState;
    private BaseScreen nextScreen;
    public static MenuCanvas instance;
    private MusicPlayer player;
    /**
     * Frame count shared by paintIntro and paintSplash. It is private and only ever incremented,
     * so its value carries from one animation into the other.
     */
    private static int introFrame = 0;
    private int textScroll = 0;
    private String[] textLines = null;
    /**
     * Row colours in paintList, indexed by a flag byte. Flag values must stay in 0..4 to index
     * this array.
     */
    private static final int[] FLAG_COLORS = {0, 16711680, 15004386, 6184268, 16377093};
    /**
     * Carousel codes in display order. handleMainKey switches on the code, not on the position,
     * and paintMain shifts sprites[8] by code times one ninth of its width to show that item.
     */
    public static int[] menuItems = {0, 1, 2, 4, 5};
    /**
     * One label per settings row, filled by loadMenuStrings. Its length is the number of rows
     * paintSettings draws and clamps the selection to.
     */
    public static final String[] optionLabels = new String[1];
    /**
     * Setting levels indexed by row. Row 0 is the music level 0..5, and level times 20 becomes
     * MusicPlayer.musicVolume; rows 2 and 4 are 0/1 switches; the other rows step 0..5. paint
     * plays music only while settings[0] is nonzero.
     */
    public static int[] settings = {0, 0, 0, 0, 0, 0};
    /**
     * First visible settings row, moved one step at a time by paintSettings.
     */
    public static int listScroll = 0;
    /**
     * Cursor shared by every page. setState resets it to 0, and each paint method clamps it to its
     * own range.
     */
    public static int selection = 0;
    /**
     * First visible row in paintList, moved one row per paint.
     */
    public static int scrollOffset = 0;
    private Sprite2 logo;
    public Sprite2[] sprites = new Sprite2[9];
    /**
     * Nothing reads or writes this array.
     */
    public static int[] creditsData = new int[6];
    /**
     * Pixel offset added to each slot's text x position. The entries start at 0.
     */
    public static int[] slotTextOffsets = new int[6];
    /**
     * Entries 0-2 hold each save slot's date line and entries 3-5 its stage line, both built by
     * loadSaveSlots.
     */
    public static String[] slotTexts = new String[6];
    /**
     * Index of the first save card shown. It changes only when the screen is too short for all
     * three cards.
     */
    public static int slotScroll = 0;
    /**
     * 0 means no dialog, 1 a load confirmation and 2 a save confirmation. While it is nonzero, up
     * and down are ignored and back closes the dialog first.
     */
    public static byte confirmMode = 0;
    /**
     * Codes handed to GameUtil.drawCornerButtons for the two corner softkeys.
     */
    public static byte leftButton = 0;
    public static byte rightButton = 0;
    private String[] extraLines = null;
    private boolean firstShow = true;
    /**
     * Left edge of the main panel. It starts 50 px past the right edge and paintMain slides it to
     * width - 132.
     */
    public static int panelX;
    /**
     * Bottom y of each of the three main-menu buttons. They start 100 px below the screen and rise
     * in turn during state 2.
     */
    public static int[] buttonY = new int[3];
    /**
     * Incremented once per paint. frameCounter % 6 / 2 gives 0,0,1,1,2,2, which drives the arrow
     * bob and the three-frame animation.
     */
    private static int frameCounter = 0;

    /**
     * Registers this object as the shared instance, picks the menu tune and parks the panel and
     * the three buttons off-screen so that state 2 can slide them in.
     */
    public MenuCanvas(MainCanvas app) {
        super(app);
        instance = this;
        player = MainCanvas.getSound();
        GameUtil.musicTrack = "/mid/menu.mid";
        panelX = GameUtil.screenWidth() + 50;
        buttonY[0] = GameUtil.screenHeight() + 100;
        buttonY[1] = GameUtil.screenHeight() + 100;
        buttonY[2] = GameUtil.screenHeight() + 100;
    }

    /**
     * Loads the logo, allocates the eight HUD icon slots that loadResources later fills, and
     * starts the splash at state 1. Save data is loaded only when ensureSaveStore reports success.
     */
    public void showSplash() {
        logo = GameUtil.loadSprite("/logo.png");
        GameUtil.hudIcons = new Sprite2[8];
        firstShow = true;
        setState((byte) 1);
        if (BaseScreen.getApp().ensureSaveStore()) {
            BaseScreen.getApp().loadSaves();
        }
        BaseScreen.getApp().showTitleMenu();
    }

    /**
     * Loads the frame parts, two digit strips and HUD icons from sprite group 6, then the menu
     * strings and constants. paintSplash calls it once, on the paint where introFrame reaches 45.
     * It ends with the corner buttons set to codes 1 and 0.
     */
    public final void loadResources() {
        for (int i = 0; i < GameUtil.frameParts.length; i++) {
            GameUtil.frameParts[i] = GameUtil.loadSpriteFrame((byte) 6, i, "rect");
        }
        GameUtil.digitsAlt = GameUtil.splitSprite(GameUtil.loadSpriteFrame((byte) 6, 1, "text"));
        GameUtil.digitsMain = GameUtil.splitSprite(GameUtil.loadSpriteFrame((byte) 6, 0, "text"));
        GameUtil.hudIcons[1] = GameUtil.loadSpriteFrame((byte) 6, 4, "text");
        GameUtil.hudIcons[4] = GameUtil.loadSpriteFrame((byte) 6, 7, "text");
        GameUtil.hudIcons[7] = GameUtil.loadSpriteFrame((byte) 6, 7, "rect");
        GameUtil.hudIcons[2] = GameUtil.loadSpriteFrame((byte) 6, 5, "text");
        GameUtil.hudIcons[6] = GameUtil.loadSpriteFrame((byte) 6, 2, "menu");
        loadMenuStrings();
        GameUtil.loadConstants();
        System.gc();
        leftButton = 1;
        rightButton = 0;
    }

    public final void setNextScreen(BaseScreen screen) {
        nextScreen = screen;
    }

    /**
     * Paints the page content first and the chrome on top: the background bars, the corner buttons
     * and the header. The bars therefore cover anything a page draws under them.
     */
    public void paint(Graphics g) {
        frameCounter++;
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        switch (state) {
            case 0:
                paintIntro(g);
                break;

            case 1:
                paintSplash(g);
                break;

            case 2:
            case 3:
                paintMain(g);
                break;

            case 4:
                paintText(g);
                break;

            case 6:
                paintSettings(g);
                break;

            case 7:
            case 11:
                paintList(g, state);
                break;

            case 9:
            case 10:
                paintSaveSlots(g);
                break;

            case 12:
                paintSoundPrompt(g);
                break;

            default:
                break;
        }
        // States 0, 1, 8 and 12 are full-screen pages without chrome or music.
        if (state != 0 && state != 1 && state != 8 && state != 12) {
            // On screens shorter than 240 px the main menu skips the background bars so its art
            // fits.
            if (GameUtil.screenHeight() >= 240 || state != 3 && state != 2) {
                paintBackground(g);
            }
            GameUtil.drawCornerButtons(g, leftButton, rightButton);
            if (state != 3 && state != 2) {
                paintHeader(g, state);
            }
            // player.play runs on every such paint while music is on, not just once.
            if (settings[0] != 0) {
                player.play(GameUtil.musicTrack);
            }
        }
    }

    /**
     * Draws the logo on white with a 10 px grid transition. For frames 0-5 each cell holds a black
     * square inset by introFrame, so the squares shrink from 10 to 0 px wide. From frame 46
     * squares grow around the grid corners with side (introFrame-46)*2; for example, frame 48
     * gives 4 px squares at offset -2. At 51 the 10 px squares at offset -5 cover the screen, and
     * that paint drops the logo and sets state 1.
     */
    private final void paintIntro(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        g.drawImage(logo.getImage(), GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The extra column and row cover the leftover pixels when the size is not a multiple of
        // 10.
        int nColumn = (GameUtil.screenWidth() / 10) + 1;
        int nLine = (GameUtil.screenHeight() / 10) + 1;
        int j;
        int i;
        if (introFrame < 6) {
            g.setColor(0);
            for (j = 0; j < nColumn; j++) {
                for (i = 0; i < nLine; i++) {
                    g.fillRect((j * 10) + introFrame, (i * 10) + introFrame, 10 - (introFrame * 2), 10 - (introFrame * 2));
                }
            }
        } else if (introFrame > 45) {
            g.setColor(0);
            for (j = 0; j < nColumn; j++) {
                for (i = 0; i < nLine; i++) {
                    g.fillRect(((j * 10) - introFrame) + 46, ((i * 10) - introFrame) + 46, (introFrame - 46) * 2, (introFrame - 46) * 2);
                }
            }
        }
        if (introFrame <= 50) {
            introFrame++;
        } else if (introFrame > 50) {
            logo = null;
            setState((byte) 1);
            System.gc();
        }
    }

    /**
     * Plays the same transition as paintIntro, except that the increment comes first.
     * loadResources therefore runs once, on the paint where introFrame becomes 45, and the paint
     * where it becomes 51 releases the logo and moves to the sound prompt (12).
     */
    private final void paintSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        g.drawImage(logo.getImage(), GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        int nColumn = (GameUtil.screenWidth() / 10) + 1;
        int nLine = (GameUtil.screenHeight() / 10) + 1;
        int j;
        int i;
        if (introFrame < 6) {
            g.setColor(0);
            for (j = 0; j < nColumn; j++) {
                for (i = 0; i < nLine; i++) {
                    g.fillRect((j * 10) + introFrame, (i * 10) + introFrame, 10 - (introFrame * 2), 10 - (introFrame * 2));
                }
            }
        } else if (introFrame > 45) {
            g.setColor(0);
            for (j = 0; j < nColumn; j++) {
                for (i = 0; i < nLine; i++) {
                    g.fillRect(((j * 10) - introFrame) + 46, ((i * 10) - introFrame) + 46, (introFrame - 46) * 2, (introFrame - 46) * 2);
                }
            }
        }
        if (introFrame <= 50) {
            introFrame++;
        }
        if (introFrame == 45) {
            loadResources();
        } else if (introFrame > 50) {
            logo = null;
            setState((byte) 12);
            System.gc();
        }
    }

    /**
     * Reloads the save metadata and builds two text lines per slot. The date line comes from the
     * timestamp through Calendar in the default time zone. For example, the 3rd at 14:07 gives
     * monthNames[month] + "3" + daySuffix + ",14" + hourSuffix + "7" + minuteSuffix, with no zero
     * padding. A slot without a save gets a fixed placeholder text in both lines.
     */
    public void loadSaveSlots() {
        BaseScreen.getApp().loadSaves();
        for (int i = 0; i < 3; i++) {
            if (MainCanvas.saveExists[i]) {
                Date nDate = new Date(MainCanvas.saveTimestamps[i]);
                Calendar nCal = Calendar.getInstance();
                nCal.setTime(nDate);
                // The month is 0-based, so it indexes monthNames directly.
                slotTexts[i] = GameUtil.monthNames[nCal.get(Calendar.MONTH)] + nCal.get(Calendar.DAY_OF_MONTH) + GameUtil.daySuffix + "," + nCal.get(Calendar.HOUR_OF_DAY) + GameUtil.hourSuffix + nCal.get(Calendar.MINUTE) + GameUtil.minuteSuffix;
                if (MainCanvas.saveFlagIndex[i] >= 0) {
                    slotTexts[i + 3] = GameUtil.slotStageLabel + ":" + MainCanvas.saveNames[i];
                } else {
                    slotTexts[i + 3] = GameUtil.slotStageLabel + ":" + MainCanvas.saveNames[i];
                }
            } else {
                slotTexts[i] = "无存档";
                slotTexts[i + 3] = "无存档";
            }
        }
    }

    /**
     * Clamps the selection to slots 0..2, scrolls and draws up to three cards, each with a number
     * box (red when selected), a level line, money digits with an icon, and the two lines from
     * slotTexts. It also draws the confirmation box and registers touch areas. For example, with
     * fontSmallHeight 12 a card is 3*14+20 = 62 px. On a 208 px screen with top = 18 the area is
     * 158 px, so two cards fit, the clip shrinks to 2*(62+2) = 128, and selecting slot 2 scrolls
     * by one.
     */
    public void paintSaveSlots(Graphics g) {
        // A selection above the first visible card scrolls up rather than leaving the view. Once
        // the view is at the top, the selection pins to 0.
        if (selection - slotScroll < 0) {
            if (slotScroll > 0) {
                slotScroll--;
            } else {
                selection = 0;
            }
        } else if (selection > 2) {
            selection = 2;
        }
        // top is the bar sprite height minus one text line, and the cards start one text line
        // below it.
        int top = sprites[0].getFrameHeight() - GameUtil.fontSmallHeight;
        int areaHeight = GameUtil.screenHeight() - top * 2 - GameUtil.fontSmallHeight - 2;
        int itemHeight = 3 * (GameUtil.fontSmallHeight + 2) + 20;
        int first = slotScroll;
        int last = first + areaHeight / itemHeight;
        if (last > 3) {
            last = 3;
        }
        if (areaHeight < 3 * itemHeight) {
            int visible = areaHeight / itemHeight;
            if (selection - slotScroll == visible && selection + slotScroll < 4) {
                slotScroll++;
            }
            // Card i sits i px lower than the pure grid (the + i in every row y), so the clip
            // height gets a little extra room for those steps.
            areaHeight = visible * (itemHeight + visible);
        }
        g.setFont(GameUtil.fontSmall);
        for (int i = first; i < last; i++) {
            g.setClip(5, top + GameUtil.fontSmallHeight, GameUtil.screenWidth() - 25, areaHeight);
            GameUtil.drawFrame(0, g, 6 + GameUtil.fontSmallCharWidth + 4, top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i, GameUtil.screenWidth() - 32 - GameUtil.fontSmallCharWidth, itemHeight, 2831443);
            if (selection == i) {
                GameUtil.drawFrame(0, g, 5, top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i, GameUtil.fontSmallCharWidth + 4, itemHeight, 16711680);
                g.setColor(16711680);
            } else {
                GameUtil.drawFrame(0, g, 5, top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i, GameUtil.fontSmallCharWidth + 4, itemHeight, 2831443);
                g.setColor(16777215);
            }
            // The slot number line adds slotScroll, unlike the other y positions in this card.
            GameUtil.drawNumber(g, i, 10, top + GameUtil.fontSmallHeight * 2 + 16 + (i - slotScroll) * itemHeight + i + slotScroll, 1);
            g.setClip(12 + GameUtil.fontSmallCharWidth, top + GameUtil.fontSmallHeight, GameUtil.screenWidth() - 36 - GameUtil.fontSmallCharWidth, areaHeight);
            if (MainCanvas.saveExists[i]) {
                g.drawString(GameUtil.slotLevelLabel + MainCanvas.saveLevel[i], 12 + GameUtil.fontSmallCharWidth, top + GameUtil.fontSmallHeight * 3 + (i - slotScroll) * itemHeight + i + 18, 0);
                // drawScoreDigits draws the money right-aligned at width - 26. The method
                // subtracts its return value from that edge, so the icon lands left of the digits.
                GameUtil.hudIcons[2].draw(g, GameUtil.screenWidth() - 26 - GameUtil.drawScoreDigits(g, MainCanvas.saveMoney[i], GameUtil.screenWidth() - 26, top + GameUtil.fontSmallHeight * 3 + (i - slotScroll) * itemHeight + i + 20, 1, 0), top + GameUtil.fontSmallHeight * 3 + (i - slotScroll) * itemHeight + i + 18, Graphics.TOP | Graphics.RIGHT);
                g.drawString(slotTexts[i], 12 + GameUtil.fontSmallCharWidth + slotTextOffsets[i], top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i + 14, 0);
                g.drawString(slotTexts[i + 3], 12 + GameUtil.fontSmallCharWidth + slotTextOffsets[i], top + GameUtil.fontSmallHeight * 2 + (i - slotScroll) * itemHeight + i + 16, 0);
            }
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            // The number box and the card body both map to touch id 20100 + i, which handleSaveKey
            // turns back into selection i.
            GameUtil.addTouchArea(9, 20100 + i, 5, top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i, GameUtil.fontSmallCharWidth + 4, itemHeight);
            GameUtil.addTouchArea(9, 20100 + i, 6 + GameUtil.fontSmallCharWidth + 4, top + GameUtil.fontSmallHeight + (i - slotScroll) * itemHeight + i, GameUtil.screenWidth() - 32 - GameUtil.fontSmallCharWidth, itemHeight);
        }
        // Mode 1 shows the load question and mode 2 the save question, in a box above the bottom
        // bar.
        if (confirmMode != 0) {
            g.setColor(255);
            g.fillRect(5, GameUtil.screenHeight() - top - 10 - GameUtil.fontSmallHeight * 3, GameUtil.screenWidth() - 10, GameUtil.fontSmallHeight * 3);
            g.setColor(65535);
            g.drawRect(5, GameUtil.screenHeight() - top - 10 - GameUtil.fontSmallHeight * 3, GameUtil.screenWidth() - 10, GameUtil.fontSmallHeight * 3);
            g.setColor(16777215);
            if (confirmMode == 1) {
                g.drawString(GameUtil.loadConfirmLabel, GameUtil.screenWidth() / 2, GameUtil.screenHeight() - top - 8 - GameUtil.fontSmallHeight * 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(GameUtil.saveConfirmLabel, GameUtil.screenWidth() / 2, GameUtil.screenHeight() - top - 8 - GameUtil.fontSmallHeight * 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The right corner sends 20002 and the left corner 20000, the action codes isBackKey and
        // isSelectKey test.
        GameUtil.addTouchArea(9, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
        GameUtil.addTouchArea(9, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
    }

    /**
     * Draws the title banner. Two end caps come from frameParts[3], the right one through
     * drawRegionFrame, and a 96 px band of stripes between them mirrors around the middle rows
     * 12-19. It then clips to a 38 or 76 px window and moves hudIcons[1] so that the region chosen
     * for this state shows through. States without a case get the banner only.
     */
    private void paintHeader(Graphics g, byte layer) {
        GameUtil.frameParts[3].draw(g, (GameUtil.screenWidth() / 2) - 66, 2, 0);
        GameUtil.frameParts[3].drawRegionFrame(g, 0, 0, GameUtil.frameParts[3].getFrameWidth(), GameUtil.frameParts[3].getFrameHeight(), 2, (GameUtil.screenWidth() / 2) + 48, 2, 0);
        g.setColor(12627801);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 2, 96, 1);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 29, 96, 1);
        g.setColor(8217410);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 3, 96, 2);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 27, 96, 2);
        g.setColor(10326092);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 5, 96, 1);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 26, 96, 1);
        g.setColor(16982);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 6, 96, 2);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 24, 96, 2);
        g.setColor(20584);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 8, 96, 4);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 20, 96, 4);
        g.setColor(23158);
        g.fillRect((GameUtil.screenWidth() / 2) - 48, 12, 96, 8);
        switch (layer) {
            case 4:
                g.setClip((GameUtil.screenWidth() / 2) - 19, 7, 38, 17);
                GameUtil.hudIcons[1].draw(g, ((GameUtil.screenWidth() / 2) - 19) - 38, -44, 0);
                break;

            case 6:
                g.setClip((GameUtil.screenWidth() / 2) - 19, 7, 38, 17);
                GameUtil.hudIcons[1].draw(g, (GameUtil.screenWidth() / 2) - 19, -44, 0);
                break;

            case 7:
                g.setClip((GameUtil.screenWidth() / 2) - 19, 7, 38, 17);
                GameUtil.hudIcons[1].draw(g, (GameUtil.screenWidth() / 2) - 19, 7, 0);
                break;

            case 9:
                g.setClip((GameUtil.screenWidth() / 2) - 38, 7, 76, 17);
                GameUtil.hudIcons[1].draw(g, (GameUtil.screenWidth() / 2) - 38, -27, 0);
                break;

            case 10:
                g.setClip((GameUtil.screenWidth() / 2) - 38, 7, 76, 17);
                GameUtil.hudIcons[1].draw(g, (GameUtil.screenWidth() / 2) - 38, -10, 0);
                break;

            case 11:
                g.setClip((GameUtil.screenWidth() / 2) - 19, 7, 38, 17);
                GameUtil.hudIcons[1].draw(g, ((GameUtil.screenWidth() / 2) - 19) - 38, 7, 0);
                break;

            default:
                break;
        }
        // The clip is restored here because every later draw in paint expects the full screen.
        g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
    }

    /**
     * Tiles sprites[0] along the top and bottom edges. It draws width/frameWidth + 1 tiles, so a
     * 240 px screen with 50 px tiles gets 5 tiles covering 250 px. Black bands of 3 px at the top
     * and 4 px at the bottom finish the frame.
     */
    public void paintBackground(Graphics g) {
        for (int i = 0; i <= GameUtil.screenWidth() / this.sprites[0].getFrameWidth(); i++) {
            this.sprites[0].draw(g, this.sprites[0].getFrameWidth() * i, 0, 0);
            this.sprites[0].draw(g, this.sprites[0].getFrameWidth() * i, GameUtil.screenHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth(), 3);
        g.fillRect(0, GameUtil.screenHeight() - 4, GameUtil.screenWidth(), 4);
    }

    /**
     * Lays out a box sized to the rows and scrolls it with the selection. Each row draws its label
     * and then either an on/off word or five level bars, and arrows bob beside the selected row.
     * The box holds all rows plus 24 px of padding, or is cut to whole rows. For example, with
     * rowHeight 13, 100 px available and 10 rows, (100-24)/13 = 5 rows, so the box is 65+24 = 89
     * px.
     */
    private void paintSettings(Graphics g) {
        Object unusedRef = null;
        int barHeight = sprites[0].getFrameHeight();
        int arrowWidth = sprites[2].getFrameWidth();
        int rowHeight = GameUtil.fontSmallHeight + 1;
        int count = optionLabels.length;
        int available = GameUtil.screenHeight() - barHeight * 2 - rowHeight;
        int boxHeight;
        if (available > rowHeight * count + 24) {
            boxHeight = rowHeight * count + 24;
        } else {
            boxHeight = (available - 24) / rowHeight * rowHeight;
            boxHeight += 24;
        }
        // Moving above the first visible row scrolls up; when the view is already at the top, the
        // selection pins to 0.
        if (selection - listScroll < 0) {
            if (listScroll > 0) {
                listScroll--;
            } else {
                selection = 0;
            }
        }
        if (selection >= count) {
            selection = count - 1;
        }
        // Once the selection passes the last row that fits, the view scrolls down one row per
        // paint.
        if (selection - listScroll >= (boxHeight - 24) / rowHeight) {
            listScroll++;
        }
        // Centres the box. Its width is both arrows plus four characters plus 80 px.
        int x = (GameUtil.screenWidth() - arrowWidth * 2 - GameUtil.fontSmallCharWidth * 4 - 80) / 2;
        int y = (GameUtil.screenHeight() - barHeight * 2 - rowHeight - boxHeight) / 2;
        GameUtil.drawFrame(0, g, x, y + barHeight + rowHeight, arrowWidth * 2 + GameUtil.fontSmallCharWidth * 4 + 80, boxHeight, 4727141);
        GameUtil.drawScrollBar(g, y + barHeight + rowHeight + 2, boxHeight - 4, rowHeight, count, selection);
        x += 12;
        y += 12;
        g.setFont(GameUtil.fontSmall);
        g.setClip(x, y + barHeight + rowHeight, arrowWidth * 2 + GameUtil.fontSmallCharWidth * 4 + 80, boxHeight - 23);
        for (int i = 0; i < count; i++) {
            g.setColor(65535);
            g.setColor(16776960);
            g.drawRect(x + arrowWidth + 3, y + barHeight + rowHeight + (i - listScroll) * rowHeight, GameUtil.fontSmallCharWidth * 4 + 2, rowHeight);
            g.drawString(optionLabels[i], x + arrowWidth + 3, y + barHeight + rowHeight + 1 + (i - listScroll) * rowHeight, 0);
            // Rows 0, 1, 3 and 5 are five-step levels, the others are on/off switches
            if (i != 0 && i != 1 && i != 3 && i != 5) {
                g.setColor(65535);
                g.drawRect(x + arrowWidth * 2 + rowHeight * 4 + 8 + 36 - GameUtil.fontSmallCharWidth, y + barHeight + rowHeight + (i - listScroll) * rowHeight + 1, GameUtil.fontSmallCharWidth + 1, GameUtil.fontSmallHeight + 1);
                String str;
                if (settings[i] == 0) {
                    str = GameUtil.offLabel;
                } else {
                    str = GameUtil.onLabel;
                }
                g.setColor(16777215);
                g.drawString(str, x + arrowWidth * 2 + rowHeight * 4 + 8 + 36 - GameUtil.fontSmallCharWidth, y + barHeight + rowHeight + (i - listScroll) * rowHeight + 1, 0);
            } else {
                // Bar level moves 8 px right and grows 2 px taller, with the bottoms aligned. The
                // first settings[i] bars are filled red, so level 3 fills bars 0-2.
                for (int level = 0; level < 5; level++) {
                    if (level < settings[i]) {
                        g.setColor(16711680);
                        g.fillRect(x + arrowWidth * 2 + rowHeight * 4 + 8 + level * 8, y + barHeight + rowHeight + (i - listScroll) * rowHeight + 10 - level * 2, 5, rowHeight - 10 + level * 2);
                    }
                    g.setColor(8217921);
                    g.drawRect(x + arrowWidth * 2 + rowHeight * 4 + 8 + level * 8, y + barHeight + rowHeight + (i - listScroll) * rowHeight + 10 - level * 2, 5, rowHeight - 10 + level * 2);
                }
            }
            // The label cell's touch id 20100 + i lets handleSettingsKey jump the selection to row
            // i.
            GameUtil.addTouchArea(9, 20100 + i, x + arrowWidth + 3, y + barHeight + rowHeight + (i - listScroll) * rowHeight, GameUtil.fontSmallCharWidth * 4 + 2, rowHeight);
        }
        // Centres the arrows on the selected row. The left arrow moves right by frameCounter % 6 /
        // 2 and the right one moves left by the same amount, so they pulse inward.
        int arrowY = y + barHeight + rowHeight + (selection - listScroll) * rowHeight + rowHeight / 2 - sprites[2].getFrameHeight() / 2;
        sprites[2].drawRegionFrame(g, 0, 0, sprites[2].getFrameWidth(), sprites[2].getFrameHeight(), 2, x + frameCounter % 6 / 2, arrowY, 0);
        sprites[2].draw(g, x + 3 + arrowWidth + GameUtil.fontSmallCharWidth * 4 + 5 - frameCounter % 6 / 2, arrowY, 0);
        g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        GameUtil.addTouchArea(9, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
        // Ids 2 and 5 equal Canvas.LEFT and Canvas.RIGHT, the directions that lower and raise the
        // selected row's value.
        GameUtil.addTouchArea(9, 2, x, arrowY, sprites[2].getFrameWidth() + 3, sprites[2].getFrameHeight());
        GameUtil.addTouchArea(9, 5, x + arrowWidth + GameUtil.fontSmallCharWidth * 4 + 5, arrowY, sprites[2].getFrameWidth() + 3, sprites[2].getFrameHeight());
    }

    /**
     * Type 7 lists entries from index 22 upward whose byte is 4, drawn in red. Type 11 lists
     * entries 0..21 with a nonzero byte, coloured by FLAG_COLORS. The entries are counted first
     * for the clamp and the scroll bar, then drawn. When GameWorld.flagBytes is null,
     * labelTable[24] is shown instead.
     */
    private void paintList(Graphics g, int listType) {
        int nY = this.sprites[0].getFrameHeight();
        g.setFont(GameUtil.fontSmall);
        if (GameWorld.flagBytes == null) {
            g.setColor(16777215);
            g.drawString(GameWorld.labelTable[24], GameUtil.screenWidth() / 2, nY + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int nCount = 0;
        if (listType == 7) {
            for (int i = 22; i < GameWorld.flagBytes.length; i++) {
                if (GameWorld.flagBytes[i] == 4) {
                    nCount++;
                }
            }
        } else {
            for (int i = 0; i < 22; i++) {
                if (GameWorld.flagBytes[i] != 0) {
                    nCount++;
                }
            }
        }
        int listHeight = GameUtil.screenHeight() - nY * 2 - GameUtil.fontSmallHeight - 24;
        // The clamp only fires at exactly nCount or below 0, which matches the one-step moves
        // handleListKey makes.
        if (selection == nCount) {
            selection = nCount - 1;
        } else if (selection < 0) {
            selection = 0;
        }
        // Each row is fontSmallHeight + 2 px tall; this is how many fit in the list area.
        int nVisible = listHeight / (GameUtil.fontSmallHeight + 2);
        if (listHeight < nCount * (GameUtil.fontSmallHeight + 2)) {
            listHeight = nVisible * (GameUtil.fontSmallHeight + 2);
            // The view follows the selection one row per paint in either direction.
            if (selection - scrollOffset > nVisible) {
                scrollOffset++;
            }
            if (selection - scrollOffset < 0) {
                scrollOffset--;
            }
        }
        GameUtil.drawFrame(0, g, 5, nY + GameUtil.fontSmallHeight, GameUtil.screenWidth() - 26, listHeight + 24, 2831443);
        int index = 0;
        g.setClip(7, nY + GameUtil.fontSmallHeight + 12, GameUtil.screenWidth() - 32, listHeight);
        if (listType == 7) {
            for (int i = 22; i < GameWorld.flagBytes.length; i++) {
                if (GameWorld.flagBytes[i] == 4) {
                    // index is incremented before the row y is computed, so with scrollOffset 0
                    // the first entry sits one row below the clip top.
                    index++;
                    paintOptionRow(g, 8, nY + 12 + GameUtil.fontSmallHeight + (index - scrollOffset) * (GameUtil.fontSmallHeight + 2), i, 16711680);
                }
            }
            // When no entry qualified, labelTable[25] is shown in the middle of the screen.
            if (index == 0) {
                g.setColor(16777215);
                g.drawString(GameWorld.labelTable[25], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            for (int i = 0; i < 22; i++) {
                if (GameWorld.flagBytes[i] != 0) {
                    index++;
                    int rowY = nY + 12 + GameUtil.fontSmallHeight + (index - scrollOffset) * (GameUtil.fontSmallHeight + 2);
                    paintOptionRow(g, 8, rowY, i, FLAG_COLORS[GameWorld.flagBytes[i]]);
                }
            }
            if (index == 0) {
                g.setColor(16777215);
                g.drawString(GameWorld.labelTable[26], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        // The scroll bar is drawn only when there are more entries than visible rows.
        if (nVisible < nCount) {
            GameUtil.drawScrollBar(g, nY + GameUtil.fontSmallHeight + 1, listHeight, GameUtil.fontSmallHeight + 2, nCount, selection);
        }
        GameUtil.addTouchArea(9, 20002, GameUtil.screenWidth() - 30, GameUtil.screenHeight() - 30, 30, 30);
    }

    /**
     * Draws a colour square with a green outline and a white bar, then the entry's name in black.
     * The name comes from textTable through flagNameIds[index].
     */
    private final void paintOptionRow(Graphics g, int x, int y, int index, int color) {
        g.setColor(color);
        g.fillRect(x, y, GameUtil.fontSmallHeight, GameUtil.fontSmallHeight);
        g.setColor(65280);
        g.drawRect(x, y, GameUtil.fontSmallHeight, GameUtil.fontSmallHeight);
        g.setColor(16777215);
        g.fillRect(x + 1 + GameUtil.fontSmallHeight, y, GameUtil.screenWidth() - 6 - GameUtil.fontSmallHeight - 20, GameUtil.fontSmallHeight + 1);
        g.setColor(0);
        g.drawString(GameWorld.textTable[GameWorld.flagNameIds[index]], x + GameUtil.fontSmallHeight + 4, y, 0);
    }

    /**
     * In state 2, advances the entry animation one step per paint. It then draws the animated
     * sprite, the panel, the three buttons and the logo pieces, with one layout for screens
     * shorter than 240 px and one for taller screens. In state 3 it adds the carousel and its
     * touch areas.
     */
    private void paintMain(Graphics g) {
        if (state == 2) {
            // The three buttons rise one after another, then the panel slides in from the right
            if (panelX > GameUtil.screenWidth() - 132) {
                int offset = 0;
                int groundY;
                if (GameUtil.screenHeight() < 240) {
                    groundY = GameUtil.screenHeight() + 10;
                } else {
                    groundY = GameUtil.screenHeight() - this.sprites[0].getFrameHeight();
                }
                // With groundY 290, button 0 goes 420, 400, …, 300 and then snaps to 290, because
                // 300 is not above 310.
                if (buttonY[0] > groundY + 20 && buttonY[0] != groundY) {
                    buttonY[0] -= 20;
                } else {
                    buttonY[0] = groundY;
                }
                // Button 1 moves only after button 0 is within 20 px of the ground, and button 2
                // waits on button 1 in the same way, so the buttons rise one after another.
                if (buttonY[1] > groundY + 20 && buttonY[1] != groundY && buttonY[0] < groundY + 20) {
                    buttonY[1] -= 20;
                } else if (buttonY[0] == groundY) {
                    buttonY[1] = groundY;
                }
                if (buttonY[2] > groundY + 20 && buttonY[2] != groundY && buttonY[1] < groundY + 20) {
                    buttonY[2] -= 20;
                } else if (buttonY[1] == groundY) {
                    buttonY[2] = groundY;
                }
                if (buttonY[2] == groundY) {
                    // On a 240 px screen the panel goes 290, 270, …, 110, 90, and the next paint
                    // snaps it to 108.
                    panelX -= 20;
                }
            } else {
                // setState resets selection to 0, so the carousel opens on menuItems[0].
                panelX = GameUtil.screenWidth() - 132;
                setState((byte) 3);
            }
        }
        int nX = 108;
        int nY = 134;
        if (GameUtil.screenHeight() < 240) {
            nY = 74;
        }
        // sprites[5] holds three frames side by side. Clipping to one third and shifting by
        // frameCounter % 6 / 2 thirds cycles the frames, each held for two paints.
        g.setClip(panelX + 37 - this.sprites[5].getFrameWidth() / 3, nY + 7 - this.sprites[5].getFrameHeight(), this.sprites[5].getFrameWidth() / 3, this.sprites[5].getFrameHeight());
        this.sprites[5].draw(g, panelX + 37 - this.sprites[5].getFrameWidth() / 3 - frameCounter % 6 / 2 * (this.sprites[5].getFrameWidth() / 3), nY + 7, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        this.sprites[3].draw(g, panelX, nY, 0);
        for (int i = 0; i < 3; i++) {
            // The buttons stand 40 px apart, each 9 px higher than the one before.
            this.sprites[4].draw(g, -7 + 40 * i, buttonY[i] - i * 9 + 18, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (GameUtil.screenHeight() < 240) {
            this.sprites[6].draw(g, 2, 0, 0);
            this.sprites[7].draw(g, 3 + this.sprites[6].getFrameWidth(), 15, 0);
            this.sprites[1].draw(g, 1 + this.sprites[6].getFrameWidth(), 25, 0);
        } else {
            this.sprites[6].draw(g, 23, 43, 0);
            this.sprites[7].draw(g, 24 + this.sprites[6].getFrameWidth(), 58, 0);
            this.sprites[1].draw(g, 39 + this.sprites[6].getFrameWidth(), 43, 0);
        }
        if (getState() == 3) {
            int nX2;
            int nY2;
            if (GameUtil.screenHeight() < 240) {
                nX2 = 6;
                nY2 = 100;
            } else {
                nX2 = 22;
                nY2 = 147;
            }
            // sprites[8] is a strip of nine equal item images; the carousel shows one cell of it.
            int itemWidth = this.sprites[8].getFrameWidth() / 9;
            this.sprites[2].drawRegionFrame(g, 0, 0, this.sprites[2].getFrameWidth(), this.sprites[2].getFrameHeight(), 2, nX2 + frameCounter % 6 / 2, nY2, 0);
            this.sprites[2].draw(g, nX2 + this.sprites[2].getFrameWidth() + 18 + itemWidth - frameCounter % 6 / 2, nY2, 0);
            g.setClip(nX2 + this.sprites[2].getFrameWidth() + 9, nY2 - (this.sprites[8].getFrameHeight() - this.sprites[2].getFrameWidth()) / 2, itemWidth, this.sprites[8].getFrameHeight());
            // Shifting the strip left by code × itemWidth under the one-cell clip shows the image
            // for menuItems[selection].
            this.sprites[8].draw(g, nX2 + this.sprites[2].getFrameWidth() + 9 - itemWidth * menuItems[selection], nY2 - (this.sprites[8].getFrameHeight() - this.sprites[2].getFrameWidth()) / 2, 0);
            g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
            // The side areas carry ids 2 and 5 (left and right) and the centre carries 20000
            // (select). The corners are select and back.
            GameUtil.addTouchArea(9, 2, 0, nY2 - 20, this.sprites[2].getFrameWidth() + nX2 + 3, 50);
            GameUtil.addTouchArea(9, 5, nX2 + this.sprites[2].getFrameWidth() + 15 + itemWidth, nY2 - 20, this.sprites[2].getFrameWidth() + nX2 + 3, 50);
            GameUtil.addTouchArea(9, 20000, nX2 + this.sprites[2].getFrameWidth() + 3, nY2 - 30, itemWidth + 12, 60);
            GameUtil.addTouchArea(9, 20000, 0, GameUtil.screenHeight() - 30, 30, 30);
            GameUtil.addTouchArea(9, 20002, GameUtil.screenWidth() - 32, GameUtil.screenHeight() - 30, 32, 30);
        }
    }

    /**
     * Wraps text entry 0 to width - 30 into textLines. Before GameWorld.textTable exists it does
     * nothing, and paintText then draws nothing.
     */
    public final void wrapHelpText() {
        if (GameWorld.textTable == null) {
            return;
        }
        this.textLines = GameUtil.wrapText(GameWorld.textTable[0], GameUtil.fontSmall, GameUtil.screenWidth() - 30);
    }

    /**
     * textScroll is the index of the top line, clamped to the line range. The lines are drawn
     * inside a window between the bars, and a scroll bar appears only when they overflow it.
     */
    public final void paintText(Graphics g) {
        if (this.textLines == null) {
            return;
        }
        if (this.textScroll < 0) {
            this.textScroll = 0;
        } else if (this.textScroll >= this.textLines.length) {
            this.textScroll = this.textLines.length - 1;
        }
        int nHeight = GameUtil.screenHeight() - this.sprites[0].getFrameHeight() * 2 - 8;
        int nY = this.sprites[0].getFrameHeight() + 4;
        g.setClip(0, nY, GameUtil.screenWidth() - 30, nHeight);
        g.setFont(GameUtil.fontSmall);
        g.setColor(16777215);
        for (int i = 0; i < this.textLines.length; i++) {
            g.drawString(this.textLines[i], 4, nY + (i - this.textScroll) * GameUtil.fontSmallHeight, 0);
        }
        g.setClip(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        if (nHeight < GameUtil.fontSmallHeight * this.textLines.length) {
            GameUtil.drawScrollBar(g, nY, nHeight, GameUtil.fontSmallHeight, this.textLines.length, this.textScroll);
        }
    }

    /**
     * Shows the question in the middle and two labels at the bottom corners. The left corner is
     * select, which turns music on at full volume; the right corner is back, which leaves it off.
     * Both continue to the main menu.
     */
    public final void paintSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());
        g.setColor(16777215);
        g.setFont(GameUtil.fontSmall);
        g.drawString(GameWorld.labelTable[27], GameUtil.screenWidth() / 2, GameUtil.screenHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameWorld.labelTable[28], 16, GameUtil.screenHeight() - 6, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameWorld.labelTable[29], GameUtil.screenWidth() - 16, GameUtil.screenHeight() - 6, Graphics.BOTTOM | Graphics.HCENTER);
        GameUtil.addTouchArea(9, 20000, 0, GameUtil.screenHeight() - 30, 32, 30);
        GameUtil.addTouchArea(9, 20002, GameUtil.screenWidth() - 32, GameUtil.screenHeight() - 30, 32, 30);
    }

    /**
     * Back is handled first for every state; any other key goes to the current page's handler.
     * Back does nothing in states 0 to 3.
     */
    public void onKeyPressed(int keyCode) {
        if (isBackKey(keyCode)) {
            if (state == 4) {
                this.textScroll = 0;
                this.textLines = null;
            }
            if (state == 12) {
                // showResult(0) sets the volume to 0 and starts the main menu, and the music level
                // is then cleared so paint starts no music.
                showResult(0);
                settings[0] = 0;
                GameUtil.soundEnabled = false;
            } else if (state != 0 && state != 1 && state != 2 && state != 3) {
                // The first back only closes an open confirmation and restores the slot page's
                // buttons: 4 for saving, 5 for loading, and 2 on the right.
                if (confirmMode != 0) {
                    confirmMode = 0;
                    if (state == 9) {
                        leftButton = 4;
                    } else {
                        leftButton = 5;
                    }
                    rightButton = 2;
                } else {
                    // setState records the page being left, so pressing back twice toggles between
                    // the same two pages.
                    leftButton = 1;
                    setState(this.previousState);
                }
            }
        } else {
            switch (state) {
                case 3:
                    handleMainKey(keyCode);
                    break;

                case 4:
                    handleTextKey(keyCode);
                    break;

                case 6:
                    handleSettingsKey(keyCode);
                    break;

                case 7:
                case 11:
                    handleListKey(keyCode);
                    break;

                case 9:
                case 10:
                    handleSaveKey(keyCode, state);
                    break;

                case 12:
                    // Select turns music on: settings 0 and 1 go to level 5 and the volume to 100,
                    // which is 5 × 20.
                    if (isSelectKey(keyCode)) {
                        settings[0] = 5;
                        settings[1] = 5;
                        showResult(100);
                        GameUtil.soundEnabled = true;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Selecting a card takes two presses. The first opens the confirmation, a load question in
     * mode 10 and a save question otherwise; the second carries it out and restores the buttons. A
     * load runs only when the slot has a save. After a save the slot texts are rebuilt so the card
     * shows the new data. paintSaveSlots keeps selection within 0..2 between presses.
     */
    public final void handleSaveKey(int keyCode, int mode) {
        if (isUpKey(keyCode) && confirmMode == 0) {
            selection--;
        } else if (isDownKey(keyCode) && confirmMode == 0) {
            selection++;
        } else if (isSelectKey(keyCode)) {
            if (confirmMode == 0) {
                leftButton = 6;
                rightButton = 7;
                if (mode == 10) {
                    confirmMode = 1;
                } else {
                    confirmMode = 2;
                }
            } else if (confirmMode == 1) {
                confirmMode = 0;
                if (mode == 9) {
                    leftButton = 4;
                } else {
                    leftButton = 5;
                }
                rightButton = 2;
                if (MainCanvas.saveExists[selection]) {
                    GameWorld.loadGame(selection);
                }
            } else {
                confirmMode = 0;
                if (mode == 9) {
                    leftButton = 4;
                } else {
                    leftButton = 5;
                }
                rightButton = 2;
                GameWorld.saveGame(selection);
                loadSaveSlots();
            }
        } else if (keyCode >= 20100) {
            selection = keyCode - 20100;
        }
    }

    /**
     * No bounds are checked here; paintText clamps textScroll on the next paint.
     */
    public final void handleTextKey(int keyCode) {
        if (isUpKey(keyCode)) {
            this.textScroll--;
        } else if (isDownKey(keyCode)) {
            this.textScroll++;
        }
    }

    /**
     * No bounds are checked here; paintList clamps the selection on the next paint.
     */
    public final void handleListKey(int keyCode) {
        if (isUpKey(keyCode)) {
            selection--;
        } else if (isDownKey(keyCode)) {
            selection++;
        }
    }

    /**
     * Left and right step the selected setting within 0..5, or flip rows 2 and 4 between 0 and 1.
     * Changing row 0 also applies the music volume: left from level 3 gives level 2, volume 40,
     * and a replay of the tune. Left to 0 sets the volume to 0 and releases the player. Right at
     * level 5 keeps 5 but still replays.
     */
    public final void handleSettingsKey(int keyCode) {
        if (isUpKey(keyCode)) {
            selection--;
        } else if (isDownKey(keyCode)) {
            selection++;
        } else if (isLeftKey(keyCode)) {
            if (selection != 2 && selection != 4) {
                if (settings[selection] > 0) {
                    settings[selection]--;
                }
                if (selection == 0) {
                    if (settings[0] != 0) {
                        MusicPlayer.musicVolume = settings[0] * 20;
                        this.player.replay(GameUtil.musicTrack);
                    } else {
                        MusicPlayer.musicVolume = 0;
                        this.player.release();
                    }
                }
            } else if (settings[selection] == 0) {
                settings[selection] = 1;
            } else {
                settings[selection] = 0;
            }
        } else if (isRightKey(keyCode)) {
            if (selection != 2 && selection != 4) {
                if (settings[selection] < 5) {
                    settings[selection]++;
                }
                if (selection == 0 && settings[0] != 0) {
                    MusicPlayer.musicVolume = settings[0] * 20;
                    this.player.replay(GameUtil.musicTrack);
                }
            } else if (settings[selection] == 0) {
                settings[selection] = 1;
            } else {
                settings[selection] = 0;
            }
        } else if (keyCode >= 20100) {
            selection = keyCode - 20100;
        }
    }

    /**
     * Left and right wrap around the carousel. With five items, left from 0 goes to 4 and right
     * from 4 goes to 0. Select acts on the item's code, not its position.
     */
    public final void handleMainKey(int keyCode) {
        if (isLeftKey(keyCode)) {
            selection--;
            if (selection < 0) {
                selection = menuItems.length - 1;
            }
        } else if (isRightKey(keyCode)) {
            selection++;
            if (selection == menuItems.length) {
                selection = 0;
            }
        } else if (isSelectKey(keyCode)) {
            switch (menuItems[selection]) {
                case 0:
                    returnToMain();
                    break;

                case 1:
                    // Load slots use left button 5, and the save page (case 6) uses 4;
                    // onKeyPressed and handleSaveKey restore these same codes.
                    leftButton = 5;
                    loadSaveSlots();
                    setState((byte) 10);
                    break;

                case 2:
                    resetLeftButton();
                    setState((byte) 6);
                    break;

                case 3:
                    prepareListPage();
                    setState((byte) 7);
                    break;

                case 4:
                    wrapHelpText();
                    setState((byte) 4);
                    break;

                case 5:
                    exitGame();
                    break;

                case 6:
                    leftButton = 4;
                    loadSaveSlots();
                    setState((byte) 9);
                    break;

                case 7:
                    returnToWorld();
                    break;

                case 8:
                    prepareAltListPage();
                    setState((byte) 11);
                    break;

                default:
                    break;
            }
        }
    }

    public final void prepareListPage() {
    }

    public final void prepareAltListPage() {
    }

    /**
     * Leaves the menu by showing the main canvas and starting a new game on stage 0.
     */
    public void returnToMain() {
        this.nextScreen = null;
        MainCanvas.instance.getTitleMenu().startGame(0);
    }

    /**
     * Returns whatever the player reports as its state.
     */
    public final int getMusicState() {
        return this.player.getState();
    }

    /**
     * Switches the app to its loading screen, then queues setup of the given level on the app's
     * action queue.
     */
    public final void startGame(int level) {
        BaseScreen.getApp().showLoadingScreen();
        BaseScreen.getApp().getActionQueue().queueSetup(level);
    }

    /**
     * Clears nextScreen, shows the loading screen and queues a reload instead of a fresh setup.
     */
    public void returnToWorld() {
        this.nextScreen = null;
        BaseScreen.getApp().showLoadingScreen();
        BaseScreen.getApp().getActionQueue().queueReload();
    }

    public void enterWorld() {
        BaseScreen.getApp().showWorld();
    }

    public void exitGame() {
        BaseScreen.getApp().shutdown();
    }

    /**
     * Every page change resets selection to 0 and overwrites previousState. Pages other than 0-3
     * get right button 2; the intro, the splash and the main menu get 0.
     */
    public void setState(byte nMode) {
        selection = 0;
        this.previousState = state;
        state = nMode;
        if (nMode != 3 && state != 0 && state != 1 && state != 2) {
            rightButton = 2;
        } else {
            rightButton = 0;
        }
    }

    public byte getState() {
        return state;
    }

    public static final boolean isUpKey(int keyCode) {
        return GameUtil.keyToDirection(keyCode) == Canvas.UP;
    }

    public static final boolean isDownKey(int keyCode) {
        return GameUtil.keyToDirection(keyCode) == Canvas.DOWN;
    }

    public static final boolean isLeftKey(int keyCode) {
        return GameUtil.keyToDirection(keyCode) == Canvas.LEFT;
    }

    public static final boolean isRightKey(int keyCode) {
        return GameUtil.keyToDirection(keyCode) == Canvas.RIGHT;
    }

    /**
     * Back is the action code 20002, the same id the corner touch areas register.
     */
    public static final boolean isBackKey(int keyCode) {
        return GameUtil.keyToAction(keyCode) == 20002;
    }

    /**
     * Select is the action code 20000, the same id the select touch areas register.
     */
    public static final boolean isSelectKey(int keyCode) {
        return GameUtil.keyToAction(keyCode) == 20000;
    }

    public final void resetLeftButton() {
        leftButton = 0;
    }

    /**
     * Used only by the sound prompt. It sets the music volume and starts the main menu's entry
     * animation in state 2.
     */
    public final void showResult(int volume) {
        MusicPlayer.musicVolume = volume;
        setState((byte) 2);
    }

    /**
     * Splits text table entry 3 at commas. The first optionLabels.length fields are labels, the
     * next fills onLabel if it is null, and any later field overwrites offLabel. Text after the last
     * comma is ignored.
     */
    public void loadMenuStrings() {
        try {
            int nLineIndex = 0;
            int nStart = 0;
            String nMenuStrings = GameWorld.textTable[3];
            while (true) {
                int nPos = nMenuStrings.indexOf(",", nStart);
                if (nPos == -1) {
                    return;
                }
                // For example, "Music,On,Off," with one label slot gives optionLabels[0] =
                // "Music", then "On" goes to onLabel if it is null, and "Off" goes to offLabel.
                if (nLineIndex < optionLabels.length) {
                    optionLabels[nLineIndex] = nMenuStrings.substring(nStart, nPos);
                } else if (GameUtil.onLabel == null) {
                    GameUtil.onLabel = nMenuStrings.substring(nStart, nPos);
                } else {
                    GameUtil.offLabel = nMenuStrings.substring(nStart, nPos);
                }
                nLineIndex++;
                if (nPos == nMenuStrings.length()) {
                    return;
                }
                nStart = nPos + 1;
            }
        } catch (Exception e) {
            System.out.println("erro:getMenuString");
        }
    }

    /**
     * Loads menu sprites only where they are null, so calling it again after onHide
     * reloads just what was dropped.
     */
    public final void onShow() {
        for (int i = 0; i < 8; i++) {
            if (this.sprites[i] == null) {
                this.sprites[i] = GameUtil.loadSpriteFrame((byte) 6, i, "menu");
            }
        }
        // sprites[8] is the carousel strip, taken from the "text" group rather than "menu".
        if (this.sprites[8] == null) {
            this.sprites[8] = GameUtil.loadSpriteFrame((byte) 6, 2, "text");
        }
        if (GameUtil.hudIcons[1] == null) {
            GameUtil.hudIcons[1] = GameUtil.loadSpriteFrame((byte) 6, 4, "text");
        }
        if (GameUtil.hudIcons[4] == null) {
            GameUtil.hudIcons[4] = GameUtil.loadSpriteFrame((byte) 6, 7, "text");
        }
        System.gc();
    }

    /**
     * Drops every menu sprite except sprites[0] (background) and sprites[2] (arrows), and drops
     * hudIcons[1] but keeps hudIcons[4]. onShow reloads exactly the slots left null.
     */
    public final void onHide() {
        for (int i = 3; i < 8; i++) {
            this.sprites[i] = null;
        }
        this.sprites[1] = null;
        this.sprites[8] = null;
        GameUtil.hudIcons[1] = null;
        System.gc();
    }

}
