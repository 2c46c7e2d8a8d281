package app.engine;

import java.util.Random;

public final class RandomUtil {

    private static final Random random = new Random();

    /**
     * Each counter is shared by every caller. With n of 1 or less, every call returns true; with n
     * = 3, the third call does.
     */
    private static int steps = 0;

    private static int cycles = 0;

    /** Counts one step per call and returns true on every n-th call. */
    public static final boolean stepReached(int n) {
        if (++steps < n) {
            return false;
        }
        steps = 0;
        return true;
    }

    /** Same as stepReached, with its own counter. */
    public static final boolean cycleReached(int n) {
        if (++cycles < n) {
            return false;
        }
        cycles = 0;
        return true;
    }

    /** A uniform integer in [0, n). */
    public static final int randomBelow(int n) {
        return random.nextInt(n);
    }
}
