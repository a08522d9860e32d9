/*
 * Shows the saved bookmarks in a sortable list built on SiteManagerTab. enumerateUrls loads the
 * bookmarks from SiteManager into the master list, sorts them and refreshes the adapter. The
 * options menu offers three sort orders and an import. Each sort choice is recorded both through
 * SiteManager and in m_sortMode before the adapter is re-sorted with the matching comparator. A
 * long press builds a per-row menu from m_displayList, and the chosen action then looks up the
 * Site in the adapter at the same position.
 */
package com.obdator.security.browser;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obdator.security.R;

public class BookmarkManagerTab extends SiteManagerTab
{
	/**
	 * Menu items are told apart only by id in onOptionsItemSelected, so this value must stay
	 * distinct from the inherited sort ids.
	 */
	static final int OPTION_ID_IMPORT = 550;
	
	@Override
	protected void enumerateUrls()
	{
		// Replaces the master list with a fresh load, so calling this again after an import picks
		// up the new entries.
		this.setMasterList(SiteManager.getBookmarks(this, true));
		// Reloading re-sorts by the mode last chosen in this tab, by visit count until one is chosen.
		sortBySortMode();
	    m_siteAdapter.notifyDataSetChanged();
	
	    // Runs last so the empty check sees the reloaded and sorted list.
	    this.checkForEmpty();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    super.onCreateOptionsMenu(menu);
	    menu.add(Menu.NONE, OPTION_ID_SORT_TITLE, 0, R.string.browser_sort_by_title);
	    menu.add(Menu.NONE, OPTION_ID_SORT_VISITS, 0, R.string.browser_sort_by_visits);
	    menu.add(Menu.NONE, OPTION_ID_SORT_DATE, 0, R.string.browser_sort_by_last_visit);
	    menu.add(Menu.NONE, OPTION_ID_IMPORT, 0, R.string.browser_import_stock_bookmarks);
	
	    // Returning true lets Android display the menu.
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class sees every selection first, but the value returned here depends only on
		// this switch.
		super.onOptionsItemSelected(item);
	    boolean retVal = true;
	
	    switch (item.getItemId())
	    {
		    case OPTION_ID_SORT_TITLE:
		    	SiteManager.setSortMode(SiteManager.SM_BY_TITLE);
		    	m_sortMode = SiteManager.SM_BY_TITLE;
		    	m_siteAdapter.sort(new TitleComparator());
		    	m_siteAdapter.notifyDataSetChanged();
		        break;
		    case OPTION_ID_SORT_VISITS:
		    	SiteManager.setSortMode(SiteManager.SM_BY_VISITS);
		    	m_sortMode = SiteManager.SM_BY_VISITS;
		    	m_siteAdapter.sort(new VisitComparator());
		        m_siteAdapter.notifyDataSetChanged();
		        break;
		    case OPTION_ID_SORT_DATE:
		    	SiteManager.setSortMode(SiteManager.SM_BY_DATE);
		    	m_sortMode = SiteManager.SM_BY_DATE;
		    	m_siteAdapter.sort(new DateComparator());
		        m_siteAdapter.notifyDataSetChanged();
		        break;
		    case OPTION_ID_IMPORT:
    			// Import adds the browser's stock bookmarks, and enumerateUrls then reloads, sorts
    			// and redraws the list so they appear.
    			SiteManager.importBookmarks(this);
    	    	this.enumerateUrls();
		    	break;
		    default:
		    	// Unknown ids return false so Android can pass the selection on.
		    	retVal = false;
	    }
	    
	    return retVal;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	
	    AdapterView.AdapterContextMenuInfo info;
	    try
	    {
	        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    }
	    catch (ClassCastException e)
	    {
	        // Menu info of another kind adds no items, so no menu entries are built for this view.
	        return;
	    }
	
	    Site url = m_displayList.get(info.position);
	    // A null entry at the pressed row gets no header or items.
	    if (url != null)
	    {
	        menu.setHeaderTitle(url.getTitle());
	        menu.add(Menu.NONE, CONTEXT_ID_OPEN, 0, R.string.browser_open_in_new_tab);
	        menu.add(Menu.NONE, CONTEXT_ID_DELETE, 0, R.string.browser_delete_bookmark);
	        menu.add(Menu.NONE, CONTEXT_ID_SHARE, 0, R.string.browser_share_page);
	        menu.add(Menu.NONE, CONTEXT_ID_START_PAGE, 0, R.string.browser_set_start_page);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
	    boolean retVal = true;
	
	    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int index = menuInfo.position;
	    Site site = m_siteAdapter.getItem(index);
	
	    if (item.getItemId() == CONTEXT_ID_OPEN)
	    {
	    	site.open(this);
	    }
	    else if (item.getItemId() == CONTEXT_ID_DELETE)
	    {
	    	// The site is removed from storage and from both in-memory lists before the adapter
	    	// redraws, so it disappears at once.
	    	site.delete(this);
	    	m_displayList.remove(site);
	        m_masterList.remove(site);
	        m_siteAdapter.notifyDataSetChanged();
	    }
	    else if (item.getItemId() == CONTEXT_ID_NEW_BOOKMARK)
	    {
	    	SiteManager.addBookmark(this, site.getTitle(), site.getUrl(), site.getUrl(), site.getFavicon());
	        Toast.makeText(this, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
	    }
	    else if (item.getItemId() == CONTEXT_ID_SHARE)
	    {
	    	SiteManager.shareSite(this, site.getTitle(), site.getUrl());
	    }
	    else if (item.getItemId() == CONTEXT_ID_START_PAGE)
	    {
	    	BrowserPreferences.setStartPage(this, site.getUrl());
	    }
	    else
	    {
	    	// Ids this tab does not handle return false.
	    	retVal = false;
	    }
	
	    return retVal;
	}
}
