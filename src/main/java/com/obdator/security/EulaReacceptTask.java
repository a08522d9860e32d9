/*
 * Runs a license check and records the result in the "eula.reaccepted" preference: status 0 with a
 * non-empty EULA token sets it true, while status 0 without a token, or status -1, sets it false.
 */
package com.obdator.security;

import android.content.Context;
import android.text.TextUtils;

/**
 * A task that re-checks the EULA status.
 */
class EulaReacceptTask implements Runnable
{
	final AlarmReceiver receiver;
	final Context context;
	
	EulaReacceptTask(AlarmReceiver rcv, Context ctx)
	{
		receiver = rcv;
		context = ctx;
	}
	
	@Override
	public void run()
	{
    	int status = LicenseUtils.checkLicense(context, 0);
    	switch (status)
    	{
    	  case 0 : {
    		  // A null token counts as empty here and leads to false.
    		  if (TextUtils.isEmpty(LicenseUtils.getEulaToken()))
    		  {
           		  PrefsStore.setBoolean(context, "eula.reaccepted", false);
    		  }
    		  else
    		  {
    			  PrefsStore.setBoolean(context, "eula.reaccepted", true);
    		  }
       		  break;
    	  	}

    	  case -1: {
       		  PrefsStore.setBoolean(context, "eula.reaccepted", false);
       		  break;
    	  	}

    	  default: {
        		// any other status leaves the flag unchanged
        		break;
    	  	}
    	}
	}
}
