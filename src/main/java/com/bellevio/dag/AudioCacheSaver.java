/*
 * Runs as a foreground IntentService. onStartCommand posts the notification on the main thread,
 * then the request is handled on the worker thread and its outcome is sent as a local broadcast.
 */
package com.bellevio.dag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then reports
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
   public AudioCacheSaver() {
      super("AudioCacheSaver");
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
      String fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
      // A name with no registered map gives ERROR without touching the file.
      AudioCacheMap map = AudioCacheService.findMap(fileName);
      String result = "ERROR";
      try {
         if (map != null) {
            // The whole file is rewritten while the map's lock is held.
            map.save(this.getFileStreamPath(fileName));
            result = "SAVED";
         }
      } catch (IOException | RuntimeException ex) {
         // reported as ERROR
      }
      Intent bc = new Intent("com.bellevio.dag.AudioCacheSaver.broadcast." + result);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      // Unlike the loader, only FILENAME is copied into the result.
      bc.putExtra("com.bellevio.dag.extra.FILENAME", fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
   }
}
