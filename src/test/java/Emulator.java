import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in a headless MicroEmulator in this JVM, presses keys as a user would and reads
 * the game's static state through the MIDlet's own class loader.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet again in this emulator (a new class loader, so fresh statics; same record stores). */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        if (!running()) {
            throw new IllegalStateException("MIDlet did not start");
        }
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMBO3");
    }

    /** The record the game saved in its store "bo_save". */
    static byte[] record() {
        try {
            return MIDletBridge.getRecordStoreManager().openRecordStore("bo_save", false).getRecord(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one of the game's private static routines by name, from the test thread. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : game().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void start(String... options) {
        String[] args = new String[options.length + 5];
        args[0] = "--quiet";
        args[1] = "--resizableDevice";
        args[2] = "128";
        args[3] = "128";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "GloftMBO3";
        Headless.main(args);
        if (!running()) {
            throw new IllegalStateException("MIDlet did not start");
        }
    }

    /** Starts, answers yes to the sound question and leaves the title: the main menu is shown. */
    static void startToMenu(String... options) {
        start(options);
        waitForScreen(12, 20000);
        press(SOFT_LEFT);
        waitForScreen(2, 3000);
        press(FIRE);
        if (!waitForScreen(4, 3000)) {
            throw new IllegalStateException("no main menu");
        }
    }

    static Class<?> game() {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String name) {
        try {
            Field f = game().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = game().getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int screen() {
        return getInt("currentScreen");
    }

    /** Waits until the emulator's event thread has handled what was queued before. */
    static void sync() {
        CountDownLatch latch = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(latch::countDown);
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A tap: pressed, then released, then a few frames so the game has seen it. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sync();
        sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sync();
        sleep(150);
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    static boolean waitForScreen(int id, long ms) {
        return waitFor(() -> screen() == id, ms);
    }
}
