package app.ids;

/**
 * Contains application level resource ID's.
 *
 */
abstract public class AppResIds
{
    /**
     * Compile-time constants: callers inline these values and must be recompiled after changes.
     */
    public static final int appIcon = 2131230929;
    public static final int splashImage = 2131231300;
    public static final int launcherIcon = 2131231390;
}
