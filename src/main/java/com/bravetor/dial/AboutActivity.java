/*
 * Shows the about screen in portrait with no title bar and labels it with the installed version
 * name prefixed by "v". Tapping either the version text or the logo opens a fixed web page in
 * whatever viewer the system picks for the link.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity
        extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        final View.OnClickListener urlClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                AboutActivity.this.startActivity(intent);
            }
        };
        try
        {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            TextView versionTV = findViewById(R.id.textVersion);
            versionTV.setText("v" + version);
            versionTV.setOnClickListener(urlClickListener);


            // Both views are wired inside the try, so if the package lookup fails, neither one
            // gets the listener.
            findViewById(R.id.trigoneLogo).setOnClickListener(urlClickListener);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
