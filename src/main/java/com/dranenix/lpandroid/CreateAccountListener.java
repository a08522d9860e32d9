/*
 * When the login screen's create-account button is clicked, this hides the keyboard and builds a
 * themed dialog in code. The dialog has labelled email, password, confirm and hint fields, a
 * log-logins check box, and create, cancel, terms and privacy buttons. The email, password and
 * hint fields and the check box are stored on this listener, and CreateAccountClickListener
 * receives this object, so it can read them. The confirm field stays local and is handed to that
 * listener directly. Each click builds a new dialog and replaces the stored field references.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The login screen's create-account button: asks for email, master password (twice) and a hint,
 * with links to the service's terms and privacy pages.
 */
final class CreateAccountListener implements View.OnClickListener {
	/**
	 * Supplies translations and the dialog theme.
	 */
	private LP lastPass;
	/**
	 * Supplies the context for every new view, is the view the keyboard is hidden from, and is
	 * handed to the terms and privacy listeners.
	 */
	private ScrollView scrollView;
	EditText usernameField;
	EditText passwordField;
	EditText hintField;
	CheckBox logLoginsBox;

	CreateAccountListener(LP lp, ScrollView sv, Dialog dialog) {
		lastPass = lp;
		scrollView = sv;
	}

	/**
	 * Adds a translated label and then an input of the given type below it in the vertical layout,
	 * so each label sits above its field; the caller keeps the returned field.
	 */
	private EditText addField(LinearLayout layout, String label, int type) {
		TextView text = new TextView(layout.getContext());
		text.setText(lastPass.getTranslation(label));
		layout.addView(text);
		EditText field = new EditText(layout.getContext());
		field.setInputType(type);
		layout.addView(field);
		return field;
	}

	@Override
	public final void onClick(View v) {
		LP.hideKeyboard(scrollView);
		Dialog dialog = new Dialog(scrollView.getContext(), lastPass.getDialogTheme());
		dialog.setTitle(lastPass.getTranslation("createaccount"));
		LinearLayout layout = new LinearLayout(scrollView.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		usernameField = addField(layout, "email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The password variation masks the typed text, as it does for the confirm field below.
		passwordField = addField(layout, "lppassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText confirm = addField(layout, "reenterpassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		hintField = addField(layout, "passwordhint", InputType.TYPE_CLASS_TEXT);
		logLoginsBox = new CheckBox(scrollView.getContext());
		logLoginsBox.setText(lastPass.getTranslation("loglogins"));
		layout.addView(logLoginsBox);
		Button create = new Button(scrollView.getContext());
		create.setText(lastPass.getTranslation("createaccount"));
		// Receives this listener for the stored fields, plus the layout, the dialog and the
		// confirm field, which is kept nowhere else.
		create.setOnClickListener(new CreateAccountClickListener(this, layout, dialog, confirm));
		layout.addView(create);
		Button cancel = new Button(scrollView.getContext());
		cancel.setText(lastPass.getTranslation("cancel"));
		cancel.setOnClickListener(new DismissLayoutListener(this, layout, dialog));
		layout.addView(cancel);
		Button terms = new Button(scrollView.getContext());
		terms.setText(lastPass.getTranslation("termsofservice"));
		terms.setOnClickListener(new TermsClickListener(scrollView));
		layout.addView(terms);
		Button privacy = new Button(scrollView.getContext());
		privacy.setText(lastPass.getTranslation("privacypolicy"));
		privacy.setOnClickListener(new PrivacyClickListener(scrollView));
		layout.addView(privacy);
		// The dialog shows only this code-built layout, with no resource layout.
		dialog.setContentView(layout);
		dialog.show();
	}
}
