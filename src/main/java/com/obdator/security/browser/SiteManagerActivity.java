/*
 * Hosts the site manager tabs: bookmarks and history always, each backed by its own activity, plus
 * a vault tab added third only when password management is enabled. On every resume it selects the
 * tab named by an extra in the intent that launched it.
 */
package com.obdator.security.browser;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.obdator.security.R;

public class SiteManagerActivity extends TabActivity
{
    private TabHost m_tabHost;
    
    @Override
    public void onCreate(Bundle first)
    {
        super.onCreate(first);

        setContentView(R.layout.site_manager_activity);

        m_tabHost = (TabHost)findViewById(android.R.id.tabhost);

        TabHost.TabSpec firstTabSpec = m_tabHost.newTabSpec("tid1");
        TabHost.TabSpec secondTabSpec = m_tabHost.newTabSpec("tid2");
        
        firstTabSpec.setIndicator(getString(R.string.browser_bookmarks)).setContent(new Intent(this, BookmarkManagerTab.class));        
        secondTabSpec.setIndicator(getString(R.string.browser_history)).setContent(new Intent(this, HistoryManagerTab.class));
        
        m_tabHost.addTab(firstTabSpec);
        m_tabHost.addTab(secondTabSpec);
        
        // Because the vault tab is added last and only here, tab index 2 exists only when this
        // check passes.
        if (SecureWebActivity.isPasswordManagementEnabled(this))
        {
            TabHost.TabSpec thirdTabSpec = m_tabHost.newTabSpec("tid3");
            thirdTabSpec.setIndicator(getString(R.string.browser_vault)).setContent(new Intent(this, VaultManagerTab.class));        
            m_tabHost.addTab(thirdTabSpec);            
        }
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        Intent start = getIntent();
        
        // Only the presence of the extra keys matters, checked in this order; with none of them
        // the current tab is left as it is.
        if (start.hasExtra("BOOKMARKS"))
            m_tabHost.setCurrentTab(0);
        else if (start.hasExtra("HISTORY"))
            m_tabHost.setCurrentTab(1);
        else if (start.hasExtra("VAULT") && SecureWebActivity.isPasswordManagementEnabled(this))
            m_tabHost.setCurrentTab(2);
    }
    
}
