package com.obdator.security;

import com.obdator.engine.QuarantineItem;

/**
 * Wraps one QuarantineItem for the list adapters. The adapter also stores it as the arrow button's
 * tag.
 */
public class NewQuarantineListViewItem
{
	// -----------------------------------------------------------------------  
	// Private instance fields 
	// -----------------------------------------------------------------------  
	
	// the quarantine item to display
	private QuarantineItem m_item;
	// whether the list item is selected or not
	private boolean m_selected;
	
	// -----------------------------------------------------------------------  
	// Constructors 
	// -----------------------------------------------------------------------  
	
	/**
	 * One parameter constructor which sets the initial quarantine item
	 * @param item the quarantine item associated with this list view item
	 */
	public NewQuarantineListViewItem(QuarantineItem item)
	{
		super();
		// Every item starts unselected.
		m_selected = false;
		m_item = item;
	}
	
	// -----------------------------------------------------------------------  
	// Accessors and Mutators 
	// -----------------------------------------------------------------------  
	
	/**
	 * Accessor for the quarantine item associated with this list item 
	 * @return the quarantine item
	 */
	public QuarantineItem getItem() { return m_item; }

	/**
	 * Accessor for the selected state of this list item
	 * @return whether this list item is selected
	 */
	public boolean getSelected() { return m_selected; }
	
	/**
	 * Mutator for the selected state for this list item
	 * @param selected whether this list item is selected 
	 */
	public void setSelected(boolean selected) { m_selected = selected; }
}
