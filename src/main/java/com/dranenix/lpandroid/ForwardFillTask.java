/*
 * Opens the save-site dialog through the receiver's lastPass. It passes the title, URL, username,
 * host name and action held on the receiver.
 */
package com.dranenix.lpandroid;

final class ForwardFillTask implements Runnable {
   private SaveSiteReceiver owner;

   ForwardFillTask(SaveSiteReceiver owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.lastPass.showSaveSiteDialog(owner.title, owner.url, owner.username, owner.hostName, owner.action);
   }
}
