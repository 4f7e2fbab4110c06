/*
 * Robolectric tests that drive the download cache end to end, through the player screen's row menu
 * and through intents sent straight to AudioCacheService. Each test gets a fresh Device, launches
 * Audio510456 with LaunchTest.launch, and waits in start() until the cache service has selected
 * INDEX. LocalServer instances on localhost ports 18080 and 18000 serve the track bytes and the
 * live playlist. Index files are written into the app's file area with AudioCacheMap before
 * launch, which fixes what the service loads on bind. setUp's one local receiver records the
 * cache, downloader and ringtone broadcasts in heard, and most assertions count actions there or
 * poll service state with device.await.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache, driven from the player screen's row menu and from the cache service's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package name with a trailing dot. Every action and extra name below is built by
     * appending to it, so renaming the package means changing this string as well.
     */
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.";
    /**
     * Prefix of the cache's broadcast actions; setUp appends each suffix it listens for, and
     * count() is called with the full name, e.g. CACHE + "SAVED".
     */
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * Prefix of every intent extra key the tests put or read, e.g. X + "FROM_URI" or X +
     * "TOTAL_BYTES".
     */
    private static final String X = P + "extra.";
    /**
     * Both track URLs point at port 18080, so a test that downloads must first open a LocalServer
     * on that port that serves the matching path.
     */
    private static final String TRACK1 = "http://localhost:18080/001.wav"; // row 1
    private static final String TRACK2 = "http://localhost:18080/002.wav"; // row 2
    /**
     * The index the cache service is expected to select on bind; start() blocks until
     * currentFileName equals it.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * A second index name. When such a file exists, the service is expected to merge it into
     * INDEX, delete it and report it as not found.
     */
    private static final String LEGACY = "Audio510456_cache.dat";
    /**
     * 20000 bytes, filled with 7 in setUp. Downloaded files are compared with it byte for byte,
     * and the first PROGRESS broadcast's TOTAL_BYTES is compared with its length.
     */
    private static final byte[] WAV = new byte[20000];

    /**
     * Replaced in the middle of downloadedTrackSurvivesRestartAndPlaysFromItsFile to model a new
     * process. This is why cache() and audio() look the service up on every call instead of
     * keeping it.
     */
    private Device device;
    /**
     * Every broadcast the receiver gets, in arrival order. The intents are kept whole so that
     * tests can read their extras afterwards.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Arrays.fill(WAV, (byte) 7);
        // External storage is reported as mounted before the Device and its services are created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
        final IntentFilter filter = new IntentFilter();
        // Each listed action has to be added one by one: a LocalBroadcastManager receiver gets
        // only intents whose action is in its filter.
        for (final String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
        // so this line keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the app's local broadcasts arrive here. The system broadcast "test.AUTOPLAY" is
        // checked through the shadow application's getBroadcastIntents instead.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** Starts the screen (playback left alone) and waits until the cache service has selected its index. */
    private ActivityController<Audio510456> start(final boolean online) throws Exception {
        // The online flag goes on to LaunchTest.launch; the offline tests expect rows without any
        // download entry.
        final ActivityController<Audio510456> controller =
                LaunchTest.launch(device, online, new Intent().putExtra("fromNotification", true));
        // Every test starts only after the service is bound and has chosen INDEX, so the cache()
        // calls that follow always find a running service.
        device.await(() -> INDEX.equals(cache().currentFileName));
        return controller;
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return device.service(AudioService.class);
    }

    /** Long press on a row: the context menu the screen builds for it, by group id. */
    private static Map<Integer, MenuItem> menu(final Audio510456 activity, final int row) {
        // Builds the menu without a long press by calling the screen's own
        // onCreateContextMenu(menu, row) overload.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, row);
        // Keyed by group id, so keySet() comes out sorted, e.g. [1, 2, 3, 4, 6, 14, 18]. If two
        // items shared a group id, only the later one would be kept.
        final Map<Integer, MenuItem> items = new TreeMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return items;
    }

    private static void choose(final Audio510456 activity, final int row, final int group) {
        // The menu is rebuilt for each choice, so it reflects the row's state at that moment. A
        // missing group fails the test with the row and group in the message.
        final MenuItem item = menu(activity, row).get(group);
        assertNotNull("row " + row + " offers entry " + group, item);
        // The screen must report that it handled the item.
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Clicks the row's item view as a user's tap would. The row must be bound on screen, because
     * findViewHolderForAdapterPosition returns null for an unbound row and the call then throws.
     */
    private static void tap(final Audio510456 activity, final int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private int count(final String action) {
        // Compares whole action strings, so callers pass full names such as CACHE + "SAVED".
        return (int) heard.stream().filter(intent -> intent.getAction().equals(action)).count();
    }

    /** A new intent each time: the device takes a repeated intent object for a bind. */
    private Intent cacheIntent(final String action) {
        // An explicit intent naming AudioCacheService, with an action of the form P +
        // "AudioCache.action." + action and no data URI.
        return new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
    }

    private void saveOnlyIfChanged() {
        // Asks the service to write the index only when something has changed since its last save,
        // as saveOnlyIfChangedSavesChangesNewerThanTheLastSave checks.
        device.app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
    }

    private static File cacheFile(final String uri) {
        // Builds the path from the default cache's directory and file naming, so it names the file
        // a download of uri is expected to land in.
        return new File(AudioCacheMap.defaultCache.getDirectory(), AudioCacheMap.defaultCache.createFileName(uri));
    }

    private static boolean anyFile(final String uri) {
        // Also looks for the ".part" sibling, so a half-written download counts as a file left
        // behind.
        return cacheFile(uri).exists() || new File(cacheFile(uri).getPath() + ".part").exists();
    }

    private File appFile(final String name) {
        // A file in the app's private files directory, where the index files written here and
        // loaded by the service are kept.
        return device.app.getFileStreamPath(name);
    }

    private static void respond(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the body length makes the response carry a Content-Length; closing the body
        // stream then ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Writes an index with an entry per key: a downloaded one with its file, the others failed. */
    private AudioCacheMap writeIndex(final String filename, final Object... keysAndDownloaded) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(100, null);
        // The arguments come in pairs of (String key, Boolean downloaded). An odd count throws
        // ArrayIndexOutOfBoundsException, and a pair in the wrong order throws ClassCastException.
        for (int i = 0; i < keysAndDownloaded.length; i += 2) {
            final String key = (String) keysAndDownloaded[i];
            final boolean downloaded = (Boolean) keysAndDownloaded[i + 1];
            // Each entry is given the file name the default cache would create, so cacheFile(key)
            // later finds its file.
            map.setFileName(key, map.createFileName(key));
            map.setFlag(key, downloaded);
            map.setStatus(key, downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.ERROR);
            if (downloaded) {
                // A downloaded entry gets a real file behind its flag. The sync test shows that a
                // flag without its file is cleared.
                cacheFile(key).getParentFile().mkdirs();
                Files.write(cacheFile(key).toPath(), WAV);
            }
        }
        // Saved before start(), so the service finds this file when it binds.
        map.save(appFile(filename));
        return map;
    }

    /* One test per job */

    @Test
    public void bindSelectsIndexAndMergesLegacyIndexOnce() throws Exception {
        writeIndex(INDEX, TRACK1, true);
        // TRACK1 is downloaded in INDEX but failed in LEGACY; TRACK2 is downloaded only in LEGACY.
        writeIndex(LEGACY, TRACK1, false, TRACK2, true);
        final ActivityController<Audio510456> controller = start(true);
        // The wait covers both the merge result and the deletion of the legacy file.
        device.await(() -> cache().isCached(TRACK2) && !appFile(LEGACY).exists());

        assertTrue("the index's downloaded entry wins over the legacy one", cache().isCached(TRACK1));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(TRACK2).status);
        assertTrue(AudioCacheService.isNotFound(device.app, LEGACY));
        assertNull(AudioCacheService.getCache(LEGACY));
        // Two service bindings are open while the screen runs, and pause().stop() brings the count
        // back to 0.
        assertEquals(2, shadowOf(device.app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(device.app).getBoundServiceConnections().size());
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesIndex() throws Exception {
        final List<String> accept = new ArrayList<>();
        try (LocalServer files = new LocalServer(18080)) {
            files.server.createContext("/001.wav", exchange -> {
                accept.add(exchange.getRequestHeaders().getFirst("Accept"));
                respond(exchange, "audio/wav", WAV);
            });
            choose(start(true).get(), 1, 12);
            device.await(() -> count(CACHE + "SAVED") == 1);
        }
        assertEquals(Arrays.asList("audio/*"), accept);
        assertArrayEquals(WAV, Files.readAllBytes(cacheFile(TRACK1).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(TRACK1).status);
        // The product of the two counts is 1 only when each broadcast came exactly once.
        assertEquals(1, count(CACHE + "DOWNLOADING") * count(CACHE + "DOWNLOADED"));
        assertEquals(WAV.length, heard.stream().filter(i -> i.getAction().endsWith("PROGRESS")).findFirst().get()
                .getLongExtra(X + "TOTAL_BYTES", 0));
        // Reads the saved index from disk rather than the service's copy in memory.
        assertTrue(AudioCacheMap.load(appFile(INDEX)).isCached(TRACK1));
        assertTrue("the service leaves the foreground", shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        try (LocalServer files = new LocalServer(18080).serve("/002.wav", 200, "audio/wav", WAV)) {
            choose(start(true).get(), 2, 11);
            device.await(() -> audio().isPlaying());
        }
        assertTrue(cache().isCached(TRACK2));
        assertEquals(TRACK2, audio().getCurrentItem().uri);
        // The player is expected to play the downloaded file rather than stream the URL.
        assertFalse("plays the file, not the URL", audio().isStreaming());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        try (LocalServer files = new LocalServer(18080)) {
            files.server.createContext("/002.wav", exchange -> {
                // Announces the full length but sends only 1000 bytes at first, so the client is
                // left waiting for more.
                exchange.sendResponseHeaders(200, WAV.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(WAV, 0, 1000);
                    out.flush();
                    // Holds the transfer mid-way for up to 10 s while the test cancels. Writing
                    // the rest afterwards may fail once the client has gone, which the catch below
                    // absorbs.
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write(WAV, 1000, WAV.length - 1000);
                } catch (InterruptedException | IOException e) {
                    // the client has gone
                }
            });
            final Audio510456 activity = start(true).get();
            choose(activity, 2, 12);
            device.await(() -> cache().getItem(TRACK2).status == CacheItem.Status.DOWNLOADING);
            // While the track downloads, its row no longer offers group 12.
            assertFalse(menu(activity, 2).containsKey(12));
            choose(activity, 2, 13);
            device.settle();
            // Releases the server only after the cancel, so the cancel is made during the transfer
            // and not after it.
            cancelled.countDown();
            device.await(() -> cache().getItem(TRACK2).status == CacheItem.Status.CANCELLED);
        }
        assertEquals(1, count(P + "FileDownloader.broadcast.CANCELLED"));
        assertFalse(cache().isCached(TRACK2));
        // Neither the finished file nor its ".part" may remain.
        assertFalse(anyFile(TRACK2));
    }

    @Test
    public void deleteRemovesDownloadedFileEvenOfflineAndAfterTheServiceGoes() throws Exception {
        writeIndex(INDEX, TRACK1, true, TRACK2, true);
        final Audio510456 activity = start(false).get();
        device.await(() -> cache().isCached(TRACK1));
        // Runs offline: the entry chosen here removes a downloaded file without network access.
        choose(activity, 1, 19);
        device.await(() -> count(CACHE + "DELETED") == 1);
        assertFalse(cacheFile(TRACK1).exists());
        assertFalse(cache().isCached(TRACK1));
        // Once the file is gone, the row offers group 14 again.
        assertTrue(menu(activity, 1).containsKey(14));

        choose(activity, 2, 19);
        // onDestroy is called straight after the choice, yet the second delete must still finish
        // and reach the index registered under INDEX.
        cache().onDestroy();
        device.await(() -> count(CACHE + "DELETED") == 2);
        assertFalse(AudioCacheService.getCache(INDEX).isCached(TRACK2));
    }

    @Test
    public void rowMenuOffersEntriesWhereTheyActAndResetPlayPauseStopActOnTheRow() throws Exception {
        final Audio510456 activity = start(true).get();
        device.settle();
        // The comments mark row 0 as a bundled asset and row 3 as the live stream; neither offers
        // groups 11 or 12.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 18), new ArrayList<>(menu(activity, 0).keySet())); // asset
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 14, 18), new ArrayList<>(menu(activity, 1).keySet()));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 18), new ArrayList<>(menu(activity, 3).keySet())); // live

        // A stored position of 42000 that group 18 must set back to 0.
        cache().setItemProgress(TRACK1, 42000, null);
        choose(activity, 1, 18);
        assertEquals(0, cache().getItem(TRACK1).progress);

        choose(activity, 1, 14);
        device.await(() -> audio().isPlaying() && TRACK1.equals(audio().getCurrentItem().uri));
        // While row 1 plays, row 2 does not offer group 16.
        assertFalse(menu(activity, 2).containsKey(16));
        choose(activity, 1, 16);
        device.await(() -> audio().isPaused());
        // After the pause, group 16 disappears from row 1, and after the stop, group 17 disappears
        // too.
        assertFalse(menu(activity, 1).containsKey(16));
        choose(activity, 1, 17);
        device.await(() -> audio().isStopped());
        assertFalse(menu(activity, 1).containsKey(17));
    }

    @Test
    public void syncOnListChangeAndOnConnectBringsEntriesInLineAndStartsQueuedDownloads() throws Exception {
        final AudioCacheMap seeded = writeIndex(INDEX, TRACK1, true, TRACK2, false);
        // A PLAYING mark left over from an earlier run, together with a queued download, both
        // saved to disk.
        seeded.setStatus(TRACK1, CacheItem.Status.PLAYING);
        seeded.setStatus(TRACK2, CacheItem.Status.QUEUED);
        seeded.save(appFile(INDEX));
        // Deleting the file leaves TRACK1 with a downloaded flag but no file behind it.
        assertTrue(cacheFile(TRACK1).delete());
        final CountDownLatch indexLoaded = new CountDownLatch(1);
        try (LocalServer files = new LocalServer(18080).serve("/002.wav", 200, "audio/wav", WAV);
                LocalServer stream = new LocalServer(18000)) {
            // The list changes once its live stream entry is fetched: here after the index has loaded.
            stream.server.createContext("/listen.m3u", exchange -> {
                try {
                    // Holds the playlist response until the index has loaded, so the list changes
                    // only after that point.
                    indexLoaded.await(10, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                respond(exchange, "audio/x-mpegurl", "#EXTM3U\nhttp://localhost:18000/stream\n".getBytes());
            });
            final ActivityController<Audio510456> controller = start(true);
            // hasItem(TRACK1) shows that the seeded index is in memory.
            device.await(() -> cache().hasItem(TRACK1));
            indexLoaded.countDown();
            // The queued TRACK2 is fetched without any request from the test.
            device.await(() -> cache().isCached(TRACK2));
            assertFalse("a flag without its file is cleared", cache().isCached(TRACK1));
            assertEquals("a stale playing mark is cleared", CacheItem.Status.STOPPED, cache().getItem(TRACK1).status);

            // TRACK1 has no file any more, so tapping its row has to play from the network.
            tap(controller.get(), 1);
            device.await(() -> audio().isPlaying());
            controller.pause().stop().destroy();
        }
        // Both servers are closed here. When the list is built offline before the cache service
        // connects, the sync on connect is expected to bring TRACK1's entry to STREAMING.
        start(false); // offline the list is built at once, before the cache service connects
        device.await(() -> cache().getItem(TRACK1).status == CacheItem.Status.STREAMING);
    }

    @Test
    public void downloadedTrackSurvivesRestartAndPlaysFromItsFile() throws Exception {
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "audio/wav", WAV)) {
            final ActivityController<Audio510456> controller = start(true);
            choose(controller.get(), 1, 12);
            device.await(() -> count(CACHE + "SAVED") == 1);
            controller.pause().stop().destroy();
        }
        // The new Device has no registered index and new services, so TRACK1 must come back from
        // the saved INDEX file alone.
        device = new Device(); // a new process: no registered index, new services
        final Audio510456 activity = start(true).get();
        device.await(() -> cache().isCached(TRACK1));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(TRACK1).status);

        tap(activity, 1);
        device.await(() -> audio().isPlaying());
        assertEquals(TRACK1, audio().getCurrentItem().uri);
        assertFalse("plays the file, not the URL", audio().isStreaming());
    }

    @Test
    public void serviceIntentActions() throws Exception {
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "audio/wav", WAV)
                .serve("/002.wav", 200, "audio/wav", WAV)) {
            start(true);
            // START and SET_ITEM are sent without extras, and the test goes on to expect normal
            // work afterwards.
            device.app.startService(cacheIntent("START"));
            device.app.startService(cacheIntent("SET_ITEM"));
            // With AUTOPLAY set, the PendingIntent is expected to be sent once the download
            // finishes; FLAG_IMMUTABLE keeps its intent unchanged.
            device.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", TRACK1)
                    .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                            PendingIntent.getBroadcast(device.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE)));
            device.await(() -> count(CACHE + "SAVED") == 1);
            assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
            assertTrue(cache().isCached(TRACK1));

            device.app.startService(cacheIntent("SAVE_CACHE"));
            device.await(() -> count(CACHE + "SAVED") == 2);
            // LOAD_CACHE reloads from disk what SAVE_CACHE just wrote, so TRACK1 is still cached
            // afterwards.
            device.app.startService(cacheIntent("LOAD_CACHE"));
            device.await(() -> count(CACHE + "LOADED") == 1);
            assertTrue(cache().isCached(TRACK1));

            device.app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", TRACK1));
            device.await(() -> count(CACHE + "DELETED") == 1);
            assertFalse(cacheFile(TRACK1).exists());

            // A download that ends for another index is recorded there by AudioCacheUpdater.
            device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(X + "FROM_URI", TRACK2)
                    .putExtra(X + "TO_PATH", cacheFile(TRACK2).getPath())
                    .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
            device.await(() -> count(CACHE + "DOWNLOADED") == 2);
        }
        // The download started with AUDIO_CACHE_FILENAME "other.dat" is recorded in that index and
        // is absent from the service's own index.
        assertTrue(AudioCacheMap.load(appFile("other.dat")).isCached(TRACK2));
        assertFalse(cache().hasItem(TRACK2));
    }

    /** Offline, a row offers no download; a downloaded one offers to play its file. */
    @Test
    public void offlineTheRowMenuOffersNoDownload() throws Exception {
        writeIndex(INDEX, TRACK2, true);
        final Audio510456 activity = start(false).get();
        device.await(() -> cache().isCached(TRACK2));
        // Offline, downloaded row 2 offers 15 and 19 and no download entry; row 1 offers neither
        // 11 nor 12.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 15, 18, 19), new ArrayList<>(menu(activity, 2).keySet()));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 18), new ArrayList<>(menu(activity, 1).keySet()));
    }

    /** A downloaded track plays, and is set as ringtone, from the file that its index entry names. */
    @Test
    public void downloadedTrackPlaysAndRingsFromTheFileItsEntryNames() throws Exception {
        final AudioCacheMap legacy = new AudioCacheMap(10, null);
        // A file name that createFileName would not produce, so playback must use the name stored
        // in the entry.
        legacy.setFileName(TRACK2, "legacy-song.wav");
        legacy.setFlag(TRACK2, true);
        legacy.save(appFile(LEGACY));
        final File file = new File(legacy.getDirectory(), "legacy-song.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), WAV);
        // Granted before launch so that the ringtone step is allowed to write.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio510456 activity = start(false).get();
        device.await(() -> cache().isCached(TRACK2));
        choose(activity, 2, 15);
        device.await(() -> audio().isPlaying());
        assertFalse("plays the file, not the URL", audio().isStreaming());
        choose(activity, 2, 1);
        device.await(() -> count(SetRingtoneService.RINGTONE_SET) == 1);
        // Takes the last heard intent, which is expected to be the RINGTONE_SET just counted, and
        // reads the copied file's path from it.
        final String copy = heard.get(heard.size() - 1).getStringExtra(SetRingtoneService.EXTRA_FILE);
        assertArrayEquals(WAV, Files.readAllBytes(new File(copy).toPath()));
    }

    /* A downloadable track's position is kept in its index entry */

    /** Plays downloaded row 1 for five seconds, pauses and stops it; returns the screen and the position paused at. */
    private Audio510456 playPauseAndStop(final int[] paused) throws Exception {
        writeIndex(INDEX, TRACK1, true);
        final Audio510456 activity = start(false).get();
        device.await(() -> cache().isCached(TRACK1));
        tap(activity, 1);
        device.await(() -> audio().isPlaying());
        // Advances the main looper's clock by 5 s, which lets the position reach at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(activity, 1, 16);
        device.await(() -> audio().isPaused());
        paused[0] = audio().getPosition();
        assertEquals(CacheItem.Status.PAUSED, cache().getItem(TRACK1).status);
        choose(activity, 1, 17);
        device.await(() -> audio().isStopped());
        // Stopping stores the position where the track was paused as the entry's progress.
        assertEquals(paused[0], cache().getItem(TRACK1).progress);
        return activity;
    }

    @Test
    public void aStoppedTrackResumesAtItsStoredPosition() throws Exception {
        final int[] paused = new int[1];
        tap(playPauseAndStop(paused), 1);
        device.await(() -> audio().isPlaying());
        assertTrue(paused[0] >= 5000);
        // Playback resumes within 1000 ms of the stored position. For example, a pause at 5000
        // allows 5000 to 5999.
        assertTrue(audio().getPosition() - paused[0] < 1000);
    }

    @Test
    public void resetClearsTheStoredPosition() throws Exception {
        final Audio510456 activity = playPauseAndStop(new int[1]);
        choose(activity, 1, 18);
        choose(activity, 1, 15);
        device.await(() -> audio().isPlaying());
        // After reset, the file plays from under 1000 ms instead of the stored position.
        assertTrue(audio().getPosition() < 1000);
    }

    /* Rules */

    @Test
    public void downloadReusesCachedFileRefetchesMissingOneAndIgnoresPendingKey() throws Exception {
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "audio/wav", WAV)) {
            start(true);
            assertTrue(cache().queueDownload(TRACK1));
            // A second call while the first is pending returns true but starts no second fetch;
            // requests stays at 1.
            assertTrue("a pending key is not fetched twice", cache().queueDownload(TRACK1));
            device.await(() -> count(CACHE + "SAVED") == 1);
            assertEquals(1, files.requests.get());

            assertTrue(cache().queueDownload(TRACK1));
            device.settle();
            assertEquals(1, count(CACHE + "ALREADY_IN_CACHE"));
            // On a cache hit, the entry goes to READY and the server receives no request.
            assertEquals(CacheItem.Status.READY, cache().getItem(TRACK1).status);
            assertEquals(1, files.requests.get());

            assertTrue(cacheFile(TRACK1).delete());
            // The flag is still set but the file is gone, so the track is fetched again.
            assertTrue(cache().queueDownload(TRACK1));
            device.await(() -> count(CACHE + "DOWNLOADED") == 2);
            assertEquals(2, files.requests.get());
            assertTrue(cacheFile(TRACK1).exists());
            // A cache hit started no download, so this was the last one: the index is saved.
            device.await(() -> count(CACHE + "SAVED") == 2);
            assertTrue("the service leaves the foreground", shadowOf(cache()).isForegroundStopped());
        }
    }

    @Test
    public void unacceptableMimeTypeAndHttpErrorEndInErrorWithoutFile() throws Exception {
        // Track 1 answers with an HTML type and track 2 with 404; neither response may leave a
        // file behind.
        try (LocalServer files = new LocalServer(18080).serve("/001.wav", 200, "text/html; charset=utf-8", "<html/>".getBytes())
                .serve("/002.wav", 404, "audio/wav", new byte[1])) {
            final Audio510456 activity = start(true).get();
            choose(activity, 1, 12);
            choose(activity, 2, 12);
            device.await(() -> cache().getItem(TRACK1).status == CacheItem.Status.ERROR
                    && cache().getItem(TRACK2).status == CacheItem.Status.ERROR);
        }
        for (final String track : new String[] {TRACK1, TRACK2}) {
            assertFalse(cache().isCached(track));
            assertFalse(anyFile(track));
        }
        // toMap throws on a duplicate key, so each track must send exactly one ERROR broadcast.
        // String.valueOf turns a missing message into "null", because toMap rejects null values.
        final Map<String, String> errors = heard.stream().filter(i -> i.getAction().equals(CACHE + "ERROR"))
                .collect(Collectors.toMap(i -> i.getStringExtra(X + "FILE"), i -> String.valueOf(i.getStringExtra(X + "ERROR_MESSAGE"))));
        assertTrue(errors.toString(), errors.get(TRACK1).contains("text/html") && errors.get(TRACK2).contains("404"));
    }

    @Test
    public void indexSurvivesWriteAndReadAndRejectsOtherData() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(TRACK1, "a.wav");
        map.setFlag(TRACK1, true);
        // progress 1234, priority 3 and the status are all expected to survive the round trip.
        map.setProgress(TRACK1, 1234, CacheItem.Status.DOWNLOADED);
        map.setPriority(TRACK1, 3);
        map.setStatus(TRACK2, CacheItem.Status.QUEUED);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));

        final AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        final CacheItem item = read.getItem(TRACK1);
        assertEquals(Arrays.asList(true, "a.wav", CacheItem.Status.DOWNLOADED, 1234, 3),
                Arrays.asList(item.downloaded, item.filename, item.status, item.progress, item.priority));
        assertEquals(CacheItem.Status.QUEUED, read.getStatus(TRACK2));
        assertFalse(read.isCached(TRACK2));
        try {
            // Bytes that are not an index must raise IOException. The AssertionError is not caught
            // by the IOException handler, so a read that succeeds fails the test.
            AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream("RIFF....WAVE".getBytes())));
            throw new AssertionError("read other data");
        } catch (final IOException expected) {
            // not an index
        }
    }

    @Test
    public void mergeKeepsDownloadedEntriesAndMissingLegacyIndexIsMarkedNotFound() throws Exception {
        final String track3 = TRACK1 + "?3";
        final AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus(TRACK1, CacheItem.Status.ERROR);
        // current already holds TRACK2 as downloaded, while other holds it with status NONE.
        current.setFlag(TRACK2, true);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag(TRACK1, true);
        other.setFileName(TRACK1, "1.wav");
        other.setStatus(TRACK2, CacheItem.Status.NONE);
        other.setStatus(track3, CacheItem.Status.QUEUED);
        current.mergeFrom(other);
        assertTrue(current.isCached(TRACK1));
        assertEquals("1.wav", current.getFileName(TRACK1));
        assertTrue("a downloaded entry is kept", current.isCached(TRACK2));
        assertEquals(CacheItem.Status.QUEUED, current.getStatus(track3));
        other.setFlag(track3, true);
        // Changing other after the merge leaves current unchanged.
        assertFalse("entries are copied", current.isCached(track3));

        // No LEGACY file exists in this test, so the service is expected to mark it not found.
        start(true);
        device.await(() -> AudioCacheService.isNotFound(device.app, LEGACY));
    }

    @Test
    public void saveOnlyIfChangedSavesChangesNewerThanTheLastSave() throws Exception {
        start(true);
        device.settle();
        saveOnlyIfChanged();
        device.settle();
        assertEquals("a fresh service has nothing to save", 0, count(CACHE + "SAVED"));

        // A single status change is enough to make the next conditional save write the index.
        cache().setItemStatus(TRACK1, CacheItem.Status.ERROR);
        saveOnlyIfChanged();
        device.await(() -> count(CACHE + "SAVED") == 1);
        assertEquals(CacheItem.Status.ERROR, AudioCacheMap.load(appFile(INDEX)).getStatus(TRACK1));

        // The 5 ms pause separates the last save from this request in time. No save is expected,
        // because nothing has changed since.
        Thread.sleep(5);
        saveOnlyIfChanged();
        device.settle();
        assertEquals("nothing changed since the last save", 1, count(CACHE + "SAVED"));

        cache().setItemStatus(TRACK1, CacheItem.Status.READY);
        saveOnlyIfChanged();
        device.await(() -> count(CACHE + "SAVED") == 2);
    }
}
