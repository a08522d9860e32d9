/*
 * Walks every ImageView key in AccountDialog.imageSources, looks up an icon bitmap by the stored
 * source string and sets it on the view. A view whose bitmap is still null keeps its current image
 * until a later run finds one.
 */
package com.dranenix.lpandroid;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Enumeration;

final class ImageRefreshTask implements Runnable {
   @Override
   public final void run() {
      Enumeration i = AccountDialog.imageSources.keys();
      while(i.hasMoreElements()) {
         ImageView v = (ImageView)i.nextElement();
         Bitmap b = LP.getIconBitmap((String)AccountDialog.imageSources.get(v));
         if(b != null) {
            v.setImageBitmap(b);
         }
      }

   }
}
