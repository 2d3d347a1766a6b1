package com.ralnoro.svcs.data.caches.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.distributed.DistributedLockService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * FactoryBean for creating a named DistributedLockService in a Gemfire
 * cluster.
 *
 */
public class GemfireLockServiceFactoryBean implements FactoryBean<DistributedLockService> {
  private static final Logger log = Logger.getLogger(GemfireLockServiceFactoryBean.class);

  private Cache cache;
  private String lockServiceName;
  private DistributedLockService lockService;

  @Required
  public void setCache(Cache cache) {
    this.cache= cache;
  }

  @Required
  public void setLockServiceName(String lockServiceName) {
    this.lockServiceName= lockServiceName;
  }

  /**
   * Synchronized and cached, so the first call creates the service and every later call returns
   * the same one.
   */
  public synchronized DistributedLockService getObject() throws Exception {
    if (lockService != null) return lockService;

    if (log.isDebugEnabled()) log.debug("Creating lock service: "+lockServiceName);
    try {
      lockService = DistributedLockService.create(lockServiceName, cache.getDistributedSystem());
    } catch (IllegalArgumentException iae) {
      log.debug("IllegalArgumentException creating DistributedLockService", iae);

      // It's possible that this was already created. Attempt to look up the lock service and return that. If it
      // isn't found, throw the original exception.
      lockService = DistributedLockService.getServiceNamed(lockServiceName);
      // A null lookup means the failure was not an existing service, for example an invalid name.
      // The original exception propagates and lockService stays null, so a later call retries.
      if (lockService == null) {
        log.error("Couldn't create DistributedLockService", iae);
        throw iae;
      }
    }

    return lockService;
  }

  public Class<?> getObjectType() {
    return DistributedLockService.class;
  }

  /**
   * Matches the caching in getObject, so Spring holds one instance.
   */
  public boolean isSingleton() {
    return true;
  }
}
