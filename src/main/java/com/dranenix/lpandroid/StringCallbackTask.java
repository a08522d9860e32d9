/*
 * Base for string callbacks; running it directly delivers a null result to onResult.
 */
package com.dranenix.lpandroid;

abstract class StringCallbackTask implements Runnable {
   abstract void onResult(String result);

   @Override
   public void run() {
      this.onResult((String)null);
   }
}
