package com.ralnoro.svcs.data.caches.gemfire.springframework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * The DistributedEvictionCacheManager provides a simple mechanism to tell
 * another system to evict cache entries.
 */
public class DistributedEvictionCacheManager implements CacheManager,
        DisposableBean {
    
    private static final Logger log = Logger.getLogger(DistributedEvictionCacheManager.class);

    private CacheManager delegateCacheManager;
    
    private Map<String, DistributedEvictionCache> caches = new HashMap<String, DistributedEvictionCache>();

    @Required
    public void setDelegateCacheManager(final CacheManager cacheManager) {
        this.delegateCacheManager = cacheManager;
    }
    
    public void setCaches(final Map<String, DistributedEvictionCache> caches){
        this.caches = caches;
    }

    /**
     * This method will return an existing cache map in local memory or 
     * create and return a new one if one does not already exist.
     */
    @Override
    public synchronized Cache getCache(final String name) {
        
        boolean debug = log.isDebugEnabled();
        
        // Wrappers are looked up by the requested name, though each is built with the delegate
        // cache's own name.
        DistributedEvictionCache ret = caches.get(name);
        
        if (null == ret) {
            
            if(debug){
                log.debug("Cache doesn't exist yet: "+name+" - attempting to create.");
            }

            Cache cache = delegateCacheManager.getCache(name);

            // If the delegate has no such cache, nothing is stored and null is returned, so a
            // later call tries again.
            if (cache != null) {

                if (debug) {
                    log.debug("Gemfire cache found: " + name);
                }

                ret = new DistributedEvictionCache(cache.getName(), cache);

                caches.put(name, ret);
            }
        }

        return ret;
    }
    @Override
    public synchronized Collection<String> getCacheNames() {
        
        // Lists only caches wrapped so far, as a copy taken under the lock.
        return new ArrayList<String>(caches.keySet());
    }
    
    public synchronized void destroy()
            throws Exception {
        
        boolean debug = log.isDebugEnabled();
        
        if(debug){
            log.debug("Destroying cache manager");
        }
        
        // Each wrapper removes its delegate markers, so other systems stop seeing these entries.
        for(DistributedEvictionCache cache : caches.values()){
            
            if(debug){
                log.debug("Destroying cache: "+cache.getName());
            }
            
            cache.destroy();
        }
        
    }

}
