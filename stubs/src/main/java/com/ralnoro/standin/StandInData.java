/*
 * Helper of the server stand-ins under stubs/ (not a stand-in itself): the one XML data file
 * from which the stand-in servers read their state, and to which they write every change.
 */
package com.ralnoro.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-ins' data file, named by the system property {@value #PROPERTY}. Its root element is
 * {@code <standin>}; each stand-in server keeps its records in its own child elements, and the
 * logon users are shared: {@code <users><user name="…" password="…"/></users>}.
 * <p>
 * The document is read again whenever the file changes on disk; {@link #save()} writes it back.
 * Callers synchronize on the document while they read or change it.
 */
public class StandInData {

	/** System property that names the data file. */
	public static final String PROPERTY = "ralnoro.standin.data";

	private static File _file;
	private static long _lastModified;
	/** The file's length as last read or written: a change within one tick of the clock shows in it. */
	private static long _length;
	private static Document _document;

	/**
	 * @return the data file's document, read again when the property or the file has changed
	 * @throws IllegalStateException when the property is unset or the file can't be read
	 */
	public static synchronized Document document() {
		String path = System.getProperty(PROPERTY);
		if (path == null) {
			throw new IllegalStateException("No stand-in data file: set -D" + PROPERTY + "=<file>");
		}
		File file = new File(path);
		if (_document == null || !file.equals(_file) || file.lastModified() != _lastModified
				|| file.length() != _length) {
			try {
				_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			} catch (Exception e) {
				throw new IllegalStateException("Can't read the stand-in data file " + file + ": " + e, e);
			}
			_file = file;
			_lastModified = file.lastModified();
			_length = file.length();
		}
		return _document;
	}

	/**
	 * Writes the document back to the data file.
	 */
	public static synchronized void save() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(_document), new StreamResult(_file));
			_lastModified = _file.lastModified();
			_length = _file.length();
		} catch (Exception e) {
			throw new IllegalStateException("Can't write the stand-in data file " + _file + ": " + e, e);
		}
	}

	/**
	 * @return the child elements of parent with the given tag name, in document order
	 */
	public static List<Element> children(Node parent, String tag) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				found.add((Element) n);
			}
		}
		return found;
	}

	/**
	 * @return the first child element of parent with the given tag name, or null
	 */
	public static Element child(Node parent, String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return true when the data file's {@code <users>} hold this user with this password
	 */
	public static boolean isUser(String name, String password) {
		Document doc = document();
		synchronized (doc) {
			Element users = child(doc.getDocumentElement(), "users");
			if (users != null) {
				for (Element user : children(users, "user")) {
					if (user.getAttribute("name").equals(name)) {
						return user.getAttribute("password").equals(password);
					}
				}
			}
			return false;
		}
	}
}
