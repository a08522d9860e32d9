package com.obdator.security;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages a list of named phone numbers that is stored as a JSON array in a file.
 */
public class PhoneNumberList {

	private static final String TAG = "WebrootSecurity";
	protected String m_fileName = "";

	/**
	 * Parallel to m_phoneListIndexById: the entry at index i has the ID at index i of that list.
	 * Every add and remove must change both lists at the same index.
	 */
	private ArrayList<JSONObject> m_phoneList;
	private ArrayList<Integer> m_phoneListIndexById;
	/**
	 * Always above every ID handed out or loaded, so a new ID never repeats one already in the
	 * list.
	 */
	private int m_nextId = 1;

	/**
	 * Creates a list backed by the given file.  The file is loaded on first use.
	 * @param fn The name of the file that stores the list.
	 */
	public PhoneNumberList(String fn)
	{
		m_fileName = fn;
	}

	/**
	 * Loads the list of phone numbers.
	 * @param c A Context.
	 */
	private synchronized void load(Context c)
	{
		// With a null file name nothing is loaded and both lists stay unset.
		if (m_fileName != null) {
			// Both lists are created before the file is read, so a missing or corrupt file still
			// leaves an empty loaded list and checkListLoaded does not try again.
			m_phoneList = new ArrayList<JSONObject>();
			m_phoneListIndexById = new ArrayList<Integer>();
			try {
				FileInputStream fis = c.openFileInput(m_fileName);
				byte[] buf = new byte[fis.available()];
				fis.read(buf);
				fis.close();
				String buf_str = new String(buf);
				try {
					JSONArray ja = new JSONArray(buf_str);
					for (int x = 0; x < ja.length(); x++) {
						try {
							JSONObject uo = ja.getJSONObject(x);
							int ID = uo.getInt("id");
							// m_nextId is raised before the duplicate check so that a reassigned
							// ID lands above every ID seen so far. Loading ids 3, 3 gives ID 3,
							// then 4, with m_nextId ending at 5. Only the index list gets the new
							// ID; the object keeps its stored "id" field.
							if (ID >= m_nextId) {
								m_nextId = ID + 1;
							}
							// Check for duplicate ID
							if (m_phoneListIndexById.indexOf(ID) >= 0) {
								ID = m_nextId++;
							}
							m_phoneList.add(uo);
							m_phoneListIndexById.add(ID);
						} catch (JSONException ex) {
							Log.e(TAG,"Corrupt item found in phone number array",ex);
						}
					}
					Log.d(TAG, "Loaded (" + ja.length() + " items)");
				} catch (JSONException e) {
					Log.e(TAG,"Corrupt phone number array found",e);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				Log.e(TAG,"IOException loading phone number list",e);
			}
		}
	}

	/**
	 * Loads the list of phone numbers if it has not been loaded yet.
	 * @param c A Context.
	 */
	private void checkListLoaded(Context c) {
		if (m_phoneList == null) {
			load(c);
		}
	}

	/**
	 * Saves the list of phone numbers.
	 * @param c A Context.
	 * @return True if the list was written.
	 */
	public synchronized boolean save(Context c) {
		// Expects the list to be loaded already; every method here that changes the list loads it
		// first.
		try {
			// Joins each object's JSON text into an array, for example "[{...},{...}]", the same
			// form load parses. An empty list writes "[]".
			String outstr = "[";
			for (int i = 0; i < m_phoneList.size(); i++) {
				outstr += m_phoneList.get(i).toString();
				if (i < (m_phoneList.size() - 1)) outstr += ",";
			}
			outstr += "]";
			// MODE_PRIVATE replaces the whole file on each save.
			FileOutputStream fos = c.openFileOutput(m_fileName, Context.MODE_PRIVATE);
			try {
				fos.write(outstr.getBytes());
			} finally {
				fos.close();
			}
			Log.d(TAG,"Saved");
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG,"FileNotFoundException writing phone list",e);
		} catch (IOException e) {
			Log.e(TAG,"IOException writing phone list",e);
		}
		return false;
	}

	/**
	 * Clears the list of phone numbers.
	 * @param c A Context.
	 */
	public synchronized void clear(Context c) {
		checkListLoaded(c);
		m_phoneList.clear();
		m_phoneListIndexById.clear();
		save(c);
	}

	/**
	 * Gets the size of the list.
	 * @param c A Context.
	 * @return The size of the list.
	 */
	public synchronized int size(Context c) {
		checkListLoaded(c);
		return m_phoneList.size();
	}

	/**
	 * Get the ID of the item at the given location.
	 * @param c A Context.
	 * @param location The location of the item (index within list).
	 * @return The ID of the item (independent of where it is in the list).
	 */
	public synchronized int getId(Context c, int location) {
		checkListLoaded(c);
		return (int)m_phoneListIndexById.get(location);
	}

	/**
	 * Get the name of the item at the given location.
	 * @param c A Context.
	 * @param location The location of the item (index within list).
	 * @return The name of the item.
	 */
	public synchronized String getName(Context c, int location) {
		checkListLoaded(c);
		String retval = null;
		try {
			retval = m_phoneList.get(location).getString("name");
		} catch (JSONException e) { Log.e(TAG,"Could not get name for phone list entry",e); } 
		return retval;
	}

	/**
	 * Get the phone number of the item at the given location.
	 * @param c A Context.
	 * @param location The location of the item (index within list).
	 * @return The phone number of the item.
	 */
	public synchronized String getPhone(Context c, int location) {
		checkListLoaded(c);
		String retval = null;
		try {
			retval = m_phoneList.get(location).getString("phone");
		} catch (JSONException e) { Log.e(TAG,"Could not get phone number for phone list entry",e); } 
		return retval;
	}

	/**
	 * Adds a phone number to the list.
	 * @param c A Context.
	 * @param phone The phone number.
	 */
	public synchronized void add(Context c, String phone) 
	{
		add(c, "Unknown", phone);
	}

	/**
	 * Adds a phone number to the list.
	 * @param c A Context.
	 * @param name The name of the phone number item in the list.
	 * @param phone The phone number.
	 */
	public synchronized void add(Context c, String name, String phone) 
	{
		checkListLoaded(c);
		String num = phone;
		// If the text does not validate, it is tried again with a leading "+" so a number typed
		// with its country code but no plus is still accepted. If neither form validates, the text
		// is stored as given.
		boolean validNumber = PhoneUtils.isValidNumber(c, phone);
		if (!validNumber) {
			phone = "+" + phone;
			validNumber = PhoneUtils.isValidNumber(c, phone);
		}
		if (validNumber) {
			num = PhoneUtils.normalizePhoneNumber(phone, PhoneUtils.getIsoCountryCode(c));
		}
		// The ID is used up even when the number already exists and the entry is updated instead,
		// so IDs can have gaps.
		int ID = m_nextId++;
		// The match uses libphonenumber, so another format of a stored number updates that entry
		// rather than adding a duplicate.
		int idx = indexOfPhone(c,num);
		if (idx < 0) {
			JSONObject lsl = new JSONObject();
			try {
				lsl.put("id", ID);
				lsl.put("name", name);
				lsl.put("phone", num);
			} catch (JSONException e) { Log.e(TAG,"adding phone list entry failed",e); return; } 
			m_phoneList.add(lsl);    
			m_phoneListIndexById.add(ID);
			save(c);
		} else {
			// Passes phone, which may have the added "+", not num; update normalizes it again.
			update(c,m_phoneListIndexById.get(idx), name, phone);
		}
	}

	/**
	 * Updates a phone number in the list.
	 * @param c A Context.
	 * @param id The ID of the phone number item.
	 * @param newName The name of the phone number item in the list.
	 * @param newPhone The phone number.
	 */
	public synchronized void update(Context c, int id, String newName, String newPhone) 
	{
		checkListLoaded(c);
		String num = newPhone;
		if (PhoneUtils.isValidNumber(c, newPhone)) {
			num = PhoneUtils.normalizePhoneNumber(newPhone, PhoneUtils.getIsoCountryCode(c));
		}
		int idx = indexOfId(c,id);
		if (idx >= 0) {
			try {
				m_phoneList.get(idx).put("id", id);
				m_phoneList.get(idx).put("name", newName);
				m_phoneList.get(idx).put("phone", num);
			} catch (JSONException e) { Log.e(TAG,"Exception updating phone list entry",e); } 
			save(c);
		} else {
			// An unknown id adds a new entry under a fresh ID, not under the requested id.
			add(c,newName,num);
		}
	}

	/**
	 * Removes a phone number from the list.
	 * @param c A Context.
	 * @param ID The ID of the phone number item.
	 */
	public synchronized void remove(Context c, int ID) {
		checkListLoaded(c);
		int idx = indexOfId(c,ID);
		if (idx >= 0) {
			// The int argument removes by position from both lists, so they stay aligned.
			m_phoneList.remove(idx);    
			m_phoneListIndexById.remove(idx); 
			save(c);
		}
	}

	/**
	 * Removes a phone number from the list.
	 * @param c A Context.
	 * @param phone The phone number.
	 */
	public synchronized void remove(Context c, String phone) {
		checkListLoaded(c);
		int idx = indexOfPhone(c,phone);
		if (idx >= 0) {
			m_phoneList.remove(idx);    
			m_phoneListIndexById.remove(idx); 
			save(c);
		}
	}

	/**
	 * Find the index of a phone number item in the list.
	 * @param c A Context.
	 * @param ID The ID of the phone number item.
	 * @return The index of the item if it is found or -1 if not.
	 */
	public synchronized int indexOfId(Context c, int ID) {
		checkListLoaded(c);
		return m_phoneListIndexById.indexOf(ID);
	}

	/**
	 * Find the index of a phone number item in the list.
	 * @param c A Context.
	 * @param phone The phone number.
	 * @return The index of the item if it is found or -1 if not.
	 */
	public synchronized int indexOfPhone(Context c, String phone) {
		checkListLoaded(c);
		int retval = -1;
		Log.d(TAG,"Looking for: " + phone);
		try {
			for (int x = 0; x < m_phoneList.size(); x++) {
				// The first match wins. An entry without a "phone" field throws, which ends the
				// scan.
				if (PhoneUtils.isNumberMatch((String) m_phoneList.get(x).get("phone"), phone)) {
					retval = x;
					break;
				}	    	  
			}
		} catch (JSONException e) {}
		return retval;
	}

	/**
	 * Find the index of an email address item in the list.
	 * @param c A Context.
	 * @param email The email address.
	 * @return The index of the item if it is found or -1 if not.
	 */
	public synchronized int indexOfEmail(Context c, String email) {
		checkListLoaded(c);
		int retval = -1;
		Log.d(TAG,"Looking for email: " + email);
		try {
			String enteredEmail = "";
			for (int x = 0; x < m_phoneList.size(); x++) {
				// The "phone" field may hold an email address. Every "+" is removed, since text
				// that failed as a number can be stored with a "+" added by add. The comparison
				// ignores case.
				enteredEmail = (String) m_phoneList.get(x).get("phone");
				if (enteredEmail.contains("+")) {
					enteredEmail = enteredEmail.replace("+", "");
				}
				if (enteredEmail.toUpperCase().equals(email.toUpperCase())) {
					retval = x;
					break;
				}	    	  
			}
		} catch (JSONException e) {}
		return retval;
	}

}
