import java.io.ByteArrayOutputStream;

/**
 * Frame tables of the sprite blocks in images.dat (read by Sprite.load) and the sizes of the
 * sprite sheets their frames are clipped from.
 *
 * A sheet is "image width rowHeight" then poses "w h anchorX", packed left to right in rows of
 * rowHeight; the image is width x (rows * rowHeight). A block is a list of strings: first
 * "layer sheet", then one per sequence: "loops[:sheet]" then frames "pose duration dx dy".
 * Frame timing (Sprite.update): a frame moves by (dx, dy) when it starts and on every further
 * tick it is held, so by dx * duration; dx is mirrored when facing left; duration 0 freezes.
 * Floors are 48 px apart with feet at y = 48k + 19; y is a frame's bottom, x its feet centre.
 */
final class Sequences {

    private static final String[] SHEETS = {
        // 0 hero (Player; Chaser state 10): stand step stride run crouch stretch turn hang climb
        // fall dead kneel guard lunge parry hurt drink draw leap dying
        "3 365 48 18 44 9 20 43 10 24 42 12 22 43 11 20 36 10 16 48 8 14 44 7 16 40 8 20 30 10"
            + " 20 44 10 32 10 16 22 30 11 22 44 11 30 42 10 22 46 12 20 42 11 18 42 9 20 44 10"
            + " 26 40 13 24 28 12",
        // 1 guard: stance walk walk2 prep strike block hurt fall dying dead
        "21 290 48 22 44 11 20 44 10 22 43 11 24 46 12 30 42 10 22 44 13 20 42 11 20 44 10"
            + " 24 28 12 32 10 16",
        "4 64 12 16 2 8 16 5 8 16 8 8 16 11 8", // 2 spikes
        // 3 gate: 12 wide, so poses 0-3 lie at imageX <= 38 (closed), 4-6 beyond (open);
        // Prince.draw also takes a 3x34 strip at column 65
        "5 84 48 12 46 4 12 40 4 12 34 4 12 28 4 12 20 4 12 12 4 12 6 4",
        "6 16 4 16 3 8", // 4 pressure plate
        "7 64 8 16 6 8 16 5 8 16 7 8 16 6 8", // 5 loose floor: slab, shake, shake, rubble
        "8 100 40 20 4 10 20 12 10 20 24 10 20 36 10 20 40 10", // 6 door: open .. shut
        "9 40 16 6 10 3 6 9 3 6 10 3 6 11 3 8 14 4 8 13 4", // 7 potions
        "10 24 44 8 44 6 8 24 6 8 6 6", // 8 blade: shut (hurts), half, open
        "12 20 16 10 16 5 10 14 5", // 9 decoration 2
        "13 20 14 10 14 5 10 12 5", // 10 decoration 1
        "14 24 13 8 12 4 8 10 4 8 13 4", // 11 decoration 0 (torch flame)
        "15 24 20 12 20 6 12 19 6", // 12 checkpoint marker (Pickup kind 3)
        // 13 tile sheet images[1] (224x96, not ours): the two right columns 192..223, 48 high
        "1 224 48 192 48 0 16 48 8 16 48 8 192 48 0 16 48 8 16 48 8",
    };

    /**
     * Chaser state 2's frames (1 2 1) and (2 2 2) move 2 * 1 + 2 * 2 = 6 px over 4 ticks, 1.5 a
     * tick.
     */
    private static final String[][] TEMPLATES = {{ // Minion "s": spikes
        "0 2",
        "0 0 0 0 0", // 0 state 0: down
        "0 1 1 0 0 2 1 0 0 3 2 0 0", // 1 state 1: out, held while someone is near
        "0 2 3 0 0 1 3 0 0 0 3 0 0", // 2 state 2: back down
    }, { // Crawler "f": loose floor
        "0 5",
        "0 0 0 0 0", // 0 state 0: still
        "0 1 2 0 0 0 2 0 0 2 2 0 0 0 2 0 0 1 2 0 0 2 2 0 0", // 1 state 1: shaking, then falls
        "0 0 0 0 0", // 2 state 2: falling
        "0 3 0 0 0", // 3 state 3: landed
    }, { // Trap "d": level doors
        "0 6",
        "0 0 0 0 0", // 0 states 2 (entry door) and 0 (exit door armed): open
        "0 1 2 0 0 2 2 0 0 3 2 0 0 4 4 0 0", // 1 state 1: closing; the level ends when done
    }, { // Lever "s": pressure plate, drawn while not pressed
        "0 4",
        "0 0 0 0 0",
    }, { // Prince "g": gate
        "1 3",
        "0 0 0 0 0", // 0 state 0: closed
        "0 0 2 0 0 1 3 0 0 2 3 0 0 3 3 0 0 4 3 0 0 5 3 0 0 6 2 0 0", // 1 state 1: opening
        "0 6 0 0 0", // 2 state 2: open for waitLimit ticks
        "0 3 2 0 0 2 2 0 0 1 2 0 0 0 1 0 0", // 3 state 3: closing (frame 0 closed: pushes out)
    }, { // Chaser "e": guard
        "0 1",
        "0 1 2 2 0", // 0 state 1: starts to approach (one tick)
        "1 1 2 1 0 2 2 2 0", // 1 state 2: advances 1.5 px a tick
        "0 0 2 0 0", // 2 state 3: stops (one tick)
        "0 0 0 0 0", // 3 unused
        "0 7 0 0 0", // 4 state 11: falls
        "0 0 0 0 0", // 5 states 0, 4, 8: en garde
        "0 1 2 2 0 2 2 2 0 0 1 0 0", // 6 state 5: steps in, +8
        "0 3 3 0 0 3 2 2 0 3 2 2 0 4 1 0 0 4 2 0 0 3 2 -2 0 0 2 -2 0", // 7 state 6: wind-up (frames 0-2 counterable), hop, strike on frame 4
        "0 5 2 -2 0 5 2 -2 0 0 1 0 0", // 8 state 7: parried, back 8
        "0 6 2 -2 0 6 2 -1 0 0 2 0 0", // 9 state 9: hurt, back 6
        "0 6 2 -2 0 8 3 -1 0 9 6 0 0", // 10 state 12: dies, then drops out of the map
        "0:0 15 2 0 0 19 3 0 0 10 8 0 0", // 11 state 10: killed by a trap (hero image)
        "0 1 2 -1 0 0 2 -1 0", // 12 state 13: steps back 4
    }, { // Pickup "i"
        "0 7",
        "1 0 3 0 0 1 3 0 0", // 0 kind 2: potion
        "1 2 3 0 0 3 3 0 0", // 1 kind 1: poison
        "1 4 3 0 0 5 3 0 0", // 2 kind 0: big potion
        "1:12 0 4 0 0 1 4 0 0", // 3 kind 3: checkpoint marker (images[15])
    }, { // Enemy "b": blade, hurts on frame 0
        "0 8",
        "1 0 2 0 0 1 1 0 0 2 8 0 0 1 1 0 0",
    }};

    private static final String[][] DECORATIONS = {
        {"0 11", "1 0 2 0 0 1 2 0 0 2 2 0 0"}, // 0 images[14]: torch flame
        {"0 10", "1 0 3 0 0 1 3 0 0"}, // 1 images[13]
        {"0 9", "1 0 4 0 0 1 4 0 0"}, // 2 images[12]
        {"1 13", "0 1 0 0 0"}, // 3 tile sheet (192,0) in front
        {"1 13", "0 2 0 0 0"}, // 4 tile sheet (208,0) in front
        {"0 13", "0 4 0 0 0"}, // 5 tile sheet (192,48) behind
        {"0 13", "0 5 0 0 0"}, // 6 tile sheet (208,48) behind
    };

    private static final String[] HERO = {
        "0 0",
        "0 0 0 0 0", // 0 state 0: stand
        "0 1 2 1 0 3 2 2 0", // 1 state 1: starts to run, +6
        "0 2 2 4 0 3 2 4 0 1 2 4 0 2 3 4 0", // 2 state 2: stride; frame 3 tick 1 goes to 24
        "0 4 2 3 0 4 2 1 0 0 2 0 0", // 3 state 3: stops from a run, +8
        "0 4 2 0 0 5 2 0 -5 5 2 0 0 5 2 0 5 4 2 0 0 0 1 0 0", // 4 state 4: jumps up (no ledge)
        "0 6 2 0 0 6 2 0 0", // 5 states 5, 10: turns (facing flips when done)
        "0 4 2 0 0 5 2 0 -6 7 3 0 0", // 6 state 6: jumps to the ledge, -12, then 9
        "0 7 0 0 0", // 7 state 7: hangs
        "0 4 3 0 0 0 1 0 0", // 8 state 8: lands from a fall
        "0 7 2 0 -4 8 2 0 -5 8 2 0 -5 11 2 0 -4 11 2 2 0 0 2 2 0", // 9 state 13: climbs, -36, +8
        "0 11 2 -1 0 11 2 -1 4 8 2 0 7 8 2 0 5 7 1 0 5", // 10 state 9: crawls down, +37, -4
        "0 9 0 0 0", // 11 state -1: falls
        "0 15 2 0 0 19 3 0 0 10 14 0 0", // 12 state 11: dies
        "0 1 2 1 0 0 1 0 0", // 13 state 3 after 1: stops from a step, +2
        "0 17 2 0 0 17 2 0 0 12 1 0 0", // 14 state 14: draws the sword
        "0 17 2 0 0 0 2 0 0", // 15 state 15: puts it away
        "0 12 0 0 0", // 16 states 16, 21: en garde
        "0 14 2 2 0 12 1 2 0", // 17 state 17: steps forward, +6
        "0 14 2 -2 0 12 1 -2 0", // 18 state 18: steps back, -6
        "0 12 1 0 0 14 1 1 0 13 1 2 0 13 2 1 0 13 2 0 0 14 2 -2 0 12 1 -1 0", // 19 state 19: strikes on frame 4
        "0 14 2 0 0 14 2 0 0 12 3 0 0", // 20 state 20: parries; frame 2 allows a riposte
        "0 15 2 -2 0 15 2 -1 0 12 2 0 0", // 21 state 22: hit, -6
        // 22 state 4: running jump, in the air on frames 1-4 (+48), down again by frame 5
        "0 4 1 4 0 18 2 6 -4 18 2 6 -2 18 2 6 2 18 2 6 4 4 2 3 0 1 2 2 0 3 2 2 0 0 1 0 0",
        "0 4 2 3 0 4 2 1 0 6 2 0 0", // 23 state 23: turns while running, +8
        "0 3 2 4 0 1 2 4 0 2 2 4 0 3 3 4 0", // 24 state 2: second stride, back to 2
        "0 0 2 0 0 16 2 0 0 16 3 0 0 16 1 0 0 16 4 0 0 0 2 0 0", // 25 states 24-26: drinks (frame 3 once)
    };

    /**
     * poses[sheet][pose] is {imageX, imageY, w, h, anchorX}; sizes[sheet] is {image, width,
     * height}.
     */
    private static int[][][] poses;
    private static int[][] sizes;

    private static int[] ints(String s) {
        String[] t = s.trim().split("\\s+");
        int[] r = new int[t.length];
        for (int i = 0; i < t.length; i++) r[i] = Integer.parseInt(t[i]);
        return r;
    }

    private static void init() {
        // Built once; imageSize and block both call it first.
        if (poses != null) return;
        poses = new int[SHEETS.length][][];
        sizes = new int[SHEETS.length][];
        for (int k = 0; k < SHEETS.length; k++) {
            int[] v = ints(SHEETS[k]);
            // Three leading values, then three per pose; (length - 3) / 3 drops any leftover.
            int w = v[1], rh = v[2], x = 0, y = 0, n = (v.length - 3) / 3;
            poses[k] = new int[n][];
            for (int i = 0; i < n; i++) {
                int pw = v[3 + 3 * i];
                // A pose that would pass the width starts a new row; one wider than the sheet
                // still lands at x 0. Gate: 7 poses of 12 fill 84 in one row.
                if (x + pw > w) { x = 0; y += rh; }
                poses[k][i] = new int[] {x, y, pw, v[4 + 3 * i], v[5 + 3 * i]};
                x += pw;
            }
            // Height is the last row's y plus rowHeight: spikes, 4 poses of 8 in 64, give 64 x 12.
            sizes[k] = new int[] {v[0], w, y + rh};
        }
    }

    /** {width, height} of sprite sheet image 3..10, 12..15 or 21; null for other indices. */
    static int[] imageSize(int image) {
        init();
        for (int[] s : sizes)
            if (s[0] == image && image != 1) return new int[] {s[1], s[2]};
        return null;
    }

    private static void word(ByteArrayOutputStream o, int v) {
        // Little-endian 16-bit; a dx of -2 becomes FE FF.
        o.write(v & 255);
        o.write((v >> 8) & 255);
    }

    private static void block(ByteArrayOutputStream o, String[] b) {
        init();
        int[] head = ints(b[0]);
        word(o, 0); // skipped block length
        o.write(head[0]); // layer
        // Sequence count: every string after the header.
        word(o, b.length - 1);
        for (int s = 1; s < b.length; s++) {
            // The limit of 2 keeps "loops[:sheet]" apart from the frame numbers.
            String[] f = b[s].trim().split("\\s+", 2);
            String[] l = f[0].split(":");
            // ":sheet" overrides the block's sheet for one sequence: "0:0" clips the guard's trap
            // death from the hero sheet.
            int[][] p = poses[l.length > 1 ? Integer.parseInt(l[1]) : head[1]];
            int[] v = ints(f[1]);
            o.write(Integer.parseInt(l[0]));
            // Four numbers per frame: pose, duration, dx, dy; a count not a multiple of 4 throws
            // in the loop below.
            word(o, v.length / 4);
            for (int i = 0; i < v.length; i += 4) {
                // Each frame is 15 bytes: x, y, w, h, duration, dx, dy as words, then anchorX as
                // one byte, so anchorX must stay under 256.
                int[] r = p[v[i]];
                for (int j = 0; j < 4; j++) word(o, r[j]);
                word(o, v[i + 1]);
                word(o, v[i + 2]);
                word(o, v[i + 3]);
                o.write(r[4]);
            }
        }
    }

    /**
     * Blocks follow one another with no count or separator.
     */
    private static byte[] blocks(String[]... bs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String[] b : bs) block(o, b);
        return o.toByteArray();
    }

    /** The 8 template blocks in loadSprites order, each with its 2-byte skip prefix. */
    static byte[] templates() { return blocks(TEMPLATES); }

    /** The 7 decoration blocks, Game.sprites[0..6]. */
    static byte[] decorations() { return blocks(DECORATIONS); }

    /** The hero's block. */
    static byte[] hero() { return blocks(HERO); }
}
