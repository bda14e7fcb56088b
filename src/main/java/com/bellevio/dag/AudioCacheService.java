/*
 * Keeps a cache of downloaded audio files keyed by source URI, held in an AudioCacheMap, and
 * serves it through intent commands in onStartCommand and through the AudioCacheApi methods on a
 * binder. Downloading, saving the map, loading a map and recording downloads into another cache
 * file's map are each handed to a separate service. Those services report back by local broadcast
 * to four inner receivers, which onCreate registers and onDestroy unregisters. The receivers
 * update item status, which stamps lastChangeTime and is re-broadcast, and they release foreground
 * holds; when the last hold goes, the map is saved if it changed and the service leaves the
 * foreground. Maps are shared between service instances and helper services through a static
 * name-to-map registry.
 */
package com.bellevio.dag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
   private long lastSaveTime;
   /**
    * Recorded when a save starts, not when it ends, so a change made while the saver runs still
    * counts as unsaved: with a save starting at 1000, a change at 1500 and SAVED arriving at 2000,
    * lastSaveTime becomes 1000, which is below 1500.
    */
   private long saveStartTime;
   private long lastChangeTime;
   /**
    * Name of the map file whose load is in progress, or "" when none; startLoader drops a request
    * for the same name, and loader results for other names are ignored.
    */
   private String loadingFileName;
   /**
    * Name of the map file whose save is in progress, or "" when none; startSaver drops a second
    * request for the same name instead of queueing it.
    */
   private String savingFileName;
   /**
    * When not empty, the saver receiver starts a load of this name once the running save ends,
    * whether it succeeded, was cancelled or failed.
    */
   private String pendingLoadFileName = "";
   /**
    * Count of outstanding foreground holds; every increment goes through
    * startForegroundNotification, and each decrement is clamped at zero, with the notification
    * removed when it reaches zero.
    */
   private int foregroundCount;
   /**
    * URIs with a download in flight; created on first use and set back to null whenever it becomes
    * empty, so readers must allow null.
    */
   private Set<String> downloadingUris;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   LocalBroadcastManager localBroadcastManager;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Static registry shared by every instance, so entries outlive the service; created on first
    * registerMap.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   /**
    * Name of the map file now in use, "" until setCurrentFile; SAVE_CACHE and LOAD_CACHE fall back
    * to it, and downloads carry it so results can be matched back.
    */
   String currentFileName = "";
   /**
    * External listener from setStatusListener, called after the local broadcast; may stay null.
    */
   private AudioCacheApi.StatusListener listener;
   /**
    * Attached to the current map, so every status change there stamps lastChangeTime (making
    * hasUnsavedChanges true), sends STATUS_CHANGE with the enum name, then reaches the external
    * listener.
    */
   private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
      public final void onStatusChanged(String fromUri, CacheItem.Status status) {
         lastChangeTime = System.currentTimeMillis();
         Intent bc = new Intent();
         bc.setAction("com.bellevio.dag.AudioCache.broadcast.STATUS_CHANGE");
         bc.addCategory(Intent.CATEGORY_DEFAULT);
         bc.putExtra("com.bellevio.dag.extra.STATUS", status.name());
         bc.putExtra("com.bellevio.dag.extra.FILE", fromUri);
         localBroadcastManager.sendBroadcast(bc);
         if (listener != null) {
            listener.onStatusChanged(fromUri, status);
         }

      }
   };
   /**
    * Called by a map after it deletes a file: success becomes a DELETED broadcast, failure an
    * ERROR broadcast with the formatted path message.
    */
   private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
      public final void onDeleted(String fromUri, String path, boolean success) {
         if (success) {
            broadcastDeleted(fromUri, path);
         } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
         }

      }
   };
   /**
    * Field initialisers run in declaration order, so mapListener already exists when this first
    * map is built.
    */
   AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapListener);

   /**
    * Capacity argument given to every AudioCacheMap this service creates.
    */
   static int defaultCacheSize() {
      return 1024;
   }

   /**
    * Sets up the notification channel, an ensured current map and the four result receivers; each
    * receiver is registered only while its field is null, so a receiver is never registered twice.
    */
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
      // From Android O a notification must name an existing channel, and "audio_cache" is the
      // channel the notification builder uses; it is low importance, hidden on the lock screen,
      // with no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // Replaces the placeholder EMPTY map or a missing one with a fresh map before listeners are
      // attached.
      if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
         this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapListener);
      }

      this.cacheMap.statusListener = this.statusListener;
      // Listens for the downloader's five outcomes; every action also needs CATEGORY_DEFAULT,
      // which the helper services' broadcasts are expected to carry.
      if (this.downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.bellevio.dag.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.bellevio.dag.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.bellevio.dag.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.bellevio.dag.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.bellevio.dag.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }
      }

      if (this.saverReceiver == null) {
         IntentFilter savedFilter = new IntentFilter("com.bellevio.dag.AudioCacheSaver.broadcast.SAVED");
         savedFilter.addAction("com.bellevio.dag.AudioCacheSaver.broadcast.CANCELLED");
         savedFilter.addAction("com.bellevio.dag.AudioCacheSaver.broadcast.ERROR");
         savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.saverReceiver, savedFilter);
            // Reset so the equals guard in startSaver accepts any real name.
            this.savingFileName = "";
         }
      }

      if (this.loaderReceiver == null) {
         IntentFilter loaderFilter = new IntentFilter("com.bellevio.dag.AudioCacheLoader.broadcast.LOADED");
         loaderFilter.addAction("com.bellevio.dag.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         loaderFilter.addAction("com.bellevio.dag.AudioCacheLoader.broadcast.CANCELLED");
         loaderFilter.addAction("com.bellevio.dag.AudioCacheLoader.broadcast.ERROR");
         loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFileName = "";
         }
      }

      if (this.updaterReceiver == null) {
         IntentFilter updaterFilter = new IntentFilter("com.bellevio.dag.AudioCacheUpdater.broadcast.SAVED");
         updaterFilter.addAction("com.bellevio.dag.AudioCacheUpdater.broadcast.CANCELLED");
         updaterFilter.addAction("com.bellevio.dag.AudioCacheUpdater.broadcast.ERROR");
         updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
         }
      }

   }

   /**
    * Dispatches on the action; START and SET_ITEM do nothing beyond keeping the service started.
    * An intent with no action cannot be dispatched here.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      String fileNameOrUri;
      if (action.equals("com.bellevio.dag.AudioCache.action.START")) {
         ;
      } else if(action.equals("com.bellevio.dag.AudioCache.action.SAVE_CACHE")){
         fileNameOrUri = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
         // A missing or empty FILENAME falls back to the current file; if both are empty,
         // startSaver ignores the request.
         if ((fileNameOrUri == null || fileNameOrUri.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
            fileNameOrUri = this.currentFileName;
         }
         // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
         // last completed save.
         boolean onlyIfChanged = intent.getBooleanExtra("com.bellevio.dag.extra.ONLY_IF_CHANGED", false);
         if (!onlyIfChanged || this.hasUnsavedChanges()) {
            this.saveCache(fileNameOrUri);
         }
      }else if(action.equals("com.bellevio.dag.AudioCache.action.LOAD_CACHE")){
         fileNameOrUri = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
         if ((fileNameOrUri == null || fileNameOrUri.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
            fileNameOrUri = this.currentFileName;
         }
         this.startLoader(fileNameOrUri);
      } else if(action.equals("com.bellevio.dag.AudioCache.action.SET_ITEM")) {
         ;
      } else if(action.equals("com.bellevio.dag.AudioCache.action.DOWNLOAD")) {
         fileNameOrUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.bellevio.dag.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.bellevio.dag.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellevio.dag.extra.AUTOPLAY_INTENT");
         this.queueDownload(fileNameOrUri, overwrite, autoplay, autoplayIntent);
      } else if(action.equals("com.bellevio.dag.AudioCache.action.DELETE")) {
         fileNameOrUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
         this.deleteCached(fileNameOrUri);
      }
      // START_NOT_STICKY: if the system kills the process, the service is not recreated unless new
      // start intents arrive.
      return START_NOT_STICKY;
   }

   /**
    * The same notification id is reused, so only one notification shows however many holds are
    * counted.
    */
   private void startForegroundNotification(Notification notification) {
      ++foregroundCount;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Every code path that ends a foreground hold inlines this same sequence: decrement, clamp at
    * zero, save if changed, then stopForeground(true), which also removes the notification.
    */
   private void releaseForeground() {
      if (--this.foregroundCount <= 0) {
         this.foregroundCount = 0;
         this.saveIfChanged();
         this.stopForeground(true);
      }
   }

   /**
    * Saves under currentFileName; before setCurrentFile that name is "", so startSaver skips it.
    */
   private void saveIfChanged() {
      if (this.hasUnsavedChanges()) {
         this.startSaver(this.currentFileName, this.cacheMap);
      }

   }

   final void saveCache(String fileName) {
      this.startSaver(fileName, this.cacheMap);
   }

   /**
    * Runs only when the name is not empty, the map exists and no save of the same name is running.
    */
   private void startSaver(String fileName, AudioCacheMap cacheMap) {
      if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         // The saver intent carries only the file name, so the map is placed in the static
         // registry under that name first.
         registerMap(fileName, cacheMap);
         intent.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
         this.savingFileName = fileName;
         this.saveStartTime = System.currentTimeMillis();
         // ContextCompat starts a foreground service on Android O and later and a plain service
         // before it.
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * Unlike the saver, the loader is started as an ordinary service; a matching pending load is
    * cleared because this call fulfils it.
    */
   final void startLoader(String fileName) {
      if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
         this.loadingFileName = fileName;
         this.startService(intent);
         if (fileName.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
         }
      }
   }

   /**
    * An empty name is ignored and a null map removes the entry; null is never passed to the
    * ConcurrentHashMap, which rejects null keys and values.
    */
   public static void registerMap(String fileName, AudioCacheMap map) {
      if (fileName != null && fileName.length() > 0) {
         if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
         }

         if (cacheMaps != null) {
            if (map != null) {
               cacheMaps.put(fileName, map);
            } else {
               cacheMaps.remove(fileName);
            }
         }
      }

   }

   /**
    * Returns null for a null or empty name, when nothing has been registered, or when the name is
    * unknown.
    */
   public static AudioCacheMap findMap(String fileName) {
      return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
   }

   /**
    * Makes the named file's map current. Without a registered map, a fresh empty one becomes
    * current and a load starts; the loader's LOADED for this current name calls back here with
    * loadCached true and picks up whatever map is then registered under the name.
    */
   final void setCurrentFile(String filename, boolean loadCached) {
      AudioCacheMap map = findMap(filename);
      // This branch always registers the new map, so a repeated call for the same name takes the
      // else branch and finds it.
      if (map == null) {
         this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapListener);
         this.cacheMap.statusListener = this.statusListener;
         registerMap(filename, this.cacheMap);
         this.startLoader(filename);
      } else {
         // A registered map may have been built elsewhere, so both listeners are attached before
         // it becomes current.
         map.deleteListener = this.mapListener;
         map.statusListener = this.statusListener;
         // With loadCached, entries of the map in use are merged into the one being switched to,
         // so nothing tracked so far is dropped by the switch.
         if (loadCached && this.cacheMap != null && map != this.cacheMap) {
            map.mergeFrom(this.cacheMap);
         }

         this.cacheMap = map;
      }

      this.currentFileName = filename;
   }

   /**
    * Every status change stamps lastChangeTime, and a SAVED broadcast for the file being saved
    * sets lastSaveTime to the time that save started. So true means a change came after the start
    * of the last completed save, or a change exists and nothing has been saved yet.
    */
   private boolean hasUnsavedChanges() {
      return this.lastChangeTime > this.lastSaveTime;
   }

   /**
    * A URI already in the set is not added twice, so one removal clears it.
    */
   private void markDownloading(String fromUri) {
      if (this.downloadingUris == null) {
         this.downloadingUris = new ArraySet<>();
      }

      this.downloadingUris.add(fromUri);
   }

   /**
    * False for a null URI or when nothing is in flight.
    */
   final boolean isDownloading(String fromUri) {
      return this.downloadingUris != null && fromUri != null && this.downloadingUris.contains(fromUri);
   }

   public final boolean downloadFile(String fromUri) {
      return this.queueDownload(fromUri, false, false, null);
   }

   /**
    * Built once and reused; callers overwrite the content text and progress each time, and
    * setOnlyAlertOnce keeps later updates from alerting again.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (this.notificationBuilder == null) {
         this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
            .setContentTitle(this.getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * Returns true when the URI is already in flight, is cached with its file present, or a
    * download was started; returns false for a missing map, an empty URI or no network.
    */
   public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      // A repeat request for an in-flight URI returns at once, adding no foreground hold and
      // starting nothing.
      if (this.isDownloading(fromUri)) {
         return true;
      } else {
         // The foreground notification starts before the cache and network checks. foregroundCount
         // is incremented for every call that gets past the duplicate check, and released again
         // where no download is started.
         Notification notification = this.getNotificationBuilder().setContentText("").build();
         this.startForegroundNotification(notification);
         if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry marked cached whose file has disappeared falls through to a new download;
            // overwrite skips this check entirely.
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
               String path = this.cacheMap.getPath(fromUri);
               File file = new File(path);
               // The file is present, so the item is set to READY, ALREADY_IN_CACHE is broadcast
               // with its path, and the hold taken above is released.
               if (file.exists()) {
                  this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                  this.broadcastAlreadyInCache(fromUri, path);
                  this.releaseForeground();
                  return true;
               }
            }

            // Order matters: status QUEUED, make sure the cache directory exists, then create and
            // record the target file name, whose path goes to the downloader.
            if (NetworkUtil.isAvailable()) {
               this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
               File dir = new File(this.cacheMap.getDirectory());
               dir.mkdirs();
               String filePath = this.cacheMap.createFileName(fromUri);
               this.cacheMap.setFileName(fromUri, filePath);
               Intent downloadIntent = new Intent(this, FileDownloader.class);
               downloadIntent.putExtra("com.bellevio.dag.extra.FROM_URI", fromUri);
               downloadIntent.putExtra("com.bellevio.dag.extra.TO_PATH", this.cacheMap.getPath(fromUri));
               downloadIntent.putExtra("com.bellevio.dag.extra.ACCEPT_HEADER", "audio/*");
               downloadIntent.putExtra("com.bellevio.dag.extra.AUTOPLAY", autoplay);
               // The current cache file name lets the downloader's broadcasts be told apart from
               // downloads that belong to another cache file.
               downloadIntent.putExtra("com.bellevio.dag.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
               downloadIntent.putExtra("com.bellevio.dag.extra.TIMESTAMP", System.currentTimeMillis());
               if (autoplayIntent != null) {
                  downloadIntent.putExtra("com.bellevio.dag.extra.AUTOPLAY_INTENT", autoplayIntent);
               }

               downloadIntent.putExtra("com.bellevio.dag.extra.OVERWRITE", false);
               ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
               unacceptableMimeTypes.add("text/html");
               downloadIntent.putStringArrayListExtra("com.bellevio.dag.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
               this.startService(downloadIntent);
               // Marked only after the service is started; the hold taken above stays until a
               // DOWNLOADED, CANCELLED or ERROR result releases it.
               this.markDownloading(fromUri);
               return true;
            } else {
               this.releaseForeground();
               return false;
            }
         } else {
            this.releaseForeground();
            return false;
         }
      }
   }

   /**
    * Returns true once the URI is known as cached, the map exists and the network is reported
    * available, even when the path is empty and nothing changes. Deletion of an existing file is
    * asynchronous; the callback later clears the cached flag, sets READY and broadcasts DELETED,
    * or broadcasts an error.
    */
   public final boolean deleteCached(final String fromUri) {
      if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isAvailable() && this.cacheMap.isCached(fromUri)) {
         final String path = this.cacheMap.getPath(fromUri);
         if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
               FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                  public final void onDeleted(boolean success) {
                     if (success) {
                        AudioCacheService.this.cacheMap.setCached(fromUri, false);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                     } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                     }

                  }
               };
               FileDeleter deleter = new FileDeleter(callback);
               deleter.execute(path);
            } else {
               // The file is already gone, so the entry is updated straight away and no DELETED
               // broadcast is sent.
               this.cacheMap.setCached(fromUri, false);
               this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void setStatusListener(AudioCacheApi.StatusListener listener) {
      this.listener = listener;
   }

   public final String getCacheDirectory() {
      return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
   }

   /**
    * With no map, CacheItem.empty() is returned instead of null.
    */
   public final CacheItem getCacheItem(String fromUri) {
      return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
   }

   public final boolean hasItem(String fromUri) {
      return this.cacheMap != null ? this.cacheMap.hasItem(fromUri) : false;
   }

   public final boolean isCached(String fromUri) {
      return this.cacheMap != null ? this.cacheMap.isCached(fromUri) : false;
   }

   /**
    * Pinning is stored as the map's cached flag.
    */
   public final void setPinned(String fromUri, boolean pinned) {
      if (this.cacheMap != null) {
         this.cacheMap.setCached(fromUri, pinned);
      }

   }

   /**
    * Forwards progress only; it does not change status, so it does not go through the status
    * listener.
    */
   public final void setProgress2(String fromUri, int progress) {
      if (this.cacheMap != null) {
         this.cacheMap.setProgress(fromUri, progress);
      }

   }

   public final void setStatus(String fromUri, CacheItem.Status status) {
      if (this.cacheMap != null) {
         this.cacheMap.setStatus(fromUri, status);
      }
   }

   public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
      if (this.cacheMap != null) {
         this.cacheMap.setProgressAndStatus(fromUri, progress, status);
      }
   }

   public final String getPath(String fromUri) {
      return this.cacheMap != null ? this.cacheMap.getPath(fromUri) : "";
   }

   public final String getFileName(String fromUri) {
      return this.cacheMap != null ? this.cacheMap.getFileName(fromUri) : "";
   }

   /**
    * Receivers are unregistered first, so results arriving after this point are not handled; the
    * save must run while cacheMap is still set, because startSaver needs it.
    */
   public void onDestroy() {
      if (this.downloaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.saverReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFileName = "";
      }

      if (this.loaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFileName = "";
      }

      if (this.updaterReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // The saved map stays in the static registry, so its listeners are detached to stop it
      // calling back into this destroyed service.
      this.saveIfChanged();
      if (this.cacheMap != null) {
         this.cacheMap.statusListener = null;
         this.cacheMap.deleteListener = null;
      }

      this.cacheMap = null;
      super.onDestroy();
   }

   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Every bind gets a new binder that wraps this service.
    */
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   /**
    * Returning true asks the system to call onRebind on later binds.
    */
   public boolean onUnbind(Intent intent) {
      return true;
   }

   final void broadcastDownloaded(String fromUri, String toPath) {
      Intent bc = new Intent();
      bc.setAction("com.bellevio.dag.AudioCache.broadcast.DOWNLOADED");
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra("com.bellevio.dag.extra.FROM_URI", fromUri);
      bc.putExtra("com.bellevio.dag.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(bc);
   }

   private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent bc = new Intent();
      bc.setAction("com.bellevio.dag.AudioCache.broadcast.ALREADY_IN_CACHE");
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra("com.bellevio.dag.extra.FROM_URI", fromUri);
      bc.putExtra("com.bellevio.dag.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(bc);
   }

   final void broadcastLoaded(String fileName) {
      Intent bc = new Intent();
      bc.setAction("com.bellevio.dag.AudioCache.broadcast.LOADED");
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(bc);
   }

   final void broadcastCancelled(String fileName) {
      Intent bc = new Intent();
      bc.setAction("com.bellevio.dag.AudioCache.broadcast.CANCELLED");
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(bc);
   }

   final void broadcastDeleted(String fromUri, String toPath) {
      Intent bc = new Intent();
      bc.setAction("com.bellevio.dag.AudioCache.broadcast.DELETED");
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra("com.bellevio.dag.extra.FROM_URI", fromUri);
      bc.putExtra("com.bellevio.dag.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(bc);
   }

   /**
    * Generic error with an empty FILE and no ERROR_MESSAGE, used when there is no message to pass
    * on.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.bellevio.dag.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bellevio.dag.extra.FILE", "");
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Carries the affected URI and a message for display.
    */
   final void broadcastErrorMessage(String fromUri, String message) {
      Intent intent = new Intent();
      intent.setAction("com.bellevio.dag.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bellevio.dag.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.bellevio.dag.extra.FILE", fromUri);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Stores a "notfound_" flag per URI in a private preferences file; apply writes asynchronously.
    * Empty URIs are skipped.
    */
   private static void markNotFound(Context context, String uri) {
      if (uri != null && uri.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
               // The key joins the prefix and the URI, so each file name gets its own flag.
               edit.putBoolean("notfound_" + uri, true);
               edit.apply();
            }
         }
      }

   }

   /**
    * Handles results from the updater service, which records a finished download into another
    * cache file's map. Only results for URIs still tracked as in flight release a foreground hold.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String file;
         String key;
         if ("com.bellevio.dag.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            key = intent.getStringExtra("com.bellevio.dag.extra.KEY");
            if (key != null && key.length() > 0) {
               file = intent.getStringExtra("com.bellevio.dag.extra.PATH");
               boolean autoplay = intent.getBooleanExtra("com.bellevio.dag.extra.AUTOPLAY", false);
               // The autoplay PendingIntent is fired as soon as the record is saved; a cancelled
               // PendingIntent is ignored.
               if (autoplay) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellevio.dag.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException ex) {
                        // ignored
                     }
                  }
               }

               // A tracked URI is removed from the set and its foreground hold released after
               // DOWNLOADED is broadcast; an untracked one only gets the broadcast.
               if (AudioCacheService.this.isDownloading(key)) {
                  if (AudioCacheService.this.downloadingUris != null) {
                     AudioCacheService.this.downloadingUris.remove(key);
                     if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(key, file);
                  // Inline copy of releaseForeground's body.
                  AudioCacheService.this.foregroundCount--;
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               } else {
                  // Receivers still learn of the download, but no hold is released because none is
                  // counted for this URI.
                  AudioCacheService.this.broadcastDownloaded(key, file);
               }
            }

         } else if ("com.bellevio.dag.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            key = intent.getStringExtra("com.bellevio.dag.extra.KEY");
            // Cancellation and error send nothing of their own here; they only end tracking and
            // the hold.
            if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
               if (AudioCacheService.this.downloadingUris != null) {
                  AudioCacheService.this.downloadingUris.remove(key);
                  if (AudioCacheService.this.downloadingUris.isEmpty()) {
                     AudioCacheService.this.downloadingUris = null;
                  }
               }

               AudioCacheService.this.foregroundCount--;
               if (AudioCacheService.this.foregroundCount <= 0) {
                  AudioCacheService.this.foregroundCount = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }

         } else if ("com.bellevio.dag.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            key = intent.getStringExtra("com.bellevio.dag.extra.KEY");
            if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
               if (AudioCacheService.this.downloadingUris != null) {
                  AudioCacheService.this.downloadingUris.remove(key);
                  if (AudioCacheService.this.downloadingUris.isEmpty()) {
                     AudioCacheService.this.downloadingUris = null;
                  }
               }

               AudioCacheService.this.foregroundCount--;
               if (AudioCacheService.this.foregroundCount <= 0) {
                  AudioCacheService.this.foregroundCount = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }

         }
      }
   }

   /**
    * Handles load results. A LOADED with MERGE_AND_DELETE folds another file's map into the
    * current one and removes that file; a plain LOADED for the current file makes the loaded map
    * current.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if ("com.bellevio.dag.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
               // A merge needs a map registered under a name other than the current file's;
               // otherwise loaded stays false and nothing is broadcast.
               boolean mergeAndDelete = intent.getBooleanExtra("com.bellevio.dag.extra.MERGE_AND_DELETE", false);
               if (mergeAndDelete) {
                  boolean loaded = false;
                  // fileName was already checked non-empty above; the added rule is that the
                  // current file cannot be merged into itself.
                  if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                     AudioCacheMap map = AudioCacheService.findMap(fileName);
                     if (map != null) {
                        map.deleteListener = AudioCacheService.this.mapListener;
                        map.statusListener = AudioCacheService.this.statusListener;
                        if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                           map.mergeFrom(AudioCacheService.this.cacheMap);
                        }

                        // The loaded map, now holding the merged entries, becomes current and is
                        // registered under the current name. Example: current "a", LOADED for "b":
                        // afterwards "a" maps to the merged map, "b" is dropped from the registry
                        // and its file deleted.
                        AudioCacheService.this.cacheMap = map;
                        AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                        // The stored map file sits in the app's private files directory, so
                        // getFileStreamPath resolves its path; the delete outcome is ignored.
                        File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                        String path = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                           FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                              public final void onDeleted(boolean success) {
                              }
                           };
                           FileDeleter deleter = new FileDeleter(callback);
                           deleter.execute(path);
                        }

                        // The merged file is flagged as not found and its registry entry removed,
                        // so it is not loaded again under its own name.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                           AudioCacheService.cacheMaps.remove(fileName);
                        }

                        loaded = true;
                     }
                  }

                  if (loaded) {
                     // Stamping the change time makes the merged map count as unsaved, so the next
                     // saveIfChanged writes it.
                     AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                  }
               } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                  // The loaded map is registered under this name, so setCurrentFile finds it and
                  // merges the map in use into it.
                  AudioCacheService.this.setCurrentFile(fileName, true);
                  if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                     AudioCacheService.this.pendingLoadFileName = "";
                  }

                  AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.loadingFileName = "";
               } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                  // Another file's map stays registered under its name by the loader.
                  AudioCacheService.this.loadingFileName = "";
               }
            }

         } else if ("com.bellevio.dag.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            // Only a cancellation of the load in progress is reported; others are ignored.
            if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFileName = "";
            }

         } else if ("com.bellevio.dag.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.bellevio.dag.extra.MERGE_AND_DELETE", false);
            // For a merge source that does not exist, the name is only flagged as not found and no
            // error is broadcast.
            if (mergeAndDelete) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }

         } else if ("com.bellevio.dag.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.bellevio.dag.extra.MERGE_AND_DELETE", false);
            // A failed merge load is ignored; only the load in progress is reported as an error.
            if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }

         }
      }
   }

   /**
    * Handles the downloader's broadcasts. Each event is acted on when it belongs to the current
    * cache file or when the current map already has an item for the URI.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Downloads queued under another cache file name, or with no name at all, leave this
         // false.
         boolean currentFile = false;
         String cacheFileName = intent.getStringExtra("com.bellevio.dag.extra.AUDIO_CACHE_FILENAME");
         if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName)) {
           currentFile = true;
         }
         if ("com.bellevio.dag.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
            // Marking the URI here also covers downloads started elsewhere, so later results find
            // it tracked.
            if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
               String toPath = intent.getStringExtra("com.bellevio.dag.extra.TO_PATH");
               AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
               // Adds no foreground hold, unlike queueDownload; only holds counted there are
               // released.
               AudioCacheService.this.markDownloading(fromUri);
               Intent bc = new Intent();
               bc.setAction("com.bellevio.dag.AudioCache.broadcast.DOWNLOADING");
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               bc.putExtra("com.bellevio.dag.extra.FROM_URI", fromUri);
               bc.putExtra("com.bellevio.dag.extra.TO_PATH", toPath);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(bc);
            }
         }

         if ("com.bellevio.dag.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (currentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                  boolean foreground = false;
                  String toPath = intent.getStringExtra("com.bellevio.dag.extra.TO_PATH");
                  // Sets the cached flag before the status change, so listeners woken by
                  // DOWNLOADED already see the item as cached.
                  AudioCacheService.this.cacheMap.setCached(fromUri, true);
                  AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                  boolean autoplay = intent.getBooleanExtra("com.bellevio.dag.extra.AUTOPLAY", false);
                  if (autoplay) {
                     PendingIntent autoplayIntent =
                        intent.getParcelableExtra("com.bellevio.dag.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                           // ignored
                        }
                     }
                  }

                  // isDownloading is read before the URI is removed below; reversing these steps
                  // would make it always false and leave the hold unreleased.
                  if (!currentFile && !AudioCacheService.this.isDownloading(fromUri)) {
                     foreground = false;
                  } else {
                     foreground = true;
                  }

                  // The set is emptied whether or not a hold is released.
                  if (AudioCacheService.this.downloadingUris != null) {
                     AudioCacheService.this.downloadingUris.remove(fromUri);
                     if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                  if (foreground) {
                     AudioCacheService.this.foregroundCount--;
                     if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // downloads for another cache file are recorded by the updater service
               if (!currentFile) {
                  // For another cache file, everything the downloader sent is passed to the
                  // updater with the key and path added; nothing is sent unless all three values
                  // are present.
                  String filePath = intent.getStringExtra("com.bellevio.dag.extra.TO_PATH");
                  if (cacheFileName != null && !cacheFileName.isEmpty()
                     && fromUri != null && !fromUri.isEmpty()
                     && filePath != null && !filePath.isEmpty()) {
                     // Started as a foreground service so that it is allowed to start from the
                     // background on Android O and later.
                     Intent updaterIntent = new Intent("com.bellevio.dag.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null) {
                        // Copying the extras first means the explicit puts below override the
                        // downloader's values for the same keys.
                        updaterIntent.putExtras(intent.getExtras());
                     }

                     updaterIntent.putExtra("com.bellevio.dag.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                     updaterIntent.putExtra("com.bellevio.dag.extra.KEY", fromUri);
                     updaterIntent.putExtra("com.bellevio.dag.extra.PATH", filePath);
                     ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                  }
               }
            }

         } else if ("com.bellevio.dag.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (currentFile|| AudioCacheService.this.cacheMap.hasItem(fromUri))) {
               long progress = intent.getLongExtra("com.bellevio.dag.extra.PROGRESS_BYTES", 0L);
               long total = intent.getLongExtra("com.bellevio.dag.extra.TOTAL_BYTES", 0L);
               String text = "";
               String toPath = intent.getStringExtra("com.bellevio.dag.extra.TO_PATH");
               if (toPath != null) {
                  // The notification shows the last path segment, trying '/' then '\\':
                  // "/sdcard/cache/x.mp3" gives "x.mp3", and a path with neither separator is
                  // shown whole.
                  int pos = toPath.lastIndexOf('/');
                  if (pos < 0) {
                     pos = toPath.lastIndexOf('\\');
                  }
                  if (pos >= 0) {
                     text = toPath.substring(pos + 1);
                  } else {
                     text = toPath;
                  }
               }

               // Byte counts are cast to int for the progress bar; when TOTAL_BYTES is missing
               // both values are 0, and a progress of 0 of 0 that is not indeterminate shows no
               // bar.
               Notification notification = AudioCacheService.this.getNotificationBuilder()
                  .setContentText(text)
                  .setProgress((int)total, (int)progress, false)
                  .build();
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }

         } else if ("com.bellevio.dag.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (currentFile|| AudioCacheService.this.cacheMap.hasItem(fromUri))) {
               // The status is set first so listeners hear CANCELLED even when no hold is
               // released.
               AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
               // For the current file, a hold is released even if the URI is no longer tracked.
               if (currentFile || AudioCacheService.this.isDownloading(fromUri)) {
                  if (AudioCacheService.this.downloadingUris != null) {
                     AudioCacheService.this.downloadingUris.remove(fromUri);
                     if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                     }
                  }

                  AudioCacheService.this.foregroundCount--;
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }

         } else if ("com.bellevio.dag.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
               AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
               // A non-empty message from the downloader is passed on with the URI; otherwise the
               // generic error with an empty FILE is sent.
               String errorMessage = intent.getStringExtra("com.bellevio.dag.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
               } else {
                  AudioCacheService.this.broadcastError();
               }

               if (currentFile || AudioCacheService.this.isDownloading(fromUri)) {
                  if (AudioCacheService.this.downloadingUris != null) {
                     AudioCacheService.this.downloadingUris.remove(fromUri);
                     if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                     }
                  }

                  AudioCacheService.this.foregroundCount--;
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * Handles save results. Only the save named in savingFileName is acted on, and every outcome
    * clears it and then starts any pending load.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {
         String act = intent.getAction();
         String fileName;
         if ("com.bellevio.dag.AudioCacheSaver.broadcast.SAVED".equals(act)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               // Only a successful save moves lastSaveTime, using the start time so changes made
               // during the save remain unsaved; cancel and error leave it, so those changes stay
               // pending.
               AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
               Intent bc = new Intent();
               bc.setAction("com.bellevio.dag.AudioCache.broadcast.SAVED");
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               bc.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(bc);
               AudioCacheService.this.savingFileName = "";
               // savingFileName is cleared first, so a save requested from here on is not dropped
               // by the name guard; startLoader also clears a matching pending name, so clearing
               // it here again is harmless.
               if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                  AudioCacheService.this.pendingLoadFileName = "";
               }
            }

         } else if ("com.bellevio.dag.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               // Reported with the same CANCELLED action that a cancelled load uses.
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFileName = "";
               if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                  AudioCacheService.this.pendingLoadFileName = "";
               }
            }

         } else if ("com.bellevio.dag.AudioCacheSaver.broadcast.ERROR".equals(act)) {
            fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               // The generic error carries no file name.
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.savingFileName = "";
               if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                  AudioCacheService.this.pendingLoadFileName = "";
               }
            }

         }
      }
   }
}
