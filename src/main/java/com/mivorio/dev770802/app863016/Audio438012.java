/*
 * Shows one playlist screen. onCreate registers for the playlist manager's local broadcasts and
 * asks it to load the saved playlist file with a maximum age of one day; a NOT_LOADED answer makes
 * the screen seed an empty playlist and ask for expansion from the track arrays. A row tap hands
 * the playlist to the bound AudioService and starts that index. The row menu opens a progress
 * dialog whose preparation starts a lookup: stream status for live items, tags for assets and
 * files. Lookup results fill the shared track* fields, which the helper classes set, the info
 * dialog shows and the saved state keeps across recreation.
 */
package com.mivorio.dev770802.app863016;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists its playlist, which Audio438012_PlaylistManager loads or expands, plays a tapped row through
 * AudioService and shows track info from the row menu.
 */
public class Audio438012 extends MivorioActivity implements PlaylistAdapter.PlaylistRowListener,
        PlaylistAdapter.PlaylistRowMenuListener {

    /**
     * Ids for showDialog and onCreateDialog; showing the progress dialog is what starts a lookup,
     * in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Marks the track-info menu entry; the entry's item id carries the row position, read back in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The same name goes to both the load request and the expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio438012_playlist.json";

    /**
     * Texts of the track-info dialog, written by the lookup helpers; an empty or null value hides
     * its section, except the title, which falls back to a no-title text.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackShoutcast = "";
    String trackDescription = "";
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and it is saved so
     * the state survives recreation.
     */
    boolean showingTrackInfo;
    /** The stream whose status page was not one; it is not asked again. */
    volatile String lastBadHtml;

    /**
     * Offset applied when the info dialog is prepared; zero for a newly shown track, restored from
     * the saved state otherwise.
     */
    private int trackInfoScrollY;
    /**
     * Null until the info dialog is first created, so every helper that touches it checks for
     * null.
     */
    private View trackInfoView;
    /**
     * Row chosen from the menu; set before the progress dialog is shown and cleared by
     * cancelTrackInfoLoad.
     */
    private AudioItem trackInfoItem;
    /**
     * The running lookup; while it is non-null, onPrepareDialog does not start a second one.
     */
    private MetadataTask metadataTask;
    /**
     * Created with the activity, so runnables posted to it run on the thread the activity was
     * built on.
     */
    private final Handler handler = new Handler();

    /**
     * Null until a LOADED or EXPANDED broadcast arrives; row clicks and menus check it first.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;

    /**
     * The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Actions arrive carrying the manager's prefix, which is cut off before comparing with the
     * bare names; LOADED and EXPANDED both take the manager's current playlist, and NOT_LOADED
     * starts an expansion instead.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(Audio438012_PlaylistManager.getActionPrefix().length());
            if (Audio438012_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio438012_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                playlist = Audio438012_PlaylistManager.getLoadedPlaylist();
                refreshPlaylistView();
            } else if (Audio438012_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438012_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int detail) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote; the keys, including "LastBad7Html", must match
        // those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        setToolbarTitle(R.string.Audio438012_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.music_controls).setVisibility(View.GONE);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each action is registered with the manager's prefix, the same prefix the receiver
        // strips.
        for (String broadcast : new String[]{Audio438012_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio438012_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio438012_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED}) {
            filter.addAction(Audio438012_PlaylistManager.getActionPrefix() + broadcast);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A load is started only when the manager reports none in progress.
        if (!Audio438012_PlaylistManager.isLoading(this)) {
            startService(new Intent(Audio438012_PlaylistManager.ACTION_LOAD, null, this, Audio438012_PlaylistManager.class)
                    .putExtra(Audio438012_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                    .putExtra(Audio438012_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; until the connection arrives
        // audioService stays null and row taps do nothing.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playbackConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // onStart always binds, so the binding is undone even before its connection arrives.
        unbindService(playbackConnection);
        serviceBound = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only when the dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            state.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
    }

    @Override
    protected void onDestroy() {
        // The receiver is dropped and any running lookup cancelled before the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTrackInfoLoad();
        super.onDestroy();
    }

    /** Seeds the manager with an empty playlist of this screen and has it expand the track arrays. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio438012/playlist_863016_770802_438012";
        expander.className = getClass().getName();
        // The empty playlist is stored in the manager before the expand request is started; the
        // request names the arrays for files, titles, descriptions and types, and asks for the
        // result to be saved under PLAYLIST_FILENAME.
        Audio438012_PlaylistManager.setLoadedPlaylist(expander.build());
        startService(new Intent(Audio438012_PlaylistManager.ACTION_EXPAND, null, this, Audio438012_PlaylistManager.class)
                .putExtra(Audio438012_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio438012_track_files)
                .putExtra(Audio438012_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio438012_track_titles)
                .putExtra(Audio438012_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio438012_track_descriptions)
                .putExtra(Audio438012_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio438012_track_types)
                .putExtra(Audio438012_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audio438012_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void refreshPlaylistView() {
        // The first delivered playlist creates the adapter; later deliveries swap the playlist
        // into the existing one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438012));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onRowClick(int rowPosition) {
        // Ignored until a playlist is loaded, the service is connected and the position is a valid
        // index.
        if (playlist == null || audioService == null || !playlist.isValidIndex(rowPosition)) {
            return;
        }
        // The current index is set and the playlist handed to the service before the play intent,
        // which also carries the index.
        playlist.setCurrentIndex(rowPosition);
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, rowPosition));
    }

    @Override
    public void onCreateRowMenu(ContextMenu menu, int rowPosition) {
        // A menu is built only for a row that has an item; a null playlist gives no menu.
        AudioItem item = playlist != null ? playlist.getItem(rowPosition) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, rowPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null) {
            // Stored before showDialog because onPrepareDialog reads it to start the lookup.
            trackInfoItem = playlist.getItem(menuItem.getItemId());
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both the OK button and cancelling clear showingTrackInfo, so a closed dialog is not
            // reported as open in the saved state.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next request builds a
            // fresh progress dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoLoad();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Refills the views on every show, since the dialog may have been created earlier with
            // other text.
            updateTrackInfoViews();
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so that it runs once the dialog has laid out the text; a restored offset comes back.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null && metadataTask == null) {
            startTrackInfoLoad(trackInfoItem);
        }
    }

    /**
     * Live streams are asked for their status unless their page was bad before; assets and files are
     * read for their tags. The answers go through the screen's track-info helpers.
     */
    private void startTrackInfoLoad(final AudioItem item) {
        // A live stream whose URL equals lastBadHtml skips the network: for example, after a
        // lookup for a URL failed with code -1, that URL is stored there and the next request for
        // it posts ShowInfoTask at once.
        if (item.source.isLive()) {
            if (item.url.equals(lastBadHtml)) {
                handler.post(new ShowInfoTask(this, item));
                return;
            }
            final MetadataListener listener = new MetadataListener(this, item);
            // A null result is reported as error -1, which records the URL as bad, then the lookup
            // is cleared and the failure toast runs directly rather than being posted.
            metadataTask = new StreamMetadataTask(new MetadataTask.Listener() {
                @Override
                public void onMetadataLoaded(Object result) {
                    if (result != null) {
                        listener.onMetadata((StreamMetadata) result);
                    } else {
                        listener.onError(item.url, -1);
                        cancelTrackInfoLoad();
                        new ErrorToastTask(Audio438012.this).run();
                    }
                }
            });
            ((StreamMetadataTask) metadataTask).execute(item.url);
            return;
        }
        // Tags come back as an AudioItem, copied into a TrackInfo; a null result passes null,
        // which the callback turns into blank artist, album and year.
        final TagsLoadedCallback callback = new TagsLoadedCallback(this, item);
        MetadataTask.Listener listener = new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(Object result) {
                TrackInfo info = null;
                if (result != null) {
                    AudioItem tags = (AudioItem) result;
                    info = new TrackInfo();
                    info.artist = tags.artist;
                    info.album = tags.album;
                    info.year = tags.year;
                }
                callback.onTrackInfo(info);
            }
        };
        if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(listener);
                metadataTask = task;
                // Asset paths are relative to the playlist's folder unless it is empty: folder
                // "music" and url "a.mp3" open "music/a.mp3". The task is stored before execute so
                // a cancel reaches it.
                task.execute(getAssets().openFd(playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url));
            } catch (IOException e) {
                // When openFd fails the lookup state is cleared and the toast is posted to the
                // handler.
                cancelTrackInfoLoad();
                handler.post(new ErrorToastTask(this));
            }
        } else {
            // Any item that is neither live nor an asset is read through FileLoadTask using its
            // url.
            FileLoadTask task = new FileLoadTask(listener);
            metadataTask = task;
            task.execute(item.url);
        }
    }

    /** A live stream's status: the song title under the track's title, and the listener figures. */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Clears the task and the chosen item, so a later progress dialog starts a new lookup.
        cancelTrackInfoLoad();
        trackTitle = item.title;
        trackShoutcast = "";
        // Null or StreamMetadata.empty() leaves just the item title and description. Otherwise a
        // song title is added after a blank line ("Station" and "Song" give "Station\n\nSong"),
        // and the status block reads online when status is non-zero, then listener counts and
        // bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + "\n\n" + metadata.getSongTitle();
            }
            trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + "\n" + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + "\n" + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + "\n" + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        // Fills an existing view now; onPrepareDialog fills it again when the dialog is shown.
        updateTrackInfoViews();
        showingTrackInfo = true;
        // Zeroes the offset after filling, so the new track opens at its top instead of at a saved
        // position.
        resetTrackInfoFields();
        showDialog(DIALOG_TRACK_INFO);
    }

    void cancelTrackInfoLoad() {
        // cancel(true) is asked only for a task that exists; the chosen item is cleared either
        // way.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
    }

    /** Fills the track-info dialog: each section shows its text, or is hidden when empty. */
    void updateTrackInfoViews() {
        // Before the dialog is first created there is nothing to fill; onPrepareDialog fills the
        // new view later.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text))
                .setText(trackTitle.isEmpty() ? getString(R.string.track_has_no_title) : trackTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    private void showSection(int heading, int line, int textId, String text) {
        // Heading, divider line and text share one visibility, so an empty or null value hides the
        // whole section.
        int visibility = text == null || text.isEmpty() ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    /** A newly shown track info starts at its top. */
    void resetTrackInfoFields() {
        trackInfoScrollY = 0;
        // Also scrolls an existing view right away, not just on the next prepare.
        if (trackInfoView != null) {
            ((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, trackInfoScrollY);
        }
    }

    /** Forwards a live stream's status, or the error of its lookup, for one item to the screen. */
    static final class MetadataListener implements Callbacks.Listener {
        final Audio438012 activity;
        final AudioItem item;

        MetadataListener(Audio438012 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            // The activity closes the progress dialog, clears the lookup and shows the status.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int error) {
            // Only error codes -3 and -1 keep the returned text in lastBadHtml. Any other error is
            // ignored.
            if (error != -3 && error != -1) {
                return;
            }
            activity.lastBadHtml = url;
        }
    }

    /** Shows the tags of an asset or a file, with the item's own title and description. */
    static final class TagsLoadedCallback implements TrackInfoCallback {
        final Audio438012 activity;
        final AudioItem item;

        TagsLoadedCallback(Audio438012 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed and the lookup cleared before the fields are filled
            // and the info dialog shown.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.cancelTrackInfoLoad();
            activity.trackTitle = item.title;
            // Null track info blanks artist, album and year instead of leaving the previous track's
            // values.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            }
            else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.resetTrackInfoFields();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows only the item's title and description, for a stream whose status page was bad before. */
    static final class ShowInfoTask implements Runnable {
        final Audio438012 activity;
        final AudioItem item;

        ShowInfoTask(Audio438012 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike the other paths, the offset is reset before the fields are filled.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.cancelTrackInfoLoad();
            activity.resetTrackInfoFields();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Closes the progress dialog and reports a failed lookup. */
    static final class ErrorToastTask implements Runnable {
        final Audio438012 activity;

        ErrorToastTask(Audio438012 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Posted by the asset path when openFd fails; the stream path calls run directly.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
