/*
 * Runs the game on a Nokia full-screen canvas. A thread started by the constructor repaints at
 * least 70 ms apart, and each paint dispatches on the static state number, so loading, menus, text
 * pages and play frames all advance inside paint. All assets come from one resource stream that is
 * read strictly in sequence: images, tile and sprite bytes, sounds, then level blocks, so the
 * reader calls in loadAssets must keep that order. Key handlers turn key codes into static held
 * flags per phone profile, and menus are rows of menuItems that index menuLabels. Options,
 * progress and best times share one 21-byte record-store record, and level time lives in
 * TileMapView.startTime, which pause and menu paths shift so elapsed time stands still while not
 * playing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game thread. Each frame, run() repaints, and paint() dispatches
 * on state, so drawing and game progress happen in the same call. The states are: -1 loading
 * screen, 0 asset load, 1 credits, 2 title, 3 story text, 4 play, 5 level finished, 6
 * between-level text, 7 start level, 8 about, 9 controls, 10 restart, 11 level times, 12 pause
 * screen, 13 and 14 exit, 15 phone chooser from the title, 16 phone chooser from play. In
 * phoneProfile, 0 means none chosen yet, 1 to 5 are set by the Choose Phone entries, and 6 is only
 * accepted from the save record.
 */
public class Game extends FullCanvas implements Runnable {
    /**
     * Pairs of (clip x, slice width) for the between-level frame slice of images[16]/images[17],
     * one row per storeIndex. loadAssets fixes storeIndex at 2, so row 2 with its 7 pairs is the
     * one used; frameX is derived from it.
     */
    static final byte[][] FRAME_OFFSETS = {
        {38, 77, 48, 87, 34, 90, 30, 115},
        {35, 90, 68, 62, 56, 77},
        {38, 77, 48, 87, 30, 115, 34, 90, 35, 90, 68, 62, 56, 77},
        {38, 77}
    };
    /**
     * Record store name per storeIndex; with storeIndex 2 the third name is opened by loadProgress
     * and saveProgress.
     */
    public final static String[] STORE_NAMES = {"PrincePart1", "PrincePart2", "PrinceFull", "PrinceDemo"};
    /**
     * Held-key flags set by keyPressed and cleared by keyReleased; the movement classes read them
     * as static state. Several keys can set the same flag, so the meaning depends on the phone
     * profile.
     */
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean downHeld;
    static boolean upHeld;
    static boolean selectHeld;
    static boolean blockHeld;
    static boolean climbHeld;
    static boolean attackHeld;
    /**
     * Cleared on release once no movement flag remains on profile 5, and by every release on the
     * other profiles.
     */
    static boolean actionQueued;
    /**
     * Per-digit held state, indexed by key code minus KEY_NUM0; only the profile 5 branches set or
     * clear it, which is why resetInputFlags only clears it there.
     */
    static boolean[] digitHeld = new boolean[10];
    static boolean jumpHeld;
    static boolean grabHeld;
    static boolean runHeld;
    static boolean stepHeld;
    /**
     * Whole concatenated image block from the resource; dropped once every image is decoded and
     * the level bytes are copied out.
     */
    static byte[] imageData = null;
    static byte[] tempData = null;
    /**
     * X position at which images[17] is drawn so that level N's slice lands inside its clip pair;
     * see the loop in loadAssets.
     */
    static int[] frameX = null;
    static byte storeIndex;
    /**
     * Sum of all level block sizes, used to read every level block in one call.
     */
    static int totalBytes;
    /**
     * All level blocks back to back; readValue, readIndex and readString walk it through readPos.
     */
    static byte[] dataBlock = null;
    static int imageCount;
    static boolean suspended = false;
    /**
     * 20 is Graphics.TOP (16) plus Graphics.LEFT (4), the anchor for most drawing here.
     */
    static int defaultAnchor = 20;
    /**
     * Ends the loop in run, which then calls cleanup; set by the exit states and by cleanup
     * itself.
     */
    public static boolean exitRequested;
    static int state;
    public static Image[] images = null;
    /**
     * levelData is the working copy the level code changes; levelCopy keeps the pristine bytes,
     * copied back over levelData at each level start.
     */
    public static byte[] levelData = null;
    public static byte[] levelCopy = null;
    /**
     * Offset inside imageData where the level bytes start.
     */
    static int levelDataOffset;
    static Graphics graphics;
    static DirectGraphics directGraphics;
    static TileMapView level = null;
    static byte[] tileData;
    static byte[] spriteTiles;
    static boolean inputEnabled;
    static Player player = null;
    static boolean soundOn;
    static boolean tipsOn;
    static Image helpImage = null;
    static Minion minion = null;
    static Crawler crawler = null;
    static Trap trap = null;
    static Lever lever = null;
    static Prince door = null;
    static Chaser chaser = null;
    static Enemy enemy = null;
    static Pickup pickup = null;
    /**
     * Seven generic sprites; slots 3 to 6 share one image.
     */
    static Sprite[] sprites = null;
    /**
     * Text shown on the between-level page by startTransition.
     */
    static String pendingText;
    static boolean inMenu;
    static int levelCount;
    static byte currentLevel;
    /**
     * Level index a Continue resumes at; saved in record byte 14.
     */
    static byte savedIndex;
    /**
     * About page shown by showAbout; each key press advances it and reaching menuSize returns to
     * the title.
     */
    static int menuIndex;
    /**
     * Controls page shown by drawControlsScreen; profile 1 has pages 0 to 4, the others 0 to 3.
     */
    static int subPage;
    /**
     * Number of About pages: 3 for profile 1 and 2 otherwise, set by the phone chooser and by
     * loadProgress.
     */
    static int menuSize = 3;
    /**
     * Start time of the timed states: credits leave after 2000 ms, the final exit picture after
     * 4000 ms.
     */
    long stateStart;
    /**
     * Raw sound bytes; each Sound is built on its array, so the arrays are kept alongside the
     * sounds.
     */
    byte[][] soundData = new byte[16][];
    static Sound[] sounds = new Sound[16];
    /**
     * True when the sounds are WAV data rather than tone sequences; chosen from the first sound's
     * size in loadSounds.
     */
    static boolean longSounds;
    static int levelDataSize;
    /**
     * When non-null, updateGame runs its delay step instead of drawing the target's lives.
     */
    static Chaser livesOverlay;
    static int frameCounter;
    /**
     * Height in pixels of the black letterbox bars drawn at top and bottom while the sword is
     * drawn, kept within 0 to 54.
     */
    static int barHeight;
    /**
     * Save record: bytes 0 to 13 hold minutes and seconds of the best time for each of 7 levels,
     * 14 the saved level, 15 sound, 16 tips, 17 phone profile, 18 and 19 parts of the total time;
     * 21 bytes are written.
     */
    static byte[] recordBuffer = new byte[21];
    /**
     * Milliseconds spent on the level just finished; finishLevel adds it to totalTime and compares
     * it with bestTimes.
     */
    static long levelTime;
    static long totalTime;
    /**
     * Reused: a byte offset while loadAssets decodes images, then a frame counter that drives the
     * title prompt blink.
     */
    static int cursor;
    static boolean blink;
    /**
     * Height of each sliding pause bar; drawPauseScreen grows it by 8 up to 104, where the bars
     * meet at mid-screen.
     */
    static int pauseOffset;
    /**
     * Level time frozen for the pause screen; a key press on that screen rebuilds
     * TileMapView.startTime from it.
     */
    static long displayLevel;
    /**
     * Elapsed level milliseconds at the moment the in-game menu opened; Resume, Pause, Restart and
     * the phone confirmation rebuild TileMapView.startTime from it.
     */
    static long pauseMark;
    long displayTotal;
    long lastTick;
    /**
     * Best time per level in milliseconds, rebuilt from the record as minutes * 60000 + seconds *
     * 1000.
     */
    static long[] bestTimes = new long[7];
    static int[] levelSizes = null;
    /**
     * Row of menuItems in use: 0 title options, 1 in-game menu, 2 phone chooser, 3 the timed
     * confirmation after a phone choice.
     */
    int menuMode;
    int menuPos;
    /**
     * Each entry is an index into menuLabels; menuLengths gives how many entries of each row are
     * live.
     */
    int[][] menuItems = new int[4][9];
    int[] menuLengths = new int[4];
    String[] menuLabels = new String[23];
    /**
     * The one open resource stream that every stream reader shares; set by loadStream and closed
     * after the level blocks.
     */
    static InputStream input = null;
    static byte[] oneByte = new byte[1];
    static byte[] twoBytes = new byte[2];
    /**
     * Used only as an object whose class supplies getResourceAsStream.
     */
    static Object lock = new Object();
    /**
     * Next byte of dataBlock to read; advanced by readValue, readBufferSignedByte and readIndex.
     */
    static int readPos;
    /**
     * Paging state for drawText: position of the first line, page start index and the index the
     * last drawn page stopped at.
     */
    static int textX;
    static int textY;
    static int textIndex;
    static int textEnd;
    static String text;
    /**
     * Per level, the hint points in level coordinates and the hint text shown at each point;
     * pathCounts is the number of points.
     */
    static short[][] pathX = null;
    static short[][] pathY = null;
    static String[][] hints = null;
    static short[] pathCounts;
    static int soundCount;
    boolean introShown;
    /**
     * Two key sequences typed in the in-game menu: the first toggles player invincibility, the
     * second god mode, which enables teleport on the star key.
     */
    static int[] konamiA = {Canvas.KEY_STAR, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM3};
    static int[] konamiB = {Canvas.KEY_STAR, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM5};
    static int konamiIndexA;
    static int konamiIndexB;
    static boolean godMode = false;
    static String godModeText = "GOD MODE";
    static String teleportText = "TELEPORT ON. * TO USE";
    /**
     * 0 until a profile is chosen or loaded; it picks the key layout, hint texts, control pages
     * and sound bank.
     */
    static int phoneProfile = 0;
    /**
     * Set at each level start; run clears it after 6 frames and skips the frame wait meanwhile,
     * and on profile 5 inputs are dropped during that time.
     */
    static boolean paused = false;
    /**
     * Time the confirmation menu opened; drawOptionsMenu closes it 2000 ms later.
     */
    static long startTime;
    private long frameStart = 0L;
    /**
     * Frames counted while paused is set; reaching 6 clears paused.
     */
    static int pauseFrames = 0;

    /**
     * Makes this canvas the current display of the MIDlet and starts the game thread, whose first
     * frame shows the loading screen.
     */
    Game() {
        Display.getDisplay(PrinceOfPersia.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Maps the microedition.platform prefix to a phone profile; 4 is returned when the property is
     * missing or matches no prefix.
     */
    public static final byte detectPlatform() {
        byte platform = 4;
        String s = System.getProperty("microedition.platform");

        if (s != null) {
            if (s.startsWith("Nokia7650")) {
                platform = 4;
            } else if (s.startsWith("NokiaN-Gage")) {
                platform = 5;
            } else if (s.startsWith("Nokia3650")) {
                platform = 5;

                // Probe on one prefix: an IllegalStateException from a zero-length vibration picks
                // profile 1, while success or any other exception keeps profile 5.
                try {
                    DeviceControl.startVibra(0, 0L);
                } catch (IllegalStateException illegalstateexception) {
                    platform = 1;
                } catch (Exception exception) {
                    platform = 5;
                }
            } else if (s.startsWith("Nokia6600")) {
                platform = 3;
            } else if (s.startsWith("Nokia3660")) {
                platform = 2;
            }
        }

        return platform;
    }

    /**
     * Draws part of the loading picture, loads the small corner image used by the help screens,
     * and moves to state 0 so the next frame loads assets; failures leave the screen as it is.
     */
    private final boolean showLoadingScreen() {
        longSounds = false;
        totalTime = 0L;
        try {
            Image image = Image.createImage("/g");

            helpImage = Image.createImage("/ar.png");
            // Every clipped draw in this class first resets the clip to the full 176 x 208 screen
            // and then narrows it, because clipRect only intersects with the current clip.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(38, 94, 101, 22);
            graphics.drawImage(image, 38, 94, defaultAnchor);
            image = null;
            System.gc();
        } catch (Exception exception) {
        }

        // Set one second in the past.
        lastTick = System.currentTimeMillis() - 1000L;
        state = 0;
        return true;
    }

    /**
     * Reads the packed resource file in its fixed order and builds every long-lived object, then
     * ends at the credits (state 1). Must run once, with graphics set, before any other state.
     */
    private final void loadAssets() {
        int i = 0;

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        soundOn = true;
        initTables();
        resetInputFlags();
        loadStream("/images.dat");
        // Header: one byte image count, then a 3-byte big-endian total length; bytes 1, 2, 3 give
        // 65536 + 512 + 3 = 66051.
        imageCount = (byte) readByte();
        int l = (65536 * readByte() + 256 * readByte() + readByte());
        int sizes[] = new int[imageCount + 2];

        // Big-endian 16-bit size of each block, in the order the blocks follow.
        for (int i1 = 0; i1 < imageCount; i1++) {
            sizes[i1] = readWord();
        }

        // The last three size entries are not decoded as images in the loop below; sizes[21] is
        // later used as the level data size.
        imageCount -= 3;
        imageData = readBytes(l);
        images = new Image[imageCount + 1];
        cursor = 0;
        int k;

        for (k = 0; k < imageCount; k++) {
            // Each image is decoded straight from its slice of imageData, cursor marking where the
            // slice starts.
            images[k] = Image.createImage(imageData, cursor, sizes[k]);
            cursor += sizes[k];
        }

        // After the loop k equals imageCount, so this is the start offset of the last block
        // decoded.
        levelDataOffset = cursor - sizes[k - 1];
        // Raised so that cleanup's loop over imageCount also clears the next slot of images.
        imageCount++;
        // Sprites take their images by index, so they are built only after decoding.
        loadSprites();

        // Fixed-size blocks that follow the images in the stream: 336 tile bytes, then 2688 sprite
        // bytes.
        tileData = readBytes(336);
        spriteTiles = readBytes(2688);
        player = new Player(true);
        // Sound count, sizes and data come next in the stream, before the level table.
        loadSounds();
        player.image = images[3];
        player.flipWidth = 365;
        levelDataSize = sizes[21];
        levelData = new byte[levelDataSize];
        levelCopy = new byte[levelDataSize];
        // Keeps a pristine copy; startGameplay copies it back into levelData at each level start,
        // discarding changes from earlier play.
        System.arraycopy(imageData, levelDataOffset, levelCopy, 0, levelDataSize);
        imageData = null;
        // A mutable 96 x 24 image that buildHudImage fills with four 24 x 24 cells.
        images[22] = Image.createImage(96, 24);
        buildHudImage();
        // Level table: one byte count, then a big-endian size per level.
        levelCount = (byte) readByte();
        levelSizes = new int[levelCount];

        int j1;

        for (j1 = 0; j1 < levelCount; j1++) {
            levelSizes[j1] = readWord();
            totalBytes += levelSizes[j1];
        }

        // All levels are read as one block.
        dataBlock = readBytes(totalBytes);
        // The level data is the last block of images.dat, so the stream is done with.
        try {
            input.close();
        } catch (Exception exception) {
        }
        // Slices of images[17] sit side by side, so each frameX is the clip x minus the widths of
        // all earlier slices. With row 2: frameX[1] = 0 - 77 + 48 = -29 and frameX[2] = -77 - 87 +
        // 30 = -134, which puts image column 77 at x 48 and column 164 at x 30.
        frameX = new int[levelCount + 1];
        i = 0;
        frameX[0] = 38;
        storeIndex = 2;

        for (j1 = 1; j1 < levelCount; j1++) {
            i -= FRAME_OFFSETS[storeIndex][2 * j1 - 1];
            frameX[j1] = i + FRAME_OFFSETS[storeIndex][2 * j1];
        }

        // Hint points for the levels that have them; levels with no case keep null arrays and a
        // count of 0.
        pathX = new short[levelCount][];
        pathY = new short[levelCount][];
        hints = new String[levelCount][];
        pathCounts = new short[levelCount];
        for (j1 = 0; j1 < levelCount; j1++) {
            switch (j1) {
                case 0:
                    pathCounts[j1] = 8;
                    pathX[j1] = new short[pathCounts[j1]];
                    pathY[j1] = new short[pathCounts[j1]];
                    hints[j1] = new String[pathCounts[j1]];
                    pathX[j1][0] = 43;
                    pathY[j1][0] = 163;
                    pathX[j1][1] = 75;
                    pathY[j1][1] = 163;
                    pathX[j1][2] = 119;
                    pathY[j1][2] = 163;
                    pathX[j1][3] = 157;
                    pathY[j1][3] = 208;
                    pathX[j1][4] = 205;
                    pathY[j1][4] = 163;
                    pathX[j1][5] = 260;
                    pathY[j1][5] = 115;
                    pathX[j1][6] = 379;
                    pathY[j1][6] = 115;
                    pathX[j1][7] = 467;
                    pathY[j1][7] = 115;
                    break;
                case 1:
                    pathCounts[j1] = 6;
                    pathX[j1] = new short[pathCounts[j1]];
                    pathY[j1] = new short[pathCounts[j1]];
                    hints[j1] = new String[pathCounts[j1]];
                    pathX[j1][0] = 280;
                    pathY[j1][0] = 163;
                    pathX[j1][1] = 520;
                    pathY[j1][1] = 114;
                    pathX[j1][2] = 477;
                    pathY[j1][2] = 163;
                    pathX[j1][3] = 533;
                    pathY[j1][3] = 163;
                    pathX[j1][4] = 555;
                    pathY[j1][4] = 211;
                    pathX[j1][5] = 606;
                    pathY[j1][5] = 211;
                    break;
                case 2:
                    pathCounts[j1] = 8;
                    pathX[j1] = new short[pathCounts[j1]];
                    pathY[j1] = new short[pathCounts[j1]];
                    hints[j1] = new String[pathCounts[j1]];
                    pathX[j1][0] = 120;
                    pathY[j1][0] = 114;
                    pathX[j1][1] = 166;
                    pathY[j1][1] = 163;
                    pathX[j1][2] = 48;
                    pathY[j1][2] = 211;
                    pathX[j1][3] = 115;
                    pathY[j1][3] = 211;
                    pathX[j1][4] = 437;
                    pathY[j1][4] = 259;
                    pathX[j1][5] = 499;
                    pathY[j1][5] = 114;
                    pathX[j1][6] = 500;
                    pathY[j1][6] = 259;
                    pathX[j1][7] = 738;
                    pathY[j1][7] = 114;
                    break;
                case 3:
                    pathCounts[j1] = 1;
                    pathX[j1] = new short[pathCounts[j1]];
                    pathY[j1] = new short[pathCounts[j1]];
                    hints[j1] = new String[pathCounts[j1]];
                    pathX[j1][0] = 403;
                    pathY[j1][0] = 114;
                    break;
                case 6:
                    pathCounts[j1] = 2;
                    pathX[j1] = new short[pathCounts[j1]];
                    pathY[j1] = new short[pathCounts[j1]];
                    hints[j1] = new String[pathCounts[j1]];
                    pathX[j1][0] = 750;
                    pathY[j1][0] = 403;
                    // The only hint written here; setHintTexts fills levels 0 to 3 from the
                    // profile.
                    hints[j1][0] = "Poison costs 1 life";
                    break;
            }
        }

        // Back to 0 so showTitle can use cursor as its blink counter.
        cursor = 0;
        inputEnabled = true;
        inMenu = false;
        stateStart = System.currentTimeMillis();
        // Credits next; drawFrame leaves them after 2000 ms from stateStart.
        state = 1;
        currentLevel = 0;
        // loadProgress overwrites both values when a record exists.
        savedIndex = 0;
        loadProgress();
        // Must run after the hint arrays exist and the saved profile is read.
        setHintTexts();
    }

    /**
     * Picks hint texts for profile 1, profile 5 or the default, and stores them at the hint points
     * of levels 0 to 3. The hint arrays for those levels must already exist, and it must be called
     * again whenever phoneProfile changes.
     */
    private static final void setHintTexts() {
        // Default
        String s0 = "Press 4 and 6 to walk";
        String s1 = "Keep 4 and 6 pressed to run";
        String s2 = "Press 2 to Jump";
        String s3 = "Press 2 to Climb";
        String s4 = "Press 8 to climb down";
        String s5 = "Press 8 to collect potions";
        String s6 = "Potions give you max. 3 lives";
        String s7 = "Press 0 to draw your sword";
        String s8 = "Press 5 to attack";
        String s9 = "Potions give you max. 3 lives";
        String s10 = "Press 2 to parry";
        String s11 = "Keep 2 pressed to grab";
        String s12 = "Super life potions give 5 lives";
        String s13 = "5 after parry to attack faster";

        switch (phoneProfile) {
            case 1: // 3650
                s0 = "Press Left,Right to walk";
                s1 = "Keep Left,Right pressed to run";
                s2 = "Press Up to Jump";
                s3 = "Press Up to Climb";
                s4 = "Press Down to descend";
                s5 = "Press Down to collect potions";
                s6 = "Potions give you max. 3 lives";
                s7 = "Press 0/1 to draw your sword";
                s8 = "Press 3/8 to attack";
                s9 = "Potions give you max. 3 lives";
                s10 = "Press 2/9 to parry";
                s11 = "Keep Up pressed to grab";
                s12 = "Super life potions give 5 lives";
                s13 = "3/8 after parry attack faster";
                break;
            case 5: // N-Gage
                s0 = "Press left, right to walk";
                s1 = "Keep left,right pressed to run";
                s2 = "Press 5 to Jump";
                s3 = "Press 5 to Climb";
                s4 = "Press down to climb down";
                s5 = "Press down to collect potions";
                s6 = "Potions give you max. 3 lives";
                s7 = "Press 7 to draw your sword";
                s8 = "Press 7 to attack";
                s9 = "Potions give you max. 3 lives";
                s10 = "Press 5 to parry";
                s11 = "Keep 5 pressed to grab";
                s12 = "Super life potions give 5 lives";
                s13 = "7 after parry to attack faster";
                break;
            default:
                break;
        }
        // Now we fill up all level hints
        for (int i = 0; i < levelCount; i++) {
            switch (i) {
                case 0: // Level 1
                    hints[i][0] = s0;
                    hints[i][1] = s1;
                    hints[i][2] = s2;
                    hints[i][3] = s3;
                    hints[i][4] = s3;
                    hints[i][5] = s1;
                    hints[i][6] = s2;
                    hints[i][7] = s2;
                    break;
                case 1:
                    hints[i][0] = s4;
                    hints[i][1] = s4;
                    hints[i][2] = s5;
                    hints[i][3] = s6;
                    hints[i][4] = s7;
                    hints[i][5] = s8;
                    break;
                case 2:
                    hints[i][0] = s9;
                    hints[i][1] = s10;
                    hints[i][2] = s11;
                    hints[i][3] = s11;
                    hints[i][4] = s5;
                    hints[i][5] = s11;
                    hints[i][6] = s12;
                    hints[i][7] = s13;
                    break;
                case 3:
                    hints[i][0] = s13;
                    break;
            }
        }
    }

    /**
     * Writes entry i of 3 bytes at offset 41 + 3i of levelData, each value cast to a byte; i = 2
     * writes bytes 47, 48 and 49. The bytes are restored from levelCopy at the next level start.
     */
    static final void writeEntry(int i, int j, int k, int l) {
        levelData[41 + i * 3] = (byte) j;
        levelData[41 + i * 3 + 1] = (byte) k;
        levelData[41 + i * 3 + 2] = (byte) l;
    }

    /**
     * Starts a new game at level 0 with the total time reset and shows the story; the backslashes
     * in the string end each line for drawText.
     */
    private static final void showStory() {
        totalTime = 0L;
        currentLevel = 0;
        setText("The sultan's wives\\have been kidnapped\\by the vizier to\\carry out experiments\\on abstinence. The\\sultan's real mad!\\He no longer knows\\how to express his\\desires. Seven female\\prisoners and only\\you can set them free\\and bring them back\\to life!\\", 30, 139);
        state = 3;
    }

    /**
     * Drops the level reference and draws the title in state 2; the sound is skipped when the
     * phone chooser is about to open over the title.
     */
    private static final void openMenu(boolean withSound) {
        level = null;
        showTitle(true);
        if (withSound) {
            playSound(7);
        }
    }

    /**
     * Frees the previous level and its image before creating the next, since the heap is small.
     * When currentLevel has reached levelCount the game is over and the title is shown instead.
     */
    private final void startGameplay() {
        if (level != null) {
            level.releaseResources();
        }
        level = null;
        images[21] = null;
        System.gc();
        level = new TileMapView();
        if (currentLevel == levelCount) {
            currentLevel = 0;
            openMenu(true);
            return;
        }
        // Restores the level bytes changed during earlier play before the level reads them.
        System.arraycopy(levelCopy, 0, levelData, 0, levelDataSize);
        level.loadLevel(currentLevel);
        playSound(2);
        barHeight = 0;
        // Starts the 6-frame settle period handled in run; on profile 5 input is dropped until it
        // ends.
        paused = true;
        state = 4;
    }

    /**
     * Clears every held flag so no key press carries over into a new screen.
     */
    static final void resetInputFlags() {
        leftHeld = rightHeld = upHeld = downHeld = selectHeld = blockHeld = jumpHeld = attackHeld = actionQueued = climbHeld = grabHeld = runHeld = stepHeld = false;
        if (phoneProfile == 5) { // N-Gage
            for (int i = 0; i <= 9; i++) {
                digitHeld[i] = false;
            }
        }
    }

    /**
     * Loads options, saved level and best times from the first record of the store, creating the
     * store if needed. Any failure is swallowed, and bestTimes is then rebuilt from whatever
     * recordBuffer holds.
     */
    private static final void loadProgress() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(STORE_NAMES[storeIndex], true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);

            // No record yet: every level's best time defaults to 10 minutes and 0 seconds, and the
            // options to sound and tips on with no profile.
            if (!recordenumeration.hasNextElement()) {
                for (int i = 0; i < 7; i++) {
                    recordBuffer[i * 2 + 0] = 10;
                    recordBuffer[i * 2 + 1] = (byte) 0;
                }

                currentLevel = savedIndex = 0;
                soundOn = true;
                tipsOn = true;
                phoneProfile = 0;
            } else {
                recordBuffer = recordstore.getRecord(recordenumeration.nextRecordId());
                currentLevel = savedIndex = recordBuffer[14];
                soundOn = recordBuffer[15] == 1;
                tipsOn = recordBuffer[16] == 1;
                phoneProfile = recordBuffer[17];
                // A stored profile outside 1 to 6 is replaced by the platform guess.
                if (phoneProfile < 1 || phoneProfile > 6) {
                    phoneProfile = detectPlatform();
                }
                // About has three pages on profile 1 and two otherwise, as the chooser sets it.
                menuSize = phoneProfile == 1 ? 3 : 2;
            }
            // The enumeration and store are closed before the next open elsewhere.
            recordenumeration.destroy();
            recordstore.closeRecordStore();
            recordstore = null;
            recordenumeration = null;
            Runtime.getRuntime().gc();
        } catch (Exception exception) {
        }

        for (int l = 0; l < 7; l++) {
            // Bytes are signed, so each part is at most 127; bytes 2 and 30 give 2 * 60000 + 30 *
            // 1000 = 150000 ms.
            bestTimes[l] = recordBuffer[l * 2 + 0] * 60000 + recordBuffer[l * 2 + 1] * 1000;
        }

    }

    /**
     * Writes options, profile and the saved level into the single record, adding it when the store
     * is empty. With advance the next level is saved and wraps to 0 past the last, so with 7
     * levels level 6 saves 0. Returns whether the write went through.
     */
    private static final boolean saveProgress(boolean advance) {
        boolean saved = false;

        savedIndex = currentLevel;
        if (advance) {
            savedIndex++;
            if (savedIndex == levelCount) {
                savedIndex = 0;
            }
        }
        recordBuffer[14] = savedIndex;
        recordBuffer[15] = (byte) (soundOn ? 1 : 0);
        recordBuffer[16] = (byte) (tipsOn ? 1 : 0);
        recordBuffer[17] = (byte) phoneProfile;
        // Total time in seconds and the remaining milliseconds, each cast to a byte.
        recordBuffer[18] = (byte) (totalTime / 1000L);
        recordBuffer[19] = (byte) (totalTime % 1000L);
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(STORE_NAMES[storeIndex], true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);

            if (recordenumeration.hasNextElement()) {
                // Only the first record is ever used, so it is overwritten in place.
                recordstore.setRecord(recordenumeration.nextRecordId(), recordBuffer, 0, 21);
            } else {
                recordstore.addRecord(recordBuffer, 0, 21);
            }
            recordenumeration.destroy();
            recordstore.closeRecordStore();
            recordstore = null;
            saved = true;
        } catch (Exception exception) {
            saved = false;
            // A failed write still closes the store it opened.
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }

        return saved;
    }

    /**
     * One play frame, drawn in order: scene, letterbox bars, HUD, lives, then either the lives
     * overlay or the target's health.
     */
    private final void updateGame() {
        // The level updates before the camera so the view follows the new position, and the
        // foreground is painted after the player so it covers them.
        level.update();
        updateCamera();
        level.paintBackground();
        player.draw(0);
        level.paintForeground();
        if (player.swordDrawn) {
            // Bars move 8 px per frame and are clamped: opening goes 0, 8, ..., 48, then 56
            // clamped to 54, seven frames; closing goes 54, 46, ..., 6, then -2 clamped to 0.
            if (barHeight < 54) {
                barHeight += 8;
            }
            if (barHeight > 54) {
                barHeight = 54;
            }
        } else {
            if (barHeight > 0) {
                barHeight -= 8;
            }
            if (barHeight < 0) {
                barHeight = 0;
            }
        }
        if (barHeight != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, barHeight);
            graphics.fillRect(0, 208 - barHeight, 176, barHeight);
        }
        level.drawHud();
        // The player's lives are hidden while invincibility is on.
        if (!player.invincible) {
            player.drawLives();
        }
        if (livesOverlay != null) {
            livesOverlay.updateDelay();
        } else if (player.target != null) {
            player.target.drawLives();
        }
        frameCounter++;
    }

    /**
     * Centres the camera on the player on the 176 x 208 screen, clamped to 0..scrollLimitX and
     * 0..scrollLimitY. Vertically the player point sits 7 px up, and unclamped values get 5
     * more: y 200 gives 200 - 7 - 104 + 5 = 94.
     */
    static final void updateCamera() {
        // The camera stays put while input is disabled.
        if (inputEnabled) {
            int i = player.x;
            int j = player.y - 7;

            i -= 88;
            if (i < 0) {
                i = 0;
            }
            if (i > level.scrollLimitX) {
                i = level.scrollLimitX;
            }
            j -= 104;
            // The extra 5 px is added only when neither clamp applies.
            if (j <= 0) {
                j = 0;
            } else if (j >= level.scrollLimitY) {
                j = level.scrollLimitY;
            } else {
                j += 5;
            }
            level.targetX = i;
            level.targetY = j;
        }
    }

    /**
     * Stores the paint Graphics in static fields so the static drawing helpers use the current
     * one, then runs one step of the current state. Some states change state during the call, and
     * the next frame picks up the new one.
     */
    private final void drawFrame(Graphics g) {
        Game.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        switch (state) {
            case 15:
                // showTitle sets state to 2, so after this frame the chooser keeps running under
                // state 2 with inMenu set, where drawOptionsMenu handles it.
                if (!inMenu) {
                    showTitle(false);
                    setupMenu(2);
                } else {
                    drawOptionsMenu();
                }
                break;
            case 2:
                if (inMenu) {
                    drawOptionsMenu();
                    break;
                }
                showTitle(true);
                break;
            // Story page: background, the scroll picture in its frame, then the current page of
            // text.
            case 3:
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[18], 0, 0, defaultAnchor);
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(30, 33, 115, 101);
                graphics.drawImage(images[16], 30, 33, defaultAnchor);
                drawText();
                break;
            case 6:
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[18], 0, 0, defaultAnchor);
                // With 4 levels, index 3 shows the whole scroll; otherwise the frame is built from
                // one half: columns 115 to 172 of images[16] fill x 30 to 87, and the mirrored
                // copy puts the same columns at x 88 to 145 in reverse (column c lands at x 260 -
                // c).
                if (levelCount == 4 && currentLevel == 3) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(30, 33, 115, 101);
                    graphics.drawImage(images[16], 30, 33, defaultAnchor);
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(30, 33, 58, 101);
                    graphics.drawImage(images[16], 30 - 115, 33, defaultAnchor);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(88, 33, 58, 101);
                    directGraphics.drawImage(images[16], (-images[16].getWidth()) + 115 + 58 + 30 + 58, 33, defaultAnchor, DirectGraphics.FLIP_HORIZONTAL);
                    graphics.setClip(0, 0, 176, 208);
                    // Level slice: for level 1 the clip is x 48, width 87, and images[17] is drawn
                    // at frameX[1] = -29, so its columns 77 to 163 show.
                    graphics.clipRect(FRAME_OFFSETS[storeIndex][2 * currentLevel], 33, FRAME_OFFSETS[storeIndex][1 + 2 * currentLevel], 101);
                    graphics.drawImage(images[17], frameX[currentLevel], 33, defaultAnchor);
                }
                drawText();
                break;
            case 9:
                drawControlsScreen();
                break;
            case 8:
                showAbout();
                break;
            case 1:
                // Credits stay 2000 ms; with no profile chosen yet the title opens without its
                // sound and state 15 makes the next frame open the phone chooser.
                if (System.currentTimeMillis() - stateStart > 2000L) {
                    System.gc();
                    if (phoneProfile == 0) {
                        openMenu(false);
                        state = 15;
                    } else {
                        openMenu(true);
                    }
                    return;
                }

                showCredits();
                break;
            case 5:
                finishLevel();
                break;
            case 0:
                loadAssets();
                break;
            case -1:
                showLoadingScreen();
                break;
            case 4:
                // During the settle period profile 5 inputs are cleared every frame.
                if (paused && phoneProfile == 5) {
                    resetInputFlags();
                }
                if (!inMenu) {
                    updateGame();
                    break;
                }
                drawOptionsMenu();
                break;
            case 11:
                showTimes();
                break;
            case 7:
                startGameplay();
                break;
            case 12:
                drawPauseScreen();
                break;
            case 13:
                // With more than one level the game exits at once; with one level a closing
                // picture stays for 4000 ms in state 14 first.
                if (levelCount != 1) {
                    exitRequested = true;
                    break;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.drawImage(images[10], 0, 0, defaultAnchor);
                stateStart = System.currentTimeMillis();
                state = 14;
                break;
            case 14:
                if (System.currentTimeMillis() - stateStart > 4000L) {
                    exitRequested = true;
                }
                break;
            case 16:
                drawOptionsMenu();
                break;
            case 10:
                // Restart: the player respawns and play resumes in the same frame.
                player.respawn();
                state = 4;
                break;
        }
    }

    /**
     * Slides two bars in by 8 px per frame until they meet at 104, which takes 13 frames, then
     * shows the frozen times. On the first frame TileMapView.startTime is shifted so that now -
     * startTime equals pauseMark. hideNotify sets pauseOffset to 104 to skip the slide.
     */
    private final void drawPauseScreen() {
        // Slide phase: the scene is redrawn under bars that grow from both edges.
        if (pauseOffset < 104) {
            if (pauseOffset == 0) {
                TileMapView.startTime = System.currentTimeMillis() - pauseMark;
                long timeCurrent = System.currentTimeMillis();
                displayLevel = timeCurrent - TileMapView.startTime;
                displayTotal = totalTime + displayLevel;
            }
            level.paintBackground();
            player.draw(0);
            level.paintForeground();
            // Grown before drawing, so the first frame already shows 8 px bars.
            pauseOffset += 8;
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 100);
            graphics.fillRect(0, 0, 176, pauseOffset);
            graphics.fillRect(0, 208 - pauseOffset, 176, pauseOffset);
        } else {
            graphics.setColor(0, 0, 100);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.drawString("PRINCE OF PERSIA", 90, 30, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("GAME PAUSED", 90, 60, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("LEVEL TIME", 90, 90, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("TOTAL TIME", 90, 130, Graphics.HCENTER | Graphics.TOP);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Shown as m:ss; 125000 ms gives 125 s, printed as 2:05.
            int j = (int) displayLevel / 1000;
            graphics.drawString("" + (j / 60) + ":" + (j % 60 / 10) + (j % 60 % 10), 92, 110, Graphics.HCENTER | Graphics.TOP);
            int k = (int) displayTotal / 1000;
            graphics.drawString("" + (k / 60) + ":" + (k % 60 / 10) + (k % 60 % 10), 92, 150, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Handles a key press in order: cheat sequences inside the in-game menu, single-key screens
     * (title, times, pause), text paging, help pages, then the profile's key layout, and finally
     * menu navigation from the flags it just set.
     */
    protected final void keyPressed(int i) {
        boolean consumed = false;
        boolean anyHeld = rightHeld | leftHeld | downHeld | upHeld | blockHeld | climbHeld | attackHeld;

        if (inMenu) {
            // Cheat sequences, only entered from the pause menu
            if (i == konamiA[konamiIndexA] && menuMode == 1) {
                if (konamiIndexA == konamiA.length - 1) {
                    player.invincible = !player.invincible;
                    konamiIndexA = 0;
                    inMenu = false;
                } else {
                    konamiIndexA++;
                    consumed = true;
                }
            }
            if (i == konamiB[konamiIndexB] && menuMode == 1) {
                if (konamiIndexB == konamiB.length - 1) {
                    godMode = !godMode;
                    konamiIndexB = 0;
                    inMenu = false;
                } else {
                    konamiIndexB++;
                    consumed = true;
                }
            }
            if (consumed) {
                return;
            }
            konamiIndexA = 0;
            konamiIndexB = 0;
        }
        if (!inMenu) {
            // Any key on the title opens the options menu over a title without the blinking
            // prompt.
            if (state == 2) { // TITLE
                showTitle(false);
                setupMenu(0);
                return;
            }
            if (state == 11) { // LEVEL TIMES
                startTransition();
                return;
            }
            // Any key leaves the pause screen, resetting TileMapView.startTime so the frozen time
            // continues from displayLevel.
            if (state == 12) { // PAUSE SCREEN
                TileMapView.startTime = System.currentTimeMillis() - displayLevel;
                state = 4;
                return;
            }
        }
        if (state == 3 || state == 6) { // STORY TEXT
            // Space or select skips the rest of the text; otherwise the next page is shown until the end
            if (!advanceText() || i == 32 || i == -5) {
                if (state == 6) {
                    if (++currentLevel == levelCount) {
                        currentLevel = 0;
                        showTitle(true);
                        return;
                    }
                }
                state = 7;
            }
        } else {
            if (state == 9) {
                // Profile 1 has five control pages and the others four, so the key pressed on the
                // last page returns to the title.
                if (subPage == 3 && phoneProfile != 1 || subPage == 4 && phoneProfile == 1) { // Exit manual
                    openMenu(true);
                    return;
                } else {
                    // Next Page
                    subPage++;
                }
            }
            // menuIndex moves to the next About page; reaching menuSize returns to the title.
            if (state == 8 && ++menuIndex == menuSize) {
                openMenu(true);
                return;
            }
            // Negative codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys, -8 clear
            switch (phoneProfile) {
                case 5: // N-Gage
                    switch (i) {
                        case -7:
                        case -6:
                            // Soft keys do nothing during the level-start settle period.
                            if (paused) {
                                break;
                            }
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            // Freezes the elapsed level time. Resume, Pause and Restart rebuild
                            // TileMapView.startTime from pauseMark.
                            if (state == 4) {
                                // Pause
                                pauseMark = System.currentTimeMillis() - TileMapView.startTime;
                                // Opens the in-game menu; returning here keeps the soft key out of
                                // the movement flags.
                                setupMenu(1);
                            }
                            return;
                        case -5:
                        case 32:
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            // The select key in play is ignored during the settle period.
                            if (state == 4 && !paused) {
                                selectHeld = true;
                            }
                            break;
                        case -4:
                            if (!paused) {
                                rightHeld = true;
                            }
                            break;
                        case -3:
                            if (!paused) {
                                leftHeld = true;
                            }
                            break;
                        case -2:
                            if (!paused) {
                                downHeld = true;
                            }
                            break;
                        case -1:
                            if (!paused) {
                                upHeld = true;
                            }
                            break;
                        case Canvas.KEY_STAR:
                            if (godMode && state == 4) {
                                player.teleport();
                            }
                            break;
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                            if (!paused) {
                                // 5 and 7 are handled separately so that in a menu they are not
                                // recorded; a recorded 5 would set jumpHeld below and move the
                                // selection up instead of activating the item.
                                digitHeld[i - Canvas.KEY_NUM0] = true;
                            }
                            break;
                        case Canvas.KEY_NUM5:
                            if (!inMenu && !paused) {
                                digitHeld[5] = true;
                            }
                            break;
                        case Canvas.KEY_NUM7:
                            if (!inMenu && !paused) {
                                digitHeld[7] = true;
                            }
                            break;
                    }
                    // Derived flags combine every key that means the same action: 1, 2, 3, a held
                    // 5 or up jump; 4 or left run; 6 or right step; 8 or down grab.
                    if (i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM2 || i == Canvas.KEY_NUM3 || digitHeld[5] || i == -1) {
                        jumpHeld = true;
                    }
                    if (i == Canvas.KEY_NUM4 || i == -3) {
                        runHeld = true;
                    }
                    if (i == Canvas.KEY_NUM6 || i == -4) {
                        stepHeld = true;
                    }
                    if (i == Canvas.KEY_NUM8 || i == -2) {
                        grabHeld = true;
                    }
                    break;
                // Profile 0, with no phone chosen yet, shares this layout with profiles 2, 3, 4
                // and 6.
                case 0:
                case 2: // 3660
                case 3: // 6600
                case 4: // 7650
                case 6:
                    switch (i) {
                        case -7:
                        case -6:
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            if (state == 4) {
                                // Pause
                                pauseMark = System.currentTimeMillis() - TileMapView.startTime;
                                setupMenu(1);
                            }
                            return;
                        case -5:
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            if (state == 4) {
                                attackHeld = true;
                                // Select both attacks and sets selectHeld, except while
                                // player.state is 16.
                                if (player.state != 16) {
                                    selectHeld = true;
                                }
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6: // 6 - go right
                            rightHeld = true;
                            stepHeld = true;
                            break;
                        case -3:
                        case Canvas.KEY_NUM4: // 4 - go left
                            leftHeld = true;
                            runHeld = true;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8: // 8 - go down
                            downHeld = true;
                            grabHeld = true;
                            break;
                        case -1:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                            upHeld = true;
                            climbHeld = true;
                            jumpHeld = true;
                            break;
                        case Canvas.KEY_STAR:
                            if (godMode && state == 4) {
                                player.teleport();
                            }
                            break;
                        case Canvas.KEY_NUM0: // 0 - draw sword or if sword drawn, defense
                            blockHeld = true;
                            break;
                        case Canvas.KEY_NUM5: // 5 - attack
                            attackHeld = true;
                            break;
                    }
                    break;
                case 1: // 3650
                    switch (i) {
                        // On profile 1 these keys, including the clear key (-8), all attack.
                        case -8:
                        case Canvas.KEY_POUND:
                        case Canvas.KEY_STAR:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                            attackHeld = true;
                            break;
                        case -7:
                        case -6:
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            if (state == 4) {
                                // Pause
                                pauseMark = System.currentTimeMillis() - TileMapView.startTime;
                                setupMenu(1);
                            }
                            return;
                        case -5:
                        case 32:
                            if (inMenu) {
                                // Select
                                activateItem();
                                break;
                            }
                            if (state == 4) {
                                attackHeld = true;
                                selectHeld = true;
                            }
                            break;
                        case -4:
                            rightHeld = true;
                            stepHeld = true;
                            break;
                        case -3:
                            leftHeld = true;
                            runHeld = true;
                            break;
                        case -2:
                            downHeld = true;
                            grabHeld = true;
                            break;
                        case -1:
                            upHeld = true;
                            jumpHeld = true;
                            break;
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                            blockHeld = true;
                            break;
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM9:
                            climbHeld = true;
                            jumpHeld = true;
                            break;
                    }
                    break;
            }
            // Menu navigation reuses the flags just set: a jump key moves up, a grab key moves
            // down, and the listed keys activate the item; e.g. on profile 2 key 2 moves up and
            // key 8 moves down.
            if (inMenu) {
                if (jumpHeld) {
                    selectPrev();
                }
                if (grabHeld) {
                    selectNext();
                }
                if (phoneProfile != 5 && (i == Canvas.KEY_NUM4 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_NUM6 || i == Canvas.KEY_POUND || i == Canvas.KEY_NUM0 || i == Canvas.KEY_STAR)) {
                    activateItem();
                }
                if (phoneProfile == 5 && (i == Canvas.KEY_NUM7 || i == Canvas.KEY_NUM4 || i == Canvas.KEY_NUM6 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_POUND || i == Canvas.KEY_NUM0 || i == Canvas.KEY_STAR)) {
                    activateItem();
                }
            }
        }
    }

    protected final void keyReleased(int i) {
        // Profile 5 tracks each key on its own, so a derived flag is only cleared once none of its
        // keys remain held; holding 4 and releasing left keeps runHeld set.
        if (phoneProfile == 5) {
            switch (i) {
                case -4:
                    rightHeld = false;
                    break;
                case -3:
                    leftHeld = false;
                    break;
                case -2:
                    downHeld = false;
                    break;
                case -1:
                    upHeld = false;
                    break;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    digitHeld[i - Canvas.KEY_NUM0] = false;
                    break;
            }

            // Select is cleared on any release.
            selectHeld = false;
            if (!digitHeld[1] && !digitHeld[2] && !digitHeld[3] && !digitHeld[5] && !upHeld) {
                jumpHeld = false;
            }
            if (!digitHeld[4] && !leftHeld) {
                runHeld = false;
            }
            if (!digitHeld[6] && !rightHeld) {
                stepHeld = false;
            }
            if (!digitHeld[8] && !downHeld) {
                grabHeld = false;
            }
            if (!jumpHeld && !grabHeld && !stepHeld && !runHeld) {
                actionQueued = false;
            }
        } else {
            // On the other profiles any release clears every flag, even for keys still held.
            actionQueued = selectHeld = attackHeld = climbHeld = blockHeld = leftHeld = rightHeld = downHeld = upHeld = jumpHeld = runHeld = stepHeld = grabHeld = false;
        }
    }

    /**
     * Builds the shared actor objects and binds their images by index, so it must run after the
     * images are decoded.
     */
    private final void loadSprites() {
        minion = new Minion(true);
        crawler = new Crawler(true);
        trap = new Trap(true);
        lever = new Lever(true);
        door = new Prince(true);
        chaser = new Chaser(true);
        pickup = new Pickup(true);
        enemy = new Enemy(true);
        minion.image = images[4];
        crawler.image = images[7];
        trap.image = images[8];
        lever.image = images[6];
        door.image = images[5];
        pickup.image = images[9];
        enemy.image = images[10];
        sprites = new Sprite[7];
        for (int i = 0; i < 7; i++) {
            sprites[i] = new Sprite();
            sprites[i].loadSequences("", true, false);
            switch (i) {
                case 0:
                    sprites[i].image = images[14];
                    break;
                case 1:
                    sprites[i].image = images[13];
                    break;
                case 2:
                    sprites[i].image = images[12];
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    sprites[i].image = images[1];
                    break;
            }
        }
    }

    /**
     * Draws the title from cut-outs of images[0] and sets state 2. The layout for 4, 3 or 1 levels
     * places the middle piece 5 px higher and adds images[20]. Uses the Graphics last stored by
     * drawFrame.
     */
    private static final void showTitle(boolean showPrompt) {
        state = 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.drawImage(images[18], 0, 0, defaultAnchor);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(29, 6, 123, 107);
        directGraphics.drawImage(images[0], 29, 6, defaultAnchor, 0);
        if (levelCount == 4 || levelCount == 3 || levelCount == 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(24, 115, 123, 37);
            directGraphics.drawImage(images[0], 26, 5, defaultAnchor, 0);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(24, 120, 123, 37);
            directGraphics.drawImage(images[0], 26, 10, defaultAnchor, 0);
        }
        if (levelCount == 4 || levelCount == 3 || levelCount == 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(60, 153, 55, 13);
            graphics.drawImage(images[20], 60, 153, defaultAnchor);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(33, 170, 109, 10);
        graphics.drawImage(images[0], 29, 71, defaultAnchor);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(38, 182, 101, 15);
        directGraphics.drawImage(images[0], 38, 34, defaultAnchor, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        // The prompt blink flips on every third call, so it is shown for three frames and hidden
        // for three.
        cursor++;
        if (cursor % 3 == 0) {
            blink = !blink;
        }
        if (blink && showPrompt) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(42, 185, 94, 21);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_SMALL));
            graphics.drawString("PRESS ANY KEY", 88, 190, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Credits page; setting introShown allows hideNotify to pause play from then on.
     */
    private final void showCredits() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        graphics.drawString("PRINCE OF PERSIA", 88, 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\251 2002 ACME STUDIO", 88, 26, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("- UNDER LICENSE BY", 88, 42, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("BLUEFIELD MEDIA", 88, 58, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("BASED ON JOHN DOE'S", 88, 91, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("PRINCE OF PERSIA", 88, 107, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("- \2511989 JOHN DOE -", 88, 123, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("ALL RIGHTS RESERVED.", 88, 139, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("PRINCE OF PERSIA IS A", 88, 155, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("REGISTERED TRADEMARK OF", 88, 171, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("JOHN DOE.", 88, 187, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(59, 70, 61, 19);
        graphics.drawImage(images[19], 59, 70, defaultAnchor);
        introShown = true;
    }

    /**
     * Draws the About page selected by menuIndex; the version line comes from the MIDlet-Version
     * application property and is left out when there is only one level.
     */
    private final void showAbout() {
        graphics.drawImage(images[18], 0, 0, defaultAnchor);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        switch (menuIndex) {
            case 0:
                graphics.drawString("PRINCE OF PERSIA", 88, 38, Graphics.HCENTER | Graphics.TOP);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (levelCount != 1) {
                    graphics.drawString("Version " + PrinceOfPersia.instance.getAppProperty("MIDlet-Version"), 88, 66, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawString("\251 ACME STUDIO 2002", 88, 95, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Info and Support", 88, 115, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("www.acme-studio.example", 88, 135, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("help@acme-studio.example", 88, 155, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("GAME DESIGN:", 88, 40, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Alex Smith", 88, 65, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("ART DIRECTOR:", 88, 90, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Sam Taylor", 88, 115, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("PRODUCER:", 88, 140, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Chris Miller", 88, 165, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("PROGRAMMING:", 88, 40, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Pat Jones", 88, 62, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Robin Brown", 88, 76, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("GRAPHICS:", 88, 98, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Jamie Clark", 88, 120, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("SOUND DESIGN:", 88, 144, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Morgan Lee", 88, 166, Graphics.HCENTER | Graphics.TOP);
                break;
        }
        graphics.drawImage(helpImage, 146, 188, defaultAnchor);
    }

    /**
     * Draws the Controls page for the phone profile and subPage; page counts match the exit test
     * in keyPressed.
     */
    private final void drawControlsScreen() {
        graphics.drawImage(images[18], 0, 0, defaultAnchor);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        switch (phoneProfile) {
            case 1: // 3650
                switch (subPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP:", 88, 82, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("DOWN:", 88, 112, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 95, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("descend, drink potion", 88, 125, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 1:
                        graphics.drawString("MOVEMENT:", 88, 36, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("RIGHT:", 88, 72, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("LEFT:", 88, 115, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("walk to the right", 88, 85, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("walk to the left", 88, 128, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("keep pressed to run", 88, 98, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("keep pressed to run", 88, 141, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        graphics.drawString("COMBAT:", 88, 37, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("0, 1:", 88, 54, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("3 to 8:", 88, 85, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 2, 9:", 88, 129, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("0, 1:", 88, 160, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Draw sword", 88, 67, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("-if sword is drawn-", 88, 98, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Attack", 88, 111, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Parry", 88, 142, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Exit combat", 88, 173, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        graphics.drawString("COMBO:", 88, 39, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 2, 9", 88, 71, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("+", 88, 86, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("3, 8:", 88, 101, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Pressing attack", 88, 118, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("immediately after", 88, 133, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a parry triggers", 88, 148, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a quicker attack.", 88, 163, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 4:
                        graphics.drawString("EXIT AND SUSPEND", 88, 39, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("suspend", 39, 92, defaultAnchor);
                        graphics.drawString("exit", 42, 145, defaultAnchor);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Press the MENU or the", 88, 65, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Reject Call button to", 88, 78, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the game.", 90, 92, defaultAnchor);
                        graphics.drawString("You can return to the", 88, 110, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("game at any time.", 88, 123, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("To       the game, select", 28, 145, defaultAnchor);
                        graphics.drawString("Exit from the menu.", 88, 158, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                switch (subPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 1, 2, 3:", 88, 52, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("DOWN, 8:", 88, 82, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("RIGHT, 6:", 88, 127, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("LEFT, 4:", 88, 157, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 65, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go down", 88, 95, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("drink potion", 88, 108, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go to right", 88, 140, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go to left", 88, 170, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 1:
                        graphics.drawString("COMBAT:", 88, 37, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("0, Joystick select:", 88, 54, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("5, Joystick select:", 88, 85, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 1, 2, 3:", 88, 129, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("0:", 88, 160, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Draw sword", 88, 67, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("-if sword is drawn-", 88, 98, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Attack", 88, 111, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Parry", 88, 142, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Exit combat", 88, 173, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        graphics.drawString("COMBO:", 88, 39, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 1, 2, 3", 88, 71, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("+", 88, 86, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("5, Joystick select:", 88, 101, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Pressing attack", 88, 118, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("immediately after", 88, 133, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a parry triggers", 88, 148, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a quicker attack.", 88, 163, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        graphics.drawString("EXIT", 88, 49, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("To exit the game press", 88, 75, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the Reject Call key,", 88, 88, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the menu key, or select", 88, 101, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Exit from the game menu.", 88, 115, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
                break;
            case 5: // N-Gage
                switch (subPage) {
                    case 0:
                        graphics.drawString("MOVEMENT:", 88, 36, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 1, 2, 3, 5:", 88, 52, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("DOWN, 8:", 88, 82, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("RIGHT, 6:", 88, 127, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("LEFT, 4:", 88, 157, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("jump or climb", 88, 65, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go down", 88, 95, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("drink potion", 88, 108, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go to right", 88, 140, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("go to left", 88, 170, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 1: {
                            graphics.drawString("COMBAT:", 88, 37, Graphics.HCENTER | Graphics.TOP);
                            // On this page the lines are moved 10 px toward the middle; "Draw
                            // sword" lands at y 76 instead of 86.
                            int shift = 10;
                            graphics.drawString("7, Joystick select:", 88, 50 + shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("UP, 1, 2, 3, 5:", 88, 129 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("DOWN, 8:", 88, 160 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            graphics.drawString("Draw sword", 88, 86 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("-if sword is drawn-", 88, 98 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("Attack", 88, 111 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("Parry", 88, 142 - shift, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("Exit combat", 88, 173 - shift, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    case 2:
                        graphics.drawString("COMBO:", 88, 39, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("UP, 1, 2, 3, 5", 88, 71, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("+", 88, 86, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("7, Joystick select:", 88, 101, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("Block + Attack combo:", 88, 55, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Pressing attack", 88, 118, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("immediately after", 88, 133, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a parry triggers", 88, 148, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("a quicker attack.", 88, 163, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        graphics.drawString("EXIT", 88, 49, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString("To exit the game press", 88, 75, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the Reject Call key,", 88, 88, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("the menu key, or select", 88, 101, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("Exit from the game menu.", 88, 115, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
                break;
        }
        graphics.drawImage(helpImage, 146, 188, defaultAnchor);
    }

    /**
     * Level, best and total times as m:ss; finishLevel runs first, so the best time already
     * includes this run.
     */
    private final void showTimes() {
        graphics.drawImage(images[18], 0, 0, defaultAnchor);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Level Time", 88, 40, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Best Time", 88, 90, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Total Time", 88, 140, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Casts to int before dividing by 1000, so the millisecond count must fit in an int.
        int i = (int) levelTime / 1000;
        graphics.drawString("" + (i / 60) + ":" + (i % 60 / 10) + (i % 60 % 10), 88, 60, Graphics.HCENTER | Graphics.TOP);
        i = (int) bestTimes[currentLevel] / 1000;
        graphics.drawString("" + (i / 60) + ":" + (i % 60 / 10) + (i % 60 % 10), 88, 110, Graphics.HCENTER | Graphics.TOP);
        i = (int) totalTime / 1000;
        graphics.drawString("" + (i / 60) + ":" + (i % 60 / 10) + (i % 60 % 10), 88, 160, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(helpImage, 146, 188, defaultAnchor);
    }

    /**
     * Adds the level time to the total, records a new best as minutes and seconds (95000 ms gives
     * 1 and 35), saves the next level index and frees the level. State 11 shows the times.
     */
    private final void finishLevel() {
        if (levelCount != 1) {
            // The finish sound is skipped when there is only one level.
            playSound(6);
        }
        totalTime += levelTime;
        if (levelTime < bestTimes[currentLevel]) {
            bestTimes[currentLevel] = levelTime;
            recordBuffer[currentLevel * 2 + 0] = (byte) (levelTime / 1000 / 60);
            recordBuffer[currentLevel * 2 + 1] = (byte) (levelTime / 1000 % 60);
            recordBuffer[14] = currentLevel;
            recordBuffer[17] = (byte) (totalTime / 1000 / 60);
            recordBuffer[16] = (byte) (totalTime / 1000 % 60);
        }
        state = 11;
        // saveProgress then rewrites bytes 14 to 19 from the current fields.
        saveProgress(true);
        if (level != null) {
            level.releaseResources();
        }
        level = null;
        System.gc();
    }

    /**
     * Between-level page; its text is paged from the start at (30, 139) like the story.
     */
    private final void startTransition() {
        state = 6;
        setText(pendingText, 30, 139);
    }

    /**
     * Fills the 96 x 24 image with four 24 x 24 cells copied from images[2]; the offset moves with
     * the cell, so each cell shows source columns 20 to 43 and rows 24 to 47.
     */
    private static final void buildHudImage() {
        Graphics g = images[22].getGraphics();

        DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < 4; i++) {
            g.setClip(0, 0, 176, 208);
            g.clipRect(24 * i, 0, 24, 24);
            g.drawImage(images[2], -20 + 24 * i, -24, defaultAnchor);
        }

    }

    /**
     * Reads the sound count, the big-endian sizes, then each sound's bytes from the stream. The
     * first size decides the format of all sounds: a first size of 300 builds tone sequences, 600
     * builds WAV sounds.
     */
    private final boolean loadSounds() {
        soundCount = (byte) readByte();

        int[] sizes = new int[soundCount + 1];

        for (int i = 0; i < soundCount; i++) {
            sizes[i] = readWord();
        }
        // Large samples are WAV data, small ones are tone sequences
        if (sizes[0] > 500) {
            longSounds = true;
        } else {
            longSounds = false;
        }
        if (longSounds) {
            for (int i = 0; i < soundCount; i++) {
                soundData[i] = readBytes(sizes[i]);
                sounds[i] = new Sound(soundData[i], Sound.FORMAT_WAV);
            }
        } else {
            for (int i = 0; i < soundCount; i++) {
                soundData[i] = readBytes(sizes[i]);
                sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
            }
        }
        // Only the size table is released; the byte arrays stay in soundData.
        sizes = null;
        System.gc();
        return true;
    }

    /**
     * Runs one frame step, then leaves the Graphics with a full-screen clip and white color.
     */
    public final void paint(Graphics g) {
        drawFrame(g);
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.setColor(0x00ffffff);
    }

    /**
     * When the game is marked suspended and the MIDlet is not already paused, marks it paused and
     * puts this canvas back on screen.
     */
    public final void restoreCanvas() {
        if (PrinceOfPersia.paused) {
            return;
        }
        if (suspended) {
            PrinceOfPersia.paused = true;
            Display.getDisplay(PrinceOfPersia.instance).setCurrent(this);
        }
    }

    protected final void showNotify() {
    }

    /**
     * When the canvas is hidden during play, after the credits have shown, time is frozen at this
     * moment and the full pause screen is shown straight away without the slide.
     */
    protected final void hideNotify() {
        if (!exitRequested) {
            if (introShown && state == 4) {
                long now = System.currentTimeMillis();

                displayLevel = now - TileMapView.startTime;
                displayTotal = totalTime + displayLevel;
                pauseOffset = 104;
                state = 12;
            }
        }
    }

    /**
     * Game loop: repaint plus serviceRepaints makes paint run on this thread before the next step.
     * After the step it waits until at least 70 ms have passed since frameStart, so a 30 ms frame
     * waits about 40 ms more; during the 6 settle frames there is no wait.
     */
    public final void run() {
        exitRequested = false;
        state = -1;
        while (!exitRequested) {
            // While suspended nothing is drawn.
            if (suspended) {
                continue;
            }
            frameStart = System.currentTimeMillis();
            Thread.yield();
            repaint();
            serviceRepaints();
            if (paused) {
                pauseFrames++;
                if (pauseFrames == 6) {
                    pauseFrames = 0;
                    paused = false;
                }
            } else {
                while (System.currentTimeMillis() - frameStart < 70L) { // 70 ms per frame
                    Thread.yield();
                }
            }
        }
        // Runs once the loop ends, releasing everything and destroying the MIDlet.
        cleanup();
    }

    /**
     * Releases levels, actors, images and sounds so the heap is free before the MIDlet is
     * destroyed.
     */
    private final void cleanup() {
        exitRequested = true;
        pathX = null;
        pathY = null;
        hints = null;
        if (level != null) {
            level.releaseResources();
        }
        minion = null;
        crawler = null;
        trap = null;
        lever = null;
        door = null;
        chaser = null;
        enemy = null;
        pickup = null;
        player = null;
        level = null;
        tileData = null;
        spriteTiles = null;
        for (int i = 0; i < imageCount; i++) {
            images[i] = null;
        }
        images = null;
        levelData = null;
        levelCopy = null;
        menuItems = null;
        menuLengths = null;
        bestTimes = null;
        menuLabels = null;
        for (int i = 0; i < soundCount; i++) {
            // Each Sound is stopped before release; the loop covers the soundCount sounds built in
            // loadSounds.
            sounds[i].stop();
            sounds[i].release();
            sounds[i] = null;
        }
        sounds = null;
        soundData = null;
        imageData = null;
        levelSizes = null;
        dataBlock = null;
        System.gc();
        PrinceOfPersia.instance.destroyApp(true);
    }

    /**
     * Plays sound i when sound is on. Profile 3 uses the second bank of 8 by adding 8, and sound 6
     * becomes 2 unless there are 7 levels; the offset comes first, so on profile 3 sound 6 becomes
     * 14 and is not remapped.
     */
    static final void playSound(int i) {
        if (phoneProfile == 3) {
            i += 8;
        }
        if (levelCount != 7 && i == 6) {
            i = 2;
        }
        if (soundOn) {
            // Tone sounds are restarted if already playing; WAV sounds are played directly.
            if (!longSounds) {
                // Tone sounds never overlap: skip while any sound is still playing
                for (int j = 0; j < soundCount; j++) {
                    if (sounds[j].getState() == Sound.SOUND_PLAYING) {
                        return;
                    }
                }
                try {
                    if (sounds[i].getState() == Sound.SOUND_PLAYING) {
                        sounds[i].stop();
                    }
                    sounds[i].play(1);
                } catch (Exception exception) {
                }
            } else {
                sounds[i].play(1);
            }
        }
    }

    /**
     * Menu tables. Row 0 (title): New Game, sound, tips, About, Controls, Choose Phone, Exit,
     * Continue. Row 1 (in game): Resume, Exit, sound, tips, Main Menu, Restart, Pause, Choose
     * Phone. Row 2: six phone choices. Row 3: the confirmation, whose slot 4 is replaced with the
     * chosen phone's label.
     */
    public final void initTables() {
        menuItems[0][0] = 9;
        menuItems[0][1] = 3;
        menuItems[0][2] = 5;
        menuItems[0][3] = 11;
        menuItems[0][4] = 12;
        menuItems[0][5] = 19;
        menuItems[0][6] = 6;
        menuItems[0][7] = 1;
        menuItems[1][0] = 0;
        menuItems[1][1] = 6;
        menuItems[1][2] = 3;
        menuItems[1][3] = 5;
        menuItems[1][4] = 10;
        menuItems[1][5] = 8;
        menuItems[1][6] = 7;
        menuItems[1][7] = 19;
        menuItems[2][0] = 13;
        menuItems[2][1] = 14;
        menuItems[2][2] = 15;
        menuItems[2][3] = 16;
        menuItems[2][4] = 17;
        menuItems[2][5] = 18;
        menuItems[3][0] = 20;
        menuItems[3][1] = 21;
        menuItems[3][2] = 21;
        menuItems[3][3] = 21;
        menuItems[3][4] = 13;
        menuLengths[0] = 8;
        menuLengths[1] = 8;
        menuLengths[2] = 6;
        menuLengths[3] = 5;
        menuLabels[0] = "Resume";
        menuLabels[1] = "Continue";
        menuLabels[2] = "Sound is OFF";
        menuLabels[3] = "Sound is ON";
        menuLabels[4] = "Tips are OFF";
        menuLabels[5] = "Tips are ON";
        menuLabels[6] = "Exit";
        menuLabels[7] = "Pause";
        menuLabels[8] = "Restart";
        menuLabels[9] = "New Game";
        menuLabels[10] = "Main Menu";
        menuLabels[11] = "About";
        menuLabels[12] = "Controls";
        menuLabels[13] = "3650";
        menuLabels[14] = "3660";
        menuLabels[15] = "6600";
        menuLabels[16] = "7650";
        menuLabels[17] = "N-GAGE";
        menuLabels[18] = "I don't know/Other";
        menuLabels[19] = "Choose Phone";
        menuLabels[20] = "Profile selected";
        menuLabels[21] = "";
    }

    /**
     * Opens menu row mode at the first item. The sound and tips slots are pointed at the label
     * matching the current setting, since labels 2/3 and 4/5 are off/on pairs.
     */
    private final void setupMenu(int mode) {
        menuMode = mode;
        menuPos = 0;
        inMenu = true;
        if (soundOn) {
            menuItems[0][1] = 3;
            menuItems[1][2] = 3;
        } else {
            menuItems[0][1] = 2;
            menuItems[1][2] = 2;
        }
        if (tipsOn) {
            menuItems[0][2] = 5;
            menuItems[1][3] = 5;
        } else {
            menuItems[0][2] = 4;
            menuItems[1][3] = 4;
        }
        // The confirmation closes 2000 ms after this. Opened from play, startTime is set so that
        // elapsed level time equals pauseMark again when the 2000 ms end.
        if (menuMode == 3) {
            startTime = System.currentTimeMillis();
            if (state == 16) {
                TileMapView.startTime = System.currentTimeMillis() - pauseMark + 2000L;
            }
        }
        // The chooser starts on the current profile: profile 3 selects the third phone, 6 the last
        // entry, and 0 clamps to the first.
        if (menuMode == 2) {
            menuPos = phoneProfile - 1;
            if (menuPos < 0) {
                menuPos = 0;
            }
        }
    }

    /**
     * Mode 3 draws centred and closes itself 2000 ms after setupMenu.
     */
    private final void drawOptionsMenu() {
        // Modes 2 and 3 widen the box by 10 px each side: x 30 and width 113 instead of x 40 and
        // width 93.
        int widen = 0;
        int shift = 0;
        int anchor = defaultAnchor;

        if (menuMode == 3) {
            shift = 10;
            anchor = Graphics.HCENTER | Graphics.TOP;
        }
        if (menuMode >= 2) {
            widen = 10;
        }
        int textLeft = 44 - widen + shift;

        if (menuMode == 3) {
            textLeft = 88;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(153, 0, 0);
        graphics.fillRect(40 - widen, 59, 2 * widen + 93, 101);
        graphics.setColor(255, 255, 153);
        graphics.fillRect(41 - widen, 75, 2 * widen + 91, 84);
        graphics.setColor(153, 0, 0);
        graphics.fillRect(41 - widen, 75, 2 * widen + 91, 1);
        graphics.setColor(255, 255, 153);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        if (menuMode >= 2) {
            graphics.drawString("Choose Phone", 46, 62, defaultAnchor);
        } else {
            graphics.drawString("Options", 65, 62, defaultAnchor);
        }
        graphics.setColor(0, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // Five visible entries, wrapping around the selected one
        int prev2 = menuPos - 2;
        int prev1 = menuPos - 1;
        int current = menuPos;
        int next1 = menuPos + 1;
        int next2 = menuPos + 2;

        // Neighbours wrap round the row: with 8 items and menuPos 0 the rows show items 6, 7, 0,
        // 1, 2. In mode 3 menuPos stays 0, so slot 4, the chosen phone, shows in the second row
        // above "Profile selected".
        if (prev2 < 0) {
            prev2 += menuLengths[menuMode];
        }
        if (prev1 < 0) {
            prev1 += menuLengths[menuMode];
        }
        if (next1 >= menuLengths[menuMode]) {
            next1 -= menuLengths[menuMode];
        }
        if (next2 >= menuLengths[menuMode]) {
            next2 -= menuLengths[menuMode];
        }
        graphics.drawString(menuLabels[menuItems[menuMode][prev2]], textLeft, 80, anchor);
        graphics.drawString(menuLabels[menuItems[menuMode][prev1]], textLeft, 96, anchor);
        graphics.drawString(menuLabels[menuItems[menuMode][next1]], textLeft, 128, anchor);
        graphics.drawString(menuLabels[menuItems[menuMode][next2]], textLeft, 144, anchor);
        // Modes 0 to 2 highlight the centre row; the confirmation has no highlight.
        if (menuMode <= 2) {
            graphics.setColor(153, 0, 0);
            graphics.fillRect(42 - widen, 109, 89 + 2 * widen, 17);
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_SMALL));
        }
        graphics.drawString(menuLabels[menuItems[menuMode][current]], textLeft, 112, anchor);
        if (menuMode == 3 && System.currentTimeMillis() - startTime > 2000L) {
            closeMenu();
        }
        // The corner image is left off over play and over the in-game chooser.
        if (helpImage != null && state != 4 && state != 16) {
            graphics.drawImage(helpImage, 146, 188, defaultAnchor);
        }
    }

    /**
     * Runs the selected item, found by its label index. Toggles stay open; phone choices open the
     * confirmation and Choose Phone opens the chooser, both returning before closeMenu; every
     * other item closes the menu.
     */
    private final void activateItem() {
        boolean stayInMenu = false;

        switch (menuItems[menuMode][menuPos]) {
            case 0: // Resume
                if (state == 4) {
                    TileMapView.startTime = System.currentTimeMillis() - pauseMark;
                }
                break;
            case 1: // Continue
                // A saved level of 0 goes through the story first.
                currentLevel = savedIndex;
                if (currentLevel != 0) {
                    state = 7;
                } else {
                    showStory();
                }
                break;
            case 2: // Sound is off
            case 3: // Sound is on
                // Each label is set to the opposite of the current value, matching the value after
                // the flip below.
                menuItems[0][1] = soundOn ? 2 : 3;
                menuItems[1][2] = soundOn ? 2 : 3;
                soundOn = !soundOn;
                stayInMenu = true; // Item is active so do not exit menu
                break;
            case 4: // Tips are Off
            case 5: // Tips are On
                menuItems[0][2] = tipsOn ? 4 : 5;
                menuItems[1][3] = tipsOn ? 4 : 5;
                tipsOn = !tipsOn;
                stayInMenu = true; // Item is active so do not exit menu
                break;
            case 6: // Exit
                // Saves the current level without advancing, then exits through state 13.
                saveProgress(false);
                state = 13;
                break;
            case 7: // Pause
                // Level time resumes from pauseMark before the pause slide starts from 0.
                TileMapView.startTime = System.currentTimeMillis() - pauseMark;
                pauseOffset = 0;
                state = 12;
                break;
            case 8: // Restart
                TileMapView.startTime = System.currentTimeMillis() - pauseMark;
                state = 10;
                break;
            case 9: // New Game
                showStory();
                break;
            case 10: // Main Menu
                if (level != null) {
                    level.releaseResources();
                }
                level = null;
                System.gc();
                openMenu(true);
                break;
            case 11: // About
                menuIndex = 0;
                // About and Controls reset their page and draw the background at once; the next
                // frames draw the page itself.
                graphics.drawImage(images[18], 0, 0, defaultAnchor);
                state = 8;
                break;
            case 12: // Controls
                subPage = 0;
                graphics.drawImage(images[18], 0, 0, defaultAnchor);
                state = 9;
                break;
            case 13: // 3650
                // The choice applies at once to hints and About pages; it is written to the record
                // at the next saveProgress.
                phoneProfile = 1;
                menuSize = 3;
                setHintTexts();
                menuItems[3][4] = 13; // Store message type to show to user
                setupMenu(3);
                return;
            case 14: // 3660
                phoneProfile = 2;
                menuSize = 2;
                setHintTexts();
                menuItems[3][4] = 14; // Store message type to show to user
                setupMenu(3);
                return;
            case 15: // 6600
                phoneProfile = 3;
                menuSize = 2;
                setHintTexts();
                menuItems[3][4] = 15; // Store message type to show to user
                setupMenu(3);
                return;
            case 16: // 7650
                phoneProfile = 4;
                menuSize = 2;
                setHintTexts();
                menuItems[3][4] = 16; // Store message type to show to user
                setupMenu(3);
                return;
            case 17: // N-GAGE
                phoneProfile = 5;
                menuSize = 2;
                setHintTexts();
                menuItems[3][4] = 17; // Store message type to show to user
                setupMenu(3);
                return;
            case 18: // I don't know/Other
                phoneProfile = detectPlatform();
                menuSize = 2;
                setHintTexts();
                menuItems[3][4] = 18; // Store message type to show to user
                setupMenu(3);
                return;
            case 19: // Choose Phone
                setupMenu(2);
                // From play the chooser uses state 16 so closing returns to play; elsewhere state
                // 15 returns to the title.
                if (state == 4) {
                    state = 16;
                } else {
                    state = 15;
                }
                return;
        }
        if (!stayInMenu) {
            closeMenu();
        }
    }

    private final void selectNext() {
        // The confirmation row has no selection to move.
        if (menuMode > 2) {
            return;
        }
        menuPos++;
        if (menuPos >= menuLengths[menuMode]) {
            menuPos = 0;
        }
    }

    private final void selectPrev() {
        if (menuMode > 2) {
            return;
        }
        menuPos--;
        if (menuPos < 0) {
            menuPos = menuLengths[menuMode] - 1;
        }
    }

    /**
     * Hides the menu and returns to the screen that opened it: play for 16, the title for 15, and
     * for the title state either a fresh title with its sound after a confirmation or a redraw.
     */
    private final void closeMenu() {
        inMenu = false;
        if (state == 16) {
            state = 4;
        }
        if (state == 15) {
            openMenu(true);
        }
        if (state == 2) {
            if (menuMode == 3) {
                openMenu(true);
            } else {
                showTitle(true);
            }
        }
    }

    /**
     * Opens a resource by absolute path as the shared stream; always returns true, so a missing
     * resource surfaces later when a reader uses input.
     */
    static final boolean loadStream(String s) {
        input = lock.getClass().getResourceAsStream(s);
        return true;
    }

    /**
     * Reads i bytes one at a time; a failure leaves the remaining bytes as 0.
     */
    private static final byte[] readBytes(int i) {
        byte[] bytes = new byte[i];

        try {
            for (int j = 0; j < i; j++) {
                bytes[j] = (byte) input.read();
            }

        } catch (Exception exception) {
        }
        return bytes;
    }

    /**
     * Returns the next stream byte as 0 to 255; a stored -12 becomes 244.
     */
    static final int readByte() {
        try {
            input.read(oneByte);
        } catch (Exception exception) {
        }
        int i = oneByte[0];
        if (oneByte[0] < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * Unsigned byte from dataBlock; -3 reads as 253.
     */
    static final int readValue() {
        int i = dataBlock[readPos];

        readPos++;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * Signed -128..127, unlike readValue.
     */
    static final int readBufferSignedByte() {
        return dataBlock[readPos++];
    }

    /**
     * Little-endian 16-bit value from the stream; read() already returns 0 to 255, so bytes 16 and
     * 2 give 16 + 512 = 528.
     */
    static final int readShort() {
        int i = 0;

        try {
            i = input.read() + (input.read() << 8);
        } catch (Exception exception) {
        }
        return i;
    }

    // Little-endian 16-bit value from the level data
    static final int readIndex() {
        // The low byte is signed, so a negative one is corrected by 256: bytes -56 and 1 give -56
        // + 256 = 200, then +256 = 456.
        int i = dataBlock[readPos++] + (dataBlock[readPos++] << 8);

        if (dataBlock[readPos - 2] < 0) {
            i += 256;
        }
        return i;
    }

    // Big-endian 16-bit value from the resource stream
    private static final int readWord() {
        try {
            input.read(twoBytes);
        } catch (Exception exception) {
        }
        // Bytes 1 and -12: i = 1, j = 256 - 12 = 244, and the correction for the negative low byte
        // gives 500.
        int i = twoBytes[0];

        if (i < 0) {
            i += 256;
        }
        int j = (i << 8) + twoBytes[1];

        if (twoBytes[1] < 0) {
            j += 256;
        }
        return j;
    }

    private static final void skipBytes(int i) {
        try {
            input.skip(i);
        } catch (Exception exception) {
        }
    }

    /**
     * Skips a stream block whose little-endian 16-bit length comes first.
     */
    static final void skipBlock() {
        skipBytes(readShort());
    }

    /**
     * Skips a 2-byte length and returns one ASCII digit's value; '7' (55) returns 7.
     */
    static final int readDigit() {
        readIndex();
        return readValue() - 48;
    }

    /**
     * Length-prefixed string from dataBlock, one char per byte.
     */
    static final String readString() {
        String s1 = "";

        int i = readIndex();

        for (int j = 0; j < i; j++) {
            s1 = s1 + (char) readValue();
        }
        return s1;
    }

    /**
     * Starts paging text s at (i, j) from its first character.
     */
    private static final void setText(String s, int i, int j) {
        textX = i;
        textY = j;
        text = s;
        textIndex = 0;
        textEnd = 0;
    }

    // Draws one page of text: lines are separated by '\', at most three lines per page
    private final void drawText() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);

        int i = textY;
        int j = 0;
        int k = textX;

        String s = "";

        int i1 = 0;

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        i1 = textIndex;
        // A line is drawn only when its backslash is reached, 15 px below the last, so a page's
        // last line needs a trailing backslash. The loop stops on the first character of a fourth
        // line and records it in textEnd, where the next page begins; the story's lines at y 139
        // land at 139, 154 and 169.
        for (; i1 < text.length(); i1++) {
            if (text.charAt(i1) == '\\') {
                graphics.drawString(s, k, i, defaultAnchor);
                s = "";
                i += 15;
                j++;
            } else {
                s += text.charAt(i1);
                if (j == 3) {
                    break;
                }
            }
        }

        textEnd = i1;
        graphics.drawImage(helpImage, 146, 188, defaultAnchor);
    }

    /**
     * Moves the page start to where the last drawn page stopped; false means the text is finished.
     */
    private final boolean advanceText() {
        textIndex = textEnd;
        return textIndex < text.length();
    }
}
