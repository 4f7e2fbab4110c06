/*
 * Launches the app's launcher activity under Robolectric on a fresh Device, optionally with no
 * active network and with extra intent values, and checks the first screen it shows. launch takes
 * the launch intent from the package manager, builds and sets up that activity, then settles the
 * device so the services get the intents the screen started; PlaybackTest reuses launch and text.
 * The test checks the idle player bar, its theme colours and every row of the track list, then
 * recreates the activity and checks the new instance the same way.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the manifest's launcher activity on the device, as a tap on the app's icon does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Audio510456> launch(final Device device, final boolean online, final Intent extras)
            throws ClassNotFoundException {
        // Connectivity is only changed when offline; an online launch keeps whatever active
        // network the shadow already reports.
        final ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // A null active network makes the app see no connection at all.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity the manifest names.
        final Intent intent = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A launcher class that cannot be loaded throws ClassNotFoundException out of launch.
        final Class<? extends AppCompatActivity> type =
                (Class<? extends AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
        // The cast through Object is needed because buildActivity returns a controller of the
        // wildcard type; it holds only while the launcher activity is Audio510456.
        final ActivityController<Audio510456> controller =
                (ActivityController<Audio510456>) (Object) Robolectric.buildActivity(type, intent).setup();
        // Without settling, intents the screen started in onCreate, onStart or onResume would not
        // yet have reached their services.
        device.settle();
        return controller;
    }

    static String text(final View root, final int id) {
        // The view must exist and be a TextView, else this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineStartShowsPlayerAndEveryTrackAndSurvivesRotation() throws Exception {
        final Device device = new Device();
        // Launching as from the notification keeps playback idle, so the bar shows the no-track
        // state checked below.
        final Intent fromNotification = new Intent().putExtra("fromNotification", true);
        final ActivityController<Audio510456> controller = launch(device, false, fromNotification);
        Audio510456 activity = controller.get();

        assertEquals(activity.getString(R.string.Audio510456_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // With nothing loaded, both the elapsed and total times read 0:00.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        // The expected colours are derived from the theme rather than fixed values, so they follow
        // the app's attributes.
        final int primary = ThemeUtils.getAttrColor(activity, R.attr.colorPrimary);
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        final int foreground = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(activity,
                ThemeUtils.getAttrResourceId(activity, R.attr.toolbar_theme)));
        assertEquals(foreground, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());

        final String[] titles = activity.getResources().getStringArray(R.array.Audio510456_track_titles);
        final String[] descriptions = activity.getResources().getStringArray(R.array.Audio510456_track_descriptions);
        // Round 0 checks the first instance, round 1 the instance the first recreate produced; the
        // second recreate is not checked.
        for (int round = 0; round < 2; round++) {
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // this relies on every row being bound.
                final View row = list.findViewHolderForAdapterPosition(i).itemView;
                assertEquals(titles[i], text(row, R.id.row_title));
                assertEquals(descriptions[i], text(row, R.id.row_subtitle));
            }
            // recreate stands in for a rotation and makes a new activity, so the reference must be
            // fetched again.
            controller.recreate();
            device.settle();
            activity = controller.get();
        }
    }
}
