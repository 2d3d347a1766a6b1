/*
 * Checks the distributed eviction cache manager layered over the example's GemFire cache manager.
 * Values stay in a local map, while the "greetings" region holds only a marker per key. An evict
 * or clear through any manager empties the shared region, and destroy removes the markers a
 * manager added. A get must wait for a put of the same key that is still in progress.
 * secondManager builds another manager over the same delegate, so two managers share one region.
 */
package com.ralnoro.svcs.data.caches.gemfire.springframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;
import com.ralnoro.svcs.data.caches.gemfire.example.GreetingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.CacheManager;

public class DistributedEvictionCacheManagerTest extends ExampleContext {
  private static GreetingService service;
  private static Region<Object, Object> delegate;

  @BeforeClass
  public static void beans() {
    service = context.getBean(GreetingService.class);
    delegate = context.getBean(Cache.class).getRegion("greetings");
  }

  /**
   * A manager built outside Spring shares the delegate's regions but keeps its own local values,
   * so tests can show what one manager's actions do to the other.
   */
  private static DistributedEvictionCacheManager secondManager() {
    DistributedEvictionCacheManager manager = new DistributedEvictionCacheManager();
    manager.setDelegateCacheManager(context.getBean("gemfireCacheManager", CacheManager.class));
    return manager;
  }

  @Test
  public void answersFromLocalValueWhileDelegateHoldsMarker() {
    int calls = service.getCalls();
    assertEquals("Hello, Ada", service.greet("Ada"));
    assertEquals("Hello, Ada", service.greet("Ada"));
    assertEquals(calls + 1, service.getCalls());
    // The region holds the same marker string for every key instead of the greeting, so all its
    // values collapse to one element in the set.
    assertEquals(Collections.singleton("com.ralnoro.svcs.CachedObject"), new HashSet<Object>(delegate.values()));

    // A null result is cached too: the second null greet does not run the service, so the pair
    // raises the count by only one.
    assertNull(service.greet(null));
    assertNull(service.greet(null));
    assertEquals(calls + 2, service.getCalls());
  }

  @Test
  public void evictOrClearFromAnyManagerDropsEveryEntry() {
    service.greet("Bob");
    service.greet("Cy");
    int calls = service.getCalls();
    // Evicting one key empties the whole shared region, so even "Cy" is computed again on the next
    // greet.
    service.forget("Bob");
    assertTrue(delegate.isEmpty());
    service.greet("Cy");
    assertEquals(calls + 1, service.getCalls());

    // A clear through a different manager also reaches the bean's cache, which shows because "Cy"
    // runs again.
    secondManager().getCache("greetings").clear();
    service.greet("Cy");
    assertEquals(calls + 2, service.getCalls());
  }

  @Test
  public void destroyRemovesOwnMarkers() throws Exception {
    int size = delegate.size();
    DistributedEvictionCacheManager manager = secondManager();
    // One put through the new manager adds one marker to the shared region, and destroy takes away
    // exactly that one.
    manager.getCache("greetings").put("only-here", "value");
    assertEquals(size + 1, delegate.size());
    manager.destroy();
    assertEquals(size, delegate.size());
  }

  @Test
  public void getWaitsForPutInProgress() throws Exception {
    final CountDownLatch inPut = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final DistributedEvictionCache cache = (DistributedEvictionCache) secondManager().getCache("greetings");
    // The local map's put blocks until released, which keeps the writer inside its put for the key
    // while the reader asks for it.
    cache.setLocalMap(new HashMap<Object, Object>() {
      public Object put(Object key, Object value) {
        inPut.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return super.put(key, value);
      }
    });
    Thread writer = new Thread() {
      public void run() {
        cache.put("in-progress", "value");
      }
    };
    writer.start();
    inPut.await();
    final Object[] read = new Object[1];
    Thread reader = new Thread() {
      public void run() {
        read[0] = cache.get("in-progress");
      }
    };
    reader.start();
    // Spins until the reader is BLOCKED, showing that get waits on the writer instead of reading
    // too early; isAlive ends the loop if the reader has already finished.
    while (reader.getState() != Thread.State.BLOCKED && reader.isAlive()) {
      Thread.yield();
    }
    release.countDown();
    writer.join();
    reader.join();
    // get returns a ValueWrapper, and the reader must see the value the writer was still putting
    // when the read began.
    assertEquals("value", ((org.springframework.cache.Cache.ValueWrapper) read[0]).get());
    // Clears the cache so the marker for "in-progress" does not stay in the shared region for
    // other tests.
    cache.clear();
  }
}
