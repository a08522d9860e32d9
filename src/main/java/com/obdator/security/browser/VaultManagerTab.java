/*
 * Lists the accounts returned by LastPassWrapper.getSites as LastPassSite entries in the vault
 * tab. Loading runs at once when no reprompt is due, and otherwise waits behind a security prompt
 * that is given the loader and a retry action. The context menu offers opening a site and viewing
 * its details, and the details of a password-protected account also pass through the prompt first.
 */
package com.obdator.security.browser;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dranenix.LPAccount;
import com.obdator.security.R;

import java.util.Iterator;
import java.util.Vector;

public class VaultManagerTab extends SiteManagerTab
{    
    @Override
    protected void enumerateUrls()
    {
        // Rebuilds both lists from the account list, sorts them, updates the empty view and
        // restarts the reprompt timer once the list is shown.
        Runnable r = new Runnable()
        {
            public void run()
            {
                Vector<LPAccount> accs = LastPassWrapper.getSites();
                m_masterList.clear();

                for (Iterator<LPAccount> itr = accs.iterator(); itr.hasNext(); )
                {
                    LPAccount acc = itr.next();    
                    LastPassSite lpUrl = new LastPassSite(acc);

                    m_masterList.add(lpUrl);
                }
                
                m_displayList.clear();
                m_displayList.addAll(m_masterList);
                
                SiteManager.setSortMode(SiteManager.SM_BY_DATE); 
                // Sorts with the visit comparator directly instead of going through
                // sortBySortMode.
                m_siteAdapter.sort(new VisitComparator());
                m_siteAdapter.notifyDataSetChanged();
                
                checkForEmpty();
                LastPassWrapper.resetRepromptTimer();
            }
        };

        // Given to the prompt as its second action; running it re-enters enumerateUrls, which
        // checks shouldReprompt again.
        Runnable r2 = new Runnable()
        {
            public void run()
            {
                enumerateUrls();
            }
        };
        
        // When a reprompt is due the lists stay as they are until the prompt runs the loader;
        // otherwise the timer restarts and the loader runs on this thread.
        if (LastPassWrapper.shouldReprompt())
        {
            LastPassWrapper.showSecurityPrompt(r, r2, this, getHandler());
        }
        else
        {
            LastPassWrapper.resetRepromptTimer();
            r.run();    
        }
       
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {
            return;
        }
        
        // Uses the display list, whose positions match the filtered rows on screen.
        Site url = m_displayList.get(info.position);
        
        if (url == null)
            return;
        
        // Set the context menu header
        menu.setHeaderTitle(url.getTitle());

        // Only opening and details are offered here; no delete item is added for vault entries.
        menu.add(0, CONTEXT_ID_OPEN, 0, R.string.browser_open_in_new_tab);
        menu.add(0, CONTEXT_ID_DETAILS, 0, R.string.browser_viewsite);
    }
    
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The cast to LastPassSite holds because enumerateUrls fills the lists only with
        // LastPassSite objects.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        int index = menuInfo.position;
        LastPassSite site = (LastPassSite)m_siteAdapter.getItem(index); 

        // Final so that the details runnable can capture it.
        final LPAccount lpa_copy = site.getAccount();
        
        boolean retVal = false;
        
        switch (item.getItemId())
        {
            case CONTEXT_ID_OPEN:
                site.open(VaultManagerTab.this);
                retVal = true;
                break;
                
            case CONTEXT_ID_DETAILS:
            {
                if (lpa_copy != null)
                {
                    Runnable r = new Runnable()
                    {

                        public void run()
                        {
                            LastPassWrapper.resetRepromptTimer();
                            Intent intent = new Intent(VaultManagerTab.this, LastPassSiteDetailsActivity.class);
                            intent.putExtra("aid", lpa_copy.aid);
                            startActivity(intent);                            
                        }
                    };

                    // Password-protected accounts need the security prompt before their details
                    // open, with no second action; others open at once.
                    if (lpa_copy.pwprotect)
                        LastPassWrapper.showSecurityPrompt(r, null, this, getHandler());
                    else
                        r.run();
                    
                }

                // Details counts as handled even when the account is null, while ids not matched
                // here return false.
                retVal = true;                
                break;
            }
        }
        
        return retVal;
    }
    
}
