package com.ralnoro.svcs.data.caches.gemfire.springframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;
import com.ralnoro.svcs.data.caches.gemfire.example.GreetingService;

import java.util.Collections;
import java.util.HashSet;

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
    assertEquals(Collections.singleton("com.ralnoro.svcs.CachedObject"), new HashSet<Object>(delegate.values()));

    assertNull(service.greet(null));
    assertNull(service.greet(null));
    assertEquals(calls + 2, service.getCalls());
  }

  @Test
  public void evictOrClearFromAnyManagerDropsEveryEntry() {
    service.greet("Bob");
    service.greet("Cy");
    int calls = service.getCalls();
    service.forget("Bob");
    assertTrue(delegate.isEmpty());
    service.greet("Cy");
    assertEquals(calls + 1, service.getCalls());

    secondManager().getCache("greetings").clear();
    service.greet("Cy");
    assertEquals(calls + 2, service.getCalls());
  }

  @Test
  public void destroyRemovesOwnMarkers() throws Exception {
    int size = delegate.size();
    DistributedEvictionCacheManager manager = secondManager();
    manager.getCache("greetings").put("only-here", "value");
    assertEquals(size + 1, delegate.size());
    manager.destroy();
    assertEquals(size, delegate.size());
  }
}
