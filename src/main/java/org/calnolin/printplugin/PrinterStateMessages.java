package org.calnolin.printplugin;

import java.util.LinkedHashMap;

/**
 * Printer state reasons mapped to user messages. Insertion order is the priority used by
 * getPrinterStateMessage: the earliest key found among the reasons wins, so a jam outranks paused
 * or waiting. Keys are compared exactly with the reason strings core reports, so their spelling
 * must stay as is. Several keys share the generic printer error text.
 */
public final class PrinterStateMessages extends LinkedHashMap<String, Integer> {
        public PrinterStateMessages() {
            put("cover-open", R.string.calnolin_printer_state__door_open);
            put("jam", R.string.calnolin_printer_state__jammed);
            put("input-media-supply-empty", R.string.calnolin_printer_state__out_of_paper);
            put("service-request", R.string.calnolin_printer_state__check_printer);
            put("marker-ink-empty", R.string.calnolin_printer_state__out_of_ink);
            put("marker-toner-empty", R.string.calnolin_printer_state__out_of_toner);
            put("marker-ink-almost-empty", R.string.calnolin_printer_state__low_on_ink);
            put("marker-toner-almost-empty", R.string.calnolin_printer_state__low_on_toner);
            put("device-busy", R.string.calnolin_printer_state__busy);
            put("device-offline", R.string.calnolin_printer_state__offline);
            put("paused", R.string.calnolin_printer_state__paused);
            put("interpereter-error", R.string.calnolin_printer_state__printer_error);
            put("alert-removal-of-binary-change-entry", R.string.calnolin_printer_state__printer_error);
            put("configuration-change", R.string.calnolin_printer_state__printer_error);
            put("connecting-to-device", R.string.calnolin_printer_state__connecting);
            put("deactivated", R.string.calnolin_printer_state__printer_error);
            put("developer", R.string.calnolin_printer_state__marker_error);
            put("hold-new-jobs", R.string.calnolin_printer_state__busy);
            put("opc-life-over", R.string.calnolin_printer_state__marker_error);
            put("power-error", R.string.calnolin_printer_state__power_printer_error);
            put("spool-area-full", R.string.calnolin_printer_state__printer_error);
            put("stopped", R.string.calnolin_printer_state__stopped);
            put("timed-out", R.string.calnolin_printer_state__timed_out);
            put("shutdown", R.string.calnolin_printer_state__printer_error);
            put("printer-manual-reset", R.string.calnolin_printer_state__printer_error);
            put("make-envelope-error", R.string.calnolin_printer_state__printer_error);
            put("printer-nms-reset", R.string.calnolin_printer_state__printer_error);
            put("input-cannot-feed-size-selected", R.string.calnolin_printer_state__input_cannot_feed_size_selected);
            put("interlock", R.string.calnolin_printer_state__interlock_error);
            put("output-mailbox-select-failure", R.string.calnolin_printer_state__output_mailbox_select_failure);
            put("output-tray-missing", R.string.calnolin_printer_state__output_tray_missing);
            put("bander-error", R.string.calnolin_printer_state__bander_error);
            put("binder-error", R.string.calnolin_printer_state__binder_error);
            put("cleaner-error", R.string.calnolin_printer_state__printer_error);
            put("die-cutter-error", R.string.calnolin_printer_state__die_cutter_error);
            put("folder-error", R.string.calnolin_printer_state__folder_error);
            put("imprinter-error", R.string.calnolin_printer_state__printer_error);
            put("input-tray-error", R.string.calnolin_printer_state__input_tray_error);
            put("inserter-error", R.string.calnolin_printer_state__inserter_error);
            put("maker-error", R.string.calnolin_printer_state__marker_error);
            put("media-error", R.string.calnolin_printer_state__media_error);
            put("perforater-error", R.string.calnolin_printer_state__perforater_error);
            put("puncher-error", R.string.calnolin_printer_state__puncher_error);
            put("sepration-cutter-error", R.string.calnolin_printer_state__separation_cutter_error);
            put("sheet-rotator-error", R.string.calnolin_printer_state__sheet_rotator_error);
            put("slitter-error", R.string.calnolin_printer_state__slitter_error);
            put("stacker-error", R.string.calnolin_printer_state__stacker_error);
            put("stapler-error", R.string.calnolin_printer_state__stapler_error);
            put("stitcher-error", R.string.calnolin_printer_state__stitcher_error);
            put("subunit-error", R.string.calnolin_printer_state__subunit_error);
            put("trimmer-error", R.string.calnolin_printer_state__trimmer_error);
            put("wrapper-error", R.string.calnolin_printer_state__wrapper_error);
            put("client-error", R.string.calnolin_printer_state__client_error);
            put("server-error", R.string.calnolin_printer_state__printer_error);
            // onBlock logs no analytics when "waiting" is the first reason.
            put("waiting", R.string.calnolin_printer_state__waiting);
            put("waiting-for-pin", R.string.calnolin_printer_state__waiting_for_pin);
            put("waiting-for-finishings-confirmation", R.string.calnolin_printer_state__waiting_for_finishings_confirmation);
            put("waiting-for-two-sided-confirmation", R.string.calnolin_printer_state__waiting_for_two_sided_confirmation);
            put("waiting-for-authentication-confirmation", R.string.calnolin_printer_state__waiting_for_authentication_confirmation);
            put("waiting-for-accounting-confirmation", R.string.calnolin_printer_state__waiting_for_accounting_confirmation);
            put("waiting-for-print-policy-confirmation", R.string.calnolin_printer_state__waiting_for_print_policy_mismatch_confirmation);
            put("bad-certificate", R.string.calnolin_printer_state__printer_bad_certificate);
            put("not-encrypted", R.string.calnolin_printer_state__printer_not_encrypted);
        }
    }
