package com.ralnoro.svcs.commons.util;

/**
 * Receives the events of an EventingMap.
 */
public interface EventingMapListener<K,V> {

  void entryAdded(EventingMapEvent<K,V> event);

  void entryUpdated(EventingMapEvent<K,V> event);

  void entryRemoved(EventingMapEvent<K,V> event);
}
