/*
 * Drives the screens and menus of the running MIDlet through its canvas. Each test builds an Emu,
 * paints frames on the test thread, sends key codes and reads or sets game fields by name, then
 * checks the state number, menu mode, menu position and the strings drawn. Timed screens are
 * hurried by moving the stored start times back rather than by waiting. One test stops its first
 * run and starts a second one on the same record store, so that the saved record is read back on
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The jobs of the screens and menus (JOBS.md J1-J5, J11, J13, J14), played through the canvas. */
public class MenuJobsTest {
    private Emu e;
    private Emu restarted;

    @After
    public void stop() throws Exception {
        // After j1, e and restarted point to the same run; the second stop finds its game thread
        // already dead and only lets the event thread go.
        for (Emu x : new Emu[] {e, restarted}) {
            if (x != null) {
                x.stop();
            }
        }
    }

    /**
     * Credits stay up until about 2 s after stateStart; without a record they lead to the phone
     * chooser (menu mode 2), and with one they lead straight to the title.
     */
    @Test
    public void j1CreditsForTwoSecondsThenChooserOrWithARecordTheTitle() throws Exception {
        e = new Emu();
        assertEquals(1, e.frames(1).i("state"));
        assertTrue(e.text.toString(), e.shows("PRINCE OF PERSIA"));
        // Sleeps until 1 s after the credits began: if stateStart was 300 ms ago, it sleeps 700
        // ms, halfway through the 2 s.
        Emu.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - (Long) e.get("stateStart"))));
        assertEquals("credits still up before 2 s", 1, e.frames(1).i("state"));
        // Another 1.1 s takes the credits past 2 s, and the next frames leave them.
        Emu.sleep(1100);
        e.frames(3);
        assertTrue("no record: the phone chooser", (Boolean) e.get("inMenu"));
        assertEquals(2, e.i("menuMode"));
        assertTrue(e.text.toString(), e.shows("Choose Phone") && e.shows("3650"));

        // A stored record whose byte 17 is 5; after the restart phoneProfile reads 5, the value
        // j14 also finds at that byte.
        e.record(new byte[] {10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 0, 1, 1, 5, 0, 0, 0});
        e.stop();
        restarted = new Emu(e.store);
        // A zero start time makes the credits' 2 s long over, so six frames reach the title (state
        // 2).
        restarted.set(restarted.canvas, "stateStart", 0L);
        restarted.frames(6);
        assertEquals(2, restarted.i("state"));
        assertFalse("a record: no chooser", (Boolean) restarted.get("inMenu"));
        assertTrue(restarted.text.toString(), restarted.shows("PRESS ANY KEY"));
        assertEquals(5, restarted.i("phoneProfile"));
        // pages() works on e, so e must be the restarted run from here on.
        e = restarted;
        assertEquals("the saved profile's hints", "Press left, right to walk", ((String[][]) e.get("hints"))[0][0]);
        assertEquals("the saved profile's About pages", 2, pages(11).size());
        // A saved record with profile 0 must, once loaded, fall back to the profile that
        // detectPlatform picks; the byte cast makes both sides boxed Bytes.
        e.set("phoneProfile", 0);
        e.call(e.canvas, "saveProgress", false);
        e.call(e.canvas, "loadProgress");
        assertEquals("a record without a profile: detection", e.call(e.canvas, "detectPlatform"), (byte) e.i("phoneProfile"));
    }

    /**
     * UP from the first chooser entry lands on the entry that the drawn text names as the unknown
     * phone. The confirmation then holds the menu (mode 3, cursor fixed) until 2 s after
     * startTime, which the test sets back by 1 s and then by 2.1 s.
     */
    @Test
    public void j2ChooserSetsTheProfileFirstRunAndInPlay() throws Exception {
        e = new Emu();
        e.set(e.canvas, "stateStart", 0L);
        e.frames(2).key(Emu.UP).key(Emu.FIRE).frames(1);
        assertEquals("Other: detection", e.call(e.cls("Game"), "detectPlatform"), (byte) e.i("phoneProfile"));
        assertTrue(e.text.toString(), e.shows("Profile selected") && e.shows("I don't know/Other"));
        e.set("startTime", System.currentTimeMillis() - 1000);
        int confirmed = e.i("menuPos");
        e.key(Emu.DOWN);
        assertEquals("the confirmation stays", confirmed, e.i("menuPos"));
        assertEquals("still confirming before 2 s", 3, e.frames(1).i("menuMode"));
        e.set("startTime", System.currentTimeMillis() - 2100);
        assertEquals(2, e.frames(1).i("state"));
        assertFalse((Boolean) e.get("inMenu"));

        // SOFT opens the in-game menu, and action 19 reaches the chooser as state 16; entry 17
        // then sets profile 5, whose hints and keys are checked in play.
        e.go(0).key(Emu.SOFT).pick(19);
        assertEquals(16, e.i("state"));
        e.pick(17).set("startTime", 0L);
        assertEquals("back in play", 4, e.frames(1).i("state"));
        assertEquals(5, e.i("phoneProfile"));
        assertEquals("Press left, right to walk", ((String[][]) e.get("hints"))[0][0]);
        // The char '5' is sent as key code 53, a digit key and not a game action.
        e.press('5');
        assertTrue("5 jumps on the N-Gage", (Boolean) e.get("jumpHeld"));
    }

    /**
     * The title menu has eight entries, positions 0 to 7, so UP from 0 goes to 7 and DOWN goes
     * back to 0. Sound, tips and the chooser are each reached by their action code.
     */
    @Test
    public void j3TitleMenuWrapsAndActs() throws Exception {
        e = new Emu().profile(2);
        e.key(Emu.RIGHT).frames(1);
        assertTrue((Boolean) e.get("inMenu"));
        assertTrue(e.text.toString(), e.shows("New Game"));
        e.key(Emu.UP).frames(1);
        assertEquals("up from the top wraps to the last", 7, e.i("menuPos"));
        e.key(Emu.DOWN);
        assertEquals(0, e.i("menuPos"));
        e.pick(3).frames(1);
        assertFalse((Boolean) e.get("soundOn"));
        assertTrue(e.text.toString(), e.shows("Sound is OFF"));
        e.pick(5).frames(1);
        assertFalse((Boolean) e.get("tipsOn"));
        assertTrue(e.text.toString(), e.shows("Tips are OFF"));
        e.pick(19).frames(1);
        assertEquals(2, e.i("menuMode"));
        assertTrue(e.text.toString(), e.shows("Choose Phone"));
        e.key(Emu.FIRE).set("startTime", 0L);
        e.frames(1).key(Emu.RIGHT).pick(9);
        assertEquals("New Game: the story", 3, e.i("state"));
    }

    /**
     * The number of About and Controls pages depends on the profile: two and four with profile 2,
     * three and five after chooser entry 13 is picked.
     */
    @Test
    public void j4AboutAndControlsPagesPerProfile() throws Exception {
        e = new Emu().profile(2);
        assertEquals(list("PRINCE OF PERSIA", "GAME DESIGN:"), pages(11));
        assertEquals(list("MOVEMENT:", "COMBAT:", "COMBO:", "EXIT"), pages(12));
        e.key(Emu.RIGHT).pick(19).pick(13).set("startTime", 0L);
        e.frames(1);
        assertEquals(list("PRINCE OF PERSIA", "GAME DESIGN:", "PROGRAMMING:"), pages(11));
        assertEquals(list("MOVEMENT:", "MOVEMENT:", "COMBAT:", "COMBO:", "EXIT AND SUSPEND"), pages(12));
    }

    /** Opens a title menu entry and turns its pages with a key until the title is back. */
    private List<String> pages(int action) {
        List<String> firsts = new ArrayList<>();
        e.key(Emu.RIGHT).pick(action);
        // Nine pages at most, so that a screen that never returns to the title ends the loop
        // instead of hanging the test.
        while (e.i("state") != 2 && firsts.size() < 9) {
            // The first string each page draws names that page.
            firsts.add(e.frames(1).text.get(0));
            e.key(Emu.RIGHT);
        }
        return firsts;
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    /**
     * The story shows three lines a page. RIGHT turns a page, FIRE skips the rest, and two frames
     * start level 1 at its spawn.
     */
    @Test
    public void j5NewGameStoryInPagesOfThreeThenLevelOne() throws Exception {
        e = new Emu().profile(2);
        e.key(Emu.RIGHT).pick(9).frames(1);
        assertEquals(3, e.i("state"));
        assertEquals(list("The sultan's wives", "have been kidnapped", "by the vizier to"), e.text);
        e.key(Emu.RIGHT).frames(1);
        assertEquals("carry out experiments", e.text.get(0));
        e.key(Emu.FIRE).frames(2);
        assertEquals(4, e.i("state"));
        assertEquals(0, e.i("currentLevel"));
        Object p = e.get("player");
        assertEquals(e.i(e.level(), "spawnX"), e.i(p, "x"));
        assertEquals(e.i(e.level(), "spawnY"), e.i(p, "y"));
    }

    /**
     * Menu actions 0, 7, 3, 5, 8 and 10 are resume, pause, the two toggles, restart and the main
     * menu. After a toggle the menu stays open, so the next pick follows straight on.
     */
    @Test
    public void j11InGameMenuResumePauseRestartMainMenu() throws Exception {
        e = new Emu().profile(2).go(0);
        e.key(Emu.SOFT).frames(1);
        assertTrue(e.text.toString(), e.shows("Resume") && (Boolean) e.get("inMenu"));
        e.pick(0);
        assertFalse((Boolean) e.get("inMenu"));
        // Fourteen frames bring the pause screen (state 12).
        e.key(Emu.SOFT).pick(7).frames(14);
        assertEquals(12, e.i("state"));
        assertTrue(e.text.toString(), e.shows("GAME PAUSED"));
        e.key(Emu.RIGHT);
        assertEquals("any key resumes", 4, e.i("state"));
        Object p = e.get("player");
        // The hero is moved off the spawn so that restarting the level shows up as a return to
        // spawnX.
        e.set(p, "x", e.i(p, "x") + 40);
        e.key(Emu.SOFT).pick(3).pick(5);
        assertFalse((Boolean) e.get("soundOn") || (Boolean) e.get("tipsOn"));
        e.pick(8).frames(2);
        assertEquals("restart: back at the spawn", e.i(e.level(), "spawnX"), e.i(p, "x"));
        assertEquals(4, e.i("state"));
        e.key(Emu.SOFT).pick(10);
        assertEquals(2, e.i("state"));
        assertNull(e.level());
    }

    /**
     * The cheats are typed as digit codes after SOFT. Typing a code a second time switches god
     * mode off again, and after teleport is on, '*' moves the hero to the level's goal.
     */
    @Test
    public void j13CheatsGodModeAndTeleport() throws Exception {
        e = new Emu().profile(2).go(0);
        Object p = e.get("player");
        e.key(Emu.SOFT).key('*', '4', '6', '3').frames(1);
        assertTrue((Boolean) e.get(p, "invincible"));
        assertTrue(e.text.toString(), e.shows("GOD MODE"));
        e.key(Emu.SOFT).key('*', '4', '6', '3');
        assertFalse((Boolean) e.get(p, "invincible"));
        e.key(Emu.SOFT).key('*', '8', '3', '5').frames(1);
        assertTrue(e.text.toString(), e.shows("TELEPORT ON. * TO USE"));
        e.key('*');
        assertEquals(e.i(e.level(), "goalX"), e.i(p, "x"));
        assertEquals(e.i(e.level(), "goalY"), e.i(p, "y"));
    }

    /**
     * Only here does the game thread run on its own. Putting a Form on the display hides the
     * canvas, which should pause the game within 3 s, and the exit entry (action 6) should save
     * and then end the MIDlet.
     */
    @Test
    public void j14HiddenCanvasPausesAndExitSavesAndEnds() throws Exception {
        e = new Emu().profile(2).go(0);
        e.release();
        Display.getDisplay(e.midlet).setCurrent(new Form("call"));
        // Waits on the game's own frames, since release() let the game thread go.
        Emu.await(() -> e.i("state") == 12, 3000);
        Display.getDisplay(e.midlet).setCurrent((Displayable) e.canvas);
        e.frames(1);
        assertTrue(e.text.toString(), e.shows("GAME PAUSED"));
        e.key(Emu.RIGHT).key(Emu.SOFT).pick(6).frames(1);
        byte[] r = e.record();
        // Byte 17 of the record holds the profile picked in profile(2).
        assertEquals("saved with the profile", 2, r[17]);
        // Lets the game thread run its exit, after which the static game field is cleared.
        e.release();
        Emu.await(() -> !e.running(), 3000);
        assertNull("the MIDlet ended", e.get(e.cls("PrinceOfPersia"), "game"));
    }
}
