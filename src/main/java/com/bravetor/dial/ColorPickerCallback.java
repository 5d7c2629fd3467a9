/*
 * Handles the result of the color picker dialog that ColorPreferenceClickListener opens. It reads
 * the context, preference key, default color and activity from that listener, writes the chosen
 * color to the key, and redraws the preference icon.
 */
package com.bravetor.dial;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickerCallback implements AmbilWarnaDialog.OnAmbilWarnaListener {

final ColorPreferenceClickListener colorListener;

    ColorPickerCallback(ColorPreferenceClickListener colorListener) {
        this.colorListener = colorListener;

    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // The raw picked color is compared before any alpha is added. Picking the default stores
        // 0, so the preference falls back to the default.
        if (color == colorListener.defaultColor) {
            // Color equals the default one, clear preference
            Prefs.setInt(colorListener.context, colorListener.prefKey, 0 /* No color */);
            colorListener.preference.setIcon(colorListener.activity.createColorIcon(colorListener.defaultColor));
        } else {
            // ORing with 0xff000000 forces full opacity; for example, 0x00336699 is stored and
            // drawn as 0xff336699.
            Prefs.setInt(colorListener.context, colorListener.prefKey, 0xff000000 | color);
            colorListener.preference.setIcon(colorListener.activity.createColorIcon(0xff000000 | color));
        }

    }

    @Override
    public void onDefault(AmbilWarnaDialog dialog) {
        // Clear pref
        Prefs.setInt(colorListener.context, colorListener.prefKey, 0 /* No color */);
        colorListener.preference.setIcon(colorListener.activity.createColorIcon(colorListener.defaultColor));
    }
}
