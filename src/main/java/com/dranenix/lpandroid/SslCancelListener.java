/*
 * Dialog button that answers an SSL error by calling cancel on the given SslErrorHandler, which
 * stops the WebView from loading the page.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslCancelListener implements DialogInterface.OnClickListener {
   private BrowserWebViewClient owner;
   private SslErrorHandler handler;

   SslCancelListener(BrowserWebViewClient owner, SslErrorHandler handler) {
      this.owner = owner;
      this.handler = handler;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.handler.cancel();
   }
}
