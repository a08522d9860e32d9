/*
 * Presents an LPAccount as a Site and opens its URL in SecureWebActivity together with the
 * account's aid.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;

import com.dranenix.LPAccount;

public class LastPassSite extends Site {
	private LPAccount m_account = null;
	
	public LastPassSite(LPAccount account) {
		super(account.name, account.url, null);
		m_account = account;
	}
	
	public void open(Context context) {
		Intent intent = new Intent(context, SecureWebActivity.class);
		
		String url = m_account.url;
		int idx = url.indexOf("://");
		if(idx == -1 || idx > 10) {
			url = "http://" + url;
		}
		
		intent.putExtra("url", url);
		intent.putExtra("aid", m_account.aid);		
		
		context.startActivity(intent);
	}
	
	public LPAccount getAccount() {
		return m_account;
	}
	
}
