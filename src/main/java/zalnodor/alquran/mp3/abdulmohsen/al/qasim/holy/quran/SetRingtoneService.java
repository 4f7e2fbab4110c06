package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the device's default ringtone, notification sound or alarm sound.
 * <p>
 * The track (a downloaded file, an asset, a web file or a local file) is copied to the public
 * ringtones / notifications / alarms folder of external storage, registered in the media store and
 * made the default sound of its type. Answers with a local broadcast {@link #RINGTONE_SET} (extra
 * {@link #EXTRA_FILE}: the copy's path) or {@link #ERROR} (extra {@link #EXTRA_ERROR_MESSAGE}).
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    /** Extra: the {@link AudioItem} to set. */
    public static final String AUDIO_ITEM = P + ".SetRingtoneService.AUDIO_ITEM";
    /** Extra: the asset folder of the playlist (may be null). */
    public static final String AUDIO_FOLDER = P + ".SetRingtoneService.AUDIO_FOLDER";
    /** Extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = P + ".SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = P + ".SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = P + ".SetRingtoneService.ERROR";
    public static final String EXTRA_FILE = P + ".extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            final File file = setRingtone(item, intent.getStringExtra(AUDIO_FOLDER), type);
            broadcast(new Intent(RINGTONE_SET).putExtra(EXTRA_FILE, file.getAbsolutePath()));
        } catch (final Exception e) {
            final String message = e.getLocalizedMessage();
            broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    message != null ? message : e.getClass().getSimpleName()));
        }
    }

    /** Copies, registers and sets the track; returns the copy. */
    private File setRingtone(final AudioItem item, final String folder, final int type) throws IOException {
        if ((item == null) || AudioItem.normalizeUri(item.uri).isEmpty()) {
            throw new IOException("No track");
        }
        if (item.type.isLiveStream()) {
            throw new IOException("A live stream can't be set: " + item.uri);
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        final String uri = AudioItem.normalizeUri(item.uri);
        final String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            throw new IOException("No file name in " + uri);
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null) && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        final File file;
        final Uri registered;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store takes no path; it makes the file in the type's public
            // folder and is handed the bytes.
            final String folderPath = directoryOf(type) + "/";
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderPath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            deleteEarlierRow(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, folderPath);
            try (InputStream in = openSource(item, uri, folder)) {
                registered = getContentResolver().insert(table, values);
                if (registered == null) {
                    throw new IOException("Can't register " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(registered)) {
                    copy(in, out);
                } catch (final IOException | RuntimeException e) {
                    getContentResolver().delete(registered, null, null);
                    throw e;
                }
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(registered, values, null, null);
            file = fileOf(registered, new File(directory, name));
        } else {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Can't create " + directory);
            }
            file = new File(directory, name);
            copy(openSource(item, uri, folder), file);
            final String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            deleteEarlierRow(table, MediaStore.MediaColumns.DATA + "=?", path);
            final Uri inserted = getContentResolver().insert(table, values);
            registered = inserted != null ? inserted : Uri.fromFile(file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, registered);
        return file;
    }

    /**
     * Removes the row an earlier copy of the same file left, which would be a duplicate. A media
     * store may refuse the delete (a row it doesn't let this app change, or none to remove).
     */
    private void deleteEarlierRow(final Uri table, final String where, final String... args) {
        try {
            getContentResolver().delete(table, where, args);
        } catch (final SecurityException ignored) {
            // Nothing of ours to remove.
        }
    }

    /** The file the media store keeps the row's bytes in (it may rename a clash); else the asked one. */
    private File fileOf(final Uri row, final File asked) {
        try (Cursor cursor = getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return (cursor != null) && cursor.moveToFirst() && (cursor.getString(0) != null) ? new File(cursor.getString(0)) : asked;
        }
    }

    /** The track's bytes: its downloaded file, else its asset, else the web file, else the local file. */
    private InputStream openSource(final AudioItem item, final String uri, final String folder) throws IOException {
        final File downloaded = AudioService.cachedFile(item);
        if ((downloaded != null) && downloaded.isFile()) {
            return new FileInputStream(downloaded);
        }
        if (item.isAsset()) {
            return getAssets().open((folder != null) && !folder.isEmpty() ? folder + "/" + uri : uri);
        }
        if (item.isWebUrl()) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
    }

    /** Copies the stream into the file through a temporary file, and closes the stream. */
    private static void copy(final InputStream in, final File file) throws IOException {
        final File partial = new File(file.getPath() + ".part");
        try {
            try (InputStream input = in; OutputStream out = new FileOutputStream(partial)) {
                copy(input, out);
            }
            if ((file.exists() && !file.delete()) || !partial.renameTo(file)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output");
        }
        final byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String directoryOf(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The audio MIME type of a file name's extension, as the platform names it (the media store
     * checks a row's type against its file name's); "audio/*" when unknown.
     */
    static String mimeTypeOf(final String name) {
        final int dot = name.lastIndexOf('.');
        final String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        final String platformType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if ((platformType != null) && platformType.startsWith("audio/")) {
            return platformType;
        }
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            default:
                final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return type != null ? type : "audio/*";
        }
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
