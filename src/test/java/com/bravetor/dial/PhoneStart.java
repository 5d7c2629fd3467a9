/*
 * Runs the phone program start under Robolectric and prints what it shows. The output covers the
 * application class, the first dialog's title, the permissions requested after the licence, and
 * the top-level preferences with their summaries. It then starts TimerService from the intent the
 * app queued and prints each timer in the overlay window. Since it does not extend AppTestBase, it
 * sets up the billing bind itself.
 */
package com.bravetor.dial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the phone program under Robolectric, its host here: mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneStart {
    /**
     * A single test that checks nothing and only prints; it fails only if a step throws.
     */
    @Test
    public void start() throws Exception {
        // The host's part: the Play Store answers the billing bind
        new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        // Opening the settings shows the licence dialog, whose positive button is pressed below
        // after its title is printed.
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        printDialog();
        System.out.println("(the licence is accepted)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the licence leads to the permission request, whose list is printed.
        System.out.println("Permissions asked: " + String.join(", ", shadowOf(settings).getLastRequestedPermission().requestedPermissions));

        System.out.println("Settings screen:");
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("  " + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
        }

        Intent started;
        // Queued service starts are drained until the TimerService intent; if none was queued, the
        // loop ends by throwing on a null intent.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(TimerService.class.getName()));
        System.out.println("Service started: " + started.getComponent().getShortClassName());
        // The service is built with the intent the app queued, so it starts with the same extras.
        Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
        // The sleep gives work off the main thread time to finish, then idling runs what it posted
        // back to the main looper.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        for (View window : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // A window counts as the overlay when its first child is a TimerView.
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof TimerView) {
                ViewGroup overlay = (ViewGroup) window;
                System.out.println("Overlay (" + (overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden until the game is in front") + "):");
                for (int i = 0; i < overlay.getChildCount(); i++) {
                    TimerView timer = (TimerView) overlay.getChildAt(i);
                    System.out.println("  " + Prefs.getString(app, "config_timer_" + timer.index + "_name", "") + ", type " + timer.type + ": "
                            + (timer.type == 4 ? Integer.toString(timer.totalRound - timer.currentRound) : Prefs.formatMinSec(timer.currentTimestamp)));
                }
            }
        }
    }

    /**
     * Prints the title only for an AlertDialog that is still showing.
     */
    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
        }
    }
}
