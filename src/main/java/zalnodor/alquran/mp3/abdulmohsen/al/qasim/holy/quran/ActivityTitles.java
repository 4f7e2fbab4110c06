package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The string NAME_activity_title of the screen class NAME at the index; the app's label for
     * an index outside the array.
     */
    static String getTitle(final Context context, final int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            final int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                    context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
