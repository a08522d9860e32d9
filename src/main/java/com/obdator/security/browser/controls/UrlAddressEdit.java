/*
 * An EditText that turns a touch-down on its right or left icon into a click: it plays the click
 * sound, calls an AddressActionListener and cancels the event. Which right-side callback fires
 * depends on whether rightIconDrawable is the same object as the primary or the secondary
 * drawable. All other touches get normal EditText handling.
 */
package com.obdator.security.browser.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.EditText;

public class UrlAddressEdit extends EditText {

    /**
     * Extra pixels accepted on each side of an icon, so that near misses still count as a click.
     */
    private final int touchSlop = 10;
    private Drawable secondaryIconDrawable = null;
    private Drawable primaryIconDrawable = null;
    private Drawable leftIconDrawable = null;
    private AddressActionListener listener = null;
    private Drawable rightIconDrawable = null;
    private boolean leftIconEnabled = false;

    public UrlAddressEdit(Context context) {
        super(context);
    }

    public UrlAddressEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlAddressEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(final AddressActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Adds getLeft() so x is in the parent's coordinates, matching the getLeft() and
            // getRight() edges used below; a touch at 5 in a view whose left is 20 gives x = 25.
            final int x = (int) event.getX() + getLeft();

            if ((rightIconDrawable != null) && (listener != null)) {
                    Rect bounds = rightIconDrawable.getBounds();
                    int right = getRight() - getPaddingRight();
                    // With getRight() 500, right padding 10 and a 40-pixel icon, right is 490, so
                    // any x from 440 to 500 hits.
                    if (x >= (right - bounds.width() - touchSlop) && x <= (right + touchSlop)) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        // This is an identity comparison; a right icon that matches neither
                        // drawable still plays the sound and cancels the touch, but fires no
                        // callback.
                        if (rightIconDrawable == primaryIconDrawable) {
                            listener.onPrimaryIconClick();
                        } else {
                            if (rightIconDrawable == secondaryIconDrawable) {
                                listener.onSecondaryIconClick();
                            }
                        }
                        // Cancelling stops EditText from acting on this touch, and returning false
                        // on a down event means later events of the gesture do not reach this
                        // view.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return handled;
                    }
            }

            // The left icon counts only while leftIconEnabled is set; its hit zone spans the icon
            // width after the left padding, plus touchSlop on each side.
            if ((leftIconDrawable != null) && (leftIconEnabled)) {

                final Rect bounds = leftIconDrawable.getBounds();
                final int left = getLeft() + getPaddingLeft();
                final int right = left + bounds.width();

                if (x >= (left - touchSlop) && x <= (right + touchSlop)) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        listener.onLeftIconClick();
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return handled;
                }
            }
        }

        // Other actions, and touch-downs outside both icons, get normal EditText handling.
        handled = super.onTouchEvent(event);
        return handled;
    }
}
