package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource the theme's attribute refers to, or 0. */
    static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The theme's primary text colour, which icons and texts on its background take. */
    static int getForegroundColor(final Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    static Context createThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The active colour at the theme's disabled alpha, for controls that are off. */
    static int getInactiveColor(final Context context, final int activeColor) {
        final TypedValue value = new TypedValue();
        final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return (activeColor & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
