/*
 * Adapts a named Gemfire DistributedLockService lock to java.util.concurrent.locks.Lock. Every
 * instance with the same lockName on the same service contends for one distributed lock. Each
 * method passes the name plus a wait time and the configured lease time to the service. lockName
 * and lockService must be set before any call; conditions are not supported.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import com.gemstone.gemfire.distributed.DistributedLockService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of a Lock that uses a Gemfire DistributedLockService to
 * manage an exclusive lock.
 *
 */
public class GemfireLock implements Lock {
  private static final Logger log = Logger.getLogger(GemfireLock.class);
  private String lockName;
  private DistributedLockService lockService;
  // lease time, in ms. -1 is infinite.
  private long leaseTime = -1;

  @Required
  public void setLockName(String name) {
    this.lockName= name;
  }

  @Required
  public void setLockService(DistributedLockService lockService) {
    this.lockService= lockService;
  }

  /**
   * The lease limits how long a granted lock is held before the service releases it; the default
   * -1 keeps it until unlock.
   */
  public void setLockLeaseTime(long leaseTime) {
    this.leaseTime= leaseTime;
  }

  public void lock() {
    if (log.isDebugEnabled()) {
      log.debug("Acquiring lock: "+lockName);
    }
    // A wait time of -1 waits indefinitely, so this blocks until granted; the boolean result is
    // not checked.
    this.lockService.lock(this.lockName, -1l, this.leaseTime);
    if (log.isDebugEnabled()) {
      log.debug("Acquired lock: "+lockName);
    }
  }

  public void lockInterruptibly() throws InterruptedException {
    this.lockService.lockInterruptibly(this.lockName, -1l, this.leaseTime);
  }

  public boolean tryLock() {
    if (log.isDebugEnabled()) {
      log.debug("Trying to acquire lock: "+lockName);
    }
    // A wait time of 0 makes a single attempt and returns false at once if the lock is held
    // elsewhere.
    return this.lockService.lock(this.lockName, 0, this.leaseTime);
  }

  public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
    if (log.isDebugEnabled()) {
      log.debug("Trying to acquire lock: "+lockName);
    }
    // The wait is converted to milliseconds, for example tryLock(2, SECONDS) waits up to 2000 ms.
    return this.lockService.lock(this.lockName, unit.toMillis(time), this.leaseTime);
  }

  public void unlock() {
    if (log.isDebugEnabled()) {
      log.debug("Unlocking lock: "+lockName);
    }
    this.lockService.unlock(this.lockName);
    if (log.isDebugEnabled()) {
      log.debug("Unlocked lock: "+lockName);
    }
  }

  public Condition newCondition() {
    // Throw an exception indicating this class does not implement conditions.
    throw new UnsupportedOperationException("Conditions not implemented for GemfireLock.");
  }
}
