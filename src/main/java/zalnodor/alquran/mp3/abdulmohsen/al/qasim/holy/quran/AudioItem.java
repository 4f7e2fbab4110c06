package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist: where it is (uri), what it is (type) and what to show about it.
 */
public class AudioItem implements Parcelable {
    /** A URI scheme followed by a slash, such as "file:/" or "content://". */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:/");

    /**
     * Kind of track.
     */
    public enum Type {
        /** A file: an asset, a local file or a downloadable web file. */
        AUDIO,
        /** A web stream without an end. */
        LIVE_STREAM,
        /** The URL of a playlist of live streams (M3U) that has not been expanded. */
        PLAYLIST;

        /**
         * @return true for LIVE_STREAM and PLAYLIST, which are streamed rather than downloaded
         */
        public boolean isLiveStream() {
            return (this == LIVE_STREAM) || (this == PLAYLIST);
        }

        /**
         * Reads a type as written in the track type resources.
         *
         * @param text "audio", "live_stream" or "playlist" in any case; may be null
         * @return the type, AUDIO for anything else
         */
        public static Type parse(final String text) {
            final String name = (text != null ? text.trim().toUpperCase(Locale.US) : "");
            if (LIVE_STREAM.name().equals(name)) {
                return LIVE_STREAM;
            }
            return (PLAYLIST.name().equals(name) ? PLAYLIST : AUDIO);
        }
    }

    public String uri, title, artist, album, year, description;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null ? type : Type.AUDIO);
    }

    /**
     * @return a new item with empty uri, title and description
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /**
     * @return the trimmed uri, "" for null; never null
     */
    public static String normalizeUri(final String uri) {
        return (uri != null ? uri.trim() : "");
    }

    /**
     * @return true when both items are non-null and their normalized uris are equal ignoring case
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * @return true when the uri starts with http:// or https:// (any case)
     */
    public boolean isWebUrl() {
        final String u = normalizeUri(uri);
        return u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * @return true when the track can be fetched to the cache, which is when it is a web URL
     */
    public boolean isDownloadable() {
        return isWebUrl();
    }

    /**
     * @return true when the uri names a file in the app's assets: non-empty, no scheme and not an
     * absolute path
     */
    public boolean isAsset() {
        final String u = normalizeUri(uri);
        return !u.isEmpty() && !isWebUrl() && !SCHEME.matcher(u).find() && !u.startsWith("/");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
