/*
 * Handles the confirm button of a password dialog that is used two ways. With reprompt set, it
 * checks the entry, counts failures in the reprompt_tries setting, and on success records how long
 * to skip further prompts, resumes the queued command and dismisses. Without reprompt, it saves
 * the remember-email and remember-password choices and starts a login with the entered name and
 * password.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.dranenix.VaultClient;

import java.util.Date;

final class PasswordPromptClickListener implements View.OnClickListener
{
	private LP lastPass;
	private ScrollView scrollView;
	private EditText nameField;
	private EditText passwordField;
	private boolean reprompt;
	private String expectedValue;
	private boolean usePin;
	private String pin;
	private Runnable onSuccess;
	private CheckBox rememberCheck;
	private Spinner delaySpinner;
	private Runnable onConfirmed;
	private Dialog dialog;
	private CheckBox rememberEmailBox;
	private CheckBox rememberPasswordBox;
	private CheckBox keepLocal;
	private boolean allowRetry;
	
	PasswordPromptClickListener(
			LP lp, ScrollView sv, 
			EditText nField, EditText pField, 
			boolean r, String ev, boolean p, String pn, 
			boolean ar, Runnable s, 
			CheckBox rChk, Spinner del, Runnable oc, Dialog d, 
			CheckBox remEmail, CheckBox remPass, CheckBox kl)
	{
		lastPass = lp;
		scrollView = sv;
		nameField = nField;
		passwordField = pField;
		reprompt = r;
		expectedValue = ev;
		usePin = p;
		pin = pn;
		allowRetry = ar;
		onSuccess = s;
		rememberCheck = rChk;
		delaySpinner = del;
		onConfirmed = oc;
		dialog = d;
		rememberEmailBox = remEmail;
		rememberPasswordBox = remPass;
		keepLocal = kl;
	}

	@Override
	public final void onClick(View v)
	{
		LP.hideKeyboard(scrollView);
		String name = nameField.getText().toString();
		String pass = passwordField.getText().toString();
		
		if(reprompt)
		{
			//Validate the entered password
			String expected = expectedValue;
			
			// A PIN is compared as plain text. Otherwise, when logged in the password is checked
			// with verifyKeyHash against expectedValue, and when logged out it is compared with
			// the saved loginpw setting.
			if((usePin && !pass.equals(pin)) || (!usePin && ((VaultClient.current.loggedIn
                            ? !VaultClient.current.verifyKeyHash(expected, pass)
                            : !pass.equals(VaultClient.current.getSetting("loginpw"))))))
			{
				LP.instance.setError(VaultClient.current.getTranslation(usePin ? "invalidpin" : "invalidpassword"));
				
				//Count the failed attempts
				int cnt = 0;
				try {
					String val = lastPass.getSetting("reprompt_tries");
					// A missing or non-numeric setting makes parseInt throw NumberFormatException,
					// so the count starts from 0.
					cnt = Integer.parseInt(val);
				} catch (NumberFormatException ex) {
				}
				cnt++;
				lastPass.setSetting("reprompt_tries", Integer.toString(cnt));
				
				//Keep the dialog open so the user can re-enter their password
				//	unless too many incorrect attempts occur
				if(allowRetry && cnt < 5)
				{
					// With retries allowed, failures one to four clear the field and keep the
					// dialog open. The fifth failure, when cnt reaches 5, falls through.
					passwordField.setText("");
					return;
				}
				
				//Hand off to the cancel callback
				if(onSuccess != null) {
					// The counter is reset before handing over, so the next prompt starts from
					// zero.
					lastPass.setSetting("reprompt_tries", "0");
					
					if (onSuccess instanceof BooleanCallbackRunnable)
						((BooleanCallbackRunnable)onSuccess).onConfirm(true);
					else
						onSuccess.run();
				}
			}
			else
			{
				//Reset the failed attempt counter
				lastPass.setSetting("reprompt_tries", "0");
				
				//Set how long to cache the password 
				if(!allowRetry)
				{
					// Spinner positions 0 to 10 map to 0, 30 s, 1 min, 5 min, 15 min, 30 min, 1 h,
					// 3 h, 6 h, 12 h and 24 h. An unchecked box or any other position leaves 0.
					int seconds = 0;
					if(rememberCheck.isChecked())
					{
						//Map the spinner position to seconds
						switch(delaySpinner.getSelectedItemPosition())
						{
							case 0: seconds = 0; break;
							case 1: seconds = 30; break;
							case 2: seconds = 60; break;
							case 3: seconds = 300; break;
							case 4: seconds = 900; break;
							case 5: seconds = 1800; break;
							case 6: seconds = 3600; break;
							case 7: seconds = 10800; break;
							case 8: seconds = 21600; break;
							case 9: seconds = 43200; break;
							case 10: seconds = 86400; break;
						}
					}
					// lastActivityTime holds an absolute time in milliseconds, or 0 for none. For
					// example, position 3 gives 300 s, so it becomes now plus 300000 ms, while the
					// setting stores 300.
					lastPass.lastActivityTime = (seconds == 0) ? 0 : (new Date().getTime() + (seconds * 1000));
					lastPass.setSetting("donotrepromptfor", Long.toString(seconds));
				}
			
				//Now we should be able to execute the queued command
				if(onConfirmed instanceof StringCallbackTask)
				{
					// A StringCallbackTask receives the entered password instead of a plain run.
					StringCallbackTask task = (StringCallbackTask)onConfirmed;
					task.onResult(pass);
				}
				else
					onConfirmed.run();
			}
			
			dialog.dismiss();
		}
		else
		{
			//Save the checkbox settings
			if(rememberEmailBox.isChecked())
				VaultClient.current.setSetting("rememberemail", "1");
			else
				VaultClient.current.setSetting("rememberemail", "0");
			// Each checkbox is stored as "1" or "0" before logging in, and keepLocal becomes the
			// login's third argument as 1 or 0.
			if(rememberPasswordBox.isChecked())
				VaultClient.current.setSetting("rememberpassword", "1");
			else
				VaultClient.current.setSetting("rememberpassword", "0");
			
			//Login to the server
			VaultClient.current.login(name, pass, keepLocal.isChecked() ? 1 : 0);
		}
	}
}
