package app.watch;

/**
 * Raw resource ids.
 */
public abstract class ColorIds {
    /**
     * Not final, so this can be reassigned and cannot serve as a switch case label.
     */
    public static int colorAccent = 2131099717;
}
