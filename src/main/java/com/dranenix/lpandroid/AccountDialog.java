package com.dranenix.lpandroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dranenix.LPAccount;
import com.dranenix.LPFormFill;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The standalone app's main screen: the login screen (screen 1), then the account list
 * (screen 2), where tapping an account launches its site.
 */
public class AccountDialog extends Activity {
	static AccountDialog current;
	static Hashtable iconBitmaps = new Hashtable();
	Handler handler;
	int screen;
	static View pinLayout;
	static EditText pinField;
	static View contextMenuView;
	static Hashtable imageSources = new Hashtable();
	static Hashtable expandedGroups = new Hashtable();
	boolean suppressToggle;
	DataSetObserver dataSetObserver;
	LPAccount selectedAccount;
	LPFormFill selectedFormFill;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		current = this;
		handler = new Handler();
		LP.createInstance();
		LP.instance.currentActivity = this;
		if (LP.instance.loggedIn) {
			setBusy(false);
		} else {
			LP.instance.showLoginScreen(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LP.instance.currentActivity = this;
		LP.instance.checkReprompt();
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/** Shows the account list once logged in; busy while a change is under way. */
	void setBusy(boolean busy) {
		setProgressBarIndeterminateVisibility(busy);
		if (!LP.instance.loggedIn) {
			return;
		}
		screen = 2;
		setTitle(LP.instance.getTranslation("lastpassforandroid"));
		final Vector accounts = LP.instance.getAccounts();
		String[] names = new String[accounts.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((LPAccount) accounts.elementAt(i)).name;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				new OpenAccountRunnable(AccountDialog.this, (LPAccount) accounts.elementAt(position)).run();
			}
		});
		setContentView(list);
	}

	/** The list's action: opens the account the long press selected, as a tap does. */
	void onAction() {
		new OpenAccountRunnable(this, selectedAccount).run();
	}

	/** Asks whether to log out; yes logs out and shows the login screen on the given activity. */
	static void confirmLogout(final Activity activity) {
		LP.showConfirmDialog(LP.instance.getTranslation("logoutconfirm"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LP.instance.logout();
				LP.instance.showLoginScreen(activity);
			}
		}, null);
	}
}
