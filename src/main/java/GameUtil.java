/*
 * Static helpers for a MIDP game. They load images and single frames from packed .szp resources,
 * test rectangle and circle overlap, and map raw key codes to action or direction values. They
 * also fill the label strings from comma-separated GameWorld.textTable entries, wrap text, and
 * draw HUD parts such as frames, digits, icons and scroll bars. The drawing helpers read the
 * sprite arrays hudIcons, digitsMain, digitsAlt and frameParts, which must be filled before those
 * helpers run. Each helper that adds tap regions appends them to the shared touchAreas list as it
 * draws. saveClip and restoreClip share one saved rectangle in the clip fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil
{
    public static String emptyStringA;
    public static String emptyStringB;
    public static int selectedIndex;
    /**
     * Eight slots. loadConstants writes only indices 1 to 7, so index 0 stays null unless set by
     * other code.
     */
    public static String[] stageNames;
    /**
     * Twelve slots, filled by loadConstants from the fields of textTable[5] that come after the
     * seven stage names.
     */
    public static String[] monthNames;
    /**
     * Digit cells indexed by digit value 0 to 9, plus the cell drawn by drawUnitSymbol at index
     * 10. The drawing helpers pick digitsMain when alt is 0 and this array otherwise.
     */
    public static Sprite2[] digitsAlt;
    public static Sprite2[] digitsMain;
    /**
     * Icon sheets read by drawItemIcon and drawCornerButtons at indices 0, 3, 4 and 5.
     */
    public static Sprite2[] hudIcons;
    /**
     * These label strings are null until loadConstants cuts them from textTable entries 4 and 6.
     * offLabel and onLabel are never assigned there, so they keep whatever other code stores in
     * them.
     */
    public static String serverHost;
    public static String gameTitle;
    public static String serverPort;
    public static String languageCode;
    public static String saveConfirmLabel;
    public static String serverPath;
    public static String loadConfirmLabel;
    public static String offLabel;
    public static String onLabel;
    public static String saveKey;
    public static String soundFileName;
    public static String daySuffix;
    public static String hourSuffix;
    public static String minuteSuffix;
    public static String slotStageLabel;
    public static String menuLabelC;
    public static String menuLabelD;
    public static String slotLevelLabel;
    public static String menuLabelF;
    public static String scoreLabel;
    public static String livesLabel;
    public static String levelLabel;
    public static String timeLabel;
    public static String pauseLabel;
    public static String resumeLabel;
    public static String noItemsNotice;
    public static String bonusLabel;
    public static String noSkillsNotice;
    public static String cancelLabel;
    public static String yesLabel;
    public static String rewardLabel;
    public static String rewardSeparator;
    public static String moneyUnit;
    public static String countSeparator;
    public static String aboutLabel;
    public static String creditsLabel;
    public static String settingsLabel;
    public static String stageChangeLabel;
    public static String backLabel;
    public static String footerLabel;
    public static String lossLabel;
    /**
     * Each element is an int[] of id, x, y, width and height, in that order. The layer argument of
     * addTouchArea is not stored.
     */
    public static Vector touchAreas = new Vector();
    /**
     * Resource path of the current background music track; lastMusicTrack keeps the map track
     * while a battle plays its own.
     */
    public static String musicTrack;
    public static String lastMusicTrack;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean soundEnabled;
    /**
     * Packed 0xRRGGBB values set by the static block: pure red, green and blue.
     */
    public static int colorRed;
    public static int colorGreen;
    public static int colorBlue;
    public static Font fontSmall;
    public static Font fontBold;
    public static Font fontLarge;
    /**
     * The character widths are measured on one wide character in the static block, and layouts
     * such as drawInfoPanel use them as the width of a label glyph. The heights are the full line
     * heights of each font.
     */
    public static final int fontSmallCharWidth;
    public static final int fontSmallHeight;
    public static final int fontBoldCharWidth;
    public static final int fontBoldHeight;
    public static final int fontLargeCharWidth;
    public static final int fontLargeHeight;
    static int tickCounter = 0;
    static byte spellLevel = 20;
    static int maxHealth = 5;
    static short speedStep = 16;
    static int scoreLimit = 25;
    static boolean musicOn;
    static int running = 0;
    public static boolean sfxOn = true;
    /**
     * Seven slots. drawFrame reads indices 1 and 2, and drawScrollBar reads 4 and 5.
     */
    public static Sprite2[] frameParts = new Sprite2[7];
    /**
     * One generator shared by every randomInt call.
     */
    private static Random random = new Random();
    /**
     * Entry i is 1000 times the sine of 5·i degrees, rounded. Index 6 (30°) is 500 and index 18
     * (90°) is 1000, so 19 entries span a quarter turn.
     */
    public static final int[] sineTable = {
        0, 87, 173, 258, 342, 422, 500, 573, 642, 707, 
        766, 819, 866, 906, 939, 965, 984, 996, 1000
    };
    /**
     * One saved rectangle only: a second saveClip before restoreClip overwrites the first. Before
     * any save, the static block's zeros would restore an empty clip.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * Queries the canvas on every call, so a size change shows up at once.
     */
    public static final int screenWidth() {
        return ((Canvas)MainCanvas.instance).getWidth();
    }

    public static final int screenHeight() {
        return ((Canvas)MainCanvas.instance).getHeight();
    }

    /**
     * Any failure, such as a missing resource, is swallowed and yields null.
     */
    public static final Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * The image handed to Sprite2 is null when loadImage failed.
     */
    public static final Sprite2 loadSprite(final String name) {
        return new Sprite2(loadImage(name));
    }

    /**
     * Edges count as touching. With x1 = 0 and width1 = 10, a second box at x2 = 10 still
     * overlaps, because 10 <= 0 + 10.
     */
    public static final boolean rectsOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + height2 && y2 <= y1 + height1;
    }

    /**
     * Compares the squared distance between the centres (x1, y1) and (x2, y2) with radius1² + radius2². For
     * example, radii 3 and 4 give a limit of 25, so centres up to 5 apart count as overlapping.
     */
    public static final boolean circlesOverlap(final int x1, final int y1, final int x2, final int y2, final int radius1, final int radius2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= radius1 * radius1 + radius2 * radius2;
    }

    /**
     * Swaps 0 with 2 and 1 with 3, so calling it twice restores 0 to 3. Any other value maps to 2.
     */
    public static final int mapDirection(final int direction) {
        if (direction == 2) {
            return 0;
        }
        if (direction == 0) {
            return 2;
        }
        if (direction == 1) {
            return 3;
        }
        if (direction == 3) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns a value from min to max, both included. max must be at least min.
     */
    public static final int randomInt(final int min, final int max) {
        // Adds the remainder of the random value by the range size max - min + 1. For randomInt(3,
        // 5) the remainder is 0 to 2, giving 3 to 5.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Loads chosen frames of a record from a pack. Each entry of frames is the frame index for that
     * output slot, and -1 leaves the slot null. If every entry is -1, an array of nulls is
     * returned without opening the pack. Any read or decode error prints a trace and returns null,
     * not a partial array.
     */
    public static final Sprite2[] loadSpriteSheet(final byte record, final int[] frames, final String pack) {
        // The pack is looked up at the classpath root, for example "/units.szp" for pack "units",
        // through the class of WarFire.instance.
        final String fileName = pack + ".szp";
        final Sprite2[] sprites = new Sprite2[frames.length];
        // Total bytes of image data stored before the wanted record, summed while reading the
        // header.
        int skip = 0;
        int[] frameSizes = null;
        boolean anyFrame = false;
        // Scans for any requested frame, so a request for nothing avoids opening the resource.
        for (int i = 0; i < frames.length; ++i) {
            if (frames[i] != -1) {
                anyFrame = true;
                break;
            }
        }
        if (!anyFrame) {
            return sprites;
        }
        try {
            final InputStream resourceAsStream = WarFire.instance.getClass().getResourceAsStream("/" + fileName);
            int dataKey = 0;
            // A first byte of 3 means that a header key follows. Otherwise the key stays 0, and
            // XOR with 0 leaves every header value unchanged.
            final int marker = resourceAsStream.read();
            int headerKey = 0;
            if (marker == 3) {
                headerKey = resourceAsStream.read();
            }
            byte id;
            // The header is a list of entries: an id byte, a count byte, then count sizes of four
            // bytes each. The list ends after the entry whose id is 7. If the wanted record never
            // appears, frameSizes stays null, and the later use throws into the catch, which
            // returns null.
            do {
                id = (byte)(resourceAsStream.read() ^ headerKey);
                final int count = (byte)(resourceAsStream.read() ^ headerKey);
                if (id == record) {
                    frameSizes = new int[count];
                }
                for (int j = 0; j < count; ++j) {
                    // The four bytes are little-endian: 0x10, 0x02, 0, 0 give 528. The key is a
                    // single byte, so the XOR changes only the low eight bits of the size.
                    final int size = (resourceAsStream.read() | resourceAsStream.read() << 8 | resourceAsStream.read() << 16 | resourceAsStream.read() << 24) ^ headerKey;
                    if (id == record) {
                        frameSizes[j] = size;
                    }
                    // Image data is stored record after record in id order. Summing the sizes of
                    // every record with a smaller id gives the number of bytes to skip to reach
                    // the record.
                    if (id < record) {
                        skip += size;
                    }
                }
            } while (id != 7);
            // In the keyed format the data key comes right after the header, before any image
            // data.
            if (marker == 3) {
                dataKey = resourceAsStream.read();
            }
            skipFully(resourceAsStream, skip);
            // Holds each decoded frame of the record, so that a frame requested for several slots
            // is decoded once and the same Sprite2 fills each of those slots.
            final Sprite2[] decoded = new Sprite2[frameSizes.length];
            // Frames are visited in stored order because the stream only moves forward. For frames
            // {2, -1, 0}, frame 0 fills slot 2, frame 1 is skipped, and frame 2 fills slot 0. A
            // requested index at or beyond the record's count is never reached, so its slot stays
            // null.
            for (int k = 0; k < frameSizes.length; ++k) {
                int slot = -1;
                for (int l = 0; l < frames.length; ++l) {
                    if (frames[l] == k) {
                        slot = l;
                        if (decoded[k] == null) {
                            final byte[] data = new byte[frameSizes[k]];
                            // DataInputStream adds no buffer of its own, so wrapping the same
                            // stream for each frame keeps the read position where the loop expects
                            // it.
                            new DataInputStream(resourceAsStream).readFully(data);
                            for (int offset = 0; offset < data.length; ++offset) {
                                // Undoes the data key byte by byte. A key of 0 in the unkeyed
                                // format leaves the bytes as stored.
                                data[offset] ^= (byte)dataKey;
                            }
                            decoded[k] = new Sprite2(Image.createImage(data, 0, frameSizes[k]));
                        }
                        sprites[slot] = decoded[k];
                    }
                }
                // An unrequested frame is skipped by its size, so that the next frame starts at
                // the right byte.
                if (slot == -1) {
                    skipFully(resourceAsStream, frameSizes[k]);
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return sprites;
    }

    /**
     * Skips n bytes of in, over as many calls as that takes; a stream that ends first throws.
     */
    static final void skipFully(final InputStream in, long n) throws IOException {
        while (n > 0) {
            final long skipped = in.skip(n);
            // skip may return 0 before the stream ends. Reading one byte tells the two cases
            // apart: a byte counts as one skipped, and -1 means the data ran out.
            if (skipped > 0) {
                n -= skipped;
            } else if (in.read() >= 0) {
                n--;
            } else {
                throw new IOException();
            }
        }
    }

    /**
     * Loads a single frame of a record from a pack, in the same format as loadSpriteSheet. It
     * skips all earlier records and the earlier frames of the record. Any error, including a missing
     * pack, returns null.
     */
    public static final Sprite2 loadSpriteFrame(final byte record, final int frame, final String pack) {
        final String fileName = pack + ".szp";
        int skip = 0;
        int frameSize = 0;
        try {
            final InputStream resourceAsStream = WarFire.instance.getClass().getResourceAsStream("/" + fileName);
            int dataKey = 0;
            final int marker = resourceAsStream.read();
            int headerKey = 0;
            if (marker == 3) {
                headerKey = resourceAsStream.read();
            }
            byte id;
            do {
                id = (byte)(resourceAsStream.read() ^ headerKey);
                final int count = (byte)(resourceAsStream.read() ^ headerKey);
                for (int i = 0; i < count; ++i) {
                    final int size = (resourceAsStream.read() | resourceAsStream.read() << 8 | resourceAsStream.read() << 16 | resourceAsStream.read() << 24) ^ headerKey;
                    // Within the wanted record, the sizes of the frames before the requested one
                    // add to the skip, and the requested frame's size is kept. If the record or
                    // frame is absent, frameSize stays 0, decoding the empty array fails, and the
                    // catch returns null.
                    if (id == record) {
                        if (i == frame) {
                            frameSize = size;
                        }
                        else if (i < frame) {
                            skip += size;
                        }
                    }
                    else if (id < record) {
                        skip += size;
                    }
                }
            } while (id != 7);
            if (marker == 3) {
                dataKey = resourceAsStream.read();
            }
            // The skip counts both the whole records before this one and frames 0 to frame-1 of it, so
            // the stream lands on the first byte of the frame.
            skipFully(resourceAsStream, skip);
            final byte[] data = new byte[frameSize];
            new DataInputStream(resourceAsStream).readFully(data);
            for (int j = 0; j < frameSize; ++j) {
                data[j] ^= (byte)dataKey;
            }
            final Sprite2 sprite = new Sprite2(Image.createImage(data, 0, frameSize));
            resourceAsStream.close();
            return sprite;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Raw codes -7, -8, -10 and -11 become 20002, and the 5 key, -6 and -5 become 20000. Both
     * result values pass through unchanged, so an already mapped code survives a second call. Any
     * other code gives 0.
     */
    public static final int keyToAction(final int keyCode) {
        if (keyCode == 20002) {
            return 20002;
        }
        if (keyCode == 20000) {
            return 20000;
        }
        if (-7 == keyCode || -8 == keyCode || -11 == keyCode || -10 == keyCode) {
            return 20002;
        }
        if (Canvas.KEY_NUM5 == keyCode || -6 == keyCode || -5 == keyCode) {
            return 20000;
        }
        return 0;
    }

    /**
     * Like keyToAction, except that -5 and 53 are not mapped here, so only -6 gives 20001.
     */
    public static final int keyToSoftAction(final int keyCode) {
        // 20003 and 20001 pass through unchanged, as in keyToAction. The raw codes -7, -8, -11 and
        // -10 give 20003.
        if (keyCode == 20003) {
            return 20003;
        }
        if (keyCode == 20001) {
            return 20001;
        }
        if (-7 == keyCode || -8 == keyCode || -11 == keyCode || -10 == keyCode) {
            return 20003;
        }
        if (-6 == keyCode) {
            return 20001;
        }
        return 0;
    }

    /**
     * Turns arrow key codes, number keys 2, 8, 4 and 6, and the direction values themselves into
     * the game actions UP, DOWN, LEFT and RIGHT (1, 6, 2 and 5). Any other value gives 0. Because already-mapped values pass through, calling
     * it twice is harmless.
     */
    public static final int keyToDirection(final int keyCode) {
        if (keyCode == -1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
            return Canvas.UP;
        }
        if (keyCode == -2 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
            return Canvas.DOWN;
        }
        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
            return Canvas.LEFT;
        }
        if (keyCode == -4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
            return Canvas.RIGHT;
        }
        return 0;
    }

    /**
     * Pair this with restoreClip around drawing that narrows the clip.
     */
    public static void saveClip(final Graphics graphics) {
        GameUtil.clipX = graphics.getClipX();
        GameUtil.clipY = graphics.getClipY();
        GameUtil.clipWidth = graphics.getClipWidth();
        GameUtil.clipHeight = graphics.getClipHeight();
    }

    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameUtil.clipX, GameUtil.clipY, GameUtil.clipWidth, GameUtil.clipHeight);
    }

    /**
     * Each textTable entry is split at commas in a fixed field order: 16 fields for entry 4, up to
     * 19 for entry 5 and 23 for entry 6. Every field read by position must be followed by a comma.
     * A missing comma makes indexOf give -1 and substring throw. The catch then prints a message,
     * keeps the fields already set, and skips everything after that point, including the later
     * entries.
     */
    public static void loadConstants() {
        int start = 0;
        int end = 0;
        int field = 0;
        try {
            // Entry 4 fields in order: server host, port and path, language code, save key, sound
            // file name, the two confirm labels, the day, hour and minute suffixes, and then six
            // menu and slot labels.
            String s = GameWorld.textTable[4];
            start = 0;
            end = s.indexOf(",", start);
            GameUtil.serverHost = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.serverPort = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.serverPath = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.languageCode = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.saveKey = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.soundFileName = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.saveConfirmLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.loadConfirmLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.daySuffix = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.hourSuffix = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.minuteSuffix = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.slotStageLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.menuLabelC = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.menuLabelD = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.slotLevelLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.menuLabelF = s.substring(start, end);
            start = 0;
            end = 0;
            field = 0;
            s = GameWorld.textTable[5];
            // The fields of entry 5 go to stageNames[1..7] in turn, so stageNames[0] is never
            // written here. The next 12 go to monthNames[0..11]. Any further fields are read and
            // dropped. For example, field 7 goes to monthNames[0].
            while (true) {
                end = s.indexOf(",", start);
                // The loop stops when no comma is left, so text after the last comma is not
                // stored. Unlike the positional parsing around it, this loop cannot throw for a
                // missing comma.
                if (end == -1) {
                    break;
                }
                if (field < GameUtil.stageNames.length - 1) {
                    GameUtil.stageNames[field + 1] = s.substring(start, end);
                }
                else if (field < GameUtil.stageNames.length + GameUtil.monthNames.length - 1) {
                    GameUtil.monthNames[field - GameUtil.stageNames.length + 1] = s.substring(start, end);
                }
                ++field;
                if (end == s.length()) {
                    break;
                }
                start = end + 1;
            }
            start = 0;
            end = 0;
            field = 0;
            // Entry 6 fields run from gameTitle to lossLabel, 23 in all, in the order of the
            // assignments below.
            s = GameWorld.textTable[6];
            start = 0;
            end = s.indexOf(",", start);
            GameUtil.gameTitle = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.scoreLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.livesLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.levelLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.timeLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.pauseLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.resumeLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.noItemsNotice = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.bonusLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.noSkillsNotice = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.cancelLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.yesLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.rewardLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.rewardSeparator = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.moneyUnit = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.countSeparator = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.aboutLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.creditsLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.settingsLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.stageChangeLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.backLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.footerLabel = s.substring(start, end);
            start = end + 1;
            end = s.indexOf(",", start);
            GameUtil.lossLabel = s.substring(start, end);
        }
        catch (Exception ex) {
            System.out.println("erro:getConstantString");
        }
    }

    /**
     * Splits text into lines that each stay narrower than maxWidth pixels in font, breaking at any
     * character. A '\n' forces a break and is consumed. At most 20 lines fit, and a 21st throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] wrapText(final String text, final Font font, final int maxWidth) {
        // The twenty buffers start as "" rather than null, so that appending characters builds
        // plain text.
        final String[] lines = new String[20];
        for (int i = 0; i < 20; ++i) {
            lines[i] = "";
        }
        int line = 0;
        int pos = 0;
        final int length = text.length();
        int lineWidth = 0;
        while (pos < length) {
            // The test is strict: a line whose width would reach exactly maxWidth is broken before that
            // character.
            if (text.charAt(pos) != '\n' && lineWidth + font.charWidth(text.charAt(pos)) < maxWidth) {
                lines[line] += text.charAt(pos);
                lineWidth += font.charWidth(text.charAt(pos));
                ++pos;
            }
            else {
                if (text.charAt(pos) == '\n') {
                    ++pos;
                }
                ++line;
                lineWidth = 0;
            }
        }
        // The result has one entry per line used. Text that ends with '\n' therefore yields a
        // trailing empty line, and an empty text yields one empty line.
        final String[] result = new String[line + 1];
        for (int j = 0; j < line + 1; ++j) {
            result[j] = lines[j];
        }
        return result;
    }

    /**
     * Draws the six stats of the unit in a 3-row panel at y. When touchable is not 0, it also
     * registers four tap areas for the editable rows.
     */
    public static final void drawInfoPanel(final Graphics graphics, final int y, final int unit, final int touchable) {
        // The panel is inset 7 pixels from each side and is three small-font rows tall plus 4
        // pixels. Labels 30 to 35 of GameWorld.labelTable sit in two columns, at x = 11 and at the
        // screen middle. The first row is drawn in red.
        drawFrame(0, graphics, 7, y, screenWidth() - 14, GameUtil.fontSmallHeight * 3 + 4, 2831443);
        graphics.setColor(16711680);
        graphics.drawString(GameWorld.labelTable[30], 11, y + GameUtil.fontSmallHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameWorld.labelTable[31], screenWidth() >> 1, y + GameUtil.fontSmallHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(11768415);
        graphics.drawString(GameWorld.labelTable[32], 11, y + GameUtil.fontSmallHeight * 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameWorld.labelTable[33], screenWidth() >> 1, y + GameUtil.fontSmallHeight * 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameWorld.labelTable[34], 11, y + GameUtil.fontSmallHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameWorld.labelTable[35], screenWidth() >> 1, y + GameUtil.fontSmallHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
        // Each value box is 46 pixels wide and starts one glyph width plus 10 past its column. The
        // number's last digit is placed 33 pixels further right, and drawNumber grows leftward
        // from there.
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, y + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitAttack[unit], 11 + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, y + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitDefense[unit], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight - 10, 1);
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, y + 2 + GameUtil.fontSmallHeight, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitStrength[unit], 11 + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight * 2 - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, y + GameUtil.fontSmallHeight + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitStamina[unit], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight * 2 - 10, 1);
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, y + 2 + GameUtil.fontSmallHeight * 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitAgility[unit], 11 + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight * 3 - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, y + 2 + GameUtil.fontSmallHeight * 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitWisdom[unit], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, y + GameUtil.fontSmallHeight * 3 - 10, 1);
        if (touchable != 0) {
            // Ids 20200 and 20201 cover the left and right boxes of the second row (unitStrength,
            // unitStamina). 20202 and 20203 cover the third row (unitAgility, unitWisdom). The
            // first row (attack, defense) gets no tap area.
            addTouchArea(3, 20200, 11, y + 2 + GameUtil.fontSmallHeight, 45 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20201, screenWidth() >> 1, y + 2 + GameUtil.fontSmallHeight, (screenWidth() >> 1) + 34 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20202, 11, y + 2 + GameUtil.fontSmallHeight * 2, 45 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20203, screenWidth() >> 1, y + 2 + GameUtil.fontSmallHeight * 2, (screenWidth() >> 1) + 34 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
        }
    }

    /**
     * hudIcons sheets are strips of equal cells, and cell picks one. Type 4 is a grid 2 cells
     * wide of 30x15 cells: cell 3 is column 1, row 1. Unknown types draw nothing. In every case,
     * the clip is reset to the full screen afterwards, not to its previous value.
     */
    public static final void drawItemIcon(final Graphics graphics, final int x, final int y, final int type, final int cell) {
        if (type == 0) {
            graphics.setClip(x, y, 24, 11);
            // The clip is one cell, and the sheet is moved up by whole cell heights so that the
            // chosen cell falls inside it. Cell 2 of type 0 draws the sheet 22 pixels higher.
            GameUtil.hudIcons[0].draw(graphics, x, y - cell * 11, 0);
        }
        else if (type == 4) {
            graphics.setClip(x, y, 30, 15);
            GameUtil.hudIcons[4].draw(graphics, x - cell % 2 * 30, y - cell / 2 * 15, 0);
        }
        else if (type == 5) {
            graphics.setClip(x, y, 30, 11);
            GameUtil.hudIcons[5].draw(graphics, x, y - cell * 11, 0);
        }
        else if (type == 3) {
            graphics.setClip(x, y, 95, 24);
            GameUtil.hudIcons[3].draw(graphics, x, y - cell * 24, 0);
        }
        graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    /**
     * left and right pick a 30x15 cell of hudIcons[4] for the bottom-left and bottom-right corners, and
     * 0 draws nothing. An offset of -30 picks the second column. Offsets of 45, 60 and 75 pick
     * rows 3, 4 and 5.
     */
    public static final void drawCornerButtons(final Graphics graphics, final byte left, final byte right) {
        if (left != 0) {
            // Each side clips a 30x15 window above the bottom edge. Codes 1 and 2 are row 0,
            // columns 0 and 1. Code 3 is column 0, row 5. Codes 6 and 4 are row 3, columns 0 and
            // 1. Codes 5 and 7 are row 4, columns 0 and 1. A code above 7 sets the clip but draws
            // nothing.
            graphics.setClip(4, screenHeight() - 20, 30, 15);
            switch (left) {
                case 1: {
                    GameUtil.hudIcons[4].draw(graphics, 4, screenHeight() - 20, 0);
                    break;
                }
                case 2: {
                    GameUtil.hudIcons[4].draw(graphics, -26, screenHeight() - 20, 0);
                    break;
                }
                case 3: {
                    GameUtil.hudIcons[4].draw(graphics, 4, screenHeight() - 20 - 75, 0);
                    break;
                }
                case 4: {
                    GameUtil.hudIcons[4].draw(graphics, -26, screenHeight() - 20 - 45, 0);
                    break;
                }
                case 5: {
                    GameUtil.hudIcons[4].draw(graphics, 4, screenHeight() - 20 - 60, 0);
                    break;
                }
                case 6: {
                    GameUtil.hudIcons[4].draw(graphics, 4, screenHeight() - 20 - 45, 0);
                    break;
                }
                case 7: {
                    GameUtil.hudIcons[4].draw(graphics, -26, screenHeight() - 20 - 60, 0);
                    break;
                }
            }
        }
        if (right != 0) {
            // The right window starts 34 pixels from the right edge and uses the same code-to-cell
            // mapping as the left one.
            graphics.setClip(screenWidth() - 34, screenHeight() - 20, 30, 15);
            switch (right) {
                case 1: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34, screenHeight() - 20, 0);
                    break;
                }
                case 2: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34 - 30, screenHeight() - 20, 0);
                    break;
                }
                case 3: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34, screenHeight() - 20 - 75, 0);
                    break;
                }
                case 4: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34 - 30, screenHeight() - 20 - 45, 0);
                    break;
                }
                case 5: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34, screenHeight() - 20 - 60, 0);
                    break;
                }
                case 6: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34, screenHeight() - 20 - 45, 0);
                    break;
                }
                case 7: {
                    GameUtil.hudIcons[4].draw(graphics, screenWidth() - 34 - 30, screenHeight() - 20 - 60, 0);
                    break;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    /**
     * Cuts the frame into 11 equal cells side by side, sharing the strip's image. Widths use
     * integer division, so a 113-pixel frame gives 10-pixel cells and leaves its last 3 pixels
     * unused.
     */
    public static final Sprite2[] splitSprite(final Sprite2 strip) {
        final Sprite2[] cells = new Sprite2[11];
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = new Sprite2(strip.getImage(), i * (strip.getFrameWidth() / cells.length), 0, strip.getFrameWidth() / cells.length, strip.getFrameHeight());
        }
        return cells;
    }

    /**
     * fillColor below 0 skips the fill and draws only the border. style == 0 adds corners from frameParts[1].
     * style < 0 adds corners from frameParts[2], sized by frameParts[1], so both images must share one
     * frame size. style > 0 draws no corners. Anchors 24, 36 and 40 are TOP|RIGHT, BOTTOM|LEFT and
     * BOTTOM|RIGHT, which place each corner flush with its edge.
     */
    public static final void drawFrame(final int style, final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor) {
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            // The fill stays inside a 1-pixel margin, and the two outlines drawn next sit on top
            // of it, the outer one 1 pixel in and the inner one 2 pixels in.
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        graphics.setColor(6441510);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 2);
        graphics.setColor(11768415);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 4);
        if (style == 0) {
            // The same corner image is placed at all four corners. The other three use transform
            // arguments 2, 1 and 3, anchored at the right and bottom edges.
            GameUtil.frameParts[1].draw(graphics, x, y, 0);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 2, x + width - 1, y, Graphics.TOP | Graphics.RIGHT);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 1, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 3, x + width - 1, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (style < 0) {
            GameUtil.frameParts[2].draw(graphics, x, y, 0);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 2, x + width - 1, y, Graphics.TOP | Graphics.RIGHT);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 1, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 3, x + width - 1, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws value as exactly 6 digits, zero-padded. Negative values are drawn as 000000, and values of
     * 1000000 or more lose their high digits. If fromLeft is 0, x is the right edge. Otherwise x is
     * the left edge, and the start point is moved right by 6 digit widths. The return value is the
     * drawn width plus a 3-pixel gap.
     */
    public static final int drawScoreDigits(final Graphics graphics, int value, int x, final int y, final int alt, final int fromLeft) {
        if (value < 0) {
            value = 0;
        }
        Sprite2[] digits;
        if (alt == 0) {
            digits = GameUtil.digitsMain;
        }
        else {
            digits = GameUtil.digitsAlt;
        }
        final int frameWidth = digits[0].getFrameWidth();
        if (fromLeft != 0) {
            x += frameWidth * 6;
        }
        int power = 1;
        // j counts digit places from the ones place, and power is rebuilt as 10 to the j by
        // repeated multiplication. For 1234, places 0 to 3 draw 4, 3, 2 and 1, moving leftward,
        // and places 4 and 5 draw 0.
        for (int j = 0; j < 6; ++j) {
            power = 1;
            for (int k = 0; k < j; ++k) {
                power *= 10;
            }
            digits[value / power % 10].draw(graphics, x - (j + 1) * frameWidth, y, 0);
        }
        return frameWidth * 6 + 3;
    }

    /**
     * Draws cell 10 of the chosen digit sheet with its left edge at x and returns its width, so
     * the caller can place what follows.
     */
    public static final int drawUnitSymbol(final Graphics graphics, final int x, final int y, final int alt) {
        Sprite2[] digits;
        if (alt == 0) {
            digits = GameUtil.digitsMain;
        }
        else {
            digits = GameUtil.digitsAlt;
        }
        digits[10].draw(graphics, x, y, 0);
        return digits[10].getFrameWidth();
    }

    /**
     * Draws value with no padding, right-aligned so that the last digit starts at x. Negative
     * values are drawn as 0. The return value is the offset of the leftmost digit, with a minimum
     * of one digit width. For example, 345 returns 2 widths, and both 7 and 45 return 1.
     */
    public static final int drawNumber(final Graphics graphics, final int value, final int x, final int y, final int alt) {
        Sprite2[] digits;
        if (alt == 0) {
            digits = GameUtil.digitsMain;
        }
        else {
            digits = GameUtil.digitsAlt;
        }
        int shown = value;
        if (shown < 0) {
            shown = 0;
        }
        int frameWidth = digits[0].getFrameWidth();
        // After clamping, this test is true in every case, so the ones digit is drawn even for 0.
        // Values above 9,999,999 show only their low seven digits, because no place beyond the
        // seventh is drawn.
        if (shown >= 0) {
            digits[shown % 10].draw(graphics, x, y, 0);
        }
        if (shown >= 10) {
            digits[shown / 10 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        if (shown >= 100) {
            frameWidth = digits[0].getFrameWidth() * 2;
            digits[shown / 100 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        if (shown >= 1000) {
            frameWidth = digits[0].getFrameWidth() * 3;
            digits[shown / 1000 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        if (shown >= 10000) {
            frameWidth = digits[0].getFrameWidth() * 4;
            digits[shown / 10000 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        if (shown >= 100000) {
            frameWidth = digits[0].getFrameWidth() * 5;
            digits[shown / 100000 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        if (shown >= 1000000) {
            frameWidth = digits[0].getFrameWidth() * 6;
            digits[shown / 1000000 % 10].draw(graphics, x - frameWidth, y, 0);
        }
        return frameWidth;
    }

    /**
     * Draws a vertical scroll bar at the right edge. top is the top y, height the height, count the number
     * of positions and position the current one. count must be above 0, because the thumb height is divided
     * by it.
     */
    public static final void drawScrollBar(final Graphics graphics, final int top, final int height, final int rowHeight, final int count, final int position) {
        final int barX = screenWidth() - 17;
        graphics.setColor(0);
        graphics.fillRect(barX, top, GameUtil.frameParts[4].getFrameWidth(), height);
        graphics.setColor(4994323);
        graphics.drawLine(barX, top, barX, top + height);
        graphics.drawLine(barX - 1 + GameUtil.frameParts[4].getFrameWidth(), top, barX - 1 + GameUtil.frameParts[4].getFrameWidth(), top + height);
        GameUtil.frameParts[4].draw(graphics, barX, top, 0);
        GameUtil.frameParts[4].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[4].getFrameWidth(), GameUtil.frameParts[4].getFrameHeight(), 1, barX, top + height, Graphics.BOTTOM | Graphics.LEFT);
        // The track is height minus the two end caps of frameParts[4], split evenly among count
        // positions. With height 100, caps of 10 and count 4, the thumb is 20, and position 0 sits
        // at top + 10.
        final int thumbHeight = (height - GameUtil.frameParts[4].getFrameHeight() * 2) / count;
        int thumbY = 0;
        // The last position is pinned to the bottom cap so that division remainders leave no gap.
        // With count 3, the thumb is 26 and position 2 sits at top + 64 instead of top + 62.
        if (position < count - 1) {
            thumbY = top + GameUtil.frameParts[4].getFrameHeight() + position * thumbHeight;
        }
        else {
            thumbY = height + top - GameUtil.frameParts[4].getFrameHeight() - thumbHeight;
        }
        // A thumb no taller than the frameParts[5] cap image becomes a plain filled bar. A taller
        // one gets layered stripes plus top and bottom caps.
        if (thumbHeight <= GameUtil.frameParts[5].getFrameHeight()) {
            graphics.setColor(15652486);
            graphics.fillRect(barX + 1, thumbY, GameUtil.frameParts[5].getFrameWidth(), thumbHeight);
        }
        else {
            graphics.setColor(11768415);
            graphics.fillRect(barX + 1, thumbY, GameUtil.frameParts[5].getFrameWidth(), thumbHeight);
            graphics.setColor(6441510);
            graphics.fillRect(barX + 2, thumbY, GameUtil.frameParts[5].getFrameWidth() - 2, thumbHeight);
            graphics.setColor(11768415);
            graphics.fillRect(barX + 3, thumbY, GameUtil.frameParts[5].getFrameWidth() - 4, thumbHeight);
            graphics.setColor(15652486);
            graphics.fillRect(barX + 4, thumbY, GameUtil.frameParts[5].getFrameWidth() - 6, thumbHeight);
            GameUtil.frameParts[5].draw(graphics, barX + 1, thumbY, 0);
            GameUtil.frameParts[5].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[5].getFrameWidth(), GameUtil.frameParts[5].getFrameHeight(), 1, barX + 1, thumbY + thumbHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Tap ids 1 and 6 equal Canvas.UP and Canvas.DOWN, the values keyToDirection returns. A
        // tap above the thumb acts like up and a tap below it like down.
        addTouchArea(3, 1, barX, top, GameUtil.frameParts[4].getFrameWidth(), thumbY - top);
        addTouchArea(3, 6, barX, thumbY + thumbHeight, GameUtil.frameParts[4].getFrameWidth(), top + height - thumbY - thumbHeight);
    }

    /**
     * Keeps the touch area of id at (x, y), width wide and height high, for the frame being painted;
     * MainCanvas clears the list before each frame and hands a tap on to the screen as the id.
     */
    public static void addTouchArea(final int layer, final int id, final int x, final int y, final int width, final int height) {
        GameUtil.touchAreas.addElement(new int[] { id, x, y, width, height });
    }

    static {
        // Runs once when the class loads. It sizes the name arrays, sets the 16-pixel tiles, and
        // creates the three system fonts whose metrics fill the final width and height fields. The
        // saved clip starts empty.
        emptyStringA = "";
        emptyStringB = "";
        selectedIndex = 0;
        GameUtil.stageNames = new String[8];
        GameUtil.monthNames = new String[12];
        GameUtil.serverHost = null;
        GameUtil.gameTitle = null;
        GameUtil.serverPort = null;
        GameUtil.languageCode = null;
        GameUtil.saveConfirmLabel = null;
        GameUtil.serverPath = null;
        GameUtil.loadConfirmLabel = null;
        GameUtil.offLabel = null;
        GameUtil.onLabel = null;
        GameUtil.saveKey = null;
        GameUtil.soundFileName = null;
        GameUtil.daySuffix = null;
        GameUtil.hourSuffix = null;
        GameUtil.minuteSuffix = null;
        GameUtil.slotStageLabel = null;
        GameUtil.menuLabelC = null;
        GameUtil.menuLabelD = null;
        GameUtil.slotLevelLabel = null;
        GameUtil.menuLabelF = null;
        GameUtil.scoreLabel = null;
        GameUtil.livesLabel = null;
        GameUtil.levelLabel = null;
        GameUtil.timeLabel = null;
        GameUtil.pauseLabel = null;
        GameUtil.resumeLabel = null;
        GameUtil.noItemsNotice = null;
        GameUtil.bonusLabel = null;
        GameUtil.noSkillsNotice = null;
        GameUtil.cancelLabel = null;
        GameUtil.yesLabel = null;
        GameUtil.rewardLabel = null;
        GameUtil.rewardSeparator = null;
        GameUtil.moneyUnit = null;
        GameUtil.countSeparator = null;
        GameUtil.aboutLabel = null;
        GameUtil.creditsLabel = null;
        GameUtil.settingsLabel = null;
        GameUtil.stageChangeLabel = null;
        GameUtil.backLabel = null;
        GameUtil.footerLabel = null;
        GameUtil.tileWidth = 16;
        GameUtil.tileHeight = 16;
        GameUtil.soundEnabled = false;
        GameUtil.colorRed = 16711680;
        GameUtil.colorGreen = 65280;
        GameUtil.colorBlue = 255;
        GameUtil.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameUtil.fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameUtil.fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontSmallCharWidth = GameUtil.fontSmall.charWidth('\u7ffb');
        fontSmallHeight = GameUtil.fontSmall.getHeight();
        fontBoldCharWidth = GameUtil.fontBold.charWidth('\u7ffb');
        fontBoldHeight = GameUtil.fontBold.getHeight();
        fontLargeCharWidth = GameUtil.fontLarge.charWidth('\u7ffb');
        fontLargeHeight = GameUtil.fontLarge.getHeight();
        GameUtil.musicOn = true;
        GameUtil.clipX = 0;
        GameUtil.clipY = 0;
        GameUtil.clipWidth = 0;
        GameUtil.clipHeight = 0;
    }
}
