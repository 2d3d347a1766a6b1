/*
 * Wraps a delegate Spring cache so that values live only in this instance's local map, while the
 * delegate holds just a marker string under a key paired with a random identifier fixed when the
 * class loads. A get returns a value only when both the delegate marker and the local entry exist,
 * so a marker missing from the delegate hides the local value. Clearing or evicting empties both
 * stores, and destroy removes this instance's markers from the delegate for every locally held
 * key.
 */
package com.ralnoro.svcs.data.caches.gemfire.springframework;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

public class DistributedEvictionCache implements Cache {
    
    private static final Logger log = Logger.getLogger(DistributedEvictionCache.class);
    
    /**
     * Stored in the local map in place of a null value, so a cached null differs from a missing
     * key; get turns it back into null.
     */
    protected static final Object NULL_OBJECT = new Object();
    
    /**
     * Created once per class load and paired with every key in KeyWrapper, so delegate entries
     * from this loaded class share one identifier.
     */
    protected static final Object unique = UUID.randomUUID();
    
    private static final String CACHED_OBJECT_VALUE = "com.ralnoro.svcs.CachedObject";
    
    private Cache delegateCache;
    
    private Map<Object, Object> localMap = new HashMap<Object, Object>();
    
    private String cacheName;
    
    public DistributedEvictionCache(final String cacheName, final Cache cache){
        this.cacheName = cacheName;
        this.delegateCache = cache;
    }
    
    public void setLocalMap(final Map<Object, Object> localMap){
        this.localMap = localMap;
    }

    @Override
    public synchronized void clear() {
        
        if(log.isDebugEnabled()){
            log.debug("Clearing cache: "+cacheName);
        }
        
        delegateCache.clear();
        localMap.clear();
    }
    
    @Override
    public synchronized void evict(Object key) {
        
        if(log.isDebugEnabled()){
            log.debug("Evicting key: "+key+" from cache: "+cacheName);
        }
        
        // Evicting any single key empties the whole cache, both the delegate and the local map,
        // not just that key.
        clear();
    }
    
    @Override
    public synchronized ValueWrapper get(final Object key) {
        
        // The delegate marker is checked first; if the delegate no longer holds it, the local
        // value is not returned even though it is still in the map.
        final ValueWrapper wrapper = delegateCache.get(new KeyWrapper(unique, key));
        
        if(wrapper != null){
            Object ret = localMap.get(key);
            
            if(ret != null){
                return new SimpleValueWrapper(ret == NULL_OBJECT ? null : ret);
            }
        }
        
        return null;
    }

    @Override
    public String getName() {
        return cacheName;
    }

    @Override
    public Object getNativeCache() {
        return delegateCache.getNativeCache();
    }

    @Override
    public synchronized void put(Object key, Object value) {
        
        if(log.isDebugEnabled()){
            log.debug("Putting key: "+key+" in cache: "+cacheName+" with value: "+value);
        }
        
        // Only the fixed marker string goes to the delegate; the real value stays in the local
        // map.
        delegateCache.put(new KeyWrapper(unique, key), CACHED_OBJECT_VALUE);
        
        localMap.put(key, value == null ? NULL_OBJECT : value);
    }
    
    /**
     * Hash and equality use both fields, so the same key paired with a different identifier is a
     * separate delegate entry.
     */
    protected static class KeyWrapper implements Serializable{
        
        private static final long serialVersionUID = 1L;
        
        Object uniqueKey;
        
        Object key;

        public KeyWrapper(final Object uniqueKey, final Object key) {
            this.uniqueKey = uniqueKey;
            this.key = key;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((uniqueKey == null) ? 0 : uniqueKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            KeyWrapper other = (KeyWrapper) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            if (uniqueKey == null) {
                if (other.uniqueKey != null)
                    return false;
            } else if (!uniqueKey.equals(other.uniqueKey))
                return false;
            return true;
        }
    }
    
    protected Cache getDelegateCache(){
        return delegateCache;
    }
    
    /**
     * The destroy method will clean up GemFire entries for the caches
     * that are in local memory
     */
    protected synchronized void destroy(){
        
        if(log.isDebugEnabled()){
            log.debug("Destroying cache: "+cacheName);
        }
        
        for(Object key : localMap.keySet()){
            
            if(log.isDebugEnabled()){
                log.debug("Evicting cache key on destroy: "+cacheName+":"+key);
            }
            
            // Only the delegate markers are evicted; the local map keeps its entries.
            delegateCache.evict(new KeyWrapper(unique, key));
        }
    }
}
