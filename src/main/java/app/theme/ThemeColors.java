package app.theme;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColors {

    /**
     * Returns the theme's color for the attribute, or 0 if it is unset. The array is recycled even
     * when reading throws.
     */
    public static int resolveThemeColor(int res_id, Context context) {
        TypedArray taColor =
            context.obtainStyledAttributes(new int[]{res_id});
        try{
            int valor = taColor.getColor(0, 0);
            return valor;
        }finally {
            taColor.recycle();
        }

    }
}
