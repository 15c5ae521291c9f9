package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.deployjni.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.xsltc.trax.TransformerFactoryImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class handles elements of a SAS Config file. It extracts and finds the values of SAS Config file options.
 */

public class SASConfigFile {

	protected File _originalConfigFile;
	protected Document _configDocument;
	protected ConfigParser _parser;
	protected int os;
	protected String _nlsPath;
	
	/**
	 * OS code from Utilities.getOS() decides how sortArrayOption orders path lists, so it is set
	 * before any file is loaded.
	 */
	public SASConfigFile() {
		setOS(Utilities.getOS());
		setParser(new ConfigParser());
	}
	
	/**
	 * This constructor creates a SASConfigFile from a File object.
	 * 
	 * @param configFile
	 *            Original SAS Config File
	 * @throws Exception
	 */
	public SASConfigFile(File configFile) throws Exception {
		this();
		setOriginalConfigFile(configFile);
	}

	/**
	 * This method gets the original SAS Config File.
	 * 
	 * @return File - the original Config File.
	 */
	public File getOriginalConfigFile() {
		return _originalConfigFile;
	}

	/**
	 * This method sets the SAS Config File, and the File Buffer.
	 * 
	 * @param originalConfigFile
	 *            Original SAS Config File
	 * @throws Exception
	 */
	public void setOriginalConfigFile(File originalConfigFile) throws Exception {
		// A null file clears only the file reference; the parsed document and NLS path stay as
		// they were.
		if(originalConfigFile == null) {
			_originalConfigFile = null;
			return;
		}
		
		// Setting the same file again returns early, so in-memory edits are not lost to a reparse.
		if ((_originalConfigFile != null)
				&& (_originalConfigFile.equals(originalConfigFile)))
			return;
		_originalConfigFile = originalConfigFile;

		// Order matters: the parser needs the file before parsing, and setNlsPath reads the
		// document, so it must run after setConfigDocument.
		getParser().setOriginalConfigFile(_originalConfigFile);
		getParser().parseOriginal();
		setConfigDocument(getParser().getConfigDocument());
		setNlsPath();
		
	}
	
	public String getNlsPath() {
		return _nlsPath;
	}
	
	/**
	 * Scans sasext0, sasext1, ... and stops at the first missing index. The last one whose value
	 * ends in nls" (any case, closing quote included) is kept as the NLS name; with no document it
	 * is "".
	 */
	public void setNlsPath() {
		if(getConfigDocument() == null)
			_nlsPath = "";
		else {
			Integer num = 0;
			while(num.intValue() >= 0) {
				String extFile = "sasext";
				extFile = extFile.concat(num.toString());
				if(optionExists(extFile) == true) {
					String extPath = getScalarOptionValue(extFile);
					if(extPath.toLowerCase().endsWith("nls\""))
						_nlsPath = extFile;
					num = ++num;
				} else {
					// Any negative value ends the loop.
					num = -99;
				}			
			}				
		}
	}
	
	/**
	 * Replaces all instances of a string in the document with another string. Starts recursing through the document.
	 * @param originalString
	 * @param replacementString
	 */	
	public void replaceAll(String originalString, String replacementString) {
		// String.replaceAll treats a backslash or $ in the replacement as an escape, so the
		// replacement is quoted to stay literal; "C:\SAS" is passed on as "C:\\SAS".
		replaceAll(originalString, Matcher.quoteReplacement(replacementString), getConfigDocument());
	}
	
	/**
	 * Replaces all instances of a string in the document with another string. Recursive method.
	 * @param originalString
	 * @param replacementString
	 * @param topNode
	 */	
	public void replaceAll(String originalString, String replacementString, Node topNode) {
		// Walks every child depth first. originalString is quoted for the regex, so it matches
		// literally, as the contains() checks compare it.
		NodeList nodes = topNode.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if(node instanceof Attr) {
				Attr attribute = (Attr) node;
				if(attribute.getValue().contains(originalString)) {
					attribute.setValue(attribute.getValue().replaceAll(Pattern.quote(originalString), replacementString));
				}
			} else if(node instanceof CDATASection) {
				CDATASection cdata = (CDATASection) node;
				if(cdata.getTextContent().contains(originalString)) {
					cdata.setTextContent(cdata.getTextContent().replaceAll(Pattern.quote(originalString), replacementString));
				}
			} else if(node instanceof Comment) {
				Comment comment = (Comment) node;
				if(comment.getTextContent().contains(originalString)) {
					comment.setTextContent(comment.getTextContent().replaceAll(Pattern.quote(originalString), replacementString));
				}			
			} else if(node instanceof Text) {
				Text text = (Text) node;
				if(text.getData().contains(originalString)) {
					text.setData(text.getData().replaceAll(Pattern.quote(originalString), replacementString));
				}
			}
			replaceAll(originalString, replacementString, node);
		}
	}

	/**
	 * Sorts arrays in the order SAS expects them. OS 1 uses priority buckets; other systems, except 6 and 8,
	 * use alphabetical ordering; 6 and 8 keep the given order.
	 * @param newArray - The array after options have been added.
	 * @return The array in the order expected by SAS.
	 */
	public Vector<String> sortArrayOption(Vector<String> newArray) {
		Vector<String> sortedArray = new Vector<String>();
		if(getOS() == 1) {
			
			//buckets for sorting
			Vector<String> zeroPriorityArray = new Vector<String>();
			Vector<String> firstPriorityArray = new Vector<String>();
			Vector<String> secondPriorityArray = new Vector<String>();
			Vector<String> thirdPriorityArray = new Vector<String>();
			Vector<String> fourthPriorityArray = new Vector<String>();
			Vector<String> finalPriorityArray = new Vector<String>();
			
			//go through our values and put them into their respective priority arrays
			for (String item : newArray) {
				if(item.contains("testauto")) {
					zeroPriorityArray.add(item);
					continue; //to ensure that it is in the right bucket
				}
				if(item.startsWith("\"!SASCFG")) {
					firstPriorityArray.add(item);
					continue;
				}
				// Items starting with the quoted "!<NLS sasext name>", such as "!sasext2..., go
				// with the NLS paths.
				if(item.startsWith("\"!" + getNlsPath()) && getNlsPath() != "") {
					secondPriorityArray.add(item);
					continue;
				}
				// Matches a quoted !sasroot\nls... or !sasextN\nls... with a single digit N,
				// ignoring case. For example, "!SASROOT\nls\en goes in the second bucket.
				if(item.toLowerCase().matches("\\\"\\!sas(root|ext\\d)\\\\nls.*")) {
					secondPriorityArray.add(item);
					continue;
				}
				if(item.toLowerCase().matches("\\\"\\!sas(root|ext\\d)\\\\dbcs.*")) {
					thirdPriorityArray.add(item);
					continue;
				}
				if(item.toLowerCase().matches("\\\"\\!sas(root|ext\\d)\\\\core.*")) {
					fourthPriorityArray.add(item);
					continue;
				}
				
				finalPriorityArray.add(item);
			} 
			
			//sort the buckets by alphabetization
			Collections.sort(zeroPriorityArray);
			Collections.sort(firstPriorityArray);
			Collections.sort(secondPriorityArray);
			Collections.sort(thirdPriorityArray);
			Collections.sort(fourthPriorityArray);
			Collections.sort(finalPriorityArray);
			
			//set it to be in the right order
			sortedArray.addAll(zeroPriorityArray);
			sortedArray.addAll(firstPriorityArray);
			sortedArray.addAll(secondPriorityArray);
			sortedArray.addAll(thirdPriorityArray);
			sortedArray.addAll(fourthPriorityArray);
			sortedArray.addAll(finalPriorityArray);
			
		}  else if (getOS() != 1 && getOS() != 6 && getOS() != 8) {
				sortedArray = new Vector<String>(newArray);
				Collections.sort(sortedArray);
		} else {
				sortedArray.addAll(newArray);
		}
		return sortedArray;
	}

	/**
	 * This method replaces the value of an array SAS Config option with a new array. New array is sorted, so pre-creation
	 * ordering does not matter.
	 * 
	 * @param optionName
	 *            Name of the SAS Config option, such as SASHOME.
	 * @param listTag
	 *            XML Tag that surrounds each entry of the array, such as often <path>. This can be "path" "entry" or "field".
	 * @param newArray
	 *            All of the values that the array should contain.
	 * @return The success/failure of execution.
	 */
	public boolean replaceArrayOption(String optionName, String listTag,
			Vector<String> newArray) {
		// getElementsByTagName matches the exact, case-sensitive name in document order. Only the
		// first match is edited, and false means the option is absent.
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element firstOption = (Element) options.item(0);
		NodeList paths = firstOption.getChildNodes();
		Vector<String> sortedArray = new Vector<String>();
		
		// The NodeList is live, so each removal shifts the rest down. The loop therefore reads
		// from the last child back, past text nodes such as whitespace.
		for (int i = paths.getLength() - 1; i >= 0; i--) {
			Node child = paths.item(i);
			if (child instanceof Element) {
				firstOption.removeChild(child);
			}
		}
		
		// size records the count passed in, not the count after sorting.
		firstOption.setAttribute("size", String.valueOf(newArray.size()));
		sortedArray = sortArrayOption(newArray);
		for (String item : sortedArray) {
			Element child = getConfigDocument().createElement(listTag);
			child.setTextContent(item);
			firstOption.appendChild(child);
		}
		
		return true;
	}

	/**
	 * Replaces a scalar option value in SAS Config with a user-inputted new value.
	 * @param optionName Name of SAS Config option
	 * @param optionValue New intended String value
	 * @return True if successful, false if not.
	 */
	public boolean replaceScalarOptionValue(String optionName,
			String optionValue) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element firstOption = (Element) options.item(0);
		firstOption.setTextContent(optionValue);
		return true;
	}

	/**
	 * Retrieves the value of a Scalar XML option.
	 * @param optionName Name of the Scalar option.
	 * @return String Value of the Scalar, null if none.
	 */
	public String getScalarOptionValue(String optionName) {
		// Returns the text of the whole element, child elements included.
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return null;
		Element firstOption = (Element) options.item(0);
		return firstOption.getTextContent();
	}
	
	/**
	 * Creates a new empty XML tag with name tagName, as a child of optionPrefix if it is not empty.
	 * @param tagName The desired XML tag name
	 * @param optionPrefix The desired parent tag of the new tag
	 * @return The newly created Element
	 */
	public Element newTag(String tagName, String optionPrefix) {
		// Create at the base level
		Element newTag = getConfigDocument().createElement(tagName);
		// The document's first child must be the root element, since new options hang off it.
		Element parentTag = (Element) getConfigDocument().getFirstChild();
		
		// If there is a prefix, create it and append it to the base, then append the new tag to the prefix
		// So the final is SASCONFIG->[prefix]->newTag,
		// e.g. <SASCONFIG><SET><SASROOT>...</SET><OPTION>...</OPTION></SASCONFIG>
		if(optionPrefix != null && optionPrefix.length() != 0) {
			// Every call with a prefix makes its own wrapper, so each option gets a separate
			// SET-style parent. removeOption relies on this.
			Element setTag = getConfigDocument().createElement(optionPrefix);
			parentTag.appendChild(setTag);
			parentTag = setTag;
		}
			
			parentTag.appendChild(newTag);
		return newTag;
	}

	/**
	 * Appends a scalar SAS Config option to the end of the file.
	 * @param optionName Name of option
	 * @param optionValue Value of option
	 * @param optionPrefix XML prefix for the option, such as REF.
	 */
	public void addScalarOption(String optionName, String optionValue, String optionPrefix) {
		newTag(optionName, optionPrefix).setTextContent(optionValue);
	}
	
	/**
	 * Appends a scalar SAS Config option with no value at the end of the file. Usually just a word in the config file, no equals sign.
	 * @param optionName
	 * @param optionPrefix
	 */
	public void addScalarOption(String optionName, String optionPrefix) {
		newTag(optionName, optionPrefix);
	}
	
	/**
	 * This method retrieves the value of an array SAS Config option.
	 * @param optionName Name of the SAS Config option, such as SASHOME.
	 * @return Array Returns a Vector of Strings corresponding to the values of an array option
	 */
	public Vector<String> getArrayOption(String optionName) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return null;
		Element firstOption = (Element) options.item(0);
		NodeList paths = firstOption.getChildNodes();
		Vector<String> returnValue = new Vector<String>();
		for (int i = 0; i < paths.getLength(); i++) {
			Node child = paths.item(i);
			if (child instanceof Element) {
				returnValue.add(child.getTextContent());
			}
		}
		return returnValue;
	}

	/**
	 * This method adds an array SAS Config option and values to the end of the config file. For path lists it also sorts the array.
	 * @param optionName Name of SAS Config option
	 * @param listTag XML tag surrounding each value, such as <path> or such.
	 * @param optionPrefix XML naming prefix for the option, such as REF
	 * @param options A Vector containing all of the new values for the array option.
	 */
	public void addArrayOption(String optionName, String listTag,
			String optionPrefix, Vector<String> options) {
		Element option = newTag(optionName, optionPrefix);
		String separator = " ";
		for (String optionTag : options) {
			Element newChild = getConfigDocument().createElement(listTag);
			// entry items are stored with a leading "-" and the separator becomes "="; an empty
			// list keeps " ".
			if (listTag.equalsIgnoreCase("entry")) {
				optionTag = "-" + optionTag;
				separator = "=";
			}
			newChild.setTextContent(optionTag);
			option.appendChild(newChild);
		}
		option.setAttribute("size", String.valueOf(options.size()));
		option.setAttribute("separator", separator);
		// Path lists are read back and rewritten so they end up in sortArrayOption order.
		if (listTag.equalsIgnoreCase("path")) {
			Vector<String> newArray = getArrayOption(optionName);
			replaceArrayOption(optionName, listTag, newArray);
		}
	}

	/**
	 * Adds a value to an existing array option. Creates a new element with parameter listTag, and optionValue as contents.
	 * @param optionName Name of array option to add value to.
	 * @param listTag XML element tag surrounding the array value
	 * @param index Index to insert the array value at
	 * @param optionValue Value of new array element
	 * @return Boolean Success/failure of operation
	 */
	public boolean addArrayOptionValue(String optionName, String listTag,
			Integer index, String optionValue) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element option = (Element) options.item(0);
		if (option == null)
			return false;
		Element newChild = getConfigDocument().createElement(listTag);

		if (listTag.equalsIgnoreCase("entry")) {
			optionValue = "-" + optionValue;
		}

		newChild.setTextContent(optionValue);

		if (index == null) {
			option.appendChild(newChild);
		} else {
			NodeList allChildren = option.getChildNodes();

			// index counts all child nodes, text nodes included, and inserts before node index+1.
			// For example, index 0 goes before the second child node. A position past the end
			// returns null, which makes insertBefore append.
			option.insertBefore(newChild, allChildren.item(index + 1));
		}

		return true;
	}
	
	/**
	 * Adds a value to an existing array option.
	 * @param optionName Name of array option to add value to.
	 * @param listTag XML element tag surrounding the array value
	 * @param optionValue Value of new array element
	 * @return Boolean Success/failure of operation
	 */
	public boolean addArrayOptionValue(String optionName, String listTag,
			String optionValue) {
		// The option must already exist. The whole list is rewritten through replaceArrayOption,
		// which re-sorts it and resets size; no "-" is added for entry tags here.
		Vector<String> newArray = getArrayOption(optionName);		
		newArray.add(optionValue);
		replaceArrayOption(optionName, listTag, newArray);
		return true;
	}

	/**
	 * Removes an option from the config file.
	 * @param optionName Name of the option to be removed.
	 * @return Boolean Success/failure of operation.
	 */
	public boolean removeOption(String optionName) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element option = (Element) options.item(0);
		if (option == null)
			return false;
		// SET and insert wrappers are removed together with the option they contain

		Element parent = (Element) option.getParentNode();

		// Removing a SET or insert wrapper also drops anything else inside it.
		if (parent.getNodeName().equalsIgnoreCase("SET") ||
				parent.getNodeName().equalsIgnoreCase("insert")) {
			parent.getParentNode().removeChild(parent);
		} else {
			parent.removeChild(option);
		}

		return true;
	}

	/**
	 * Takes an option name and checks to see if the option exists.
	 * @param optionName Name of option to check for existence.
	 * @return True if it exists, false if not.
	 */
	public boolean optionExists(String optionName) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element option = (Element) options.item(0);
		if (option == null)
			return false;
		return true;
	}

	/**
	 * Removes a value from an array-type SAS Config option
	 * @param optionName Name of the array-type option that a value will be removed from.
	 * @param optionValue Value to remove from the array-type option.
	 * @return Boolean Success/failure of operation
	 */ 
	public boolean removeArrayOptionValue(String optionName, String optionValue) {
		NodeList options = getConfigDocument().getElementsByTagName(optionName);
		if (options.getLength() == 0)
			return false;
		Element option = (Element) options.item(0);
		if (option == null)
			return false;
		
		NodeList list = option.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Pattern to match on +/- optional quotation marks around the string
			if (child instanceof Element && child.getTextContent().matches("[\"|']??" + Pattern.quote(optionValue) + "[\"|']??")) {
				option.removeChild(child);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Determines whether or not a value exists in an array.
	 * @param optionName Name of the array option to search for the value
	 * @param optionValue Value to check existence of
	 * @return Boolean Success/failure of operation.
	 */
	public boolean arrayValueExists(String optionName, String optionValue) {
		Vector<String> newArray = getArrayOption(optionName);
		if(newArray == null)
			return false;		
		// JREOPTIONS values are stored with a leading "-" (see addArrayOption), so the search
		// value gets one too.
		if (optionName.equalsIgnoreCase("JREOPTIONS")) {
			optionValue = "-".concat(optionValue);
		}
		for (int i = 0; i < newArray.size(); i++) {
			if (newArray.get(i).equals(optionValue)) {
				return true;
			} else if ((newArray.get(i).startsWith("\""))
					&& (newArray.get(i).endsWith("\""))) {
				// Also accepts the stored value wrapped in double quotes.
				if (newArray.get(i).equals("\"" + optionValue + "\"")) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Transforms a DOM tree into a clean Config file using SASConfigFile.xslt.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void writeConfigFile() throws TransformerException, IOException {
		//load the stylesheet
		InputStream xsltStream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/tools/maint/mit/tasks/SASConfigFile.xslt");

		//convert DOM to XML to setup the XSL transform
		DOMSource xmlSource = new DOMSource(getConfigDocument().getFirstChild());
		Source xsltSource = new StreamSource(xsltStream);

		//Uses xalan to transform
		FileWriter outFile = null;
		TransformerFactory transFact = new TransformerFactoryImpl();
		Transformer outputter = transFact.newTransformer(xsltSource);
		xsltStream.close();

		//echo the transformed output to the console
		outputter.transform(xmlSource, new StreamResult(System.out));
		// An IOException while writing goes to the caller, before the cleanup pass below.
		try {
			//Write out the config file
			outFile = new FileWriter(getOriginalConfigFile());
			outputter.transform(xmlSource, new StreamResult(outFile));
		} catch (IOException e) {
			throw e;
		} finally {
			if (outFile != null) {
				outFile.close();
			}
		}

		BufferedReader in;
		FileReader inFile = null;
		in = null;
		inFile = new FileReader(getOriginalConfigFile());
		in = new BufferedReader(inFile);

		String line = "";
		Vector<String> buffer= new Vector<String>();
		// Drops leading blank lines only; once a line has content, later blank lines are kept.
		boolean beginningOfFile = false;

		while(in.ready()) {
			line = in.readLine();
			if(line != null) { // We may have reached the end of the file
				if(line.length() != 0 && beginningOfFile == false) // Start appending after we read beyond blank lines
					beginningOfFile = true;
				if(beginningOfFile == true) // Line is not blank and has content to add
					buffer.add(line);
			}
		}

		in.close();
		inFile.close();

		// Forcefully erase file
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getOriginalConfigFile())));
		for(String bufferLine : buffer)
			output.write(bufferLine + System.getProperty("line.separator")); // Unix and dos line separators
		output.close();
	}
	
	/**
	 * Getter for the config document object as a Document object.
	 * @return Document object representing the parsed config file XML.
	 */
	public Document getConfigDocument() {
		return _configDocument;
	}

	/**
	 * Setter for the Document object that represents the XML.
	 * @param configDocument Document object representing the parsed config file XML.
	 */
	public void setConfigDocument(Document configDocument) {
		_configDocument = configDocument;
	}

	/**
	 * Getter for the XML parser.
	 * @return ConfigParser object which is used to turn the config.xml into a Document object.
	 */
	public ConfigParser getParser() {
		return _parser;
	}

	/**
	 * Setter for the XML parser.
	 * @param parser ConfigParser object which is used to turn the config.xml into a Document object.
	 */
	public void setParser(ConfigParser parser) {
		_parser = parser;
	}

	/**
	 * Gets the operating system that the SASConfigFile is running on
	 */
	public int getOS() {
		return os;
	}

	/**
	 * Sets our OS to a preset, gathered by Utilities.getOS()
	 * @param os Operating system
	 */
	public void setOS(int os) {
		this.os = os;
	}

}
