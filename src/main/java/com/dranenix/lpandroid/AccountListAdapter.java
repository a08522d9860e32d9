package com.dranenix.lpandroid;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenix.VaultClient;
import com.dranenix.LPAccount;
import com.dranenix.LPFormFill;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Adapter for the account list. Group titles and child lists are parallel vectors built once in
 * the constructor: favorites first, then form fill profiles, then account groups sorted without
 * regard to case.
 */
final class AccountListAdapter implements ExpandableListAdapter {
	private AccountDialog owner;

	private boolean persistExpanded;
	private String filter;
	private Vector groupTitles;
	private int paddingLeft, paddingTop, iconPadding;
	private Vector childLists;
	private int maxChildCount;

	AccountListAdapter(AccountDialog o, boolean persistExp, String f, Vector titles, int padLeft, int padTop, int padIcon) {
		owner = o;
		persistExpanded = persistExp;
		filter = f;
		groupTitles = titles;
		paddingLeft = padLeft;
		paddingTop = padTop;
		iconPadding = padIcon;
		childLists = new Vector();

		int i, count;
		maxChildCount = 0;

		// Without persistence, any earlier expanded state is dropped and rebuilt below.
		if (!persistExpanded) {
			AccountDialog.expandedGroups = new Hashtable();
		}

		int numgroups = 0;
		Vector groups = new Vector();
		// A missing vault or account list counts as no accounts, which leaves only the form fill
		// group possible.
		int accountcount = (VaultClient.current != null && VaultClient.current.accounts != null) ? VaultClient.current.accounts.size() : 0;
		boolean favFound = false;

		// This first pass only collects group names and notes whether any matching favorite
		// exists.
		for (int ia = 0; ia < accountcount; ia++) {
			LPAccount tmp = (LPAccount) VaultClient.current.accounts.elementAt(ia);
			if (!VaultClient.current.isFolderAllowed(tmp.aid)) {
				continue;
			}

			// The filter is matched against lowercased text, so it only matches when it is
			// lowercase too. An empty filter matches every account. The URL is only searched when
			// sn is false.
			if (filter.equals("") || tmp.name.toLowerCase().indexOf(filter) != -1
					|| tmp.group.toLowerCase().indexOf(filter) != -1 || (!tmp.sn && tmp.url.toLowerCase().indexOf(filter) != -1)) {
				String t = tmp.group;
				int pos = 0;
				// Insertion sort on the lowercased name; an equal name goes after the existing
				// ones. contains() is case-sensitive, so "Work" and "work" become two groups.
				if (!groups.contains(t)) {
					count = groups.size();
					String t2 = t.toLowerCase();
					while (pos < count && t2.compareTo(((String) groups.elementAt(pos)).toLowerCase()) >= 0) {
						pos++;
					}
					groups.insertElementAt(t, pos);
				}

				if (tmp.fav) {
					favFound = true;
				} else {
					tmp.favnode = -1;
				}
			}
		}

		// Favorites are appended first, so the favorites group comes before form fills, which come
		// before account groups.
		if (favFound) {
			String fav = VaultClient.current.getTranslation("favorites");
			Vector favView = new Vector();

			if (!persistExpanded) {
				// When not persisting, the favorites group always opens expanded.
				AccountDialog.expandedGroups.put(fav, "1");
			}

			groupTitles.addElement(fav);
			childLists.addElement(favView);

			// This applies the same folder and filter test as the first pass, so favFound and the
			// contents of favView agree.
			count = VaultClient.current.accounts.size();

			for (i = 0; i < count; i++) {
				LPAccount acct = (LPAccount) VaultClient.current.accounts.elementAt(i);

				if (!VaultClient.current.isFolderAllowed(acct.aid)) {
					continue;
				}

				if (filter.equals("") || acct.name.toLowerCase().indexOf(filter) != -1
						|| acct.group.toLowerCase().indexOf(filter) != -1 || (!acct.sn && acct.url.toLowerCase().indexOf(filter) != -1)) {
					if (acct.fav) {
						favView.addElement(acct);
					}
				}
			}

			if (favView.size() > maxChildCount) {
				maxChildCount = favView.size();
			}
		}

		// Form fill profiles come from folderList. They are kept only when isFolderRestricted
		// returns true for their ffid.
		count = VaultClient.current.folderList != null ? VaultClient.current.folderList.size() : 0;
		boolean formFillsFound = false;

		if (count > 0) {
			String fav = VaultClient.current.getTranslation("formfillprofiles");
			Vector favView = new Vector();

			for (i = 0; i < count; i++) {
				LPFormFill acct = (LPFormFill) VaultClient.current.folderList.elementAt(i);

				if (!VaultClient.current.isFolderRestricted(acct.ffid)) {
					continue;
				}

				if (filter.equals("") || acct.profilename.toLowerCase().indexOf(filter) != -1) {
					// This is set under the same condition that makes favView non-empty, so the
					// offset below counts this group only when it was added.
					formFillsFound = true;
					favView.addElement(acct);
				}
			}

			// Unlike account groups, this group is left out entirely when nothing matches.
			if (favView.size() > 0) {
				groupTitles.addElement(fav);
				childLists.addElement(favView);

				if (favView.size() > maxChildCount) {
					maxChildCount = favView.size();
				}
			}
		}

		Hashtable fgroups = new Hashtable();

		numgroups = groups.size();
		for (int ig = 0; ig < numgroups; ig++) {
			String currentGroup = (String) groups.elementAt(ig);
			Vector bgroupView = new Vector();

			if (!persistExpanded) {
				// Every group is expanded while filtering, or when there is only one group.
				if (!filter.equals("") || numgroups == 1) {
					AccountDialog.expandedGroups.put(currentGroup, "1");
				}
			}

			// Folders are sorted after the favorites and form fill groups
			int bpos = 0;
			if (favFound) {
				bpos++;
			}
			if (formFillsFound) {
				bpos++;
			}

			// The groups are already sorted, so each one lands after any title that compares equal
			// or lower.
			while (bpos < groupTitles.size()
					&& currentGroup.compareToIgnoreCase((String) groupTitles.elementAt(bpos)) >= 0) {
				bpos++;
			}
			groupTitles.insertElementAt(currentGroup, bpos);
			// This is inserted at the same index as the title to keep the two vectors parallel.
			childLists.insertElementAt(bgroupView, bpos);

			fgroups.put(currentGroup, bgroupView);

			// One full pass over the accounts for each group; the cost grows with groups times
			// accounts.
			count = VaultClient.current.accounts.size();

			for (i = 0; i < count; i++) {
				LPAccount acct = (LPAccount) VaultClient.current.accounts.elementAt(i);
				// Entries with this URL never become children. A group holding only such entries
				// is still listed, with no children.
				if (acct.url.equals("http://group")) {
					continue;
				}

				if (!VaultClient.current.isFolderAllowed(acct.aid)) {
					continue;
				}

				if (filter.equals("") || acct.name.toLowerCase().indexOf(filter) != -1
						|| acct.group.toLowerCase().indexOf(filter) != -1
						|| (!acct.sn && acct.url.toLowerCase().indexOf(filter) != -1)) {
					if (acct.group.equals(currentGroup)) {
						bgroupView.addElement(acct);
					}
				}
			}

			// maxChildCount sets the stride of the combined IDs, so it must cover the largest
			// child list.
			if (bgroupView.size() > maxChildCount) {
				maxChildCount = bgroupView.size();
			}
		}
	}

	/**
	 * Indicates whether all the grouping rows and the child rows are each
	 * enabled or disabled.
	 * 
	 * @return <code>true</code> if all rows are enabled, <code>false</code> if
	 *         one or more are disabled.
	 */
	public final boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Gets one of the child rows for a given grouping row.
	 * 
	 * @param groupPosition
	 *            Position of the grouping row with which the desired child is
	 *            associated.
	 * @param childPosition
	 *            Position of the desired child within the children of the
	 *            grouping row.
	 * 
	 * @return Object representing the desired child within the desired grouping
	 *         row.
	 */
	public final Object getChild(int groupPosition, int childPosition) {
		Vector board = (Vector) childLists.elementAt(groupPosition);

		return board.elementAt(childPosition);
	}

	/**
	 * Gets an ID for one of the children of a given grouping row. The ID needs
	 * to be unique within the child rows for the given grouping, but need not
	 * be unique among all rows. The combined ID (see
	 * <code>getCombinedChildId</code>) must be unique among ALL rows (grouping
	 * and child).
	 * 
	 * @param groupPosition
	 *            Position that identifies the grouping row that contains the
	 *            child.
	 * @param childPosition
	 *            Position of the child within its grouping.
	 * 
	 * @return ID associated with the child. Must be unique within the children
	 *         of the given grouping.
	 */
	public final long getChildId(int groupPosition, int childPosition) {
		// Child IDs are unique only within their group; getCombinedChildId makes them unique
		// overall.
		return childPosition;
	}

	/**
	 * Gets the number of children in a specified grouping row.
	 * 
	 * @param groupPosition
	 *            Position that identifies the grouping row that contains the
	 *            child.
	 * 
	 * @return Number of children in the given grouping row.
	 */
	public final int getChildrenCount(int groupPosition) {
		Vector board = (Vector) childLists.elementAt(groupPosition);

		return board.size();
	}

	/**
	 * Gets an ID that is unique among all rows (grouping or child) given the
	 * row's child and grouping IDs (see <code>getGroupId</code> and
	 * <code>getChildId</code>).
	 * 
	 * @param groupId
	 *            ID of the grouping associated with the child row for which
	 *            we're getting a combined ID.
	 * @param childId
	 *            ID of the child for which we're getting a combined ID.
	 * 
	 * @return Combined ID for this row. Must be unique among all rows (grouping
	 *         and child) displayed by this adapter.
	 */
	public final long getCombinedChildId(long groupId, long childId) {
		// Each group owns a block of maxChildCount + 1 IDs: the group row takes the first and its
		// children the rest. Example: with maxChildCount 3, group 2 is 8, its children are 9 to
		// 11, and group 3 is 12.
		return (maxChildCount + 1) * groupId + childId + 1;
	}

	/**
	 * Gets an ID that is unique among all rows (grouping or child) given the
	 * row's child and grouping IDs (see <code>getChildId</code> and
	 * <code>getGroupId</code>).
	 * 
	 * @param groupId
	 *            ID of the grouping associated with an expandable grouping for
	 *            which we're getting a combined ID.
	 * 
	 * @return Combined ID for this row. Must be unique among all rows (grouping
	 *         and child) displayed by this adapter.
	 */
	public final long getCombinedGroupId(long groupId) {
		// This is the first ID of the group's block; see getCombinedChildId.
		return (maxChildCount + 1) * groupId;
	}

	/**
	 * Gets a grouping row given the grouping's position.
	 * 
	 * @param groupPosition
	 *            Position of the grouping row.
	 * 
	 * @return Object representing the specified grouping row.
	 */
	public final Object getGroup(int groupPosition) {
		return groupTitles.elementAt(groupPosition);
	}

	/**
	 * Gets the number of grouping rows.
	 * 
	 * @return Number of grouping rows.
	 */
	public final int getGroupCount() {
		return groupTitles.size();
	}

	/**
	 * Gets an ID for a grouping row. The ID needs to be unique among grouping
	 * rows, but need not be unique among all rows. The combined ID (see
	 * <code>getCombinedGroupId</code>) must be unique among ALL rows (grouping
	 * and child).
	 * 
	 * @param groupPosition
	 *            Position of the group for which to return ID.
	 * 
	 * @return ID for the grouping row.
	 */
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView groupName = null;

		// A recycled view is reused only if it is a TextView; otherwise a new one is built.
		if (convertView == null || parent == null || !(convertView instanceof TextView)) {
			groupName = new TextView(AccountDialog.current);
		} else {
			groupName = (TextView) convertView;
		}

		groupName.setText((String) groupTitles.elementAt(groupPosition));
		groupName.setPadding(paddingLeft, paddingTop, 0, paddingTop);
		return groupName;
	}

	/**
	 * Indicates whether the child and grouping IDs are stable across changes to
	 * the underlying data.
	 * 
	 * @return <code>true</code> if the same ID always refers to the same
	 *         object, <code>false</code> if it does not.
	 */
	public final boolean hasStableIds() {
		// IDs come from positions, so the same ID can refer to a different row after a rebuild.
		return false;
	}

	/**
	 * Whether the child at the specified position is selectable.
	 * 
	 * @param groupPosition
	 *            Position of the group containing the child.
	 * @param childPosition
	 *            Position of the child within its group.
	 * 
	 * @return <code>true</code> if the child is selectable, <code>false</code>
	 *         if it is not.
	 */
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Indicates whether this adapter contains no data.
	 * 
	 * @return <code>true</code> if the adapter is empty, <code>false</code> if
	 *         it is not.
	 */
	public final boolean isEmpty() {
		// True only when there are no groups; a group with no children still counts as data.
		return groupTitles.size() == 0;
	}

	/**
	 * Called when a group is collapsed.
	 * 
	 * @param groupPosition
	 *            The group being collapsed.
	 */
	public final void onGroupCollapsed(int groupPosition) {
		// Expanded state is keyed by title, so groups with the same title share it.
		AccountDialog.expandedGroups.remove(getGroup(groupPosition));
	}

	/**
	 * Called when a group is expanded.
	 * 
	 * @param groupPosition
	 *            The group being expanded.
	 */
	public final void onGroupExpanded(int groupPosition) {
		AccountDialog.expandedGroups.put(getGroup(groupPosition), "1");
	}

	/**
	 * Registers an observer that will receive events when the
	 * underlying data changes.
	 * 
	 * @param observer
	 *            <code>DataSetObserver</code> that will receive event data.
	 */
	public final void registerDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * Unregisters an observer so that it will no longer
	 * receive events when the underlying data changes.
	 * 
	 * @param observer
	 *            <code>DataSetObserver</code> that will be removed.
	 */
	public final void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Object obj = getChild(groupPosition, childPosition);
		ImageView image = null;
		TextView tv = null;
		View layout = convertView;

		String name = null;
		String iconFiid = null;
		if (obj instanceof LPAccount) {
			name = ((LPAccount) obj).name;
			iconFiid = ((LPAccount) obj).fiid;
		} else if (obj instanceof LPFormFill) {
			name = ((LPFormFill) obj).profilename;
			iconFiid = "formfill";
		}

		// A null fiid falls back to the "blank" icon key.
		if (iconFiid == null) {
			iconFiid = "blank";
		}

		// A new row holds the image at index 0 and the text at index 1; the reuse branch depends
		// on that order.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			layout = (View) new LinearLayout(AccountDialog.current);
			((LinearLayout) layout).setPadding(paddingLeft, paddingTop, 0, paddingTop);
			((LinearLayout) layout).setOrientation(LinearLayout.HORIZONTAL);
			image = new ImageView(AccountDialog.current);
			image.setPadding(0, 0, iconPadding, 0);
			((LinearLayout) layout).addView((View) image);

			tv = new TextView(AccountDialog.current);
			((LinearLayout) layout).addView((View) tv);
		} else {
			layout = convertView;
			image = (ImageView) ((LinearLayout) layout).getChildAt(0);
			tv = (TextView) ((LinearLayout) layout).getChildAt(1);
		}

		// Recycled image views are remapped to the fiid of the row they now show.
		AccountDialog.imageSources.put(image, iconFiid);

		// When no bitmap is found, a bundled drawable is used instead. For sn accounts it is
		// picked by the note type read from the decrypted extra field.
		Bitmap img = LP.getIconBitmap(iconFiid);

		if (img != null) {
			image.setImageBitmap(img);
		} else {
			try {
				if (obj instanceof LPAccount) {
					if (((LPAccount) obj).sn) {
						String notetype = VaultClient.getNoteField("NoteType", VaultClient.decodeUtf8(VaultClient.current.decrypt(
								((LPAccount) obj).extra, true, LP.instance.getFolderKey((LPAccount) obj))));
						// Note types not listed here get blank_icon.
						if (notetype.equals("Bank Account")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("bankacct16")));
						} else if (notetype.equals("Credit Card")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("visa16")));
						} else if (notetype.equals("Database")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("database16")));
						} else if (notetype.equals("Driver's License")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("license16")));
						} else if (notetype.equals("Email Account")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("email16")));
						} else if (notetype.equals("Instant Messenger")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("im16")));
						} else if (notetype.equals("Membership")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId(
									"membership16")));
						} else if (notetype.equals("Passport")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId(
									"passport16")));
						} else if (notetype.equals("Server")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("server16")));
						} else if (notetype.equals("Social Security")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("ss16")));
						} else if (notetype.equals("Software License")) {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId(
									"softwarelicense16")));
						} else {
							image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId(
									"blank_icon")));
						}
					} else {
						image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("blank_icon")));
					}
				} else {
					image.setImageDrawable(LP.instance.getResources().getDrawable(LP.instance.getDrawableId("blank_icon")));
				}
			} catch (Resources.NotFoundException e) {
				// Never mind, just have no icon
			}
		}

		tv.setText(name);
		return layout;
	}
}
