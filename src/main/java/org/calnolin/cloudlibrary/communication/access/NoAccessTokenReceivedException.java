package org.calnolin.cloudlibrary.communication.access;

/**
 * Thrown when a log in attempt does not receive an access token.
 */
public class NoAccessTokenReceivedException extends RuntimeException {}
