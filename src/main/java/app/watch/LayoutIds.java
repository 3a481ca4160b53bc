/*
 * Holds two layout resource ids as public static, non-final ints.
 */
package app.watch;

/**
 * Raw resource ids.
 */
public abstract class LayoutIds {
    public static int layoutMain = 2130903044;
    public static int layoutSettings = 2130903046;
}
