package com.bravetor.dial;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Holds the display values the timer views draw with, and passes a timer's event on to the other timers.
 */
public abstract class TypefaceHolder
{
	/**
	 * Static, so constructing any holder overwrites these for every instance; the last context's
	 * metrics win.
	 */
	static Typeface typeface;
	static int textSize;
	static float textScale;

	public TypefaceHolder(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		typeface = Typeface.DEFAULT_BOLD;
		// This is the screen's dots per inch, not a pixel size: a screen with density 2.0 gives
		// 320 here.
		textSize = metrics.densityDpi;
		textScale = metrics.density;
	}

	public abstract void dispatchTimerEvent(int event, int timerIndex, int timerType);
}
