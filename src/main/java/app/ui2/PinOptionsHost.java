package app.ui2;

/**
 * The screen a PinOptionsDialog reports to; PinOptionsDialog.onDismiss casts it back to
 * AdvancedPrintOptionsActivity.
 */
public interface PinOptionsHost {
}
