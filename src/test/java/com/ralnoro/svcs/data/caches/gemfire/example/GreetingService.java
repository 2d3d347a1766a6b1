package com.ralnoro.svcs.data.caches.gemfire.example;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * A caller's service whose results are cached in the "greetings" cache.
 */
public interface GreetingService {

  @Cacheable("greetings")
  String greet(String name);

  @CacheEvict("greetings")
  void forget(String name);

  /** How often greet ran, that is, was not answered from the cache. */
  int getCalls();
}
