/*
 * Helper of the server stand-ins under stubs/ (not a stand-in itself): finds a stand-in server's
 * element in the data file by the address it answers at.
 */
package com.ralnoro.standin;

import java.net.ConnectException;

import org.springframework.web.client.ResourceAccessException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Looks up the stand-in servers of {@link StandInData}'s data file.
 */
public class StandInServers {

	/**
	 * @return the first child of {@code <standin>} with this tag whose attribute has this value
	 * @throws ResourceAccessException as a refused connection would, when the data file holds none
	 */
	public static Element find(String tag, String attribute, String value) {
		Document doc = StandInData.document();
		synchronized (doc) {
			for (Element server : StandInData.children(doc.getDocumentElement(), tag)) {
				if (server.getAttribute(attribute).equals(value)) {
					return server;
				}
			}
		}
		throw new ResourceAccessException("I/O error on " + value + ": Connection refused",
				new ConnectException("Connection refused: " + value));
	}

	/**
	 * @return the attribute's value, or null when the element doesn't have it
	 */
	public static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
