/*
 * Stand-in for the metadata client library (outside code, not available here): a transformation
 * step. Only the members the utilities call.
 */
package com.ralnoro.metadata.impl;

import com.ralnoro.metadata.CMetadata;

/**
 * A transformation step of a repository, such as a cell node's step ("CICellNode").
 */
public class TransformationStepImpl implements CMetadata {

	private final String _fqid;
	private final String _name;
	private final String _desc;
	private final String _publicType;

	public TransformationStepImpl(String fqid, String name, String desc, String publicType) {
		_fqid = fqid;
		_name = name;
		_desc = desc;
		_publicType = publicType;
	}

	public String getName() {
		return _name;
	}

	public String getDesc() {
		return _desc;
	}

	public String getFQID() {
		return _fqid;
	}

	public String getPublicType() {
		return _publicType;
	}
}
