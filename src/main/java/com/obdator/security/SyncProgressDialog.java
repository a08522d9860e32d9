package com.obdator.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class uses reflection to allow configuring the progress dialog bar.
 *
 */
public class SyncProgressDialog extends ProgressDialog {

	/**
	 * @param context
	 */
	public SyncProgressDialog(Context context) {
		super(context);
	} // SyncProgressDialog()

	/**
	 * Set the progress number visibility.
	 *
	 * @param visibility the visibility. Use android.view.View.VISIBLE, INVISIBLE, GONE.
	 */
	public void setNumberVisibility(int visibility) {
		try {
			// This reads ProgressDialog's private field by name. If the field is absent on a
			// platform, the exception is ignored and nothing changes.
			Field f = ProgressDialog.class.getDeclaredField("mProgressNumber");
			if (!f.isAccessible()) {
				f.setAccessible(true);
			}
			// The field may still be null before the dialog's views are created; in that case
			// nothing is changed.
			View tv = (View)f.get(this);
			if (tv != null) {
				tv.setVisibility(visibility);
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	} // setNumberVisibility()

	/**
	 * Sets the format in which the progress number will be displayed.
	 *
	 * @param newFormat The new progress number format
	 */
	public void setNumberFormat(String newFormat) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}

		try {
			// The method is looked up on ProgressDialog itself and invoked by reflection. If it is
			// missing or throws, the call quietly does nothing.
			Method setNumberProgressFormatMethod = ProgressDialog.class.getDeclaredMethod("setProgressNumberFormat", String.class);
			if (!setNumberProgressFormatMethod.isAccessible()) {
				setNumberProgressFormatMethod.setAccessible(true);
			}
			setNumberProgressFormatMethod.invoke(this,  newFormat);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	} // setNumberFormat()
}
