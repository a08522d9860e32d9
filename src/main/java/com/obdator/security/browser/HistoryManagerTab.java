/*
 * Shows browsing history in a tab built on SiteManagerTab, loading it through SiteManager into the
 * inherited master list, display list and adapter. The options menu either re-sorts the list or
 * clears history both in storage and on screen. For re-sorting, the chosen mode is recorded in
 * SiteManager and in m_sortMode. A long press on an entry opens a context menu that can open,
 * delete, bookmark or share that entry, or set it as the start page.
 */
package com.obdator.security.browser;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obdator.security.R;

public class HistoryManagerTab extends SiteManagerTab {
	/**
	 * The sort cases and this one share one switch in onOptionsItemSelected, so this value must
	 * differ from every sort option id.
	 */
	static final int OPTION_ID_CLEAR_HISTORY = Menu.FIRST + 3;
	
	/**
	 * Loads the history list and shows it sorted by the mode last chosen in this tab.
	 */
	protected void enumerateUrls() {		
		// The master list is replaced first so the sort, the adapter refresh and the empty check
		// below all work on the freshly loaded history.
		setMasterList(SiteManager.getHistory(this, true));
		
		// by default sort by number of visits
		sortBySortMode();
		m_siteAdapter.notifyDataSetChanged();
		
		checkForEmpty();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, OPTION_ID_SORT_TITLE, 0, getString(R.string.browser_sort_by_title));
		menu.add(0, OPTION_ID_SORT_VISITS, 0, getString(R.string.browser_sort_by_visits));
		menu.add(0, OPTION_ID_SORT_DATE, 0, getString(R.string.browser_sort_by_last_visit));
		menu.add(0, OPTION_ID_CLEAR_HISTORY, 0, R.string.browser_clear_history);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = false;
		
		// Each sort case records the mode in SiteManager and in m_sortMode, then sorts the adapter
		// with the matching comparator and notifies it so the list redraws.
		switch(item.getItemId()) {
		case OPTION_ID_SORT_TITLE:
			SiteManager.setSortMode(SiteManager.SM_BY_TITLE);
			m_sortMode = SiteManager.SM_BY_TITLE;
			m_siteAdapter.sort(new TitleComparator());
			m_siteAdapter.notifyDataSetChanged();
			handled = true;
			break;
			
		case OPTION_ID_SORT_VISITS:
			SiteManager.setSortMode(SiteManager.SM_BY_VISITS);
			m_sortMode = SiteManager.SM_BY_VISITS;
			m_siteAdapter.sort(new VisitComparator());
			m_siteAdapter.notifyDataSetChanged();
			handled = true;
			break;
			
		case OPTION_ID_SORT_DATE:
			SiteManager.setSortMode(SiteManager.SM_BY_DATE);
			m_sortMode = SiteManager.SM_BY_DATE;
			m_siteAdapter.sort(new DateComparator());
			m_siteAdapter.notifyDataSetChanged();
			handled = true;
			break;

		case OPTION_ID_CLEAR_HISTORY:
			// Stored history is cleared first, then both in-memory lists, so the view stops
			// showing entries that no longer exist.
			SiteManager.clearHistory(this);
			
			m_displayList.clear();
			m_masterList.clear();
			m_siteAdapter.notifyDataSetChanged();
			handled = true;
			break;
		}
		
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info;
		// If the menu was not raised from an adapter view the cast fails, and the method returns
		// with only the superclass items added.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch(ClassCastException e) { return; }

		// The entry is looked up in m_displayList by the pressed row's position, so that list's
		// order has to match the rows on screen.
		Site url = m_displayList.get(info.position);
		if(url != null) {
			menu.setHeaderTitle(url.getTitle());
			menu.add(0, CONTEXT_ID_OPEN, 0, R.string.browser_open_in_new_tab);
			menu.add(0, CONTEXT_ID_DELETE, 0, R.string.browser_delete_from_history);
			menu.add(0, CONTEXT_ID_NEW_BOOKMARK, 0, R.string.browser_save_as_bookmark);
			menu.add(0, CONTEXT_ID_SHARE, 0, R.string.browser_share_page);
			menu.add(0, CONTEXT_ID_START_PAGE, 0, R.string.browser_set_start_page);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean handled = false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		
		// Every action below works on this one Site, taken from the adapter at the pressed
		// position.
		Site url = m_siteAdapter.getItem(position);
		
		if(item.getItemId() == CONTEXT_ID_OPEN) {			
			url.open(this);
			handled = true;
		}
		else if(item.getItemId() == CONTEXT_ID_DELETE) {
			url.delete(this);
			// After the stored entry is deleted it is also dropped from the display and master
			// lists before the adapter is told to redraw.
			m_displayList.remove(url);
			m_masterList.remove(url);
			m_siteAdapter.notifyDataSetChanged();
			
			handled = true;
		}
		else if(item.getItemId() == CONTEXT_ID_NEW_BOOKMARK) {
			SiteManager.addBookmark(this, url.getTitle(), url.getUrl(), url.getUrl(), url.getFavicon());
			Toast.makeText(this, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
			
			handled = true;
		}
		else if(item.getItemId() == CONTEXT_ID_SHARE) {
			SiteManager.shareSite(this, url.getTitle(), url.getUrl());
			handled = true;
		}
		else if(item.getItemId() == CONTEXT_ID_START_PAGE) {
			BrowserPreferences.setStartPage(this, url.getUrl());
			handled = true;
		}
		
		return handled;
	}

}
