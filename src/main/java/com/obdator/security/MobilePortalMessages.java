/*
 * Funnels portal messages into one lazily created, process-wide MobilePortalMessageQueue that
 * every static entry point and broadcast delivery share. Each path first calls
 * checkQueueInitialized to build the queue on demand. The add and remove paths wrap the JSON
 * payload in a MobilePortalMessage, attach an alert where one is given, and hand it to
 * processMessage. onReceive instead marks connectivity as available and calls processMessage with
 * null. updateMessage and setPaused act only on a queue that already exists.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class MobilePortalMessages extends BroadcastReceiver
{
	 private static final String TAG="WebrootSecurity";
	 private static MobilePortalMessageQueue m_portalQueue = null;
	 private static Object m_queueMonitor = new Object();
	 
	 /**
	  * Creates the queue under m_queueMonitor so that concurrent first callers build a single
	  * instance; it returns true in every case, so callers' checks always pass.
	  */
	 protected static boolean checkQueueInitialized(Context _context)
	 {
		 synchronized (m_queueMonitor){
			 if (m_portalQueue==null)
			 {
				 m_portalQueue = new MobilePortalMessageQueue(_context);
			 }
			 return true;
		 }
	 }
	 
	@Override
	public void onReceive(Context _context, Intent _intent) 
	{
		if (checkQueueInitialized(_context))
		{
			Log.d(TAG,"MobilePortalMessage::OnReceive");
			// Connectivity is set before processMessage so that the pass with no new message sees
			// the network as available.
			m_portalQueue.setNetworkConnectivity(true);
			m_portalQueue.processMessage(_context,null);
		}
	}

	
	public static void addMessage(Context _context, int _funcId,JSONObject _postObj) 
	{	 
		if (checkQueueInitialized(_context))
		{
			MobilePortalMessage newMsg = new MobilePortalMessage(_context,_funcId,_postObj);
			m_portalQueue.processMessage(_context,newMsg);
		}
	}
	
	public static void addAlert(Context _context, int _funcId,JSONObject _postObj, MobilePortalAlert _newAlert) 
	{	 
		if (checkQueueInitialized(_context))
		{
			MobilePortalMessage newMsg = new MobilePortalMessage(_context,_funcId,_postObj);
			newMsg.setPortalAlert(_newAlert);
			m_portalQueue.processMessage(_context,newMsg);
		}
	}
	
	public static void removeAlert(Context _context, int _funcId,JSONObject _postObj, MobilePortalAlert _newAlert)
	{
		 if (checkQueueInitialized(_context))
			{
				MobilePortalMessage newMsg = new MobilePortalMessage(_context,_funcId,_postObj);
				newMsg.setPortalAlert(_newAlert);
				m_portalQueue.processMessage(_context,newMsg);
			}
	     
	}
	
	public static synchronized void updateMessagesWithNewPassword(Context _context)
	{
		if (checkQueueInitialized(_context))
		{
			m_portalQueue.updateMessagesWithNewPassword();
		}
	}
	
	
	 public static synchronized boolean shouldDeactivateThreatAlert(Context _context)
	 {
		 boolean result=true;
		 if (checkQueueInitialized(_context))
		 {
		  result=m_portalQueue.shouldDeactivateThreatAlert();
		 }
		  return result;
		 		 
	 }

	/**
	 * Stores a message's batched/processing state; a message exists only once the queue does.
	 */
	public static void updateMessage(long _id, int _batched, int _processing)
	{
		synchronized (m_queueMonitor) {
			if (m_portalQueue != null)
			{
				m_portalQueue.updateMessage(_id, _batched, _processing);
			}
		}
	}

	/**
	 * Unlike the add methods, this does not create the queue, so a call made before any other
	 * entry point has no effect.
	 */
	public static void setPaused(boolean _paused)
	{
		synchronized (m_queueMonitor) {
			if (m_portalQueue != null)
			{
				m_portalQueue.setPaused(_paused);
			}
		}
	}
}
