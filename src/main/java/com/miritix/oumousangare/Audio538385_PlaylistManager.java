/*
 * Loads, expands and saves a Playlist on the worker thread of an IntentService, which handles one
 * intent at a time. Each step writes a status to private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it from any component. Results go out as
 * local broadcasts. The playlist itself is kept in a static field that callers read and replace
 * through the getter and setter. A cancel intent is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander to stop.
 */
package com.miritix.oumousangare;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.miritix.oumousangare.Playlist.PlaylistExpander;
import com.miritix.oumousangare.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538385_PlaylistManager extends IntentService {

    /**
     * Actions this service accepts in onHandleIntent are built from this prefix.
     */
    private static final String ACTIONS_PREFIX
            = "com.miritix.oumousangare.Audio538385.PlaylistManager.action.";
    /**
     * Broadcast actions sent by this service: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR, each appended to this prefix.
     */
    private static final String BROADCASTS_PREFIX
            = "com.miritix.oumousangare.Audio538385.PlaylistManager.broadcast.";
    /**
     * Name of the private preferences file that holds the persisted status; getActionPrefix also
     * builds on it.
     */
    private static final String PREFS_PREFIX
            = "com.miritix.oumousangare.Audio538385.PlaylistManager";

    /**
     * Public so receivers can build the extra keys; it lacks the Audio538385 segment that the
     * action and broadcast prefixes carry.
     */
    public static final String INTENT_KEY_PREFIX
            = "com.miritix.oumousangare.PlaylistManager.extra.";

    static final String ACTION_LOAD
            = ACTIONS_PREFIX + "LOAD";

    static final String ACTION_EXPAND
            = ACTIONS_PREFIX + "EXPAND";

    static final String ACTION_SAVE
            = ACTIONS_PREFIX + "SAVE";

    static final String ACTION_CANCEL
            = ACTIONS_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = INTENT_KEY_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = INTENT_KEY_PREFIX + "STATUS";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = INTENT_KEY_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays used when expanding; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = INTENT_KEY_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = INTENT_KEY_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = INTENT_KEY_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = INTENT_KEY_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = INTENT_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID
            = INTENT_KEY_PREFIX + "PLAYLIST_ID";

    /**
     * setStatus stores the enum constant's name under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the loader that the worker
     * thread is currently using and can interrupt it.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand; it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelRequested;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives any single service instance; a successful load or expansion
     * replaces it before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return PREFS_PREFIX + ".";
    }

    public Audio538385_PlaylistManager() {
        super("Audio538385_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio538385_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works whether or not the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING, since an expansion may finish with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf would throw on a name that isn't
     * a constant, but setStatus only ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(
            PREFS_PREFIX, Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null
                && playlistManagerPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.
                    getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are sent from onHandleIntent and its helpers, so the manager must be created
        // here before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an ongoing write is not marked INTERRUPTED;
        // otherwise a loader that is still loading or storing is interrupted, and a started
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isStoring())) {
                loader.state = PlaylistLoader.State.INTERRUPTED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.hasStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread and dispatches on the intent's action; every outcome ends with
        // a status write and a broadcast.
        Playlist playlist, newPlaylist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (!(filename == null || "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading returns because a cancel may arrive mid-read; the result
                // is reported as cancelled even if a playlist was returned.
                if (cancelRequested ||
                        (loader != null && loader.isInterrupted()) ||
                        (expander != null && expander.isCancelled())
                        ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The reason is the status loadPlaylist left behind, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING; receivers read it from EXTRA_STATUS.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from whatever currentPlaylist holds, so a LOAD or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Load the tracks data from resource ids
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save expanded playlist?
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (playlist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander gets the id and title, then the creator, location,
                            // annotation and image are copied over, and tracks are built from the
                            // four parallel string arrays.
                            expander = new PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            newPlaylist = null;
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.creator = playlist.creator;
                                expander.location = playlist.location;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                newPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).toPlaylist();
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks runs; in that case nothing is published and currentPlaylist keeps
                    // its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast goes out.
                        AudioService.playlistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread after the broadcast and takes the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Current playlist was not loaded or was lost
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks both arguments itself, so a null currentPlaylist or filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect without waiting behind queued work; the intent is still passed to super and later
        // reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.INTERRUPTED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads file info first, then returns null with a status set if the read was interrupted or
     * failed, or if the file is too old; otherwise it reads the full playlist. An interruption
     * without failure leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before readInfo so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.readInfo(this, filename);

                if (loader.isInterrupted() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAge 86400000 and a file last modified two days ago, age is
                // 172800000, which exceeds the limit, so the result is STALE; a negative age from
                // a future timestamp is also STALE.
                long age = now - loader.lastModified;

                // Use cached playlist if it is recent enough
                if (maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                    // The maximum age has been exceeded
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent checks for cancellation.
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Checks its arguments, wraps the playlist in a new loader and writes it; success gives SAVED
     * plus a PLAYLIST_SAVED broadcast, and an IOException gives ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy and onStartCommand see the loader that is writing.
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences playlistManagerPrefs =
                getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status before calling this; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCASTS_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
