/*
 * Gates engine use behind a static flag: isLicensed returns true once initialize has run or once
 * isWebrootApp matches the app's signing certificates. isWebrootApp reads the certificates from
 * the installed package file through CertExtractor. It compares each checksum with the debug or
 * release fingerprint, chosen by the app's debuggable flag. A match also sets the flag, so later
 * checks skip extraction.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class WRLicenseManager
{
	public static final String WR_CERT_FINGERPRINT_DEBUG		= "5a543a348c3cb57f72a26943f03f1f94";
	public static final String WR_CERT_FINGERPRINT_RELEASE		= "a895ed88821e7597ac9b8e4d7394d457";
	/**
	 * Shared by all three methods; set by initialize or a fingerprint match and never cleared.
	 */
	private static boolean m_initialized = false;
	
	/* subclass for exceptions during the license check */
	public static class WRLicenseManagerException extends Exception
	{
		WRLicenseManagerException(String message)
		{
			super(message);
		}
	};
	
	public static class WRLicenseManagerUninitialized extends WRLicenseManagerException
	{
		WRLicenseManagerUninitialized(String message)
		{
			super(message);
		}
	};
	
	/**
	 * The keycode is not read, so any call marks the manager initialized.
	 */
	public static void initialize(String keycode)
	{
		// ToDo:  actually use keycode
		m_initialized = true;
	}
	
	public static boolean isLicensed(Context context) throws WRLicenseManagerUninitialized 
	{
		// returns true once the license manager is initialized or the app carries a Webroot certificate
		
		if( !m_initialized )
		{
			// Failure surfaces only as the exception below; this method never returns false.
			if( false == isWebrootApp(context) )
			{
				// the engine is used without initializing the license manager
				throw new WRLicenseManagerUninitialized("Engine not initialized");
			}
		}
		return true;
	}

	public static boolean isWebrootApp(Context context)
	{
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		if( null != pm )
			try {
				// An unknown package name lands in the empty catch, leaving result false.
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
				String src = ai.sourceDir;
				ArrayList<Cert> certs = CertExtractor.getCerts(src);
				
				if( certs.size() > 0 )
				{
					// The loop keeps going after a match; any single matching certificate yields
					// true.
					for(int x=0; x < certs.size(); x++ )
					{
                        boolean debugMode = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
                        
                        if( debugMode )
                        {
							if( certs.get(x).getCertChecksum().equalsIgnoreCase(WRLicenseManager.WR_CERT_FINGERPRINT_DEBUG) )
							{
								m_initialized = true;
								result = true;
							}
                        }
                        else
                        {
							if( certs.get(x).getCertChecksum().equalsIgnoreCase(WRLicenseManager.WR_CERT_FINGERPRINT_RELEASE) )
							{
								m_initialized = true;
								result = true;
							}
                        }
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		
		return result;
	}
}
