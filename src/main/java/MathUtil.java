/*
 * Static integer helpers shared through one Random instance: bounded random numbers, min, max and
 * abs, an integer ratio, an inclusive rectangle overlap test, and a quarter-wave sine table for
 * integer trigonometry.
 */
import java.util.Random;

/**
 * Static integer PRNG and general utilities.
 */
public final class MathUtil {

    private static final Random random = new Random();

    // Fixed-point ratio: (value * scale) / total, with unit multiplier
    public static final int proportion(int value, int total, int scale, int unit) {
        if (total == 0) return 0;
        // Uses integer division, so the result truncates. With value 30, total 120, scale 100 and
        // unit 1, the steps are 3000 / 120, giving 25. A total of 0 returns 0 instead of dividing.
        return value * scale * unit / total / unit;
    }

    public static final int randomBelow(int limit) {
        // Takes the absolute value of a random int and reduces it modulo limit, giving 0..limit-1.
        // A limit of 0 throws ArithmeticException.
        return abs(randomInt()) % limit;
    }

    public static final int randomInRange(int a, int b) {
        if (b == a) return a;
        // Both ends are included. For a=3 and b=5 this calls randomBelow(3) and adds 3, giving 3,
        // 4 or 5.
        return randomBelow(b - a + 1) + a;
    }

    public static final int max(int x, int y) {
        return (x > y) ? x : y;
    }

    public static final int min(int x, int y) {
        return (x > y) ? y : x;
    }

    public static final int abs(int x) {
        return x >= 0 ? x : -x;
    }

    public static final boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Each test uses a strict comparison, so rectangles whose edges just touch, or that sit
        // one unit apart, still count as intersecting.
        if (ax + aw < bx) return false;
        if (ax > bx + bw) return false;
        if (ay + ah < by) return false;
        return (ay <= by + bh);
    }

    private static int randomInt() {
        return random.nextInt();
    }

    // -------------------------------------------------------------------------
    // Sine table: 91 entries for 0..90 degrees, sine scaled to 256
    // Used for integer trig.
    // -------------------------------------------------------------------------
    public static short[] sineTable = new short[91];

    static {
        // Indexed by whole degrees from 0 to 90, with 256 as full scale. Entry 90 is 256 and entry
        // 30 is 127.
        sineTable[0]  = 0;   sineTable[1]  = 4;   sineTable[2]  = 8;
        sineTable[3]  = 13;  sineTable[4]  = 17;  sineTable[5]  = 22;
        sineTable[6]  = 26;  sineTable[7]  = 31;  sineTable[8]  = 35;
        sineTable[9]  = 40;  sineTable[10] = 44;  sineTable[11] = 48;
        sineTable[12] = 53;  sineTable[13] = 57;  sineTable[14] = 61;
        sineTable[15] = 66;  sineTable[16] = 70;  sineTable[17] = 74;
        sineTable[18] = 79;  sineTable[19] = 83;  sineTable[20] = 87;
        sineTable[21] = 91;  sineTable[22] = 95;  sineTable[23] = 100;
        sineTable[24] = 104; sineTable[25] = 108; sineTable[26] = 112;
        sineTable[27] = 116; sineTable[28] = 120; sineTable[29] = 124;
        sineTable[30] = 127; sineTable[31] = 131; sineTable[32] = 135;
        sineTable[33] = 139; sineTable[34] = 143; sineTable[35] = 146;
        sineTable[36] = 150; sineTable[37] = 154; sineTable[38] = 157;
        sineTable[39] = 161; sineTable[40] = 164; sineTable[41] = 167;
        sineTable[42] = 171; sineTable[43] = 174; sineTable[44] = 177;
        sineTable[45] = 181; sineTable[46] = 184; sineTable[47] = 187;
        sineTable[48] = 190; sineTable[49] = 193; sineTable[50] = 196;
        sineTable[51] = 198; sineTable[52] = 201; sineTable[53] = 204;
        sineTable[54] = 207; sineTable[55] = 209; sineTable[56] = 212;
        sineTable[57] = 214; sineTable[58] = 217; sineTable[59] = 219;
        sineTable[60] = 221; sineTable[61] = 223; sineTable[62] = 226;
        sineTable[63] = 228; sineTable[64] = 230; sineTable[65] = 232;
        sineTable[66] = 233; sineTable[67] = 235; sineTable[68] = 237;
        sineTable[69] = 238; sineTable[70] = 240; sineTable[71] = 242;
        sineTable[72] = 243; sineTable[73] = 244; sineTable[74] = 246;
        sineTable[75] = 247; sineTable[76] = 248; sineTable[77] = 249;
        sineTable[78] = 250; sineTable[79] = 251; sineTable[80] = 252;
        sineTable[81] = 252; sineTable[82] = 253; sineTable[83] = 254;
        sineTable[84] = 254; sineTable[85] = 255; sineTable[86] = 255;
        sineTable[87] = 255; sineTable[88] = 255; sineTable[89] = 255;
        sineTable[90] = 256;
    }
}
