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
    public static String[] stageNames;
    public static String[] tipNames;
    public static Sprite2[] digitsAlt;
    public static Sprite2[] digitsMain;
    public static Sprite2[] hudIcons;
    public static String serverHost;
    public static String gameTitle;
    public static String serverPort;
    public static String languageCode;
    public static String buttonLabelA;
    public static String serverPath;
    public static String buttonLabelB;
    public static String helpUrl;
    public static String buyUrl;
    public static String saveKey;
    public static String soundFileName;
    public static String exitLabel;
    public static String hintText;
    public static String menuLabelA;
    public static String menuLabelB;
    public static String menuLabelC;
    public static String menuLabelD;
    public static String menuLabelE;
    public static String menuLabelF;
    public static String scoreLabel;
    public static String livesLabel;
    public static String levelLabel;
    public static String timeLabel;
    public static String pauseLabel;
    public static String resumeLabel;
    public static String quitLabel;
    public static String bonusLabel;
    public static String okLabel;
    public static String cancelLabel;
    public static String yesLabel;
    public static String noLabel;
    public static String retryLabel;
    public static String shareLabel;
    public static String rankLabel;
    public static String aboutLabel;
    public static String creditsLabel;
    public static String settingsLabel;
    public static String helpLabel;
    public static String backLabel;
    public static String footerLabel;
    public static String wrongLabel;
    public static Vector touchAreas = new Vector();
    /**
     * Resource path of the current background music track; lastStatusText keeps the map track
     * while a battle plays its own.
     */
    public static String statusText;
    public static String lastStatusText;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean soundEnabled;
    public static int colorRed;
    public static int colorGreen;
    public static int colorBlue;
    public static Font fontSmall;
    public static Font fontBold;
    public static Font fontLarge;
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
    public static Sprite2[] frameParts = new Sprite2[7];
    private static Random random = new Random();
    /**
     * Sine of 0 to 90 degrees in steps of 5, scaled by 1000. For example, entry 6, which is 30
     * degrees, holds 500.
     */
    public static final int[] sineTable = {
        0, 87, 173, 258, 342, 422, 500, 573, 642, 707, 
        766, 819, 866, 906, 939, 965, 984, 996, 1000
    };
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    public static final int screenWidth() {
        return ((Canvas)MainCanvas.instance).getWidth();
    }

    public static final int screenHeight() {
        return ((Canvas)MainCanvas.instance).getHeight();
    }

    /**
     * Returns null if the image is missing or cannot be decoded, and loadSprite then wraps that
     * null.
     */
    public static final Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {}
        return image;
    }

    public static final Sprite2 loadSprite(final String s) {
        return new Sprite2(loadImage(s));
    }

    /**
     * Both rectangles are given as x, y, width, height. Shared edges count as overlap, because
     * every test uses <=.
     */
    public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n <= n5 + n7 && n5 <= n + n3 && n2 <= n6 + n8 && n6 <= n2 + n4;
    }

    /**
     * Compares the squared distance between the centres (n, n2) and (n3, n4) with n5² + n6². For
     * example, radii 3 and 4 give a limit of 25, so centres up to 5 apart count as overlapping.
     */
    public static final boolean circlesOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return (n - n3) * (n - n3) + (n2 - n4) * (n2 - n4) <= n5 * n5 + n6 * n6;
    }

    /**
     * Maps 2 to 0, 0 to 2, 1 to 3 and 3 to 1. Any other value gives 2.
     */
    public static final int mapDirection(final int n) {
        if (n == 2) {
            return 0;
        }
        if (n == 0) {
            return 2;
        }
        if (n == 1) {
            return 3;
        }
        if (n == 3) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns a value from n to n2, both included. n2 must be at least n.
     */
    public static final int randomInt(final int n, final int n2) {
        return n + Math.abs(random.nextInt()) % (n2 - n + 1);
    }

    /**
     * Loads chosen frames of record b from pack s. Each entry of array is the frame index for that
     * output slot, and -1 leaves the slot null. If every entry is -1, an array of nulls is
     * returned without opening the pack. Any read or decode error prints a trace and returns null,
     * not a partial array.
     */
    public static final Sprite2[] loadSpriteSheet(final byte b, final int[] array, final String s) {
        final String string = s + ".szp";
        final Sprite2[] array2 = new Sprite2[array.length];
        int n = 0;
        final int n2 = 0;
        int[] array3 = null;
        boolean b2 = false;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != -1) {
                b2 = true;
                break;
            }
        }
        if (!b2) {
            return array2;
        }
        try {
            // Reads the .szp pack layout. The first byte is a format marker; only when it is 3
            // does a second byte follow, a key that is XORed into every header byte and size. With
            // any other marker the header key stays 0, so the header is read as plain bytes.
            final InputStream resourceAsStream = WarFire.instance.getClass().getResourceAsStream("/" + string);
            int n3 = 0;
            byte b3 = 0;
            int n4 = 0;
            final int read = resourceAsStream.read();
            int n5 = 0;
            if (read == 3) {
                n5 = resourceAsStream.read();
            }
            byte b4;
            // The header is a list of records: an id byte, a count byte, then count sizes of 4
            // bytes each, low byte first. The list ends after the record whose id is 7, so a pack
            // without an id 7 record keeps reading past its header.
            do {
                b4 = (byte)(resourceAsStream.read() ^ n5);
                // The count is cast to byte, so a record with more than 127 entries reads as
                // negative and its sizes are never consumed, which misaligns every later read.
                final int n6 = (byte)(resourceAsStream.read() ^ n5);
                if (b4 == b) {
                    array3 = new int[n6];
                }
                for (int j = 0; j < n6; ++j) {
                    // The key is at most 0xFF, so the XOR only changes the lowest byte of the
                    // size. For example, bytes 0x10 0x02 0x00 0x00 give 0x0210 (528) before the
                    // key is applied.
                    final int n7 = (resourceAsStream.read() | resourceAsStream.read() << 8 | resourceAsStream.read() << 16 | resourceAsStream.read() << 24) ^ n5;
                    if (b4 == b) {
                        array3[j] = n7;
                    }
                    // Image data is stored record after record in id order. Summing the sizes of
                    // every record with a smaller id gives the number of bytes to skip to reach
                    // record b.
                    if (b4 < b) {
                        n += n7;
                    }
                }
            } while (b4 != 7);
            // For marker 3, a second key follows the header. It is XORed into every byte of the
            // image data itself.
            if (read == 3) {
                n3 = resourceAsStream.read();
            }
            skipFully(resourceAsStream, n);
            final Sprite2[] array4 = new Sprite2[array3.length];
            // Frames are visited in stored order so the stream only moves forward. A frame that no
            // slot asks for is skipped by its stored size.
            for (int k = 0; k < array3.length; ++k) {
                int n8 = -1;
                for (int l = 0; l < array.length; ++l) {
                    if (array[l] == -1) {}
                    if (array[l] == k) {
                        n8 = l;
                        // When several slots name the same frame, it is decoded once and every one
                        // of those slots shares the same Sprite2.
                        if (array4[k] == null) {
                            final byte[] array5 = new byte[array3[k]];
                            new DataInputStream(resourceAsStream).readFully(array5);
                            for (int n9 = 0; n9 < array5.length; ++n9) {
                                final byte[] array6 = array5;
                                final int n10 = n9;
                                array6[n10] ^= (byte)n3;
                            }
                            array4[k] = new Sprite2(Image.createImage(array5, 0, array3[k]));
                        }
                        array2[n8] = array4[k];
                    }
                }
                if (n8 == -1) {
                    skipFully(resourceAsStream, array3[k]);
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return array2;
    }

    /**
     * Skips n bytes of in, over as many calls as that takes; a stream that ends first throws.
     */
    static final void skipFully(final InputStream in, long n) throws IOException {
        while (n > 0) {
            final long skipped = in.skip(n);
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
     * Loads a single frame n of record b from pack s, in the same format as loadSpriteSheet. It
     * skips all earlier records and the earlier frames of record b. Any error, including a missing
     * pack, returns null.
     */
    public static final Sprite2 loadSpriteFrame(final byte b, final int n, final String s) {
        final String string = s + ".szp";
        final byte[] array = null;
        int n2 = 0;
        int n3 = 0;
        final int n4 = 0;
        try {
            final InputStream resourceAsStream = WarFire.instance.getClass().getResourceAsStream("/" + string);
            int n5 = 0;
            byte b2 = 0;
            int n6 = 0;
            final int read = resourceAsStream.read();
            int n7 = 0;
            if (read == 3) {
                n7 = resourceAsStream.read();
            }
            byte b3;
            do {
                b3 = (byte)(resourceAsStream.read() ^ n7);
                final int n8 = (byte)(resourceAsStream.read() ^ n7);
                for (int i = 0; i < n8; ++i) {
                    final int n9 = (resourceAsStream.read() | resourceAsStream.read() << 8 | resourceAsStream.read() << 16 | resourceAsStream.read() << 24) ^ n7;
                    if (b3 == b) {
                        if (i == n) {
                            n3 = n9;
                        }
                        else if (i < n) {
                            n2 += n9;
                        }
                    }
                    else if (b3 < b) {
                        n2 += n9;
                    }
                }
            } while (b3 != 7);
            if (read == 3) {
                n5 = resourceAsStream.read();
            }
            // The skip counts both the whole records before b and frames 0 to n-1 of record b, so
            // the stream lands on the first byte of frame n.
            skipFully(resourceAsStream, n2);
            final byte[] array2 = new byte[n3];
            new DataInputStream(resourceAsStream).readFully(array2);
            for (int j = 0; j < n3; ++j) {
                final byte[] array3 = array2;
                final int n10 = j;
                array3[n10] ^= (byte)n5;
            }
            final Sprite2 sprite2 = new Sprite2(Image.createImage(array2, 0, n3));
            resourceAsStream.close();
            return sprite2;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Passing 20000 or 20002 through unchanged lets callers feed it either a raw key code or an
     * action that is already mapped.
     */
    public static final int keyToAction(final int n) {
        if (n == 20002) {
            return 20002;
        }
        if (n == 20000) {
            return 20000;
        }
        if (-7 == n || -8 == n || -11 == n || -10 == n) {
            return 20002;
        }
        if (53 == n || -6 == n || -5 == n) {
            return 20000;
        }
        return 0;
    }

    /**
     * Like keyToAction, except that -5 and 53 are not mapped here, so only -6 gives 20001.
     */
    public static final int keyToSoftAction(final int n) {
        if (n == 20003) {
            return 20003;
        }
        if (n == 20001) {
            return 20001;
        }
        if (-7 == n || -8 == n || -11 == n || -10 == n) {
            return 20003;
        }
        if (-6 == n) {
            return 20001;
        }
        return 0;
    }

    /**
     * Turns arrow key codes, number keys 2, 8, 4 and 6, and the direction values themselves into
     * 1, 6, 2 and 5. Any other value gives 0. Because already-mapped values pass through, calling
     * it twice is harmless.
     */
    public static final int keyToDirection(final int n) {
        if (n == -1 || n == 50 || n == 1) {
            return 1;
        }
        if (n == -2 || n == 56 || n == 6) {
            return 6;
        }
        if (n == -3 || n == 52 || n == 2) {
            return 2;
        }
        if (n == -4 || n == 54 || n == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * There is only one saved clip, shared by all callers. A nested saveClip overwrites the outer
     * one before it can be restored.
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
     * Fills the text fields from textTable entries 4, 5 and 6. Each entry is a comma-separated
     * list, and every field, including the last, must end with a comma. A missing comma makes
     * indexOf return -1, and substring then throws. The catch only prints, so the fields already
     * set keep their new values and the rest keep their old ones.
     */
    public static void loadConstants() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        try {
            String s = GameWorld.textTable[4];
            n = 0;
            n2 = s.indexOf(",", n);
            GameUtil.serverHost = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.serverPort = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.serverPath = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.languageCode = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.saveKey = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.soundFileName = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.buttonLabelA = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.buttonLabelB = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.exitLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.hintText = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelA = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelB = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelC = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelD = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelE = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.menuLabelF = s.substring(n, n2);
            n = 0;
            n2 = 0;
            n3 = 0;
            n4 = 0;
            s = GameWorld.textTable[5];
            // The fields of entry 5 go to stageNames[1..7] in turn, so stageNames[0] is never
            // written here. The next 12 go to tipNames[0..11]. Any further fields are read and
            // dropped. For example, field 7 goes to tipNames[0].
            while (true) {
                n2 = s.indexOf(",", n);
                if (n2 == -1) {
                    break;
                }
                if (n4 < GameUtil.stageNames.length - 1) {
                    GameUtil.stageNames[n4 + 1] = s.substring(n, n2);
                }
                else if (n4 < GameUtil.stageNames.length + GameUtil.tipNames.length - 1) {
                    GameUtil.tipNames[n4 - GameUtil.stageNames.length + 1] = s.substring(n, n2);
                }
                ++n4;
                // indexOf never returns s.length(), so this check never fires. The loop only ends
                // when no comma is left, which means text after the last comma is ignored.
                if (n2 == s.length()) {
                    break;
                }
                n = n2 + 1;
            }
            n = 0;
            n2 = 0;
            n3 = 0;
            n4 = 0;
            s = GameWorld.textTable[6];
            n = 0;
            n2 = s.indexOf(",", n);
            GameUtil.gameTitle = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.scoreLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.livesLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.levelLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.timeLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.pauseLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.resumeLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.quitLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.bonusLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.okLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.cancelLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.yesLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.noLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.retryLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.shareLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.rankLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.aboutLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.creditsLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.settingsLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.helpLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.backLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.footerLabel = s.substring(n, n2);
            n = n2 + 1;
            n2 = s.indexOf(",", n);
            GameUtil.wrongLabel = s.substring(n, n2);
            n = 0;
            n2 = 0;
            n3 = 0;
            n4 = 0;
            s = null;
        }
        catch (Exception ex) {
            System.out.println("erro:getConstantString");
        }
    }

    /**
     * Splits s into lines that each stay narrower than n pixels in font, breaking at any
     * character. A '\n' forces a break and is consumed. At most 20 lines fit, and a 21st throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] wrapText(final String s, final Font font, final int n) {
        final String[] array = new String[20];
        for (int i = 0; i < 20; ++i) {
            array[i] = "";
        }
        int n2 = 0;
        int n3 = 0;
        final int length = s.length();
        int n4 = 0;
        while (n3 < length) {
            // The test is strict: a line whose width would reach exactly n is broken before that
            // character.
            if (s.charAt(n3) != '\n' && n4 + font.charWidth(s.charAt(n3)) < n) {
                array[n2] += s.charAt(n3);
                n4 += font.charWidth(s.charAt(n3));
                ++n3;
            }
            else {
                if (s.charAt(n3) == '\n') {
                    ++n3;
                }
                ++n2;
                n4 = 0;
            }
        }
        // The result has one entry per line used. Text that ends with '\n' therefore yields a
        // trailing empty line, and an empty s yields one empty line.
        final String[] array2 = new String[n2 + 1];
        for (int j = 0; j < n2 + 1; ++j) {
            array2[j] = array[j];
        }
        return array2;
    }

    /**
     * Draws the six stats of unit n2 in a 3-row panel at y = n. When n3 is not 0, it also
     * registers four tap areas for the editable rows.
     */
    public static final void drawInfoPanel(final Graphics graphics, final int n, final int n2, final int n3) {
        drawFrame(0, graphics, 7, n, screenWidth() - 14, GameUtil.fontSmallHeight * 3 + 4, 2831443);
        graphics.setColor(16711680);
        graphics.drawString(GameWorld.labelTable[30], 11, n + GameUtil.fontSmallHeight + 2, 36);
        graphics.drawString(GameWorld.labelTable[31], screenWidth() >> 1, n + GameUtil.fontSmallHeight + 2, 36);
        graphics.setColor(11768415);
        graphics.drawString(GameWorld.labelTable[32], 11, n + GameUtil.fontSmallHeight * 2, 36);
        graphics.drawString(GameWorld.labelTable[33], screenWidth() >> 1, n + GameUtil.fontSmallHeight * 2, 36);
        graphics.drawString(GameWorld.labelTable[34], 11, n + GameUtil.fontSmallHeight * 3, 36);
        graphics.drawString(GameWorld.labelTable[35], screenWidth() >> 1, n + GameUtil.fontSmallHeight * 3, 36);
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, n + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitAttack[n2], 11 + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, n + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitDefense[n2], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight - 10, 1);
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, n + 2 + GameUtil.fontSmallHeight, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitStrength[n2], 11 + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight * 2 - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, n + GameUtil.fontSmallHeight + 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitStamina[n2], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight * 2 - 10, 1);
        drawFrame(1, graphics, 11 + GameUtil.fontSmallCharWidth + 10, n + 2 + GameUtil.fontSmallHeight * 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitAgility[n2], 11 + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight * 3 - 10, 1);
        drawFrame(1, graphics, (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 10, n + 2 + GameUtil.fontSmallHeight * 2, 46, GameUtil.fontSmallHeight, 2831443);
        drawNumber(graphics, GameWorld.unitWisdom[n2], (screenWidth() >> 1) + GameUtil.fontSmallCharWidth + 43, n + GameUtil.fontSmallHeight * 3 - 10, 1);
        if (n3 != 0) {
            addTouchArea(3, 20200, 11, n + 2 + GameUtil.fontSmallHeight, 45 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20201, screenWidth() >> 1, n + 2 + GameUtil.fontSmallHeight, (screenWidth() >> 1) + 34 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20202, 11, n + 2 + GameUtil.fontSmallHeight * 2, 45 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
            addTouchArea(3, 20203, screenWidth() >> 1, n + 2 + GameUtil.fontSmallHeight * 2, (screenWidth() >> 1) + 34 + GameUtil.fontSmallCharWidth, GameUtil.fontSmallHeight);
        }
    }

    /**
     * hudIcons sheets are strips of equal cells, and n4 picks the cell. Type 4 is a grid 2 cells
     * wide of 30x15 cells: cell 3 is column 1, row 1. Unknown types draw nothing. In every case,
     * the clip is reset to the full screen afterwards, not to its previous value.
     */
    public static final void drawItemIcon(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n3 == 0) {
            graphics.setClip(n, n2, 24, 11);
            GameUtil.hudIcons[0].draw(graphics, n, n2 - n4 * 11, 0);
        }
        else if (n3 == 4) {
            graphics.setClip(n, n2, 30, 15);
            GameUtil.hudIcons[4].draw(graphics, n - n4 % 2 * 30, n2 - n4 / 2 * 15, 0);
        }
        else if (n3 == 5) {
            graphics.setClip(n, n2, 30, 11);
            GameUtil.hudIcons[5].draw(graphics, n, n2 - n4 * 11, 0);
        }
        else if (n3 == 3) {
            graphics.setClip(n, n2, 95, 24);
            GameUtil.hudIcons[3].draw(graphics, n, n2 - n4 * 24, 0);
        }
        graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    /**
     * b and b2 pick a 30x15 cell of hudIcons[4] for the bottom-left and bottom-right corners, and
     * 0 draws nothing. An offset of -30 picks the second column. Offsets of 45, 60 and 75 pick
     * rows 3, 4 and 5.
     */
    public static final void drawCornerButtons(final Graphics graphics, final byte b, final byte b2) {
        if (b != 0) {
            graphics.setClip(4, screenHeight() - 20, 30, 15);
            switch (b) {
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
        if (b2 != 0) {
            graphics.setClip(screenWidth() - 34, screenHeight() - 20, 30, 15);
            switch (b2) {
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
     * Cuts one strip into 11 equal cells: digits 0 to 9, then cell 10, which drawUnitSymbol uses.
     * The width is split by integer division, so a 115-pixel strip gives 10-pixel cells and leaves
     * the last 5 pixels unused.
     */
    public static final Sprite2[] splitSprite(final Sprite2 sprite2) {
        final Sprite2[] array = new Sprite2[11];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new Sprite2(sprite2.getImage(), i * (sprite2.getFrameWidth() / array.length), 0, sprite2.getFrameWidth() / array.length, sprite2.getFrameHeight());
        }
        return array;
    }

    /**
     * n6 below 0 skips the fill and draws only the border. n == 0 adds corners from frameParts[1].
     * n < 0 adds corners from frameParts[2], sized by frameParts[1], so both images must share one
     * frame size. n > 0 draws no corners. Anchors 24, 36 and 40 are TOP|RIGHT, BOTTOM|LEFT and
     * BOTTOM|RIGHT, which place each corner flush with its edge.
     */
    public static final void drawFrame(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n6 >= 0) {
            graphics.setColor(n6);
            graphics.fillRect(n2 + 1, n3 + 1, n4 - 2, n5 - 2);
        }
        graphics.setColor(6441510);
        graphics.drawRect(n2 + 1, n3 + 1, n4 - 3, n5 - 2);
        graphics.setColor(11768415);
        graphics.drawRect(n2 + 2, n3 + 2, n4 - 5, n5 - 4);
        if (n == 0) {
            GameUtil.frameParts[1].draw(graphics, n2, n3, 0);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 2, n2 + n4 - 1, n3, 24);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 1, n2, n3 + n5, 36);
            GameUtil.frameParts[1].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 3, n2 + n4 - 1, n3 + n5, 40);
        }
        else if (n < 0) {
            GameUtil.frameParts[2].draw(graphics, n2, n3, 0);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 2, n2 + n4 - 1, n3, 24);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 1, n2, n3 + n5, 36);
            GameUtil.frameParts[2].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[1].getFrameWidth(), GameUtil.frameParts[1].getFrameHeight(), 3, n2 + n4 - 1, n3 + n5, 40);
        }
    }

    /**
     * Draws n as exactly 6 digits, zero-padded. Negative values are drawn as 000000, and values of
     * 1000000 or more lose their high digits. If n5 is 0, n2 is the right edge. Otherwise n2 is
     * the left edge, and the start point is moved right by 6 digit widths. The return value is the
     * drawn width plus a 3-pixel gap.
     */
    public static final int drawScoreDigits(final Graphics graphics, int n, int n2, final int n3, final int n4, final int n5) {
        if (n < 0) {
            n = 0;
        }
        Sprite2[] array;
        if (n4 == 0) {
            array = GameUtil.digitsMain;
        }
        else {
            array = GameUtil.digitsAlt;
        }
        final int frameWidth = array[0].getFrameWidth();
        if (n5 != 0) {
            n2 += frameWidth * 6;
        }
        int i = 1;
        for (int j = 0; j < 6; ++j) {
            i = 1;
            for (int k = 0; k < j; ++k) {
                i *= 10;
            }
            array[n / i % 10].draw(graphics, n2 - (j + 1) * frameWidth, n3, 0);
        }
        return frameWidth * 6 + 3;
    }

    public static final int drawUnitSymbol(final Graphics graphics, final int n, final int n2, final int n3) {
        Sprite2[] array;
        if (n3 == 0) {
            array = GameUtil.digitsMain;
        }
        else {
            array = GameUtil.digitsAlt;
        }
        array[10].draw(graphics, n, n2, 0);
        return array[10].getFrameWidth();
    }

    /**
     * Draws n with no padding, right-aligned so that the last digit starts at x = n2. Negative
     * values are drawn as 0. The return value is the offset of the leftmost digit, with a minimum
     * of one digit width. For example, 345 returns 2 widths, and both 7 and 45 return 1.
     */
    public static final int drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        Sprite2[] array;
        if (n4 == 0) {
            array = GameUtil.digitsMain;
        }
        else {
            array = GameUtil.digitsAlt;
        }
        int n5 = n;
        if (n5 < 0) {
            n5 = 0;
        }
        int frameWidth = array[0].getFrameWidth();
        if (n5 >= 0) {
            array[n5 % 10].draw(graphics, n2, n3, 0);
        }
        if (n5 >= 10) {
            array[n5 / 10 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        if (n5 >= 100) {
            frameWidth = array[0].getFrameWidth() * 2;
            array[n5 / 100 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        if (n5 >= 1000) {
            frameWidth = array[0].getFrameWidth() * 3;
            array[n5 / 1000 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        if (n5 >= 10000) {
            frameWidth = array[0].getFrameWidth() * 4;
            array[n5 / 10000 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        if (n5 >= 100000) {
            frameWidth = array[0].getFrameWidth() * 5;
            array[n5 / 100000 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        if (n5 >= 1000000) {
            frameWidth = array[0].getFrameWidth() * 6;
            array[n5 / 1000000 % 10].draw(graphics, n2 - frameWidth, n3, 0);
        }
        return frameWidth;
    }

    /**
     * Draws a vertical scroll bar at the right edge. n is the top y, n2 the height, n4 the number
     * of positions and n5 the current one. n4 must be above 0, because the thumb height is divided
     * by it.
     */
    public static final void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = screenWidth() - 17;
        final int n7 = n2 - GameUtil.frameParts[4].getFrameHeight() * 2;
        graphics.setColor(0);
        graphics.fillRect(n6, n, GameUtil.frameParts[4].getFrameWidth(), n2);
        graphics.setColor(4994323);
        graphics.drawLine(n6, n, n6, n + n2);
        graphics.drawLine(n6 - 1 + GameUtil.frameParts[4].getFrameWidth(), n, n6 - 1 + GameUtil.frameParts[4].getFrameWidth(), n + n2);
        GameUtil.frameParts[4].draw(graphics, n6, n, 0);
        GameUtil.frameParts[4].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[4].getFrameWidth(), GameUtil.frameParts[4].getFrameHeight(), 1, n6, n + n2, 36);
        // The thumb gets an equal share of the track between the two arrow caps. For example, a
        // height of 100 with 10-pixel caps and 8 positions gives (100 - 20) / 8 = 10.
        final int n8 = (n2 - GameUtil.frameParts[4].getFrameHeight() * 2) / n4;
        int n9 = 0;
        // The last position is pinned to the bottom cap. This way, the pixels lost to integer
        // division do not leave a gap below the thumb.
        if (n5 < n4 - 1) {
            n9 = n + GameUtil.frameParts[4].getFrameHeight() + n5 * n8;
        }
        else {
            n9 = n2 + n - GameUtil.frameParts[4].getFrameHeight() - n8;
        }
        // A thumb no taller than one end-cap image is drawn as a plain fill, because the capped
        // style would not fit.
        if (n8 <= GameUtil.frameParts[5].getFrameHeight() * 1) {
            graphics.setColor(15652486);
            graphics.fillRect(n6 + 1, n9, GameUtil.frameParts[5].getFrameWidth(), n8);
        }
        else {
            graphics.setColor(11768415);
            graphics.fillRect(n6 + 1, n9, GameUtil.frameParts[5].getFrameWidth(), n8);
            graphics.setColor(6441510);
            graphics.fillRect(n6 + 2, n9, GameUtil.frameParts[5].getFrameWidth() - 2, n8);
            graphics.setColor(11768415);
            graphics.fillRect(n6 + 3, n9, GameUtil.frameParts[5].getFrameWidth() - 4, n8);
            graphics.setColor(15652486);
            graphics.fillRect(n6 + 4, n9, GameUtil.frameParts[5].getFrameWidth() - 6, n8);
            GameUtil.frameParts[5].draw(graphics, n6 + 1, n9, 0);
            GameUtil.frameParts[5].drawRegionFrame(graphics, 0, 0, GameUtil.frameParts[5].getFrameWidth(), GameUtil.frameParts[5].getFrameHeight(), 1, n6 + 1, n9 + n8, 36);
        }
        // The hit areas are the track above the thumb and the track below it, so a press there can
        // scroll by one position in that direction.
        addTouchArea(3, 1, n6, n, GameUtil.frameParts[4].getFrameWidth(), n9 - n);
        addTouchArea(3, 6, n6, n9 + n8, GameUtil.frameParts[4].getFrameWidth(), n + n2 - n9 - n8);
    }

    /**
     * Keeps the touch area of id at (x, y), width wide and height high, for the frame being painted;
     * MainCanvas clears the list before each frame and hands a tap on to the screen as the id.
     */
    public static void addTouchArea(final int layer, final int id, final int x, final int y, final int width, final int height) {
        GameUtil.touchAreas.addElement(new int[] { id, x, y, width, height });
    }

    static {
        emptyStringA = "";
        emptyStringB = "";
        selectedIndex = 0;
        GameUtil.stageNames = new String[8];
        GameUtil.tipNames = new String[12];
        GameUtil.serverHost = null;
        GameUtil.gameTitle = null;
        GameUtil.serverPort = null;
        GameUtil.languageCode = null;
        GameUtil.buttonLabelA = null;
        GameUtil.serverPath = null;
        GameUtil.buttonLabelB = null;
        GameUtil.helpUrl = null;
        GameUtil.buyUrl = null;
        GameUtil.saveKey = null;
        GameUtil.soundFileName = null;
        GameUtil.exitLabel = null;
        GameUtil.hintText = null;
        GameUtil.menuLabelA = null;
        GameUtil.menuLabelB = null;
        GameUtil.menuLabelC = null;
        GameUtil.menuLabelD = null;
        GameUtil.menuLabelE = null;
        GameUtil.menuLabelF = null;
        GameUtil.scoreLabel = null;
        GameUtil.livesLabel = null;
        GameUtil.levelLabel = null;
        GameUtil.timeLabel = null;
        GameUtil.pauseLabel = null;
        GameUtil.resumeLabel = null;
        GameUtil.quitLabel = null;
        GameUtil.bonusLabel = null;
        GameUtil.okLabel = null;
        GameUtil.cancelLabel = null;
        GameUtil.yesLabel = null;
        GameUtil.noLabel = null;
        GameUtil.retryLabel = null;
        GameUtil.shareLabel = null;
        GameUtil.rankLabel = null;
        GameUtil.aboutLabel = null;
        GameUtil.creditsLabel = null;
        GameUtil.settingsLabel = null;
        GameUtil.helpLabel = null;
        GameUtil.backLabel = null;
        GameUtil.footerLabel = null;
        GameUtil.tileWidth = 16;
        GameUtil.tileHeight = 16;
        GameUtil.soundEnabled = false;
        GameUtil.colorRed = 16711680;
        GameUtil.colorGreen = 65280;
        GameUtil.colorBlue = 255;
        // These are the Font constants: face 0 is SYSTEM, style 1 is BOLD, and sizes 8, 0 and 16
        // are SMALL, MEDIUM and LARGE.
        GameUtil.fontSmall = Font.getFont(0, 0, 8);
        GameUtil.fontBold = Font.getFont(0, 1, 0);
        GameUtil.fontLarge = Font.getFont(0, 1, 16);
        // Character widths are measured on one fixed wide glyph, so layouts sized from these
        // values leave room for the widest characters.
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
