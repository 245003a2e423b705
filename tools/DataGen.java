import java.io.*;
import java.nio.ByteBuffer;
import java.util.zip.*;

/**
 * Writes the game's resources into folder args[0]: images.dat (images, sprite blocks, tile
 * classes and masks, sounds, levels), the loading graphic g and the arrow ar.png. The art is
 * placeholder: flat colours at the sizes the code clips from.
 */
public class DataGen {
    static byte[] pixels; // palette indices of the image being drawn
    static int imageWidth;
    static ByteArrayOutputStream out;

    /**
     * Pixels are row-major, one palette index byte each; png recovers the height as length /
     * width.
     */
    static void newImage(int width, int height) { imageWidth = width; pixels = new byte[width * height]; }

    /**
     * No bounds check: a column past the width spills into the next row, so rectangles must stay
     * inside the image.
     */
    static void fill(int x, int y, int width, int height, int colour) {
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++) pixels[j * imageWidth + i] = (byte) colour;
    }

    /**
     * PNG chunk: the length counts data only, and the CRC covers type and data but not the length.
     */
    static void chunk(DataOutputStream stream, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        stream.writeInt(data.length);
        stream.writeBytes(type);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }

    /**
     * Indexed PNG of pixels; PLTE follows IHDR at once, so palette entry 0 is at byte 41. A
     * negative first entry is transparent.
     */
    static byte[] png(int... palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        int height = pixels.length / imageWidth;
        stream.writeLong(0x89504E470D0A1A0AL);
        chunk(stream, "IHDR",
            ByteBuffer.allocate(13).putInt(imageWidth).putInt(height).put((byte) 8).put((byte) 3).array());
        byte[] colours = new byte[palette.length * 3];
        // Shifts of 16, 8 and 0 split each colour into R, G, B: 0xC09030 gives C0 90 30, and -1
        // gives FF FF FF.
        for (int i = 0; i < colours.length; i++) colours[i] = (byte) (palette[i / 3] >> 16 - i % 3 * 8);
        chunk(stream, "PLTE", colours);
        // A one-byte tRNS makes entry 0 fully transparent and leaves every other entry opaque.
        if (palette[0] < 0) chunk(stream, "tRNS", new byte[1]);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0 (none).
            deflater.write(0);
            deflater.write(pixels, y * imageWidth, imageWidth);
        }
        deflater.close();
        chunk(stream, "IDAT", compressed.toByteArray());
        chunk(stream, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void writeByte(int value) { out.write(value); }
    static void writeShort(int value) { out.write(value); out.write(value >> 8); } // little-endian (level data)
    static void writeWord(int value) { out.write(value >> 8); out.write(value); } // big-endian (table sizes)

    // Tiles of the sheet's first row, one map character each: ' ' empty, '=' floor, '[' and ']' a
    // floor's left and right end, '#' wall. Per 8x8 unit (2 across, 3 down): '.' empty (-1), 'f' floor
    // (1), 'L' left end (15: the edge faced when facing right), 'R' right end (14), 'W' wall (3).
    // Floors are solid in pixel rows 20..23 only, so the hero stands with feet at y = 24 * row + 19;
    // walls are solid throughout. Climbing and crawling down look for an end 48 px above or at the
    // feet, so floors that connect are 2 rows apart, and the floor below an end must reach under it
    // (the hero hangs straight below the end).
    static final String TILES = " =[]#", UNITS = "......" + "....ff" + "....Lf" + "....fR" + "WWWWWW";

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

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        // Slots 0-24 are fixed; 22-24 stay empty but still take a length word.
        byte[][] entries = new byte[25][];
        // 0 title sheet; x 115.. y 149..154 the hero's life icon, y 155..160 the guard's
        newImage(160, 164);
        fill(0, 0, 160, 164, 1);
        fill(115, 149, 45, 15, 0);
        fill(115, 149, 7, 6, 2);
        fill(115, 155, 7, 6, 3);
        entries[0] = png(-1, 0xC09030, 0xE02020, 0x4080F0);
        // 1 tile sheet 224x96, 14x4 tiles of 16x24; tileData and spriteTiles come with it
        byte[] cls = new byte[336], mask = new byte[2688];
        java.util.Arrays.fill(cls, (byte) -1);
        newImage(224, 96);
        fill(0, 0, 224, 96, 1);
        fill(192, 0, 32, 96, 0); // 192..223: pillars for decorations 3-6, on transparent ground
        fill(195, 0, 10, 96, 3);
        fill(211, 0, 10, 96, 3);
        for (int t = 0; t < TILES.length(); t++)
            for (int u = 0; u < 6; u++) {
                char c = UNITS.charAt(t * 6 + u);
                // Tile t is at column t % 14, row t / 14 of 16x24 tiles; unit u is column u % 2,
                // row u / 2 inside it. '#' (t 4), u 5 gives ux 9, uy 2.
                int ux = t % 14 * 2 + u % 2, uy = t / 14 * 3 + u / 2;
                // A unit character outside ".fLRW" indexes -1 and throws.
                cls[ux + uy * 28] = (byte) new int[]{-1, 1, 15, 14, 3}[".fLRW".indexOf(c)];
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++)
                        if (c == 'W' || c != '.' && y >= 4) {
                            int px = ux * 8 + x, py = uy * 8 + y;
                            // Bit px % 8 of byte px / 8 in row py: pixel 19 is bit 3 of byte 2.
                            mask[px / 8 + py * 28] |= 1 << px % 8;
                            pixels[py * 224 + px] = (byte) (c == 'W' ? 3 : c == 'f' ? 2 : 4);
                        }
            }
        entries[1] = png(-1, 0x202838, 0xB09060, 0x585068, 0xE0C080);
        // 2 HUD bar: top bar at y 0, bottom bar from y 24; (20,24)-(44,48) is the hint box
        newImage(176, 48);
        fill(0, 0, 176, 48, 0);
        entries[2] = png(0x503020);
        // sprite sheets at the sizes the sequences clip from
        for (int i : new int[]{3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 21}) {
            int[] size = Sequences.imageSize(i);
            newImage(size[0], size[1]);
            entries[i] = png(i == 21 ? GUARD : FLAT[i]);
        }
        // 11 digits 0-9, 5 px each, 11 high: 3x5 glyphs drawn 1x2
        newImage(50, 11);
        // Five rows per digit, one character each, bit 4 the left column; row r of digit d is
        // drawn 2 px high at y 1 + 2r, x 5d + 1.
        String glyphs = "75557262277174771717557117471774757711227575775717";
        for (int i = 0; i < 50; i++)
            for (int x = 0; x < 3; x++)
                if ((glyphs.charAt(i) - '0' & 4 >> x) != 0) fill(i / 5 * 5 + 1 + x, 1 + i % 5 * 2, 1, 2, 1);
        entries[11] = png(0x503020, 0xFFFFFF);
        // 16 story frame (115x101, columns 115..172 for the between-level frame)
        newImage(173, 101);
        fill(0, 0, 173, 101, 1);
        fill(6, 6, 103, 89, 0);
        entries[16] = png(0x302010, 0xA07040);
        // 17 between-level panels, widths of FRAME_OFFSETS row 2
        newImage(598, 101);
        // The widths sum to 598, the image width, so the panels fill it exactly.
        for (int i = 0, x = 0, panelWidth; i < 7; i++, x += panelWidth)
            fill(x, 0, panelWidth = new int[]{77, 87, 115, 90, 90, 62, 77}[i], 101, i % 3);
        entries[17] = png(0x406080, 0x608040, 0x806040);
        newImage(176, 208);
        entries[18] = png(0x101830);
        newImage(61, 19);
        entries[19] = png(0xC09030);
        newImage(55, 13);
        entries[20] = png(0xC09030);
        for (int i = 22; i < 25; i++) entries[i] = new byte[0];

        out = new ByteArrayOutputStream();
        int total = 0;
        for (byte[] x : entries) total += x.length;
        // Header: entry count, then the total as a high byte and a big-endian word, so it must
        // stay below 2^24.
        writeByte(25);
        writeByte(total >> 16);
        writeWord(total);
        // Each length is one 16-bit word, so an entry over 65535 bytes would be cut.
        for (byte[] x : entries) writeWord(x.length);
        for (byte[] x : entries) out.write(x);
        // After the images: templates, decorations, tile classes, mask, hero block.
        out.write(Sequences.templates());
        out.write(Sequences.decorations());
        out.write(cls);
        out.write(mask);
        out.write(Sequences.hero());
        // sounds: tone-sized (the first under 500 bytes); profile 3 plays sound n + 8
        writeByte(16);
        // Lengths 24..80 in steps of 8 (sound 9: 24 + 1 * 8 = 32); the bytes below must match
        // them.
        for (int i = 0; i < 16; i++) writeWord(24 + i % 8 * 8);
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 24 + i % 8 * 8; j++) writeByte(j < 3 ? new int[]{2, 74, 58}[j] : 64 + (i * 7 + j * 3) % 48);

        // Each level gets its own buffer so its length can be written ahead of it.
        ByteArrayOutputStream all = out;
        byte[][] levels = new byte[MAPS.length][];
        for (int n = 0; n < MAPS.length; n++) {
            out = new ByteArrayOutputStream();
            String[] map = MAPS[n];
            // Width and height are one byte each, so at most 255 cells a side; a character outside
            // TILES is written as 255.
            writeByte(map[0].length());
            writeByte(map.length);
            for (String row : map) for (char c : row.toCharArray()) writeByte(TILES.indexOf(c));
            writeShort(1); // palette entries for writeEntry: the guard's own colour (the PNG's CRC stays valid)
            writeByte(0);
            writeByte(GUARD >> 16);
            writeByte(GUARD >> 8);
            writeByte(GUARD);
            writeShort(0);
            writeShort(7); // overlays: the seven decoration sprites
            // Each overlay is a zero short and its decoration's digit character.
            for (int i = 0; i < 7; i++) { writeShort(0); writeByte('0' + i); }
            int[] objects = OBJECTS[n];
            int pos = 0;
            for (int format = 0; format < FORMATS.length; format++) {
                // The header has no count and exactly one record; other lists take their count
                // from OBJECTS, followed by count times the format's length values.
                int count = format == 1 ? 1 : objects[pos++];
                if (format != 1) writeShort(count);
                for (; count > 0; count--)
                    for (char c : FORMATS[format].toCharArray())
                        if (c == 's') writeShort(objects[pos++]); else writeByte(objects[pos++]);
            }
            writeShort(0);
            // The length counts characters; ISO-8859-1 writes one byte each, so it equals the byte
            // count.
            writeShort(TEXTS[n].length());
            out.writeBytes(TEXTS[n].getBytes("ISO-8859-1"));
            levels[n] = out.toByteArray();
        }
        out = all;
        writeByte(levels.length);
        for (byte[] x : levels) writeWord(x.length);
        for (byte[] x : levels) out.write(x);
        try (FileOutputStream file = new FileOutputStream(new File(dir, "images.dat"))) { out.writeTo(file); }

        newImage(101, 22); // loading graphic
        fill(0, 0, 101, 22, 1);
        fill(3, 3, 95, 16, 0);
        fill(5, 5, 60, 12, 1);
        try (FileOutputStream file = new FileOutputStream(new File(dir, "g"))) { file.write(png(0x000000, 0xC09030)); }
        newImage(13, 13); // arrow: a triangle pointing right
        // Row width 7 - |y - 6|: 7 px at y 6, 1 px at rows 0 and 12.
        for (int y = 0; y < 13; y++) fill(3, y, 7 - Math.abs(y - 6), 1, 1);
        try (FileOutputStream file = new FileOutputStream(new File(dir, "ar.png"))) { file.write(png(-1, 0xFFFFFF)); }
    }
}
