/*
 * Reads the title, artist, album and year tags of one track in the background and hands them to
 * the listener on the main thread. MetadataTask's readTags builds the AudioItem, which is null
 * when the track has no tags or the source could not be opened.
 */
package com.mivorio.dev770802.app863016;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file, from a path or a URL. */
public class FileLoadTask extends MetadataTask<String> {

    public FileLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A string holding "://" is opened as a URL with an empty header map; any other string
            // is opened as a local path.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }
}
