package com.mivorio.dev770802.app863016;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache items of one cache file, by key (the track's URL). */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The key's item; an unknown key gives an empty one. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The key's item, tracked from now on. */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        track(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setFlag(String key, boolean available) {
        track(key).available = available;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /** A downloaded file is kept for the key. */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available && !item.cachePath.isEmpty();
    }

    /**
     * The key's file path, "" when it has none. What is no key, a kept file's path or a file name,
     * gives that file's path, a name being looked up in the cache folder.
     */
    public String getCachePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.cachePath;
        }
        return new File(key).isAbsolute() ? key : new File(getCacheDir(), key).getPath();
    }

    public void setCachePath(String key, String path) {
        track(key).cachePath = path;
    }

    /** Downloads go to the app's temporary files folder. */
    public String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A file path in the cache folder for the key, named after its URL's last segment. */
    public String makeFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks. Where both keep a file for a key, this map's
     * file stays and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key);
            if (mine == null) {
                items.put(key, entry.getValue());
            } else if (other.isCached(key) && isCached(key) && !mine.cachePath.equals(entry.getValue().cachePath)) {
                final String path = entry.getValue().cachePath;
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleteListener != null) {
                            deleteListener.onDelete(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("available", item.available)
                    .put("cachePath", item.cachePath).put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.track(key);
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.available = o.getBoolean("available");
            item.cachePath = o.getString("cachePath");
            item.progress = o.getInt("progress");
        }
        return map;
    }
}
