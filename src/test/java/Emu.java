import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet started the way MicroEmulator starts it (headless, in-process, through its MIDlet
 * class loader, record store in memory). hold() parks the game thread in serviceRepaints by
 * blocking the emulator's event thread, so frames, keys and reads run on the test thread, one
 * at a time; the game's members are reached by name.
 */
class Emu {
    /**
     * Negative codes, so they never equal the digit and '*' codes the tests pass as chars.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    final MIDlet midlet;
    final ClassLoader loader;
    final Object canvas;
    final RecordStoreManager store;
    /** The strings the last frames() drew. */
    final List<String> text = new ArrayList<>();
    private final Thread thread;
    /**
     * No permits at first: the task hold() posts to the event thread waits on this until release()
     * adds one.
     */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Only the test thread reads and writes this, so a second hold() posts no second blocking
     * task.
     */
    private boolean held;
    /**
     * Only drawString leaves a trace and the other overridden calls draw nothing, so text holds
     * exactly what a frame wrote.
     */
    private final Graphics screen = new Graphics() {
        public void drawString(String s, int x, int y, int anchor) { text.add(s); }
        public void setClip(int x, int y, int w, int h) { }
        public void clipRect(int x, int y, int w, int h) { }
        public void setColor(int rgb) { }
        public void setColor(int r, int g, int b) { }
        public void setFont(Font font) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawImage(Image img, int x, int y, int anchor) { }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
    };

    /** A first start: a new record store. */
    Emu() throws Exception {
        this(null);
    }

    /** With the store of an earlier run, a restart on that run's saved record. */
    Emu(RecordStoreManager restart) throws Exception {
        // The threads alive before the start, so the search below cannot pick the game thread of
        // an earlier Emu still running.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Headless.main's steps, with the store of an earlier run handed over before the start.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList<>(java.util.Arrays.asList("--rms", "memory", "--resizableDevice", "176",
            "208", "--propertiesjad", "prince.jad", "--quiet", "PrinceOfPersia")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        // Set before initMIDlet, so the game's first load reads the earlier run's record.
        if (restart != null) {
            emulator.setRecordStoreManager(restart);
        }
        emulator.initMIDlet(true);
        store = MIDletBridge.getRecordStoreManager();
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // Looked up through the MIDlet loader, because the test classpath's copy of the class
        // would be a different class with its own statics.
        canvas = get(cls("PrinceOfPersia"), "game");
        // The game thread must be inside Game.run before its stack is searched.
        await(() -> i("state") >= 1, 10000);
        Thread found = null;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                // When no new thread shows Game.run, thread stays null and hold, stop and running
                // throw NullPointerException.
                if (!before.contains(e.getKey()) && s.getClassName().equals("Game") && s.getMethodName().equals("run")) {
                    found = e.getKey();
                }
            }
        }
        thread = found;
    }

    /**
     * The condition is tested before the clock, so one that holds when time runs out still passes;
     * it is polled every 5 ms.
     */
    static void await(BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so lambdas and chained calls need not declare it.
            throw new RuntimeException(e);
        }
    }

    /** Blocks the event thread, then waits until the game thread waits in serviceRepaints for it. */
    void hold() {
        if (held) {
            return;
        }
        // The event thread signals once it is inside the task; only then can the game thread be
        // found waiting on it.
        Semaphore blocked = new Semaphore(0);
        Display.getDisplay(midlet).callSerially(() -> {
            blocked.release();
            gate.acquireUninterruptibly();
        });
        blocked.acquireUninterruptibly();
        // Waits up to 5 s for the game thread to wait in serviceRepaints; from then on, paints and
        // keys on the test thread cannot race it.
        await(() -> {
            for (StackTraceElement s : thread.getStackTrace()) {
                if (s.getMethodName().equals("serviceRepaints")) {
                    return thread.getState() == Thread.State.WAITING;
                }
            }
            return false;
        }, 5000);
        held = true;
    }

    /** Lets the game thread run its own frames again. */
    void release() {
        if (held) {
            // Cleared before the permit, so the next hold() posts a new blocking task instead of
            // returning at once.
            held = false;
            gate.release();
        }
    }

    /** Ends the run as the exit state does (cleanup, destroyApp) and waits for the game thread. */
    void stop() throws InterruptedException {
        // The flag is set while the game thread is still parked; release lets it run on, see the
        // flag and end within the 5 s join.
        if (thread.isAlive()) {
            set("exitRequested", true);
            release();
            thread.join(5000);
        }
        // Frees the event thread also when the game thread had already ended; does nothing when
        // nothing is held.
        release();
    }

    /** Paints n frames as Game.run does (the six unpaused level-start frames are one here). */
    Emu frames(int n) {
        hold();
        // Cleared once per call, so after frames(n) text holds the strings of all n frames in
        // paint order.
        text.clear();
        for (int k = 0; k < n; k++) {
            call(canvas, "paint", screen);
            set("paused", false);
        }
        return this;
    }

    boolean shows(String s) {
        return text.contains(s);
    }

    /** Presses and releases each key on the canvas. */
    Emu key(int... codes) {
        for (int c : codes) {
            // press holds first; the release follows at once with no frame between.
            press(c);
            call(canvas, "keyReleased", c);
        }
        return this;
    }

    /** A key held for one frame. */
    Emu tap(int code) {
        return press(code).frames(1).release(code);
    }

    /** Paints frame by frame until ok holds, at most max frames; tells whether it held. */
    boolean until(BooleanSupplier ok, int max) {
        // The condition is checked before each frame, and max 0 paints nothing; running out of
        // frames returns false rather than throwing.
        for (int k = 0; k < max && !ok.getAsBoolean(); k++) {
            frames(1);
        }
        return ok.getAsBoolean();
    }

    Emu press(int code) {
        // The key handler runs only while the game thread is parked, so it never races a frame.
        hold();
        call(canvas, "keyPressed", code);
        return this;
    }

    Emu release(int code) {
        call(canvas, "keyReleased", code);
        return this;
    }

    /** Cuts the credits short and picks phone profile p (1..6) in the chooser; ends on the title. */
    Emu profile(int p) {
        // The first frame shows the credits; stateStart 0 ends their time, and the next two frames
        // reach the chooser. Profile 1 needs no DOWN, and startTime 0 ends the confirmation wait.
        frames(1);
        set(canvas, "stateStart", 0L);
        frames(2);
        for (int k = 1; k < p; k++) {
            key(DOWN);
        }
        key(FIRE);
        set("startTime", 0L);
        return frames(1);
    }

    /** Level n (0-based) started the way the game starts one (state 7) and in play. */
    Emu go(int n) {
        // The level number is cast to byte because Field.set only widens, so an Integer for a byte
        // field throws IllegalArgumentException.
        hold();
        set("currentLevel", (byte) n);
        set("state", 7);
        return frames(2);
    }

    /** The first level, from the start of the level list, whose array of this name has objects. */
    Object[] with(String array) {
        for (int n = 0; n < i("levelCount"); n++) {
            // Each level is started in turn, so the level whose array is returned is the one left
            // loaded.
            Object[] a = (Object[]) get(go(n).level(), array);
            if (a != null && a.length > 0) {
                return a;
            }
        }
        throw new AssertionError("no level has " + array);
    }

    /** The title menu or in-game menu entry with this action code, reached by down and selected. */
    Emu pick(int action) {
        int[] items = ((int[][]) get("menuItems"))[i("menuMode")];
        // DOWN wraps, so items.length presses visit every entry; past that, the action is not in
        // this menu.
        for (int k = 0; items[i("menuPos")] != action; k++) {
            if (k == items.length) {
                throw new AssertionError("no menu entry " + action);
            }
            key(DOWN);
        }
        return key(FIRE);
    }

    /** Puts the hero at (x, y) standing, facing right (0) or left (8192). */
    Object hero(int x, int y, int facing) {
        Object p = get("player");
        set(p, "x", x);
        set(p, "y", y);
        set(p, "facing", facing);
        call(p, "setState", 0, 0);
        return p;
    }

    /** What the level holds at pixel (x, y): -1 empty, 3 outside, else the tile class. */
    int probe(int x, int y) {
        return (Integer) call(level(), "probeCell", x, y, false);
    }

    Object level() {
        return get("level");
    }

    boolean playing(int sound) {
        return (Integer) call(((Object[]) get("sounds"))[sound], "getState") == 0;
    }

    /**
     * Stops every sound (a tone is skipped while another one plays) and gives each a minute's
     * length, so that checking one right after its event is no race with the clock.
     */
    void quiet() throws Throwable {
        Object[] sounds = (Object[]) get("sounds");
        MethodHandle make = MethodHandles.publicLookup().findConstructor(sounds[0].getClass(),
            MethodType.methodType(void.class, byte[].class, int.class));
        for (int k = 0; k < i("soundCount"); k++) {
            // Built through the public constructor of the sounds' own class; only the first
            // soundCount entries are replaced.
            sounds[k] = make.invoke(new byte[60000], 1);
        }
    }

    /** The saved record, or null when there is none; a given record is stored first. */
    byte[] record(byte... put) throws Exception {
        String name = ((String[]) get("STORE_NAMES"))[i("storeIndex")];
        // Created when missing, so a run that never saved reads null instead of failing.
        RecordStore rs = store.openRecordStore(name, true);
        if (put.length > 0) {
            rs.addRecord(put, 0, put.length);
        }
        // No comparator is given, so with several records which one comes first is not fixed.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        byte[] r = e.hasNextElement() ? e.nextRecord() : null;
        rs.closeRecordStore();
        return r;
    }

    boolean running() {
        return thread.isAlive();
    }

    Class<?> cls(String name) {
        try {
            // Initialized through the MIDlet loader, for the same reason as canvas above.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String name) {
        return get(canvas, name);
    }

    int i(String name) {
        return i(canvas, name);
    }

    void set(String name, Object v) {
        set(canvas, name, v);
    }

    int i(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /** A field of o, or a static field when o is a class or the field is static. */
    Object get(Object o, String name) {
        try {
            // Static fields are read with a null receiver; a Class object's own fields are
            // therefore out of reach.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void set(Object o, String name, Object v) {
        try {
            field(o, name).set(o instanceof Class ? null : o, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) {
        // The first match walking up from the class wins, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls the method of o (a class for static ones) with this name and argument count. */
    Object call(Object o, String name, Object... args) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and argument count are compared, so of two overloads with equal
                // counts either may be called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // A method handle: Method.invoke would soon define an accessor class in the
                    // MIDlet class loader, which cannot load it.
                    m.setAccessible(true);
                    try {
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) {
                            // Instance methods get o as receiver; static ones take args as they
                            // are.
                            h = h.bindTo(o);
                        }
                        return h.invokeWithArguments(args);
                    } catch (RuntimeException | Error e) {
                        // Unchecked throwables pass through unchanged; checked ones are wrapped.
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
