/*
 * Runs one request at a time on the IntentService worker thread after going to the foreground. It
 * updates the registered map for that file when there is one, so the live map and the file agree.
 * Otherwise it loads the file or starts an empty map, then saves.
 */
package com.bellevio.dag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the map of another cache file
 * (AUDIO_CACHE_FILENAME) and writes that file back, then reports SAVED or ERROR with the start
 * intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   /**
    * Started through startForegroundService, so it goes to the foreground at once.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_notify_sync).build());
      return super.onStartCommand(intent, flags, startId);
   }

   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.bellevio.dag.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.bellevio.dag.extra.KEY");
      String result = "SAVED";
      try {
         File file = this.getFileStreamPath(fileName);
         AudioCacheMap map = AudioCacheService.findMap(fileName);
         if (map == null) {
            // A map made here is never registered, so only the file keeps the change.
            map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
         }
         // Only the last name of PATH is kept, and getPath later rebuilds the path under the cache
         // folder. A PATH outside that folder is therefore not found again.
         map.setFileName(key, new File(intent.getStringExtra("com.bellevio.dag.extra.PATH")).getName());
         map.setCached(key, true);
         // On a registered map this may fire its status listener.
         map.setStatus(key, CacheItem.Status.DOWNLOADED);
         map.save(file);
      } catch (IOException | RuntimeException ex) {
         result = "ERROR";
      }
      Intent bc = new Intent("com.bellevio.dag.AudioCacheUpdater.broadcast." + result);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
   }
}
