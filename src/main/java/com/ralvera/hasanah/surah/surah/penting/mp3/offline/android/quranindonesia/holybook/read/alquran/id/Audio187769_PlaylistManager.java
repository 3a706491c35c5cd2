package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SERVICE:
 * Loads a playlist file from storage in the background.
 * Can expand a playlist if it was loaded from a compact (incomplete) file, and save it.
 * Uses a Playlist, PlaylistBuilder, and PlaylistStorage.
 */
public class Audio187769_PlaylistManager extends IntentService
{
   // Names used for the stored status, actions, broadcasts and extras.
   private static final String BASE_NAME = "com.example.publisher.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187769.PlaylistManager";
   /**
    * Key under which setStatus stores the status name. getStatus reads it back with valueOf, so
    * renaming or removing a PlaylistStatus constant makes a stored name throw
    * IllegalArgumentException.
    */
   private static final String PREF_STATUS = "STATUS";
   private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
   private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
   private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
   private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
   private static final String PARAM_PREFIX = "com.example.publisher.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.";
   private static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
   private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
   private static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
   private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
   private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
   private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
   private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * 24 h × 60 min × 60 s × 1000 ms. This is the default maximum age when a load intent has no
    * MAX_AGE_MILLISECS extra.
    */
   private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

   // The playlist as last successfully loaded/expanded.
   private static Playlist currentPlaylist;
   /**
    * This is static so it outlives the service instance. The IntentService stops once its queue
    * drains, and later expand and save intents still read it.
    */
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

   // Status of the current playlist.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // Cancel handlers.
   private volatile boolean cancelled; // flag set when processing has been cancelled
   /**
    * These are volatile because onStartCommand and onDestroy cancel them from the main thread
    * while the worker thread is using them.
    */
   private volatile Playlist.PlaylistBuilder builder;
   private volatile Playlist.PlaylistStorage store;

   /**
    * Constructor.
    */
   public Audio187769_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super( "Audio187769_PlaylistManager" );
   }

   /**
    * Gets the current playlist manager status. The status is stored in the application's
    * settings so that it is accessible even when the manager has stopped running.
    * @param owner
    * @return status
    */
   static PlaylistStatus getStatus( ContextWrapper owner )
   {
      // Restore any previously saved status.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // If nothing has been stored yet, the status is reported as UNKNOWN.
      SharedPreferences prefs = owner.getSharedPreferences( BASE_NAME, MODE_PRIVATE );
      if ( ( prefs != null ) && ( prefs.contains( PREF_STATUS ) ) )
      {
         String statusName = prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
         status = PlaylistStatus.valueOf( statusName );
      }

      return status;
   }

   /**
    * Indicates if the playlist is currently expanding.
    * @param owner
    * @return true if the playlist is expanding
    */
   static boolean isExpanding( ContextWrapper owner )
   {
      PlaylistStatus status = getStatus( owner );
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * Indicates if the playlist is currently either loading or expanding.
    * @param owner
    * @return true if the playlist is either loading or expanding
    */
   static boolean isLoadingOrExpanding( ContextWrapper owner )
   {
      PlaylistStatus status = getStatus( owner );
      return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
   }

   /**
    * Indicates if the playlist is currently either expanding or saving.
    * @param owner
    * @return true if the playlist is either expanding or saving
    */
   static boolean isSavingOrExpanding( ContextWrapper owner )
   {
      PlaylistStatus status = getStatus( owner );
      return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
   }

   /**
    * Called when service is first created.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   /**
    * Called when service is destroyed.
    */
   @Override
   public void onDestroy()
   {
      // Cancel a running store unless the playlist is being saved.
      if ( ( store != null ) && ( status != PlaylistStatus.SAVING )
            && ( store.isPending() || store.isRunning() ) )
      {
         // A store is left running when the status is SAVING, so destroying the service does not
         // cut short a write in progress; loads are cancelled.
         store.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
      }

      // Cancel a running builder.
      if ( ( builder != null ) && ( builder.isPending() || builder.isRunning() ) )
      {
         builder.cancel();
      }

      super.onDestroy();
   }

   /**
    * Called for each start request; handles cancelling immediately.
    * @param intent
    * @param flags
    * @param startId
    * @return
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      // This runs on the main thread before the intent is queued, so a cancel takes effect while
      // onHandleIntent is still busy with an earlier intent.
      if ( ( intent != null )
            && ( ACTION_CANCEL.equals( intent.getAction() ) ) )
      {
         // Nothing here sets this back to false. Once set, every later load on this instance
         // reports cancelled.
         this.cancelled = true;

         // Halt any running store or builder (even if in progress of expanding).
         if ( store != null )
         {
            store.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
         }
         if ( builder != null )
         {
            builder.cancel();
         }

         // Stop the manager service (even if in progress of expanding).
         stopSelf();
      }
      // The cancel intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand( intent, flags, startId );
   }

   /**
    * Handles the incoming service intents.
    * @param intent
    */
   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         String action = intent.getAction();
         if ( ACTION_LOAD.equals( action ) )
         {
            // Update the status.
            setStatus( PlaylistStatus.LOADING );

            String filename = intent.getStringExtra( PARAM_FILENAME );
            // A zero or negative age turns off the age check in loadPlaylist.
            long maximumAge = intent.getLongExtra( PARAM_MAX_AGE_MILLISECS, ONE_DAY );

            // Verify there is something to load.
            if ( ( filename == null ) || ( "".equals( filename ) ) )
            {
               // Update the status.
               setStatus( PlaylistStatus.ERROR_LOADING );
               // No filename extra is added when filename is null.
               broadcastError( filename, null );
            }

            // Attempt to load the playlist.
            else
            {
               // Attempt to load the playlist from storage.
               Playlist playlist = this.loadPlaylist( filename, maximumAge );

               // Do not process if cancelled.
               if ( ( this.cancelled )
                     || ( ( store != null ) && ( store.isCancelled() ) )
                     || ( ( builder != null ) && ( builder.isCancelled() ) ) )
               {
                  // Update the status.
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  // Cancellation is checked after loading. A playlist that finished loading is
                  // discarded and currentPlaylist keeps its old value.
                  broadcastError( filename, null );
               }

               // If unsuccessful, broadcast that the playlist was not loaded.
               else if ( playlist == null )
               {
                  // The status carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
                  // ERROR_LOADING.
                  Intent broadcast = new Intent();
                  broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                  broadcast.putExtra( PARAM_STATUS, status.name() );
                  broadcast.putExtra( PARAM_FILENAME, filename );
                  sendBroadcast( broadcast );
               }

               // On successful load, do the following:
               else if ( playlist != null )
               {
                  // Broadcast the playlist has been loaded, to all interested activities.
                  Intent broadcast = new Intent();
                  broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                  // currentPlaylist is set before the broadcast, so receivers calling
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;
                  broadcast.putExtra( PARAM_FILENAME, filename );
                  sendBroadcast( broadcast );
               }
            }
         }
         else if ( ACTION_EXPAND.equals( action ) )
         {
            // Update the status.
            setStatus( PlaylistStatus.EXPANDING );

            // Get the current playlist.
            Playlist current = currentPlaylist;

            // Verify there is a playlist.
            if ( current == null )
            {
               // Update the status.
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }

            // Expand the current playlist.
            else
            {
               // Get which resource ids to use for expanding the playlist.
               String playlistId = current.id;
               // The default 0 is never a valid resource id; getStringArray throws
               // Resources.NotFoundException for it. Callers must pass all four ids.
               int filesResId = intent.getIntExtra( PARAM_FILES_RES_ID, 0 );
               int titlesResId = intent.getIntExtra( PARAM_TITLES_RES_ID, 0 );
               int descriptionsResId = intent.getIntExtra( PARAM_DESCRIPTIONS_RES_ID, 0 );
               int trackTypesResId = intent.getIntExtra( PARAM_TRACK_TYPES_RES_ID, 0 );

               // Whether the expanded playlist should also be saved in the specified file.
               String filename = intent.getStringExtra( PARAM_FILENAME );
               // An empty filename turns saving off. A null filename leaves save on, and
               // savePlaylist then reports ERROR_SAVING.
               boolean save = ( !"".equals( filename ) ) &&
                     intent.getBooleanExtra( PARAM_SAVE_AFTER_EXPANDING, false );

               // Expand the playlist.
               Playlist playlist = null;

               // Do not build if the process has been cancelled.
               if ( this.cancelled )
               {
                  // Update the status.
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, current.id );
                  return;
               }

               // Expand the currently loaded playlist.
               else if ( current != null )
               {
                  // Get the context resources.
                  Resources resources = getResources();
                  if ( resources != null )
                  {
                     // Expand the playlist from the resources in the context.
                     builder = new Playlist.PlaylistBuilder( current.id, current.name );
                     if ( builder != null )
                     {
                        // Get the resource arrays.
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );

                        // Pass along the current playlist's expanded state.
                        Playlist.PlaylistBuilder playlistBuilder = builder;
                        // The current playlist's expanded tracks, files, titles and types are
                        // handed to the builder; addTracks() below sets them afresh.
                        playlistBuilder.expandedTracks = current.expandedTracks;
                        playlistBuilder.expandedFiles = current.expandedFiles;
                        playlistBuilder.expandedTitles = current.expandedTitles;
                        playlistBuilder.expandedTypes = current.expandedTypes;

                        // Build the playlist.
                        playlist = playlistBuilder.addTracks( files, titles, descriptions, trackTypes ).build();
                     }
                  }
               }

               // Do not continue after building if the builder has been cancelled.
               if( ( builder != null ) && ( builder.isCancelled() ) )
               {
                  // Update the status.
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  // A cancelled build is reported even if build() returned a playlist; that
                  // playlist is not broadcast or saved.
                  broadcastError( null, playlistId );
               }

               // On successful build, do the following:
               else if ( playlist != null )
               {
                  // Update the status.
                  setStatus( PlaylistStatus.EXPANDED );

                  // Broadcast the expanded playlist.
                  broadcastExpanded( filename, playlist );

                  // If the playlist shouldn't be saved, do not continue.
                  if( !save )
                  {
                     // Without a save, the status stays EXPANDED.
                     return;
                  }
               }

               // On unsuccessful build, do the following:
               else
               {
                  // Update the status.
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
                  return;
               }

               // Save the playlist to the specified file.
               if ( ( save ) && ( playlist != null ) )
               {
                  // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                  // ERROR_SAVING.
                  savePlaylist( playlist, filename );
               }
            }
         }
         else if ( ACTION_SAVE.equals( action ) )
         {
            // Update the status.
            setStatus( PlaylistStatus.SAVING );

            // Get the filename to save the current playlist in.
            String filename = intent.getStringExtra( PARAM_FILENAME );

            // Save the current playlist.
            savePlaylist( currentPlaylist, filename );
         }
         else if ( ACTION_CANCEL.equals( action ) )
         {
            // Cancelling has already been handled in onStartCommand() above.
         }
      }
   }

   /**
    * Loads the specified playlist from local storage.
    * Playlist must have been saved to storage in savePlaylist() with the same filename.
    * @param filename
    * @param maximumAge beyond which the stored playlist is to be discarded
    * @return a new playlist or null if the playlist has not been stored or is too old
    */
   private Playlist loadPlaylist( String filename, long maximumAge )
   {
      Playlist playlist = null;
      // This replaces the field so that a cancel reaches this load rather than an earlier store.
      this.store = new Playlist.PlaylistStorage();
      if ( this.store != null )
      {
         try
         {
            // Attempt to load the playlist from storage.
            long now = System.currentTimeMillis();
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            this.store.load( this, filename );

            // Only process if the store was neither cancelled nor failed.
            if ( ( this.store.isCancelled() ) || ( this.store.hasError() ) )
            {
               // Nothing to return; a failed store (not a cancelled one) ends as ERROR_LOADING.
               if ( !this.store.isCancelled() )
               {
                  setStatus( PlaylistStatus.ERROR_LOADING );
               }
            }

            // If too old, do not return the playlist.
            else
            {
               long elapsed = now - this.store.savedTimeMillis;
               // Example: maximumAge 86,400,000 and a playlist stored 2 hours ago gives elapsed
               // 7,200,000, which is FRESH. A timestamp later than now gives a negative elapsed,
               // which is STALE. maximumAge ≤ 0 accepts any age.
               if ( ( maximumAge <= 0 ) || ( ( elapsed >= 0 ) && ( elapsed <= maximumAge ) ) )
               {
                  // Convert the stored data into a playlist.
                  playlist = this.store.createPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
               }
               else
               {
                  // Playlist is too old to use.
                  setStatus( PlaylistStatus.STALE );
               }
            }
         }
         catch ( FileNotFoundException e )
         {
            // No playlist has been stored under this filename.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            // Playlist is corrupt and cannot be used.
            setStatus( PlaylistStatus.ERROR_LOADING );
         }

      }
      // Returns null when the store was cancelled or failed, the playlist is stale, the file is
      // missing, or reading it threw.
      return playlist;
   }

   /**
    * Saves the specified playlist to local storage under the given filename.
    * @param filename
    */
   private void savePlaylist( Playlist playlist, String filename )
   {
      // Confirm there is a playlist and filename to use.
      if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
      {
         // Update the status.
         setStatus( PlaylistStatus.ERROR_SAVING );
         // No filename extra is added when filename is null.
         broadcastError( filename, null );
         return;
      }

      // Create a store for the playlist.
      setStatus( PlaylistStatus.SAVING );
      // Status is already SAVING, so onDestroy leaves this store running.
      this.store = new Playlist.PlaylistStorage( playlist );
      if ( this.store == null )
      {
         // Not successful.
         return;
      }

      // Attempt to store the playlist.
      try
      {
         // Attempt to save the playlist.
         this.store.save( this, filename );

         // Update the status.
         setStatus( PlaylistStatus.SAVED );

         Intent broadcast = new Intent();
         broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
         broadcast.addCategory( Intent.CATEGORY_DEFAULT );
         broadcast.putExtra( PARAM_FILENAME, filename );
         sendBroadcast( broadcast );
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         // Report that the playlist could not be saved.
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }

   /**
    * Updates the status. The status is stored in the application's settings so that it is accessible even when the
    * manager has stopped running.
    * @param status to set
    */
   private void setStatus( PlaylistStatus status )
   {
      // Prepare to store the status as a preference.
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences( BASE_NAME, MODE_PRIVATE );
      if ( prefs != null )
      {
         // Store the status.
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null )
         {
            editor.putString( PREF_STATUS, status.name() );
            // commit writes synchronously on the worker thread, so the status is stored before any
            // following broadcast is sent.
            editor.commit();
         }
      }
   }

   /**
    * Broadcasts that the specified playlist has been expanded.
    * @param filename
    * @param playlist
    */
   private void broadcastExpanded( String filename, Playlist playlist )
   {
      if ( playlist != null )
      {
         Intent broadcast = new Intent();
         broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
         broadcast.addCategory( Intent.CATEGORY_DEFAULT );
         currentPlaylist = playlist;
         broadcast.putExtra( PARAM_PLAYLIST_ID, playlist.id );
         sendBroadcast( broadcast );
      }
   }

   /**
    * Broadcasts an error.
    */
   private void broadcastError( String filename, String playlistId )
   {
      // Broadcast the error with the current status, to all interested activities.
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_ERROR );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );
      // Sends the instance status, so callers must call setStatus before this.
      broadcast.putExtra( PARAM_STATUS, status.name() );
      if( filename != null )
      {
         broadcast.putExtra( PARAM_FILENAME, filename );
      }
      if( playlistId != null )
      {
         broadcast.putExtra( PARAM_PLAYLIST_ID, playlistId );
      }
      sendBroadcast( broadcast );
   }
}
