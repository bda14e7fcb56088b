/*
 * Drives the service end to end under Robolectric against a local HTTP server, then checks its
 * state through the bound client and the local broadcasts it sends. Each test starts from a fresh
 * host that got START. Helpers build action intents, collect result names and find the latest
 * broadcast of a kind.
 */
package com.bellevio.dag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The service's jobs, started as Android starts them, through ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   /**
    * Served for every .mp3 path, so downloads can be compared byte for byte.
    */
   private static final byte[] AUDIO = "ID3 not really audio".getBytes();
   private HttpServer server;
   private String base;
   private ServiceHost host;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system pick a free port, and base is built from the port actually bound.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         boolean audio = path.endsWith(".mp3");
         byte[] body = audio ? AUDIO : "<html></html>".getBytes();
         exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
         // Paths under /missing answer 404. Other paths that are not .mp3 answer 200 with an HTML
         // type, for the refused-type case.
         exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      this.server.start();
      this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
      this.host = new ServiceHost();
      this.host.start(intent("START"));
   }

   @After
   public void tearDown() throws Exception {
      this.host.stop();
      this.server.stop(0);
   }

   /**
    * Extras come as name, value pairs: intent("DOWNLOAD", "FROM_URI", u) gives action
    * ...action.DOWNLOAD with extra ...extra.FROM_URI set to u.
    */
   private Intent intent(String action, String... extras) {
      Intent intent = new Intent(this.host.app, AudioCacheService.class).setAction("com.bellevio.dag.AudioCache.action." + action);
      for (int i = 0; i < extras.length; i += 2) {
         intent.putExtra("com.bellevio.dag.extra." + extras[i], extras[i + 1]);
      }
      return intent;
   }

   private List<String> results() {
      List<String> actions = new ArrayList<>();
      for (Intent bc : this.host.broadcasts) {
         if (bc.getAction().startsWith("com.bellevio.dag.AudioCache.broadcast.")) {
            actions.add(ServiceHost.shortName(bc.getAction()).substring("AudioCache.broadcast.".length()));
         }
      }
      // Clearing makes each call return only the results since the last one.
      this.host.broadcasts.clear();
      return actions;
   }

   /**
    * The latest match wins. The list is not cleared, and a missing broadcast fails with the result
    * name as the message.
    */
   private Intent last(String result) {
      Intent found = null;
      for (Intent bc : this.host.broadcasts) {
         if (bc.getAction().equals("com.bellevio.dag.AudioCache.broadcast." + result)) {
            found = bc;
         }
      }
      assertNotNull(result, found);
      return found;
   }

   private String download(String name) throws Exception {
      this.host.start(intent("DOWNLOAD", "FROM_URI", this.base + name));
      return this.base + name;
   }

   @Test
   public void downloadCachesTheFileOnce() throws Exception {
      String uri = download("a.mp3");
      AudioCacheService client = this.host.client();
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(client.getPath(uri)).toPath()));
      assertTrue(client.isCached(uri));
      assertEquals(CacheItem.Status.DOWNLOADED, client.getCacheItem(uri).status);
      // The DOWNLOADED broadcast's TO_PATH is the path the map resolves.
      assertEquals(client.getPath(uri), last("DOWNLOADED").getStringExtra("com.bellevio.dag.extra.TO_PATH"));
      assertTrue(results().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
      // The foreground state ends once the job is done.
      assertTrue(shadowOf(client).isForegroundStopped());

      download("a.mp3");
      // A cached URI is answered from the map without a new download.
      assertTrue(results().contains("ALREADY_IN_CACHE"));
      assertFalse(client.isDownloading(uri));
      assertTrue(shadowOf(client).isForegroundStopped());
      // DOWNLOAD with no FROM_URI must still leave the foreground.
      this.host.start(intent("DOWNLOAD"));
      assertTrue(shadowOf(client).isForegroundStopped());

      // unpinned, its file still on disk: the downloader keeps that file
      client.setPinned(uri, false);
      // The entry is expected to be cached again, just as after a fresh download.
      download("a.mp3");
      assertTrue(client.isCached(uri));
      assertTrue(results().contains("DOWNLOADED"));
   }

   @Test
   public void refusedOrFailedDownloadEndsInErrorWithNoFile() throws Exception {
      // Three failures: a page refused for its HTML content type, a 404, and port 1, where nothing
      // listens.
      for (String uri : new String[]{this.base + "page.html", this.base + "missing.mp3", "http://127.0.0.1:1/b.mp3"}) {
         this.host.start(intent("DOWNLOAD", "FROM_URI", uri));
         // The ERROR result names the URI in FILE.
         assertEquals(uri, last("ERROR").getStringExtra("com.bellevio.dag.extra.FILE"));
         String message = last("ERROR").getStringExtra("com.bellevio.dag.extra.ERROR_MESSAGE");
         assertTrue(message, message.contains(uri.endsWith(".html") ? "text/html" : uri.contains("missing") ? "HTTP 404" : "Connection refused"));
         assertEquals(CacheItem.Status.ERROR, this.host.client().getCacheItem(uri).status);
         // The downloader's finally block removed any partial file.
         assertFalse(new File(this.host.client().getPath(uri)).exists());
         // Cleared so that the next round's last finds only its own ERROR.
         this.host.broadcasts.clear();
      }
   }

   @Test
   public void deleteRemovesTheFileOrReportsThePath() throws Exception {
      String uri = download("a.mp3");
      AudioCacheService client = this.host.client();
      String path = client.getPath(uri);
      this.host.broadcasts.clear();
      // DELETED returns both the URI and the removed path.
      this.host.start(intent("DELETE", "FROM_URI", uri));
      Intent deleted = last("DELETED");
      assertEquals(uri, deleted.getStringExtra("com.bellevio.dag.extra.FROM_URI"));
      assertEquals(path, deleted.getStringExtra("com.bellevio.dag.extra.TO_PATH"));
      assertFalse(new File(path).exists());
      assertFalse(client.isCached(uri));

      File folder = new File(client.getCacheDirectory(), "folder");
      // A non-empty folder under the entry's name, which File.delete cannot remove.
      assertTrue(new File(folder, "inside").mkdirs());
      client.cacheMap.setFileName(uri, "folder");
      client.setPinned(uri, true);
      this.host.start(intent("DELETE", "FROM_URI", uri));
      // The delete fails, and the ERROR message names the folder's path while the pinned entry
      // stays cached.
      assertTrue(last("ERROR").getStringExtra("com.bellevio.dag.extra.ERROR_MESSAGE").contains(folder.getAbsolutePath()));
      assertTrue(client.isCached(uri));
   }

   @Test
   public void boundClientSetsAndReadsItsEntries() throws Exception {
      AudioCacheService client = this.host.client();
      List<String> heard = new ArrayList<>();
      // The listener records each change as "uri status".
      client.setStatusListener((uri, status) -> heard.add(uri + " " + status));
      client.setProgressAndStatus("u", 40, CacheItem.Status.DOWNLOADING);
      // Neither this call nor setPinned changes the status, so the listener hears only DOWNLOADING
      // and CANCELLED.
      client.setProgress2("u", 50);
      client.setPinned("u", true);
      client.setStatus("u", CacheItem.Status.CANCELLED);
      this.host.runAll();
      CacheItem item = client.getCacheItem("u");
      assertEquals(50, item.progress);
      // setPinned(true) marks the item cached, and v was never touched.
      assertTrue(item.cached && client.hasItem("u") && !client.hasItem("v"));
      assertEquals(CacheItem.Status.CANCELLED, item.status);
      assertEquals(List.of("u DOWNLOADING", "u CANCELLED"), heard);
      // Each status change also goes out as STATUS_CHANGE, carrying the new status.
      assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra("com.bellevio.dag.extra.STATUS"));
      assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), results());
   }

   @Test
   public void mapPastItsSizeDropsTheOldestEntryAndItsFile() throws Exception {
      AudioCacheService client = this.host.client();
      File old = new File(client.getCacheDirectory(), "old.mp3");
      old.getParentFile().mkdirs();
      // A real file, so eviction has something to delete and report.
      assertTrue(old.createNewFile());
      client.cacheMap.setFileName("old", "old.mp3");
      // After that many new entries the map holds one more than its size, so "old", never used
      // since, is evicted.
      for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
         client.setPinned("new" + i, true);
      }
      this.host.runAll();
      assertFalse(client.hasItem("old"));
      assertFalse(old.exists());
      // The file's path comes back in a DELETED broadcast.
      assertEquals(old.getAbsolutePath(), last("DELETED").getStringExtra("com.bellevio.dag.extra.TO_PATH"));
   }

   @Test
   public void saveAndLoadTheMap() throws Exception {
      String uri = download("s.mp3");
      this.host.start(intent("SAVE_CACHE", "FILENAME", "s.cache"));
      File file = this.host.app.getFileStreamPath("s.cache");
      assertTrue(file.exists());
      // SAVED names the file that was written.
      assertEquals("s.cache", last("SAVED").getStringExtra("com.bellevio.dag.extra.FILENAME"));
      file.delete();
      this.host.broadcasts.clear();
      // Nothing has changed since the last save, so ONLY_IF_CHANGED writes nothing and sends
      // nothing, even though the file is gone.
      this.host.start(intent("SAVE_CACHE", "FILENAME", "s.cache").putExtra("com.bellevio.dag.extra.ONLY_IF_CHANGED", true));
      assertFalse(file.exists());
      assertEquals(List.of(), results());

      this.host.start(intent("SAVE_CACHE", "FILENAME", "s.cache"));
      String path = this.host.client().getPath(uri);
      this.host.stop();
      // Unregistering makes the next host read the file instead of reusing the map.
      AudioCacheService.registerMap("s.cache", null);
      this.host = new ServiceHost();
      this.host.start(intent("START"));
      AudioCacheService client = this.host.client();
      // Switching to s.cache loads it, and the entry and its path survive the round trip.
      client.setCurrentFile("s.cache", false);
      this.host.runAll();
      assertTrue(client.isCached(uri));
      assertEquals(path, client.getPath(uri));
      assertTrue(results().contains("LOADED"));

      this.host.start(intent("LOAD_CACHE", "FILENAME", "missing.cache"));
      // For a missing file, the service's only result is ERROR.
      assertEquals(List.of("ERROR"), results());

      // another file's load, then a second one of it, while "s.cache" stays current
      this.host.start(intent("SAVE_CACHE", "FILENAME", "o.cache"));
      // Each pass unregisters first, so both loads read the file. The uri is cached in o.cache
      // because the current map's entries were saved there.
      for (int i = 0; i < 2; i++) {
         AudioCacheService.registerMap("o.cache", null);
         this.host.start(intent("LOAD_CACHE", "FILENAME", "o.cache"));
         assertTrue(AudioCacheService.findMap("o.cache").isCached(uri));
      }

      // a change made while a save runs is saved by the next ONLY_IF_CHANGED
      this.host.deliver(intent("SAVE_CACHE"));
      // The saver intent the service asked to start.
      Intent saver = shadowOf(this.host.app).getNextStartedService();
      // the saver runs and its SAVED waits on the main looper
      Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onStartCommand(saver, 0, 1);
      for (Looper looper : ShadowLooper.getAllLoopers()) {
         if (looper != Looper.getMainLooper()) {
            shadowOf(looper).idle();
         }
      }
      // Lets the clock move on, so the change below comes at a later time than the save.
      Thread.sleep(2);
      // Made while the saver's SAVED is still pending on the main looper.
      client.setStatus(uri, CacheItem.Status.CANCELLED);
      this.host.runAll();
      this.host.start(intent("SAVE_CACHE").putExtra("com.bellevio.dag.extra.ONLY_IF_CHANGED", true));
      // SAVE_CACHE with no FILENAME wrote the current file, s.cache, and the file includes the
      // change.
      assertEquals(CacheItem.Status.CANCELLED, AudioCacheMap.load(file).getItem(uri).status);
   }

   @Test
   public void mergeAndDeleteJoinsAnOlderFile() throws Exception {
      String uri = download("m.mp3");
      // Saves the downloaded entry into old.cache, then unregisters it so that only the file holds
      // it.
      this.host.start(intent("SAVE_CACHE", "FILENAME", "old.cache"));
      AudioCacheService.registerMap("old.cache", null);
      AudioCacheService client = this.host.client();
      client.setCurrentFile("new.cache", false);
      client.setPinned("kept", true);
      this.host.runAll();
      // The new current map lacks the earlier download.
      assertFalse(client.isCached(uri));
      Intent merge = new Intent(this.host.app, AudioCacheLoader.class)
         .putExtra("com.bellevio.dag.extra.FILENAME", "old.cache")
         .putExtra("com.bellevio.dag.extra.MERGE_AND_DELETE", true);
      this.host.app.startService(merge);
      this.host.runAll();
      // The merge keeps "kept" and adds the URI from old.cache.
      assertTrue(client.isCached(uri) && client.isCached("kept"));
      // MERGE_AND_DELETE removes the merged file and records notfound_old.cache in the service's
      // preferences.
      assertFalse(this.host.app.getFileStreamPath("old.cache").exists());
      assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
      assertEquals("old.cache", last("LOADED").getStringExtra("com.bellevio.dag.extra.FILENAME"));
   }

   @Test
   public void downloadForAnotherCacheFileGoesToItsFile() throws Exception {
      AudioCacheService client = this.host.client();
      client.setCurrentFile("a.cache", false);
      this.host.runAll();
      Intent play = new Intent("play");
      // A broadcast PendingIntent, with the mutability flag newer Android requires, to be sent
      // when the download finishes.
      PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
      String uri = this.base + "u.mp3";
      this.host.deliver(intent("DOWNLOAD", "FROM_URI", uri)
         .putExtra("com.bellevio.dag.extra.AUTOPLAY", true)
         .putExtra("com.bellevio.dag.extra.AUTOPLAY_INTENT", autoplay));
      // The current file changes before the queued download runs.
      client.setCurrentFile("b.cache", false);
      this.host.broadcasts.clear();
      this.host.runAll();
      assertEquals(uri, last("DOWNLOADED").getStringExtra("com.bellevio.dag.extra.FROM_URI"));
      assertTrue(shadowOf(client).isForegroundStopped());
      // The autoplay intent was sent.
      assertEquals("play", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
      // The download was recorded in a.cache, the file that was current when the download was
      // requested.
      AudioCacheMap saved = AudioCacheMap.load(this.host.app.getFileStreamPath("a.cache"));
      assertTrue(saved.isCached(uri));
      assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
   }
}
