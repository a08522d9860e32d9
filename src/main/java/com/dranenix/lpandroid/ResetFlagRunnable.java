/*
 * Runnable that clears the static LP.repromptActive flag when run.
 */
package com.dranenix.lpandroid;

final class ResetFlagRunnable implements Runnable
{
	private LP lastPass;
	
	ResetFlagRunnable(LP lp)
	{
		lastPass = lp;
	}
	
	@Override
	public void run()
	{
		LP.repromptActive = false;
	}
}
