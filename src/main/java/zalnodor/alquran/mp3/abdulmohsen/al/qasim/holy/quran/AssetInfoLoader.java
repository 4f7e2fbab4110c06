package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of an asset track. A plain audio file has no stream status, so the loader only
 * closes the descriptors it was handed and delivers {@link ShoutcastMetadata#empty()}.
 */
public class AssetInfoLoader extends InfoLoader<AssetFileDescriptor> {

    public AssetInfoLoader(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final AssetFileDescriptor... descriptors) {
        if (descriptors != null) {
            for (final AssetFileDescriptor descriptor : descriptors) {
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (final IOException ignored) {
                        // Nothing was read from it; a failed close changes nothing.
                    }
                }
            }
        }
        return ShoutcastMetadata.empty();
    }
}
