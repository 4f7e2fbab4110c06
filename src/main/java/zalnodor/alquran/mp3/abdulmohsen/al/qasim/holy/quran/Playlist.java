package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes, and the playback
 * state its rows show. {@link Builder} makes one from the track resources, {@link Storage} keeps
 * one as a JSON file, and {@link Expander} makes one from the track resources with each remote
 * M3U list replaced by the streams it names.
 * <p>
 * Play order is {@link #shuffleOrder} in {@link ShuffleMode#SHUFFLE} mode, else 0..size()-1.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where titles come from. AUTOMATIC: the given title, or else the last path segment of the uri. */
    public enum TitleSource { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id, title, description, folder, source, cacheFilename;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of 0..size()-1: the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Playback state of this list, shown in its rows; never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public Map<String, String> metadata = new HashMap<>(), options = new HashMap<>(),
            settings = new HashMap<>(), attributes = new HashMap<>();

    /** Index into items of the current track, -1 for none. */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Copies the playlist that {@code loaded} read (or was given). A shuffle order that is not a
     * permutation of the items becomes the identity, and an invalid current index becomes -1.
     * The state is Stopped.
     *
     * @param loaded  a storage after a successful load; null or empty gives an empty playlist
     * @param context not used
     */
    public Playlist(final Storage loaded, final Context context) {
        final Playlist from = (loaded != null ? loaded.data : null);
        if (from == null) {
            return;
        }
        id = from.id;
        title = from.title;
        description = from.description;
        folder = from.folder;
        source = from.source;
        cacheFilename = from.cacheFilename;
        repeatMode = (from.repeatMode != null ? from.repeatMode : RepeatMode.OFF);
        shuffleMode = (from.shuffleMode != null ? from.shuffleMode : ShuffleMode.SEQUENTIAL);
        if (from.items != null) {
            items = new ArrayList<>(from.items);
        }
        shuffleOrder = (isPermutation(from.shuffleOrder, items.size())
                ? new ArrayList<>(from.shuffleOrder) : identity(items.size()));
        metadata = copy(from.metadata);
        options = copy(from.options);
        settings = copy(from.settings);
        attributes = copy(from.attributes);
        setCurrentIndex(from.currentIndex);
    }

    public int size() {
        return (items != null ? items.size() : 0);
    }

    public boolean isValid(final int index) {
        return (index >= 0) && (index < size());
    }

    /** @return the item at index, or null if index is invalid */
    public AudioItem getItem(final int index) {
        return (isValid(index) ? items.get(index) : null);
    }

    /** @return the uri of the item at index, or null if index is invalid */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    /** @return the current index, -1 for none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** @return the current item, or null for none */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes index the current track; an index outside the list leaves the current track as it is. */
    public void setCurrentIndex(final int index) {
        if (isValid(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(final int index) {
        return isValid(index) && (index == currentIndex);
    }

    /** @return true when other is non-null and has the same id */
    public boolean matches(final Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the previous track in play order, wrapping to the last. Without a current track it
     * moves to the first in play order.
     *
     * @return false when the list is empty
     */
    public boolean previous() {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        final int position = order.indexOf(currentIndex);
        currentIndex = order.get(position < 0 ? 0 : (position + order.size() - 1) % order.size());
        return true;
    }

    /**
     * Moves to the next track. COMPLETED with ONE_TRACK stays on the current track. Otherwise the
     * next in play order becomes current; after the last it wraps to the first when repeating all
     * tracks or when the user asked (MANUAL). Without a current track the first in play order
     * becomes current.
     *
     * @return false when there is nothing to play (empty list, or the end was reached); the index
     * is then unchanged
     */
    public boolean advance(final AdvanceReason reason) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        final int position = order.indexOf(currentIndex);
        if (position < 0) {
            currentIndex = order.get(0);
        } else if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) || (reason == AdvanceReason.MANUAL)) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Puts a new random permutation of the items in shuffleOrder. */
    public void shuffle() {
        final List<Integer> order = identity(size());
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** @return true when the network is available, so remote lists can be expanded */
    public static boolean isExpandable(final Context context) {
        return NetworkChecker.isAvailable(context);
    }

    /**
     * Check point the screen calls before syncing its list with the service. Playlists share no
     * global state, so there is nothing to verify and this does nothing.
     */
    public static void verifyState() {
    }

    /** @return shuffleOrder in SHUFFLE mode when it is a valid permutation, else 0..size()-1 */
    private List<Integer> playOrder() {
        final int size = size();
        return ((shuffleMode == ShuffleMode.SHUFFLE) && isPermutation(shuffleOrder, size)
                ? shuffleOrder : identity(size));
    }

    private static List<Integer> identity(final int size) {
        final List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    private static boolean isPermutation(final List<Integer> order, final int size) {
        if ((order == null) || (order.size() != size)) {
            return false;
        }
        final boolean[] seen = new boolean[size];
        for (final Integer index : order) {
            if ((index == null) || (index < 0) || (index >= size) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private static Map<String, String> copy(final Map<String, String> map) {
        return (map != null ? new HashMap<>(map) : new HashMap<String, String>());
    }

    /**
     * Makes the track for entry i of the track resource arrays. titles, descriptions and types may
     * be null or shorter than files: a missing title or description is "", a missing type AUDIO.
     */
    static AudioItem track(final String[] files, final String[] titles, final String[] descriptions,
                           final String[] types, final int i) {
        return new AudioItem(AudioItem.normalizeUri(files[i]), entry(titles, i), entry(descriptions, i),
                AudioItem.Type.parse(entry(types, i)));
    }

    private static String entry(final String[] values, final int i) {
        return ((values != null) && (i < values.length) && (values[i] != null) ? values[i] : "");
    }

    /** TitleSource.AUTOMATIC: an empty title becomes the last path segment of the uri. */
    static void applyAutomaticTitle(final AudioItem item) {
        if ((item.title == null) || item.title.trim().isEmpty()) {
            final String segment = Uri.parse(AudioItem.normalizeUri(item.uri)).getLastPathSegment();
            item.title = (segment != null ? segment : "");
        }
    }

    /**
     * Reads all of in as UTF-8 text (in is not closed).
     *
     * @throws IOException on a read error or when the text is longer than limit characters
     */
    static String readText(final InputStream in, final int limit) throws IOException {
        final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[8192];
        for (int count; (count = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, count);
            if (text.length() > limit) {
                throw new IOException("Text longer than " + limit + " characters");
            }
        }
        return text.toString();
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class Builder {
        public enum LoadMode { LAZY }

        public String id;
        /** Stored only: all tracks are built at once. */
        public LoadMode loadMode;
        /** null keeps the titles as given; AUTOMATIC fills empty ones at build(). */
        public TitleSource titleSource;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the activity that shows the list; becomes {@link Playlist#source}. */
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** @param context not used */
        public Builder(final Context context) {
        }

        /**
         * Appends one track per entry of files; see {@link Playlist#track}. Does nothing when
         * files is null.
         */
        public void addTracks(final String[] files, final String[] titles, final String[] descriptions,
                              final String[] types) {
            for (int i = 0, count = (files != null ? files.length : 0); i < count; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
        }

        /**
         * @return a new playlist with the id, modes, source and tracks given, no current track,
         * state Stopped, and the identity shuffle order (a random one in SHUFFLE mode)
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = activityClassName;
            playlist.repeatMode = (repeatMode != null ? repeatMode : RepeatMode.OFF);
            playlist.shuffleMode = (shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL);
            for (final AudioItem track : tracks) {
                final AudioItem item = new AudioItem(track.uri, track.title, track.description, track.type);
                if (titleSource == TitleSource.AUTOMATIC) {
                    applyAutomaticTitle(item);
                }
                playlist.items.add(item);
            }
            playlist.shuffleOrder = identity(playlist.items.size());
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory. A load
     * runs on a worker thread and stops between items once another thread sets state to CANCELLED.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /** Save time of the stored playlist (System.currentTimeMillis()): set by save, read by load. */
        public long timestamp;
        /** The playlist to save, or the one loaded; null before a successful load. */
        private Playlist data;

        public Storage() {
        }

        public Storage(final Playlist playlist) {
            data = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist and its timestamp from the file. On success state is DONE and
         * {@code new Playlist(this, context)} gives the playlist. When cancelled it returns early
         * with state CANCELLED and no playlist.
         *
         * @throws FileNotFoundException when the file is absent
         * @throws IOException           when it cannot be read or parsed (state FAILED)
         */
        public void load(final Context context, final String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                final File file = file(context, filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                final String text;
                try (InputStream in = new FileInputStream(file)) {
                    text = readText(in, Integer.MAX_VALUE);
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                final Playlist playlist = fromJson(json);
                if ((playlist != null) && !isCancelled()) {
                    data = playlist;
                    timestamp = json.optLong("timestamp", 0L);
                    state = State.DONE;
                }
            } catch (final IOException e) {
                state = State.FAILED;
                throw e;
            } catch (final JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Cannot parse playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as timestamp, to a
         * temporary file that then replaces the file.
         *
         * @throws IOException when there is no playlist or it cannot be written (state FAILED)
         */
        public void save(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            try {
                if (data == null) {
                    throw new IOException("No playlist to save");
                }
                final File file = file(context, filename);
                final File dir = file.getParentFile();
                if ((dir != null) && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                final long now = System.currentTimeMillis();
                final byte[] bytes = toJson(data).put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8);
                final File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Cannot replace " + file);
                }
                timestamp = now;
                state = State.DONE;
            } catch (final IOException e) {
                state = State.FAILED;
                throw e;
            } catch (final JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private static File file(final Context context, final String filename) throws IOException {
            try {
                return context.getFileStreamPath(filename);
            } catch (final IllegalArgumentException e) {
                throw new IOException("Bad playlist filename " + filename, e);
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("folder", playlist.folder)
                    .put("source", playlist.source)
                    .put("cacheFilename", playlist.cacheFilename)
                    .put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode.name() : null))
                    .put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode.name() : null))
                    .put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (final AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", (item.type != null ? item.type : AudioItem.Type.AUDIO).name()));
                }
            }
            json.put("items", items);
            final JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (final Integer index : playlist.shuffleOrder) {
                    order.put(index);
                }
            }
            return json.put("shuffleOrder", order)
                    .put("metadata", toJson(playlist.metadata))
                    .put("options", toJson(playlist.options))
                    .put("settings", toJson(playlist.settings))
                    .put("attributes", toJson(playlist.attributes));
        }

        private static JSONObject toJson(final Map<String, String> map) throws JSONException {
            final JSONObject json = new JSONObject();
            if (map != null) {
                for (final Map.Entry<String, String> entry : map.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            return json;
        }

        /** @return the playlist in json, or null when cancelled while reading the items */
        private Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.folder = string(json, "folder");
            playlist.source = string(json, "source");
            playlist.cacheFilename = string(json, "cacheFilename");
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            playlist.currentIndex = json.optInt("currentIndex", -1);
            final JSONArray items = json.optJSONArray("items");
            for (int i = 0, count = (items != null ? items.length() : 0); i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                final JSONObject entry = items.getJSONObject(i);
                final AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), AudioItem.Type.parse(string(entry, "type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                playlist.items.add(item);
            }
            final JSONArray order = json.optJSONArray("shuffleOrder");
            for (int i = 0, count = (order != null ? order.length() : 0); i < count; i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            readMap(json.optJSONObject("metadata"), playlist.metadata);
            readMap(json.optJSONObject("options"), playlist.options);
            readMap(json.optJSONObject("settings"), playlist.settings);
            readMap(json.optJSONObject("attributes"), playlist.attributes);
            return playlist;
        }

        /** @return the string at key, or null when absent or JSON null */
        private static String string(final JSONObject json, final String key) {
            return (json.isNull(key) ? null : json.optString(key));
        }

        private static void readMap(final JSONObject json, final Map<String, String> map) {
            if (json != null) {
                for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    map.put(key, string(json, key));
                }
            }
        }
    }

    /**
     * Makes a playlist from the track resource arrays, fetching each entry of type PLAYLIST as an
     * M3U list and putting the live streams it names in its place. Runs on a worker thread;
     * {@link #cancel()} may be called from another.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        private static final int TIMEOUT_MILLIS = 10000;
        /** Longer responses are not playlists (for example an audio stream). */
        private static final int MAX_LIST_CHARS = 256 * 1024;

        public volatile State state = State.PENDING;
        /** Given to the result playlist. */
        public Map<String, String> metadata, options, settings, attributes;
        /** Given to the result playlist: the class name of the activity that shows it. */
        public String source;
        private final String id, title;
        private Playlist result;

        /**
         * @param id    id of the result playlist
         * @param title title of the result playlist
         */
        public Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Builds the tracks like {@link Builder#addTracks} (and fills empty titles like
         * TitleSource.AUTOMATIC). An entry of type PLAYLIST is fetched and read as M3U: each URL
         * listed becomes a LIVE_STREAM track with its #EXTINF title (else the entry's title) and the
         * entry's description. When the fetch fails or lists nothing, the entry stays one
         * PLAYLIST track.
         *
         * @return this; state is DONE, or CANCELLED when cancelled
         */
        public Expander expand(final String[] files, final String[] titles, final String[] descriptions,
                               final String[] types) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                result = null;
                state = State.RUNNING;
            }
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0, count = (files != null ? files.length : 0); i < count && !isCancelled(); i++) {
                final AudioItem entry = track(files, titles, descriptions, types, i);
                final List<AudioItem> streams = (entry.type == AudioItem.Type.PLAYLIST
                        ? fetchStreams(entry) : Collections.<AudioItem>emptyList());
                items.addAll(streams.isEmpty() ? Collections.singletonList(entry) : streams);
            }
            Playlist playlist = null;
            if (!items.isEmpty()) {
                for (final AudioItem item : items) {
                    applyAutomaticTitle(item);
                }
                playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.source = source;
                playlist.items = items;
                playlist.shuffleOrder = identity(items.size());
                playlist.metadata = copy(metadata);
                playlist.options = copy(options);
                playlist.settings = copy(settings);
                playlist.attributes = copy(attributes);
            }
            synchronized (this) {
                if (!isCancelled()) {
                    result = playlist;
                    state = State.DONE;
                }
            }
            return this;
        }

        /** @return the expanded playlist; null when cancelled or when there were no tracks */
        public Playlist getResult() {
            return (isCancelled() ? null : result);
        }

        /** @return the streams the M3U list at entry.uri names; empty when it cannot be read */
        private List<AudioItem> fetchStreams(final AudioItem entry) {
            final List<AudioItem> streams = new ArrayList<>();
            if (!entry.isWebUrl()) {
                return streams;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(entry.uri)).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() / 100 != 2) {
                    return streams;
                }
                // An audio type other than an M3U one (audio/x-mpegurl) is a stream, not a list.
                final String contentType = connection.getContentType();
                if ((contentType != null) && contentType.regionMatches(true, 0, "audio/", 0, 6)
                        && !contentType.toLowerCase(Locale.US).contains("mpegurl")) {
                    return streams;
                }
                final String text;
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in, MAX_LIST_CHARS);
                }
                parseM3u(text, connection.getURL(), entry, streams);
            } catch (final IOException | RuntimeException e) {
                // Offline, or not a list: the entry stays as it is.
                streams.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return streams;
        }

        /** Adds a LIVE_STREAM track for each URL line of text, resolved against base. */
        private static void parseM3u(final String text, final URL base, final AudioItem entry,
                                     final List<AudioItem> streams) {
            String extinfTitle = "";
            for (final String rawLine : text.split("\r\n|\r|\n")) {
                final String line = rawLine.replace("\uFEFF", "").trim();
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    final int comma = line.indexOf(',');
                    extinfTitle = (comma >= 0 ? line.substring(comma + 1).trim() : "");
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    try {
                        streams.add(new AudioItem(new URL(base, line).toString(),
                                (extinfTitle.isEmpty() ? entry.title : extinfTitle), entry.description,
                                AudioItem.Type.LIVE_STREAM));
                    } catch (final MalformedURLException e) {
                        // Not a URL: skipped.
                    }
                    extinfTitle = "";
                }
            }
        }
    }
}
