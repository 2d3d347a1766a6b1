package com.ralnoro.svcs.data.caches.gemfire;

import com.gemstone.gemfire.cache.Region;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * Map view over a GemFire subregion of the configured parent region. The subregion is resolved on
 * first use and created if absent.
 */
public class GemFireBasedMap<K, V> extends AbstractMap<K, V> implements BeanNameAware {
	private static final Logger _logger = Logger.getLogger(GemFireBasedMap.class);

	private String _beanName;
	private String _regionName;
	private volatile Region<K, V> _region;

	/**
	 * {@inheritDoc}
	 */
	public Set<Map.Entry<K, V>> entrySet() {
		// if region was destroyed, return new entryset
		Region<K, V> region = getRegion(true);
		// A destroyed region reads as an empty map.
		if (region.isDestroyed()) {
			_logger.debug("entrySet() called after region destroyed. Returning RegionDestroyedEntrySet.");
			return new RegionDestroyedEntrySet();
		}

		return region.entrySet();
	}

	/**
	 * {@inheritDoc}
	 */
	public V get(Object key) {
		Region<K, V> region = getRegion(true);
		if (region.isDestroyed()) {
			_logger.debug("get() called after region destroyed. Returning null.");
			return null;
		}

		return region.get(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public V put(K key, V value) {
		return getRegion(true).put(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public V remove(Object key) {
		return getRegion(true).remove(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBeanName(String beanName) {
		_beanName = beanName;
	}

	/**
	 * Allows for setting a region name other than the default bean name.
	 * 
	 * @param regionName
	 *            Name of the region to create as a sub-region of the parent gemfire region.
	 */
	public void setRegionName(String regionName) {
		_logger.debug("Setting regionName to " + regionName);
		_regionName = regionName;
	}

	// empty entry set returned once the region has been destroyed
	private final class RegionDestroyedEntrySet extends AbstractSet<Map.Entry<K, V>> {
		@Override
		public Iterator<Map.Entry<K, V>> iterator() {
			return new Iterator<Map.Entry<K, V>>() {
				public boolean hasNext() {
					return false;
				}

				public Entry<K, V> next() {
					throw new NoSuchElementException();
				}

				public void remove() {
					throw new IllegalStateException();
				}
			};
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean add(Entry<K, V> e) {
			return getRegion(true).entrySet().add(e);
		}
	}

	/**
	 * sets the Gemfire region to delegate gemfire calls to/from. Use of this method assumes that the map is pre-built and will not create the
	 * actual region on demand.
	 * 
	 * @param region
	 *            the region to use
	 */
	protected void setRegion(Region<K, V> region) {
		// A region set here is used as-is. getRegion then never looks up or creates one.
		_region = region;
	}

	/**
	 * Synchronized so concurrent first calls resolve or create the subregion once per instance.
	 * The subregion name is the region name if it has text, else the bean name. With create false,
	 * or once a region is set, this returns the field as it stands, which may be null.
	 */
	protected synchronized Region<K, V> getRegion(boolean create) {
		if (_region == null && create) {
			String name = StringUtils.hasText(_regionName) ? _regionName : _beanName;
			_logger.debug("Getting region: " +name);
			ApplicationContext applicationContext = ApplicationContextProvider.getApplicationContext();
			if (applicationContext != null) {
				String parentRegionName = ApplicationContextProvider.getGemfireRegionName();
				_logger.debug("Parent region name: " + parentRegionName);
				// The parent region is fetched as a bean whose name equals the GemFire region
				// name.
				Region<K, V> parentRegion = (Region<K, V>) applicationContext.getBean(parentRegionName);
				_region = parentRegion.getSubregion(name);
				// region doesn't exists, create.
				if (_region == null) {
					_logger.debug("Creating region as subregion of parent.");
					_region = parentRegion.createSubregion(name, parentRegion.getAttributes());
				}
			} else {
				_logger.debug("Application context not available.");
			}

			// Fails when there is no application context or no subregion could be obtained. The
			// field stays null, so a later call tries again.
			if (_region == null) {
				throw new IllegalStateException("Could not create gemfire region named " + name);
			}
		}

		return _region;
	}
}
