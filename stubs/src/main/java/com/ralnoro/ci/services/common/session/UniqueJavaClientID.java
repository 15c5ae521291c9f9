/*
 * Stand-in for the platform services' client library (outside code, not available here): the
 * kinds of Java client. Only the constant the utilities use.
 */
package com.ralnoro.ci.services.common.session;

/**
 * The kind of Java client that logs on.
 */
public enum UniqueJavaClientID {
	/** the command-line utilities */
	MA_INT_UTILS
}
