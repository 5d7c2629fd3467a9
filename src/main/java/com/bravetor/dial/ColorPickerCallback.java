package com.bravetor.dial;

import yuku.ambilwarna.a_2;

class ColorPickerCallback implements a_2.i {

final ColorPreferenceClickListener outer;

    ColorPickerCallback(ColorPreferenceClickListener controller) {
        outer = controller;

    }

    @Override
    public void a(a_2 dialog) {
    }

    @Override
    public void b(a_2 dialog, int color) {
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
    public void c(a_2 dialog) {
        // Clear pref
        Prefs.setInt(outer.context, outer.prefKey, 0 /* No color */);
        outer.preference.setIcon(outer.activity.createColorIcon(outer.defaultColor));
    }
}
