package app.ralrarix.ultra.utils;

import android.content.Context;

import app.ralrarix.ultra.interfaces.SyncCallback;

/**
 * Fills an empty play queue at start with the recently played songs (online ones on the online
 * start path, device songs on the offline one), so the player panel shows the last played song.
 */
public class ItemLoader {

    private Context context;
    private SyncCallback callback;

    public ItemLoader(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void load() {
        if (AppState.songQueue.size() == 0) {
            // The same test MainActivity uses to choose its start path
            boolean online = new SearchApi(context).isNetworkAvailable();
            PlaylistHelper playlistHelper = new PlaylistHelper(context);
            AppState.songQueue.addAll(playlistHelper.getRecentSongs(online, AppState.recentCount));
            playlistHelper.close();
            AppState.onlineQueue = online;
            AppState.playbackPosition = 0;
        }
        callback.onUpdate();
    }
}
