package authcallback;

/**
 * The order is read by the views: NAME_ALREADY_EXISTS is ordinal 8 and URL_ALREADY_EXISTS 9.
 */
public enum AuthErrorType {
    EMPTY_URL,
    EMPTY_NAME,
    SERVICE_NOT_SUPPORTED,
    NETWORK_ERROR,
    SERVER_ERROR,
    SERVER_TIMEOUT,
    SERVICE_PARSE_ERROR,
    UNKNOWN_ERROR,
    NAME_ALREADY_EXISTS,
    URL_ALREADY_EXISTS,
    SERVICE_DOES_NOT_EXIST
}
