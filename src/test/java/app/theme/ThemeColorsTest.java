/*
 * Checks that ThemeColors.resolveThemeColor reads colorPrimary through a context wrapped in the
 * AppTheme style, returning the packed ARGB int with full alpha, 0xFFFFC107.
 */
package app.theme;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import com.mdku.sis.llamenosapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    @Test
    public void readsAColourOfTheAppTheme() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertEquals(0xFFFFC107, ThemeColors.resolveThemeColor(androidx.appcompat.R.attr.colorPrimary, context));
    }
}
