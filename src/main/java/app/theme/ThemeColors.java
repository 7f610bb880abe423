/*
 * Resolves one theme attribute to a color through a one-element TypedArray and gives 0 when the
 * attribute has no color. The array is recycled in finally even if getColor throws.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColors {

    public static int resolveThemeColor(int attrId, Context context) {
        TypedArray taColor =
            context.obtainStyledAttributes(new int[]{attrId});
        try{
            return taColor.getColor(0, 0);
        }finally {
            taColor.recycle();
        }

    }
}
