/*
 * Defines what BrowserTabList needs from every tab: page identity, history navigation, its view, a
 * slot index, focus with a chrome client, an active state, closing, and the last refresh time used
 * to choose which tab to deactivate.
 */
package com.obdator.security.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.Date;

public interface BrowserTab
{
	public Bitmap getFavicon();
	public String getTitle();
	public String getUrl();
	public String getOriginalUrl();
	public BitmapDrawable getThumbnail();
	public boolean canGoBack();
	public boolean canGoForward();
	public boolean goBack();
	public boolean goForward();
	public boolean isActive();
	public View getView();
	public int getIndex();
	public void setIndex(int index);
	public void setThumbnailSafe(boolean enabled);
	public void setFocus(boolean enabled, SecureWebActivity.SecureWebChromeClient client);
	public boolean close();
	public Date getLastRefresh();
}
