/*
 * Runs once per execute call: doInBackground loops over the paths, then onPostExecute passes on
 * the combined flag.
 */
package com.bellevio.dag;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
   public interface DeleteCallback {
      void onDeleted(boolean success);
   }

   private final DeleteCallback callback;

   public FileDeleter(DeleteCallback callback) {
      this.callback = callback;
   }

   protected Boolean doInBackground(String... paths) {
      boolean success = true;
      for (String path : paths) {
         File file = new File(path);
         file.delete();
         // Judged by existence, not by delete's return value, so a path already gone counts as
         // success. No paths at all gives true.
         success &= !file.exists();
      }
      return success;
   }

   protected void onPostExecute(Boolean success) {
      this.callback.onDeleted(success);
   }
}
