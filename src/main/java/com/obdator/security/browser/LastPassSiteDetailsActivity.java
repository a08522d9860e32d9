/*
 * Shows one stored account's name, group, URL and username, found by the "aid" intent extra, and
 * reveals the password only when its field is tapped. If LastPassWrapper reports no login, the
 * activity finishes without filling the views. Pressing back resets the wrapper's reprompt timer.
 */
package com.obdator.security.browser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dranenix.LPAccount;
import com.obdator.security.BaseActivity;
import com.obdator.security.R;

public class LastPassSiteDetailsActivity extends BaseActivity {
	private TextView m_siteText;
	private TextView m_groupText;
	private TextView m_userNameText;
	private TextView m_passwordText;
	private TextView m_urlText;
	
	private LPAccount m_lpa = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lastpass_site_details);
		
		String aid = getIntent().getStringExtra("aid");
		
		if(LastPassWrapper.isLoggedIn()) {
			// A linear search over the wrapper's sites. Only the first site with a matching aid is
			// decrypted, and the loop stops there.
			for(int i=0; i<LastPassWrapper.getSites().size(); i++) {
				if(((LPAccount)LastPassWrapper.getSites().elementAt(i)).aid.equals(aid)) {
					m_lpa = LastPassWrapper.decrypt((LPAccount)LastPassWrapper.getSites().elementAt(i));
					break;
				}
			}
			
			// Falls back to a blank LPAccount when no site matches, so the setText calls below
			// still have an object to read.
			if(m_lpa == null) {
				m_lpa = new LPAccount();
			}
			
			m_siteText = (TextView)findViewById(R.id.siteNameText);
			m_siteText.setText(m_lpa.name);
			
			m_groupText = (TextView)findViewById(R.id.siteGroupText);
			m_groupText.setText(m_lpa.group);
	
			m_urlText = (TextView)findViewById(R.id.siteUrlText);
			m_urlText.setText(m_lpa.url);
			
			m_userNameText = (TextView)findViewById(R.id.siteUserNameText);
			m_userNameText.setText(m_lpa.username);
			
			m_passwordText = (TextView)findViewById(R.id.sitePasswordText);
			SpannableString content = new SpannableString(getText(R.string.browser_site_click_here_for_password));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			m_passwordText.setText(content);

			// Until tapped, the field shows the underlined prompt instead of the decrypted
			// password held in m_lpa. A tap swaps in the password in black.
			m_passwordText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					m_passwordText.setTextColor(Color.BLACK);
					m_passwordText.setText(m_lpa.password);
				}
			});
		}
		else {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			LastPassWrapper.resetRepromptTimer();
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
