package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view, the toolbar as the action bar with its
 * title, and hands the toolbar's colours to the screen once the views are in place.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, as named by its parent class names array, can be reached.
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when the array names a class of this package other than the
         * screen's own. The navigation style does not change the answer.
         */
        public boolean isReachable(final Context context, final String navigationStyle) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            final AndromoActivity activity = (AndromoActivity) context;
            for (final String name : activity.getParentClassNamesArray()) {
                final String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (final ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen's views are in place, with the toolbar's background colour and the
     * colour of its action items.
     */
    protected void onToolbarSwatchReady(final int color, final int actionItemColor) {
    }

    /** Called when a deferred ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // The swatch is handed over after onCreate of the subclass, whose views may be inflated
        // there, and before anything that onStart asks for.
        final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        final int actionItemColor = (themeId != 0
                ? ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId)) : -1);
        new Handler(Looper.getMainLooper()).post(() -> onToolbarSwatchReady(color, actionItemColor));
    }

    /** Sets the toolbar's title. */
    protected void setToolbarTitle(final int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Completes the options menu that the screen inflated.
     *
     * @param addCommonItems whether the screen wants the app's common items; this app has none
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
