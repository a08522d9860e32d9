package com.dranenix.lpandroid;

import com.dranenix.SharedFolder;

import java.util.Comparator;

final class AccountNameComparator implements Comparator {
   private AccountDialog owner;

   AccountNameComparator(AccountDialog owner) {
      this.owner = owner;
   }

   @Override
   public final int compare(Object lhs, Object rhs) {
      // Compares names without case. Both arguments must be SharedFolder with non-null names.
      return ((SharedFolder)lhs).name.compareToIgnoreCase(((SharedFolder)rhs).name);
   }
}
