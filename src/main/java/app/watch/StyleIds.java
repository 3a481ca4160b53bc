package app.watch;

/**
 * Raw resource ids.
 */
public abstract class StyleIds {
    /**
     * Not final, so this is not a compile-time constant and can be reassigned at run time.
     */
    public static int styleA = 2131623936;
}
