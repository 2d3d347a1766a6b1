/*
 * Checks that the lock service factory bean creates the GemFire distributed lock service named
 * "exampleLocks", and that a second factory for that name returns the same service.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import static org.junit.Assert.assertSame;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.distributed.DistributedLockService;
import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;

import org.junit.Test;

public class GemfireLockServiceFactoryBeanTest extends ExampleContext {

  @Test
  public void createsNamedServiceOnce() throws Exception {
    DistributedLockService service = context.getBean("lockService", DistributedLockService.class);
    assertSame(service, DistributedLockService.getServiceNamed("exampleLocks"));
    // The "&" prefix fetches the factory bean itself, and its getObject must return the registered
    // service, not a new one.
    assertSame(service, context.getBean("&lockService", GemfireLockServiceFactoryBean.class).getObject());
  }

  @Test
  public void fallsBackToExistingServiceWhenCreateRefuses() throws Exception {
    DistributedLockService existing = context.getBean("lockService", DistributedLockService.class);
    // This factory is not a Spring bean, so its cache and name are set by hand; because the name
    // is already taken, it must return the existing service.
    GemfireLockServiceFactoryBean second = new GemfireLockServiceFactoryBean();
    second.setCache(context.getBean(Cache.class));
    second.setLockServiceName("exampleLocks");
    assertSame(existing, second.getObject());
  }
}
