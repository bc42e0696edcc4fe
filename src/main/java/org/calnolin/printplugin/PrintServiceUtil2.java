package org.calnolin.printplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrinterInfo;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.DeviceAdapter;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

/**
 * Helpers for the print service settings, printer ids, links, the kernel version check
 * and feedback mail.
 */
public final class PrintServiceUtil2 {

    /**
     * Evaluate whether your application is set as a print service.
     *
     * @param context The application context.
     * @return String That determines whether the specified application is set
     * as a print service.
     * "enable"  = this application is one of the enabled print services
     * "disable" = this application is one of the disabled print services
     * "unknown" = this application is neither an enabled nor disabled print
     * service
     */
    public static String getPrintServiceStatus(final Context context) {
        // Matching uses the package name as a plain substring, so any service entry whose
        // component string contains it counts as this app.
        final String appName = context.getPackageName();

        final String ENABLED_PRINT_SERVICES = "ENABLED_PRINT_SERVICES";
        final String DISABLED_PRINT_SERVICES_FIELD_NAME = "DISABLED_PRINT_SERVICES";
        String status;

        // The enabled list takes precedence. While it reads as non-null, the disabled list is
        // never consulted.
        String enabledPrintServices = PrintServiceUtil2.getSecureSettingValue(context, ENABLED_PRINT_SERVICES);

        if (enabledPrintServices != null) {
            status = (enabledPrintServices.contains(appName)) ? "enable" : "disable";
        } else {
            // Reached only when the enabled value is null, meaning the field lookup failed or the
            // setting is unset.
            String disabledPrintServices = PrintServiceUtil2.getSecureSettingValue(context, DISABLED_PRINT_SERVICES_FIELD_NAME);

            if (disabledPrintServices != null) {
                // The logic is inverted here: an app absent from the disabled list is reported as
                // "enable".
                status = (disabledPrintServices.contains(appName)) ? "disable" : "enable";
            } else {
                status = "unknown";
            }
        }

        return status;
    }

    /**
     * Looks up a Settings.Secure constant by field name and reads the setting whose key it holds.
     * Returns null when the field is missing or inaccessible, or when the setting has no value.
     */
    private static String getSecureSettingValue(final Context context, final String fieldName) {
        String returnString = null;
        try {
            // field.get(null) reads the static constant, whose value is the key passed to
            // Settings.Secure.getString.
            final Field field = Settings.Secure.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            returnString = Settings.Secure.getString(context.getContentResolver(), (String) field.get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Timber.e(e, "Failed to find Print Service field");
        }
        return returnString;
    }

    /**
     * Attempts to resolve a Calnolin ID to a valid local ID if possible.  If no local ID is found,
     * returns the Calnolin ID.
     *
     * @param printerId The source printer ID to resolve.
     * @return A local ID, if found.  Otherwise, returns the Calnolin ID that was passed in.
     */
    static String resolveLocalPrinterId(final String printerId) {
        if (printerId == null) {
            return null;
        }

        // With no discovered printers there is nothing to match against, so the input id is
        // returned unchanged.
        final DeviceAdapter<PrinterInfo> printers = CalnolinDiscovery.getDiscoveredPrinters();
        if (printers == null || printers.getCount() == 0) {
            return printerId;
        }

        final PrinterIds.Type type = PrinterIds.getType(printerId);
        // Only LOCAL_NETWORK ids without a local path are resolved. Every other id is returned as
        // given.
        if (PrintServiceUtil.getPath(printerId) == null && type == PrinterIds.Type.LOCAL_NETWORK) {
            // No LOCAL PATH exists.  Attempt to resolve.

            // Look for the printer in the discovered devices.  If we find one whose local ID
            // contains the printer id, we can use it to start a "local" job.
            for (int i = 0; i < printers.getCount(); i++) {
                final PrinterInfo currentPrinterInfo = printers.getItem(i);
                final String calnolinId = currentPrinterInfo.getId().getLocalId();
                // The first discovered printer whose local id contains the input wins, so adapter
                // order decides between several matches.
                if (calnolinId.contains(printerId)) {
                    return calnolinId;
                }
            }
        }

        return printerId;
    }

    /**
     * Starts activity with given intent. If the intent does not resolve,
     * displays a toast indicating that it cannot start the activity.
     *
     * @param intent The intent to use to start the Activity.
     * @param context The context used to start the Activity.
     */
    public static void startActivitySafely(final Intent intent, final Context context) {
        // Checking resolveActivity first avoids ActivityNotFoundException; the user gets a toast
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getText(R.string.calnolin_noaction), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Interface definition for a callback to be invoked when a url is clicked.
     */
    public interface UrlCallback {
        /**
         * Called when TextView is clicked with the URL
         *
         * @param url Url to open
         */
        void onUrlClick(final String url);
    }

    /**
     * Parses the text of a TextView as HTML and replaces its URL spans with clickable spans
     * that report the URL to the callback.
     *
     * @param textView TextView
     * @param callback UrlCallback. When the link is clicked, a callback method called with the URL
     *                 passed in. If null, the links are removed.
     */
    public static void linkifyUrls(TextView textView, final UrlCallback callback) {
        CharSequence text;
        // From API 24 (N) the mode flag is passed; older releases only have the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(textView.getText().toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(textView.getText().toString());
        }

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);
        // The URL spans are collected before the loop, so the spans added inside it are not
        // revisited.
        URLSpan[] currentSpans = spannableBuilder.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : currentSpans) {
            if (callback != null) {
                // The ClickableSpan copies the start, end and flags of the URLSpan it replaces, so
                // the same text stays clickable.
                spannableBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Each listener captures its own span, so a click reports that link's URL.
                        callback.onUrlClick(span.getURL());
                    }
                }, spannableBuilder.getSpanStart(span), spannableBuilder.getSpanEnd(span),
                        spannableBuilder.getSpanFlags(span));
            }
            // The URLSpan is removed in every case. With a null callback the link text remains but
            // nothing is clickable.
            spannableBuilder.removeSpan(span);
        }
        textView.setText(spannableBuilder);
        // ClickableSpan only receives clicks when the TextView has LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Is the version of Kernel at least 3.4?  Only checked below API 21, by reading
     * /proc/version.
     *
     * @return false if the kernel version is known to be below 3.4, true otherwise.
     */
    public static boolean isKernelAtLeast34() {
        // On API 21 and above the method always returns true without reading the file.
        if (Build.VERSION.SDK_INT < 21) {

            String kernelVersion;
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256)) {
                kernelVersion = br.readLine();
            } catch (IOException e) {
                Timber.e(e, "IO Exception when getting kernel version for Device Info screen");
                // An unreadable /proc/version is treated as a kernel of at least 3.4.
                return true;
            }

            // Group 1 is the kernel release string. Only its first two dot-separated parts are
            // used below.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s" + /* group 1: 2.6.22-omap1-Go-e69d5f */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)";           /* group 4: date */
            final int KERNEL_VERSION_GROUPS = 4;

            Pattern patter = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = patter.matcher(kernelVersion);
            if (!m.matches()) {
                Timber.e("Regex did not match on /proc/version %s", kernelVersion);
            } else if (m.groupCount() < KERNEL_VERSION_GROUPS) {
                Timber.w("Regex match on /proc/version only returned %d groups", m.groupCount());
            } else {
                Timber.d("Kernel version=%s", m.group(1));

                // For example, "3.0.31-g1a2b" splits into ["3", "0", "31-g1a2b"], giving major 3
                // and minor 0, so the result is false. "3.4.0-perf" gives 3 and 4, so the result
                // is true.
                String[] split = m.group(1).split("\\.");
                if (split.length >= 2) {
                    try {
                        int major = Integer.parseInt(split[0]);
                        // A minor part such as "4-rc1" (from "3.4-rc1") fails to parse, and the
                        // method falls through to true.
                        int minor = Integer.parseInt(split[1]);

                        if (major < 3) {
                            return false;
                        } else if ((major == 3) && (minor < 4)) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // Only a successfully parsed version below 3.4 returns false. A failed match, a short
        // release string or parse errors all return true.
        return true;
    }

    /**
     * Send a feedback email via intent.
     *
     * @param context The context used to start the chooser.
     */
    public static void sendFeedbackEmail(final Context context) {
        // The argument order (manufacturer, model, OS release, fixed app version string) must
        // match the placeholders in R.string.mail_body.
        final String body = context.getString(R.string.mail_body, Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, "2.5.5");
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.mail_to), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser goes through startActivitySafely, so a device with no handler shows a toast
        // instead of throwing.
        PrintServiceUtil2.startActivitySafely(Intent.createChooser(intent, context.getString(R.string.mail_chooser_title)),
                context);
    }

    public static void openPrintSettings(final Context context) {
        final ComponentName componentName = new ComponentName(context, CalnolinPrintService.class);
        final Intent openSettingsIntent = new Intent("android.settings.ACTION_PRINT_SETTINGS");
        openSettingsIntent
                .putExtra("EXTRA_PRINT_SERVICE_COMPONENT_NAME", componentName.flattenToString());
        context.startActivity(openSettingsIntent);
    }
}
