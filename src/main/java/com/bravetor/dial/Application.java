/*
 * Holds app-wide state and keeps a static reference to itself; onCreate loads cached preferences,
 * creates notification channels on Android 8.0 and later, and starts the phone syncer. The static
 * donated flag is read from the "dntr" preference at startup. It is then refreshed by binding the
 * in-app billing service, querying purchases on a worker thread and unbinding again.
 * showBetaDialog gates features on that flag, and the watchdog helpers start or stop a separate
 * service component.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class Application extends android.app.Application implements SyncerPhone.TimerIdsCallback {

    /**
     * Vibration pattern in milliseconds: wait 0, then buzz 200, pause 200, buzz 300, pause 200,
     * buzz 400.
     */
    static final long[] alertVibrationPattern = new long[]{0, 200, 200, 300, 200, 400};
    public static boolean redactedEnabled = false;

    private IInAppBillingService billingService = null;
    ServiceConnection billingConnection = null;

    private static long lastBindTime = 0;
    static boolean donated = false;
    /**
     * Set at the very start of onCreate; getInstance and getAppContext rely on it being set.
     */
    private static Application instance;

    /**
     * Unbinds only when both the service and the connection are set, then clears both so a later
     * refreshPurchases can bind again. It is synchronized with refreshPurchases so both fields
     * change together.
     */
    private synchronized void unbindBilling()
    {
        if (this.billingService != null)
        {
            if (this.billingConnection != null)
            {
                unbindService(this.billingConnection);
                this.billingService = null;
                this.billingConnection = null;
            }
        }
    }

    public static void createAlertChannels(Context context, NotificationManager notificationManager)
    {
        NotificationChannel mChannel = new NotificationChannel("ongoingChannelId", context.getString(R.string.ongoing_notification_name), NotificationManager.IMPORTANCE_LOW);
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);

        // An existing alert channel is reused so its vibration setting is kept. If vibration is
        // switched off it gets a single zero pattern, otherwise the three-buzz pattern.
        mChannel = notificationManager.getNotificationChannel("alertChannelId");
        if (mChannel == null)
        {
            mChannel = new NotificationChannel("alertChannelId", context.getString(R.string.alert_notification_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setVibrationPattern(alertVibrationPattern);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
        }
        else
        {
            if (!mChannel.shouldVibrate())
            {
                mChannel.setVibrationPattern(new long[]{0});
            } else
            {
                mChannel.setVibrationPattern(alertVibrationPattern);
            }
        }
        // Factions 1 and 3 get a green light; any other value, including the default 0, gets blue.
        int faction = Prefs.getIntFromString(context, "faction", 0);
        mChannel.setLightColor((faction == 1) || (faction == 3) ? Color.GREEN : Color.BLUE);
        notificationManager.createNotificationChannel(mChannel);
    }

    public static void createServiceChannel(Context context, NotificationManager notificationManager)
    {
        NotificationChannel mChannel = new NotificationChannel("serviceNotifChannel", context.getString(R.string.service_notification_title), NotificationManager.IMPORTANCE_NONE);
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    public static void createTimersChannel(Context context, NotificationManager notificationManager)
    {
        NotificationChannel mChannel = new NotificationChannel("timersHiddenChannel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    public static Application getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return getInstance().getApplicationContext();
    }

    public static boolean checkBetaAccess(final Activity activity)
    {
        return showBetaDialog(activity, null);
    }

    /**
     * Returns true at once when donated is set. Otherwise it shows a dialog that can only be left
     * through its buttons, and returns false immediately, before any button is pressed. callbacks
     * may be null, in which case the buttons only act on the dialog and on billing.
     */
    public static boolean showBetaDialog(final Activity activity, final ServiceCallbacks callbacks)
    {
        if (donated) {
            return true;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.beta_title).setMessage(R.string.beta_message).setCancelable(false).setPositiveButton(R.string.beta_donate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(activity, DonateActivity.class);
                activity.startActivity(intent);
                if (callbacks != null) {
                    callbacks.onDonateOpened();
                }
            }
        }).setNeutralButton(R.string.refresh, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Forces a new purchase query; donated changes later on the billing worker thread,
                // so the false already returned is not revised.
                getInstance().refreshPurchases(true);
                dialog.dismiss();
                if (callbacks != null) {
                    callbacks.onRefreshed();
                }
            }
        }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (callbacks != null) {
                    callbacks.onDismissed();
                }
            }
        }).create().show();
        return false;
    }

    public static void startWatchdog()
    {
        // The preference defaults to true, so the watchdog starts unless the user has turned it
        // off.
        if (Prefs.getBoolean(getInstance(), "pref_new_run_server", true))
        {
            Log.d("iti", "Starting Watchdog");
            try
            {
                Intent in = new Intent();
                in.setComponent(new ComponentName("com.bravetor.iti.watchdog", "com.bravetor.iti.watchdog.Watchdog"));
                ComponentName serviceName = getInstance().startService(in);
                if (serviceName == null) {
                    Log.e("iti", "Watchdog not started");
                }
            }
            catch (Exception e)
            {
                // Failures from startService are only printed and never reach the caller.
                e.printStackTrace();
            }
        }
    }

    public static void stopWatchdog()
    {
        Log.d("iti", "Starting Watchdog");
        try
        {
            Intent in = new Intent();
            in.setComponent(new ComponentName("com.bravetor.iti.watchdog", "com.bravetor.iti.watchdog.Watchdog"));
            getInstance().stopService(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private SyncerPhone syncer = null;

    @Override
    public void onTimerIdsUpdated(ArrayList<Integer> timerIds)
    {
        EventHub.post(106, timerIds);
    }

    public synchronized void refreshPurchases(boolean force)
    {
        // An unforced call is skipped while a bind is pending or open, or within 7,200,000 ms (two
        // hours) of the last bind; a bind at time t blocks unforced calls until t + 7,200,000. A
        // forced call skips every check.
        if ((!force) && ((lastBindTime + 7200000L > System.currentTimeMillis()) || (this.billingConnection != null) || (this.billingService != null))) {
            return;
        }
        // The time is stored before binding, so a bind that never connects still counts toward the
        // two-hour wait.
        lastBindTime = System.currentTimeMillis();
        this.billingConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Application.this.billingConnection = this;
                Application.this.billingService = IInAppBillingService.Stub.asInterface(service);
                Application.this.queryPurchases();
            }

            public void onServiceDisconnected(ComponentName name)
            {
                unbindBilling();
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Flag 1 is Context.BIND_AUTO_CREATE, so the billing service is created if it is not
        // already running; the query starts from onServiceConnected.
        bindService(serviceIntent, this.billingConnection, 1);
    }

    public void queryPurchases()
    {
        // Runs on a new thread because getPurchases is a blocking call into another process.
        new Thread()
        {
            public void run()
            {
                if (Application.this.billingService == null)
                {
                    Application.this.billingConnection = null;
                    return;
                }
                Bundle ownedItems;
                try
                {
                    // Asks billing API version 3 for owned one-time ("inapp") items, with no
                    // continuation token.
                    ownedItems = Application.this.billingService.getPurchases(3, Application.getInstance().getPackageName(), "inapp", null);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                    Log.w("DEBUG", "getPurchases() - fail!");
                    unbindBilling();
                    return;
                }
                int response = ownedItems.getInt("RESPONSE_CODE");
                // Only response code 0 (success) updates the flag; any other code leaves donated
                // and the stored preference unchanged.
                if (response == 0)
                {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    // Owning any item at all counts as donated; a missing or empty list clears the
                    // flag.
                    Application.donated = (ownedSkus != null) && (ownedSkus.size() > 0);
                    Prefs.setBoolean(Application.getInstance(), "dntr", Application.donated);
                }
                // The service is unbound after every query, whatever the result, so the next
                // refresh binds afresh.
                unbindBilling();
            }
        }.start();
    }

    public void onCreate()
    {
        // instance is set before anything else so that code run during startup can already call
        // getInstance.
        instance = this;
        super.onCreate();

        Prefs.loadCache(this, this.syncer = new SyncerPhone());
        // NotificationChannel exists only from API 26, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            createTimersChannel(this, notificationManager);
            createServiceChannel(this, notificationManager);
            createAlertChannels(this, notificationManager);
        }
        // Each flag falls back to its current static value when its preference is absent.
        redactedEnabled = Prefs.getBoolean(getInstance(), "pref_use_redacted", redactedEnabled);
        donated = Prefs.getBoolean(getInstance(), "dntr", donated);

        refreshPurchases(true);
        // The app passes itself as the TimerIdsCallback, so timer id updates reach
        // onTimerIdsUpdated.
        this.syncer.connect(getInstance(), this);
    }
}
