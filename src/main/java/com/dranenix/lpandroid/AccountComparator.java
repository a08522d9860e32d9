/*
 * Orders LPAccount objects for sorting: by LP.compareAccounts when built with custom set to true,
 * otherwise by name ignoring case, so "bank" ties with "Bank".
 */
package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

import java.util.Comparator;

final class AccountComparator implements Comparator {
	private LP activity;
	private boolean useCustomOrder;
	
	AccountComparator(LP lp, boolean custom) {
		activity = lp;
		useCustomOrder = custom;
	}

	@Override
	public final int compare(Object arg0, Object arg1) {
		if (useCustomOrder)
			return LP.compareAccounts((LPAccount) arg0, (LPAccount) arg1);

		return ((LPAccount) arg0).name.compareToIgnoreCase(((LPAccount) arg1).name);
	}
}
