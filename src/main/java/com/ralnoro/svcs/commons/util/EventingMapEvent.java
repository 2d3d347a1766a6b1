package com.ralnoro.svcs.commons.util;

/**
 * An entry of an EventingMap that was added, updated or removed.
 */
public class EventingMapEvent<K,V> {

  public enum EventType { ADDED, UPDATED, REMOVED }

  private final K key;
  private final V value;
  private final EventType type;

  public EventingMapEvent(K key, V value, EventType type) {
    this.key = key;
    this.value = value;
    this.type = type;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }

  public EventType getType() {
    return type;
  }
}
