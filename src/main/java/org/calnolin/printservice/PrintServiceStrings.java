/*
 * Holds the shared vocabulary that the print service and its clients exchange: intent action
 * strings, bundle keys, the values those keys carry, and a few int and boolean flags. Nothing here
 * runs; each member is a compile-time constant. Action names pair a request with a reply. For
 * example, a client sends ACTION_PRINT_SERVICE_GET_JOB_STATUS and the service answers with
 * ACTION_PRINT_SERVICE_RETURN_GET_JOB_STATUS, whose extras would carry PRINT_JOB_STATUS_KEY
 * holding one of the JOB_STATE_* values. Several values repeat across keys ("auto" serves trays,
 * orientation and quality), so a value only has meaning once you know which key it was read from.
 */
package org.calnolin.printservice;

/**
 * Constant holder with no state or behaviour. Code that needs these names either qualifies them
 * with the class name or subclasses it so the names resolve unqualified, which the protected
 * constructor below allows.
 */
public class PrintServiceStrings {

    public static final String
    ACTION_PRINT_SERVICE_CANCEL_PRINT_JOB                 = "org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB",
    ACTION_PRINT_SERVICE_CANCEL_ALL_PRINT_JOBS            = "org.androidprinting.intent.ACTION_CANCEL_ALL_PRINT_JOBS",
    ACTION_PRINT_SERVICE_RESUME_PRINT_JOB                 = "org.androidprinting.intent.ACTION_RESUME_PRINT_JOB",
    ACTION_PRINT_SERVICE_GET_FINAL_PRINT_SETTINGS         = "org.androidprinting.intent.ACTION_GET_FINAL_PRINT_SETTINGS",
    ACTION_PRINT_SERVICE_GET_JOB_STATUS                   = "org.androidprinting.intent.ACTION_GET_JOB_STATUS",
    ACTION_PRINT_SERVICE_GET_ALL_JOBS_STATUS              = "org.androidprinting.intent.ACTION_GET_ALL_JOBS_STATUS",
    ACTION_PRINT_SERVICE_GET_PDF_PAGE_COUNT               = "org.androidprinting.intent.ACTION_PRINT_SERVICE_GET_PDF_PAGE_COUNT",
    ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES          = "org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS",
    ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES_STATUS   = "org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS",
    ACTION_PRINT_SERVICE_GET_PRINTER_STATUS               = "org.androidprinting.intent.ACTION_GET_PRINTER_STATUS",
    ACTION_PRINT_SERVICE_GET_SUPPLIES_HANDLING_INTENT     = "org.androidprinting.intent.ACTION_GET_SUPPLIES_HANDLING_INTENT",
    ACTION_PRINT_SERVICE_PRINT                            = "org.androidprinting.intent.ACTION_PRINT",
    ACTION_PRINT_SERVICE_START_DISCOVERY                  = "org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY",
    ACTION_PRINT_SERVICE_STOP_DISCOVERY                   = "org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY",
    ACTION_PRINT_SERVICE_RETURN_FINAL_PARAMS              = "org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS",
    ACTION_PRINT_SERVICE_RETURN_ERROR                     = "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR",
    ACTION_PRINT_SERVICE_RETURN_DEVICE_RESOLVED           = "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED",
    ACTION_PRINT_SERVICE_RETURN_STOP_DISCOVERY            = "org.androidprinting.intent.ACTION_RETURN_STOP_DEVICE_DISCOVERY",
    ACTION_PRINT_SERVICE_RETURN_DEVICE_REMOVED            = "org.androidprinting.intent.ACTION_RETURN_DEVICE_REMOVED",
    ACTION_PRINT_SERVICE_RETURN_CANCEL_JOB                = "org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB",
    ACTION_PRINT_SERVICE_RETURN_CANCEL_ALL_JOBS           = "org.androidprinting.intent.ACTION_RETURN_CANCEL_ALL_JOBS",
    ACTION_PRINT_SERVICE_RETURN_RESUME_JOB                = "org.androidprinting.intent.ACTION_RETURN_RESUME_JOB",
    ACTION_PRINT_SERVICE_RETURN_GET_JOB_STATUS            = "org.androidprinting.intent.ACTION_RETURN_GET_JOB_STATUS",
    ACTION_PRINT_SERVICE_RETURN_GET_ALL_JOBS_STATUS       = "org.androidprinting.intent.ACTION_RETURN_GET_ALL_JOBS_STATUS",
    ACTION_PRINT_SERVICE_RETURN_GET_PDF_PAGE_COUNT        = "org.androidprinting.intent.ACTION_RETURN_GET_PDF_PAGE_COUNT",
    ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES      = "org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES",
    ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES_STATUS="org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS",
    ACTION_PRINT_SERVICE_RETURN_GET_PRINTER_STATUS        = "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS",
    ACTION_PRINT_SERVICE_RETURN_GET_SUPPLIES_HANDLING_INTENT= "org.androidprinting.intent.ACTION_RETURN_GET_SUPPLIES_HANDLING_INTENT",
    ACTION_PRINT_SERVICE_RETURN_PRINTER_STARTED           = "org.androidprinting.intent.ACTION_RETURN_PRINT_STARTED",
    ACTION_PRINT_SERVICE_RETURN_PRINT_JOB_STATUS          = "org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS",
    ACTION_PRINT_SERVICE_RETURN_PRINTER_UNSUPPORTED       = "org.androidprinting.intent.ACTION_RETURN_PRINTER_UNSUPPORTED",
    ACTION_PRINT_SERVICE_RETURN_ACTIVE_DISCOVERY_DONE     = "org.androidprinting.intent.ACTION_RETURN_ACTIVE_DISCOVERY_DONE",
    ACTION_PRINT_SERVICE_START_MONITORING_PRINTER_STATUS  = "org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS",
    ACTION_PRINT_SERVICE_STOP_MONITORING_PRINTER_STATUS   = "org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS",

    ACTION_PRINT_SERVICE_GET_PRINT_SERVICE                = "org.androidprinting.intent.ACTION_GET_PRINT_SERVICE",
    ACTION_PRINT_SERVICE_REGISTER_STATUS_RECEIVER         = "org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER",
    ACTION_PRINT_SERVICE_UNREGISTER_STATUS_RECEIVER       = "org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER",
    ACTION_PRINT_SERVICE_CLEAR_INFO_CACHE                 = "org.androidprinting.intent.ACTION_CLEAR_INFO_CACHE",
    ACTION_PRINT_SERVICE_SET_OPTIONS                      = "org.androidprinting.intent.ACTION_PRINT_SERVICE_SET_OPTIONS",
    ACTION_PRINT_SERVICE_SET_PRINT_POLICY_LISTENER        = "org.androidprinting.intent.ACTION_PRINT_SERVICE_NULL_PRINT_POLICY_LISTENER",
    ACTION_PRINT_SERVICE_ACCEPT_PRINT_POLICY              = "org.androidprinting.intent.ACTION_PRINT_SERVICE_ACCEPT_PRINT_POLICY",
    ACTION_PRINT_SERVICE_CANCEL_PRINT_POLICY              = "org.androidprinting.intent.ACTION_PRINT_SERVICE_CANCEL_PRINT_POLICY",
    ACTION_PRINT_SERVICE_NEED_PRINTING_DATA               = "org.androidprinting.intent.ACTION_NEED_PRINTING_DATA",
    ACTION_PRINT_SERVICE_SET_POLICY_HANDLER               = "org.androidprinting.intent.ACTION_REGISTER_POLICY_HANDLER",
    ACTION_PRINT_SERVICE_SET_CREDENTIALS_HANDLER          = "org.androidprinting.intent.ACTION_REGISTER_CREDENTIALS_HANDLER",
    ACTION_PRINT_SERVICE_POLICY_REQUIREMENT               = "org.androidprinting.intent.ACTION_POLICY_REQUIREMENT",
    ACTION_PRINT_SERVICE_REQUEST_CREDENTIALS              = "org.androidprinting.intent.ACTION_REQUEST_CREDENTIALS",
    ACTION_PRINT_SERVICE_RESPONSE_CREDENTIALS             = "org.androidprinting.intent.ACTION_RESPONSE_CREDENTIALS",
    ACTION_PRINT_SERVICE_GET_CACHED_CREDENTIALS           = "org.androidprinting.intent.ACTION_GET_CACHED_CREDENTIALS";

    // All of the strings that we pass back and forth.
    public static final String
    PRINTER_MAKE_MODEL              = "printer-make-model",
    PRINTER_ADDRESS_KEY             = "printer-address",
    PRINTER_NAME                    = "printer-name",
    DISCOVERY_ERROR_KEY             = "discovery-error",
    DISCOVERY_DEVICE_NAME           = "device.discovery.device_name",
    DISCOVERY_DEVICE_ADDRESS        = "device.discovery.device_address",
    DISCOVERY_SERVICE_QUERY_NAME    = "device.discovery.service_name",
    DISCOVERY_DEVICE_HOSTNAME       = "device.discovery.device_hostname",
    DISCOVERY_DEVICE_BONJOUR_DOMAIN_NAME = "device.discovery.device_bonjour_domain_name",
    DISCOVERY_DEVICE_BONJOUR_NAME   = "device.discovery.device_bonjour_name",
    DISCOVERY_DEVICE_MANUFACTURER   = "device.discovery.device_manufacturer",
    PRINT_ERROR_KEY                 = "print-error",
    PRINT_JOB_HANDLE_KEY            = "print-job-handle",
    PRINT_JOB_STATUS_KEY            = "print-job-status",
    PRINT_JOB_BLOCKED_STATUS_KEY    = "print-job-blocked-info",
    PRINT_JOBS_STATUS               = "print-jobs-status",
    PRINT_APP_ID_KEY                = "print-app-identifier",
    DEVICE_IDENTIFIER_KEY           = "device-identifier",
    PRINTER_STATUS_KEY              = "printer-status",
    PRINT_FILE_LIST                 = "file-list",

    PRINT_FORMAT                    = "print-format",
    ORIENTATION_REQUESTED           = "orientation-requested",
    COPIES                          = "copies",
    PRINT_QUALITY                   = "print-quality",
    PRINT_RESOLUTION                = "print-resolution",
    MEDIA_SOURCE                    = "media-source",
    MEDIA_TYPE                      = "media-type",
    MEDIA_SIZE_NAME                 = "media-size-name",
    MEDIA_TRAY_AUTO                 = "auto",
    MEDIA_TRAY_1                    = "tray-1",
    MEDIA_TRAY_2                    = "tray-2",
    MEDIA_TRAY_3                    = "tray-3",
    MEDIA_TRAY_4                    = "tray-4",
    MEDIA_TRAY_5                    = "tray-5",
    MEDIA_TRAY_6                    = "tray-6",
    MEDIA_TRAY_7                    = "tray-7",
    MEDIA_TRAY_8                    = "tray-8",
    MEDIA_TRAY_9                    = "tray-9",
    MEDIA_TRAY_10                   = "tray-10",
    MEDIA_TRAY_BY_PASS              = "by-pass-tray",
    MEDIA_TRAY_LARGE_CAPACITY       = "large-capacity",
    MEDIA_TRAY_MANUAL               = "manual",
    MEDIA_TRAY_PHOTO                = "photo",
    MEDIA_TRAY_HAGAKI               = "hagaki",
    MEDIA_TYPE_PHOTO                = "photographic",
    MEDIA_TYPE_PHOTO_GLOSSY         = "photographic-glossy",
    MEDIA_TYPE_PHOTO_HIGHGLOSS      = "photographic-high-glossy",
    MEDIA_TYPE_PHOTO_SEMIGLOSS      = "photographic-semi-glossy",
    MEDIA_TYPE_PLAIN                = "plain",
    MEDIA_TYPE_PLAIN_COLOR          = "plain-color",
    MEDIA_TYPE_PLAIN_HEAVYWEIGHT    = "plain-heavyweight",
    MEDIA_TYPE_PLAIN_LETTERHEAD     = "plain-letterhead",
    MEDIA_TYPE_PLAIN_LIGHTWEIGHT    = "plain-lightweight",
    MEDIA_TYPE_TRANSPARENCY         = "transparency",
    MEDIA_TYPE_LABELS               = "labels",
    ORIENTATION_PORTRAIT             = "portrait",
    ORIENTATION_LANDSCAPE            = "landscape",
    ORIENTATION_AUTO                 = "auto",
    SIDES                            = "sides",
    SIDES_SIMPLEX                    = "one-sided",
    SIDES_DUPLEX_LONG_EDGE           = "two-sided-long-edge",
    SIDES_DUPLEX_SHORT_EDGE          = "two-sided-short-edge",
    COLOR_SPACE_COLOR                = "color",
    COLOR_SPACE_MONOCHROME           = "monochrome",
    STATUS_BUNDLE_PAGE_INFO          = "status-page-info",
    STATUS_BUNDLE_JOB_STATE          = "status-printer-state",
    READY_MEDIA_SIZES                = "ready-media-sizes",
    MIME_TYPES                       = "mime-types",
    IS_SUPPORTED                     = "is-supported",
    SUPPORTS_CANCEL                  = "supports-cancel",
    MISSING_FILE_ERROR               = "missing-file-error",
    AUTHENTICATION_TOKEN             = "authentication-token",
    PRINT_DOCUMENT_CATEGORY          = "print-document-category",
    PRINT_QUALITY_AUTO               = "auto",
    PRINT_QUALITY_DEFAULT            = "print-quality-default",
    PRINT_QUALITY_DRAFT              = "draft",
    PRINT_QUALITY_NORMAL             = "normal",
    PRINT_QUALITY_HIGH               = "high",
    PAGE_MARGIN_TOP                  = "page-margin-top",
    PAGE_MARGIN_BOTTOM               = "page-margin-bottom",
    PAGE_MARGIN_LEFT                 = "page-margin-left",
    PAGE_MARGIN_RIGHT                = "page-margin-right",
    PRINT_JOB_DONE_RESULT             = "print-job-done-result",
    JOB_DONE_CORRUPT                  = "job-corrupt",            // Print job failed because document is not recognized format
    JOB_DONE_SIDES_UNSUPPORTED        = "job-sides-unsupported",  // Print Job failed because printer does not support 2-sided
    JOB_DONE_AUTHENTICATION_CANCELED  = "job-authentication-canceled",  // User canceled authentication dialog.
    JOB_DONE_CANCELLED                = "job-cancelled",          // User or system cancelled print job
    JOB_DONE_ERROR                    = "job-failed",             // Print job failed (generic error, see other definitions)
    JOB_DONE_OK                       = "job-success",            // Print job successfully completed
    JOB_DONE_OTHER                    = "job-result-unknown",     // Catch all for unexpected result
    FIT_TO_PAGE                       = "fit-to-page",
    FULL_BLEED                        = "full-bleed",
    FULL_BLEED_ON                     = "on",
    FULL_BLEED_OFF                    = "off",
    HAS_FACEDOWN_TRAY                 = "has-facedown-tray",
    PRINTABLE_PIXEL_WIDTH             = "printable-pixel-width",
    PRINTABLE_PIXEL_HEIGHT            = "printable-pixel-height",
    PAGE_WIDTH                        = "page-width",
    PAGE_HEIGHT                       = "page-height",
    FULL_BLEED_SUPPORTED              = "full-bleed-supported",
    JOB_STATE_BLOCKED                 = "print-job-blocked",               // Job state is blocked, see PRINT_JOB_BLOCKED_STATUS_KEY
    JOB_STATE_DONE                    = "print-job-complete",              // This job print completed
    JOB_STATE_OTHER                   = "print-job-unknown",               // Catch all for unexpected case
    JOB_STATE_QUEUED                  = "print-job-queued",               // Currently queued for print, but not yet running
    JOB_STATE_CANCELED_AUTHENTICATION_REJECTED  = "print-job-canceled-authentication-rejected", // User did not enter valid credentials - abort job
    JOB_STATE_FAILED_CONNECTION_ERROR           = "print-job-failed-connection-error",          // Failed to connect to printer
    JOB_STATE_FAILED_TO_START_P2P_CONNECTION    = "print-job-failed-p2p-connection",            // Failed to start P2P connection
    JOB_STATE_FAILED_TO_START_DOCUMENT_UNAVAILABLE = "print-job-failed-document-unavailable",   // Document could not be accessed
    JOB_STATE_FAILED_TO_START_DOCUMENT_READING_ERROR = "print-job-failed-document-reading-error",// Error reading the document
    JOB_STATE_FAILED_TO_START_ACCOUNTING_MISSING = "print-job-failed-accounting-missing",       // Required accounting information is missing
    JOB_STATE_FAILED_INTERNAL_ERROR             = "print-job-failed-internal-error",            // Internal failure
    JOB_STATE_FAILED_JNI_DISCONNECTED           = "print-job-failed-jni-disconnected",          // Could not complete setup, JNI disconnected
    JOB_STATE_FAILED_PIN_INCORRECT_LENGTH       = "print-job-failed-pin-length-incorrect",      // PIN entered had an incorrect length
    JOB_STATE_NEEDS_CONFIRMATION_SSL_UNSUPPORTED        = "print-job-needs-confirmation-ssl-unsupported",           // Printer does not support SSL, user needs to confirm to retry over non-SSL connection
    JOB_STATE_NEEDS_CONFIRMATION_AUTHENTICATION_WITHOUT_SSL = "print-job-needs-confirmation-auth-no-ssl",              // User cannot send credentials over non-SSL connection - need to confirm to retry with SSL
    JOB_STATE_NEEDS_CONFIRMATION_WITHOUT_FINISHING  = "print-job-needs-confirmation-without-finishing", // Optional finishing options not supported by printer.  User can continue without them or cancel.
    JOB_STATE_RUNNING                 = "print-job-running",               // Job in state of currently running
    PRINTER_STATE_BLOCKED             = "print-state-blocked",             // Printer requires intervention (open cover, out of paper, etc.)  See PRINT_JOB_BLOCKED_STATUS_KEY
    PRINTER_STATE_IDLE                = "print-state-idle",                // Printer ready for print
    PRINTER_STATE_RUNNING             = "print-state-running",             // Printer is currently printing, but no other intervention needed
    PRINTER_STATE_UNKNOWN             = "print-state-unknown",             // Catch all for unhandled state
    PRINTER_STATE_UNABLE_TO_CONNECT   = "print-state-unable-to-connect",   // Print service is unable to contact the printer
    PRINT_REQUEST_ACTION              = "request-action",
    PRINT_REQUEST_RESULT              = "result",
    BLOCKED_REASON__DOOR_OPEN                            = "cover-open",
    BLOCKED_REASON__DEVELOPER_ERROR                      = "developer",
    BLOCKED_REASON__OUTPUT_MAILBOX_SELECT_FAILURE        = "output-mailbox-select-failure",
    BLOCKED_REASON__INTERLOCK_ERROR                      = "interlock",
    BLOCKED_REASON__MARKER_ERROR                         = "maker-error",
    BLOCKED_REASON__OPC_LIFE_OVER                        = "opc-life-over",
    BLOCKED_REASON__DEACTIVATED                          = "deactivated",
    BLOCKED_REASON__OUT_OF_TONER                         = "marker-toner-empty",
    BLOCKED_REASON__LOW_ON_TONER                         = "marker-toner-almost-empty",
    BLOCKED_REASON__JAMMED                               = "jam",
    BLOCKED_REASON__OUT_OF_PAPER                         = "input-media-supply-empty",
    BLOCKED_REASON__OFFLINE                              = "device-offline",
    BLOCKED_REASON__PAUSED                               = "paused",
    BLOCKED_REASON__HOLD_NEW_JOBS                        = "hold-new-jobs",
    BLOCKED_REASON__BUSY                                 = "device-busy",
    BLOCKED_REASON__SHUTDOWN                             = "shutdown",
    BLOCKED_REASON__SERVICE_REQUEST                      = "service-request",
    BLOCKED_REASON__BINDER_ERROR                         = "binder-error",
    BLOCKED_REASON__BANDER_ERROR                         = "bander-error",
    BLOCKED_REASON__CLEANER_ERROR                        = "cleaner-error",
    BLOCKED_REASON__CLIENT_ERROR                         = "client-error",
    BLOCKED_REASON__CONFIGURATION_CHANGED                = "configuration-change",
    BLOCKED_REASON__CONNECTING_TO_DEVICE                 = "connecting-to-device",
    BLOCKED_REASON__DIE_CUTTER_ERROR                     = "die-cutter-error",
    BLOCKED_REASON__FOLDER_ERROR                         = "folder-error",
    BLOCKED_REASON__IMPRINTER_ERROR                      = "imprinter-error",
    BLOCKED_REASON__INPUT_CANNOT_FEED_SIZE_SELECTED      = "input-cannot-feed-size-selected",
    BLOCKED_REASON__INPUT_TRAY_ERROR                     = "input-tray-error",
    BLOCKED_REASON__INSERTER_ERROR                       = "inserter-error",
    BLOCKED_REASON__INTERPRETER_ERROR                    = "interpereter-error",
    BLOCKED_REASON__LOW_ON_INK                           = "marker-ink-almost-empty",
    BLOCKED_REASON__MAKE_ENVELOPE_ERROR                  = "make-envelope-error",
    BLOCKED_REASON__MEDIA_ERROR                          = "media-error",
    BLOCKED_REASON__OUTPUT_TRAY_MISSING                  = "output-tray-missing",
    BLOCKED_REASON__OUT_OF_INK                           = "marker-ink-empty",
    BLOCKED_REASON__PERFORATER_ERROR                     = "perforater-error",
    BLOCKED_REASON__POWER_ERROR                          = "power-error",
    BLOCKED_REASON__PUNCHER_ERROR                        = "puncher-error",
    BLOCKED_REASON__SEPARATION_CUTTER_ERROR              = "sepration-cutter-error",
    BLOCKED_REASON__SERVER_ERROR                         = "server-error",
    BLOCKED_REASON__SHEET_ROTATOR_ERROR                  = "sheet-rotator-error",
    BLOCKED_REASON__SLITTER_ERROR                        = "slitter-error",
    BLOCKED_REASON__SPOOL_AREA_FULL                      = "spool-area-full",
    BLOCKED_REASON__STACKER_ERROR                        = "stacker-error",
    BLOCKED_REASON__STAPLER_ERROR                        = "stapler-error",
    BLOCKED_REASON__STITCHER_ERROR                       = "stitcher-error",
    BLOCKED_REASON__STOPPED                              = "stopped",
    BLOCKED_REASON__SUBUNIT_ERROR                        = "subunit-error",
    BLOCKED_REASON__TIMED_OUT                            = "timed-out",
    BLOCKED_REASON__TRIMMER_ERROR                        = "trimmer-error",
    BLOCKED_REASON__WRAPPER_ERROR                        = "wrapper-error",
    BLOCKED_REASON__CANCELLED                            = "print-job-cancelled",
    BLOCKED_REASON__WAITING                              = "waiting",
    BLOCKED_REASON__PRINTER_MANUAL_RESET                 = "printer-manual-reset",
    BLOCKED_REASON__ALERT_REMOVAL_OF_BINARY_CHANGE_ENTRY = "alert-removal-of-binary-change-entry",
    BLOCKED_REASON__PRINTER_NMS_RESET                    = "printer-nms-reset",
    PRINT_DOCUMENT_CATEGORY__PHOTO                       = "Photo",
    PRINT_DOCUMENT_CATEGORY__DOCUMENT                    = "Doc",
    FILL_PAGE                                            = "fill-page",
    SCHEME_JOB_ID                                        = "jobid",
    SCHEME_DISCOVERY                                     = "discovery",
    PRINTER_ICON_URLS                                    = "printer-icon-urls",
    PRINTER_URIS                                         = "printer-uris",
    PRINT_STATUS_COPY_NUMBER                             = "copy-num",
    PRINT_STATUS_CURRENT_PAGE                            = "current-page",
    PRINT_STATUS_PAGE_CORRUPTED                          = "page-corrupted",
    PRINT_STATUS_PAGE_NUMBER                             = "page-num",
    PRINT_STATUS_PAGE_START_INFO                         = "page-start-info",
    PRINT_STATUS_TOTAL_PAGE_COUNT                        = "total-pages",
    PRINT_STATUS_TOTAL_PAGE_UPDATE                       = "page-total-update",

    ALIGNMENT                        = "alignment",
    PRINT_COLOR_MODE                 = "print-color-mode";

    /**
     * SUPPLIES_INTENT_REPOST and ALIGN_CENTER_HORIZONTAL both equal 1, so an int read back cannot
     * tell which of the two was meant unless the key it came from is known. The three
     * Gravity-annotated values follow Android's bit layout, where CENTER is CENTER_VERTICAL or'ed
     * with CENTER_HORIZONTAL: 16 | 1 = 17, which is why ALIGN_CENTER is 17.
     * ALIGN_CENTER_HORIZONTAL_ON_ORIENTATION has no Gravity annotation, so don't assume it carries
     * a Gravity meaning or test it with Gravity masks. These values go with the ALIGNMENT key
     * declared above.
     */
    public static final int         SUPPLIES_INTENT_REPOST           = 1,
                                    ALIGN_CENTER                     = 17, // android.view.Gravity.CENTER
                                    ALIGN_CENTER_VERTICIAL           = 16, // android.view.Gravity.CENTER_VERTICAL
                                    ALIGN_CENTER_HORIZONTAL          = 1,  // android.view.Gravity.CENTER_HORIZONTAL
                                    ALIGN_CENTER_HORIZONTAL_ON_ORIENTATION = 7;

    /**
     * Boolean values for the DISCOVERY_MODE key declared further down: true selects active
     * discovery and false selects passive. If a reader fetches the key with Android's
     * Bundle.getBoolean and no explicit default, a missing entry reads as false and therefore as
     * passive mode. Active discovery has its own completion reply,
     * ACTION_PRINT_SERVICE_RETURN_ACTIVE_DISCOVERY_DONE, separate from
     * ACTION_PRINT_SERVICE_RETURN_STOP_DISCOVERY.
     */
    public final static boolean     DISCOVERY_MODE_ACTIVE            = true,
                                    DISCOVERY_MODE_PASSIVE           = false;

    @Deprecated
    public static final String      DISCOVERY_METHOD_NETWORK         = "network";
    /**
     * Plain hyphenated key in the same style as the print settings in the big string block, such
     * as COPIES or PAGE_RANGE. It is declared on its own rather than in that block, so it is not
     * part of the comma-separated list above.
     */
    public static final String      PRINT_TO_FILE                    = "print-to-file";
    /**
     * Error value in the same family as DISCOVERY_THREAD_FAILED_ERROR and COMMUNICATION_ERROR
     * below, and as DISCOVERY_ERROR_KEY and PRINT_ERROR_KEY above. Its value shares no prefix with
     * the job or printer state strings, so state checks based on "print-job-" or "print-state-"
     * prefixes will not match it.
     */
    public static final String      REJECTED_EXECUTION_TASK_ERROR    = "rejected-execution-task-error";
    /**
     * Key whose value is one of the two booleans DISCOVERY_MODE_ACTIVE or DISCOVERY_MODE_PASSIVE.
     * Unlike most keys here it carries a boolean rather than a string, so reading it as a string
     * gets nothing useful.
     */
    public static final String      DISCOVERY_MODE                   = "discovery-mode";
    /**
     * A MIME-style type/subtype string used as a value, not a key. By its name it is the fallback
     * when no listed type applies. Clients comparing it against entries read under MIME_TYPES
     * should compare the whole string exactly.
     */
    public static final String      MIME_TYPE_FALLBACK               = "image/hpimage";
    /**
     * Key in the plain hyphenated form. It does not start with DISCOVERY_PROPERTY_PREFIX, because
     * the separator after "discovery" is a hyphen rather than a dot, so prefix-based handling of
     * discovery properties will skip it.
     */
    public static final String      DISCOVERY_SERVICE_PPL            = "discovery-service-ppl";
    /**
     * Error value for discovery. Note that the constant name ends in _ERROR while the string
     * itself is "discovery-failed", so searching the code for the literal will not find the word
     * error. It differs from DISCOVERY_ERROR_KEY, which is the key under which a discovery error
     * is stored rather than an error value.
     */
    public static final String      DISCOVERY_THREAD_FAILED_ERROR    = "discovery-failed";
    /**
     * Generic communication error value. It sits alongside PRINTER_STATE_UNABLE_TO_CONNECT and
     * JOB_STATE_FAILED_CONNECTION_ERROR, but its string differs from both. A handler that needs to
     * catch every connection problem must test for all three values, not just one.
     */
    public static final String      COMMUNICATION_ERROR              = "communication-error";
    /**
     * Prefix shared by exactly seven keys above: DISCOVERY_DEVICE_NAME, DISCOVERY_DEVICE_ADDRESS,
     * DISCOVERY_SERVICE_QUERY_NAME, DISCOVERY_DEVICE_HOSTNAME,
     * DISCOVERY_DEVICE_BONJOUR_DOMAIN_NAME, DISCOVERY_DEVICE_BONJOUR_NAME and
     * DISCOVERY_DEVICE_MANUFACTURER. The prefix is 17 characters including both dots. So
     * "device.discovery.device_name".startsWith(prefix) is true, and substring(17) leaves
     * "device_name". DISCOVERY_ERROR_KEY ("discovery-error") and DISCOVERY_SERVICE_PPL do not
     * match. A new discovery property must begin with this exact string, trailing dot included, to
     * be picked up by prefix matching.
     */
    public static final String      DISCOVERY_PROPERTY_PREFIX        = "device.discovery.";
    /**
     * Print setting key like COPIES or ORIENTATION_REQUESTED. It is declared separately, so it has
     * no matching list of allowed values here, unlike sides, quality, media type or orientation.
     */
    public static final String      PAGE_RANGE                       = "page-range";

    /**
     * Empty protected constructor. Code outside this package and outside any subclass cannot write
     * new PrintServiceStrings(), while a subclass may extend it to use the constants unqualified.
     * All members are static, so an instance would hold no state of its own.
     */
    protected PrintServiceStrings() {}
}
