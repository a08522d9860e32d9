/*
 * Holds one app ignore item for a list view, with a selection flag that starts false.
 */
package com.obdator.security;

import com.obdator.engine.MalwareIgnoreItemApp;

public class IgnoreListViewItemApp
{
	private MalwareIgnoreItemApp m_item;
	private boolean m_selected = false;
	
	public IgnoreListViewItemApp( MalwareIgnoreItemApp _item ) { m_item = _item; }
	public MalwareIgnoreItemApp getItem() { return m_item; }	
	public boolean getSelected() { return m_selected; }
	public void setSelected( boolean _one ) { m_selected = _one; }
}
