/*
 * Tests the phone app start and the settings flow under Robolectric, each test on the fresh app
 * that AppTestBase sets up. The tests cover the licence, permission, faction and overlay dialogs
 * in the order they appear, the checks on global timer values, and the choices that stay closed
 * until a donation. The static helpers change, click and find act on preferences as a user would,
 * and BackupTest uses them too.
 */
package com.bravetor.dial;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneAppTest extends AppTestBase {
    @Test
    public void startLoadsPrefsMakesChannelsAsksBillingAndConnectsSync() throws Exception {
        assertTrue(app instanceof Application);
        assertNotNull(Prefs.cache);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String channel : new String[]{"ongoingChannelId", "alertChannelId", "serviceNotifChannel", "timersHiddenChannel"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        // the billing stand-in answers that nothing is owned
        waitFor(() -> Prefs.hasCached("dntr"));
        // The default of true makes a false result prove that a false was actually stored by the
        // billing answer.
        assertFalse(Prefs.getBoolean(app, "dntr", true));
        assertFalse(Application.donated);
        assertTrue(Prefs.getSyncer() instanceof SyncerPhone);
        assertNotNull(WearSyncer.apiClient);
    }

    @Test
    public void settingsScreenLeadsThroughLicencePermissionsAndFactionToTheTimerList() {
        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        SettingsMainActivity settings = controller.get();
        assertEquals("Licence", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The default of false means only an accepted licence can make this true.
        assertTrue(Prefs.getBoolean(app, "licence_accepted3", false));

        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.VIBRATE));
        // After the permissions are granted, pause and resume bring the activity through its
        // resume checks again, which opens the next dialog.
        shadowOf(app).grantPermissions(asked);
        controller.pause().resume();
        assertEquals("Faction", shadowOf(alert()).getTitle());
        // The negative button of the faction dialog stores "1".
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", Prefs.getString(app, "faction", "0"));
        assertEquals("Battery optimisation", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        controller.pause().resume();
        assertEquals("Draw over other apps", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Pausing after the last dialog must not close the settings screen.
        controller.pause();
        assertFalse(settings.isFinishing());
        controller.resume();

        PreferenceScreen root = settings.getPreferenceScreen();
        assertEquals("Hack Count", root.findPreference("pref_timers_list_item_0").getTitle());
        assertEquals("0:05:00", root.findPreference("pref_timers_list_item_1").getSummary());
        assertEquals("4:00:00", root.findPreference("pref_timers_list_item_3").getSummary());
    }

    @Test
    public void refusingTheLicenceClosesTheSettings() {
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
        assertFalse(Prefs.getBoolean(app, "licence_accepted3", false));
    }

    @Test
    public void badOrNonPositiveGlobalTimerValuesAreRefusedWithAToast() {
        SettingsMainActivity settings = openSettings();
        for (String key : new String[]{"cooldown_time", "xm_time", "burnout_time", "default_hack_count"}) {
            for (String value : new String[]{"abc", "0", "-5"}) {
                // The toast record is reset for each try, so the toast found below comes from that
                // change alone.
                ShadowToast.reset();
                assertFalse(key + "=" + value, change(settings.findPreference(key), value));
                assertNotNull(ShadowToast.getLatestToast());
            }
        }
        // A fractional hack count is refused.
        assertFalse(change(settings.findPreference("default_hack_count"), "2.5"));
        // A comma decimal is accepted here; reopening the screen below shows it stored as "2.5".
        change(settings.findPreference("cooldown_time"), "2,5");
        settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get(); // opened again, the cache reloaded
        assertEquals("2.5", Prefs.getString(app, "cooldown_time", ""));
        assertEquals("2.5", ((EditTextPreference) settings.findPreference("cooldown_time")).getText());
        // Timer 1's summary is recomputed from the reloaded cooldown value.
        assertEquals("0:00:02", settings.findPreference("pref_timers_list_item_1").getSummary());
    }

    @Test
    public void betaDialogOffersDonateRefreshAndOk() throws Exception {
        SettingsMainActivity settings = openSettings();
        // While unpaid, faction "4" is refused and the "Supporters only" dialog opens; its
        // positive button starts DonateActivity.
        assertFalse(change(settings.findPreference("faction"), "4"));
        assertEquals("Supporters only", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DonateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        assertFalse(Application.checkBetaAccess(settings));
        // The purchase is recorded first, so the neutral (refresh) button finds it when it asks
        // the store again.
        store.recordPurchase("1d_donation");
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> Application.donated);
        assertTrue(change(settings.findPreference("faction"), "4"));

        // The flag is cleared by hand so that checkBetaAccess shows the dialog again, this time to
        // test its negative button.
        Application.donated = false;
        assertFalse(Application.checkBetaAccess(settings));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(alert().isShowing());
    }

    @Test
    public void gatedChoicesStayClosedWhileUnpaid() {
        SettingsMainActivity settings = openSettings();
        assertFalse(Application.donated);
        // Each gated choice must be refused and leave its stored value as it was, for example
        // "wakelock2" stays "0".
        assertFalse(change(settings.findPreference("faction"), "10"));
        assertFalse(change(settings.findPreference("wakelock2"), "1"));
        assertEquals("0", Prefs.getString(app, "wakelock2", ""));
        change(settings.findPreference("pref_use_redacted"), true);
        assertFalse(Application.redactedEnabled);
        assertFalse(Prefs.getBoolean(app, "pref_use_redacted", true));
        click(settings, settings.findPreference("export"));
        assertEquals("Supporters only", shadowOf(alert()).getTitle());

        PreferenceScreen timer = (PreferenceScreen) settings.findPreference("pref_timers_list_item_1");
        click(settings, timer);
        assertFalse(change(timer.findPreference("config_timer_1_type"), "9"));
        assertEquals("0", Prefs.getString(app, "config_timer_1_type", ""));
        click(settings, find(timer, "Colour"));
        assertEquals("Supporters only", shadowOf(alert()).getTitle());

        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // While unpaid, the import window carries FLAG_NOT_TOUCHABLE.
        assertTrue((importer.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void helpAndAboutScreensOpenFromTheSettings() {
        SettingsMainActivity settings = openSettings();
        PreferenceScreen root = settings.getPreferenceScreen();
        for (Class<?> screen : new Class<?>[]{HelpActivity.class, HelpActivity1.class, HelpActivity2.class, AboutActivity.class}) {
            Preference entry = null;
            for (int i = 0; i < root.getPreferenceCount(); i++) {
                Intent intent = root.getPreference(i).getIntent();
                // Each screen's entry is found by its intent's class name; the last match wins,
                // and with no match entry stays null.
                if (intent != null && intent.getComponent().getClassName().equals(screen.getName())) entry = root.getPreference(i);
            }
            click(settings, entry);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            assertNotNull(Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), started).setup().get());
        }
        HelpActivity2 help2 = Robolectric.buildActivity(HelpActivity2.class).setup().get();
        help2.buttonClicked(null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(help2).getNextStartedActivity().getAction());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.textVersion);
        // The version text is clickable and starts an ACTION_VIEW intent.
        assertEquals("v1.0", version.getText().toString());
        version.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    /** What the preference does when the user picks or types a value. */
    static boolean change(Preference preference, Object value) {
        // A preference with no listener counts as accepted, as Android does. The value is then
        // stored only for the list, text and checkbox types.
        boolean accepted = preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted) {
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value.toString());
            else if (preference instanceof EditTextPreference) ((EditTextPreference) preference).setText(value.toString());
            else if (preference instanceof CheckBoxPreference) ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
        return accepted;
    }

    static void click(SettingsMainActivity settings, Preference preference) {
        preference.performClick(settings.getPreferenceScreen());
        // Idling the main looper runs the dialogs and activity starts that the click posted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static Preference find(PreferenceScreen screen, String title) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // contentEquals compares the CharSequence title without converting it; null is
            // returned when no title matches.
            if (title.contentEquals(screen.getPreference(i).getTitle())) return screen.getPreference(i);
        }
        return null;
    }
}
