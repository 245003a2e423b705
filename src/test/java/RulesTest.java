/*
 * Exercises game rules through an Emu harness that loads a phone profile and reaches fields and
 * methods by name: e.i and e.get read fields, e.set writes them, and e.call invokes methods. Each
 * test builds its own Emu in e, and stop shuts it down after every test. The checks cover solid
 * cells past the level edge and under the spawn, the loose floor's reach by state, walls halting
 * movement, the byte order of the two readers, and how key releases clear held flags per profile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: collision probes, moving, byte order, keys. */
public class RulesTest {
    /**
     * Null until a test assigns it, so stop skips a test that failed before it created its
     * emulator.
     */
    private Emu e;

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }

    private int i(Object o, String f) {
        return e.i(o, f);
    }

    private short tile(int ux, int uy) {
        // Takes 8-pixel unit coordinates, not pixels; the cell comes back boxed as a Short.
        return (Short) e.call(e.level(), "tileAt", ux, uy);
    }

    private boolean can(Object s, int dx) {
        // Asks only about a horizontal step of dx, with no vertical move.
        return (Boolean) e.call(s, "canMove", dx, 0);
    }

    @Test
    public void probeCellOutsideEmptySolidAndOnALooseFloor() throws Exception {
        e = new Emu().profile(2);
        Object c = e.with("crawlers")[0];
        Object lv = e.level();
        int w = i(lv, "widthPx");
        int h = i(lv, "heightPx");
        // Unit column w / 8 and row h / 8 lie just past the last cells, and the pixel probes at
        // -1, w and h also land outside the level; each of them reads as solid 3.
        assertEquals(3, tile(w / 8, 5));
        assertEquals(3, tile(3, h / 8));
        assertEquals(3, e.probe(-1, 30));
        assertEquals(3, e.probe(w, 30));
        assertEquals(3, e.probe(30, h));

        int sx = i(lv, "spawnX");
        int sy = i(lv, "spawnY");
        assertEquals("air above the spawn", -1, tile(sx >> 3, (sy - 24) >> 3));
        assertEquals(-1, e.probe(sx, sy - 24));
        // sy is the hero's feet line, so sy >> 3 is the unit that holds the floor under the spawn.
        int floor = tile(sx >> 3, sy >> 3);
        assertTrue("the spawn's floor unit", floor != -1 && floor != 3);
        assertEquals("its upper pixels are free", -1, e.probe(sx, sy));
        // The floor's solid band starts one pixel below the feet line: with feet at 115 on map row
        // 4, pixel 116 = 24 * 4 + 20 is solid.
        assertEquals("its lower pixels are solid", floor, e.probe(sx, sy + 1));

        int x = i(c, "x");
        int y = i(c, "y");
        assertEquals("a loose floor spans empty space", -1, e.probe(x, y - 2));
        // With the last argument true, the live crawler makes its cell answer as solid even though
        // the plain probe sees air; marking it dead removes that.
        assertEquals(28, e.call(lv, "probeCell", x, y - 2, true));
        e.set(c, "dead", true);
        assertEquals(-1, e.call(lv, "probeCell", x, y - 2, true));
    }

    @Test
    public void looseFloorIsInRangeAboveItWhileNotFallen() throws Exception {
        e = new Emu().profile(2);
        Object c = e.with("crawlers")[0];
        int x = i(c, "x");
        int y = i(c, "y");
        // The reach runs from x - 9 to x + 9 and from y - 5 to y, so one pixel past any side is
        // out.
        int[][] in = {{x, y}, {x - 9, y - 5}, {x + 9, y}};
        int[][] out = {{x - 10, y}, {x + 10, y}, {x, y + 1}, {x, y - 6}};
        for (int[] q : in) {
            assertTrue(Arrays.toString(q), (Boolean) e.call(c, "isInRange", q[0], q[1]));
        }
        for (int[] q : out) {
            assertFalse(Arrays.toString(q), (Boolean) e.call(c, "isInRange", q[0], q[1]));
        }
        // While the floor is shaking, its reach grows to 10 pixels above it.
        e.set(c, "state", 1);
        assertTrue("shaking: 10 px high", (Boolean) e.call(c, "isInRange", x, y - 10));
        assertFalse((Boolean) e.call(c, "isInRange", x, y - 11));
        for (int s : new int[] {2, 3}) {
            e.set(c, "state", s);
            assertFalse("falling or fallen", (Boolean) e.call(c, "isInRange", x, y));
        }
        e.set(c, "state", 0);
        e.set(c, "dead", true);
        assertFalse((Boolean) e.call(c, "isInRange", x, y));
    }

    @Test
    public void moveAndCanMoveStopAtWallsEitherFacing() throws Exception {
        e = new Emu().profile(2);
        Object lv = e.go(0).level();
        for (int facing : new int[] {0, 8192}) {
            Object p = e.hero(i(lv, "spawnX"), i(lv, "spawnY"), facing);
            // A 500-pixel move is far enough to hit a wall, and moved reads true when a wall halts
            // it; afterwards only the step away from the wall is allowed. Facing 8192 equals
            // DirectGraphics.FLIP_HORIZONTAL.
            e.call(p, "move", facing == 0 ? -500 : 500, 0);
            assertTrue("stopped by a wall", (Boolean) e.get(p, "moved"));
            assertFalse(can(p, facing == 0 ? -1 : 1));
            assertTrue(can(p, facing == 0 ? 1 : -1));
        }
    }

    @Test
    public void levelShortsAreLittleEndianStreamWordsBigEndian() throws Exception {
        e = new Emu().profile(2);
        e.hold();
        e.set("dataBlock", new byte[] {0x34, 0x12, (byte) 0xF0, 0x01});
        e.set("readPos", 0);
        // Bytes 0x34, 0x12 give 0x1234, so the low byte comes first; 0xF0 has to be masked, or the
        // second value would turn negative.
        assertEquals(0x1234, e.call(e.canvas, "readIndex"));
        assertEquals("low byte unsigned", 0x1F0, e.call(e.canvas, "readIndex"));
        e.set("input", new ByteArrayInputStream(new byte[] {0x01, 0x2C, (byte) 0xFF, (byte) 0xFE}));
        // Stream words are read high byte first: 0x01, 0x2C give 300.
        assertEquals(300, e.call(e.canvas, "readWord"));
        assertEquals("both bytes unsigned", 0xFFFE, e.call(e.canvas, "readWord"));
    }

    @Test
    public void keyReleasedPerKeyOnTheNGageAndAllFlagsElsewhere() throws Exception {
        e = new Emu().profile(5).go(0);
        // Under profile 5, releasing one key clears only that key's flag, so a second held key
        // stays active.
        e.press('4').press('6').release('6');
        assertFalse((Boolean) e.get("stepHeld"));
        assertTrue("4 still held", (Boolean) e.get("runHeld"));
        e.release('4');
        assertFalse((Boolean) e.get("runHeld"));
        e.press(Emu.UP).press('2').release(Emu.UP);
        assertTrue("2 still held", (Boolean) e.get("jumpHeld"));
        e.release('2');
        assertFalse((Boolean) e.get("jumpHeld"));

        // Under profile 2, any release clears every movement flag instead.
        e.set("phoneProfile", 2);
        e.press('4').press('6').release('4');
        for (String f : new String[] {"runHeld", "stepHeld", "leftHeld", "rightHeld"}) {
            assertFalse(f, (Boolean) e.get(f));
        }
    }
}
