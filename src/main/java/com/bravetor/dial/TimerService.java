/*
 * Runs a sticky foreground service that shows overlay timers while a watched activity is running
 * and hides them otherwise. Control arrives three ways: intents through onStartCommand and
 * handleIntent, EventHub observer codes, and a TimerTask that runs every second. The tick runs on
 * the Timer thread, so it posts numbered messages to a main-looper handler instead of touching
 * views. The tick checks the screen, the lock screen and whether either watched activity process
 * is running. It then sends show, hide or help messages, and for donated users it holds a wake
 * lock chosen by preference. initialize runs once per instance and creates overlayController; most
 * entry points return early while that field is still null.
 */
package com.bravetor.dial;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
    /**
     * Created in initialize; the tick reads screen state from it, and onDestroy unregisters it.
     */
    private ScreenStateReceiver screenStateReceiver = null;
    /**
     * Mirrors the "mainHelpDisplayed" preference; once true, the tick stops asking for help.
     */
    private boolean helpShown = false;
    /**
     * Non-null exactly while monitoring runs; startTimer and stopTimer use it as their guard.
     */
    private Timer timer = null;
    private View helpView = null;
    /**
     * Cleared by observer code 103 (through message 11) and set again by allowHelp; showHelp does
     * nothing while it is false.
     */
    private boolean helpAllowed = true;
    private OverlayController overlayController;
    private Observer eventObserver;

    private KeyguardManager keyguardManager = null;
    private ActivityManager activityManager;
    private TimerTask checkTask = null;
    private PowerManager.WakeLock wakeLock = null;
    private boolean started = false;
    /**
     * A 1×1 transparent overlay window added in onCreate and removed in onDestroy.
     */
    private View mView = null;

    /**
     * Bound to the main looper so overlay and window changes run on the UI thread. Messages 7, 8,
     * 10 and 11 come from the tick and the observer.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7: //Show:
                    overlayController.setTimersVisibility(TimerService.this.getApplicationContext(), View.VISIBLE);
                    break;
                case 8: //Hide:
                    overlayController.setTimersVisibility(TimerService.this.getApplicationContext(), View.GONE);
                    // Hiding the timers also takes down any help overlay.
                    removeHelpView();
                    break;
                case 10: //showHelp:
                    showHelp();
                    break;
                case 11: //onHelpNotNeeded:
                    helpAllowed = false;
                    // Unlike allowHelp, which rebuilds with GONE, this rebuild starts the timers
                    // visible.
                    overlayController.rebuild(TimerService.this.getApplicationContext(), View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it is shared across instances. It is loaded from the "hidden" preference in
     * initialize and cleared by openApp; while true, the tick sends hide even when a watched
     * process runs.
     */
    static boolean hiddenMode = false;
    /**
     * Set only after addView succeeds, so removeView is called only for an attached view.
     */
    boolean helpViewAdded = false;
    @SuppressLint("InflateParams")
    private synchronized void showHelp() {
        // At most one help view exists at a time. If addView throws, helpView stays set with
        // helpViewAdded false, so calls return here until removeHelpView clears it.
        if(helpView != null) return;

        if(helpAllowed) {
            final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = DeviceUtils.getAlertWindowType();
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;

            helpView = LayoutInflater.from(this).inflate(R.layout.help_layout, null);

            try {
                windowManager.addView(helpView, params);
                helpViewAdded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both the close button and a tap anywhere on the view dismiss help and persist
            // "mainHelpDisplayed", which initialize reads on the next start.
            helpView.findViewById(R.id.helpclose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (helpViewAdded) {
                        helpViewAdded = false;
                        windowManager.removeView(helpView);
                    }
                    helpView = null;
                    Prefs.setBoolean(TimerService.this.getApplicationContext(), "mainHelpDisplayed", true);
                    helpShown = true;
                }
            });

            helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (helpViewAdded) {
                        helpViewAdded = false;
                        windowManager.removeView(helpView);
                    }
                    helpView = null;
                    Prefs.setBoolean(TimerService.this.getApplicationContext(), "mainHelpDisplayed", true);
                    helpShown = true;
                }
            });
        }
    }

    private void startTimer() {
        if(timer != null) return;

        timer = new Timer();

        // stopTimer cancels only the Timer, so a task left from an earlier run is cancelled here
        // before a new one is made.
        if(checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }

        checkTask = new TimerTask() {
            @Override
            public void run() {
                Context context = TimerService.this.getApplicationContext();

                boolean screen = screenStateReceiver.updateScreenOff();
                // && binds tighter than ||, so the timers hide when the screen test returns true,
                // when the keyguard restricts input and the lock-screen preference is off, or when
                // neither named activity process runs. The second process counts only for donated
                // users.
                if (screen ||
                        keyguardManager.inKeyguardRestrictedInputMode() &&
                                !Prefs.getBoolean(context, "game_on_lockscreen_enabled", true) ||
                        (!DeviceUtils.isProcessRunning(context, activityManager, "com.nianticproject.ingress.NemesisActivity") &&
                                !(Application.donated && DeviceUtils.isProcessRunning(context, activityManager, "com.nianticlabs.ingress.prime.qa.NemesisActivity")))) {
                    handler.obtainMessage(8).sendToTarget();
                    // Any wake lock is released whenever the overlay is hidden.
                    if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                } else {
                    if(hiddenMode) {
                        handler.obtainMessage(8).sendToTarget();
                    } else {
                        // Help is requested on every tick until helpShown is set; while a help
                        // view exists, showHelp returns at once.
                        if(!helpShown) handler.obtainMessage(10).sendToTarget();
                        handler.obtainMessage(7).sendToTarget();
                    }

                    // Only donated users get a wake lock, and only when none is held. "wakelock2"
                    // values 1 and 2 pick a bright or dim screen lock, and 0 takes none.
                    if (Application.donated && (wakeLock == null || !wakeLock.isHeld())) {
                        int wakeLockState = Prefs.getIntFromString(context, "wakelock2", 0);

                        if (wakeLockState != 0) {
                            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                            if (wakeLockState == 1) {
                                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ITI:wakelock");
                            } else if (wakeLockState == 2) {
                                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ITI:wakelock");
                            }
                            wakeLock.acquire();
                        }
                    }
                }
            }
        };
        // Runs at once, then every 1000 ms on the Timer's background thread.
        timer.scheduleAtFixedRate(checkTask, 0, 1000);
    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Hide goes through the handler, so it runs on the main thread even when stopTimer is
        // called elsewhere.
        if(overlayController != null) handler.obtainMessage(8).sendToTarget();
    }

    private void unregisterObserver() {
        if(eventObserver != null) {
            EventHub.getInstance().deleteObserver(eventObserver);
            eventObserver = null;
        }
    }

    private synchronized void removeHelpView() {
        if(helpView == null) return;

        if(helpViewAdded) {
            helpViewAdded = false;
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(helpView);
        }
        helpView = null;
    }

    private void initialize() {
        // Both onCreate and onStartCommand call this; the flag makes the second call a no-op.
        if(started) return;

        // With the preference off, the service stops itself and started stays false.
        if(!Prefs.getBoolean(this, "pref_new_run_server", true)) {
            this.stopSelf();
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Put in the foreground before the remaining setup runs.
        startForegroundNotification();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Android 8.0
            startService(new Intent(this, DummyService.class));
        }

        DeviceUtils.seedDefaultTimers(this);

        hiddenMode = Prefs.getBoolean(TimerService.this, "hidden", false);

        helpShown = Prefs.getBoolean(TimerService.this, "mainHelpDisplayed", false);
        this.screenStateReceiver = new ScreenStateReceiver(this);

        // overlayController is still null at this point, so startMonitoring only starts the timer
        // and stopMonitoring only stops it. Tick messages run on the main thread after initialize
        // returns, once overlayController is set.
        if(screenStateReceiver.isScreenOn()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }

        overlayController = new OverlayController(getApplicationContext());
        started = true;
    }

    private void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            Log.w("iti", "No intent to proceed.");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null || !bundle.containsKey("type")) return;

        // Type codes: 20 turns the given timer on, 19 reports an alarm change with the id shifted
        // right by TimerView.requestShift, 9 opens the app, and 21 opens this service's
        // notification channel settings on API 26 and up.
        switch (bundle.getInt("type")) {
            case 20:
                applyOption(context, bundle.getInt("id"), true);
                break;
            case 19:
                if(overlayController != null) overlayController.onAlarmChanged(bundle.getInt("id") >> TimerView.requestShift);
                break;
            case 9:
                openApp();
                break;
            case 21:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intentSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intentSettings.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
                    intentSettings.putExtra(Settings.EXTRA_CHANNEL_ID, "serviceNotifChannel");
                    intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSettings);
                }
                break;
            default:
                break;
        }
    }

    private void registerObserver() {
        if(eventObserver != null) return;

        // Casts arg by code, so each sender must pass the matching type: 108 an int[] of {x, y},
        // 109 a Float, 106 an ArrayList<Integer> or null, 102 an Integer, 110 an Object[] of
        // {Integer id, Boolean active}, and 101 an Intent.
        eventObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                TimerEvent event = (TimerEvent) arg;

                int code = event.code;
                Object p = event.data;

                switch (code) {
                    case 108: { // timer position
                        int[] pos = (int[]) p;
                        setOverlayPosition(pos[0], pos[1]);
                    } break;
                    case 109: { // timer size
                        // The Float is unboxed and then truncated, so 42.9f becomes 42.
                        int size = (int)(float) (Float) p;
                        TimerService.this.setOverlaySize(size);
                    } break;
                    case 106: // refresh all timers
                        if(p != null) {
                            @SuppressWarnings("unchecked") ArrayList<Integer> timerIds = (ArrayList<Integer>) p;
                            reloadOverlayTimers(timerIds);
                        } else {
                            // A null id list means rebuild every timer, not reload the listed
                            // ones.
                            refreshOverlay(TimerService.this.getApplicationContext());
                        }
                        break;
                    case 107: // allow help
                        TimerService.this.allowHelp(TimerService.this.getApplicationContext());
                        break;
                    case 104: // open app
                        TimerService.this.openApp();
                        break;
                    case 102: { // change mode
                        int appMode = (Integer)p;

                        switch(appMode) {
                            case ScreenStateReceiver.RECEIVER_KEYGUARD:
                                TimerService.this.stopMonitoring();
                                break;
                            case ScreenStateReceiver.RECEIVER_ON:
                                TimerService.this.startMonitoring();
                                break;
                            default:
                                break;
                        }
                    } break;

                    case 105: // shutdown
                        TimerService.this.shutdown();
                        break;
                    case 103: // help not needed
                        handler.obtainMessage(11).sendToTarget();
                        break;
                    case 110: { // change option
                        Object[] options = (Object[]) p;
                        TimerService.this.applyOption(getApplicationContext(), (Integer) options[0], (Boolean) options[1]);
                    } break;
                    case 101: { // intent action
                        Intent intent = (Intent)p;
                        if(intent == null) {
                            Log.w("iti", "No intent to proceed.");
                            return;
                        }
                        TimerService.this.handleIntent(TimerService.this, intent);
                    }
                    break;
                }
            }
        };
        EventHub.getInstance().addObserver(eventObserver);
    }

    void openApp() {
        // The "hidden" preference is always cleared, but the static flag and visibility change
        // only once the overlay exists.
        Prefs.setBoolean(this, "hidden", false);

        if(overlayController != null) {
            hiddenMode = false;
            overlayController.setTimersVisibility(TimerService.this.getApplicationContext(), View.VISIBLE);
        }

        // Launches the watched package if it is installed, otherwise this app's settings; NEW_TASK
        // is added because the start comes from a non-activity context.
        if(DeviceUtils.isAppInstalled(Application.getInstance().getApplicationContext())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(DeviceUtils.getIngressPackage());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Application.getInstance().getApplicationContext(), SettingsMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.getInstance().getApplicationContext().startActivity(intent);
        }
    }

    protected void stopMonitoring() {
        stopTimer();

        if(overlayController == null) return;
        overlayController.setTimersVisibility(TimerService.this.getApplicationContext(), View.GONE);
        this.removeHelpView();

        // Hides the timers first, then stops their ticking through hideAndStopTimers.
        overlayController.hideAndStopTimers();
    }

    void shutdown() {
        this.stopSelf();
    }

    protected void startMonitoring() {
        startTimer();

        // Purchases are refreshed each time monitoring starts.
        Application.getInstance().refreshPurchases(false);

        if(overlayController == null) return;
        overlayController.resumeTimers(this.getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients talk to the service through intents and EventHub.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The observer is registered before initialize.
        registerObserver();
        initialize();

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = DeviceUtils.getAlertWindowType();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;

        // The view is 1×1, not focusable and transparent at the top-left. If addView throws, the
        // error is only logged.
        params.width = 1;
        params.height = 1;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        mView = new View(this);
        mView.setBackgroundColor(0);

        try {
            windowManager.addView(mView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Events are cut off first, so no observer call arrives during teardown.
        unregisterObserver();

        if(checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        if(overlayController != null) overlayController.stopTicking();

        if(screenStateReceiver != null) {
            try {
                unregisterReceiver(screenStateReceiver);
            } catch (Exception e) {
                Log.e("TimerService", "ScreenState receiver unregister error: ", e);
            }
        }
        stopTimer();
        if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Removal is wrapped because mView may never have been attached.
        try {
            ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(mView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        initialize();

        handleIntent(getApplicationContext(), intent);

        // START_STICKY asks the system to restart the service after it is killed; a restart with a
        // null intent is logged and ignored by handleIntent.
        return Service.START_STICKY;
    }

    void applyOption(Context context, int timerId, boolean active) {
        // Options that arrive before initialize are dropped.
        if(overlayController == null) return;
        overlayController.setTimerActive(context, timerId, active);
    }

    void refreshOverlay(final Context context) {
        if(overlayController == null) return;
        // Posting to the main looper makes the rebuild run on the UI thread whatever thread the
        // observer was called on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                overlayController.rebuild(context, View.GONE);
            }
        });
    }

    void reloadOverlayTimers(final ArrayList<Integer> timerIds) {
        if(overlayController == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                overlayController.reloadTimers(timerIds);
            }
        });
    }

    public void startForegroundNotification() {
        // On API 25 no foreground notification is made at all; the preference can also skip it on
        // any version.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) return;

        boolean noOngoing = Prefs.getBoolean(TimerService.this, "pref_remove_ongoing_notification", false);
        if(noOngoing) return;

        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this, "serviceNotifChannel");
        } else {
            mBuilder = new Notification.Builder(this);
        }

        final PendingIntent pendingIntent;
        // On API 26 and up, a tap broadcasts type 21 with request code -5 and FLAG_UPDATE_CURRENT.
        // Older versions send type 9 with request code -1 and FLAG_CANCEL_CURRENT, the same type
        // codes handleIntent switches on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, NotificationBroadcastReceiver.class);
            Bundle notificationBundle = new Bundle();
            notificationBundle.putInt("type", 21);
            notificationIntent.putExtras(notificationBundle);
            pendingIntent = PendingIntent.getBroadcast(this, -5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentTitle(getString(R.string.service_notification_title));
            mBuilder.setContentText(getString(R.string.service_notification_text));
        } else {
            Intent notificationIntent = new Intent(this, NotificationBroadcastReceiver.class);
            Bundle notificationBundle = new Bundle();
            notificationBundle.putInt("type", 9);
            notificationIntent.putExtras(notificationBundle);
            pendingIntent = PendingIntent.getBroadcast(this, -1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(getString(R.string.main_notification_text_iti));
        }

        mBuilder.setSmallIcon(R.drawable.notification_logo_white);
        mBuilder.setContentIntent(pendingIntent);
        // Minimum priority keeps the ongoing notification as low as possible.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mBuilder.setPriority(Notification.PRIORITY_MIN);
        mBuilder.setVibrate(new long[]{0});

        // Notification id -1; getNotification is the builder's old build call.
        startForeground(-1, mBuilder.getNotification());
    }

    void setOverlayPosition(int x, int y) {
        if (overlayController==null) return;
        overlayController.setPosition(x, y);
    }

    void setOverlaySize(int size) {
        if (overlayController==null) return;
        overlayController.setSize(size);
    }

    void allowHelp(Context context) {
        if(overlayController == null) return;
        // Re-enables help and rebuilds the overlay with its timers starting hidden.
        helpAllowed = true;
        overlayController.rebuild(context, View.GONE);
    }
}
