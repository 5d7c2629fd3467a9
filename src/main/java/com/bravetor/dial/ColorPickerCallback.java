package com.bravetor.dial;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickerCallback implements AmbilWarnaDialog.OnAmbilWarnaListener {

final ColorPreferenceClickListener outer;

    ColorPickerCallback(ColorPreferenceClickListener controller) {
        outer = controller;

    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        if (color == outer.defaultColor) {
            // Color equals the default one, clear preference
            Prefs.setInt(outer.context, outer.prefKey, 0 /* No color */);
            outer.preference.setIcon(outer.activity.createColorIcon(outer.defaultColor));
        } else {
            Prefs.setInt(outer.context, outer.prefKey, 0xff000000 | color);
            outer.preference.setIcon(outer.activity.createColorIcon(0xff000000 | color));
        }

    }

    @Override
    public void onDefault(AmbilWarnaDialog dialog) {
        // Clear pref
        Prefs.setInt(outer.context, outer.prefKey, 0 /* No color */);
        outer.preference.setIcon(outer.activity.createColorIcon(outer.defaultColor));
    }
}
