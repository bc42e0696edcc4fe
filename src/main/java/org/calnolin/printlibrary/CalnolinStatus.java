/*
 * Gathers the string codes for print job and printer status: values reported when a job ends,
 * reasons a job failed, overall printer states, library-level job states, and reasons a printer is
 * blocked. Each group is a set of public static final String constants with no behavior, so a
 * status is expressed by comparing strings with these values. Being compile-time constants, the
 * values are copied into every class that uses them when that class is compiled, so changing a
 * value here also requires recompiling those classes.
 */
package org.calnolin.printlibrary;

public final class CalnolinStatus
{

    // Define Job Done values
    public static final String JOB_DONE_ACCOUNT_CLOSED                          = "client-error-account-closed";
    /**
     * Four of the six values in this group share the prefix client-error-account-, while the
     * corrupt and error values do not, so a test on that prefix picks out only the account-related
     * ones.
     */
    public static final String JOB_DONE_ACCOUNT_INFO_NEEDED                     = "client-error-account-info-needed";
    public static final String JOB_DONE_ACCOUNT_LIMIT_REACHED                   = "client-error-account-limit-reached";
    public static final String JOB_DONE_AUTHORIZATION_FAILED                    = "client-error-account-authorization-failed";
    public static final String JOB_DONE_CORRUPT                                 = "failed-job-corrupt";
    /**
     * This value is job-failed, which does not begin with the failed- prefix used by the
     * failure-reason and job-state groups.
     */
    public static final String JOB_DONE_ERROR                                   = "job-failed";

    // Job failure value
    public static final String JOB_FAIL_REASON__ABORTED_BY_SYSTEM               = "failed-aborted-by-system";
    /**
     * Every failure-reason value begins with failed-, the same prefix most job-state values use,
     * so the prefix alone does not tell which group a value came from; the full string has to be
     * compared.
     */
    public static final String JOB_FAIL_REASON__COMPRESSION_ERROR               = "failed-compression-error";
    public static final String JOB_FAIL_REASON__DOCUMENT_ACCESS_ERROR           = "failed-document-access-error";
    public static final String JOB_FAIL_REASON__DOCUMENT_FORMAT_ERROR           = "failed-document-format-error";
    /**
     * failed-document-password-error here and failed-document-password-protected in the job-state
     * group are different strings, so an exact comparison against one never matches the other.
     */
    public static final String JOB_FAIL_REASON__DOCUMENT_PASSWORD_ERROR         = "failed-document-password-error";
    public static final String JOB_FAIL_REASON__DOCUMENT_PERMISSION_ERROR       = "failed-document-permission-error";
    public static final String JOB_FAIL_REASON__DOCUMENT_SECURITY_ERROR         = "failed-document-security-error";
    public static final String JOB_FAIL_REASON__DOCUMENT_UNPRINTABLE_ERROR      = "failed-document-unprintable-error";
    public static final String JOB_FAIL_REASON__SERVICE_OFFLINE                 = "failed-service-off-line";
    public static final String JOB_FAIL_REASON__SUBMISSION_INTERRUPTED          = "failed-submission-interrupted";
    public static final String JOB_FAIL_REASON__UNSUPPORTED_COMPRESSION         = "failed-unsupported-compression";
    public static final String JOB_FAIL_REASON__UNSUPPORTED_DOCUMENT_FORMAT     = "failed-unsupported-document-format";


    // Define CALNOLIN_PRINTER_STATE
    public static final String PRINTER_STATE_UNKNOWN                            = "print-state-unknown";
    /**
     * The printer-state group has five values, all beginning print-state-, so that prefix
     * separates them from every job and blocked-reason value in this class.
     */
    public static final String PRINTER_STATE_UNABLE_TO_CONNECT                  = "print-state-unable-to-connect";
    public static final String PRINTER_STATE_IDLE                               = "print-state-idle";
    public static final String PRINTER_STATE_RUNNING                            = "print-state-running";
    /**
     * This is an overall printer state; the individual causes of a blocked printer are the
     * BLOCKED_REASON values further down.
     */
    public static final String PRINTER_STATE_BLOCKED                            = "print-state-blocked";

    // Define CALNOLIN_JOB_STATE
    public static final String JOB_STATE_CANCELED_AUTHENTICATION_REJECTED       = "canceled-authentication-rejected";
    /**
     * All job-state values but two begin with failed-; the first,
     * canceled-authentication-rejected, and the last, needs-confirmation-auth-no-ssl, do not.
     */
    public static final String JOB_STATE_FAILED_PASSWORD_PROTECTED              = "failed-document-password-protected";
    public static final String JOB_STATE_FAILED_CONNECTION_ERROR                = "failed-connection-error";
    public static final String JOB_STATE_FAILED_INTERNAL_ERROR                  = "failed-internal-error";
    public static final String JOB_STATE_FAILED_INVALID_PDF_FILE                = "failed-invalid-pdf-file";
    public static final String JOB_STATE_FAILED_NOT_CONNECTED_NETWORK           = "failed-not-connected-network";
    public static final String JOB_STATE_FAILED_PDF_SIZE_LIMITATION             = "failed-pdf-size-limitation";
    public static final String JOB_STATE_FAILED_PDL_UNSUPPORTED_ERROR           = "failed-pdl-unsupported-error";
    public static final String JOB_STATE_FAILED_PIN_INCORRECT_LENGTH            = "failed-pin-length-incorrect";
    /**
     * Constant name and value differ here: the name carries TO_START but the value is
     * failed-accounting-missing, and only the value is what gets compared.
     */
    public static final String JOB_STATE_FAILED_TO_START_ACCOUNTING_MISSING     = "failed-accounting-missing";
    public static final String JOB_STATE_FAILED_TO_START_DOCUMENT_READING_ERROR = "failed-document-reading-error";
    public static final String JOB_STATE_FAILED_TO_START_DOCUMENT_UNAVAILABLE   = "failed-document-unavailable";
    public static final String JOB_STATE_FAILED_JNI_DISCONNECTED                = "failed-jni-disconnected";
    public static final String JOB_STATE_FAILED_TO_START_P2P_CONNECTION         = "failed-p2p-connection";
    public static final String JOB_STATE_FAILED_WIFI_DIRECT_CONNECTION_LOST     = "failed-wifi-direct-connection-lost";
    public static final String JOB_STATE_FAILED_WIFI_OFF                        = "failed-wifi-off";
    /**
     * The name spells out AUTHENTICATION_WITHOUT_SSL while the value is shortened to auth-no-ssl.
     */
    public static final String JOB_STATE_NEEDS_CONFIRMATION_AUTHENTICATION_WITHOUT_SSL = "needs-confirmation-auth-no-ssl";


    // Definition for BLOCKED_REASON
    public static final String BLOCKED_REASON__ALERT_REMOVAL_OF_BINARY_CHANGE_ENTRY    = "alert-removal-of-binary-change-entry";
    public static final String BLOCKED_REASON__BAD_CERTIFICATE       = "bad-certificate";
    public static final String BLOCKED_REASON__BANDER_ERROR           = "bander-error";
    public static final String BLOCKED_REASON__BINDER_ERROR           = "binder-error";
    public static final String BLOCKED_REASON__BUSY                   = "device-busy";
    public static final String BLOCKED_REASON__CLEANER_ERROR          = "cleaner-error";
    /**
     * client-error is a prefix of the four client-error-account- job-done values, so a startsWith
     * test on it would match those as well; an equals test does not.
     */
    public static final String BLOCKED_REASON__CLIENT_ERROR           = "client-error";
    public static final String BLOCKED_REASON__CONFIGURATION_CHANGED  = "configuration-change";
    public static final String BLOCKED_REASON__CONNECTING_TO_DEVICE   = "connecting-to-device";
    public static final String BLOCKED_REASON__DEACTIVATED            = "deactivated";
    public static final String BLOCKED_REASON__DEVELOPER_ERROR        = "developer";
    public static final String BLOCKED_REASON__DIE_CUTTER_ERROR       = "die-cutter-error";
    /**
     * Blocked-reason names do not always mirror their values: DOOR_OPEN is cover-open, BUSY is
     * device-busy and OUT_OF_PAPER is input-media-supply-empty.
     */
    public static final String BLOCKED_REASON__DOOR_OPEN              = "cover-open";
    public static final String BLOCKED_REASON__FOLDER_ERROR           = "folder-error";
    public static final String BLOCKED_REASON__HOLD_NEW_JOBS          = "hold-new-jobs";
    public static final String BLOCKED_REASON__IMPRINTER_ERROR        = "imprinter-error";
    public static final String BLOCKED_REASON__INPUT_CANNOT_FEED_SIZE_SELECTED = "input-cannot-feed-size-selected";
    public static final String BLOCKED_REASON__INSERTER_ERROR         = "inserter-error";
    public static final String BLOCKED_REASON__INPUT_TRAY_ERROR       = "input-tray-error";
    public static final String BLOCKED_REASON__INTERLOCK_ERROR        = "interlock";
    public static final String BLOCKED_REASON__INTERPRETER_ERROR      = "interpereter-error";
    public static final String BLOCKED_REASON__JAMMED                 = "jam";
    /**
     * Ink and toner each have an almost-empty and an empty value; marker-ink-empty is not a
     * substring of marker-ink-almost-empty, so even a contains test keeps the two apart.
     */
    public static final String BLOCKED_REASON__LOW_ON_INK             = "marker-ink-almost-empty";
    public static final String BLOCKED_REASON__LOW_ON_TONER           = "marker-toner-almost-empty";
    public static final String BLOCKED_REASON__MAKE_ENVELOPE_ERROR    = "make-envelope-error";
    public static final String BLOCKED_REASON__MARKER_ERROR           = "maker-error";
    public static final String BLOCKED_REASON__MEDIA_ERROR            = "media-error";
    public static final String BLOCKED_REASON__NOT_ENCRYPTED          = "not-encrypted";
    /**
     * device-offline shares the device- prefix only with device-busy among these values.
     */
    public static final String BLOCKED_REASON__OFFLINE                = "device-offline";
    public static final String BLOCKED_REASON__OPC_LIFE_OVER          = "opc-life-over";
    public static final String BLOCKED_REASON__OUTPUT_MAILBOX_SELECT_FAILURE = "output-mailbox-select-failure";
    public static final String BLOCKED_REASON__OUTPUT_TRAY_MISSING     = "output-tray-missing";
    public static final String BLOCKED_REASON__OUT_OF_INK             = "marker-ink-empty";
    public static final String BLOCKED_REASON__OUT_OF_PAPER           = "input-media-supply-empty";
    public static final String BLOCKED_REASON__OUT_OF_TONER           = "marker-toner-empty";
    public static final String BLOCKED_REASON__PAUSED                 = "paused";
    public static final String BLOCKED_REASON__PERFORATER_ERROR       = "perforater-error";
    public static final String BLOCKED_REASON__POWER_ERROR            = "power-error";
    public static final String BLOCKED_REASON__PRINTER_MANUAL_RESET   = "printer-manual-reset";
    public static final String BLOCKED_REASON__PRINTER_NMS_RESET      = "printer-nms-reset";
    public static final String BLOCKED_REASON__PUNCHER_ERROR          = "puncher-error";
    public static final String BLOCKED_REASON__SEPARATION_CUTTER_ERROR = "sepration-cutter-error";
    public static final String BLOCKED_REASON__SERVER_ERROR           = "server-error";
    public static final String BLOCKED_REASON__SERVICE_REQUEST        = "service-request";
    public static final String BLOCKED_REASON__SHEET_ROTATOR_ERROR    = "sheet-rotator-error";
    public static final String BLOCKED_REASON__SHUTDOWN               = "shutdown";
    public static final String BLOCKED_REASON__SLITTER_ERROR          = "slitter-error";
    public static final String BLOCKED_REASON__SPOOL_AREA_FULL        = "spool-area-full";
    public static final String BLOCKED_REASON__STACKER_ERROR          = "stacker-error";
    public static final String BLOCKED_REASON__STAPLER_ERROR          = "stapler-error";
    public static final String BLOCKED_REASON__STITCHER_ERROR         = "stitcher-error";
    public static final String BLOCKED_REASON__STOPPED                = "stopped";
    public static final String BLOCKED_REASON__SUBUNIT_ERROR          = "subunit-error";
    public static final String BLOCKED_REASON__TIMED_OUT              = "timed-out";
    public static final String BLOCKED_REASON__TRIMMER_ERROR          = "trimmer-error";
    /**
     * waiting is a prefix of the six waiting-for- values that follow, so only an exact comparison
     * keeps this reason apart from them.
     */
    public static final String BLOCKED_REASON__WAITING                = "waiting";
    public static final String BLOCKED_REASON__WAITING_FOR_ACCOUNTING_CONFIRMATION = "waiting-for-accounting-confirmation";
    public static final String BLOCKED_REASON__WAITING_FOR_AUTHENTICATION_CONFIRMATION = "waiting-for-authentication-confirmation";
    public static final String BLOCKED_REASON__WAITING_FOR_FINISHINGS_CONFIRMATION = "waiting-for-finishings-confirmation";
    public static final String BLOCKED_REASON__WAITING_FOR_PIN = "waiting-for-pin";
    public static final String BLOCKED_REASON__WAITING_FOR_PRINT_POLICY_CONFIRMATION = "waiting-for-print-policy-confirmation";
    public static final String BLOCKED_REASON__WAITING_FOR_TWO_SIDED_CONFIRMATION = "waiting-for-two-sided-confirmation";
    public static final String BLOCKED_REASON__WRAPPER_ERROR          = "wrapper-error";
}
