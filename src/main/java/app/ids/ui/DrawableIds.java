package app.ids.ui;

/**
 * Contains application level resource ID's.
 *
 */
abstract public class DrawableIds
{
    /**
     * Compile-time constant: callers inline this value and must be recompiled after changes.
     */
    public static final int dialogIconId = 2131623937;
}
