/*
 * Keeps one screen's tracks in a list beside a separate play order of positions into that list;
 * advance and previous walk the order, while repeat and shuffle decide how it wraps and how it is
 * drawn. PlaylistExpander builds a playlist from parallel resource arrays and turns M3U and PLS
 * entries, read from the assets or over HTTP, into the tracks they list. PlaylistLoader writes a
 * playlist with its save time as JSON to the app's files dir and reads it back. The static
 * application context is set by isExpandable, by the PlaylistExpander constructor that takes a
 * Context and by PlaylistLoader.load; asset playlist files are read through it, so one of these
 * must run before such a file is expanded.
 */
package com.mivorio.dev770802.app863016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track and the order that repeat and shuffle give them.
 */
public class Playlist {

    /**
     * Read only by advance: ONE_TRACK repeats a track only when it ended, and ALL_TRACKS starts
     * over after the last track when it ended.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SEQUENTIAL makes the play order the list order; SHUFFLE gives it a random order drawn by
     * shuffle.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the next button or a menu; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Kept in the JSON by its constant name, so a renamed constant can no longer be read back from
     * a saved file.
     */
    public enum PlaylistSource { AUTOMATIC, SAVED }

    /** Types of track_types entries that list further tracks and so make a playlist expandable. */
    private static final String[] PLAYLIST_TYPES = {"m3u", "pls"};

    /** The application, for reading asset playlists on a manager's worker thread. */
    private static Context appContext;

    /**
     * The identity used by matches; the expander sets it to its given id or its path, and build
     * takes the folder from it.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String artworkUrl = "";
    public String genre = "";
    public String baseUrl = "";
    public String version = "";
    public String locale = "";
    /** The assets folder of the asset tracks. */
    public String folder = "";
    /** Class name of the screen that owns the playlist; the notification opens it. */
    public String className = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written to JSON; the adapter reads it to mark the current row while it plays.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Positions in this list are the indexes that currentIndex, getItem and the adapter rows use.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An index into items, not into order; -1 means no current track.
     */
    private int currentIndex = -1;

    /** Nothing is shared between playlists, so there is nothing to reset. */
    public static void reset() {
    }

    /** Whether the playlist that these arrays describe lists a playlist file that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Stores the application context as well, so that asset playlist files can be read later.
        appContext = context.getApplicationContext();
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only pairs present in both arrays are checked: with 3 types and 2 files only the first 2
        // types count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistType(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistType(String type) {
        for (String t : PLAYLIST_TYPES) {
            // The comparison ignores case, so "M3U" and "Pls" count too.
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside the list, including any index on an empty list, becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Checks index first, so -1 never counts as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.matches accepts, so when there are duplicates
            // the earliest wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean matches(Playlist other) {
        // Two playlists with the same id match even when their tracks differ.
        return other != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Shares its track list with the other, so shuffling one shuffles both. */
    public boolean hasSameItems(Playlist other) {
        // Compares list references; each playlist makes its own private list and never hands it
        // out, so this holds only when other is this very playlist.
        return other != null && other.items == items;
    }

    /** Draws a new play order for SHUFFLE, or restores the list order for SEQUENTIAL. */
    public void shuffle() {
        // Rebuilds the order from scratch, so it also takes in tracks added since the last call;
        // the identity order is the SEQUENTIAL result.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new Random on each call draws a fresh order each time; the drawn order is not
            // saved, so a loaded playlist gets a new one.
            Collections.shuffle(order, new Random());
        }
    }

    /**
     * Moves to the track that follows in play order. A completed track repeats under ONE_TRACK; past
     * the last track the list starts again under ALL_TRACKS or when asked by hand, and otherwise ends.
     *
     * @return false when there is no track to play next
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist has nothing next, even under repeat.
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK only holds a track that ended; a manual next still moves on, and the current
        // index stays as it was.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Under SEQUENTIAL the order is reset to the list order on each step, so turning shuffle
        // off takes effect at the next move.
        followListOrderUnlessShuffled();
        // With no current track, indexOf gives -1 and position 0, so the first track in play order
        // is chosen. Example: order [2,0,1] and current 0 give position 2, and the current track
        // becomes 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a track that ended under OFF stops at the end, leaving the last track current;
            // a manual next, or ALL_TRACKS, wraps to the start.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        followListOrderUnlessShuffled();
        // With no current track, -1 - 1 gives -2, which also selects the last track.
        int position = order.indexOf(currentIndex) - 1;
        // Example: order [0,1,2] with current 0 gives position -1, so the current track becomes 2.
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
    }

    /** Shuffle turned off keeps no shuffled order: next and previous follow the list again. */
    private void followListOrderUnlessShuffled() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            shuffle();
        }
    }

    private void addItem(AudioItem item) {
        // The new track's position is its index before it is added; under SHUFFLE it stays at the
        // end of the play order until shuffle runs again.
        order.add(items.size());
        items.add(item);
    }

    private JSONObject toJson() throws JSONException {
        // These keys are the ones fromJson reads; enums are stored by name, and playbackState and
        // the play order are not stored.
        JSONObject json = new JSONObject()
                .put("id", id).put("title", title).put("description", description).put("album", album)
                .put("artist", artist).put("artworkUrl", artworkUrl).put("genre", genre).put("baseUrl", baseUrl)
                .put("version", version).put("locale", locale).put("folder", folder).put("className", className)
                .put("source", source.name()).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("source", item.source.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("description", item.description));
        }
        return json.put("items", tracks);
    }

    /**
     * id, source, repeatMode, shuffleMode, items and each track's url, title and source are
     * required, and getString throws JSONException when one is missing; the optString fields
     * become "" when absent.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.optString("title");
        playlist.description = json.optString("description");
        playlist.album = json.optString("album");
        playlist.artist = json.optString("artist");
        playlist.artworkUrl = json.optString("artworkUrl");
        playlist.genre = json.optString("genre");
        playlist.baseUrl = json.optString("baseUrl");
        playlist.version = json.optString("version");
        playlist.locale = json.optString("locale");
        playlist.folder = json.optString("folder");
        playlist.className = json.optString("className");
        // The stored names must equal a constant, otherwise valueOf throws
        // IllegalArgumentException.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.getString("url"), t.getString("title"),
                    AudioItem.Source.valueOf(t.getString("source")));
            item.artist = t.optString("artist");
            item.album = t.optString("album");
            item.year = t.optString("year");
            item.description = t.optString("description");
            playlist.addItem(item);
        }
        // Set after every track is added so the saved index can be checked; an index past the list
        // end becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        // Runs after the tracks and the shuffle mode are restored so the play order covers all of
        // them.
        playlist.shuffle();
        return playlist;
    }

    /**
     * Builds a playlist from track arrays. Entries of a playlist type (M3U, PLS), read from the assets
     * or over HTTP, become the tracks they list; the other entries become one track each.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until build starts, RUNNING while it reads, DONE after success or a read
         * failure, and CANCELLED once cancel is called.
         */
        private enum State { PENDING, RUNNING, CANCELLED, DONE }

        public String path = "";
        public String className = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title = "";
        public String description = "";
        public String album = "";
        public String artist = "";
        public String artworkUrl = "";
        public String genre = "";
        public String baseUrl = "";
        public String version = "";
        public String locale = "";

        /**
         * Null when the Context constructor is used, and then build takes path as the id.
         */
        private String id;
        /**
         * Parallel arrays indexed by track; files sets the track count, and shorter arrays of
         * titles, descriptions or types give "" for the entries they lack.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};
        /**
         * Volatile so that a cancel from another thread is seen by the loop in build.
         */
        private volatile State state = State.PENDING;

        /**
         * Stores the application context for asset reads; id stays null, so the playlist id comes
         * from path.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Sets no context, so asset playlist files can only be read if the context was stored
         * elsewhere first.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /**
         * Replaces any arrays set before rather than appending to them.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** @return the playlist, or null when cancelled or when a playlist file could not be read */
        public Playlist build() {
            // A cancelled expander returns null without doing any work.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            // The folder is the id's text before the first slash: "jazz/list" gives "jazz", and
            // "list" gives "".
            playlist.folder = playlist.id.contains("/") ? playlist.id.substring(0, playlist.id.indexOf('/')) : "";
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.genre = genre;
            playlist.baseUrl = baseUrl;
            playlist.version = version;
            playlist.locale = locale;
            // The owner of a playlist that a manager expanded is the screen that its folder is named after.
            playlist.className = className.isEmpty() && !playlist.folder.isEmpty()
                    ? Playlist.class.getPackage().getName() + "." + playlist.folder : className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (int i = 0; i < files.length; i++) {
                    // A missing type is "", which is no playlist type, so the entry becomes one
                    // track whose kind AudioItem.Source.fromType decides.
                    String type = i < types.length ? types[i] : "";
                    if (isPlaylistType(type)) {
                        // One playlist file may add any number of tracks, so playlist positions
                        // need not match array indexes.
                        readPlaylistFile(playlist, files[i], type);
                    } else {
                        AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : "", AudioItem.Source.fromType(type));
                        item.description = i < descriptions.length ? descriptions[i] : "";
                        playlist.addItem(item);
                    }
                    // Cancellation is checked only between entries, so a file being read finishes
                    // first; a cancelled build returns null and leaves the state CANCELLED.
                    if (state == State.CANCELLED) {
                        return null;
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file drops the whole playlist; the state ends DONE, not
                // CANCELLED.
                e.printStackTrace();
                state = State.DONE;
                return null;
            }
            // Draws the play order once all tracks exist, using the shuffle mode copied above.
            playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        /**
         * M3U: a line is a track; "#EXTINF:seconds,title" names the next one, and -1 seconds marks a live
         * stream. PLS: FileN, TitleN and LengthN keys, with the same -1. Relative names are assets beside it.
         */
        private void readPlaylistFile(Playlist playlist, String file, String type) throws IOException {
            InputStream in;
            // Any name starting with "http", https included, is fetched; other names are assets
            // inside the playlist's folder.
            if (file.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Any status other than 200 fails the read, and with it the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(file + ": HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(playlist.folder.isEmpty() ? file : playlist.folder + "/" + file);
            }
            // Each entry holds the url, the title and the length, in that order; a url of null
            // means no file was given.
            List<String[]> entries = new ArrayList<>(); // url, title, length
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                // The M3U entry being built: an EXTINF line fills its title and length, and the
                // next non-comment line its url.
                String[] pending = {null, "", ""};
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A "pls" type in any case uses the PLS parser; every other type is read as
                    // M3U.
                    if ("pls".equalsIgnoreCase(type)) {
                        int eq = line.indexOf('=');
                        // Lines without an equals sign or without a FileN, TitleN or LengthN key,
                        // such as the section header or the entry count, are skipped.
                        if (eq < 0 || !line.matches("(?i)(File|Title|Length)\\d+=.*")) {
                            continue;
                        }
                        String key = line.substring(0, eq).toLowerCase();
                        // The number comes from the key's digits: "Title12" gives 12, and the list
                        // is padded so entry 12 exists whatever order the keys come in.
                        int n = Integer.parseInt(key.replaceAll("\\D", ""));
                        while (entries.size() < n) {
                            entries.add(new String[]{null, "", ""});
                        }
                        String[] entry = entries.get(n - 1);
                        // File fills slot 0, Title slot 1 and Length slot 2: "File2=a.mp3" puts
                        // "a.mp3" in the url of the second entry.
                        entry[key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : 2] = line.substring(eq + 1).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        // Drops the 8 characters of "#EXTINF:". Example: "#EXTINF:-1,Radio" gives
                        // length "-1" and title "Radio"; with no comma the whole rest becomes the
                        // length and the title is "".
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        pending = new String[]{null, comma < 0 ? "" : info.substring(comma + 1).trim(),
                                comma < 0 ? info : info.substring(0, comma).trim()};
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A url line takes the EXTINF data that came before it; a url with no
                        // EXTINF gets an empty title and length.
                        pending[0] = line;
                        entries.add(pending);
                        pending = new String[]{null, "", ""};
                    }
                }
            }
            for (String[] entry : entries) {
                // PLS numbers that had a title or length but no FileN key add no track.
                if (entry[0] == null) {
                    continue;
                }
                // A length of -1 makes a STREAM; otherwise a url holding "://" makes a FILE, and
                // anything else an ASSET; an empty title falls back to the url.
                AudioItem.Source kind = "-1".equals(entry[2]) ? AudioItem.Source.STREAM
                        : entry[0].contains("://") ? AudioItem.Source.FILE : AudioItem.Source.ASSET;
                playlist.addItem(new AudioItem(entry[0], entry[1].isEmpty() ? entry[0] : entry[1], kind));
            }
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Public and volatile, so setting CANCELLED from another thread stops load between lines.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read last was saved, in milliseconds. */
        public long timestamp;

        /**
         * The playlist given for save or read by load; null until one of these sets it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            // Stores the application context as well, for asset reads of a loaded playlist.
            appContext = context.getApplicationContext();
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without breaks; save writes JSONObject's toString, which
                // escapes line breaks inside strings, so its output is one line.
                while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
                    text.append(line);
                }
            }
            // A cancelled load keeps the previous playlist and timestamp.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing savedAt key or text that is not JSON sets FAILED and keeps the
                // previous playlist.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Whatever the constructor or the last successful load left; the context is not read.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces the whole file; the timestamp is taken just before the write.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("savedAt", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // The JSON error is rethrown as an IOException, so callers handle one exception
                // type.
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
