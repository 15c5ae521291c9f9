/*
 * Stand-in for the metadata client library (outside code, not available here): queries and
 * changes the metadata server's repositories, which the stand-in keeps in the data file's
 * <metadataserver> element. Only the members the utilities call.
 */
package com.ralnoro.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.impl.TransformationStepImpl;
import com.ralnoro.standin.StandInData;

/**
 * Reads the repositories and their transformation steps, and deletes steps.
 */
public class MetadataUtil {

	/** The search attribute of an {@code <XMLSelect search="..."/>} element. */
	private static final Pattern SEARCH = Pattern.compile("<XMLSelect\\s+search=\"\\*((?:\\[[^\"]*\\])*)\"\\s*/>");

	/** One condition of a search: an attribute's value, or a note that holds a text. */
	private static final Pattern CONDITION = Pattern.compile(
			"\\[@(\\w+)='([^']*)'\\]|\\[Notes/TextStore\\[@StoredText\\?'([^']*)'\\]\\]");

	/**
	 * @return the repositories of the metadata server
	 */
	public static List<CMetadata> getRepositories(IOMI iomi) {
		Document doc = StandInData.document();
		synchronized (doc) {
			List<CMetadata> repositories = new ArrayList<CMetadata>();
			for (Element repository : StandInData.children(server(doc), "repository")) {
				repositories.add(new Repository(repository));
			}
			return repositories;
		}
	}

	/**
	 * @param fqid the repository to search
	 * @param rootType, objectType, typeOnly the search's starting type and options; the stand-in
	 *            keeps only transformation steps, so they are not used
	 * @param xmlSelect {@code <XMLSelect search="*[...]..."/>}, where each condition is
	 *            {@code [@Attribute='value']} or {@code [Notes/TextStore[@StoredText?'text']]}
	 * @return the repository's transformation steps that meet every condition
	 * @throws IllegalArgumentException for a repository or search the stand-in doesn't know
	 */
	public static List<CMetadata> getMetadataObjectsSubset(IOMI iomi, MdObjectStore store, String fqid,
			String rootType, int objectType, String xmlSelect, boolean typeOnly) {
		Matcher search = SEARCH.matcher(xmlSelect);
		if (!search.matches() || !CONDITION.matcher(search.group(1)).replaceAll("").isEmpty()) {
			throw new IllegalArgumentException("The metadata stand-in can't run the search " + xmlSelect);
		}
		Document doc = StandInData.document();
		synchronized (doc) {
			List<CMetadata> found = new ArrayList<CMetadata>();
			for (Element step : StandInData.children(repository(doc, fqid), "step")) {
				boolean meets = true;
				for (Matcher c = CONDITION.matcher(search.group(1)); c.find() && meets;) {
					meets = c.group(1) != null ? step.getAttribute(c.group(1).toLowerCase()).equals(c.group(2))
							: step.getAttribute("notes").contains(c.group(3));
				}
				if (meets) {
					found.add(new TransformationStepImpl(fqid + "." + step.getAttribute("id"),
							step.getAttribute("name"), step.getAttribute("description"),
							step.getAttribute("publictype")));
				}
			}
			return found;
		}
	}

	/**
	 * Deletes an object of a repository and writes the data file.
	 *
	 * @throws IllegalArgumentException when the repository holds no such object
	 */
	public static void deleteMetadataObject(CMetadata object) {
		String fqid = object.getFQID();
		int dot = fqid.indexOf('.');
		Document doc = StandInData.document();
		synchronized (doc) {
			for (Element step : StandInData.children(repository(doc, fqid.substring(0, Math.max(dot, 0))), "step")) {
				if (step.getAttribute("id").equals(fqid.substring(dot + 1))) {
					step.getParentNode().removeChild(step);
					StandInData.save();
					return;
				}
			}
		}
		throw new IllegalArgumentException("No metadata object " + fqid);
	}

	/**
	 * A repository: its id, name and description.
	 */
	private static class Repository implements CMetadata {

		private final Element _repository;

		Repository(Element repository) {
			_repository = repository;
		}

		public String getName() {
			return _repository.getAttribute("name");
		}

		public String getDesc() {
			return _repository.getAttribute("description");
		}

		public String getFQID() {
			return _repository.getAttribute("id");
		}
	}

	private static Element server(Document doc) {
		Element server = StandInData.child(doc.getDocumentElement(), "metadataserver");
		if (server == null) {
			throw new IllegalStateException("The stand-in data file has no <metadataserver>");
		}
		return server;
	}

	private static Element repository(Document doc, String id) {
		for (Element repository : StandInData.children(server(doc), "repository")) {
			if (repository.getAttribute("id").equals(id)) {
				return repository;
			}
		}
		throw new IllegalArgumentException("No metadata repository " + id);
	}
}
