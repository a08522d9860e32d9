/*
 * Dialog button that answers an SSL error by calling proceed on the given SslErrorHandler, so the
 * WebView goes on loading the page despite the certificate error.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslProceedListener implements DialogInterface.OnClickListener {
   private BrowserWebViewClient owner;
   private SslErrorHandler handler;

   SslProceedListener(BrowserWebViewClient owner, SslErrorHandler handler) {
      this.owner = owner;
      this.handler = handler;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.handler.proceed();
   }
}
