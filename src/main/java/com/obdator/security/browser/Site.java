/*
 * Holds one history or bookmark entry with its title, url, decoded favicon, date, visit count,
 * bookmark flag and id. It can open its url in SecureWebActivity and delete itself through
 * SiteManager, choosing the call by its bookmark flag. Comparison follows
 * SiteManager.getSortMode(): 1 sorts by title, 2 by visits and 3 by date.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;

public class Site implements Comparable<Site> {
	
	private String m_title;
	private String m_url;
	private Bitmap m_favicon;
	private Date m_date;
	private int m_visits;
	private boolean m_bookmark;
	private int m_id;
	
	/**
	 * Leaves date null, visits 0, bookmark false and id -1; a null icon leaves the favicon null,
	 * and BitmapFactory also yields null for bytes it cannot decode.
	 */
	public Site(String title, String url, byte[] icon){
		m_title = "";
		m_url = "about:blank";
		m_favicon = null;
		m_date = null;
		m_visits = 0;
		m_bookmark = false;
		m_id = -1;
		
		m_title = title;
		m_url = url;
		if(icon != null){
			m_favicon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		}
	}
	
	public Site(String title, String url, byte[] icon, Date date, int visits, boolean isBookmark, int id){
		m_title = "";
		m_url = "about:blank";
		m_favicon = null;
		m_date = null;
		m_visits = 0;
		m_bookmark = false;
		m_id = -1;
		
		m_title = title;
		m_url = url;
		if(icon != null){
			m_favicon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		}
		m_date = date;
		m_visits = visits;
		m_id = id;
		m_bookmark = isBookmark;
	}
	
	public int getId() { return m_id; }
	public Bitmap getFavicon() { return m_favicon; }
	public String getTitle() { return m_title; }
	public String getUrl() { return m_url; }
	public int getVisits() { return m_visits; }
	public Date getDate() { return m_date; }
	
	public void open(Context context){
		Intent i = new Intent(context, SecureWebActivity.class);
    	// Passes the address under the extra key "url".
    	i.putExtra("url", m_url);
    	context.startActivity(i);
	}
	
	/**
	 * Chooses the SiteManager call by the bookmark flag, passing only this entry's id.
	 */
	public void delete(Context context){
		if(m_bookmark){
			SiteManager.deleteBookmark(context, m_id);
		}
		else {
			SiteManager.deleteHistoryRecord(context, m_id);
		}
	}
	
	/**
	 * Sorts by visit count, highest first: with 12 visits against 5 it returns -1, so the busier
	 * site sorts first.
	 */
	public int compareToVisits(Site another){
		//-1 is higher in the list
		int returnValue = 0;
		if(m_visits == another.getVisits()){
			returnValue = 0;
		}
		else if(m_visits > another.getVisits()){
			returnValue = -1;
		}
		else if(m_visits < another.getVisits()){
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Compares millisecond times, newest first; both dates must be non-null, which the short
	 * constructor does not provide.
	 */
	public int compareToDate(Site another){
		//-1 is higher in the list
		int returnValue = 0;
		if(m_date.getTime() == another.getDate().getTime()){
			returnValue = 0;
		}
		else if(m_date.getTime() > another.getDate().getTime()){
			returnValue = -1;
		}
		else if(m_date.getTime() < another.getDate().getTime()){
			returnValue = 1;
		}
		return returnValue;
	}
	
	/**
	 * Sorts alphabetically, ignoring case, so "apple" and "Apple" compare equal.
	 */
	public int compareToTitle(Site another){
		int returnValue = m_title.compareToIgnoreCase(another.getTitle());
		return returnValue;
	}
	
	@Override
	public int compareTo(Site another) {
		//-1 is higher in the list
		int returnValue = 0;
		// Any mode other than 1, 2 or 3 returns 0, which treats every pair as equal.
		if(SiteManager.getSortMode() == 1){
			returnValue = compareToTitle(another);
		}
		else if(SiteManager.getSortMode() == 2){
			returnValue = compareToVisits(another);
		}
		else if(SiteManager.getSortMode() == 3){
			returnValue = compareToDate(another);
		}
		return returnValue;
	}
}
