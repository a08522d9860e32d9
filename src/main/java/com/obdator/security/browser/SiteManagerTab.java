/*
 * Base activity for one list tab of sites: a subclass fills the lists in enumerateUrls, which runs
 * on every resume, and this class shows them. m_masterList holds every site and m_displayList the
 * ones the adapter shows; text typed in the search field is passed to the adapter's filter, and
 * tapping an item opens that site. The list view is registered for context menus, which subclasses
 * build from the CONTEXT_ID values.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.R;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class SiteManagerTab extends Activity
{
    protected static final int CONTEXT_ID_OPEN = 1;
    protected static final int CONTEXT_ID_DELETE = 2;
    protected static final int CONTEXT_ID_DETAILS = 3;
    
    protected static final int CONTEXT_ID_NEW_BOOKMARK = 201;
    protected static final int CONTEXT_ID_SHARE = 202;
    protected static final int CONTEXT_ID_START_PAGE = 203;

    /**
     * These carry the same numbers as SiteManager's SM_BY values.
     */
    final static int OPTION_ID_SORT_TITLE = 1;
    final static int OPTION_ID_SORT_VISITS = 2;
    final static int OPTION_ID_SORT_DATE = 3;
    
    protected final static String TAG = "WebrootSecurity";
    
    /**
     * The adapter keeps these two list objects, so they are cleared and refilled in place rather
     * than replaced.
     */
    protected ArrayList<Site> m_masterList = new ArrayList<Site>();
    protected ArrayList<Site> m_displayList = new ArrayList<Site>();

    private TextView m_emptyText;

    private ListView m_listView;
    private EditText m_searchEdit;
    
    protected SiteAdapter m_siteAdapter;

    private Handler m_handler = null;
    
    @Override
    public void onCreate(Bundle bundle)
    {    
        super.onCreate(bundle);
        setContentView(R.layout.site_manager_tab);

        m_emptyText = (TextView)findViewById(R.id.no_url_text);

        m_siteAdapter = new SiteAdapter(SiteManagerTab.this, R.layout.site_list_item, m_displayList, m_masterList);

        m_listView = (ListView)findViewById(R.id.url_list_view);
        m_listView.setAdapter(m_siteAdapter);
        m_listView.setTextFilterEnabled(true);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {         
                // The item is taken from the adapter, so the position refers to the filtered list
                // on screen.
                Site site = m_siteAdapter.getItem(position);            
                site.open(SiteManagerTab.this);                
            }
            
        });

        m_searchEdit = (EditText)findViewById(R.id.search_edit);
        m_searchEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                int count)
            {
                // Filter the site list by the typed text.
                m_siteAdapter.getFilter().filter(s);
            }
        });

        hideKeyboard(m_listView);    

        registerForContextMenu(m_listView);        
        m_siteAdapter.notifyDataSetChanged();        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Lists are rebuilt on every resume, not only at creation, so changes made while the tab
        // was hidden show up when it returns.
        enumerateUrls();
    
        checkForEmpty();
    }
    
    /**
     * Subclasses fill m_masterList and m_displayList here and notify the adapter; the vault tab
     * may do so only after a security prompt.
     */
    protected abstract void enumerateUrls();

    /** The sort last chosen in this tab: by visit count until one is chosen. */
    protected int m_sortMode = SiteManager.SM_BY_VISITS;

    /**
     * Sorts the list by the mode last chosen in this tab.
     */
    protected void sortBySortMode()
    {
        // Any mode other than title or date, including SM_BY_VISITS, sorts by visits; this per-tab
        // mode is separate from SiteManager's static one.
        if (m_sortMode == SiteManager.SM_BY_TITLE)
            m_siteAdapter.sort(new TitleComparator());
        else if (m_sortMode == SiteManager.SM_BY_DATE)
            m_siteAdapter.sort(new DateComparator());
        else
            m_siteAdapter.sort(new VisitComparator());
    }

    /**
     * Only ever makes the list visible and hides the empty text; when the display list is empty it
     * changes nothing.
     */
    protected void checkForEmpty()
    {
        if (m_displayList.size() > 0)
        {
            m_listView.setVisibility(View.VISIBLE);
            m_emptyText.setVisibility(View.GONE);
        }
    }
    

    /**
     * Hides the soft keyboard from the window holding v, and does nothing if the input method
     * service is unavailable.
     */
    public static void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }    

    
    /**
     * Each comparator hands the comparison to the matching Site method, so the ordering rules live
     * in Site.
     */
    protected class TitleComparator implements Comparator<Site>
    {
        
        public int compare(Site lhs, Site rhs)
        {
            return lhs.compareToTitle(rhs);            
        }
    }
    
    protected class DateComparator implements Comparator<Site>
    {
        
        public int compare(Site lhs, Site rhs)
        {
            return lhs.compareToDate(rhs);            
        }
    }
    
    protected class VisitComparator implements Comparator<Site>
    {
        
        public int compare(Site lhs, Site rhs)
        {
            return lhs.compareToVisits(rhs);            
        }
    }
    
    /**
     * Copies sites into both lists in place, so the adapter's references stay valid; the null
     * check allows a call before onCreate has built the adapter.
     */
    protected void setMasterList(ArrayList<Site> sites)
    {
        m_masterList.clear();
        m_masterList.addAll(sites);
        m_displayList.clear();
        m_displayList.addAll(sites);

        if (m_siteAdapter != null)
            m_siteAdapter.notifyDataSetChanged();    
    }


    /**
     * Created on first use; the no-argument Handler binds to the Looper of the calling thread, so
     * the first call needs a thread that has one, such as the UI thread. Plain messages reach the
     * default handling only while the activity is not finishing.
     */
    public Handler getHandler()
    {
        if (m_handler == null)
        {
            m_handler = new Handler()
            {

                @Override
                public void handleMessage(Message msg)
                {
                    if (!isFinishing())
                        super.handleMessage(msg);
                }                
            };                        
        }
        
        return m_handler;
    }
    

}
