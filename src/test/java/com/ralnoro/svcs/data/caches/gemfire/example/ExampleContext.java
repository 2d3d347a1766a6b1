package com.ralnoro.svcs.data.caches.gemfire.example;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the example's context, with its own cache, for each test class.
 */
public abstract class ExampleContext {
  protected static ClassPathXmlApplicationContext context;

  @BeforeClass
  public static void load() {
    context = new ClassPathXmlApplicationContext(Example.CONTEXT);
  }

  @AfterClass
  public static void close() {
    context.close();
  }
}
