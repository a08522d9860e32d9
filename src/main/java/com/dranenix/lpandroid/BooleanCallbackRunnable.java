/*
 * Runnable whose run() reports confirmation as true through onConfirm.
 */
package com.dranenix.lpandroid;

abstract class BooleanCallbackRunnable implements Runnable
{
	abstract void onConfirm(boolean confirmed);
	
	@Override
	public void run()
	{
		onConfirm(true);
	}
}
