/*
 * Shows the current license state (keycode, product tier, account name, days remaining) and lets
 * the user enter a product keycode to activate. The activate button opens a keycode dialog that
 * reformats typing into dash-separated groups. Its OK button stores the key in m_productKey and
 * starts ActivationTask, which runs the license checks off the UI thread and returns null for
 * success or a message or marker string. onPostExecute turns that string into a success dialog, a
 * password prompt, a prompt to get the complete app, or an error dialog, then refreshes the
 * screen. When the password prompt reports success through checkPasswordResult, activation runs
 * again with the same stored key.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements the password-check delegate so that credentials accepted after a failed check can
 * restart activation.
 */
public class NewRegistrationActivity extends BaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate
{
	/**
	 * Keycode exactly as typed in the dialog, dashes included; written by the OK button on the UI
	 * thread and read by ActivationTask in the background, including the retry from
	 * checkPasswordResult.
	 */
	private String		m_productKey;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.new_registration );

		findViewById( R.id.regActivateButton ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showKeyCodeDialog();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, not only on creation, so the screen shows license changes made
		// while the activity was paused.
		refreshUI();
	}

	private void refreshUI()
	{
		// A complete-binary install hides the activate button and its caption; every other install
		// shows them.
		if ( LicenseManager.isCompleteBinary( this ))
		{
			((Button)findViewById( R.id.regActivateButton )).setVisibility( View.GONE );
			((TextView)findViewById( R.id.regActivateButtonText )).setVisibility( View.GONE );
		}
		else
		{
			((Button)findViewById( R.id.regActivateButton )).setVisibility( View.VISIBLE );
			((TextView)findViewById( R.id.regActivateButtonText )).setVisibility( View.VISIBLE );
		}
		
		final TextView keycodeView = (TextView)findViewById( R.id.regKeycodeText );
		String keycode = LicenseManager.getKeycode( this );
		// Null and an empty string both mean no keycode has been stored.
		if ( keycode == null || keycode.equals( "" ))
		{
			keycodeView.setText( R.string.activation_no_product_key );
		}
		else
		{
			// Expects at least 20 characters and shows only the first 20 as five groups of four,
			// e.g. ABCDEFGHIJKLMNOPQRST becomes ABCD-EFGH-IJKL-MNOP-QRST; a shorter keycode makes
			// substring throw.
			keycodeView.setText( String.format( "%s-%s-%s-%s-%s", keycode.substring(0, 4), keycode.substring( 4, 8 ), keycode.substring( 8, 12 ), keycode.substring( 12, 16 ), keycode.substring( 16, 20 )));
		}
		
		Integer daysLeft = LicenseManager.getDaysUntilExpire( getApplicationContext() );
		LicenseType licenseType = LicenseManager.getLicenseType( this );
		
		((TextView)findViewById( R.id.regEmailAddressText )).setText( LicenseManager.getAccountUserName( this ) );
		
		// Trial and the paid branches show a day count; Free shows a no-expiration message
		// instead.
		if ( licenseType == LicenseType.Trial )
		{
			((TextView)findViewById( R.id.regProductText )).setText( R.string.activity_title_trial );
			((TextView)findViewById( R.id.regDaysLeft )).setText( getString( R.string.days_left_in_free_trial ) + ": " + daysLeft );
		}
		else if ( licenseType == LicenseType.Free )
		{
			((TextView)findViewById( R.id.regProductText )).setText( R.string.webroot_mobile_security_basic );
			((TextView)findViewById( R.id.regDaysLeft )).setText( R.string.registration_free_no_expiration );
		}
		else
		{
			// Every license type other than Trial and Free lands here; only Complete gets its own
			// title, and the rest share the standard product title.
			if ( licenseType == LicenseType.Complete )
			{
				((TextView)findViewById( R.id.regProductText )).setText( R.string.activity_title_complete );
			}
			else
			{
				((TextView)findViewById( R.id.regProductText )).setText( R.string.webroot_mobile_security );
			}
			((TextView)findViewById( R.id.regDaysLeft )).setText( getString( R.string.days_left_in_subscription ) + ": " + daysLeft );
		}
		// During the billing grace period the days-left line is hidden, whichever license branch
		// ran above.
		if ( BillingResponseHandler.isWithinGrace( this ))
		{
			findViewById( R.id.regDaysLeft ).setVisibility( View.GONE );
		}
		else
		{
			findViewById( R.id.regDaysLeft ).setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Builds a new keycode dialog on every tap of the activate button; only m_productKey survives
	 * past the dialog.
	 */
	private void showKeyCodeDialog()
	{
		final Dialog dlg = new Dialog( this );

		dlg.getWindow().setFlags( 2, 2 ); // dims the background behind the dialog
		dlg.setTitle( R.string.registration_activation );
		dlg.setContentView( R.layout.accept_keycode );

		WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
		// Wraps the dialog width to its content instead of using the default dialog width.
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes( params );

		final EditText keyCode = (EditText)dlg.findViewById( R.id.keyCode );
		
		final Button okButton = (Button)dlg.findViewById( R.id.keyCodeOK );
		// Starts disabled so OK cannot be pressed before the field has been edited.
		okButton.setEnabled( false );
		
		okButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// The text is taken as shown, with dashes, and passed to the background task
				// through the field.
				m_productKey = keyCode.getText().toString();
				new ActivationTask().execute( (Void[])null );
				// The dialog closes right after the task starts; the task shows its own progress
				// dialog.
				dlg.dismiss();
			}
		});

		Button cancelButton = (Button)dlg.findViewById( R.id.keyCodeCancel );
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				dlg.dismiss();
			}
		});

		keyCode.addTextChangedListener( new TextWatcher() {
			@Override
			public void afterTextChanged( Editable s ) {
				// Any edit enables OK, including one that empties the field.
				okButton.setEnabled( true );
				if ( s.length() > 0 )
				{
					String temp = s.toString().toUpperCase();
					temp = temp.replaceAll( "[^A-Z0-9]", "" ); // remove anything that isn't A-Z or digit
					int length = temp.length();
					// Walks from the end so an inserted dash does not shift the positions still to
					// be visited. For "abcd1234e": cleaned to ABCD1234E (length 9), a dash goes in
					// at 8 and then at 4, giving ABCD-1234-E. With exactly 8 characters the i <
					// length test blocks a trailing dash, giving ABCD-1234.
					for ( int i = length; i > 0; --i )
					{
						if ( (i % 4) == 0 && i < length )
						{
							temp = temp.substring(0, i) + "-" + temp.substring( i );
						}
					}
					// Replacing the Editable fires afterTextChanged again; the second pass
					// rebuilds the same string, so this comparison ends the recursion.
					if ( !temp.equals( s.toString() ))
					{
						s.replace(0, s.length(), temp, 0, temp.length() );
					}
				}
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
			}
		});

		dlg.show();
	}

	/**
	 * Plain error dialog whose single OK button only closes it.
	 */
	private void showErrorDialog( String errorMessage )
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder( this );
		dialog.setTitle( R.string.error );
		dialog.setMessage( errorMessage );
		dialog.setPositiveButton( R.string.ok, null );
		dialog.show();
	}

	/**
	 * Returns null on success; otherwise it returns text to show, or one of the markers "Password
	 * mismatch" and "Complete keycode" that onPostExecute branches on.
	 */
	private class ActivationTask extends AsyncTask<Void,Void,String>
	{
	    private ProgressDialog m_dlg;
		
		@Override
		protected String doInBackground( Void... params )
		{
			String result;
			// Checks run for non-enterprise installs, and for enterprise installs only when the
			// key contains the -NECE- group; any other key on an enterprise install is refused
			// without calling LicenseManager.
			if ( !LicenseManager.isNECEnterpriseBinary( NewRegistrationActivity.this ) || m_productKey.contains( "-NECE-" ))
			{
				// Preset to the password marker so the credentials-invalid catch can leave it
				// unchanged; it becomes null only if both checks return without throwing.
				result = "Password mismatch";
				try
				{
					// The first call applies the entered key and the second runs a check with no
					// key; a throw from either skips the null assignment.
					LicenseManager.licenseCheck( NewRegistrationActivity.this, m_productKey );
					LicenseManager.licenseCheck( NewRegistrationActivity.this );
					result = null;
				}
				catch ( LicenseManager.WRLicenseManagerNetworkError e ) 
				{
					Log.e( "WebrootSecurity", "Network failure activating license", e );
					result = String.format( getString( R.string.activation_unexpected_error ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerUnexpectedError e ) 
				{
					Log.e( "WebrootSecurity", "Unexpected error activating license", e );
					result = String.format( getString( R.string.activation_unexpected_error ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerInvalidKeycode e )
				{
					Log.e( "WebrootSecurity", "Invalid keycode entered", e );
					result = String.format( getString( R.string.activation_invalid_keycode ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerKeycodeAssociatedWithOtherAccount e ) 
				{
					Log.e( "WebrootSecurity", "Keycode associated with another account", e );
					result = String.format( getString( R.string.activation_keycode_associated_with_other_account ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerTooManyActivations e )
				{
					Log.e( "WebrootSecurity", "Keycode activated too many times", e );
					result = String.format( getString( R.string.activation_too_many_activations ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerDisabledKeycode e ) 
				{
					Log.e( "WebrootSecurity", "Keycode disabled", e );
					result = String.format( getString( R.string.activation_disabled_keycode ), e.getLocalizedMessage() );
				}
				catch ( LicenseManager.WRLicenseManagerLicenseCheckCredentialsInvalid e )
				{
					// Keep "Password mismatch" so the password dialog is shown
				}
				catch ( LicenseManager.WRLicenseManagerMarketLicenseCheckFailure e )
				{
					Log.e( "WebrootSecurity", "Paid app is not licensed to this user", e );
					// This marker matches no branch in onPostExecute, so it is shown as-is in the
					// error dialog.
					result = "App not licensed";
				}
				catch ( LicenseManager.WRLicenseManagerLicenseCheckCompleteKeycodeInNonCompleteApp e ) 
				{
					Log.e( "WebrootSecurity", "Complete keycode used in non-complete version of app", e );
					result = "Complete keycode";
				}
				catch ( LicenseManager.WRLicenseManagerLicenseCheckFailure e )
				{				
					Log.e( "WebrootSecurity", "Unexpected error performing license check", e );
					result = String.format( getString( R.string.activation_license_check_error ), e.getLocalizedMessage());
				}
			}
			else
			{
				// Enterprise install with a key that lacks the required group.
				result = getString( R.string.account_creation_not_complete_keycode );
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Indeterminate, non-cancelable progress dialog that onPostExecute closes.
			m_dlg = ProgressDialog.show( NewRegistrationActivity.this, null, getResources().getString( R.string.activation_activating ), true, false );
		}

		@Override
		protected void onPostExecute( String result )
		{
			super.onPostExecute( result );
			// Closed before the isFinishing check so it never outlives the task.
			m_dlg.cancel();

			// When the activity is finishing, no dialog is shown and no refresh runs.
			if ( !isFinishing() )
			{
				if ( result == null )
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder( NewRegistrationActivity.this );
					dialog.setTitle( R.string.success );
					dialog.setMessage( getString( R.string.activation_success ));
					dialog.setPositiveButton( R.string.ok, null );
					dialog.show();

					//Update the status bar icon
					WebrootNotificationManager.refreshNotification( NewRegistrationActivity.this );
					Configurator.setUpgrade( NewRegistrationActivity.this, true, true );
					refreshActivityTitle();
				}
				else if ( result.equals( "Password mismatch" ))
				{
					//The license appears to be invalid, so ask for the username / password
					CheckPasswordAsyncTask.promptForPassword( NewRegistrationActivity.this, true, false );
				}
				else if ( result.equals( "Complete keycode" ))
				{
					AlertDialog dialog = new AlertDialog.Builder( NewRegistrationActivity.this ).create();
					dialog.setTitle( R.string.activation_need_complete_app );
					dialog.setMessage( getString( R.string.activation_complete_keycode_in_non_complete_binary ));
					dialog.setButton( getString( R.string.activation_get_complete_app ), new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							// Open the market page of the complete app
							Intent i = new Intent( Intent.ACTION_VIEW );
							Uri u = Uri.parse( "market://details?id=com.obdator.security.complete" );
							i.setData( u );
							try
							{
								// If no market app can handle the intent, a short toast appears
								// instead of the store page.
								startActivity( i );
							}
							catch ( ActivityNotFoundException e )
							{
								Toast.makeText( NewRegistrationActivity.this, R.string.error_market_not_found, Toast.LENGTH_SHORT ).show();
							}
						}
					});
					dialog.setButton2( getString( R.string.cancel ), new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
						}
					});
					dialog.show();
				}
				else
				{
					showErrorDialog( result );
				}
				
				// Runs after every outcome, so the keycode, product and days-left views match
				// whatever the checks stored.
				refreshUI();
			}
		}
	}

	@Override
	public void checkPasswordResult( boolean result, int token )
	{
		// Callback from the password prompt opened for the "Password mismatch" case; success
		// retries activation with the same m_productKey, and failure shows an invalid-password
		// error.
		if ( result )
		{
			new ActivationTask().execute( (Void[])null );
		}
		else
		{
			showErrorDialog( getString( R.string.browser_invalidpassword ));
		}
	}
}
