/*
 * Shows a placeholder browser tab with no page behind it. Construction decodes a blank favicon and
 * a blank thumbnail from resources. The title comes from a string resource, both URLs are empty,
 * and every navigation and close query returns false. The index is the only state that changes
 * after construction.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obdator.security.R;

import java.util.Date;

public class SecureBrowserTabLauncher implements BrowserTab {

	private Bitmap m_favicon = null;
	private BitmapDrawable m_thumbnail;
	private Context m_context = null;
	/**
	 * Stays -1 until setIndex assigns the tab's position.
	 */
	private int m_index = -1;
	private View m_View;
	
	public SecureBrowserTabLauncher(Context context){
		Initialize(context);
	}

	/**
	 * Decodes both blank images once here, so every later getFavicon and getThumbnail call returns
	 * the same objects; the context must be non-null.
	 */
	private void Initialize(Context context){
		m_context = context;
		m_index = -1;
		
        m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
        m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.thumbnail_blank));
	}
	
	@Override
	public synchronized void setIndex(int index) { m_index = index; }

	@Override
	public synchronized int getIndex() { return m_index; }
	
	@Override
	public synchronized View getView() { return m_View; }	

	@Override
	public synchronized String getUrl() { return ""; }

	@Override
	public synchronized String getOriginalUrl() { return ""; }

	/**
	 * Reads the string from the context's resources on each call, so the title needs the context
	 * kept by the constructor.
	 */
	@Override
	public synchronized String getTitle() { return m_context.getString(R.string.browser_open_new_tab); }

	@Override
	public synchronized Bitmap getFavicon(){ return m_favicon; }
	
	@Override
	public BitmapDrawable getThumbnail(){ return m_thumbnail; }

	@Override
	public void setFocus(boolean value, SecureWebActivity.SecureWebChromeClient webChromeClient) {
	}

	@Override
	public boolean canGoForward() {	return false; }

	@Override
	public boolean goForward() { return false; }

	@Override
	public boolean canGoBack() { return false; }

	@Override
	public boolean goBack() { return false; }

	@Override
	public boolean isActive() { return false; }

	/**
	 * Returns a new Date for the current moment on each call, so two calls can differ.
	 */
	@Override
	public Date getLastRefresh() { return new Date(); }

	@Override
	public boolean close() { return false; }

	@Override
	public void setThumbnailSafe(boolean value) { }
}
