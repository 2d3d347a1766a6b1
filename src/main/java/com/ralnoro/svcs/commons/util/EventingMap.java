package com.ralnoro.svcs.commons.util;

import java.util.Map;

/**
 * A Map that tells its listeners of the entries added, updated and removed.
 */
public interface EventingMap<K,V> extends Map<K,V> {

  void addListener(EventingMapListener<K,V> listener);
}
