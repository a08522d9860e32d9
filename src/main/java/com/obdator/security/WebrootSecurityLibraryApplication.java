package com.obdator.security;

import android.app.Application;
import android.content.Context;

//**************************************************************************************************
//WebrootSecurityLibraryApplication
//**************************************************************************************************
//Extends an Android application and stores the application context so it can be referenced
//throughout the library without having to pass it to the methods.
//**************************************************************************************************

public class WebrootSecurityLibraryApplication extends Application
{
   //-----------------------------------------------------------------------------------------------
   // Member variables
   //-----------------------------------------------------------------------------------------------
   
   private static WebrootSecurityLibraryApplication m_appInstance;

   /**
    * The check is a case-insensitive suffix match on the package name. For example,
    * "com.example.appFree" counts as free.
    */
   public boolean isFreeVersion()
   {
      String packageName = getPackageName();
      Log.d("WebrootSecurity", packageName);
      if (packageName.toLowerCase().endsWith("free"))
      {
         return true;
      }
      return false;
   }

   //-----------------------------------------------------------------------------------------------
   // Public methods
   //-----------------------------------------------------------------------------------------------
   
   public WebrootSecurityLibraryApplication()
   {
      // The instance is stored when Android constructs the Application. Before that, getContext
      // returns null.
      m_appInstance = this;
   }
   
   /**
    * Returns the Application itself, typed as a Context.
    */
   public static Context getContext()
   {
      return m_appInstance;
   }
}
