/*
 * Handles each request on the IntentService worker thread. An existing file may end it early;
 * otherwise it opens an HTTP connection, checks status and content type, then streams the body to
 * disk with throttled progress. Any failure or cancel removes the partial file, and every outcome
 * goes out as a local broadcast.
 */
package com.bellevio.dag;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED by local broadcast. Every result carries the start intent's
 * extras.
 */
public class FileDownloader extends IntentService {
   /**
    * Set by onDestroy on the main thread and read between chunks on the worker thread, hence
    * volatile.
    */
   private volatile boolean cancelled;

   public FileDownloader() {
      super("FileDownloader");
   }

   public void onDestroy() {
      this.cancelled = true;
      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      String fromUri = intent.getStringExtra("com.bellevio.dag.extra.FROM_URI");
      File file = new File(intent.getStringExtra("com.bellevio.dag.extra.TO_PATH"));
      // Without OVERWRITE, an existing file is reported as DOWNLOADED with no network call.
      if (file.exists() && !intent.getBooleanExtra("com.bellevio.dag.extra.OVERWRITE", false)) {
         this.broadcast("DOWNLOADED", intent);
         return;
      }
      HttpURLConnection connection = null;
      boolean done = false;
      try {
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         connection.setRequestProperty("Accept", intent.getStringExtra("com.bellevio.dag.extra.ACCEPT_HEADER"));
         int code = connection.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(fromUri + ": HTTP " + code);
         }
         String type = connection.getContentType();
         ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bellevio.dag.extra.UNACCEPTABLE_MIME_TYPES");
         // Example: "text/html; charset=utf-8" is cut to "text/html" before the lookup, so the
         // list must hold bare, lower-case types.
         if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
            throw new IOException(fromUri + ": unacceptable content type " + type);
         }
         this.broadcast("DOWNLOADING", intent);
         // -1 when the server sends no length.
         long total = connection.getContentLengthLong();
         long bytes = 0;
         long lastProgress = 0;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
               if (this.cancelled) {
                  this.broadcast("CANCELLED", intent);
                  // Returning inside the try still runs finally, which deletes the partial file.
                  return;
               }
               out.write(buffer, 0, n);
               bytes += n;
               // Sends at most one PROGRESS per 250 ms. The first chunk always reports, since
               // lastProgress starts at 0.
               if (System.currentTimeMillis() - lastProgress > 250) {
                  lastProgress = System.currentTimeMillis();
                  // putExtra changes the start intent itself, so later broadcasts, DOWNLOADED
                  // among them, carry the last byte counts.
                  this.broadcast("PROGRESS", intent.putExtra("com.bellevio.dag.extra.PROGRESS_BYTES", bytes)
                     .putExtra("com.bellevio.dag.extra.TOTAL_BYTES", total));
               }
            }
         }
         // Set only after the streams have closed, so an error while closing still deletes the
         // file.
         done = true;
         this.broadcast("DOWNLOADED", intent);
      } catch (IOException | RuntimeException ex) {
         // toString gives the exception class and message, for example a refused connection or
         // "HTTP 404".
         this.broadcast("ERROR", intent.putExtra("com.bellevio.dag.extra.ERROR_MESSAGE", ex.toString()));
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
         if (!done) {
            // With OVERWRITE, this also removes the file that existed before the failed attempt.
            file.delete();
         }
      }
   }

   private void broadcast(String result, Intent intent) {
      Intent bc = new Intent("com.bellevio.dag.FileDownloader.broadcast." + result);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
   }
}
