/*
 * Holds one URL ignore item for a list view, with a selection flag that starts false.
 */
package com.obdator.security;

import com.obdator.engine.UrlIgnoreItem;

public class IgnoreListViewItemUrl
{
	private UrlIgnoreItem m_item;
	private boolean m_selected = false;
	
	public IgnoreListViewItemUrl( UrlIgnoreItem _item ) { m_item = _item; }
	public UrlIgnoreItem getItem() { return m_item; }	
	public boolean getSelected() { return m_selected; }
	public void setSelected( boolean _one ) { m_selected = _one; }
}
