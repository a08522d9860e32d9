/*
 * Shows a warning screen for a URL classified as suspicious or bad and offers three choices:
 * block, proceed once, or add it to UrlIgnoreList. setupAlert reads url, originalUrl, result and
 * secureWeb from the launching intent's extras and fills the inherited status image, title, one
 * status line and three buttons. Each button listener ends in continueToSite, which sends
 * ACTION_REDIRECT_BROWSER to ScanService with either the block page URL or the original URL, then
 * finishes the activity.
 */
package com.obdator.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.UrlClassificationEnum;
import com.obdator.engine.UrlIgnoreList;

public class SafeBrowsingAlertActivity extends WRBaseActivity 
{   
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * Unlike m_url, which is shown and added to ignore lists, this is the address the browser is
	 * sent to when the user proceeds.
	 */
	private String m_originalUrl;
	private String m_url;
	private UrlClassificationEnum m_result;
	private boolean m_fromSecureWeb = false;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setupAlert();
    }

	/**
	 * These counts match setupAlert, which fills m_statusLines[0] and m_buttons[0] through
	 * m_buttons[2].
	 */
	@Override
	protected int getNumberOfVisibleStatusLines() { return 1; }

	@Override
	protected int getNumberOfVisibleButtons() { return 3; }
	
	@Override
	protected int getNumberOfVisibleCheckboxes() { return 0; }
	
	// Make the back button do nothing on this activity.
	@Override
	public void onBackPressed() { }
    
    /**
     * Redirects the browser to the block page instead of the site.
     */
    View.OnClickListener blockClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			continueToSite(true);
			finish();
		}
	};
    
    View.OnClickListener proceedClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Adds the URL to a temporary ignore list before redirecting to the original URL.
			Flurry.addUrlToTemporaryIgnoreList(m_url);
			continueToSite(false);
			finish();
		}
	};
    
    View.OnClickListener neverBlock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String urlToAdd = m_url;
			// Unless the result is KnownBadPage, everything from the first "/" is dropped; for
			// example, "bad.example/a/b" becomes "bad.example", and the last argument to add is
			// true in that case.
			if (m_result != UrlClassificationEnum.KnownBadPage) {
				// keep only the domain part, if there is a path
				int slash = urlToAdd.indexOf("/");
				if (slash >= 0) {
					urlToAdd = urlToAdd.substring(0, slash);
				}
			}
			UrlIgnoreList.add(getApplicationContext(), urlToAdd, m_result, m_result != UrlClassificationEnum.KnownBadPage);
			Flurry.addUrlToIgnoreList(m_url);
			continueToSite(false);
			finish();
		}
	};
	
	private void setupAlert() {		
		Bundle bundle = getIntent().getExtras();

		// With no extras, the activity finishes without showing an alert.
		if (bundle == null)
		{
			Log.e(TAG, "SafeBrowsingAlertActivity.setupAlert extras bundle is null. Bailing out without an alert...");
			finish();
		}
		else
		{
			m_url = bundle.getString("url");
			m_originalUrl = bundle.getString("originalUrl");
			m_result = (UrlClassificationEnum)bundle.getSerializable("result");
			m_fromSecureWeb = bundle.getBoolean("secureWeb");

			// Suspicious gets yellow on gray; every other result, null included, gets red.
			if (m_result == UrlClassificationEnum.Suspicious) {
				m_statusImage.setImageResource(R.drawable.statusyellow);
				getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
			}
			else {
				m_statusImage.setImageResource(R.drawable.statusred); 
				getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
			}
			
			// The URL is decoded with Uri.decode only for display in the title.
			m_statusTitle.setText(String.format(getResources().getString(R.string.alert_safe_browsing_status), Uri.decode(m_url)));
			
			if (m_result == UrlClassificationEnum.Suspicious) {
				m_statusLines[0].setText(R.string.alert_safe_browsing_line1_suspicious);
			}
			else {
				m_statusLines[0].setText(R.string.alert_safe_browsing_line1_bad);
			}

			m_buttons[0].setText(R.string.alert_safe_browsing_button1);
			m_buttons[0].setVisibility(View.VISIBLE);
			m_buttons[0].setOnClickListener(blockClick);
			
			m_buttons[1].setText(R.string.alert_safe_browsing_button2);
			m_buttons[1].setOnClickListener(proceedClick);
			m_buttons[1].setVisibility(View.VISIBLE);
			
			m_buttons[2].setText(R.string.alert_safe_browsing_button3);
			m_buttons[2].setOnClickListener(neverBlock);
			m_buttons[2].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * block chooses between the block page URL and m_originalUrl, and the service receives both
	 * the block flag and the secureWeb origin flag.
	 */
	private void continueToSite(boolean block) {
		Intent intent = new Intent(getApplicationContext(), ScanService.class);
		intent.setAction("ACTION_REDIRECT_BROWSER");
		if (block) {
			intent.putExtra("url", SecureWebBrowsing.getBlockPageUrl(this));
		}
		else {
			intent.putExtra("url", m_originalUrl);
		}
		intent.putExtra("block", block);
		intent.putExtra("isFromSecureWeb", m_fromSecureWeb);
		startService(intent);
	}
}
