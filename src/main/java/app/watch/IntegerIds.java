/*
 * Holds four integer resource ids as public static, non-final ints.
 */
package app.watch;

/**
 * Raw resource ids.
 */
public abstract class IntegerIds {
    public static int integerA = 2131558433;
    public static int integerB = 2131558434;
    public static int integerC = 2131558518;
    public static int integerD = 2131558536;
}
