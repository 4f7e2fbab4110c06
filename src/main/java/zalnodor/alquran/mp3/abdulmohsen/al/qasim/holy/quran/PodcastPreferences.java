package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type stored under "player_type", STREAM by default. */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
