/*
 * Stand-in for the metadata server's client library (outside code, not available here): a
 * connection to the metadata server. The utilities call none of its members.
 */
package com.ralnoro.meta.SASOMI;

/**
 * An open connection to the metadata server, handed to {@code MetadataUtil}.
 */
public interface IOMI {
}
