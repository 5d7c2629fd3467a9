/*
 * Shows a row or column of timer views in a floating system window and keeps it sized, placed and
 * shown to match stored preferences. rebuildViews does the main work: it reads the stored
 * position, tears down the old container and window, recomputes screen metrics, sizes the window
 * from the timer count and fills it with one TimerNotificationView per stored slot. Fling gestures
 * on a timer write a new position or the hidden flag to Prefs and call back into rebuild, while
 * setPosition and setSize adjust the live window in place. The container is static, so it is
 * shared by every instance.
 */
package com.bravetor.dial;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

public class OverlayController extends TypefaceHolder
{
	/**
	 * Holds only TimerNotificationView children, since the loops below cast every child to that
	 * type; each rebuildViews call replaces it.
	 */
	private static LinearLayout container;
	/**
	 * Last visibility applied by setTimersVisibility; reload passes it back into rebuild so a
	 * rebuild keeps the current shown or hidden state.
	 */
	private int visibility = -1;
	private int timerSize = 0;
	/**
	 * Number of stored timer slots, which multiplies timerSize to give the window's long side.
	 */
	private int timerCount = 0;

	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams;
	private boolean viewAdded = false;
	/**
	 * Pixel offsets derived from the stored drag values in applyPositionX/Y and reused by setSize
	 * so a resize keeps the dragged place.
	 */
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;
	/**
	 * These sizes are all set by updateMetrics from the display density and long side; baseSize is
	 * the timer size before percent scaling.
	 */
	private int baseSize = 0;
	private int panelHeight = 0;
	private int minSize = 0;

	private int shortSide = 0;
	private int longSide = 0;
	private int sideSize = 0;
	private int tabWidth = 0;

	/**
	 * Views created by the latest rebuildViews, in slot order, used to look timers up by index.
	 */
	private ArrayList<TimerNotificationView> timers = new ArrayList<TimerNotificationView>();

	/**
	 * Values stored under the "position" preference; rebuildViews treats any other stored value as
	 * POSITION_TOP.
	 */
	public static final int		POSITION_TOP = 1;
	public static final int		POSITION_RIGHT = 4;
	public static final int		POSITION_LEFT = 2;
	public int					position = POSITION_TOP;

	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;

	/**
	 * A horizontal fling moves the bar one step (top to left or right, and left or right back to
	 * top), and a vertical fling in either direction hides it. Horizontal checks run first, so a
	 * fling that passes both horizontal thresholds never hides the bar. Exceptions are only
	 * logged, and false is always returned.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1,
				MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				final Context context = Application.getAppContext();
				// Finger moved left: top goes to left, right goes back to top, and left stays put.
				if (e1.getX() - e2.getX() > flingDistanceX
						&& Math.abs(velocityX) > flingVelocity)
				{
						if (position == POSITION_TOP)
						{
							Prefs.setInt(context, "position", POSITION_LEFT);
							reload(context);
						}
						else if (position == POSITION_RIGHT)
						{
							Prefs.setInt(context, "position", POSITION_TOP);
							reload(context);
						}
				}
				else if (e2.getX() - e1.getX() > flingDistanceX
						&& Math.abs(velocityX) > flingVelocity)
				{
					// Finger moved right: top goes to right and left goes back to top.
					if (position == POSITION_TOP)
					{
						Prefs.setInt(context, "position", POSITION_RIGHT);
						reload(context);
					}
					else if (position == POSITION_LEFT)
					{
						Prefs.setInt(context, "position", POSITION_TOP);
						reload(context);
					}
				}
				else if (Math.abs(e2.getY() - e1.getY()) > flingDistanceY
						&& Math.abs(velocityY) > flingVelocity)
				{
					// vertical fling hides the timers
					Prefs.setBoolean(context, "hidden", true);
					// Both the preference and the service flag are set, then the views are rebuilt
					// as GONE and the restore notification is posted.
					TimerService.hiddenMode = true;
					rebuild(context, View.GONE);
					updateHiddenNotification(context);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Defaults only; the constructor replaces all three with densityDpi / 3, for example 160 px at
	 * 480 dpi.
	 */
	private int flingDistanceY = 120;
	private int flingDistanceX = 250;
	private int flingVelocity = 200;
	
	private KeyguardManager keyguardManager = null;

	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	/**
	 * Runs at construction and on every rebuild, so display changes are picked up. The & ~1 masks
	 * apply after the arithmetic and round down to an even number: at 480 dpi panelHeight is
	 * 480*130/320 = 195, masked to 194. For a 1920 px long side, sideSize = 1920*108/1184 = 175,
	 * tabWidth = 175*162/108 = 262 and baseSize = 160. clampSize compares against the previous
	 * minSize, which is 0 on the first call.
	 */
	private void updateMetrics() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		// textSize and textScale are inherited fields; here textSize holds the density in dpi.
		textSize = metrics.densityDpi;
		textScale = metrics.density;
		
		panelHeight = (textSize * 130) / 320 & ~1;
		minSize = clampSize((textSize * 40) / 320) & ~1; 
		
		sideSize = longSide * 108 / 1184;
		tabWidth = (sideSize * 162) / 108;
		baseSize = sideSize - 15;
	}
	
	/**
	 * Order matters: windowManager is needed by updateMetrics, whose textSize feeds the fling
	 * thresholds, and reload needs layoutParams. On API 20 and up the window type depends on
	 * whether the keyguard restricts input.
	 */
	public OverlayController(Context context)
	{
		super(context);
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		gestureDetector = new GestureDetector(context, new FlingListener());

		// Every timer view forwards its touches here, so FlingListener sees flings from any timer.
		touchListener = new View.OnTouchListener() {
		    @SuppressLint("ClickableViewAccessibility")
			@Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        return gestureDetector.onTouchEvent(event);
		    }
		};

		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		updateMetrics();
		layoutParams = new WindowManager.LayoutParams();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && keyguardManager.inKeyguardRestrictedInputMode())
		{
			layoutParams.type = DeviceUtils.getAlertWindowType();
		}
		else
		{
			layoutParams.type = DeviceUtils.getOverlayWindowType();
		}
		
		// Not focusable, so the overlay does not take key input from the app beneath it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		flingDistanceY = textSize / 3;
		flingDistanceX = textSize / 3;
		flingVelocity = textSize / 3;

		reload(context);
		updateHiddenNotification(context);
	}
	
	/**
	 * Clears the lowest bit, then raises the value to minSize: 61 becomes 60, and with minSize 60
	 * an input of 40 becomes 60.
	 */
	public int clampSize(int size)
	{
		size &= ~1;
		if(size < minSize)
			return minSize;
		return size;
	}
	
	public void reload(Context context)
	{
		rebuild(context, visibility);
	}
	
	/**
	 * Reads the stored position on every call, so a position a fling has just written takes effect
	 * here.
	 */
	public void rebuild(Context context, int visibility)
	{
		int position = Prefs.getInt(context, "position", POSITION_TOP);
		rebuildViews(context, position, visibility);
	}

	/**
	 * One stored unit is textSize/160 px, and each position subtracts its own default (100 top, 0
	 * left, 200 right), so the default gives a zero offset. At 480 dpi a top value of 150 shifts
	 * the window by 50*480/160 = 150 px. layoutParams.width must already be set.
	 */
	public void applyPositionX(int x)
	{
		switch (position)
		{
		case POSITION_TOP:
		{
			dragOffsetX = ((x - 100) * textSize / 160);
			layoutParams.x = (shortSide / 2) - tabWidth - (layoutParams.width / 2) + dragOffsetX;
		}
		break;
		case POSITION_LEFT:
		{
			dragOffsetX = (x * textSize / 160);
			layoutParams.x = (-shortSide / 2) + (layoutParams.width / 2) + dragOffsetX;
		}
		break;
		case POSITION_RIGHT:
		{
			dragOffsetX = ((x - 200) * textSize / 160);
			layoutParams.x = (shortSide / 2) - (layoutParams.width / 2) + dragOffsetX;
		}
		default:
			break;
		}
	}

	/**
	 * Same conversion for the vertical value, whose default is 100 for every position; the base y
	 * uses longSide, panelHeight or sideSize by position and needs layoutParams.height set first.
	 */
	public void applyPositionY(int y)
	{
		switch (position)
		{
		case POSITION_TOP:
		{
			dragOffsetY = ((y - 100) * textSize / 160);
			layoutParams.y = (textSize * 36) / 320 + (((textSize * 50) / 320 - longSide) / 2) + (layoutParams.height / 2) + dragOffsetY;
		}
		break;
		case POSITION_LEFT:
		{
			dragOffsetY = ((y - 100) * textSize / 160);
			layoutParams.y = (int)(((textSize * 50) / 320 - longSide) / 2) + (layoutParams.height / 2) + (int)(panelHeight * 1.85) + dragOffsetY;
		}
		break;
		case POSITION_RIGHT:
		{
			dragOffsetY = ((y - 100) * textSize / 160);
			layoutParams.y = (sideSize + (((textSize * 50) / 320 - longSide) / 2) + (layoutParams.height / 2)) + dragOffsetY;
		}
		default:
			break;
		}
	}

	@Override
	public void dispatchTimerEvent(int event, int timerIndex, int timerType)
	{
		// Nothing to do before the first rebuild has created the container.
		if (container == null)
			return;
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			((TimerNotificationView) container.getChildAt(i)).onTimerEvent(event, timerIndex, timerType);
		}
	}

	/**
	 * Removes the restore notification posted under the same id -2; clearing the manager makes
	 * repeat calls no-ops until a new one is posted.
	 */
	public void cancelNotification()
	{
		if(notificationManager != null)
		{
			notificationManager.cancel(-2);
			notificationManager = null;
			notificationBuilder = null;
		}
	}

	/**
	 * Expects the container to exist, which the constructor's reload provides.
	 */
	public void stopTicking()
	{
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			((TimerNotificationView) container.getChildAt(i)).stopTicking();
		}
	}

	/**
	 * Synchronized so two rebuilds cannot interleave teardown and setup of the shared container.
	 * The field position is set before the layout switch because applyPositionX/Y switch on it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public synchronized void rebuildViews(Context context, int newPosition, int visibility)
	{
		// Alert channels are created on API 26 and up before any notification is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Application.createAlertChannels(context, notificationManager);
		}

		updateMetrics();

		position = newPosition;
		
		// Old views get onUpdate before they are dropped from the list and the container.
		for(TimerNotificationView view : timers)
		{
			view.onUpdate();
		}
		timers.clear();

		if (container != null)
		{
			int len = container.getChildCount();
			for (int i = 0; i < len; i++)
			{
				((TimerView) container.getChildAt(i)).onUpdate();
			}
			container.removeAllViews();
			// The window is only removed if an earlier addView succeeded.
			if (viewAdded)
			{
				windowManager.removeView(container);
				viewAdded = false;
			}
		}

		Hashtable<String, String> positions  = Prefs.getTimerPositions(context);
		// Counts every stored slot, including slots saved as the string "null", which reserve room
		// but get no view.
		timerCount = positions.size();

		switch (position)
		{
		case POSITION_LEFT:
		{
			// The size preference is a percent of baseSize: with baseSize 160 and 75, 160*75/100 =
			// 120 before clampSize. Side positions stack timers vertically.
			timerSize = clampSize((baseSize * Prefs.getInt(context, "timers_size_left", 100)) / 100);
			layoutParams.width = timerSize;
			layoutParams.height = timerSize * timerCount;
			applyPositionX(Prefs.getInt(context, "timers_position_x_left", 0));
			applyPositionY(Prefs.getInt(context, "timers_position_y_left", 100));
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setGravity(Gravity.BOTTOM);
		}
		break;
		case POSITION_RIGHT:
		{
			timerSize = clampSize((baseSize * Prefs.getInt(context, "timers_size_right", 100)) / 100);
			layoutParams.width = timerSize;
			layoutParams.height = timerSize * timerCount;
			applyPositionX(Prefs.getInt(context, "timers_position_x_right", 200));
			applyPositionY(Prefs.getInt(context, "timers_position_y_right", 100));
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setGravity(Gravity.BOTTOM);
		}
		break;
		default:
		{
			// any other value falls back to the top position
			position = POSITION_TOP;
			// Top lays the timers out in a row, timerCount timers wide and one tall.
			timerSize = clampSize((baseSize * Prefs.getInt(context, "timers_size_top", 100)) / 100);
			layoutParams.width = timerSize * timerCount;
			layoutParams.height = timerSize;
			applyPositionX(Prefs.getInt(context, "timers_position_x_top", 100));
			applyPositionY(Prefs.getInt(context, "timers_position_y_top", 100));
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.BOTTOM);
		}
		break;
		}

		try
		{
			// If adding fails, the error is only logged and viewAdded stays false.
			windowManager.addView(container, layoutParams);
			viewAdded = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		container.setVisibility(visibility);

		// positions are keyed "1".."n"; entries without a timer are skipped
		for (int i = 0, index = 1; i < timerCount; i++, index++)
		{
			// Walks the keys "1", "2" and onward; a missing key is stepped back over and does not
			// count. With keys 1 and 3 and a count of 2, it reads 1, skips 2, then reads 3.
			String timerUid = positions.get(Integer.toString(index));
			if (timerUid!= null && !timerUid.equals("null"))
			{
				// Each view is square, with the shared touch listener and the current visibility.
				TimerNotificationView t = new TimerNotificationView(context, this, Integer.parseInt(timerUid), timerSize);
				timers.add(t);
				container.addView(t, new LinearLayout.LayoutParams(timerSize, timerSize));
				t.setOnTouchListener(touchListener);
				t.setVisibility(visibility);
			}
			else if (timerUid == null) i--;
		}
		EventHub.getInstance().notifyChanged(new TimerEvent(111, null));
	}


	/**
	 * Like stopTicking, this assumes the container exists.
	 */
	public void hideAndStopTimers()
	{
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			((TimerNotificationView) container.getChildAt(i)).hideAndStop();
		}
	}
	
	public void resumeTimers(Context context)
	{
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			((TimerNotificationView) container.getChildAt(i)).resumeFromHold();
		}
		
		// Cancel first, then post again only if hidden mode is on and no timer shows its own
		// notification.
		cancelNotification();
		updateHiddenNotification(context);
	}
	

	public void onAlarmChanged(int alarmId)
	{
		if (container == null)
			return;
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			((TimerNotificationView) container.getChildAt(i)).onAlarmChanged(alarmId);
		}
	}


	/**
	 * Moves the live window to new drag values without rebuilding the views.
	 */
	public void setPosition(int x, int y)
	{
		applyPositionX(x);
		applyPositionY(y);
		windowManager.updateViewLayout(container, layoutParams);
	}

	/**
	 * Reuses the saved drag offsets with the rebuildViews formulas, so the bar resizes around its
	 * current spot.
	 */
	public void setSize(int size)
	{
		timerSize = clampSize((baseSize * size) / 100);
		switch (position)
		{
		case POSITION_LEFT:
		{
			layoutParams.width = timerSize;
			layoutParams.height = timerSize * timerCount;
			layoutParams.x = ((-shortSide / 2) + (timerSize / 2)) + dragOffsetX;
			layoutParams.y = (int)((((textSize * 50) / 320 - longSide) / 2) + (layoutParams.height / 2) + (int)(panelHeight * 1.85) + dragOffsetY);
		}
		break;
		case POSITION_RIGHT:
		{
			layoutParams.width = timerSize;
			layoutParams.height = timerSize * timerCount;
			layoutParams.x = ((shortSide / 2) - (timerSize / 2)) + dragOffsetX;
			layoutParams.y = (sideSize + (((textSize * 50) / 320 - longSide) / 2) + (layoutParams.height / 2)) + dragOffsetY;
		}
		break;
		case POSITION_TOP:
		{
			int totalWidth = timerSize * timerCount;
			layoutParams.width = totalWidth;
			layoutParams.height = timerSize;
			layoutParams.x = (shortSide / 2) - tabWidth - (totalWidth / 2) + dragOffsetX;
			layoutParams.y = (textSize * 36) / 320 + (((textSize * 50) / 320 - longSide) / 2) + (timerSize / 2) + dragOffsetY;
		}
		break;
		}
		int count = timers.size();
		for (int i = 0; i < count; i++)
		{
			timers.get(i).setSize(timerSize);
			timers.get(i).invalidate();
		}
		windowManager.updateViewLayout(container, layoutParams);
		container.invalidate();
	}

	/**
	 * Only the first view with a matching index is updated, then the restore notification is
	 * refreshed because it depends on which views show notifications.
	 */
	public void setTimerActive(Context context, int timerIndex, boolean active)
	{
		if(timers == null)
			return;
		for(int i = 0; i < timers.size(); i++)
		{
			if(timers.get(i).index == timerIndex)
			{
				timers.get(i).dismissNotifications(active);
				break;
			}
		}
		updateHiddenNotification(context);
	}
	
	/**
	 * Reloads each view whose index appears in ids and ignores ids that match no view.
	 */
	public synchronized void reloadTimers(ArrayList<Integer> ids)
	{
		for(int i = 0; i < ids.size(); i++)
		{
			int index = ids.get(i);
			for(int j = 0; j < timers.size(); j++)
			{
				final TimerView tv = timers.get(j);
				if(index == tv.index)
					tv.load();
			}
		}
	}
	
	/**
	 * Acts only in hidden mode. If any timer view shows its own notification nothing is posted;
	 * otherwise an ongoing, non-auto-cancel notification with id -2 goes on timersHiddenChannel,
	 * with its tap intent from DeviceUtils.
	 */
	public void updateHiddenNotification(Context context)
	{
		if(!TimerService.hiddenMode)
			return;
		boolean hasAlert = false;
		if(container != null)
		{
			int len = container.getChildCount();
			for (int i = 0; i < len; i++)
			{
				hasAlert |= ((TimerNotificationView)container.getChildAt(i)).isNotificationShown();
			}
		}
		if(!hasAlert)
		{
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new NotificationCompat.Builder(context, "timersHiddenChannel");
			
			notificationBuilder.setContentTitle(context.getText(R.string.restore_timers));
			notificationBuilder.setSmallIcon(R.drawable.notification_logo_white);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
			notificationBuilder.setContentText("");
			notificationBuilder.setOngoing(true);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setContentIntent(DeviceUtils.buildBroadcastIntent(context));
			notificationManager.notify(-2, notificationBuilder.build());
		}
	}
	
	public void setTimersVisibility(Context context, int visibility)
	{
		if(container == null)
			return;
		// Returns early when the container already has the requested visibility.
		if(container.getVisibility() == visibility)
			return;
		// The window type is picked again from the current lock state, and the window is removed
		// and added back with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			if (keyguardManager.inKeyguardRestrictedInputMode())
			{
				layoutParams.type = DeviceUtils.getAlertWindowType();
			}
			else
			{
				layoutParams.type = DeviceUtils.getOverlayWindowType();
			}
			if (viewAdded)
			{
				windowManager.removeView(container);
				viewAdded = false;
			}
			try
			{
				windowManager.addView(container, layoutParams);
				viewAdded = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(visibility == View.VISIBLE)
			cancelNotification();
		// Stored so later reload calls reuse it.
		this.visibility = visibility;
		container.setVisibility(this.visibility);
		int len = container.getChildCount();
		for (int i = len - 1; i >= 0; i--)
		{
			container.getChildAt(i).setVisibility(this.visibility);
		}
		// Only a switch to visible is announced to EventHub.
		if(this.visibility == View.VISIBLE)
		{
			EventHub.getInstance().notifyChanged(new TimerEvent(111, null));
		}
	}
}
