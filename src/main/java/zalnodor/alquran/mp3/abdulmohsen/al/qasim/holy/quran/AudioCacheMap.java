package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The index of the audio cache: a {@link CacheItem} per track URI (the key), kept in access order
 * and capped at a fixed size. Evicting the eldest entry deletes its downloaded file. All access is
 * synchronized, because AudioCacheSaver writes the map on a worker thread while the main thread
 * changes it. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    /** Told the outcome of deleting an evicted entry's file: its key, the file path and success. */
    public interface DeleteListener {
        void onDelete(String from, String to, boolean success);
    }

    /** A shared map without listeners; AudioCacheService never attaches its listeners to it. */
    static final AudioCacheMap defaultCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    private static final String MAGIC = "AudioCacheMap";
    private static final int VERSION = 1;

    AudioCacheListener.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.maxSize = Math.max(1, size);
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Deletes the downloaded file of an entry leaving the map and reports it to deleteListener. */
    private void evict(final String key, final CacheItem item) {
        if (item.downloaded && item.filename.length() > 0) {
            final File file = new File(getDirectory() + "/" + item.filename);
            final boolean success = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDelete(key, file.getPath(), success);
            }
        }
    }

    /** The entry for key, created when absent. Callers hold the lock. */
    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setPriority(final String key, final int priority) {
        if (key != null) {
            entry(key).priority = priority;
        }
    }

    /** Stores the resume position; a non-null status is set as by {@link #setStatus}. */
    public void setProgress(final String key, final int progress, final CacheItem.Status status) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            entry(key).progress = progress;
        }
        if (status != null) {
            setStatus(key, status);
        }
    }

    /** Creates the entry when absent; statusListener hears of the change when the status differs. */
    public void setStatus(final String key, final CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        final AudioCacheListener.StatusListener listener;
        synchronized (this) {
            final CacheItem item = entry(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** NONE when the map holds no entry for key. */
    public synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setFlag(final String key, final boolean downloaded) {
        if (key != null) {
            entry(key).downloaded = downloaded;
        }
    }

    public synchronized void setFileName(final String key, final String name) {
        if (key != null) {
            entry(key).filename = name != null ? name : "";
        }
    }

    /**
     * The cache file name for a key: the hex MD5 of the key plus the extension of the URL's last
     * path segment (query and fragment ignored), e.g. "0cc175b9c0f1b6a831c399e269772661.mp3".
     * The same key always gives the same name.
     */
    public String createFileName(final String key) {
        final String text = key != null ? key : "";
        final StringBuilder name = new StringBuilder(40);
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            for (final byte b : digest) {
                name.append(String.format(Locale.US, "%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            name.append(String.format(Locale.US, "%08x", text.hashCode()));
        }
        String path = text;
        for (final char end : new char[] {'#', '?'}) {
            final int index = path.indexOf(end);
            if (index >= 0) {
                path = path.substring(0, index);
            }
        }
        final String segment = path.substring(path.lastIndexOf('/') + 1);
        final int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            final String extension = segment.substring(dot + 1);
            if (extension.matches("[A-Za-z0-9]{1,5}")) {
                name.append('.').append(extension.toLowerCase(Locale.US));
            }
        }
        return name.toString();
    }

    /** "" when the map holds no entry for key. */
    public synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    /** The cache directory plus "/" plus the entry's file name; "" when there is no file name. */
    public String getFilePath(final String key) {
        final String name = getFileName(key);
        return name.length() > 0 ? getDirectory() + "/" + name : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran/files/audio_cache").getPath();
    }

    /** The entry itself, or a new empty item when the map holds none for key. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    /** True when the entry for key is flagged downloaded. */
    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** True when the map holds an entry for key. */
    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /** Adds the other map's entries (as copies); where both hold a key, a downloaded entry wins. */
    public void mergeFrom(final AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock first, so two maps are never locked at once.
        final Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> e : entries.entrySet()) {
                final CacheItem mine = items.get(e.getKey());
                if (mine == null || (e.getValue().downloaded && !mine.downloaded)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Copies of all entries, eldest first. */
    private synchronized Map<String, CacheItem> snapshot() {
        final Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /**
     * Writes the map: magic "AudioCacheMap", version, size cap, entry count, then per entry (eldest
     * first) key, file name, downloaded, status name, progress and priority.
     */
    public synchronized void write(final DataOutputStream out) throws IOException {
        out.writeUTF(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(maxSize);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.priority);
        }
    }

    /** Reads a map written by {@link #write}; it has no listeners. Unknown status names read as NONE. */
    public static AudioCacheMap read(final DataInputStream in) throws IOException {
        if (!MAGIC.equals(in.readUTF())) {
            throw new IOException("Not an audio cache index");
        }
        final int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unsupported audio cache index version " + version);
        }
        final AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        final int count = in.readInt();
        if (count < 0) {
            throw new IOException("Corrupt audio cache index");
        }
        for (int i = 0; i < count; i++) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            final String status = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.progress = in.readInt();
            item.priority = in.readInt();
            synchronized (map) {
                map.items.put(key, item);
            }
        }
        return map;
    }

    /** Reads a map from a file. */
    static AudioCacheMap load(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    /** Writes the map to a temporary file next to file, then renames it into place. */
    void save(final File file) throws IOException {
        final File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            write(out);
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
