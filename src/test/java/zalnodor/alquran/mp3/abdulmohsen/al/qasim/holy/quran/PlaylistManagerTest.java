/*
 * Tests the playlist manager service both through the real screen and through intents sent to it
 * directly, and judges it by the broadcasts it sends back. A receiver registered when each test
 * instance is built records those broadcasts in the events list. A gated stream server holds the
 * m3u request open, so a test can check the state during an expansion, such as the progress shown
 * or a CANCEL arriving, before letting it finish. Saved files are written by hand to control their
 * contents and timestamps, and are read back through Playlist.Storage to check what the manager
 * saved. Other tests cover the storage round trip, the age check, empty file names and m3u entries
 * that cannot be expanded.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The playlist manager: load, expand, save, refresh and cancel, through the screen and the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of every broadcast action the manager sends; the receiver strips it, so the
     * recorded events read as bare names such as "PLAYLIST_SAVED".
     */
    private static final String PM = Audio510456_PlaylistManager.ACTION_PREFIX + "broadcast.";
    /**
     * The file the screen's LOAD names, as loadWithinADay does; tests write it, delete it and read
     * it back in the app's files directory.
     */
    private static final String FILE = "Audio510456_playlist.json";
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), used to place save times an hour
     * back, an hour ahead or 25 hours back.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Live one\nhttp://localhost:18000/stream\n/stream2\n";

    /**
     * A fresh device for each test instance; its app is the context for services, broadcasts and
     * files.
     */
    private final Device device = new Device();
    /** The manager's broadcasts, each as "ACTION" or "ACTION:STATUS". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    {
        // This runs at construction, before any test method starts a service, so no broadcast is
        // missed. Only these five actions are recorded, so events holds nothing else.
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + name);
        }
        // An IntentFilter rejects an intent carrying a category the filter lacks, so broadcasts
        // sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Broadcasts without a status extra are recorded as the bare action, and the
                // others as "ACTION:STATUS", for example "PLAYLIST_NOT_LOADED:NOT_FOUND".
                final String status = intent.getStringExtra(Audio510456_PlaylistManager.EXTRA_STATUS);
                events.add(intent.getAction().substring(PM.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /** The stream server, whose /listen.m3u answers (an m3u list) only once the test opens it. */
    private static final class GatedM3u implements AutoCloseable {
        /**
         * Starts with no permits, so every request to /listen.m3u blocks in acquireUninterruptibly
         * until open releases permits.
         */
        private final Semaphore gate = new Semaphore(0);
        /**
         * Port 18000 matches the m3u URL in the track list (see the last test) and the stream URLs
         * the list returns.
         */
        private final LocalServer server = new LocalServer(18000);

        GatedM3u() throws IOException {
            // The handler waits at the gate before writing anything and then answers with the m3u
            // content type; the last test shows that an audio/mpeg answer is not treated as a
            // list.
            server.server.createContext("/listen.m3u", exchange -> {
                gate.acquireUninterruptibly();
                final byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }

        /**
         * True while a request is parked at the gate; tests wait for this to know the expansion
         * has reached its network step and is still running.
         */
        boolean waiting() {
            return gate.hasQueuedThreads();
        }

        void open() {
            // Releases 100 permits rather than one, so this request and any later ones pass
            // without blocking, each taking one permit.
            gate.release(100);
        }

        @Override
        public void close() {
            // Opens the gate first so that a handler still parked there can finish before the
            // server closes.
            open();
            server.close();
        }
    }

    /**
     * Reads the refresh item from the options menu Robolectric recorded; the result is null when
     * the menu lacks it, which the refresh test expects after a launch with false.
     */
    private static MenuItem refreshItem(final Audio510456 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * Returns the row titles in display order, as the recycler's adapter holds them.
     */
    private static List<String> rowTitles(final Audio510456 activity) {
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Writes a saved two-track playlist as Playlist.Storage does, with the given save time. */
    private void writeSaved(final long timestamp) throws IOException {
        // currentIndex 1 and shuffleOrder [1,0] differ from a fresh list, so the load test can
        // tell the saved state was restored; the second item points at the file server on 18080.
        writeFile("{\"id\":\"Audio510456/playlist_0\",\"title\":\"Saved\",\"currentIndex\":1,\"shuffleOrder\":[1,0],"
                + "\"items\":[{\"uri\":\"silence.wav\",\"title\":\"First saved\",\"type\":\"AUDIO\"},"
                + "{\"uri\":\"http://localhost:18080/001.wav\",\"title\":\"Second saved\",\"type\":\"AUDIO\"}],"
                + "\"timestamp\":" + timestamp + "}");
    }

    private void writeFile(final String text) throws IOException {
        // Overwrites any earlier file, so a test can replace a good save with a broken one.
        try (OutputStream out = new FileOutputStream(new File(device.app.getFilesDir(), FILE))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the manager with the intent and returns the broadcast it answers with. */
    private String send(final Intent intent) {
        // Counts the events first, so it waits for a new one, then returns the latest, which is
        // the answer when a single broadcast follows.
        final int before = events.size();
        device.app.startService(intent);
        device.await(() -> events.size() > before);
        return events.get(events.size() - 1);
    }

    private Intent intent(final String action, final String filename) {
        // An explicit intent aimed at the manager class; a null file name is passed through as a
        // null extra, as the CANCEL intents do.
        return new Intent(action, null, device.app, Audio510456_PlaylistManager.class)
                .putExtra(Audio510456_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** A LOAD as the screen sends it. */
    private Intent loadWithinADay() {
        // The limit is 24 * 3,600,000 = 86,400,000 ms; the staleness test shows that a save 25
        // hours old, or one an hour in the future, is answered STALE.
        return intent(Audio510456_PlaylistManager.ACTION_LOAD, FILE).putExtra(Audio510456_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * HOUR);
    }

    /**
     * Builds the list from the file the way the manager's storage reads it, so the checks see what
     * was saved rather than the manager's list in memory.
     */
    private static Playlist loadSaved(final Context context, final String filename) throws IOException {
        final Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, filename);
        return new Playlist(storage, context);
    }

    @Test
    public void firstStartExpandsTheTracksWithProgressAndSavesThem() throws Exception {
        try (GatedM3u streams = new GatedM3u()) {
            // A fresh device has no saved file, hence NOT_FOUND. The gate parks the expansion, so
            // these checks see it midway, with the refresh item expanded as progress.
            final Audio510456 activity = LaunchTest.launch(device, true, null).get();
            device.await(streams::waiting);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
            assertTrue(refreshItem(activity).isActionViewExpanded());

            // Opening the gate lets the expansion finish; it is expected to report EXPANDED, then
            // save, and then end the progress.
            streams.open();
            device.await(() -> events.contains("PLAYLIST_SAVED"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertFalse(refreshItem(activity).isActionViewExpanded());
            // The m3u entry is replaced by its streams: #EXTINF titles, else the entry's; relative URLs resolved.
            assertEquals(Arrays.asList("Al-Fatiha", "Al-Baqarah", "Al-Imran", "Live one", "Live recitation"), rowTitles(activity));
            // Five rows: the three surahs, then the m3u entry replaced by its two streams. Index 3
            // is the titled stream typed LIVE_STREAM, and index 4 is the relative /stream2
            // resolved against the m3u's host.
            final Playlist saved = loadSaved(activity, FILE);
            assertEquals("http://localhost:18000/stream2", saved.getUri(4));
            assertEquals(AudioItem.Type.LIVE_STREAM, saved.getItem(3).type);
            assertEquals(5, saved.size());
        }
    }

    @Test
    public void nextStartWithinADayShowsTheSavedList() throws Exception {
        // One hour old, well inside the 24-hour limit the screen sends.
        writeSaved(System.currentTimeMillis() - HOUR);
        // From the notification, so no autoplay moves the current track.
        final Audio510456 activity = LaunchTest.launch(device, true, new Intent().putExtra("fromNotification", true)).get();
        // A load is expected to be followed by a save, so the wait ends after both broadcasts.
        device.await(() -> events.contains("PLAYLIST_SAVED"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(Arrays.asList("First saved", "Second saved"), rowTitles(activity));
        final Playlist loaded = Audio510456_PlaylistManager.getPlaylist();
        assertEquals("Saved", loaded.title);
        // The current index and shuffle order match what writeSaved wrote, not the defaults of a
        // new list.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(1, 0), loaded.shuffleOrder);
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    @Test
    public void refreshItemShowsProgressWhileExpandingAgainAndOnlyOnline() throws Exception {
        final ActivityController<Audio510456> controller = LaunchTest.launch(device, true, null);
        final Audio510456 activity = controller.get();
        device.await(() -> events.contains("PLAYLIST_SAVED"));
        events.clear();

        // Selecting refresh is expected to start a new expansion at once, with the action view
        // expanded as progress until it ends.
        assertTrue(activity.onOptionsItemSelected(refreshItem(activity)));
        assertTrue(refreshItem(activity).isActionViewExpanded());
        device.await(() -> events.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        // No server listens on 18000 in this test, so the m3u entry cannot be read and stays one
        // row: 3 surahs + 1 = 4, against 5 when the gated server answers.
        assertEquals(4, rowTitles(activity).size());

        // An expansion that fails (the manager has lost the playlist) ends the progress too.
        activity.onOptionsItemSelected(refreshItem(activity));
        Audio510456_PlaylistManager.setCurrentPlaylist(null);
        device.await(() -> events.contains("ERROR:ERROR_EXPANDING"));
        assertFalse(refreshItem(activity).isActionViewExpanded());

        // After the screen is destroyed, a launch with false is expected to show no refresh item
        // at all.
        controller.pause().stop().destroy();
        assertNull(refreshItem(LaunchTest.launch(device, false, null).get()));
    }

    @Test
    public void leavingSavesUnlessExpandingAndComingBackReloads() throws Exception {
        try (GatedM3u streams = new GatedM3u()) {
            final ActivityController<Audio510456> controller = LaunchTest.launch(device, true, null);
            // The expansion is parked when the screen pauses and stops. The event list checked
            // after settle holds a single SAVED, so leaving during the expansion adds no save of
            // its own.
            device.await(streams::waiting);
            controller.pause().stop();
            streams.open();
            device.await(() -> events.contains("PLAYLIST_SAVED"));
            device.settle();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

            events.clear();
            // Coming back is expected to load the saved file and then save again, showing all five
            // rows.
            controller.restart().resume();
            device.await(() -> events.contains("PLAYLIST_SAVED"));
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
            assertEquals(5, rowTitles(controller.get()).size());

            events.clear();
            // Deleting the file before leaving means the file can only reappear through a save
            // made on leaving; it does, with all five tracks.
            new File(device.app.getFilesDir(), FILE).delete();
            controller.pause().stop();
            device.await(() -> events.contains("PLAYLIST_SAVED"));
            assertEquals(5, loadSaved(device.app, FILE).size());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        try (GatedM3u streams = new GatedM3u()) {
            LaunchTest.launch(device, true, null);
            device.await(streams::waiting);
            // CANCEL arrives while the expansion waits at the gate; settle lets the service handle
            // it before the gate opens and the request completes.
            device.app.startService(intent(Audio510456_PlaylistManager.ACTION_CANCEL, null));
            device.settle();
            streams.open();
            // Exactly two events are expected: the cancel ends the expansion with
            // CANCELLED_EXPANDING, so no EXPANDED or SAVED follows and no file is written.
            device.await(() -> events.size() == 2);
            device.settle();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), events);
            assertFalse(new File(device.app.getFilesDir(), FILE).exists());
        }
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        final StringBuilder items = new StringBuilder();
        // 300,000 items, each about 40 bytes, give a file of roughly 12 MB.
        for (int i = 0; i < 300000; i++) {
            items.append(i == 0 ? "" : ",").append("{\"uri\":\"silence.wav\",\"title\":\"Track ").append(i).append("\"}");
        }
        writeFile("{\"id\":\"Audio510456/playlist_0\",\"items\":[" + items + "],\"timestamp\":" + System.currentTimeMillis() + "}");
        // The file is long enough (about half a second to read) for the CANCEL to arrive while it loads.
        device.app.startService(loadWithinADay());
        // Waiting for the LOADING status makes sure the CANCEL arrives while the load runs and not
        // before it starts.
        device.await(() -> Audio510456_PlaylistManager.getStatus(device.app) == PlaylistStatus.LOADING);
        device.app.startService(intent(Audio510456_PlaylistManager.ACTION_CANCEL, null));
        device.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        // A cancelled load leaves neither the manager nor the audio service holding a playlist.
        assertNull(Audio510456_PlaylistManager.getPlaylist());
        assertNull(AudioService.getPlaylist());
    }

    @Test
    public void audioServicePlaysTheManagersListAndLoadsItForADownloadAndPlay() throws Exception {
        // Serves both web tracks of the list on 18080, each as 4000 zero bytes, so the audio
        // service can play and download them.
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "audio/wav", new byte[4000])
                .serve("/002.wav", 200, "audio/wav", new byte[4000])) {
            final Audio510456 activity = LaunchTest.launch(device, true, null).get();
            device.await(() -> events.contains("PLAYLIST_SAVED"));
            final AudioService audio = device.service(AudioService.class);
            final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The audio service holds the manager's own Playlist object, not an equal copy.
            assertSame(Audio510456_PlaylistManager.getPlaylist(), AudioService.getPlaylist());
            // Next is expected to move playback to row 1, the first web track.
            activity.findViewById(R.id.next).performClick();
            device.await(() -> audio.isPlaying() && audio.getCurrentItem() == adapter.getItem(1));

            // A download-and-play whose PLAY finds the service without the list has the manager load it first.
            AudioService.setPlaylist(null);
            // This menu item is passed to the screen as the download-and-play entry; the wait for
            // /002.wav and the check on item 2 tie it to row 2.
            final RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
            downloadAndPlay.setGroupId(11);
            activity.onContextItemSelected(downloadAndPlay);
            device.await(() -> events.contains("PLAYLIST_LOADED") && audio.isPlaying() && audio.getCurrentItem().uri.endsWith("/002.wav"));
            assertSame(Audio510456_PlaylistManager.getPlaylist(), AudioService.getPlaylist());
            assertSame(AudioService.getPlaylist().getItem(2), adapter.getItem(2));
        }
    }

    @Test
    public void savedFileIsNotUsedWhenStaleFromTheFutureOrUnreadable() throws Exception {
        // 25 hours old is over the 24-hour limit, so it is STALE.
        writeSaved(System.currentTimeMillis() - 25 * HOUR);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(loadWithinADay()));
        // The load intent for a download-and-play has no age limit.
        assertEquals("PLAYLIST_LOADED", send(Audio510456_PlaylistManager.createLoadIntent(device.app, FILE)));
        // A save time in the future is also refused as STALE.
        writeSaved(System.currentTimeMillis() + HOUR);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(loadWithinADay()));
        // Truncated JSON cannot be parsed, so it is reported as NOT_LOADED with ERROR_LOADING
        // rather than STALE.
        writeFile("{\"items\":");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(loadWithinADay()));
    }

    @Test
    public void emptyFileNameIsNeitherLoadedNorSaved() {
        // An empty name on LOAD is answered with ERROR and ERROR_LOADING, unlike the NOT_LOADED
        // answers for a bad file.
        assertEquals("ERROR:ERROR_LOADING", send(intent(Audio510456_PlaylistManager.ACTION_LOAD, "")));
        final Playlist.Builder builder = new Playlist.Builder(device.app);
        builder.id = "Audio510456/playlist_0";
        // Gives the manager a current list, so the SAVE below fails only on the empty name.
        Audio510456_PlaylistManager.setCurrentPlaylist(builder.build());
        assertEquals("ERROR:ERROR_SAVING", send(intent(Audio510456_PlaylistManager.ACTION_SAVE, "")));

        // The four resource arrays are the app's track lists, and save-after-expanding is asked
        // for with an empty name.
        final Intent expand = intent(Audio510456_PlaylistManager.ACTION_EXPAND, "")
                .putExtra(Audio510456_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audio510456_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio510456_track_files)
                .putExtra(Audio510456_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio510456_track_titles)
                .putExtra(Audio510456_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio510456_track_descriptions)
                .putExtra(Audio510456_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio510456_track_types);
        // After settle the last event is still EXPANDED and the status stays EXPANDED, so no save
        // or error broadcast follows.
        assertEquals("PLAYLIST_EXPANDED", send(expand));
        device.settle();
        assertEquals("PLAYLIST_EXPANDED", events.get(events.size() - 1));
        assertEquals(PlaylistStatus.EXPANDED, Audio510456_PlaylistManager.getStatus(device.app));
    }

    @Test
    public void storageRoundTripKeepsThePlaylistAndItsSaveTime() throws Exception {
        // Each field is set to a value a new list would not have, so any field the storage drops
        // or mixes up fails the comparison.
        final Playlist playlist = new Playlist();
        playlist.id = "id";
        playlist.title = "title";
        playlist.description = "description";
        playlist.folder = "folder";
        playlist.source = "source";
        playlist.cacheFilename = "cache.dat";
        final AudioItem item = new AudioItem("http://localhost:18000/stream", "Live", "desc", AudioItem.Type.LIVE_STREAM);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        playlist.items.add(item);
        playlist.items.add(new AudioItem("silence.wav", "Silence", null, AudioItem.Type.AUDIO));
        playlist.shuffleOrder = Arrays.asList(1, 0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.options.put("key", "value");
        final Playlist.Storage saver = new Playlist.Storage(playlist);
        // Taken just before the save, so the stored timestamp must be at or after it.
        final long before = System.currentTimeMillis();
        saver.save(device.app, "round.json");

        final Playlist.Storage loader = new Playlist.Storage();
        loader.load(device.app, "round.json");
        final Playlist loaded = new Playlist(loader, device.app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loader.timestamp >= before);
        // Comparing two lists shows every mismatched field in one failure; metadata was never set,
        // so an empty map is expected.
        assertEquals(Arrays.asList("id", "title", "description", "folder", "source", "cache.dat", Playlist.RepeatMode.ONE_TRACK,
                        Playlist.ShuffleMode.SHUFFLE, 1, Arrays.asList(1, 0), Collections.singletonMap("key", "value"), new HashMap<>()),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.folder, loaded.source, loaded.cacheFilename,
                        loaded.repeatMode, loaded.shuffleMode, loaded.getCurrentIndex(), loaded.shuffleOrder, loaded.options, loaded.metadata));
        assertEquals(playlist.items, loaded.items);
        final AudioItem first = loaded.getItem(0);
        assertEquals(Arrays.asList("artist", "album", "1999", "desc", AudioItem.Type.LIVE_STREAM),
                Arrays.asList(first.artist, first.album, first.year, first.description, first.type));
    }

    @Test
    public void m3uEntryThatCannotBeReadStaysOneTrack() throws Exception {
        final String[] files = {"http://localhost:18000/listen.m3u"};
        final String[] titles = {"Live recitation"};
        final String[] types = {"playlist"};
        // With nothing on 18000, the entry stays a single PLAYLIST item.
        final Playlist.Expander offline = new Playlist.Expander("id", "title");
        assertEquals(AudioItem.Type.PLAYLIST, offline.expand(files, titles, null, types).getResult().getItem(0).type);
        for (final String contentType : new String[] {"audio/x-mpegurl", "audio/mpeg"}) {
            // Not found, and an audio stream rather than a list.
            try (LocalServer server = new LocalServer(18000).serve("/listen.m3u", contentType.endsWith("mpeg") ? 200 : 404,
                    contentType, M3U.getBytes(StandardCharsets.UTF_8))) {
                final Playlist result = new Playlist.Expander("id", "title").expand(files, titles, null, types).getResult();
                assertEquals(Arrays.asList(files[0], "Live recitation", AudioItem.Type.PLAYLIST),
                        Arrays.asList(result.getUri(0), result.getItem(0).title, result.getItem(0).type));
                assertEquals(1, result.size());
                assertEquals(1, server.requests.get());
            }
        }
    }
}
