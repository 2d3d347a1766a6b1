/*
 * Runs the example end to end. It loads the Spring context, then uses the cached greeting service,
 * the region-backed map, the eventing map with a listener, and the lock in turn, printing what
 * each gives back. The cache bean is fetched before the try block, so the finally block can still
 * close it after closing the context, even if a step fails.
 */
package com.ralnoro.svcs.data.caches.gemfire.example;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.commons.util.EventingMapEvent;
import com.ralnoro.svcs.commons.util.EventingMapListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads example-context.xml, uses each part of the library once and prints what came back.
 */
public class Example {
  /**
   * The same classpath location is used by ExampleContext, so the tests and main load the same
   * beans.
   */
  public static final String CONTEXT = "com/ralnoro/svcs/data/caches/gemfire/example/example-context.xml";

  public static void main(String[] args) throws Exception {
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
    Cache cache = context.getBean("gemfireCache", Cache.class);
    try {
      GreetingService service = context.getBean(GreetingService.class);
      // The second greet with the same name is expected to come from the cache, so on a fresh
      // context the call count printed is 1.
      System.out.println("greet(Ada): " + service.greet("Ada") + ", again: " + service.greet("Ada")
          + "; the service ran " + service.getCalls() + " time(s)");
      for (Region<?, ?> region : cache.rootRegions()) {
        System.out.println("region " + region.getFullPath() + " holds " + region.values());
      }

      Map<String, String> sessions = (Map<String, String>) context.getBean("sessions");
      sessions.put("s1", "ada");
      sessions.put("s2", "bob");
      System.out.println("map entries: " + sessions + "; region /parent/sessions holds "
          + cache.getRegion("/parent/sessions").values());

      EventingMap<String, String> eventingMap = (EventingMap<String, String>) context.getBean("eventingMap");
      // Three events are expected, one each for the first put, the second put and the remove. The
      // latch lets main wait for them, since they may come after the writes return.
      final CountDownLatch events = new CountDownLatch(3);
      eventingMap.addListener(new EventingMapListener<String, String>() {
        public void entryAdded(EventingMapEvent<String, String> event) { print(event); }
        public void entryUpdated(EventingMapEvent<String, String> event) { print(event); }
        public void entryRemoved(EventingMapEvent<String, String> event) { print(event); }
        private void print(EventingMapEvent<String, String> event) {
          System.out.println("listener got " + event.getType() + " " + event.getKey() + "=" + event.getValue());
          events.countDown();
        }
      });
      eventingMap.put("k", "v1");
      eventingMap.put("k", "v2");
      eventingMap.remove("k");
      // After ten seconds await gives up even if fewer events came, and the example carries on
      // without checking.
      events.await(10, TimeUnit.SECONDS);

      final Lock lock = context.getBean("lock", Lock.class);
      lock.lock();
      final AtomicBoolean otherGotIt = new AtomicBoolean();
      Thread other = new Thread() {
        public void run() {
          // Main still holds the lock here, so this tryLock is expected to return false, and the
          // thread then has nothing to release.
          otherGotIt.set(lock.tryLock());
        }
      };
      other.start();
      other.join();
      // The lock is released only after the other thread is joined, so that thread's attempt
      // always found it held.
      lock.unlock();
      System.out.println("lock held here; another thread's tryLock: " + otherGotIt.get());

      // forget evicts "Ada" from the greetings cache, so the next greet runs the service again and
      // the count rises by one.
      service.forget("Ada");
      System.out.println("after forget(Ada), greet(Ada): " + service.greet("Ada") + "; the service ran "
          + service.getCalls() + " time(s)");
    } finally {
      context.close();
      // Closes the cache only if closing the context has not already done so.
      if (!cache.isClosed()) {
        cache.close();
      }
      System.out.println("context closed, cache closed: " + cache.isClosed());
    }
  }
}
