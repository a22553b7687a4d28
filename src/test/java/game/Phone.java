/*
 * Runs the game inside the test JVM. start launches MicroEmulator's headless runner on
 * game.cMIDlet and waits for a new MIDlet of that class, and the constructor waits for its Display
 * to show something, which it keeps as the canvas. Game fields are found by name through the
 * MIDlet's own class loader, so they are the ones the running game uses. Instance fields are read
 * and written on the canvas object. Keys are delivered by calling keyPressed and keyReleased on
 * the canvas reflectively, and await and frames poll the game state rather than sleep for fixed
 * times.
 */
package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts cMIDlet in MicroEmulator, headless and in-process, presses keys on its canvas and reads
 * or sets the game's fields through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Negative codes are passed to keyPressed as they stand for the arrows, select and soft keys;
     * HASH is the code of '#', and digit keys are pressed as their chars, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, HASH = 35;

    final Object canvas;
    private final ClassLoader loader;

    private Phone(MIDlet midlet) throws Exception {
        loader = midlet.getClass().getClassLoader();
        Object current = null;
        // Polls every 5 ms for up to 30 s; whatever the Display first shows is taken as the
        // canvas, and its class is not checked.
        for (long end = System.currentTimeMillis() + 30000; current == null; Thread.sleep(5)) {
            current = Display.getDisplay(midlet).getCurrent();
            if (System.currentTimeMillis() > end) {
                fail("the game canvas never showed");
            }
        }
        canvas = current;
    }

    /** Starts a fresh copy of the game, as the phone does. */
    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The MIDlet current before the launch is remembered so the loop waits for a different
        // one, not one left over from an earlier start.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"game.cMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (long end = System.currentTimeMillis() + 30000; midlet == before
                || !midlet.getClass().getName().equals("game.cMIDlet"); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet never started");
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return new Phone(midlet);
    }

    /** Starts the game and waits for the main menu. */
    static Phone menu() throws Exception {
        Phone phone = start();
        phone.await("the menu", () -> phone.num("GameCanvas", "screenState") == 1);
        return phone;
    }

    /** Starts the game, waits for the menu and starts play on stage 0. */
    static Phone play() throws Exception {
        Phone phone = menu();
        phone.press(SELECT);
        // Play is ready once the start screen (12) has also handed out its 3 potions.
        phone.await("play", () -> phone.num("GameCanvas", "screenState") == 3
                && phone.num("GameWorld", "potions") == 3);
        return phone;
    }

    /** Ends the game's loop (screen 13), as the exit notice does, and waits for the MIDlet to go. */
    void end() throws Exception {
        set("GameCanvas", "screenState", (byte) 13);
        await("the MIDlet to be destroyed", () -> get("cMIDlet", "game") == null);
    }

    void press(int keyCode) throws Exception {
        // A key is delivered only once the game's inputDelay counter is 0.
        await("keys to be taken", () -> num("GameCanvas", "inputDelay") == 0);
        call("keyPressed", keyCode);
    }

    void release(int keyCode) throws Exception {
        call("keyReleased", keyCode);
    }

    void call(String method, Object... args) throws Exception {
        // A single argument is always looked up as an int parameter, e.g. keyPressed(int), so only
        // no-argument methods or methods taking one int can be called.
        Method m = canvas.getClass().getDeclaredMethod(method,
                args.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, args);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void await(String what, Condition condition) throws Exception {
        // The condition is checked before the first 2 ms sleep, so one that already holds returns
        // at once. After 20 s the test fails, and exceptions from the condition pass straight
        // through.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /** Waits until the game's loop has drawn n more frames. */
    void frames(int n) throws Exception {
        // A frame is counted as a change in lastFrameTime. If the loop is stopped, the wait fails
        // after await's 20 s.
        for (int i = 0; i < n; i++) {
            long last = (Long) get("GameCanvas", "lastFrameTime");
            await("a frame", () -> (Long) get("GameCanvas", "lastFrameTime") != last);
        }
    }

    private Field field(String owner, String name) throws Exception {
        Field f = loader.loadClass("game." + owner).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the game; instance fields are read from the canvas. */
    Object get(String owner, String name) throws Exception {
        Field f = field(owner, name);
        // Static fields are read with a null target and instance fields on the canvas.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
    }

    int num(String owner, String name) throws Exception {
        return number(get(owner, name));
    }

    private static int number(Object value) {
        // Booleans become 1 or 0 and any other value must be a Number, e.g. a byte energy of 48
        // gives 48.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    void set(String owner, String name, Object value) throws Exception {
        Field f = field(owner, name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
    }

    /** A field of enemies[slot]. */
    int enemy(int slot, String name) throws Exception {
        // Each sprite's field is looked up on the sprite's own class, not through the loader.
        Object sprite = java.lang.reflect.Array.get(get("GameCanvas", "enemies"), slot);
        Field f = sprite.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return number(f.get(sprite));
    }

    /** The colour of one pixel on the phone's screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares with 0xRRGGBB constants such as the
        // potion colour in JobsTest.
        return rgb[0] & 0xffffff;
    }
}
