/*
 * Runs on the IntentService worker thread, one request at a time, and answers only by local
 * broadcast. Callers learn the outcome from the broadcast action's suffix.
 */
package com.bellevio.dag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.bellevio.dag.extra.FILENAME");
      // Stays FILE_NOT_FOUND when the file is absent, and nothing is registered then.
      String result = "FILE_NOT_FOUND";
      try {
         File file = this.getFileStreamPath(fileName);
         if (file.exists()) {
            // load throws on a malformed line, so registerMap is never reached then and the result
            // becomes ERROR.
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
            result = "LOADED";
         }
      } catch (IOException | RuntimeException ex) {
         result = "ERROR";
      }
      Intent bc = new Intent("com.bellevio.dag.AudioCacheLoader.broadcast." + result);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
   }
}
