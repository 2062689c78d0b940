/*
 * Loads screen size, layout bytes and the device's key codes from a binary resource into static
 * fields, then turns raw key events into a bitmask that game code polls. The constructor is the
 * only path into readConfig, so the fields stay at their zero defaults until a GameConfig has been
 * built. pressKey and releaseKey set and clear one bit per recognised key. isActionPressed and
 * consumeKey test those bits and can wipe the whole mask once a match is consumed. All state is
 * static, so every instance and caller shares one keyState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class GameConfig {

	/**
	 * Reads the whole configuration at once and closes the stream afterwards. Building a second
	 * instance reads the resource again and overwrites every static field.
	 */
	public GameConfig(String resourceName) {
	    DataInputStream dataInput = ResourceUtil.openStream(resourceName);
	    GameConfig.readConfig(dataInput);
	    ResourceUtil.closeStream(dataInput);
	}
    
    // --- Screen / layout ---
    public static short screenWidth;
    /**
     * halfWidth and halfHeight are not read from the resource. readConfig computes them as the
     * screen size shifted right by one.
     */
    public static short halfWidth;
    public static short screenHeight;
    public static short halfHeight;
    /**
     * orientation 0 makes the left soft key count as fire in isActionPressed, and any other value
     * makes it the right soft key.
     */
    public static byte orientation;
    public static byte layoutPadding;
    public static byte layoutSpacing;

    // --- Platform key codes ---
    public static byte keySoftLeft, keySoftRight, keySelect,
                       keyUp, keyDown, keyLeft, keyRight,
                       keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8,
                       keyNum9, keyStar, keyNum0, keyPound;

    // --- Input state bitmask ---
    public static int keyState = 0;

    // --- Display font ---
    public static Font font = Font.getFont(0, 0, 8);

    // -------------------------------------------------------------------------
    // Key handling
    // -------------------------------------------------------------------------

    // Map an incoming key code to a bitmask flag; return 0 on match, 1 if unrecognised
    public static int pressKey(int keyCode) {
        // Bit layout: up, down, left and right use 0x01 to 0x08, select uses 0x10, the left soft
        // key 0x20 and the right one 0x40. Digit n uses 0x80 << n, so 0 gives 0x80, 5 gives 0x1000
        // and 9 gives 0x10000. Star is 0x20000 and pound is 0x40000. Key fields are bytes, so only
        // key codes in the range -128..127 can ever match. The first matching branch wins.
        if (keyCode == keyNum0) {
            keyState |= 0x80;
        } else if (keyCode == keyNum1) {
            keyState |= 0x100;
        } else if (keyCode == keyNum2) {
            keyState |= 0x200;
        } else if (keyCode == keyUp) {
            keyState |= 0x01;
        } else if (keyCode == keyNum8) {
            keyState |= 0x8000;
        } else if (keyCode == keyDown) {
            keyState |= 0x02;
        } else if (keyCode == keyNum4) {
            keyState |= 0x800;
        } else if (keyCode == keyLeft) {
            keyState |= 0x04;
        } else if (keyCode == keyNum6) {
            keyState |= 0x2000;
        } else if (keyCode == keyRight) {
            keyState |= 0x08;
        } else if (keyCode == keySoftLeft) {
            keyState |= 0x20;
        } else if (keyCode == keyNum5) {
            keyState |= 0x1000;
        } else if (keyCode == keySelect) {
            keyState |= 0x10;
        } else if (keyCode == keyNum3) {
            keyState |= 0x400;
        } else if (keyCode == keySoftRight) {
            keyState |= 0x40;
        } else if (keyCode == keyStar) {
            keyState |= 0x20000;
        } else if (keyCode == keyPound) {
            keyState |= 0x40000;
        } else if (keyCode == keyNum7) {
            keyState |= 0x4000;
        } else if (keyCode == keyNum9) {
            keyState |= 0x10000;
        } else {
            // An unmatched code leaves keyState untouched and returns 1.
            return 1;
        }
        return 0;
    }

    /**
     * Clears the same bit that pressKey set for each key, so a held key stays set until its
     * release event arrives.
     */
    public static int releaseKey(int keyCode) {
        if (keyCode == keyNum0) {
            keyState &= ~0x80;
        } else if (keyCode == keyNum1) {
            keyState &= ~0x100;
        } else if (keyCode == keyNum2) {
            keyState &= ~0x200;
        } else if (keyCode == keyUp) {
            keyState &= ~0x01;
        } else if (keyCode == keyNum8) {
            keyState &= ~0x8000;
        } else if (keyCode == keyDown) {
            keyState &= ~0x02;
        } else if (keyCode == keyNum4) {
            keyState &= ~0x800;
        } else if (keyCode == keyLeft) {
            keyState &= ~0x04;
        } else if (keyCode == keyNum6) {
            keyState &= ~0x2000;
        } else if (keyCode == keyRight) {
            keyState &= ~0x08;
        } else if (keyCode == keyNum5) {
            keyState &= ~0x1000;
        } else if (keyCode == keySelect) {
            keyState &= ~0x10;
        } else if (keyCode == keySoftLeft) {
            keyState &= ~0x20;
        } else if (keyCode == keyNum3) {
            keyState &= ~0x400;
        } else if (keyCode == keySoftRight) {
            keyState &= ~0x40;
        } else if (keyCode == keyStar) {
            keyState &= ~0x20000;
        } else if (keyCode == keyPound) {
            keyState &= ~0x40000;
        } else if (keyCode == keyNum7) {
            keyState &= ~0x4000;
        } else if (keyCode == keyNum9) {
            keyState &= ~0x10000;
        } else {
            return 1;
        }
        return 0;
    }

    private static boolean isKeyBitSet(int mask) {
        // Every bit in mask must be set. A multi-bit mask therefore tests a key combination, not
        // any one of its keys.
        return (keyState & mask) == mask;
    }

    // Check whether key combination is down; optionally clears state
    public static boolean consumeKey(int mask, boolean clear) {
        if (isKeyBitSet(mask)) {
            // Clearing resets the entire mask, not just the matched bits. Other keys still held
            // down read as released until they are pressed again.
            if (clear) clearKeyState();
            return true;
        }
        return false;
    }

    // Map logical game action (0=UP, 1=DOWN, 2=LEFT, 4=RIGHT, 8=FIRE) to state bit
    public static boolean isActionPressed(int action, boolean clear) {
        // Each action accepts the direction key or its keypad digit: up or 2, down or 8, left or
        // 4, right or 6. Fire accepts select, 5 or a soft key. The first match returns, so with
        // clear set only that first match clears the state.
        switch (action) {
            case 0: // UP
                if (consumeKey(0x01, clear)) return true;
                if (consumeKey(0x200, clear)) return true;
                break;
            case 1: // DOWN
                if (consumeKey(0x02, clear)) return true;
                if (consumeKey(0x8000, clear)) return true;
                break;
            case 2: // LEFT
                if (consumeKey(0x04, clear)) return true;
                if (consumeKey(0x800, clear)) return true;
                break;
            case 4: // RIGHT
                if (consumeKey(0x08, clear)) return true;
                if (consumeKey(0x2000, clear)) return true;
                break;
            case 8: // FIRE
                if (consumeKey(0x10, clear)) return true;
                if (consumeKey(0x1000, clear)) return true;
                // Only one soft key acts as fire, and orientation decides which.
                if (orientation == 0) {
                    if (consumeKey(0x20, clear)) return true;
                } else {
                    if (consumeKey(0x40, clear)) return true;
                }
                break;
        }
        // Any action value other than 0, 1, 2, 4 or 8 falls through to false.
        return false;
    }

    private static void clearKeyState() {
        keyState = 0;
    }

    // -------------------------------------------------------------------------
    // Config file reader
    // -------------------------------------------------------------------------

    private static void readConfig(DataInputStream dataInput) {
        try {
            // The four leading bytes and the string that follows are read only to move past them.
            // Their values are discarded.
            dataInput.readByte();
            dataInput.readByte();
            dataInput.readByte();
            dataInput.readByte();
            ResourceUtil.readString(dataInput);

            screenWidth  = dataInput.readShort();
            screenHeight = dataInput.readShort();
            // A 240x320 screen gives halfWidth 120 and halfHeight 160.
            halfWidth    = (short)(screenWidth  >> 1);
            halfHeight   = (short)(screenHeight >> 1);

            orientation   = dataInput.readByte();
            layoutPadding = dataInput.readByte();
            layoutSpacing = dataInput.readByte();
            // This byte is read and discarded so the key codes that follow stay aligned.
            dataInput.readByte();

            // Nineteen key bytes come in this fixed order, which the resource must match.
            keySoftLeft = dataInput.readByte(); keySoftRight = dataInput.readByte(); keySelect = dataInput.readByte(); keyUp = dataInput.readByte(); keyDown = dataInput.readByte();
            keyLeft = dataInput.readByte(); keyRight = dataInput.readByte(); keyNum1 = dataInput.readByte(); keyNum2 = dataInput.readByte(); keyNum3 = dataInput.readByte();
            keyNum4 = dataInput.readByte(); keyNum5 = dataInput.readByte(); keyNum6 = dataInput.readByte(); keyNum7 = dataInput.readByte(); keyNum8 = dataInput.readByte();
            keyNum9 = dataInput.readByte(); keyStar = dataInput.readByte(); keyNum0 = dataInput.readByte(); keyPound = dataInput.readByte();
        } catch (Exception e) {
        	// A read failure is only logged. Fields read before the error keep their new values,
        	// and the rest keep their previous or zero values.
        	DebugLog.log("read phone error");
        }
    }
}
