import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of floating signed numbers drawn as blocky 4x7 glyphs. Each spawn takes a free slot,
 * and each draw call moves it until its lifetime runs out.
 */
public final class DigitPopups {

    // Maximum number of concurrent floating-number effects
    public int slotCount = 5;

    // Active slot state — null digitSlots[i] means the slot is free
    public int[][] digitSlots = new int[slotCount][];   // each element = one digit [0-9]
    /**
     * All slot arrays are sized from slotCount when the object is built, so changing slotCount
     * afterwards makes the loops run past or short of them.
     */
    public int[]   slotX      = new int[slotCount];
    public int[]   slotY      = new int[slotCount];
    public int[]   digitSize  = new int[slotCount];     // draw size in pixels
    public int[]   slotColor  = new int[slotCount];
    public boolean[] slotHasSign        = new boolean[slotCount];
    public boolean[] slotPositive       = new boolean[slotCount];  // true=plus sign, false=minus sign
    public int[]   slotDirection = new int[slotCount];  // ALIGN_LEFT/RIGHT/UP/DOWN
    public int[]   slotSpeed     = new int[slotCount];
    public long[]  slotLifetime  = new long[slotCount]; // ms until auto-expire
    public long[]  slotStartTime = new long[slotCount]; // currentTimeMillis at spawn

    // Segment on/off tables for digits 0-9, minus (10) and plus (11) on a 4x7 grid
    // Each int is one of the 7 rows; its 4 nibbles are the 4 columns,
    // column 0 in the highest nibble

    private static int[][] digitPatterns = new int[][] {
	    new int[]{0x1111, 0x1001, 0x1001, 0x1001, 0x1001, 0x1001, 0x1111},  // 0 outer ring
	    new int[]{0x0100, 0x0100, 0x0100, 0x0100, 0x0100, 0x0100, 0x0100},  // 1 single column
	    new int[]{0x1111, 0x0001, 0x0001, 0x1111, 0x1000, 0x1000, 0x1111},  // 2
	    new int[]{0x1111, 0x0001, 0x0001, 0x1111, 0x0001, 0x0001, 0x1111},  // 3
	    new int[]{0x1001, 0x1001, 0x1001, 0x1111, 0x0001, 0x0001, 0x0001},  // 4 left-top + right column
	    new int[]{0x1111, 0x1000, 0x1000, 0x1111, 0x0001, 0x0001, 0x1111},  // 5
	    new int[]{0x1111, 0x1000, 0x1000, 0x1111, 0x1001, 0x1001, 0x1111},  // 6
	    new int[]{0x1111, 0x0001, 0x0001, 0x0001, 0x0001, 0x0001, 0x0001},  // 7 top bar + right column
	    new int[]{0x1111, 0x1001, 0x1001, 0x1111, 0x1001, 0x1001, 0x1111},  // 8 ring with middle bar
	    new int[]{0x1111, 0x1001, 0x1001, 0x1111, 0x0001, 0x0001, 0x0001},  // 9
	    new int[]{0x0000, 0x0000, 0x0000, 0x1111, 0x0000, 0x0000, 0x0000},  // 10 horizontal center bar
	    new int[]{0x0000, 0x0010, 0x0010, 0x1111, 0x0010, 0x0010, 0x0000},  // 11 cross / plus
    };

    // Returns true when (col, row) of digitPatterns[digitIndex][patternRow] is ON
    // col, row in [0..3], [0..6] as described above
    private static boolean isSegmentOn(int digitIndex, int patternRow, int col) {
        // Column indexes past 3 read as off. patternRow must be 0..6 and digitIndex 0..11, or the
        // lookup throws.
        if (col > 3) return false;
        int pattern = digitPatterns[digitIndex][patternRow];
        int bit = 0;
        switch (col) {
            // Each nibble holds 0 or 1, so masking the whole nibble tests one cell. Example: row
            // 0x1001 has columns 0 and 3 on.
            case 0: bit = pattern & 0xF000; break;
            case 1: bit = pattern & 0x0F00; break;
            case 2: bit = pattern & 0x00F0; break;
            case 3: bit = pattern & 0x000F; break;
        }
        return bit != 0;
    }

    // -------------------------------------------------------------------------
    // Slot management
    // -------------------------------------------------------------------------

    // Return first free slot index, or -1 if all full
    private int findFreeSlot() {
        // The lowest free index wins. When all slots are busy the spawn is dropped.
        for (int i = 0; i < slotCount; i++) {
            if (digitSlots[i] == null) return i;
        }
        return -1;
    }

    public final void clearAll() {
        for (int i = 0; i < slotCount; i++) digitSlots[i] = null;
    }

    // Spawn a floating number with a random movement direction
    // Returns slot index or -1 on failure
    public final int spawn(int value, int x, int y, int size, int color) {
        // Speed is 1 pixel per draw call and lifetime is 1000 ms.
        return spawnAt(value, x, y, size, color, randomMoveMode(), 1, 1000);
    }

    // 随机一个移动模式，返回值是供 spawnAt(dir) 使用的方向常量。
    //   返回0 → dir=16(ALIGN_UP)   向上飘
    //   返回1 → dir=20(UP|LEFT)    向左上
    //   返回2 → dir=24(UP|RIGHT)   向右上
    //   返回3 → dir=4 (ALIGN_LEFT) 向左
    //   返回4 → dir=8 (ALIGN_RIGHT)向右
    //   返回5 → dir=32(ALIGN_DOWN) 向下
    //   返回6 → dir=36(DOWN|LEFT)  向左下
    //   返回7 → dir=40(DOWN|RIGHT) 向右下
    private static int randomMoveMode() {
        // The result is 0..8, and both 0 and 8 map to up, so upward drift has 2/9 odds and every
        // other direction 1/9.
        int mode = MathUtil.randomBelow(9);
        switch (mode) {
            case 0: return ALIGN_UP;                   // 16  向上
            case 1: return ALIGN_UP | ALIGN_LEFT;     // 20  向左上
            case 2: return ALIGN_UP | ALIGN_RIGHT;    // 24  向右上
            case 3: return ALIGN_LEFT;                 // 4   向左
            case 4: return ALIGN_RIGHT;                // 8   向右
            case 5: return ALIGN_DOWN;                 // 32  向下
            case 6: return ALIGN_DOWN | ALIGN_LEFT;   // 36  向左下
            case 7: return ALIGN_DOWN | ALIGN_RIGHT;  // 40  向右下
            case 8: return ALIGN_UP;                   // 兜底
        }
        return ALIGN_UP;
    }

    // Full spawn with explicit direction, speed, and lifetime (milliseconds)
    // value >= 0 → plus sign, value < 0 → minus sign
    public static final int ALIGN_LEFT  = 4;
    /**
     * These values equal Graphics.LEFT, RIGHT, TOP and BOTTOM, and each uses its own bit, so an up
     * or down bit ORed with left or right gives a distinct diagonal code.
     */
    public static final int ALIGN_RIGHT = 8;
    public static final int ALIGN_UP    = 16;
    public static final int ALIGN_DOWN  = 32;

    private int spawnAt(int value, int x, int y, int size, int color,
                        int direction, int speed, int lifetimeMs) {
        int slot = findFreeSlot();
        // With the pool full it returns -1 and nothing is shown.
        if (slot < 0) return -1;

        int absVal = MathUtil.abs(value);
        // Zero takes the plus sign. Example: -35 gives a minus sign and digits {3, 5}.
        if (value < 0) {
            slotPositive[slot] = false;
        } else {
            slotPositive[slot] = true;
        }
        slotHasSign[slot] = true;
        digitSize[slot]      = size;
        slotDirection[slot]  = direction;
        slotX[slot]          = x;
        slotY[slot]          = y;
        slotColor[slot]      = color;
        slotSpeed[slot]      = speed;
        slotLifetime[slot]   = lifetimeMs;
        slotStartTime[slot]  = System.currentTimeMillis();
        // Written last because a non-null entry is what marks the slot live.
        digitSlots[slot]     = toDigits(absVal);
        return slot;
    }

    private static int[] toDigits(int value) {
        // Expects a non-negative value. Example: 305 gives {3, 0, 5}, and 0 gives {0}.
        String s = "" + value;
        int[] result = new int[s.length()];
        for (int i = 0; i < s.length(); i++) {
            result[i] = Integer.parseInt(s.substring(i, i + 1));
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Animation tick
    // -------------------------------------------------------------------------

    // Horizontal advance per digit in pixels
    private int digitPixelWidth(int slot) {
        // Example: size 2 gives 10 pixels per digit.
        return digitSize[slot] * 5;  // 4 col + 1 gap
    }

    private void moveSlot(int slot) {
        // Directions outside the eight listed codes leave the slot still. Movement happens once
        // per draw call, so speed is pixels per frame, not per second.
        switch (slotDirection[slot]) {
            case ALIGN_LEFT:
                slotX[slot] -= slotSpeed[slot]; break;
            case ALIGN_RIGHT:
                slotX[slot] += slotSpeed[slot]; break;
            case ALIGN_UP:
                slotY[slot] -= slotSpeed[slot]; break;
            case ALIGN_DOWN:
                slotY[slot] += slotSpeed[slot]; break;
            case (ALIGN_UP | ALIGN_LEFT):
                slotX[slot] -= slotSpeed[slot];
                slotY[slot] -= slotSpeed[slot]; break;
            case (ALIGN_UP | ALIGN_RIGHT):
                slotX[slot] += slotSpeed[slot];
                slotY[slot] -= slotSpeed[slot]; break;
            case (ALIGN_DOWN | ALIGN_LEFT):
                slotX[slot] -= slotSpeed[slot];
                slotY[slot] += slotSpeed[slot]; break;
            case (ALIGN_DOWN | ALIGN_RIGHT):
                slotX[slot] += slotSpeed[slot];
                slotY[slot] += slotSpeed[slot]; break;
        }
    }

    // Render all active slots and advance their positions
    public final void draw(Graphics g) {
        // The clip is widened to the full screen and left that way for the caller.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        for (int slot = 0; slot < slotCount; slot++) {
            if (digitSlots[slot] == null) continue;

            g.setColor(slotColor[slot]);
            int gap      = digitPixelWidth(slot);   // pixels between digit columns

            int dSize = digitSize[slot];

            // Draw the sign (plus or minus) in front of the number
            if (slotHasSign[slot]) {
                // The sign sits at slotX, and digit d starts at slotX + gap * (d + 1). Example:
                // size 2 at x 100 puts the sign at 100, the first digit at 110 and the second at
                // 120.
                int signIndex = slotPositive[slot] ? 11 : 10;
                for (int col = 0; col < 4; col++) {
                    for (int r = 0; r < 7; r++) {
                        if (isSegmentOn(signIndex, r, col)) {
                            g.fillRect(
                                slotX[slot] + col * dSize,
                                slotY[slot] + r   * dSize,
                                dSize, dSize);
                        }
                    }
                }
            }

            // Draw each digit of the number
            for (int d = 0; d < digitSlots[slot].length; d++) {
                for (int col = 0; col < 4; col++) {
                    for (int r = 0; r < 7; r++) {
                        if (isSegmentOn(digitSlots[slot][d], r, col)) {
                            g.fillRect(
                                gap + slotX[slot] + col * dSize + d * gap,
                                slotY[slot] + r * dSize,
                                dSize, dSize);
                        }
                    }
                }
            }

            // Expire slot after lifetime elapses, else advance position
            if (System.currentTimeMillis() - slotStartTime[slot] >= slotLifetime[slot]) {
                // The expiry check comes after drawing, so a slot is shown once more on the frame
                // it expires.
                digitSlots[slot] = null;
            } else {
                moveSlot(slot);
            }
        }
    }
}
