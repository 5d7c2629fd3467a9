/*
 * Queues config key and value changes in a DataMap and sends them to the Wearable data layer in
 * one urgent put, about a second after the first change. Deleted keys are stamped with the current
 * time in a separate item, sent right away while a peer is connected and again on each connect.
 * claimSync and resumeSync let a caller hold back the delayed send and flush once afterwards. Peer
 * state comes from client callbacks plus node queries on background threads. setConfigSuffix must
 * run before putData, which writes into configItem.
 */
package com.bravetor.dial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WearSyncer extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	protected static GoogleApiClient apiClient;
	
	/**
	 * Static, so the pending delete item is shared by every instance, and setConfigSuffix replaces
	 * it.
	 */
	private static PutDataMapRequest	deleteRequest = PutDataMapRequest.create("/notificationDelete");
	private static DataMap				deleteItem = deleteRequest.getDataMap();
	static String						    deletePath = "/notificationDelete";
	
	private PutDataMapRequest	configRequest;
	private String			configPath = null;
	protected DataMap 		configItem;
	protected boolean 		syncPending = false;
	protected boolean 		dirty = false;
	protected boolean 		peerConnected = true;
	private boolean 		peerGone = false;
	private Object			lock = new Object();
	
	/**
	 * Copies only Integer, Long, Boolean and String values; null values and other types are
	 * skipped.
	 */
	protected static void copyToDataMap(DataMap item, ConcurrentHashMap<String, Object> map)
	{
		for(String key : map.keySet())
		{
			Object obj = map.get(key);
			if(obj == null)
				continue;
			if(obj instanceof Integer)
				item.putInt(key, (Integer)obj);
			else
			if(obj instanceof Long)
				item.putLong(key, (Long)obj);
			else
			if(obj instanceof Boolean)
				item.putBoolean(key, (Boolean)obj);
			else
			if(obj instanceof String)
				item.putString(key, obj.toString());
		}
	}

	
	/**
	 * While no peer is connected, queued values stay in configItem for a later send. After a send
	 * a fresh request starts the next batch empty, and clearing handler lets scheduleSync arm
	 * again.
	 */
	private synchronized void sendConfig()
	{
		if (!peerConnected)
		{
			handler = null;
			pendingSync = null;
			return;
		}
		PutDataRequest request = configRequest.asPutDataRequest().setUrgent();
		Wearable.DataApi.putDataItem(apiClient, request);
		configRequest = PutDataMapRequest.create(configPath);
		configItem = configRequest.getDataMap();
		handler = null;
		pendingSync = null;
	}
	
	private void sendDeleteItem()
	{
		PutDataRequest request = deleteRequest.asPutDataRequest().setUrgent();
		Wearable.DataApi.putDataItem(apiClient, request);
		// A new request is started so the sent keys are not sent again.
		deleteRequest = PutDataMapRequest.create(deletePath);
		deleteItem = deleteRequest.getDataMap();
	}
	
	public void markDeleted(String key)
	{
		if(apiClient == null)
			return;
		// While disconnected, the key waits in deleteItem until the next connect sends it.
		deleteItem.putLong(key, System.currentTimeMillis());
		if(peerConnected)
			sendDeleteItem();
	}
	
	/**
	 * Only the caller whose claimSync returned true clears the hold, and it flushes once if
	 * anything changed meanwhile.
	 */
	synchronized void resumeSync(boolean claimed)
	{
		if(!claimed)
			return;
		syncPending = false;
		if(dirty)
		{
			dirty = false;
			sendConfig();
		}
	}

	public void setConfigSuffix(String suffix)
	{
		configPath = "/config" + suffix;
		// The "wear" suffix also switches the static delete path, which stays switched for every
		// instance.
		if(suffix.equals("wear"))
			deletePath = "/notificationDeleteWear";
		deleteRequest = PutDataMapRequest.create(deletePath);
		deleteItem = deleteRequest.getDataMap();
		configRequest = PutDataMapRequest.create(configPath);
		configItem = configRequest.getDataMap();
	}
	
	private Handler handler = null;
	private Runnable pendingSync = null;
	/**
	 * Changes coalesce: puts at 0 s and 0.5 s lead to one send at about 1 s. Nothing is scheduled
	 * while a claim holds or a send is already queued.
	 */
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
				sendConfig();
			}
		};
		handler.postDelayed(pendingSync, 1000);
	}


	/**
	 * Returns false if a claim is already held; otherwise takes it and cancels any queued delayed
	 * send.
	 */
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
		// Changes made while disconnected are dropped, not queued.
		if(apiClient == null || !peerConnected)
			return;
		if(data == null)
			return;
		if (data instanceof Integer)
		{
			configItem.putInt(key, (Integer)data);
		}
		else
		if (data instanceof Long)
		{
			configItem.putLong(key, (Long)data);
		}
		else
		if (data instanceof Boolean)
		{
			configItem.putBoolean(key, (Boolean)data);
		}
		else
		if (data instanceof String)
		{
			configItem.putString(key, data.toString());
		}
		// Each key gets a companion timestamp entry, so "volume" also writes "volume_#ts"; an
		// unsupported type writes only the timestamp.
		configItem.putLong(key + "_#ts", timestamp);
		dirty = true;
		scheduleSync();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d("Syncer", "onConnectionSuspended: " + cause);
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d("Syncer", "onConnected: " + connectionHint);
		// Check if we are connected to at least one wearable
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// await blocks, which is why this runs on its own thread.
				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
				List<Node> connected = nodes.getNodes();
				Log.d("Syncer", "PeerConnected: " + connected.size());
				if (connected.size() > 0)
				{
					peerConnected = true;
					onSync();
					sendDeleteItem();
					return;
				}
				peerConnected = false;
			}
		}).start();
	}

	@Override
	public void onConnectionFailed(ConnectionResult value)
	{
		Log.d("Syncer", "onConnectionFailed: " + value);
		peerConnected = false;
	}

	@Override
	public void onPeerConnected(Node peer)
	{
		// Held against the disconnect check so a reconnect cannot be overwritten by a stale
		// result.
		synchronized (lock)
		{
			Log.d("Syncer", "onPeerConnected: " + peer);
			peerGone = false;
			peerConnected = true;
			onSync();
			sendDeleteItem();
		}
	}
	
	protected abstract void onSync();

	@Override
	public void onPeerDisconnected(Node peer)
	{
		Log.d("Syncer", "onPeerDisconnected: " + peer);
		// Marks a pending disconnect; the check below only clears peerConnected if no reconnect
		// reset this flag and the query found no nodes.
		peerGone = true;
		new Thread(new Runnable() {
			  @Override
			  public void run() {
				  try
				  {
					    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
					    synchronized (lock)
					    {
						    if(peerGone)
						    {
								    List<Node> connected = nodes.getNodes();
								    Log.d("Syncer", "PeerConnected: " + connected.size());
								    if(connected.size() == 0)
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
