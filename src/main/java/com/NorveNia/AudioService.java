package com.NorveNia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's {@link Playlist} with MediaPlayer: bundled assets from the playlist's folder,
 * files and URLs, live streams. Screens bind to it and send the play, pause, stop, next and
 * previous actions; it broadcasts its state, the now-playing text, seek positions, track changes
 * and errors on the local broadcast manager, and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.NorveNia.audio.action.";
    private static final String EXTRA_PREFIX = "com.NorveNia.extra.";
    private static final String BROADCAST_PREFIX = "com.NorveNia.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance, which the playlist managers' hooks reach; null when none runs. */
    private static AudioService instance;

    /** Index a hand-over starts from; screens reset it to 0. */
    public int trackIndex;
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /** A play request for a playlist the service does not hold yet: its id and track index. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingPath;

    /** A manager loaded a playlist: a play request waiting for it starts now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingPath);
                }
            }
        });
    }

    /**
     * A manager expanded this playlist, given as it was before. A stopped service lets go of its
     * outdated copy, so the screen hands over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.state == PlaybackState.Stopped && service.playlist != null
                        && service.playlist.isSameAs(original)) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        // A track the cache service downloaded plays from its file.
        String cachedPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The screen is gone: its manager reloads the saved playlist, then the track starts.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (load == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingPath = cachedPath;
            setNowPlayingText(title != null ? title : "");
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A screen's Play with no track chosen yet sends -1: it starts from the track the screen set.
        if (index == -1) {
            index = trackIndex;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
        } else if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index, cachedPath);
        }
    }

    void play(int index) {
        play(index, null);
    }

    /** Starts the playlist's track at the index from its beginning, from the file at the path if given. */
    private void play(int index, String cachedPath) {
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else if (item.isAsset()) {
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError("Playback error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void release() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Reopens the playing playlist's screen, which must not restart the track.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Hands over the playlist to play; it is shared with the screen, not copied. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** Whether a track plays on when the service receives its playlist; screens turn it off. */
    public void prepare(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (autoPlay && playlist != null && state == PlaybackState.Stopped && playlist.isValidIndex(trackIndex)) {
            play(trackIndex);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a prepared track is there, so its duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Whether the current track plays from the network. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, or -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
