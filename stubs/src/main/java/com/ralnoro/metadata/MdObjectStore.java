/*
 * Stand-in for the metadata client library (outside code, not available here): the store that
 * holds the objects of a query. The utilities only pass it on.
 */
package com.ralnoro.metadata;

/**
 * Holds the objects that a query reads.
 */
public class MdObjectStore {
}
