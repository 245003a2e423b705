/*
 * Plays each level job against the running game: the hero is set down beside whichever objects the
 * levels hold, and frames are painted on the test thread until a condition holds or a frame limit
 * runs out. start() picks a phone profile and keeps the player object, and go(n) starts a level;
 * Emu.with goes through the levels from the first until one has objects of a given kind. One test
 * saves, stops, restarts on the same record store and continues from the saved level. Sound
 * indexes are checked right after each event, with quiet() resetting all sounds first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs played in a level (JOBS.md J6-J10, J12, J15). The hero is put next to the objects the
 * loaded level holds, so the tests follow the levels' data rather than one layout.
 */
public class PlayJobsTest {
    private Emu e;
    private Emu restarted;
    /**
     * The player of e, read once after the profile is picked and used across go() and respawns, so
     * the tests count on the game keeping a single player object.
     */
    private Object p;

    @After
    public void stop() throws Exception {
        for (Emu x : new Emu[] {e, restarted}) {
            if (x != null) {
                x.stop();
            }
        }
    }

    /**
     * Profile 2 unless a test needs another.
     */
    private Emu start() throws Exception {
        return start(2);
    }

    private Emu start(int profile) throws Exception {
        e = new Emu().profile(profile);
        p = e.get("player");
        return e;
    }

    private int i(Object o, String f) {
        return e.i(o, f);
    }

    /**
     * Walks with the digits, turns, climbs a ledge found by scanning level 1, and falls four rows
     * from above the spawn.
     */
    @Test
    public void j6WalkTurnClimbFallAndTheCameraFollows() throws Exception {
        start(5).go(0); // the N-Gage's digits set only the action flags the hero reads
        int x0 = i(p, "x");
        e.press('6').frames(14).release('6').frames(3);
        assertTrue("walked right: " + i(p, "x"), i(p, "x") > x0 + 30);
        Object lv = e.level();
        // The camera target is the hero's x less 88, half the 176-pixel screen, clamped to 0 and
        // scrollLimitX: at x 200 it is 112, if the limit allows.
        assertEquals("camera", Math.max(0, Math.min(i(p, "x") - 88, i(lv, "scrollLimitX"))), i(lv, "targetX"));
        e.press('4').frames(6).release('4').frames(3);
        assertEquals("turned left", 8192, i(p, "facing"));

        // A ledge: a floor's left end two rows above a floor the hero stands on, facing it.
        int lx = 0;
        int ly = 0;
        // Rows start at 67 and step by 24. A cell qualifies when its pixel is empty, the pixel
        // below is solid and the tile 48 px up (x>>3, (y>>3)-6) is 15; for y 67 that is tile row
        // 8-6 = 2.
        for (int y = 67; y < i(lv, "heightPx") && lx == 0; y += 24) {
            for (int x = 4; x < i(lv, "widthPx"); x += 16) {
                if (e.probe(x, y) == -1 && e.probe(x, y + 1) != -1
                        && (Short) e.call(lv, "tileAt", x >> 3, (y >> 3) - 6) == 15) {
                    lx = x;
                    ly = y;
                    break;
                }
            }
        }
        assertTrue("level 1 has a ledge to climb", lx > 0);
        e.hero(lx, ly, 0);
        e.tap('5').frames(40);
        // A climb lifts the hero by two 24-pixel rows, 48 px.
        assertEquals("climbed onto the ledge", ly - 48, i(p, "y"));
        assertEquals(0, i(p, "state"));

        int sx = i(lv, "spawnX");
        int sy = i(lv, "spawnY");
        // Checks that nothing solid is in the 96 px above the spawn, so the hero falls the full
        // four rows onto the spawn floor.
        for (int y = sy - 96; y <= sy; y++) {
            assertEquals("free fall above the spawn", -1, e.probe(sx, y));
        }
        e.hero(sx, sy - 96, 0);
        assertTrue(e.until(() -> i(p, "state") == 8, 40));
        assertEquals("four rows of fall cost a life", 2, i(p, "health"));
    }

    /**
     * Potions: from 2 lives, kinds 0, 1 and 2 should leave 5, 1 and 3 lives, and only DOWN drinks
     * one; kind 2 is refused at 3 lives. The checks then go on to a plate and its gate, and a
     * loose floor that falls on a guard.
     */
    @Test
    public void j7PotionsPlateAndGateLooseFloor() throws Exception {
        start();
        int[] after = {5, 1, 3};
        boolean[] seen = new boolean[3];
        for (int n = 0; n < e.i("levelCount"); n++) {
            for (Object pk : (Object[]) e.get(e.go(n).level(), "pickups")) {
                int kind = i(pk, "kind");
                if (kind < 3) {
                    e.hero(i(pk, "x"), i(pk, "y"), 0);
                    e.set(p, "health", 2);
                    assertFalse("drunk only with down", (Boolean) e.frames(3).get(pk, "activated"));
                    if (kind == 2) {
                        e.set(p, "health", 3);
                        e.press(Emu.DOWN).frames(2).release(Emu.DOWN).frames(3);
                        assertFalse("no potion past 3 lives", (Boolean) e.get(pk, "activated"));
                        e.set(p, "health", 2);
                    }
                    e.press(Emu.DOWN).frames(2).release(Emu.DOWN).frames(20);
                    assertEquals("lives after potion kind " + kind, after[kind], i(p, "health"));
                    assertTrue((Boolean) e.get(pk, "dead"));
                    seen[kind] = true;
                }
            }
        }
        assertTrue("potions of each kind", seen[0] && seen[1] && seen[2]);

        Object plate = e.with("levers")[0];
        Object gate = e.get(plate, "target");
        // 24 px left of the closed gate and 1 px up, so canMove(24, 0) reaches the gate.
        e.hero(i(gate, "x") - 24, i(gate, "y") - 1, 0);
        assertFalse("a closed gate blocks", (Boolean) e.call(p, "canMove", 24, 0));
        e.call(p, "move", 40, 0);
        assertTrue("move stops at it", (Boolean) e.get(p, "moved") && i(p, "x") < i(gate, "x"));
        e.hero(i(plate, "x"), i(plate, "y") - 2, 0);
        assertTrue("the plate opens its gate", e.until(() -> i(gate, "state") == 2, 60));
        e.hero(i(gate, "x") - 24, i(gate, "y") - 1, 0);
        assertTrue((Boolean) e.call(p, "canMove", 24, 0));
        // The gate may stay open for waitLimit frames; 40 more are allowed for it to close.
        assertTrue("closes after its wait", e.until(() -> i(gate, "state") == 0, i(gate, "waitLimit") + 40));
        assertFalse((Boolean) e.call(p, "canMove", 24, 0));

        Object floor = e.with("crawlers")[0];
        Object guard = ((Object[]) e.get(e.level(), "chasers"))[0];
        int x = i(floor, "x");
        int y = i(floor, "y");
        int below = y + 1;
        // Goes down from the floor to the last empty pixel above solid ground, where the guard is
        // set so the falling floor lands on it.
        while (e.probe(x, below + 1) == -1) {
            below++;
        }
        e.set(guard, "x", x);
        e.set(guard, "y", below);
        // Six pixels above the floor's y puts the hero on it, so it shakes within 3 frames.
        e.hero(x, y - 6, 0);
        assertTrue("shakes", e.until(() -> i(floor, "state") == 1, 3));
        assertTrue("falls", e.until(() -> i(floor, "y") > y, 40));
        assertTrue("crushes", e.until(() -> i(guard, "health") == 0, 20));
    }

    /**
     * The hero draws the sword 60 px from the first guard found, waits for the guard to close in
     * and take one life, then strikes with '5' until the guard's health is 0.
     */
    @Test
    public void j8SwordFightUntilTheGuardFalls() throws Exception {
        start();
        Object g = e.with("chasers")[0];
        e.hero(i(g, "x") - 60, i(g, "y"), 0);
        e.tap('0');
        assertTrue("sword drawn", e.until(() -> i(p, "state") == 16, 20));
        assertTrue("the guard approaches", e.until(() -> i(g, "state") == 4, 40));
        assertTrue(i(g, "x") < i(p, "x") + 60);
        assertSame("its lives shown", g, e.get("livesOverlay"));
        e.set(g, "lastHopTime", 0L);
        // lastAttackTime is set 1 ms past shortCooldown ago, so a strike is allowed on the next
        // frames.
        e.set(g, "lastAttackTime", System.currentTimeMillis() - (Long) e.get(g, "shortCooldown") - 1);
        assertTrue("hops in to strike", e.until(() -> i(p, "health") == 2, 30));
        for (int k = 0; k < 12 && i(g, "health") > 0; k++) {
            e.until(() -> i(p, "state") == 16, 30);
            // Each round resets both of the guard's timers to now before the hero strikes; twelve
            // rounds at most.
            e.set(g, "lastHopTime", System.currentTimeMillis());
            e.set(g, "lastAttackTime", System.currentTimeMillis());
            e.tap('5').frames(8);
        }
        assertEquals("struck down", 0, i(g, "health"));
        assertTrue(e.until(() -> (Boolean) e.get(g, "dead"), 200));
    }

    /**
     * Spikes 44 px below the hero kill it (state 11). The respawn is at the spawn with 3 lives,
     * and after two frames on the checkpoint it is at the checkpoint.
     */
    @Test
    public void j9DeathRespawnsAtSpawnThenAtTheCheckpoint() throws Exception {
        start();
        Object spikes = e.with("minions")[0];
        Object lv = e.level();
        e.hero(i(spikes, "x"), i(spikes, "y") - 44, 0);
        assertTrue("spikes kill", e.until(() -> i(p, "state") == 11, 20));
        assertTrue(e.until(() -> i(p, "state") == 0, 60));
        assertEquals(i(lv, "spawnX"), i(p, "x"));
        assertEquals(i(lv, "spawnY"), i(p, "y"));
        assertEquals(3, i(p, "health"));

        e.hero(i(lv, "checkpointX"), i(lv, "checkpointY"), 0);
        e.frames(2);
        e.hero(i(spikes, "x"), i(spikes, "y") - 44, 0);
        assertTrue(e.until(() -> i(p, "state") == 11, 20));
        assertTrue(e.until(() -> i(p, "state") == 0, 60));
        assertEquals("past the checkpoint", i(lv, "checkpointX"), i(p, "x"));
        assertEquals(i(lv, "checkpointY"), i(p, "y"));
    }

    /**
     * The hint of the first path point shows when the hero stands there; switching tips off in the
     * in-game menu and resuming hides it.
     */
    @Test
    public void j10TipsShowTheHintNearItsPoint() throws Exception {
        start().go(0);
        e.hero(((short[][]) e.get("pathX"))[0][0], ((short[][]) e.get("pathY"))[0][0], 0);
        String hint = ((String[][]) e.get("hints"))[0][0];
        assertTrue(e.frames(1).text.toString(), e.shows(hint));
        e.key(Emu.SOFT).pick(5).pick(0);
        assertFalse("tips off", e.frames(1).shows(hint));
    }

    /** Puts the hero at the goal and plays until the level times show. */
    private void finish(Emu x) {
        Object lv = x.level();
        // The second trap of a level is taken as its exit door, which should shut (state 1) within
        // 3 frames of the hero reaching the goal.
        Object door = ((Object[]) x.get(lv, "traps"))[1];
        x.hero(x.i(lv, "goalX"), x.i(lv, "goalY"), 0);
        assertTrue("the exit door closes", x.until(() -> x.i(door, "state") == 1, 3));
        assertTrue(x.until(() -> x.i("state") == 11, 60));
    }

    /**
     * Record byte 14 holds the next level (1 after level 1, 0 after the last), byte 17 the
     * profile, and byte 0 the first level's best time.
     */
    @Test
    public void j12LevelCompleteSavesAndContinueResumesAfterARestart() throws Exception {
        start().go(0);
        finish(e);
        assertTrue(e.frames(1).text.toString(), e.shows("Level Time") && e.shows("Best Time") && e.shows("Total Time"));
        byte[] r = e.record();
        assertEquals("saved level: the next", 1, r[14]);
        assertEquals("profile", 2, r[17]);
        assertEquals("best time of level 1 under a minute", 0, r[0]);
        e.key(Emu.RIGHT).frames(1);
        assertEquals(6, e.i("state"));
        // The story text separates pages with a backslash, so the first page shown is the text
        // before the first one.
        assertTrue(e.text.toString(), e.shows(((String) e.get("pendingText")).split("\\\\")[0]));
        for (int k = 0; k < 9 && e.i("state") == 6; k++) {
            e.frames(1).key(Emu.RIGHT);
        }
        e.frames(2);
        assertEquals("a key on the last page starts the next level", 4, e.i("state"));
        assertEquals(1, e.i("currentLevel"));

        e.stop();
        restarted = new Emu(e.store);
        restarted.set(restarted.canvas, "stateStart", 0L);
        // On the restarted run, title action 1 continues at the saved level 1.
        restarted.frames(2).key(Emu.RIGHT).pick(1).frames(2);
        assertEquals("Continue", 1, restarted.i("currentLevel"));
        assertEquals(4, restarted.i("state"));
        int last = restarted.i("levelCount") - 1;
        finish(restarted.go(last));
        restarted.key(Emu.RIGHT).key(Emu.FIRE);
        assertEquals("after the last level the title", 2, restarted.i("state"));
        assertEquals(0, restarted.record()[14]);
    }

    /**
     * After each quiet(), only the event that follows can set a sound playing. The indexes
     * asserted are 4 guard hit, 5 clang, 3 guard death, 1 gate and 2 level start and finish.
     */
    @Test
    public void j15EachEventPlaysItsSound() throws Throwable {
        start();
        Object g = e.with("chasers")[0];
        e.quiet();
        e.call(g, "takeDamage");
        assertTrue("guard hit", e.playing(4));
        e.quiet();
        e.call(g, "setState", 7, 8);
        assertTrue("clang", e.playing(5));
        e.quiet();
        // With health at 1, one more hit leaves the guard dead, which is the event for the death
        // sound.
        e.set(g, "health", 1);
        e.call(g, "takeDamage");
        assertTrue("guard death", e.playing(3));

        Object plate = e.with("levers")[0];
        Object gate = e.get(plate, "target");
        e.quiet();
        e.hero(i(plate, "x"), i(plate, "y") - 2, 0);
        e.until(() -> i(gate, "frameIndex") == 1, 20);
        assertTrue("gate", e.playing(1));

        e.quiet();
        e.go(0);
        assertTrue("level start", e.playing(2));
        e.quiet();
        Object lv = e.level();
        e.hero(i(lv, "goalX"), i(lv, "goalY"), 0);
        e.until(() -> e.i("state") == 11, 60);
        assertTrue("finish: the level start sound unless 7 levels", e.playing(2));

        // Finishes the level, picks chooser entry 15, and from the in-game menu goes back to the
        // title; that profile's menu sound is 8 indexes higher, at 15.
        e.key(Emu.RIGHT).key(Emu.FIRE).frames(2).key(Emu.SOFT).pick(19).pick(15);
        e.quiet();
        e.set("startTime", 0L);
        e.frames(1).key(Emu.SOFT).pick(10);
        assertTrue("menu, 8 slots higher on the 6600", e.playing(7 + 8));
    }
}
