package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Track info of a live stream: reads the Shoutcast (v1) status page {@code /7.html} of the server
 * that serves the stream URL and parses it. Any failure delivers {@link ShoutcastMetadata#empty()}.
 */
public class RemoteInfoLoader extends InfoLoader<String> {

    private static final int TIMEOUT_MS = 10000;
    /** The status page is one short line; more than this is not a status page. */
    private static final int MAX_BYTES = 64 * 1024;

    public RemoteInfoLoader(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... urls) {
        if ((urls == null) || (urls.length == 0) || (urls[0] == null)) {
            return ShoutcastMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            final URL statusUrl = new URL(new URL(urls[0].trim()), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast v1 servers answer 7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            final String body = read(connection.getInputStream(), charsetOf(connection.getContentType()));
            return isCancelled() ? ShoutcastMetadata.empty() : ShoutcastMetadata.parse(body);
        } catch (final IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads at most {@link #MAX_BYTES} from the stream and closes it. */
    private String read(final InputStream in, final Charset charset) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && (out.size() < MAX_BYTES) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /** The charset named in a Content-Type header, else UTF-8. */
    private static Charset charsetOf(final String contentType) {
        if (contentType != null) {
            for (final String part : contentType.split(";")) {
                final String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (final RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
