/*
 * Drives the timer editor in the settings screen and the preference helpers behind it: adding,
 * editing, moving and deleting timers, the derived duration and hack-count summaries, the checks
 * on anomaly input, and the colour picker. A test opens the settings activity, opens a timer's
 * nested screen with edit, changes its preferences through the shared helpers, then dismisses the
 * screen with close so the list entries refresh before they are read. Positions start at 1 and
 * stay gap-free, so moving or deleting one timer shifts the others.
 */
package com.bravetor.dial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.bravetor.dial.PhoneAppTest.change;
import static com.bravetor.dial.PhoneAppTest.click;
import static com.bravetor.dial.PhoneAppTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerEditTest extends AppTestBase {
    /**
     * Looks up the nested screen by key and clicks it so its dialog opens; later find and close
     * calls act on the returned screen.
     */
    private PreferenceScreen edit(SettingsMainActivity settings, String key) {
        PreferenceScreen screen = (PreferenceScreen) settings.findPreference(key);
        click(settings, screen);
        return screen;
    }

    /**
     * Dismissing the dialog is not enough on its own: idling the main looper lets work queued by
     * the dismissal run before the caller reads the list.
     */
    private static void close(PreferenceScreen screen) {
        screen.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewTimerIsAddedAndEdited() {
        SettingsMainActivity settings = openSettings();
        PreferenceScreen timer = edit(settings, "pref_add_timer");
        // With the seeded timers 0 to 3, the new timer gets index 4, a name taken from that index,
        // and position 5, after the others.
        assertEquals("Timer 4", timer.findPreference("config_timer_4_name").getSummary());
        assertEquals("5", Prefs.getString(app, "config_timer_4_position", ""));
        assertTrue(change(timer.findPreference("config_timer_4_name"), "Mine"));
        assertTrue(change(timer.findPreference("config_timer_4_type"), "3"));
        assertTrue(change(timer.findPreference("config_timer_4_custom_duration"), "2"));
        assertTrue(change(timer.findPreference("config_timer_4_custom_duration_format"), "1"));
        // Hiding the timer removes it from the position map, which is checked at the end.
        change(timer.findPreference("config_timer_4_visible"), false);
        close(timer);

        Preference item = settings.findPreference("pref_timers_list_item_4");
        assertEquals("Mine", item.getTitle());
        // Format 1 reads the custom duration in minutes, so 2 is shown as 0:02:00.
        assertEquals("0:02:00", item.getSummary());
        assertFalse(Prefs.getTimerPositions(app).containsValue("4"));
    }

    @Test
    public void typeSettingsChangeTheTimerDurationAndHacks() {
        SettingsMainActivity settings = openSettings();
        PreferenceScreen timer = edit(settings, "pref_timers_list_item_1");
        assertTrue(change(timer.findPreference("config_timer_1_heatsink_2"), "50"));
        assertTrue(change(timer.findPreference("config_timer_1_heatsink_3"), "70"));
        // On the 300 s cooldown, the 70 heatsink counts in full (0.3) and the 50 at half (0.75):
        // 300 × 0.3 × 0.75 = 67.5 s, shown truncated as 0:01:07.
        assertEquals("0:01:07", timer.findPreference("config_timer_1_calculated_time").getSummary());
        close(timer);

        timer = edit(settings, "pref_timers_list_item_0");
        assertTrue(change(timer.findPreference("config_timer_0_multihack_1"), "8"));
        assertTrue(change(timer.findPreference("config_timer_0_multihack_4"), "12"));
        // On a base of 16 hacks, the strongest multihack counts in full and the other at half: 16
        // + 12 + 8 / 2 = 32.
        assertEquals("32", timer.findPreference("config_timer_0_calculated_hacks").getSummary());
    }

    @Test
    public void cooldownAndHackCountRules() {
        Prefs.setString(app, "config_timer_9_type", "9");
        Prefs.setString(app, "config_timer_9_heatsink_1", "50");
        Prefs.setString(app, "config_timer_9_heatsink_2", "70");
        Prefs.setString(app, "config_timer_9_heatsink_3", "70");
        Prefs.setString(app, "config_timer_9_multihack_1", "4");
        Prefs.setString(app, "config_timer_9_multihack_2", "12");
        Prefs.setString(app, "config_timer_9_multihack_3", "12");
        StateHolder spec = Prefs.buildTimerSpec(app, "config_timer_9");
        // strongest at full strength, the others at half: 0.75 * 0.3 * 0.65 of 300 s; 16 + 2 + 12 + 6 hacks
        assertEquals(43875, spec.duration, 1);
        assertEquals(36, spec.count);

        // A 100 s cooldown uses the same factors: 100000 × 0.14625 = 14625 ms. A default of 4
        // hacks replaces the base of 16, giving 4 + 2 + 12 + 6 = 24.
        Prefs.setString(app, "cooldown_time", "100");
        Prefs.setString(app, "default_hack_count", "4");
        spec = Prefs.buildTimerSpec(app, "config_timer_9");
        assertEquals(14625, spec.duration, 1);
        assertEquals(24, spec.count);

        Prefs.setString(app, "config_timer_9_type", "3");
        // With the default format, the custom duration is in seconds: 1.5 gives 1500 ms. Format 1
        // switches it to minutes: 1.5 × 60000 = 90000 ms.
        Prefs.setString(app, "config_timer_9_custom_duration", "1.5");
        assertEquals(1500, Prefs.buildTimerSpec(app, "config_timer_9").duration);
        Prefs.setString(app, "config_timer_9_custom_duration_format", "1");
        assertEquals(90000, Prefs.buildTimerSpec(app, "config_timer_9").duration);
        Prefs.setString(app, "config_timer_9_type", "12");
        assertEquals(600000, Prefs.buildTimerSpec(app, "config_timer_9").duration);
        Prefs.setString(app, "config_timer_9_type", "8");
        assertEquals("24:00:00", Prefs.formatTimerRemaining(app, "config_timer_9"));
    }

    @Test
    public void movingATimerShiftsTheOthers() {
        SettingsMainActivity settings = openSettings();
        PreferenceScreen timer = edit(settings, "pref_timers_list_item_3");
        // Timer 3 moves from the last place to position 1, and timers 0, 1 and 2 each move down
        // one place.
        assertTrue(change(timer.findPreference("config_timer_3_position"), "1"));
        assertEquals("[1, 2, 3, 4]", positions("3", "0", "1", "2"));
        close(timer);

        timer = edit(settings, "pref_timers_list_item_3");
        // Moving timer 3 to position 3 moves timers 0 and 1 back up one; timer 2 stays last at 4.
        assertTrue(change(timer.findPreference("config_timer_3_position"), "3"));
        assertEquals("[1, 2, 3, 4]", positions("0", "1", "3", "2"));
        close(timer);
        // Top-level entries follow position order, so the entry right after timer 1 is the moved
        // timer, checked by its title.
        assertEquals("Portal Burnout", settings.getPreferenceScreen().getPreference(
                indexOf(settings, "pref_timers_list_item_1") + 1).getTitle());
    }

    @Test
    public void deletingATimerAfterConfirmationShiftsTheOthersUp() {
        SettingsMainActivity settings = openSettings();
        PreferenceScreen timer = edit(settings, "pref_timers_list_item_1");
        click(settings, timer.findPreference("config_timer_1_delete"));
        // The negative button cancels, so the timer's keys stay.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.hasPref(app, "config_timer_1_id"));

        click(settings, timer.findPreference("config_timer_1_delete"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the timer's keys, such as its id and name, and closes the gap: timers
        // 2 and 3 move up to positions 2 and 3.
        assertFalse(Prefs.hasPref(app, "config_timer_1_id"));
        assertFalse(Prefs.hasPref(app, "config_timer_1_name"));
        assertEquals("[1, 2, 3]", positions("0", "2", "3"));
        assertNull(settings.findPreference("pref_timers_list_item_1"));
    }

    @Test
    public void anomalyValuesOutsideTheirRulesShowAnError() throws Exception {
        SettingsMainActivity settings = openSettings();
        donate();
        PreferenceScreen timer = edit(settings, "pref_timers_list_item_2");
        // The anomaly preferences edited below belong to type 10.
        assertTrue(change(timer.findPreference("config_timer_2_type"), "10"));
        // Each row holds a preference suffix, a refused input and the expected error text. Each
        // refusal opens an alert, which is dismissed before the next change.
        String[][] refused = {{"nb_rounds", "x", "Enter a whole number."}, {"nb_rounds", "24", "The rounds must fit in one day."},
                {"round_length", "10", "The measurement must be shorter than a round."},
                {"measure_length", "60", "The measurement must be shorter than a round."}};
        for (String[] value : refused) {
            change(timer.findPreference("config_timer_2_anomaly_" + value[0]), value[1]);
            assertEquals(value[2], shadowOf(alert()).getMessage());
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // Values within the rules are stored, and the round length's summary is given in minutes.
        change(timer.findPreference("config_timer_2_anomaly_nb_rounds"), "6");
        change(timer.findPreference("config_timer_2_anomaly_round_length"), "45");
        assertEquals("6", Prefs.getString(app, "config_timer_2_anomaly_nb_rounds", ""));
        assertEquals("45 minutes", timer.findPreference("config_timer_2_anomaly_round_length").getSummary());
    }

    @Test
    public void colourPickerStoresTheColourAndClearRestoresTheDefault() throws Exception {
        SettingsMainActivity settings = openSettings();
        donate();
        PreferenceScreen timer = edit(settings, "pref_timers_list_item_1");
        click(settings, find(timer, "Colour"));
        // The picker's bars are collected in layout order; the first three set the red, green and
        // blue values.
        List<SeekBar> bars = seekBars(alert().getWindow().getDecorView(), new ArrayList<>());
        bars.get(0).setProgress(255);
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(16);
        press(AlertDialog.BUTTON_POSITIVE);
        // The stored colour is ARGB with full alpha: red 255 is ff, green 0 is 00 and blue 16 is
        // 10, giving 0xffff0010. getTimerColor returns the same value.
        assertEquals(0xffff0010, Prefs.getInt(app, "config_timer_1_custom_color", 0));
        assertEquals(0xffff0010, Prefs.getTimerColor(app, "1"));

        click(settings, find(timer, "Colour"));
        // The neutral button clears the stored colour to 0, and getTimerColor then falls back to
        // the palette's main colour.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, Prefs.getInt(app, "config_timer_1_custom_color", -1));
        assertEquals(TimerView.paletteMainColor(app), Prefs.getTimerColor(app, "1"));
    }

    /**
     * Reads each named timer's position as an int, with 0 when unset, and returns the list in
     * List.toString form, for example [1, 2, 3].
     */
    private String positions(String... timers) {
        List<Integer> found = new ArrayList<>();
        for (String timer : timers) {
            found.add(Prefs.getIntFromString(app, "config_timer_" + timer + "_position", 0));
        }
        return found.toString();
    }

    /**
     * Returns the index of the top-level preference with the given key, or -1 if there is none.
     */
    private static int indexOf(SettingsMainActivity settings, String key) {
        PreferenceScreen root = settings.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (key.equals(root.getPreference(i).getKey())) return i;
        }
        return -1;
    }

    /**
     * Collects every SeekBar under view, depth-first in child order, into found, and returns
     * found.
     */
    private static List<SeekBar> seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
