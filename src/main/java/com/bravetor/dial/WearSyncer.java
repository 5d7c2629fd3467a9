package com.bravetor.dial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.f;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.p;
import com.google.android.gms.wearable.q;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.t;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WearSyncer extends t implements f.b_2, f.c
{
	protected static f apiClient;
	
	private static q					deleteRequest = q.b("/notificationDelete");
	private static k					deleteItem = deleteRequest.c();
	static String						    deletePath = "/notificationDelete";
	
	private q 				configRequest;
	private String			configPath = null;
	protected k 			configItem;
	protected boolean 		syncPending = false;
	protected boolean 		dirty = false;
	protected boolean 		peerConnected = true;
	private boolean 		peerGone = false;
	private Object			lock = new Object();
	
	protected static void copyToDataMap(k item, ConcurrentHashMap<String, Object> map)
	{
		for(String key : map.keySet())
		{
			Object obj = map.get(key);
			if(obj == null)
				continue;
			if(obj instanceof Integer)
				item.p(key, (Integer)obj);
			else
			if(obj instanceof Long)
				item.r(key, (Long)obj);
			else
			if(obj instanceof Boolean)
				item.h(key, (Boolean)obj);
			else
			if(obj instanceof String)
				item.t(key, obj.toString());
		}
	}

	
	private synchronized void connectConfig()
	{
		if (!peerConnected)
			return;
		r request = configRequest.a().o();
		s.a.a(apiClient, request);
		configRequest = q.b(configPath);
		configItem = configRequest.c();
		handler = null;
		pendingSync = null;
	}
	
	private void refreshDeleteItem()
	{
		r request = deleteRequest.a().o();
		s.a.a(apiClient, request);
		deleteRequest = q.b(deletePath);
		deleteItem = deleteRequest.c();
	}
	
	public void markDeleted(String key)
	{
		if(apiClient == null)
			return;
		deleteItem.r(key, System.currentTimeMillis());
		if(peerConnected)
			refreshDeleteItem();
	}
	
	synchronized void resumeSync(boolean force)
	{
		if(!force)
			return;
		syncPending = false;
		if(dirty)
		{
			dirty = false;
			connectConfig();
		}
	}

	public void setConfigSuffix(String suffix)
	{
		configPath = "/config" + suffix;
		if(suffix.equals("wear"))
			deletePath = "/notificationDeleteWear";
		configRequest = q.b(configPath);
		configItem = configRequest.c();
	}
	
	private Handler handler = null;
	private Runnable pendingSync = null;
	protected void scheduleSync()
	{
		if (syncPending)
			return;
		if(handler != null)
			return;
		handler = new Handler(Looper.getMainLooper());
		pendingSync = new Runnable() 
		{
			@Override
			public void run() 
			{
				connectConfig();
			}
		};
		handler.postDelayed(pendingSync, 1000);
	}


	synchronized boolean claimSync()
	{
		if (syncPending)
			return false;
		syncPending = true;
		if(handler != null && pendingSync != null)
			handler.removeCallbacks(pendingSync);
		return true;
	}


	void putData(String key, Object data, Context context, long timestamp)
	{
		if(apiClient == null || !peerConnected)
			return;
		if(data == null)
			return;
		if (data instanceof Integer)
		{
			configItem.p(key, (Integer)data);
		}
		else
		if (data instanceof Long)
		{
			configItem.r(key, (Long)data);
		}
		else
		if (data instanceof Boolean)
		{
			configItem.h(key, (Boolean)data);
		}
		else
		if (data instanceof String)
		{
			configItem.t(key, data.toString());
		}
		configItem.r(key + "_#ts", timestamp);
		dirty = true;
		scheduleSync();
	}

	@Override
	public void a(int arg0)
	{
		Log.d("Syncer", "onConnectionSuspended: " + arg0);
	}

	@Override
	public void e(Bundle arg0)
	{
		Log.d("Syncer", "onConnected: " + arg0);
		// Check if we are connected to at least one wearable
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				p.a_2 nodes = (p.a_2) s.d.a(apiClient).c();
				List hmm = nodes.i();
				Log.d("Syncer", "PeerConnected: " + hmm.size());
				if (hmm.size() > 0)
				{
					peerConnected = true;
					onSync();
					refreshDeleteItem();
					return;
				}
				peerConnected = false;
			}
		}).start();
	}

	@Override
	public void h(b.b.a.a.b.a_2 value)
	{
		Log.d("Syncer", "onConnectionFailed: " + value);
		peerConnected = false;
	}

	@Override
	public void t(o peer)
	{
		synchronized (lock)
		{
			Log.d("Syncer", "onPeerConnected: " + peer);
			peerGone = false;
			peerConnected = true;
			onSync();
			refreshDeleteItem();
		}
	}
	
	protected abstract void onSync();

	@Override
	public void u(o peer)
	{
		Log.d("Syncer", "onPeerDisconnected: " + peer);
		peerGone = true;
		new Thread(new Runnable() {
			  @Override
			  public void run() {
				  try
				  {
					    p.a_2 nodes = (p.a_2) s.d.a(apiClient).c();
					    synchronized (lock)
					    {
						    if(peerGone)
						    {
								    List hmm = nodes.i();
								    Log.d("Syncer", "PeerConnected: " + hmm.size());
								    if(hmm.size() == 0)
								    	peerConnected = false;
						    }
					    }
				  }
				  finally
				  {
					  peerGone = false;
				  }
			  }
			 }).start();
	}

}
