package com.ralnoro.solutions.fis.fm.auth;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class is the repository where all clients, URLs, properties end info
 * should be placed so other classes in the application can access it
 * 
 */
public class WIPServicesClientRegistry {
	private static UrlGeneratorInterface urlGenerator;
	private static String logonMgrAppNm;
	private static ApplicationContext ctx = null;
	private static String logonMgrURL;
	
	static {
       	// Defaults when the system property is unset.
       	logonMgrAppNm = System.getProperty("sas.logon.manager", "Logon Manager 9.4");			// name of logon application in configuration service
    	ctx = new ClassPathXmlApplicationContext("services-client-registry-config.xml");
	}
	
	public static UrlGeneratorInterface getUrlGenerator() {
		return urlGenerator;
	}
	
	/**
	 * Spring calls this instance setter but it fills a static field, so getUrlGenerator returns
	 * null until some instance has been autowired.
	 */
	@Autowired
	public void setUrlGenerator( UrlGeneratorInterface urlGen ) {
		urlGenerator = urlGen;
	}

	public static String getLogonManagerApplicationName() {
			return logonMgrAppNm;
	}	
	
	
	public static String getLogonManagerURL() {
		// The first non-null URL is kept for the life of the class, and urlGenerator must already
		// be set.
		if ( logonMgrURL == null) {
			logonMgrURL = urlGenerator.generateExternalUrl(logonMgrAppNm, "", "");
		}
		
		return logonMgrURL;
	}	
}
