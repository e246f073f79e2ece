/*
 * Holds 1 through 6 and copies the first length of them into a new array.
 */
package app.speedtest;

public final class SequenceUtil {

    public static final int[] sequence = {1, 2, 3, 4, 5, 6};

    public static int[] copyPrefix(int length) {
        int[] copy = new int[length];
        System.arraycopy(sequence, 0, copy, 0, length);
        return copy;
    }
}
