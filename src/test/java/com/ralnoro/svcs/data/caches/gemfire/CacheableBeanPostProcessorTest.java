/*
 * Checks that the cacheable bean post-processor creates a GemFire region, in the example context's
 * cache, for each cache name in the annotations of a bean it processes. One test finds the region
 * made for the proxied greeting service and checks that its scope is local. The other hands the
 * processor a plain object, then the Reports class below, whose annotations name one existing
 * region and one missing region.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;
import com.ralnoro.svcs.data.caches.gemfire.example.GreetingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;

public class CacheableBeanPostProcessorTest extends ExampleContext {
  private static Cache cache;

  @Cacheable("reports")
  public static class Reports {
    @CachePut("audits")
    public String audit(String id) {
      return id;
    }
  }

  @BeforeClass
  public static void beans() {
    cache = context.getBean(Cache.class);
  }

  @Test
  public void createsRegionForCacheNameOfProxiedBean() {
    assertTrue(AopUtils.isAopProxy(context.getBean(GreetingService.class)));
    Region<?, ?> greetings = cache.getRegion("greetings");
    assertNotNull(greetings);
    assertEquals(Scope.LOCAL, greetings.getAttributes().getScope());
  }

  @Test
  public void createsMissingRegionsOnlyForAnnotatedBeans() {
    CacheableBeanPostProcessor processor = context.getBean(CacheableBeanPostProcessor.class);
    int regions = cache.rootRegions().size();
    Object plain = new Object();
    // An object without cache annotations comes back as the same instance and adds no root region.
    assertSame(plain, processor.postProcessAfterInitialization(plain, "plain"));
    assertEquals(regions, cache.rootRegions().size());

    // The region is created as REPLICATE ahead of time, so the assertSame below shows the
    // processor keeps an existing region instead of replacing it.
    Region<Object, Object> reports = cache.createRegionFactory(RegionShortcut.REPLICATE).create("reports");
    processor.postProcessAfterInitialization(new Reports(), "reports");
    assertSame(reports, cache.getRegion("reports"));
    assertNotNull(cache.getRegion("audits"));
  }
}
