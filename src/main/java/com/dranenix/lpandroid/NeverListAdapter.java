/*
 * Presents two never-URL lists to an ExpandableListView as fixed groups. Group 0 is
 * LP.instance.attachments, headed with the neveraddsite translation, and group 1 is
 * LP.instance.history, headed with neverautologin. Children are the stored URL strings, drawn as
 * padded TextViews that are reused when possible. The adapter keeps a single registered
 * DataSetObserver on the owner AccountDialog, and listeners that add a URL notify it to refresh
 * the list.
 */
package com.dranenix.lpandroid;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import java.util.Vector;

final class NeverListAdapter implements ExpandableListAdapter {
   private int paddingLeft;
   private int paddingTop;
   private AccountDialog owner;

   NeverListAdapter(AccountDialog owner, int paddingLeft, int paddingTop) {
      this.owner = owner;
      this.paddingLeft = paddingLeft;
      this.paddingTop = paddingTop;
   }

   /**
    * Finds the largest child count across the groups, recomputed on every call. It serves as the
    * stride for the combined IDs below.
    */
   private int maxChildCount() {
      int max = 0;

      for(int i = 0; i < this.getGroupCount(); ++i) {
         max = Math.max(max, this.getChildrenCount(i));
      }

      return max;
   }

   @Override
   public final boolean areAllItemsEnabled() {
      return true;
   }

   @Override
   public final Object getChild(int groupPosition, int childPosition) {
      Vector group = (Vector)this.getGroup(groupPosition);
      // A missing group or an out-of-range child position gives null instead of throwing.
      return group != null && childPosition < group.size()?group.elementAt(childPosition):null;
   }

   @Override
   public final long getChildId(int groupPosition, int childPosition) {
      return childPosition;
   }

   @Override
   public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      Object item = this.getChild(groupPosition, childPosition);
      TextView view;
      // convertView is reused only when it is a TextView; otherwise a new one is made in the
      // current AccountDialog.
      if(convertView != null && convertView instanceof TextView) {
         view = (TextView)convertView;
      } else {
         view = new TextView(AccountDialog.current);
      }

      // A null or non-string child leaves the view as it was reused or blank.
      if(item != null && item instanceof String) {
         String url = (String)item;
         // Entries with no slash get a space and the translated neverdomain suffix; entries that
         // contain a slash are shown exactly as stored.
         if(url.indexOf("/") == -1) {
            url = url + " " + LP.instance.getTranslation("neverdomain");
         }

         view.setPadding(this.paddingLeft, this.paddingTop, 0, this.paddingTop);
         view.setText(url);
      }

      return view;
   }

   @Override
   public final int getChildrenCount(int groupPosition) {
      Vector group = (Vector)this.getGroup(groupPosition);
      return group != null?group.size():0;
   }

   @Override
   public final long getCombinedChildId(long groupId, long childId) {
      // Each group takes a block of max+1 IDs, with its children in the slots after the group's
      // own ID. For example, with max 3, group 0 is 0 with children 1 to 3, and group 1 is 4 with
      // children 5 to 7, so no IDs overlap.
      return groupId * ((long)this.maxChildCount() + 1L) + childId + 1L;
   }

   @Override
   public final long getCombinedGroupId(long groupId) {
      return groupId * ((long)this.maxChildCount() + 1L);
   }

   @Override
   public final Object getGroup(int groupPosition) {
      // Positions other than 0 and 1 give null, which the count and child methods treat as an
      // empty group.
      Vector group = null;
      switch(groupPosition) {
      case 0:
         group = LP.instance.attachments;
         break;
      case 1:
         group = LP.instance.history;
      }

      return group;
   }

   @Override
   public final int getGroupCount() {
      return 2;
   }

   @Override
   public final long getGroupId(int groupPosition) {
      return (long)groupPosition;
   }

   @Override
   public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      TextView view;
      if(convertView != null && convertView instanceof TextView) {
         view = (TextView)convertView;
      } else {
         view = new TextView(AccountDialog.current);
      }

      String groupStr = null;
      switch(groupPosition) {
      case 0:
         groupStr = LP.instance.getTranslation("neveraddsite");
         break;
      case 1:
         groupStr = LP.instance.getTranslation("neverautologin");
      }

      if(groupStr != null) {
         view.setPadding(this.paddingLeft, this.paddingTop, 0, this.paddingTop);
         view.setText(groupStr);
      }

      return view;
   }

   @Override
   public final boolean hasStableIds() {
      // Combined IDs shift whenever the largest group's size changes, so none are reported as
      // stable.
      return false;
   }

   @Override
   public final boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   @Override
   public final boolean isEmpty() {
      // With the fixed count of two groups this returns false, even when both lists are empty.
      return this.getGroupCount() == 0;
   }

   @Override
   public final void onGroupCollapsed(int groupPosition) {
   }

   @Override
   public final void onGroupExpanded(int groupPosition) {
   }

   @Override
   public final void registerDataSetObserver(DataSetObserver observer) {
      // Only one observer is kept; a later registration replaces the earlier one on the owner.
      owner.dataSetObserver = observer;
   }

   @Override
   public final void unregisterDataSetObserver(DataSetObserver observer) {
      // The slot is cleared only if it still holds this observer, so unregistering an observer
      // that was already replaced leaves the current one in place.
      if(owner.dataSetObserver == observer) {
         owner.dataSetObserver = null;
      }

   }
}
