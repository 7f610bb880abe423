package app.res;

/**
 * Attribute id arrays. The index constants below are positions within fragmentAttrs and
 * fragmentContainerViewAttrs, so reordering either array breaks them.
 */
public final class StyleableIds {

    public static final int[] colorStateListItemAttrs = { android.R.attr.color, android.R.attr.alpha,
            android.R.attr.lStar, 2130903087, 2130903378 };

    public static final int[] fontFamilyAttrs = { 2130903336, 2130903337,
            2130903338, 2130903339, 2130903340, 2130903341, 2130903342 };

    public static final int[] fontFamilyFontAttrs = { android.R.attr.font, android.R.attr.fontWeight,
            android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
            2130903334, 2130903343, 2130903344, 2130903345, 2130903762 };

    public static final int[] fragmentAttrs = { android.R.attr.name, android.R.attr.id, android.R.attr.tag };

    /**
     * fragmentContainerViewAttrs reuses ids from fragmentAttrs at different positions. Each index
     * constant applies only to its own array.
     */
    public static final int[] fragmentContainerViewAttrs = { android.R.attr.name, android.R.attr.tag };

    public static final int[] gradientColorAttrs= { android.R.attr.startColor, android.R.attr.endColor,
            android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY,
            android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor,
            android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY };

    public static final int[] gradientColorItemAttrs = { android.R.attr.color, android.R.attr.offset };

    // Indices into fragmentAttrs.
    public static final int FRAGMENT_NAME = 0;
    public static final int FRAGMENT_ID = 1;
    public static final int FRAGMENT_TAG = 2;

    // Indices into fragmentContainerViewAttrs.
    public static final int FRAGMENT_CONTAINER_VIEW_NAME = 0;
    public static final int FRAGMENT_CONTAINER_VIEW_TAG = 1;
}
