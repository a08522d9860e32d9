/*
 * Wraps android.util.Log with four overloads per level (message; message and Throwable; tag and
 * message; all three), using TAG when no tag is given. The engine's Logging class extends this
 * class, so its calls land here too.
 */
package com.obdator.security;

/**
 * The program's log: each level takes a message, optionally a tag before it and a Throwable
 * after it, and writes through android.util.Log.
 */
public class Log
{
   /**
    * The tag used by every overload that takes no tag.
    */
   public static final String TAG = "Security";

   /**
    * String.valueOf turns a null message into the text "null", so null never reaches
    * android.util.Log.
    */
   public static void v(String msg) { android.util.Log.v(TAG, String.valueOf(msg)); }
   public static void v(String msg, Throwable t) { android.util.Log.v(TAG, String.valueOf(msg), t); }
   /**
    * Two Strings mean tag then message: v("x", "y") logs "y" under tag "x", not the message "x".
    */
   public static void v(String tag, String msg) { android.util.Log.v(tag, String.valueOf(msg)); }
   public static void v(String tag, String msg, Throwable t) { android.util.Log.v(tag, String.valueOf(msg), t); }

   public static void d(String msg) { android.util.Log.d(TAG, String.valueOf(msg)); }
   public static void d(String msg, Throwable t) { android.util.Log.d(TAG, String.valueOf(msg), t); }
   public static void d(String tag, String msg) { android.util.Log.d(tag, String.valueOf(msg)); }
   public static void d(String tag, String msg, Throwable t) { android.util.Log.d(tag, String.valueOf(msg), t); }

   public static void i(String msg) { android.util.Log.i(TAG, String.valueOf(msg)); }
   public static void i(String msg, Throwable t) { android.util.Log.i(TAG, String.valueOf(msg), t); }
   public static void i(String tag, String msg) { android.util.Log.i(tag, String.valueOf(msg)); }
   public static void i(String tag, String msg, Throwable t) { android.util.Log.i(tag, String.valueOf(msg), t); }

   public static void w(String msg) { android.util.Log.w(TAG, String.valueOf(msg)); }
   public static void w(String msg, Throwable t) { android.util.Log.w(TAG, String.valueOf(msg), t); }
   public static void w(String tag, String msg) { android.util.Log.w(tag, String.valueOf(msg)); }
   public static void w(String tag, String msg, Throwable t) { android.util.Log.w(tag, String.valueOf(msg), t); }

   /**
    * Errors take the same four forms; pass the Throwable last so its stack trace is logged with
    * the message.
    */
   public static void e(String msg) { android.util.Log.e(TAG, String.valueOf(msg)); }
   public static void e(String msg, Throwable t) { android.util.Log.e(TAG, String.valueOf(msg), t); }
   public static void e(String tag, String msg) { android.util.Log.e(tag, String.valueOf(msg)); }
   public static void e(String tag, String msg, Throwable t) { android.util.Log.e(tag, String.valueOf(msg), t); }
}
