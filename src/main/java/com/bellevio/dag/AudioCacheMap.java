/*
 * Keeps one URI-to-CacheItem table in least-recently-used order, evicting past a fixed size and
 * deleting the evicted entry's file from the cache folder. Every public read and write takes the
 * map's lock. Reads through get count as a use and move the entry to the newest end. save and load
 * turn the table into tab-separated lines in that order and back, and mergeFrom copies another
 * map's entries in.
 */
package com.bellevio.dag;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached URIs of one cache file, least recently used first. Past cacheSize entries the least
 * recently used is dropped, and its file deleted. All methods lock the map, since the worker
 * services read it on their own threads.
 */
public class AudioCacheMap {
   public interface MapDeleteListener {
      void onDeleted(String key, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   /**
    * Both listeners are set without the lock, so volatile makes a new listener visible to
    * setStatus and to the eviction code on other threads.
    */
   public volatile AudioCacheApi.StatusListener statusListener;
   public volatile MapDeleteListener deleteListener;
   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(final int cacheSize, MapDeleteListener deleteListener) {
      this.deleteListener = deleteListener;
      // Access order (the true argument) moves an entry to the end on every get or put, so the
      // eldest is the least recently used one. removeEldestEntry runs after each insertion.
      this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
         protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with cacheSize 2, a third new URI makes the size 3, so the eldest entry
            // goes.
            if (size() <= cacheSize) {
               return false;
            }
            String path = getPath(eldest.getValue());
            File file = new File(path);
            // With no file name the path is empty and nothing is deleted. A missing file is
            // skipped too, so the listener hears only about files that existed, while the entry is
            // dropped in every case.
            if (path.length() > 0 && file.exists()) {
               boolean success = file.delete();
               MapDeleteListener listener = AudioCacheMap.this.deleteListener;
               if (listener != null) {
                  listener.onDeleted(eldest.getKey(), path, success);
               }
            }
            return true;
         }
      };
   }

   /**
    * The cache folder in the device's storage, the same for every map.
    */
   public String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
   }

   private String getPath(CacheItem item) {
      return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
   }

   /**
    * The entry for the URI, added when the map lacks it.
    */
   private CacheItem item(String fromUri) {
      // A new key is put here, which may evict the least recently used entry.
      CacheItem item = this.items.get(fromUri);
      if (item == null) {
         item = new CacheItem();
         this.items.put(fromUri, item);
      }
      return item;
   }

   public synchronized boolean hasItem(String fromUri) {
      return this.items.containsKey(fromUri);
   }

   public synchronized CacheItem getItem(String fromUri) {
      CacheItem item = this.items.get(fromUri);
      // An absent URI gets a fresh item that the map does not keep, so changes to it are lost.
      // hasItem tells the two cases apart.
      return item != null ? item : CacheItem.empty();
   }

   public synchronized boolean isCached(String fromUri) {
      CacheItem item = this.items.get(fromUri);
      return item != null && item.cached;
   }

   public synchronized void setCached(String fromUri, boolean cached) {
      item(fromUri).cached = cached;
   }

   public synchronized void setProgress(String fromUri, int progress) {
      item(fromUri).progress = progress;
   }

   public void setStatus(String fromUri, CacheItem.Status status) {
      CacheItem.Status old;
      synchronized (this) {
         CacheItem item = item(fromUri);
         old = item.status;
         item.status = status;
      }
      // The listener is called after the lock is released and only on a real change, so setting
      // the same status twice notifies once.
      AudioCacheApi.StatusListener listener = this.statusListener;
      if (listener != null && old != status) {
         listener.onStatusChanged(fromUri, status);
      }
   }

   public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
      // Each call takes the lock on its own, so another thread can see the new progress with the
      // old status in between.
      setProgress(fromUri, progress);
      setStatus(fromUri, status);
   }

   public synchronized String getFileName(String fromUri) {
      return getItem(fromUri).fileName;
   }

   public synchronized void setFileName(String fromUri, String fileName) {
      item(fromUri).fileName = fileName;
   }

   public synchronized String getPath(String fromUri) {
      return getPath(getItem(fromUri));
   }

   /**
    * A file name for the URI, from the last segment of its path, that no other entry holds.
    */
   public synchronized String createFileName(String fromUri) {
      String base = Uri.parse(fromUri).getLastPathSegment();
      base = base == null || base.matches("\\.*") ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
      String name = base;
      // Prefixes a counter until the name is free: if "a.mp3" is held, this tries "1_a.mp3", then
      // "2_a.mp3". The URI's own entry never counts against it.
      for (int i = 1; isTaken(name, fromUri); i++) {
         name = i + "_" + base;
      }
      return name;
   }

   private boolean isTaken(String fileName, String fromUri) {
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
         if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds copies of the other map's entries. For a URI that both hold, the other's entry wins.
    */
   public void mergeFrom(AudioCacheMap other) {
      Map<String, CacheItem> entries = new LinkedHashMap<>();
      // Copies are made under the other map's lock and put under this one's, so the two locks are
      // never held together. Later changes to the other map do not show here.
      synchronized (other) {
         for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = new CacheItem();
            item.fileName = entry.getValue().fileName;
            item.cached = entry.getValue().cached;
            item.progress = entry.getValue().progress;
            item.status = entry.getValue().status;
            entries.put(entry.getKey(), item);
         }
      }
      synchronized (this) {
         // putAll replaces entries for shared URIs and moves them to the newest end. Each new URI
         // may evict the eldest entry and delete its file.
         this.items.putAll(entries);
      }
   }

   /**
    * Writes the map to a file, one entry a line: URI, file name, cached flag, status and progress,
    * separated by tabs.
    */
   public synchronized void save(File file) throws IOException {
      try (Writer out = new FileWriter(file)) {
         // Entries go out oldest-used first, so load rebuilds the same order. The file is
         // overwritten, not appended.
         for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status + "\t" + item.progress + "\n");
         }
      }
   }

   /**
    * Reads a file that save wrote into a new map.
    */
   public static AudioCacheMap load(File file) throws IOException {
      // Uses the default size, so a file with more lines than that loses its oldest entries, and
      // their files, while loading.
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try (BufferedReader in = new BufferedReader(new FileReader(file))) {
         for (String line; (line = in.readLine()) != null; ) {
            // The -1 limit keeps empty fields. A short line or a bad value throws a
            // RuntimeException, which the loader and the updater report as ERROR.
            String[] fields = line.split("\t", -1);
            CacheItem item = map.item(fields[0]);
            item.fileName = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            item.status = CacheItem.Status.valueOf(fields[3]);
            item.progress = Integer.parseInt(fields[4]);
         }
      }
      return map;
   }
}
