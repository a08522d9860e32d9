/*
 * Pairs a QuarantineItem with a selection flag that starts false; the item is fixed at
 * construction and only the flag can change.
 */
package com.obdator.security;

import com.obdator.engine.QuarantineItem;

public class QuarantineListViewItem
{
  private boolean m_selected = false;
  private QuarantineItem m_item;

  public QuarantineListViewItem(QuarantineItem item)
  {
    this.m_item = item;
  }

  public QuarantineItem getItem() {
    return this.m_item;
  }
  public boolean getSelected() {
    return this.m_selected;
  }
  public void setSelected(boolean selected) {
    this.m_selected = selected;
  }
}
