package viewelements;

/**
 * One element read from an inflated RemoteViews.
 */
public abstract class ViewElement {
}
