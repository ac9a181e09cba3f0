import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a MIDlet the way MicroEmulator starts it headless, and drives it through the host: keys
 * and commands go through the display's event queue, and the screen is read from the host's
 * display image.
 */
public abstract class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** GameCanvas screens (screen) and play stages (mission). */
    static final int LOAD = 2, COVER = 3, MENU = 4, HELP = 6, PLAY = 10, PAUSE = 14, ABOUT = 16;
    static final int INTRO = 0, RUNNING = 2, CLEAR = 3, WON = 4, LOST = 5;

    protected GameMIDlet midlet;

    protected GameCanvas game;

    protected void start(Class midletClass) {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midletClass.getName() });
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    /** Starts paid: the game's cover. */
    protected void startPaid() {
        start(PaidGameMIDlet.class);
        game = (GameCanvas) current();
    }

    /** Starts paid and leaves the cover by a key: the main menu. */
    protected void startAtMenu() {
        startPaid();
        waitFor(game, "screen", COVER, 2000);
        key(FIRE);
        waitFor(game, "screen", MENU, 2000);
    }

    /** Moves the main menu's cursor to an item and picks it. */
    protected void choose(int item) {
        while (getInt(game, "cursor") != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: new game or continue, through the intro, to play behind the start tip. */
    protected void enterPlay(int item) {
        choose(item);
        waitFor(game, "screen", PLAY, 5000);
        key(FIRE);
        waitFor(game, "mission", RUNNING, 5000);
    }

    /** From play: the pause menu, then its fourth item, 回主菜单. */
    protected void leaveToMenu() {
        key(SOFT_LEFT);
        waitFor(game, "screen", PAUSE, 1000);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    protected DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    protected Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Presses and releases a key, and returns once the host has handled it. */
    protected void key(int keyCode) {
        host().keyPressed(keyCode);
        host().keyReleased(keyCode);
        settle();
    }

    /**
     * Waits until the display's event queue has run everything posted before, and what that
     * posted in turn (a command that sets a screen).
     */
    protected void settle() {
        runSerially();
        runSerially();
    }

    private void runSerially() {
        final boolean[] done = { false };
        midlet.display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // An exit ends the MIDlet's event queue: nothing more to wait for then.
            while (!done[0] && System.currentTimeMillis() < end && MIDletBridge.getCurrentMIDlet() == midlet) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        assertTrue("event queue idle", done[0] || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Colour (0xRRGGBB) of one pixel of the host's screen; -1 before the first paint. */
    protected int pixel(int x, int y) {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            EmulatorContext context = (EmulatorContext) get(display, "context");
            J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
            if (screen == null) {
                return -1;
            }
            int[] rgb = new int[1];
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for a condition, with a deadline; the game ticks every 100 ms. */
    protected static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitFor(final Object target, final String name, final int value, long millis) {
        waitFor(name + " == " + value, millis, new Condition() {
            public boolean holds() {
                return getInt(target, name) == value;
            }
        });
    }

    protected void waitForPixel(final int x, final int y, final int rgb, long millis) {
        waitFor("pixel " + Integer.toHexString(rgb), millis, new Condition() {
            public boolean holds() {
                return pixel(x, y) == rgb;
            }
        });
    }

    /** Records of "GameRecord": {count, sound flag, level}, or none while it is empty. */
    static int[] readRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameRecord", true);
        try {
            if (store.getNumRecords() == 0) {
                return new int[0];
            }
            DataInputStream sound = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            DataInputStream level = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            return new int[] { store.getNumRecords(), sound.readBoolean() ? 1 : 0, level.readInt() };
        } finally {
            store.closeRecordStore();
        }
    }

    static Field field(Class type, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    boolean flag(String name) {
        return ((Boolean) get(game, name)).booleanValue();
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
