/*
 * Checks the "lock" bean against the java.util.concurrent.locks.Lock contract: exclusion across
 * threads, timed tryLock, interruptible locking, and the refusal of conditions.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.data.caches.gemfire.example.ExampleContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.BeforeClass;
import org.junit.Test;

public class GemfireLockTest extends ExampleContext {
  private static Lock lock;

  @BeforeClass
  public static void beans() {
    lock = context.getBean("lock", Lock.class);
  }

  /**
   * Runs tryLock on a new thread and joins it, so the result shows whether a thread other than the
   * caller could take the lock. On success it unlocks at once, leaving the lock free.
   */
  private static boolean tryLockFromOtherThread() throws InterruptedException {
    final boolean[] got = new boolean[1];
    Thread other = new Thread() {
      public void run() {
        got[0] = lock.tryLock();
        if (got[0]) {
          lock.unlock();
        }
      }
    };
    other.start();
    other.join();
    return got[0];
  }

  @Test
  public void anotherThreadIsRefusedWhileHeld() throws Exception {
    lock.lock();
    try {
      assertFalse(tryLockFromOtherThread());
    } finally {
      lock.unlock();
    }
    assertTrue(tryLockFromOtherThread());
  }

  @Test
  public void timedTryLockWaitsThenSucceedsOnceFree() throws Exception {
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    Thread holder = new Thread() {
      public void run() {
        lock.lock();
        held.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        lock.unlock();
      }
    };
    holder.start();
    // Waits until the holder thread really owns the lock before timing the attempt.
    held.await();
    long start = System.nanoTime();
    assertFalse(lock.tryLock(1, TimeUnit.SECONDS));
    // The full one-second wait must have elapsed before tryLock gave up; the check allows 900 ms
    // as its lower bound.
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
    release.countDown();
    holder.join();
    assertTrue(lock.tryLock(5, TimeUnit.SECONDS));
    lock.unlock();
  }

  @Test
  public void lockInterruptiblyThrowsWhenInterrupted() throws Exception {
    final boolean[] interrupted = new boolean[1];
    Thread waiter = new Thread() {
      public void run() {
        try {
          lock.lockInterruptibly();
          lock.unlock();
        } catch (InterruptedException e) {
          interrupted[0] = true;
        }
      }
    };
    lock.lock();
    try {
      waiter.start();
      // Spins while the waiter is NEW or RUNNABLE, so the interrupt below is sent only after the
      // waiter has left those states, that is, once it is waiting inside lockInterruptibly.
      while (waiter.getState() == Thread.State.NEW || waiter.getState() == Thread.State.RUNNABLE) {
        Thread.yield();
      }
      waiter.interrupt();
      waiter.join(5000);
      assertTrue(interrupted[0]);
    } finally {
      lock.unlock();
      // Joins again with no time limit, in case the waiter had not finished within the five-second
      // join above.
      waiter.join();
    }
  }

  @Test(expected = UnsupportedOperationException.class)
  public void conditionsAreNotSupported() {
    lock.newCondition();
  }
}
