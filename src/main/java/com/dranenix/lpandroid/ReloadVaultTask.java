/*
 * Uploads the current AbstractVault's encrypted key, accounts, folder list and shared folders by
 * passing those fields of AbstractVault.current to its own uploadVault.
 */
package com.dranenix.lpandroid;

final class ReloadVaultTask implements Runnable {
   private AddFieldClickListener owner;

   ReloadVaultTask(AddFieldClickListener owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      com.dranenix.AbstractVault.current.uploadVault(com.dranenix.AbstractVault.current.encryptedKey, com.dranenix.AbstractVault.current.accounts, com.dranenix.AbstractVault.current.folderList, com.dranenix.AbstractVault.current.sharedFolders);
   }
}
