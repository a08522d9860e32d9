package com.obdator.security;

import com.obdator.security.full.R;

/**
 * A BaseAsyncTask whose background work attempts to create a user's Mobile Portal account,
 * or to login to an existing account.  Results are reported to the owning activity.
 *
 */
class AccountCreationTask extends BaseAsyncTask
{
	/**
	 * The background work reads and writes this activity's fields, including eventParams and
	 * loginMode.
	 */
	final AccountCreationActivity activity;
	
	AccountCreationTask(AccountCreationActivity act)
	{
		super();
		activity = act;
	}
	
    /**
     * Returns null on success or a localized error message. Every failure records its exception in
     * eventParams and resets account state before returning.
     */
    protected String createAccount(Void... params)
    {
    	String message = null;
    	try
    	{
            // A license check runs first only when no license is held yet.
            if (!LicenseUtils.hasLicense(activity))
            {
            	LicenseUtils.checkLicense(activity, 1);
            }
			
            Credentials.saveCredentials(activity, null, activity.accountEmail);
			MobilePortalHelper.finishRegistration(activity);
			Credentials.registerDevice(activity);
            Credentials.syncAccount(activity);
    	}
        catch (CredentialsException e)
        {
        	activity.eventParams.put("Exception", "MobilePortalUnexpectedErrorException: " + e.getLocalizedMessage());
        	Logger.error("Portal: Unexpected error creating account", e);
        	LicenseUtils.resetAccountState(activity.getApplicationContext());
        	message = String.format(activity.getString(R.string.account_creation_unexpected_error), e.getLocalizedMessage());
        }
		catch (LoginFailedException e)
		{
			activity.eventParams.put("Exception", "MobilePortalLoginFailedException: " + e.getLocalizedMessage());
        	Logger.error("Portal: Login failure creating account", e);
			LicenseUtils.resetAccountState(activity.getApplicationContext());
			// The same login failure means bad credentials in login mode but is reported as an
			// existing account in creation mode.
			if (activity.loginMode)
			{
				message = activity.getString(R.string.account_creation_login_error);
			}
			else
			{
				message = activity.getString(R.string.account_creation_error_account_already_exists);
			}
		}
		catch (PortalNetworkException e)
		{
			activity.eventParams.put("Exception", "MobilePortalNetworkException: " + e.getLocalizedMessage());
        	Logger.error("Portal: Network failure creating account", e);
        	LicenseUtils.resetAccountState(activity.getApplicationContext());
			message = activity.getString(R.string.account_creation_reset_network_failure);
		}

        return message;
    }
    
    @Override protected Object doInBackground(Object[] r)
    {
    	// The parameters are cast to Void[]; createAccount ignores them.
    	return createAccount((Void[])r);
    }
    
    @Override protected void onPostExecute(Object r)    // result object
    {
    	handleResult((String)r);
    }

    @Override
    protected void onPreExecute()
    {
    	super.onPreExecute();
    	
    	// No progress dialog is shown if the activity is already finishing.
    	if (!activity.isFinishing())
    	{
			if (activity.loginMode)
			{
				AccountCreationActivity.showProgress(activity, R.string.account_creation_logging_in);
			}
			else
			{
				AccountCreationActivity.showProgress(activity, R.string.account_creation_creating_account);
			}
    	}
    }
    
    /**
     * Receives the result of the background thread and informs the owning activity.
     * 
     * @param result null if account creation was successful, otherwise an error message.
     */
    protected void handleResult(String result)
    {
    	// onPostExecute delegates here, so the superclass call is made from this method instead.
    	super.onPostExecute(result);
    	
    	activity.hideProgress();
    	// The event is logged for both outcomes, after the progress dialog is hidden.
    	Flurry.onEvent("Account Registration Details", activity.eventParams);
    	
		if (result == null)
		{
			activity.onAccountCreated();
		}
		else
		{
			activity.showError(result);
		}
    }
}
