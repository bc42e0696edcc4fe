package preferred;

import org.calnolin.printlibrary.CalnolinPrinterInfo;

import app.ui2.AppRestrictions;

/**
 * Checks a printer against the restrictions an administrator set: 0 when the printer can honour
 * every one in force, else the AppRestrictions code of the first it can't (duplex, PIN printing,
 * accounting, secure connection), whose message the caller shows.
 */
public final class PreferredServiceCheck {

    private PreferredServiceCheck() {
    }

    public static int getState(AppRestrictions restrictions, CalnolinPrinterInfo printerInfo) {
        if (restrictions.isRestricted("Duplex") && !printerInfo.isDuplexsupported()) {
            return AppRestrictions.UNSUPPORTED_DUPLEX;
        }
        if (restrictions.isRestricted("PinPrinting") && !printerInfo.supportsPinPrinting()) {
            return AppRestrictions.UNSUPPORTED_PIN_PRINTING;
        }
        if (restrictions.isRestricted("AccountingUserId") && restrictions.isRestricted("AccountId")
                && !printerInfo.supportsAccounting()) {
            return AppRestrictions.UNSUPPORTED_ACCOUNTING;
        }
        if (restrictions.isRestricted("Ssl") && !printerInfo.isSslSupported()) {
            return AppRestrictions.UNSUPPORTED_SSL;
        }
        return 0;
    }
}
