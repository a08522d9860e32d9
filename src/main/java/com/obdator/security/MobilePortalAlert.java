package com.obdator.security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	An object that represents an alert at a certain array index,
 *	and can be converted to and from JSON.
 */
class MobilePortalAlert {
	private boolean m_value = false;
	private int m_alertIndex = -1;
	private int m_alertId = -1;
	private String m_description = null;
	private boolean m_alertCritical = false;
	private JSONArray m_additionalParams = null;
	private final static String TAG = "WebrootSecurity";
	
	public MobilePortalAlert(int alertIndex, boolean value) {
		m_value = value;
		m_alertIndex = alertIndex;
		// The alert at index 0 is always critical
		if (m_alertIndex == 0) {
			m_alertCritical = true;
		}
	}
	
	/**
	 *	Sets the alert Id
	 *	@param alertId Alert Id
	 */
	public synchronized void setAlertId(int alertId) {
		m_alertId = alertId;
	}

	/**
	 *	Retrieves the alert Id
	 *	@return Alert Id
	 */
	public synchronized int getAlertId() {
		return m_alertId;
	}

	/**
	 *	Gets the alert index
	 *	@return Alert index
	 */
	public synchronized int getAlertIndex() {
		return m_alertIndex;
	}
	
	/**
	 *	Set the value of the alert
	 *	@param value Alert's value
	 */
	public synchronized void setValue(boolean value) {
		m_value = value;
	}

	/**
	 *	Get the value of the alert
	 *	@return Alert's value
	 */
	public synchronized Boolean getValue() {
		// The primitive is autoboxed, so this never returns null.
		return m_value;
	}
	
	/**
	 *	Set additional description of the alert
	 *	@param description Alert's description
	 */
	public synchronized void setDescription(String description) {
		m_description = description;
	}

	/**
	 *	Get the description of the alert
	 *	@return Alert's description
	 */
	public synchronized String getDescription() {
		return m_description;
	}
	
	/**
	 * 	Return the alert's type id
	 *	@return alert type id
	 */
	public synchronized int getAlertTypeId() {
		// Type ids are one-based: index 0 gives type 1.
		return m_alertIndex + 1;
	}
	
	/**
	 * 	Set the additional parameters
	 */
	public synchronized void setAdditionalParams(JSONArray additionalParams) {
		m_additionalParams = additionalParams;
	}
	
	/**
	 *  Return the alert's additional params, or an empty array if none are set
	 */
	public synchronized JSONArray getAdditionalParams(){
		// When unset, each call returns a new empty array, so changes to it are not kept.
		return m_additionalParams == null? new JSONArray() : m_additionalParams;
	}
	
	/**
	 *	Set the alert criticalness
	 *	@param value Alert's criticalness
	 */
	public synchronized void setAlertCritical(boolean value) {
		m_alertCritical = value;
	}

	/**
	 *	Get the criticalness of the alert
	 *	@return Alert's criticalness
	 */
	public synchronized boolean getAlertCritical() {
		return m_alertCritical;
	}
	
	/**
	 *	Checks if alert is active
	 *  @return true if active, false otherwise
	 */
	public synchronized boolean isActive() {
		// -1 means no id has been assigned, either from the constructor or from fromJSON.
		return m_alertId != -1;
	}
	
	/**
	 * 	Populates the object with the data found in the JSONObject
	 *	@param alertIndex Alert index
	 *	@param j JSONObject to convert from
	 */
	public synchronized void fromJSON(int alertIndex, JSONObject j) {
		if (j != null) {
			try {
				// Fields are updated in order. If "alertId" is missing, the index and value have
				// already changed while the id keeps its old value.
				m_alertIndex = alertIndex;
				m_value = j.getBoolean("value");
				m_alertId = j.getInt("alertId");
				if (m_alertIndex == 0) {
					m_alertCritical = true;
				}
			} catch (JSONException jsonErr) {
				Log.e(TAG, "fromJSON - JSONException: ", jsonErr);
			}
		}
	}
	
	/**
	 *	Convert the alert object to a JSONObject.
	 *	@return JSONObject representation of the alert object.
	 */
	public synchronized JSONObject toJSON() {
		// Only value and alertId are written, so fromJSON needs the index from its caller.
		// Description, criticality and params are not round-tripped.
		JSONObject j = null;
		
		try {
			j = new JSONObject();
			j.put("value", m_value);
			j.put("alertId", m_alertId);
		} catch (JSONException jsonErr) {
			Log.e(TAG, "toJSON - JSONException: ", jsonErr);
			// Callers get null if serialization fails.
			j = null;
		}
		
		return j;
	}
}
