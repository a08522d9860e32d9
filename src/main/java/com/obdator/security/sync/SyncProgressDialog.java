/*
 * Extends the platform progress dialog with two helpers that reach ProgressDialog members through
 * reflection: one shows or hides the progress number view, the other sets the format of that
 * number text.
 */
package com.obdator.security.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SyncProgressDialog extends ProgressDialog
{

	public SyncProgressDialog(Context context)
	{
		super(context);
	}


	
	/**
	 * Reads the private mProgressNumber field and sets the visibility of the view it holds; if the
	 * field is missing, unreadable or null, the call does nothing.
	 */
	public void setNumberVisibility(int visibility)
	{
		try {
		    Field progressNumberField = ProgressDialog.class.getDeclaredField("mProgressNumber");
		    //field not accessible, want to unlock it
		    if (!progressNumberField.isAccessible()) 
		    	progressNumberField.setAccessible(true);  
		    
		    View tv = (View) progressNumberField.get(this);
					   
		    //this var is a TextView
		    if (tv != null)
		    	tv.setVisibility(visibility);  
			
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}	    		
	}

	/**
	 * Looks up setProgressNumberFormat by reflection and calls it with the given format; if the
	 * lookup or the call fails, the format stays as it was.
	 */
	public void setNumberFormat(String newFormat)
	{
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    }
	       
	    try {

	        Method setNumberProgressFormatMethod = ProgressDialog.class.getDeclaredMethod("setProgressNumberFormat", String.class);              

	        //method not accessible, want to unlock it
	        if (!setNumberProgressFormatMethod.isAccessible()) 
	        	setNumberProgressFormatMethod.setAccessible(true);  
	        
	        setNumberProgressFormatMethod.invoke(this, newFormat);

	    } catch (NoSuchMethodException e) {
	    } catch (InvocationTargetException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (IllegalAccessException e) {
	    }

	}
	
}
