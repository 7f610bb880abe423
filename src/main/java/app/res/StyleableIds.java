package app.res;

/**
 * Attribute id arrays. The index constants below are positions within textAttrs and layoutAttrs,
 * so reordering either array breaks them.
 */
public final class StyleableIds {

    public static final int[] viewAttrs = { 16843173, 16843551, 16844359,
            2130903087, 2130903378 };

    public static final int[] buttonAttrs = { 2130903336, 2130903337,
            2130903338, 2130903339, 2130903340, 2130903341, 2130903342 };

    public static final int[] toolbarAttrs = { 16844082, 16844083,
            16844095, 16844143, 16844144, 2130903334,
            2130903343, 2130903344, 2130903345, 2130903762 };

    public static final int[] textAttrs = { 16842755, 16842960, 16842961 };

    /**
     * layoutAttrs reuses ids from textAttrs at different positions. Each index constant applies
     * only to its own array.
     */
    public static final int[] layoutAttrs = { 16842755, 16842961 };

    public static final int[] listAttrs= { 16843165, 16843166, 16843169, 16843170,
            16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
            16844050, 16844051 };

    public static final int[] imageAttrs = { 16843173, 16844052 };

    // Indices into textAttrs.
    public static final int TEXT_BACKGROUND = 0;
    public static final int TEXT_GRAVITY = 1;
    public static final int TEXT_TAG = 2;

    // Indices into layoutAttrs.
    public static final int LAYOUT_BACKGROUND = 0;
    public static final int LAYOUT_GRAVITY = 1;
}
