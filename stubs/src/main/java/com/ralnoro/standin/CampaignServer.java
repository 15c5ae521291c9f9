/*
 * Stand-in for the campaign server (an outside server, not available here): its sessions and
 * business interfaces, working in this process on the data file's <campaignserver> element.
 */
package com.ralnoro.standin;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextConciseInfoDO;
import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;
import com.ralnoro.analytics.crm.bctx.client.BusinessContextInterface;
import com.ralnoro.analytics.crm.cm.client.CampaignConciseInfoDO;
import com.ralnoro.analytics.crm.cm.client.CampaignDO;
import com.ralnoro.analytics.crm.cm.client.CampaignInterface;
import com.ralnoro.analytics.crm.cm.client.CampaignManagerInterface;
import com.ralnoro.analytics.crm.custdata.client.DataPatternManagerDebug;
import com.ralnoro.analytics.crm.custdata.client.DataPatternManagerInterface;
import com.ralnoro.analytics.crm.custdata.client.SubjectDO;
import com.ralnoro.analytics.crm.custdata.client.VarInfoDO;
import com.ralnoro.analytics.crm.error.client.ApplicationException;
import com.ralnoro.analytics.crm.flow.client.FlowConciseInfoDO;
import com.ralnoro.analytics.crm.flow.client.FlowDO;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.flow.client.FlowManagerInterface;
import com.ralnoro.analytics.crm.flow.client.MATableStats;
import com.ralnoro.analytics.crm.flow.client.NodeConciseInfoDO;
import com.ralnoro.analytics.crm.ma.client.FolderDO;
import com.ralnoro.analytics.crm.security.client.MAUser;
import com.ralnoro.analytics.crm.security.client.SID;
import com.ralnoro.analytics.crm.security.client.SecurityManagerInterface;
import com.ralnoro.ci.services.common.services.CIJavaSession;

/**
 * The campaign server. Each call takes the session id and acts in the session's business context:
 * the {@code <businesscontext>} of that name, with its {@code <campaign>}, {@code <flow>} and
 * {@code <node>} elements. Loaded campaigns and flows are copies until they are saved.
 */
public class CampaignServer implements BusinessContextInterface, CampaignManagerInterface, FlowManagerInterface,
		DataPatternManagerInterface {

	/** One block of proc datasets code, and one modify statement in it. */
	private static final Pattern PROC_DATASETS = Pattern.compile(
			"\\s*proc datasets library=(\\w+)(?: force)?(?: nolist)?;\\s*((?:modify [^;]+;[^;]*; run;\\s*)*)quit;\\s*");
	private static final Pattern MODIFY = Pattern.compile("modify ([^\\s;]+); rename((?: [^\\s;=]+=[^\\s;=]+)*) ?; run;");

	private static final CampaignServer INSTANCE = new CampaignServer();

	/** The logged-on sessions by their id. */
	private static final Map<SID, Session> SESSIONS = new ConcurrentHashMap<SID, Session>();

	public static CampaignServer getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a session for this user, not logged on yet
	 */
	public static CIJavaSession newSession(String userid, String password) {
		return new Session(userid, password);
	}

	/**
	 * Ends the session with this id.
	 */
	public static void endSession(SID sid) {
		SESSIONS.remove(sid);
	}

	public List<BusinessContextConciseInfoDO> getAllConcise(SID sid) {
		Document doc = StandInData.document();
		synchronized (doc) {
			session(sid);
			List<BusinessContextConciseInfoDO> all = new ArrayList<BusinessContextConciseInfoDO>();
			for (Element bc : StandInData.children(server(doc), "businesscontext")) {
				all.add(new BusinessContextConciseInfoDO(bc.getAttribute("name")));
			}
			return all;
		}
	}

	public List<CampaignConciseInfoDO> getCampaignsConciseInfo(SID sid, FolderDO folder, Object filter,
			String campaignType, boolean subFolders) {
		List<CampaignConciseInfoDO> found = new ArrayList<CampaignConciseInfoDO>();
		for (Element c : list(sid, "campaign", folder, subFolders)) {
			found.add(new CampaignConciseInfoDO(c.getAttribute("id"), c.getAttribute("name"), date(c, "modified"),
					c.getAttribute("flowtype"), new FolderDO(c.getAttribute("folder"))));
		}
		return found.isEmpty() ? null : found;
	}

	public List<FlowConciseInfoDO> getFlowsConciseInfo(SID sid, FolderDO folder, boolean subFolders) {
		List<FlowConciseInfoDO> found = new ArrayList<FlowConciseInfoDO>();
		for (Element f : list(sid, "flow", folder, subFolders)) {
			found.add(new FlowConciseInfoDO(f.getAttribute("id"), f.getAttribute("name"), date(f, "modified"),
					f.getAttribute("flowtype"), new FolderDO(f.getAttribute("folder"))));
		}
		return found;
	}

	/**
	 * @return the campaign or flow elements in the folder (and its subfolders)
	 */
	private List<Element> list(SID sid, String kind, FolderDO folder, boolean subFolders) {
		Document doc = StandInData.document();
		synchronized (doc) {
			List<Element> found = new ArrayList<Element>();
			String path = folder.getFullPathName();
			for (Element item : StandInData.children(businessContext(sid), kind)) {
				String in = item.getAttribute("folder");
				if (path.isEmpty() && subFolders || in.equals(path) || subFolders && in.startsWith(path + "\\")) {
					found.add(item);
				}
			}
			return found;
		}
	}

	/**
	 * @throws RemoteException when the campaign has {@code loadfails="true"}, as a lost connection
	 */
	public CampaignInterface loadCampaign(SID sid, String id, FolderDO folder, boolean readOnly)
			throws RemoteException, ApplicationException {
		LoadedFlow campaign = load(sid, "campaign", id, readOnly);
		// This RemoteException comes from a flag in the data file after the campaign has already
		// been found and copied, not from a network call that failed, as a java.rmi
		// RemoteException on a real remote interface does.
		if ("true".equals(campaign._saved.getAttribute("loadfails"))) {
			throw new RemoteException("The connection to the campaign server was lost while loading " + id);
		}
		return campaign;
	}

	public FlowInterface loadFlow(SID sid, String id, FolderDO folder, boolean readOnly)
			throws ApplicationException {
		return load(sid, "flow", id, readOnly);
	}

	public List getNodesConciseInfo(SID sid, FolderDO root, List<Integer> types) {
		Document doc = StandInData.document();
		synchronized (doc) {
			List<NodeConciseInfoDO> found = new ArrayList<NodeConciseInfoDO>();
			for (Element n : StandInData.children(businessContext(sid), "node")) {
				String folder = n.getAttribute("folder");
				if (types.contains(Integer.valueOf(n.getAttribute("type"))) && (root == null
						|| folder.equals(root.getFullPathName()) || folder.startsWith(root.getFullPathName() + "\\"))) {
					found.add(new NodeConciseInfoDO(n.getAttribute("id"), n.getAttribute("name"),
							n.getAttribute("campaign"), n.getAttribute("flow"), new FolderDO(folder),
							n.getAttribute("code"), n.getAttribute("state"),
							n.hasAttribute("description") ? n.getAttribute("description") : null));
				}
			}
			return found;
		}
	}

	public List<SubjectDO> getSubjects(SID sid) {
		Document doc = StandInData.document();
		synchronized (doc) {
			List<SubjectDO> subjects = new ArrayList<SubjectDO>();
			for (Element subject : StandInData.children(businessContext(sid), "subject")) {
				subjects.add(new SubjectDO(subject.getAttribute("id")));
			}
			return subjects;
		}
	}

	/**
	 * @param kind the attribute of the {@code <subject>} that lists the variables, such as "keys"
	 */
	public List<VarInfoDO> getVariableList(SID sid, String kind, String subjectId) {
		Document doc = StandInData.document();
		synchronized (doc) {
			List<VarInfoDO> variables = new ArrayList<VarInfoDO>();
			for (Element subject : StandInData.children(businessContext(sid), "subject")) {
				if (subject.getAttribute("id").equals(subjectId) && !subject.getAttribute(kind).trim().isEmpty()) {
					for (String name : subject.getAttribute(kind).trim().split("\\s+")) {
						variables.add(new VarInfoDO(name));
					}
				}
			}
			return variables;
		}
	}

	/**
	 * Runs one block of {@code proc datasets library=<libref> [force] [nolist]; modify <table>;
	 * rename <from>=<to> ...; run; ... quit;} on the node tables of the session's business context:
	 * all of it, or nothing when a table or column is missing or the code is of another kind.
	 */
	public DataPatternManagerDebug executeDebugCommand(SID sid, DataPatternManagerDebug.DebugRunCode command) {
		Document doc = StandInData.document();
		synchronized (doc) {
			if (!server(doc).getAttribute("debugkey").equals(command.getMagicKey())) {
				return new DataPatternManagerDebug(false);
			}
			if (command.getCode() == null) {
				return new DataPatternManagerDebug(true);
			}
			Matcher proc = PROC_DATASETS.matcher(command.getCode());
			if (!proc.matches()) {
				return new DataPatternManagerDebug(false);
			}
			List<Element> columns = new ArrayList<Element>();
			List<String> newNames = new ArrayList<String>();
			for (String statement : proc.group(2).trim().split("(?<=run;)\\s+")) {
				Matcher modify = MODIFY.matcher(statement);
				if (statement.isEmpty()) {
					continue;
				}
				List<Element> tables = modify.matches() ? tables(sid, proc.group(1) + "." + modify.group(1))
						: new ArrayList<Element>();
				if (tables.isEmpty()) {
					return new DataPatternManagerDebug(false);
				}
				for (String rename : modify.group(2).trim().split(" ")) {
					for (Element table : rename.isEmpty() ? new ArrayList<Element>() : tables) {
						Element column = column(table, rename.substring(0, rename.indexOf('=')));
						if (column == null) {
							return new DataPatternManagerDebug(false);
						}
						columns.add(column);
						newNames.add(rename.substring(rename.indexOf('=') + 1));
					}
				}
			}
			for (int i = 0; i < columns.size(); i++) {
				columns.get(i).setAttribute("name", newNames.get(i));
			}
			StandInData.save();
			return new DataPatternManagerDebug(true);
		}
	}

	/**
	 * @return the {@code <table>} elements of that name (any case) in the session's campaigns and
	 *         flows
	 */
	private static List<Element> tables(SID sid, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node item = businessContext(sid).getFirstChild(); item != null; item = item.getNextSibling()) {
			for (Element table : StandInData.children(item, "table")) {
				if (table.getAttribute("name").equalsIgnoreCase(name)) {
					found.add(table);
				}
			}
		}
		return found;
	}

	private static Element column(Element table, String name) {
		for (Element column : StandInData.children(table, "column")) {
			if (column.getAttribute("name").equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}

	private LoadedFlow load(SID sid, String kind, String id, boolean readOnly) throws ApplicationException {
		Document doc = StandInData.document();
		synchronized (doc) {
			for (Element item : StandInData.children(businessContext(sid), kind)) {
				if (item.getAttribute("id").equals(id)) {
					return new LoadedFlow(item, readOnly);
				}
			}
		}
		throw new ApplicationException("The business context has no " + kind + " with the id " + id);
	}

	private static Element server(Document doc) {
		Element server = StandInData.child(doc.getDocumentElement(), "campaignserver");
		if (server == null) {
			throw new IllegalStateException("The stand-in data file has no <campaignserver>");
		}
		return server;
	}

	private static Session session(SID sid) {
		Session session = SESSIONS.get(sid);
		if (session == null) {
			throw new IllegalStateException("The session " + sid + " is not logged on");
		}
		return session;
	}

	/**
	 * @return the {@code <businesscontext>} of the session; the caller holds the document's lock
	 */
	static Element businessContext(SID sid) {
		String name = session(sid)._businessContext;
		for (Element bc : StandInData.children(server(StandInData.document()), "businesscontext")) {
			if (bc.getAttribute("name").equals(name)) {
				return bc;
			}
		}
		throw new IllegalStateException("The session " + sid + " has no business context");
	}

	/**
	 * @return the date of the attribute, written "yyyy-MM-dd" or "yyyy-MM-dd HH:mm"
	 */
	static Date date(Element e, String attribute) {
		String text = e.getAttribute(attribute);
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
		} catch (ParseException pe) {
			throw new IllegalStateException("<" + e.getTagName() + " id=\"" + e.getAttribute("id") + "\"> has no "
					+ attribute + " date: " + text, pe);
		}
	}

	/**
	 * A session: its user and its business context, at first the data file's first one.
	 */
	private static class Session implements CIJavaSession, SecurityManagerInterface {

		private final String _userid;
		private final String _password;
		private SID _sid;
		private volatile String _businessContext;

		Session(String userid, String password) {
			_userid = userid;
			_password = password;
		}

		public void loginRemoteSession() {
			if (!StandInData.isUser(_userid, _password)) {
				throw new SecurityException("Logon failed: wrong user id or password for " + _userid);
			}
			Document doc = StandInData.document();
			synchronized (doc) {
				Element first = StandInData.child(server(doc), "businesscontext");
				_businessContext = first == null ? null : first.getAttribute("name");
			}
			_sid = new SID(UUID.randomUUID().toString());
			SESSIONS.put(_sid, this);
		}

		public Object getRemoteInterface(Class<?> type) {
			if (type.isInstance(this)) {
				return this;
			}
			if (type.isInstance(INSTANCE)) {
				return INSTANCE;
			}
			throw new IllegalArgumentException("The campaign server has no interface " + type.getName());
		}

		public void logoutRemoteSession() {
			if (_sid != null) {
				endSession(_sid);
			}
		}

		public MAUser getMAUser() {
			Document doc = StandInData.document();
			synchronized (doc) {
				Element bc = businessContext(_sid);
				return new MAUser(_sid, new BusinessContextDO(bc.getAttribute("id"), bc.getAttribute("name"),
						bc.getAttribute("matableslibref")));
			}
		}

		public void switchBusinessContextByName(SID sid, String name) throws ApplicationException {
			Document doc = StandInData.document();
			synchronized (doc) {
				for (Element bc : StandInData.children(server(doc), "businesscontext")) {
					if (bc.getAttribute("name").equals(name)) {
						session(sid)._businessContext = name;
						return;
					}
				}
			}
			throw new ApplicationException("There is no business context named " + name);
		}
	}

	/**
	 * A loaded campaign or flow: a copy of its element, which a save puts in the data file.
	 */
	private static class LoadedFlow implements CampaignInterface, FlowInterface {

		private Element _saved;
		private final Element _copy;
		private final boolean _readOnly;

		LoadedFlow(Element saved, boolean readOnly) {
			_saved = saved;
			_copy = (Element) saved.cloneNode(true);
			_readOnly = readOnly || "true".equals(saved.getAttribute("readonly"));
		}

		public CampaignDO getCampRefData() {
			return new CampaignDO(_copy.getAttribute("id"), getFlowName(), folder(), _readOnly);
		}

		public FlowInterface getFlow() {
			return this;
		}

		public FlowDO getFlowDO() {
			List<String> calculatedDataItems = new ArrayList<String>();
			for (Element item : StandInData.children(_copy, "calcitem")) {
				calculatedDataItems.add(item.getAttribute("name"));
			}
			return new FlowDO(_copy.getAttribute("id"), getFlowName(), folder(), _readOnly, calculatedDataItems,
					date(_copy, "modified"));
		}

		public String getFlowName() {
			return _copy.getAttribute("name");
		}

		private FolderDO folder() {
			return new FolderDO(_copy.getAttribute("folder"));
		}

		public List<String> getNodeTableList() {
			List<String> names = new ArrayList<String>();
			for (Element table : StandInData.children(_copy, "table")) {
				names.add(table.getAttribute("name"));
			}
			return names;
		}

		public List<MATableStats> getNodeTableStats() {
			List<MATableStats> stats = new ArrayList<MATableStats>();
			for (Element table : StandInData.children(_copy, "table")) {
				stats.add(new MATableStats(table.getAttribute("subject"), table.getAttribute("name")));
			}
			return stats.isEmpty() ? null : stats;
		}

		public void resetDiagram() {
			for (Element table : StandInData.children(_copy, "table")) {
				if (table.getPreviousSibling() instanceof Text) {
					_copy.removeChild(table.getPreviousSibling());
				}
				_copy.removeChild(table);
			}
		}

		public void saveCampaign() throws ApplicationException {
			saveFlow();
		}

		public void saveFlow() throws ApplicationException {
			if (_readOnly) {
				throw new ApplicationException(getFlowName() + " is read-only and can't be saved");
			}
			Document doc = StandInData.document();
			synchronized (doc) {
				Element saved = (Element) _copy.cloneNode(true);
				_saved.getParentNode().replaceChild(saved, _saved);
				_saved = saved;
				StandInData.save();
			}
		}

		public void closeCampaign() {
			closeFlow();
		}

		public void closeFlow() {
			// the copy is simply dropped
		}
	}
}
