/*
 * Represents one portal request in memory: a type code, a JSON post object, the parsed response,
 * state flags and, for alert types, the resolved alert. getApi maps the type code to the function
 * name used in batches and in the API_TYPE column. The state setters push the message id, batched
 * flag and processing code through MobilePortalMessages.updateMessage. For the batch type,
 * setProcessing and setProcessed do not push. The setting comparisons let the database decide
 * whether a new setting change duplicates or contradicts a queued one.
 */
package com.obdator.security;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class MobilePortalMessage
{
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * These codes are stored in the MESSAGE_TYPE column and matched in queries, so their values
	 * must stay fixed.
	 */
	public static final int MOBILE_PORTAL_SETTING_MSG = 0;
	public static final int MOBILE_PORTAL_ACTIVITY_MSG = 1;
	public static final int MOBILE_PORTAL_ADD_ALERT_MSG = 2;
	public static final int MOBILE_PORTAL_REMOVE_ALERT_MSG = 3;
	public static final int MOBILE_PORTAL_UPDATE_KEYCODE_MSG = 4;
	public static final int MOBILE_PORTAL_REMOVE_ALL_ALERTS_MSG = 5;
	public static final int MOBILE_PORTAL_UPDATE_C2DM_REGISTRATION_MSG = 6;
	public static final int MOBILE_PORTAL_SEND_BATCH_MSG = 7; 
	public static final int MOBILE_PORTAL_ACKNOWLEDGE_COMMAND_MSG = 8;
	public static final int MOBILE_PORTAL_LOCATE_RESPONSE_MSG = 9;
	public static final int MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG = 10;
	public static final int MOBILE_PORTAL_DEVICE_CHECKIN_MSG = 11;
	
	private JSONObject m_postObj = null;
	private JSONObject m_responseObj = null;
	private boolean m_processed = false;
	private boolean m_processing = false;
	private boolean m_batched = false;
	private MobilePortalAlert m_alert = null;
	private int m_messageType = -1;
	/**
	 * Stays -1 until set from a row id or from the insert result.
	 */
	private long m_id = -1;
	
	/**
	 * Writes "type" into the given post object, changing the caller's object. For add-alert and
	 * remove-alert types, params.alertTypeId, which is 1-based, is resolved to an alert; if it is
	 * missing, the alert stays null.
	 */
	public MobilePortalMessage(Context context, int type, JSONObject postObj)
	{
		m_messageType = type;
		m_postObj = postObj;
		
		if (m_postObj != null)
		{
			try
			{
				m_postObj.put("type", type);
			}
			catch (JSONException e)
			{
			}
		}		
		
		if (type == MOBILE_PORTAL_ADD_ALERT_MSG || type == MOBILE_PORTAL_REMOVE_ALERT_MSG)
		{
			try
			{
				int alertTypeId = postObj.getJSONObject("params").getInt("alertTypeId");
				
				MobilePortalAlert alert = MobilePortalAlerts.getAlert(context, alertTypeId - 1);
				
				setPortalAlert(alert);
			}
			catch (JSONException e)
			{

			}
		}
	}
	
	/**
	 * Same as the constructor above, but also takes the row id this message was read from.
	 */
	public MobilePortalMessage(Context context, int type, JSONObject postObj, int id)
	{
		m_id = id;
		m_messageType = type;
		m_postObj = postObj;
		
		if (m_postObj != null)
		{
			try
			{
				m_postObj.put("type", type);
			}
			catch (JSONException e)
			{
			}
		}

		if (type == MOBILE_PORTAL_ADD_ALERT_MSG || type == MOBILE_PORTAL_REMOVE_ALERT_MSG)
		{
			try
			{
				int alertTypeId = postObj.getJSONObject("params").getInt("alertTypeId");
				
				MobilePortalAlert alert = MobilePortalAlerts.getAlert(context, alertTypeId - 1);
				
				setPortalAlert(alert);
			}
			catch (JSONException e)
			{
			
			}
		}
	}
	
	public int getMessageType()
	{
		return m_messageType;
	}
	
	public Long getId()
	{
		return m_id;
	}
	
	public void setId(long value)
	{
		m_id = value;
	}
	
	/**
	 * Codes outside the listed ones return the empty string.
	 */
	public String getApi()
	{
		String temp = "";
		
		switch (m_messageType)
		{
	    	case MOBILE_PORTAL_SETTING_MSG:
	    		temp = "setting-changed";
	    		break;
	    	case MOBILE_PORTAL_ACTIVITY_MSG:
	    		temp = "add-activity";
	    		break;
	    	case MOBILE_PORTAL_ADD_ALERT_MSG:
	    		temp = "add-alert";
		        break;
	    	case MOBILE_PORTAL_REMOVE_ALERT_MSG:
	    		temp = "remove-alert";
	    		break;
	    	case MOBILE_PORTAL_UPDATE_KEYCODE_MSG:
	    		temp = "update-keycode";
	    		break;
	    	case MOBILE_PORTAL_REMOVE_ALL_ALERTS_MSG:
	    		temp = "remove-all-alert";
	    		break;
	    	case MOBILE_PORTAL_UPDATE_C2DM_REGISTRATION_MSG:
	    	    temp = "update-c2dm-registration";
	    		break;
	    	case MOBILE_PORTAL_SEND_BATCH_MSG:
	    	    temp = "send-batch";
	    		break;
	    	case MOBILE_PORTAL_ACKNOWLEDGE_COMMAND_MSG:
	    		temp = "acknowledge-command";
	    		break;
	    	case MOBILE_PORTAL_LOCATE_RESPONSE_MSG:
	    		temp = "locate-response";
	    		break;
	    	case MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG:
	    		temp = "retrieve-command-queue";
	    		break;
	    	case MOBILE_PORTAL_DEVICE_CHECKIN_MSG:
	    		temp = "device-check-in";
	    		break;
		}
		
		return temp;
	}
	
	public JSONObject getPostObj()
	{
		return m_postObj;
	}
	
	public String getPayload()
	{
		return (m_postObj == null) ? null : m_postObj.toString();
	}
	
	public synchronized void setResponseObj(JSONObject responseObj)
	{
		m_responseObj = responseObj;
	}
	
	public synchronized JSONObject getResponseObj()
	{
		return m_responseObj;
	}
	
	/**
	 * Setting the flag on a batch message does not push an update.
	 */
	public synchronized void setProcessing(boolean value)
	{
		m_processing = value;
		
		if (m_messageType != MOBILE_PORTAL_SEND_BATCH_MSG)
		{
			updateMessage();
		}
	}
	
	public synchronized boolean getProcessing()
	{
		return m_processing;
	}
	
	public synchronized void setProcessed(boolean value)
	{
		m_processed = value;
		
		if (m_messageType != MOBILE_PORTAL_SEND_BATCH_MSG)
		{
			updateMessage();
		}
	}
	
	public synchronized boolean getProcessed()
	{
		return m_processed;
	}
	
	/**
	 * Sets processing as well as batched, so a batched message is pushed as processing code 2 with
	 * batched 1. Unlike setProcessing, this pushes for every type.
	 */
	public synchronized void setBatched(boolean value)
	{
		m_processing = value;
		m_batched = value;
		
		updateMessage();
	}
	
	public synchronized boolean getBatched()
	{
		return m_batched;
	}
	
	/**
	 * Processing wins over processed. For example, processing false and processed true gives code
	 * 1, while both true gives 2.
	 */
	private void updateMessage()
	{
		int processed = 0;
		if (getProcessing())
		{
			processed = 2;
		}
		else if (getProcessed())
		{
			processed = 1;
		}
		
		int batched = (getBatched()) ? 1 : 0;
		
		MobilePortalMessages.updateMessage(m_id, batched, processed);
	}
	
	/**
	 * Clearing all three flags pushes processing 0 and batched 0, so the row counts as pending
	 * again.
	 */
	public synchronized void resetForRetry(MobilePortalDatabase db)
	{
		m_batched = false;
		m_processed = false;
		m_processing = false;
		
		updateMessage();
	}
	
	public synchronized void setPortalAlert(MobilePortalAlert alert)
	{
		m_alert = alert;
	}
	
	public synchronized MobilePortalAlert getPortalAlert()
	{
		return m_alert;
	}
	
	/**
	 * True when both objects have the same settingId and their newSettingValue values have the
	 * same string form. For example, boolean true and the string "true" both give "true" and
	 * match. A missing key is logged and yields false.
	 */
	public synchronized boolean isDuplicateSettingChange(JSONObject the_obj)
	{
		boolean isDuplicate = false;
		
		try
		{
			JSONObject my_params = the_obj.getJSONObject("params");
			JSONObject their_params = m_postObj.getJSONObject("params");

			if (my_params.getInt("settingId") == their_params.getInt("settingId"))
			{
				String my_value = my_params.get("newSettingValue").toString();
				String their_value = their_params.get("newSettingValue").toString();
				
				if (my_value.equals(their_value))
				{
					isDuplicate = true;
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "isDuplicateSettingChange - JSONException: " + e.getMessage());
		}
		
		return isDuplicate;
	}
	
	/**
	 * The opposite of the duplicate test: same settingId but different string values. Both tests
	 * are false when the settingIds differ.
	 */
	public synchronized boolean isContradictorySettingChange(JSONObject the_obj)
	{
		boolean is_conflicting = false;
		
		try
		{
			JSONObject my_params = the_obj.getJSONObject("params");
			JSONObject their_params = m_postObj.getJSONObject("params");

			if (my_params.getInt("settingId") == their_params.getInt("settingId"))
			{
				String my_value = my_params.get("newSettingValue").toString();
				String their_value = their_params.get("newSettingValue").toString();
				
				if (!my_value.equals(their_value))
				{
					is_conflicting = true;
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "isContradictorySettingChange - JSONException: " + e.getMessage());
		}
		
		return is_conflicting;
	}	
	
	/**
	 * For a remove-alert message whose alert has a known id, that id is written into
	 * params.alertId in the post object before sending. The result is true on every path.
	 */
	public synchronized boolean validate()
	{
		boolean result = true;
		
		if (m_messageType == MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALERT_MSG)
		{
			MobilePortalAlert alert = getPortalAlert();
			
			try
			{
				JSONObject obj = getPostObj().getJSONObject("params");
				
				if (alert != null && alert.getAlertId() != -1)
				{
					obj.put("alertId", alert.getAlertId());
				}
				else
				{
					result = true;
				}
			}
			catch (JSONException e)
			{
				
			}
		}
		
		return result;
	}

	/**
	 * Unlike the constructors, this does not add the "type" field.
	 */
	public void setPostObj(JSONObject params)
	{
		m_postObj = params;
	}
}
