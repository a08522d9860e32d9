package com.obdator.engine;

/**
 * Listener interface<br/>
 * <br/>
 * This interface is the interface to listen for factoryReset Detection
 */
public interface FactoryResetListener {

    /**
     * factoryResetDetection<br/>
     * <br/>
     * This function is invoked by the SDK whenever it detects a factory reset is requested by the user
     */
	public void factoryResetDetection();
	
}
