/*
 * Defines what a bound client may do with the service's current cache map. It can read and change
 * entries by URI, resolve file names and paths in the cache folder, and ask for downloads or
 * deletes. A StatusListener set here hears status changes.
 */
package com.bellevio.dag;

import android.app.PendingIntent;

/**
 * What a bound client reaches through ServiceBinder: the cache map of the current file.
 */
public interface AudioCacheApi {
   /**
    * AudioCacheMap.setStatus calls it only when the status differs from the old one, and only
    * after releasing the map's lock.
    */
   interface StatusListener {
      void onStatusChanged(String fromUri, CacheItem.Status status);
   }

   void setStatusListener(StatusListener listener);

   CacheItem getCacheItem(String fromUri);

   boolean hasItem(String fromUri);

   boolean isCached(String fromUri);

   void setPinned(String fromUri, boolean pinned);

   void setStatus(String fromUri, CacheItem.Status status);

   void setProgress2(String fromUri, int progress);

   void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

   String getPath(String fromUri);

   String getFileName(String fromUri);

   String getCacheDirectory();

   boolean downloadFile(String fromUri);

   boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

   boolean deleteCached(String fromUri);
}
