/*
 * Holds one level's tile grid and object lists, loads them from Game's shared level stream, steps
 * them each frame, and paints the scrolling tile view plus the HUD. loadLevel must run first: it
 * fills the grid and arrays, builds the sprites list, respawns the player and starts the HUD
 * clock, after which update, paintBackground, paintForeground and drawHud are called per frame.
 * Tile painting goes through two static off-screen buffers shared by every instance.
 * renderScrolled moves the cached picture one tile at a time and paints only the uncovered column
 * or row, while renderFull rebuilds everything whenever bufferReady is false, which resetView
 * forces.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {

    /**
     * Set at the end of loadLevel and read by drawHud, so the on-screen clock counts from the
     * moment the level finished loading.
     */
    static long startTime;

    /**
     * One byte per 16x24 map cell in row-major order (index col + row * mapWidth), masked with 255
     * to give a tile-sheet index.
     */
    byte[] flags = null;

    /**
     * Map size in cells, not pixels; a cell is 16 pixels wide and 24 tall.
     */
    int mapWidth;
    int mapHeight;

    /**
     * Templates copied from Game.sprites; decorations copy their look from these by index, so they
     * only matter while loading.
     */
    Sprite[] overlays = null;
    int overlayCount;

    Sprite[] decorations = null;
    int decorationCount;

    Enemy[] enemies = null;
    int enemyCount;

    Minion[] minions = null;
    int minionCount;

    Lever[] levers;
    int leverCount;

    Prince[] princes = null;
    int princeCount;

    Pickup[] pickups;
    int pickupCount;

    Crawler[] crawlers;
    int crawlerCount;

    /**
     * Always two entries once loaded, with no count field.
     */
    Trap[] traps;

    /**
     * Map size in pixels; for example mapWidth 30 gives widthPx 480.
     */
    int widthPx;
    int heightPx;

    /**
     * Pixel position of the view's top-left corner in map coordinates, read by renderScrolled and
     * renderFull; resetView sets both to -1.
     */
    int targetX;
    int targetY;

    /**
     * Largest scroll offset that still fills the 176x208 screen; with widthPx 480 this is 304.
     */
    int scrollLimitX;
    int scrollLimitY;

    int spawnX;
    int spawnY;
    int checkpointX;
    int checkpointY;
    int goalX;
    int goalY;

    /**
     * Player first, then every chaser, rebuilt by buildTargets after each load.
     */
    Sprite[] sprites;
    int spriteCount;

    Chaser[] chasers;
    int chaserCount;
    /**
     * Keeps its last string between frames; hintShown decides each frame whether drawHud shows it.
     */
    String hintLabel;
    boolean hintShown;

    // view position at the last render, sub-tile scroll and first cached tile
    static int lastX;
    static int lastY;
    static int subPixelX;
    static int subPixelY;
    static int cachedX;
    static int cachedY;
    /**
     * False forces the next paintBackground to take renderFull instead of the incremental path.
     */
    static boolean bufferReady = false;

    /**
     * Each buffer is 192x240, twelve tiles by ten, one column and one row more than the
     * 176-pixel-wide view needs, so the sub-tile offset can slide without showing an unpainted
     * edge.
     */
    static Image tileBufferA = null;
    static Graphics tileDcA = null;
    static Image tileBufferB = null;
    static Graphics tileDcB = null;
    /**
     * The buffer drawTile paints into; it always points at whichever buffer is front.
     */
    static Graphics activeBuffer = null;

    static Image tileSheet;
    /**
     * Top-left corner of each of the 56 tiles inside tileSheet, filled once by the static block.
     */
    static short[] tileSheetColOffsets = null;
    static short[] tileSheetRowOffsets = null;

    // true while tileBufferA holds the current view
    static boolean bufferAFront;

    static {
        // The sheet is laid out 14 tiles across and 4 down; tile 17, for example, sits at column
        // 17 % 14 = 3 and row 17 / 14 = 1, which gives a corner of (48, 24).
        tileSheetColOffsets = new short[56];
        tileSheetRowOffsets = new short[56];

        for (int tile = 0; tile < 56; tile++) {
            tileSheetColOffsets[tile] = (short) ((tile % 14) * 16);
            tileSheetRowOffsets[tile] = (short) ((tile / 14) * 24);
        }

        tileBufferA = Image.createImage(192, 240);
        tileDcA = tileBufferA.getGraphics();
        tileBufferB = Image.createImage(192, 240);
        tileDcB = tileBufferB.getGraphics();
        // Runs at class load, so Game.images[1] must already hold the sheet by the time this class
        // is first used.
        tileSheet = Game.images[1];

        bufferAFront = false;
    }

    public TileMapView() {
        levers = null;
        chasers = null;
        pickups = null;
        crawlers = null;
        hintShown = false;
    }

    /**
     * Drops every array but leaves the counts untouched, so loadLevel must run again before update
     * or any paint call.
     */
    final void releaseResources() {
        flags = null;
        overlays = null;
        decorations = null;
        traps = null;
        minions = null;
        enemies = null;
        princes = null;
        levers = null;
        pickups = null;
        crawlers = null;
        chasers = null;
        sprites = null;
        System.gc();
    }

    /**
     * The player respawns when health is 0, unless state is 11. With no godMode and no
     * invincible, the label comes from the label zones within ±25 x and ±10 y. The last matching zone
     * wins.
     */
    final void update() {
        // Handled before any object moves, so the rest of this frame already works with the
        // respawned player.
        if (Game.player.health == 0 && Game.player.state != 11) {
            Game.player.respawn();
        }
        for (int i = 0; i < pickupCount; i++) {
            pickups[i].update();
        }

        Game.player.update();

        for (int i = 0; i < chaserCount; i++) {
            chasers[i].update();
        }
        for (int i = 0; i < decorationCount; i++) {
            decorations[i].update();
        }
        // Fixed at two because loadLevel always creates exactly two traps.
        for (int i = 0; i < 2; i++) {
            traps[i].update();
        }

        for (int i = 0; i < minionCount; i++) {
            minions[i].update();
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].update();
        }
        for (int i = 0; i < leverCount; i++) {
            levers[i].update();
        }
        for (int i = 0; i < princeCount; i++) {
            princes[i].update();
        }
        for (int i = 0; i < crawlerCount; i++) {
            crawlers[i].update();
        }

        // Cleared every frame, so the label stays up only while the player is inside some zone.
        hintShown = false;
        if (!Game.godMode
                && !Game.player.invincible) {
            for (int i = 0;
                    i < Game.pathCounts[Game.currentLevel];
                    i++) {
                // The bounds are strict on both sides; for a zone centred at (100, 50), a player
                // at x 124 and y 59 matches, but one at x 125 does not.
                if (Game.player.x
                        > Game.pathX[Game.currentLevel][i] - 25
                        && Game.player.x
                        < Game.pathX[Game.currentLevel][i] + 25
                        && Game.player.y
                        > Game.pathY[Game.currentLevel][i] - 10
                        && Game.player.y
                        < Game.pathY[Game.currentLevel][i] + 10) {
                    hintLabel
                            = Game.hints[Game.currentLevel][i];
                    hintShown = true;
                }
            }

            return;
        }

        hintShown = true;
        if (Game.player.invincible) {
            // A reference comparison only; it skips reassigning the same text string on every
            // frame.
            if (hintLabel == Game.godModeText) {
                return;
            }
            hintLabel = Game.godModeText;
            return;
        }

        if (hintLabel == Game.teleportText) {
            return;
        }
        hintLabel = Game.teleportText;
    }

    final void paintBackground() {
        // Tiles go first so every object pass is drawn over them.
        renderScrolled(Game.graphics);

        for (int i = 0; i < 2; i++) {
            traps[i].draw(0);
        }

        for (int i = 0; i < decorationCount; i++) {
            decorations[i].draw(0);
        }
        for (int i = 0; i < crawlerCount; i++) {
            crawlers[i].draw(0);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].draw(0);
        }
        for (int i = 0; i < minionCount; i++) {
            minions[i].draw(0);
        }
        // Levers have no layer argument and are drawn only in this pass.
        for (int i = 0; i < leverCount; i++) {
            levers[i].drawIdle();
        }
        for (int i = 0; i < princeCount; i++) {
            princes[i].draw(0);
        }
        for (int i = 0; i < pickupCount; i++) {
            pickups[i].draw(0);
        }
        for (int i = 0; i < chaserCount; i++) {
            chasers[i].draw(0);
        }
    }

    /**
     * Second pass with argument 1, only for crawlers, enemies, princes, decorations and chasers;
     * traps, minions, levers and pickups have no pass here.
     */
    final void paintForeground() {
        for (int i = 0; i < crawlerCount; i++) {
            crawlers[i].draw(1);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].draw(1);
        }
        for (int i = 0; i < princeCount; i++) {
            princes[i].draw(1);
        }
        for (int i = 0; i < decorationCount; i++) {
            decorations[i].draw(1);
        }
        for (int i = 0; i < chaserCount; i++) {
            chasers[i].draw(1);
        }
    }

    final boolean loadLevel(int level) {
        Game.readPos = 0;
        // Skips the data of every earlier level; for level 2 the read position becomes
        // levelSizes[0] + levelSizes[1].
        for (int i = 0; i < level; i++) Game.readPos += Game.levelSizes[i];

        // Read Map Dimensions & Tile Flags
        mapWidth = Game.readValue();
        mapHeight = Game.readValue();
        flags = new byte[mapWidth * mapHeight];
        for (int i = 0; i < mapWidth * mapHeight; i++) flags[i] = (byte) Game.readValue();

        widthPx = mapWidth * 16;
        heightPx = mapHeight * 24;
        // Subtracts the screen size of 176x208 from the map's pixel size.
        scrollLimitX = mapWidth * 16 - 176;
        scrollLimitY = mapHeight * 24 - 208;

        int paletteCount = Game.readIndex();
        for (int i = 0; i < paletteCount; i++) {
            // Each entry takes four consecutive values from the stream.
            Game.writeEntry(Game.readValue(), Game.readValue(), Game.readValue(), Game.readValue());
        }

        // Built from the level's embedded image data; chasers later take this image.
        Game.images[21] = Image.createImage(Game.levelData, 0, Game.levelDataSize);

        // The value read here is discarded; reading it keeps the stream aligned.
        Game.readIndex();

        overlayCount = Game.readIndex();
        // Arrays are only reallocated when the count is positive; with a count of zero the old
        // array is kept but never read, because every loop is bounded by the count.
        if (overlayCount > 0) {
            overlays = new Sprite[overlayCount];
            for (int i = 0; i < overlayCount; i++) {
                overlays[i] = new Sprite();
                Sprite spr = overlays[i];
                int templateIdx = Game.readDigit();
                spr.copyFrom(Game.sprites[templateIdx]);
            }
        }

        decorationCount = Game.readIndex();
        if (decorationCount > 0) {
            decorations = new Sprite[decorationCount];
            for (int i = 0; i < decorationCount; i++) {
                decorations[i] = new Sprite();
                Sprite spr = decorations[i];
                spr.x = Game.readIndex();
                spr.y = Game.readIndex();
                int overlayIdx = Game.readIndex();
                // The index refers to overlays read just above, so it must be below overlayCount.
                spr.copyFrom(overlays[overlayIdx]);
                spr.frameTimer = Game.readValue();
            }
        }

        spawnX = Game.readIndex();
        spawnY = Game.readIndex();
        checkpointX = Game.readIndex();
        checkpointY = Game.readIndex();
        goalX = Game.readIndex();
        goalY = Game.readIndex();

        // Exactly two traps always exist. update and paintBackground index them directly
        // without any count.
        traps = new Trap[2];
        traps[0] = new Trap(false);
        traps[1] = new Trap(false);

        traps[0].x = Game.readIndex();
        traps[0].y = Game.readIndex();
        traps[1].x = Game.readIndex();
        traps[1].y = Game.readIndex();
        traps[1].setState(0, 0);

        enemyCount = Game.readIndex();
        if (enemyCount != 0) {
            enemies = new Enemy[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new Enemy(false);
                Enemy en = enemies[i];
                en.x = Game.readIndex();
                en.y = Game.readIndex();
                en.frameTimer = Game.readBufferSignedByte();
            }
        }

        minionCount = Game.readIndex();
        if (minionCount != 0) {
            minions = new Minion[minionCount];
            for (int i = 0; i < minionCount; i++) {
                minions[i] = new Minion(false);
                Minion m = minions[i];
                m.x = Game.readIndex();
                m.y = Game.readIndex();
                // The stored value is tripled; a stream value of 2 gives offset 6.
                m.offset = Game.readValue() * 3;
            }
        }

        princeCount = Game.readIndex();
        if (princeCount != 0) {
            princes = new Prince[princeCount];
            for (int i = 0; i < princeCount; i++) {
                princes[i] = new Prince(false);
                Prince p = princes[i];
                p.x = Game.readIndex();
                p.y = Game.readIndex();
                p.waitLimit = Game.readIndex();
            }
        }

        leverCount = Game.readIndex();
        if (leverCount != 0) {
            levers = new Lever[leverCount];
            for (int i = 0; i < leverCount; i++) {
                levers[i] = new Lever(false);
                Lever l = levers[i];
                // The lever's first value indexes princes, so princes are read before levers and
                // that index must be below princeCount.
                Prince linked = princes[Game.readIndex()];
                l.target = linked;
                l.x = Game.readIndex();
                l.y = Game.readIndex();
                // Registers the lever with its prince as well, so the two refer to each other.
                linked.addLever(l);
            }
        }

        chaserCount = Game.readIndex();
        if (chaserCount != 0) {
            chasers = new Chaser[chaserCount];
            for (int i = 0; i < chaserCount; i++) {
                chasers[i] = new Chaser(false);
                Chaser chaser = chasers[i];
                chaser.spawnX = Game.readIndex();
                chaser.spawnY = Game.readIndex();
                // move down until the cell below is solid
                while (probeCell(chaser.spawnX, chaser.spawnY + 1, true) == -1) {
                    chaser.spawnY++;
                }
                // A nonzero value leaves the sprite unflipped, and zero mirrors it horizontally.
                if (Game.readValue() != 0) {
                    chaser.spawnFacing = 0;
                } else {
                    chaser.spawnFacing = DirectGraphics.FLIP_HORIZONTAL;
                }
                chaser.startLives = Game.readValue();
                chaser.longCooldown = Game.readIndex();
                chaser.shortCooldown = Game.readIndex();
                chaser.hopDelay = Game.readIndex();
                chaser.image = Game.images[21];
                chaser.flipWidth = 290;
            }
        }

        pickupCount = Game.readIndex();
        if (pickupCount != 0) {
            pickups = new Pickup[pickupCount];
            for (int i = 0; i < pickupCount; i++) {
                pickups[i] = new Pickup(false);
                Pickup pk = pickups[i];
                pk.kind = Game.readValue();
                pk.x = Game.readIndex();
                pk.y = Game.readIndex();
                // Maps the stored kind to a different animation state: kind 0 to 2, 1 to 1, 2 to 0
                // and 3 to 3; any other kind keeps its default state.
                switch (pk.kind) {
                    case 0:
                        pk.setState(0, 2);
                        break;
                    case 1:
                        pk.setState(0, 1);
                        break;
                    case 2:
                        pk.setState(0, 0);
                        break;
                    case 3:
                        pk.setState(0, 3);
                        break;
                    default:
                        break;
                }
            }
        }

        crawlerCount = Game.readIndex();
        if (crawlerCount != 0) {
            crawlers = new Crawler[crawlerCount];
            for (int i = 0; i < crawlerCount; i++) {
                crawlers[i] = new Crawler(false);
                Crawler c = crawlers[i];
                c.spawnX = Game.readIndex();
                c.spawnY = Game.readIndex();
                // The stored value is multiplied by 4; a value of 3 gives offset 12.
                c.levelOffset = Game.readValue() * 4;
            }
        }

        Game.readIndex();
        Game.pendingText = Game.readString();
        // Needs the chaser array already filled, so it runs only after all objects are read.
        buildTargets();
        Game.player.respawn();

        // Set after loading so that the time spent loading is not counted on the clock.
        startTime = System.currentTimeMillis();
        Game.updateCamera();

        // The only return, so the result is always true.
        return true;
    }

    /**
     * The player is always entry 0, and chasers follow it in order.
     */
    private final void buildTargets() {
        // One slot for each chaser plus one for the player; with no chasers the array holds only
        // the player.
        spriteCount = chaserCount + 1;
        sprites = new Sprite[spriteCount];
        sprites[0] = Game.player;
        for (int i = 0; i < chaserCount; i++) {
            sprites[i + 1] = chasers[i];
        }
    }

    final void resetView() {
        targetX = -1;
        targetY = -1;

        Game.resetInputFlags();
        Game.livesOverlay = null;

        Game.player.target = null;
        // Invalidates the cached tile buffers so the next paint rebuilds them from the new target.
        bufferReady = false;

        for (int i = 0; i < minionCount; i++) {
            minions[i].resetState();
        }
        for (int i = 0; i < princeCount; i++) {
            princes[i].reset();
        }
        for (int i = 0; i < leverCount; i++) {
            levers[i].clearTriggered();
        }
        for (int i = 0; i < chaserCount; i++) {
            chasers[i].reset();
        }

        for (int i = 0; i < pickupCount; i++) {
            pickups[i].reset();
        }
        for (int i = 0; i < crawlerCount; i++) {
            crawlers[i].reset();
        }

        // Restores the same state that loadLevel gave this trap.
        traps[1].setState(0, 0);

        Game.frameCounter = 0;
    }

    /**
     * Takes coordinates in 8-pixel units, so each 16x24 cell spans 2 units across and 3 down.
     */
    final short tileAt(int pixelX, int pixelY) {
        if (pixelX < 1 || pixelX >= mapWidth * 2
                || pixelY < 0 || pixelY >= mapHeight * 3) {
            // Because pixelX below 1 counts as outside, the leftmost 8-pixel strip of the map
            // probes as boundary.
            return 3;
        }

        int tile = flags[pixelX / 2 + (pixelY / 3) * mapWidth] & 255;
        // tileData holds 28 entries per row, two per tile across the 14-tile sheet; unit (5, 4)
        // lies in cell (2, 1) and reads the tile's sub-column 1 and sub-row 1.
        int col = tile % 14 * 2 + pixelX % 2;
        int row = tile / 14 * 3 + pixelY % 3;

        return (short) Game.tileData[col + row * 28];
    }

    /**
     * Returns 3 outside the map. It returns -1 for empty space, or 28 when includeNPCs is set and
     * a crawler covers the point. Otherwise it returns the tileData class of the 8x8 unit, but only
     * if the per-pixel collision bit is set.
     */
    final int probeCell(int pixelX, int pixelY, boolean includeNPCs) {
        // Shifting right by 3 converts pixels to the 8-pixel units that tileAt expects.
        short cell = tileAt(pixelX >> 3, pixelY >> 3);
        int probeX = pixelX;
        int probeY = pixelY;

        if (cell == 3) {
            return 3;
        }
        if (cell == -1) {
            if (includeNPCs) {
                return crawlerHit(probeX, probeY);
            }
            return -1;
        }

        int tile = flags[pixelX / 16 + (pixelY / 24) * mapWidth] & 255;
        // Pixel position inside the whole tile sheet; for pixel (37, 50) these are tile % 14 * 16
        // + 5 and tile / 14 * 24 + 2.
        int maskX = tile % 14 * 16 + pixelX % 16;
        int maskY = tile / 14 * 24 + pixelY % 24;

        // per-pixel collision bit of the tile
        if ((Game.spriteTiles[maskX / 8 + maskY * 28] & 1 << maskX % 8) == 0) {
            if (includeNPCs) {
                return crawlerHit(probeX, probeY);
            }
            return -1;
        }

        return cell;
    }

    /**
     * Returns 28 as soon as any crawler reports the point in range, or -1 when none does.
     */
    private final int crawlerHit(int pixelX, int pixelY) {
        for (int i = 0; i < crawlerCount; i++) {
            if (crawlers[i].isInRange(pixelX, pixelY)) {
                return 28;
            }
        }
        return -1;
    }

    final void drawHud() {
        // Each clipRect only intersects, so the clip is reset to the full screen before each one.
        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(0, 0, 176, 24);
        Game.graphics.drawImage(Game.images[2], 0, 0, 20);

        long now = System.currentTimeMillis();

        // Splits the elapsed seconds into four digits; 754 seconds gives tenMinutes 1, minutes 2,
        // tenSeconds 3 and units 4, so the clock reads 12:34.
        int seconds = (int) (now - startTime) / 1000;
        int tenMinutes = seconds / 600;
        int rest = seconds - 600 * tenMinutes;
        int minutes = rest / 60;
        int tenSeconds = rest % 60 / 10;
        int units = rest % 60 % 10;

        // The leading digit is drawn only when it is nonzero.
        if (tenMinutes > 0) {
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.clipRect(76, 7, 5, 11);
            // images[11] is a strip of 5-pixel-wide digits; shifting it left by digit * 5 lines
            // that digit up with the 5-pixel clip window.
            Game.graphics.drawImage(Game.images[11], 76 - tenMinutes * 5, 7, 20);
        }

        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(81, 7, 5, 11);
        Game.graphics.drawImage(Game.images[11], 81 - minutes * 5, 7, 20);

        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(90, 7, 5, 11);
        Game.graphics.drawImage(Game.images[11], 90 - tenSeconds * 5, 7, 20);

        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(95, 7, 5, 11);
        Game.graphics.drawImage(Game.images[11], 95 - units * 5, 7, 20);

        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.clipRect(0, 184, 176, 24);
        // The same image is drawn 160 pixels down with the clip set to the bottom 24 rows, so the
        // bottom bar shows the part of the image from its row 24 down.
        Game.graphics.drawImage(Game.images[2], 0, 160, 20);

        if (hintShown && (Game.tipsOn || Game.godMode)) {
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.clipRect(44, 184, 96, 208);
            Game.graphics.drawImage(Game.images[22], 44, 184, 20);

            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            Game.graphics.setColor(255, 255, 255);
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.clipRect(0, 0, 176, 208);
            // Centred on x 88, the middle of the 176-pixel screen.
            Game.graphics.drawString(hintLabel, 88, 190, Graphics.HCENTER | Graphics.TOP);
        }

        // Drawn with whatever clip the previous step left, either the full screen or the bottom
        // bar; both contain this position.
        Game.graphics.drawImage(Game.helpImage, 159, 185, 20);
    }

    /**
     * The tile's area is clipped first, and then the whole sheet is drawn offset so the wanted
     * tile lands on it; tile 17 at (32, 48) draws the sheet at (-16, 24). Anchor 20 is TOP | LEFT.
     */
    private static final void drawTile(int tileId, int destX, int destY) {
        int tile = tileId & 255;

        activeBuffer.setClip(0, 0, 192, 240);
        activeBuffer.clipRect(destX, destY, 16, 24);
        activeBuffer.drawImage(tileSheet,
                destX - tileSheetColOffsets[tile],
                destY - tileSheetRowOffsets[tile], 20);
    }

    private final void renderScrolled(Graphics canvas) {
        // Pixel movement of the view since the last render; subPixelX stays within 0 to 15 and
        // subPixelY within 0 to 23.
        int deltaX = targetX - lastX;
        int deltaY = targetY - lastY;

        if (!bufferReady) {
            renderFull(canvas);
            return;
        }

        int drawOffX = 0;
        boolean scrolledX = false;
        boolean scrolledY = false;

        if (deltaX != 0) {
            if (deltaX < 0) {
                // At the map's left or top edge no step is taken and the offset is left unchanged.
                if (subPixelX + deltaX < 0) {
                    if (cachedX > 0) {
                        cachedX--;
                        subPixelX += deltaX + 16;
                        scrolledX = true;
                        // Moving left shifts the old picture 16 pixels right; this horizontal
                        // shift is applied along with the vertical one when both axes step in the
                        // same frame.
                        drawOffX = 16;
                    }
                } else {
                    subPixelX += deltaX;
                }
            } else {
                if (subPixelX + deltaX >= 16) {
                    if (cachedX < mapWidth - 1) {
                        cachedX++;
                        // For example, subPixelX 10 with deltaX 9 gives 19, which crosses into the
                        // next tile: cachedX rises by one and subPixelX becomes 3.
                        subPixelX = subPixelX + deltaX - 16;
                        scrolledX = true;
                        drawOffX = -16;
                    }
                } else {
                    subPixelX += deltaX;
                }
            }
        }

        if (deltaY != 0) {
            if (deltaY < 0) {
                if (subPixelY + deltaY < 0) {
                    if (cachedY > 0) {
                        cachedY--;
                        subPixelY = subPixelY + deltaY + 24;
                        scrolledY = true;
                    }
                } else {
                    subPixelY += deltaY;
                }
            } else {
                if (subPixelY + deltaY >= 24) {
                    if (cachedY < mapHeight - 1) {
                        cachedY++;
                        subPixelY = subPixelY + deltaY - 24;
                        scrolledY = true;
                    }
                } else {
                    subPixelY += deltaY;
                }
            }
        }

        // copy the current buffer shifted by one tile into the other one and swap
        if (scrolledX || scrolledY) {
            tileDcA.setClip(0, 0, 192, 240);
            tileDcA.clipRect(0, 0, 192, 240);

            tileDcB.setClip(0, 0, 192, 240);
            tileDcB.clipRect(0, 0, 192, 240);

            if (scrolledY) {
                if (deltaY > 0) {
                    if (bufferAFront) {
                        tileDcB.drawImage(tileBufferA, drawOffX, -24, 20);
                    } else {
                        tileDcA.drawImage(tileBufferB, drawOffX, -24, 20);
                    }
                } else {
                    if (bufferAFront) {
                        tileDcB.drawImage(tileBufferA, drawOffX, 24, 20);
                    } else {
                        tileDcA.drawImage(tileBufferB, drawOffX, 24, 20);
                    }
                }
            } else {
                if (deltaX > 0) {
                    if (bufferAFront) {
                        tileDcB.drawImage(tileBufferA, -16, 0, 20);
                    } else {
                        tileDcA.drawImage(tileBufferB, -16, 0, 20);
                    }
                } else {
                    if (bufferAFront) {
                        tileDcB.drawImage(tileBufferA, 16, 0, 20);
                    } else {
                        tileDcA.drawImage(tileBufferB, 16, 0, 20);
                    }
                }
            }

            // The copy went into the back buffer, which now becomes the front buffer, and drawTile
            // follows it through activeBuffer.
            bufferAFront = !bufferAFront;
            if (bufferAFront) {
                activeBuffer = tileDcA;
            } else {
                activeBuffer = tileDcB;
            }
        }

        // paint the newly exposed column
        if (scrolledX) {
            if (deltaX < 0) {
                int row = cachedY;
                for (int y = 0; y < 240; row++, y += 24) {
                    if (row >= mapHeight) {
                        break;
                    }
                    // When moving left, the new leftmost map column goes into buffer column 0.
                    drawTile(flags[cachedX + row * mapWidth], 0, y);
                }
            } else {
                if (cachedX + 11 < mapWidth) {
                    int row = cachedY;
                    for (int y = 0; y < 240; row++, y += 24) {
                        if (row >= mapHeight) {
                            break;
                        }
                        // When moving right, map column cachedX + 11 fills the twelfth buffer
                        // column at x 176, unless it lies beyond the map.
                        drawTile(flags[cachedX + 11 + row * mapWidth], 176, y);
                    }
                }
            }
        }

        // paint the newly exposed row
        if (scrolledY) {
            if (deltaY < 0) {
                int col = cachedX;
                int x = 0;
                for (; x < 192; col++, x += 16) {
                    if (col >= mapWidth) {
                        break;
                    }
                    drawTile(flags[col + cachedY * mapWidth], x, 0);
                }
            } else {
                if (cachedY + 9 < mapHeight) {
                    int col = cachedX;
                    for (int x = 0; x < 192; col++, x += 16) {
                        if (col >= mapWidth) {
                            break;
                        }
                        // When moving down, map row cachedY + 9 fills the tenth buffer row at y
                        // 216; on a diagonal step this row pass also covers the corner cell.
                        drawTile(flags[col + (cachedY + 9) * mapWidth], x, 216);
                    }
                }
            }
        }

        canvas.setClip(0, 0, 176, 208);
        // Tiles are shown only below the 24-pixel HUD bar at the top.
        canvas.clipRect(0, 24, 176, 184);

        if (bufferAFront) {
            canvas.drawImage(tileBufferA, -subPixelX, -subPixelY, 20);
        } else {
            canvas.drawImage(tileBufferB, -subPixelX, -subPixelY, 20);
        }

        // Stored so the next call measures its deltas from this frame.
        lastX = targetX;
        lastY = targetY;
    }

    private final void renderFull(Graphics canvas) {
        // For example, a target of (100, 130) gives first tile (6, 5) and sub-tile offsets (4,
        // 10).
        cachedX = targetX >> 4;
        cachedY = targetY / 24;

        bufferAFront = true;
        // A full rebuild always uses buffer A as front, so any previous swap state does not matter
        // here.
        activeBuffer = tileDcA;

        int row = cachedY;
        // Stops early at the map's right or bottom edge, leaving those buffer areas unpainted.
        for (int y = 0; row < mapHeight && y < 240; row++, y += 24) {
            int rowStart = row * mapWidth;
            int col = cachedX;
            for (int x = 0; col < mapWidth && x < 192; col++, x += 16) {
                drawTile(flags[col + rowStart], x, y);
            }
        }

        lastX = targetX;
        lastY = targetY;
        subPixelX = targetX % 16;
        subPixelY = targetY % 24;

        canvas.setClip(0, 0, 176, 208);
        // Unlike renderScrolled, this blit covers the whole 176x208 screen, including the HUD
        // strip.
        canvas.clipRect(0, 0, 176, 208);
        canvas.drawImage(tileBufferA, -subPixelX, -subPixelY, 20);
        // Later frames take the incremental path until resetView clears this flag again.
        bufferReady = true;
    }
}
