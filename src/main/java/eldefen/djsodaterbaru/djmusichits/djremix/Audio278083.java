/*
 * Runs one playlist screen: it builds or loads a list of audio tracks, shows them in a
 * RecyclerView, plays them through a bound AudioService, and uses a bound AudioCacheService for
 * downloads and cache records. onCreate either builds the playlist at once from four parallel
 * string arrays or asks Audio278083_PlaylistManager to load or expand it, and that answer comes
 * back as a broadcast handled by PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers, and onStop unbinds and unregisters them, so those receivers are live
 * between the two calls. mPlaylist is handed to the service with setPlaylist, and shuffle and
 * repeat modes are kept in shared preferences so the menu, the indicators and both playlist copies
 * read the same values. Track context menus carry the track index as item id and the action as
 * group id, and ringtone actions pass a WRITE_SETTINGS step and a storage permission step before
 * SetRingtoneService is started.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Implements three listener interfaces: View.OnClickListener for the transport and mode buttons
 * wired in onCreate, and the two PlaylistAdapter callbacks for a row tap and for building a row's
 * context menu, which is why setupRecyclerAdapter passes this activity to the adapter's
 * constructor.
 */
public class Audio278083 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids of the managed dialogs: DIALOG_TRACK_INFO shows the gathered details, and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog step starts the
     * metadata fetch that later opens the info dialog through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, which onCreate treats as not yet resolved and replaces with
     * ActivityNames.getAccentColor; the share paths pass it to ActivityNames.getAppName for the
     * fallback text.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing; it is saved
     * and restored with the instance state, and the Stopped and now-playing handlers compare it
     * with the no_track string before clearing the title.
     */
    private String mStatusText;
    /**
     * Texts of the track info dialog: showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved and restored so a recreated activity can show the same dialog. showTrackInfo
     * sets artist, album and year to empty strings, which hides those three sections.
     */
    String mTrackInfoTitle, mTrackInfoAlbum, mTrackInfoArtist, mTrackInfoYear,
            mTrackInfoShoutcast, mTrackInfoDescription;
    private int mToolbarColor;
    /**
     * mPlaylistIsExpandable marks a playlist that goes through the playlist manager; mFreshStart
     * is true only when onCreate had no saved state and is cleared after the first automatic play;
     * mNeedRefreshAction keeps the refresh menu item; mStartProgressWhenReady records a progress
     * request made before that menu item existed; mRetainingInstance is set while a
     * non-configuration instance is retained and cleared in onPause.
     */
    private boolean mPlaylistIsExpandable, mFreshStart, mRetainingInstance,
            mNeedRefreshAction, mStartProgressWhenReady;
    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel; it is saved with the
     * instance state so onCreate can tell that the info must come back.
     */
    boolean mShowingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog shows
     * and re-applied in onPrepareDialog; showTrackInfo resets it to 0 for each new item so a new
     * description starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Service instance taken from the binder in onServiceConnected; mServiceBound tracks the
     * binding. onStop unbinds but leaves this reference set, and onDestroy is where it becomes
     * null.
     */
    private AudioService mService;
    private boolean mServiceBound;
    /**
     * Bound cache service; mCacheBound is set together with it and cleared on disconnect or in
     * onStop.
     */
    private AudioCacheService cacheService;
    private CacheLoader mCacheLoader;
    protected RecyclerView mRecycler;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SeekBar mSeekBar;
    private TextView mTextTitle, mTextElapsed, mTextTotal;
    private CacheStatusTask mStatusTask;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType mType = PlayerType.STREAM;
    protected LinearLayoutManager mLayoutManager;
    private ImageButton mBtnPlay, mBtnPause;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private Playlist mPlaylist;
    /**
     * A ringtone request waiting on permission dialogs or the system settings screen: the request
     * code (1 ringtone, 2 notification, 3 alarm, as mapped in setRingtoneWithPermission) and the
     * playlist index. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Item whose details are being fetched for DIALOG_GETTING_TRACK_INFO; it is saved as a
     * parcelable so a recreated activity reopens the progress dialog and restarts the fetch, and
     * it is cleared when the fetch ends, fails or is cancelled. metadataTask is the running fetch,
     * kept so it can be cancelled.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * Compared with a stream's uri by isNewErrorHtml and saved and restored under the LastBad7Html
     * key, so the comparison survives recreation.
     */
    volatile String lastErrorHtml;
    /**
     * One Toast shared by showToast, so each new hint replaces the text of the previous one
     * instead of queueing another toast behind it.
     */
    private Toast mToast = null;
    /**
     * activeColor tints controls that are on or always visible, and inactiveColor tints an off
     * shuffle or repeat indicator; applyColorTheme, called at the end of onCreate and from
     * onToolbarSwatchReady, overwrites both initial values.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Switches for the context menu actions: each decides whether onCreateTrackContextMenu adds
     * its entry and whether onContextItemSelected acts on it. shareMenuEnabled governs the share
     * item of the options menu instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable gives the elapsed-time text on its next run; each run applies
     * it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its messages run on the UI thread; metadata
     * callbacks post their dialog work through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int mLastRotation = -1;
    /**
     * Connection to AudioService. Besides storing the service, it reconciles the two playlists so
     * this screen and the service either share one Playlist object or the service receives this
     * screen's playlist.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, read with serviceRef.get().
            mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            // Updates the seek bar at once, since a bar set up in onStart before the connection
            // existed was left disabled.
            updateSeekBar();
            // A paused player makes the elapsed time blink; the running flag prevents a second
            // post of the same runnable when a receiver has already started it.
            if (mService.getState() == AudioService.PlayerState.Paused) {
                if (mBlinkHelper != null && !mBlinkHelper.running) {
                    mBlinkHelper.handler.postDelayed(mBlinkHelper.blinkRunnable, mBlinkHelper.interval);
                    mBlinkHelper.running = true;
                }
            }
            // When the service holds a non-empty playlist that isSameAs this one, the service's
            // instance replaces the local one and the adapter's, so both sides share the current
            // index. When it holds nothing or an empty list, the local playlist is handed over. A
            // non-empty, different service playlist is left alone. Both handled branches reset the
            // start position to 0 and turn off play-when-ready.
            if (mPlaylist != null && mService != null) {
                Playlist p = mService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (mPlaylist.isSameAs(p)) {
                        mPlaylist = p;
                        mService.startPosition = 0;
                        mService.setPlayWhenReady(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) mRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    mService.setPlayWhenReady(false);
                }
                // On a fresh start the first track is played once through playTrackAt, then the
                // flag is cleared so a later reconnect does not restart playback.
                if (mFreshStart) {
                    playTrackAt(0);
                    mFreshStart = false;
                }
            }
            // The indicators read the modes from preferences now that the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; mService keeps its last value.
            mServiceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. The service has one cache file loaded at a time, and this
     * screen's file, Audio278083_cache.dat, must be the loaded one before the cache status task
     * runs.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheBound = true;
            AudioCacheService cache = cacheService;
            if ("Audio278083_cache.dat".length() > 0) {
                // Nothing loaded: this screen's file is loaded directly. Another file loaded:
                // handled in the next branch. This file already loaded: any pending load name is
                // cleared.
                if (cache.loadedFileName == null || cache.loadedFileName.length() == 0) {
                    cache.loadCache("Audio278083_cache.dat");
                } else if (!"Audio278083_cache.dat".equals(cache.loadedFileName)) {
                    // save the currently loaded cache first, the new one is loaded afterwards
                    cache.pendingLoadFileName = "Audio278083_cache.dat";
                    cache.saveCache(cache.loadedFileName);
                } else {
                    cache.pendingLoadFileName = "";
                }
            }
            // Runs the status task now if this screen's file is already the loaded one; otherwise
            // startCacheStatusTask returns without doing anything, and AudioCacheServiceReceiver
            // retries when the cache's LOADED broadcast arrives.
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache binding also drops the loader; startCacheStatusTask then does
            // nothing until the service is bound again.
            mCacheBound = false;
            mCacheLoader = null;
        }
    };
    /**
     * Set before bindService in onStart and playTrackAt and cleared in onStop, so a second onStart
     * before the connection arrives does not bind twice.
     */
    private boolean mServiceStarting = false;
    /**
     * Blinks the elapsed time while the player is paused: each run of the runnable shows or hides
     * that view. The connection and the receivers start it on Paused and remove its callbacks on
     * Playing, Stopped and Preparing, forcing the text visible again.
     */
    private BlinkHelper mBlinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (mTextElapsed != null) {
                if (blinkVisible) {
                    mTextElapsed.setVisibility(View.VISIBLE);
                } else {
                    mTextElapsed.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean mCacheBound;
    /**
     * Updates the seek bar and elapsed text once a second. It re-posts itself only while the
     * service reports playing, so the chain ends on pause or stop, and updateSeekBar starts a new
     * chain. A position of -1 makes the text read 0:00.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    // Reposting only while playing is what ends the loop once playback pauses or
                    // stops.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Broadcast receivers registered in onStart and unregistered in onStop; null means not
     * registered, which lets onStart register each one once.
     */
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Options menu actions. Handled items return true; the shuffle items leave handled false, so
     * after the mode is set the result comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list scroll and player state, then asks the playlist manager to expand
                // the playlist again; the refresh progress shows until PLAYLIST_EXPANDED or an
                // expanding error arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop goes through startService with the service's own stop action rather than a
            // direct call on the bound instance.
            case R.id.stop:
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text when it is
                // prepared, plus the current item's web uri; else the local current item through
                // buildListeningText; else a line naming the app. For a prepared service playing
                // "Song" from web uri U, the text is the listening_to string for "Song", a space,
                // then U.
                String shareText = "";
                if (mService != null && mService.isPrepared()) {
                    String title = mService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(mPlaylist.getCurrentItem());
                }
                // The app-name line covers the case where neither the service nor the local
                // playlist gave any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one the click
                // goes to super.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the listening_to line for an item. With a title, any known artist, album and year
     * follow in parentheses, comma-separated in that order, and a web uri is appended after a
     * space; without a title the uri, or an empty string, is used. For title "Song", artist "A",
     * no album and year "1999", the inner text is "Song (A, 1999)". A null item gives empty inner
     * text.
     */
    private String buildListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml; null never counts as new.
     * onPrepareDialog uses it to choose between fetching a stream's metadata over HTTP and showing
     * empty metadata at once.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Last step of a metadata fetch. The task and pending item are cleared first, so a recreation
     * after this point does not start the fetch again; the dialog work is posted to mHandler so it
     * runs on the UI thread whichever thread called back.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lf = System.getProperty("line.separator");
                    // No metadata, or the object returned by ShoutcastMetadata.empty() (compared
                    // by reference), keeps the plain item title and leaves the Shoutcast text
                    // empty, which hides that section.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        // A stream title goes under the item title after two line separators, e.g.
                        // "Station", a blank line, then "Now On Air".
                        if (metadata.getStreamTitle().length() > 0) {
                            mTrackInfoTitle = item.title + lf + lf + metadata.getStreamTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // Server block, one line each: online or offline from status (non-zero
                        // reads as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        mTrackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lf +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        lf +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lf +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lf +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are not taken from metadata, so their sections stay
                    // hidden.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    // A new item starts at the top; the flag then lets onSaveInstanceState capture
                    // the scroll.
                    trackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets up controls, list and colors, restores dialog and refresh state, and obtains the
     * playlist in one of three ways: built at once from resources, requested from the playlist
     * manager, or awaited from a manager that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio278083_activity_title);
        // With View.NO_ID as the inflated id, the inflated controls keep the id from their own
        // layout. onToolbarSwatchReady looks them up by R.id.music_controls.
        ViewStub audioControlsStub = findViewById(R.id.music_controls);
        // If the stub inflates nothing, it is hidden so no empty area stays in the layout.
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControls = audioControlsStub.inflate();
            if (audioControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not cached and wired only if the layout has them; every
        // button shares onClick, which switches on the view id.
        if (mBtnPlay == null) {
            mBtnPlay = findViewById(R.id.play);
        }
        if (mBtnPlay != null) {
            mBtnPlay.setOnClickListener(this);
        }
        if (mBtnPause == null) {
            mBtnPause = findViewById(R.id.pause);
        }
        if (mBtnPause != null) {
            mBtnPause.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler: it is used without a null check here, in
        // playTrackAt and in the receivers.
        mRecycler = findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        boolean needTrackInfoDialog = false;
        // Resolved only while still the -1 marker.
        if (accentColor == -1) {
            accentColor = ActivityNames.getAccentColor(this);
        }
        // A fetch that was running, or a dialog that was showing, sets needTrackInfoDialog, which
        // lowers the playlist's allowed age further down.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfoDialog = true;
            } else {
                needTrackInfoDialog = mShowingTrackInfo;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only when there is no saved state; the service connection or setupRecyclerAdapter
        // uses it to auto-play the first track once.
        mFreshStart = (savedInstanceState == null);
        // With the manager idle, an expandable playlist is loaded from the saved JSON and arrives
        // later through PlaylistManagerReceiver, while a fixed playlist is built here from
        // resources and shown at once. With the manager running, its broadcast delivers the
        // playlist; only a fresh start recomputes the refresh flags.
        if (!Audio278083_PlaylistManager.isRunning(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Max age passed to the manager: a day, the same value onRestart passes. It drops
                // to 0 when the track info dialog must be restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (mShowingTrackInfo || needTrackInfoDialog) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the fixed playlist synchronously; the builder's RUNNING status is what
                // the build loop checks for cancellation.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio278083/playlist_763024_450419_278083";
                builder.status = Playlist.Builder.BuildStatus.RUNNING;
                mPlaylist = buildFromResources(builder);
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // A running expansion shows its progress now, or once the options menu exists.
            if (Audio278083_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
        // Records the current rotation in mLastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme read the text color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds a playlist from four parallel string arrays, where index i of each gives the file,
     * title, description and media type of track i. When any array is null or the lengths differ,
     * items stays null but the build still ends DONE with a timestamp. A type string that is not a
     * MediaType constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist buildFromResources(final Playlist.Builder builder) {
        Resources resources = getResources();
        String[] files =
                resources.getStringArray(R.array.Audio278083_track_files);
        String[] titles =
                resources.getStringArray(R.array.Audio278083_track_titles);
        String[] descriptions =
                resources.getStringArray(R.array.Audio278083_track_descriptions);
        String[] types =
                resources.getStringArray(R.array.Audio278083_track_types);
        // Reset first so mismatched arrays leave no items from an earlier use of the builder.
        builder.items = null;
        builder.status = Playlist.Builder.BuildStatus.RUNNING;
        build:
        {
            if (files != null && titles != null && descriptions != null && types != null &&
                    files.length == titles.length && files.length == descriptions.length &&
                    files.length == types.length) {
                // E.g. three entries in each array give three items, in array order.
                builder.items = new ArrayList<>(files.length);
                for (int i = 0, len = files.length; i < len; i++) {
                    if (builder.status == Playlist.Builder.BuildStatus.CANCELLED) {
                        // a cancelled build keeps neither timestamp nor DONE status
                        break build;
                    }
                    String fileName = files[i];
                    // The media type is parsed by constant name, so the types array must hold
                    // exact MediaType names.
                    AudioItem.MediaType type = AudioItem.MediaType.valueOf(types[i]);
                    AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                    itemBuilder.file = fileName;
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = type;
                    builder.items.add(itemBuilder.build());
                }
            }
            // Reached when the loop finishes or the arrays don't match, but not after a cancel.
            builder.timestamp = System.currentTimeMillis();
            builder.status = Playlist.Builder.BuildStatus.DONE;
        }
        // Shuffle and repeat modes come from preferences, like every other playlist this screen
        // builds.
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder.build();
    }

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK and cancel both
     * end mShowingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mShowingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mShowingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while metadata is read. Cancelling it cancels the
                // task, clears the pending item so it is not saved, and removes the dialog so the
                // next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With no task left, cancelling simply closes the dialog.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list scroll, player state and current index each time the screen leaves the
     * foreground, and clears the retaining flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        mRetainingInstance = false;
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the dialog flag and texts, the
     * refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; onCreate treats its presence as the signal to
        // reopen the dialog.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // Scroll is read from the live dialog only while it shows; otherwise no value is written
        // and onCreate falls back to 0.
        if (mShowingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Empty override: nothing runs when the user leaves the screen, and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs on every showDialog for these ids. For the info dialog it fills each section from the
     * stored texts, hiding the heading, divider and text of any that are empty; for the progress
     * dialog it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                boolean hasAlbum, hasArtist, hasYear, hasShoutcast, hasDescription;
                // Needs both the flag and the inflated view; without them the dialog keeps
                // whatever it showed before.
                if (mShowingTrackInfo && trackInfoView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            textView.setText(mTrackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist section; album, year, Shoutcast and description below follow the same
                    // show-or-hide pattern, each with its own three views.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = trackInfoView.findViewById(R.id.artist_text);
                    hasArtist = (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(mTrackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    content = trackInfoView.findViewById(R.id.album_text);
                    hasAlbum = (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(mTrackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    content = trackInfoView.findViewById(R.id.year_text);
                    hasYear = (mTrackInfoYear != null && mTrackInfoYear.length() > 0);
                    if (hasYear) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(mTrackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = trackInfoView.findViewById(R.id.shoutcast_text);
                    hasShoutcast = (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(mTrackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    content = trackInfoView.findViewById(R.id.description_text);
                    hasDescription =
                            (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(mTrackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll is restored through post, so it runs after this
                            // preparation has set the new text rather than on a view that has not
                            // taken it yet.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Fetch selection: a stream reads HTTP metadata only when isNewErrorHtml accepts
                // its uri and otherwise shows empty metadata at once; an asset is read through a
                // file descriptor; any other item is read from its uri by FileMetadataTask.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask.MetadataCallback callback =
                                    new MetadataTask.MetadataCallback() {
                                        @Override
                                        public void onResult(ShoutcastMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }
                                    };
                            metadataTask = new HttpMetadataTask(callback);
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataTask.MetadataCallback callback =
                                new MetadataTask.MetadataCallback() {
                                    @Override
                                    public void onResult(ShoutcastMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                        // Asset names are relative to the playlist's asset folder when one is set,
                        // e.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (item.isAsset()) {
                            metadataTask = new AssetMetadataTask(callback);
                            try {
                                String fileName = item.uri;
                                if (mPlaylist.assetFolder != null && !"".equals(mPlaylist.assetFolder)) {
                                    fileName = mPlaylist.assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                metadataTask.execute(fd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (mHandler != null) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showTrackInfo(item, null);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Every result of the three task types returns through the same
                            // callback into showTrackInfo.
                            metadataTask = new FileMetadataTask(callback);
                            metadataTask.execute(item.uri);
                        }
                    }
                } else if (mHandler != null) {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                    );
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the retaining flag before the framework takes the retained object; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning to a stopped screen with an expandable playlist: the ads are refreshed and the
     * manager's status picks the next step. EXPANDED asks for a new expansion, SAVED loads the
     * saved JSON no older than a day, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            ManagerStatus status = Audio278083_PlaylistManager.getStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels a metadata fetch so its callback no longer opens a dialog for this instance, and
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        mService = null;
    }

    /**
     * Builds the options menu. Share is forced into the action bar with its icon, or removed when
     * disabled. Refresh is kept only while mNeedRefreshAction is set, and its item is remembered
     * so showRefreshProgress can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed is replayed here, now that
        // refreshMenuItem is set.
        if (mNeedRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class overload that takes the inflater, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio278083_activity_title);
    }

    /**
     * Result of the storage permission request. Codes 1, 2 and 3 select ringtone, notification and
     * alarm as in setRingtoneWithPermission, and a grant of the first permission sets that sound
     * for the pending index. The pending request is cleared whatever the outcome, including for
     * codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks the submenu entry matching the saved modes before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checked = submenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int id = 0;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = submenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds AudioService through mConnection and AudioCacheService through mCacheConnection, both
     * of which answer asynchronously, then registers any receiver not yet registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mType = PodcastPreferences.getPlayerType(this);
        if (!mServiceBound && !mServiceStarting) {
            // Guarded by mServiceStarting so a bind already under way is not repeated; player type
            // 0 goes with the start action.
            mServiceStarting = true;
            Intent intent =
                    new Intent("eldefen.djsodaterbaru.djmusichits.djremix.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.PLAYER_TYPE", 0);
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            bindService(new Intent("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.START", null, this,
                    AudioCacheService.class), mCacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (mAudioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter(
                            "eldefen.djsodaterbaru.djmusichits.djremix.broadcast.STATE_CHANGED"
                    );
            audioServiceFilter
                    .addAction(
                            "eldefen.djsodaterbaru.djmusichits.djremix.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    );
            audioServiceFilter
                    .addAction("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.TRACK_CHANGED");
            audioServiceFilter
                    .addAction("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, audioServiceFilter);
            }
        }
        // Results of SetRingtoneService.
        if (mRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                registerReceiver(mRingtoneReceiver, filter);
            }
        }
        // Playlist manager answers: loaded, not loaded, saved, expanded and error.
        if (mPlaylistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
            filter
                    .addAction(
                            "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    );
            filter
                    .addAction(
                            "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
            filter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                registerReceiver(mPlaylistReceiver, filter);
            }
        }
        // Cache LOADED broadcasts re-run the status task once this screen's cache file is in
        // place.
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(mAudioCacheServiceReceiver, filter);
        }
        // If mService is still null here the bar is disabled until the connection calls
        // updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Display name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Context menu actions. The item id is the track index set in onCreateTrackContextMenu and the
     * group id selects the action; an index of -1 or an unknown group falls back to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 17:
                    // Stop applies only when the service plays this playlist and the chosen row is
                    // its current track; play-when-ready is turned off before the stop action is
                    // sent.
                    if (mService != null && mPlaylist != null) {
                        boolean playing = mPlaylist.isSameAs(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(index);
                        if (playing) {
                            mService.startPosition = 0;
                            mService.setPlayWhenReady(false);
                            Intent intent =
                                    new Intent(
                                            mService.getStopAction(),
                                            null,
                                            this,
                                            mService.getClass()
                                    );
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // Pause follows the same current-track rule as stop.
                    if (mService != null && mPlaylist != null) {
                        boolean playing = mPlaylist.isSameAs(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(index);
                        if (playing) {
                            mService.startPosition = 0;
                            mService.setPlayWhenReady(false);
                            Intent intent =
                                    new Intent(
                                            mService.getPauseAction(),
                                            null,
                                            this,
                                            mService.getClass()
                                    );
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Both groups play the chosen track from the start through playTrackAt.
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 18:
                    // Resets a track's saved position to 0: the current track is also sought to 0
                    // in the service, and the cache record is reset when the cache is bound.
                    // changed stays false only for a non-current track with no cache bound, which
                    // skips the list refresh.
                    if (mService != null && mPlaylist != null) {
                        boolean changed;
                        boolean current = mPlaylist.isSameAs(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(index);
                        if (current) {
                            mService.startPosition = 0;
                            mService.setPlayWhenReady(false);
                            mService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(
                                        mPlaylist.getItemUri(index),
                                        0
                                );
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(
                                    mPlaylist.getItemUri(index),
                                    0
                            );
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    mRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (mPlaylist != null && cacheService != null) {
                        AudioItem track = mPlaylist.getItem(index);
                        if (track != null) {
                            AudioCacheService cache = cacheService;
                            String url = track.uri;
                            // Cancels only a track whose cache state is DOWNLOADING; the cancel
                            // request goes to FileDownloader through the cache service's context,
                            // keyed by the track uri.
                            if (cache.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cache.cacheMap.getItemStatus(url);
                                if (state != CacheItem.CacheState.QUEUED
                                        && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "eldefen.djsodaterbaru.djmusichits.djremix.FileDownloader.action.CANCEL",
                                            null,
                                            cache.getApplicationContext(),
                                            FileDownloader.class
                                    );
                                    intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI", url);
                                    cache.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(index);
                        // Downloads a cacheable, non-stream track without auto-play: on the bound
                        // cache service when there is one, else by starting the service with a
                        // DOWNLOAD intent. The last startDownload argument matches the AUTOPLAY
                        // extra of the intent path.
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isStream()) {
                                if (cacheService != null) {
                                    cacheService
                                            .startDownload(
                                                    track.uri,
                                                    false,
                                                    false
                                            );
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    intent.putExtra(
                                            "eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI",
                                            track.uri
                                    );
                                    intent.putExtra(
                                            "eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY",
                                            false
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(index);
                        // Same as the previous group but with auto-play on, and the analytics
                        // helpers are called once the request is sent.
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isStream()) {
                                if (cacheService != null) {
                                    cacheService
                                            .startDownload(
                                                    track.uri,
                                                    false,
                                                    true
                                            );
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    intent.putExtra(
                                            "eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI",
                                            track.uri
                                    );
                                    intent.putExtra(
                                            "eldefen.djsodaterbaru.djmusichits.djremix.extra.AUTOPLAY",
                                            true
                                    );
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // Notification sound: WRITE_SETTINGS comes first; without it the user is led
                    // to the system screen and the request resumes in onActivityResult. The group
                    // number doubles as request code and later selects the sound type.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    2,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    index
                            );
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Share uses the chosen track's own details, not the now-playing text, and
                    // shows a toast when the item or the playlist is missing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem track = mPlaylist.getItem(index);
                            if (track != null) {
                                String shareText = buildListeningText(track);
                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(
                                                    R.string.listening_to,
                                                    ActivityNames.getAppName(
                                                            this,
                                                            accentColor
                                                    )
                                            );
                                }
                                shareIntent =
                                        new Intent(
                                                Intent.ACTION_SEND
                                        );
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText
                                );
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Alarm sound, through the same two permission steps.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    3,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    index
                            );
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    // Ringtone, through the same two permission steps.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    1,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    index
                            );
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Deletes the cached copy of a track, on the bound service directly or with a
                    // DELETE intent.
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService
                                        .deleteItem(track.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "eldefen.djsodaterbaru.djmusichits.djremix.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra(
                                        "eldefen.djsodaterbaru.djmusichits.djremix.extra.FROM_URI",
                                        track.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Track info: the item becomes pending and the progress dialog is shown; its
                    // onPrepareDialog step starts the fetch.
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(index);
                        if (track != null) {
                            track.type.isStream();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Row tap; a negative index is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu for a valid position. Each entry uses the position as item id
     * and its action as group id, which is how onContextItemSelected recovers both; track info
     * needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(position)) {
                AudioItem item = mPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info
                    );
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in
                // setRingtoneFor.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(
                            1,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone
                    );
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Undoes onStart and saves state: the status task is cancelled, both services are unbound, all
     * receivers are unregistered, cached title and seek bar views are dropped so they are looked
     * up again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistIsExpandable) {
            // An expandable playlist is saved unless the manager is already saving.
            if (!Audio278083_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (mStatusTask != null) {
            mStatusTask.cancel(true);
            mStatusTask = null;
        }
        // Clearing mServiceStarting together with the binding lets the next onStart bind again.
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceStarting = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
        // The next updateSeekBar re-reads the title because mTextTitle is null.
        mTextTitle = null;
        mSeekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's colors: -1 as color leaves the controls background alone, and the
     * text color then sets the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            mToolbarColor = color;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Sets the control tints. A textColor of -1 takes the active color from the toolbar theme's
     * text color, and a missing theme attribute keeps the current one. Transport buttons and both
     * times get the active color; shuffle and repeat start inactive, and their update methods tint
     * them active when on.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme =
                    ThemeUtils.getResourceAttribute(
                            this,
                            R.attr.toolbar_theme
                    );
            if (toolbarTheme != 0) {
                activeColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme)
                        );
            }
        } else {
            activeColor = textColor;
        }
        // The inactive color is the active one dimmed through the toolbar theme, or equal to it
        // when the theme attribute is missing.
        inactiveColor = activeColor;
        int toolbarTheme =
                ThemeUtils.getResourceAttribute(
                        this,
                        R.attr.toolbar_theme
                );
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getDimmedColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme),
                            activeColor
                    );
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView elapsed = findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Dispatches the control buttons by view id. The indicator buttons toggle shuffle and cycle
     * repeat, each with a hint toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    // Play hands the local playlist to the service and plays from its current
                    // index, or from 0 without a playlist.
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    Intent intent =
                            new Intent(
                                    mService.getPlayAction(),
                                    null,
                                    this,
                                    mService.getClass()
                            );
                    intent.putExtra(
                            "eldefen.djsodaterbaru.djmusichits.djremix.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0
                    );
                    intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    Intent intent =
                            new Intent(
                                    mService.getPauseAction(),
                                    null,
                                    this,
                                    mService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    Intent intent =
                            new Intent(
                                    mService.getStopAction(),
                                    null,
                                    this,
                                    mService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it holds this playlist; otherwise
                // they move the local index and refresh the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(
                                    mService.getPreviousAction(),
                                    null,
                                    this,
                                    mService.getClass()
                            );
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter =
                            mRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(
                                    mService.getNextAction(),
                                    null,
                                    this,
                                    mService.getClass()
                            );
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist
                            .moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            mRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whether or not it is playing right now.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist());
    }

    /**
     * One listener serves both buttons and tells them apart by its which value; back or a touch
     * outside goes to onCancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service holds this playlist, so another playlist playing shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (showPause && !isPlayingCurrentPlaylist()) {
            showPause = false;
        }
        if (mBtnPlay == null) {
            mBtnPlay = findViewById(R.id.play);
        }
        if (mBtnPlay != null) {
            if (showPause) {
                mBtnPlay.setVisibility(View.GONE);
            } else {
                mBtnPlay.setVisibility(View.VISIBLE);
            }
        }
        if (mBtnPause == null) {
            mBtnPause = findViewById(R.id.pause);
        }
        if (mBtnPause != null) {
            if (showPause) {
                mBtnPause.setVisibility(View.VISIBLE);
            } else {
                mBtnPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and tint it inactive; SHUFFLE keeps the icon
     * and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton
                            .setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton
                            .setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and preferences. Turning shuffle on
     * reshuffles the local list, and the service list then reuses that order when it fits. A
     * non-empty hint is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String accessibilityHint) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (mService != null) {
            servicePlaylist = mService.getPlaylist();
        }
        // The service list is updated separately because it may be a different object from
        // mPlaylist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (mPlaylist != null) {
                    // reuse the local shuffle order when it fits the service's item list
                    if (mPlaylist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    mPlaylist.shuffleOrder.size() == servicePlaylist.items.size()
                            )) {
                        // E.g. a local order of 10 entries is copied for a service list with 10
                        // items or with none; with 12 items the service list shuffles itself.
                        servicePlaylist.shuffleOrder = new ArrayList<>(mPlaylist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is committed to the preferences that getShuffleMode reads, so the menu and
        // indicators follow it.
        SharedPreferences prefs =
                getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        if (accessibilityHint != null && accessibilityHint.length() > 0) {
            showToast(accessibilityHint);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted active, OFF and
     * other modes inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(
                                    getResources()
                                            .getDrawable(R.drawable.ic_repeat_one_black_24dp)
                            );
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColorAttribute(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and preferences,
     * then shows a non-empty hint.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String accessibilityHint) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        if (accessibilityHint != null && accessibilityHint.length() > 0) {
            showToast(accessibilityHint);
        }
    }

    /**
     * Hands an item to SetRingtoneService as ringtone, notification or alarm sound. It needs
     * mounted external storage, a playlist and a valid index; each refusal is a toast, and success
     * or error comes back later as a SetRingtoneService broadcast.
     */
    private void setRingtoneFor(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item;
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Streams are refused, as is a ringtone on a device without telephony.
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.assetFolder);
                        intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storage permission step of a sound request. The request code and index are stored first so
     * the permission result can finish the job. With the permission already granted the sound is
     * set at once and the pending state cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK asks for the permission with the stored code; cancel or back
                // clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio278083.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1, 2 and 3 map to ringtone, notification and alarm; other codes set nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * WRITE_SETTINGS step: stores the request and, after the user confirms, opens the system
     * screen for this package with result code 50, which onActivityResult checks. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open for this app.
                                settings.setData(Uri.parse("package:eldefen.djsodaterbaru.djmusichits.djremix"));
                                startActivityForResult(settings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * On return from the settings screen the permission is checked directly rather than through
     * resultCode; once granted, a pending request moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M no WRITE_SETTINGS grant is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * counts as present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * The text is stored in mStatusText even when the view is absent, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;
        if (mTextTitle == null) {
            mTextTitle = findViewById(R.id.track_title);
        }
        if (mTextTitle != null) {
            mTextTitle.setText(text);
        }
    }

    /**
     * Caches the elapsed-time view on first use; the blink runnable and receivers read the cached
     * field too.
     */
    private void setElapsedTimeText(String text) {
        if (mTextElapsed == null) {
            mTextElapsed = findViewById(R.id.time_current);
        }
        if (mTextElapsed != null) {
            mTextElapsed.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (mTextTotal == null) {
            mTextTotal = findViewById(R.id.time_total);
        }
        if (mTextTotal != null) {
            mTextTotal.setText(text);
        }
    }

    /**
     * False while the cache is unbound or the url is empty; otherwise checks whether a file exists
     * at the cache's path for that url.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load, expand and save all name the same JSON file, so they work on one saved playlist.
        Intent intent = new Intent(
                "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.LOAD",
                null,
                this,
                Audio278083_PlaylistManager.class
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME",
                "Audio278083_playlist.json"
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
     * The refresh progress is shown until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio278083_PlaylistManager.class
        );
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio278083/playlist_763024_450419_278083";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // An item-less playlist carrying the current modes and owner is handed over through the
        // static setCurrentPlaylist before the service starts.
        Audio278083_PlaylistManager.setCurrentPlaylist(
                builder.build()
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio278083_track_files
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio278083_track_titles
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio278083_track_descriptions
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio278083_track_types
        );

        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME",
                "Audio278083_playlist.json"
        );

        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves mPlaylist to the JSON file through the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.action.SAVE",
                null,
                this,
                Audio278083_PlaylistManager.class
        );
        intent.putExtra(
                "eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.FILENAME",
                "Audio278083_playlist.json"
        );
        // The static handoff is done before startService so the manager can find the playlist to
        // save.
        Audio278083_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track.
     * Callers pass mPlaylist itself, so the equality check compares the service's list with the
     * new one. When they are neither equal nor isSameAs, the method returns without handing
     * anything over.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new list by equality,
                    // then by uri ignoring case.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack), mService.getCurrentItem())) {
                        // find the service's current item in the new playlist, first by item, then by uri
                        currentTrack = -1;
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            // E.g. a current item with uri "Track.MP3" and no equal item matches
                            // an item with uri "track.mp3" at index 4, which becomes current.
                            if (currentTrack == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an index outside the new list leaves the list's own current index.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // Player state is copied before the hand-over so the rows can show it.
                playlist.playerState = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.startPosition = 0;
        }
    }

    /**
     * Shows mPlaylist in the list: the adapter is created once and later given the new playlist. A
     * fresh start with a bound service auto-plays the first track, and then the cache status task
     * runs.
     */
    private void setupRecyclerAdapter() {
        if (mRecycler != null) {
            if (mRecycler.getAdapter() == null) {
                mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
            // Restores the first visible row saved by savePlaybackState, 0 when none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(index);
                }
            }
            // Auto-play happens when the service is stopped, or paused on another playlist; a
            // paused session of this playlist is left as it is.
            if (mFreshStart && mPlaylist != null && mService != null) {
                boolean samePlaylist = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped()) {
                    playTrackAt(0);
                } else if (mService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                mFreshStart = false;
            }
            startCacheStatusTask();
        }
    }

    /**
     * Runs the CacheStatusTask once both the playlist and this screen's loaded cache are there,
     * cancelling one that still runs.
     */
    private void startCacheStatusTask() {
        // mCacheBound is set together with cacheService, so cacheService is non-null once the flag
        // is true.
        if (mPlaylist != null && mCacheBound && "Audio278083_cache.dat".equals(cacheService.loadedFileName)) {
            if (mStatusTask != null) {
                mStatusTask.cancel(true);
            }
            mStatusTask = new CacheStatusTask();
            mStatusTask.activity = this;
            mStatusTask.execute();
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; a stored name that is not a constant
     * makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode
                    .valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mService != null) {
                mode = mService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme for repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("eldefen.djsodaterbaru.djmusichits.djremix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode
                    .valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mService != null) {
                mode = mService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is, together with the playlist's player state
     * and current index; without a layout manager nothing is saved. mPlaylist.playerState must not
     * be null, as name() is called on it.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (mPlaylist != null) {
                        editor.putString(
                                "playerState",
                                mPlaylist.playerState.name()
                        );
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item when the menu exists; before that it only sets
     * mStartProgressWhenReady, which onCreateOptionsMenu replays and onSaveInstanceState keeps.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even without a menu item, so it is not replayed later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only while the service holds this
     * playlist; then, for a prepared player, max, progress and both times come from the service,
     * and the once-a-second updater starts when playing. An unprepared player gets progress 0.
     */
    private void updateSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isPlayingCurrentPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isPrepared()) {
                    mSeekBar.setMax(mService.getDuration());
                    // mTextTitle is null after playTrackAt or onStop, and that is when the title
                    // is read from the service again.
                    if (mTextTitle == null) {
                        setTrackTitle(mService.getNowPlayingText());
                    }
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                    int duration = mService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // User drags seek only while the service holds this playlist, but still update the
                // elapsed text.
                mSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && mService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        mService.seekTo(progress);
                                    }
                                    setElapsedTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                updatePlayPauseButtons(mService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Plays the track at index. The local index is set first, then the item is looked up through
     * the adapter's playlist, so nothing plays before an adapter exists or for an index without an
     * item. The service gets the playlist and a play action carrying the index; mTextTitle is
     * nulled so updateSeekBar reads the title again.
     */
    private void playTrackAt(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // The recycler must exist here, as its adapter is read without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.startPosition = 0;
                mService.setPlayWhenReady(false);
                Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                intent.putExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.TRACK_INDEX", index);
                startService(intent);
                mTextTitle = null;
                // Not bound yet: the play intent itself is used to bind, and onServiceConnected
                // then refreshes the seek bar; when bound, the bar is refreshed right away.
                if (!mServiceBound) {
                    mServiceStarting = true;
                    bindService(intent, mConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result is reported to the user
            if ("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("eldefen.djsodaterbaru.djmusichits.djremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Re-runs the status task on each cache LOADED broadcast; the task starts only when this
     * screen's file is the loaded one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheStatusTask();
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces mPlaylist, takes
     * the saved modes, is synced to the service and shown; a failed load falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no playlist or one that
                // isSameAs the old local list, and only with a service present, which guards the
                // mService calls below.
                if (mService != null) {
                    playing = mService.getPlaylist() == null || mService.getPlaylist().isSameAs(mPlaylist);
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loaded = Audio278083_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    mPlaylist = loaded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(mPlaylist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back once synced, so its current index and
                    // modes are stored.
                    savePlaylist();
                    if (playing) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist starts the elapsed-time blink, as the
                    // service connection does.
                    if (mService != null && isPlayingCurrentPlaylist() &&
                            mService.getState() == AudioService.PlayerState.Paused) {
                        if (mBlinkHelper != null && !mBlinkHelper.running) {
                            mBlinkHelper.handler.postDelayed(mBlinkHelper.blinkRunnable, mBlinkHelper.interval);
                            mBlinkHelper.running = true;
                        }
                    }
                }
            } else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (mService != null) {
                    playing = mService.getPlaylist() == null || mService.getPlaylist().isSameAs(mPlaylist);
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loaded = Audio278083_PlaylistManager.getCurrentPlaylist();
                // Unlike a load, no save is sent here: the expand request already asked the
                // manager to save after expanding.
                if (loaded != null) {
                    mPlaylist = loaded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(mPlaylist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("eldefen.djsodaterbaru.djmusichits.djremix.Audio278083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expanding error has a visible effect, ending the refresh progress. A
                // null status is ignored; a name that is not a ManagerStatus constant makes
                // valueOf throw.
                String status =
                        intent
                                .getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (ManagerStatus.valueOf(status)) {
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

    /**
     * Reacts to player broadcasts only while the service holds this playlist; broadcasts about
     * another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.STATE");
                    intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.PLAYER_TYPE", 0);
                    // The state string must name a PlayerState constant; null or other text
                    // throws.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (mBlinkHelper != null && mTextElapsed != null) {
                                mBlinkHelper.handler.removeCallbacks(mBlinkHelper.blinkRunnable);
                                mBlinkHelper.running = false;
                                mTextElapsed.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink unless it already runs.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (mBlinkHelper != null && !mBlinkHelper.running) {
                                mBlinkHelper.handler.postDelayed(mBlinkHelper.blinkRunnable, mBlinkHelper.interval);
                                mBlinkHelper.running = true;
                            }
                            break;
                        // Stopped sets progress and elapsed time to zero, shows play, stops the
                        // blink and clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (mSeekBar == null) {
                                mSeekBar = findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setElapsedTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (mBlinkHelper != null && mTextElapsed != null) {
                                mBlinkHelper.handler.removeCallbacks(mBlinkHelper.blinkRunnable);
                                mBlinkHelper.running = false;
                                mTextElapsed.setVisibility(View.VISIBLE);
                            }
                            if (mStatusText != null &&
                                    !mStatusText.equals(getString(R.string.no_track))
                                    ) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows pause at once along with the service's now-playing text,
                        // and resets the progress.
                        case Preparing:
                            if (mService != null) {
                                setTrackTitle(mService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (mBlinkHelper != null && mTextElapsed != null) {
                                mBlinkHelper.handler.removeCallbacks(mBlinkHelper.blinkRunnable);
                                mBlinkHelper.running = false;
                                mTextElapsed.setVisibility(View.VISIBLE);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setElapsedTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Any state change refreshes all rows.
                    RecyclerView.Adapter adapter =
                            mRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored while the seek bar is not cached.
                    if (mSeekBar != null) {
                        int pos = intent.getIntExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(pos);
                        setElapsedTimeText(TimeFormatter.format(pos));
                    }
                } else if ("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; non-empty text arriving while the
                    // service is stopped and the title is not no_track clears the title instead.
                    String title = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (mService != null
                                && mService.getState() == AudioService.PlayerState.Stopped
                                && mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))
                                ) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("eldefen.djsodaterbaru.djmusichits.djremix.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message.
                    String error = intent.getStringExtra("eldefen.djsodaterbaru.djmusichits.djremix.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache's per-track records with the disk and the player on a worker thread,
     * reading the activity's fields from there, then refreshes the rows if any record changed.
     * Without a service only the downloaded flags are checked.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by startCacheStatusTask before execute.
         */
        Audio278083 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.mPlaylist != null && activity.cacheService != null) {
                AudioCacheService cache = activity.cacheService;
                String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts, as only the file's existence is checked.
                boolean sdMounted = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoCache =
                        NetworkPolicy
                                .isAutoDownloadAllowed();
                if (activity.mService != null) {
                    boolean current = activity.mPlaylist.isSameAs(activity.mService.getPlaylist());
                    AudioItem currentItem;
                    if (current) {
                        currentItem = activity.mService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, current is false and the
                        // current item is AudioItem.empty(), so no row matches.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.mPlaylist.size();
                    changed = false;
                    // Stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem;
                            // Uris are compared after normalizeUri and ignoring case.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentItem =
                                        AudioItem
                                                .normalizeUri(item.uri)
                                                .equalsIgnoreCase(
                                                        AudioItem
                                                                .normalizeUri(currentItem.uri)
                                                );
                            } else {
                                isCurrentItem = false;
                            }
                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not mounted, is marked not downloaded and counts as a change.
                                if (cacheItem.downloaded && !(sdMounted && activity.isCachedFileOnDisk(url))) {
                                    cache.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record starts downloading only when NetworkPolicy
                                // allows auto download and the item is cacheable and not a stream;
                                // starting it does not count as a change.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        cache.startDownload(
                                                item.uri,
                                                false,
                                                false
                                        );
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!current || !isCurrentItem)) {
                                    cache.setItemStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and a stopped service leaves it.
                            // Each run with a playing or paused current track counts as a change.
                            if (current && isCurrentItem) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        cache.setItemStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        changed = true;
                                    } else {
                                        cache.setItemStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        changed = true;
                                    }
                                } else if (activity.mService.isPaused()) {
                                    cache
                                            .setItemStatus(
                                                    url,
                                                    CacheItem.CacheState.PAUSED
                                            );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only downloaded flags are checked against the disk.
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.hasItem(url) && cache.getCacheItem(url).downloaded
                                    && !(sdMounted && activity.isCachedFileOnDisk(url))) {
                                cache.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows alone; otherwise they refresh only when a record
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.mRecycler != null) {
                        RecyclerView.Adapter adapter =
                                activity.mRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
