package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad space
 * hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadInto(final Activity activity, final LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
