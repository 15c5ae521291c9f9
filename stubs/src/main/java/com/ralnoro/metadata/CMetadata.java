/*
 * Stand-in for the metadata client library (outside code, not available here): a metadata
 * object. Only the members the utilities call.
 */
package com.ralnoro.metadata;

/**
 * A metadata object: a repository, or an object in one.
 */
public interface CMetadata {

	String getName();

	String getDesc();

	/**
	 * @return the fully qualified id: the repository's id, then for an object in it a dot and the
	 *         object's id
	 */
	String getFQID();
}
