/*
 * Builds the settings screen from two XML preference resources, then adds a list of timers whose
 * settings live in shared preferences under keys "config_timer_<index>_<field>". Tapping a timer
 * row or the add row opens a sub-screen. showTimerEditor fills it with the common rows, and
 * populateTimerPreferences adds the rows for the timer's type. Dismissing the sub-screen rebuilds
 * the list through reloadTimerList. Timer order is kept as 1-based "_position" strings, which
 * moveTimerPosition and the delete handler keep contiguous. Each onResume runs a chain of prompts:
 * licence, permissions, faction, usage access, battery, overlay, then a one-time notice. A step
 * with nothing to ask calls the next one directly.
 */
package com.bravetor.dial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SettingsMainActivity extends PreferenceActivity {
	/**
	 * Holds the blocking startup prompt while it is up, and that prompt's buttons clear it.
	 * onPause finishes the activity whenever this is non-null. Leaving the app while one of these
	 * prompts is open therefore closes settings, and the chain starts again from the licence check
	 * on the next launch.
	 */
	private Dialog currentDialog = null;
	/**
	 * Stays false while onCreate builds the screen. The setServerEnabled call made from
	 * buildPreferences therefore never shows the progress dialog; only later toggles of the server
	 * switch can.
	 */
	private boolean activityCreated = false;
	/**
	 * Filled in onCreate and read by checkPermissions, which onResume reaches through
	 * checkLicence. The lifecycle runs onCreate first, so the list exists before it is used.
	 */
	private List<String> permissions;
	/**
	 * When true, checkPermissions leaves read-storage out of its request, so a refused prompt is
	 * not shown again. onCreate reloads it from a stored flag, which onRequestPermissionsResult
	 * sets on denial.
	 */
	private boolean storageRejected = true;
	/**
	 * These flags guard the usage, battery and overlay prompts against repeating while this
	 * instance lives. The overlay flag resets on either button and the usage flag on OK, so those
	 * prompts can return on a later resume while access is still missing. Skipping the usage
	 * prompt, or showing the battery prompt at all, leaves the flag set for the life of this
	 * instance.
	 */
	boolean usageDialogShown = false;
	boolean batteryDialogShown = false;
	boolean overlayDialogShown = false;

	/**
	 * Handles taps on the timer rows and the add row. Both are PreferenceScreens: the framework
	 * opens their sub-screen dialog before this listener runs, and the listener then empties that
	 * sub-screen and rebuilds it as an editor. Returning false lets the rest of the default click
	 * handling go on.
	 */
	private Preference.OnPreferenceClickListener timerClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A new timer takes the lowest free index from nextTimerIndex. Its "_id" key is only
			// written by showTimerEditor, so countTimers() does not count it yet, and the + 1 adds
			// its slot. With two timers saved, the position list offers 1 to 3.
			if (preference.hasKey() && preference.getKey().equals("pref_add_timer")) {
				PreferenceScreen s = (PreferenceScreen)preference;
				clearScreen(s);
				showTimerEditor(SettingsMainActivity.this, s, nextTimerIndex(getApplicationContext()), countTimers() + 1); // New timer goes after the existing ones
			}
			else if (preference.hasKey() && preference.getKey().startsWith("pref_timers_list_item_")) {
				PreferenceScreen s = (PreferenceScreen)preference;
				clearScreen(s);
				showTimerEditor(SettingsMainActivity.this, s, preference.getKey().replace("pref_timers_list_item_", ""), countTimers());
			}
			return false;
		}
	};

	/**
	 * Shared listener for the XML rows and for the timer rows bound through
	 * bindPreferenceListener. It refreshes summaries and validates durations and counts. Returning
	 * false refuses the change, so the framework keeps the old stored value; returning true lets
	 * the framework store the new one.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(final Preference preference, Object value) {
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				// A value whose text is "null" is logged and accepted, without touching the
				// summary or running the key handling below.
				if (stringValue == null || stringValue.equals("null")) {
					Log.e("Error 105","Retreived value is null. Skipping action.");
					return true;
				}
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// The summary shows the label that matches the value, or nothing when the value is
				// not among the entry values.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

				String key = preference.getKey();

				// A position change shifts the neighbouring timers first. moveTimerPosition also
				// writes this key, and returning true stores the same value once more.
				if (key.startsWith("config_timer_") && key.endsWith("_position")) {
					moveTimerPosition(key, Integer.parseInt(stringValue));
				}
				else if (key.equals("faction")) {
					// Faction values from 4 up need beta access; without it the change is refused
					// and the old choice stays. The switch then picks the icon from the value: "2"
					// gets the same icon as "0", while "4" or any value outside the listed cases
					// gets the default icon.
					if (Integer.parseInt(stringValue) >= 4) {
						if (!Application.checkBetaAccess(SettingsMainActivity.this)) return false;
					}
					switch (stringValue) {
						case "0":
						case "2": {
							preference.setIcon(R.drawable.resistance);
							break;
						}
						case "1": {
							preference.setIcon(R.drawable.enlightened);
							break;
						}
						case "3": {
							preference.setIcon(R.drawable.enlightened);
							break;
						}
						case "5": {
							preference.setIcon(R.drawable.resistance);
							break;
						}
						case "6": {
							preference.setIcon(R.drawable.enlightened);
							break;
						}
						default: {
							preference.setIcon(R.drawable.pnotn13);
							break;
						}
					}
				}
			}
			else if (preference instanceof RingtonePreference) {
				RingtonePreference ringtonePreference = (RingtonePreference)preference;
				// An empty string means no ringtone and shows the "none" summary. A URI that
				// RingtoneManager cannot turn into a ringtone shows the same summary; otherwise
				// the ringtone's own title is shown.
				if (stringValue.length() != 0) {
					Uri uri = Uri.parse(stringValue);
					Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
					if (ringtone == null) {
						ringtonePreference.setSummary(R.string.pref_none);
					}
					else {
						String name = ringtone.getTitle(getApplicationContext());
						ringtonePreference.setSummary(name);
					}
				}
				else {
					ringtonePreference.setSummary(R.string.pref_none);
				}
			}
			else {
				String key = preference.getKey();
				double time;

				// The three default durations must parse as a positive number. If the first parse
				// fails, it is retried with commas turned into dots, so "2,5" becomes "2.5". Text
				// that still fails, "0", or a negative value shows a warning toast and is refused.
				if (key.equals("cooldown_time") || key.equals("xm_time") || key.equals("burnout_time")) {
					try {
						time = Double.parseDouble(stringValue);
					}
					catch (Exception e) {
						try {
							stringValue = stringValue.replace(",", ".");
							time = Double.parseDouble(stringValue);
						}
						catch (Exception f) {
							Toast.makeText(getApplicationContext(), R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
							return false;
						}
					}
					try {
						if (time <= 0) {
							Toast.makeText(getApplicationContext(), R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
							return false;
						}
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
						return false;
					}
					// The value is written directly, so reloadTimerList, which reloads the cache
					// and rebuilds every row, already sees it when it recomputes the summaries.
					Prefs.setString(getApplicationContext(), preference.getKey(), stringValue);
					reloadTimerList(); // This will update remaining time
					// Only the comma case gets here. The field and summary show "2.5", and the
					// false return stops the framework from storing "2,5" over the value just
					// written.
					if (!stringValue.equals(value.toString())) { // keep the converted value, not the typed one
						((EditTextPreference)preference).setText(stringValue);
						preference.setSummary(stringValue);
						return false;
					}
				}
				else if (key.equals("default_hack_count")) {
					try {
						int count = Integer.parseInt(stringValue);
						if (count <= 0) {
							Toast.makeText(getApplicationContext(), R.string.pref_timer_custom_hack_count, Toast.LENGTH_LONG).show();
							return false;
						}
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.pref_timer_custom_hack_count, Toast.LENGTH_LONG).show();
						return false;
					}
					Prefs.setString(getApplicationContext(), preference.getKey(), stringValue);
					reloadTimerList();
				}
				// Every key not handled above, and every accepted duration or count, ends with its
				// raw text as the summary.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Appends one timer row to the root screen. The stored type chooses the summary and icon:
	 * duration types show remaining time, type 4 shows the computed hack count, types 10 and 11
	 * show the anomaly start time, and types 5 to 8 show fixed text. A type outside 0 to 12 keeps
	 * the heatsink icon and gets no summary. When Application.donated is set, the icon is tinted
	 * with the timer's own colour.
	 */
	private void addTimerItem(String timerIndex, String title) {
		PreferenceScreen timer = getPreferenceManager().createPreferenceScreen(this);
		timer.setTitle(title);
		timer.setKey("pref_timers_list_item_" + timerIndex);
		int type = Prefs.getIntFromString(this, "config_timer_" + timerIndex + "_type", 0);
		int iconId = R.drawable.heatsink;
		switch (type) {
			case 0:
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
				break;
			case 1:
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
				iconId = R.drawable.xm;
				break;
			case 2:
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
				iconId = R.drawable.burnout;
				break;
			case 3:
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
				iconId = R.drawable.timer;
				break;
			case 4:
				// buildTimerSpec is built from the stored keys on each call, and only its count
				// field is shown.
				timer.setSummary(Long.toString(Prefs.buildTimerSpec(this, "config_timer_" + timerIndex).count));
				iconId = R.drawable.multihack;
				break;
			case 5:
				timer.setSummary(R.string.pref_summary_basic_counter);
				iconId = R.drawable.basic_counter;
				break;
			case 6:
				timer.setSummary(R.string.pref_summary_cycle5);
				iconId = R.drawable.cycle5;
				break;
			case 7:
				timer.setSummary(R.string.pref_summary_cycle175);
				iconId = R.drawable.cycle175;
				break;
			case 8:
				timer.setSummary("24:00:00");
				iconId = R.drawable.sojourner;
				break;
			case 9:
				// Joins the remaining time, a dash, the hack count and a label into one line, the
				// same text the super cooldown editor shows in its calculated row.
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex) + " - " + Long.toString(Prefs.buildTimerSpec(this, "config_timer_" + timerIndex).count) + " " + getResources().getString(R.string.pref_timer_super_cooldown_calculated_hacks));
				iconId = R.drawable.super_cooldown;
				break;
			case 10:
				timer.setSummary(formatAnomalyTime(this, timerIndex));
				iconId = R.drawable.anomaly;
				break;
			case 11:
				timer.setSummary(formatAnomalyTime(this, timerIndex));
				iconId = R.drawable.virus;
				break;
			case 12:
				timer.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
				iconId = R.drawable.fracker;
				break;
		}
		if (Application.donated) {
			Drawable d = DeviceUtils.tintDrawable(this, iconId, Prefs.getTimerColor(this, timerIndex));
			timer.setIcon(d);
		}
		else {
			timer.setIcon(iconId);
		}
		timer.setOnPreferenceClickListener(timerClickListener);
		// The child makes this row a sub-screen. timerClickListener clears the child before it
		// builds the editor.
		timer.addPreference(new Preference(this));
		getPreferenceScreen().addPreference(timer);
	}

	/**
	 * Rebuilds the timer part of the root screen: reload the cache, drop the old rows, add the add
	 * row, then add one row per timer in position order. Each "_id" key holds its timer's index.
	 * Positions are mapped to indexes in a table, which is read for 1 up to the table's size. The
	 * list therefore depends on positions forming exactly 1..n without repeats. Example: timer "3"
	 * at position 1 and timer "1" at position 2 appear as timer 3, then timer 1.
	 */
	private void reloadTimerList() {
		Prefs.reloadCache(this);
		removeTimerItems();
		// "Add timer" first
		PreferenceScreen endScreen = getPreferenceManager().createPreferenceScreen(this);
		endScreen.setTitle(R.string.pref_title_add_timer);
		endScreen.setKey("pref_add_timer");
		endScreen.setIcon(R.drawable.add_timer);
		endScreen.setOnPreferenceClickListener(timerClickListener);
		endScreen.addPreference(new Preference(this));
		getPreferenceScreen().addPreference(endScreen);

		// Then existing ones
		Map<String, ?> allPrefs = Prefs.getPrefs(this).getAll();
		Hashtable<String, String> timers = new Hashtable<>();
		for (String key : allPrefs.keySet()) {
			if (key.startsWith("config_timer_") && key.endsWith("_id")) {
				String value = (String)allPrefs.get(key);
				// A timer with no stored position counts as position 1.
				String position = Integer.toString(Prefs.getIntFromString(this, "config_timer_" + value + "_position", 1));
				timers.put(position, value);
			}
		}
		// Then rebuild timer list in correct order
		for (int i = 1; i <= timers.size(); i++) {
			String timerIndex = timers.get(Integer.toString(i));
			addTimerItem( timerIndex,
					Prefs.getString(this, "config_timer_" + timerIndex + "_name", "") );
		}
	}

	/**
	 * Adds the delete row to a timer's editor. After confirmation, it removes every key of that
	 * timer and moves each later timer up one position. The prefix ends with an underscore, so
	 * deleting timer "1" leaves the "config_timer_10_" keys alone. Example: deleting position 2 of
	 * 1, 2, 3 leaves 1 and 2.
	 */
	private void addDeleteItem(final Context context, final PreferenceScreen screen, final String timerIndex) {
		Preference pDelete = new Preference(context);
		pDelete.setKey("config_timer_" + timerIndex + "_delete");
		pDelete.setTitle(R.string.pref_timer_delete);
		pDelete.setIcon(R.drawable.delete);
		screen.addPreference(pDelete);
		pDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Ask confirmation
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMainActivity.this);
				builder.setMessage(R.string.pref_timer_delete_dialog).setCancelable(true);

				// Set up the buttons
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@SuppressLint("CommitPrefEdits")
					public void onClick(DialogInterface dialog, int which) {
						int deletedItemPosition = Prefs.getIntFromString(getApplicationContext(), "config_timer_" + timerIndex + "_position", 0); // Get position of deleted item
						SharedPreferences prefs = Prefs.getPrefs(getApplicationContext());
						Map<String, ?> prefsMap = prefs.getAll(); // Copy all preferences before editing
						SharedPreferences.Editor editor = prefs.edit();
						for (String key : prefsMap.keySet()) {
							if (key.startsWith("config_timer_" + timerIndex + "_")) {
								editor.remove(key);
								continue;
							}
							if (key.startsWith("config_timer_") && key.endsWith("_position")) { // Move position. Position ranges from 1 to n
								String stringValue = (String)prefsMap.get(key);
								// A position whose text is "null" is logged and ends the scan.
								// Edits collected before it are still committed below.
								if (stringValue == null || stringValue.equals("null")) {
									Log.e("Error 106","Retreived value is null. Skipping item management");
									break;
								}
								int position = Integer.parseInt(stringValue);
								// Only timers after the deleted one move. With position 2 deleted,
								// position 3 is rewritten as "2" and position 1 stays.
								if (position > deletedItemPosition) {
									position--;
									editor.putString(key, Integer.toString(position));
								}
							}
						}
						// commit writes synchronously, so the cache reload right after it, and the
						// list rebuild triggered by the dismissal, both see the removal.
						editor.commit();
						Prefs.reloadCache(getApplicationContext());
						// Dismissing the timer sub-screen runs the dismiss listener set in
						// showTimerEditor, which rebuilds the list without the deleted row.
						screen.getDialog().dismiss();
						dialog.dismiss();
						SyncerPhone.pushConfigToWear();
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create();

				builder.show();
				return false;
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// Keeps a single pane. Since onBuildHeaders adds no headers, the activity shows the
		// preference screen built in onCreate.
		return false;
	}

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 */
	private void bindPreferenceSummary(Preference preference) {
		bindPreferenceListener(preference, true);
	}

	/**
	 * With callOnce, the listener runs right away on the stored value read as a string ("" when
	 * nothing is stored), so the summary and icon match the stored state on open. This suits only
	 * preferences stored as strings. The timer name passes false and only gets the listener.
	 */
	private void bindPreferenceListener(Preference preference, boolean callOnce) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		if (callOnce) {
			SharedPreferences prefs = Prefs.getPrefs(this);
			preferenceChangeListener.onPreferenceChange(preference, prefs.getString(preference.getKey(), ""));
		}
	}

	/**
	 * Checks the overlay app op through a method looked up by reflection. It passes the uid from
	 * Binder.getCallingUid(), which outside a binder call is this process's own uid. Any failure
	 * in the lookup, the call or the cast is caught, and the result stays false.
	 */
	public static boolean canDrawOverlaysLegacy(Context context) {
		boolean result = false;

		try {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
			//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});

			result = AppOpsManager.MODE_ALLOWED == mode;

		}
		catch (Exception e) {
		}
		return result;
	}

	private void showFactionDialog() {
		// Shown only when no faction was ever chosen and the stored faction is still "0";
		// otherwise the chain goes straight to the usage access check. The dialog cannot be
		// cancelled, so the user must pick one of the two choices to continue.
		if (!Prefs.getBoolean(this, "pref_faction_selected", false) && Prefs.getIntFromString(this, "faction", 0) == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.pref_choose_faction_title);
			builder.setMessage(R.string.pref_choose_faction_text);
			builder.setCancelable(false);

			// Set up the buttons
			builder.setPositiveButton(R.string.pref_choose_faction_blue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					// Each choice stores the faction and the chosen flag, sets the list row's
					// value and runs the shared listener on it, so the summary and icon update at
					// once. It then pushes the configuration and continues the chain.
					Prefs.setString(getApplicationContext(), "faction", "0");
					Prefs.setBoolean(getApplicationContext(), "pref_faction_selected", true);
					ListPreference p = (ListPreference)findPreference("faction");
					p.setValue("0");
					preferenceChangeListener.onPreferenceChange(p, "0");
					SyncerPhone.pushConfigToWear();
					checkUsageAccess();
				}
			});

			builder.setNegativeButton(R.string.pref_choose_faction_green, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					Prefs.setString(getApplicationContext(), "faction", "1");
					Prefs.setBoolean(getApplicationContext(), "pref_faction_selected", true);
					ListPreference p = (ListPreference)findPreference("faction");
					p.setValue("1");
					preferenceChangeListener.onPreferenceChange(p, "1");
					SyncerPhone.pushConfigToWear();
					checkUsageAccess();
				}
			});

			currentDialog = builder.create();
			AlertDialog dialog = builder.show();
			// The buttons exist only once the dialog is shown, so their icons are set after
			// show(). The null checks cover a missing button.
			Button blue = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (blue != null)
				blue.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.resistance), null, null, null);
			Button green = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (green != null)
				green.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.enlightened), null, null, null);
		}
		else {
			checkUsageAccess();
		}
	}

	private void clearScreen(PreferenceScreen screen) {
		// Removes from the end, so the indexes still to be visited stay valid as the count
		// shrinks.
		for (int i = screen.getPreferenceCount() - 1; i >= 0; i--)
			screen.removePreference(screen.getPreference(i));
	}

	/**
	 * Removes only the rows that reloadTimerList added, found by their keys. Rows from the XML
	 * resources and keyless rows stay.
	 */
	private void removeTimerItems() {
		PreferenceScreen root = getPreferenceScreen();
		for (int i = root.getPreferenceCount() - 1; i >= 0; i--) {
			Preference item = root.getPreference(i);
			String key = item.getKey();
			if (key != null && (key.startsWith("pref_timers_list_item_") || key.equals("pref_add_timer"))) {
				root.removePreference(item);
			}
		}
	}

	/**
	 * Only keyed rows are examined, so the keyless colour row also survives. That keeps it in
	 * place across type changes along with the four kept rows.
	 */
	private void removeTimerSubPreferences(PreferenceScreen timerScreen) {
		for (int i = timerScreen.getPreferenceCount() - 1; i >= 0; i--) {
			Preference item = timerScreen.getPreference(i);
			if (item.hasKey()) {
				String key = item.getKey();
				// Keep:
				// _name
				// _visible
				// _type
				// _position
				if (!(key.endsWith("_name") || key.endsWith("_visible") || key.endsWith("_type") || key.endsWith("_position")))
					timerScreen.removePreference(item);
			}
		}
	}

	private void checkUsageAccess() {
		// With manual show/hide on, the usage check is skipped and the chain moves on to battery
		// optimisation. Otherwise the prompt appears when DeviceUtils.checkOwnProcessesOnly
		// returns true and usage access is missing; in every other case the chain continues.
		// Neither button continues the chain, so the battery check waits for the next resume.
		if (!Prefs.getBoolean(this, "manual_show_hide", false)) {
			if (!usageDialogShown && DeviceUtils.checkOwnProcessesOnly((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))) {
				if (!hasUsageStatsPermission()) {
					usageDialogShown = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(R.string.pref_android_m_title);
					builder.setMessage(R.string.pref_android_m_text);
					builder.setCancelable(false);

					// Set up the buttons
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							currentDialog = null;
							// If the system usage access screen cannot be opened, the fallback
							// dialog switches to manual show/hide instead.
							try {
								usageDialogShown = false;
								Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
							}
							catch (Exception e) {
								showNoUsageAccessDialog();
								dialog.dismiss();
							}
						}
					});
					builder.setNegativeButton(R.string.pref_android_m_skip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							currentDialog = null;
							dialog.dismiss();
						}
					});

					currentDialog = builder.create();
					builder.show();
				}
				else {
					checkBatteryOptimization();
				}
			}
			else {
				checkBatteryOptimization();
			}
		}
		else {
			checkBatteryOptimization();
		}
	}

	private void checkBatteryOptimization() {
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		String packageName = getPackageName();

		// Asks once per instance, on API 23 and up, when the app is still under battery
		// optimisation; the request intent names this package. The dialog has only OK, cannot be
		// cancelled, and does not continue the chain, so the overlay check runs on the next
		// resume. If the request screen cannot be opened, the usage access fallback dialog is
		// reused.
		if (!batteryDialogShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
			batteryDialogShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.pref_android_battery_title);
			builder.setMessage(R.string.pref_android_battery_text);
			builder.setCancelable(false);

			// Set up the buttons
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					try {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
						startActivity(intent);
						dialog.dismiss();
					}
					catch (Exception e) {
						showNoUsageAccessDialog();
						dialog.dismiss();
					}
				}
			});

			currentDialog = builder.create();
			builder.show();
		}
		else {
			checkOverlayPermission();
		}
	}

	private void checkOverlayPermission() {
		// Prompts while drawing overlays is not allowed. OK opens the system overlay page for this
		// package, or an explanation if that page cannot be opened. Ignore moves on to the
		// one-time notice.
		if (!overlayDialogShown && !canDrawOverlays()) {
			overlayDialogShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.pref_android_overlay_title);
			builder.setMessage(R.string.pref_android_overlay_text);
			builder.setCancelable(false);

			// Set up the buttons
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					try {
						overlayDialogShown = false;
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivity(intent);
						dialog.dismiss();
					}
					catch (Exception e) {
						showNoOverlayDialog();
						dialog.dismiss();
					}
				}
			});

			builder.setNegativeButton(R.string.pref_android_overlay_button_ignore, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					overlayDialogShown = false;
					dialog.dismiss();
					showOptimusDialog();
				}
			});

			currentDialog = builder.create();
			builder.show();
		}
		else {
			showOptimusDialog();
		}
	}

	/**
	 * Shown when the overlay settings page cannot be opened. It only closes and continues nothing.
	 */
	private void showNoOverlayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.pref_android_no_overlay_ui_title);
		builder.setMessage(R.string.pref_android_no_overlay_ui_text);
		builder.setCancelable(false);

		// Set up the buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				currentDialog = null;
				dialog.dismiss();
			}
		});

		currentDialog = builder.create();
		builder.show();
	}

	/**
	 * Shown when a system page for usage access or battery optimisation cannot be opened. OK ticks
	 * manual show/hide. setChecked does not run the checkbox's change listener, so
	 * setManualShowHide is called to store the flag, post the event and show its notice.
	 */
	private void showNoUsageAccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.pref_android_no_usage_access_ui_title);
		builder.setMessage(R.string.pref_android_no_usage_access_ui_text);
		builder.setCancelable(false);

		// Set up the buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				currentDialog = null;
				dialog.dismiss();
				// Check manual show hide, do what it would do
				((CheckBoxPreference)findPreference("manual_show_hide")).setChecked(true);
				setManualShowHide(true);
			}
		});

		currentDialog = builder.create();
		builder.show();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean hasUsageStatsPermission() {
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("InflateParams")
	private void showOptimusDialog() {
		// Shown until its button is pressed. The dialog cannot be cancelled, so the stored flag is
		// set exactly when the user closes it, and the notice never returns after that. The
		// no-title feature must be requested before setContentView.
		if (!Prefs.getBoolean(this, "optimus_dialog_displayed", false)) {
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.optimus_dialog, null);
			Button dialogButton = dialogView.findViewById(R.id.optimus_dialog_button);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.setBoolean(SettingsMainActivity.this, "optimus_dialog_displayed", true);
					dialog.dismiss();
				}
			});
			dialog.setContentView(dialogView);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Turning the option on first shows an informational dialog. Either way the flag is stored,
	 * and EventHub event 106 is posted after the write.
	 */
	private void setManualShowHide(boolean b) {
		if (b) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pref_manual_show_hide_dialog_title);
			builder.setMessage(R.string.pref_manual_show_hide_dialog_message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create();

			builder.show();

		}
		Prefs.setBoolean(this, "manual_show_hide", b);
		EventHub.post(106, null);
	}

	/**
	 * Formats an hour and minute as a time of day in the device's format, using today's date with
	 * seconds set to zero. For example, 14 and 5 give "14:05" or "2:05 PM", depending on the
	 * 24-hour setting.
	 */
	private static String formatTime(Context context, int hour, int minute) {
		Date d = new Date();
		d.setHours(hour);
		d.setMinutes(minute);
		d.setSeconds(0);

		return DateUtils.formatDateTime(context, d.getTime(), DateUtils.FORMAT_SHOW_TIME);
	}

	private static String formatAnomalyTime(Context context, String indexTimer) {
		// An unset hour and minute both default to 0, so a timer with no start time shows
		// midnight.
		return formatTime(context, Prefs.getInt(context, "config_timer_" + indexTimer + "_anomaly_hour", 0), Prefs.getInt(context, "config_timer_" + indexTimer + "_anomaly_minute", 0));
	}

	/**
	 * Draws a square of the given colour, 32 dp on a side, scaled by the screen density; at
	 * density 2.0 the bitmap is 64 by 64 pixels. It serves as the colour row's icon.
	 */
	final Drawable createColorIcon(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		final float density = getResources().getDisplayMetrics().density;
		final int size = (int)(32 * density);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(b);
		can.drawColor(color);
		return new BitmapDrawable(getResources(), b);
	}

	@SuppressLint("CommitPrefEdits")
	private String nextTimerNumber(Context context) {
		// Get/increment global timer number
		String timerNumber;
		SharedPreferences prefs = Prefs.getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		long uniqueNumber = prefs.getLong("timer_unique_number", 1);
		timerNumber = Long.toString(uniqueNumber);
		uniqueNumber++;
		editor.putLong("timer_unique_number", uniqueNumber);
		editor.commit();
		Prefs.reloadCache(getApplicationContext());
		return timerNumber;
	}

	/**
	 * Returns the lowest index with no "_id" key, so indexes freed by deletion are reused: with
	 * timers 1, 2 and 4 it returns "3". The index becomes part of every key of the new timer.
	 */
	private String nextTimerIndex(Context context) {
		// First free timer index.
		// This timer index is used for preference keys.
		String timerIndex;
		Map<String, ?> allPrefs = Prefs.getPrefs(context).getAll();
		int uniqueIndex = 1;
		while (allPrefs.containsKey("config_timer_" + uniqueIndex + "_id"))
			uniqueIndex++;
		timerIndex = Integer.toString(uniqueIndex);
		return timerIndex;
	}

	/**
	 * Counts keys of the form "config_timer_<x>_id". The count equals the highest valid position.
	 */
	private int countTimers() {
		// Count timers by their "_id" keys
		Map<String, ?> allPrefs = Prefs.getPrefs(getApplicationContext()).getAll();
		int count = 0;
		for (String key : allPrefs.keySet()) {
			if (key.startsWith("config_timer_") && key.endsWith("_id")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Offers to open the store page for the package name from DeviceUtils. It is shown when the
	 * position overlay is requested and DeviceUtils.isAppInstalled returns false; cancel just
	 * closes it.
	 */
	private void showNeedGameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMainActivity.this);
		builder.setMessage(R.string.need_game_text);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.need_game_title);
		builder.setCancelable(false);

		// Set up the buttons
		builder.setPositiveButton(R.string.need_game_install, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DeviceUtils.getIngressPackage()));
				startActivity(browserIntent);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create();

		builder.show();
	}

	private void setMultihackIcon(Preference preference, int selectedRarity) {
		// Maps a multihack slot value to its icon: 4 common, 8 rare, 12 very rare, and anything
		// else the empty-slot icon.
		preference.setIcon(selectedRarity != 4 ? (selectedRarity != 8 ? (selectedRarity != 12 ? R.drawable.no_multihack : R.drawable.very_rare_multihack) : R.drawable.rare_multihack) : R.drawable.common_multihack);
	}

	private void setHeatsinkMultihackIcon(Preference preference, int selectedRarity) {
		// Maps super cooldown slots, which hold either kind: 4, 8 and 12 pick multihack icons, 20,
		// 50 and 70 pick heatsink icons, and anything else the empty icon.
		preference.setIcon(selectedRarity != 4 ? (selectedRarity != 8 ? (selectedRarity != 12 ? (selectedRarity != 20 ? (selectedRarity != 50 ? (selectedRarity != 70 ? R.drawable.no_heatsink_multihack : R.drawable.very_rare_heatsink) : R.drawable.rare_heatsink) : R.drawable.common_heatsink) : R.drawable.very_rare_multihack) : R.drawable.rare_multihack) : R.drawable.common_multihack);
	}

	private void setHeatsinkIcon(Preference preference, int selectedRarity) {
		// Maps heatsink values 20, 50 and 70 to common, rare and very rare. Anything else, "0"
		// included, gets the empty-slot icon.
		preference.setIcon(selectedRarity != 20 ? (selectedRarity != 50 ? (selectedRarity != 70 ? R.drawable.no_heatsink : R.drawable.very_rare_heatsink) : R.drawable.rare_heatsink) : R.drawable.common_heatsink);
	}

	/**
	 * Replaces a timer editor's type-specific rows. It first removes rows found by key anywhere in
	 * the hierarchy. removeTimerSubPreferences then clears any other keyed rows except the four
	 * common ones. Finally it adds the rows for the stored type, with the delete row last. Types
	 * 5, 6, 7, 12 and any unlisted type get only the delete row. It runs when the editor opens and
	 * after each type change.
	 */
	private void populateTimerPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
// All preferences which can be left displayed depending on timer type:
		String[] prefs = new String[]{"config_timer_" + timerIndex + "_calculated_time",
				"config_timer_" + timerIndex + "_xm_burnout_time",
				"config_timer_" + timerIndex + "_heatsink_1", "config_timer_" + timerIndex + "_heatsink_2",
				"config_timer_" + timerIndex + "_heatsink_3", "config_timer_" + timerIndex + "_heatsink_4",
				"config_timer_" + timerIndex + "_calculated_hacks",
				"config_timer_" + timerIndex + "_multihack_1", "config_timer_" + timerIndex + "_multihack_2", "config_timer_" + timerIndex + "_multihack_3", "config_timer_" + timerIndex + "_multihack_4",
				"config_timer_" + timerIndex + "_custom_duration", "config_timer_" + timerIndex + "_custom_duration_format", "config_timer_" + timerIndex + "_delete",
				"config_timer_" + timerIndex + "_anomaly_time", "config_timer_" + timerIndex + "_anomaly_nb_rounds", "config_timer_" + timerIndex + "_anomaly_round_length", "config_timer_" + timerIndex + "_anomaly_measure_length"};
		for (String pref : prefs) {
			Preference p = findPreference(pref);
			if (p != null) timerScreen.removePreference(p);
		}

		int type = Prefs.getIntFromString(this, "config_timer_" + timerIndex + "_type", 0);
		removeTimerSubPreferences(timerScreen);
		switch (type) {
			default: // Types without extra settings
				break;
			case 0: {
				addHeatsinkPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 1:
			case 2: {
				addXmBurnoutPreference(context, timerScreen, timerIndex);
				break;
			}
			case 3: {
				addCustomDurationPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 4: {
				addMultihackPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 8: {
				addSojournerPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 9: {
				addSuperCooldownPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 10: {
				addAnomalyPreferences(context, timerScreen, timerIndex);
				break;
			}
			case 11: {
				addVirusImmunityPreference(context, timerScreen, timerIndex);
				break;
			}
		}
		addDeleteItem(context, timerScreen, timerIndex);
	}

	/**
	 * Update preference key and other keys considering timer list
	 * This happens when a preference which has negative effects on other timers is changed. For example, if timer A is on top and has position 1, A is modified
	 * and mast be moved to position 2, then timer B which before had position 2, is now on top and has position 1. No value were changed,
	 * and no key were changed during operation, but position must be up-to-date. If not, position might be identical for both A and B, which is not acceptable.
	 */
	private void moveTimerPosition(String key, int newPosition) {
		Map<String, ?> allPrefs = Prefs.getPrefs(this).getAll();
		Hashtable<String, String> timers = new Hashtable<>();
		// -1 means no timer owns the key; the loop replaces it with the stored position of the
		// timer that does.
		int oldPosition = -1;
		for (String s : allPrefs.keySet()) {
			if (s.startsWith("config_timer_") && s.endsWith("_id")) {
				String indexTimer = (String)allPrefs.get(s);
				String ik = "config_timer_" + indexTimer + "_position";
				int position = Prefs.getIntFromString(this, ik, 1);
				if (key.equals(ik)) oldPosition = position;
				timers.put(Integer.toString(position), indexTimer); // Collect until we know oldPosition
			}
		}
		if (oldPosition == -1) return; // Shouldn't happen
		if (oldPosition > newPosition) { // ie. item moved from 3 to 1. 2 should become 3 and 1 should become 2.
			for (int i = newPosition; i < oldPosition; i++) {
				String timerIndex = timers.get(Integer.toString(i));
				String destKey = "config_timer_" + timerIndex + "_position";
				Prefs.setString(this, destKey, Integer.toString(i + 1));
			}
		}
		else if (oldPosition < newPosition) { // ie. item is moved from 1 to 2 or 3. Only timers from 2 to 2 or 2 to 3 must be updated, and they should eat 1 each.
			for (int i = oldPosition + 1; i <= newPosition; i++) {
				String timerIndex = timers.get(Integer.toString(i));
				String destKey = "config_timer_" + timerIndex + "_position";
				Prefs.setString(this, destKey, Integer.toString(i - 1));
			}
		}
		Prefs.setString(this, key, Integer.toString(newPosition));
	}

	/**
	 * Builds the anomaly rows: a start time set with a time picker, and three numeric fields. Each
	 * field is checked against the stored values of the others. Rounds times round length must
	 * stay below 1440, and the measure length must stay below the round length. With the defaults,
	 * 4 rounds of 60 give 240 and pass; 25 rounds of 60 give 1500 and are refused.
	 */
	private void addAnomalyPreferences(Context context, final PreferenceScreen timerScreen, final String timerIndex) {
		// Anomaly start time
		final Context lContext = context;
		final Preference pTime = new Preference(context);
		pTime.setTitle(R.string.pref_anomaly_start_time);
		pTime.setKey("config_timer_" + timerIndex + "_anomaly_time");
		String s = formatTime(context, Prefs.getInt(context, "config_timer_" + timerIndex + "_anomaly_hour", 0), Prefs.getInt(context, "config_timer_" + timerIndex + "_anomaly_minute", 0));
		pTime.setSummary(s);
		pTime.setIcon(R.drawable.timer);
		// Stores the picked hour and minute as ints under their own keys. formatAnomalyTime and
		// the picker's starting values read them back.
		final TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Prefs.setInt(lContext, "config_timer_" + timerIndex + "_anomaly_hour", hourOfDay);
				Prefs.setInt(lContext, "config_timer_" + timerIndex + "_anomaly_minute", minute);
				pTime.setSummary("Time: " + formatTime(lContext, hourOfDay, minute));
			}
		};
		pTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker opens on the stored time, midnight if none is stored, in 12- or
				// 24-hour mode following the device setting.
				TimePickerDialog tpd = new TimePickerDialog(lContext, t, Prefs.getInt(lContext, "config_timer_" + timerIndex + "_anomaly_hour", 0), Prefs.getInt(lContext, "config_timer_" + timerIndex + "_anomaly_minute", 0), DateFormat.is24HourFormat(lContext));
				tpd.show();
				return false;
			}
		});
		timerScreen.addPreference(pTime);
		final Resources r = getResources();

		// Anomaly rounds number
		final EditTextPreference pRounds = new EditTextPreference(context);
		pRounds.setTitle(R.string.pref_timer_anomaly_nb_rounds_title);
		pRounds.setKey("config_timer_" + timerIndex + "_anomaly_nb_rounds");
		pRounds.setDefaultValue(Integer.toString(4));
		pRounds.getEditText().setSelectAllOnFocus(true);
		pRounds.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		pRounds.setSummary(Prefs.getString(this, pRounds.getKey(), Integer.toString(4)));
		timerScreen.addPreference(pRounds);
		pRounds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String newValueStr = newValue.toString();
				try {
					int rounds = Integer.parseInt(newValueStr);
					int roundLength = Prefs.getIntFromString(pref.getContext(), "config_timer_" + timerIndex + "_anomaly_round_length", 60);
					// Uses the stored round length, 60 if none is stored. A value that is not a
					// whole number shows the integer error instead.
					if (rounds * roundLength >= 1440) {
						showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_length);
						return false;
					}
				}
				catch (NumberFormatException e) {
					showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_integer);
					return false;
				}
				// The listener writes the value and summary itself and returns false, so the
				// framework does not store the text a second time.
				pRounds.setSummary(newValueStr);
				Prefs.setString(pref.getContext(), pref.getKey(), newValueStr);
				return false;
			}
		});

		// Round length
		final EditTextPreference pRound = new EditTextPreference(context);
		pRound.setTitle(R.string.pref_timer_anomaly_round_length_title);
		pRound.setKey("config_timer_" + timerIndex + "_anomaly_round_length");
		pRound.setDefaultValue(Integer.toString(60));
		pRound.getEditText().setSelectAllOnFocus(true);
		pRound.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		pRound.setSummary(String.format(r.getString(R.string.pref_timer_anomaly_time_summary), Prefs.getString(this, pRound.getKey(), Integer.toString(60))));
		timerScreen.addPreference(pRound);
		pRound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String newValueStr = newValue.toString();
				try {
					int roundLength = Integer.parseInt(newValueStr);
					int rounds = Prefs.getIntFromString(pref.getContext(), "config_timer_" + timerIndex + "_anomaly_nb_rounds", 4);
					// A new round length must keep the product with the stored round count below
					// 1440 and stay above the stored measure length, 10 if none. 60 with a measure
					// of 10 passes; 10 with a measure of 10 is refused.
					if (rounds * roundLength >= 1440) {
						showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_length);
						return false;
					}
					int measureLength = Prefs.getIntFromString(pref.getContext(), "config_timer_" + timerIndex + "_anomaly_measure_length", 10);
					if (roundLength <= measureLength) {
						showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_measure_length);
						return false;
					}
				}
				catch (NumberFormatException e) {
					showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_integer);
					return false;
				}
				pRound.setSummary(String.format(r.getString(R.string.pref_timer_anomaly_time_summary), newValueStr));
				Prefs.setString(pref.getContext(), pref.getKey(), newValueStr);
				return false;
			}
		});

		// Measure length
		final EditTextPreference pMeasure = new EditTextPreference(context);
		pMeasure.setTitle(R.string.pref_timer_anomaly_measure_length_title);
		pMeasure.setKey("config_timer_" + timerIndex + "_anomaly_measure_length");
		pMeasure.setDefaultValue(Integer.toString(10));
		pMeasure.getEditText().setSelectAllOnFocus(true);
		pMeasure.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		pMeasure.setSummary(String.format(r.getString(R.string.pref_timer_anomaly_time_summary), Prefs.getString(this, pMeasure.getKey(), Integer.toString(10))));
		timerScreen.addPreference(pMeasure);
		pMeasure.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String newValueStr = newValue.toString();
				try {
					int measureLength = Integer.parseInt(newValueStr);
					int roundLength = Prefs.getIntFromString(pref.getContext(), "config_timer_" + timerIndex + "_anomaly_round_length", 60);
					// The measure length must be strictly shorter than the stored round length, 60
					// if none is stored: 59 passes, 60 is refused.
					if (measureLength >= roundLength) {
						showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_measure_length);
						return false;
					}
				}
				catch (NumberFormatException e) {
					showErrorDialog(R.string.pref_timer_anomaly_dialog_error_title, R.string.pref_timer_anomaly_dialog_error_integer);
					return false;
				}
				pMeasure.setSummary(String.format(r.getString(R.string.pref_timer_anomaly_time_summary), newValueStr));
				Prefs.setString(pref.getContext(), pref.getKey(), newValueStr);
				return false;
			}
		});
	}

	/**
	 * Builds a multihack timer's rows: a disabled row showing the computed hack count, and four
	 * slot lists. A slot change stores its value, updates the slot icon and recomputes the count,
	 * so the count row reflects the new slot at once.
	 */
	private void addMultihackPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
		// Calculated hacks
		final Preference pCalculatedHacks = new Preference(context);
		pCalculatedHacks.setTitle(R.string.pref_counter_calculated_hacks);
		pCalculatedHacks.setKey("config_timer_" + timerIndex + "_calculated_hacks");
		pCalculatedHacks.setSummary(Long.toString(Prefs.buildTimerSpec(this, "config_timer_" + timerIndex).count));
		pCalculatedHacks.setEnabled(false);
		timerScreen.addPreference(pCalculatedHacks);

		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String stringValue = newValue.toString();
				if (stringValue == null || stringValue.equals("null")) {
					Log.e("Error 103","Retreived value is null. Falling back to \"0\".");
					stringValue = "0";
				}
				ListPreference listPreference = (ListPreference)pref;
				int index = listPreference.findIndexOfValue(stringValue);
				pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				// Stored before the count is rebuilt below, since buildTimerSpec receives only the
				// context and a key prefix.
				Prefs.setString(getApplicationContext(), pref.getKey(), stringValue);
				int selectedRarity = Integer.parseInt(stringValue);
				setMultihackIcon(pref, selectedRarity);
				// Update calculated hacks
				pCalculatedHacks.setSummary(Long.toString(Prefs.buildTimerSpec(getApplicationContext(), "config_timer_" + timerIndex).count));
				// Returning true lets the ListPreference keep the new value as well.
				return true;
			}
		};

		for (int i = 1; i < 5; i++) {
			ListPreference p = new ListPreference(context);
			p.setTitle(getString(R.string.pref_timer_multihack) + " " + i);
			p.setKey("config_timer_" + timerIndex + "_multihack_" + i);
			p.setEntries(R.array.pref_timer_multihack_type_strings);
			p.setEntryValues(R.array.pref_timer_multihack_type_values);
			p.setDefaultValue("0");
			// A slot with no stored value starts at "0", and the matching list label becomes the
			// summary.
			String value = Prefs.getString(getApplicationContext(), p.getKey(), "0");
			if (value == null || value.equals("null")) {
				Log.e("Error 104","Retreived value is null. Falling back to \"0\".");
				value = "0";
			}
			p.setValue(value);
			p.setSummary(p.getEntry());
			p.setOnPreferenceChangeListener(preferenceChangeListener);
			setMultihackIcon(p, Integer.parseInt(value));
			timerScreen.addPreference(p);
		}
	}

	/**
	 * Builds the super cooldown rows: a reset checkbox, a disabled row with remaining time and
	 * hack count, and four mod slots. Each slot value is stored under "_supercooldown_mod_<n>".
	 * applyHackSlot also splits it into the heatsink and multihack keys of the same slot, so those
	 * keys follow the mod choice.
	 */
	private void addSuperCooldownPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
// Reset at 0
		CheckBoxPreference cb = new CheckBoxPreference(context);
		cb.setTitle(R.string.pref_supercooldown_reset_at_0_title);
		cb.setSummary(R.string.pref_supercooldown_reset_at_0_summary);
		cb.setKey("config_timer_" + timerIndex + "_supercooldown_reset_at_0");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);

		// Calculated time
		final Preference pCalculatedTime = new Preference(context);
		pCalculatedTime.setTitle(R.string.pref_timer_calculated_time);
		pCalculatedTime.setKey("config_timer_" + timerIndex + "_calculated_time");
		pCalculatedTime.setSummary(Prefs.formatTimerRemaining(getApplicationContext(), "config_timer_" + timerIndex) + " - " + Long.toString(Prefs.buildTimerSpec(this, "config_timer_" + timerIndex).count) + " " + getResources().getString(R.string.pref_timer_super_cooldown_calculated_hacks));
		pCalculatedTime.setIcon(R.drawable.timer);
		pCalculatedTime.setEnabled(false);
		timerScreen.addPreference(pCalculatedTime);

		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String stringValue = newValue.toString();
				if (stringValue == null || stringValue.equals("null")) {
					Log.e("Error 101","Retreived value is null. Falling back to \"0\".");
					stringValue = "0";
				}
				ListPreference listPreference = (ListPreference)pref;
				int index = listPreference.findIndexOfValue(stringValue);
				pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				Prefs.setString(getApplicationContext(), pref.getKey(), stringValue);
				// The slot number is the key's last character, so "..._supercooldown_mod_3" gives
				// 3. This holds for single-digit slots, and there are four.
				int slot = Character.getNumericValue(pref.getKey().charAt(pref.getKey().length() - 1));
				applyHackSlot(getApplicationContext(), timerIndex, slot, stringValue);
				int selectedRarity = Integer.parseInt(stringValue);
				setHeatsinkMultihackIcon(pref, selectedRarity);
				// Update calculated time
				pCalculatedTime.setSummary(Prefs.formatTimerRemaining(getApplicationContext(), "config_timer_" + timerIndex) + " - " + Long.toString(Prefs.buildTimerSpec(getApplicationContext(), "config_timer_" + timerIndex).count) + " " + getResources().getString(R.string.pref_timer_super_cooldown_calculated_hacks));
				return true;
			}
		};

		for (int i = 1; i < 5; i++) {
			ListPreference p = new ListPreference(context);
			p.setTitle(getString(R.string.pref_timer_supercooldown_mod) + " " + i);
			p.setKey("config_timer_" + timerIndex + "_supercooldown_mod_" + i);
			p.setEntries(R.array.pref_timer_supercooldown_mod_type_strings);
			p.setEntryValues(R.array.pref_timer_supercooldown_mod_type_values);
			p.setDefaultValue("0");
			String value = Prefs.getString(context, p.getKey(), "0");
			if (value == null || value.equals("null")) {
				Log.e("Error 102","Retreived value is null. Falling back to \"0\".");
				value = "0";
			}
			// Running applyHackSlot during the build re-derives the heatsink and multihack keys
			// from each stored mod value before the first calculation.
			applyHackSlot(context, timerIndex, i, value);
			p.setValue(value);
			p.setSummary(p.getEntry());
			p.setOnPreferenceChangeListener(preferenceChangeListener);
			setHeatsinkMultihackIcon(p, Integer.parseInt(value));
			timerScreen.addPreference(p);
		}
	}

	/**
	 * Splits one super cooldown slot value between the two slot kinds. 0 clears both. Values below
	 * 20 go to the multihack key, and values of 20 or more go to the heatsink key, with the other
	 * kind cleared. "8" stores multihack "8" and heatsink "0"; "50" stores heatsink "50" and
	 * multihack "0". parseInt throws on non-numeric text.
	 */
	private void applyHackSlot(Context context, final String timerIndex, int slot, String supercooldownMod) {
		int rarity = Integer.parseInt(supercooldownMod);
		if (rarity == 0) {
			Prefs.setString(context, "config_timer_" + timerIndex + "_heatsink_" + slot, "0");
			Prefs.setString(context, "config_timer_" + timerIndex + "_multihack_" + slot, "0");
		}
		else {
			if (rarity < 20) {
				Prefs.setString(context, "config_timer_" + timerIndex + "_heatsink_" + slot, "0");
				Prefs.setString(context, "config_timer_" + timerIndex + "_multihack_" + slot, supercooldownMod);
			}
			else {
				Prefs.setString(context, "config_timer_" + timerIndex + "_heatsink_" + slot, supercooldownMod);
				Prefs.setString(context, "config_timer_" + timerIndex + "_multihack_" + slot, "0");
			}
		}
	}

	/**
	 * Builds a custom-duration timer's rows: a duration field that accepts digits only, and a
	 * display format list bound to the shared listener. Both defaults are written to storage when
	 * absent, so reads through Prefs find them before either row is edited.
	 */
	private void addCustomDurationPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
// Custom duration
		final EditTextPreference pCustomDuration = new EditTextPreference(context);
		pCustomDuration.setTitle(R.string.pref_timer_custom_duration_title);
		pCustomDuration.setKey("config_timer_" + timerIndex + "_custom_duration");
		pCustomDuration.setDefaultValue("300");
		pCustomDuration.getEditText().setSelectAllOnFocus(true);
		pCustomDuration.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		if (!Prefs.hasPref(this, pCustomDuration.getKey())) {
			Prefs.setString(this, pCustomDuration.getKey(), "300"); // Don't forget to set the actual value!
		}
		pCustomDuration.setSummary(Prefs.getString(this, pCustomDuration.getKey(), "300"));
		timerScreen.addPreference(pCustomDuration);
		final Context ctx = context;
		pCustomDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String newValueStr = newValue.toString();
				double time;
				// Follows the same rules as the global durations: positive numbers only, with a
				// comma retried as a dot, so "90,5" is stored as "90.5". A failure shows a toast
				// and keeps the old value.
				try {
					time = Double.parseDouble(newValueStr);
				}
				catch (Exception e) {
					try {
						newValueStr = newValueStr.replace(",", ".");
						time = Double.parseDouble(newValueStr);
					}
					catch (Exception e2) {
						Toast.makeText(ctx, R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
						return false;
					}
				}
				try {
					if (time <= 0) {
						Toast.makeText(ctx, R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
						return false;
					}
					pref.setSummary(newValueStr);
				}
				catch (Exception e) {
					Toast.makeText(ctx, R.string.pref_timer_custom_duration_warning, Toast.LENGTH_LONG).show();
					return false;
				}
				Prefs.setString(ctx, pref.getKey(), newValueStr);
				pCustomDuration.setSummary(newValueStr);
				return true;
			}
		});

		ListPreference p = new ListPreference(context);
		p.setTitle(R.string.pref_timer_custom_duration_format);
		p.setKey("config_timer_" + timerIndex + "_custom_duration_format");
		p.setEntries(R.array.pref_timer_custom_duration_format_type_strings);
		p.setEntryValues(R.array.pref_timer_custom_duration_format_type_values);
		p.setDefaultValue("0");
		if (!Prefs.hasPref(this, p.getKey())) {
			Prefs.setString(this, p.getKey(), "0"); // Don't forget to set the actual value!
		}
		timerScreen.addPreference(p);
		// The shared listener runs once on the stored format. This key matches none of its special
		// cases, so it only sets the summary.
		bindPreferenceSummary(p);
	}

	/**
	 * Builds a heatsink timer's rows: a disabled row with the remaining time, and four heatsink
	 * slot lists. A slot change stores the value and updates the icon before the remaining time is
	 * recomputed from storage.
	 */
	private void addHeatsinkPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
		// Calculated time
		final Preference pCalculatedTime = new Preference(context);
		pCalculatedTime.setTitle(R.string.pref_timer_calculated_time);
		pCalculatedTime.setKey("config_timer_" + timerIndex + "_calculated_time");
		pCalculatedTime.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
		pCalculatedTime.setIcon(R.drawable.timer);
		pCalculatedTime.setEnabled(false);
		timerScreen.addPreference(pCalculatedTime);

		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String stringValue = newValue.toString();
				if (stringValue == null || stringValue.equals("null")) {
					Log.e("Error 101","Retreived value is null. Falling back to \"0\".");
					stringValue = "0";
				}
				ListPreference listPreference = (ListPreference)pref;
				int index = listPreference.findIndexOfValue(stringValue);
				pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				Prefs.setString(getApplicationContext(), pref.getKey(), stringValue);
				int selectedRarity = Integer.parseInt(stringValue);
				setHeatsinkIcon(pref, selectedRarity);
				// Update calculated time
				pCalculatedTime.setSummary(Prefs.formatTimerRemaining(getApplicationContext(), "config_timer_" + timerIndex));
				return true;
			}
		};

		for (int i = 1; i < 5; i++) {
			ListPreference p = new ListPreference(context);
			p.setTitle(getString(R.string.pref_timer_heatsink) + " " + i);
			p.setKey("config_timer_" + timerIndex + "_heatsink_" + i);
			p.setEntries(R.array.pref_timer_heatsink_type_strings);
			p.setEntryValues(R.array.pref_timer_heatsink_type_values);
			p.setDefaultValue("0");
			String value = Prefs.getString(getApplicationContext(), p.getKey(), "0");
			if (value == null || value.equals("null")) {
				Log.e("Error 102","Retreived value is null. Falling back to \"0\".");
				value = "0";
			}
			p.setValue(value);
			p.setSummary(p.getEntry());
			p.setOnPreferenceChangeListener(preferenceChangeListener);
			setHeatsinkIcon(p, Integer.parseInt(value));
			timerScreen.addPreference(p);
		}
	}

	/**
	 * Turns a timer's sub-screen into its editor. For a new timer, writing its "_id" key first
	 * creates it, so countTimers, nextTimerIndex and reloadTimerList all see it from here on. Then
	 * it adds the name, visibility, position, type and colour rows, and populateTimerPreferences
	 * adds the type rows. currentTimers sets the size of the position list: an existing timer
	 * among 3 gets "1" to "3", while a new fourth timer gets "1" to "4" and starts at 4.
	 */
	private void showTimerEditor(final Context context, final PreferenceScreen timerScreen, final String timerIndex, int currentTimers) {
		timerScreen.removeAll();
		// List rows are rebuilt only when the editor closes, so names, types and positions changed
		// inside it appear after dismissal.
		timerScreen.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				reloadTimerList();
				timerScreen.removeAll();
				EditTextPreference anEdit = new EditTextPreference(context); // Don't remove
				timerScreen.addPreference(anEdit);
			}
		});

		Prefs.setString(this, "config_timer_" + timerIndex + "_id", timerIndex);
		EditTextPreference pName = new EditTextPreference(context);
		pName.setTitle(R.string.pref_timer_name);
		pName.setKey("config_timer_" + timerIndex + "_name");
		String defaultTimerName;

		// A new timer's default name comes from the global counter ("Timer 1", "Timer 2" and so
		// on). An existing name is shown as stored.
		if (!Prefs.hasPref(context, pName.getKey())) {
			defaultTimerName = "Timer " + nextTimerNumber(context);
			Prefs.setString(context, pName.getKey(), defaultTimerName);
		}
		else {
			defaultTimerName = Prefs.getString(context, "config_timer_" + timerIndex + "_name", "");
		}
		pName.setSummary(defaultTimerName);
		timerScreen.addPreference(pName);
		// The shared listener only sets the summary on edits; false skips the initial call with
		// the stored name.
		bindPreferenceListener(pName, false);

		// If not already defined: set timer visible, set position
		if (!Prefs.hasPref(this, "config_timer_" + timerIndex + "_visible")) {
			Prefs.setBoolean(this, "config_timer_" + timerIndex + "_visible", true);
		}
		final CheckBoxPreference pVisible = new CheckBoxPreference(context);
		pVisible.setTitle(R.string.pref_timer_visible);
		pVisible.setKey("config_timer_" + timerIndex + "_visible");
		pVisible.setIcon(R.drawable.display_timer_icon);
		timerScreen.addPreference(pVisible);

		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String stringValue = newValue.toString();
				boolean visible = Boolean.parseBoolean(stringValue);
				Prefs.setBoolean(getApplicationContext(), pref.getKey(), visible);
				pVisible.setChecked(visible);
				// Writes the boolean and updates the checkbox itself, returning false so the
				// framework does not store it again.
				return false;
			}
		};
		pVisible.setOnPreferenceChangeListener(preferenceChangeListener);

		String[] entries = new String[currentTimers];
		for (int i = 1; i <= currentTimers; i++) {
			entries[i - 1] = Integer.toString(i);
		}
		ListPreference p = new ListPreference(context);
		p.setTitle(R.string.pref_timer_position);
		p.setKey("config_timer_" + timerIndex + "_position");
		p.setEntries(entries);
		p.setEntryValues(entries);
		p.setDefaultValue(Integer.toString(currentTimers));
		p.setIcon(R.drawable.vertical);
		// A new timer's position defaults to the last slot and is written now, so reloadTimerList
		// finds it.
		if (!Prefs.hasPref(this, p.getKey())) {
			Prefs.setString(this, p.getKey(), Integer.toString(currentTimers));
		}
		timerScreen.addPreference(p);
		bindPreferenceSummary(p);

		Preference.OnPreferenceChangeListener typePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String stringValue = newValue.toString();
				// Types 8 to 12 need beta access; without it the change is refused and the old
				// type stays.
				if ((stringValue.equals("8") || stringValue.equals("9") || stringValue.equals("10") || stringValue.equals("11") || stringValue.equals("12"))) {
					if (!Application.checkBetaAccess(SettingsMainActivity.this)) return false;
				}
				ListPreference listPreference = (ListPreference)pref;
				int index = listPreference.findIndexOfValue(stringValue);
				pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				// The type is stored before populateTimerPreferences reads it back to choose which
				// rows to show.
				Prefs.setString(getApplicationContext(), pref.getKey(), stringValue);
				switch (stringValue) {
					case "0":
						pref.setIcon(R.drawable.heatsink);
						break;
					case "1":
						pref.setIcon(R.drawable.xm);
						break;
					case "2":
						pref.setIcon(R.drawable.burnout);
						break;
					case "3":
						pref.setIcon(R.drawable.settings);
						break;
					case "4":
						pref.setIcon(R.drawable.multihack);
						break;
					case "5":
						pref.setIcon(R.drawable.basic_counter);
						break;
					case "6":
						pref.setIcon(R.drawable.cycle5);
						break;
					case "7":
						pref.setIcon(R.drawable.cycle175);
						break;
					case "8":
						pref.setIcon(R.drawable.sojourner);
						break;
					case "9":
						pref.setIcon(R.drawable.super_cooldown);
						break;
					case "10":
						pref.setIcon(R.drawable.anomaly);
						break;
					case "11":
						pref.setIcon(R.drawable.virus);
						break;
					case "12":
						pref.setIcon(R.drawable.fracker);
						break;
				}
				populateTimerPreferences(context, timerScreen, timerIndex);
				return true;
			}
		};

		ListPreference pType = new ListPreference(context);
		pType.setTitle(R.string.pref_timer_type);
		pType.setKey("config_timer_" + timerIndex + "_type");
		pType.setEntries(R.array.pref_timer_type_strings);
		pType.setEntryValues(R.array.pref_timer_type_values);
		pType.setDefaultValue("0");
		if (!Prefs.hasPref(getApplicationContext(), pType.getKey())) {
			Prefs.setString(getApplicationContext(), pType.getKey(), "0");
		}
		// A missing type was just set to "0", so the fallback below only catches a stored "null"
		// text.
		String value = Prefs.getString(getApplicationContext(), pType.getKey(), "0");
		if (value == null || value.equals("null")) {
			Log.e("Error 100","Retreived value is null. Falling back to \"0\".");
			value = "0";
		}
		final int index = pType.findIndexOfValue(value);
		pType.setValue(value);
		pType.setSummary(pType.getEntries()[index]);
		pType.setOnPreferenceChangeListener(typePreferenceChangeListener);
		switch (value) {
			case "0":
				pType.setIcon(R.drawable.heatsink);
				break;
			case "1":
				pType.setIcon(R.drawable.xm);
				break;
			case "2":
				pType.setIcon(R.drawable.burnout);
				break;
			case "3":
				pType.setIcon(R.drawable.settings);
				break;
			case "4":
				pType.setIcon(R.drawable.multihack);
				break;
			case "5":
				pType.setIcon(R.drawable.basic_counter);
				break;
			case "6":
				pType.setIcon(R.drawable.cycle5);
				break;
			case "7":
				pType.setIcon(R.drawable.cycle175);
				break;
			case "8":
				pType.setIcon(R.drawable.sojourner);
				break;
			case "9":
				pType.setIcon(R.drawable.super_cooldown);
				break;
			case "10":
				pType.setIcon(R.drawable.anomaly);
				break;
			case "11":
				pType.setIcon(R.drawable.virus);
				break;
			case "12":
				pType.setIcon(R.drawable.fracker);
				break;
		}
		timerScreen.addPreference(pType);

		// Add per timer colors
		// Init default color
		Preference pColor = new Preference(context);
		pColor.setTitle(R.string.pref_timer_color);

		final String timerKey = "config_timer_" + timerIndex + "_custom_color";
		//noinspection ResourceAsColor
		final int mainColor = TimerView.paletteMainColor(context);
		// 0 means no custom colour, and the icon then shows TimerView's palette main colour. The
		// click listener receives both the current colour and that default.
		int currentColor = Prefs.getInt(context, timerKey, 0);
		if (currentColor == 0)
			currentColor = TimerView.paletteMainColor(context);
		pColor.setIcon(createColorIcon(currentColor));
		pColor.setOnPreferenceClickListener(new ColorPreferenceClickListener(this, context, currentColor, mainColor, timerKey, pColor));
		timerScreen.addPreference(pColor);
		// The type rows are added last, so they follow the colour row.
		populateTimerPreferences(context, timerScreen, timerIndex);
	}

	/**
	 * Builds the sojourner checkboxes. Each new CheckBoxPreference is created only after the
	 * previous one is added, and bindCheckBoxPersistence gives each its own listener that stores
	 * its boolean under its key. The first five are behaviour options. In the rest, 60m and below
	 * start checked and 120m and above start unchecked.
	 */
	private void addSojournerPreferences(Context context, PreferenceScreen timerScreen, final String timerIndex) {
		CheckBoxPreference cb = new CheckBoxPreference(context);
		cb.setTitle(R.string.pref_sojourner_start_on_reset_title);
		cb.setSummary(R.string.pref_sojourner_start_on_reset_summary);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_start_on_reset");
		cb.setDefaultValue(Boolean.FALSE);
		cb.setIcon(R.drawable.cycle5);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_notif_on_alarm_title);
		cb.setSummary(R.string.pref_sojourner_notif_on_alarm_summary);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_notif_on_alarm");
		cb.setDefaultValue(Boolean.FALSE);
		cb.setIcon(R.drawable.display_timer_icon);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_reset_on_cooldown_reset_title);
		cb.setSummary(R.string.pref_sojourner_reset_on_cooldown_reset_summary);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_on_cooldown_reset");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_reset_on_cooldown_start_title);
		cb.setSummary(R.string.pref_sojourner_reset_on_cooldown_start_summary);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_on_cooldown_start");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_reset_on_counter_change_title);
		cb.setSummary(R.string.pref_sojourner_reset_on_counter_change_summary);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_on_counter_change");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);


		cb.setTitle(R.string.pref_sojourner_720m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_720m");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_360m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_360m");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_240m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_240m");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_120m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_120m");
		cb.setDefaultValue(Boolean.FALSE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_60m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_60m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_30m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_30m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_10m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_10m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_5m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_5m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_2m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_2m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
		cb = new CheckBoxPreference(context);

		cb.setTitle(R.string.pref_sojourner_1m_title);
		cb.setKey("config_timer_" + timerIndex + "_sojourner_1m");
		cb.setDefaultValue(Boolean.TRUE);
		timerScreen.addPreference(cb); bindCheckBoxPersistence(cb);
	}

	/**
	 * A read-only row with the remaining time for XM and burnout timers. Its key is in
	 * populateTimerPreferences' removal list, so the row goes away on a type change.
	 */
	private void addXmBurnoutPreference(Context context, PreferenceScreen timerScreen, final String timerIndex) {
// XM Burnout or Cooldown
		final Preference pBurnout = new Preference(context);
		pBurnout.setTitle(R.string.pref_timer_xm_burnout_time);
		pBurnout.setKey("config_timer_" + timerIndex + "_xm_burnout_time");
		pBurnout.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
		pBurnout.setEnabled(false);
		pBurnout.setIcon(R.drawable.timer);
		timerScreen.addPreference(pBurnout);
	}

	private void addVirusImmunityPreference(Context context, PreferenceScreen timerScreen, final String timerIndex) {
// Virus immunity
		final Preference p = new Preference(context);
		// Reuses the calculated-time key, which the removal list already covers, so this row is
		// also cleared when the type changes.
		p.setKey("config_timer_" + timerIndex + "_calculated_time");
		p.setTitle(R.string.pref_virus_immunity);
		p.setSummary(Prefs.formatTimerRemaining(this, "config_timer_" + timerIndex));
		p.setEnabled(false);
		timerScreen.addPreference(p);
	}

	/**
	 * Puts the selected entry's label into the title format, or "" when the value is not among the
	 * entries.
	 */
	private void updateWakelockTitle(ListPreference pref, String value) {
		int index = pref.findIndexOfValue(value);
		pref.setTitle(pref.getContext().getString(R.string.pref_title_wakelock, index >= 0 ? pref.getEntries()[index].toString() : ""));
	}

	private void bindManualShowHide() {
		CheckBoxPreference cb = (CheckBoxPreference)findPreference("manual_show_hide");
		Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// newValue is a Boolean and is unboxed here. Returning true lets the checkbox
				// store it, while setManualShowHide stores the flag, posts the event and shows the
				// notice when the option is turned on.
				boolean b = (boolean)newValue;
				setManualShowHide(b);
				return true;
			}
		};
		cb.setOnPreferenceChangeListener(preferenceChangeListener);
	}

	/**
	 * Assembles the root screen: general XML, a timers category, timers XML, listeners for the
	 * fixed rows, and finally the timer rows, which therefore come after everything from the XML.
	 * setServerEnabled runs here before activityCreated is set, so no progress dialog appears
	 * during creation.
	 */
	private void buildPreferences() {
		addPreferencesFromResource(R.xml.pref_general);
		PreferenceCategory p_timers = new PreferenceCategory(this);
		p_timers.setTitle(R.string.pref_header_timers);
		getPreferenceScreen().addPreference(p_timers); // Append to prepare next addPreferencesFromResource.
		addPreferencesFromResource(R.xml.pref_timers);
		setServerEnabled(Prefs.getBoolean(this, "pref_new_run_server", true));

		bindPreferenceSummary(findPreference("default_hack_count"));

		// For all other preferences, attach an OnPreferenceChangeListener so the UI summary can be updated when the preference changes.
		bindPreferenceSummary(findPreference("cooldown_time"));
		bindPreferenceSummary(findPreference("xm_time"));
		bindPreferenceSummary(findPreference("burnout_time"));
		bindPreferenceSummary(findPreference("ringtone"));
		bindPreferenceSummary(findPreference("faction"));

		PreferenceGroup settingsScreen = (PreferenceGroup)findPreference("pref_settings_group");
		final ListPreference wakelockPreference = (ListPreference)findPreference("wakelock2");
		updateWakelockTitle(wakelockPreference, wakelockPreference.getValue());
		wakelockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// Without Application.donated, the wakelock stays at "0": that value is written
				// and the change refused.
				if (!Application.donated) {
					Prefs.setString(SettingsMainActivity.this, "wakelock2", "0");
					return false;
				}
				updateWakelockTitle((ListPreference)pref, (String)newValue);
				return true;
			}
		});
		wakelockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Without beta access, a tap stores "0" and closes the list dialog if it is open;
				// returning true marks the click as handled.
				if (!Application.checkBetaAccess(SettingsMainActivity.this)) {
					// Reset to wakelock off
					Prefs.setString(SettingsMainActivity.this, "wakelock2", "0");
					Dialog d = wakelockPreference.getDialog();
					if (d.isShowing())
						d.dismiss();
					return true;
				}
				return false;
			}
		});

		Preference position = findPreference("orientation_position_size_button");
		position.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				EventHub.post(106, null);
				SyncerPhone.pushConfigToWear();
				// Opens the position overlay only if DeviceUtils reports the app installed;
				// otherwise it offers the store page.
				if (DeviceUtils.isAppInstalled(getApplicationContext()))
					new PositionOverlay(Application.getInstance());
				else
					showNeedGameDialog();
				return true;
			}
		});
		position.setEnabled(Prefs.getBoolean(this, "pref_new_run_server", false));
		findPreference("pref_new_run_server").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = Boolean.parseBoolean(newValue.toString());
				// Stored before setServerEnabled, so the value it reads back is the new one.
				Prefs.setBoolean(getApplicationContext(), preference.getKey(), enabled);
				setServerEnabled(Prefs.getBoolean(getApplicationContext(), "pref_new_run_server", enabled));
				return true;
			}
		});

		PreferenceScreen exportPrefs = (PreferenceScreen)findPreference("exportPrefScreen");
		exportPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((PreferenceScreen)preference).getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						reloadTimerList();
					}
				});
				return false;
			}
		});

		(findPreference("pref_use_redacted")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// With beta access, the flag follows the switch. Without it, the stored value and
				// the flag are forced off, and the return value accepts switching off but refuses
				// switching on: a request for true returns false.
				if (Application.checkBetaAccess(SettingsMainActivity.this)) {
					Application.redactedEnabled = Boolean.parseBoolean(newValue.toString());
				}
				else {
					Prefs.setBoolean(getApplicationContext(), preference.getKey(), false);
					Application.redactedEnabled = false;
					return !Boolean.parseBoolean(newValue.toString());
				}
				return true;
			}
		});
		Preference removeNotification = findPreference("pref_remove_ongoing_notification");
		// Below API 26 this option stays disabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			removeNotification.setEnabled(false);
		}

		removeNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Restart the service around the change
				stopService(new Intent(SettingsMainActivity.this, TimerService.class));
				// Written between stop and start, so the restarted service reads the new value.
				Prefs.setBoolean(SettingsMainActivity.this, "pref_remove_ongoing_notification", Boolean.parseBoolean(newValue.toString()));
				startService(new Intent(SettingsMainActivity.this, TimerService.class));
				return true;
			}
		});

		// On 8+ devices, link to the notification channel settings instead
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PreferenceGroup notificationScreen = (PreferenceGroup)findPreference("pref_notification_screen");
			// The children are removed so that a tap opens the system settings for the
			// notification channel "alertChannelId" instead of a sub-screen.
			notificationScreen.removeAll();
			notificationScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alertChannelId");
					startActivity(intent);
					return true;
				}
			});
		}

		Preference ePref = findPreference("export");
		ePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (Application.checkBetaAccess(SettingsMainActivity.this)) {
					new AlertDialog.Builder(SettingsMainActivity.this)
							.setTitle(R.string.pref_export_help_title)
							.setMessage(R.string.pref_export_help_message)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// exportConfig returns the configuration text or null.
											// The text is sent as plain text to any app that
											// handles ACTION_SEND. On null, ConfigBackup.lastError
											// is appended to the error message.
											String config = ConfigBackup.exportConfig();
											if (config != null) {
												Intent sharingIntent = new Intent();
												sharingIntent.setAction(Intent.ACTION_SEND);
												sharingIntent.putExtra(Intent.EXTRA_TEXT, config);
												sharingIntent.setType("text/plain");
												startActivity(sharingIntent);
											}
											else {
												new AlertDialog.Builder(SettingsMainActivity.this)
														.setTitle(R.string.pref_export_error_title)
														.setMessage(getResources().getString(R.string.pref_export_error_message) + " " + ConfigBackup.lastError)
														.setPositiveButton(android.R.string.ok,
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int whichButton) {
																		dialog.dismiss();
																	}
																}).show();
											}
											dialog.dismiss();
										}
									}).show();
					}
				return true;
			}
		});

		reloadTimerList();
	}

	@SuppressLint("InflateParams")
	private void checkLicence() {
		// Shown until accepted. Accepting stores "licence_accepted3", pushes the configuration and
		// moves on to permissions. Refusing finishes the activity, and the licence is shown again
		// on the next resume.
		if (!Prefs.getBoolean(this, "licence_accepted3", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View disclaimerLayoutView = inflater.inflate(R.layout.disclaimer_layout, null);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.pref_licence_title);
			builder.setView(disclaimerLayoutView);
			builder.setCancelable(false);

			// Set up the buttons
			builder.setPositiveButton(R.string.pref_licence_button_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					Prefs.setBoolean(getApplicationContext(), "licence_accepted3", true);
					SyncerPhone.pushConfigToWear();
					checkPermissions();
				}
			});
			builder.setNegativeButton(R.string.pref_licence_button_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentDialog = null;
					finish();
				}
			});

			currentDialog = builder.create();
			builder.show();
		}
		else {
			checkPermissions();
		}
	}

	private void showErrorDialog(int title, int message) {
		// A cancelable message dialog with an OK button, used by the anomaly field validators.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create();

		builder.show();

	}

	private void setServerEnabled(boolean b) {
		// The position row is enabled together with the server. Turning on starts TimerService and
		// the watchdog. Turning off stops the watchdog; once onCreate has finished, it also shows
		// a non-cancelable spinner for 3000 ms, then posts event 105 and closes the spinner.
		// During creation the event is not posted.
		findPreference("orientation_position_size_button").setEnabled(b);
		if (b) {
			startService(new Intent(this, TimerService.class));
			Application.startWatchdog();
		}
		else {
			Application.stopWatchdog();
			if (activityCreated) {
				final ProgressDialog p = new ProgressDialog(this);
				p.setTitle("Disabling Timers");
				p.setMessage("Disabling timers, please wait...");
				p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				p.setCancelable(false);
				p.show();
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						EventHub.post(105, null);
						p.dismiss();
					}
				}, 3000);
			}
		}
	}

	private void checkPermissions() {
		// On API 23 and up, requests every listed permission not yet granted, leaving out
		// read-storage once it was refused. With nothing to ask, it goes on to the faction dialog.
		// Otherwise the system prompt pauses the activity, and onResume restarts the chain from
		// checkLicence.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsList = new ArrayList<>();
			for (String s : permissions) {
				if ((s.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && storageRejected) || ContextCompat.checkSelfPermission(this, s) == PackageManager.PERMISSION_GRANTED) continue;
				permissionsList.add(s);
			}
			if (permissionsList.size() == 0) {
				showFactionDialog();
			}
			else {
				String[] params = new String[permissionsList.size()];
				permissionsList.toArray(params);
				ActivityCompat.requestPermissions(this, params, 0);
			}
		}
		else {
			showFactionDialog();
		}
	}

	@SuppressLint("NewApi")
	public boolean canDrawOverlays() {
		// Overlays count as allowed below API 21. Settings.canDrawOverlays exists from API 23 on,
		// so on 21 and 22 the call raises NoSuchMethodError and the app op check decides.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		try {
			return Settings.canDrawOverlays(getApplicationContext());
		}
		catch (NoSuchMethodError e) {
			// Fall back to the app ops check where the API is missing
			return canDrawOverlaysLegacy(getApplicationContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the permission list, then a content view whose ListView carries
		// android.R.id.list, the id PreferenceActivity looks for. It then locks portrait, seeds
		// default timers so the first reloadTimerList already lists them, and builds the
		// preferences.
		super.onCreate(savedInstanceState);
		storageRejected = Prefs.getBoolean(this, "readExternalStoragePermissionRejected", false);

		// Request all required permissions
		permissions = new ArrayList<>();
		permissions.add(Manifest.permission.GET_TASKS);
		permissions.add(Manifest.permission.VIBRATE);
		permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		permissions.add(Manifest.permission.WAKE_LOCK);
		// READ_EXTERNAL_STORAGE exists from API 16 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			permissions.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);


		Prefs.reloadCache(this);
		LinearLayout outerLayout = new LinearLayout(this);
		LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		outerLayout.addView(listView);
		ScrollView mainLayout = new ScrollView(this);
		outerLayout.addView(mainLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(outerLayout, outerLayoutParams);

		DeviceUtils.seedDefaultTimers(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		buildPreferences();
		bindManualShowHide();
		activityCreated = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventHub.post(106, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If a blocking startup prompt is open, the activity is finished rather than just paused.
		// Every pause also reloads the cache, posts event 106 and pushes the configuration.
		if (currentDialog != null) finish();
		Prefs.reloadCache(this);
		EventHub.post(106, null);
		SyncerPhone.pushConfigToWear();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only a denied read-storage result is recorded, in both the field and storage, so later
		// checks skip it. Other results are left for the chain to see on resume.
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
				storageRejected = true;
				Prefs.setBoolean(this, "readExternalStoragePermissionRejected", true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the startup chain on every resume, which is how it continues after the system
		// screens opened by its prompts. The watchdog is started each time as well.
		checkLicence();
		Application.startWatchdog();
	}

	void bindCheckBoxPersistence(final TwoStatePreference p) {
		// Stores the checkbox state itself and applies it with setChecked, returning false so the
		// framework does not store it again. Used for the super cooldown and sojourner checkboxes.
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean defaultValue = Boolean.parseBoolean(newValue.toString());
				Prefs.setBoolean(getApplicationContext(), preference.getKey(), defaultValue);
				p.setChecked(defaultValue);
				return false;
			}
		});
	}
}
