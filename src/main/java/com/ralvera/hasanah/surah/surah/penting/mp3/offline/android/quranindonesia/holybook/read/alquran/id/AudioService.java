/*
 * Owns one MediaPlayer at a time for the current track of the Playlist it was given. Start
 * commands drive it: play resumes a pause or starts a track, prev and next move the playlist and
 * restart, and stop releases the player and stops the service. When a track ends, playback
 * advances on its own. state is mirrored into playlist.state on each change, and every change, new
 * track, seek and error is broadcast. prepared guards every call into the player after setup,
 * since MediaPlayer may only be started, paused, sought or queried once onPrepared has run.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, PREV and NEXT
 * actions, bound for the getters, and reports changes through the broadcasts the audio screen listens for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public enum State {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    public int queueIndex;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * When set, setPlaylist starts the current track at once if nothing is playing.
     */
    private boolean autoStart;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // -1 means no track was named. Paused on track 3, PLAY with index 3 or with no index
            // resumes, while PLAY with index 5 starts track 5 from the beginning.
            if (state == State.Paused && (index == -1 || playlist == null || index == playlist.getCurrentIndex())) {
                resume();
            } else {
                // An invalid index leaves the current index alone, so the current track restarts
                // from the beginning.
                if (playlist != null && playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing holds the track: onPrepared then leaves it unstarted.
            if (state == State.Playing || state == State.Preparing) {
                // MediaPlayer cannot be paused before it is prepared, so during Preparing only the
                // state changes.
                if (prepared) {
                    player.pause();
                }
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When previous() returns false, nothing happens and the current track keeps playing.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state != State.Paused) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes AUTOMATIC, unlike the MANUAL of a NEXT command. When the playlist does not
        // advance, the service stops and shuts down.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void playCurrent() {
        // Releasing first keeps only one player alive and resets prepared to false.
        releasePlayer();
        AudioItem track = playlist != null ? playlist.getCurrentTrack() : null;
        // With no playlist or no current track, the service stops.
        if (track == null) {
            stop();
            return;
        }
        currentItem = track;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isAsset()) {
                // Asset uris are relative to the playlist folder. With folder "audio", uri "a.mp3"
                // opens "audio/a.mp3", and a null or empty folder uses the uri as is.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0
                        ? track.uri : folder + "/" + track.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(track.uri);
            }
            // setState must come first, because getNowPlayingText returns an empty string while
            // the state is Stopped. These broadcasts also go out before prepareAsync, so listeners
            // hear of Preparing and the new title before onPrepared.
            setState(State.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(track);
        }
    }

    /** A track paused before it was prepared goes back to preparing, and onPrepared starts it. */
    private void resume() {
        if (!prepared) {
            setState(State.Preparing);
            return;
        }
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // A service that is still bound is not destroyed until its clients unbind.
        stopSelf();
    }

    private void fail(AudioItem track) {
        // The message names the track's title, or its uri when the title is null or empty, or
        // nothing when there is no track.
        String title = track != null && track.title != null && track.title.length() > 0 ? track.title
                : track != null ? track.uri : "";
        // Stopping first means receivers get the Stopped state before the error message.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, title)));
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so the guarded getters then return -1.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the playback state as well, so its holders see the same state
            // as the service.
            playlist.state = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void send(Intent intent) {
        // Receivers' intent filters must include the DEFAULT category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * The action getters let bound clients build start intents without hard-coding the strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // currentItem is kept after stop, so this can remain true while the service is stopped.
        return currentItem != null && currentItem.type.isStream();
    }

    public int getPosition() {
        // Returns -1 until onPrepared, then the position in milliseconds.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // A seek before preparation is dropped and nothing is broadcast.
        if (prepared) {
            player.seekTo(millis);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public String getNowPlayingText() {
        return state != State.Stopped && currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list to play from; with autostart on, a stopped service starts its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a Stopped service starts on its own. A playlist handed over during play or pause
        // replaces the old one but leaves the current player running.
        if (autoStart && state == State.Stopped) {
            playCurrent();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults are reported while there is no playlist, and setRepeatMode does nothing then.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Order getOrder() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }
}
