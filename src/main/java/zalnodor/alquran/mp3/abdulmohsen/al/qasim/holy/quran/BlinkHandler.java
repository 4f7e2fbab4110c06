package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while blinking. The caller starts it by posting {@link #runnable}
 * to {@link #handler} after {@link #interval} and setting {@link #running}; {@link #reset()} stops
 * it.
 */
final class BlinkHandler {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    /** Runs the task and posts itself again while running. */
    final Runnable runnable;

    BlinkHandler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void reset() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
