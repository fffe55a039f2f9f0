package app.ids.ui;

/**
 * Contains application level resource ID's.
 *
 */
abstract public class ViewIds
{
    /**
     * Compile-time constants: callers inline these values and must be recompiled after changes.
     */
    public static final int dialogTitleId = 2131296258;
    public static final int dialogButtonId = 2131296307;
}
