/*
 * Holds the audio cache, whose items are addressed by uri, and hands the slow work to other
 * services: AudioCacheLoader and AudioCacheSaver read and write the cache to a named file, and
 * FileDownloader fetches an item's audio. Requests arrive as onStartCommand intents or as direct
 * calls on a bound instance. Each job is started with startService, and its result comes back as a
 * broadcast caught by one of three inner receivers, which update shared state and re-broadcast
 * under AudioCache actions. The fields cacheFilename, loadingFilename, savingFilename and
 * pendingFilename order a cache switch: the current file is saved first, then the pending one is
 * loaded. onCreate must register the receivers before any result can be handled, and onDestroy
 * unregisters them, saves the current cache and drops it, after which the CacheLoadTask delegates
 * return defaults.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheLoadTask by delegating each call to the current cache, so a caller holding
 * the service always works on whichever map was loaded last.
 */
public class AudioCacheService extends Service implements CacheLoadTask
{
	/**
	 * Name of the file the current cache was loaded from. It is empty until a LOADED broadcast for
	 * the requested file arrives; selectCache compares against it and onDestroy saves back to it.
	 */
	private String cacheFilename = "";
	/**
	 * File to load once the save started by selectCache finishes; empty means no switch is
	 * waiting. It is cleared when the load for that name starts or completes.
	 */
	private String pendingFilename = "";
    
    /**
     * Starts as a new, empty map so the delegating methods work before any load. A LOADED
     * broadcast replaces it with the map unparcelled from the loader's intent, and onDestroy sets
     * it to null.
     */
    private CacheLoadTask cache = new AudioCacheMap();
    private final Handler handler = new Handler();
	
	/**
	 * Outside listener set through setListener. The forwarder attached to the cache calls it after
	 * broadcasting, so it sees every status change the cache reports; null means changes are only
	 * broadcast.
	 */
	private StatusListener listener = null;
    
	/**
	 * Handles results from AudioCacheLoader. Each branch acts only when the FILENAME extra equals
	 * loadingFilename, so results for an earlier or superseded load are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		if (filename != null && filename.equals(loadingFilename))
        		{
        			// Recorded before the map is swapped, so selectCache treats this file as the
        			// current one from here on.
        			cacheFilename = filename;
        			
        			// The loaded map replaces the current one whole. The cast requires the extra
        			// to be an AudioCacheMap, and a different type throws ClassCastException.
        			cache = (AudioCacheMap)intent.getParcelableExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUDIO_CACHE");
        			
        			// A queued switch to the file just loaded is already satisfied, so it is
        			// cleared to keep the saver receiver from loading it a second time.
        			if (filename.equals(pendingFilename))
        			{
        				pendingFilename = "";
        			}
        			
        			// A new forwarder is needed because the unparcelled map has none. Without it,
        			// status changes on the loaded cache would reach neither the broadcast nor the
        			// outside listener.
        			cache.setListener(new StatusListener() {
        				// forward status changes as broadcasts and to the registered listener
        				@Override
        				public void onStatusChanged(String itemUri, CacheItem.CacheState cacheState)
        				{
        					broadcastStatus(itemUri, cacheState);
        					
        					if (listener != null)
        					{
        						listener.onStatusChanged(itemUri, cacheState);
        					}
        				}
        			});
        			
        			// Sent only after the listener is attached, so every status change on the new
        			// map from this point on is forwarded.
        			Intent loadedIntent = new Intent();
        			loadedIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.LOADED");
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			loadedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);
        			sendBroadcast(loadedIntent);
        			
        			// Clearing loadingFilename lets a later loadCache for the same name go
        			// through, because loadCache refuses a name equal to the load in flight.
        			loadingInProgress = false;
        			loadingFilename = "";
        		}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		if (filename != null && filename.equals(loadingFilename))
        		{
            		// report the cancelled load
            		broadcastCancelled(filename);
            		
            		loadingInProgress = false;
            		loadingFilename = "";
        		}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		// As with the cancelled case, only the load currently in flight is reported.
        		if (filename != null && filename.equals(loadingFilename))
        		{
            		// A load failure uses the generic error broadcast, whose FILE extra is empty,
            		// so receivers cannot tell from it which file failed.
            		broadcastError();
            		
            		loadingInProgress = false;
            		loadingFilename = "";
        		}
            }
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Whether the save succeeds, is cancelled or fails, the
	 * saving state is cleared and any pending file is then loaded, so a selectCache switch goes
	 * ahead even when the old cache could not be written.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		// Only the most recent save is tracked. If saveCache was called again with another
        		// name, results for the earlier name fail this check.
        		if (filename != null && filename.equals(savingFilename))
        		{
            		Intent savedIntent = new Intent();
            		savedIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.SAVED");
            		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		savedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);
            		sendBroadcast(savedIntent);
            		
            		savingInProgress = false;
            		savingFilename = "";
            		
	    			// Worked case: with a.dat loaded, selectCache("b.dat") sets pendingFilename to
	    			// b.dat and saves a.dat. When SAVED for a.dat arrives here, loadCache("b.dat")
	    			// starts the loader, and the switch completes when LOADED arrives.
	    			if (pendingFilename != null && pendingFilename.length() > 0)
	    			{
	    				loadCache(pendingFilename);
	    				// loadCache clears pendingFilename itself when it starts. This line also
	    				// clears it when loadCache skipped the name because it equals the load in
	    				// flight.
	    				pendingFilename = "";
	    			}
        		}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		if (filename != null && filename.equals(savingFilename))
        		{
            		// report the cancelled save
            		broadcastCancelled(filename);
            		
            		savingInProgress = false;
            		savingFilename = "";
            		
	    			// Same hand-off as after a successful save: a cancelled save still lets the
	    			// queued switch continue.
	    			if (pendingFilename != null && pendingFilename.length() > 0)
	    			{
	    				loadCache(pendingFilename);
	    				pendingFilename = "";
	    			}
        		}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            	final String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        		
        		if (filename != null && filename.equals(savingFilename))
        		{
            		broadcastError();
            		
            		savingInProgress = false;
            		savingFilename = "";
            		
	    			// On a failed save the switch still continues, so the unsaved state of the old
	    			// cache is left behind.
	    			if (pendingFilename != null && pendingFilename.length() > 0)
	    			{
	    				loadCache(pendingFilename);
	    				pendingFilename = "";
	    			}
        		}
            }
		}
	}
	
	/**
	 * Mirrors FileDownloader progress into the cache and re-broadcasts it under AudioCache
	 * actions. Every branch needs a non-empty FROM_URI that the current cache already contains, so
	 * downloads for items the loaded map does not know are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
    			String fromUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
            	
    			if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
    			{
	            	String toPath = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH");
	    			// TO_PATH is read from the downloader's broadcast and passed on unchanged; it
	    			// is not stored on the item here.
	    			cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
	    			
	    			Intent downloadingIntent = new Intent();
	    			downloadingIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.DOWNLOADING");
	        		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		downloadingIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", fromUri);
	        		downloadingIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", toPath);
	        		sendBroadcast(downloadingIntent);
    			}
            }
            
            // This is a separate if rather than an else-if. An action equals at most one of these
            // strings, so at most one branch runs.
            if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
    			String fromUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
            	
    			if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
    			{
	            	String toPath = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH");
	    			// The downloaded flag is set before the state changes, so anything that reads
	    			// the item when its state becomes DOWNLOADED already sees it as downloaded.
	    			cache.setDownloaded(fromUri, true);
	    			cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	    			
	    			// download() put AUTOPLAY on the downloader request. It is read back from the
	    			// downloader's broadcast here and forwarded to whatever acts on the finished
	    			// file.
	    			boolean autoPlay = intent.getBooleanExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", false);
	    			
	    			Intent downloadedIntent = new Intent();
	        		downloadedIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.DOWNLOADED");
	        		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		downloadedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", fromUri);
	        		downloadedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", toPath);
	        		downloadedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", autoPlay);
	        		sendBroadcast(downloadedIntent);
    			}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.CANCELLED".equals(action))
            {
    			String fromUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
            	
    			if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
    			{
    				// mark the item in question as cancelled
    				cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
    			}
            }
            else if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.ERROR".equals(action))
            {
    			String fromUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
            	
    			if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
    			{
    				// The state is set to ERROR before either broadcast, whether or not a message
    				// came with the error.
    				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
    				
    				String errorMessage = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ERROR_MESSAGE");
    				
    				// A non-empty message from the downloader is passed on with the item's uri. Otherwise the generic
    				// error broadcast with an empty FILE is sent.
    				if (errorMessage != null && errorMessage.length() > 0)
    				{
    					Intent downloadErrorIntent = new Intent();
    					downloadErrorIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.ERROR");
    					downloadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					downloadErrorIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ERROR_MESSAGE", errorMessage);
    					downloadErrorIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILE", fromUri);
    					sendBroadcast(downloadErrorIntent);
    				}
    				else
    				{
    					broadcastError();
    				}
    			}
            }
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Set when a load starts and cleared when its result arrives or when the loader receiver is
	 * registered or unregistered.
	 */
	private boolean loadingInProgress;
	/**
	 * Name of the load in flight: empty when idle, and null until onCreate sets it. Loader results
	 * must match this name to be acted on, and loadCache skips a request for the same name.
	 */
	private String loadingFilename;
	private boolean savingInProgress;
	/**
	 * Name of the save in flight. Saver results must match it, and saveCache skips a request for
	 * the same name, so a repeated save of one file while the first is still running starts only
	 * one saver.
	 */
	private String savingFilename;
	
	/**
	 * Registers one of this service's result receivers. Called only from onCreate, each receiver
	 * once.
	 */
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// On Android 13 (API 33) and later the flagged overload is used, and RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps from reaching the receiver. Older versions use the
		// plain two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map parcelled into the intent, plus the target file
	 * name. It does nothing for an empty or null name, a null cache, or a repeat of the save in
	 * flight. The outcome arrives at AudioCacheSaverReceiver.
	 */
	private void saveCache(final String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the cache to be an AudioCacheMap. That holds for the map created
			// in this class and for the one taken from a LOADED broadcast.
			intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);

			// The saving state is recorded before startService, so the receiver can match the
			// result when it comes back.
			savingInProgress = true;
			savingFilename = filename;
			this.startService(intent);
		}
	}

	/**
	 * Starts AudioCacheLoader for the named file. The map comes back in the LOADED broadcast
	 * rather than as a return value, so the current cache stays in use until then. A name equal to
	 * the load in flight is ignored, which drops duplicate requests.
	 */
	final void loadCache(final String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);

			loadingInProgress = true;
			loadingFilename = filename;
			this.startService(intent);
			
			// Loading the pending file directly ends the wait, so the saver receiver will not
			// start the same load again.
			if (filename.equals(pendingFilename))
			{
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Makes the named file the current cache, in one of three ways. If nothing is loaded yet, it
	 * loads the file at once. If a different file is loaded, it saves that one and queues the new
	 * name for the saver receiver to load. If the same file is loaded, it cancels any queued
	 * switch. An empty name does nothing; the name must not be null.
	 */
	public final void selectCache(final String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheFilename == null || cacheFilename.length() == 0)
			{
				// we have not yet loaded a cache
				loadCache(filename);
			}
			else if (!filename.equals(cacheFilename))
			{
				// otherwise we need to save the cache before loading another
				pendingFilename = filename;
				
				// Only one switch can be queued. Calling again with a third name before the save
				// ends replaces pendingFilename, and because saveCache skips a repeat of the save
				// in flight, the current file is written only once.
				saveCache(cacheFilename);
			}
			else
			{
				// Reselecting the file already loaded drops a switch queued earlier, so the save
				// in flight will not be followed by a load.
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Asks FileDownloader to cancel an item, but only while the item's state is DOWNLOADING;
	 * queued, finished or unknown items are left alone. The item is marked CANCELLED only later,
	 * when FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(final String itemUri)
	{
		if (cache != null && itemUri != null && itemUri.length() > 0)
		{
			CacheItem.CacheState cacheState = cache.getStatus(itemUri);
		
			if (cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				// The CANCEL action and the FROM_URI extra together tell the downloader service
				// which transfer to stop.
				Intent intent = new Intent("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", itemUri);
				this.startService(intent);
			}
		}
    }
	
	/**
	 * Returns true when the request was accepted: either a download was started, or the file was
	 * already present and ALREADY_IN_CACHE was broadcast. It returns false for a null cache or an
	 * empty uri, and also when a download is needed but NetworkUtils reports no network; in that
	 * case the item's state is left as it was.
	 */
	public final boolean download(final String itemUri, final boolean overwrite, final boolean autoPlay)
	{
		boolean result = false;

		if (cache != null && itemUri != null && itemUri.length() > 0)
		{
			result = true;
			
			// overwrite forces a new download even for an item the cache reports as cached.
			// Otherwise the cache's isCached answer decides which branch runs.
			if (overwrite || !cache.isCached(itemUri))
			{
				if (NetworkUtils.isAvailable())
				{
					// QUEUED is set before the service starts. The state then moves to
					// DOWNLOADING, and on to DOWNLOADED or ERROR, as the downloader's broadcasts
					// arrive.
					cache.setStatus(itemUri, CacheItem.CacheState.QUEUED);
					// The cache directory is created on every request; when it already exists,
					// mkdirs simply returns false.
					File dir = new File(cache.getCachePath());
					dir.mkdirs();
					// A new path is generated and stored on the item first, because the intent
					// below reads it back through getFilePath.
					String destinationPath = cache.generateFilePath(itemUri);
					cache.setFilePath(itemUri, destinationPath);
					
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", itemUri);
					intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", cache.getFilePath(itemUri));
					// The downloader is asked for audio and told to reject text/html, so an HTML
					// page served in place of the audio is not saved as the item's file.
					intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", autoPlay);
					// The downloader always receives OVERWRITE false. The overwrite argument only
					// decides whether a download is started here.
					intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.OVERWRITE", false);
			    	ArrayList<String> unacceptableTypes = new ArrayList<String>();
			    	unacceptableTypes.add("text/html");
			    	intent.putStringArrayListExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					this.startService(intent);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				// check if the file is already in cache
				final String destinationPath = cache.getFilePath(itemUri);
				// Worked case: if an item marked as cached still has its file, it just goes to
				// READY and is announced. If the file was removed outside the cache, the branch
				// below downloads it again to a newly generated path.
				File f = new File(destinationPath);
				
				if (f.exists())
				{
					cache.setStatus(itemUri, CacheItem.CacheState.READY);
					
					Intent completeIntent = new Intent();
	    			completeIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.ALREADY_IN_CACHE");
	    			completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			completeIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", itemUri);
	    			completeIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", destinationPath);
	    			completeIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", autoPlay);
	        		sendBroadcast(completeIntent);
				}
				else
				{
					// This branch repeats the queued-download steps above, and it is reached only
					// when the stored file is missing.
					if (NetworkUtils.isAvailable())
					{
						cache.setStatus(itemUri, CacheItem.CacheState.QUEUED);
						File dir = new File(cache.getCachePath());
						dir.mkdirs();
						String newPath = cache.generateFilePath(itemUri);
						cache.setFilePath(itemUri, newPath);
						
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", itemUri);
						intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", cache.getFilePath(itemUri));
						intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", autoPlay);
						intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.OVERWRITE", false);
				    	ArrayList<String> unacceptableTypes = new ArrayList<String>();
				    	unacceptableTypes.add("text/html");
				    	intent.putStringArrayListExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
						this.startService(intent);
					}
					else
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes an item's downloaded file and marks the item as not downloaded and READY. It returns
	 * false for a null cache, an empty uri, no network, or an item that is not cached; otherwise
	 * it returns true even if the delete later fails in the callback. An empty stored path does
	 * nothing and still returns true.
	 */
	public final boolean deleteItem(final String itemUri)
	{
		boolean result = false;

		if (cache != null && itemUri != null && itemUri.length() > 0)
		{
			result = true;
		
			// The delete goes ahead only when both checks pass, so with no network an item stays
			// cached and the method returns false.
			if (NetworkUtils.isAvailable() && cache.isCached(itemUri))
			{
				// The path is captured once, here, and the callback reuses it in the DELETED and
				// ERROR messages.
				final String path = cache.getFilePath(itemUri);
			
				if (path != null && path.length() > 0)
				{
					File f = new File(path);
					
					if (f.exists())
					{
						// delete the file in question
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									// On success the item stays in the cache with its downloaded
									// flag cleared and its state READY, so a later download()
									// treats it as not cached.
									cache.setDownloaded(itemUri, false);
									cache.setStatus(itemUri, CacheItem.CacheState.READY);
									
									// notify the listeners that the file was deleted
									Intent deletedIntent = new Intent();
									deletedIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.DELETED");
									deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deletedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", itemUri);
									deletedIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", path);
									sendBroadcast(deletedIntent);
								}
								else
								{
									// report an error condition
									String errorMessage = getString(R.string.unable_to_delete_file, path);
									Intent deleteErrorIntent = new Intent();
									deleteErrorIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.ERROR");
									deleteErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deleteErrorIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ERROR_MESSAGE", errorMessage);
									deleteErrorIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILE", itemUri);
									sendBroadcast(deleteErrorIntent);
								}
							}});
						
						// The delete's outcome reaches listeners only through the callback's
						// broadcasts, not through deleteItem's return value.
						deleteTask.execute(path);
					}
					else
					{
						// A file that is already gone counts as deleted straight away; the cache
						// is updated, but no DELETED broadcast is sent.
						cache.setDownloaded(itemUri, false);
						cache.setStatus(itemUri, CacheItem.CacheState.READY);
					}
				}
			}
			else
			{
				result = false;
			}
		}

		return result;
	}
	
	/**
	 * Sends AudioCache ERROR with an empty FILE and no message. It is used for loader and saver
	 * failures and for downloader errors that arrive without a message.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILE", "");
		sendBroadcast(errorIntent);
	}

	/**
	 * Announces a cancelled cache load or save under the AudioCache action, carrying the file name
	 * from the loader's or saver's broadcast.
	 */
	final void broadcastCancelled(final String filename)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);
	}
	
	/**
	 * Used by the status forwarder attached to the cache. STATUS carries the enum constant's name,
	 * which receivers can turn back into a value with CacheState.valueOf; cacheState must not be
	 * null.
	 */
	final void broadcastStatus(final String itemUri, final CacheItem.CacheState cacheState)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.broadcast.STATUS_CHANGE");
    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	statusIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.STATUS", cacheState.name());
    	statusIntent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILE", itemUri);
    	sendBroadcast(statusIntent);
	}

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this instance, through which clients
        // call the public methods directly.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true makes Android call onRebind, rather than onBind, when clients bind again
    	// after all of them have unbound.
    	return true;
    }

	/**
	 * Ensures a usable map with a status forwarder, then registers each of the three result
	 * receivers, each at most once, and resets the matching load or save state.
	 */
	@Override
    public void onCreate()
	{
		// The EMPTY constant is replaced as well, so the forwarder is never set on it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// This forwarder lives only on the current map. A LOADED broadcast swaps in a new map and
		// attaches a forwarder of its own.
		cache.setListener(new StatusListener() {
			// forward status changes as broadcasts and to the registered listener
			@Override
			public void onStatusChanged(String itemUri, CacheItem.CacheState cacheState)
			{
				broadcastStatus(itemUri, cacheState);
				
				if (listener != null)
				{
					listener.onStatusChanged(itemUri, cacheState);
				}
			}
		});
		
		// initialize the item which listens for broadcasts from the FileDownloader service
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.ERROR");
			// An intent matches only if each of its categories is in the filter, so broadcasts
			// tagged with CATEGORY_DEFAULT, as this class tags its own, still get through.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		downloaderReceiver = new FileDownloaderReceiver();
    		
    		if (downloaderReceiver != null)
    		{
    			// attach the broadcast listener which receives FileDownloader broadcasts
                registerPrivateReceiver(downloaderReceiver, intentFilter);
    		}
		}
		
		// initialize the item which listens for broadcasts from the AudioCacheSaver service
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		saverReceiver = new AudioCacheSaverReceiver();
    		
    		if (saverReceiver != null)
    		{
    			// attach the broadcast listener which receives AudioCacheSaver broadcasts
                registerPrivateReceiver(saverReceiver, intentFilter);
    			// Starting from an empty name means the first saveCache call is never taken for a
    			// repeat of a save in flight.
    			savingInProgress = false;
    			savingFilename = "";
    		}
		}
		
		// initialize the item which listens for broadcasts from the AudioCacheLoader service
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
    		
    		if (loaderReceiver != null)
    		{
    			// attach the broadcast listener which receives AudioCacheLoader broadcasts
                registerPrivateReceiver(loaderReceiver, intentFilter);
                // Likewise, an empty loadingFilename lets the first loadCache call go through.
                loadingInProgress = false;
                loadingFilename = "";
    		}
		}
    }
	
    /**
     * Tears down in this order: unregister the receivers, save the current cache, detach the
     * forwarder, then drop the map.
     */
    @Override
    public void onDestroy()
    {
    	if (downloaderReceiver != null)
    	{
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
    	}
    	
    	if (saverReceiver != null)
    	{
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
            // savingFilename is cleared before the final save so saveCache does not skip it as a
            // repeat. The saver receiver is already unregistered, so the result of that save is
            // not handled by this service.
            savingInProgress = false;
            savingFilename = "";
    	}
    	
    	if (loaderReceiver != null)
    	{
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
            loadingInProgress = false;
            loadingFilename = "";
    	}
    	
    	// save the cache on the way out
    	saveCache(cacheFilename);
    	
    	// Detaching the forwarder stops the dropped map from calling back into this service or the
    	// outside listener.
    	if (cache != null)
    	{
    		cache.setListener(null);
    	}
    	
    	// From here on, the CacheLoadTask methods return their fallback values. The downloader
    	// receiver is already unregistered, so no broadcast can reach the null map.
    	cache = null;
    }
    
    /**
     * Dispatches on the intent's action, and each request is handled once. START_NOT_STICKY tells
     * the system not to recreate the service just to redeliver a request if it is killed. An
     * action that matches nothing falls through and is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	final String action = intent.getAction();

		if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.START"))
        {
			// START only needs the service to exist, and onCreate has already run by the time this
			// method is called.
			return START_NOT_STICKY;
        }
        else if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.DOWNLOAD"))
        {
        	String itemUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", false);
			// download's boolean result is dropped here. When it is false, for example with no
			// network, nothing is broadcast for the request.
			download(itemUri, overwrite, autoPlay);
        }
        else if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.DELETE"))
        {
			final String itemUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
        	// deleteItem's result is dropped as well; success or failure of an actual delete is
        	// reported by its callback.
        	deleteItem(itemUri);
        }
        else if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.LOAD_CACHE"))
        {
        	String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        	
        	if (filename == null || filename.length() == 0)
        	{
        		// A missing or empty FILENAME falls back to one default cache file, the same name
        		// SAVE_CACHE uses, so a default load reads what a default save wrote.
        		filename = "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id_cache.dat";
        	}

        	// When this file is already loading, loadCache skips it and the request has no effect.
        	loadCache(filename);
        }
        else if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.SAVE_CACHE"))
        {
        	String filename = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME");
        	
        	if (filename == null || filename.length() == 0)
        	{
        		filename = "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id_cache.dat";
        	}

        	// This saves under the given name without changing cacheFilename, so selectCache and
        	// onDestroy still save to the loaded file.
        	saveCache(filename);
        }
        else if (action.equals("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCache.action.SET_ITEM"))
        {
			// no action is taken for this request
        }
        
        return START_NOT_STICKY;
    }


    //----------------------------------------------------------------------
    // CacheLoadTask implementation
    //----------------------------------------------------------------------

	@Override
	public final boolean containsItem(String itemUri)
	{
		// Every delegate below checks for a null cache because onDestroy clears it. The fallbacks
		// are false, an empty string, CacheState.NONE or CacheItem.empty(), and setters do
		// nothing.
		return (cache != null) ? cache.containsItem(itemUri) : false;
	}

	@Override
	public final boolean isCached(String itemUri)
	{
		return (cache != null) ? cache.isCached(itemUri) : false;
	}

	@Override
	public final String getCachePath()
	{
		return (cache != null) ? cache.getCachePath() : "";
	}

	@Override
	public final CacheItem.CacheState getStatus(String itemUri)
	{
		// NONE is returned both after teardown and, through the map, for whatever getStatus
		// reports for an unknown uri.
		return (cache != null) ? cache.getStatus(itemUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String itemUri)
	{
		// Returns an empty path after teardown; callers that build a File from the result should
		// check for this.
		return (cache != null) ? cache.getFilePath(itemUri) : "";
	}

	@Override
	public final void setFilePath(String itemUri, String filePath)
	{
		if (cache != null)
		{
			cache.setFilePath(itemUri, filePath);
		}
	}

	@Override
	public final void setDownloaded(String itemUri, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(itemUri, downloaded);
		}
	}

	@Override
	public final void setStatus(String itemUri, CacheItem.CacheState cacheState)
	{
		if (cache != null)
		{
			cache.setStatus(itemUri, cacheState);
		}
	}

	@Override
	public final void setProgress(String itemUri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(itemUri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String itemUri, int progress, CacheItem.CacheState cacheState)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(itemUri, progress, cacheState);
		}
	}

	@Override
	public final String getFileName(String itemUri)
	{
		return (cache != null) ? cache.getFileName(itemUri) : "";
	}

	@Override
	public final void setListener(StatusListener listener)
	{
		// The listener is stored on the service rather than passed to the map, so it survives a
		// LOADED swap; the forwarder attached to each new map calls it.
		this.listener = listener;
	}

	@Override
	public final String generateFilePath(String itemUri)
	{
		// Callers that use this delegate directly must store the result with setFilePath, as
		// download() does, for getFilePath to return it.
		return (cache != null) ? cache.generateFilePath(itemUri) : "";
	}
	
	@Override
	public final CacheItem getItem(String itemUri)
	{
		// After teardown this returns CacheItem.empty() rather than null, so callers need no null
		// check.
		return (cache != null) ? cache.getItem(itemUri) : CacheItem.empty();
	}
}
