/*
 * Counts each greet that actually runs, so tests can tell cached answers apart; forget is empty
 * because its @CacheEvict does the work.
 */
package com.ralnoro.svcs.data.caches.gemfire.example;

import java.util.concurrent.atomic.AtomicInteger;

public class GreetingServiceImpl implements GreetingService {
  private final AtomicInteger calls = new AtomicInteger();

  public String greet(String name) {
    calls.incrementAndGet();
    return name == null ? null : "Hello, " + name;
  }

  public void forget(String name) {
  }

  public int getCalls() {
    return calls.get();
  }
}
