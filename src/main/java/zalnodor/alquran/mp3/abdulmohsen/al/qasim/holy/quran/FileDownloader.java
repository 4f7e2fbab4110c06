/*
 * Cancel requests are recorded in the shared cancelTimes map by onStartCommand on the main thread.
 * Downloads run one at a time in onHandleIntent on the worker, which checks that map before
 * starting and again before writing each chunk. A request goes from validation and an early cancel
 * check to a skip when the target already exists, then the HTTP request, status and content-type
 * checks, streaming into the part file and a final rename. Every outcome is reported through
 * reply, which copies the request's identifying extras, and send.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread, and reports
 * through local broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; total -1 when
 * unknown), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Each broadcast echoes FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT when the request carries them.
 * The data goes to TO_PATH + ".part" and is renamed to TO_PATH when complete.
 * <p>
 * A CANCEL action is handled at once in {@link #onStartCommand}: it cancels every download of its
 * FROM_URI whose TIMESTAMP is at or before the cancel's TIMESTAMP, whether queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    public static final String ACTION_CANCEL = P + ".FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = P + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = P + ".FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = P + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = P + ".FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = P + ".FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = P + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = P + ".extra.AUTOPLAY";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = P + ".extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY_INTENT = P + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = P + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";
    /**
     * Applies to both connecting and each read, so a stalled server fails the download after 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * 250 ms, so a steady download reports progress at most about four times a second.
     */
    private static final long PROGRESS_INTERVAL_NS = 250000000L;

    /**
     * The latest cancel time per URI. Written on the main thread by onStartCommand, read by the
     * worker between chunks.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it covers every request of
                // that URI stamped up to now. Only a later time replaces the stored one, so a
                // stale cancel delivered late cannot lower the cut-off.
                final long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                final Long previous = cancelTimes.get(uri);
                if (previous == null || previous < time) {
                    cancelTimes.put(uri, time);
                }
            }
        }
        // The cancel intent is still queued, so the service stops by itself once the queue is
        // empty; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String uri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // The test is inclusive: a request stamped 1000 is cancelled by a cancel stamped 1000 or
        // later, but not by one stamped 999.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any cancel of its URI with a non-negative
        // time stops it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            send(reply(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, "Missing source or target"));
            return;
        }
        // Catches requests cancelled while they waited in the queue, before any network or file
        // work.
        if (isCancelled(from, timestamp)) {
            send(reply(intent, BROADCAST_CANCELLED));
            return;
        }
        send(reply(intent, BROADCAST_DOWNLOADING));
        final File target = new File(to);
        // An existing target counts as done without fetching, unless OVERWRITE is set; DOWNLOADING
        // has already been sent, so the receiver sees DOWNLOADING followed by DOWNLOADED.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(reply(intent, BROADCAST_DOWNLOADED));
            return;
        }
        final File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            final File parent = target.getParentFile();
            if (parent != null) {
                // The result is not checked; a directory that could not be made shows up as an
                // IOException when the part file is opened, and that ends in ERROR.
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Codes of 400 and above go to the catch below and are broadcast as ERROR with the
            // status line and URI.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            final String mimeType = getMimeType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (final String type : unacceptable) {
                    // Matching uses the type stripped of parameters, so "Text/HTML; charset=UTF-8"
                    // becomes "text/html" and matches an entry "text/html".
                    if (mimeType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                    }
                }
            }
            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a chunk read after the cancel is
                    // dropped, not written.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.nanoTime();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that one is sent only when 250 ms have passed.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_NS) {
                        lastProgress = now;
                        send(reply(intent, BROADCAST_PROGRESS)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                // This runs after try-with-resources has closed the output stream, so the part
                // file is no longer open when it is deleted.
                part.delete();
                send(reply(intent, BROADCAST_CANCELLED));
                return;
            }
            // DOWNLOADED is sent only after the rename; a failed rename is thrown into the catch
            // below, which deletes the part file and sends ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part.getPath() + " to " + to);
            }
            send(reply(intent, BROADCAST_DOWNLOADED));
        } catch (Exception e) {
            part.delete();
            // Some exceptions carry no message, so their toString is used to keep ERROR_MESSAGE
            // from being null.
            final String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(reply(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The media type without parameters, lower case; "" when absent. */
    private static String getMimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        // For example, " audio/MPEG ;codec=x" becomes "audio/mpeg": the text is cut at the first
        // semicolon, then trimmed and lower-cased with a fixed locale.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    /** A broadcast of the given action echoing the request's identifying extras. */
    private static Intent reply(final Intent request, final String action) {
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied only when the request has them, so a reply never gains keys the
        // request lacked.
        for (final String name : new String[] {EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_AUDIO_CACHE_FILENAME}) {
            if (request.hasExtra(name)) {
                reply.putExtra(name, request.getStringExtra(name));
            }
        }
        if (request.hasExtra(EXTRA_AUTOPLAY)) {
            reply.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return reply;
    }

    private void send(final Intent intent) {
        // Local broadcasts stay within this app's process, so the receivers must register with
        // LocalBroadcastManager to get these replies.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
