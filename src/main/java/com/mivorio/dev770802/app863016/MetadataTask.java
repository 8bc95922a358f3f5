package com.mivorio.dev770802.app863016;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's info in the background; its listener hears the result on the
 * main thread: a StreamMetadata from the stream kind, an AudioItem holding the tags from the asset and
 * file kinds, or null when the lookup failed or found nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        void onMetadataLoaded(Object result);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadataLoaded(result);
    }

    /** The tags the retriever has read, as an item, or null when the track has none. */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem("", valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), AudioItem.Source.FILE);
        tags.artist = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return (tags.title + tags.artist + tags.album + tags.year).isEmpty() ? null : tags;
    }

    private static String valueOf(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
