/*
 * Opens a fixed URL in whatever activity handles ACTION_VIEW when the attached view is clicked.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public class BrowserListener implements View.OnClickListener 
{
	private Context m_context;
	private String m_url;
	
	public BrowserListener(Context context, String url)
	{
		m_context = context;
		m_url = url; 
	}

	public void onClick(View v) 
	{
		// Launch the browser to show this URL
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(m_url);
        i.setData(u);
        try
        {
        	// startActivity throws ActivityNotFoundException when nothing can view the URI, and
        	// the catch turns that into a short toast instead of a crash.
        	m_context.startActivity(i);
        }
        catch (ActivityNotFoundException e) // If no browser application is installed
        {
        	Toast.makeText(m_context, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
        }
	}			
}
