package com.obdator.security;

/**
 * Implement this interface to receive notifications about call/SMS block
 * events. This interface is implemented by the developer to receive callbacks for events.
 * 
 *
 */
public interface CallSMSBlockingListener {

	/**
	 * This is called when a call is blocked due to spam/non-trusted calls
	 * 
	 * @param name
	 *            name of the caller if available (otherwise this will be null)
	 * @param phone
	 *            phone number of the call (or email address in the case of a
	 *            non-SMS message)
	 */
	public void callBlocked(String name, String phone);

	/**
	 * This is called when a SMS is blocked due to being spam or from a
	 * non-trusted source
	 * 
	 * @param name
	 *            name of the SMS sender if available (otherwise this will be
	 *            null)
	 * @param phone
	 *            phone number of the SMS (or email address in case of an email
	 *            message)
	 * @param body
	 *            the body of the SMS
	 */

	public void smsBlocked(String name, String phone, String body);

	/**
	 * This is called when a SMS with bad link (SMiShing) is blocked
	 * 
	 * @param name
	 *            name of the SMS sender if available (otherwise this will be
	 *            null)
	 * @param phone
	 *            phone number of the SMS (or email address in case of an email
	 *            message)
	 * @param body
	 *            the body of the SMS
	 */
	public void maliciousLinkSMSBlocked(String name, String phone, String body);
}
