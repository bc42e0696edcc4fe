/*
 * Stand-in for "IPS", the native document renderer that the DirectOffice classes
 * (com.qualcomm.OfficeRenderer.ips) load with System.loadLibrary("IPS"); the renderer itself can't
 * be had here. It keeps the entry points and the Java callbacks those classes use, and hands the
 * rendering to served packages:
 *  - IPS.runIPS / IPS.jobCancel: an Office document (doc, docx, xls, xlsx, ppt, pptx; IPS.inputFile)
 *    becomes the PDF that IPSProcessState.pdlOutputFilePath/pdlOutputFileName names, converted by
 *    LibreOffice run headless (`soffice --headless --convert-to pdf`). Where no soffice is on the
 *    PATH, the PDF is a plain one-page PDF naming the document. Success ends with the DOC_DONE
 *    callback; errors go to setIPSError; a file whose content is not the Office type its name says
 *    gets no callback (the Java side reports it as an incompatible file). PDF output only.
 *  - TiffDecoder.nativeTiff*: a TIFF decoded by libtiff into ARGB pixels.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <jni.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/wait.h>
#include <tiffio.h>
#include <unistd.h>

extern char **environ;

#define IPS_SUCCESS 0
#define IPS_FAILED (-1)
#define CALLBACK_DOC_DONE 6

static volatile sig_atomic_t cancelled;
static volatile pid_t converter;

static char *get_string_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring value = (*env)->GetObjectField(env, obj, id);
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void set_error(JNIEnv *env, jobject state, int number, const char *message, const char *detail) {
    jclass cls = (*env)->GetObjectClass(env, state);
    jmethodID id = (*env)->GetMethodID(env, cls, "setIPSError", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring jmessage = (*env)->NewStringUTF(env, message);
    jstring jdetail = detail != NULL ? (*env)->NewStringUTF(env, detail) : NULL;
    (*env)->CallVoidMethod(env, state, id, number, jmessage, jdetail);
}

static void doc_done(JNIEnv *env, jobject state, const char *output) {
    jclass cls = (*env)->GetObjectClass(env, state);
    jmethodID id = (*env)->GetMethodID(env, cls, "handleJNICallback",
            "(IILjava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring joutput = (*env)->NewStringUTF(env, output);
    (*env)->CallVoidMethod(env, state, id, CALLBACK_DOC_DONE, 0, NULL, joutput, 0, NULL, NULL, NULL);
}

/* Whether the file's first bytes are those of the Office type its extension names:
 * a ZIP package for docx/xlsx/pptx, an OLE2 compound file for doc/xls/ppt. */
static int content_matches_type(const char *path, FILE *file) {
    static const unsigned char zip[] = {'P', 'K', 3, 4};
    static const unsigned char ole2[] = {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};
    const char *dot = strrchr(path, '.');
    unsigned char head[8] = {0};
    size_t n = fread(head, 1, sizeof head, file);
    if (dot == NULL) {
        return 0;
    }
    if (!strcasecmp(dot, ".docx") || !strcasecmp(dot, ".xlsx") || !strcasecmp(dot, ".pptx")) {
        return n >= sizeof zip && memcmp(head, zip, sizeof zip) == 0;
    }
    if (!strcasecmp(dot, ".doc") || !strcasecmp(dot, ".xls") || !strcasecmp(dot, ".ppt")) {
        return n >= sizeof ole2 && memcmp(head, ole2, sizeof ole2) == 0;
    }
    return 0;
}

static char *find_soffice(void) {
    const char *path = getenv("PATH");
    if (path == NULL) {
        return NULL;
    }
    char *dirs = strdup(path), *save = NULL;
    char *found = NULL;
    for (char *dir = strtok_r(dirs, ":", &save); dir != NULL && found == NULL; dir = strtok_r(NULL, ":", &save)) {
        char candidate[4096];
        snprintf(candidate, sizeof candidate, "%s/soffice", dir);
        if (access(candidate, X_OK) == 0) {
            found = strdup(candidate);
        }
    }
    free(dirs);
    return found;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    return remove(path);
}

/* Runs LibreOffice headless on input with a profile of its own under a scratch folder, then moves
 * the PDF to output. Returns 0, or an errno-style number with *message set. */
static int convert_with_libreoffice(const char *soffice, const char *input, const char *scratch_parent,
                                    const char *output, const char **message) {
    char scratch[4096], profile[4200], converted[4400];
    snprintf(scratch, sizeof scratch, "%s/ips-XXXXXX", scratch_parent);
    if (mkdtemp(scratch) == NULL) {
        *message = "Cannot create a work folder";
        return errno;
    }
    snprintf(profile, sizeof profile, "-env:UserInstallation=file://%s/profile", scratch);
    char *argv[] = {(char *) soffice, profile, "--headless", "--norestore", "--convert-to", "pdf",
                    "--outdir", scratch, (char *) input, NULL};
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, STDIN_FILENO, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, STDOUT_FILENO, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&actions, STDERR_FILENO, "/dev/null", O_WRONLY, 0);
    pid_t pid;
    int rc = posix_spawn(&pid, soffice, &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    if (rc != 0) {
        *message = "Cannot start LibreOffice";
    } else {
        converter = pid;
        if (cancelled) {
            kill(pid, SIGTERM);
        }
        int status;
        while (waitpid(pid, &status, 0) == -1 && errno == EINTR) {
        }
        converter = 0;
        /* LibreOffice names its output after the input's base name, with .pdf for its extension. */
        snprintf(converted, sizeof converted, "%s/%s", scratch, basename(input));
        char *dot = strrchr(converted, '.');
        if (dot != NULL && dot > strrchr(converted, '/')) {
            *dot = '\0';
        }
        strncat(converted, ".pdf", sizeof converted - strlen(converted) - 1);
        if (cancelled) {
            rc = 0;
        } else if (!WIFEXITED(status) || WEXITSTATUS(status) != 0 || access(converted, R_OK) != 0) {
            *message = "LibreOffice could not convert the document";
            rc = EIO;
        } else if (rename(converted, output) != 0) {
            *message = "Cannot write the PDF";
            rc = errno;
        }
    }
    nftw(scratch, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
    return rc;
}

/* A US Letter page that names the document, for machines without LibreOffice. */
static int write_one_page_pdf(const char *input, const char *output, const char **message) {
    FILE *out = fopen(output, "wb");
    if (out == NULL) {
        *message = "Cannot write the PDF";
        return errno;
    }
    const char *base = basename(input);
    char text[600], content[800];
    size_t n = 0;
    for (const char *c = base; *c != '\0' && n < sizeof text - 2; c++) {
        unsigned char ch = (unsigned char) *c;
        if (ch == '(' || ch == ')' || ch == '\\') {
            text[n++] = '\\';
        }
        text[n++] = (ch >= 32 && ch < 127) ? (char) ch : '?';
    }
    text[n] = '\0';
    int length = snprintf(content, sizeof content, "BT /F1 14 Tf 72 720 Td (%s) Tj ET\n", text);
    long offsets[6];
    fputs("%PDF-1.4\n", out);
    offsets[1] = ftell(out);
    fputs("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", out);
    offsets[2] = ftell(out);
    fputs("2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n", out);
    offsets[3] = ftell(out);
    fputs("3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
          "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>\nendobj\n", out);
    offsets[4] = ftell(out);
    fputs("4 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>\nendobj\n", out);
    offsets[5] = ftell(out);
    fprintf(out, "5 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n", length, content);
    long xref = ftell(out);
    fputs("xref\n0 6\n0000000000 65535 f \n", out);
    for (int i = 1; i <= 5; i++) {
        fprintf(out, "%010ld 00000 n \n", offsets[i]);
    }
    fprintf(out, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", xref);
    if (fclose(out) != 0) {
        *message = "Cannot write the PDF";
        return errno;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_OfficeRenderer_ips_IPS_runIPS(JNIEnv *env, jobject ips, jobjectArray args) {
    cancelled = 0;
    jclass cls = (*env)->GetObjectClass(env, ips);
    jobject state = (*env)->GetObjectField(env, ips,
            (*env)->GetFieldID(env, cls, "ipsProcessState", "Lcom/qualcomm/OfficeRenderer/ips/IPSProcessState;"));

    int pdf = 0;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, args); i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        pdf |= strcmp(chars, "-osOMDO:DOEMIT=DOPDF") == 0;
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    if (!pdf) {
        set_error(env, state, EINVAL, "Output format not supported", "this renderer writes PDF only");
        return IPS_FAILED;
    }

    char *input = get_string_field(env, ips, "inputFile");
    char *work = get_string_field(env, ips, "workingDirectory");
    char *dir = get_string_field(env, state, "pdlOutputFilePath");
    char *name = get_string_field(env, state, "pdlOutputFileName");
    char output[4096];
    snprintf(output, sizeof output, "%s/%s", dir != NULL ? dir : ".", name != NULL ? name : "temp.pdf");

    int result = IPS_FAILED;
    FILE *file = input != NULL ? fopen(input, "rb") : NULL;
    if (file == NULL) {
        set_error(env, state, input != NULL ? errno : ENOENT, "Cannot open the document", input);
    } else {
        int matches = content_matches_type(input, file);
        fclose(file);
        if (matches) {
            const char *message = NULL;
            char *soffice = find_soffice();
            int rc = soffice != NULL
                    ? convert_with_libreoffice(soffice, input, work != NULL ? work : dir, output, &message)
                    : write_one_page_pdf(input, output, &message);
            free(soffice);
            if (rc != 0) {
                set_error(env, state, rc, message, input);
            } else {
                if (!cancelled) {
                    doc_done(env, state, output);
                }
                result = IPS_SUCCESS;
            }
        }
    }
    free(input);
    free(work);
    free(dir);
    free(name);
    return result;
}

JNIEXPORT void JNICALL Java_com_qualcomm_OfficeRenderer_ips_IPS_jobCancel(JNIEnv *env, jobject ips) {
    cancelled = 1;
    pid_t pid = converter;
    if (pid > 0) {
        kill(pid, SIGTERM);
    }
}

/* TIFF decoding: one open file at a time, as TiffDecoder calls open, size, pixels, close. */
static TIFF *tiff;
static uint32_t tiff_width, tiff_height;

JNIEXPORT void JNICALL Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffClose(JNIEnv *env, jclass cls) {
    if (tiff != NULL) {
        TIFFClose(tiff);
        tiff = NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffOpen(JNIEnv *env, jclass cls, jstring path) {
    Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffClose(env, cls);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    tiff = TIFFOpen(chars, "r");
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (tiff == NULL) {
        return -1;
    }
    TIFFGetField(tiff, TIFFTAG_IMAGEWIDTH, &tiff_width);
    TIFFGetField(tiff, TIFFTAG_IMAGELENGTH, &tiff_height);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffGetWidth(JNIEnv *env, jclass cls) {
    return (jint) tiff_width;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffGetHeight(JNIEnv *env, jclass cls) {
    return (jint) tiff_height;
}

/* The first image's pixels, top row first, each as Android's ARGB int. */
JNIEXPORT jintArray JNICALL Java_com_qualcomm_OfficeRenderer_ips_TiffDecoder_nativeTiffGetBytes(JNIEnv *env, jclass cls) {
    if (tiff == NULL) {
        return NULL;
    }
    size_t count = (size_t) tiff_width * tiff_height;
    uint32_t *raster = _TIFFmalloc(count * sizeof(uint32_t));
    if (raster == NULL) {
        return NULL;
    }
    jintArray pixels = NULL;
    if (TIFFReadRGBAImageOriented(tiff, tiff_width, tiff_height, raster, ORIENTATION_TOPLEFT, 0)) {
        for (size_t i = 0; i < count; i++) {
            uint32_t p = raster[i];
            raster[i] = (TIFFGetA(p) << 24) | (TIFFGetR(p) << 16) | (TIFFGetG(p) << 8) | TIFFGetB(p);
        }
        pixels = (*env)->NewIntArray(env, (jsize) count);
        if (pixels != NULL) {
            (*env)->SetIntArrayRegion(env, pixels, 0, (jsize) count, (const jint *) raster);
        }
    }
    _TIFFfree(raster);
    return pixels;
}
