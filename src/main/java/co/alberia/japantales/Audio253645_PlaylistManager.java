/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents (createLoadIntent for
 * loading), and onHandleIntent dispatches on the action. A successful load or expand replaces the
 * static current playlist before its broadcast goes out. Each step's PlaylistLoadStatus is written
 * to private shared preferences, so the static query helpers work from any context. A cancel
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander and then stops the service.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import co.alberia.japantales.Playlist.PlaylistExpander;
import co.alberia.japantales.Playlist.PlaylistFile;
import co.alberia.japantales.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253645_PlaylistManager extends IntentService
{
	/**
	 * Shared across requests and with callers through getCurrentPlaylist; expand reads it as its
	 * input, and a successful load or expand replaces it.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast read
	 * it for their status extra.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

	/**
	 * Action and broadcast names are built from getActionPrefix, so changing its value renames
	 * every intent the service accepts or sends.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD
			= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND
			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
			= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";


	public Audio253645_PlaylistManager()
	{
		super("Audio253645_PlaylistManager");
	}


	/**
	 * Reads the status that setStatus persisted, from the preferences file named after
	 * ACTION_PREFIX without its trailing dot, and returns UNKNOWN when none has been stored yet.
	 * Because it reads storage and not the instance, it answers from any component whether or not
	 * the service is running.
	 */
	static PlaylistLoadStatus readStatus(ContextWrapper ctx)
	{
		PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(ACTION_PREFIX.substring(0,
		        ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistLoadStatus.valueOf(prefs.getString("STATUS",
						PlaylistLoadStatus.UNKNOWN.name()));
		}

		return result;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistLoadStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistLoadStatus.LOADING
				|| currentStatus == PlaylistLoadStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistLoadStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistLoadStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistLoadStatus.SAVING
				|| currentStatus == PlaylistLoadStatus.EXPANDING;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public static String getActionPrefix()
	{
		return "co.alberia.japantales.Audio253645.PlaylistManager.";
	}

	static private final String EXTRA_PREFIX = "co.alberia.japantales.PlaylistManager.";
	private static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID
			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS
			= EXTRA_PREFIX + "extra.STATUS";


	// LOAD
	static Intent createLoadIntent(Context context,
								   String filename)
	{
		Intent result = new Intent(ACTION_LOAD,
				null,
				context,
				Audio253645_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the freshness check in loadPlaylist off, so these intents load a
		// file of any age; the one-day default in onHandleIntent applies only when this extra is
		// absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}


	/**
	 * Reads the file into a PlaylistFile kept in loader so a cancel can reach it, then builds a
	 * Playlist only if the read was neither cancelled nor failed and the file is fresh enough.
	 * Returns null for stale, missing, unreadable, failed or cancelled files; the status tells
	 * which, except that a failed or cancelled read sets none.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		loader = new PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.state != PlaylistFileState.FAILED)
				{
					long age = now - loader.timestamp;

					// Example: with maxAge 86400000 (one day), a timestamp two days old gives an
					// age of 172800000, which is STALE; a timestamp later than now gives a
					// negative age, which is also STALE. A maxAge of 0 skips this check.
					if (maxAge > 0
							&& (age < 0 || age > maxAge))
					{
						// we are not fresh
						setStatus(PlaylistLoadStatus.STALE);
						return null;
					}

					// a Playlist can be created from PlaylistFile object
					result = new Playlist(loader, this);

					setStatus(PlaylistLoadStatus.FRESH);

					// AudioService hears of the load here, before onHandleIntent makes the
					// playlist current and broadcasts it.
					AudioService.onPlaylistLoaded(result);

					return result;
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of IOException, its supertype, which keeps
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * A null or empty filename, or a failed write or close, ends in ERROR_SAVING and an error
	 * broadcast. MODE_PRIVATE replaces any existing file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistLoadStatus.SAVING);

			loader = new PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.state = PlaylistFileState.SAVING;

				DataOutputStream stream = null;
				try
				{
					stream = new DataOutputStream(
							new BufferedOutputStream(
									this.openFileOutput(filename, MODE_PRIVATE)));
					loader.write(stream);

					loader.state = PlaylistFileState.DONE;
				}
				catch (IOException e)
				{
					loader.state = PlaylistFileState.FAILED;

					throw e;
				}
				finally
				{
					if (stream != null)
					{
						try
						{
							// A flush failure is rethrown to the outer catch, and the inner
							// finally still closes the stream.
							stream.flush();
						}
						catch (IOException e)
						{
							throw e;
						}
						finally
						{
							stream.close();
						}
					}
				}

				// Reached only when write, flush and close all succeeded, so SAVED means the whole
				// file was written.
				setStatus(PlaylistLoadStatus.SAVED);

				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(resultIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistLoadStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set once here; every broadcast in this class goes through it, so they stay within the
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Keeps the in-memory and persisted status in step; commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistLoadStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs
				= getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	@Override
	public void onDestroy()
	{
		// A loader still loading or saving is flagged CANCELLED when the service is destroyed,
		// except while the status is SAVING, so a save in progress is not marked cancelled.
		if (status != PlaylistLoadStatus.SAVING
				&& loader != null
				&& (loader.state == PlaylistFileState.LOADING
					|| loader.state == PlaylistFileState.SAVING))
		{
			loader.state = PlaylistFileState.CANCELLED;
		}

		// Only a pending or running expander is cancelled; a finished one keeps its state.
		if (expander != null
				&& (expander.state
					== PlaylistExpander.ExpanderState.PENDING
						|| expander.state
							== PlaylistExpander.ExpanderState.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Callers set the status first, because EXTRA_STATUS carries the current value to tell
	 * receivers why the request failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(resultIntent);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports it while the file is
				// read.
				setStatus(PlaylistLoadStatus.LOADING);

				Intent resultIntent = null;
				Playlist result = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is missing, because createLoadIntent
				// always sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						/* default: one day in milliseconds */
						1000*60*60*24);
				if (filename != null && !"".equals(filename))
				{
					result = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the read, from the flag set in onStartCommand
					// or from the loader or expander state, and it wins over any result.
					if (cancelled == true
							|| (loader != null && loader.isCancelled() == true)
							|| (expander != null && expander.isCancelled() == true))
					{
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						return;
					}

					if (result != null)
					{
						if (result != null)
						{
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist see the loaded one.
							setCurrentPlaylist(result);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						return;
					}
				}
				else
				{
					setStatus(PlaylistLoadStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
				// holds the status it set, such as STALE or NOT_FOUND.
				resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(resultIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistLoadStatus.EXPANDING);

				Playlist result = null;
				// Expansion works on the current playlist, so a load must have set it first; with
				// none, the request ends in ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					String playlistId = playlist.id;

					// Each extra names a string-array resource, and the four arrays are passed to
					// expand in this order.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off; otherwise the extra decides, and a null
					// filename then ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before the arrays were read stops the request before
					// any expander is built.
					if (cancelled)
					{
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistExpander(
									playlist.id,
									playlist.name);
							if (expander != null)
							{
								String[] files
										= res.getStringArray(filesId);
								String[] titles
										= res.getStringArray(titlesId);
								String[] descriptions
										= res.getStringArray(descriptionsId);
								String[] trackTypes
										= res.getStringArray(trackTypesId);

								// The expanded playlist keeps its folder and these four values
								// from the current one.
								expander.folder = playlist.folder;
								expander.settings = playlist.settings;
								expander.options = playlist.options;
								expander.flags = playlist.flags;
								expander.extras = playlist.extras;
								result = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}

					// A cancel during expand overrides its result.
					if (expander != null
							&& expander.isCancelled() == true)
					{
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (result != null)
					{
						setStatus(PlaylistLoadStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (result != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the expanded playlist becomes current before the
							// broadcast goes out.
							setCurrentPlaylist(result);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving follows the expanded broadcast, so receivers see EXPANDED before
						// SAVED or the save error.
						if (save)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the current playlist; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistLoadStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
		// the cancel only after the running request finished; the flags set here stop the worker
		// at its next check.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = PlaylistFileState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which also cancels any expander still pending or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent,
				flags,
				startId);
	}
}
