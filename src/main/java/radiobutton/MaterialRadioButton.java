/*
 * Radio button that can tint its circle from theme colors. The constructor applies an explicit
 * tint attribute if one is given and reads a flag. Once the button is attached to a window, it
 * builds and applies a cached four-state color list when the flag is on and no tint is set.
 * setUseMaterialThemeColors switches that theme tint on or off at any time.
 */
package radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;

import org.calnolin.printplugin.R;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.resources.MaterialResources;

public final class MaterialRadioButton extends AppCompatRadioButton {
    /**
     * State sets for the tint list in match order: enabled checked, enabled unchecked, disabled
     * checked, disabled unchecked; a negative id means that state must be absent.
     */
    public static final int[][] STATE_COLORS = { {android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked} };


    /**
     * Built on first use and then reused, never rebuilt.
     */
    public ColorStateList materialThemeColorsTintList;
    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        // The context is wrapped with the radio style's theme overlay before the view exists, so
        // getContext below returns the themed context.
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialRadioButton, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // Index 0, when present, is read as a color state list and set as the button tint, which
        // later stops onAttachedToWindow from replacing it.
        if (attributes.hasValue(0)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, 0));
        }
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        // The array goes back to its pool, so no attribute may be read after this.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeColorsTintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            // One color per entry of STATE_COLORS, each layered over the surface color
            int[] colors = {MaterialColors.layer(colorSurface, colorControlActivated, 1.0f), MaterialColors.layer(colorSurface, colorOnSurface, 0.54f), MaterialColors.layer(colorSurface, colorOnSurface, 0.38f), MaterialColors.layer(colorSurface, colorOnSurface, 0.38f)};
            this.materialThemeColorsTintList = new ColorStateList(STATE_COLORS, colors);
        }
        return this.materialThemeColorsTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the flag on and no tint, the theme list is applied on each attach, after the theme
        // can be resolved from the view.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off removes any tint, including one set from the index 0 attribute.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
