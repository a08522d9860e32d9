/*
 * Builds toasts from a custom layout anchored at the bottom of the screen, from a string resource
 * or text, and can queue the same text several times.
 */
package com.obdator.security;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.full.R;

public class Toaster {
    public static Toast createToast(Context context, int resId, int duration) {
        return createToast(context, context.getText(resId), duration);
    }

    public static Toast createToast(Context context, CharSequence message, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's own layout parameters from the XML are not
        // applied.
        View layout = inflater.inflate(R.layout.webroot_toast, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(layout);
        return toast;
    }

    /**
     * The third argument is used as a repeat count, not a duration: Toast.LENGTH_LONG (1) shows
     * one long toast and Toast.LENGTH_SHORT (0) shows one short toast.
     */
    public static void showToast(Context context, int resId, int duration) {
        showToastRepeatedly(context, context.getString(resId), duration);
    }

    /**
     * A repeatCount of 3 queues the same toast three times back to back. Values
     * below 1 show it once.
     */
    public static void showToastRepeatedly(Context context, String text, int repeatCount) {
        // A count of 1 or more always uses the long length; only the clamped case uses the short
        // one.
        int toastLength = Toast.LENGTH_LONG;
        if (repeatCount < 1) {
            repeatCount = 1;
            toastLength = Toast.LENGTH_SHORT;
        }
        for (int shown = 0; shown < repeatCount; shown++) {
            createToast(context, text, toastLength).show();
        }
    }
}
