package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.ShareToPrintActivity;

/**
 * code selects the action, and target must have the type that code expects or the cast throws. 0
 * cancels installation.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int code;
    public final Object target;

    public DialogClickHandler2(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 0: {
                ShareToPrintActivity activity = (ShareToPrintActivity) target;
                activity.mCrashlytics.log("NegativeButton cancelInstallation()");
                activity.cancelInstallation();
                break;
            }
            // Codes 1, 2 and the others answered the newer settings screen's accounting, PIN and
            // hidden-printer dialogs (app.printui), which stay out of the build with that screen.
        }
    }
}
