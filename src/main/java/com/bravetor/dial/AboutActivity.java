package com.bravetor.dial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity
        extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(1);
        requestWindowFeature(1);
        setContentView(R.layout.activity_about);
        final View.OnClickListener urlClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example"));
                AboutActivity.this.startActivity(intent);
            }
        };
        try
        {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            TextView versionTV = (TextView)findViewById(R.id.textVersion);
            versionTV.setText("v" + version);
            versionTV.setOnClickListener(urlClickListener);


            findViewById(R.id.trigoneLogo).setOnClickListener(urlClickListener);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
