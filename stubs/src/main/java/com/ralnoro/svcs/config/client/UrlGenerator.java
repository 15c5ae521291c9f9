/*
 * Stand-in for the configuration service's URL generator (the configuration service is a server
 * that can't be had here): it asks the configuration service it is given.
 */
package com.ralnoro.svcs.config.client;

/**
 * Makes the URLs of the applications registered with one configuration service.
 */
public class UrlGenerator implements UrlGeneratorInterface {

	private final ConfigurationServiceInterface _configurationService;

	public UrlGenerator(ConfigurationServiceInterface configurationService) {
		_configurationService = configurationService;
	}

	@Override
	public String generateInternalUrl(String application, String path, String query) {
		return generate(application, false, path, query);
	}

	@Override
	public String generateExternalUrl(String application, String path, String query) {
		return generate(application, true, path, query);
	}

	private String generate(String application, boolean external, String path, String query) {
		ApplicationRegistration registration = _configurationService.getRegistration(application);
		String url = external ? registration.getExternalUrl() : registration.getUrl();
		return url == null ? null : url + path + query;
	}
}
