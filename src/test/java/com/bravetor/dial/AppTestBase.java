package com.bravetor.dial;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a fresh start of the phone app, the Play Store answering its billing bind with the stand-in.
 * What the JVM keeps between tests, and a new process of the app would not, is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    /**
     * Action and package must match the app's billing bind intent exactly, or the shadow bind
     * finds no service and billing never answers.
     */
    static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    protected final BillingServiceStandIn store = new BillingServiceStandIn();
    /**
     * One node per test; pair() connects it and endProcess() disconnects it.
     */
    protected final Node watch = new Node() {
    };
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** What the app put on the data layer, by path, for the paired device to read. */
    protected final List<Map.Entry<String, DataMap>> sent = new CopyOnWriteArrayList<>();
    /**
     * Records path and data map in arrival order; last() relies on that order.
     */
    private final DataApi.DataListener otherSide = events -> {
        for (DataEvent event : events) {
            sent.add(Map.entry(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap()));
        }
    };
    protected android.app.Application app;

    @Before
    public void startApp() {
        // Must come before getApplication(): with the lazy application, the app is only created
        // there, and it binds billing as it starts.
        new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(BILLING,
                new ComponentName("com.android.vending", "BillingService"), store);
        app = RuntimeEnvironment.getApplication();
        // Runs what the app's start posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void endProcess() {
        // Only services started through start() are destroyed here.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        // Static state survives between tests in one JVM; each reset below restores what a new
        // process starts with, so a test may change these freely.
        EventHub.getInstance().deleteObservers();
        Wearable.NodeApi.disconnect(watch);
        // Null client, as put() uses.
        Wearable.DataApi.removeListener(null, otherSide);
        Application.donated = false;
        Application.redactedEnabled = false;
        WearSyncer.deletePath = "/notificationDelete";
        TimerNotificationView.receiver = NotificationBroadcastReceiver.class;
        ApplicationWear.controller = null;
        ApplicationWear.activity = null;
    }

    /** Pairs the other device before the app starts (call it from the test's constructor) and listens to what is sent to it. */
    void pair() {
        Wearable.NodeApi.connect(watch);
        Wearable.DataApi.addListener(null, otherSide);
    }

    /**
     * The newest map sent to the path, or null if nothing was sent there.
     */
    DataMap last(String path) {
        DataMap found = null;
        for (Map.Entry<String, DataMap> item : sent) {
            if (item.getKey().equals(path)) found = item.getValue();
        }
        return found;
    }

    /** What the paired device puts on the data layer. */
    static void put(String path, Object... keysAndValues) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Long) request.getDataMap().putLong(key, (Long) value);
            else if (value instanceof Boolean) request.getDataMap().putBoolean(key, (Boolean) value);
            else request.getDataMap().putString(key, (String) value);
        }
        Wearable.DataApi.putDataItem(null, request.asPutDataRequest());
        // Lets the app's data listeners run on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A service as the system creates it; it is destroyed after the test. */
    <T extends Service> T start(Class<T> service) {
        // Flags 0 and start id 1, as a first start by the system.
        ServiceController<T> controller = Robolectric.buildService(service).create().startCommand(0, 1);
        services.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    TimerService startTimerService() {
        return start(TimerService.class);
    }

    /** Starts the timer service with the timers shown by hand, and waits for them. */
    TimerService startShown(int timers) throws InterruptedException {
        // Set before the service starts, so the service starts with the timers shown by hand.
        Prefs.setBoolean(app, "manual_show_hide", true);
        TimerService service = startTimerService();
        // Waits for both the timer count and the window's visibility.
        waitFor(() -> overlay().size() == timers && overlayWindow().getVisibility() == View.VISIBLE);
        return service;
    }

    ViewGroup overlayWindow() {
        // The first timer's parent; throws if the overlay has no timers yet.
        return (ViewGroup) overlay().get(0).getParent();
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Up to 100 tries 50 ms apart, about 5 s. The last check asserts, so a timeout fails the test
     * rather than passing silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The timer views of the overlay window. */
    List<TimerNotificationView> overlay() {
        List<TimerNotificationView> timers = new ArrayList<>();
        // Only direct children of top-level view groups are looked at.
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (((ViewGroup) view).getChildAt(i) instanceof TimerNotificationView) {
                        timers.add((TimerNotificationView) ((ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }
        return timers;
    }

    /** A purchase recorded with the billing stand-in, then the purchases refreshed as the beta dialog does. */
    void donate() throws InterruptedException {
        // The refresh finds only what was recorded before it.
        store.recordPurchase("1d_donation");
        ((Application) app).refreshPurchases(true);
        waitFor(() -> Application.donated);
    }

    /** Opens the settings screen and accepts the licence, as the user does at first start. */
    SettingsMainActivity openSettings() {
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        // Setup shows the licence dialog; accepting it gives the screen a first start has.
        press(AlertDialog.BUTTON_POSITIVE);
        return settings;
    }
}
