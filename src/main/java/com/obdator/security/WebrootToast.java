package com.obdator.security;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

//**************************************************************************************************
// WebrootToast
//**************************************************************************************************
// Creates Android Toast messages with Webroot styling.
//**************************************************************************************************

public class WebrootToast
{
   //-----------------------------------------------------------------------------------------------
   // Constructor
   //-----------------------------------------------------------------------------------------------
   
   private WebrootToast()
   {
   }

   //-----------------------------------------------------------------------------------------------
   // Public methods
   //-----------------------------------------------------------------------------------------------
   
   /**
    * Make a standard toast that just contains a text view.
    *
    * @param context
    *            The context to use. Usually your android.app.Activity object.
    * @param resId
    *            The resource id of the string resource to use. Can be formatted text.
    * @param duration
    *            How long to display the message. Either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
    * @see Toast.makeText(Context context, int resId, int duration)
    * @return Toast
    */
   public static Toast makeText(Context context, int resId, int duration)
   {
      // Takes the text with getText rather than getString, so styled text in the resource is kept.
      return makeText(context, context.getText(resId), duration);
   }

   /**
    * Make a standard toast that just contains a text view.
    *
    * @param context
    *            The context to use. Usually your android.app.Activity object.
    * @param text
    *            The text to show. Can be formatted text.
    * @param duration
    *            How long to display the message. Either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
    * @see Toast.makeText(Context context, CharSequence text, int duration)
    * @return Toast
    */
   public static Toast makeText(Context context, CharSequence text, int duration)
   {
      // Builds an unshown toast from R.layout.webroot_toast. That layout must contain a TextView
      // with id text, or findViewById returns null.
      LayoutInflater inflater =
         (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Inflated with no parent, so the layout's root parameters are not applied.
      View layout = inflater.inflate(R.layout.webroot_toast, null);

      TextView textview = (TextView)layout.findViewById(R.id.text);
      textview.setText(text);

      Toast toast = new Toast(context);
      // Anchored at the bottom of the screen with no x or y offset.
      toast.setGravity(Gravity.BOTTOM, 0, 0);
      toast.setView(layout);
      return toast;
   }

   /**
    * Show a toast a certain number of times. Useful when you want to show a toast for an extended
    * period of time. Each toast is shown with Toast.LENGTH_LONG. If count is set to zero or a
    * negative number then it will show the toast only once with Toast.LENGTH_SHORT.
    * 
    * @param context
    *           The context to use. Usually your android.app.Activity object.
    * @param strResId
    *           The string resource to use. Can be formatted text.
    * @param count
    *           Number of times to display the toast.
    */
   public static void showLongToast(Context context, int strResId, int count)
   {
      // Resolves the resource with getString, so the text passed on is a plain String.
      showLongToast(context, context.getString(strResId), count);
   }
   
   /**
    * Show a toast a certain number of times. Useful when you want to show a toast for an extended
    * period of time. Each toast is shown with Toast.LENGTH_LONG. If count is set to zero or a
    * negative number then it will show the toast only once with Toast.LENGTH_SHORT.
    * 
    * @param context
    *           The context to use. Usually your android.app.Activity object.
    * @param strToDiplay
    *           The text to show. Can be formatted text.
    * @param count
    *           Number of times to display the toast.
    */
   public static void showLongToast(Context context, String strToDiplay, int count)
   {
      // The toasts are posted back to back. Android queues toasts, so they show one after another;
      // for example, a count of 3 keeps the message up for three toast lengths.
      int duration;
      if (count < 1)
      {
         // If count is set to zero or a negative number then it will show the toast only once with
         // Toast.LENGTH_SHORT
         count = 1;
         duration = Toast.LENGTH_SHORT;
      }
      else
      {
         // Otherwise each toast is shown with Toast.LENGTH_LONG.
         duration = Toast.LENGTH_LONG;
      }

      for (int index = 0; index < count; index++)
      {
         // Create a custom toast view object.
         WebrootToast.makeText(context, strToDiplay, duration).show();
      }
   }
}
