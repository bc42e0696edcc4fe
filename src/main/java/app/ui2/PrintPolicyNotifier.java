/*
 * Builds and shows a notification that lists where a print job differs from the printer's policy,
 * then waits for a broadcast from that notification to accept the policy. The constructor
 * registers a receiver and turns the job and policy value bundles into one readable line per
 * differing option. It joins those lines into the message and posts notification 1003 with a
 * broadcast PendingIntent. When the matching broadcast arrives, the inner receiver cancels the
 * notification, calls the listener and unregisters itself.
 */
package app.ui2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.print.PrinterId;
import android.print.PrinterInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;

public final class PrintPolicyNotifier {
    /**
     * Set in the constructor and cleared after unregistering, so a later matching broadcast does
     * not unregister again.
     */
    public PolicyReceiver receiver;
    public final Context context;
    public final PolicyListener listener;
    /**
     * A random value generated once per class load, so every notifier in the process puts the same
     * value in its PendingIntent.
     */
    private static final String token = UUID.randomUUID().toString();

    public PrintPolicyNotifier(CalnolinPrintService service, Bundle bundle, PrinterId printerId, String jobName, PolicyListener policyListener) {
        this.listener = policyListener;
        this.context = service;
        IntentFilter intentFilter = new IntentFilter();
        this.receiver = new PolicyReceiver();
        intentFilter.addAction("org.calnolin.printplugin.PRINT_POLICY");
        // The receiver is registered before the notification exists, so the broadcast cannot
        // arrive before anyone is listening.
        // Only a broadcast carrying this process's token, set in the shared PendingIntent, is accepted.
        if (Build.VERSION.SDK_INT >= 33) {
            service.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(this.receiver, intentFilter);
        }
        // The printer name comes from the service's printer info when an id is given and the
        // service knows that printer. Otherwise the title uses an empty name.
        PrinterInfo printerInfo;
        if (service instanceof CalnolinPrintService && printerId != null) {
            printerInfo = service.getPrinterInfo(printerId);
        } else {
            printerInfo = null;
        }
        String printerName = printerInfo != null ? printerInfo.getName() : "";
        // Both sub-bundles must be present for any line to be added; with either missing, the
        // message holds only the header.
        BaseBundle jobValues = bundle.getBundle("job-values-list");
        BaseBundle policyValues = bundle.getBundle("policy-values-list");
        ArrayList policyItems = new ArrayList();
        // Each entry names an option with the job's value and the value the policy requires.
        if (jobValues != null && policyValues != null) {
            // Each option is listed only when its key is in both bundles. Numeric codes become
            // labels through the matching PrintOptionMaps table, and the line format takes option
            // name, job value and policy value.
            if (jobValues.containsKey("policy-copies") && policyValues.containsKey("policy-copies")) {
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_copies), Integer.toString(jobValues.getInt("policy-copies")), Integer.toString(policyValues.getInt("policy-copies"))));
            }
            if (jobValues.containsKey("policy-color") && policyValues.containsKey("policy-color")) {
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_color), context.getString(PrintOptionMaps.colorMode.get(Integer.valueOf(jobValues.getInt("policy-color"))).intValue()), context.getString(PrintOptionMaps.colorMode.get(Integer.valueOf(policyValues.getInt("policy-color"))).intValue())));
            }
            if (jobValues.containsKey("policy-duplex") && policyValues.containsKey("policy-duplex")) {
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_duplex), context.getString(PrintOptionMaps.duplex.get(Integer.valueOf(jobValues.getInt("policy-duplex"))).intValue()), context.getString(PrintOptionMaps.duplex.get(Integer.valueOf(policyValues.getInt("policy-duplex"))).intValue())));
            }
            if (jobValues.containsKey("policy-quality") && policyValues.containsKey("policy-quality")) {
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_print_quality), context.getString(PrintOptionMaps.quality.get(Integer.valueOf(jobValues.getInt("policy-quality"))).intValue()), context.getString(PrintOptionMaps.quality.get(Integer.valueOf(policyValues.getInt("policy-quality"))).intValue())));
            }
            if (jobValues.containsKey("policy-number-up") && policyValues.containsKey("policy-number-up")) {
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_number_up), context.getString(PrintOptionMaps.pagesPerSheet.get(Integer.valueOf(jobValues.getInt("policy-number-up"))).intValue()), context.getString(PrintOptionMaps.pagesPerSheet.get(Integer.valueOf(policyValues.getInt("policy-number-up"))).intValue())));
            }
            // Orientation defaults to true when absent. True picks the left staple and left punch
            // label tables; false picks the right staple and top punch tables.
            boolean orientation = jobValues.getBoolean("policy-orientation", true);
            if (jobValues.containsKey("policy-finishing") && policyValues.containsKey("policy-finishing")) {
                int[] jobFinishing = jobValues.getIntArray("policy-finishing");
                int[] policyFinishing = policyValues.getIntArray("policy-finishing");
                if (jobFinishing != null && policyFinishing != null) {
                    String optionName = null;
                    String jobValue = null;
                    String policyValue = null;
                    // Arrays are compared index by index over the job array's length, so the
                    // policy array needs at least that many entries. The category is chosen by
                    // membership in the left staple, left punch and fold tables, in that order and
                    // tested on both values. This holds even when orientation selects the right or
                    // top table for the labels.
                    for (int i = 0; i < jobFinishing.length; i++) {
                        optionName = null;
                        if (PrintOptionMaps.stapleLeft.containsKey(Integer.valueOf(jobFinishing[i])) && PrintOptionMaps.stapleLeft.containsKey(Integer.valueOf(policyFinishing[i]))) {
                            optionName = context.getString(R.string.calnolin_staple);
                            jobValue = context.getString((orientation ? PrintOptionMaps.stapleLeft : PrintOptionMaps.stapleRight).get(Integer.valueOf(jobFinishing[i])).intValue());
                            policyValue = context.getString((orientation ? PrintOptionMaps.stapleLeft : PrintOptionMaps.stapleRight).get(Integer.valueOf(policyFinishing[i])).intValue());
                        } else if (PrintOptionMaps.punchLeft.containsKey(Integer.valueOf(jobFinishing[i])) && PrintOptionMaps.punchLeft.containsKey(Integer.valueOf(policyFinishing[i]))) {
                            optionName = context.getString(R.string.calnolin_punch);
                            jobValue = context.getString((orientation ? PrintOptionMaps.punchLeft : PrintOptionMaps.punchTop).get(Integer.valueOf(jobFinishing[i])).intValue());
                            policyValue = context.getString((orientation ? PrintOptionMaps.punchLeft : PrintOptionMaps.punchTop).get(Integer.valueOf(policyFinishing[i])).intValue());
                        } else if (PrintOptionMaps.fold.containsKey(Integer.valueOf(jobFinishing[i])) && PrintOptionMaps.fold.containsKey(Integer.valueOf(policyFinishing[i]))) {
                            optionName = context.getString(R.string.calnolin_fold);
                            jobValue = context.getString(PrintOptionMaps.fold.get(Integer.valueOf(jobFinishing[i])).intValue());
                            policyValue = context.getString(PrintOptionMaps.fold.get(Integer.valueOf(policyFinishing[i])).intValue());
                        } else if (PrintOptionMaps.binding.containsKey(Integer.valueOf(jobFinishing[i]))) {
                            optionName = context.getString(PrintOptionMaps.binding.get(Integer.valueOf(jobFinishing[i])).intValue());
                            jobValue = context.getString(R.string.calnolin_on);
                            policyValue = context.getString(R.string.calnolin_off);
                        }
                        // optionName is reset on each pass, so an entry matching no category adds
                        // nothing. jobValue and policyValue may keep the previous pass's text but
                        // are unused then.
                        if (optionName != null) {
                            policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, optionName, jobValue, policyValue));
                        }
                    }
                }
            }
            if (jobValues.containsKey("policy-account-user") && policyValues.containsKey("policy-account-user")) {
                String accountUser = jobValues.getString("policy-account-user");
                // An empty account user from the job is shown with the no-input label; the policy
                // value is shown as given.
                if (accountUser.isEmpty()) {
                    accountUser = context.getString(R.string.calnolin_print_policy_no_input);
                }
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_txt_accounting_user_id), accountUser, policyValues.getString("policy-account-user")));
            }
            // Same rule as the account user, applied to the account id.
            if (jobValues.containsKey("policy-account") && policyValues.containsKey("policy-account")) {
                String account = jobValues.getString("policy-account");
                if (account.isEmpty()) {
                    account = context.getString(R.string.calnolin_print_policy_no_input);
                }
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, context.getString(R.string.calnolin_txt_account_id), account, policyValues.getString("policy-account")));
            }
            // Both media type codes are looked up in MediaTypeLabels; for example, code 11 gives
            // the auto label.
            if (jobValues.containsKey("policy-media-type") && policyValues.containsKey("policy-media-type")) {
                int jobMediaType = jobValues.getInt("policy-media-type");
                int policyMediaType = policyValues.getInt("policy-media-type");
                Object[] args = new Object[3];
                args[0] = context.getString(R.string.calnolin_media_type);
                LinkedHashMap<Integer, Integer> jobLabels = new MediaTypeLabels();
                new MediaTypeLabels2();
                args[1] = context.getString(jobLabels.get(Integer.valueOf(jobMediaType)).intValue());
                LinkedHashMap<Integer, Integer> policyLabels = new MediaTypeLabels();
                new MediaTypeLabels2();
                args[2] = context.getString(policyLabels.get(Integer.valueOf(policyMediaType)).intValue());
                policyItems.add(context.getString(R.string.calnolin_print_policy_list_type, args));
            }
        }
        ArrayList items = new ArrayList(policyItems);
        // The message is a header formatted with the job name, then the lines with a blank line
        // between each pair and none after the last. For lines a and b the result is header, a,
        // blank line, b, with no separator between the header and the first line.
        String message = context.getString(R.string.calnolin_confirmation_notification_msg, jobName);
        for (int i = 0; i < items.size(); i++) {
            if (i < items.size() - 1) {
                message = message + ((String) items.get(i)) + "\n\n";
            } else {
                message = new StringBuilder(message).append((String) items.get(i)).toString();
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notifier shares one PendingIntent
        // and overwrites its extras, which all carry the same token. FLAG_IMMUTABLE keeps the
        // extras from being filled in by whoever sends it.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent("org.calnolin.printplugin.PRINT_POLICY").putExtra("policy-token", token), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification id 1003 is the one the receiver cancels. The PendingIntent is passed as
        // deleteIntent, and the parameters are copied before showing.
        NotificationParams notificationParams = new NotificationParams();
        notificationParams.id = 1003;
        notificationParams.title = context.getString(R.string.calnolin_confirmation_notification_title, printerName);
        notificationParams.text = message;
        notificationParams.channelId = "channel_id_printing";
        notificationParams.deleteIntent = broadcast;
        NotificationHelper.showNotification(context, new NotificationParams(notificationParams));
    }

    /**
     * Registered for the PRINT_POLICY action and owned by the enclosing notifier, whose fields it
     * reads and clears.
     */
    public final class PolicyReceiver extends BroadcastReceiver {
        public PolicyReceiver() {
        }

        /**
         * Any delivered broadcast cancels notification 1003 first, even one with the wrong token.
         * Only a matching action and token then call the listener and unregister; a mismatch
         * leaves the receiver registered.
         */
        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            PrintPolicyNotifier printPolicyNotifier = PrintPolicyNotifier.this;
            NotificationHelper.cancelNotification(printPolicyNotifier.context, 1003);
            if (intent.getAction().equals("org.calnolin.printplugin.PRINT_POLICY") && token.equals(intent.getStringExtra("policy-token"))) {
                if (printPolicyNotifier.listener != null) {
                    printPolicyNotifier.listener.acceptPrintPolicy();
                }
                if (printPolicyNotifier.receiver != null) {
                    // IllegalArgumentException is ignored because unregisterReceiver throws it
                    // when the receiver is no longer registered.
                    try {
                        printPolicyNotifier.context.unregisterReceiver(printPolicyNotifier.receiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                    printPolicyNotifier.receiver = null;
                }
            }
        }
    }

    /**
     * Called from the receiver when a broadcast with the matching action and token arrives.
     */
    public interface PolicyListener {
        void acceptPrintPolicy();
    }
}
