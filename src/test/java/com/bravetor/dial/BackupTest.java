/*
 * Tests ConfigBackup through the settings export, the import screen, and direct calls. export
 * clicks the "export" preference, confirms the dialog, and reads the text from the ACTION_SEND
 * intent. importText starts ImportActivity with the text as a share and presses import. config()
 * snapshots every stored value except "_#ts" keys, so a state before export can be compared with
 * the state after import.
 */
package com.bravetor.dial;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static com.bravetor.dial.PhoneAppTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTestBase {
    private String export(SettingsMainActivity settings) {
        click(settings, settings.findPreference("export"));
        // Confirms the dialog that the export click opens; the share intent is only started after
        // that.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent shared = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ImportActivity importText(String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, share).setup().get();
        importer.clickImport(null);
        return importer;
    }

    @Test
    public void exportSharesTheConfigurationAndImportReadsItBack() throws Exception {
        SettingsMainActivity settings = openSettings();
        // Donating comes before the export, because while unpaid the export click opens the
        // "Supporters only" dialog instead.
        donate();
        PhoneAppTest.change(settings.findPreference("pref_allow_pause"), false);
        String text = export(settings);
        assertTrue(text.contains("Portal Burnout"));
        // The two-space indented form from exportConfig is what makes this exact substring appear.
        assertTrue(text.contains("\"pref_allow_pause\": false"));

        ImportActivity importer = importText(text);
        assertEquals("The configuration was imported.", shadowOf(alert()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(importer.isFinishing());
        assertFalse(Prefs.getBoolean(app, "pref_allow_pause", true));
    }

    @Test
    public void anImportedExportGivesBackTheSameSettings() {
        DeviceUtils.seedDefaultTimers(app);
        Prefs.setString(app, "config_timer_2_name", "Renamed");
        Prefs.setInt(app, "config_timer_1_custom_color", 0xff00ff00);
        Prefs.setLong(app, "config_timer_1_remaining_time", 1234L);
        Map<String, Object> before = config();
        String text = ConfigBackup.exportConfig();

        // These values are changed or added after the export. The import must undo all of them,
        // including keys that did not exist at export time and are only removed by the clearing
        // phase.
        Prefs.setString(app, "config_timer_2_name", "Changed");
        Prefs.setString(app, "cooldown_time", "100");
        Prefs.setString(app, "config_timer_8_id", "8");
        Prefs.setBoolean(app, "manual_show_hide", true);
        // an imported donation flag is not taken
        assertEquals(0, ConfigBackup.importConfig(app, text.replace("\"boolean\": {", "\"boolean\": {\"dntr\": true,")));
        // The maps match only if every value came back with its own type: the colour as Integer
        // and 1234L as Long.
        assertEquals(before, config());
        assertFalse(Prefs.getBoolean(app, "dntr", false));
    }

    @Test
    public void textThatIsNoConfigurationGivesTheErrorDialog() {
        Prefs.setString(app, "config_timer_0_name", "Mine");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("my timers");
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
        importer.clickLoad(null);
        assertEquals("my timers", ((EditText) importer.findViewById(R.id.importText)).getText().toString());
        importer.clickImport(null);
        assertEquals("The text is not a configuration.", shadowOf(alert()).getMessage());
        // Missing groups are refused with 1.
        assertEquals(1, ConfigBackup.importConfig(app, "{\"string\": {}}"));
        // A non-number in the int group is also refused with 1.
        assertEquals(1, ConfigBackup.importConfig(app, "{\"string\": {}, \"int\": {\"x\": \"abc\"}, \"long\": {}, \"boolean\": {}}"));
        // The refused texts left the stored name unchanged, because the parse phase writes
        // nothing.
        assertEquals("Mine", Prefs.getString(app, "config_timer_0_name", ""));
    }

    private Map<String, Object> config() {
        Map<String, Object> values = new HashMap<>(Prefs.getPrefs(app).getAll());
        // Timestamp keys are never exported, so they are left out of both sides of the comparison.
        values.keySet().removeIf(key -> key.endsWith("_#ts"));
        return values;
    }
}
