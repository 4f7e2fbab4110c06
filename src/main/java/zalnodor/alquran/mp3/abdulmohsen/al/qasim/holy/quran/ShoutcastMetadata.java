package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import java.util.Locale;

/**
 * Status of a Shoutcast (v1) stream as its server's {@code /7.html} page gives it: the page's body
 * holds {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * <p>
 * {@link #empty()} is one shared instance meaning "no status"; callers compare it by identity.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** 1 while the stream is on air, 0 when offline. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The shared instance meaning "no status". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song title; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. The song title may contain commas; missing trailing fields stay 0 or "".
     *
     * @param html the page (or just its body text)
     * @return the status, or {@link #empty()} when the page holds no status line
     */
    public static ShoutcastMetadata parse(final String html) {
        if (html == null) {
            return EMPTY;
        }
        final String text = bodyOf(html).trim();
        if (text.length() == 0) {
            return EMPTY;
        }
        final String[] fields = text.split(",", 7);
        final int[] numbers = new int[6];
        for (int i = 0; (i < 6) && (i < fields.length); i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (final NumberFormatException e) {
                return EMPTY;
            }
        }
        final ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.currentListeners = numbers[0];
        metadata.streamStatus = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        if (fields.length == 7) {
            metadata.songTitle = unescape(fields[6]).trim();
        }
        return metadata;
    }

    /** The text between {@code <body ...>} and {@code </body>}; without a body tag, the text without tags. */
    private static String bodyOf(final String html) {
        final String lower = html.toLowerCase(Locale.US);
        final int open = lower.indexOf("<body");
        if (open < 0) {
            return html.replaceAll("<[^>]*>", "");
        }
        final int start = lower.indexOf('>', open);
        if (start < 0) {
            return "";
        }
        final int end = lower.indexOf("</body", start);
        return html.substring(start + 1, end < 0 ? html.length() : end).replaceAll("<[^>]*>", "");
    }

    /** Decodes the few HTML entities a server escapes in a song title. */
    private static String unescape(final String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
