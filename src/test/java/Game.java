import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameLet in MicroEmulator's headless host, as the emulator starts it, presses keys on its
 * canvas and reaches the game's objects, which live in the emulator's class loader, by reflection.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final ClassLoader loader;
    final Object canvas;

    Game() {
        Headless.main(new String[] {"--rms", "memory", "GameLet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = get("GameLet.canvas");
    }

    /** Waits for the main menu with its four entries. */
    Game atMainMenu() {
        await("main menu", () -> state() == 6 && num("mainMenu.count") == 4);
        return this;
    }

    /** Starts a new game from the main menu and waits for the town. */
    Game inTown() {
        atMainMenu().press(FIRE);
        await("town", () -> state() == 9);
        return this;
    }

    /** Ends the game loop, which hands the MIDlet back to the emulator. */
    void close() {
        Array.setByte(get("GameLoop.actionHistory"), 0, (byte) 3);
        await("game loop end", this::ended);
    }

    /** Whether the MIDlet has ended and handed back to the emulator. */
    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    int state() {
        return Array.getByte(get("GameLoop.actionHistory"), 0);
    }

    /** A static field as "Class.field", or a path of fields from the canvas, as "player.mapX". */
    Object get(String path) {
        String[] names = path.split("\\.");
        boolean isStatic = Character.isUpperCase(path.charAt(0));
        Object value = isStatic ? names[0] : canvas;
        for (int i = isStatic ? 1 : 0; i < names.length; i++) {
            value = get(value, names[i]);
        }
        return value;
    }

    /** A field of an object, or a static one when target is a class name. */
    Object get(Object target, String name) {
        try {
            return field(typeOf(target), name).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(String path) {
        return ((Number) get(path)).intValue();
    }

    void set(Object target, String name, Object value) {
        try {
            field(typeOf(target), name).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method on an object, or a static one when target is a class name. */
    Object call(Object target, String name, Object... args) {
        Object on = target instanceof String ? null : target;
        for (Class<?> c = typeOf(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(on, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    Object make(String className, Object... args) {
        for (Constructor<?> c : cls(className).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length && fits(c.getParameterTypes(), args)) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no constructor for " + className);
    }

    /** Presses a key, holds it until the game has read it (or a few frames), then lets go. */
    Game press(int keyCode) {
        call(canvas, "keyPressed", keyCode);
        long end = System.currentTimeMillis() + 400;
        while (num("GameConfig.keyState") != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        call(canvas, "keyReleased", keyCode);
        sleep(120);
        return this;
    }

    /** Holds a key down until the condition holds. */
    Game hold(int keyCode, String what, BooleanSupplier until) {
        call(canvas, "keyPressed", keyCode);
        try {
            await(what, until);
        } finally {
            call(canvas, "keyReleased", keyCode);
        }
        sleep(120);
        return this;
    }

    /** Holds a key down for a while. */
    Game hold(int keyCode, long ms) {
        call(canvas, "keyPressed", keyCode);
        sleep(ms);
        call(canvas, "keyReleased", keyCode);
        sleep(120);
        return this;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The class of an object, or the game class that a name names. */
    private Class<?> typeOf(Object target) {
        return target instanceof String ? cls((String) target) : target.getClass();
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isPrimitive()) {
                t = Array.get(Array.newInstance(t, 1), 0).getClass();
            }
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
