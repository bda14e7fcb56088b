/*
 * Runs AudioCacheService under Robolectric from a script of steps, printing every local broadcast
 * that comes back. The run method turns each step either into an intent, sent through deliver or
 * started like any other service, or into a reflective method call through call on the object that
 * client returns. After each group, runAll drains every looper and every queued service start. The
 * controller is built only by the first deliver, so client and call need a service intent to have
 * been delivered first. The printer receiver records broadcasts into a list that tests can read
 * afterwards.
 */
package com.bellevio.dag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, a stand-in for Android's part: runs AudioCacheService under Robolectric. It starts
 * the service with the intents of the system property "intents" (action and extras by their short
 * names), starts each service that the code starts, runs the loopers until all work has ended
 * after each group of steps (groups are separated by ';', steps within a group by '&') and prints
 * each local broadcast. A step in lower case is a bound client's call of the service's method of
 * that name, or else its map's ("setCurrentFile a.cache false", "isCached URI"), whose result it
 * prints; "AudioCacheLoader EXTRAS" starts the loader as another part of the app would. At the
 * end it destroys the service. Out of the default test run:
 * mvn -q test -Dtest=ServiceHost -Dintents="START; DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3"
 * The tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
   /**
    * Shared start of every action and extra name; shortName strips it for printing.
    */
   static final String PREFIX = "com.bellevio.dag.";
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Every broadcast the printer received, in order of arrival.
    */
   final List<Intent> broadcasts = new ArrayList<>();
   /**
    * Null until the first deliver; after that one service instance receives all later intents.
    */
   ServiceController<AudioCacheService> controller;
   private final BroadcastReceiver printer = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         broadcasts.add(intent);
         // For example, an action of PREFIX + "AudioCache.broadcast.SAVED" prints as
         // "AudioCache.broadcast.SAVED".
         StringBuilder line = new StringBuilder(shortName(intent.getAction()));
         // An intent without extras prints its action alone.
         for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new ArrayList<String>()) {
            line.append(' ').append(shortName(key)).append('=').append(intent.getExtras().get(key));
         }
         System.out.println(line);
      }
   };

   public ServiceHost() {
      // AsyncTask work (FileDeleter) runs where it is started; its result comes on the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      IntentFilter filter = new IntentFilter();
      // IntentFilter matching requires each category on an intent to be in the filter, so this
      // lets intents carrying the default category match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registers 5 parts × 11 results, 55 actions. Broadcasts outside this set are not printed.
      for (String part : new String[]{"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
         for (String result : new String[]{"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE",
               "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + part + ".broadcast." + result);
         }
      }
      // Registered in the constructor so no broadcast from the first step is missed; stop
      // unregisters it.
      LocalBroadcastManager.getInstance(this.app).registerReceiver(this.printer, filter);
   }

   @Test
   public void run() throws Exception {
      for (String group : System.getProperty("intents", "START").split(";")) {
         for (String step : group.split("&")) {
            String[] words = step.trim().split("\\s+");
            // The case of the first letter chooses the path: "isCached URI" is a call, and
            // "DOWNLOAD ..." becomes an intent.
            if (Character.isLowerCase(words[0].charAt(0))) {
               System.out.println(step.trim() + " -> " + call(words));
               continue;
            }
            boolean loader = words[0].equals("AudioCacheLoader");
            Intent intent = loader ? new Intent(this.app, AudioCacheLoader.class)
               : new Intent(this.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + words[0]);
            for (int i = 1; i < words.length; i++) {
               // The limit of 2 keeps a value that itself contains '=' whole. Every word after the
               // first must contain '='.
               String[] extra = words[i].split("=", 2);
               if (extra[1].equals("true") || extra[1].equals("false")) {
                  intent.putExtra(PREFIX + "extra." + extra[0], Boolean.parseBoolean(extra[1]));
               } else {
                  intent.putExtra(PREFIX + "extra." + extra[0], extra[1]);
               }
            }
            // The loader is only queued here and is created in runAll; all service steps reach the
            // one controller.
            if (loader) {
               this.app.startService(intent);
            } else {
               deliver(intent);
            }
         }
         // Draining once per group lets every '&' step of a group be handed over before any queued
         // work runs.
         runAll();
      }
      stop();
   }

   /**
    * Creates the service at its first intent and hands it the intent.
    */
   void deliver(Intent intent) {
      if (this.controller == null) {
         // The service is created with the first intent, and the status listener is set only once.
         this.controller = Robolectric.buildService(AudioCacheService.class, intent).create();
         client().setStatusListener((uri, status) -> System.out.println("StatusListener " + uri + " " + status));
      }
      this.controller.withIntent(intent).startCommand(0, 1);
   }

   /**
    * Delivers one intent and drains all resulting work, for tests.
    */
   void start(Intent intent) throws Exception {
      deliver(intent);
      runAll();
   }

   /**
    * What a bound client gets from onBind.
    */
   @SuppressWarnings("unchecked")
   AudioCacheService client() {
      return ((ServiceBinder<AudioCacheService>) this.controller.get().onBind(new Intent())).getService();
   }

   /**
    * A bound client's call of the method named by the first word, the service's or else its
    * map's, with the other words as its arguments.
    */
   Object call(String[] words) throws Exception {
      AudioCacheService service = client();
      // The service is searched before its map, so a service method wins over a map method with
      // the same name and argument count. Only declared methods are found, not inherited ones.
      for (Object target : new Object[]{service, service.cacheMap}) {
         for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
               Class<?>[] types = method.getParameterTypes();
               Object[] args = new Object[types.length];
               for (int i = 0; i < args.length; i++) {
                  String word = words[i + 1];
                  // Each word is converted to its parameter's type. With parameters (String,
                  // boolean), "a.cache false" becomes ("a.cache", Boolean.FALSE).
                  args[i] = types[i] == boolean.class ? Boolean.valueOf(word) : types[i] == int.class ? Integer.valueOf(word)
                     : types[i] == CacheItem.Status.class ? CacheItem.Status.valueOf(word) : word;
               }
               // Makes private methods callable too.
               method.setAccessible(true);
               return method.invoke(target, args);
            }
         }
      }
      throw new IllegalArgumentException("no such method: " + words[0]);
   }

   /**
    * Idles every looper and starts each service that was started, until no work is left.
    */
   void runAll() throws Exception {
      boolean busy = true;
      while (busy) {
         // One pass idles every looper, then marks the loop busy while the main looper still has
         // work. Every queued service start also makes it busy, because started services may post
         // more work.
         for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
         }
         busy = !shadowOf(Looper.getMainLooper()).isIdle();
         for (Intent next; (next = shadowOf(this.app).getNextStartedService()) != null; busy = true) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // These controllers are not kept, so stop never destroys them.
            Robolectric.buildService(type, next).create().startCommand(0, 1);
         }
      }
   }

   /**
    * Destroys the service, as Android does when it is stopped, and stops printing.
    */
   void stop() throws Exception {
      if (this.controller != null) {
         this.controller.destroy();
         // Draining after destroy lets work posted by onDestroy, and its broadcasts, still print
         // before the receiver is removed.
         runAll();
      }
      LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.printer);
   }

   static String shortName(String name) {
      // The extra prefix must go first. Removing PREFIX first would turn PREFIX + "extra.X" into
      // "extra.X".
      return name.replace(PREFIX + "extra.", "").replace(PREFIX, "");
   }
}
