import java.io.*;
import java.nio.ByteBuffer;
import java.util.zip.*;

/**
 * Writes the game's resources into folder args[0]: images.dat (images, sprite blocks, tile
 * classes and masks, sounds, levels), the loading graphic g and the arrow ar.png. The art is
 * placeholder: flat colours at the sizes the code clips from.
 */
public class DataGen {
    static byte[] P; // pixels (palette indices) of the image being drawn
    static int W;
    static ByteArrayOutputStream O;

    static void img(int w, int h) { W = w; P = new byte[w * h]; }

    static void r(int x, int y, int w, int h, int c) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) P[j * W + i] = (byte) c;
    }

    static void ch(DataOutputStream s, String t, byte[] d) throws IOException {
        CRC32 c = new CRC32();
        c.update(t.getBytes());
        c.update(d);
        s.writeInt(d.length);
        s.writeBytes(t);
        s.write(d);
        s.writeInt((int) c.getValue());
    }

    /** Indexed PNG of P; PLTE follows IHDR at once, so palette entry 0 is at byte 41. A negative first entry is transparent. */
    static byte[] png(int... pal) throws IOException {
        var b = new ByteArrayOutputStream();
        var s = new DataOutputStream(b);
        int h = P.length / W;
        s.writeLong(0x89504E470D0A1A0AL);
        ch(s, "IHDR", ByteBuffer.allocate(13).putInt(W).putInt(h).put((byte) 8).put((byte) 3).array());
        byte[] p = new byte[pal.length * 3];
        for (int i = 0; i < p.length; i++) p[i] = (byte) (pal[i / 3] >> 16 - i % 3 * 8);
        ch(s, "PLTE", p);
        if (pal[0] < 0) ch(s, "tRNS", new byte[1]);
        var z = new ByteArrayOutputStream();
        var d = new DeflaterOutputStream(z);
        for (int y = 0; y < h; y++) { d.write(0); d.write(P, y * W, W); }
        d.close();
        ch(s, "IDAT", z.toByteArray());
        ch(s, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void b(int v) { O.write(v); }
    static void s(int v) { O.write(v); O.write(v >> 8); } // little-endian short (level data)
    static void w(int v) { O.write(v >> 8); O.write(v); } // big-endian word (table sizes)

    // Tiles of the sheet's first row, one map character each: ' ' empty, '=' floor, '[' and ']'
    // a floor's left and right end, '#' wall, 'o' a one-tile floor. Per 8x8 unit (2 across, 3
    // down): '.' empty (-1), 'f' floor (1), 'L' left end (15: the edge faced when facing right),
    // 'R' right end (14), 'W' wall (3). Floors are solid in pixel rows 20..23 only, so the hero
    // stands with feet at y = 24 * row + 19; walls are solid throughout. Climbing and crawling
    // down look for an end 48 px above or at the feet, so floors that connect are 2 rows apart,
    // and the floor below an end must reach under it (the hero hangs straight below the end).
    static final String TILES = " =[]#o", UNITS = "......" + "....ff" + "....Lf" + "....fR" + "WWWWWW" + "....LR";

    static final int GUARD = 0xC03030;
    static final int[] FLAT = {0, 0, 0, 0xF0E0C0, 0x909090, 0x806040, 0xC0C040, 0xA08060, 0x6060A0,
        0x40C0F0, 0xE0E0E0, 0, 0xF08020, 0x60A060, 0xF0C020, 0xFFFFFF};

    // Levels: map rows, then objects. Feet lines: row 4 y 115, row 6 y 163, row 8 y 211.
    static final String[][] MAPS = {{
        "####################################",
        "#                                  #",
        "#                                  #",
        "#                                  #",
        "#            [==========] [===] [==#",
        "#              #                   #",
        "#=======]  [===#===================#",
        "#######        #####################",
        "#######========#####################",
        "####################################",
        "####################################"}, {
        "##################################################",
        "#                                                #",
        "#                                                #",
        "#                                                #",
        "#                         [==== =]               #",
        "#                         #                      #",
        "#================]       [#=======]              #",
        "##############            #                      #",
        "##############============#======================#",
        "##################################################",
        "##################################################"}};
    // Per level, counted lists (except the header): decorations x,y,overlay,timer; header spawn,
    // checkpoint, goal, entry door, exit door; blades x,y,timer; spikes x,y,offset; gates
    // x,y,wait; plates gate,x,y; guards x,y,faceRight,lives,long,short,hop ms; pickups kind,x,y
    // (last: kind 3 checkpoint marker, at the checkpoint); loose floors x,y,offset. Anchors on a
    // floor with feet line F: hero, pickups, guards F; blades, gates, doors F+1; plates F+2;
    // spikes F+4; loose floors F+6 (the hero then stands at F on them).
    static final String[] FORMATS = {"sssb", "ssssssssss", "ssb", "ssb", "sss", "sss", "ssbbsss", "bss", "ssb"};
    static final int[][] OBJECTS = {{
        3, 120, 140, 0, 0, 392, 92, 1, 3, 250, 115, 5, 0, // decorations: torch, lamp, pillar
        36, 163, 292, 115, 548, 115, 36, 164, 548, 116, // header
        0, // blades
        1, 520, 167, 0, // spikes under the second gap, where a running fall lands
        0, 0, 0, // gates, plates, guards
        3, 2, 330, 115, 1, 210, 211, 3, 292, 115, // potion, poison in the pit, marker
        0}, {
        4, 100, 140, 0, 0, 460, 92, 1, 5, 200, 163, 5, 0, 130, 163, 3, 0,
        40, 163, 584, 211, 760, 211, 40, 164, 760, 212,
        1, 472, 116, 0,
        1, 316, 215, 0,
        1, 384, 212, 100, // gate before the climb to row 6
        1, 0, 350, 213,
        1, 700, 211, 0, 3, 2000, 600, 1500,
        4, 2, 490, 163, 2, 530, 163, 0, 610, 211, 3, 584, 211,
        1, 504, 121, 0}}; // loose floor in row 4, over the potion floor
    static final String[] TEXTS = {
        "The first hall is\\behind you. Deeper\\in lie traps, a gate\\and a guard with\\a sword. Go on!\\",
        "The guard is beaten\\and the way is free.\\Your journey goes on\\another day.\\Thanks for playing!\\"};

    public static void main(String[] a) throws Exception {
        File dir = new File(a[0]);
        dir.mkdirs();
        byte[][] e = new byte[25][];
        // 0 title sheet; x 115.. y 149..154 the hero's life icon, y 155..160 the guard's
        img(160, 164);
        r(0, 0, 160, 164, 1);
        r(115, 149, 45, 15, 0);
        r(115, 149, 7, 6, 2);
        r(115, 155, 7, 6, 3);
        e[0] = png(-1, 0xC09030, 0xE02020, 0x4080F0);
        // 1 tile sheet 224x96, 14x4 tiles of 16x24; tileData and spriteTiles come with it
        byte[] cls = new byte[336], mask = new byte[2688];
        java.util.Arrays.fill(cls, (byte) -1);
        img(224, 96);
        r(0, 0, 224, 96, 1);
        r(192, 0, 32, 96, 0); // 192..223: pillars for decorations 3-6, on transparent ground
        r(195, 0, 10, 96, 3);
        r(211, 0, 10, 96, 3);
        for (int t = 0; t < TILES.length(); t++)
            for (int u = 0; u < 6; u++) {
                char c = UNITS.charAt(t * 6 + u);
                int ux = t % 14 * 2 + u % 2, uy = t / 14 * 3 + u / 2;
                cls[ux + uy * 28] = (byte) new int[]{-1, 1, 15, 14, 3}[".fLRW".indexOf(c)];
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++)
                        if (c == 'W' || c != '.' && y >= 4) {
                            int px = ux * 8 + x, py = uy * 8 + y;
                            mask[px / 8 + py * 28] |= 1 << px % 8;
                            P[py * 224 + px] = (byte) (c == 'W' ? 3 : c == 'f' ? 2 : 4);
                        }
            }
        e[1] = png(-1, 0x202838, 0xB09060, 0x585068, 0xE0C080);
        // 2 HUD bar: top bar at y 0, bottom bar from y 24; (20,24)-(44,48) is the hint box
        img(176, 48);
        r(0, 0, 176, 48, 0);
        e[2] = png(0x503020);
        // sprite sheets at the sizes the sequences clip from
        for (int i : new int[]{3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 21}) {
            int[] d = Sequences.imageSize(i);
            img(d[0], d[1]);
            e[i] = png(i == 21 ? GUARD : FLAT[i]);
        }
        // 11 digits 0-9, 5 px each, 11 high: 3x5 glyphs drawn 1x2
        img(50, 11);
        String g = "75557262277174771717557117471774757711227575775717";
        for (int i = 0; i < 50; i++)
            for (int x = 0; x < 3; x++)
                if ((g.charAt(i) - '0' & 4 >> x) != 0) r(i / 5 * 5 + 1 + x, 1 + i % 5 * 2, 1, 2, 1);
        e[11] = png(0x503020, 0xFFFFFF);
        // 16 story frame (115x101, columns 115..172 for the between-level frame)
        img(173, 101);
        r(0, 0, 173, 101, 1);
        r(6, 6, 103, 89, 0);
        e[16] = png(0x302010, 0xA07040);
        // 17 between-level panels, widths of FRAME_OFFSETS row 2
        img(598, 101);
        for (int i = 0, x = 0, pw; i < 7; i++, x += pw) r(x, 0, pw = new int[]{77, 87, 115, 90, 90, 62, 77}[i], 101, i % 3);
        e[17] = png(0x406080, 0x608040, 0x806040);
        img(176, 208);
        e[18] = png(0x101830);
        img(61, 19);
        e[19] = png(0xC09030);
        img(55, 13);
        e[20] = png(0xC09030);
        for (int i = 22; i < 25; i++) e[i] = new byte[0];

        O = new ByteArrayOutputStream();
        int l = 0;
        for (byte[] x : e) l += x.length;
        b(25);
        b(l >> 16);
        w(l);
        for (byte[] x : e) w(x.length);
        for (byte[] x : e) O.write(x);
        O.write(Sequences.templates());
        O.write(Sequences.decorations());
        O.write(cls);
        O.write(mask);
        O.write(Sequences.hero());
        // sounds: tone-sized (the first under 500 bytes); profile 3 plays sound n + 8
        b(16);
        for (int i = 0; i < 16; i++) w(24 + i % 8 * 8);
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 24 + i % 8 * 8; j++) b(j < 3 ? new int[]{2, 74, 58}[j] : 64 + (i * 7 + j * 3) % 48);

        ByteArrayOutputStream all = O;
        byte[][] lv = new byte[MAPS.length][];
        for (int n = 0; n < MAPS.length; n++) {
            O = new ByteArrayOutputStream();
            String[] m = MAPS[n];
            b(m[0].length());
            b(m.length);
            for (String row : m) for (char c : row.toCharArray()) b(TILES.indexOf(c));
            s(1); // palette entries for writeEntry: the guard's own colour (the PNG's CRC stays valid)
            b(0);
            b(GUARD >> 16);
            b(GUARD >> 8);
            b(GUARD);
            s(0);
            s(7); // overlays: the seven decoration sprites
            for (int i = 0; i < 7; i++) { s(0); b('0' + i); }
            int[] d = OBJECTS[n];
            int p = 0;
            for (int f = 0; f < FORMATS.length; f++) {
                int k = f == 1 ? 1 : d[p++];
                if (f != 1) s(k);
                for (; k > 0; k--) for (char c : FORMATS[f].toCharArray()) if (c == 's') s(d[p++]); else b(d[p++]);
            }
            s(0);
            s(TEXTS[n].length());
            O.writeBytes(TEXTS[n].getBytes("ISO-8859-1"));
            lv[n] = O.toByteArray();
        }
        O = all;
        b(lv.length);
        for (byte[] x : lv) w(x.length);
        for (byte[] x : lv) O.write(x);
        try (var f = new FileOutputStream(new File(dir, "images.dat"))) { O.writeTo(f); }

        img(101, 22); // loading graphic
        r(0, 0, 101, 22, 1);
        r(3, 3, 95, 16, 0);
        r(5, 5, 60, 12, 1);
        try (var f = new FileOutputStream(new File(dir, "g"))) { f.write(png(0x000000, 0xC09030)); }
        img(13, 13); // arrow: a triangle pointing right
        for (int y = 0; y < 13; y++) r(3, y, 7 - Math.abs(y - 6), 1, 1);
        try (var f = new FileOutputStream(new File(dir, "ar.png"))) { f.write(png(-1, 0xFFFFFF)); }
    }
}
