/*
 * Holds the print-job settings a user can choose and trims them to what one printer reports. The
 * Context constructor fills in the media size choices. The constructors that take a source copy
 * its options, remove choices the printer's capability Bundle lacks, adjust the rest for page
 * count, copy count and document content type, pick defaults, and finally restore any settings
 * cached for the same print job. Settings travel as a JobOption-to-string map: collectOptions
 * writes it, apply puts it on a PrintJobInfo.Builder as prefixed advanced options and into the
 * static lastSettings cache, and applyJobOptions reads it back.
 */
package org.calnolin.printlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.text.TextUtils;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.calnolin.printservice.tasks.VendorMediaStrings;

import timber.log.Timber;

/**
 * Silences Android lint's UseSparseArrays check, which would otherwise flag the Integer-keyed maps
 * here such as MEDIA_TYPE_MAPPING_INT.
 */
@SuppressLint("UseSparseArrays")
public class CalnolinJobOptions {

    // Options stored and changed by the user.
    public Options<Integer> duplex = new Options<>(DUPLEX_MODE_NONE, DUPLEX_MODE_LONG_EDGE, DUPLEX_MODE_SHORT_EDGE);
    /**
     * Boolean settings use Options.BooleanOptions; when the capability Bundle lacks a feature, the
     * printer constructor calls setAvailable(false) on the matching field.
     */
    public Options<Boolean> color = new Options.BooleanOptions();
    public Options<Boolean> preventPrintScaling = new Options.BooleanOptions();
    public Options<Boolean> borderless = new Options.BooleanOptions();
    /**
     * Starts with every media type; the printer constructor removes each keyword the printer's
     * "media-type" list lacks, and for photo content this field is replaced by allMediaTypes.
     */
    public Options<Integer> mediaType = new Options<>(MEDIA_TYPE_AUTO, MEDIA_TYPE_PLAIN, MEDIA_TYPE_HEAVYWEIGHT,
            MEDIA_TYPE_LIGHTWEIGHT, MEDIA_TYPE_LETTERHEAD, MEDIA_TYPE_COLORED, MEDIA_TYPE_PHOTOGLOSSY,
            MEDIA_TYPE_SEMIGLOSS, MEDIA_TYPE_HIGHGLOSS, MEDIA_TYPE_PHOTO, MEDIA_TYPE_TRANSPARENCY,
            MEDIA_TYPE_LABEL);
    /**
     * Same media types as mediaType but ordered with auto and the photographic types first. It is
     * final, is trimmed only for photo content, and is then assigned to mediaType, so from then on
     * both fields refer to one object.
     */
    public final Options<Integer> allMediaTypes = new Options<>(MEDIA_TYPE_AUTO,
            MEDIA_TYPE_PHOTOGLOSSY, MEDIA_TYPE_SEMIGLOSS, MEDIA_TYPE_HIGHGLOSS, MEDIA_TYPE_PHOTO,
            MEDIA_TYPE_PLAIN, MEDIA_TYPE_HEAVYWEIGHT, MEDIA_TYPE_LIGHTWEIGHT, MEDIA_TYPE_LETTERHEAD,
            MEDIA_TYPE_COLORED, MEDIA_TYPE_TRANSPARENCY, MEDIA_TYPE_LABEL);
    /**
     * Only offered when the printer's "job-password-supported" list contains "secure-print";
     * otherwise the constructor calls setAvailable(false).
     */
    public Options<Boolean> pinPrinting = new Options.BooleanOptions();
    // Fixed format pin number with MaxLength value
    public String pin;
    /**
     * Stays 6 unless the capability Bundle supplies "job-password-length", which replaces it.
     */
    public int pinMaxLength = 6;
    /**
     * Read from the Bundle only when secure printing is supported; otherwise it keeps its previous
     * value.
     */
    public boolean jobPasswordRequired = false;
    /**
     * Only offered when the printer's "job-accounting" list contains "configured"; the user and id
     * strings are collected only while this is selected.
     */
    public Options<Boolean> accounting = new Options.BooleanOptions();
    public String accountingUser;
    /**
     * Set from "job-mandatory-attribute-accountuserid", read only when accounting is configured.
     */
    public boolean accountingUserRequired = false;
    public String accountingId;
    /**
     * Set from "job-mandatory-attribute-accountid", read only when accounting is configured.
     */
    public boolean accountingIdRequired = false;
    public Options<Boolean> finishing = new Options.BooleanOptions();
    /**
     * Values are listed low to high; resolvePrintQuality relies on that order when it steps down
     * from high to normal to draft.
     */
    public Options<Integer> printQuality = new Options<>(PRINT_QUALITY_DRAFT, PRINT_QUALITY_NORMAL,
            PRINT_QUALITY_HIGH);
    /**
     * When true, setPhotoPrintQuality returns without touching printQuality; copyOptions and the
     * option map both carry this flag across instances.
     */
    public boolean preventPrintQualityChange = false;
    /**
     * -1 means not set. Only setPrintQuality changes it (for non-zero input), and only the photo
     * path in setPhotoPrintQuality reads it.
     */
    public Integer printQualityOverride = -1;
    /**
     * -1 means not set; for document content the constructor then falls back to
     * defaultPrintQuality.
     */
    public Integer printQualityFallback = -1;

    // Options provided by system
    public Options<Integer> stapleList = new Options<>(FINISHING_NONE, FINISHING_STAPLE_TOP_LEFT,
            FINISHING_STAPLE_BOTTOM_LEFT, FINISHING_STAPLE_TOP_RIGHT, FINISHING_STAPLE_BOTTOM_RIGHT,
            FINISHING_STAPLE_DUAL_LEFT, FINISHING_STAPLE_DUAL_TOP, FINISHING_STAPLE_DUAL_RIGHT,
            FINISHING_STAPLE_DUAL_BOTTOM);
    /**
     * Paired with stapleList; limitFinishingOptions turns this switch off when the list offers
     * more than one real position or the printer lacks FINISHING_STAPLE.
     */
    public Options<Boolean> stapleSwitch = new Options.BooleanOptions();
    public Options<Integer> punchList = new Options<>(FINISHING_NONE, FINISHING_PUNCH_DUAL_LEFT,
            FINISHING_PUNCH_DUAL_TOP, FINISHING_PUNCH_DUAL_RIGHT, FINISHING_PUNCH_DUAL_BOTTOM,
            FINISHING_PUNCH_TRIPLE_LEFT, FINISHING_PUNCH_TRIPLE_TOP, FINISHING_PUNCH_TRIPLE_RIGHT,
            FINISHING_PUNCH_TRIPLE_BOTTOM, FINISHING_PUNCH_QUAD_LEFT, FINISHING_PUNCH_QUAD_TOP,
            FINISHING_PUNCH_QUAD_RIGHT, FINISHING_PUNCH_QUAD_BOTTOM, FINISHING_PUNCH_MULTIPLE_LEFT,
            FINISHING_PUNCH_MULTIPLE_TOP, FINISHING_PUNCH_MULTIPLE_RIGHT, FINISHING_PUNCH_MULTIPLE_BOTTOM);
    /**
     * Paired with punchList in the same way as the staple switch, checked against FINISHING_PUNCH.
     */
    public Options<Boolean> punchSwitch = new Options.BooleanOptions();
    public Options<Integer> foldList = new Options<>(FINISHING_NONE, FINISHING_FOLD_HALF, FINISHING_FOLD_LETTER,
            FINISHING_FOLD_PARALLEL, FINISHING_FOLD_Z, FINISHING_FOLD_ENGINEERING_Z);
    /**
     * Paired with foldList in the same way as the staple switch, checked against FINISHING_FOLD.
     */
    public Options<Boolean> foldSwitch = new Options.BooleanOptions();
    public Options<Boolean> bind = new Options.BooleanOptions();
    public Options<Boolean> saddleStitch = new Options.BooleanOptions();
    public Options<Boolean> jogOffset = new Options.BooleanOptions();
    /**
     * Defaults to the device model name until a setter or a stored option map replaces it.
     */
    public String requestingUser = Build.MODEL;
    /**
     * Kept apart from sslOptions; collectOptions writes this int under JobOption.SslOption after
     * the sslOptions selection, so this value is the one that ends up in the map.
     */
    public int sslRequired = SSL_REQUIRED_WHEN_AVAILABLE;
    public Options<Integer> sslOptions = new Options<>(SSL_REQUIRED_WHEN_AVAILABLE, SSL_REQUIRED_ALWAYS);
    /**
     * Each value equals the pages-per-sheet count in its name and is compared directly with the
     * printer's "number-up-values" integers.
     */
    public Options<Integer> numberUp = new Options<>(NUP_NONE, NUP_2IN1, NUP_4IN1, NUP_6IN1, NUP_8IN1, NUP_9IN1,
            NUP_12IN1, NUP_16IN1);
    /**
     * Values are compared with the printer's "print-order-values" integers; those not listed are
     * removed.
     */
    public Options<Integer> printOrder = new Options<>(PRINT_ORDER_HORIZONTAL_TOP_LEFT,
            PRINT_ORDER_VERTICAL_TOP_LEFT, PRINT_ORDER_HORIZONTAL_TOP_RIGHT, PRINT_ORDER_VERTICAL_TOP_RIGHT,
            PRINT_ORDER_HORIZONTAL_BOTTOM_LEFT, PRINT_ORDER_VERTICAL_BOTTOM_LEFT,
            PRINT_ORDER_HORIZONTAL_BOTTOM_RIGHT, PRINT_ORDER_VERTICAL_BOTTOM_RIGHT);
    /**
     * Null until the Context constructor builds it; copyOptions calls copy() on it, so a source
     * must have been built with a Context or copied from one.
     */
    public Options<String> mediaSize;
    /**
     * Written to the option map as "true" or "false" and parsed back with Boolean.parseBoolean.
     */
    public boolean mediaOrientation = true;
    public Options<Boolean> collate = new Options.BooleanOptions();
    /**
     * -1 until the printer's "print-quality-default" matches one of the available quality values.
     */
    public Integer defaultPrintQuality = -1;

    public Options<Integer> getDuplex() {
        return duplex;
    }

    public Options<Boolean> getColor() {
        return color;
    }

    public Options<Boolean> getPreventPrintScaling() {
        return preventPrintScaling;
    }

    public Options<Boolean> getBorderless() {
        return borderless;
    }

    public Options<Integer> getMediaType() {
        return mediaType;
    }

    public Options<Boolean> getPinPrinting() {
        return pinPrinting;
    }

    public String getPin() {
        return pin;
    }

    public int getPinMaxLength() {
        return pinMaxLength;
    }

    public boolean isJobPasswordRequired() {
        return jobPasswordRequired;
    }

    public Options<Boolean> getAccounting() {
        return accounting;
    }

    public String getAccountingUser() {
        return accountingUser;
    }

    public String getAccountingId() {
        return accountingId;
    }

    public Options<Boolean> getFinishing() {
        return finishing;
    }

    public Options<Integer> getStapleList() {
        return stapleList;
    }

    public Options<Boolean> getStapleSwitch() {
        return stapleSwitch;
    }

    public Options<Integer> getPunchList() {
        return punchList;
    }

    public Options<Boolean> getPunchSwitch() {
        return punchSwitch;
    }

    public Options<Integer> getFoldList() {
        return foldList;
    }

    public Options<Boolean> getFoldSwitch() {
        return foldSwitch;
    }

    public Options<Boolean> getBind() {
        return bind;
    }

    public Options<Boolean> getSaddleStitch() {
        return saddleStitch;
    }

    public Options<Boolean> getJogOffset() {
        return jogOffset;
    }

    public String getRequestingUser() {
        return requestingUser;
    }

    public int getSslRequired() {
        return sslRequired;
    }

    public Options<Integer> getSslOptions() {
        return sslOptions;
    }

    public Options<Integer> getNumberUp() {
        return numberUp;
    }

    public Options<Integer> getPrintOrder() {
        return printOrder;
    }

    public Options<String> getMediaSize() {
        return mediaSize;
    }

    public boolean getMediaOrientation() {
        return mediaOrientation;
    }

    public Options<Integer> getPrintQuality() {
        return printQuality;
    }

    public Integer getDefaultPrintQuality() { return defaultPrintQuality; }

    public Options<Boolean> getCollate() {
        return collate;
    }

    /**
     * Capability flags recomputed by the printer constructor; stapleSupported, punchSupported and
     * foldSupported are true when the list or switch keeps more than one choice.
     */
    public boolean preventPrintScalingSupported = false;
    public boolean numberUpSupported = false;
    public boolean printOrderSupported = false;
    public boolean stapleSupported = false;
    public boolean punchSupported = false;
    public boolean foldSupported = false;

    public boolean isPreventPrintScalingSupported() { return preventPrintScalingSupported; }
    public boolean isNumberUpSupported() {
        return numberUpSupported;
    }
    public boolean isPrintOrderSupported() {
        return printOrderSupported;
    }
    public boolean isStapleSupported() {
        return stapleSupported;
    }
    public boolean isPunchSupported() {
        return punchSupported;
    }
    public boolean isFoldSupported() {
        return foldSupported;
    }

    /**
     * Duplex values checked against the printer's "sides" keywords two-sided-long-edge and
     * two-sided-short-edge.
     */
    public final static int DUPLEX_MODE_NONE = 1;
    public final static int DUPLEX_MODE_LONG_EDGE = 2;
    public final static int DUPLEX_MODE_SHORT_EDGE = 4;

    /**
     * Media type codes used as Options values; MEDIA_TYPE_MAPPING ties each to the keyword the
     * printer reports.
     */
    public final static int MEDIA_TYPE_PLAIN = 0;
    public final static int MEDIA_TYPE_HEAVYWEIGHT = 1;
    public final static int MEDIA_TYPE_LIGHTWEIGHT = 2;
    public final static int MEDIA_TYPE_LETTERHEAD = 3;
    public final static int MEDIA_TYPE_COLORED = 4;
    public final static int MEDIA_TYPE_PHOTO = 5;
    public final static int MEDIA_TYPE_PHOTOGLOSSY = 6;
    public final static int MEDIA_TYPE_SEMIGLOSS = 7;
    public final static int MEDIA_TYPE_HIGHGLOSS = 8;
    public final static int MEDIA_TYPE_LABEL = 9;
    public final static int MEDIA_TYPE_TRANSPARENCY = 10;
    public final static int MEDIA_TYPE_AUTO = 11;

    /**
     * Keyword-to-code map. Insertion order matters: the LinkedHashMap iterates in this order, so
     * the constructor's fallback selection for non-photo content picks the first available entry,
     * starting with auto and then plain.
     */
    public static final Map<String, Integer> MEDIA_TYPE_MAPPING = new LinkedHashMap<String, Integer>() {{
        put("auto", MEDIA_TYPE_AUTO);
        put("plain", MEDIA_TYPE_PLAIN);
        put("plain-heavyweight", MEDIA_TYPE_HEAVYWEIGHT);
        put("plain-lightweight", MEDIA_TYPE_LIGHTWEIGHT);
        put("plain-letterhead", MEDIA_TYPE_LETTERHEAD);
        put("plain-color", MEDIA_TYPE_COLORED);
        put("photographic-glossy", MEDIA_TYPE_PHOTOGLOSSY);
        put("photographic-semi-glossy", MEDIA_TYPE_SEMIGLOSS);
        put("photographic-high-glossy", MEDIA_TYPE_HIGHGLOSS);
        put("photographic", MEDIA_TYPE_PHOTO);
        put("transparency", MEDIA_TYPE_TRANSPARENCY);
        put("labels", MEDIA_TYPE_LABEL);
    }};

    /**
     * Reverse of MEDIA_TYPE_MAPPING, used to turn the selected or available codes back into
     * keywords for the advanced media type map and the photo-quality check.
     */
    public static final Map<Integer, String> MEDIA_TYPE_MAPPING_INT = new LinkedHashMap<Integer, String>() {{
        put(MEDIA_TYPE_AUTO, "auto");
        put(MEDIA_TYPE_PLAIN, "plain");
        put(MEDIA_TYPE_HEAVYWEIGHT, "plain-heavyweight");
        put(MEDIA_TYPE_LIGHTWEIGHT, "plain-lightweight");
        put(MEDIA_TYPE_LETTERHEAD, "plain-letterhead");
        put(MEDIA_TYPE_COLORED, "plain-color");
        put(MEDIA_TYPE_PHOTOGLOSSY, "photographic-glossy");
        put(MEDIA_TYPE_SEMIGLOSS, "photographic-semi-glossy");
        put(MEDIA_TYPE_HIGHGLOSS, "photographic-high-glossy");
        put(MEDIA_TYPE_PHOTO, "photographic");
        put(MEDIA_TYPE_TRANSPARENCY, "transparency");
        put(MEDIA_TYPE_LABEL, "labels");
    }};

    /**
     * Choices for sslRequired and sslOptions.
     */
    public final static int SSL_REQUIRED_WHEN_AVAILABLE = 0;
    public final static int SSL_REQUIRED_ALWAYS = 1;

    /**
     * Numerically ordered draft < normal < high, matching the fall-through order in
     * resolvePrintQuality.
     */
    public final static int PRINT_QUALITY_DRAFT = 3;
    public final static int PRINT_QUALITY_NORMAL = 4;
    public final static int PRINT_QUALITY_HIGH = 5;

    public final static int NUP_NONE = 1;
    public final static int NUP_2IN1 = 2;
    public final static int NUP_4IN1 = 4;
    public final static int NUP_6IN1 = 6;
    public final static int NUP_8IN1 = 8;
    public final static int NUP_9IN1 = 9;
    public final static int NUP_12IN1 = 12;
    public final static int NUP_16IN1 = 16;
    /**
     * A printer default of 0, which is also what Bundle.getInt returns for a missing key, is
     * mapped to NUP_NONE.
     */
    public final static int NUP_NOT_SUPPORT = 0;
    /**
     * Set from "number-up-default" and later passed to numberUp.setSelection.
     */
    public int numberUpDefault;

    public final static int PRINT_ORDER_HORIZONTAL_TOP_LEFT = 0;
    public final static int PRINT_ORDER_VERTICAL_TOP_LEFT = 1;
    public final static int PRINT_ORDER_HORIZONTAL_TOP_RIGHT = 2;
    public final static int PRINT_ORDER_VERTICAL_TOP_RIGHT = 3;
    public final static int PRINT_ORDER_HORIZONTAL_BOTTOM_LEFT = 4;
    public final static int PRINT_ORDER_VERTICAL_BOTTOM_LEFT = 5;
    public final static int PRINT_ORDER_HORIZONTAL_BOTTOM_RIGHT = 6;
    public final static int PRINT_ORDER_VERTICAL_BOTTOM_RIGHT = 7;
    public final static int PRINT_ORDER_NOT_SUPPORT = 8;
    /**
     * Set from "print-order-default", or 0 (horizontal from top left) when the printer lists no
     * print orders.
     */
    public int printOrderDefault;

    /**
     * Finishing codes compared with the integers in the printer's "finishing" list; FINISHING_NONE
     * is kept in every list by limitFinishingOptions.
     */
    public final static int FINISHING_NONE = 3;
    public final static int FINISHING_STAPLE = 4;
    public final static int FINISHING_PUNCH = 5;
    public final static int FINISHING_FOLD = 10;
    public final static int FINISHING_BIND = 7;
    public final static int FINISHING_SADDLE_STITCH = 8;
    public final static int FINISHING_JOG_OFFSET = 14;

    /**
     * Read from "collate-default" with default true; many restrictions pass it to
     * collate.setAvailable, and it becomes the collate selection.
     */
    public boolean collateDefault;

    /**
     * Tray and advanced media choices travel through the option map as plain strings;
     * applyJobOptions checks the tray strings against the supported tray lists.
     */
    public String selectedInputTray;
    public String selectedOutputTray;
    public String selectedAdvancedMediaSize;
    public String selectedAdvancedMediaType;

    /**
     * Staple and punch positions compared with the printer's "finishing" list by
     * limitFinishingOptions.
     */
    public static final int FINISHING_STAPLE_TOP_LEFT = 20;
    public static final int FINISHING_STAPLE_BOTTOM_LEFT =  21;
    public static final int FINISHING_STAPLE_TOP_RIGHT = 22;
    public static final int FINISHING_STAPLE_BOTTOM_RIGHT = 23;
    public static final int FINISHING_STAPLE_DUAL_LEFT = 28;
    public static final int FINISHING_STAPLE_DUAL_TOP = 29;
    public static final int FINISHING_STAPLE_DUAL_RIGHT = 30;
    public static final int FINISHING_STAPLE_DUAL_BOTTOM = 31;
    public static final int FINISHING_PUNCH_DUAL_LEFT = 74;
    public static final int FINISHING_PUNCH_DUAL_TOP = 75;
    public static final int FINISHING_PUNCH_DUAL_RIGHT = 76;
    public static final int FINISHING_PUNCH_DUAL_BOTTOM = 77;
    public static final int FINISHING_PUNCH_TRIPLE_LEFT = 78;
    public static final int FINISHING_PUNCH_TRIPLE_TOP = 79;
    public static final int FINISHING_PUNCH_TRIPLE_RIGHT = 80;
    public static final int FINISHING_PUNCH_TRIPLE_BOTTOM = 81;

    /** Input trays in the order of the number after the last "-". */
    public static final Comparator<String> TRAY_NUMBER_ORDER = new Comparator<String>() {
        // Orders by the integer after the last '-', e.g. "tray-3" against "tray-10" gives 3 - 10 =
        // -7, so tray-3 sorts first.
        @Override
        public int compare(String trayName1, String trayName2) {
            // A name without '-' gives lastIndexOf -1, so substring(0) is the whole name.
            try {
                int trayNum1 = Integer.valueOf(trayName1.substring(trayName1.lastIndexOf("-") + 1));
                int trayNum2 = Integer.valueOf(trayName2.substring(trayName2.lastIndexOf("-") + 1));
                // Subtraction gives the sign expected by Comparator for the tray numbers printers
                // report.
                return trayNum1 - trayNum2;
            } catch (Exception e) {
                // Any unparsable name, e.g. "manual", compares as equal to every other tray.
                return 0;
            }
        }
    };
    /**
     * Further punch and fold codes, again matched against the printer's "finishing" list.
     */
    public static final int FINISHING_PUNCH_QUAD_LEFT = 82;
    public static final int FINISHING_PUNCH_QUAD_TOP = 83;
    public static final int FINISHING_PUNCH_QUAD_RIGHT = 84;
    public static final int FINISHING_PUNCH_QUAD_BOTTOM = 85;
    public static final int FINISHING_PUNCH_MULTIPLE_LEFT = 86;
    public static final int FINISHING_PUNCH_MULTIPLE_TOP = 87;
    public static final int FINISHING_PUNCH_MULTIPLE_RIGHT = 88;
    public static final int FINISHING_PUNCH_MULTIPLE_BOTTOM = 89;
    public static final int FINISHING_FOLD_HALF = 93;
    public static final int FINISHING_FOLD_LETTER = 96;
    public static final int FINISHING_FOLD_PARALLEL = 97;
    public static final int FINISHING_FOLD_Z = 100;
    public static final int FINISHING_FOLD_ENGINEERING_Z = 101;

    /**
     * Chosen from the printer's output trays in the constructor, and used by applyJobOptions when
     * a stored tray is not supported.
     */
    public String defaultOutputTray;
    /**
     * Filled once by the printer constructor with "auto" at index 0 followed by the printer's
     * trays in tray-number order.
     */
    public final ArrayList<String> supportedInputTrays = new ArrayList<>();
    /**
     * Cleared and refilled by the printer constructor; always contains "auto" after it runs.
     */
    public final ArrayList<String> supportedOutputTrays = new ArrayList<>();
    /**
     * Raw map from output tray name to the Integer status the printer reported at the same list
     * index.
     */
    public final HashMap faceUpDownStatus = new HashMap();

    /**
     * Key for lastSettings; taken from the PrintJobInfo in the constructor and null when none was
     * given, in which case nothing is cached or restored.
     */
    public PrintJobId printJobId;

    /**
     * Each constant's name() is appended to the advanced-option prefix, so renaming one changes
     * the key under which its value is stored and read.
     */
    public enum JobOption {
        Duplex,
        Color,
        PreventPrintScaling,
        Borderless,
        MediaType,
        Finishing,
        StapleList,
        StapleSwitch,
        PunchList,
        PunchSwitch,
        FoldList,
        FoldSwitch,
        Bind,
        SaddleStitch,
        JogOffset,
        PinPrinting,
        Pin,
        SslOption,
        Accounting,
        AccountingUser,
        AccountingId,
        RequestingUser,
        PrintQuality,
        NumberUpOptions,
        PrintOrderOptions,
        DefaultMediaSizeOptions,
        MediaOrientation,
        SelectedInputTray,
        SelectedOutputTray,
        Collate,
        SelectedAdvancedMediaSize,
        SelectedAdvancedMediaType,
        PreventPrintQualityChange
    }

    /**
     * Shared by all instances: holds the last option map per print job, and LruCache drops the
     * least recently used job once 20 are stored.
     */
    public static final LruCache<PrintJobId, Map<JobOption, String>> lastSettings = new LruCache<>(20);

    /**
     * Each Options field is copied with copy() so the target can be narrowed without changing the
     * source; the option map round trip afterwards carries the plain string fields and tray
     * choices across.
     */
    public static void copyOptions(CalnolinJobOptions source, CalnolinJobOptions target) {
        target.duplex = source.duplex.copy();
        target.color = source.color.copy();
        target.preventPrintScaling = source.preventPrintScaling.copy();
        target.borderless = source.borderless.copy();
        target.mediaType = source.mediaType.copy();
        target.pinPrinting = source.pinPrinting.copy();
        target.accounting = source.accounting.copy();
        target.finishing = source.finishing.copy();
        target.printQualityOverride = source.printQualityOverride;
        target.printQualityFallback = source.printQualityFallback;
        target.preventPrintQualityChange = source.preventPrintQualityChange;
        target.stapleList = source.stapleList.copy();
        target.stapleSwitch = source.stapleSwitch.copy();
        target.punchList = source.punchList.copy();
        target.punchSwitch = source.punchSwitch.copy();
        target.foldList = source.foldList.copy();
        target.foldSwitch = source.foldSwitch.copy();
        target.bind = source.bind.copy();
        target.saddleStitch = source.saddleStitch.copy();
        target.jogOffset = source.jogOffset.copy();
        target.printQuality = source.printQuality.copy();
        target.numberUp = source.numberUp.copy();
        target.printOrder = source.printOrder.copy();
        target.mediaSize = source.mediaSize.copy();
        target.collate = source.collate.copy();
        target.sslOptions = source.sslOptions.copy();
        // Tray selections go through applyJobOptions, so they survive only if the target's
        // supported tray lists contain them.
        HashMap<JobOption, String> optionMap = new HashMap<>();
        source.collectOptions(optionMap);
        target.applyJobOptions(optionMap);
    }

    /**
     * Every selection is stored as toString() of its value (e.g. duplex 2 as "2", color as
     * "true"), the form selectMatchingOption compares against when reading back.
     */
    public final void collectOptions(HashMap<JobOption, String> optionMap) {
        putOptionSelection(optionMap, JobOption.Duplex, duplex);
        putOptionSelection(optionMap, JobOption.Color, color);
        putOptionSelection(optionMap, JobOption.Borderless, borderless);
        putOptionSelection(optionMap, JobOption.MediaType, mediaType);
        putOptionSelection(optionMap, JobOption.Finishing, finishing);
        putOptionSelection(optionMap, JobOption.StapleList, stapleList);
        putOptionSelection(optionMap, JobOption.StapleSwitch, stapleSwitch);
        putOptionSelection(optionMap, JobOption.PunchList, punchList);
        putOptionSelection(optionMap, JobOption.PunchSwitch, punchSwitch);
        putOptionSelection(optionMap, JobOption.FoldList, foldList);
        putOptionSelection(optionMap, JobOption.FoldSwitch, foldSwitch);
        putOptionSelection(optionMap, JobOption.Bind, bind);
        putOptionSelection(optionMap, JobOption.SaddleStitch, saddleStitch);
        putOptionSelection(optionMap, JobOption.JogOffset, jogOffset);
        putOptionSelection(optionMap, JobOption.PinPrinting, pinPrinting);
        putOptionSelection(optionMap, JobOption.Accounting, accounting);
        putOptionSelection(optionMap, JobOption.PrintQuality, printQuality);
        putOptionSelection(optionMap, JobOption.PreventPrintScaling, preventPrintScaling);
        putOptionSelection(optionMap, JobOption.NumberUpOptions, numberUp);
        putOptionSelection(optionMap, JobOption.PrintOrderOptions, printOrder);
        putOptionSelection(optionMap, JobOption.DefaultMediaSizeOptions, mediaSize);
        putOptionSelection(optionMap, JobOption.Collate, collate);
        putOptionSelection(optionMap, JobOption.SslOption, sslOptions);
        // Pin, accounting and requesting-user keys are added only when non-empty, so
        // applyJobOptions leaves the target's current values in place when they are absent.
        if (!TextUtils.isEmpty(pin)) {
            optionMap.put(JobOption.Pin, pin);
        }
        // Accounting details are included only while accounting is selected; getSelection is
        // unboxed here, so the accounting Options must have a selection.
        if (accounting.getSelection()) {
            if (!TextUtils.isEmpty(accountingId)) {
                optionMap.put(JobOption.AccountingId, accountingId);
            }
            if (!TextUtils.isEmpty(accountingUser)) {
                optionMap.put(JobOption.AccountingUser, accountingUser);
            }
        }
        if (!TextUtils.isEmpty(requestingUser)) {
            optionMap.put(JobOption.RequestingUser, requestingUser);
        }
        // Replaces the sslOptions entry written above with sslRequired, e.g. "1" for
        // SSL_REQUIRED_ALWAYS.
        optionMap.put(JobOption.SslOption, "" + getSslRequired());
        optionMap.put(JobOption.MediaOrientation, Boolean.toString(mediaOrientation));
        // These four are stored even when null; HashMap accepts null values, and applyJobOptions
        // then sees the key as present.
        optionMap.put(JobOption.SelectedOutputTray, selectedOutputTray);
        optionMap.put(JobOption.SelectedInputTray, selectedInputTray);
        optionMap.put(JobOption.SelectedAdvancedMediaSize, selectedAdvancedMediaSize);
        optionMap.put(JobOption.SelectedAdvancedMediaType, selectedAdvancedMediaType);
        optionMap.put(JobOption.PreventPrintQualityChange, Boolean.toString(preventPrintQualityChange));
    }

    /**
     * Writes each collected option under "org.calnolin.printlibrary.joboption." plus the enum
     * name, the same keys the PrintJob constructor reads back.
     */
    public PrintJobInfo.Builder apply(PrintJobInfo.Builder builder) {
        HashMap<JobOption, String> optionMap = new HashMap<>();
        collectOptions(optionMap);
        for (JobOption option : optionMap.keySet()) {
            builder.putAdvancedOption("org.calnolin.printlibrary.joboption." + option.name(), optionMap.get(option));
        }
        // Caching the map under the job id lets a later instance built for the same job restore it
        // through applyLastSettings.
        if(printJobId != null) {
            lastSettings.put(printJobId, optionMap);
        }
        return builder;
    }

    /**
     * Called last by the printer constructor, after the supported tray lists exist, so cached tray
     * choices can be checked against them.
     */
    public void applyLastSettings() {
        if(printJobId != null) {
            Map<JobOption, String> optionData = lastSettings.get(printJobId);
            if(optionData != null) {
                applyJobOptions(optionData);
            }
        }
    }

    /**
     * Options with no selection add no key, leaving the reader's current choice untouched.
     */
    public static void putOptionSelection(HashMap<JobOption, String> optionMap, JobOption option, Options<?> options) {
        if (options.getSelection() != null) {
            optionMap.put(option, options.getSelection().toString());
        }
    }

    /**
     * Each selection is matched against the field's possible values; keys that are missing or
     * match nothing leave the current choice unchanged.
     */
    public final void applyJobOptions(Map<JobOption, String> optionMap) {
        selectMatchingOption(optionMap.get(JobOption.Duplex), duplex);
        selectMatchingOption(optionMap.get(JobOption.Color), color);
        selectMatchingOption(optionMap.get(JobOption.PreventPrintScaling), preventPrintScaling);
        selectMatchingOption(optionMap.get(JobOption.Borderless), borderless);
        selectMatchingOption(optionMap.get(JobOption.MediaType), mediaType);
        selectMatchingOption(optionMap.get(JobOption.Finishing), finishing);
        selectMatchingOption(optionMap.get(JobOption.StapleList), stapleList);
        selectMatchingOption(optionMap.get(JobOption.StapleSwitch), stapleSwitch);
        selectMatchingOption(optionMap.get(JobOption.PunchList), punchList);
        selectMatchingOption(optionMap.get(JobOption.PunchSwitch), punchSwitch);
        selectMatchingOption(optionMap.get(JobOption.FoldList), foldList);
        selectMatchingOption(optionMap.get(JobOption.FoldSwitch), foldSwitch);
        selectMatchingOption(optionMap.get(JobOption.Bind), bind);
        selectMatchingOption(optionMap.get(JobOption.SaddleStitch), saddleStitch);
        selectMatchingOption(optionMap.get(JobOption.JogOffset), jogOffset);
        selectMatchingOption(optionMap.get(JobOption.PinPrinting), pinPrinting);
        selectMatchingOption(optionMap.get(JobOption.Accounting), accounting);
        selectMatchingOption(optionMap.get(JobOption.PrintQuality), printQuality);
        selectMatchingOption(optionMap.get(JobOption.NumberUpOptions), numberUp);
        selectMatchingOption(optionMap.get(JobOption.PrintOrderOptions), printOrder);
        selectMatchingOption(optionMap.get(JobOption.DefaultMediaSizeOptions), mediaSize);
        selectMatchingOption(optionMap.get(JobOption.Collate), collate);
        selectMatchingOption(optionMap.get(JobOption.SslOption), sslOptions);
        if (optionMap.containsKey(JobOption.Pin)) {
            pin = optionMap.get(JobOption.Pin);
        }
        // Runs after accounting has been selected from the map above, so the id and user are taken
        // only when the stored accounting value is true; absent keys then set them to null.
        if (optionMap.containsKey(JobOption.Accounting) && accounting.getSelection()) {
            accountingId = optionMap.get(JobOption.AccountingId);
            accountingUser = optionMap.get(JobOption.AccountingUser);
        }
        if (optionMap.containsKey(JobOption.RequestingUser)) {
            requestingUser = optionMap.get(JobOption.RequestingUser);
        }
        // A non-numeric value, e.g. "yes", falls back to SSL_REQUIRED_WHEN_AVAILABLE.
        if (optionMap.containsKey(JobOption.SslOption)) {
            try {
                sslRequired = Integer.valueOf(optionMap.get(JobOption.SslOption));
            } catch (NumberFormatException e) {
                sslRequired = SSL_REQUIRED_WHEN_AVAILABLE;
            }
        }
        if (optionMap.containsKey(JobOption.MediaOrientation)) {
            mediaOrientation = Boolean.parseBoolean(optionMap.get(JobOption.MediaOrientation));
        }
        // An output tray the printer does not list, or a stored null, is replaced by
        // defaultOutputTray.
        if (optionMap.containsKey(JobOption.SelectedOutputTray)) {
            selectedOutputTray = optionMap.get(JobOption.SelectedOutputTray);
            // Validate parsed value
            if(!supportedOutputTrays.contains(selectedOutputTray)) {
                selectedOutputTray = defaultOutputTray;
            }
        }
        // An input tray the printer does not list is replaced by "auto".
        if (optionMap.containsKey(JobOption.SelectedInputTray)) {
            selectedInputTray = optionMap.get(JobOption.SelectedInputTray);
            // Validate parsed value
            if(!supportedInputTrays.contains(selectedInputTray)) {
                selectedInputTray = "auto";
            }
        }
        if (optionMap.containsKey(JobOption.SelectedAdvancedMediaSize)) {
            selectedAdvancedMediaSize = optionMap.get(JobOption.SelectedAdvancedMediaSize);
        }
        if (optionMap.containsKey(JobOption.SelectedAdvancedMediaType)) {
            selectedAdvancedMediaType = optionMap.get(JobOption.SelectedAdvancedMediaType);
        }
        if (optionMap.containsKey(JobOption.PreventPrintQualityChange)) {
            preventPrintQualityChange = Boolean.parseBoolean(optionMap.get(JobOption.PreventPrintQualityChange));
        }
    }

    // Sets the selected option value in 'options' to 'value' if that is a valid option.
    public static void selectMatchingOption(String value, Options<?> options) {
        // A missing key gives null here and leaves the selection as it was.
        if (value == null) {
            return;
        }
        // Matching by toString lets one string map serve Integer, Boolean and String options, e.g.
        // "4" selects the Integer 4.
        for (Object posOption : options.getPossible()) {
            if (posOption.toString().equals(value)) {
                //noinspection unchecked
                ((Options<Object>) options).setSelection(posOption);
                // Stops at the first match, so a duplicate possible value cannot be chosen over
                // its earlier twin.
                break;
            }
        }
    }

    // Copy Constructor
    public CalnolinJobOptions(CalnolinJobOptions source) {
        // Takes no printer capabilities into account; it only copies options and the round-tripped
        // string fields.
        copyOptions(source, this);
    }

    /**
     * Builds from the job's info and document info first, which already restores cached settings,
     * then applies the advanced options stored on the job itself so they take precedence.
     */
    public CalnolinJobOptions(CalnolinJobOptions source, PrintJob printJob, Bundle bundle, Context context) {
        this(source, printJob.getInfo(), printJob.getDocument().getInfo(), bundle, context);
        // Only keys the job actually carries are put in the map; absent ones keep the values
        // chosen above.
        HashMap<JobOption, String> optionMap = new HashMap<>();
        for (JobOption option : JobOption.values()) {
            String advancedOption = printJob.getAdvancedStringOption("org.calnolin.printlibrary.joboption." + option.name());
            if (advancedOption != null) {
                optionMap.put(option, advancedOption);
            }
        }
        applyJobOptions(optionMap);
    }

    /**
     * The order matters: options are copied first, then narrowed by the capability Bundle, then
     * adjusted for pages, copies and content type, then given defaults, and last the cached
     * settings for this job are applied.
     */
    public CalnolinJobOptions(CalnolinJobOptions source, PrintJobInfo printJobInfo, PrintDocumentInfo docInfo, Bundle bundle, Context context) {
        copyOptions(source, this);

        // Captured before any sizes are removed, so it can be passed as the preferred size when
        // the default is chosen below.
        String selectedMediaSizeName = mediaSize.getValidSelection();
        MediaSizeMappings mediaSizeMappings = MediaSizeMappings.getInstance(context);
        // Sizes the printer reports through the Bundle, as computed by MediaSizeMappings.
        List<String> supportedMediaSizes = mediaSizeMappings.getAvailableMediaSizeNames(bundle);

        // Remove unsupported sizes.
        List<String> availableSizes = mediaSize.getAvailable();
        // Iterates over a copy because removeAvailable may change the list returned by
        // getAvailable.
        for (String sizeName : new ArrayList<>(availableSizes)) {
            if (!supportedMediaSizes.contains(sizeName)) {
                mediaSize.removeAvailable(sizeName);
            }
        }

        // MediaSizeMappings decides whether the earlier selection is kept or replaced with a valid
        // default for this printer.
        mediaSize.setSelection(mediaSizeMappings.getValidDefaultMediaSizeName(bundle, selectedMediaSizeName));

        // Download string data for advanced media sizes and types.
        ArrayList<String> mediaStringLanguages = bundle.getStringArrayList("printer_strings_languages_supported");
        // Read under the same key again inside the download branch below.
        String mediaStringsURI = bundle.getString("printer_strings_uri");
        Timber.i("Media string URI: %s", mediaStringsURI);
        // A download is attempted when the bundle has a language list or a non-empty strings URI.
        boolean downloadMediaStrings = (mediaStringLanguages != null || !TextUtils.isEmpty(mediaStringsURI));

        // Remove inappropriate media types.
        ArrayList<String> mediaTypes = bundle.getStringArrayList("media-type");
        // With no "media-type" list every media type stays available; with one, each
        // MEDIA_TYPE_MAPPING keyword missing from it is removed.
        if(mediaTypes != null) {
            for (String mediaTypeName : MEDIA_TYPE_MAPPING.keySet()) {
                if (!mediaTypes.contains(mediaTypeName)) {
                    mediaType.removeAvailable(MEDIA_TYPE_MAPPING.get(mediaTypeName));
                }
            }
        }

        if (downloadMediaStrings) {
            Timber.i("Download media strings from %s", mediaStringsURI);
            // Get printer uri
            String printerUri = bundle.getParcelable("printer-uri").toString();
            // The listener is handed to VendorMediaStrings, which calls back with the downloaded
            // lines or reports them unavailable.
            String mediaStringURI = bundle.getString("printer_strings_uri");
            ArrayList<String> languages = bundle.getStringArrayList("printer_strings_languages_supported");
            // The callback writes to this instance's advanced media maps and
            // selectedAdvancedMediaSize, then notifies the registered options listener.
            VendorMediaStrings.MediaStringsListener listener = new VendorMediaStrings.MediaStringsListener() {
                @Override
                public void onMediaStringsAvailable(List<String> data) {
                    // Seeds the type map with each available standard keyword mapped to itself,
                    // e.g. "plain" to "plain", before any vendor names are added.
                    for (Integer mediaSelection : mediaType.getAvailable()) {
                        String advancedType = MEDIA_TYPE_MAPPING_INT.get(mediaSelection);
                        advancedMediaTypeMap.put(advancedType, advancedType);
                    }
                    for (String mediaEntry : data) {
                        // Strips quotes and semicolons so a line like "media-type.x" = "Name";
                        // becomes media-type.x = Name before splitting.
                        mediaEntry = mediaEntry.replaceAll("[\";]", "");
                        // Entries are formatted as: key = value
                        List<String> items = Arrays.asList(mediaEntry.split(" = "));
                        // Lines that do not split into exactly one key and one value are ignored.
                        if (items.size() == 2) {
                            // Keys starting with "media." go to the size map and "media-type." to
                            // the type map; an existing key keeps its first value.
                            if (items.get(0).startsWith("media.") && !advancedMediaSizeMap.containsKey(items.get(0))) {
                                advancedMediaSizeMap.put(items.get(0), items.get(1));
                            } else if (items.get(0).startsWith("media-type.") && !advancedMediaTypeMap.containsKey(items.get(0))){
                                advancedMediaTypeMap.put(items.get(0), items.get(1));
                            }
                        }
                    }
                    // If we have new media strings, set the selected media size if not already set
                    if (!advancedMediaSizeMap.isEmpty()) {
                        // Because the size map keeps insertion order, the first vendor size read
                        // becomes the selection when none was chosen.
                        if (selectedAdvancedMediaSize == null) {
                            selectedAdvancedMediaSize = (String) advancedMediaSizeMap.keySet().iterator().next();
                        }
                    }
                    // Notify that we have new media strings
                    if (jobOptionsListener != null && jobOptionsListener.get() != null) {
                        // The listener is held weakly, so a collected listener is skipped; nothing
                        // is notified if setJobOptionsListener was never called.
                        jobOptionsListener.get().onOptionsChanged(CalnolinJobOptions.this);
                    }
                }

                @Override
                public void onMediaStringsUnavailable() {
                    Timber.i("onMediaStringsUnavailable");
                }
            };
            // A direct strings URI takes priority over building a request from the printer URI and
            // languages.
            if (!TextUtils.isEmpty(mediaStringURI)) {
                VendorMediaStrings.downloadByUri(mediaStringURI, listener);
            } else if (languages != null && !languages.isEmpty()) {
                try {
                    // java.net.URI reports -1 from getPort when the printer URI has no explicit
                    // port.
                    URI parsedPrinterUri = new URI(printerUri);
                    String host = parsedPrinterUri.getHost();
                    int port = parsedPrinterUri.getPort();
                    String pathPrefix = parsedPrinterUri.getScheme();
                    String printerName = parsedPrinterUri.getPath();
                    ArrayList<String> localeList = new ArrayList<>();
                    // getLanguage gives a bare language code, e.g. "fr", which is tried first.
                    String currentLocale = Locale.getDefault().getLanguage();
                    Timber.d("Current locale: %s", currentLocale);
                    localeList.add(currentLocale);
                    // Add in all of the supported locales that are the same as the current locale
                    // (i.e. en-US, en-UK, etc.).
                    for (String language : languages) {
                        // Substring match, e.g. current "fr" with printer languages "fr-FR",
                        // "fr-CA", "en-US" gives the list "fr", "fr-FR", "fr-CA", then "en" from
                        // below.
                        if (language.contains(currentLocale)) {
                            Timber.d("Also search for locale: %s", language);
                            localeList.add(language);
                        }
                    }
                    // If current locale is not "en", then add that too.
                    if (!currentLocale.equals("en")) {
                        // English is appended last as a further choice even if the printer did not
                        // list it.
                        localeList.add("en");
                    }
                    VendorMediaStrings.downloadByLanguage(host, port, printerName, pathPrefix, "", localeList, listener);
                } catch (URISyntaxException exception) {
                    Timber.e("mediaStringsUriRequest(): Error with URI: %s", printerUri);
                }
            } else {
                Timber.e("mediaStringsUriRequest(): No string uri nor supported languages were available.");
            }
        } else {
            Timber.i("No media string URIs found.");
        }

        // Remove inappropriate duplex modes
        ArrayList<String> supportedSides = bundle.getStringArrayList("sides");
        // A printer with no "sides" list is limited to single-sided printing.
        if (supportedSides == null) {
            duplex.setAvailable(CalnolinJobOptions.DUPLEX_MODE_NONE);
        } else {
            if (!supportedSides.contains("two-sided-long-edge")) {
                duplex.removeAvailable(CalnolinJobOptions.DUPLEX_MODE_LONG_EDGE);
            }
            if (!supportedSides.contains("two-sided-short-edge")) {
                duplex.removeAvailable(CalnolinJobOptions.DUPLEX_MODE_SHORT_EDGE);
            }
        }

        // Remove inappropriate color modes.
        ArrayList<String> supportedPrintColorModes = bundle.getStringArrayList("print-color-mode");
        // Color stays selectable only when "print-color-mode" lists "color"; a missing list counts
        // as monochrome.
        if ((supportedPrintColorModes == null) || !supportedPrintColorModes.contains("color")) {
            color.setAvailable(false);
        }

        // Remove borderless option if printer does not support borderless.
        if(!(bundle.getBoolean("full-bleed-supported"))){
            // Bundle.getBoolean returns false for a missing key, so borderless is withdrawn unless
            // the printer reports full-bleed support.
            borderless.setAvailable(false);
        }

        // Pin printing needs "secure-print" in the printer's password list.
        ArrayList<String> passwordSupportedParams = bundle.getStringArrayList("job-password-supported");
        if(passwordSupportedParams == null
                || (!passwordSupportedParams.contains("secure-print"))) {
            pinPrinting.setAvailable(false);
        } else {
            jobPasswordRequired = bundle.getBoolean("job-mandatory-attribute-jobpassword", false); // Fixed format pin printing
        }
        // Keeps the current length (initially 6) when the key is missing.
        pinMaxLength = bundle.getInt("job-password-length", pinMaxLength);

        // Accounting needs "configured" in the printer's "job-accounting" list.
        ArrayList<String> accountingParams = bundle.getStringArrayList("job-accounting");
        if(accountingParams == null
                || (!accountingParams.contains("configured"))) {
            accounting.setAvailable(false);
        } else {
            accountingIdRequired = bundle.getBoolean("job-mandatory-attribute-accountid", false);
            accountingUserRequired = bundle.getBoolean("job-mandatory-attribute-accountuserid", false);
        }

        // A printer that reports no qualities gets normal only; otherwise each unlisted level is
        // removed.
        ArrayList<String> printQualitySupportedOption = bundle.getStringArrayList("print-quality");
        if (printQualitySupportedOption == null || printQualitySupportedOption.isEmpty()) {
            printQuality.setAvailable(PRINT_QUALITY_NORMAL);
        } else {
            if (!printQualitySupportedOption.contains("high")) {
                printQuality.removeAvailable(PRINT_QUALITY_HIGH);
            }
            if (!printQualitySupportedOption.contains("normal")) {
                printQuality.removeAvailable(PRINT_QUALITY_NORMAL);
            }
            if (!printQualitySupportedOption.contains("draft")) {
                printQuality.removeAvailable(PRINT_QUALITY_DRAFT);
            }
        }
        // A missing key yields 0, which matches no quality value, so defaultPrintQuality then
        // stays as it was.
        Integer defaultQuality = bundle.getInt("print-quality-default");
        if(printQuality.getAvailable().contains(defaultQuality)) {
            defaultPrintQuality = defaultQuality;
        }

        // Number-up is offered only when the printer lists at least two values, e.g. 1 and 2; a
        // single value counts as unsupported.
        ArrayList<Integer> numberUpSupportedOption = bundle.getIntegerArrayList("number-up-values");
        if (numberUpSupportedOption != null && numberUpSupportedOption.size() >= 2) {
            numberUpSupported = true;
            List<Integer> availableNumberUpValues = numberUp.getAvailable();
            for (Integer availableValue : new ArrayList<>(availableNumberUpValues)) {
                if (!numberUpSupportedOption.contains(availableValue)) {
                    numberUp.removeAvailable(availableValue);
                }
            }
            // Read only when number-up is supported; otherwise numberUpDefault keeps its field
            // value.
            numberUpDefault = bundle.getInt("number-up-default");
            if (numberUpDefault == NUP_NOT_SUPPORT) {
                numberUpDefault = NUP_NONE;
            }
        } else {
            numberUpSupported = false;
        }

        // Unlike number-up, one listed print order is enough to mark it supported.
        ArrayList<Integer> printOrderSupportedOption = bundle.getIntegerArrayList("print-order-values");
        if (printOrderSupportedOption != null && printOrderSupportedOption.size() != 0) {
            printOrderSupported = true;
            List<Integer> availablePrintOrderValues = printOrder.getAvailable();
            for (Integer availableValue : new ArrayList<>(availablePrintOrderValues)) {
                if (!printOrderSupportedOption.contains(availableValue)) {
                    printOrder.removeAvailable(availableValue);
                }
            }
            // A missing key yields 0, the horizontal top-left order.
            printOrderDefault = bundle.getInt("print-order-default");
        } else {
            printOrderSupported = false;
            printOrderDefault = 0;
        }

        // Fewer than two finishing codes counts as no finishing, e.g. a list holding only
        // FINISHING_NONE.
        ArrayList<Integer> finishingSupportedOption = bundle.getIntegerArrayList("finishing");
        if (finishingSupportedOption == null || finishingSupportedOption.size() < 2) {
            finishing.setAvailable(false);
        } else {
            // Each list is trimmed first; its supported flag is computed right after, from the
            // trimmed list and the switch.
            limitFinishingOptions(finishingSupportedOption, stapleList, stapleSwitch, FINISHING_STAPLE);
            stapleSupported = (stapleList.getAvailable().size() > 1) || (stapleSwitch.getAvailable().size() > 1);
            limitFinishingOptions(finishingSupportedOption, punchList, punchSwitch, FINISHING_PUNCH);
            punchSupported = (punchList.getAvailable().size() > 1) || (punchSwitch.getAvailable().size() > 1);
            limitFinishingOptions(finishingSupportedOption, foldList, foldSwitch, FINISHING_FOLD);
            foldSupported = (foldList.getAvailable().size() > 1) || (foldSwitch.getAvailable().size() > 1);

            // Bind, saddle stitch and jog offset each depend on their single code appearing in the
            // finishing list.
            if (!finishingSupportedOption.contains(FINISHING_BIND)) {
                bind.setAvailable(false);
            }
            if (!finishingSupportedOption.contains(FINISHING_SADDLE_STITCH)) {
                saddleStitch.setAvailable(false);
            }
            if (!finishingSupportedOption.contains(FINISHING_JOG_OFFSET)) {
                jogOffset.setAvailable(false);
            }
        }

        //  add advanced printer option mapping to hashmap and input tray list
        ArrayList<String> mediaSourceSupportedOption = bundle.getStringArrayList("media-source");
        // The printer's input trays come first, then "auto" is moved to the front: e.g. "tray-10",
        // "auto", "tray-2" becomes "auto", "tray-2", "tray-10".
        if (mediaSourceSupportedOption != null && !mediaSourceSupportedOption.isEmpty()) {
            supportedInputTrays.addAll(mediaSourceSupportedOption);
            if (supportedInputTrays.contains("auto")) {
                // ArrayList.remove(Object) drops only the first "auto", before sorting.
                supportedInputTrays.remove("auto");
            }
            // Sorts by the number after the last '-', so tray names without a number compare equal
            // to everything.
            Collections.sort(supportedInputTrays, TRAY_NUMBER_ORDER);
            supportedInputTrays.add(0, "auto");
        } else {
            supportedInputTrays.add("auto");
        }

        // Pairs "input-tray" and "media-size-input-tray" by index; the loop runs over the size
        // list, so the tray list must be at least as long.
        ArrayList<String> inputTrayAdvancedOptionList = bundle.getStringArrayList("input-tray");
        ArrayList<String> mediaSizeInputTrayOption = bundle.getStringArrayList("media-size-input-tray");
        // Both lists must be present and non-empty, otherwise the map stays empty.
        if (inputTrayAdvancedOptionList != null && !inputTrayAdvancedOptionList.isEmpty() && mediaSizeInputTrayOption != null && !mediaSizeInputTrayOption.isEmpty()) {
            for (int i = 0; i < mediaSizeInputTrayOption.size(); i++) {
                inputTrayMap.put(inputTrayAdvancedOptionList.get(i), mediaSizeInputTrayOption.get(i));
            }
        }

        ArrayList<String> inputTrayMediaTypeOptionList = bundle.getStringArrayList("media-type-input-tray");
        if (inputTrayAdvancedOptionList != null && !inputTrayAdvancedOptionList.isEmpty() && inputTrayMediaTypeOptionList != null && !inputTrayMediaTypeOptionList.isEmpty()) {
            for (int i = 0; i < inputTrayMediaTypeOptionList.size(); i++) {
                inputTrayMediaTypeMap.put(inputTrayAdvancedOptionList.get(i), inputTrayMediaTypeOptionList.get(i));
            }
        }

        // "face-up-down-status" entries are paired with output trays by list index.
        ArrayList<String> outputTrayOptionList = bundle.getStringArrayList("output-tray");
        ArrayList<Integer> faceUpDownStatusList = bundle.getIntegerArrayList("face-up-down-status");
        // Cleared so that "auto" and the printer's trays are added exactly once here.
        supportedOutputTrays.clear();
        if (outputTrayOptionList != null && !outputTrayOptionList.isEmpty()) {
            supportedOutputTrays.addAll(outputTrayOptionList);
            if (!supportedOutputTrays.contains("auto")) {
                supportedOutputTrays.add("auto");
            }

            // Trays sharing a prefix sort by length first, then alphabetically: "tray-2" (6 chars)
            // before "tray-10" (7 chars), which plain string order would reverse.
            Collections.sort(supportedOutputTrays, new Comparator<String>() {

                @Override
                public int compare(String trayName1, String trayName2) {
                    // Trays with different or other prefixes use plain string order.
                    if ((trayName1.startsWith("mailbox-") && trayName2.startsWith("mailbox-")) ||
                            (trayName1.startsWith("stacker-") && trayName2.startsWith("stacker-")) ||
                            (trayName1.startsWith("tray-") && trayName2.startsWith("tray-"))) {
                        if (trayName1.length() != trayName2.length()) {
                            return trayName1.length() - trayName2.length();
                        }
                    }
                    return trayName1.compareTo(trayName2);
                }
            });

            // outputTrayOptionList and faceUpDownStatusList should have the same size
            if (faceUpDownStatusList != null && !faceUpDownStatusList.isEmpty()) {
                // Loops over the printer's tray list, so the status list must be at least as long.
                for (int i = 0; i < outputTrayOptionList.size(); i++) {
                    faceUpDownStatus.put(outputTrayOptionList.get(i), faceUpDownStatusList.get(i));
                }
            }
            // Default output tray from the Bundle, or "auto" when missing.
            defaultOutputTray = bundle.getString("output-tray-default", "auto");
            // With a single printer-reported tray it becomes the default, preferring face-up, then
            // face-down; the added "auto" is not counted here.
            if (outputTrayOptionList.size() < 2) {
                if (outputTrayOptionList.contains("face-up")) {
                    defaultOutputTray = "face-up";
                } else if (outputTrayOptionList.contains("face-down")) {
                    defaultOutputTray = "face-down";
                } else {
                    defaultOutputTray = outputTrayOptionList.get(0);
                }
            }
        } else {
            supportedOutputTrays.add("auto");
            defaultOutputTray = "auto";
        }

        // Collation defaults to on when the printer does not say.
        collateDefault = bundle.getBoolean("collate-default", true);

        // Do not disable collation if using PDF RIP in the printer.
        if (!bundle.getBoolean("collate")
                || !listContains("application/pdf", bundle.getStringArrayList("mime-types"))) {
            // Collation is restricted to its default unless the printer reports collate support
            // and accepts PDF.
            collate.setAvailable(collateDefault);
        }

        // Scaling control is offered only for printers that accept PDF.
        if (listContains("application/pdf", bundle.getStringArrayList("mime-types"))) {
            preventPrintScalingSupported = true;
        }

        // Falls back to document info derived from the job info when the caller gives none.
        if (docInfo == null) {
            docInfo = PrintJobInfoUtil.extractPrintDocumentInfo(printJobInfo);
        }
        // Count the pages of the selected ranges; fall back to the document's page count.
        PageRange[] pageRange = printJobInfo == null ? null : printJobInfo.getPages();
        // Counts selected pages, e.g. ranges 0-2 and 5-5 give 3 + 1 = 4; ALL_PAGES is skipped and
        // leaves 0.
        int pageCount = 0;
        if (pageRange != null) {
            for (PageRange pageRangeEntry : pageRange) {
                // Null entries and the ALL_PAGES range add nothing, so a job printing everything
                // takes the document's page count below.
                if (pageRangeEntry != null && !(PageRange.ALL_PAGES.equals(pageRangeEntry))) {
                    pageCount += pageRangeEntry.getEnd() - pageRangeEntry.getStart() + 1;
                }
            }
        }
        // -1 means no document info, which takes the default branch of the print quality switch
        // below.
        int contentType = -1;
        if (docInfo != null) {
            if (pageCount == 0) {
                pageCount = docInfo.getPageCount();
            }
            contentType = docInfo.getContentType();
        }

        // A single page rules out stapling and saddle stitch, and collation gets only its default.
        if(pageCount == 1) {
            stapleSupported = false;
            saddleStitch.setAvailable(false);
            collate.setAvailable(collateDefault);
        }

        // Skipped when no job info was given, so the duplex choices from the Bundle stay in place.
        if (printJobInfo != null) {
            // A two-page duplex job gets no staple, saddle stitch or collate choice
            if ((printJobInfo.getAttributes().getDuplexMode() != PrintAttributes.DUPLEX_MODE_NONE) && pageCount == 2) {
                stapleSupported = false;
                saddleStitch.setAvailable(false);
                collate.setAvailable(collateDefault);
            }
            // Runs after the duplex mode above has been read from the job attributes.
            duplex.setAvailable(); // empty list
        }

        // Photo content
        if (contentType == PrintDocumentInfo.CONTENT_TYPE_PHOTO) {
            // Photo content drops finishing and number-up and selects borderless.
            finishing.setAvailable(false);
            numberUpSupported = false;
            borderless.setSelection(true);
            // Removes from allMediaTypes every type already removed from mediaType, so only
            // printer-supported types remain, in photo-first order.
            for(String mediaName:MEDIA_TYPE_MAPPING.keySet()){
                if(!mediaType.getAvailable().contains(MEDIA_TYPE_MAPPING.get(mediaName))){
                    allMediaTypes.removeAvailable(MEDIA_TYPE_MAPPING.get(mediaName));
                }
            }
            // From here mediaType and allMediaTypes are the same object, so later changes to one
            // show in the other.
            mediaType = allMediaTypes;
            // Keeps a still-available selection; otherwise auto, else the first available keyword
            // containing "photo" in MEDIA_TYPE_MAPPING order (glossy, semi-glossy, high-glossy,
            // then photographic).
            if(!mediaType.getAvailable().contains(mediaType.getSelection())) {
                if (mediaType.getAvailable().contains(MEDIA_TYPE_AUTO)) {
                    mediaType.setSelection(MEDIA_TYPE_AUTO);
                } else {
                    // If no photographic type is available either, the selection is left
                    // unchanged.
                    for (Map.Entry<String, Integer> mapEntry : MEDIA_TYPE_MAPPING.entrySet()) {
                        if ((mapEntry.getKey().contains("photo") && (mediaType.getAvailable().contains(mapEntry.getValue())))) {
                            mediaType.setSelection(mapEntry.getValue());
                            break;
                        }
                    }
                }

            }
            // Photo jobs print single-sided.
            duplex.setSelection(DUPLEX_MODE_NONE);
            // Restrict collation for PCLm printers.
            if (collate.getAvailable().size() > 1 && listContains("application/PCLm", bundle.getStringArrayList("mime-types"))) {
                // The mime-type match is exact and case-sensitive, e.g. "application/PCLm".
                collate.setAvailable(collateDefault);
            }
        } else {
            // For other content, an unavailable selection becomes the first available type in
            // MEDIA_TYPE_MAPPING order, starting with auto then plain.
            if(!mediaType.getAvailable().contains(mediaType.getSelection())) {
                for (Map.Entry<String, Integer> mapEntry : MEDIA_TYPE_MAPPING.entrySet()) {
                    if ((mediaType.getAvailable().contains(mapEntry.getValue()))) {
                        mediaType.setSelection(mapEntry.getValue());
                        break;
                    }
                }
            }
            // Non-photo jobs keep the duplex choice from the source.
            duplex.setSelection(source.getDuplex().getSelection());
        }

        // With no job info the job counts as a single copy.
        int copies = printJobInfo == null ? 1 : printJobInfo.getCopies();
        // Only permit offset to be seen if copies > 1.
        if (copies == 1) {
            // One copy also leaves collation with only its default.
            jogOffset.setAvailable(false);
            collate.setAvailable(collateDefault);
        }

        // Pin and accounting choices come straight from the source, overriding whatever the copied
        // option map set.
        pinPrinting.setSelection(source.getPinPrinting().getSelection());
        pin = source.getPin();
        accounting.setSelection(source.getAccounting().getSelection());
        accountingUser = source.getAccountingUser();
        accountingId = source.getAccountingId();
        // Print quality depends on the document's content type; -1 or any other unmatched type
        // takes the default branch.
        switch (contentType) {
            case PrintDocumentInfo.CONTENT_TYPE_DOCUMENT:
                // Uses the source's fallback unless it is -1, then this printer's default; if both
                // are -1, resolvePrintQuality(-1) yields normal.
                int printQualityFallback =
                        source.printQualityFallback.intValue() == -1 ?
                                defaultPrintQuality : source.printQualityFallback;
                printQuality.setSelection(resolvePrintQuality(printQualityFallback));
                break;
            case PrintDocumentInfo.CONTENT_TYPE_PHOTO:
               // Photo quality also depends on the media type and input trays chosen above.
               setPhotoPrintQuality(source);
                break;
            default:
                // Unknown content asks for normal, stepping down to draft if only that is
                // available.
                printQuality.setSelection(resolvePrintQuality(PRINT_QUALITY_NORMAL));
                break;
        }
        // Applies the defaults read from the Bundle; cached settings applied below may replace
        // them.
        numberUp.setSelection(numberUpDefault);
        printOrder.setSelection(printOrderDefault);
        // Finishing stays switchable (false, true) only if some finishing feature survived;
        // otherwise only false is offered.
        if (finishing.getAvailable().size() > 1) {
            if (stapleSupported || punchSupported || foldSupported || bind.getAvailable().size() > 1
                    || saddleStitch.getAvailable().size() > 1 || jogOffset.getAvailable().size() > 1) {
                finishing.setAvailable(false, true);
            } else {
                finishing.setAvailable(false);
            }
        }
        // With only "auto" listed the selection is left as it was.
        if (supportedInputTrays.size() > 1) {
            selectedInputTray = supportedInputTrays.get(0);
        }
        // Output tray starts at the printer default; applyLastSettings may replace it with a
        // cached tray the printer supports.
        selectedOutputTray = defaultOutputTray;
        collate.setSelection(collateDefault);

        // Must be set before applyLastSettings, which looks up the cache by this id.
        printJobId = printJobInfo == null ? null : printJobInfo.getId();

        // Cached settings for this job come last so they override every default picked above.
        applyLastSettings();
    }

    /**
     * Chooses photo quality from the source's override, or from the media type, then re-checks
     * high quality against the input trays' media.
     */
    public void setPhotoPrintQuality(CalnolinJobOptions options) {
        // A locked quality keeps whatever was selected before this call.
        if(preventPrintQualityChange) {
            return;
        }
        // -1 means no override, so the choice is derived from the media type instead.
        int photoPrintQualityFallback = options.printQualityOverride;
        if (photoPrintQualityFallback == -1) {
            String mediaType;
            // Uses the vendor media type when vendor strings are loaded; the selected vendor type
            // may be null, which leads to normal.
            if (!getAdvancedMediaTypeMap().isEmpty()) {
                mediaType = getSelectedAdvancedMediaType();
            } else {
                mediaType = MEDIA_TYPE_MAPPING_INT.get(getMediaType().getSelection());
            }
            // Substring checks, e.g. "photographic-glossy" or "auto" ask for high, "plain" asks
            // for normal.
            boolean isPhotoMedia = mediaType != null &&
                    (mediaType.contains("auto") || mediaType.contains("photo"));
            photoPrintQualityFallback = isPhotoMedia ? PRINT_QUALITY_HIGH : PRINT_QUALITY_NORMAL;
        }
        photoPrintQualityFallback = resolvePrintQuality(photoPrintQualityFallback);
        printQuality.setSelection(photoPrintQualityFallback);
        // High quality is kept only when some input tray reports photo media; with no tray data it
        // drops to normal, even if the override asked for high.
        if(photoPrintQualityFallback == PRINT_QUALITY_HIGH) {

            boolean isPhotoTray = false;
            // Values come from "media-type-input-tray", filled by the constructor.
            for(String trayMediaType: getInputTrayMediaTypeMap().values()) {
                if(trayMediaType.contains("photo")) {
                    isPhotoTray = true;
                    break;
                }
            }
            // The second result is resolved again, so a printer without normal can still fall to
            // draft.
            photoPrintQualityFallback = isPhotoTray ? PRINT_QUALITY_HIGH : PRINT_QUALITY_NORMAL;
            photoPrintQualityFallback = resolvePrintQuality(photoPrintQualityFallback);
            printQuality.setSelection(photoPrintQualityFallback);
        }
    }

    // Returns the requested quality or the next lower one that is available; normal if none is.
    public final int resolvePrintQuality(int printQuality) {
        // E.g. a request for high with only draft and normal available returns normal; with only
        // draft it returns draft; with none, or an unknown value such as -1, it returns normal.
        List<Integer> values = this.printQuality.getAvailable();
        // The cases fall through on purpose so a missing level tries the next lower one.
        switch (printQuality) {
            case PRINT_QUALITY_HIGH:
                if(values.contains(PRINT_QUALITY_HIGH)) {
                    return PRINT_QUALITY_HIGH;
                }
                // falls through
            case PRINT_QUALITY_NORMAL:
                if(values.contains(PRINT_QUALITY_NORMAL)) {
                    return PRINT_QUALITY_NORMAL;
                }
                // falls through
            case PRINT_QUALITY_DRAFT:
                if(values.contains(PRINT_QUALITY_DRAFT)) {
                    return PRINT_QUALITY_DRAFT;
                }
                // falls through
            default:
                // Returned even when normal is not available, so callers may get a value outside
                // the list.
                return PRINT_QUALITY_NORMAL;
        }
    }

    /**
     * Must be set on the source before the printer constructor runs; setPhotoPrintQuality reads
     * this instance's copied flag.
     */
    public void setPreventPrintQualityChange(boolean preventPrintQualityChange) {
        this.preventPrintQualityChange = preventPrintQualityChange;
    }

    /**
     * Zero leaves the matching field unchanged, e.g. setPrintQuality(5, 0) sets only the override
     * to high.
     */
    public void setPrintQuality(int originalValue, int defaultValue) {
        if(defaultValue != 0) {
            printQualityFallback = defaultValue;
        }
        if(originalValue != 0) {
            printQualityOverride = originalValue;
        }
    }

    /**
     * Null lists count as not containing; matching is exact and case-sensitive.
     */
    public static boolean listContains(String selection, ArrayList<String> list) {
        if (list == null) {
            return false;
        }
        for (String item : list) {
            if (item.equals(selection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps FINISHING_NONE and every code the printer lists, then turns the switch off when more
     * than one real position remains or the action code is missing.
     */
    public static void limitFinishingOptions(ArrayList<Integer> finishingSupportedOption, Options<Integer> availableOptionSet, Options<Boolean> availableAction, int actionValue) {
        List<Integer> availableOptions = availableOptionSet.getAvailable();
        for (Integer option : new ArrayList<>(availableOptions)) {
            // Iterates a copy because removeAvailable may change the list being walked.
            if ((!finishingSupportedOption.contains(option) && !option.equals(FINISHING_NONE))) {
                availableOptionSet.removeAvailable(option);
            }
        }
        // E.g. supported 3, 4, 20 leaves the staple list as NONE and 20 (size 2) with code 4
        // present, so the switch stays; supported 3, 4, 20, 28 gives size 3 and the switch is
        // turned off.
        if (availableOptionSet.getAvailable().size() > 2 || !finishingSupportedOption.contains(actionValue)) {
            availableAction.setAvailable(false);
        }
    }

    /**
     * The setters return this so several choices can be chained on one instance.
     */
    public CalnolinJobOptions setBindValue(boolean val) {
        bind.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setSaddleStitchValue(boolean val) {
        saddleStitch.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setJogOffsetValue(boolean val) {
        jogOffset.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setStapleSwitchValue(boolean val) {
        stapleSwitch.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setStapleListValue(int val) {
        stapleList.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setPunchSwitchValue(boolean val) {
        punchSwitch.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setPunchListValue(int val) {
        punchList.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setFoldSwitchValue(boolean val) {
        foldSwitch.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setFoldListValue(int val) {
        foldList.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setNumberUpValue(int val) {
        numberUp.setSelection(val);
        return this;
    }

    public CalnolinJobOptions setPrintOrderValue(int val) {
        printOrder.setSelection(val);
        return this;
    }

    /**
     * Stored as given; it reaches other instances only through the option map.
     */
    public CalnolinJobOptions setMediaOrientation(boolean val) {
        mediaOrientation = val;
        return this;
    }

    public CalnolinJobOptions setRequestingUser(String mRequestingUser) {
        requestingUser = mRequestingUser;
        return this;
    }

    public CalnolinJobOptions setPin(String mPin) {
        pin = mPin;
        return this;
    }

    public CalnolinJobOptions setAccountingId(String mAccountingId) {
        accountingId = mAccountingId;
        return this;
    }

    public CalnolinJobOptions setAccountingUser(String mAccountingUser) {
        accountingUser = mAccountingUser;
        return this;
    }

    /**
     * The value is written into the option map under SslOption by collectOptions.
     */
    public CalnolinJobOptions setSslRequired(int value) {
        sslRequired = value;
        return this;
    }
    public CalnolinJobOptions setInputTraySelection(String value){
        selectedInputTray = value;
        return this;
    }
    public CalnolinJobOptions setOutputTraySelection(String value){
        selectedOutputTray = value;
        return this;
    }

    /**
     * Filled only by the media strings callback; empty until it has run.
     */
    public Map<String, String> getAdvancedMediaTypeMap(){
        return advancedMediaTypeMap;
    }

    public String getSelectedAdvancedMediaType() {
        return selectedAdvancedMediaType;
    }
    public CalnolinJobOptions setSelectedAdvancedMediaType(String advancedMediaType){
        selectedAdvancedMediaType = advancedMediaType;
        return this;
    }

    public List<String> getSupportedInputTrays() {
        return supportedInputTrays;
    }

    public List<String> getSupportedOutputTrays(){
        return supportedOutputTrays;
    }

    public String getSelectedInputTray() {
        return selectedInputTray;
    }

    public String getSelectedOutputTray() {
        return selectedOutputTray;
    }

    /**
     * Returns null for trays the printer gave no status for.
     */
    public Integer getFaceUpDownStatus(String key){
        return (Integer)faceUpDownStatus.get(key);
    }

    public Map<String, String> getInputTrayMap() {
        return inputTrayMap;
    }
    public Map<String, String> getInputTrayMediaTypeMap() {
        return inputTrayMediaTypeMap;
    }

    /**
     * Maps input tray names to the media sizes reported at the same index.
     */
    public final HashMap inputTrayMap = new HashMap<String, String>();
    /**
     * Maps input tray names to media types; setPhotoPrintQuality scans its values for "photo".
     */
    public final HashMap inputTrayMediaTypeMap = new HashMap<String, String>();
    /**
     * Insertion-ordered: standard keywords mapped to themselves first, then vendor "media-type."
     * keys.
     */
    public final LinkedHashMap advancedMediaTypeMap = new LinkedHashMap<String, String>();
    /**
     * Insertion-ordered so its first key can serve as the default advanced media size.
     */
    public final LinkedHashMap advancedMediaSizeMap = new LinkedHashMap<String, String>();
    /**
     * Weak so this object does not keep the listener alive; null until setJobOptionsListener is
     * called.
     */
    public WeakReference<CalnolinJobOptionsListener> jobOptionsListener;

    public boolean isAccountingUserRequired(){
        return accountingUserRequired;
    }

    public boolean isAccountingIdRequired(){
        return accountingIdRequired;
    }

    /**
     * Creates the base options that the copy constructors start from; only mediaSize is filled
     * here.
     */
    public CalnolinJobOptions(final Context context) {

        // The possible sizes begin with an extra empty entry, followed by every size name
        // MediaSizeMappings supports.
        mediaSize = new Options<>(new ArrayList<String>() {{
            add("");
            addAll(MediaSizeMappings.getInstance(context).getSupportedMediaSizeNames());
        }});
    }

    /**
     * Wraps the listener weakly; the caller must keep its own reference for callbacks to arrive.
     */
    public void setJobOptionsListener(CalnolinJobOptionsListener listener) {
        jobOptionsListener = new WeakReference<>(listener);
    }

    /**
     * Called with this instance after vendor media strings have been added.
     */
    public interface CalnolinJobOptionsListener {
        void onOptionsChanged(CalnolinJobOptions calnolinJobOptions);
    }

    @Override
    public String toString() {
        // The summary includes the pin and accounting values along with every option and tray
        // list.
        return "JobOptions{" +
                "duplex=" + duplex +
                " color=" + color +
                " borderless=" + borderless +
                " mediaType=" + mediaType +
                " pinPrinting=" + pinPrinting +
                " (pin=" + pin +
                " maxLen=" + pinMaxLength +
                " jobpasswordReq=" + jobPasswordRequired +
                ")" +
                " accounting=" + accounting +
                " printQuality=" + printQuality +
                " (user=" + accountingUser +
                " userReq=" + accountingUserRequired +
                " id=" + accountingId +
                " idReq=" + accountingIdRequired +
                ")" +
                " finishing=" + finishing +
                "{" +
                " stapleList=" + stapleList +
                " stapleSwitch=" + stapleSwitch +
                " punchList=" + punchList +
                " punchSwitch=" + punchSwitch +
                " foldList=" + foldList +
                " foldSwitch=" + foldSwitch +
                " bind=" + bind +
                " saddle-stitch=" + saddleStitch +
                " jog-offset=" + jogOffset +
                "}" +
                " reqUser=" + requestingUser +
                " numberUp=" + numberUp +
                " printOrder=" + printOrder +
                " mediaSize=" + mediaSize +
                " inputTray=" + supportedInputTrays +
                " outputTray=" + supportedOutputTrays +
                " collate=" + collate +
                " ssl=" + sslOptions +
                "}";
    }

}
