/*
 * Fixed integer drawable resource ids for three icons, used by name instead of through R.
 */
package app.res;

public final class DrawableIds {
    public static final int iconSmall = 2131231052;
    public static final int iconLarge = 2131231260;
    public static final int iconBadge = 2131231408;
}
