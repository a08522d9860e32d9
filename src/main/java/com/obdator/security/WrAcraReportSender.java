package com.obdator.security;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA report sender that posts each crash report as JSON to the bug report service.
 */
public class WrAcraReportSender implements ReportSender
{
   private static final String TAG = "WebrootSecurity";
   private static final String BUG_REPORT_WEBSITE =
      "https://bugreports.example/mobileservice/bugreports";

   private final Context m_context;
   private static String m_versionName;
   private static String m_packageName;

   /** Registered where the app starts; the context reads the report address (PREF_BUG_REPORT_URL). */
   public WrAcraReportSender(Context context)
   {
      m_context = context.getApplicationContext();
   }

   /**
    * Both values are static and should be set before a report is sent. A null value is left out of
    * the JSON, because JSONObject.put removes the key.
    */
   public static void setVersionName(String versionName)
   {
      m_versionName = versionName;
   }

   public static void setPackageName(String packageName)
   {
      m_packageName = packageName;
   }

   /**
    * Sends a crash report to the bug report service.
    * 
    * @param crashData
    *           Content of the report
    * @throws ReportSenderException
    *            Report can not be sent
    */
   @Override
   public void send(CrashReportData crashData) throws ReportSenderException
   {
      JSONObject jsonData = new JSONObject();
      try
      {
         // Each ReportField name becomes a key. A single JSONException discards the whole report,
         // and nothing is sent.
         for (ReportField field: crashData.keySet())
         {
            jsonData.put(field.name(), crashData.get(field));
         }
      }
      catch (JSONException e)
      {
         // do nothing for now
         jsonData = null;
      }
      if (jsonData != null)
      {
         try
         {
            // Connection and read timeouts are each 30 seconds, so a request can take up to about
            // a minute in total.
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpost = new HttpPost(AppPreferences.getStringPreference(m_context, "PREF_BUG_REPORT_URL", BUG_REPORT_WEBSITE));

            JSONObject jsonEnvelope = new JSONObject();
            try
            {
               // The crash data is embedded as a JSON string, not a nested object, so the receiver
               // must parse it a second time.
               jsonEnvelope.put("ReportData", jsonData.toString());
               jsonEnvelope.put("VersionName", m_versionName);
               jsonEnvelope.put("PackageName", m_packageName);
            }
            catch (JSONException e)
            {
               // If building the envelope fails, whatever fields were added so far are still
               // posted.
               e.printStackTrace();
            }

            httpost.setHeader("Content-type", "application/json");
            httpost.setHeader("Accept", "application/json");
            httpost.setEntity(new StringEntity(jsonEnvelope.toString()));
            Log.v(TAG, jsonEnvelope.toString());

            // The response status is only logged. Network failures are logged too, so this method
            // never throws ReportSenderException.
            HttpResponse response = httpClient.execute(httpost);
            Log.i(TAG, "Bug report submitted: " + response.getStatusLine());
         }
         catch (FileNotFoundException e)
         {
            // do nothing but log the failure
            Log.e(TAG, "Failure submitting bug report", e);
         }
         catch (IOException e)
         {
            // do nothing but log the failure
            Log.e(TAG, "Failure submitting bug report", e);
         }
      }
   }
}
