package com.dranenix.lpandroid;

import com.dranenix.AccountMeta;

import java.util.Comparator;

final class AccountNameComparator implements Comparator {
   private AccountDialog owner;

   AccountNameComparator(AccountDialog owner) {
      this.owner = owner;
   }

   @Override
   public final int compare(Object lhs, Object rhs) {
      // Compares names without case. Both arguments must be AccountMeta with non-null names.
      return ((AccountMeta)lhs).name.compareToIgnoreCase(((AccountMeta)rhs).name);
   }
}
