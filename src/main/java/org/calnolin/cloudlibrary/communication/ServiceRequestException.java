package org.calnolin.cloudlibrary.communication;

/**
 * Generic Exception for failing to correctly request a service.
 */
public class ServiceRequestException extends Exception {}
