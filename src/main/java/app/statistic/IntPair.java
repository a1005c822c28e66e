/*
 * Immutable holder of two int values, set once in the constructor and read back through getters.
 */
package app.statistic;

/**
 * 整型二元组
 */
public class IntPair {
    private final int first;
    private final int second;

    public IntPair(int a, int b) {
        first = a;
        second = b;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }
}
