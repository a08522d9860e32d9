/*
 * Bundles several queued portal messages into one request whose payload is a JSON array. The
 * constructor copies each message's post object, tags the copy with a "function" field holding
 * that message's API name, and appends it to m_postArray. Each message that made it into the array
 * is also added to m_sentMessages in the same order. After sending, processResponseArray pairs
 * each response with the sent message at the same index and passes it to the listener. resetBatch
 * returns every message given to the constructor to the pending state and empties that list.
 */
package com.obdator.security;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MobilePortalBatchMessage extends MobilePortalMessage
{
	private static final String TAG = "WebrootSecurity";
	
	private ArrayList<MobilePortalMessage> m_messages;
	private JSONArray m_postArray = new JSONArray();
	private ArrayList<MobilePortalMessage> m_sentMessages = new ArrayList<MobilePortalMessage>();
	
	public MobilePortalBatchMessage(Context context, ArrayList<MobilePortalMessage> msgs)
	{
		// The batch is built with a null post object; getPayload is overridden below to send the
		// array instead.
		super(context, MOBILE_PORTAL_SEND_BATCH_MSG, null);

		m_messages = msgs;
		
		if (msgs != null)
		{
			Iterator<MobilePortalMessage> i = msgs.iterator();
			while (i.hasNext())
			{
				try
				{
					MobilePortalMessage msg = i.next();
		
					JSONObject postObj = msg.getPostObj();
					if (postObj != null)
					{
						// Parsing the serialized text makes a separate object, so adding
						// "function" leaves the message's own post object unchanged.
						JSONObject o = new JSONObject(postObj.toString());
						o.put("function", msg.getApi());
						m_postArray.put(o);
						// Recording only the messages whose object was added keeps m_sentMessages
						// index-aligned with m_postArray. For example, with three messages where
						// the second has no post object, the array has two entries and the sent
						// list holds the first and third.
						m_sentMessages.add(msg);
					}
					else
					{
						// A skipped message stays in m_messages, so resetBatch still resets it.
						Log.w(TAG, "Skipping object...");
					}
                }
				catch (JSONException e)
				{
					Log.e(TAG, "MobilePortalBatchMessage - JSONException: " + e.getMessage());
				}
			}
		}
		
		// The logged count is the size of the input list and includes any skipped messages.
		Log.d(TAG, String.format("New batch message ready for sending: %d", (msgs == null) ? 0 : msgs.size()));
	}	
	
	@Override
	public synchronized String getPayload()
	{
		// Yields "[]" when no message was added.
		return (m_postArray == null) ? null : m_postArray.toString();
	}
	
	@Override
	public synchronized boolean validate()
	{
		// Always reports valid; the batch itself is not checked.
		return true;
	}
	
	/**
	 * For each entry, the response is parsed with processPortalResponse and stored on the paired
	 * message. The result code is taken from it, or is -1 when parsing gave null, and is then
	 * passed to the listener. The method returns 0 whatever the per-entry codes are.
	 */
	public synchronized int processResponseArray(Context context, JSONArray array, MobilePortalMessageQueue.MobilePortalResponseListener listener)
	{
		int resultCode = 0;
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while results are handled; the finally block
        // releases it even if processing throws.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();
        
        try
        {
			// Process array of results from batch...
    		if (array != null)
    		{
		    	for (int x = 0; x < array.length(); x++)
		    	{
		    		try
		    		{
						JSONObject responseObj = (JSONObject)array.get(x);
		
						// Response x is paired with the x-th message actually sent, so results must
						// come back in request order, one per message. An exception on one entry
						// skips only that entry.
						MobilePortalMessage message = m_sentMessages.get(x);
		
						JSONObject msgObj = MobilePortal.processPortalResponse(responseObj.toString());
						
						message.setResponseObj(msgObj);
						
						resultCode = (message.getResponseObj() != null) ? MobilePortal.getResultCode(context, message.getResponseObj()) : -1;
						if (resultCode != 0)
						{
							Log.w(TAG, String.format("%d - %s - %s", resultCode, message.getApi(), message.getPayload()));
						}
						
						listener.processResults(resultCode, message);
		    		}
		    		catch (Exception e)
		    		{
		    			// This also catches responses beyond the number of sent messages, since
		    			// m_sentMessages.get(x) then throws.
		    			Log.e(TAG, String.format("Error processing batch result %d: %s", x, e.getMessage()));
		    		}
		    	}
    		}
    		else
    		{
    			Log.w(TAG, "Error processing batch results: null array");
    		}
        }
        finally
        {
        	wl.release();
        }
    	
		return 0;
	}
	
	/**
	 * Requires the list passed to the constructor to be non-null. Each message's flags are cleared
	 * through resetForRetry. m_sentMessages and m_postArray are left as they were.
	 */
	public synchronized void resetBatch(Context context, MobilePortalDatabase db)
	{
		Log.d(TAG, "MobilePortalBatchMessage.resetBatch");
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wl.acquire();
		
	    try
        {
	    	int	i = 0;
	    	
			Iterator<MobilePortalMessage> itr = m_messages.iterator();
			while (itr.hasNext())
			{
				MobilePortalMessage msg = itr.next();
				msg.resetForRetry(db);
				// Removing through the iterator avoids a ConcurrentModificationException and
				// leaves m_messages empty.
				itr.remove();
				i++;
			}
			
			Log.d(TAG, String.format("resetBatch - released %s messages from batch", i));
        }
        finally
        {
        	wl.release();
        }		
	}
}
