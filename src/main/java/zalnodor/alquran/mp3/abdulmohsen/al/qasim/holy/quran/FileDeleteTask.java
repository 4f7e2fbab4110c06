package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports the outcome on the main
 * thread. A file counts as deleted when it is removed or was already absent.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        if (paths == null || paths.length == 0) {
            return false;
        }
        boolean success = true;
        for (final String path : paths) {
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            final File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onDeleted(success != null && success);
        }
    }
}
