/*
 * Drives a square, clickable dial timer whose settings and run state are stored in Prefs under
 * keys starting with config_timer_<index>. Clicks move the timer between reset (0), running (1),
 * paused (2) and ended (3). Each move writes start time, remaining time and state back to Prefs
 * and cancels alarms through AlarmManager, using PendingIntents built by the subclass. While
 * running, a java.util.Timer calls refresh once a second; refreshState recomputes the remaining
 * time and progress, fires intermediate notifications and calls finish, and onDraw hands the
 * values to DialRenderer. Most methods that write Prefs wrap the writes in
 * Prefs.getSyncer().claimSync and resumeSync.
 */
package com.bravetor.dial;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TimerView extends View implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Mutable layout values that DialRenderer.initMetrics fills for a given size and palette; the
	 * view keeps one instance for itself and one for notifications.
	 */
	class Geometry {
		float width = 0;
		float dialSize = 0;
		float radius = 0;
		float innerRadius = 0;
		float strokeWidth = 0;
		float centerX = 0;
		float centerY = 0;
		float scale = 2;
		int segments = 2;
		float offsetX = 0;
		float offsetY = 0;
		float padding = 0;
		float chamfer = 2;
		float gap = 2;
		int count = 0;
		float x = 0;
		float y = 0;
	}
	
	/**
	 * Each palette has seven colors and is picked by the "faction" preference; setColors copies
	 * one and then overwrites some of slots 1 to 4, while slot 6 is the palette's main color.
	 */
	static final int[][] colorPalettes = new int[][] {
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x00, 0xbe, 0xf7),  
			Color.argb(0xff, 0x00, 0xbe, 0xf7),
			Color.argb(0xff, 0x1d, 0x1e, 0x1d),
			Color.argb(0xff, 0x00, 0xbe, 0xf7),  
			Color.argb(0xff, 0x00, 0x00, 0xff),
			Color.argb(0xff, 0x00, 0xbe, 0xf7) 
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x00, 0xef, 0x6f),  
			Color.argb(0xff, 0x00, 0xef, 0x6f),
			Color.argb(0xff, 0x1d, 0x1e, 0x1d),
			Color.argb(0xff, 0x00, 0xef, 0x6f),  
			Color.argb(0xff, 0x00, 0xff, 0x00),
			Color.argb(0xff, 0x00, 0xef, 0x6f),
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0xf7, 0xd3, 0x52),    
			Color.argb(0xff, 0x00, 0xc8, 0xfc),  
			Color.argb(0xff, 0x00, 0xb4, 0xeb),
			Color.argb(0xff, 0xf7, 0xd3, 0x52),  
			Color.argb(0xff, 0x00, 0x00, 0xff),   
			Color.argb(0xff, 0x00, 0xc8, 0xfc)
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0xf7, 0xd3, 0x52),    
			Color.argb(0xff, 0x00, 0xfc, 0x7b), 
			Color.argb(0xff, 0x00, 0xb8, 0x54),
			Color.argb(0xff, 0xf7, 0xd3, 0x52), 
			Color.argb(0xff, 0x00, 0xff, 0x00),    
			Color.argb(0xff, 0x00, 0xfc, 0x7b)
		},
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0xff, 0xff, 0xff),
			Color.argb(0xff, 0xa6, 0x98, 0xff),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0xff, 0xff, 0xff) 
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x03, 0x95, 0xff),
			Color.argb(0xff, 0x03, 0x95, 0xff),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0x00, 0x00, 0xff),
			Color.argb(0xff, 0x03, 0x95, 0xff) 
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x17, 0xdc, 0x43),
			Color.argb(0xff, 0x17, 0xdc, 0x43),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0x00, 0xff, 0x00),
			Color.argb(0xff, 0x17, 0xdc, 0x43),
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0xff, 0xff, 0xff),
			Color.argb(0xff, 0xa6, 0x98, 0xff),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0xff, 0xff, 0xff),   
			Color.argb(0xff, 0xff, 0xff, 0xff)
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x03, 0x95, 0xff),
			Color.argb(0xff, 0x03, 0x95, 0xff),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0x00, 0x00, 0xff),
			Color.argb(0xff, 0x03, 0x95, 0xff) 
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0x17, 0xdc, 0x43),
			Color.argb(0xff, 0x17, 0xdc, 0x43),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0x00, 0xff, 0x00),
			Color.argb(0xff, 0x17, 0xdc, 0x43),
		}, 
		new int[] {
			Color.argb(0xcc, 0x00, 0x00, 0x00),//black
			Color.argb(0xff, 0xff, 0xff, 0xff),
			Color.argb(0xff, 0xa6, 0x98, 0xff),
			Color.argb(0xff, 0x66, 0x66, 0x66),
			Color.argb(0xff, 0xff, 0xff, 0xff),  
			Color.argb(0xff, 0xff, 0xff, 0xff),   
			Color.argb(0xff, 0xff, 0xff, 0xff)
		}		
	};	
	/**
	 * Working copy of the active palette; it is sized from palette 0, so every palette must keep
	 * the same length or the arraycopy in setColors overflows it.
	 */
	protected int[] colors = new int[colorPalettes[0].length];
	static int minuteMillis = 60000;
	
	/**
	 * An alarm request code packs the timer index in the low 16 bits and an alarm slot above
	 * slotShift, and the whole value is then shifted by requestShift. For example, index 3 with
	 * slot 2 gives 3 | (2 << 16) = 131075, and 131075 << 8 = 33555200 goes to createPendingIntent.
	 */
	static int requestShift = 8;
	static int slotShift = 16;
	
	/**
	 * Returns slot 6 of the faction palette without the per-timer custom color that setColors
	 * applies; a stored faction outside the table throws.
	 */
	static int paletteMainColor(Context context) {
		int index = Prefs.getIntFromString(context, "faction", 0);
		int[] colorPalette = colorPalettes[index];
		return colorPalette[6];
	}
	
	/**
	 * Receives timer events through dispatchTimerEvent, which other timers get in onTimerEvent; it
	 * also supplies the shared typeface.
	 */
	private TypefaceHolder listener;
	/**
	 * Non-null only while ticking; startTicking checks it so a second Timer is never started.
	 */
	Timer timer;
	protected Paint paint = new Paint();
	protected Path path = new Path();
	protected int size = 10;
	protected int paletteIndex = 0;
	/**
	 * A value of -1 means the in-memory fields have not yet been filled from Prefs, so
	 * refreshState reads the stored state instead of trusting this field.
	 */
	protected int state = -1;
	/**
	 * remainingTimestamp is the time left as of startTimestamp, so a running timer ends at
	 * startTimestamp + remainingTimestamp. currentTimestamp is the live time left: with start 1000
	 * and remaining 60000, it is 30000 at wall time 31000.
	 */
	long remainingTimestamp = 0;
	long startTimestamp = 0;
	long currentTimestamp = 0;
	/**
	 * Time-left threshold in ms at which the next level notification fires; 0 means no level is
	 * left.
	 */
	private long sojournerNextDecal = 0;
	protected long durationTotal = 0;
	protected int index = 0;
	private long lastDoubleClickTimestamp = 0;
	private long lastClickTimestamp = 0;
	protected int type = 0; 
	protected float progress = 0;
	/**
	 * Compared with View.GONE so that auto-reset after finishing only happens for a timer that is
	 * not gone.
	 */
	protected int currentVisibility = -1;
	protected boolean onHold = false;
	private Geometry metrics = new Geometry();
	Geometry notificationMetrics = new Geometry();
	int currentRound = 0;
	int totalRound = 0;
	/**
	 * Defaults for type 10 are a 10-minute measure and a 50-minute interval, so a full round is 60
	 * minutes; load replaces them from Prefs.
	 */
	long measureLength = 600000;
	long intervalLength = 3600000-measureLength;
	int roundCount = 4;
	/**
	 * Filled by updateAnomalySegment: the time left and progress of the current segment, and
	 * whether that segment is a measure.
	 */
	long segmentRemaining = 0;
	private long anomalyNextDecal = 0;
	boolean measuring = false;
	float segmentProgress = 0;

	/**
	 * The listener is assigned before load because load can reach finish and reset, which dispatch
	 * events through it.
	 */
	public TimerView(Context context, TypefaceHolder listener, int index, int size) {
		super(context);
		this.listener = listener;
		this.index = index;
		this.size = size;
		
		setOnClickListener(this);
		setOnLongClickListener(this);
		paletteIndex = Prefs.getIntFromString(context, "faction", 0);
		// paletteIndex must be read before initMetrics, which takes it as an argument.
		DialRenderer.initMetrics(metrics, paletteIndex, size, false);
		
		setLayoutParams(new ViewGroup.LayoutParams(size, size));
		paint = new Paint();		
		paint.setAntiAlias(true);	
		paint.setTypeface(TypefaceHolder.typeface);		
		
		// Runs last, after paint and layout params exist, because it may start ticking and draw
		// right away.
		load();
	}	
	
	/**
	 * Takes the time left, not a timestamp. It scans TimerLevels.levels in array order and keeps
	 * the first enabled level whose minutes are below that time left, then stores the threshold in
	 * memory and in Prefs. For example, if the enabled levels met first are 30 and then 10 and 45
	 * minutes are left, the threshold becomes 1,800,000; if none qualifies it becomes 0.
	 */
	private void updateSojourner(long currentTimestamp) {
		Context context = getContext();
		for (int i = 0; i < TimerLevels.levels.length; i++) {
			int limit = TimerLevels.levels[i];
			if (Prefs.getBoolean(context, "config_timer_" + index + "_sojourner_" + limit + "m", false)) {
				// limit*minuteMillis is int arithmetic, so it stays correct only while a level is
				// under 35,791 minutes.
				if (currentTimestamp > limit*minuteMillis) {
					sojournerNextDecal = limit*minuteMillis;
					Prefs.setLong(context, "config_timer_" + index + "_sojourner_nextdecal", sojournerNextDecal);
					return;
				}
			}
		}
		sojournerNextDecal = 0;
		Prefs.setLong(context, "config_timer_" + index + "_sojourner_nextdecal", sojournerNextDecal);
	}
	
	protected abstract void notifyFinished(boolean button);
	
	/**
	 * Builds a PendingIntent from the same shifted code that scheduleAlarm uses, so AlarmManager
	 * can match it; both methods must shift in the same way.
	 */
	private void cancelAlarm(int requestCode) {
		AlarmManager am = (AlarmManager) getContext().getApplicationContext().getSystemService(Context.ALARM_SERVICE);    
		PendingIntent pi = createPendingIntent(requestCode << requestShift);
		am.cancel(pi);        
	}
	
	protected abstract PendingIntent createPendingIntent(int requestCode); 
	
	public abstract void onUpdate(); 

	/**
	 * Steps the round counter and wraps it: with totalRound 3 it goes 0, 1, 2, 3 and then back to
	 * 0. Only when warn is set does progress follow, as currentRound/totalRound.
	 */
	private void incrementCounter(boolean warn) {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			// Also taken whenever totalRound is 0 or negative, so such a counter stays at 0.
			if (totalRound-currentRound <= 0) {
				currentRound = 0;
				if (warn) {
					progress = 0;
				}
				Prefs.setInt(getContext(), "config_timer_" + index + "_counter_value", currentRound);
				invalidate();
			} else {
				currentRound++;
				if (warn) {
					progress = (float) currentRound/totalRound;
				}
				Prefs.setInt(getContext(), "config_timer_" + index + "_counter_value", currentRound);
				invalidate();
			}
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}

	/**
	 * Stops ticking and alarms, reloads duration and count from the timer spec, and writes every
	 * stored field back to its reset value. The fields are set here because refreshState's reset
	 * case does nothing when the state is already 0.
	 */
	private void reset() {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			Context context = getContext();
			stopTimer();			
			state = 0;
			cancelAlarms();
			durationTotal = Prefs.buildTimerSpec(context, "config_timer_" + index).duration;
			totalRound = Prefs.buildTimerSpec(context, "config_timer_" + index).count;
			boolean isCooldownReset= Prefs.getBoolean(context, "config_timer_" + index + "_supercooldown_reset_at_0", false);
			// Type 9 keeps its round across resets and only wraps at the end. Without the
			// reset-at-0 flag and with totalRound 4, round 3 goes to 0; with the flag, round 4
			// goes to 0; any other round is kept.
			if (type == 9) {
				if (!isCooldownReset && currentRound == (totalRound-1)  || isCooldownReset && currentRound == totalRound) {
					currentRound = 0;
				}
			} else {
				currentRound = 0;
			}
			// Sets currentTimestamp to the full duration so the dial shows a full countdown.
			remainingTimestamp = durationTotal;
			startTimestamp = 0;
			currentTimestamp = remainingTimestamp;
			progress = 0;
	
			Prefs.setLong(context, "config_timer_" + index + "_remaining_time", remainingTimestamp);
			Prefs.setLong(context, "config_timer_" + index + "_start_time", startTimestamp);
			Prefs.setInt(context, "config_timer_" + index + "_state", 0);
			Prefs.setInt(context, "config_timer_" + index + "_counter_value", currentRound);
			Prefs.setInt(context, "config_timer_" + index + "_basic_counter_value", 0);
			Prefs.setLong(context, "config_timer_" + index + "_sojourner_nextdecal", 0L);
			
			refresh();
			postInvalidate();
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}

	/**
	 * Marks the timer running from the given timestamp. remainingTimestamp is whatever reset or
	 * pause left, so a resume continues from the paused amount; type 10 replaces it with the time
	 * until its configured end.
	 */
	private void start(long timestamp) {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			Context context = getContext();
			
			state = 1;
			startTimestamp = timestamp;
			if (type == 10) {
				int hour = Prefs.getInt(context, "config_timer_" + index + "_anomaly_hour", 0);
				int minute = Prefs.getInt(context, "config_timer_" + index + "_anomaly_minute", 0);
				// Today's date at the configured local hour and minute, with seconds set to zero
				// and milliseconds dropped on the next lines.
				Date dateTime = new Date();
				dateTime.setHours(hour);
				dateTime.setMinutes(minute);
				dateTime.setSeconds(0);
				long begin = dateTime.getTime();
				begin-=begin % 1000;
				
				// With a 10-minute measure, a 50-minute interval and 4 rounds this is 60*4 + 10 =
				// 250 minutes, or 15,000,000 ms.
				long anomalyLength = (intervalLength+measureLength)*roundCount + measureLength;
				// The two loops below shift the end by whole days until 0 <= end - start <= 24 h.
				// For example, a begin at 20:00 ends at 00:10, so a start at 23:00 leaves 70
				// minutes.
				long end = begin + anomalyLength;
				// move the anomaly end into the next 24 hours
				while (end-startTimestamp <0) {
					end += 24*3600*1000;
				}
				while (end-startTimestamp >24*60*60*1000) {
					end -= 24*3600*1000;
				}
				remainingTimestamp = end-startTimestamp;
				updateAnomalySegment(remainingTimestamp, true);
			}
	
			Prefs.setLong(context, "config_timer_" + index + "_remaining_time", remainingTimestamp);
			Prefs.setLong(context, "config_timer_" + index + "_start_time", startTimestamp);
	
			Prefs.setInt(context, "config_timer_" + index + "_state", 1);
			// Passes the time left, end minus now, rather than the start time.
			if (type == 8) {
				long expiration = (startTimestamp + remainingTimestamp);
				updateSojourner(expiration-System.currentTimeMillis());
			}
			startTicking();
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}
	
	/**
	 * Splits the countdown into segments, working backward from the end: a final measure, then for
	 * roundCount-1 rounds an interval followed by a measure, then one combined
	 * interval-plus-measure span. currentRound is roundCount far from the end and 1 during the
	 * last measure. With edit set, anomalyNextDecal becomes the time left at which the current
	 * segment ends. For example, with 10/50/4 and 75 minutes left, the segment is the interval of
	 * round 2 with 5 minutes left, progress 0.9 and a threshold of 70 minutes.
	 */
	protected void updateAnomalySegment(long remaining, boolean edit) {
			// The previous measuring flag; colors are recomputed only when it flips, because
			// setColors reads measuring to switch to a red ring.
			boolean changeState = measuring;
			if (state == 0) {//reset
				anomalyNextDecal = 0;
				segmentRemaining = 0;
				segmentProgress = 0;
				measuring = false;
				if (changeState) {
					setColors(paletteIndex);
				}
				if (edit) {
					anomalyNextDecal = 0; 
				}
				currentRound = roundCount;
			} else if (remaining <= 0) {
				segmentRemaining = 0;
				segmentProgress = 1;
				measuring = false;
				if (changeState) {
					setColors(paletteIndex);
				}
				if (edit) {
					anomalyNextDecal = 0; 
				}
				currentRound = 0;
			} else if (remaining <=  measureLength) {
				segmentRemaining = remaining;
				measuring = true;
				segmentProgress = ( (float) measureLength -  (float)remaining)/ (float)measureLength;
				if (!changeState) {
					setColors(paletteIndex);
				}
				if (edit) {
					anomalyNextDecal = 0; 
				}
				currentRound = 1;
			} else {//started
				// Despite its name, this holds the time left before the final measure begins, and
				// it is reduced segment by segment.
				long elapsed = remaining-measureLength;
				int round = 0;
				long tmpDecal = measureLength;
				while (round < roundCount-1) {
					if (elapsed <=  intervalLength) {
						segmentRemaining = elapsed;
						measuring = false;
						segmentProgress = ( (float)intervalLength -  (float)elapsed)/ (float)intervalLength;
						if (changeState) {
							setColors(paletteIndex);
						}
						if (edit) {
							anomalyNextDecal = tmpDecal; 
						}
						currentRound = round+1; 
						return;
					}
					elapsed-=intervalLength;
					tmpDecal+=intervalLength;
					if (elapsed <=  measureLength) {
						segmentRemaining = elapsed;
						measuring = true;
						segmentProgress = ( (float) measureLength -  (float)elapsed)/ (float)measureLength;
						if (!changeState) {
							setColors(paletteIndex);
						}
						if (edit) {
							anomalyNextDecal = tmpDecal; 
						}
						currentRound = round+1+1;
						return;
					}
					elapsed-=measureLength;
					tmpDecal+=measureLength;
					round++;
				}
	
				// The earliest span merges an interval and a measure into one segment.
				if (elapsed <=  measureLength+intervalLength) {
					segmentRemaining = elapsed;
					measuring = false;
					segmentProgress = ((float)(measureLength+intervalLength) -  (float)elapsed)/(float)(measureLength+intervalLength);
					if (changeState) {
						setColors(paletteIndex);
					}
					if (edit) {
						anomalyNextDecal = tmpDecal; 
					}
					currentRound = roundCount;
					return;
				} else {
					long skip = measureLength+intervalLength;
					currentRound = roundCount;
					segmentRemaining = elapsed-skip;
					measuring = false;
					segmentProgress = 0;
					if (changeState) {
						setColors(paletteIndex);
					}
					if (edit) {
						anomalyNextDecal = tmpDecal+skip; 
					}								
				}			
			}	
	}

	/**
	 * Moves the timer to ended (3) after cancelling alarms and ticking, stores zeros, and sends
	 * the final notification with notifyFinished(true).
	 */
	protected void finish() {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			Context context = getContext();
			cancelAlarms();
			stopTimer();
			progress = 1;
			currentTimestamp = 0;
			remainingTimestamp = 0;
			state = 3;
			Prefs.setLongAndSync(context, "config_timer_" + index + "_remaining_time", 0L, false);
			Prefs.setLongAndSync(context, "config_timer_" + index + "_start_time", 0L, false);
			Prefs.setIntAndSync(context, "config_timer_" + index + "_state", 3, false);
			notifyFinished(true);
			// Auto-reset dispatches event 0 before resetting, so other timers see it the same way
			// as a manual reset.
			if (currentVisibility != View.GONE && Prefs.getBoolean(context, "pref_auto_reset", false)) {
				listener.dispatchTimerEvent(0, index, type);
				reset();
			}
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}

	/**
	 * Cancels every alarm a running timer may hold: one per level slot for type 8, slots 1 to
	 * 2*roundCount+1 for type 10, and always the main alarm, whose code is the bare index.
	 */
	private void cancelAlarms() {
		if (type == 8) {
			for (int i = 0; i < TimerLevels.levels.length; i++) {
				int limit = TimerLevels.levels[i];
				int slot = Prefs.toAlarmSlot(limit);
				int requestCode = index | (slot << slotShift); 
				cancelAlarm(requestCode);
			}
		} else if (type == 10) {
			// With 4 rounds this covers slots 1 to 9, which holds the at most 8 slots that
			// rescheduleAlarms uses.
			for (int i = 1; i < (roundCount+1)*2; i++) {
				int requestCode = index | (i << slotShift);    
				cancelAlarm(requestCode);
			}

		}
		cancelAlarm(index);   		
	}

	protected abstract void refreshDisplay();
	


	/**
	 * setColors never overwrites slot 6, so this is the palette's own main color and ignores the
	 * custom ring color.
	 */
	protected int getMainColor() {
		return colors[6];
	}

	/**
	 * Returns the threshold of the first enabled level in array order, or 0 if none is enabled.
	 */
	protected long getSojournerMaxDecal() {
		for (int i = 0; i < TimerLevels.levels.length; i++) {
			int limit = TimerLevels.levels[i];
			if (Prefs.getBoolean(getContext(), "config_timer_" + index + "_sojourner_" + limit + "m", false)) {
				return limit*minuteMillis;
			}
		}
		return 0;
	}


	/**
	 * Reloads the configuration for this index. Because state is set to -1, the refresh at the end
	 * reads the stored state.
	 */
	public void load() {

		state = -1; //clear state

		// type may still hold its earlier value here; the setColors inside refresh runs again once
		// type is known.
		setColors(paletteIndex);

		Context context = getContext();

		type  = Prefs.getIntFromString(context, "config_timer_" + index + "_type", 0);
		if (type == 4 || type == 9) {
			totalRound = Prefs.buildTimerSpec(context, "config_timer_" + index).count;
			currentRound = Prefs.getInt(context, "config_timer_" + index + "_counter_value", 0);
		} else if (type == 5) {
			currentRound = Prefs.getInt(context, "config_timer_" + index + "_basic_counter_value", 0);
		} else if (type == 10) {
			// Converts minutes to ms in long arithmetic. The interval is the round length minus
			// the measure, so 60 and 10 give 3,000,000 ms.
			measureLength = (long) Prefs.getIntFromString(context, "config_timer_" + index + "_anomaly_measure_length", 10)*60*1000;
			intervalLength = (long) Prefs.getIntFromString(context, "config_timer_" + index + "_anomaly_round_length", 60)*60*1000-measureLength;
			roundCount = Prefs.getIntFromString(context, "config_timer_" + index + "_anomaly_nb_rounds", 4);
			
		} else if (type == 6) {
			// Fixed cycles of 5 hours here and 175 hours below, used by the realtime branch of
			// refreshState.
			durationTotal = 18000000L;
		} else if (type == 7) {
			durationTotal = 630000000L;
		} else if (type == 8) {
			sojournerNextDecal = Prefs.getLong(context, "config_timer_" + index + "_sojourner_nextdecal", 0L);
		}

		// Realtime types always run and need no stored start time.
		if (isRealtime()) {
			state = 1;
			startTicking();
		}
		refresh();
	}

	protected boolean isRealtime() {
		return type == 6 || type == 7;
	}

	/**
	 * Handles events from other timers, where 0 means reset, 1 start, 2 counter change and 4 pause
	 * or resume, as sent by onClick. Only type 8 reacts, by restarting when the matching
	 * preference is on.
	 */
	public void onTimerEvent(int event, int timerIndex, int timerType) {
		if (this.index == timerIndex) {
			//local event
			return;
		}

		Context context = getContext();

		if (type == 8) {
			if (event == 0 && Prefs.getBoolean(context, "config_timer_" + index + "_sojourner_on_cooldown_reset", false) &&
					(timerType == 0 || timerType == 9)) {
				//should reset then start
				reset();
				start(System.currentTimeMillis());
				return;
			} else if (event == 1 && Prefs.getBoolean(context, "config_timer_" + index + "_sojourner_on_cooldown_start", false) &&
					(timerType == 0 || timerType == 9)) {
				//should reset then start
				reset();
				start(System.currentTimeMillis());
				return;
			} else if (event == 2 && Prefs.getBoolean(context, "config_timer_" + index + "_sojourner_on_counter_change", false)) {
				//should reset then start
				reset();
				start(System.currentTimeMillis());
				return;
			}
		}
	}

	/**
	 * Schedules a wake-up alarm 10 ms past the given delay, using the same request-code shift as
	 * cancelAlarm.
	 */
	protected void scheduleAlarm(int requestCode, long delay) {
		AlarmManager am = (AlarmManager) getContext().getApplicationContext().getSystemService(Context.ALARM_SERVICE);    
		PendingIntent pi = createPendingIntent(requestCode << requestShift);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// setExactAndAllowWhileIdle exists from API 23 and still fires in Doze; older systems
			// use set.
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay+10, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay+10, pi);
		}     

	}

	/**
	 * The first click of a double click still runs its single-click action, so a double click on a
	 * reset timer starts it and then resets it.
	 */
	@Override
	public void onClick(View v) {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			Context context = getContext();
			if (isRealtime()) {
				return;
			}
	
			// Two clicks less than 400 ms apart count as a double click. For type 9, a further
			// click within 400 ms of that double click clears the round, which reset alone would
			// keep.
			long ts = System.currentTimeMillis();
			if ((ts - lastDoubleClickTimestamp) < 400 && type == 9) {
				lastDoubleClickTimestamp = 0;
				lastClickTimestamp = 0;				 
				currentRound=0;
				reset();
			} else
				if ((ts - lastClickTimestamp) < 400) {
					//double click
					lastDoubleClickTimestamp = ts;				
					lastClickTimestamp = 0;
					//clear state 
	
					reset();
					listener.dispatchTimerEvent(0, index, type);
					if (8 == type && Prefs.getBoolean(context, "config_timer_" + index + "_sojourner_start_on_reset", false)) {
						start(ts);
					}
				} else {
					// Single click: counters count, and other types follow their state.
					lastClickTimestamp = ts;
					if (4 == type) {
						state = 0;
						incrementCounter(true);
						listener.dispatchTimerEvent(2, index, type);
	
					} else if (5 == type) {
						state = 0;
						// The basic counter has no upper bound and never wraps.
						currentRound++;
						progress = 0;
						Prefs.setInt(context, "config_timer_" + index + "_basic_counter_value", currentRound);
						invalidate();
						listener.dispatchTimerEvent(2, index, type);
						
					} else {
						if (state == 0) {//reset
							//clear state
							if (9 == type) {
								incrementCounter(false);
							}
							start(ts);
							listener.dispatchTimerEvent(1, index, type);
						} else if (state == 2) {//paused
							//resume
							start(ts);
							listener.dispatchTimerEvent(4, index, type);
						} else if (state == 1) {//started
							//pause
							if (type == 8 || type == 10) {
								return;
							}
							// Pausing can be disabled by preference; types 8 and 10 never pause.
							if (!Prefs.getBoolean(context, "pref_allow_pause", true)) {
								return;
							}
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							// Keeps only the unused time. For example, 60000 remaining from start
							// 1000, paused at 21000, leaves 40000.
							remainingTimestamp = remainingTimestamp-(System.currentTimeMillis()-startTimestamp);
	
							Prefs.setLong(context, "config_timer_" + index + "_remaining_time", remainingTimestamp);
							Prefs.setLong(context, "config_timer_" + index + "_start_time", 0L);
	
							Prefs.setInt(context, "config_timer_" + index + "_state", 2);						
							state = 2;
	
							cancelAlarms();
	
							invalidate();
							listener.dispatchTimerEvent(4, index, type);							 
						} else if (state == 3) {//ended
							listener.dispatchTimerEvent(0, index, type);
							reset();
						}
					}  
				}
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}

	/**
	 * Type 10 recomputes its segment on every draw with edit off, so anomalyNextDecal does not
	 * change, and it draws segment values instead of overall totals.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (type == 10) {
			updateAnomalySegment(currentTimestamp, false);
			DialRenderer.drawIndicator(canvas, paint, paletteIndex, colors,type, 
					state, path, metrics, segmentRemaining, segmentProgress, currentRound, totalRound);
		} else {
			DialRenderer.drawIndicator(canvas, paint, paletteIndex, colors, type, 
				state, path, metrics, currentTimestamp, progress, currentRound, totalRound);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always reports a size-by-size square.
		setMeasuredDimension(size, size);
	}

	/**
	 * Rebuilds all alarms of a running, non-realtime timer from its stored start and remaining
	 * time. If the end has already passed, it finishes the timer instead.
	 */
	protected void rescheduleAlarms() {
		if ((state != 1) || isRealtime()) {
			return;
		}

		cancelAlarms();

		// Each enabled level fires limit minutes before the end, and only if that moment is still
		// ahead.
		if (type == 8) {
			for (int i = 0; i < TimerLevels.levels.length; i++) {
				int limit = TimerLevels.levels[i];
				if (Prefs.getBoolean(getContext(), "config_timer_" + index + "_sojourner_" + limit + "m", false)) {
					long timeLeft = startTimestamp + remainingTimestamp - System.currentTimeMillis() - limit*minuteMillis;
					if (timeLeft > 0) {
						int slot = Prefs.toAlarmSlot(limit);
						int requestCode = index | (slot << slotShift);
						scheduleAlarm(requestCode, timeLeft);
					}
				}

			}
		} else if (type == 10) {
			// Walks backward from the end across every segment boundary, giving each future
			// boundary the next slot from 1 upward. It stops as soon as a boundary is in the past,
			// since every earlier one is too.
			long ts = System.currentTimeMillis();
			//schedule rounds until end
			long decal = startTimestamp + remainingTimestamp;
			//schedule trigger at start of measure
			decal-=measureLength;
			int timerIdx = 1;
			if (ts < decal) {
				int requestCode =  index | (timerIdx << slotShift); 
				scheduleAlarm(requestCode, (decal-ts));
				timerIdx++;
			}
			decal-=intervalLength;
			int round = 0;
			while (round < (roundCount-1) && ts < decal) {
				int requestCode =  index | (timerIdx << slotShift); 
				scheduleAlarm(requestCode, (decal-ts));
				timerIdx++;
				//schedule trigger at end of round
				decal-=measureLength;
				if (ts < decal) {
					requestCode =  index | (timerIdx << slotShift); 
					scheduleAlarm(requestCode, (decal-ts));
					timerIdx++;
				}
				//schedule trigger at start of round
				decal-=intervalLength;
				round++;
			}
			//schedule trigger at the end
			decal-=measureLength;
				// After the loop, decal sits roundCount intervals and roundCount+1 measures before
				// the end, which is the begin time start() derived.
				if (ts < decal) {
				int requestCode =  index | (timerIdx << slotShift); 
				scheduleAlarm(requestCode, (decal-ts));
			}
		} 
		// The main alarm, on the bare index, marks the end.
		long timeLeft = startTimestamp + remainingTimestamp - System.currentTimeMillis();
		if (timeLeft > 0) {
			scheduleAlarm(index, timeLeft);	
		} else {
			finish();
		}
	}

	/**
	 * Ticking runs refresh on the Timer's background thread, which is why its task uses
	 * postInvalidate; when not running, it refreshes once on the calling thread.
	 */
	protected void startTicking() {
		if (timer != null) {
			return;
		}
		if (state == 1) {
			timer = new Timer();
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					refresh();
					postInvalidate();
				}
			};

			timer.schedule(t, 0, 1000);
		} else {
			refresh();
			invalidate();
		}
	}

	protected void refresh() {
		refreshState(true);
	}
	
	/**
	 * notificationAllowed only gates the intermediate notifications; finish always notifies.
	 */
	protected void refreshState(boolean notificationAllowed) {
		boolean changed = Prefs.getSyncer().claimSync();
		try {
			Context context = getContext();
			if (isRealtime()) {
				state = 1;
				if (durationTotal == 0) {
					currentTimestamp = 0;
					progress = 0;
				} else {
					// Realtime timers count down a cycle measured from the fixed instant
					// 1389780000000L. For example, with a duration of 18,000,000 and 3,000,000 ms
					// into the cycle, 15,000,000 is left and progress is 1/6.
					final long cycle = System.currentTimeMillis()-1389780000000L;
					currentTimestamp = (durationTotal)-(cycle % durationTotal);
					progress = 1-((float)currentTimestamp)/((float)durationTotal);
				}
			} else {
				// The stored state is read only when state is -1; otherwise the in-memory state
				// wins, and each case below reloads fields only on a change.
				int newState = state == -1 ? Prefs.getInt(context, "config_timer_" + index + "_state", 0) : state;
				switch (newState) {
				case 0://reset
					if (state != newState) {
						durationTotal = Prefs.buildTimerSpec(context, "config_timer_" + index).duration;
						totalRound = Prefs.buildTimerSpec(context, "config_timer_" + index).count;
						if (type == 5) {
							currentRound = Prefs.getInt(context, "config_timer_" + index + "_basic_counter_value", 0);
						} else {
							currentRound = Prefs.getInt(context, "config_timer_" + index + "_counter_value", 0);
						}
						
						remainingTimestamp = durationTotal;
						startTimestamp = 0;
						currentTimestamp = remainingTimestamp;
						if (type == 4) {
							progress = ((float)currentRound)/(float)totalRound;
						} else {
							progress = 0;
						}
	
						state = newState;
					}
					
					break;
				case 1://started
					if (state != newState) {
						durationTotal = Prefs.buildTimerSpec(context, "config_timer_" + index).duration;
						totalRound = Prefs.buildTimerSpec(context, "config_timer_" + index).count;
						currentRound = Prefs.getInt(context, "config_timer_" + index + "_counter_value", 0);
						remainingTimestamp = Prefs.getLong(context, "config_timer_" + index + "_remaining_time", 0L);
						startTimestamp = Prefs.getLong(context, "config_timer_" + index + "_start_time", 0L);
						currentTimestamp = (startTimestamp + remainingTimestamp) - System.currentTimeMillis();
	
						if (type == 8 && sojournerNextDecal == 0) {
							updateSojourner(currentTimestamp);
						}
						if (type == 10) {
							updateAnomalySegment(currentTimestamp, true);
						}
						state = newState;
	
						startTicking(); 
						state = newState;					
					} else {
						currentTimestamp = ((startTimestamp + remainingTimestamp) - System.currentTimeMillis());
					}
					// Rounds down to whole seconds. For example, 4,500 ms shows as 4,000, and
					// anything under 1,000 gives 0 and finishes the timer.
					long trimmed = (currentTimestamp/1000)*1000;
					if (trimmed > 0) {
						progress = 1-((float)trimmed)/((float)durationTotal);
	
						// When time left reaches the current threshold, the next lower threshold
						// is computed and a notification sent; at 0 no later crossing happens
						// before the end.
						if (type == 8) {
							if ((trimmed-sojournerNextDecal) <= 0) {
								updateSojourner(trimmed);							
								if (notificationAllowed) notifyFinished(false);
							}
						} else if (type == 10) {
							if (trimmed-anomalyNextDecal <= 0) {
								updateAnomalySegment(trimmed, true);							
								if (notificationAllowed) notifyFinished(false);
							}
						} 
					} else {
						finish();
					}
					break;
				case 2://paused
					if (state != newState) {
	
						durationTotal = Prefs.buildTimerSpec(context, "config_timer_" + index).duration;
						totalRound = Prefs.buildTimerSpec(context, "config_timer_" + index).count;
						currentRound = Prefs.getInt(context, "config_timer_" + index + "_counter_value", 0);
						remainingTimestamp = Prefs.getLong(context, "config_timer_" + index + "_remaining_time", 0L);
						startTimestamp = 0;
						currentTimestamp = remainingTimestamp;
	
						progress = 1-((float)currentTimestamp)/((float)durationTotal);
						state = newState;
					}
					break;			
				case 3://ended
					// An ended timer is reset on refresh when auto-reset is on; otherwise it shows
					// a full dial.
					if (currentVisibility != View.GONE && Prefs.getBoolean(context, "pref_auto_reset", false)) {
						listener.dispatchTimerEvent(0, index, type);
						reset();
					} else {
						progress = 1;
						currentTimestamp = 0;
						state = newState;
					}				
				}
			}
			// Recomputed on each refresh so that a changed custom color or measuring flag appears.
			setColors(paletteIndex);
			refreshDisplay();
		} finally {
			Prefs.getSyncer().resumeSync(changed);
		}
	}

	protected void stopTimer() {
		if (timer == null) {
			return;
		}
		timer.cancel();
		timer = null;		
	}

	/**
	 * Copies the palette into colors, then paints the ring color into the slots that this palette
	 * uses for the ring. Slots 1, 2 and 4 are used below palette 2; slots 2 and 3 for palettes 2
	 * and 3; slots 1 and 4 for palette 4; and slots 1 and 2 above that.
	 */
	void setColors(int palette) {
		int src[] = colorPalettes[palette];
		int len = src.length;
		System.arraycopy(src, 0, colors, 0, len);	

		// A stored 0 means no custom color, so the palette's slot 6 is used.
		int ringColor = Prefs.getInt(getContext(), "config_timer_" + index + "_custom_color", 0);
		if (ringColor == 0) {
			ringColor = colors[6];
		}
		// A type 10 timer inside a measure segment always gets a red ring.
		if (type == 10 && measuring) {
			ringColor = 0xffff0000;
		}

		if (palette<2) {
			colors[1] = ringColor;
			colors[2] = ringColor;
			colors[4] = ringColor;
		} else if (palette<4) {
			colors[2] = ringColor;
			colors[3] = ringColor;
		} else if (palette == 4) {
			colors[1] = ringColor;
			colors[4] = ringColor;
		} else {
			colors[1] = ringColor;
			colors[2] = ringColor;
		}
	}	

	/**
	 * Applies a new size without a layout pass: it recomputes the metrics and moves the bottom and
	 * right edges directly.
	 */
	public void setSize(int size) {
		this.size = size;
		DialRenderer.initMetrics(metrics, paletteIndex, size, false);
		setBottom(getTop()+size);
		setRight(getLeft()+size);
		setMeasuredDimension(size, size);
	}

}
