/*
 * Opens the color picker when a color preference is tapped, but only for users who pass the beta
 * check. It holds every value the ColorPickerCallback needs to save the result and update the
 * preference icon later.
 */
package com.bravetor.dial;

import android.content.Context;
import android.preference.Preference;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsMainActivity activity;
    final Context context;
    final int initialColor;
    final int defaultColor;
    final String prefKey;
    final Preference preference;

    ColorPreferenceClickListener(SettingsMainActivity activity, Context context, int initialColor, int defaultColor, String prefKey, Preference preference) {
        this.activity = activity;
        this.context = context;
        this.initialColor = initialColor;
        this.defaultColor = defaultColor;
        this.prefKey = prefKey;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Without beta access no dialog opens.
        if (Application.checkBetaAccess(activity) == false) {
            return false;
        }

        // The dialog starts at the color captured when this listener was built. Both paths return
        // false, so the click is reported as not consumed.
        new AmbilWarnaDialog(context, initialColor, false, new ColorPickerCallback(this)).show();
        return false;
    }
}
