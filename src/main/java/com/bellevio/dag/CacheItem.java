/*
 * Holds the mutable state of one URI in a cache map. The fields are public, and AudioCacheMap
 * changes them under its lock.
 */
package com.bellevio.dag;

/**
 * One cached URI: the name of its file in the cache folder, whether it is cached, its download
 * progress and its status.
 */
public class CacheItem {
   public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

   /**
    * Empty means no file yet, and the map then gives an empty path.
    */
   public String fileName = "";
   public boolean cached;
   public int progress;
   public Status status = Status.READY;

   /**
    * Stands for a URI that the map doesn't hold.
    */
   public static CacheItem empty() {
      return new CacheItem();
   }
}
