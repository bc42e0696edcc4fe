package radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import colors.ThemeColors;

import compat.ButtonTints;

import org.calnolin.printplugin.R;

import overlay.ThemeOverlay;

import resources.ResourceColors;

import styleable.Styleables;

import theme.ThemeAttributes;

public final class MaterialRadioButton extends AppCompatRadioButton {
    /**
     * ColorStateList uses the first row that matches, so each row pins both enabled and checked.
     * The colors array in getMaterialThemeColorsTintList must keep this same row order.
     */
    public static final int[][] STATE_COLORS = { {android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked} };


    public ColorStateList materialThemeColorsTintList;
    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        // The context is wrapped before super sees it, so getContext() below returns the themed
        // context used for the attribute reads.
        super(ThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);
        Context themedContext = getContext();
        TypedArray attributes = ThemeAttributes.obtainStyledAttributes(themedContext, attrs, Styleables.MATERIAL_RADIO_BUTTON, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // The tint from attribute 0 is applied only when that attribute is present, so an absent
        // value leaves the style's tint in place.
        if (attributes.hasValue(0)) {
            ButtonTints.setButtonTintList(this, ResourceColors.getColorStateList(themedContext, attributes, 0));
        }
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        // The TypedArray must not be used after recycle, so both reads come first.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on first use and cached, so a later theme change does not rebuild it.
        if (this.materialThemeColorsTintList == null) {
            int colorControlActivated = ThemeColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = ThemeColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = ThemeColors.getColor(this, R.attr.colorSurface);
            // One color per entry of STATE_COLORS, each layered over the surface color
            int[] colors = {ThemeColors.layer(1.0f, colorSurface, colorControlActivated), ThemeColors.layer(0.54f, colorSurface, colorOnSurface), ThemeColors.layer(0.38f, colorSurface, colorOnSurface), ThemeColors.layer(0.38f, colorSurface, colorOnSurface)};
            this.materialThemeColorsTintList = new ColorStateList(STATE_COLORS, colors);
        }
        return this.materialThemeColorsTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tint already set from XML or code wins. Theme colors are applied only when no tint is
        // present.
        if (this.useMaterialThemeColors && ButtonTints.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            ButtonTints.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing null clears any tint, including one that was set elsewhere.
            ButtonTints.setButtonTintList(this, null);
        }
    }
}
