/*
 * Shows a second help screen locked to portrait. Its public buttonClicked handler opens the system
 * usage-access settings screen. If starting that screen throws, a cancelable alert with the
 * no-usage-access title and text is shown instead.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

public class HelpActivity2 extends Activity {

    private void showUsageAccessError() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.pref_android_no_usage_access_ui_title);
        dialogBuilder.setMessage(R.string.pref_android_no_usage_access_ui_text);
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }

    public void buttonClicked(View view) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivity(intent);
        }
        catch (Exception e) {
            showUsageAccessError();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(R.string.pref_help_not_visible2_title);
        setContentView(R.layout.activity_help2);
    }
}
