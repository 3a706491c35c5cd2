/*
 * Runs an audio playlist screen. It builds or loads a playlist of bundled tracks, shows it in a
 * list with play, pause, seek, next, previous, shuffle and repeat controls, and drives playback by
 * binding to AudioService and sending it intents. The playlist field is shared with the bound
 * service, and most controls first check that both hold matching playlists before acting on the
 * service. Loading, expanding and saving happen in Audio187777_PlaylistManager, whose broadcasts
 * replace the playlist here, while shuffle and repeat choices persist in a shared preferences
 * file. onStart binds services and registers receivers, and onStop releases them.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to the PlaylistAdapter rows. A row tap reaches
 * onTrackClick, and a long press reaches onCreateTrackMenu, which builds the per-track context
 * menu.
 */
public class Audio187777 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean sAutoStartPending = true;

    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a background, and then painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText. It survives recreation through the saved state, and the
     * service receiver compares it with the no_track string to decide whether to blank it.
     */
    private String statusText;
    /**
     * Filled when playbackConnection connects and cleared in onDestroy. Binding is asynchronous,
     * so almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Guards against a second cache bind in onStart and against unbinding an unbound connection in
     * onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so no cache-state scan outlives the visible screen.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of the track info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is saved across recreation
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog. onPrepareDialog substitutes track_has_no_title when
     * this is null or empty.
     */
    String trackInfoTitle;
    /**
     * Album, artist, year, stream and description texts for the info dialog. Each dialog section
     * is hidden when its text is null or empty, so clearing a field hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    //Track Info
    AudioItem pendingTrackItem;
    /**
     * Running lookup for the info dialog. Holding it lets the progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    // Last stream whose status page could not be read
    volatile String lastBadStreamUri;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * decides whether playlists are loaded, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as either the service connects or the list view is
     * refreshed with a service present. Both places clear it afterwards.
     */
    private boolean pendingPlaylistInit;
    private boolean retainingInstance;
    //Recycler views
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and updatePlaylistView can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null when the menu has no refresh item, and
     * then progress is deferred through refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed. onCreateOptionsMenu shows
     * it once the item is found, and it is carried across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the options menu keeps the refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Dismissing the dialog clears it,
     * and the saved copy decides whether onCreate skips the cached playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen displays. It can be the same object the service plays, when
     * onServiceConnected adopts the service's matching copy.
     */
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    /**
     * Looked up again in bindSeekBar and resetSeekBar, and cleared in onStop so a recreated layout
     * is never written to through a stale view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    //Player duration
    private TextView totalTimeView;
    /**
     * Cached lookup of the title text. playTrackAt and onStop clear it; when it is null,
     * bindSeekBar pulls the service's now-playing text into it.
     */
    private TextView trackTitleView;
    /**
     * Lazily resolved play and pause buttons. updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the application name resource, which the share fallback text
     * uses.
     */
    int appNameResId = -1;
    //Permission pending
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that the pending permission request is for, or -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Start values only; applyControlColors, first called from onCreate, replaces both colors
     * before the controls are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True once playbackConnection has connected and until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested. With serviceBound it stops onStart from binding twice,
     * and only onStop clears it after a bind completed.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action. All start enabled and
     * nothing shown here changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connects this screen to AudioService and reconciles the two playlists once the binder
     * arrives.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // A service that is already paused makes the current time blink, the same cue the
            // STATE_CHANGED receiver gives.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Reconciliation runs only when this screen already has a playlist. Otherwise the
            // playlist manager broadcasts sync it later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty playlist. If it matches ours, the
                // service's object replaces ours so both share one current index and state, and
                // the adapter is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(isAutoStartEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(isAutoStartEnabled());
                }
                // A deferred first play runs now that a service exists to receive it.
                if (pendingPlaylistInit) {
                    playTrackAt(0);
                    pendingPlaylistInit = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the saved preferences once the service is
            // known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. serviceBinding stays set, so onStart will not bind
            // again until onStop resets it.
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service and points it at this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the cache file that this screen's downloads and progress are recorded in.
            cacheService.selectCache("Audio187777_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache load task along with the binding.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    // Toggles the current time display while playback is paused
    private ToggleTimer blinkTimer = new ToggleTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so the text alternates between visible
            // and invisible. Nothing changes while the view is not yet resolved.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, then reschedules itself one second
     * later while the service is playing. Once playback stops, the chain ends until bindSeekBar
     * posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service means no position is known, and the text then falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Track", artist "Artist", no album, year
     * "2001" gives "Track (Artist, 2001)", and a showUri item appends " " plus its uri. An empty
     * title falls back to the uri alone, and the result is always passed through the listening_to
     * format.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when non-null and non-empty. The chain below joins the
                // present parts with ", ", in the order artist, album, year.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Appends the uri after the title and details for items that allow showing it.
                if (item.showUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request code and item first, so both the rationale dialog and
     * onRequestPermissionsResult know which ringtone type and track to finish.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // When the permission is already held, the action runs immediately without a system prompt.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale, so the user confirms first. OK issues the real
            // request with the stored code, while Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio187777.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Request codes 1-3 map to the ringtone, notification and alarm types
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action ran synchronously, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * maxAgeMillisecs is passed as the maximum age of the saved playlist file. onCreate passes
     * one day or 0.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager service to load the saved playlist file. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the latter by expanding
        // from resources.
        Intent intent = new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.LOAD",
                null, this, Audio187777_PlaylistManager.class);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME",
                "Audio187777_playlist.json");
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a stream. LoadedTrack.empty() is compared by identity and
     * marks a failed or skipped lookup.
     */
    private void fillShoutcastInfo(AudioItem item, LoadedTrack metadata) {
        // This only matters for Shoutcast streams and such.
        String newline = System.getProperty("line.separator");
        if (metadata != null && metadata != LoadedTrack.empty()) {
            if (metadata.getStreamName().length() > 0) {
                // A stream name goes under the item title after two line separators; without one,
                // the title stays as it is.
                trackInfoTitle = item.title + newline + newline + metadata.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }

            // Stream block lines, in order: online or offline, current and unique listeners, peak
            // listeners, max listeners, then bitrate without a trailing separator.
            String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Shoutcast task failed or refused to run
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no tag data, so artist, album and year are blanked and the dialog hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing rather than dismissing makes the next showDialog(2) rebuild the dialog and its view
     * from scratch.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Finishes a stream info lookup. The task fields are cleared at once, and the dialog work is
     * posted to the main-thread handler so it runs there whichever thread invokes this.
     */
    void showShoutcastInfo(final AudioItem item, final LoadedTrack metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) goes away before the info dialog (id 2) is shown.
                    removeDialog(3);
                    fillShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status could not be read is recorded, so it is not queried again.
                    if (metadata == LoadedTrack.empty() && isNewStream(item.uri)) {
                        lastBadStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle icon to reflect the order. SHUFFLE keeps the current drawable and only
     * applies the active color; every other order resets the icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.Order order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies an order to both the local and the service playlist, redraws the icon, persists the
     * choice and optionally toasts. Menu paths pass a null message to stay silent.
     */
    private void setPlaylistOrder(Playlist.Order order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.Order.SHUFFLE) {
                // Switching to SHUFFLE reshuffles immediately instead of waiting for the next
                // track.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // Avoid shuffling the same playlist twice
            if (order == Playlist.Order.SHUFFLE && (playlist != null ? !servicePlaylist.isSame(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator follows the requested order even with no playlist or service.
        updateShuffleIndicator(order);
        // This preferences file is shared with getRepeatMode and getPlaylistOrder, so the name
        // must stay the same in all of them.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes the preference synchronously, so the next getPlaylistOrder call
                // reads the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode: OFF is the plain icon dimmed, ONE_TRACK the repeat-one
     * icon in the active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the icon, persists the
     * choice under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service is playing this
     * screen's playlist. Otherwise play shows, so another screen's playback never shows pause
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the bound cache service maps the uri to a file that exists on disk. It
     * returns false while the cache service is unbound.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A stream counts as new unless its uri is the one whose status lookup last came back empty. A
     * null uri never counts.
     */
    private boolean isNewStream(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Explains, then opens the system screen for modifying system settings. Its result returns
     * under request code 50 to onActivityResult, which continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // Scopes the settings screen to this app's package entry.
                            intent.setData(Uri.parse("package:com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track selected. If
     * the service's playlist is neither equal to the field nor matching the new one, the service
     * keeps its own list untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is currently playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.equalItems(current.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state so list rows show the same
                // state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages. The single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary text colour. The inactive colour
     * is derived from it as the theme's secondary text colour. Without a toolbar theme, the
     * active colour is kept and the inactive colour equals it. Shuffle and repeat start out
     * inactive here.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, a non-stream
     * track, and telephony when the type is ringtone. It toasts at the first failing check and
     * otherwise asks SetRingtoneService to apply the track with its folder and type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getTrack(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService, which reports back through
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the total time view lazily and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays position pos: selects it locally, gives the service this playlist with auto-start off,
     * and starts the service with the index. Nothing is sent if the adapter has no item at pos or
     * the service is not bound yet.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(pos) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);

            // The intent uses the service's own play action and class, so it reaches the running
            // AudioService through onStartCommand.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TRACK_INDEX",
                    pos);
            startService(intent);

            // Clearing the cached title view makes bindSeekBar fetch the service's now-playing
            // text for the new track.
            trackTitleView = null;
            // serviceBinding stops onStart from issuing a second bind while this one is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: only the seek bar needs refreshing for the new track.
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Constant false, so every setAutoStart call made with it turns auto-start off.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to the label used in the "unable to set" toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the ringtone, notification and alarm types are valid. Every caller in this
                // class passes one of these.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. It registers a template playlist, which carries name, order, repeat mode and
     * owner, as the manager's current playlist first.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio187777_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name the resource playlist gets in onCreate.
        builder.name = "Audio187777/playlist_662798_592877_187777";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio187777_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187777_track_files);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187777_track_titles);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187777_track_descriptions);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187777_track_types);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME",
                "Audio187777_playlist.json");
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The rebuilt list comes back as PLAYLIST_EXPANDED. The refresh spinner stays until that
        // broadcast or an ERROR_EXPANDING status hides it.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the text even when the title view is missing, so a later lookup or saved state can
     * still show it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
     * the row saved under "listIndex". Returns at once if the list view is missing.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187777));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending first play starts track 0 only if the service is stopped, or paused on a
            // different playlist; in every case the pending flag is cleared.
            if (pendingPlaylistInit && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingPlaylistInit = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default. The playlist and service fallbacks apply only when no
     * preferences object comes back, and valueOf throws IllegalArgumentException for a stored name
     * that is no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, with the same fallback chain and valueOf
     * behavior as getRepeatMode.
     */
    private Playlist.Order getPlaylistOrder() {
        Playlist.Order order = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = Playlist.Order.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getOrder();
            } else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first fully visible row plus the playlist state and current index to this
     * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully shown, which is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard most controls use: true only when the bound service is playing a playlist that
     * matches this screen's.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the settings permission was granted at install time, so there is nothing
     * to check and it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means the device has no phone radio, for example a Wi-Fi-only tablet.
        // The ringtone menu entry is then hidden and setting a ringtone is refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with the indeterminate progress layout, or defers that until
     * onCreateOptionsMenu when the action does not exist yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            // Shown once the refresh action exists
            refreshProgressPending = true;
        }
    }

    /**
     * Stops the blink and leaves the time text visible, so a stop mid-blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the normal refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Enables the seek bar only while the service is playing this playlist. Once the track is
     * prepared, it sets the range to the duration, shows position and total time, and starts the
     * one-second updater if playing. Otherwise the bar is disabled.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A missing title view means the title was reset, so it is filled from the
                    // service's now-playing text.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar is reset to 0 and its range stays unset until a
                    // later call after preparation.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. The updater's own setProgress calls report
                        // fromUser false and so never cause a seek. Dragging while the service
                        // plays another list updates only the time text.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The play and pause buttons follow the service state whenever the bar is rebound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and current time back to zero, looking up the bar first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Saves the current playlist to the playlist JSON file through the manager service. The
     * playlist is handed over through the manager's static setter before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.SAVE",
                null, this, Audio187777_PlaylistManager.class);
        intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME",
                "Audio187777_playlist.json");
        Audio187777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink cue for a paused track. stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both mode icons from the persisted preferences rather than from the playlist
     * objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the per-track context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getTrack(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks parent reachability with the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system settings screen. Permission is re-checked with
     * canWriteSettings instead of trusting resultCode, and when both pending values survive, the
     * storage permission step continues the same action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
     * current index (0 without a playlist); pause and stop need a bound service. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before play, so play starts this screen's list
                    // even when the service was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local selection moves and the list redraws, so nothing starts playing.
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.Order.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 means no track position and goes to super. For a track, the group id picks the
     * action, and every group handled here reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: without settings permission, the settings screen
                // is requested first, then storage, then the ringtone is set. Example: group 2,
                // item 5, settings denied, goes through requestWriteSettingsPermission(2, 5),
                // onActivityResult, requestStoragePermission(2, 5) and setRingtoneFromItem(5,
                // TYPE_NOTIFICATION).
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Shares the track's description as plain text. If describeItem yields nothing,
                // the text falls back to "listening to" with the app name.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getTrack(itemId);
                            if (track != null) {
                                String description = describeItem(track);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the track and opens the progress dialog (id 3). onPrepareDialog reads
                // pendingTrackItem and starts the matching info task.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable non-stream track. They differ only in
                // the last download argument and the AUTOPLAY extra, true here and false in 12.
                // The bound cache service is called directly; otherwise a DOWNLOAD intent starts
                // it.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service and otherwise does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                // Groups 16 and 17 pause or stop, but only when the chosen track is the current
                // one in the playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts a track from zero. The current track is also seeked to 0 in the
                // service, and the cached progress is reset whenever the cache service is bound;
                // the list redraws only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached copy through the bound cache service, or through a
                // DELETE intent when it is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons, prepares the list, restores
     * saved state, then either starts a playlist load or builds the playlist from resources.
     * Finally it tints the controls from the theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio187777_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own layout id. onToolbarSwatchReady later
            // looks up R.id.music_controls as a LinearLayout once the stub is gone.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden rather than left in the layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is null-checked because the controls stub can fail to inflate, and all
        // buttons route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState, including the odd
        // "LastBad7Html".
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A restored pending lookup or open info dialog counts as track info in progress, and
            // then the cached playlist is not reused.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingPlaylistInit = false;
        // If the manager is not already loading, expandable resources go through a file load and
        // plain resources become a playlist here at once. If a load is already running, for
        // example after a rotation, this screen waits for its broadcast instead.
        if (!Audio187777_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187777_track_types, R.array.Audio187777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for up to a day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio187777/playlist_662798_592877_187777";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio187777_track_files,
                        R.array.Audio187777_track_titles,
                        R.array.Audio187777_track_descriptions,
                        R.array.Audio187777_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.order = getPlaylistOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A fresh start during a running load recomputes expandability, because there is no
            // saved value to read.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio187777_track_types, R.array.Audio187777_track_files);
            }
            // A running expansion shows the refresh spinner at once, or defers it until the menu
            // exists.
            if (Audio187777_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner ad into the content ad layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady later applies the
        // swatch colors.
        applyControlColors(-1);
    }

    /**
     * Builds dialog 2, the track info alert whose OK or cancel clears showingTrackInfo, and dialog
     * 3, an indeterminate progress dialog whose cancel stops the running lookup. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the task and clears the
                            // pending item, so no late result opens the info dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred spinner is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text plus the uri when allowed, then the local
     * current track, then "listening to" with the app name. The no_track placeholder is never
     * shared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.showUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentTrack());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items report unhandled, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.Order.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.Order.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists. Without one, nothing
            // changes and super gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so updatePlaylistView can scroll back after a
     * restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, copies the stored info fields into the dialog view and hides every empty section.
     * For id 3, starts the lookup for pendingTrackItem: a stream status query, an asset tag read
     * or a uri tag read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height. It is restored only when there is a description to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A stream whose uri last gave no status skips the network query and goes straight
                // to the empty-metadata dialog.
                if (item.type.isStream()) {
                    if (isNewStream(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(LoadedTrack metadata) {
                                showShoutcastInfo(item, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, LoadedTrack.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // One listener serves both tag readers. It clears the task state, removes the
                    // progress dialog and uses the tag title only when it is non-empty, falling
                    // back to the item's own title.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem tags) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description and no tag sections.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        UriTrackInfoTask task = new UriTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistOrder() == Playlist.Order.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check. Request codes 1, 2 and 3 map to the ringtone, notification and alarm
                // types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the result, so a denied request cannot be completed
        // later.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * An expandable playlist is refreshed when the screen returns. EXPANDED status triggers a new
     * expansion, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio187777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, so dialog 3 can restart its lookup, and reads the info dialog's
     * live scroll position before storing all info fields.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services when they are unbound, registers the playback,
     * ringtone and playlist manager receivers when absent, and rebinds the seek bar. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBinding covers the gap before onServiceConnected, so repeated starts issue only
        // one bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects, this only disables the bar; onServiceConnected calls it
        // again.
        bindSeekBar();
    }

    /**
     * An expandable playlist is saved unless a save is already running. The cache task, service
     * binding and receivers are released, mirroring onStart, and cached views are dropped so they
     * are looked up again. The blink timer stops; the rebind in onStart starts it for a paused track.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio187777_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means the swatch gave no background, so the controls keep theirs. The
     * foreground is passed on, and -1 there makes applyControlColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an ERROR status of ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced. The service gets the new list only if
                // it is bound and holds no playlist or a matching one, which also keeps the later
                // setPlaylist away from a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Persisted order and repeat mode override those in the loaded file, so the user's
                // last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getPlaylistOrder();
                Playlist loaded = Audio187777_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Saving right away writes the persisted modes back into the playlist file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    bindSeekBar();
                    // A service that is already paused on this list shows the blink cue after the
                    // load.
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getPlaylistOrder();
                Playlist loaded = Audio187777_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if (!"com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * screen's playlist. Broadcasts about another screen's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlaylistCurrent()) {
                if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.STATE");
                    intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.PLAYER_TYPE",
                            0);
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing already shows pause, stops the blink and resets the time to
                        // 0:00 before the track has a duration.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the status text is blanked unless it already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // Playing rebinds the seek bar, which sets the duration and restarts the
                        // one-second updater.
                        case Playing:
                            {
                                bindSeekBar();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so per-track state icons follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text arriving while the service
                    // is stopped, with the status not already no_track, is replaced by an empty
                    // string.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if (!"com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.broadcast.ERROR"
                        .equals(action)) {
                    // Error broadcasts show their message in the title line; a missing message
                    // leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk
    final class CacheStateTask extends AsyncTask {
        /**
         * The owning activity whose playlist, services and list this task reads and updates.
         */
        Audio187777 activity;

        /**
         * Walks every track and corrects the cache records, stopping early if cancelled. It
         * returns true when any record changed, so the list is redrawn once at the end rather than
         * per track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the service's playlist, tracks are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getTrack(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked downloaded loses that mark when storage is
                                // unavailable or its cached file no longer exists.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With the download queue enabled, queued downloadable non-stream
                                // tracks are handed to the downloader again.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded marks are checked; play
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getTrack(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only for a finished, uncancelled scan that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
