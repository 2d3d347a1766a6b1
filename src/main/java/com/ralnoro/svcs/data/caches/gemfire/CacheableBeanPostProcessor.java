/*
 * After Spring initializes each bean, collects every cache name named in @Cacheable, @CacheEvict
 * or @CachePut on the bean's type and on that type's public methods. It then makes sure a Gemfire
 * region exists in the injected Cache for each name. New regions copy the attributes of a parent
 * region whose name comes from ApplicationContextProvider. The bean itself is returned unchanged,
 * so this processor only has side effects on the cache. setCache must be called before any bean is
 * processed.
 */
package com.ralnoro.svcs.data.caches.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionExistsException;
import com.gemstone.gemfire.cache.RegionFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.annotation.AnnotationUtils;

public class CacheableBeanPostProcessor implements BeanPostProcessor {

	private static final Logger logger = Logger.getLogger(CacheableBeanPostProcessor.class);
	private Cache cache;
	

	/**
	 * @param cache
	 *            the cache to set
	 */
	@Required
	public void setCache(Cache cache) {
		// Marked @Required, so the container rejects the bean definition if no cache is supplied;
		// every region lookup and creation goes through this one Cache.
		this.cache = cache;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#
	 * postProcessAfterInitialization(java.lang.Object, java.lang.String)
	 */
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug("Searching for gemfire regions to create for the CacheManager - bean name: " + beanName);
		}
		HashSet<Class> classes = new HashSet<Class>();
		// For an AOP proxy, the proxy's own class is not scanned; its proxied user interfaces are
		// scanned instead. Annotations placed only on the proxy's target class are therefore not
		// seen.
		if (AopUtils.isAopProxy(bean)) {
			classes.addAll(Arrays.asList(AopProxyUtils.proxiedUserInterfaces(bean)));
		} else {
			classes.add(bean.getClass());
		}
		Set<String> cacheNames = new HashSet<String>();
		for (Class type : classes) {
			//get type annotation
			updateCacheNames(AnnotationUtils.findAnnotation(type, Cacheable.class), cacheNames);
			if (debugEnabled) {
				logger.debug("Checking type for Cache annotations: " + type.getName());
			}
			updateCacheNames(AnnotationUtils.findAnnotation(type, Cacheable.class), cacheNames);
			updateCacheNames(AnnotationUtils.findAnnotation(type, CacheEvict.class), cacheNames);
			updateCacheNames(AnnotationUtils.findAnnotation(type, CachePut.class), cacheNames);
			//iterate over methods collecting method annotations.
			Method[] methods = type.getMethods();
			// getMethods yields public methods only, including inherited ones, so annotations on
			// non-public methods contribute no names.
			for (int i = 0; i < methods.length; i++) {
				if (debugEnabled) {
					logger.debug("Checking method for Cache annotations: " + methods[i].getName());
				}
				updateCacheNames(AnnotationUtils.findAnnotation(methods[i], Cacheable.class), cacheNames);
				updateCacheNames(AnnotationUtils.findAnnotation(methods[i], CacheEvict.class), cacheNames);
				updateCacheNames(AnnotationUtils.findAnnotation(methods[i], CachePut.class), cacheNames);
			}
		}
		if (!cacheNames.isEmpty()) {
			// The parent region must already exist under the configured name, because its
			// attributes are read straight away to build the factory shared by every new region
			// below.
			Region<String, Object> region = cache.getRegion(ApplicationContextProvider.getGemfireRegionName());
			// create region factory based on the parent region attributes
			RegionFactory<String, Object> regionFactory = cache.createRegionFactory(region.getAttributes());
			for (String cacheName : cacheNames) {
				if (debugEnabled) {
					logger.debug("CACHE: " + cacheName);
				}
				// A name that already has a region is left alone. If the region appears between
				// this check and create, the RegionExistsException is logged at debug level and
				// skipped, so one clash does not stop the remaining names.
				if (cache.getRegion(cacheName) == null) {
					if (debugEnabled) {
						logger.debug("Adding bean for cache: " + cacheName);
					}
					logger.info("Adding bean for cache: " + cacheName);
					try {
						regionFactory.create(cacheName);
					} catch (RegionExistsException e) {
						if (debugEnabled) {
							logger.debug("Region exists exception", e);
						}
					}
				} else {
					if (debugEnabled) {
						logger.debug("Region already existed for cache: " + cacheName);
					}
				}
			}
		}
		// The same instance is returned, so bean wiring is unaffected whether or not regions were
		// created.
		return bean;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	private void updateCacheNames(Cacheable ca, Set<String> cacheNames) {
		if (ca != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found Cacheable annotation");
			}
			cacheNames.addAll(Arrays.asList(ca.value()));
		}
	}

	private void updateCacheNames(CacheEvict cea, Set<String> cacheNames) {
		if (cea != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found CacheEvict annotation");
			}
			cacheNames.addAll(Arrays.asList(cea.value()));
		}
	}

	private void updateCacheNames(CachePut cpa, Set<String> cacheNames) {
		if (cpa != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found CachePut annotation");
			}
			cacheNames.addAll(Arrays.asList(cpa.value()));
		}
	}
}
