/*
 * Shows the help layout, locked to portrait and titled with the help string.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(R.string.pref_title_help);
        setContentView(R.layout.activity_help);
    }
}
