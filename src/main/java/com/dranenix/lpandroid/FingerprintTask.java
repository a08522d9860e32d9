/*
 * Runs a fingerprint-bound app data operation against a fingerprint library reached only by
 * reflection, so missing classes, methods or fields surface as caught exceptions. Operation 1
 * binds the session id as app data and operation 2 reads app data back. The task then polls the
 * reader's status every half second, posting progress text through the LP instance, and finally
 * fetches the result. On success it hands the recovered app data to the callback; failure paths
 * and caught reflection errors hand it null, each after posting a DismissFirstDialogTask on the UI
 * handler.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class FingerprintTask implements Runnable {
	private LP activity;
	private String sessionId;
	/**
	 * A value of 1 binds data and 2 reads it back; any other value skips the call and treats it as
	 * having returned 0, so polling starts directly.
	 */
	private int operation;
	/**
	 * Set to 0 by the constructor, so the per-user variants run; a non-zero value would select the
	 * per-finger calls and be passed as their finger argument.
	 */
	private int mode;
	/**
	 * Passed as the last argument of the bind or get call; its num field is then read as the
	 * operation id for GetOpStatus and GetOpResult.
	 */
	private Object handle;
	
	final Dialog progressDialog;
	
	private StringCallbackTask callback;
	
	FingerprintTask(LP lp, String sid, int op, Object hd, Dialog dg, StringCallbackTask resultCallback) {
		activity = lp;
		sessionId = sid;
		operation = op;
		mode = 0;
		handle = hd;
		progressDialog = dg;
		callback = resultCallback;
	}
	
	@Override
	public final void run() {
		try {
			int cmd = 0;
			Class vcsIntClass = Class.forName("com.validity.fingerprint.vcs_int");
			Object vcsintobj = vcsIntClass.getConstructor().newInstance();
			Class vcsIdResultClass = Class.forName("com.validity.fingerprint.vcs_idresult");
			Object vcsIdResultObj = vcsIdResultClass.getConstructor().newInstance();
			
			Class fpClass = Class.forName("com.validity.fingerprint.fingerprint");
			
			// Seeds the status holder with 0xff, the value cmd gets before polling, so a status
			// read that leaves num unchanged is not treated as a new state.
			vcsIntClass.getField("num").setInt(vcsintobj, 0xff);
			
			final String cmdPrefix = sessionId;
			
			int result;
			
			if(1 == operation) {
				if(mode == 0) {
					Log.i(LP.logTag, "calling BindAppDataToUser()");
					Method method = fpClass.getMethod("BindAppDataToUser", String.class, String.class, String.class,
							vcsIntClass);
					result = (Integer)method.invoke(activity.fingerprintReader,
							LP.fingerprintPackage, activity.fingerprintUser,
							cmdPrefix, handle);
				} else {
					Log.i(LP.logTag, "calling BindAppDataToFinger()");
					Method method = fpClass.getMethod("BindAppDataToFinger", String.class, String.class, String.class,
							int.class, vcsIntClass);
					result = (Integer)method.invoke(activity.fingerprintReader,
							LP.fingerprintPackage, activity.fingerprintUser,
							cmdPrefix, mode, handle);
				}
			} else if(2 == operation) {
				if(mode == 0) {
					Log.i(LP.logTag, "calling GetAppDataFromUser()");
					Method method = fpClass.getMethod("GetAppDataFromUser", String.class, String.class, vcsIntClass);
					result = (Integer)method.invoke(activity.fingerprintReader,
							LP.fingerprintPackage, activity.fingerprintUser, handle);
				} else {
					Log.i(LP.logTag, "calling GetAppDataFromFinger()");
					Method method = fpClass.getMethod("GetAppDataFromFinger", String.class, String.class, int.class,
							vcsIntClass);
					result = (Integer)method.invoke(activity.fingerprintReader,
							LP.fingerprintPackage, activity.fingerprintUser, mode,
							handle);
				}
			} else
				result = 0;
			
			// A failure code from the starting call ends the task before any polling.
			if(result == fpClass.getField("MY_FAILURE").getInt(activity.fingerprintReader)) {
				activity.postMessage("AppData operation failed");
				
				activity.getUiHandler().post(new DismissFirstDialogTask(this));
				
				callback.onResult(null);
				
				return;
			}
			
			boolean loop = true;
			
			cmd = 0xff;
			
			// poll the operation status until it finishes
			while(loop) {
				Log.i(LP.logTag, "calling GetOpStatus()");
				Method method = fpClass.getMethod("GetOpStatus", int.class,
						vcsIntClass);
				result = (Integer)method.invoke(activity.fingerprintReader,
						vcsIntClass.getField("num").getInt(handle),
						vcsintobj);
				
				// A non-zero status return stops polling and falls through to GetOpResult rather
				// than returning.
				if(result != 0) {
					activity.postMessage("Operation canceled");
					
					break;
				}
				
				try {
					// Half-second wait between polls; an interrupt is only printed and polling
					// continues.
					Thread.sleep(500);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				
				int newcmd = vcsIntClass.getField("num").getInt(vcsintobj);
				
				// Messages are posted only when the status value changes, so a state is not
				// reported again on every poll.
				if(newcmd != cmd) {
					cmd = newcmd;
					
					// Swipe and capture states keep polling; done, identify complete and identify
					// failed end the loop and go on to GetOpResult, while unknown values post a
					// wait message.
					if(cmd == fpClass.getField("OPS_STATUS_READY_FOR_NEXT_SWIPE").getInt(activity.fingerprintReader)) {
						activity.postMessage("Please swipe");
						
						continue;
					} else if(cmd == fpClass.getField("OPS_STATUS_FINGERPRINT_CAPTURED").getInt(activity.fingerprintReader)) {
						activity.postMessage("Captured fingerprint");
						continue;
					} else if(cmd == fpClass.getField("OPS_STATUS_DONE").getInt(activity.fingerprintReader)) {
						activity.postMessage("Operation done");
						loop = false;
						continue;
					} else if(cmd == fpClass.getField("OPS_STATUS_IDENTIFY_COMPLETE").getInt(activity.fingerprintReader)) {
						activity.postMessage("Identify successful");
						loop = false;

						continue;
					} else if(cmd == fpClass.getField("OPS_STATUS_IDENTIFY_FAILED").getInt(activity.fingerprintReader)) {
						activity.postMessage("Identify failed");
						loop = false;
						
						continue;
					} else if(cmd == fpClass.getField("MY_FAILURE").getInt(activity.fingerprintReader)) {
						activity.postMessage("Operation canceled");
						
						activity.getUiHandler().post(new DismissFirstDialogTask(this));
						
						callback.onResult(null);
						
						return;
					} else {
						activity.postMessage("Please wait");
						
						continue;
					}
				}
			}
			
			Log.i(LP.logTag, "calling GetOpResult()");
			Method method = fpClass.getMethod("GetOpResult", int.class,
					vcsIdResultClass);
			result = (Integer)method.invoke(activity.fingerprintReader,
					vcsIntClass.getField("num").getInt(handle),
					vcsIdResultObj);
			
			// A non-zero GetOpResult return posts no message and reaches the final null callback;
			// otherwise the result field of the id-result object decides, with 0 meaning success.
			if(result == 0) {
				result = vcsIdResultClass.getField("result").getInt(vcsIdResultObj);
				
				if(result == 0) {
					activity.postMessage("Fingerprint verify successful");
					
					activity.getUiHandler().post(new DismissFirstDialogTask(this));
					
					// appData is read by field name and cast to String; this is the only non-null
					// value passed to the callback.
					callback.onResult((String)vcsIdResultClass.getField("appData").get(vcsIdResultObj));
					
					return;
				} else if(result == fpClass.getField("MY_FAILURE").getInt(activity.fingerprintReader)) {
					// Each recognised error code only posts its message, after which control
					// reaches the common dismissal and null callback below.
					activity.postMessage("AppData not found");
				} else if(result == fpClass.getField("VCS_RESULT_USER_FINGER_ALREADY_ENROLLED").getInt(activity.fingerprintReader)) {
					activity.postMessage("Fingerprint already enrolled");
				} else if(result == fpClass.getField("VCS_RESULT_TOO_MANY_BAD_SWIPES").getInt(activity.fingerprintReader)) {
					activity.postMessage("Too many bad swipes");
				} else if(result == fpClass.getField("VCS_RESULT_MATCHER_ADD_IMAGE_FAILED").getInt(activity.fingerprintReader)) {
					activity.postMessage("Fingerprint cannot be added");
				} else if(result == fpClass.getField("VCS_RESULT_OPERATION_CANCELED").getInt(activity.fingerprintReader)) {
					activity.postMessage("Enroll operation has been canceled");
				} else if(result == fpClass.getField("VCS_RESULT_SENSOR_IS_REMOVED").getInt(activity.fingerprintReader)) {
					activity.postMessage("Sensor has been removed");
				} else if(result == fpClass.getField("VCS_RESULT_SENSOR_NOT_FOUND").getInt(activity.fingerprintReader)) {
					activity.postMessage("Sensor not found");
				} else
					activity.postMessage("AppData failed");
			}
		} catch(NoSuchMethodException e) {
		} catch(IllegalArgumentException e) {
		} catch(SecurityException e) {
		} catch(InstantiationException e) {
		} catch(IllegalAccessException e) {
		} catch(InvocationTargetException e) {
		} catch(ClassNotFoundException e) {
		} catch(NoSuchFieldException e) {
		}
		
		// Reached after error results, a non-zero poll status or a caught reflection exception.
		activity.getUiHandler().post(new DismissFirstDialogTask(this));
		
		callback.onResult(null);
	}

}
