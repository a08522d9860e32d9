/*
 * Answers a remote locate request, either by text message to the requester or, when the requester
 * is "web", through the portal. The worker thread makes up to three attempts: fine accuracy, then
 * coarse accuracy, then the network provider. Each attempt posts listener registration to the
 * supplied handler and polls up to 70 seconds for the listener to mark the locate complete. A
 * monitor on this object guards the completion and wait-over flags that both threads touch. If no
 * attempt succeeds, it reports the newest last known fix, or a failure message when there is none.
 */
package com.obdator.security;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Date;
import java.util.Locale;

public class LocateRunnable implements Runnable {
	private String m_requester, m_commandId;
	private boolean m_portalCall;
	private LocationListener m_listener;
	private LocationManager m_locationManager;
	private boolean m_locateComplete = false;
	private long m_locateStart;
	private Location m_lastKnownLoc = null;
	private Location m_newLoc = null;
	private boolean m_waitOver = false;
	private String m_provider;
	private Handler m_handler;
	private Context m_context;
	/**
	 * The partial wake lock is acquired in the constructor and released only at the end of run, so
	 * each instance must be run once for the lock to be freed.
	 */
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	private static final String TAG = "WebrootSecurity";

    public LocateRunnable(Context context, String requester, String commandId, Handler handler){
    	m_requester = requester;
    	m_commandId = commandId;
    	m_context = context;
    	m_handler = handler;
    	
    	m_portalCall = false;
    	
		pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		wl.acquire();
    }

	@Override
	public void run() {
	
        try {
	    	// Any requester other than exactly "web" is treated as a phone number for text
	    	// replies.
	    	if (m_requester.compareTo("web") == 0) {
	    		m_portalCall = true;
	    	}
	    	
            try {
            	if (! m_portalCall) {
                    // Only text-message requests wait five seconds before the first reply; an
                    // interrupt just cuts that wait short.
                    Thread.sleep(5000);
            	}
            }
            catch (InterruptedException ex) {}
	    	
	    	if (! m_portalCall) {
		    	SafeSmsManager.sendTextMessage(m_requester, null,
		    			m_context.getString(R.string.sms_receiver_locate_intial_response), null, null);	    		
	    	}
	    	
	        m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
	        
	        Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);

	        // getBestProvider with enabledOnly true may return null, in which case
	        // tryLocateWithCurrentProvider does nothing and the next fallback runs.
	        m_provider = m_locationManager.getBestProvider(criteria, true);
	        
	        tryLocateWithCurrentProvider();
	        
	        if (! isLocateComplete()) {
	        	Log.d(TAG, "Try to get location again, with less accuracy.");
	        	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	        	m_provider = m_locationManager.getBestProvider(criteria, true);
	        	tryLocateWithCurrentProvider();
	        }

	        if (! isLocateComplete()) {
	        	Log.d(TAG, "Try to get location again, from network provider");
	    		m_provider = LocationManager.NETWORK_PROVIDER;
		        tryLocateWithCurrentProvider();
	        }
	        
	        if (! isLocateComplete()) {
	        	if (m_lastKnownLoc != null) {
		        	if (! m_portalCall) {
		        		// For a Japanese locale the failure reply is split into two messages, and
		        		// only the second carries the coordinates.
		        		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
		        			SafeSmsManager.sendTextMessage(m_requester, null,
				        			m_context.getString(R.string.sms_receiver_locate_failed_response_pt1), null, null);
			        		
			        		SafeSmsManager.sendTextMessage(m_requester, null,
				        			String.format(m_context.getString(R.string.sms_receiver_locate_failed_response_pt2), 
				        			m_lastKnownLoc.getLatitude(), m_lastKnownLoc.getLongitude()), null, null);
		        		} else {
			        		SafeSmsManager.sendTextMessage(m_requester, null,
				        			String.format(m_context.getString(R.string.sms_receiver_locate_failed_response), 
				        			m_lastKnownLoc.getLatitude(), m_lastKnownLoc.getLongitude()), null, null);
		        		}
		        	} else {
		        		try {
		        			// The portal receives the last known fix with status code 2; a text
		        			// request gets the same coordinates in its failure message instead.
		        			MobilePortal.locateResponse(m_context, m_commandId,
		        					m_lastKnownLoc.getLatitude(),
		        					m_lastKnownLoc.getLongitude(), m_lastKnownLoc.getAccuracy(), 
		        					2);
		        		}
				    	catch (Exception ex) {
				    		Log.d(TAG, "Portal locate response with last known location failed: " + ex);
				    	}
		        	}
	        	} else {
	        		Log.d(TAG, "Unable to get any kind of location data due to null location providers, returning failure message");
	        		if (! m_portalCall) {
		        		SafeSmsManager.sendTextMessage(m_requester, null,
			        			m_context.getString(R.string.sms_receiver_locate_completely_failed_response), null, null);
	        		} else {
	        			try {
		        			// With no fix at all, the portal gets zero coordinates with status
		        			// code 3.
		        			MobilePortal.locateResponse(m_context, m_commandId,
		        					0.0, 0.0, 0.0F,
		        					3);
		        		}
				    	catch (Exception ex) {	
				    		Log.d(TAG, "Portal locate failure response failed: " + ex);
				    	}
	        		}
	        	}
	        }
        } finally {
            wl.release();
        }
	}
    
    private void tryLocateWithCurrentProvider() {    	
    	if (m_provider != null) {
    		Log.d(TAG, "Trying locate with provider: " + m_provider);

            m_locateStart = new Date().getTime();
            m_waitOver = false;
    		// Registration is posted to the handler so the listener receives callbacks on that
    		// handler's looper thread, leaving this thread free to poll.
    		m_handler.post(m_locationUpdaterRunnable);
	        
	        // Wait up to 70 seconds for the listener to report a location
	        while (! isLocateComplete() && new Date().getTime() - m_locateStart < 70000) {
	        	// Nothing in this class calls notify, so wait(1000) returns on its timeout and
	        	// completion is noticed up to a second late; an interrupt ends this attempt's wait
	        	// early.
	        	synchronized(this) {
		        	try {
		        		wait(1000);
		        	}
		        	catch (InterruptedException e) {
		        		break;
		        	}
	        	}
	        }
	        
	        // Setting m_waitOver under the monitor means a portal fix arriving after this point is
	        // refused by acceptPortalLocation, so nothing is stored once this attempt has stopped
	        // waiting.
	        synchronized(this) {
	        	m_waitOver = true;
	        }
	        
	        if (m_newLoc != null) {
	        	// Repeats the listener's acceptance rule against the stored portal fix before
	        	// sending it with status code 1; for example, accuracy 50 passes at once, while
	        	// accuracy 150 passes only after 60 s.
	        	if (m_newLoc.getAccuracy() <= 100 || new Date().getTime() - m_locateStart > 60000) {
        			try {
	        			MobilePortal.locateResponse(m_context, m_commandId,
	        					m_newLoc.getLatitude(),	m_newLoc.getLongitude(),
	        					m_newLoc.getAccuracy(), 1);
	        		}
			    	catch (Exception ex) {
			    		Log.d(TAG, "Portal locate response failed: " + ex);
			    	}	        		
	        	}
	        }
	        
	        if (! isLocateComplete()) {
	        	Log.d(TAG, "Locate not successful.");
	        	// Stopping updates here means this listener gets no more fixes once the next
	        	// provider is tried; the provider's last known fix is kept only if it is newer
	        	// than one saved by an earlier attempt.
	        	m_locationManager.removeUpdates(m_listener);
	        	Location lastKnownLoc = m_locationManager.getLastKnownLocation(m_provider);
	        	if (lastKnownLoc != null) {
		        	if (m_lastKnownLoc == null || m_lastKnownLoc.getTime() < lastKnownLoc.getTime()) {
		        		m_lastKnownLoc = lastKnownLoc;
		        	}
	        	}
	        } else {
	        	Log.d(TAG, "Locate complete.");
	        }
    	}
    }
    
    private Runnable m_locationUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
	        m_listener = new LocationListener() {
	        	
				@Override
				public void onLocationChanged(Location newloc) {
		            Log.d(TAG, "Location changed, accuracy: " + newloc.getAccuracy());
		            // Acceptance rule: an accuracy of 100 m or better, or any fix once more than
		            // 60 s have passed since the attempt started; a 250 m fix at 45 s is ignored,
		            // while the same fix at 61 s is accepted.
		            if (newloc.getAccuracy() <= 100 || new Date().getTime() - m_locateStart > 60000) {
		                m_locationManager.removeUpdates(this);
		                
		                Log.d(TAG, "Sending location response with accuracy: " + newloc.getAccuracy());
		                if (! m_portalCall) {
				        	SafeSmsManager.sendTextMessage(m_requester, null,
				        			String.format(m_context.getString(R.string.sms_receiver_locate_final_response), 
				        			newloc.getLatitude(), newloc.getLongitude()), null, null);
		                } else {
		                	// A portal fix is refused once the worker has stopped waiting, which
		                	// leaves the locate incomplete; updates were already removed above, so
		                	// this listener receives no further fixes.
		                	if (! acceptPortalLocation(newloc)) {
		                		return;
		                	}
		                }
			        	setLocateComplete(true);		            	
		            }
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
	        };
	        m_locationManager.requestLocationUpdates(m_provider, 1000L, 0.0F, m_listener);
        }
	};
	
	/**
	 * Synchronized with the worker's setting of m_waitOver, so a fix is either stored and marks
	 * the locate complete while the worker still waits, or is dropped.
	 */
	private synchronized boolean acceptPortalLocation(Location loc) {
		if (m_waitOver) {
			return false;
		}
		m_newLoc = loc;
		m_locateComplete = true;
		return true;
	}
	
	private boolean isLocateComplete() {
		synchronized(this) {
			return m_locateComplete;
		}
	}
	
	private void setLocateComplete(boolean value) {
		synchronized(this) {
			m_locateComplete = value;
		}
	}
}
