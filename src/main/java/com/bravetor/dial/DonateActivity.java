/*
 * Shows a screen of donation buttons that are backed by the Play Store in-app billing service.
 * onCreate shows a progress dialog and binds to the service. Once it connects, a worker thread
 * loads the products already owned and then queries details for six fixed product ids. On the UI
 * thread it builds one price button per product, sorted by price, and dismisses the dialog. A
 * click asks the service for a buy intent and launches it, and onActivityResult records a
 * successful donation and thanks the user. billingService, purchasedItems and loadingDialog are
 * shared between the UI thread and the worker thread.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        // Kept in loadingDialog because only queryProductDetails dismisses it, and only after
        // product details arrive with a success code.
        loadingDialog = ProgressDialog.show(this, getString(R.string.donate_loading), getString(R.string.donate_wait), true);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, since newer Android versions reject
        // implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while billingService is set, which is between onServiceConnected and
        // onServiceDisconnected.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection callbacks arrive on the main thread, and the billing calls below are
            // blocking remote calls, so they run on a separate thread.
            billingService = IInAppBillingService.Stub.asInterface(service);
            Thread t = new Thread() {
                public void run() {
                    // loadPurchases runs first so that purchasedItems is filled before
                    // showProductButtons reads it to disable owned products.
                    loadPurchases();
                    queryProductDetails();
                }
            };
            t.start();
        }
    };

    /**
     * Ids of owned products. The list is replaced whole when loadPurchases succeeds, and it starts
     * empty, so every button is enabled if that query fails.
     */
    ArrayList<String> purchasedItems = new ArrayList<String>();

    public void loadPurchases() {
        if (billingService == null) {
            serviceConnection = null;
            return;
        }

        Bundle ownedItems = null;

        try {
            // Passes API version 3 and a null continuation token, which fetches only the first
            // page of owned items.
            ownedItems = billingService.getPurchases(3, getApplication().getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.w("DEBUG", "getPurchases() - fail!");
            return;
        }

        int response = ownedItems.getInt("RESPONSE_CODE");
        // RESPONSE_CODE 0 means success; on any other code purchasedItems keeps its previous
        // contents.
        if (response == 0) {
            purchasedItems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
    }

    /**
     * Called from the worker thread started in onServiceConnected. It sends the six ids as
     * ITEM_ID_LIST and passes each returned JSON detail string on to showProductButtons.
     */
    private void queryProductDetails() {
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add("1d_donation");
        skuList.add("2d_donation");
        skuList.add("3d_donation");
        skuList.add("5d_donation");
        skuList.add("7d_donation");
        skuList.add("10d_donation");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            // On a non-zero response or a RemoteException, no buttons are added and the loading
            // dialog stays open.
            if (response == 0) {
                final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                // Views may only be changed on the UI thread, so building the buttons and
                // dismissing the dialog are posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProductButtons(responseList);
                        loadingDialog.dismiss();
                    }
                });
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It is read by the worker
     * thread and by the button click handlers.
     */
    IInAppBillingService billingService;
    ProgressDialog loadingDialog = null;

    /**
     * The price string is passed to getBuyIntent as the developer payload. onActivityResult reads
     * it back as developerPayload and puts it into the thank-you message.
     */
    private void addProductButton(final String productId, final String price, final LinearLayout layout) {
        Button buttonBuy = new Button(this);
        // A product whose id is in purchasedItems gets a disabled button, so it can't be bought
        // again from here.
        buttonBuy.setEnabled(purchasedItems.contains(productId) == false);
        buttonBuy.setText(price);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", price);
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");

                    // Any non-zero code shows an error dialog and starts no purchase flow.
                    if (response != 0) {
                        new AlertDialog.Builder(DonateActivity.this)
                                .setTitle(R.string.donate_error_result_title)
                                .setMessage(R.string.donate_error_result_data)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                        return;
                    }

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 1001 must match the check in onActivityResult; the fill-in
                    // Intent is empty and all flag values are zero.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(buttonBuy, buttonLayout);
    }

    /**
     * Rebuilds donateButtonList from scratch, so calling it again does not add duplicate buttons.
     * It sorts responseList in place.
     */
    private void showProductButtons(ArrayList<String> responseList) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.donateButtonList);

        // Prepare for dynamically adding product buttons
        layout.removeAllViews();

        // Sort items
        Collections.sort(responseList, new PriceComparator());

        // Now create buttons
        for (String response : responseList) {
            JSONObject object;
            try {
                object = new JSONObject(response);
                addProductButton(object.getString("productId"), object.getString("price"), layout);
            } catch (JSONException e) {
                // An entry that lacks productId or price is skipped, and the remaining entries
                // still get buttons.
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders JSON detail strings by price_amount_micros, cheapest first. For example, 1000000
     * against 2000000 gives -1000000, so the first entry sorts ahead. If either string fails to
     * parse or lacks the field, it returns -1.
     */
    public class PriceComparator implements Comparator<String>  {
        @Override
        public int compare(String lhs, String rhs) {
            int left, right = 0;
            JSONObject object;

            try {
                object = new JSONObject(lhs);
                left = object.getInt("price_amount_micros");

                object = new JSONObject(rhs);
                right = object.getInt("price_amount_micros");
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }

            return left - right;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1001 are handled, and any result other than RESULT_OK is
        // ignored.
        if (requestCode == 1001) {
            int responseCode = resultCode;
            if (responseCode == android.app.Activity.RESULT_OK) {
                // Remember that the user donated...
                Prefs.setBoolean(Application.getInstance().getApplicationContext(), "dntr", true);
                // The donation is stored both persistently through Prefs and in the static
                // Application.donated field.
                Application.donated = true;

                // donation successful
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // Holds the price string that was passed as the payload in getBuyIntent, which
                    // then fills the donate_thank_you template.
                    String sku = jo.getString("developerPayload");
                    String messageTemplate = getResources().getString(R.string.donate_thank_you);
                    String message = String.format(messageTemplate, sku);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.donate_thank_you_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Dismissing the thank-you dialog also closes the activity,
                                    // while the error dialog below leaves it open.
                                    finish();
                                }
                            }).create().show();
                } catch (JSONException e) {
                    // The donation has already been recorded above; an unparsable payload only
                    // replaces the thank-you dialog with this error dialog.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.donate_error_receiving_data_title)
                            .setMessage(R.string.donate_error_receiving_data)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    e.printStackTrace();
                }
            }
        }
    }
}
