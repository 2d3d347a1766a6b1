package com.ralnoro.svcs.data.caches.gemfire;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the application context and the name of the parent GemFire region where the beans of this
 * package, which Spring does not hand them to, can reach them.
 */
public class ApplicationContextProvider implements ApplicationContextAware {

	private static ApplicationContext applicationContext;
	private static String gemfireRegionName;

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static String getGemfireRegionName() {
		return gemfireRegionName;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	/**
	 * @param regionName
	 *            the name of the parent region, which is also the name of its bean
	 */
	@Required
	public void setGemfireRegionName(String regionName) {
		gemfireRegionName = regionName;
	}
}
