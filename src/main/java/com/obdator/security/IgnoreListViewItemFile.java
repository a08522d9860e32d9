/*
 * Pairs a file ignore item with a selection flag for a list view. The flag starts unselected until
 * setSelected is called.
 */
package com.obdator.security;

import com.obdator.engine.MalwareIgnoreItemFile;

public class IgnoreListViewItemFile
{
	private MalwareIgnoreItemFile m_item;
	private boolean m_selected = false;
	
	public IgnoreListViewItemFile( MalwareIgnoreItemFile _item ) { m_item = _item; }
	public MalwareIgnoreItemFile getItem() { return m_item; }
	public boolean getSelected() { return m_selected; }
	public void setSelected( boolean _selected ) { m_selected = _selected; }
}
