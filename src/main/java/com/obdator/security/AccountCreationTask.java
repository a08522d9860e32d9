package com.obdator.security;

import org.json.JSONException;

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
            // The account is stored first; the portal call sends the stored credentials and keeps
            // them only when the portal takes them.
            LicenseManager.updateUserCredentials(activity, activity.accountEmail,
                    LicenseManager.hash(activity.accountEmail, activity.accountPassword),
                    LicenseManager.enckey(activity.accountEmail, activity.accountPassword));
            MobilePortal.createAccount(activity, null, null);
    	}
        catch (LicenseManager.WRLicenseManagerUnexpectedError | LicenseManager.WRLicenseManagerKeycodeAccountMismatch | JSONException e)
        {
        	activity.eventParams.put("Exception", "MobilePortalUnexpectedErrorException: " + e.getLocalizedMessage());
        	Log.e("Portal: Unexpected error creating account", e);
        	resetAccountState();
        	message = String.format(activity.getString(R.string.account_creation_unexpected_error), e.getLocalizedMessage());
        }
		catch (LicenseManager.WRLicenseManagerLoginFailed e)
		{
			activity.eventParams.put("Exception", "MobilePortalLoginFailedException: " + e.getLocalizedMessage());
        	Log.e("Portal: Login failure creating account", e);
			resetAccountState();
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
		catch (LicenseManager.WRLicenseManagerNetworkError e)
		{
			activity.eventParams.put("Exception", "MobilePortalNetworkException: " + e.getLocalizedMessage());
        	Log.e("Portal: Network failure creating account", e);
        	resetAccountState();
			message = activity.getString(R.string.account_creation_reset_network_failure);
		}

        return message;
    }
    
    private void resetAccountState()
    {
    	try
    	{
    		LicenseManager.updateUserCredentials(activity.getApplicationContext(), "", "", "");
    	}
    	catch (JSONException e)
    	{
    		Log.e("Portal: could not clear the account", e);
    	}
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
