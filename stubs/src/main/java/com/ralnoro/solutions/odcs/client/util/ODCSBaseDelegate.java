/*
 * Stand-in for the ODCS client's delegate base (the FM and ODCS servers can't be had here): hands
 * out the stand-in services of VCubeServerClient.
 */
package com.ralnoro.solutions.odcs.client.util;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

import com.ralnoro.solutions.services.locator.WIPServicesLocator;

/**
 * Finds the remote services of the FM and ODCS servers.
 */
public class ODCSBaseDelegate {

	private static final List<String> BEAN_NAMES = Arrays.asList("odcs.vcubeFinderHttpService",
			"odcs.vcubeManagerHttpService", "odcs.cacheManagerHttpService");

	/**
	 * @param existing a service found before, returned as it is when not null
	 * @param beanName the service: {@code odcs.vcubeFinderHttpService},
	 *            {@code odcs.vcubeManagerHttpService} or {@code odcs.cacheManagerHttpService}
	 * @param componentKey the server's software component in the configuration service, used
	 *            when url is null
	 * @param url the server's web application root, such as
	 *            {@code http://host:port/SASFinancialManagementCore}
	 * @return the service of that server
	 */
	public static Object getBean(Object existing, String beanName, String componentKey, String url) {
		if (existing != null) {
			return existing;
		}
		if (!BEAN_NAMES.contains(beanName)) {
			throw new NoSuchBeanDefinitionException(beanName);
		}
		if (url == null) {
			url = WIPServicesLocator.getConfigurationService().getRegistration(componentKey).getUrl();
		}
		return new VCubeServerClient(url);
	}
}
