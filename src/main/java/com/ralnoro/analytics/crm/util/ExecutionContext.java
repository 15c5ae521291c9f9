package com.ralnoro.analytics.crm.util;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextInterface;
import com.ralnoro.analytics.crm.client.BusinessInterfaceFactory;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerFactory;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerInterface;
import com.ralnoro.analytics.crm.custdata.client.DataPatternManagerInterface;
import com.ralnoro.analytics.crm.flow.client.FlowManagerFactory;
import com.ralnoro.analytics.crm.flow.client.FlowManagerInterface;
import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.analytics.crm.security.client.SID;
import com.ralnoro.analytics.crm.security.client.SecurityManagerInterface;
import com.ralnoro.ci.services.common.services.CIJavaSession;
import com.ralnoro.ci.services.common.services.CIServiceFactoryBootstrap;
import com.ralnoro.ci.services.common.session.UniqueClientTypeHolder;
import com.ralnoro.ci.services.common.session.UniqueJavaClientID;

import org.springframework.context.ApplicationContext;

/**
 * A logged-on session with the campaign server and its current business context. Worker threads
 * share one instance; the managers it hands out follow a switch of the business context.
 */
public class ExecutionContext {

	/** The authentication domain when none is given. */
	private static final String DEFAULT_DOMAIN = "DefaultAuth";

	private CIJavaSession _session = null;
	private SecurityManagerInterface _secMgr = null;
	private SID _sid = null;

	public ExecutionContext() {
	}

	/**
	 * Logs on in the default authentication domain.
	 */
	public void connect(String userid, String password) throws Exception {
		connect(userid, password, DEFAULT_DOMAIN);
	}

	/**
	 * Logs on.
	 *
	 * @param domain the authentication domain, null for the default
	 * @throws Exception when the logon fails
	 */
	public void connect(String userid, String password, String domain) throws Exception {
		UniqueClientTypeHolder.set(UniqueJavaClientID.MA_INT_UTILS);
		CIServiceFactoryBootstrap bootstrap = CIServiceFactoryBootstrap.bootstrap(userid, password,
				(domain == null) ? DEFAULT_DOMAIN : domain);
		ApplicationContext context = bootstrap.getApplicationContext();
		_session = bootstrap.newJavaSession(userid, password);

		BusinessInterfaceFactory.clearParentContext();
		BusinessInterfaceFactory.setParentContext(context);

		_session.loginRemoteSession();
		_secMgr = (SecurityManagerInterface) _session.getRemoteInterface(SecurityManagerInterface.class);
		_sid = getUser().getSessionId();
	}

	/**
	 * @return the session id, which stays the same across switches of the business context
	 */
	public SID getSID() {
		return _sid;
	}

	/**
	 * @return the user, with the current business context
	 */
	public MAUser getUser() {
		return _secMgr.getMAUser();
	}

	/**
	 * Makes the named business context the current one.
	 */
	public void switchBusinessContextByName(String name) throws Exception {
		_secMgr.switchBusinessContextByName(_sid, name);
	}

	/**
	 * @return the data pattern manager, which acts in the current business context
	 */
	public DataPatternManagerInterface getDPMgr() {
		return (DataPatternManagerInterface) _session.getRemoteInterface(DataPatternManagerInterface.class);
	}

	public BusinessContextInterface getBusinessContextMgr() {
		return (BusinessContextInterface) _session.getRemoteInterface(BusinessContextInterface.class);
	}

	public CampaignManagerInterface getCampMgr() {
		return CampaignManagerFactory.getInstance().getBusinessInterfaceImpl(getUser());
	}

	public FlowManagerInterface getFlowMgr() {
		return FlowManagerFactory.getInstance().getBusinessInterfaceImpl(getUser());
	}

	/**
	 * Logs off. A second call does nothing.
	 */
	public void disconnect() {
		if (_session != null) {
			_session.logoutRemoteSession();
		}
		_session = null;
		_secMgr = null;
	}
}
