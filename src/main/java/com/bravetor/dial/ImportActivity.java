/*
 * Lets the user paste or receive configuration text and import it through ConfigBackup. Text can
 * come from typing, from the clipboard via clickLoad, or from another app's plain-text share
 * intent. clickImport then imports it and shows a dialog with the result. The beta dialog shown in
 * onCreate decides whether the window accepts touches and whether the shared text is read.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class ImportActivity extends Activity {
    public void clickImport(View view) {
        EditText editText = findViewById(R.id.importText);
        // The import returns an int status. 0 is success, 1 has its own error message, and any
        // other value is shown as a number.
        int err = ConfigBackup.importConfig(this.getApplicationContext(), editText.getText().toString());
        if (err == 0) {
            // Success; tell the user and close
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_import_success_title)
                    .setMessage(R.string.pref_import_success_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The activity closes only after a successful import is confirmed; on
                            // error it stays open so the text can be edited.
                            finish();
                        }
                    }).show();
        } else if (err == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_import_error_title)
                    .setMessage(R.string.pref_import_error_message_string)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_import_error_title)
                    .setMessage(getResources().getString(R.string.pref_import_error_message) + " " + err)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    public void clickLoad(View view) {
        EditText editText = findViewById(R.id.importText);
        // This uses the older text-only android.text.ClipboardManager.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = clipboard.getText();
        // getText returns null when the clipboard holds no text; the field is left unchanged then.
        if (text != null) {
            editText.setText(text.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each of the three beta-dialog callbacks finishes the activity.
        if (Application.showBetaDialog(this, new ServiceCallbacks() {
            @Override
            public void onDonateOpened() {
                finish();
            }

            @Override
            public void onDismissed() {
                finish();
            }

            @Override
            public void onRefreshed() {
                finish();
            }
        }) == false) {
            // Ignore touches on this window
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            // Check if started from another application and handle parameters
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // Only an ACTION_SEND share with type text/plain pre-fills the box; any other action
            // or type leaves it empty.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    EditText editText = findViewById(R.id.importText);
                    editText.setText(sharedText, TextView.BufferType.EDITABLE);
                }
            }
        }
    }
}
