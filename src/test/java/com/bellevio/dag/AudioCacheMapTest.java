/*
 * Checks the map on its own: merge precedence and copying, eviction order, and unique file names.
 */
package com.bellevio.dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
   @Test
   public void mergeTakesTheOtherMapsEntryForTheSameUri() {
      AudioCacheMap map = new AudioCacheMap(10, null);
      AudioCacheMap newer = new AudioCacheMap(10, null);
      map.setFileName("a", "old.mp3");
      map.setCached("b", true);
      newer.setFileName("a", "new.mp3");
      map.mergeFrom(newer);
      assertEquals("new.mp3", map.getFileName("a"));
      assertTrue(map.isCached("b"));
      newer.setCached("a", true);
      // The merge copied the entry, so a later change to newer does not reach map.
      assertFalse(map.isCached("a"));
   }

   @Test
   public void leastRecentlyUsedIsDroppedAndFileNamesStayUnique() {
      List<String> reported = new ArrayList<>();
      AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reported.add(key));
      map.setFileName("http://h/a.mp3", map.createFileName("http://h/a.mp3"));
      map.setFileName("http://k/a.mp3", map.createFileName("http://k/a.mp3"));
      // Both URIs end in a.mp3, so the second finds the name held and gets the 1 prefix.
      assertEquals("a.mp3", map.getFileName("http://h/a.mp3"));
      assertEquals("1_a.mp3", map.getFileName("http://k/a.mp3"));
      // getFileName already read both entries; this get makes h the most recent, so k is now the
      // eldest.
      map.getItem("http://h/a.mp3");
      // A third entry, with a size of 2, evicts k.
      map.setCached("c", true);
      assertTrue(map.hasItem("http://h/a.mp3"));
      assertFalse(map.hasItem("http://k/a.mp3"));
      // the dropped entry had no file on disk: nothing is deleted or reported
      assertEquals(List.of(), reported);
   }
}
