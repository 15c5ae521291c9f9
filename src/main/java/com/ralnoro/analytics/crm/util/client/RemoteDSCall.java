/*
 * Connects to a remote design server using command-line arguments, logs on, and prints the names
 * of its global variables and events. The constructor does all the work: it parses and checks the
 * arguments, builds a chain of three Spring contexts, asks the remote configuration service for
 * the design server's address, then logs on and reads metadata. Each step's properties are
 * registered as a singleton on one context before the next context is built with it as parent, so
 * later contexts can resolve the URLs found earlier. Logout, clearing the authentication holder
 * and closing the contexts all happen in one finally block.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.error.client.ErrorCode;
import com.ralnoro.analytics.crm.error.client.UserException;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.services.CIServiceFactoryBootstrap;
import com.ralnoro.rtdm.designserver.DesignServer;
import com.ralnoro.rtdm.designserver.DesignServerException;
import com.ralnoro.rtdm.designserver.DesignServerFactory;
import com.ralnoro.rtdm.designserver.client.implementation.DesignServerDelegatingFactory;
import com.ralnoro.rtdm.designserver.jaxb.EventDefinition;
import com.ralnoro.rtdm.designserver.jaxb.GlobalVariableDefinition;
import com.ralnoro.rtdm.designserver.ws.DesignServerWebservice;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

import java.util.List;
import java.util.Properties;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.http.client.ClientHttpRequestFactory;

public class RemoteDSCall extends Utilities {
	
	private CIServiceFactoryBootstrap bootstrap = null;
	/**
	 * Set by parseArgs from the value after the matching flag; the constructor stops early if any
	 * of these three is still null.
	 */
	private String _remoteSystemName;
	private String _remoteSystemPort;
	private String _remoteSystemProtocol;
	/**
	 * True only when -useInternalURLs is given; it picks internal rather than external URLs for
	 * both the design server and the logon service.
	 */
	private boolean _useInternalURLs;
		
	public RemoteDSCall(String[] args) throws ApplicationException {

		// parse arguments
		parseArgs(args);
		
		// validate the parsed arguments
		if (_userid == null) {
			// The checks run in order, so only the first missing value is reported; the
			// constructor then returns normally, throwing nothing and creating no context.
			System.out.println("Missing userid");
			return;
		}
		else if (_password == null) {
			System.out.println("Missing password");
			return;
		}
		else if (_remoteSystemName == null) {
			System.out.println("Missing remote system name");
			return;
		}
		else if (_remoteSystemPort == null) {
			System.out.println("Missing remote system port");
			return;
		}
		else if (_remoteSystemProtocol == null) {
			System.out.println("Missing remote system protocol");
			return;
		}

		// construct the first part of the url
		String urlPrefix = _remoteSystemProtocol + "://" + _remoteSystemName + ":" + _remoteSystemPort;
		
		// build the remote configuration context pointing at the remote service registry
		StaticApplicationContext staticContext = new StaticApplicationContext();
	    Properties props = new Properties();
	    props.put("clientConfigServiceURL", urlPrefix + "/SASWIPClientAccess/remote/ServiceRegistry");
	    // The properties are registered and the context refreshed before the XML context is built
	    // on top of it, so the XML can resolve clientConfigServiceURLProps from its parent.
	    staticContext.getBeanFactory().registerSingleton("clientConfigServiceURLProps", props);
	    staticContext.refresh();
	    String[] remoteConfigLocations = {"classpath:spring-config/remote-ds-config.xml"};
	    ClassPathXmlApplicationContext remoteAppContext = new ClassPathXmlApplicationContext(remoteConfigLocations, staticContext);
	    
	    // ask the remote config service for the url of the design server 
	    String designServerURL = null;
		ConfigurationServiceInterface cs = (ConfigurationServiceInterface)remoteAppContext.getBean("svcs.configurationService");
	    if (cs != null) {
	    	try {
	            List<Application> apps = cs.getApplications();
	            // Each application whose name starts with this prefix overwrites designServerURL,
	            // so when several match, the last one listed wins.
	            for (Application app : apps) {	      
	                if (app.getName().startsWith("Decision Services Design")) {
	                	ApplicationRegistration reg = app.getRegistration();
	                	if (_useInternalURLs) {
	                		designServerURL = reg.getUrl(); // use internal url
	                	}
	                	else {
                			designServerURL = reg.getExternalUrl(); // use external url
	                	}
	                }
	            }	      
	    	}
	    	catch (Exception e) {
	    		// Any failure while listing or reading the applications, including a null name, is
	    		// reported as a connection failure that names the prefix.
	    		String[] stringParms = {urlPrefix};
	    		throw new UserException(ErrorCode.CONNECTION_TO_REMOTE_SERVER_FAILED, stringParms, e);
	    	}
	    }
	    else {
	    	ServicesException.logAndThrow(Errors.serviceNotAvailable("SAS Configuration Service"));
	    }
	    // Reached when no application matched or when the chosen registration URL was null.
	    if (designServerURL == null) {
	    	ServicesException.logAndThrow(Errors.serviceNotAvailable("Decision Services Design"));
	    }
	    
	    // register the design server url and load the design server context on top of it
	    props = new Properties();
	    // The web service address is the registered URL plus a fixed path, stored on the remote
	    // context, which becomes the parent of the design context.
	    props.put("designServerURL", designServerURL + "/remote/designServerWebservice");
	    remoteAppContext.getBeanFactory().registerSingleton("designServerURLProps", props);
	    String[] designConfigLocations = {"classpath:spring-config/remote-ds-config2.xml"};
	    ClassPathXmlApplicationContext designAppContext = new ClassPathXmlApplicationContext(designConfigLocations, remoteAppContext);
	    
	    UrlGeneratorInterface urlGenerator = (UrlGeneratorInterface)designAppContext.getBean("svcs.urlGenerator");

		// Taken from the remote context, not the design context.
		ClientHttpRequestFactory clientHttpRequestFactory = (ClientHttpRequestFactory)remoteAppContext.getBean("commonsHttpRequestFactory");

		// logon
		AuthenticationClient authClient = null;
		String url;
		try {
	        if (_useInternalURLs) {
    			// The logon service URL follows the same internal or external choice as the design
    			// server URL.
    			url = urlGenerator.generateInternalUrl("Logon Manager 9.4", "", "");
	        }
	        else {
				url = urlGenerator.generateExternalUrl("Logon Manager 9.4", "", "");
	        }
			authClient = new AuthenticationClient(url, clientHttpRequestFactory);
		} 
		catch (Exception e) {
    		String[] stringParms = {urlPrefix};
			throw new UserException(ErrorCode.CONNECTION_TO_REMOTE_SERVER_FAILED, stringParms, e);
		}
		
		try {
	        try {
	        	// A LogonFailureException becomes a user error naming the prefix and the userid,
	        	// and the original exception is not attached as its cause.
	        	authClient.logon(_userid, _password, true);
			} 
	        catch (LogonFailureException e) {
	        	String[] stringParms = {urlPrefix, _userid};
				throw new UserException(ErrorCode.LOGON_TO_REMOTE_DS_DESIGN_SERVER_FAILED, stringParms);
			}
	        
			// The logged-on client stays in the holder until the finally block sets it back to
			// null.
			AuthenticationClientHolder.set(authClient);
			
			DesignServerWebservice designServer = (DesignServerWebservice)designAppContext.getBean("designServerWebservice");

			DesignServerFactory designFactory = new DesignServerDelegatingFactory(designServer);

			// get design metadata from the server
			try {
				// Metadata is read from the repository with this fixed name, first global
				// variables and then events, each printed one name per line.
				DesignServer server = designFactory.getDesignServer("SASDSEngineRepository");
				
				List<GlobalVariableDefinition> globalVariables = server.getGlobalVariables();
				
				for(GlobalVariableDefinition globalVariable : globalVariables) {
					System.out.println("GlobalVariable: "+globalVariable.getName());
				}

				List<EventDefinition> events = server.getEvents();
				
				for(EventDefinition event : events) {
					System.out.println("Event: "+event.getName());
				}
			} 
			catch(DesignServerException ex) {
				// Errors while reading metadata are printed and rethrown, so the run fails.
				ex.printStackTrace();
				// Metadata errors name the design server URL rather than the prefix used for the
				// earlier connection errors.
				throw new UserException(ErrorCode.CONNECTION_TO_REMOTE_SERVER_FAILED, new String[] {designServerURL}, ex);
			}
			catch(RuntimeException exrt) {
				exrt.printStackTrace();
				// Unchecked errors during the metadata read are wrapped the same way as
				// DesignServerException.
				throw new UserException(ErrorCode.CONNECTION_TO_REMOTE_SERVER_FAILED, new String[] {designServerURL}, exrt);
			}			
		} 
		finally {
			// This runs after every logon, failed or not, and after the metadata was read or failed:
			// it undoes the logon and the holder and closes the three contexts.
			authClient.logout();
			AuthenticationClientHolder.set(null);
			// The contexts close child first: design, then remote, then static, the reverse of the
			// order they were built in.
			designAppContext.close();
			remoteAppContext.close();
			staticContext.close();
		}
	}
	
	/*  (non-Javadoc)
	 * @see com.ralnoro.analytics.crm.util.client.Utilities#parseArgs(java.lang.String[])
	 */
	@Override
	protected void parseArgs(String[] args) {
		// The superclass parse runs first; _userid and _password, which the constructor checks,
		// are not set in this loop.
		super.parseArgs(args);

		for(int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Flags match case-insensitively, so "-RemoteSystemPort 8080" sets _remoteSystemPort
			// to "8080"; a value flag needs a following element, which ++i consumes so it is not
			// read as a flag.
			if (arg.toLowerCase().equals("-remotesystemname")) {
				_remoteSystemName = args[++i];
			} 
			else if (arg.toLowerCase().equals("-remotesystemport")) {
				_remoteSystemPort = args[++i];
			} 
			else if (arg.toLowerCase().equals("-remotesystemprotocol")) {
				_remoteSystemProtocol = args[++i];
			} 
			else if (arg.toLowerCase().equals("-useinternalurls")) {
				// This flag takes no value, so i is not advanced.
				_useInternalURLs = true;
			}
		}
	}
}
