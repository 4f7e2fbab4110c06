package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.AsyncTask;

/**
 * Background task that reads a track's stream status and hands it to a {@link Callback} on the
 * main thread. A task that loaded nothing delivers {@link ShoutcastMetadata#empty()}; a cancelled
 * task delivers nothing.
 *
 * @param <P> the type of what the task reads from (a URL, an asset descriptor, ...)
 */
public abstract class InfoLoader<P> extends AsyncTask<P, Void, ShoutcastMetadata> {

    /** Receives the loaded metadata on the main thread. */
    public interface Callback {
        void onInfoLoaded(ShoutcastMetadata metadata);
    }

    private final Callback callback;

    protected InfoLoader(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final ShoutcastMetadata metadata) {
        if (isCancelled() || (callback == null)) {
            return;
        }
        callback.onInfoLoaded(metadata != null ? metadata : ShoutcastMetadata.empty());
    }
}
