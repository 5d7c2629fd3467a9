/*
 * Tracks whether the screen is on by registering itself for screen on and off broadcasts at
 * construction. Each broadcast becomes an EventHub post with code 102, tagged RECEIVER_KEYGUARD or
 * RECEIVER_ON.
 */
package com.bravetor.dial;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class ScreenStateReceiver extends BroadcastReceiver
{
	private KeyguardManager		keyguardManager;
	private PowerManager		powerManager;
	private boolean				keyguardRestricted = false;
	private boolean				screenOn = true;
	
	public ScreenStateReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(this, filter);
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Seeds screenOn from the current state, since no broadcast has arrived yet.
		screenOn = powerManager.isScreenOn();
		keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	public boolean isScreenOn()
	{
		return screenOn;
	}
	
	/**
	 * Returns true when the screen is off now. If the screen is off and the flag was false, a
	 * RECEIVER_KEYGUARD post is queued on the main thread. With cached screenOn true, the flag
	 * false and the screen now off, exactly one post is made.
	 */
	public boolean updateScreenOff()
	{
		if(keyguardRestricted && screenOn)
		{
			keyguardRestricted = keyguardManager.inKeyguardRestrictedInputMode();
		}
		else
		if(!keyguardRestricted && !screenOn)
			keyguardRestricted = true;
		final boolean newKeyguard = !powerManager.isScreenOn();
		if(newKeyguard)
		{
			if(keyguardRestricted != newKeyguard)
			{
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				    @Override
				    public void run()
				    {
						EventHub.post(102,  ScreenStateReceiver.RECEIVER_KEYGUARD);
				    }
				});
			}
		}
		keyguardRestricted = newKeyguard;
		return newKeyguard;
	}
	
	static final int	RECEIVER_KEYGUARD = 12;
	static final int	RECEIVER_ON = 13;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			screenOn = false;
			EventHub.post(102,  RECEIVER_KEYGUARD);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			screenOn = true;
			EventHub.post(102, RECEIVER_ON);
		}
	}

}
