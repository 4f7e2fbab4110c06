/*
 * Tests the track context menu. The "Track info" entry shows a progress dialog while a loader runs
 * and then an info dialog. The ringtone, notification and alarm entries pass through the
 * write-settings and storage permission prompts before SetRingtoneService copies the track and
 * broadcasts the result. A shadow of Activity replaces Robolectric's handling of managed dialogs
 * with Activity's own code, so dialogs are dismissed and restored on recreation. The entry helper
 * builds the context menu through a proxy so onCreateContextMenu fills a RoboMenu. Local servers
 * on 18000 and 18080 serve the stream status page and the web tracks; ShoutcastMetadata parsing is
 * tested on its own.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
// The extra (empty) package gives this class a sandbox of its own: one shared with other classes
// keeps their shadow of the activity, which a class-level shadow can't replace.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.trackinfo")
public class TrackInfoTest {

    /**
     * The device's managed dialogs as Android runs them. Robolectric's ShadowActivity keeps its own
     * map instead: its removeDialog dismisses nothing and a recreated activity gets no dialog back.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        /**
         * realActivity is the activity this shadow is attached to.
         */
        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        /**
         * The one-argument form forwards with null args, so both forms reach the real code.
         */
        @Implementation
        protected void showDialog(final int id) {
            showDialog(id, null);
        }

        /**
         * Activity's own dismissDialog hides the managed dialog; the shadow's version dismisses
         * nothing.
         */
        @Implementation
        protected void dismissDialog(final int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(final int id) {
            // Activity's own removeDialog drops the dialog, so it is not restored when the
            // activity is recreated.
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Row positions in the list: 0 is the asset track Al-Fatiha, 1 the web track Al-Baqarah, 3 the
     * live stream.
     */
    private static final int ASSET = 0, WEB = 1, LIVE = 3;
    /**
     * Group ids of the context menu entries; entry finds an item by its group.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, INFO = 6;
    /**
     * The dialog texts join their lines with the platform line separator.
     */
    private static final String NL = System.lineSeparator();

    /** The row's context menu as the list builds it on a long press; the entry of the group, or null. */
    private static MenuItem entry(final Audio510456 activity, final int position, final int group) {
        // The proxy returns itself for ContextMenu's own methods, so chained calls keep working,
        // and passes the Menu methods to the RoboMenu, so the added items land there.
        final RoboMenu menu = new RoboMenu(activity);
        final ContextMenu context = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
        activity.onCreateContextMenu(context, position);
        // Returns the first item of the group, or null when the menu left it out; the refusal test
        // relies on that null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks "Track info": the progress dialog shows while the loader runs, then the track info dialog. */
    private static Dialog trackInfo(final Device device, final Audio510456 activity, final int position,
            final Class<? extends InfoLoader> loader) {
        activity.onContextItemSelected(entry(activity, position, INFO));
        // The loader class shows which kind the row's track picked: AssetInfoLoader,
        // LocalInfoLoader or RemoteInfoLoader.
        assertSame(loader, activity.infoTask.getClass());
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        // Waits until an AlertDialog is the latest dialog; by then the progress dialog must be
        // gone.
        device.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A shown text of the dialog, or null when its row is hidden. */
    private static String shown(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // A hidden row gives null, so a check can state that a field is absent rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertPlainInfo(final Dialog dialog, final String title, final String description) {
        assertTrue(dialog.isShowing());
        assertEquals(title, shown(dialog, R.id.title_text));
        assertEquals(description, shown(dialog, R.id.description_text));
        // Plain tracks leave the artist, album, year and shoutcast rows hidden.
        for (final int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(shown(dialog, id));
        }
    }

    @Test
    @Config(qualifiers = "w200dp-h160dp") // a small screen, so the dialog's text scrolls
    public void assetTrackInfoOpensAfterTheProgressAndSurvivesRotation() throws Exception {
        final Device device = new Device();
        final ActivityController<Audio510456> controller = LaunchTest.launch(device, false, null);
        final Dialog dialog = trackInfo(device, controller.get(), ASSET, AssetInfoLoader.class);
        assertPlainInfo(dialog, "Al-Fatiha", "Surah 1, stored in the app");
        // The small screen makes the text taller than the scroll view, so scrolling to 30 really
        // moves it.
        final View scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        // Changing the orientation and recreating gives a new activity; with the real dialog code,
        // the managed dialog comes back as a new instance that keeps its scroll position.
        RuntimeEnvironment.setQualifiers("+port");
        controller.recreate();
        device.settle();
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertPlainInfo(restored, "Al-Fatiha", "Surah 1, stored in the app");
        assertEquals(30, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void webTrackInfoIsLoadedLocally() throws Exception {
        final Device device = new Device();
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        assertPlainInfo(trackInfo(device, activity, WEB, LocalInfoLoader.class), "Al-Baqarah", "Surah 2");
    }

    @Test
    public void cancellingTheProgressCancelsTheLoader() throws Exception {
        final Device device = new Device();
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        final CountDownLatch answer = new CountDownLatch(1);
        try (LocalServer stream = new LocalServer(18000)) {
            // The handler waits up to 5 seconds on the latch, so the loader is still blocked when
            // the progress dialog is cancelled, and only then answers 404.
            stream.server.createContext("/7.html", exchange -> {
                try {
                    answer.await(5, TimeUnit.SECONDS); // the status page comes after the cancel
                } catch (final InterruptedException ignored) {
                    // answers at once
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            activity.onContextItemSelected(entry(activity, LIVE, INFO));
            final InfoLoader loader = activity.infoTask;
            final Dialog progress = ShadowDialog.getLatestDialog();
            // Cancelling the progress dialog is expected to cancel the loader. The progress is
            // still the latest dialog after the page arrives, so no info dialog opened.
            progress.cancel();
            device.settle();
            answer.countDown();
            device.settle();
            assertTrue(loader.isCancelled());
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void liveStreamInfoShowsTheStatusFromTheStreamServer() throws Exception {
        final Device device = new Device();
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        // The test reads the fields in this order: 3 current listeners, status 1 (online), peak 7,
        // maximum 50, unique 5, bitrate 128, and the rest as the song title, commas included.
        final byte[] page = "<html><body>3,1,7,50,5,128,Surah Yasin, verse 1</body></html>".getBytes("UTF-8");
        try (LocalServer stream = new LocalServer(18000).serve("/7.html", 200, "text/html", page)) {
            final Dialog dialog = trackInfo(device, activity, LIVE, RemoteInfoLoader.class);
            // Exactly one request is expected for the status page.
            assertEquals(1, stream.requests.get());
            // The song title follows the item's title after a blank line.
            assertEquals("Live recitation" + NL + NL + "Surah Yasin, verse 1", shown(dialog, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL
                    + "Maximum listeners: 50" + NL + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
            assertEquals("Live stream", shown(dialog, R.id.description_text));
        }
    }

    @Test
    public void failingLoaderStillOpensTheDialogWithTheItemsFields() throws Exception {
        final Device device = new Device();
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        // A 404 status page yields no metadata, and the dialog still opens with the item's own
        // title and description.
        try (LocalServer stream = new LocalServer(18000).serve("/7.html", 404, "text/html", "Not Found".getBytes("UTF-8"))) {
            assertPlainInfo(trackInfo(device, activity, LIVE, RemoteInfoLoader.class), "Live recitation", "Live stream");
        }
    }

    @Test
    public void statusPageParsing() {
        // Status 0, with the remaining numbers read in order; the trailing comma leaves an empty
        // song title.
        final ShoutcastMetadata offline = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\"><BODY>0,0,4,100,2,64,</body></HTML>");
        assertEquals(0, offline.streamStatus);
        assertEquals(4, offline.peakListeners);
        assertEquals(100, offline.maxListeners);
        assertEquals(2, offline.uniqueListeners);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        // Only two fields are present: the missing numbers stay 0 and the title is empty.
        final ShoutcastMetadata partial = ShoutcastMetadata.parse("<body>9,1</body>");
        assertEquals(9, partial.currentListeners);
        assertEquals(1, partial.streamStatus);
        assertEquals(0, partial.bitrate);
        assertEquals("", partial.getSongTitle());
        // HTML entities are decoded, and commas after the sixth field stay part of the title.
        assertEquals("Tom & Jerry, \"live\"", ShoutcastMetadata.parse("1,1,1,1,1,1,Tom &amp; Jerry, &quot;live&quot;").getSongTitle());
        // Text without numeric fields, an empty body or null gives the shared empty instance
        // itself.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>Not Found</body>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body></body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(null));
    }

    /** Records SetRingtoneService's broadcasts. */
    private static List<Intent> ringtoneBroadcasts(final Context app) {
        final List<Intent> received = new ArrayList<>();
        // Records both the success action and the error action; the default category is added for
        // the same reason as in the playlist test's receiver.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static void setCanWriteSettings(final Context app, final boolean allowed) {
        // MODE_ERRORED is used as the denied state of the write-settings app-op, and MODE_ALLOWED
        // as the granted one.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void clickOk(final Device device) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    @Test
    public void notificationSoundWaitsForWriteSettingsAndStoragePermissionThenIsSet() throws Exception {
        final Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions start denied, and storage asks for a rationale, so each step shows an
        // explaining dialog before it asks.
        setCanWriteSettings(device.app, false);
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        final ShadowActivity screen = shadowOf(activity);
        final List<Intent> broadcasts = ringtoneBroadcasts(device.app);

        activity.onContextItemSelected(entry(activity, ASSET, NOTIFICATION));
        // Write settings is asked for first; OK opens the system settings screen for a result.
        assertEquals(activity.getString(R.string.write_settings_permission_request), messageOfLatestDialog());
        clickOk(device);
        final ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setCanWriteSettings(device.app, true);
        // The permission is granted before the result comes back, since the screen is expected to
        // check it rather than trust RESULT_OK.
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);

        // Only after write settings does the storage rationale appear; OK requests
        // WRITE_EXTERNAL_STORAGE alone.
        assertEquals(activity.getString(R.string.file_save_permission_request), messageOfLatestDialog());
        clickOk(device);
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The service answers through a broadcast, so the test waits for it.
        device.await(() -> !broadcasts.isEmpty());
        try (InputStream asset = activity.getAssets().open("silence.wav")) {
            assertSoundSet(activity, broadcasts, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset.readAllBytes());
        }
        // Only the notification default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** The copy is in the type's folder of external storage, and the default sound of the type is the registered copy. */
    private static void assertSoundSet(final Context context, final List<Intent> broadcasts, final int type,
            final String folder, final byte[] track) throws Exception {
        // Exactly one broadcast; if it is not RINGTONE_SET, its error message extra becomes the
        // failure text.
        assertEquals(1, broadcasts.size());
        final Intent set = broadcasts.get(0);
        assertEquals(set.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, set.getAction());
        final File copy = new File(set.getStringExtra(SetRingtoneService.EXTRA_FILE));
        // The copy must sit directly in the type's folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The default is a content URI, and reading it through the resolver gives the same bytes
        // as the copy.
        assertEquals("content", sound.getScheme());
        try (InputStream registered = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(track, registered.readAllBytes());
        }
    }

    private static String messageOfLatestDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void ringtoneIsCopiedFromTheWebTrackAndMadeTheDefault() throws Exception {
        final Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        final List<Intent> broadcasts = ringtoneBroadcasts(device.app);
        // These bytes are served as /001.wav, the web track's file; the server closes only after
        // the broadcast, so the copy comes from it.
        final byte[] wav = "RIFF----WAVEfmt web track".getBytes("UTF-8");
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "audio/wav", wav)) {
            activity.onContextItemSelected(entry(activity, WEB, RINGTONE));
            device.await(() -> !broadcasts.isEmpty());
        }
        assertSoundSet(activity, broadcasts, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, wav);
    }

    @Test
    public void declinedPermissionsDropTheAction() throws Exception {
        final Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(device.app, false);
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();
        final ShadowActivity screen = shadowOf(activity);

        activity.onContextItemSelected(entry(activity, ASSET, ALARM));
        clickOk(device);
        // Back from the settings screen without the permission.
        activity.onActivityResult(screen.getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertNull(screen.getLastRequestedPermission());

        setCanWriteSettings(device.app, true);
        // With write settings already allowed, the storage request is expected at once; denying it
        // must start no service.
        activity.onContextItemSelected(entry(activity, ASSET, ALARM));
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        final Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio510456 activity = LaunchTest.launch(device, false, null).get();

        // A live stream is refused for the alarm with a toast.
        activity.onContextItemSelected(entry(activity, LIVE, ALARM));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        final MenuItem ringtone = entry(activity, ASSET, RINGTONE);
        assertNotNull(ringtone);
        // Without a phone, the menu no longer offers the ringtone entry, and choosing the item
        // taken earlier is refused with a toast.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, ASSET, RINGTONE));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification entry is refused with a toast; across all three
        // refusals no service was started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(entry(activity, ASSET, NOTIFICATION));
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).peekNextStartedService());
    }
}
