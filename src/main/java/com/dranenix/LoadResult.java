package com.dranenix;

import java.util.Vector;

/**
 * What parseVault reads out of a vault blob, for VaultLoader to apply.
 */
final class LoadResult {
	Vector accounts;
	Vector formFills;
	Vector extraList;
	Vector sharedFolders;
	int count = -1;
	int trialDays = -1;
	String notes;
	String errorMessage;
	boolean dirty2, deleted, authenticated, isShared, isExpired, isPrivate, isReadOnly, isHidden;
}
