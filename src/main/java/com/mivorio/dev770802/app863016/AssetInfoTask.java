/*
 * Reads a track's tags on a background call from the first asset descriptor passed to execute,
 * returning what readTags gives, or null when the source cannot be set or read.
 */
package com.mivorio.dev770802.app863016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the descriptor on every path, including a failed
        // setDataSource.
        try (AssetFileDescriptor fd = assets[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in finally so the retriever is freed after a failure too.
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }
}
