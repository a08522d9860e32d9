package com.obdator.engine;

/**
 * Listener interface<br/>
 * <br/>
 * This interface is the interface to listen for Lock Down Detection
 */
public interface LockdownListener {

    /**
     * onLockdownReinstate<br/>
     * <br/>
     * This function is invoked by the SDK whenever lockdown is reinstated
     */
    void onLockdownReinstate();
	
}
