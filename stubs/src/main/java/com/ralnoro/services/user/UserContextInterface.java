/*
 * Stand-in for the platform services' client library (outside code, not available here): a
 * user's context. The utilities only name the type.
 */
package com.ralnoro.services.user;

/**
 * The context of a logged-on user.
 */
public interface UserContextInterface {
}
