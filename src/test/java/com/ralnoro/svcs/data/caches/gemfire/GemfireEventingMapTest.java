/*
 * Checks the GemFire-backed eventing map from the example context. Its listeners must get added,
 * updated and removed events in write order. Its writes must reach the region with an empty
 * security context, and afterwards the caller's own context must be put back. Events may arrive
 * after the write returns, so the first test collects them in a blocking queue and polls with a
 * timeout. The second test records the authentication seen by a GemFire listener placed directly
 * on the "eventRegion" bean.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.ralnoro.svcs.commons.util.EventingMapEvent;
import com.ralnoro.svcs.commons.util.EventingMapListener;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class GemfireEventingMapTest extends ExampleContext {
  private static GemfireEventingMap<String, String> map;

  @BeforeClass
  public static void beans() {
    map = (GemfireEventingMap<String, String>) context.getBean("eventingMap");
  }

  @Test
  public void listenersGetAddedUpdatedAndRemoved() throws Exception {
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    map.addListener(new EventingMapListener<String, String>() {
      public void entryAdded(EventingMapEvent<String, String> event) { keep("added", event); }
      public void entryUpdated(EventingMapEvent<String, String> event) { keep("updated", event); }
      public void entryRemoved(EventingMapEvent<String, String> event) { keep("removed", event); }
      // events of the other test's writes may still be on their way
      private void keep(String call, EventingMapEvent<String, String> event) {
        if ("k".equals(event.getKey())) {
          events.add(call + " " + event.getType() + " " + event.getKey() + "=" + event.getValue());
        }
      }
    });
    map.put("k", "v1");
    map.put("k", "v2");
    map.remove("k");
    // The order follows the writes: the put of a new key gives ADDED with v1, the second put gives
    // UPDATED with v2, and the remove gives REMOVED carrying the last value, v2.
    assertEquals("added ADDED k=v1", events.poll(10, TimeUnit.SECONDS));
    assertEquals("updated UPDATED k=v2", events.poll(10, TimeUnit.SECONDS));
    assertEquals("removed REMOVED k=v2", events.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void writesRunWithClearedSecurityContext() {
    final List<Authentication> seen = Collections.synchronizedList(new ArrayList<Authentication>());
    // The listener sits on the region beneath the eventing map, so it records the security context
    // in force during the region write itself.
    Region<String, String> region = (Region<String, String>) context.getBean("eventRegion");
    region.getAttributesMutator().addCacheListener(new CacheListenerAdapter<String, String>() {
      public void afterCreate(EntryEvent<String, String> event) {
        seen.add(SecurityContextHolder.getContext().getAuthentication());
      }
      public void afterDestroy(EntryEvent<String, String> event) {
        seen.add(SecurityContextHolder.getContext().getAuthentication());
      }
    });
    SecurityContext authenticated = new SecurityContextImpl();
    authenticated.setAuthentication(new UsernamePasswordAuthenticationToken("ada", "secret"));
    // An authenticated context is installed so that any authentication carried into a write would
    // show up in the list.
    SecurityContextHolder.setContext(authenticated);
    try {
      map.put("a", "1");
      // After each write the holder must hold the very same context instance as before, not just
      // an equal one.
      assertSame(authenticated, SecurityContextHolder.getContext());
      map.remove("a");
      assertSame(authenticated, SecurityContextHolder.getContext());
      map.putAll(Collections.singletonMap("b", "2"));
      assertSame(authenticated, SecurityContextHolder.getContext());
      // Three writes give three callbacks: put "a" fires afterCreate, remove "a" fires
      // afterDestroy and putAll of "b" fires afterCreate, each seeing null authentication.
      assertEquals(Collections.nCopies(3, (Authentication) null), seen);

      // When the caller's context is empty, the test only expects the holder afterwards to hold
      // some other instance with no authentication.
      SecurityContext anonymous = new SecurityContextImpl();
      SecurityContextHolder.setContext(anonymous);
      map.put("c", "3");
      assertNotSame(anonymous, SecurityContextHolder.getContext());
      assertNull(SecurityContextHolder.getContext().getAuthentication());
    } finally {
      // Clears the holder so the authenticated context does not carry over into later tests on
      // this thread.
      SecurityContextHolder.clearContext();
    }
  }
}
