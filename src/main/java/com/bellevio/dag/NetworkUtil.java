/*
 * Checks local interfaces only; no host is contacted.
 */
package com.bellevio.dag;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {
   /**
    * True when a network interface other than loopback is up.
    */
   public static boolean isAvailable() {
      try {
         // Any interface that is up counts, whether or not it reaches the internet.
         for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
               return true;
            }
         }
      } catch (SocketException ex) {
         // no interfaces to read: no network
      }
      return false;
   }
}
