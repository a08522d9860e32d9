/*
 * A static facade over one shared PhoneNumberList stored under the name "BlockList", created on
 * first use by getList. Every public operation is synchronized on the class and forwards to that
 * list with the caller's Context, so calls from different threads never interleave. The
 * one-argument add files the number under the name "Unknown". isValidNumber is the only method
 * that neither locks nor touches the list; it just asks PhoneUtils.
 */
package com.obdator.security;

import android.content.Context;

public class CallSMSBlockList {

	/**
	 * The storage name handed to the PhoneNumberList constructor.
	 */
	private static final String m_fileName = "BlockList";

	private CallSMSBlockList() {
	}
	
	/**
	 * Stays null until the first call of getList.
	 */
	private static PhoneNumberList m_phoneNumberList = null;

	/**
	 * Every caller already holds the class lock, so the null check and the creation happen
	 * together and only one list is ever built.
	 */
	private synchronized static PhoneNumberList getList() {
		
		if (m_phoneNumberList == null) {
			m_phoneNumberList = new PhoneNumberList(m_fileName);
		}
		
		return m_phoneNumberList;
	}
	
	public synchronized static void add(Context context, String phone) {
		// With no name given, the entry is stored as "Unknown"; for example, add(ctx, "5551234")
		// behaves like add(ctx, "Unknown", "5551234").
		getList().add(context, "Unknown", phone);
	}

	public synchronized static void add(Context context, String name, String phone) {
		getList().add(context, name, phone);
	}

	public synchronized static void update(Context context, int id, String name,
			String phone) {
		getList().update(context, id, name, phone);
	}

	public synchronized static void remove(Context context, int id) {
		getList().remove(context, id);
	}
	
	public synchronized static void remove(Context context, String phone) {
		getList().remove(context, phone);
	}

	public synchronized static int indexOfId(Context context, int id) {
		return getList().indexOfId(context, id);
	}

	public synchronized static int indexOfPhone(Context context, String phone) {
		return getList().indexOfPhone(context, phone);
	}
	
	public synchronized static int indexOfEmail(Context context, String email) {
		return getList().indexOfEmail(context, email);
	}
	
	public synchronized static int size(Context context) {
		return getList().size(context);
	}

	public synchronized static int getId(Context context, int index) {
		return getList().getId(context, index);
	}

	public synchronized static String getName(Context context, int index) {
		return getList().getName(context, index);
	}

	public synchronized static String getPhone(Context context, int index) {
		return getList().getPhone(context, index);
	}
	
	public synchronized static void clear(Context context) {
		getList().clear(context);
	}

	protected synchronized static boolean save(Context context) {
		return getList().save(context);
	}
	
	protected static boolean isValidNumber(Context context, String phone) {
		return PhoneUtils.isValidNumber(context, phone);
	}
}
