/*
 * Shows one page of the app's settings, picked by the integer "page" extra, and wires each
 * preference to its action. onCreate loads every screen and attaches listeners, then
 * gotoPreferenceScreen swaps in the requested screen; it runs again on resume and on activity
 * results. The lost-device page appears only after CheckPasswordAsyncTask reports a match through
 * checkPasswordResult, which sets m_passwordAccepted. A definitions update runs on a plain thread
 * and posts its result back through m_handler. Log collection runs as an AsyncTask that reads a
 * logcat dump and hands it to a share chooser.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obdator.engine.Definitions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own password delegate, so a password prompt started from gotoPreferenceScreen
 * reports back to checkPasswordResult on this instance.
 */
public class PreferencesActivity extends PreferenceActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {
	/**
	 * These values are the only ones gotoPreferenceScreen accepts under PAGE_TAG; any other number
	 * makes the activity finish.
	 */
	public static final int PAGE_ANTIVIRUS_SHIELDS = 0;
	public static final int PAGE_ANTIVIRUS_SCHEDULING = 1;
	public static final int PAGE_GENERAL = 2;
	public static final int PAGE_CALL_BLOCKING = 3;
	public static final int PAGE_LDP = 4;
	public static final int PAGE_SUPPORT_OPTIONS = 5;
	public static final int PAGE_SYNC_SETTINGS = 6;
	private static final String TAG = "WebrootSecurity";
	public static final String PAGE_TAG = "page";

	private PreferenceScreen m_antivirusShieldsPreferenceScreen;
	private PreferenceScreen m_antivirusShieldsPreferenceExtendedScreen;
	private PreferenceScreen m_antivirusSchedulingPreferenceScreen;
	private PreferenceScreen m_callBlockingPreferenceScreen;
	private PreferenceScreen m_generalPreferenceScreen;
	private PreferenceScreen m_ldpPreferenceScreen;
	private PreferenceScreen m_supportOptionsScreen;
	private PreferenceScreen m_syncSettingsScreen;
	private Preference m_forceLicenseCheck;
	private Preference m_collectLogs;
	private Preference m_supportOptions;
	private Preference m_definitions;
	private ListPreference m_scanFrequency;
    private ListPreference m_defUpdateFrequency;
	/**
	 * Created when the definitions row is tapped and cancelled by definitionsUpdateComplete once
	 * the update thread has finished.
	 */
	private ProgressDialog m_dlg;
	/**
	 * Written on the update thread and read on the main thread only after the completion runnable
	 * has been posted, so the post orders the write before the read.
	 */
	private Exception m_defUpdateFailure;
	/** The lost-device page shows only once its password prompt was answered right. */
	private boolean m_passwordAccepted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Anchor the floating preference window
    BaseActivity.anchorFloatingWindow(this);
    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		// Every findPreference below needs this XML loaded first; looking up a key before this
		// call would return null and the casts and listener setup would fail.
		addPreferencesFromResource(R.xml.preferences);

		// Two shield screens exist; gotoPreferenceScreen shows the extended one to licences that
		// are paid or higher and the plain one to all others.
		m_antivirusShieldsPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS");
		m_antivirusShieldsPreferenceExtendedScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS_EXTENDED");
		m_antivirusSchedulingPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_ANTIVIRUS_SCHEDULING_SETTINGS");
		m_generalPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_GENERAL");
		m_callBlockingPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_CALL_BLOCKING_SETTINGS");
		m_ldpPreferenceScreen = (PreferenceScreen) findPreference("PREF_SCREEN_LDP_SETTINGS");
		m_supportOptionsScreen = (PreferenceScreen) findPreference("PREF_SCREEN_SUPPORT_OPTIONS");
		m_syncSettingsScreen = (PreferenceScreen) findPreference("PREF_SCREEN_SYNC_SETTINGS");

		m_scanFrequency = (ListPreference)findPreference("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
        m_scanFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is stored, so the summary is built from
                // newValue rather than from getValue(); returning true lets the change be saved.
                updateScanFrequencySummary(newValue.toString());
                return true;
            }
        });
        m_defUpdateFrequency = (ListPreference)findPreference("PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY");
        m_defUpdateFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateDefUpdateFrequencySummary(newValue.toString());
                return true;
            }
        });
		
        ((CheckBoxPreference)findPreference("PREF_SHIELDS_FILE_SYSTEM")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	Intent service = new Intent(PreferencesActivity.this, ScanService.class);
            	// Only switching the shield on acts here, by starting ScanService; switching it
            	// off does nothing in this listener.
            	if ((Boolean)newValue) {
            		startService(service);
					}
                return true;
            }
        });

		((CheckBoxPreference)findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")).setChecked(AppStateManager.isShieldVisible_Unksrc(getApplicationContext()));
		((CheckBoxPreference)findPreference("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// Only enabling acts, by clearing the ignore state; unchecking is just stored.
				if((Boolean) value){
			    	AppStateManager.stopIgnoring_Unksrc(getApplicationContext());
				}
				
				return true;
			}
		});
		
		((CheckBoxPreference)findPreference("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")).setChecked(AppStateManager.isShieldVisible_Usbdbg(getApplicationContext()));
		((CheckBoxPreference)findPreference("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if((Boolean) value){
			    	AppStateManager.stopIgnoring_Usbdbg(getApplicationContext());
				}
				
				return true;
			}
		});

		final CheckBoxPreference usePin = (CheckBoxPreference)findPreference("PREF_SYNC_SETTINGS_USEPIN");
		final String pinHash = AppPreferences.getStringPreference(this, "PREF_SYNC_SETTINGS_PCODEH");
		final Preference pincode = findPreference("PREF_SYNC_SETTINGS_PCODE");
		// An empty stored hash means no PIN was ever set, so the switch is forced off and the PIN
		// row is removed from the sync screen.
		if (pinHash.length() < 1) {
			// User has not yet set a pin code; hide the pin code preference
			usePin.setChecked(false);
			m_syncSettingsScreen.removePreference(pincode);
		}
		usePin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
                // Enabling shows the PIN row and then opens its editor; both steps are posted to
                // the main-thread queue instead of running inside the change callback.
                if((Boolean) value){
                	// Add the PIN Code option, then open the Edit PIN dialog.
                	final Handler handler = new Handler();
                	handler.post(new Runnable() {
						public void run() {
							// User enabled PIN code, so show the PIN code setting.
							try {
								// The check stops the row being added twice when the switch is
								// toggled on again while the row is still present.
								if (m_syncSettingsScreen.findPreference("PREF_SYNC_SETTINGS_PCODE") == null) {
									m_syncSettingsScreen.addPreference(pincode);
								}
							}
							catch (Exception e) {
								// ignored
							}
							// The list takes in the added entry on its next pass of the main
							// thread, so the tap is posted after it.
							handler.post(new Runnable() {
								public void run() {
									try {
										// The tap is simulated by passing the row's order as the
										// list position, which opens the PIN editor dialog without
										// the user touching the row.
										m_syncSettingsScreen.onItemClick(null, null, pincode.getOrder(), 0);
									}
									catch (Exception e) {
										// ignored
									}
								}
							});
						}
					});
                }
                else {
                	// Turning the switch off deletes the stored hash, so the next onCreate sees no
                	// PIN and hides the row again.
                	AppPreferences.removePreference(PreferencesActivity.this, "PREF_SYNC_SETTINGS_PCODEH");
                	if (m_syncSettingsScreen.findPreference("PREF_SYNC_SETTINGS_PCODE") != null) {
                		m_syncSettingsScreen.removePreference(pincode);
                	}
                }
				
				return true;
			}
		});
		
		m_definitions = findPreference("PREF_SCAN_OPTIONS_DEFINITIONS");
		m_definitions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// show the updating dialog
				m_dlg = ProgressDialog.show(PreferencesActivity.this, 
						getResources().getString(R.string.preferences_definitions_updating_title),
						getResources().getString(R.string.preferences_definitions_updating_body), true, false);

				// show the updating status in the summary
				m_definitions.setSummary(getResources().getString(R.string.preferences_definitions_updating_title));

				// now do the def update
				Thread thread = new Thread(doDefUpdate);
				// The update runs off the main thread, and doDefUpdate posts the result back to
				// the main thread through m_handler.
				thread.start();

				return true;
			}
		});

		m_supportOptions = findPreference("PREF_SUPPORT_OPTIONS");
		m_supportOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens a second instance of this activity on the support page, stacked on the
				// current one.
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				intent.putExtra(PAGE_TAG, PAGE_SUPPORT_OPTIONS);
				startActivity(intent);
				return true;
			}
		});

		m_collectLogs = findPreference("PREF_SUPPORT_COLLECT_AND_MAIL_LOGS");
		m_collectLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					collectAndEmailLogs();
				} catch (Exception e) {
					// Any exception thrown while starting log collection is logged, and the click
					// is still reported as handled.
					Log.e(TAG, "Error returned from license check: " + e.getMessage(), e);
				}
				return true;
			}
		});

		m_forceLicenseCheck = findPreference("PREF_SUPPORT_FORCE_LICENSE_CHECK");
		m_forceLicenseCheck.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The license check is sent as an action intent limited to this app's own package,
				// so only a service in this package can receive it.
				startService(new Intent("ACTION_LICENSE_CHECK").setPackage(getPackageName()));
				return true;
			}
		});

		// The summaries are set from the stored values on creation; after that the change
		// listeners keep them current.
		updateScanFrequencySummary(m_scanFrequency.getValue());
		updateDefUpdateFrequencySummary(m_defUpdateFrequency.getValue());
		updateDefinitionsUpdatedSummary();

		// Passing true here is what lets the lost-device page prompt for a password; later calls
		// pass false and never prompt.
		gotoPreferenceScreen(true);
	}
	
	@Override
	protected void onResume() {
		// The definitions date is refreshed on each resume, so it reflects an update that finished
		// while the activity was in the background.
		updateDefinitionsUpdatedSummary();
		gotoPreferenceScreen(false);
		super.onResume();
		refreshActivityTitle();


        // On extra-large displays the body frame is fixed at 500 pixels wide instead of filling
        // the screen.
        if (BaseActivity.IsXLargeDisplay(this)) {
					ViewGroup.LayoutParams params = findViewById(R.id.BodyFrame).getLayoutParams();
					params.width = 500;
					findViewById(R.id.BodyFrame).setLayoutParams(params);
				}
	}
	
	@Override
	protected void onPause() {
		if (m_dlg != null) {
		}
		
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from another activity shows the requested page again, without a new password
		// prompt.
		gotoPreferenceScreen(false);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    protected void updateScanFrequencySummary(String value) {
    	// The stored value is mapped to its visible entry label, lowercased and put into the
    	// description string, so the summary shows the label rather than the raw value.
    	String summary = m_scanFrequency.getEntries()[m_scanFrequency.findIndexOfValue(value)].toString().toLowerCase();
        m_scanFrequency.setSummary(String.format(getResources().getString(R.string.preferences_scan_frequency_description), summary));
    }
	
    protected void updateDefUpdateFrequencySummary(String value) {
    	String summary = m_defUpdateFrequency.getEntries()[m_defUpdateFrequency.findIndexOfValue(value)].toString().toLowerCase();
        m_defUpdateFrequency.setSummary(String.format(getResources().getString(R.string.preferences_def_update_frequency_description), summary));
    }

	protected void updateDefinitionsUpdatedSummary() {
		Date lastupdate = Definitions.getLastUpdate(this);
		// A timestamp of zero is read as "never updated" and gets its own text; any other date is
		// shown with the device's date and time formats.
		if (lastupdate.getTime() == 0) {
			m_definitions.setSummary(getResources().getString(R.string.preferences_update_definitions_description_never));
		}
		else {
			DateFormat dateformat = android.text.format.DateFormat.getDateFormat(this);
			DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(this);
			m_definitions.setSummary(String.format(getResources().getString(R.string.preferences_update_definitions_description), 
					dateformat.format(lastupdate), timeformat.format(lastupdate)));
		}
	}

	private void gotoPreferenceScreen(boolean initCall) {
		// With no intent the activity closes; an intent without the page extra leaves the root
		// preference list on screen.
		if (getIntent() != null) {
			if (getIntent().hasExtra(PAGE_TAG)) {
				switch (getIntent().getExtras().getInt(PAGE_TAG)) {
					case PAGE_ANTIVIRUS_SHIELDS:
						if(LicenseManager.isLicensePaidOrGreater(getApplicationContext())){
							setPreferenceScreen(m_antivirusShieldsPreferenceExtendedScreen);
						}
						else{
							setPreferenceScreen(m_antivirusShieldsPreferenceScreen);
						}
					// The title is set to the app name here so that refreshActivityTitle, called
					// from onResume, can swap it for the current licence title.
					setTitle(R.string.app_name);
					setupBreadCrumbs(R.string.preferences_shields_title);
						break;
					case PAGE_ANTIVIRUS_SCHEDULING:
						setPreferenceScreen(m_antivirusSchedulingPreferenceScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_scheduling_title);
						break;						
					case PAGE_GENERAL:
						setPreferenceScreen(m_generalPreferenceScreen);	
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_general);
						break;
					case PAGE_CALL_BLOCKING: 
						setPreferenceScreen(m_callBlockingPreferenceScreen);	
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_title_call_blocking);
						break;
					case PAGE_LDP:
						// prompt for the password before showing
						if (initCall) {
							CheckPasswordAsyncTask.promptForPassword(this, this, this, true, true);
						} else if (m_passwordAccepted) {
							showLDPPage();
						}
						break;
					case PAGE_SUPPORT_OPTIONS:
						setPreferenceScreen(m_supportOptionsScreen);
						setTitle(R.string.app_name);
						setupBreadCrumbs(R.string.preferences_screen_title_support_options);
						break;
					case PAGE_SYNC_SETTINGS:
						setPreferenceScreen(m_syncSettingsScreen);
						setTitle(R.string.sync_task_title);
						setupBreadCrumbs(R.string.preferences_screen_title_sync_settings);
						break;
					default: 
						// close if information is not provided
						finish();
						break;
				}
			}
		}
		else {
			// close if information is not provided
			finish();
		}
	}
	
	private void showLDPPage(){
		setPreferenceScreen(m_ldpPreferenceScreen);
		setTitle(R.string.app_name);
		setupBreadCrumbs(R.string.preferences_screen_title_ldp);
	}
	
	/* CheckPasswordAsyncTask Callback */
	@Override
	public void checkPasswordResult(boolean isMatch) {
		// A wrong password shows a toast and asks again, so the page stays hidden until a match is
		// reported.
		if (!isMatch) {
			Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, this, true, true);
		}else{
			// Storing the flag lets later calls to gotoPreferenceScreen(false), on resume or
			// activity result, show the page without asking again.
			m_passwordAccepted = true;
			showLDPPage();
		}
	}
	
	// Collects the current log and offers to send it
	private void collectAndEmailLogs() {
		new CollectLogTask(this).execute();
	}

	private class CollectLogTask extends AsyncTask<Void, Void, StringBuilder> {
		private static final String WEBROOT_SUPPORT_SUBJECT = "Application logcat logs";
		/**
		 * The limit counts characters in the builder, not lines or bytes.
		 */
		private static final int MAX_LOG_MESSAGE_LENGTH = 85000;
		private Activity mContext;
		private ProgressDialog mProgressDialog;
		private final String LINE_SEPARATOR = System.getProperty("line.separator");

		CollectLogTask(Activity ownerActivity) {
			mContext = ownerActivity;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.preferences_acquiring_log));
		}

		@Override
		protected StringBuilder doInBackground(Void... params) {
			StringBuilder log = new StringBuilder();
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				/*
				 * This is called back on a worker thread.
				 * It reads the whole logcat dump.
				 */
				final ArrayList<String> commandLine = new ArrayList<String>();
				// With -d, logcat prints its current buffer and exits, so readLine reaches end of
				// stream and the loop ends.
				commandLine.add("logcat");
				commandLine.add("-d");
				process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				// Lines are read through an 8192-character buffer from the process's standard
				// output.
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line);
					log.append(LINE_SEPARATOR);
				}
			} catch (IOException e) {
				/*
				 * If we fail to collect the log, try to use whatever
				 * we have.
				 */
				Log.e(TAG, "CollectLogTask.doInBackground failed", e);
			} finally {
				// The reader and the process are released in finally, so they are freed whether
				// reading ended normally or with an IOException.
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						// ignored
					}
				}
				if (process != null) {
					process.destroy();
				}
			}
			// When reading fails part way, the lines read so far are still returned, as the
			// comment on the catch block says.
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			if (log == null) {
				dismissProgressDialog();
				showErrorDialog("Failed to get the log from the system.");
			} else {
				/*
				 * Ensure the message length is no longer than the max.
				 * (If it is, keep just the most recent entries.)
				 */
				int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
				// The oldest characters are cut from the front; for example, a 90000-character log
				// gives keepOffset 5000, and deleting 0 to 5000 leaves the last 85000.
				if (keepOffset > 0) {
					log.delete(0, keepOffset);
				}
				/*
				 * Create the intent to send the log.
				 */
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, WEBROOT_SUPPORT_SUBJECT);
				i.putExtra(Intent.EXTRA_TEXT, log.toString());
				try {
					// The chooser lets the user pick the app that sends the text; if starting it
					// throws, a short toast reports the error instead.
					mContext.startActivity(Intent.createChooser(i, getString(R.string.preferences_send_logs_chooser)));
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.preferences_send_logs_error, Toast.LENGTH_SHORT).show();
				}
				// The progress dialog is dismissed only after the chooser has been started, so it
				// stays up while the intent is built.
				dismissProgressDialog();
			}
		}

		private void showErrorDialog(String errorMessage) {
			new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.app_name)).setMessage(errorMessage).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, null).show();
		}

		private void showProgressDialog(String message) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog cancels a running task; AsyncTask then calls onCancelled
			// instead of onPostExecute, so no chooser appears.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (CollectLogTask.this.getStatus() == AsyncTask.Status.RUNNING) {
						CollectLogTask.this.cancel(true);
					}
				}
			});
			mProgressDialog.show();
		}

		private void dismissProgressDialog() {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					// The dialog is dismissed only while the activity is not finishing; otherwise
					// the reference is kept as it is.
					if (!PreferencesActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			}
		}
	}
	
	/*
	 * Setup the breadcrumb bar at the top
	 */
	private void setupBreadCrumbs(int resStringTitle) {
		((CustomLayouts.BreadCrumbs) findViewById(R.id.topBand)).setParameters(resStringTitle, R.string.back, R.drawable.ic_menu_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The breadcrumb's back button closes this activity, which returns to whatever
				// activity started it.
				PreferencesActivity.this.finish();						
			}
		});
	}
	
	/*
	 * Refresh the title of the activity if it is the app name or a license title,
	 * so it matches the current license type
	 */
	protected void refreshActivityTitle(){
		// Only titles that are the app name or one of the licence titles are replaced, so page
		// titles such as the sync title set in gotoPreferenceScreen are kept.
		if(getTitle().equals(getString(R.string.app_name)) || getTitle().equals(getString(R.string.app_icon_title))
				|| getTitle().equals(getString(R.string.activity_title_trial)) || getTitle().equals(getString(R.string.activity_title_premium))
				|| getTitle().equals(getString(R.string.activity_title_complete))){
			LicenseType licType = LicenseManager.getLicenseType(this);
			if (licType == LicenseType.Trial)
				setTitle(R.string.activity_title_trial);
			else if (licType == LicenseType.Complete)
				setTitle(R.string.activity_title_complete);
			else if (licType == LicenseType.Paid)
				setTitle(R.string.activity_title_premium);
			else
				setTitle(R.string.app_name);
		}
	}
	
	/**
	 * Built during field initialization on the main thread, so runnables posted to it from the
	 * update thread run on the main thread.
	 */
	private Handler m_handler = new Handler(); 
	private Runnable doDefUpdate = new Runnable() {
		@Override
		public void run() {
			// clear any failure from a previous update
			m_defUpdateFailure = null;
			try {
				Definitions.updateDefinitions(PreferencesActivity.this);
			}
			catch (Exception e) {
				m_defUpdateFailure = e;
			}
			// The completion runnable is posted whether or not the update threw; it reads
			// m_defUpdateFailure to decide whether to show the alert.
			m_handler.post(definitionsUpdateComplete);
		}
	};
	
	private Runnable definitionsUpdateComplete = new Runnable() {
		@Override
		public void run() {
			try {
				// If there is a failure exception, show an alert dialog
				if (m_defUpdateFailure != null) {
					// On failure an alert shows the exception's localized message; its OK button
					// only closes the alert.
					AlertDialog alert = new AlertDialog.Builder(PreferencesActivity.this).create();
					alert.setTitle(getResources().getString(R.string.preferences_definitions_update_failed_title));
					alert.setMessage(String.format(getResources().getString(R.string.preferences_definitions_update_failed_error), m_defUpdateFailure.getLocalizedMessage()));
					alert.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
						}
					});
					alert.show();
				}
				
				// now update the definitions preference summary
				updateDefinitionsUpdatedSummary();
			
				//cancel the progress dialog now
		        m_dlg.cancel();
			} catch (Exception e) {
				// Any exception while showing the result is logged, so the posted runnable does
				// not crash the main thread.
				Log.e("WebrootSecurity", "Exception in def update complete handler ", e);
			}
		}
	};
	
}
