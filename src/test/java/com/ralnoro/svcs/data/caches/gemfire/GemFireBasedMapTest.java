/*
 * Checks that the GemFire-based map keeps its entries in a subregion under "/parent", named after
 * the bean or after an explicit region name, and that it acts as an ordinary Map over that
 * subregion.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class GemFireBasedMapTest extends ExampleContext {
  private static Cache cache;

  @BeforeClass
  public static void beans() {
    cache = context.getBean(Cache.class);
  }

  @Test
  public void keepsEntriesInSubregionNamedAfterBean() {
    // The "sessions" bean keeps its entries under /parent/sessions, so a write through the map can
    // be read straight from the region.
    Map<String, String> sessions = (Map<String, String>) context.getBean("sessions");
    assertNull(sessions.put("s1", "ada"));
    assertEquals("ada", sessions.get("s1"));
    assertEquals("ada", cache.getRegion("/parent/sessions").get("s1"));
    Map.Entry<String, String> entry = sessions.entrySet().iterator().next();
    assertEquals(1, sessions.entrySet().size());
    assertEquals("s1", entry.getKey());
    assertEquals("ada", entry.getValue());
    assertEquals("ada", sessions.remove("s1"));
    assertTrue(sessions.isEmpty());
  }

  @Test
  public void regionNameOverridesBeanNameAndDestroyedRegionReadsEmpty() {
    // The map is built outside Spring, and the explicit region name wins over the bean name, so
    // the region appears as /parent/named and /parent/beanName is never made.
    GemFireBasedMap<String, String> map = new GemFireBasedMap<String, String>();
    map.setBeanName("beanName");
    map.setRegionName("named");
    map.put("k", "v");
    Region<Object, Object> region = cache.getRegion("/parent/named");
    assertEquals("v", region.get("k"));
    assertNull(cache.getRegion("/parent/beanName"));

    // Once the subregion is destroyed under the map, reads return an empty entry set and null
    // instead of failing.
    region.destroyRegion();
    assertTrue(map.entrySet().isEmpty());
    assertNull(map.get("k"));
  }
}
