package com.ralnoro.tools.maint.mit.tasks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a SAS config file (sasv9.cfg) into the DOM tree that SASConfigFile edits and
 * SASConfigFile.xslt writes back. The document holds one root element, SASCONFIG, with one child
 * per line of the file:
 * <ul>
 * <li>-name value: an element named as spelled, its text the value verbatim (quotes kept); -name
 * alone gives an empty element.</li>
 * <li>-name (a b) and -name=(a b): an element with the attributes size (item count) and separator
 * (" " or "="), and one child per item, path for " " lists and entry for "=" lists.</li>
 * <li>-SET name value and -insert name value: a SET or insert element holding the option.</li>
 * <li>comments become Comment nodes (one inside a list follows the option), and any other text
 * a Text node.</li>
 * </ul>
 */
public class ConfigParser {

	protected File _originalConfigFile;
	protected Document _configDocument;
	protected String _text;
	protected int _pos;
	protected List<Node> _listComments = new ArrayList<Node>();

	public void setOriginalConfigFile(File originalConfigFile) {
		_originalConfigFile = originalConfigFile;
	}

	public Document getConfigDocument() {
		return _configDocument;
	}

	/**
	 * Reads the original config file into a new document.
	 */
	public void parseOriginal() throws Exception {
		_text = new String(Files.readAllBytes(_originalConfigFile.toPath()));
		_pos = 0;
		_configDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = _configDocument.createElement("SASCONFIG");
		_configDocument.appendChild(root);
		while (skipSpace(true)) {
			if (_text.startsWith("/*", _pos)) {
				root.appendChild(parseComment());
			} else if (_text.charAt(_pos) == '-') {
				_pos++;
				String name = readName();
				if (name.equalsIgnoreCase("SET") || name.equalsIgnoreCase("insert")) {
					Element wrapper = _configDocument.createElement(name);
					skipSpace(false);
					wrapper.appendChild(parseOption(readName()));
					root.appendChild(wrapper);
				} else {
					root.appendChild(parseOption(name));
				}
				for (Node comment : _listComments) {
					root.appendChild(comment);
				}
				_listComments.clear();
			} else {
				root.appendChild(_configDocument.createTextNode(read(false)));
			}
		}
	}

	/**
	 * Reads the value of the option just named: a list in parentheses, or the rest of the line.
	 */
	protected Element parseOption(String name) {
		Element option = _configDocument.createElement(name);
		skipSpace(false);
		String separator = " ";
		if (_text.startsWith("=", _pos)) {
			separator = "=";
			_pos++;
			skipSpace(false);
		}
		if (_text.startsWith("(", _pos)) {
			_pos++;
			int size = 0;
			while (skipSpace(true) && _text.charAt(_pos) != ')') {
				if (_text.startsWith("/*", _pos)) {
					_listComments.add(parseComment());
					continue;
				}
				Element item = _configDocument.createElement(separator.equals("=") ? "entry" : "path");
				item.setTextContent(read(true));
				option.appendChild(item);
				size++;
			}
			_pos++;
			option.setAttribute("size", String.valueOf(size));
			option.setAttribute("separator", separator);
		} else {
			String value = read(false);
			if (value.length() != 0) {
				option.setTextContent(value);
			}
		}
		return option;
	}

	protected Node parseComment() {
		int end = _text.indexOf("*/", _pos + 2);
		if (end < 0) {
			end = _text.length();
		}
		String comment = _text.substring(_pos + 2, end);
		_pos = Math.min(end + 2, _text.length());
		return _configDocument.createComment(comment);
	}

	protected String readName() {
		int start = _pos;
		while (_pos < _text.length() && !Character.isWhitespace(_text.charAt(_pos)) && "=(".indexOf(_text.charAt(_pos)) < 0) {
			_pos++;
		}
		return _text.substring(start, _pos);
	}

	/**
	 * Reads up to the end of the line or a comment, or for a list item (token) also up to a blank
	 * or the closing parenthesis; quoted text is read through.
	 */
	protected String read(boolean token) {
		int start = _pos;
		char quote = 0;
		for (; _pos < _text.length(); _pos++) {
			char c = _text.charAt(_pos);
			if (c == '\n' || c == '\r') {
				break;
			} else if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (_text.startsWith("/*", _pos) || (token && (c == ')' || Character.isWhitespace(c)))) {
				break;
			}
		}
		return _text.substring(start, _pos).trim();
	}

	/**
	 * Skips blanks, and line ends too when asked; true while text is left.
	 */
	protected boolean skipSpace(boolean lineEnds) {
		while (_pos < _text.length() && (_text.charAt(_pos) == ' ' || _text.charAt(_pos) == '\t'
				|| (lineEnds && Character.isWhitespace(_text.charAt(_pos))))) {
			_pos++;
		}
		return _pos < _text.length();
	}
}
