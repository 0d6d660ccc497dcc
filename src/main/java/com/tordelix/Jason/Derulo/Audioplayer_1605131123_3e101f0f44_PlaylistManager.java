/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from four string-array resources seeded with the metadata of
 * the last loaded one, and SAVE writes the last loaded playlist to a file. Each outcome is
 * reported as a local broadcast, and each status change is kept both in a field and in shared
 * preferences so the static helpers can report progress without a service instance. The static
 * loadedPlaylist is set when a load or expansion is broadcast, or through setLoadedPlaylist, and
 * EXPAND and SAVE read it, so one of those must come first. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach a loader or expander that is already running before it stops
 * the service.
 */
package com.tordelix.Jason.Derulo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605131123_3e101f0f44_PlaylistManager extends IntentService {

	// Outbound broadcast actions.

	private static final String BC_ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BC_ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// Intent extra parameter names.
    public static final String EXTRA_FILES_RES_ID = "com.tordelix.Jason.Derulo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tordelix.Jason.Derulo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordelix.Jason.Derulo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordelix.Jason.Derulo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordelix.Jason.Derulo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.tordelix.Jason.Derulo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.tordelix.Jason.Derulo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.tordelix.Jason.Derulo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordelix.Jason.Derulo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The playlist manager's actions.

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Preferences file that holds the status under PREF_STATUS_KEY, so the value outlives this
	 * service instance and any ContextWrapper can read it back.
	 */
	private static final String PREF_NAME = "com.tordelix.Jason.Derulo.Audioplayer_1605131123_3e101f0f44.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	// Playlist objects to be worked on.

	// The playlist last loaded or expanded.
	private static Playlist loadedPlaylist;

	// Reads and writes playlist files.
	private volatile Playlist.FileHandler playlistLoader;

	// Used in the receiver of the EXPAND action.
	private volatile Playlist.Expander playlistExpander;

	/**
	 * Assigned in onCreate, which the framework runs before any intent is handled; every broadcast
	 * method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Status of the PlaylistManager to be passed to broadcast message
	// recipients.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the status last stored in the preferences, or UNKNOWN if none
	 * was stored.
	 * 
	 * @param context
	 * @return The stored status.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		// valueOf throws on a string that is not a constant name; storeStatus always writes
		// status.name(), so values written here parse back.
		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the persisted status, not the field, so callers need no running service; the answer is
	 * whatever status was written last.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called from the static field initializers above during class loading, so it must stay static
	 * and return a constant.
	 */
	public static String getActionPrefix() {
		return "com.tordelix.Jason.Derulo.Audioplayer_1605131123_3e101f0f44.PlaylistManager.";
	}

	public Audioplayer_1605131123_3e101f0f44_PlaylistManager() {
		super("Audioplayer_1605131123_3e101f0f44_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so a write is not marked cancelled mid-way; a pending
		// or running load is cancelled by setting its state, and an expansion through cancel().
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.FileHandler.State.PENDING
						|| playlistLoader.state == Playlist.FileHandler.State.RUNNING)) {
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.Expander.State.PENDING
						|| playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Read the Intent object's extra parameters.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The maximum age is one day when the extra is absent; createLoadIntent passes 0,
            // which turns the age check in loadPlaylist off.
            long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A missing or empty name fails before any file access; a null name is left out of the
			// error broadcast.
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			}

			// Load the specified playlist.
			final Playlist p = loadPlaylist(filename, maxPlaylistAge);

			// Check to see if loading was deliberately cancelled while loading.
			if (cancelled) {
                // Set by a CANCEL that arrived while loadPlaylist was running; any playlist it
                // produced is discarded here.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}
			// Or if the loader or the expander was cancelled.
			if (playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}

			// Broadcast the outcome of the load operation.
			if (p != null) {
				// broadcastPlaylistLoaded also stores p as loadedPlaylist, which later EXPAND and
				// SAVE intents read.
				broadcastPlaylistLoaded(filename, p);
			} else {
				// A null result leaves the status STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING when the handler reports FAILED; that status travels in EXTRA_STATUS.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the playlist a previous load or expansion left behind; without
			// one there is nothing to expand.
			final Playlist p = loadedPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            String loadedPlaylistId = p.id;

			// Read extra parameters from the Intent object.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String expandedPlaylistName = intent.getStringExtra(EXTRA_FILENAME);

			// Auto-save needs the flag and a name that is not empty; a null name passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean autoSaveAfterExpanding = !"".equals(expandedPlaylistName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// A CANCEL received earlier in this service instance skips the expansion entirely.
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
			} else {
				Resources resources = getResources();
				// With no resources, expandedPlaylist stays null and the ERROR_EXPANDING branch
				// below runs.
				if (resources != null) {

					// Expand the playlist.
					playlistExpander = new Playlist.Expander(p.id, p.name);
					// All four resource-id extras are needed: their default of 0 is not a valid
					// id, and getStringArray throws Resources.NotFoundException for it.
					String[] files = resources.getStringArray(filesResID);
					String[] titles = resources.getStringArray(titlesResID);
					String[] descriptions = resources
							.getStringArray(descriptionsResID);
					String[] trackTypes = resources
							.getStringArray(trackTypesResID);
					// The expander reuses the source id and name, and these copies carry over its
					// times, options and start track, so the expanded playlist keeps the original
					// identity.
					playlistExpander.createTime = p.createTime;
					playlistExpander.lastModTime = p.lastModTime;
					playlistExpander.options = p.options;
					playlistExpander.startTrack = p.startTrack;
					expandedPlaylist = playlistExpander
							.expand(files, titles, descriptions, trackTypes)
							.getPlaylist();
				}
			}

			// Checked before the result, so a cancel during expansion wins even if a playlist was
			// produced.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
			} else if (expandedPlaylist != null) {
                // broadcastPlaylistExpanded makes the expanded playlist the new loadedPlaylist, so
                // a later SAVE writes this version.
                setStatus(PlaylistStatus.EXPANDED);
				// Feed the audio service immediately.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);

				// Saving runs after the EXPANDED broadcast, so receivers get that first and then
				// SAVED or an error, and the status ends as SAVED or ERROR_SAVING.
				if (autoSaveAfterExpanding) {
					savePlaylist(expandedPlaylist, expandedPlaylistName);
				}
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds at this moment; if nothing was loaded,
			// savePlaylist reports ERROR_SAVING.
			final Playlist p = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Replaces playlistLoader with a handler that wraps p; while the status is SAVING, onDestroy
	 * does not cancel it. Only IOException is caught.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {

            setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.FileHandler(p);
			try {
				playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
	}

	private void storeStatus(final String prefKey, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, status.name());
				// commit writes synchronously before returning, which is acceptable here because
				// all callers run on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Shared static state, read without synchronization by other components.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxPlaylistAge) {

		Playlist result = null;
		// Held in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load while it runs.
		playlistLoader = new Playlist.FileHandler();
		try {
			// Taken before the load, so the age is measured from when loading began.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
            // A cancelled or failed load returns null and sets no status, so the status stays
            // LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.FileHandler.State.FAILED) {

			} else {
				long playlistAge = currentTime
						- playlistLoader.timestamp;
				// Age = currentTime - timestamp; with a maximum of 86,400,000 ms, a file stamped
				// two days earlier has age 172,800,000 and is STALE, and a timestamp in the future
				// gives a negative age, which is also STALE. A maximum of 0 or less disables the
				// check.
				if (maxPlaylistAge > 0
						&& (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);
				} else {
					// Create the playlist.
					result = new Playlist(playlistLoader, this);

                    // Mark the playlist as fresh.
                    setStatus(PlaylistStatus.FRESH);

					// Feed the AudioService immediately.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

    /**
     * Keeps the field (read into broadcast extras) and the preferences (read by the static
     * helpers) in step.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        storeStatus(PREF_STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending because delivery is asynchronous; receivers that call
        // getLoadedPlaylist then see this playlist.
        loadedPlaylist = p;
        broadcastIntent.putExtra(EXTRA_FILENAME,
				filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				p.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell STALE, NOT_FOUND and load errors apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = p;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				p.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the file name and playlist id only when given.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A CANCEL intent cancels the running work and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent processes intents one at a time, so a queued CANCEL
		// would only arrive after the work it should stop. The intent is still passed to super and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stop the PlaylistManager.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

    /**
     * Sets the maximum age to 0, so loads started this way never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1605131123_3e101f0f44_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

}
