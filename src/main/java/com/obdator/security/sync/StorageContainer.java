package com.obdator.security.sync;

import com.obdator.security.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the key information about storage containers that we get
 * from the Cloudbox storage server.  This class is used in combination with the 
 * JSON parser to access the cloud API.
 */
public class StorageContainer implements Comparable<StorageContainer> {

	// Define the different container types that we get from the server as well as an
	// additional "MYMOBILE" type to distinguish the device we are running on
	public static enum ContainerType {
		CLOUDBOX, SYNCHRONIZED, MYMOBILE, MOBILE, BACKUP, UNKNOWN
	}

	private String id;
	private String rootId;
	private String name;
	private String type;

	private boolean myDevice;
	private ContainerType containerType = ContainerType.UNKNOWN;

	/**
	 * Missing string fields become "". For BACKUP containers, the first non-empty "Hostname"
	 * attribute is appended, e.g. "Laptop" becomes "Laptop (HOST1)". Any parse error is printed
	 * and the plain name is kept.
	 */
	public StorageContainer(JSONObject data) {

		id = data.optString("ID", "");
		rootId = data.optString("RootID", "");
		name = data.optString("Name", "");
		type = data.optString("Type", "");
		// myDevice is still false here, so a MobileContainer maps to MOBILE until
		// setMyMobileFlag(true).
		containerType = getEnumType();

		if (getType() == ContainerType.BACKUP) {
			try {
				JSONObject attributes = data.getJSONObject("Attributes");
				JSONArray jAttributes = attributes.getJSONArray("results");

				for (int i = 0; i < jAttributes.length(); i++) {
					JSONObject jAttribute = jAttributes.getJSONObject(i);
					String attributeName = jAttribute.getString("Name");

					if ("Hostname".equals(attributeName)) {
						String value = jAttribute.getString("Value");
						if (value != null && value.length() > 0) {
							name = name + " (" + value + ")";
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matching ignores case. Cloudbox and Anywhere containers both map to CLOUDBOX, and
	 * unrecognised strings map to UNKNOWN.
	 */
	private ContainerType getEnumType() {

		ContainerType ret = ContainerType.UNKNOWN;

		if ("CloudboxContainer".equalsIgnoreCase(type)
				|| "AnywhereContainer".equalsIgnoreCase(type)) {
			ret = ContainerType.CLOUDBOX;
		} else if ("BackupContainer".equalsIgnoreCase(type)) {
			ret = ContainerType.BACKUP;
		} else if ("SynchronizedContainer".equalsIgnoreCase(type)) {
			ret = ContainerType.SYNCHRONIZED;
		} else if ("MobileContainer".equalsIgnoreCase(type)) {
			ret = myDevice ? ContainerType.MYMOBILE : ContainerType.MOBILE;
		}

		return ret;
	}

	public void setMyMobileFlag(boolean value) {
		myDevice = value;
		// Recomputed because the mobile mapping depends on myDevice.
		containerType = getEnumType();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRootId() {
		return rootId;
	}

	public ContainerType getType() {
		return containerType;
	}

	/**
	 * Used for sort order
	 * The CloudDrive must always appear first, followed by other Containers,
	 * weighting by the Container's Type
	 */

	private ContainerType getTypeForComparisons() {
		ContainerType comparisonType = containerType;

		// treat MYMOBILE/MOBILE the same way
		if (comparisonType == ContainerType.MYMOBILE) {
			comparisonType = ContainerType.MOBILE;
		}

		return comparisonType;
	}

	public int getIconId() {

		// UNKNOWN keeps 0, meaning no drawable.
		int ret = 0;

		switch (containerType) {
		case CLOUDBOX:
			ret = R.drawable.sync_cont_cloudbox;
			break;
		case MYMOBILE:
			ret = R.drawable.sync_cont_mymobile;
			break;
		case MOBILE:
			ret = R.drawable.sync_cont_mobile;
			break;
		case SYNCHRONIZED:
			ret = R.drawable.sync_cont_synced;
			break;
		case BACKUP:
			ret = R.drawable.sync_cont_backup;
			break;
		}

		return ret;

	}

	/**
	 * If only this container is CLOUDBOX, the result is -1; two CLOUDBOX containers compare by name.
	 */
	@Override
	public int compareTo(StorageContainer another) {

		int compare;

		// short cut for CLOUDDRIVE container
		if (getType() == ContainerType.CLOUDBOX && another.getType() != ContainerType.CLOUDBOX) {
			// CLOUDBOX
			// We are < another
			compare = -1;
		} else if (another.getType() == ContainerType.CLOUDBOX && getType() != ContainerType.CLOUDBOX) {
			compare = 1;
		} else {
			// Order follows the ContainerType declaration order, so reordering the enum changes
			// the sort. Equal types fall back to lower-cased names.
			compare = getTypeForComparisons().compareTo(another.getTypeForComparisons());
			if (compare == 0) {

				String myName = (name == null) ? "" : name.toLowerCase();
				String theirName = (another.name == null) ? "" : another.name.toLowerCase();
				compare = myName.compareTo(theirName);
			}
		}

		return compare;
	}
}
