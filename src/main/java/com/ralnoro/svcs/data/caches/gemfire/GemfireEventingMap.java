/*
 * Exposes a Gemfire Region as an EventingMap, with reads and writes passed straight to the region.
 * The constructor registers this object as a cache listener on that region. Each later create,
 * update or destroy event is turned into an EventingMapEvent and handed to the TaskExecutor. The
 * executor calls every listener added through addListener on its own thread, with this code's
 * class loader as the context loader. put, remove and putAll run the region call with an emptied
 * Spring Security context and restore the caller's context afterwards.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.commons.util.EventingMapEvent;
import com.ralnoro.svcs.commons.util.EventingMapListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class GemfireEventingMap<K,V>
    extends CacheListenerAdapter<K,V>
    implements EventingMap<K,V>, CacheListener<K,V> {
  private final static Logger logger = Logger.getLogger(GemfireEventingMap.class);

  private Region<K,V> region;
  /**
   * A copy-on-write list lets addListener run while executor threads iterate it; each dispatch
   * walks a snapshot, so a listener added mid-dispatch is first called on a later event.
   */
  private List<EventingMapListener<K,V>> listeners = new CopyOnWriteArrayList<EventingMapListener<K,V>>();
  private TaskExecutor taskExecutor;


  public GemfireEventingMap(Region<K, V> region, TaskExecutor taskExecutor) {
    this.region = region;
    this.taskExecutor = taskExecutor;
    // From here on every region entry change triggers dispatch. Events that arrive before any
    // addListener call reach no listener and are not replayed.
    this.region.getAttributesMutator().addCacheListener(this);
  }

  public void addListener(EventingMapListener<K, V> listener) {
    this.listeners.add(listener);
  }



  public int size() {
    return region.size();
  }

  public boolean isEmpty() {
    return region.isEmpty();
  }

  public boolean containsKey(Object key) {
    return region.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return region.containsValue(value);
  }

  public V get(Object key) {
    return region.get(key);
  }

  public V put(K key, V value) {
    // The caller's context is captured, then cleared so region.put runs on this thread with no
    // authentication. It is put back only if it held an authentication; otherwise the thread keeps
    // the cleared context. remove and putAll follow the same steps.
    SecurityContext sc = SecurityContextHolder.getContext();
    try {
      SecurityContextHolder.clearContext();
      return region.put(key, value);
    } finally {
      if (null != sc.getAuthentication()) {
        SecurityContextHolder.setContext(sc);
      }
    }
  }

  public V remove(Object key) {
    SecurityContext sc = SecurityContextHolder.getContext();
    try {
      SecurityContextHolder.clearContext();
      return region.remove(key);
    } finally {
      if (null != sc.getAuthentication()) {
        SecurityContextHolder.setContext(sc);
      }
    }
  }

  public void putAll(Map<? extends K, ? extends V> map) {
    SecurityContext sc = SecurityContextHolder.getContext();
    try {
      SecurityContextHolder.clearContext();
      region.putAll(map);
    } finally {
      if (null != sc.getAuthentication()) {
        SecurityContextHolder.setContext(sc);
      }
    }
  }

  /**
   * Unlike the writes above, clear runs under the caller's security context unchanged.
   */
  public void clear() {
    region.clear();
  }

  public Set<K> keySet() {
    return region.keySet();
  }

  public Collection<V> values() {
    return region.values();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return region.entrySet();
  }

  /**
   * The key and new value are read on the Gemfire callback thread, but listeners run later on the
   * executor. With a multi-threaded executor, the order in which events reach listeners is not
   * guaranteed to match the order of region changes.
   */
  public void afterCreate(EntryEvent<K, V> event) {
    final EventingMapEvent<K,V> eventingMapEvent = new EventingMapEvent<K,V>(event.getKey(), event.getNewValue(), EventingMapEvent.EventType.ADDED);

    taskExecutor.execute(new Runnable(){
      public void run() {
        // We are running in a new thread, make sure our class loader is in place
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        try {
          // getClass here is the anonymous Runnable's class, so the loader that loaded this code
          // becomes the context loader. The finally step restores the previous loader, so a reused
          // executor thread does not keep it.
          Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
          fireAddListeners(eventingMapEvent);
      } finally {
          Thread.currentThread().setContextClassLoader(origClassLoader);
        }
      }
    });
  }

  public void afterDestroy(EntryEvent<K, V> event) {
    // A destroyed entry has no new value, so the event carries the value the entry held before
    // removal.
    final EventingMapEvent<K,V> eventingMapEvent = new EventingMapEvent<K,V>(event.getKey(), event.getOldValue(), EventingMapEvent.EventType.REMOVED);

    taskExecutor.execute(new Runnable(){
      public void run() {
        // We are running in a new thread, make sure this class loader is in place
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        try {
          Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
          fireRemoveListeners(eventingMapEvent);
        } finally {
          Thread.currentThread().setContextClassLoader(origClassLoader);
        }
      }
    });
  }

  public void afterUpdate(EntryEvent<K, V> event) {
    final EventingMapEvent<K,V> eventingMapEvent = new EventingMapEvent<K,V>(event.getKey(), event.getNewValue(), EventingMapEvent.EventType.UPDATED);

    taskExecutor.execute(new Runnable(){
      public void run() {
        // We are running in a new thread, make sure this class loader is in place
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        try {
          Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
          fireUpdateListeners(eventingMapEvent);
        } finally {
          Thread.currentThread().setContextClassLoader(origClassLoader);
        }
      }
    });
  }

  private void fireAddListeners(EventingMapEvent<K,V> event) {
    if (logger.isDebugEnabled()) {
      logger.debug("fireAddListeners: key=" + event.getKey() + ", type=" + event.getType() + ", value" + event.getValue());
    }
    // Listeners are called in the order they were added. An exception from one stops the rest for
    // this event and propagates on the executor thread.
    for (EventingMapListener<K,V> listener : listeners) {
      listener.entryAdded(event);
    }
  }

  private void fireUpdateListeners(EventingMapEvent<K,V> event) {
    if (logger.isDebugEnabled()) {
      logger.debug("fireUpdateListeners: key=" + event.getKey() + ", type=" + event.getType() + ", value" + event.getValue());
    }

    for (EventingMapListener<K,V> listener : listeners) {
      listener.entryUpdated(event);
    }
  }

  private void fireRemoveListeners(EventingMapEvent<K,V> event) {
    if (logger.isDebugEnabled()) {
      logger.debug("fireRemoveListeners: key=" + event.getKey() + ", type=" + event.getType() + ", value" + event.getValue());
    }
    for (EventingMapListener<K,V> listener : listeners) {
      listener.entryRemoved(event);
    }
  }
}
