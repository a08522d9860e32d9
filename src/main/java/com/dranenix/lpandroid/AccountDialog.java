package com.dranenix.lpandroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dranenix.LPAccount;
import com.dranenix.LPField;
import com.dranenix.LPFormFill;

import java.text.DateFormatSymbols;
import java.util.Arrays;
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
	/** The site or note shown for editing (screen 3), its field rows and their value views. */
	LPAccount account;
	TableLayout fieldContainer;
	Hashtable fieldViews = new Hashtable();
	/** The password fields' views, and the button that shows or hides them. */
	Vector editFields = new Vector();
	Button passwordToggle;
	/** The site's address, or the note's text. */
	View url;
	String[] monthNames = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);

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

	/** Shows the site, or the secure note when sn is set, with its fields (screen 3). */
	void editAccount(LPAccount a, boolean sn) {
		account = a;
		screen = 3;
		setTitle(a.name);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText text = new EditText(this);
		text.setText(sn ? LP.decodeUtf8(LP.instance.decrypt(a.extra, true, LP.instance.getFolderKey(a))) : a.url);
		url = text;
		layout.addView(url);
		fieldContainer = new TableLayout(this);
		layout.addView(fieldContainer);
		refreshFields();
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/** Shows the account's fields again, a row each. */
	void refreshFields() {
		fieldContainer.removeAllViews();
		fieldViews.clear();
		editFields.removeAllElements();
		for (int i = 0; i < account.fields.size(); i++) {
			refreshField(i, false);
		}
	}

	/** Adds the row of field i (name and value, a password hidden), focused when just added. */
	void refreshField(int i, boolean added) {
		LPField field = (LPField) account.fields.elementAt(i);
		TableRow row = new TableRow(this);
		TextView name = new TextView(this);
		name.setText(field.name);
		row.addView(name);
		EditText value = new EditText(this);
		value.setText(field.isEncrypted() ? LP.decodeUtf8(LP.instance.decrypt(field.value, true, LP.instance.getFolderKey(account))) : field.value);
		if (field.type.equals("password")) {
			value.setTransformationMethod(PasswordTransformationMethod.getInstance());
			editFields.addElement(value);
		}
		row.addView(value);
		fieldContainer.addView(row, i);
		fieldViews.put(Integer.toString(i), value);
		if (added) {
			value.requestFocus();
		}
	}

	/** Fills the form fill profile into the page open in the browser. */
	void fillForm(LPFormFill formFill) {
		if (BrowserActivity.current != null) {
			BrowserActivity.current.webView.loadUrl("javascript:" + LP.instance.buildFormFillScript(formFill));
		}
	}
}
