/*
 * Shows a license dialog and records the user's answer, for an activity to check before it goes
 * on. Accepting stores the flag "eula.accepted.2" in the private "eula" preferences. Refusing or
 * cancelling closes the activity with RESULT_CANCELED and stamps the refusal time in a static
 * field. For one second after that, getEulaState reports Refused, so a caller does not show the
 * dialog again at once. The dialog text comes from an asset chosen by the default locale.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

class Eula {
	public static enum EulaState { Unknown, Accepted, Refused };

	/**
	 * Time of the last refusal in epoch milliseconds, shared by all callers in the process; 0
	 * until the first refusal.
	 */
	static long refused = 0;

	/** Base name of the EULA asset file. */
	private static final String ASSET_EULA = "EULA";

	/**
	 * Also true when the build option "hideEULA" is set, which getEulaState does not check, so the
	 * two can disagree.
	 */
	static boolean eulaAgreedTo(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		return prefs.getBoolean("eula.accepted.2", false) || BuildOptions.getBooleanBuildOption(ctx, "hideEULA");
	}	

    public static EulaState getEulaState(Activity activity) {
		// The refusal window is checked before the stored flag, so a recent refusal reports
		// Refused even if acceptance is stored.
		if (alreadyRefused()) {
			return EulaState.Refused;
		}
		
    	SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		if (prefs.getBoolean("eula.accepted.2", false)) {
			return EulaState.Accepted;
			}
		return EulaState.Unknown;
    }
	
	public static Dialog createDialog(Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		// Cancelable so that back or an outside touch calls onCancel, which counts as a refusal.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accept(prefs);
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refuse(activity);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refuse(activity);
			}
		});
		
		LayoutInflater i = activity.getLayoutInflater();
		View dv = i.inflate(R.layout.eula, null);
		TextView tx = (TextView)dv.findViewById(R.id.eulaText);
		// The text is read once, when the dialog is built, not each time it is shown.
		tx.setText(readEula(activity));

		builder.setView(dv);
		return builder.create();
	}

	static void accept(SharedPreferences prefs) {
		// commit writes synchronously, so a later read sees the flag at once.
		prefs.edit().putBoolean("eula.accepted.2", true).commit();
	}

	private static void refuse(Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
		// The time is stamped after finish, so alreadyRefused turns true only once this line runs.
		refused = new Date().getTime();
	}

	static boolean alreadyRefused() {
		// Example: refused at 5000 ms; at 5800 the test 5000 > 4800 is true, at 6200 the test 5000
		// > 5200 is false. With refused 0 it is false.
		return refused > new Date().getTime()-1000;
	}

	// Reads the EULA asset matching the current locale; returns an empty text on I/O errors.
	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			String filepath = ASSET_EULA;
			// Locale strings such as "fr_CA" match by language prefix and give "EULA-FR". Chinese
			// needs an exact "zh_CN" or "zh_TW", and any other form falls back to plain "EULA".
			String locale = Locale.getDefault().toString();
			if (locale.toLowerCase().startsWith("ja")) {
				filepath += "-JA_JP"; 
				}
			else if (locale.toLowerCase().startsWith("es")) {
				filepath += "-ES";
				}
			else if (locale.toLowerCase().startsWith("pt")) {
				filepath += "-PT";
				}
			else if (locale.toLowerCase().startsWith("fr")) {
				filepath += "-FR";
				}
			else if (locale.toLowerCase().startsWith("de")) {
				filepath += "-DE";
				}
			else if (locale.toLowerCase().startsWith("it")) {
				filepath += "-IT";
				}
			else if (locale.toLowerCase().startsWith("ko")) {
				filepath += "-KO";
				}
			else if (locale.toLowerCase().startsWith("nl")) {
				filepath += "-NL";
				}
			else if (locale.toLowerCase().startsWith("ru")) {
				filepath += "-RU";
				}
			else if (locale.toLowerCase().startsWith("tr")) {
				filepath += "-TR";
				}
			else if (locale.equalsIgnoreCase("zh_cn")) {
				filepath += "-ZH_CN";
				}
			else if (locale.equalsIgnoreCase("zh_tw")) {
				filepath += "-ZH_TW";
				}
			
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(filepath)), 8192);
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// Every line ends with '\n', so the file's own line endings are normalized.
				buffer.append(line).append('\n');
				}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// Runs on both the return and the error path. in is still null if open failed.
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
				} 
			catch (IOException e) {
			}
		}
	}
}
