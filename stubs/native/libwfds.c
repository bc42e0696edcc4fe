/*
 * Stand-in for the native print library "wfds" (outside code that can't be had): the natives of
 * org.calnolin.jni.WprintJni. It talks IPP to the printer through libcups: capabilities and
 * printer state from Get-Printer-Attributes, the job by Print-Job with the document as it is (no
 * rasterising), job state by Get-Job-Attributes, Cancel-Job. Job events go to the JobHandler
 * given to nativeInit as Messages (what 1, obj a WprintCallbackParams); printer status goes to a
 * PrinterStatusMonitor's updateStatus. A cloud printer's token goes as a bearer token, the user's
 * login as HTTP Basic; what the app must answer (a login the printer needs or refused, a certificate
 * to check, a job value the printer will not take while a policy listener is set) is asked through
 * the JobHandler (ask / takeAnswer) and waited for. A job reports the printer's TLS certificate and
 * ends with "bad-certificate" when it is not the one the app stored. Source info, timeouts and the
 * printing-data folder only keep their values.
 */
#include <jni.h>
#include <cups/cups.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_JOBS 64
#define JOB_POLL_MS 500
#define MONITOR_POLL_MS 2000
#define CERTIFICATE_WAIT_MS 120000
#define MSG_JOB_STATUS 1

static JavaVM *g_vm;
static jobject g_job_handler;           /* WprintService.JobHandler */
static pthread_mutex_t g_handler_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_pdf_render;            /* org.calnolin.jni.PdfRender */
static jclass g_params_class;           /* WprintCallbackParams */
static jclass g_mappings_class;         /* WprintMappings */
static jclass g_string_class;
static jclass g_intent_class;           /* android.content.Intent */
static jclass g_policy_class;           /* WprintPolicyParams */
static int g_ipp_timeout_ms = 30000;
static int g_connect_timeout_ms = 10000;
static int g_ping_count;
static char g_source_name[128], g_source_version[64], g_source_description[256];
static char g_printing_data_dir[1024];
static int g_need_printing_data, g_policy_listener;

/* ---------------------------------------------------------------- JNI helpers */

static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void detach(int attached) {
    if (attached) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
}

/* Classes are looked up once from a Java thread, whose class loader knows the app's classes. */
static void ensure_classes(JNIEnv *env) {
    if (!g_params_class) {
        jclass c = (*env)->FindClass(env, "org/calnolin/jni/WprintCallbackParams");
        g_params_class = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "org/calnolin/jni/WprintMappings");
        g_mappings_class = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "java/lang/String");
        g_string_class = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "android/content/Intent");
        g_intent_class = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "org/calnolin/jni/WprintPolicyParams");
        g_policy_class = (*env)->NewGlobalRef(env, c);
    }
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void get_str_field(JNIEnv *env, jobject obj, const char *name, char *out, size_t size) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    copy_jstring(env, (jstring) (*env)->GetObjectField(env, obj, f), out, size);
}

static int get_int_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    return (*env)->GetIntField(env, obj, f);
}

static int get_bool_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z");
    return (*env)->GetBooleanField(env, obj, f);
}

static void set_str(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, f, s);
    if (s) (*env)->DeleteLocalRef(env, s);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    (*env)->SetIntField(env, obj, f, value);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, float value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "F");
    (*env)->SetFloatField(env, obj, f, value);
}

static void set_bool(JNIEnv *env, jobject obj, const char *name, int value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z");
    (*env)->SetBooleanField(env, obj, f, value ? JNI_TRUE : JNI_FALSE);
}

static void set_int_array(JNIEnv *env, jobject obj, const char *name, const int *values, int count) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[I");
    jintArray a = (*env)->NewIntArray(env, count);
    if (count > 0) (*env)->SetIntArrayRegion(env, a, 0, count, (const jint *) values);
    (*env)->SetObjectField(env, obj, f, a);
    (*env)->DeleteLocalRef(env, a);
}

static void set_str_array(JNIEnv *env, jobject obj, const char *name, const char **values, int count) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[Ljava/lang/String;");
    jobjectArray a = (*env)->NewObjectArray(env, count, g_string_class, NULL);
    for (int i = 0; i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, values[i] ? values[i] : "");
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->SetObjectField(env, obj, f, a);
    (*env)->DeleteLocalRef(env, a);
}

/* All string values of an attribute (NULL attribute: none). */
static int attr_strings(ipp_attribute_t *attr, const char **out, int max) {
    int n = attr ? ippGetCount(attr) : 0;
    if (n > max) n = max;
    for (int i = 0; i < n; i++) out[i] = ippGetString(attr, i, NULL);
    return n;
}

static void set_attr_strings(JNIEnv *env, jobject obj, const char *field, ipp_t *response, const char *attr_name) {
    const char *values[256];
    int n = attr_strings(ippFindAttribute(response, attr_name, IPP_TAG_ZERO), values, 256);
    set_str_array(env, obj, field, values, n);
}

/* The code WprintMappings gives a name in one of its maps, or -1. */
static int mapping_code(JNIEnv *env, const char *map_name, const char *name) {
    if (!name) return -1;
    jfieldID f = (*env)->GetStaticFieldID(env, g_mappings_class, map_name, "Ljava/util/Map;");
    jobject map = (*env)->GetStaticObjectField(env, g_mappings_class, f);
    jmethodID get_key = (*env)->GetStaticMethodID(env, g_mappings_class, "getKey", "(Ljava/util/Map;Ljava/lang/Object;)I");
    jstring s = (*env)->NewStringUTF(env, name);
    int code = (*env)->CallStaticIntMethod(env, g_mappings_class, get_key, map, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, map);
    return code;
}

/* The name WprintMappings gives a code in one of its maps. */
static void mapping_name(JNIEnv *env, const char *map_name, int code, char *out, size_t size) {
    out[0] = 0;
    jfieldID f = (*env)->GetStaticFieldID(env, g_mappings_class, map_name, "Ljava/util/Map;");
    jobject map = (*env)->GetStaticObjectField(env, g_mappings_class, f);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject boxed = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), code);
    jclass map_class = (*env)->FindClass(env, "java/util/Map");
    jstring name = (jstring) (*env)->CallObjectMethod(env, map,
            (*env)->GetMethodID(env, map_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), boxed);
    copy_jstring(env, name, out, size);
}

static void set_code_array(JNIEnv *env, jobject obj, const char *field, const char *map_name,
                           const char **names, int count) {
    int codes[256], n = 0;
    for (int i = 0; i < count && n < 256; i++) {
        int code = mapping_code(env, map_name, names[i]);
        if (code >= 0) codes[n++] = code;
    }
    set_int_array(env, obj, field, codes, n);
}

static jobject new_intent(JNIEnv *env, const char *action) {
    jstring a = (*env)->NewStringUTF(env, action);
    jobject intent = (*env)->NewObject(env, g_intent_class,
            (*env)->GetMethodID(env, g_intent_class, "<init>", "(Ljava/lang/String;)V"), a);
    (*env)->DeleteLocalRef(env, a);
    return intent;
}

/* Intent.putExtra(name, value), value of this JNI type ("Ljava/lang/String;", "[B", ...). */
static void put_extra(JNIEnv *env, jobject intent, const char *name, const char *type, jobject value) {
    char signature[128];
    snprintf(signature, sizeof(signature), "(Ljava/lang/String;%s)Landroid/content/Intent;", type);
    jstring n = (*env)->NewStringUTF(env, name);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, intent,
            (*env)->GetMethodID(env, g_intent_class, "putExtra", signature), n, value));
    (*env)->DeleteLocalRef(env, n);
}

static void put_string_extra(JNIEnv *env, jobject intent, const char *name, const char *value) {
    jstring v = (*env)->NewStringUTF(env, value);
    put_extra(env, intent, name, "Ljava/lang/String;", v);
    (*env)->DeleteLocalRef(env, v);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int length) {
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    return bytes;
}

/* ---------------------------------------------------------------- IPP helpers */

/* A cloud printer's token goes as a bearer token, a login (user:password) as HTTP Basic. */
static void authorize(http_t *http, const char *token, const char *userpass) {
    char encoded[1024];
    if (token && *token) {
        httpSetAuthString(http, "Bearer", token);
    } else if (userpass && *userpass) {
        httpEncode64_2(encoded, sizeof(encoded), userpass, (int) strlen(userpass));
        httpSetAuthString(http, "Basic", encoded);
    }
}

static http_t *connect_printer(const char *host, int port, int tls, const char *token) {
    char name[256];
    size_t len = strlen(host);
    if (host[0] == '[' && len > 2) {
        snprintf(name, sizeof(name), "%.*s", (int) (len - 2), host + 1);
    } else {
        snprintf(name, sizeof(name), "%s", host);
    }
    http_t *http = httpConnect2(name, port, NULL, AF_UNSPEC,
            tls ? HTTP_ENCRYPTION_ALWAYS : HTTP_ENCRYPTION_IF_REQUESTED, 1, g_connect_timeout_ms, NULL);
    if (http) {
        httpSetTimeout(http, g_ipp_timeout_ms / 1000.0, NULL, NULL);
        authorize(http, token, NULL);
    }
    return http;
}

/* The printer's TLS certificate (DER, malloc'ed), NULL over plain IPP. */
static unsigned char *peer_certificate(http_t *http, int *length) {
    cups_array_t *credentials = NULL;
    unsigned char *der = NULL;
    *length = 0;
    if (httpIsEncrypted(http) && !httpCopyCredentials(http, &credentials)) {
        http_credential_t *first = (http_credential_t *) cupsArrayFirst(credentials);
        if (first && (der = malloc(first->datalen))) {
            memcpy(der, first->data, first->datalen);
            *length = (int) first->datalen;
        }
    }
    httpFreeCredentials(credentials);
    return der;
}

static void printer_uri(char *out, size_t size, int tls, const char *host, int port, const char *resource) {
    httpAssembleURI(HTTP_URI_CODING_ALL, out, (int) size, tls ? "ipps" : "ipp", NULL, host, port,
            resource && *resource ? resource : "/ipp/print");
}

static ipp_t *new_request(ipp_op_t op, const char *uri, const char *user, const char *language) {
    ipp_t *request = ippNewRequest(op);
    if (language && *language) {
        ipp_attribute_t *attr = ippFindAttribute(request, "attributes-natural-language", IPP_TAG_LANGUAGE);
        if (attr) ippSetString(request, &attr, 0, language);
    }
    ippAddString(request, IPP_TAG_OPERATION, IPP_TAG_URI, "printer-uri", NULL, uri);
    ippAddString(request, IPP_TAG_OPERATION, IPP_TAG_NAME, "requesting-user-name", NULL,
            user && *user ? user : cupsUser());
    return request;
}

/* Get-Printer-Attributes for these attributes; NULL when the printer refuses it. */
static ipp_t *request_attributes(http_t *http, const char *uri, const char *resource, const char *user,
                                 const char *language, const char **requested, int count) {
    ipp_t *request = new_request(IPP_OP_GET_PRINTER_ATTRIBUTES, uri, user, language);
    ippAddStrings(request, IPP_TAG_OPERATION, IPP_TAG_KEYWORD, "requested-attributes", count, NULL, requested);
    ipp_t *response = cupsDoRequest(http, request, resource && *resource ? resource : "/ipp/print");
    if (response && cupsLastError() > IPP_STATUS_OK_EVENTS_COMPLETE) {
        ippDelete(response);
        return NULL;
    }
    return response;
}

static ipp_t *get_printer_attributes(http_t *http, const char *uri, const char *resource,
                                     const char *language, int media_col_database) {
    /* "all" with other names stands for the standard attributes only, so the vendor attributes
     * read below (print_wfds, calnolin-certified) are asked for by name. */
    static const char *requested[] = {"all", "print_wfds", "calnolin-certified",
                                      "printer-strings-languages-supported",
                                      "printer-strings-uri", "media-col-database"};
    return request_attributes(http, uri, resource, NULL, language, requested, media_col_database ? 6 : 5);
}

static int contains(ipp_t *response, const char *name, const char *value) {
    ipp_attribute_t *attr = ippFindAttribute(response, name, IPP_TAG_ZERO);
    return attr && ippContainsString(attr, value);
}

static int contains_int(ipp_t *response, const char *name, int value) {
    ipp_attribute_t *attr = ippFindAttribute(response, name, IPP_TAG_ZERO);
    return attr && ippContainsInteger(attr, value);
}

/* The first value of printer-uri-supported with this scheme. */
static const char *uri_with_scheme(ipp_t *response, const char *scheme) {
    ipp_attribute_t *attr = ippFindAttribute(response, "printer-uri-supported", IPP_TAG_URI);
    size_t len = strlen(scheme);
    for (int i = 0; attr && i < ippGetCount(attr); i++) {
        const char *uri = ippGetString(attr, i, NULL);
        if (uri && !strncmp(uri, scheme, len) && uri[len] == ':') return uri;
    }
    return NULL;
}

/* The value of a keyword=value pair in a ';'-separated octetString ("level=75"), or NULL. */
static const char *pair_value(const char *text, const char *key) {
    char pattern[64];
    snprintf(pattern, sizeof(pattern), "%s=", key);
    for (const char *p = text; p && (p = strstr(p, pattern)); p++) {
        if (p == text || p[-1] == ';') return p + strlen(pattern);
    }
    return NULL;
}

static int pair_int(const char *text, const char *key, int fallback) {
    const char *value = pair_value(text, key);
    return value ? atoi(value) : fallback;
}

static void pair_string(const char *text, const char *key, char *out, size_t size) {
    const char *value = pair_value(text, key);
    snprintf(out, size, "%.*s", value ? (int) strcspn(value, ";") : 0, value ? value : "");
}

static void octet_string(ipp_attribute_t *attr, int i, char *out, size_t size) {
    int len = 0;
    const char *data = ippGetOctetString(attr, i, &len);
    if (!data) data = ippGetString(attr, i, NULL), len = data ? (int) strlen(data) : 0;
    snprintf(out, size, "%.*s", len, data ? data : "");
}

/* media-source, media-size-name and media-type of each media-col-ready entry. */
static void set_tray_media(JNIEnv *env, jobject obj, ipp_t *response) {
    const char *sources[64], *sizes[64], *types[64];
    int n = 0;
    ipp_attribute_t *ready = ippFindAttribute(response, "media-col-ready", IPP_TAG_BEGIN_COLLECTION);
    for (int i = 0; ready && i < ippGetCount(ready) && n < 64; i++) {
        ipp_t *col = ippGetCollection(ready, i);
        const char *source = ippGetString(ippFindAttribute(col, "media-source", IPP_TAG_ZERO), 0, NULL);
        const char *size = ippGetString(ippFindAttribute(col, "media-size-name", IPP_TAG_ZERO), 0, NULL);
        if (!size) size = ippGetString(ippFindAttribute(col, "media-key", IPP_TAG_ZERO), 0, NULL);
        sources[n] = source ? source : "auto";
        sizes[n] = size;
        types[n] = ippGetString(ippFindAttribute(col, "media-type", IPP_TAG_ZERO), 0, NULL);
        if (!types[n]) types[n] = "";
        n++;
    }
    int codes[64];
    for (int i = 0; i < n; i++) codes[i] = mapping_code(env, "PAPER_SIZE_MAP", sizes[i]);
    set_str_array(env, obj, "mInputTray", sources, n);
    set_int_array(env, obj, "mMediaSizeInTray", codes, n);
    set_str_array(env, obj, "mMediaTypeInTray", types, n);
}

/* The media fields WprintPrinterCapabilities and WprintCallbackParams share. */
static void set_media(JNIEnv *env, jobject obj, ipp_t *response) {
    const char *names[256];
    int n = attr_strings(ippFindAttribute(response, "media-supported", IPP_TAG_ZERO), names, 256);
    set_code_array(env, obj, "mSupportedMediaSizes", "PAPER_SIZE_MAP", names, n);
    n = attr_strings(ippFindAttribute(response, "media-ready", IPP_TAG_ZERO), names, 256);
    set_code_array(env, obj, "mReadyMediaSizes", "PAPER_SIZE_MAP", names, n);
    const char *media_default = ippGetString(ippFindAttribute(response, "media-default", IPP_TAG_ZERO), 0, NULL);
    set_str(env, obj, "mMediaDefault", media_default ? media_default : "");
    set_tray_media(env, obj, response);
}

/* The printer-state-reasons that block printing: "-error" ones and those without a severity
 * suffix, named without the suffix. */
static int blocking_reasons(ipp_t *response, char reasons[][64], int max) {
    ipp_attribute_t *attr = ippFindAttribute(response, "printer-state-reasons", IPP_TAG_ZERO);
    int n = 0;
    for (int i = 0; attr && i < ippGetCount(attr) && n < max; i++) {
        const char *reason = ippGetString(attr, i, NULL);
        size_t len = reason ? strlen(reason) : 0;
        if (!reason || !strcmp(reason, "none")
                || (len > 7 && !strcmp(reason + len - 7, "-report"))
                || (len > 8 && !strcmp(reason + len - 8, "-warning"))) {
            continue;
        }
        if (len > 6 && !strcmp(reason + len - 6, "-error")) len -= 6;
        snprintf(reasons[n++], 64, "%.*s", (int) len, reason);
    }
    return n;
}

static jobject new_params(JNIEnv *env) {
    jmethodID init = (*env)->GetMethodID(env, g_params_class, "<init>", "()V");
    return (*env)->NewObject(env, g_params_class, init);
}

/* A WprintCallbackParams with the printer's state (and media), or unable-to-connect. */
static jobject query_printer_status(JNIEnv *env, const char *host, int port, const char *resource,
                                    int tls, const char *user, const char *token) {
    jobject params = new_params(env);
    char uri[1024];
    printer_uri(uri, sizeof(uri), tls, host, port, resource);
    http_t *http = connect_printer(host, port, tls, token);
    ipp_t *response = NULL;
    if (http) {
        static const char *requested[] = {"printer-state", "printer-state-reasons", "media-supported",
                                          "media-ready", "media-default", "media-col-ready"};
        response = request_attributes(http, uri, resource, user, NULL, requested, 6);
        httpClose(http);
    }
    if (!response) {
        const char *offline[] = {"device-offline"};
        set_str(env, params, "mPrinterState", "print-state-unable-to-connect");
        set_str_array(env, params, "mBlockedReasons", offline, 1);
        set_int(env, params, "mBlockedReasonsCount", 1);
        return params;
    }
    char reasons[32][64];
    const char *reason_ptrs[32];
    int count = blocking_reasons(response, reasons, 32);
    for (int i = 0; i < count; i++) reason_ptrs[i] = reasons[i];
    int state = ippGetInteger(ippFindAttribute(response, "printer-state", IPP_TAG_ENUM), 0);
    const char *name = state == IPP_PSTATE_STOPPED || count > 0 ? "print-state-blocked"
            : state == IPP_PSTATE_PROCESSING ? "print-state-running"
            : state == IPP_PSTATE_IDLE ? "print-state-idle" : "print-state-unknown";
    set_str(env, params, "mPrinterState", name);
    set_str_array(env, params, "mBlockedReasons", reason_ptrs, count);
    set_int(env, params, "mBlockedReasonsCount", count);
    set_media(env, params, response);
    ippDelete(response);
    return params;
}

/* ---------------------------------------------------------------- capabilities */

/* presentation-direction-number-up by CalnolinJobOptions' PRINT_ORDER_* value (0 to 7). */
static const char *PRESENTATION_DIRECTIONS[] = {"toright-tobottom", "tobottom-toright", "toleft-tobottom",
        "tobottom-toleft", "toright-totop", "totop-toright", "toleft-totop", "totop-toleft"};
static const char *MARGINS[] = {"media-top-margin", "media-bottom-margin", "media-left-margin", "media-right-margin"};

/* The printer takes zero margins on every side (each media-*-margin-supported lists 0). */
static int prints_borderless(ipp_t *printer) {
    for (int i = 0; i < 4; i++) {
        char supported[64];
        snprintf(supported, sizeof(supported), "%s-supported", MARGINS[i]);
        if (!contains_int(printer, supported, 0)) return 0;
    }
    return 1;
}

static void fill_capabilities(JNIEnv *env, jobject caps, ipp_t *r, const char *queried_uri, int tls) {
    const char *ipp_uri = tls ? uri_with_scheme(r, "ipp") : queried_uri;
    const char *ipps_uri = tls ? queried_uri
            : contains(r, "uri-security-supported", "tls") ? uri_with_scheme(r, "ipps") : NULL;
    set_str(env, caps, "mPrinterUri", ipp_uri);
    set_str(env, caps, "mSecurePrinterUri", ipps_uri);
    set_bool(env, caps, "mCanSsl", ipps_uri != NULL);

#define STR(field, attr) set_str(env, caps, field, ippGetString(ippFindAttribute(r, attr, IPP_TAG_ZERO), 0, NULL))
    STR("mSuppliesUri", "printer-supply-info-uri");
    STR("mPrinterName", "printer-name");
    STR("mPrinterUuid", "printer-uuid");
    STR("mPrinterMake", "printer-make-and-model");
    STR("mPrinterLocation", "printer-location");
    STR("mPrinterDnsSdName", "printer-dns-sd-name");
    STR("mCalnolinCertification", "calnolin-certified");
    STR("mPrintWfds", "print_wfds");
    STR("mOutputTrayDefault", "output-bin-default");
    STR("mPrinterStringsUri", "printer-strings-uri");
#undef STR

    set_bool(env, caps, "mIsSupported", contains(r, "document-format-supported", "application/pdf")
            || contains(r, "document-format-supported", "image/pwg-raster")
            || contains(r, "document-format-supported", "application/PCLm"));
    set_bool(env, caps, "mCanPrintColor", ippGetBoolean(ippFindAttribute(r, "color-supported", IPP_TAG_BOOLEAN), 0));
    set_bool(env, caps, "mCanDuplex", contains(r, "sides-supported", "two-sided-long-edge"));
    set_bool(env, caps, "mCanCancel", contains_int(r, "operations-supported", IPP_OP_CANCEL_JOB));
    int copies_upper = 1;
    ippGetRange(ippFindAttribute(r, "copies-supported", IPP_TAG_RANGE), 0, &copies_upper);
    set_bool(env, caps, "mCanCopy", copies_upper > 1);
    set_bool(env, caps, "mCanPrintBorderless", prints_borderless(r));
    set_bool(env, caps, "mHasFacedownTray", contains(r, "output-bin-supported", "face-down"));
    set_bool(env, caps, "mSupportsJobPagesPerSet", ippGetBoolean(ippFindAttribute(r, "job-pages-per-set-supported", IPP_TAG_BOOLEAN), 0));
    int collated = contains(r, "multiple-document-handling-supported", "separate-documents-collated-copies");
    set_bool(env, caps, "mMultipleDocumentHandling", collated);
    set_bool(env, caps, "mSupportCollate", collated);
    set_bool(env, caps, "mCollateDefault", contains(r, "multiple-document-handling-default", "separate-documents-collated-copies"));
    set_bool(env, caps, "mSupportsQualityDraft", contains_int(r, "print-quality-supported", IPP_QUALITY_DRAFT));
    set_bool(env, caps, "mSupportsQualityNormal", contains_int(r, "print-quality-supported", IPP_QUALITY_NORMAL));
    set_bool(env, caps, "mSupportsQualityHigh", contains_int(r, "print-quality-supported", IPP_QUALITY_HIGH));
    ipp_attribute_t *quality = ippFindAttribute(r, "print-quality-default", IPP_TAG_ENUM);
    set_int(env, caps, "mPrintQualityDefault", quality ? ippGetInteger(quality, 0) : IPP_QUALITY_NORMAL);

    const char *names[256];
    int n = attr_strings(ippFindAttribute(r, "media-type-supported", IPP_TAG_ZERO), names, 256);
    set_code_array(env, caps, "mSupportedMediaTypes", "PAPER_TYPE_MAP", names, n);
    set_media(env, caps, r);
    set_int_array(env, caps, "mAdditionalMediaSizes", NULL, 0);
    set_attr_strings(env, caps, "mSupportedMimeTypes", r, "document-format-supported");
    set_attr_strings(env, caps, "mSupportedMediaTrays", r, "media-source-supported");
    set_attr_strings(env, caps, "mPrinterIconUris", r, "printer-icons");
    set_attr_strings(env, caps, "mPrinterStringsLanguagesSupported", r, "printer-strings-languages-supported");

    ipp_attribute_t *finishings = ippFindAttribute(r, "finishings-supported", IPP_TAG_ENUM);
    int values[256];
    n = 0;
    for (int i = 0; finishings && i < ippGetCount(finishings) && n < 256; i++) values[n++] = ippGetInteger(finishings, i);
    set_int_array(env, caps, "mSupportedFinishings", values, n);
    set_int(env, caps, "mFinishingsColSupported", ippFindAttribute(r, "finishings-col-supported", IPP_TAG_ZERO) != NULL);

    ipp_attribute_t *number_up = ippFindAttribute(r, "number-up-supported", IPP_TAG_ZERO);
    n = 0;
    if (number_up && ippGetValueTag(number_up) == IPP_TAG_RANGE) {
        int upper = 1, lower = ippGetRange(number_up, 0, &upper);
        for (int v = lower; v <= upper && n < 16; v++) values[n++] = v;
    } else {
        for (int i = 0; number_up && i < ippGetCount(number_up) && n < 256; i++) values[n++] = ippGetInteger(number_up, i);
    }
    set_int_array(env, caps, "mSupportedNumberUp", values, n);
    ipp_attribute_t *number_up_default = ippFindAttribute(r, "number-up-default", IPP_TAG_INTEGER);
    set_int(env, caps, "mNumberUpDefault", number_up_default ? ippGetInteger(number_up_default, 0) : 1);
    n = 0;
    for (int i = 0; i < 8; i++) {
        if (contains(r, "presentation-direction-number-up-supported", PRESENTATION_DIRECTIONS[i])) values[n++] = i;
    }
    set_int_array(env, caps, "mSupportedPrintOrder", values, n);

    const char *bins[64];
    n = attr_strings(ippFindAttribute(r, "output-bin-supported", IPP_TAG_ZERO), bins, 64);
    set_str_array(env, caps, "mSupportedOutputTrays", bins, n);
    for (int i = 0; i < n; i++) values[i] = bins[i] && !strcmp(bins[i], "face-up") ? 0 : 1;
    set_int_array(env, caps, "mFaceUpDownStatus", values, n);

    const char *trays[64];
    char tray_text[64][512];
    const char *tray_names[] = {"printer-input-tray", "printer-output-tray"};
    const char *tray_fields[] = {"mPrinterInputTrays", "mPrinterOutputTrays"};
    for (int t = 0; t < 2; t++) {
        ipp_attribute_t *attr = ippFindAttribute(r, tray_names[t], IPP_TAG_ZERO);
        n = 0;
        for (int i = 0; attr && i < ippGetCount(attr) && n < 64; i++, n++) {
            octet_string(attr, i, tray_text[n], sizeof(tray_text[n]));
            trays[n] = tray_text[n];
        }
        set_str_array(env, caps, tray_fields[t], trays, n);
    }

    int basic = contains(r, "uri-authentication-supported", "basic");
    int digest = contains(r, "uri-authentication-supported", "digest");
    set_bool(env, caps, "mCanAuthenticate", basic || digest);
    set_str(env, caps, "mAuthType", basic ? "basic" : digest ? "digest" : NULL);
    ipp_attribute_t *password = ippFindAttribute(r, "job-password-supported", IPP_TAG_INTEGER);
    int pin_length = password ? ippGetInteger(password, 0) : 0;
    set_bool(env, caps, "mCanPinprint", pin_length > 0);
    set_int_array(env, caps, "mSupportedMaxPinLength", &pin_length, 1);
    set_bool(env, caps, "mCanAccounting", ippGetBoolean(ippFindAttribute(r, "job-account-id-supported", IPP_TAG_BOOLEAN), 0));
    set_bool(env, caps, "mMandateJobPassword", contains(r, "printer-mandatory-job-attributes", "job-password"));
    set_bool(env, caps, "mMandateAccountid", contains(r, "printer-mandatory-job-attributes", "job-account-id"));
    set_bool(env, caps, "mMandateAccountuserid", contains(r, "printer-mandatory-job-attributes", "job-accounting-user-id"));
    int spool_upper = 0;
    ipp_attribute_t *pdf_size = ippFindAttribute(r, "pdf-k-octets-supported", IPP_TAG_RANGE);
    if (pdf_size) ippGetRange(pdf_size, 0, &spool_upper);
    set_int(env, caps, "mSpoolerSize", spool_upper);

    ipp_t *col = ippGetCollection(ippFindAttribute(r, "media-col-default", IPP_TAG_BEGIN_COLLECTION), 0);
    const char *margin_fields[] = {"mPrinterTopMargin", "mPrinterBottomMargin", "mPrinterLeftMargin", "mPrinterRightMargin"};
    for (int i = 0; i < 4; i++) {
        ipp_attribute_t *margin = col ? ippFindAttribute(col, MARGINS[i], IPP_TAG_INTEGER) : NULL;
        set_int(env, caps, margin_fields[i], margin ? ippGetInteger(margin, 0) : 0);
    }

    /* Supplies: printer-supply ("type=toner;level=75;colorantname=black;...") and its description. */
    ipp_attribute_t *supply = ippFindAttribute(r, "printer-supply", IPP_TAG_ZERO);
    ipp_attribute_t *description = ippFindAttribute(r, "printer-supply-description", IPP_TAG_ZERO);
    const char *types[64], *marker_names[64], *colors[64];
    char type_text[64][64], color_text[64][16];
    int levels[64], lows[64], highs[64];
    n = 0;
    for (int i = 0; supply && i < ippGetCount(supply) && n < 64; i++, n++) {
        char text[512], colorant[64];
        octet_string(supply, i, text, sizeof(text));
        pair_string(text, "type", type_text[n], sizeof(type_text[n]));
        pair_string(text, "colorantname", colorant, sizeof(colorant));
        snprintf(color_text[n], sizeof(color_text[n]), "%s",
                !strcmp(colorant, "cyan") ? "#00FFFF" : !strcmp(colorant, "magenta") ? "#FF00FF"
                : !strcmp(colorant, "yellow") ? "#FFFF00" : "#000000");
        types[n] = type_text[n];
        colors[n] = color_text[n];
        marker_names[n] = description && i < ippGetCount(description) ? ippGetString(description, i, NULL) : type_text[n];
        levels[n] = pair_int(text, "level", -1);
        lows[n] = 10;
        highs[n] = pair_int(text, "maxcapacity", 100);
    }
    set_str_array(env, caps, "mMarkerTypes", types, n);
    set_str_array(env, caps, "mMarkerNames", marker_names, n);
    set_str_array(env, caps, "mMarkerColors", colors, n);
    set_int_array(env, caps, "mMarkerLevel", levels, n);
    set_int_array(env, caps, "mMarkerLowLevel", lows, n);
    set_int_array(env, caps, "mMarkerHighLevel", highs, n);
}

/* ---------------------------------------------------------------- jobs */

typedef struct {
    int used;
    int done;
    int handle;
    char host[256];
    int port;
    int tls;
    char resource[512];
    char file[1024];
    char format[128];
    char user[256];
    char name[256];
    char sides[64];
    char media[128];
    char color[32];
    char page_ranges[256];
    char media_type[64];
    char password[256];          /* job-password (the PIN) */
    char account_id[256];
    char accounting_user[256];
    char client_job_id[128];
    char userpass[512];          /* the login, "user:password" */
    char login_user[256];
    char token[4096];            /* a cloud printer's bearer token */
    unsigned char *trusted;      /* the printer's certificate the app stored, or NULL */
    int trusted_length;
    unsigned char *certificate;  /* the one the printer shows, or NULL over plain IPP */
    int certificate_length;
    char media_source[64];       /* the input tray */
    char output_bin[64];
    int finishings[16];          /* the printer's own enums; 3 is none */
    int finishing_count;
    int number_up;
    int print_order;             /* CalnolinJobOptions' PRINT_ORDER_*, 8: none */
    int collate;
    int orientation;             /* orientation-requested: 3 portrait, 4 landscape, 0 auto */
    int prevent_scaling;
    int borderless;
    int copies;
    int quality;
    int ipp_job_id;
    int cancel_requested;
    pthread_t thread;
} wfds_job_t;

static wfds_job_t g_jobs[MAX_JOBS];
static pthread_mutex_t g_jobs_lock = PTHREAD_MUTEX_INITIALIZER;

static jobject job_handler(JNIEnv *env) {
    pthread_mutex_lock(&g_handler_lock);
    jobject handler = g_job_handler ? (*env)->NewLocalRef(env, g_job_handler) : NULL;
    pthread_mutex_unlock(&g_handler_lock);
    return handler;
}

static void report_job(wfds_job_t *job, const char *state, const char *done_result,
                       const char **reasons, int reason_count) {
    int attached;
    JNIEnv *env = attach(&attached);
    jobject handler = job_handler(env);
    if (handler) {
        jobject params = new_params(env);
        if (job->certificate) {
            jbyteArray certificate = new_bytes(env, job->certificate, job->certificate_length);
            (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, g_params_class, "mCertificate", "[B"), certificate);
            (*env)->DeleteLocalRef(env, certificate);
        }
        set_int(env, params, "mJobId", job->handle);
        set_str(env, params, "mJobState", state);
        set_str(env, params, "mJobDoneResult", done_result);
        set_str_array(env, params, "mBlockedReasons", reasons, reason_count);
        set_int(env, params, "mBlockedReasonsCount", reason_count);
        jclass handler_class = (*env)->GetObjectClass(env, handler);
        jobject message = (*env)->CallObjectMethod(env, handler,
                (*env)->GetMethodID(env, handler_class, "obtainMessage", "(ILjava/lang/Object;)Landroid/os/Message;"),
                MSG_JOB_STATUS, params);
        jclass message_class = (*env)->GetObjectClass(env, message);
        (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, message_class, "sendToTarget", "()V"));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, message);
        (*env)->DeleteLocalRef(env, params);
        (*env)->DeleteLocalRef(env, handler);
    }
    detach(attached);
}

/* The job's last report: after it the job thread only closes its connection and ends. */
static void finish_job(wfds_job_t *job, const char *done_result, const char **reasons, int reason_count) {
    job->done = 1;
    report_job(job, "print-job-complete", done_result, reasons, reason_count);
}

static void sleep_ms(int ms) {
    struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&t, NULL);
}

/* Hands a request to the app (WprintService.JobHandler.ask) and waits for its answer under key
 * (takeAnswer) until *stop is set or wait_ms have passed (0: no limit). *asked is 0 when no
 * handler of the request is registered; the answer is NULL then and when the wait ends first. */
static jobject ask_app(JNIEnv *env, jobject request, const char *key, const volatile int *stop,
                       int wait_ms, int *asked) {
    jobject handler = job_handler(env), answer = NULL;
    *asked = 0;
    if (!handler) return NULL;
    jclass handler_class = (*env)->GetObjectClass(env, handler);
    jstring k = (*env)->NewStringUTF(env, key);
    *asked = (*env)->CallBooleanMethod(env, handler, (*env)->GetMethodID(env, handler_class, "ask",
            "(Landroid/content/Intent;Ljava/lang/String;)Z"), request, k);
    jmethodID take = (*env)->GetMethodID(env, handler_class, "takeAnswer", "(Ljava/lang/String;)Landroid/content/Intent;");
    for (int waited = 0; *asked && !(answer = (*env)->CallObjectMethod(env, handler, take, k))
            && !(stop && *stop) && (!wait_ms || waited < wait_ms); waited += JOB_POLL_MS) {
        sleep_ms(JOB_POLL_MS);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, handler_class);
    (*env)->DeleteLocalRef(env, handler);
    return answer;
}

/* libcups' password callback in a job's thread, when the printer answers 401: the app's
 * credentials handler asks the user for the login it needs (naming the one it refused). */
static const char *job_password(const char *prompt, http_t *http, const char *method,
                                const char *resource, void *data) {
    wfds_job_t *job = (wfds_job_t *) data;
    char hostname[300];
    int attached, asked;
    JNIEnv *env = attach(&attached);
    (*env)->PushLocalFrame(env, 16);
    snprintf(hostname, sizeof(hostname), "%s:%d", job->host, job->port);
    jobject request = new_intent(env, "org.androidprinting.intent.ACTION_REQUEST_CREDENTIALS");
    put_string_extra(env, request, "authentication-hostname", hostname);
    put_string_extra(env, request, "authentication-userpass", job->userpass);
    put_string_extra(env, request, "authentication-type", "basic");
    /* The app answers for the host, as PrintServiceUtil.getIpAndPath names it. */
    jobject answer = ask_app(env, request, job->host, &job->cancel_requested, 0, &asked);
    job->userpass[0] = 0;
    if (answer) {
        jstring name = (*env)->NewStringUTF(env, "authentication-userpass");
        copy_jstring(env, (jstring) (*env)->CallObjectMethod(env, answer, (*env)->GetMethodID(env, g_intent_class,
                "getStringExtra", "(Ljava/lang/String;)Ljava/lang/String;"), name), job->userpass, sizeof(job->userpass));
    }
    (*env)->PopLocalFrame(env, NULL);
    detach(attached);
    char *colon = strchr(job->userpass, ':');
    if (!colon || colon == job->userpass) return NULL;
    snprintf(job->login_user, sizeof(job->login_user), "%.*s", (int) (colon - job->userpass), job->userpass);
    cupsSetUser(job->login_user);
    return colon + 1;
}

/* Cancel-Job or Release-Job for the job; 0 when the printer took it. */
static int job_operation(wfds_job_t *job, http_t *http, const char *uri, ipp_op_t op) {
    ipp_t *request = new_request(op, uri, job->user, NULL);
    ippAddInteger(request, IPP_TAG_OPERATION, IPP_TAG_INTEGER, "job-id", job->ipp_job_id);
    ippDelete(cupsDoRequest(http, request, job->resource));
    return cupsLastError() <= IPP_STATUS_OK_EVENTS_COMPLETE ? 0 : -1;
}

static void add_if_supported(ipp_t *request, ipp_t *printer, const char *name, const char *value) {
    char supported[128];
    snprintf(supported, sizeof(supported), "%s-supported", name);
    if (*value && contains(printer, supported, value)) {
        ippAddString(request, IPP_TAG_JOB, IPP_TAG_KEYWORD, name, NULL, value);
    }
}

/* The printer states that it does not take this job attribute (its -supported is false). */
static int refuses(ipp_t *printer, const char *supported) {
    ipp_attribute_t *attr = ippFindAttribute(printer, supported, IPP_TAG_BOOLEAN);
    return attr && !ippGetBoolean(attr, 0);
}

/* The Print-Job request for the job, with the job's options the printer supports. */
static ipp_t *print_job_request(wfds_job_t *job, const char *uri, ipp_t *printer) {
    ipp_t *request = new_request(IPP_OP_PRINT_JOB, uri, job->user, NULL);
    ippAddString(request, IPP_TAG_OPERATION, IPP_TAG_NAME, "job-name", NULL, *job->name ? job->name : "print");
    ippAddString(request, IPP_TAG_OPERATION, IPP_TAG_MIMETYPE, "document-format", NULL, job->format);
    if (*job->password) {
        ippAddOctetString(request, IPP_TAG_OPERATION, "job-password", job->password, (int) strlen(job->password));
        ippAddString(request, IPP_TAG_OPERATION, IPP_TAG_KEYWORD, "job-password-encryption", NULL, "none");
    }
    if (*job->account_id && !refuses(printer, "job-account-id-supported")) {
        ippAddString(request, IPP_TAG_JOB, IPP_TAG_NAME, "job-account-id", NULL, job->account_id);
    }
    if (*job->accounting_user && !refuses(printer, "job-accounting-user-id-supported")) {
        ippAddString(request, IPP_TAG_JOB, IPP_TAG_NAME, "job-accounting-user-id", NULL, job->accounting_user);
    }
    if (printer) {
        int upper = 1;
        ippGetRange(ippFindAttribute(printer, "copies-supported", IPP_TAG_RANGE), 0, &upper);
        if (job->copies > 1 && job->copies <= upper) {
            ippAddInteger(request, IPP_TAG_JOB, IPP_TAG_INTEGER, "copies", job->copies);
        }
        add_if_supported(request, printer, "sides", job->sides);
        int type = *job->media_type && contains(printer, "media-type-supported", job->media_type);
        int source = *job->media_source && contains(printer, "media-source-supported", job->media_source);
        int borderless = job->borderless && prints_borderless(printer);
        if (type || source || borderless) {
            /* The media type, tray and margins go in media-col, with the size when the printer has it. */
            ipp_t *col = ippNew();
            if (contains(printer, "media-supported", job->media)) {
                ippAddString(col, IPP_TAG_ZERO, IPP_TAG_KEYWORD, "media-size-name", NULL, job->media);
            }
            if (type) ippAddString(col, IPP_TAG_ZERO, IPP_TAG_KEYWORD, "media-type", NULL, job->media_type);
            if (source) ippAddString(col, IPP_TAG_ZERO, IPP_TAG_KEYWORD, "media-source", NULL, job->media_source);
            for (int i = 0; borderless && i < 4; i++) ippAddInteger(col, IPP_TAG_ZERO, IPP_TAG_INTEGER, MARGINS[i], 0);
            ippAddCollection(request, IPP_TAG_JOB, "media-col", col);
            ippDelete(col);
        } else {
            add_if_supported(request, printer, "media", job->media);
        }
        add_if_supported(request, printer, "print-color-mode", job->color);
        if (contains_int(printer, "print-quality-supported", job->quality)) {
            ippAddInteger(request, IPP_TAG_JOB, IPP_TAG_ENUM, "print-quality", job->quality);
        }
        add_if_supported(request, printer, "output-bin", job->output_bin);
        int finishings[16], n = 0;
        for (int i = 0; i < job->finishing_count; i++) {
            if (job->finishings[i] != IPP_FINISHINGS_NONE && contains_int(printer, "finishings-supported", job->finishings[i])) {
                finishings[n++] = job->finishings[i];
            }
        }
        if (n > 0) ippAddIntegers(request, IPP_TAG_JOB, IPP_TAG_ENUM, "finishings", n, finishings);
        if (contains_int(printer, "number-up-supported", job->number_up)) {
            ippAddInteger(request, IPP_TAG_JOB, IPP_TAG_INTEGER, "number-up", job->number_up);
            if (job->print_order >= 0 && job->print_order < 8) {
                add_if_supported(request, printer, "presentation-direction-number-up", PRESENTATION_DIRECTIONS[job->print_order]);
            }
        }
        add_if_supported(request, printer, "multiple-document-handling",
                job->collate ? "separate-documents-collated-copies" : "separate-documents-uncollated-copies");
        if (job->orientation && contains_int(printer, "orientation-requested-supported", job->orientation)) {
            ippAddInteger(request, IPP_TAG_JOB, IPP_TAG_ENUM, "orientation-requested", job->orientation);
        }
        if (job->prevent_scaling) add_if_supported(request, printer, "print-scaling", "none");
        if (*job->page_ranges && ippGetBoolean(ippFindAttribute(printer, "page-ranges-supported", IPP_TAG_BOOLEAN), 0)) {
            int ranges[64], n = 0;
            for (const char *p = job->page_ranges; *p && n < 64; ) {
                int lower = atoi(p), upper_page = lower;
                p += strspn(p, "0123456789");
                if (*p == '-') {
                    p++;
                    upper_page = atoi(p);
                    p += strspn(p, "0123456789");
                }
                if (lower > 0 && upper_page >= lower) {
                    ranges[n++] = lower;
                    ranges[n++] = upper_page;
                }
                p += strspn(p, ", ");
            }
            if (n > 0) {
                ipp_attribute_t *attr = ippAddRange(request, IPP_TAG_JOB, "page-ranges", ranges[0], ranges[1]);
                for (int i = 2; i < n; i += 2) ippSetRange(request, &attr, i / 2, ranges[i], ranges[i + 1]);
            }
        }
    }
    return request;
}

/* The job's values that the printer's -supported attributes leave out (of those
 * WprintPolicyParams carries), with the values the printer uses instead; NULL when it takes them
 * all. The job's copies, colour, quality, media type, accounting ids and finishings are compared. */
static jobject policy_params(JNIEnv *env, wfds_job_t *job, ipp_t *printer) {
    ipp_attribute_t *copies = ippFindAttribute(printer, "copies-supported", IPP_TAG_RANGE);
    ipp_attribute_t *modes = ippFindAttribute(printer, "print-color-mode-supported", IPP_TAG_ZERO);
    ipp_attribute_t *qualities = ippFindAttribute(printer, "print-quality-supported", IPP_TAG_ENUM);
    ipp_attribute_t *quality_default = ippFindAttribute(printer, "print-quality-default", IPP_TAG_ENUM);
    ipp_attribute_t *types = ippFindAttribute(printer, "media-type-supported", IPP_TAG_ZERO);
    int upper = job->copies, color = !strcmp(job->color, "color");
    int type = mapping_code(env, "PAPER_TYPE_MAP", job->media_type);
    if (copies) ippGetRange(copies, 0, &upper);
    int policy_copies = job->copies > upper ? 1 : job->copies;
    int policy_color = modes && *job->color && !ippContainsString(modes, job->color) ? !color : color;
    int policy_quality = !qualities || job->quality < IPP_QUALITY_DRAFT || ippContainsInteger(qualities, job->quality)
            ? job->quality : quality_default ? ippGetInteger(quality_default, 0) : IPP_QUALITY_NORMAL;
    /* A type the printer leaves out is printed on its automatic choice ("auto", 23). */
    int policy_type = type >= 0 && type != 23 && types && !ippContainsString(types, job->media_type) ? 23 : type;
    const char *account = refuses(printer, "job-account-id-supported") ? "" : job->account_id;
    const char *user = refuses(printer, "job-accounting-user-id-supported") ? "" : job->accounting_user;
    /* A finishing the printer leaves out is printed as none (3). */
    int policy_finishings[16], finishing_same = 1;
    for (int i = 0; i < job->finishing_count; i++) {
        policy_finishings[i] = contains_int(printer, "finishings-supported", job->finishings[i])
                ? job->finishings[i] : IPP_FINISHINGS_NONE;
        finishing_same = finishing_same && policy_finishings[i] == job->finishings[i];
    }
    if (policy_copies == job->copies && policy_color == color && policy_quality == job->quality && finishing_same
            && policy_type == type && !strcmp(account, job->account_id) && !strcmp(user, job->accounting_user)) {
        return NULL;
    }
    jobject policy = (*env)->NewObject(env, g_policy_class, (*env)->GetMethodID(env, g_policy_class, "<init>", "()V"));
    set_int(env, policy, "mJobCopies", job->copies);
    set_int(env, policy, "mPolicyCopies", policy_copies);
    set_int(env, policy, "mJobColor", color);
    set_int(env, policy, "mPolicyColor", policy_color);
    set_int(env, policy, "mJobQuality", job->quality);
    set_int(env, policy, "mPolicyQuality", policy_quality);
    set_int(env, policy, "mJobMediaType", type < 0 ? 0 : type);
    set_int(env, policy, "mPolicyMediaType", type < 0 ? 0 : policy_type);
    set_str(env, policy, "mJobAccountId", job->account_id);
    set_str(env, policy, "mPolicyAccountId", account);
    set_str(env, policy, "mJobAccountUserId", job->accounting_user);
    set_str(env, policy, "mPolicyAccountUserId", user);
    set_int_array(env, policy, "mJobFinishing", job->finishings, job->finishing_count);
    set_int_array(env, policy, "mPolicyFinishing", policy_finishings, job->finishing_count);
    return policy;
}

/* With a policy listener set, a job value the printer will not take is shown to the app's policy
 * handler, and the job goes on (printed with the printer's values) once the user accepts; 0 when
 * the job is cancelled first. Only a print job the app names (client_job-id) is held so; others,
 * such as a test page, print with the printer's values. */
static int accept_policy(wfds_job_t *job, ipp_t *printer) {
    int attached, asked, go_on = 1;
    JNIEnv *env = attach(&attached);
    (*env)->PushLocalFrame(env, 16);
    jobject policy = policy_params(env, job, printer);
    if (policy) {
        jobject params = (*env)->CallObjectMethod(env, policy,
                (*env)->GetMethodID(env, g_policy_class, "getPolicyParams", "()Landroid/os/Bundle;"));
        jstring key = (*env)->NewStringUTF(env, "client_job-id"), id = (*env)->NewStringUTF(env, job->client_job_id);
        (*env)->CallVoidMethod(env, params, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, params),
                "putString", "(Ljava/lang/String;Ljava/lang/String;)V"), key, id);
        jobject request = new_intent(env, "org.androidprinting.intent.ACTION_POLICY_REQUIREMENT");
        put_extra(env, request, "policy-params", "Landroid/os/Bundle;", params);
        go_on = ask_app(env, request, "org.androidprinting.intent.ACTION_PRINT_SERVICE_ACCEPT_PRINT_POLICY",
                &job->cancel_requested, 0, &asked) || !asked;
    }
    (*env)->PopLocalFrame(env, NULL);
    detach(attached);
    return go_on;
}

static void *job_thread(void *arg) {
    wfds_job_t *job = (wfds_job_t *) arg;
    char uri[1024];
    printer_uri(uri, sizeof(uri), job->tls, job->host, job->port, job->resource);
    http_t *http = connect_printer(job->host, job->port, job->tls, job->token);
    const char *offline[] = {"device-offline"};
    if (!http) {
        finish_job(job, "job-failed", offline, 1);
        return NULL;
    }
    job->certificate = peer_certificate(http, &job->certificate_length);
    int changed = job->trusted && job->certificate && (job->certificate_length != job->trusted_length
            || memcmp(job->certificate, job->trusted, job->trusted_length));
    authorize(http, job->token, job->userpass);
    cupsSetPasswordCB2(job_password, job);
    ipp_t *printer = changed ? NULL : get_printer_attributes(http, uri, job->resource, NULL, 0);
    /* Another certificate than the one the app stored: the app asks the user whether to trust it.
     * Two sides asked of a printer that prints one: the client decides whether to go on. */
    const char *ending = changed ? "bad-certificate"
            : printer && !strncmp(job->sides, "two-sided", 9) && !contains(printer, "sides-supported", job->sides)
            ? "job-sides-unsupported" : printer && g_policy_listener && *job->client_job_id && !accept_policy(job, printer)
            ? "job-cancelled" : NULL;
    if (ending) {
        ippDelete(printer);
        httpClose(http);
        finish_job(job, ending, NULL, 0);
        return NULL;
    }
    /* A printer busy with another job takes this one once that one has ended, so the job is sent
     * again until the printer takes it or the job is cancelled. */
    ipp_t *response;
    ipp_status_t status;
    for (;;) {
        response = cupsDoFileRequest(http, print_job_request(job, uri, printer), job->resource, job->file);
        status = cupsLastError();
        if (status != IPP_STATUS_ERROR_BUSY || job->cancel_requested) break;
        ippDelete(response);
        sleep_ms(JOB_POLL_MS);
    }
    ippDelete(printer);
    if (status == IPP_STATUS_ERROR_BUSY) {
        ippDelete(response);
        httpClose(http);
        finish_job(job, "job-cancelled", NULL, 0);
        return NULL;
    }
    if (!response || status > IPP_STATUS_OK_EVENTS_COMPLETE) {
        const char *reason = status >= IPP_STATUS_ERROR_ACCOUNT_INFO_NEEDED
                && status <= IPP_STATUS_ERROR_ACCOUNT_AUTHORIZATION_FAILED ? ippErrorString(status)
                : status == IPP_STATUS_ERROR_NOT_AUTHENTICATED || status == IPP_STATUS_ERROR_CUPS_AUTHENTICATION_CANCELED
                ? "job-authentication-canceled" : status == IPP_STATUS_ERROR_DOCUMENT_FORMAT_NOT_SUPPORTED
                || status == IPP_STATUS_ERROR_DOCUMENT_FORMAT_ERROR ? "failed-job-corrupt" : "job-failed";
        ippDelete(response);
        httpClose(http);
        finish_job(job, reason, status == IPP_STATUS_ERROR_SERVICE_UNAVAILABLE ? offline : NULL,
                status == IPP_STATUS_ERROR_SERVICE_UNAVAILABLE ? 1 : 0);
        return NULL;
    }
    pthread_mutex_lock(&g_jobs_lock);
    job->ipp_job_id = ippGetInteger(ippFindAttribute(response, "job-id", IPP_TAG_INTEGER), 0);
    pthread_mutex_unlock(&g_jobs_lock);
    ippDelete(response);

    int cancel_sent = 0, last_state = 0;
    char last_reasons[512] = "";
    for (;;) {
        if (job->cancel_requested && !cancel_sent) {
            job_operation(job, http, uri, IPP_OP_CANCEL_JOB);
            cancel_sent = 1;
        }
        static const char *requested[] = {"job-state", "job-state-reasons"};
        ipp_t *query = new_request(IPP_OP_GET_JOB_ATTRIBUTES, uri, job->user, NULL);
        ippAddInteger(query, IPP_TAG_OPERATION, IPP_TAG_INTEGER, "job-id", job->ipp_job_id);
        ippAddStrings(query, IPP_TAG_OPERATION, IPP_TAG_KEYWORD, "requested-attributes", 2, NULL, requested);
        ipp_t *attrs = cupsDoRequest(http, query, job->resource);
        if (!attrs || cupsLastError() > IPP_STATUS_OK_EVENTS_COMPLETE) {
            ippDelete(attrs);
            finish_job(job, "job-failed", offline, 1);
            break;
        }
        int state = ippGetInteger(ippFindAttribute(attrs, "job-state", IPP_TAG_ENUM), 0);
        ipp_attribute_t *reason_attr = ippFindAttribute(attrs, "job-state-reasons", IPP_TAG_ZERO);
        const char *reasons[32];
        int reason_count = 0;
        char joined[512] = "";
        for (int i = 0; reason_attr && i < ippGetCount(reason_attr) && reason_count < 32; i++) {
            const char *reason = ippGetString(reason_attr, i, NULL);
            if (!reason || !strcmp(reason, "none")) continue;
            reasons[reason_count++] = reason;
            strncat(joined, reason, sizeof(joined) - strlen(joined) - 2);
            strcat(joined, ",");
        }
        if (state >= IPP_JSTATE_CANCELED) {
            finish_job(job, state == IPP_JSTATE_COMPLETED ? "job-success"
                    : state == IPP_JSTATE_CANCELED ? "job-cancelled" : "job-failed", NULL, 0);
            ippDelete(attrs);
            break;
        }
        if (state != last_state || (state == IPP_JSTATE_STOPPED && strcmp(joined, last_reasons))) {
            report_job(job, state == IPP_JSTATE_PROCESSING ? "print-job-running"
                    : state == IPP_JSTATE_STOPPED ? "print-job-blocked" : "print-job-queued",
                    NULL, reasons, state == IPP_JSTATE_STOPPED ? reason_count : 0);
            last_state = state;
            snprintf(last_reasons, sizeof(last_reasons), "%s", joined);
        }
        ippDelete(attrs);
        sleep_ms(JOB_POLL_MS);
    }
    httpClose(http);
    return NULL;
}

static wfds_job_t *find_job(int handle) {
    if (handle < 0 || handle >= MAX_JOBS || !g_jobs[handle].used) return NULL;
    return &g_jobs[handle];
}

/* ---------------------------------------------------------------- status monitors */

typedef struct monitor {
    char host[256];
    int port;
    int tls;
    char resource[512];
    char user[256];
    char token[4096];
    jobject target;             /* PrinterStatusMonitor */
    jmethodID update_status;
    pthread_t thread;
    int running;
    int stop;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    struct monitor *next;
} wfds_monitor_t;

static wfds_monitor_t *g_monitors;
static pthread_mutex_t g_monitors_lock = PTHREAD_MUTEX_INITIALIZER;

static void *monitor_thread(void *arg) {
    wfds_monitor_t *monitor = (wfds_monitor_t *) arg;
    int attached;
    JNIEnv *env = attach(&attached);
    pthread_mutex_lock(&monitor->lock);
    while (!monitor->stop) {
        pthread_mutex_unlock(&monitor->lock);
        (*env)->PushLocalFrame(env, 64);
        jobject params = query_printer_status(env, monitor->host, monitor->port, monitor->resource,
                monitor->tls, monitor->user, monitor->token);
        (*env)->CallVoidMethod(env, monitor->target, monitor->update_status, params);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->PopLocalFrame(env, NULL);
        pthread_mutex_lock(&monitor->lock);
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += MONITOR_POLL_MS / 1000;
        while (!monitor->stop && pthread_cond_timedwait(&monitor->wake, &monitor->lock, &until) != ETIMEDOUT) {
        }
    }
    pthread_mutex_unlock(&monitor->lock);
    detach(attached);
    return NULL;
}

static void stop_monitor(JNIEnv *env, wfds_monitor_t *monitor) {
    pthread_mutex_lock(&monitor->lock);
    monitor->stop = 1;
    pthread_cond_signal(&monitor->wake);
    pthread_mutex_unlock(&monitor->lock);
    if (monitor->running) {
        pthread_join(monitor->thread, NULL);
        monitor->running = 0;
    }
    if (monitor->target) {
        (*env)->DeleteGlobalRef(env, monitor->target);
        monitor->target = NULL;
    }
}

/* ---------------------------------------------------------------- natives */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_org_calnolin_jni_WprintJni_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

JNI(jint, nativeInit)(JNIEnv *env, jobject thiz, jobject job_handler, jstring app_version,
                      jobject pdf_render, jobjectArray language_tags) {
    ensure_classes(env);
    pthread_mutex_lock(&g_handler_lock);
    if (g_job_handler) (*env)->DeleteGlobalRef(env, g_job_handler);
    g_job_handler = job_handler ? (*env)->NewGlobalRef(env, job_handler) : NULL;
    pthread_mutex_unlock(&g_handler_lock);
    if (g_pdf_render) (*env)->DeleteGlobalRef(env, g_pdf_render);
    g_pdf_render = pdf_render ? (*env)->NewGlobalRef(env, pdf_render) : NULL;
    return 0;
}

JNI(jint, nativeGetDefaultIppPort)(JNIEnv *env, jobject thiz) {
    return 631;
}

JNI(jint, nativeExit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_monitors_lock);
    wfds_monitor_t *monitor = g_monitors;
    g_monitors = NULL;
    pthread_mutex_unlock(&g_monitors_lock);
    while (monitor) {
        wfds_monitor_t *next = monitor->next;
        stop_monitor(env, monitor);
        free(monitor);
        monitor = next;
    }
    return 0;
}

JNI(void, nativeSetSourceInfo)(JNIEnv *env, jobject thiz, jstring name, jstring version, jstring description) {
    copy_jstring(env, name, g_source_name, sizeof(g_source_name));
    copy_jstring(env, version, g_source_version, sizeof(g_source_version));
    copy_jstring(env, description, g_source_description, sizeof(g_source_description));
}

JNI(jint, nativeSetTimeouts)(JNIEnv *env, jobject thiz, jint timeout, jint connection_timeout, jint ping_count) {
    if (timeout > 0) g_ipp_timeout_ms = timeout;
    if (connection_timeout > 0) g_connect_timeout_ms = connection_timeout;
    g_ping_count = ping_count;
    return 0;
}

/* (local id, ip, port, path, scheme, token, language, caps, include media-col-database) */
/* Over TLS, while the app tracks a printer it has a certificate-check handler, which checks the
 * printer's certificate against the one it stored for local_id: 0 when it rejects it or leaves it
 * unanswered for CERTIFICATE_WAIT_MS. */
static int certificate_accepted(JNIEnv *env, http_t *http, const char *local_id) {
    int length, asked, accepted = 1;
    unsigned char *der = peer_certificate(http, &length);
    if (der && *local_id) {
        (*env)->PushLocalFrame(env, 16);
        jobject request = new_intent(env, "org.androidprinting.intent.ACTION_VALIDATE_CERTIFICATE");
        put_extra(env, request, "printer-certificate", "[B", new_bytes(env, der, length));
        put_string_extra(env, request, "printer-local-id", local_id);
        jobject answer = ask_app(env, request, local_id, NULL, CERTIFICATE_WAIT_MS, &asked);
        jstring name = (*env)->NewStringUTF(env, "response_validate_certificate");
        accepted = !asked || (answer && (*env)->CallIntMethod(env, answer, (*env)->GetMethodID(env, g_intent_class,
                "getIntExtra", "(Ljava/lang/String;I)I"), name, -1) == 0);
        (*env)->PopLocalFrame(env, NULL);
    }
    free(der);
    return accepted;
}

JNI(jint, nativeGetCapabilities)(JNIEnv *env, jobject thiz, jstring local_id, jstring ip, jint port,
                                 jstring path, jstring scheme, jstring token, jstring language,
                                 jobject caps, jboolean media_col_database) {
    ensure_classes(env);
    char host[256], resource[512], scheme_text[16], lang[64], uri[1024], local[256], bearer[4096];
    copy_jstring(env, local_id, local, sizeof(local));
    copy_jstring(env, token, bearer, sizeof(bearer));
    copy_jstring(env, ip, host, sizeof(host));
    copy_jstring(env, path, resource, sizeof(resource));
    copy_jstring(env, scheme, scheme_text, sizeof(scheme_text));
    copy_jstring(env, language, lang, sizeof(lang));
    if (!*host || !caps) return -1;
    int tls = !strcmp(scheme_text, "ipps");
    printer_uri(uri, sizeof(uri), tls, host, port, resource);
    http_t *http = connect_printer(host, port, tls, bearer);
    if (!http) return -1;
    if (!certificate_accepted(env, http, local)) {
        httpClose(http);
        return 4;
    }
    ipp_t *response = get_printer_attributes(http, uri, resource, lang, media_col_database);
    ipp_status_t status = cupsLastError();
    httpClose(http);
    if (!response) {
        /* 4: the printer answered but refuses us; no other address will do better. */
        return status == IPP_STATUS_ERROR_NOT_AUTHORIZED || status == IPP_STATUS_ERROR_FORBIDDEN ? 4 : -1;
    }
    fill_capabilities(env, caps, response, uri, tls);
    ippDelete(response);
    return 0;
}

JNI(jint, nativeGetPdfPageCount)(JNIEnv *env, jobject thiz, jstring pathname) {
    if (!g_pdf_render) return 0;
    jclass render_class = (*env)->GetObjectClass(env, g_pdf_render);
    jmethodID count = (*env)->GetMethodID(env, render_class, "getPageCountFromFilename", "(Ljava/lang/String;)I");
    return (*env)->CallIntMethod(env, g_pdf_render, count, pathname);
}

JNI(jint, nativeShouldLoadPdfLibs)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNI(jint, nativeGetDefaultJobParameters)(JNIEnv *env, jobject thiz, jstring ip, jint port,
                                         jobject params, jobject caps) {
    ensure_classes(env);
    if (!params || !caps) return -1;
    char media[128];
    get_str_field(env, caps, "mMediaDefault", media, sizeof(media));
    int media_code = mapping_code(env, "PAPER_SIZE_MAP", media);
    set_int(env, params, "mMediaSize", media_code >= 0 ? media_code : mapping_code(env, "PAPER_SIZE_MAP", "iso_a4_210x297mm"));
    set_int(env, params, "mMediaType", 0);
    set_int(env, params, "mDuplex", 0);
    set_int(env, params, "mColorSpace", get_bool_field(env, caps, "mCanPrintColor") ? 1 : 0);
    int quality = get_int_field(env, caps, "mPrintQualityDefault");
    set_int(env, params, "mQuality", quality >= IPP_QUALITY_DRAFT && quality <= IPP_QUALITY_HIGH ? quality - IPP_QUALITY_DRAFT : 1);
    set_int(env, params, "mNumCopies", 1);
    set_int(env, params, "mPdfRenderResolution", 300);
    set_int(env, params, "mUseSsl", 0);
    set_int(env, params, "mBorderless", 0);
    return 0;
}

/* Page size from the media name ("na_letter_8.5x11in", "iso_a4_210x297mm"), in inches. */
static int media_inches(const char *media, float *width, float *height) {
    const char *size = strrchr(media, '_');
    float w, h;
    char unit[8] = "";
    if (!size || sscanf(size + 1, "%fx%f%7s", &w, &h, unit) != 3) return -1;
    float scale = !strcmp(unit, "mm") ? 1.0f / 25.4f : 1.0f;
    *width = w * scale;
    *height = h * scale;
    return 0;
}

JNI(jint, nativeGetFinalJobParameters)(JNIEnv *env, jobject thiz, jstring ip, jint port,
                                       jobject params, jobject caps) {
    ensure_classes(env);
    if (!params || !caps) return -1;
    char media[128];
    mapping_name(env, "PAPER_SIZE_MAP", get_int_field(env, params, "mMediaSize"), media, sizeof(media));
    float width, height;
    if (media_inches(media, &width, &height) < 0) return -1;
    int borderless = get_int_field(env, params, "mBorderless");
    float top = borderless ? 0 : get_int_field(env, caps, "mPrinterTopMargin") / 2540.0f;
    float bottom = borderless ? 0 : get_int_field(env, caps, "mPrinterBottomMargin") / 2540.0f;
    float left = borderless ? 0 : get_int_field(env, caps, "mPrinterLeftMargin") / 2540.0f;
    float right = borderless ? 0 : get_int_field(env, caps, "mPrinterRightMargin") / 2540.0f;
    int dpi = get_int_field(env, params, "mPdfRenderResolution");
    if (dpi <= 0) dpi = 300;
    set_float(env, params, "mPageWidth", width);
    set_float(env, params, "mPageHeight", height);
    set_float(env, params, "mPageMarginTop", top);
    set_float(env, params, "mPageMarginBottom", bottom);
    set_float(env, params, "mPageMarginLeft", left);
    set_float(env, params, "mPageMarginRight", right);
    set_int(env, params, "mPrintableWidth", (int) ((width - left - right) * dpi));
    set_int(env, params, "mPrintableHeight", (int) ((height - top - bottom) * dpi));
    return 0;
}

static jobject start_result(JNIEnv *env, int handle, const char *format, const char *scheme) {
    jclass result_class = (*env)->FindClass(env, "org/calnolin/jni/WprintStartJobResult");
    jmethodID init = (*env)->GetMethodID(env, result_class, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring f = format ? (*env)->NewStringUTF(env, format) : NULL;
    jstring s = scheme ? (*env)->NewStringUTF(env, scheme) : NULL;
    return (*env)->NewObject(env, result_class, init, handle, f, s);
}

static int contains_java_string(JNIEnv *env, jobject caps, const char *field, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, caps), field, "[Ljava/lang/String;");
    jobjectArray values = (jobjectArray) (*env)->GetObjectField(env, caps, f);
    int n = values ? (*env)->GetArrayLength(env, values) : 0;
    for (int i = 0; i < n; i++) {
        char text[256];
        copy_jstring(env, (jstring) (*env)->GetObjectArrayElement(env, values, i), text, sizeof(text));
        if (!strcasecmp(text, value)) return 1;
    }
    return 0;
}

/* (ip, port, mime type, token, params, caps, files, -, page count, pdl) */
JNI(jobject, nativeStartJob)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring mime_type,
                             jstring token, jobject params, jobject caps, jobjectArray files,
                             jstring cert_auth_id, jint page_count, jint pdl) {
    ensure_classes(env);
    char format[128];
    copy_jstring(env, mime_type, format, sizeof(format));
    if (!params || !caps || !files || (*env)->GetArrayLength(env, files) == 0) {
        return start_result(env, -1, format, NULL);
    }
    if (!contains_java_string(env, caps, "mSupportedMimeTypes", format)) {
        return start_result(env, -4, format, NULL);
    }
    char file[1024];
    copy_jstring(env, (jstring) (*env)->GetObjectArrayElement(env, files, 0), file, sizeof(file));
    struct stat info;
    if (stat(file, &info) != 0) {
        return start_result(env, -1, format, NULL);
    }
    int spooler_kb = get_int_field(env, caps, "mSpoolerSize");
    if (spooler_kb > 0 && info.st_size / 1024 > spooler_kb) {
        return start_result(env, -2, format, NULL);
    }
    int tls = get_bool_field(env, caps, "mCanSsl");
    char printer[1024], scheme[16], userpass[64], host_part[256], resource[512];
    int uri_port;
    get_str_field(env, caps, tls ? "mSecurePrinterUri" : "mPrinterUri", printer, sizeof(printer));
    if (!*printer || httpSeparateURI(HTTP_URI_CODING_ALL, printer, scheme, sizeof(scheme), userpass,
            sizeof(userpass), host_part, sizeof(host_part), &uri_port, resource, sizeof(resource)) < HTTP_URI_STATUS_OK) {
        snprintf(resource, sizeof(resource), "/ipp/print");
    }

    pthread_mutex_lock(&g_jobs_lock);
    int handle = -1;
    for (int i = 0; i < MAX_JOBS; i++) {
        if (!g_jobs[i].used) {
            handle = i;
            break;
        }
    }
    if (handle < 0) {
        pthread_mutex_unlock(&g_jobs_lock);
        return start_result(env, -1, format, NULL);
    }
    wfds_job_t *job = &g_jobs[handle];
    memset(job, 0, sizeof(*job));
    job->used = 1;
    job->handle = handle;
    pthread_mutex_unlock(&g_jobs_lock);

    copy_jstring(env, ip, job->host, sizeof(job->host));
    job->port = port;
    job->tls = tls;
    snprintf(job->resource, sizeof(job->resource), "%s", resource);
    snprintf(job->file, sizeof(job->file), "%s", file);
    snprintf(job->format, sizeof(job->format), "%s", format);
    get_str_field(env, params, "mJobOriginatingUserName", job->user, sizeof(job->user));
    get_str_field(env, params, "mJobName", job->name, sizeof(job->name));
    get_str_field(env, params, "mPageRange", job->page_ranges, sizeof(job->page_ranges));
    mapping_name(env, "DUPLEX_MAP", get_int_field(env, params, "mDuplex"), job->sides, sizeof(job->sides));
    mapping_name(env, "PAPER_SIZE_MAP", get_int_field(env, params, "mMediaSize"), job->media, sizeof(job->media));
    mapping_name(env, "COLOR_SPACE_MAP", get_int_field(env, params, "mColorSpace"), job->color, sizeof(job->color));
    job->copies = get_int_field(env, params, "mNumCopies");
    job->quality = IPP_QUALITY_DRAFT + get_int_field(env, params, "mQuality");
    /* The type chosen from the printer's own list (advanced_media_type) before the common ones. */
    get_str_field(env, params, "mAdvancedMediaType", job->media_type, sizeof(job->media_type));
    if (!*job->media_type) {
        mapping_name(env, "PAPER_TYPE_MAP", get_int_field(env, params, "mMediaType"), job->media_type, sizeof(job->media_type));
    }
    get_str_field(env, params, "mJobPassword", job->password, sizeof(job->password));
    get_str_field(env, params, "mJobAccountId", job->account_id, sizeof(job->account_id));
    get_str_field(env, params, "mJobAccountUserId", job->accounting_user, sizeof(job->accounting_user));
    get_str_field(env, params, "mClientJobId", job->client_job_id, sizeof(job->client_job_id));
    get_str_field(env, params, "mUserPass", job->userpass, sizeof(job->userpass));
    get_str_field(env, params, "mMediaTray", job->media_source, sizeof(job->media_source));
    get_str_field(env, params, "mOutputTray", job->output_bin, sizeof(job->output_bin));
    jintArray finishings = (jintArray) (*env)->GetObjectField(env, params,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "mFinishing", "[I"));
    job->finishing_count = finishings ? (*env)->GetArrayLength(env, finishings) : 0;
    if (job->finishing_count > 16) job->finishing_count = 16;
    if (finishings) (*env)->GetIntArrayRegion(env, finishings, 0, job->finishing_count, (jint *) job->finishings);
    job->number_up = get_int_field(env, params, "mNumberUp");
    job->print_order = get_int_field(env, params, "mPrintOrder");
    job->collate = get_bool_field(env, params, "mCollate");
    job->orientation = get_bool_field(env, params, "mPortraitMode") ? IPP_ORIENT_PORTRAIT
            : get_bool_field(env, params, "mLandscapeMode") ? IPP_ORIENT_LANDSCAPE : 0;
    job->prevent_scaling = get_bool_field(env, params, "mPreventPrintScaling");
    job->borderless = get_int_field(env, params, "mBorderless");
    copy_jstring(env, token, job->token, sizeof(job->token));
    jbyteArray trusted = (jbyteArray) (*env)->GetObjectField(env, caps,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, caps), "mCertificate", "[B"));
    if (trusted && (job->trusted = malloc((*env)->GetArrayLength(env, trusted)))) {
        job->trusted_length = (*env)->GetArrayLength(env, trusted);
        (*env)->GetByteArrayRegion(env, trusted, 0, job->trusted_length, (jbyte *) job->trusted);
    }

    if (pthread_create(&job->thread, NULL, job_thread, job) != 0) {
        free(job->trusted);
        job->used = 0;
        return start_result(env, -1, format, NULL);
    }
    return start_result(env, handle, format, tls ? "ipps" : "ipp");
}

JNI(jint, nativeCancelJob)(JNIEnv *env, jobject thiz, jint handle) {
    wfds_job_t *job = find_job(handle);
    if (!job || job->done) return -1;
    job->cancel_requested = 1;
    return 0;
}

JNI(jint, nativeResumeJob)(JNIEnv *env, jobject thiz, jint handle) {
    wfds_job_t *job = find_job(handle);
    if (!job || job->done || !job->ipp_job_id) return -1;
    char uri[1024];
    printer_uri(uri, sizeof(uri), job->tls, job->host, job->port, job->resource);
    http_t *http = connect_printer(job->host, job->port, job->tls, job->token);
    if (!http) return -1;
    authorize(http, job->token, job->userpass);
    int result = job_operation(job, http, uri, IPP_OP_RELEASE_JOB);
    httpClose(http);
    return result;
}

JNI(jint, nativeEndJob)(JNIEnv *env, jobject thiz, jint handle) {
    wfds_job_t *job = find_job(handle);
    if (!job || !job->done) return -1;
    pthread_join(job->thread, NULL);
    free(job->trusted);
    free(job->certificate);
    pthread_mutex_lock(&g_jobs_lock);
    job->used = 0;
    pthread_mutex_unlock(&g_jobs_lock);
    return 0;
}

/* (ip, port, path, scheme, token) */
JNI(jobject, nativeGetPrinterStatus)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring path,
                                     jstring scheme, jstring token) {
    ensure_classes(env);
    char host[256], resource[512], scheme_text[16], bearer[4096];
    copy_jstring(env, ip, host, sizeof(host));
    copy_jstring(env, path, resource, sizeof(resource));
    copy_jstring(env, scheme, scheme_text, sizeof(scheme_text));
    copy_jstring(env, token, bearer, sizeof(bearer));
    if (!*host) return NULL;
    return query_printer_status(env, host, port, resource, !strcmp(scheme_text, "ipps"), NULL, bearer);
}

/* (ip, port, path, scheme, user, token): a handle for nativeMonitorStatusStart, 0 on failure. */
JNI(jlong, nativeMonitorStatusSetup)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring path,
                                     jstring scheme, jstring user, jstring token) {
    ensure_classes(env);
    wfds_monitor_t *monitor = calloc(1, sizeof(wfds_monitor_t));
    if (!monitor) return 0;
    char scheme_text[16];
    copy_jstring(env, ip, monitor->host, sizeof(monitor->host));
    copy_jstring(env, path, monitor->resource, sizeof(monitor->resource));
    copy_jstring(env, scheme, scheme_text, sizeof(scheme_text));
    copy_jstring(env, user, monitor->user, sizeof(monitor->user));
    copy_jstring(env, token, monitor->token, sizeof(monitor->token));
    if (!*monitor->host) {
        free(monitor);
        return 0;
    }
    monitor->port = port;
    monitor->tls = !strcmp(scheme_text, "ipps");
    pthread_mutex_init(&monitor->lock, NULL);
    pthread_cond_init(&monitor->wake, NULL);
    pthread_mutex_lock(&g_monitors_lock);
    monitor->next = g_monitors;
    g_monitors = monitor;
    pthread_mutex_unlock(&g_monitors_lock);
    return (jlong) (intptr_t) monitor;
}

static wfds_monitor_t *find_monitor(jlong handle) {
    pthread_mutex_lock(&g_monitors_lock);
    wfds_monitor_t *monitor = g_monitors;
    while (monitor && (jlong) (intptr_t) monitor != handle) monitor = monitor->next;
    pthread_mutex_unlock(&g_monitors_lock);
    return monitor;
}

JNI(void, nativeMonitorStatusStart)(JNIEnv *env, jobject thiz, jlong handle, jobject target) {
    wfds_monitor_t *monitor = find_monitor(handle);
    if (!monitor || monitor->running || !target) return;
    monitor->target = (*env)->NewGlobalRef(env, target);
    monitor->update_status = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), "updateStatus",
            "(Lorg/calnolin/common/StatusParams;)V");
    monitor->stop = 0;
    if (pthread_create(&monitor->thread, NULL, monitor_thread, monitor) == 0) {
        monitor->running = 1;
    }
}

JNI(void, nativeMonitorStatusStop)(JNIEnv *env, jobject thiz, jlong handle) {
    wfds_monitor_t *monitor = find_monitor(handle);
    if (!monitor) return;
    pthread_mutex_lock(&g_monitors_lock);
    for (wfds_monitor_t **p = &g_monitors; *p; p = &(*p)->next) {
        if (*p == monitor) {
            *p = monitor->next;
            break;
        }
    }
    pthread_mutex_unlock(&g_monitors_lock);
    stop_monitor(env, monitor);
    free(monitor);
}

JNI(void, nativeSetNeedPrintingData)(JNIEnv *env, jobject thiz, jboolean need, jstring dir) {
    g_need_printing_data = need;
    copy_jstring(env, dir, g_printing_data_dir, sizeof(g_printing_data_dir));
}

JNI(void, nativeSetPolicyListener)(JNIEnv *env, jobject thiz, jboolean restricted) {
    g_policy_listener = restricted;
}

/* (language, "", address, port, resource, scheme, token): the printer's strings URI for it. */
JNI(jstring, nativeGetStringsUriForLanguage)(JNIEnv *env, jobject thiz, jstring language, jstring unused,
                                             jstring address, jint port, jstring resource, jstring scheme,
                                             jstring token) {
    char lang[64], host[256], path[512], scheme_text[16], uri[1024], bearer[4096];
    copy_jstring(env, token, bearer, sizeof(bearer));
    copy_jstring(env, language, lang, sizeof(lang));
    copy_jstring(env, address, host, sizeof(host));
    copy_jstring(env, resource, path, sizeof(path));
    copy_jstring(env, scheme, scheme_text, sizeof(scheme_text));
    if (!*host || !*lang) return NULL;
    int tls = !strcmp(scheme_text, "ipps");
    printer_uri(uri, sizeof(uri), tls, host, port, path);
    http_t *http = connect_printer(host, port, tls, bearer);
    if (!http) return NULL;
    ipp_t *response = get_printer_attributes(http, uri, path, lang, 0);
    httpClose(http);
    if (!response) return NULL;
    jstring result = NULL;
    if (contains(response, "printer-strings-languages-supported", lang)) {
        const char *strings_uri = ippGetString(ippFindAttribute(response, "printer-strings-uri", IPP_TAG_URI), 0, NULL);
        if (strings_uri) result = (*env)->NewStringUTF(env, strings_uri);
    }
    ippDelete(response);
    return result;
}
