/*
 * Handles a tap on a URL in the never list by asking for confirmation to delete it. A
 * NeverDeleteClickListener that carries the tapped group and child positions receives the answer.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.ExpandableListView;

final class NeverChildClickListener implements ExpandableListView.OnChildClickListener {
   final ExpandableListView listView;
   final AccountDialog owner;

   NeverChildClickListener(AccountDialog owner, ExpandableListView listView) {
      this.owner = owner;
      this.listView = listView;
   }

   @Override
   public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
      NeverDeleteClickListener listener = new NeverDeleteClickListener(this, groupPosition, childPosition);
      LP.showConfirmDialog(LP.instance.getTranslation("deleteneverurlconfirm"), listener, null);
      // Returning false leaves the click unconsumed, so the list's default child-click handling
      // still runs.
      return false;
   }
}
