/*
 * Lists the device's current network connections and, when one is tapped, looks up its remote
 * address with an XML geo-IP service and shows the result. updateUI asks PrivacyAuditNetworkHelper
 * for entries filtered by this app's own pid, and refreshList turns each into a NetworkEntryLayout
 * row whose netTable view carries the entry as its tag. A tap reaches onItemClickHandler, which
 * filters local addresses through safeIP, shows a cancellable progress dialog and starts a
 * QueryWhois thread. That thread parses the reply with WhoisSAX, stores the text and coordinates
 * in shared fields and in cacheWhois, then signals EventHandler, which shows the dialog on the UI
 * thread.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrivacyAuditNetworkActivity extends BaseActivity
{
	/**
	 * Static views and data are reassigned by each onCreate and updateUI, so they always point at
	 * the latest activity instance's layout.
	 */
	private static PackageManager m_packageManager;
	private static LinkedList<PrivacyAuditNetworkHelper.NetInfoEntry> m_netInfo = null;
	private static LinearLayout m_list = null;
	private static TextView m_empty = null;
	
	private Context m_progressDialogContext = null;
	private ProgressDialog m_progressDialog = null;
	/**
	 * Built in onCreate on the UI thread, so messages from the worker thread are handled there.
	 */
	private EventHandler m_whoisEventHandler = null;
	private QueryWhois m_whoisQueryThread = null;
	/**
	 * Negative until getMyPid finds this app's process; the found pid is then reused.
	 */
	private int m_myPid = -1;
	/**
	 * m_whoisMsg, m_longitude and m_latitude are written by QueryWhois and read by showWhoisResult
	 * after the handler message arrives.
	 */
	private String m_whoisMsg = null;
	private double m_longitude = 0;
	private double m_latitude = 0;
	private AlertDialog.Builder m_whoisAlert = null;
	/**
	 * Set in onDestroy so a late worker message does not open a dialog on a finished activity.
	 */
	private boolean m_destroyed = false;
	/**
	 * Keyed by the queried IP string; reads and writes lock cacheMonitor because worker threads
	 * share the map.
	 */
	private final HashMap<String,CachedQuery> cacheWhois = new HashMap<String, CachedQuery>();
	private final Object cacheMonitor = new Object(); 
	
	// ////////////////////////////////////////////////////////////////////////////
	// //// Activity Overrides
	// ////////////////////////////////////////////////////////////////////////////
	// Called when activity is created; load UI
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_audit_network);
		setupBreadCrumbs();
		setupButtonBar();
		setupStatusBar();
		m_packageManager = getPackageManager();
		m_progressDialogContext = this;
		m_whoisEventHandler = new EventHandler();
		m_list = (LinearLayout)findViewById(R.id.networklist);
		m_empty = (TextView)findViewById(R.id.empty);
	}

	// Called when activity is paused
	@Override
	public void onPause()
	{
		// Dismissing here keeps the progress dialog from outliving the visible window; a result
		// arriving later still shows its dialog unless the activity was destroyed.
		dismissProgressDialog();
		super.onPause();
	}

	// Called upon resumption of activity.
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume keeps the list current after returning to the screen.
		updateUI();
	}

	// Called when activity is destroyed
	@Override
	public void onDestroy()
	{
		m_destroyed = true;
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// // UI Routines
	// ////////////////////////////////////////////////////////////////////////////
	private void updateUI()
	{
		// collect and display the current network connections
		PrivacyAuditNetworkHelper.dumpNetworkInfo(getMyPid());
		m_netInfo = PrivacyAuditNetworkHelper.getNetInfoEntries();
		refreshList();
	}
	
	private void refreshList()
	{
		// The empty-state text is shown only when the helper returned no entries.
		if(m_netInfo.size() == 0)
		{
			m_empty.setVisibility(TextView.VISIBLE);
		}
		else
		{
			m_empty.setVisibility(TextView.GONE);
		}
		// Child 0 is kept and every row after it is removed; with 5 children, 4 views are removed
		// starting at index 1.
		if(m_list.getChildCount() > 1)
		{
			m_list.removeViewsInLayout(1, (m_list.getChildCount() - 1));
		}
		Iterator<PrivacyAuditNetworkHelper.NetInfoEntry> itr = m_netInfo.listIterator();
		while(itr.hasNext())
		{
			NetworkEntryLayout ne = new NetworkEntryLayout(m_list.getContext());
			PrivacyAuditNetworkHelper.NetInfoEntry ni = itr.next();
			ne.setParameters(ni);
			// Rows are added in the order the helper returned them.
			ne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			m_list.addView(ne);
		}
	}
	
	private void showWhoisResult()
	{
		m_whoisAlert = new AlertDialog.Builder(this);
		m_whoisAlert.setTitle("Whois");
		m_whoisAlert.setMessage(m_whoisMsg);
		// The map button is offered only when a coordinate is non-zero, so failed queries, which
		// set both to 0, get just the dismiss button.
		if((m_latitude != 0) || (m_longitude != 0))
		{
			m_whoisAlert.setPositiveButton(R.string.appinspector_network_monitor_pinpoint, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Locale.US keeps a dot as decimal separator; latitude 48.1 and longitude 11.5
					// give "+48.100000,+11.500000".
					String coordinates = String.format(Locale.US, "+%f,+%f",m_latitude, m_longitude);
					Uri uri = Uri.parse("http://maps.google.com/maps?q=" + coordinates + "(" + getString(R.string.appinspector_network_monitor_approximate_location) + ")&iwloc=A&hl=en");
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(launchBrowser);
				}
			});			
		}
		m_whoisAlert.setNegativeButton(R.string.appinspector_network_monitor_dismiss, null);
		m_whoisAlert.show();		
	}
	
	private int getMyPid()
	{
		// The process list is scanned only until the pid is found; if no process lists this
		// package, the field stays -1 and the next call scans again.
		if(m_myPid < 0)
		{
			String myself = getPackageName();
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for(ActivityManager.RunningAppProcessInfo ai : am.getRunningAppProcesses())
			{
				for(String pkg : ai.pkgList)
				{
					if(myself.equalsIgnoreCase(pkg))
					{
						m_myPid = ai.pid;
						return m_myPid;
					}
				}
			}
		}
		return m_myPid;
	}
		
	/**
	 * Returns the app label for a process or package name, falling back to packages registered for
	 * the UID, then to "System" for UID 0, otherwise the bare package name.
	 */
	private String getAppInfo(String AppName, int uid)
	{
		PackageInfo appPackageInfo = null;
		String PackageName;
		
		// For "com.example:remote" the lookup uses "com.example".
		if(AppName.contains(":"))
		{
			// Strip the process suffix after ':'
			PackageName = AppName.substring(0, (AppName.indexOf(":")));
		}
		else
		{
			PackageName = AppName;
		}

		try
		{
			appPackageInfo = m_packageManager.getPackageInfo(PackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
		}
			
		// UID 0 is never looked up here, so it reaches the "System" label.
		if((appPackageInfo == null) && (uid > 0))
		{
			// fall back to the packages registered for the UID
			String[] subPackageName = m_packageManager.getPackagesForUid(uid);
			if(subPackageName != null)
			{
				for(int PackagePtr = 0; PackagePtr < subPackageName.length; PackagePtr++)
				{
					if(subPackageName[PackagePtr] != null)
					{
						try
						{
							appPackageInfo = m_packageManager.getPackageInfo(subPackageName[PackagePtr], 0);
							// Setting the counter to the array length ends the loop after the
							// first package that resolves.
							PackagePtr = subPackageName.length;
						}
						catch (PackageManager.NameNotFoundException e) 
						{
						}
					}
				}
			}
		}		
		return (appPackageInfo != null) ? appPackageInfo.applicationInfo.loadLabel(m_packageManager).toString() : (uid == 0) ? "System" : PackageName;
	}
	
	private boolean safeIP(String ip)
	{
		boolean isSafe = false;

		if(ip.equals("0.0.0.0"))
		{
			isSafe = true;
		}
		else if(ip.startsWith("127.") || ip.equals("1"))
		{
			// Local connections need no lookup
			AlertDialog.Builder Alert = new AlertDialog.Builder(this);
			Alert.setTitle("localhost IP - safe");
			Alert.setMessage("local connection");
			Alert.show();
		
			isSafe = true;
		}
		else if(ip.equals("88.198.156.18"))
		{
			// Known address: show a notice instead of querying it
			AlertDialog.Builder Alert = new AlertDialog.Builder(this);
			Alert.setTitle(getString(R.string.appinspector_network_monitor_whois_dlg));
			Alert.setMessage(getString(R.string.appinspector_network_monitor_whois_dlg2));
			Alert.show();
		
			isSafe = true;
		}
		
		return(isSafe);
	}
	
	/**
	 * Safe to call repeatedly: the field is cleared so a second call does nothing.
	 */
	private void dismissProgressDialog()
	{
		if(m_progressDialog != null)
		{
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}
	
	public void onItemClickHandler(View v)
	{
		if(v != null)
		{
			// The tag is the NetInfoEntry stored by NetworkEntryLayout.setParameters; views
			// without one are ignored.
			PrivacyAuditNetworkHelper.NetInfoEntry ni = (PrivacyAuditNetworkHelper.NetInfoEntry)v.getTag();
			if(ni != null)
			{
				String remoteIP = ni.remoteip;
				
				// Allow localhost 
				if(safeIP(remoteIP) == false)
				{
					// For tcp6 rows the IPv4 field may be unusable, so the IPv6 text is reduced
					// and checked again by safeIP.
					if(ni.tcp6flag)
					{
						// tcp6 may contain ipv4 in form ::FFFF:<ipv4>, attempt to strip out
						remoteIP = ni.remoteip6.replaceFirst("FFFF:","").replaceFirst("::", "");
					}
					if(safeIP(remoteIP) == false)
					{
						m_progressDialog = ProgressDialog.show(m_progressDialogContext,
								getString(R.string.appinspector_network_monitor_dlg_querying),
								getString(R.string.appinspector_network_monitor_dlg_wait), true);
						m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								try
								{
									// Cancelling stops the worker; exceptions, including a thread
									// that was never created, are swallowed.
									m_whoisQueryThread.forceStop();
								}
								catch(Exception e){}
							}
						});
						m_progressDialog.setCancelable(true);					
						m_whoisQueryThread = new QueryWhois(remoteIP);
						m_whoisQueryThread.start();
					}
				}				
			}
		}
	}
	
	/**
	 * SAX handler that copies the text of ip, countrycode, region, isp, org, latitude and
	 * longitude elements into one WhoisSAXDataSet; elements not listed are ignored.
	 */
	private static class WhoisSAX extends DefaultHandler
	{
		private boolean in_ip = false;
		private boolean in_country = false;
		private boolean in_region = false;
		private boolean in_isp = false;
		private boolean in_org = false;
		private boolean in_latitude = false;
		private boolean in_longitude = false;
		/**
		 * Static, so it is shared by all handlers; QueryWhois sets it before parsing and toString
		 * reads it.
		 */
		private static Context m_context = null;
		
		private final WhoisSAXDataSet parsedDataSet = new WhoisSAXDataSet();
		
		/**
		 * Runs a blocking reverse DNS lookup before returning, so it must be called off the UI
		 * thread.
		 */
		public WhoisSAXDataSet getParsedData()
		{
			parsedDataSet.resolve();
			return(parsedDataSet);
		}
		
		public static void setContext(Context context)
		{
			m_context = context;
		}
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
		{
			// Matching uses localName, which needs the namespace-aware factory set up in
			// QueryWhois; each start replaces the default "NA" with an empty string to be filled
			// by characters.
			if(localName.equals("ip"))
			{
				in_ip = true;
				parsedDataSet.ip = "";
			}
			else if(localName.equals("countrycode"))
			{
				in_country = true;
				parsedDataSet.country = "";
			}
			else if(localName.equals("region"))
			{
				in_region = true;
				parsedDataSet.region = "";
			}
			else if(localName.equals("isp"))
			{
				in_isp = true;
				parsedDataSet.isp = "";
			}
			else if(localName.equals("org"))
			{
				in_org = true;
				parsedDataSet.org = "";
			}
			else if(localName.equals("latitude"))
			{
				in_latitude = true;
				parsedDataSet.latitude = "";
			}
			else if(localName.equals("longitude"))
			{
				in_longitude = true;
				parsedDataSet.longitude = "";
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if(localName.equals("ip"))
			{
				in_ip = false;
			}
			else if(localName.equals("countrycode"))
			{
				in_country = false;
			}
			else if(localName.equals("region"))
			{
				in_region = false;
			}
			else if(localName.equals("isp"))
			{
				in_isp = false;
			}
			else if(localName.equals("org"))
			{
				in_org = false;
			}
			else if(localName.equals("latitude"))
			{
				in_latitude = false;
			}
			else if(localName.equals("longitude"))
			{
				in_longitude = false;
			}
		}
		
		@Override
		public void characters(char ch[], int start, int length)
		{
			if(in_ip)
			{
				// The parser may deliver one element's text in several chunks, so text is appended
				// rather than assigned.
				parsedDataSet.ip += new String(ch, start, length);
			}
			else if(in_country)
			{
				parsedDataSet.country += new String(ch, start, length);
			}	
			else if(in_region)
			{
				parsedDataSet.region += new String(ch, start, length);
			}			
			else if(in_isp)
			{
				parsedDataSet.isp += new String(ch, start, length);
			}	
			else if(in_org)
			{
				parsedDataSet.org += new String(ch, start, length);
			}	
			else if(in_latitude)
			{
				parsedDataSet.latitude += new String(ch, start, length);
			}	
			else if(in_longitude)
			{
				parsedDataSet.longitude += new String(ch, start, length);
			}		
		}
		
		private class WhoisSAXDataSet
		{
			/**
			 * Fields left at "NA" mark values absent from the reply.
			 */
			private String ip = "NA";
			private String dns = "";
			private String country = "NA";
			private String region = "NA";
			private String isp = "NA";
			private String org = "NA";
			private String latitude = "NA";
			private String longitude = "NA";
			
			@Override
			public String toString()
			{
				StringBuilder sb = new StringBuilder();
				sb.append("IP: " + ip);
				// The host name line is skipped when it is empty or just repeats the IP.
				if((dns.length() > 0) && (dns.equalsIgnoreCase(ip) == false))
				{
					// only show the host name when it differs from the IP
					sb.append("\nDNS: " + dns);
				}
				sb.append("\n" + m_context.getString(R.string.appinspector_network_monitor_dlg_country) + country);
				sb.append("\n" + m_context.getString(R.string.appinspector_network_monitor_dlg_region) + region);
				sb.append("\nISP: " + isp);
				sb.append("\n" + m_context.getString(R.string.appinspector_network_monitor_dlg_org) + org);
				sb.append("\n" + m_context.getString(R.string.appinspector_network_monitor_dlg_latitude) + latitude);
				sb.append("\n" + m_context.getString(R.string.appinspector_network_monitor_dlg_longitude) + longitude);
				
				return(sb.toString());
			}
			
			public double getLatitudeAsDouble()
			{
				// Throws NumberFormatException on "NA" or other non-numeric text; QueryWhois
				// catches that and reports the query as failed.
				return(Double.parseDouble(latitude));
			}
	
			public double getLongitudeAsDouble()
			{
				return(Double.parseDouble(longitude));
			}
			
			private void resolve()
			{
				// dns starts empty, so the first call always performs the reverse lookup; a failed
				// lookup leaves it empty and hides the DNS line.
				if(dns.length() < 1)
				{
					// Don't waste cycles doing a reverse IP lookup if not needed
					try
					{
						dns = InetAddress.getByName(ip).getHostName();	
					}
					catch(Exception e)
					{
						// on error show nothing
						dns = "";
					}
				}
			}
		}
	}
	
	public class EventHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages carry no data; the shared whois fields are read directly.
			if(m_destroyed)
			{
				return;
			}
			showWhoisResult();
			// The result dialog is built before the progress dialog is dismissed.
			dismissProgressDialog();
		}
	}

	/**
	 * One cached lookup result; the message text already includes the reverse DNS name.
	 */
	private class CachedQuery
	{
		String msg;
		double longitude;
		double latitude;
	}
	
	private class QueryWhois extends Thread
	{
		private String m_queryIP = "";
		/**
		 * Checked before each handler message so a cancelled query never shows a result.
		 */
		private Boolean m_forceStop = false;

		public QueryWhois(String ip)
		{
			m_queryIP = ip;
		}
		
		public void forceStop()
		{
			m_forceStop = true;
			this.stop();
		}
		
		@Override
		public void run()
		{
			// See if we have the entry cached.  Use it if we do and return
			synchronized(cacheMonitor)
			{
				// A cache hit answers without network access; the lock keeps the read consistent
				// with puts from other query threads.
				if(cacheWhois.get(m_queryIP) != null)
				{
					// ensure we haven't been stopped before displaying
					if(m_forceStop == false)
					{
						// IP already present in cache -- it's a hit!
						CachedQuery whoisQuery = cacheWhois.get(m_queryIP);
						
						m_whoisMsg = whoisQuery.msg;
						m_longitude = whoisQuery.longitude;
						m_latitude = whoisQuery.latitude;
						m_whoisEventHandler.sendEmptyMessage(0);	
					}
					return;
				}
			}
			
			// we did not have it cached, so query whois
			try
			{
				// the geo-IP service's address is a setting (PREF_GEOIP_URL), the query appended
				URL url = new URL(AppPreferences.getStringPreference(getApplicationContext(), "PREF_GEOIP_URL",
						"http://xml.utrace.de/?query=") + m_queryIP);
				
				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// the handler reads localName, which only a namespace-aware parser fills in
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				
				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the remote document
				try
				{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(SAXException e){}
				/* Create a new ContentHandler and apply it to the XML-Reader */
				WhoisSAX SAXHandler = new WhoisSAX();
				// Must precede parsing because WhoisSAXDataSet.toString reads the static context.
				WhoisSAX.setContext(getApplicationContext());
				xr.setContentHandler(SAXHandler);
				
				/* Parse the xml-data from our URL. */
				InputStream urlData = url.openStream();
				// The stream is closed in finally even when parsing throws.
				try
				{
					xr.parse(new InputSource(urlData));
					//Parsing has finished.
				}
				finally
				{
					urlData.close();
				}
	
				/* The handler now provides the parsed data to us. */
				WhoisSAX.WhoisSAXDataSet parsedDataSet = SAXHandler.getParsedData();
				
				m_whoisMsg = parsedDataSet.toString();
				// A missing or non-numeric coordinate throws here, so the whole query falls into
				// the failure branch and nothing is cached.
				m_longitude = parsedDataSet.getLongitudeAsDouble();
				m_latitude = parsedDataSet.getLatitudeAsDouble();
				
				// Cache the result
				CachedQuery whoisQuery = new CachedQuery();
				whoisQuery.msg = m_whoisMsg;
				whoisQuery.longitude = m_longitude;
				whoisQuery.latitude = m_latitude;

				synchronized(cacheMonitor)
				{
					// Only successful lookups are cached; failures are retried on the next tap.
					cacheWhois.put(m_queryIP, whoisQuery);
				}
			}
			catch(Exception e)
			{
				// Zeroed coordinates make showWhoisResult omit the map button.
				m_whoisMsg = getString(R.string.appinspector_network_monitor_query_failed);
				m_longitude = 0;
				m_latitude = 0;
			}
			
			if(m_forceStop == false)
			{
				m_whoisEventHandler.sendEmptyMessage(0);					
			}
		}
	}
	
	private class NetworkEntryLayout extends LinearLayout
	{
		private LinearLayout m_layout;
		private TextView m_protocolField;
		private TextView m_ipFieldLocal;
		private TextView m_ipFieldRemote;
		private TextView m_statusField;
		private TextView m_appField;
		
		/**
		 * Inflates the row layout into this view and keeps references to its text fields for
		 * setParameters.
		 */
		public NetworkEntryLayout(Context context)
		{
			super(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.privacy_audit_netlist_item, this);
			
			m_layout = (LinearLayout)findViewById(R.id.netTable);
			m_protocolField = (TextView)findViewById(R.id.protocolField);
			m_ipFieldLocal = (TextView)findViewById(R.id.ipFieldLocal);
			m_ipFieldRemote = (TextView)findViewById(R.id.ipFieldRemote);
			m_statusField = (TextView)findViewById(R.id.statusField);
			m_appField = (TextView)findViewById(R.id.appField);
		}

		public void setParameters(PrivacyAuditNetworkHelper.NetInfoEntry ni)
		{
			// The entry is stored on the inner table, where onItemClickHandler reads it back.
			m_layout.setTag(ni);
			
			try
			{
				String localIP= ((ni.tcp6flag) ? ni.localip6 : ni.localip) + ":" + ni.localport;
				String remoteIP = ((ni.tcp6flag) ? ni.remoteip6 : ni.remoteip) + ":" + ((ni.remoteport == 0) ? "*" : ni.remoteport);
				
				m_protocolField.setText(ni.protocol);
				m_ipFieldLocal.setText(localIP);
				m_ipFieldRemote.setText(remoteIP);
				m_statusField.setText(PrivacyAuditNetworkHelper.netStatusToStr(ni.status));
				// The label comes from getAppInfo, whose UID fallback supplies it when the given
				// name does not resolve to an installed package.
				m_appField.setText(getAppInfo("abracadabra", ni.uid));
			}
			catch(Exception e){}
		}
	}
	
	
	
	
	
	// ////////////////////////////////////////////////////////////////////////////
	// // Common UI Support code
	// ////////////////////////////////////////////////////////////////////////////
	private void setupBreadCrumbs()
	{
		CustomLayouts.BreadCrumbs breadLayout = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		breadLayout.setParameters(R.string.network_monitor_title, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
	}

	private void setupButtonBar()
	{
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.buttonBar);
		// Slots 1 to 3 are set up with no label or listener; only slot 4 gets the help button.
		buttonBar.setParameters(1, 0, null);
		buttonBar.setParameters(2, 0, null);
		buttonBar.setParameters(3, 0, null);
		buttonBar.setParameters(4, R.string.help, createHowDoesThisWorkAgainListener(this, R.string.privacy_audit_networkmonitor_help_title, R.string.privacy_audit_networkmonitor_help_text));
	}

	private void setupStatusBar()
	{
		CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.statusBand);
		statusBand.setParameters(R.drawable.statusinfo, R.string.network_monitor, R.string.network_monitor_status_description);
	}
}
