package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Track info of a local file or a web track (given by its uri). A plain audio file has no stream
 * status, so the loader delivers {@link ShoutcastMetadata#empty()}.
 */
public class LocalInfoLoader extends InfoLoader<String> {

    public LocalInfoLoader(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... uris) {
        return ShoutcastMetadata.empty();
    }
}
