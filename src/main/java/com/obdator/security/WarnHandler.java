/*
 * Builds a JSON record for each scanned package whose manifest has not been seen before, queues it
 * as a .json file in an external-storage folder, and uploads the queue over Wi-Fi on a background
 * thread. The scanner calls processWarnData, which runs ProcessPackage to write the record and
 * then triggers an upload. ProcessPackage first filters out packages (preference off, missing
 * name, whitelisted package) and then drops duplicates by the MD5 of the manifest, checked against
 * a set saved in default shared preferences. Each file is uploaded in two steps: a GET to a
 * dispatcher URL returns a small XML reply, read by SaxHandler, that says whether and where to
 * POST the file as multipart form data. A file is deleted once the server accepts it or replies
 * that no upload is needed; otherwise it stays queued for the next trigger. The queue path, the
 * reported-hash set, the in-progress flag and the worker's context are static and shared by all
 * instances and calls.
 */
package com.obdator.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obdator.engine.HashUtils;
import com.obdator.engine.ScannerInternalDelegate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class WarnHandler implements ScannerInternalDelegate
{
    /**
     * Matched case-insensitively by WarnFileExtensionFilter, so only files ending in .json in the
     * queue folder are uploaded; each record is named by its manifest MD5 plus this suffix.
     */
    private static final String WARN_FILE_EXTENSION = ".json";
    /**
     * Cached queue folder, always ending in a slash; set by the first getWarnPath call and never
     * recomputed, so the first caller's context decides it for the life of the process.
     */
    private static String m_warnPath = null;
    /**
     * Manifest MD5 values already queued; null until initHashSet loads it from preferences, and
     * written back by updateHashSet after each new entry.
     */
    private static HashSet<String> m_hashed = null;
    private static final String TAG = "WebrootSecurity";
    /**
     * Preference key holding the serialized reported-hash set, so duplicates are still recognised
     * after the process restarts.
     */
    private static final String PREF_WARN_LIST = "PREF_WARN_LIST";

    
    /**
     * Application context, so the handler does not keep an activity alive.
     */
    private final Context m_context;

    /** The scanner's delegate (set where the app starts): records each scanned package. */
    public WarnHandler(Context context)
    {
        m_context = context.getApplicationContext();
    }

    /**
     * Returns null when the package is skipped, the package hash when a new record is written, or
     * the fileHash argument unchanged when the manifest was already reported.
     */
    @Override
    public String processWarnData(String packageName, ApplicationInfo appInfo, String fileHash,
            String manifest, HashMap<String, String> certs)
    {
        String hash = ProcessPackage(m_context, packageName, appInfo, fileHash, manifest, certs);
        // The upload is attempted on every call, not only when a new record was written, so files
        // left by earlier failures get another chance.
        SendWarnInfoToWebroot(m_context);
        return hash;
    }
    
    /**
     * With a context the folder is the app-specific files/warn folder under external storage, e.g.
     * package p gives <storage>/Android/data/p/files/warn/; with null it is a fixed folder at the
     * storage root.
     */
    private static String getWarnPath(Context context)
    {
        if (m_warnPath == null)
        {
            if (context == null)
            {
                m_warnPath = Environment.getExternalStorageDirectory().getPath();
                m_warnPath += "/webroot/warn/";
                Log.e(TAG, "WARN data directory= " + m_warnPath);
            }
            else
            {
                String myself = context.getPackageName();
                m_warnPath = Environment.getExternalStorageDirectory().getPath() +
                        "/Android/data/" + myself + "/files/warn/";
                Log.v(TAG, "WARN data directory= " + m_warnPath);
            }
        }
        return m_warnPath;
    }
    
    public static boolean isWarnEnabled(Context context)
    {
        // When PREF_WARN_ENABLED has never been set, WARN counts as enabled.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).
                                getBoolean("PREF_WARN_ENABLED", true);
        return enabled;
    }
    
    /** Extracts a manifest from a package to a file, if possible */
    public static String ProcessPackage(Context context, String packageName,
            ApplicationInfo pkg, String filesHash, String manifest,
            HashMap<String, String> certs)
    {
        // The checks run before any storage is touched. A null pkg is not tested against the
        // whitelist, so it still gets a record.
        if (WarnTurnedOff(context))
        {
            return null;
        }
        if (packageName == null)
        {
            return null;
        }
        if ((pkg != null) && whiteListed(pkg))
        {
            return null;
        }

        // Create directory to store files
        File wPath = new File(getWarnPath(context));
        // mkdirs returns false both on failure and when the folder already exists, so the result
        // is judged by exists() afterwards.
        wPath.mkdirs();
        if (!wPath.exists())
        {
            Log.v(TAG, "WARN: External storage is not accessible. Skipping manifest extraction.");
            return null;
        }
        
        // Construct extraction filename and store in map
        Log.v(TAG, "WARN: Extracting manifest for: " + packageName);
        // The record is named by the manifest's MD5, so two packages with identical manifest text
        // share one name and the second counts as already reported.
        String fileName = HashUtils.hashString2MD5(manifest);
        // NotYetReported adds the name to the saved set as a side effect, so from here on this
        // manifest counts as reported even if building or writing the record below fails.
        if (NotYetReported(context, fileName))
        {
            String hash;
            // The caller's filesHash wins; failing that, the MD5 of the installed package file at
            // sourceDir is used; with neither, hash stays null.
            if (filesHash != null)
            {
                hash = filesHash;
            }
            else if (pkg != null)
            {
                hash = HashUtils.hashFile2MD5(pkg.sourceDir);
            }
            else
            {
                hash = filesHash;
            }
            
            // This is the version code of this app itself, not of the scanned package; it stays -1
            // if the lookup fails.
            int versionCode = -1;
            try
            {
                PackageInfo myPi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionCode = myPi.versionCode;
            }
            catch (PackageManager.NameNotFoundException nnfe) { }

            JSONObject results = new JSONObject();
            // A JSONException is swallowed, so a failing put leaves a partial object that is still
            // written out below.
            try
            {
                results.put("wrAppVersionCode", versionCode);
                results.put("wrID", LicenseManager.getUniqueDeviceId(context));
                String country;
                // getISO3Country gives the three-letter code, e.g. USA for a US locale.
                try { country = Locale.getDefault().getISO3Country(); }
                // A region with no three-letter code, such as 419, is sent as it is.
                catch (MissingResourceException mre) { country = Locale.getDefault().getCountry(); }
                results.put("country", country);
                results.put("md5", hash);
                results.put("manifest", manifest);
                JSONArray array = new JSONArray();
                // Adds one {name, cert} object per map entry, in the HashMap's iteration order;
                // certs is dereferenced, so it must not be null.
                Iterator<String> i = certs.keySet().iterator();
                while (i.hasNext())
                {
                    String name = i.next();
                    JSONObject o = new JSONObject();
                    o.put("name", name);
                    o.put("cert", certs.get(name));
                    array.put(o);
                }
                results.put("certs", array);
            }
            catch (JSONException je) { }
            
            // Because the folder path ends in a slash, the name is appended directly: a manifest
            // hashing to abc gives <folder>abc.json, and an existing file of that name is
            // overwritten.
            String outputFilename = getWarnPath(context) + fileName + WARN_FILE_EXTENSION;
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(outputFilename);
                // getBytes() uses the platform default charset, which is UTF-8 on Android; the
                // uploader reads the file back as UTF-8.
                out.write(results.toString().getBytes());
                out.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException trying to save file " + outputFilename, e);
            }
            finally
            {
                // The stream is also closed here in case write threw before the close in the try;
                // closing an already closed FileOutputStream has no effect.
                if (out != null)
                {
                    try { out.close(); } catch (IOException e) { }
                }
            }

            // Return the package hash to the callback
            return hash;
        }
        // Manifest already reported: nothing is written and the caller's filesHash is returned
        // unchanged, possibly null.
        return filesHash;
    }
    
    /**
     * Returns true for null info, for anything under /system/, for com.android.vending, and for
     * names LicenseManager recognises as the app's own; every other package returns false and is
     * reported.
     */
    private static boolean whiteListed(ApplicationInfo appInfo)
    {
        boolean bWhiteListed = true;
        if ((appInfo == null) || appInfo.sourceDir.startsWith("/system/"))
        {
            // Skip checking pre-installed applications, always considered whitelisted
            return bWhiteListed;
        }

        bWhiteListed = false;
        if (appInfo.packageName != null)
        {
            if (appInfo.packageName.equals("com.android.vending"))
            {
                // Skip checking the Play Store app, always considered whitelisted.
                return true;
            }
            else if (LicenseManager.isWebrootPackageName(appInfo.packageName))
            {
                // No need to check our own application
                bWhiteListed = true;
            }
        }
        return bWhiteListed;
    }
    
    private static void initHashSet(Context context)
    {
        // Loads only while m_hashed is null; after that the in-memory set is the working copy and
        // updateHashSet mirrors it back to preferences.
        if (m_hashed == null)
        {
            m_hashed = new HashSet<String>();
            String savedSet = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(PREF_WARN_LIST, "");
            String[] x = PrivacyAuditSubitemsActivity.deserialize(savedSet);
            m_hashed.addAll(Arrays.asList(x));
        }
    }

    private static void updateHashSet(Context context)
    {
        // commit writes synchronously, so the set is stored before NotYetReported returns; the
        // whole set is serialized each time, so the cost grows with the number of reported
        // manifests.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_WARN_LIST, 
                            AppPreferences.serialize(m_hashed))
                .commit();
    }
    
    /**
     * Synchronized so two concurrent scans cannot both see the same hash as new; HashSet.add
     * returns false for a duplicate, which leaves storage untouched and yields false.
     */
    private static synchronized boolean NotYetReported(Context context,
            String hash)
    {
        initHashSet(context);
        boolean itsNew = false;
        if (m_hashed.add(hash))
        {
            updateHashSet(context);
            itsNew = true;
        }
        return itsNew;
    }
    
    /**
     * Remembers the last seen WARN setting and returns "true" while WARN
     * is disabled.
     */
    private static boolean priorWarnState = false;
    private static synchronized boolean WarnTurnedOff(Context context)
    {
        // rc is false on every path, so the result is just the inverse of isWarnEnabled;
        // priorWarnState is updated on each call but does not change what is returned.
        boolean rc = false;
        boolean warnEnabled = isWarnEnabled(context);
        if (priorWarnState && !warnEnabled)
        {
            rc = false;
        }
        priorWarnState = warnEnabled;

        // Return rc as "true" if warn is not enabled
        return !warnEnabled ? true : rc;
    }
    

    /**
     * Checks if the WiFi network is connected or connecting.
     */
    private static boolean isWiFiAvailable(Context context)
    {
        // Both CONNECTED and CONNECTING count as available, so an upload may start while the link
        // is still coming up; a missing connectivity service gives false.
        boolean retValue = false;
        ConnectivityManager conMan =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null)
        {
            NetworkInfo.State wifiState = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).
                    getState();
            retValue = ((wifiState == NetworkInfo.State.CONNECTED) ||
                        (wifiState == NetworkInfo.State.CONNECTING));
        }
        Log.v(TAG, retValue ? "WiFi is available" : "WiFi is not available");
        
        return retValue;
    }

    public static void SendWarnInfoToWebroot(Context context)
    {
        // The uploader starts only when WARN is enabled and Wi-Fi is up; any exception, including
        // one from the connectivity check, is logged and swallowed so the scan can go on.
        try
        {
            if (isWarnEnabled(context))
            {
                // If any manifests are queued, they will be uploaded through network access
                if (isWiFiAvailable(context))
                {
                    // Constructing the task is what starts the worker thread; the object itself is
                    // not kept.
                    new SendWarnFilesTask(context);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,"Unexpected Exception in SendWarnInfoToWebroot",e);
        }
    }

    private static class WarnFileExtensionFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String filename)
        {
            // toLowerCase makes names ending in .JSON match as well.
            return filename.toLowerCase().endsWith(WARN_FILE_EXTENSION);
        }
    }

    /**
     * At most one upload thread runs at a time, gated by inProgress; the thread reads the context
     * handed over through the static field.
     */
    private static class SendWarnFilesTask
    {
        /**
         * Lock for the check-and-set in SetInProgress; volatile alone would let two callers both
         * see false and both start a thread.
         */
        private static final Object inProgressSync = new Object();
        private static volatile boolean inProgress = false;
        /**
         * Set before the thread starts and cleared in the runnable's finally; dispatcherUrl and
         * useQAtestingKludge read it, so they are used only while a run is in progress.
         */
        private static volatile Context context = null;

        /**
         * Sets the "in progress" status of this class atomically and returns
         * "true" if it was not in this state of progress previously. Be sure
         * to set it to false when operation is done.
         * @param value The new state of progress
         * @return "true" if it was not in state "value" previously
         */
        private static boolean SetInProgress(boolean value)
        {
            synchronized (inProgressSync)
            {
                // Example: a trigger during a run calls SetInProgress(true) while inProgress is
                // already true, gets false and starts nothing; the run's own SetInProgress(false)
                // then opens the gate again.
                if (inProgress == value)
                {
                    return false;
                }
                
                // We have the sole authority on this object
                inProgress = value;
                return true;
            }
        }

        SendWarnFilesTask(Context c)
        {
            // Only create a new thread if not already in progress
            if (SetInProgress(true)) 
            {
                // Only the caller that won the flag reaches this line, so a concurrent caller
                // cannot replace the context the running thread uses.
                context = c;
                new Thread(SendWarnFilesRunnable).start();
            }            
        }
    
        /**
         * The queue folder is listed again on each run, so records written since the last run are
         * included.
         */
        private static Runnable SendWarnFilesRunnable = new Runnable()
        {
            public void run()
            {
                try 
                {
                    // Get any Warn files and submit to server
                    File warnDir = new File(getWarnPath(context));
                    // listFiles returns null when the folder is missing or unreadable, which ends
                    // the run with no uploads.
                    File[] fs = warnDir.listFiles(new WarnFileExtensionFilter());
                    if (fs != null)
                    {
                        for (int i = 0; i < fs.length; i++)
                        {
                            // Send to server, and if any success at first attempt
                            // (no use re-sending), delete file.
                            boolean sent = false;
                            // Files are sent one after another; a file that is not accepted stays
                            // on disk for a later run, and an exception ends the loop, leaving the
                            // remaining files queued.
                            if (fs[i].isFile())
                            {
                                sent = SendWarnFileToServer(fs[i].getPath());
                            }
                            if (sent)
                            {
                                Log.v(TAG, "WARN successfully uploaded: " + fs[i].getPath());
                                fs[i].delete();
                            }
                        }
                    }
                }
                // User privileges are not set to accessing external storage
                catch (SecurityException se)
                {
                    Log.d(TAG, "No rights to access " + getWarnPath(context));
                }
                // Probably was too low memory to read all file
                catch (OutOfMemoryError ime)
                {
                    Log.d(TAG, "Out of memory while accessing " + getWarnPath(context));
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Exception while accessing " + getWarnPath(context));
                }
                finally
                {
                    // Cleared in finally so the flag drops whatever ended the run, letting a later
                    // trigger start a new one.
                    context = null;
                    SetInProgress(false);
                }
            }
        };


        private static String dispatcherUrl()
        {
            return LicenseManager.constructWarnUrl(context);
        }

        private static boolean useQAtestingKludge()
        {
            return LicenseManager.useQAtestingKludge(context);
        }
        
        private static String massageHostname(final String dispUrl, final String url)
        {
            String hostURL = url;
            if (useQAtestingKludge())
            {
                // Replace the host of the returned URL with the host
                // of the dispatcher URL.
                boolean isDispHttpNotHttps = dispUrl.startsWith("http://");
                boolean isDispHttpsNotHttp = isDispHttpNotHttps ?
                                false : dispUrl.startsWith("https://");

                if (isDispHttpNotHttps || isDispHttpsNotHttp)
                {
                    int hoststartIndex = isDispHttpNotHttps ? 7 : 8;
                    int hostendIndex = dispUrl.indexOf('/', hoststartIndex);
                    // With no slash after the host, the host runs to the end of the string.
                    int endIndex = hostendIndex < 0 ? dispUrl.length() : hostendIndex;
                    final String hostname = dispUrl.substring(hoststartIndex, endIndex);
                    
                    boolean isUrlHttpNotHttps = url.startsWith("http://");
                    boolean isUrlHttpsNotHttp = isUrlHttpNotHttps ?
                                    false : url.startsWith("https://");
                    if (isUrlHttpNotHttps || isUrlHttpsNotHttp)
                    {
                        hoststartIndex = isUrlHttpNotHttps ? 7 : 8;
                        hostendIndex = url.indexOf('/', hoststartIndex);
                        // The +1 skips the slash, which is added back below; a url with no path
                        // gives a result ending in a bare slash.
                        endIndex = hostendIndex < 0 ? url.length() : hostendIndex + 1;
                        if (isUrlHttpNotHttps)
                        {
                            hostURL = "http://" + hostname + "/" + url.substring(endIndex);
                        }
                        else
                        {
                            hostURL = "https://" + hostname + "/" + url.substring(endIndex);
                        }
                    }
                }
            }
            return hostURL;
        }

        /**
         * Returns true when the file may leave the queue: after a successful POST, or when the
         * dispatcher answers send=2. Any other reply, an empty body or an exception returns false
         * and the file is kept.
         */
        private static boolean SendWarnFileToServer(String filePath)
        {
            boolean retValue = false;
            
            // Call the dispatcher, look for results
            final String dispUrl = dispatcherUrl();
            // Used for both the connect and the socket read timeout, 30 s each.
            final int timeout = 30000; /* in milliseconds */
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            HttpClient client = new DefaultHttpClient(httpParameters);
            // A new client is built for each file; nothing is shared between files or runs.
            HttpGet get = new HttpGet(dispUrl);
            if (useQAtestingKludge())
            {
                // Kludge makes it possible for me to test against https
                // on a QA server on a developer's network.
                get.setHeader("Host", "www.warnservice.example");
            }
            HttpResponse response;
            try
            {
                response = client.execute(get);
                Log.v(TAG, "WARNinfo [GET]: status=" +
                        response.getStatusLine().getStatusCode());
                
                HttpEntity entity = response.getEntity();
                // getContentLength is -1 when the length is unknown, so only an explicit zero
                // length is skipped; a null entity and a zero length both leave the result false.
                if(entity == null)
                {
                    Log.e(TAG, "WARNinfo [GET]: entity is null");
                }
                // Make sure we have reason to read the stream
                else if(entity.getContentLength() == 0)
                {
                    Log.e(TAG, "WARNinfo [GET]: content length is 0");
                }
                else
                {
                    // Parse the response to discover how/where to deliver the info
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Do not resolve external entities in the server response
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SaxHandler sh = new SaxHandler();
                    // SaxHandler collects the text of the id, send and url elements from the
                    // reply.
                    spf.newSAXParser().parse(entity.getContent(), sh);
                    // If this is not done, this one thread will drain the thread pool,
                    // and no more requests can be made. Keep the pool flowing!
                    entity.consumeContent();
                    Log.v(TAG, "WARNinfo [GET]: id=" + sh.getId() +
                            "; send=" + sh.getSend() + "; url=" + sh.getUrl());
                    if(sh.getSend().equals("1") && (sh.getUrl().length()>0))
                    {
                        String postURL = massageHostname(dispUrl, sh.getUrl()) +
                                "?id=" + sh.getId() + "&rtype=a";
    
                        retValue = uploadWarnFileWithMultipart(postURL,filePath);
                    }
                    else if (sh.getSend().equals("2"))
                    {
                        // No upload requested for this record, say it was OK so it's
                        // removed from the queue.
                        retValue = true;
                    }
                }
            }
            catch (SAXException e)
            {
                Log.e(TAG, "WARNinfo [GET]: SAXException");
            }
            catch (ClientProtocolException e1)
            {
                Log.e(TAG, "WARNinfo [GET]: ClientProtocolException");
            }
            catch (IOException e2)
            {
                Log.e(TAG, "WARNinfo [GET]: IOException");
            }
            catch (ParserConfigurationException e3)
            {
                Log.e(TAG, "WARNinfo [GET]: ParserConfigurationException");
            }
            
            return retValue;
        }
        
        /**
         * Uploads a file to a URL using MIME multipart/form-data protocol
         * @param postURL Destination to receive file
         * @param filePath Full file path
         * @return "true" if successful, otherwise "false"
         */
        private static boolean uploadWarnFileWithMultipart(String postURL,
                String filePath)
        {
            HttpURLConnection conn = null;
            
            Log.v(TAG, "WARNinfo [POST]: " + postURL);
            // Reads the whole queued file into memory, wraps it in a single form part named File,
            // and POSTs it; only HTTP 200 counts as success.
            boolean retValue = false;

            try
            {
                // Load file into a buffer (this will likely cause an OutOfMemoryError if it's too big)
                StringBuffer fileContents = new StringBuffer();
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(filePath);
                    InputStreamReader isr = new InputStreamReader(fis, "UTF8");
                    Reader in = new BufferedReader(isr, 8192);
                    int ch;
                    // Decoded as UTF-8 here and encoded as UTF-8 again when sent, so the text
                    // reaches the server unchanged.
                    while ((ch = in.read()) > -1)
                    {
                        fileContents.append((char) ch);
                    }
                    in.close();
                }
                catch (IOException e)
                {
                    // A read failure is only logged; the POST below still goes out with whatever
                    // text was read before the failure.
                    Log.e(TAG, "WARNinfo: IOException trying to read file " + filePath, e);
                }
                finally
                {
                    if (fis != null)
                    {
                        fis.close();
                    }
                }
                String packetBody = fileContents.toString();
                
                // Generate multipart request body from file
                String twoHyphens = "--";
                // The same boundary follows "boundary=" in the Content-Type header below; changing
                // one without the other leaves the server unable to split the body.
                String boundary = "==================================314159265358";
                // The part's filename is the queue file's own name, i.e. the manifest MD5 plus
                // .json.
                String content = "Content-Disposition: form-data; name=\"File\"; filename=\"" + (new File(filePath)).getName() + "\"";
                String content2  = "Content-Type: application/octet-stream";
                StringBuffer contentBuffer = new StringBuffer();
                contentBuffer.append(twoHyphens);
                contentBuffer.append(boundary);
                contentBuffer.append('\n');
                contentBuffer.append(content);
                contentBuffer.append('\n');
                contentBuffer.append(content2);
                contentBuffer.append('\n');
                contentBuffer.append('\n');
                contentBuffer.append(packetBody);
                contentBuffer.append('\n');
                contentBuffer.append(twoHyphens);
                contentBuffer.append(boundary);
                contentBuffer.append(twoHyphens);
                contentBuffer.append('\n');
                // Layout: opening delimiter, two part headers, a blank line, the file text, then
                // the closing delimiter ending in two hyphens; lines are separated by \n.
                String postStr = contentBuffer.toString();
                
                // Set up and fire the multipart request
                conn = (HttpURLConnection) (new URL(postURL)).openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // The header value is "boundary=" followed by the boundary string built above.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary===================================314159265358");
                if (useQAtestingKludge())
                {
                    // Host is not always required, but definitely required for our QA test scenario...
                    conn.setRequestProperty("Host", "www.warnservice.example");
                }
                
                final int timeout = 30000; /* in milliseconds */
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                // The body is sent as UTF-8 bytes, the same encoding the file is read with.
                ds.write(postStr.getBytes("UTF-8"));
                ds.flush();
                ds.close();
                
                int responseCode = conn.getResponseCode();  // This is what actually sends it
                // Only 200 counts; any other code, including other 2xx codes, leaves the file
                // queued.
                if (responseCode == 200)
                {
                    retValue = true;
                }
                else
                {
                    Log.e(TAG, "WARNinfo [POST]: responseCode=" + responseCode);
                }
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "WARNinfo [POST]: MalformedURLException");
            }
            catch (IOException e)
            {
                Log.e(TAG, "WARNinfo [POST]: IOException");
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            
            return retValue;
        }
        
        /**
         * Text is collected only while the parser is directly inside an id, send or url element,
         * with names matched case-insensitively; text of any other element is ignored.
         */
        private static class SaxHandler extends HandlerBase
        {
            private StringBuilder id = new StringBuilder();
            private StringBuilder send = new StringBuilder();
            private StringBuilder url = new StringBuilder();
            /**
             * Null outside the three known elements; a nested child resets it and the child's end
             * clears it, so text after a nested child inside id is dropped.
             */
            private StringBuilder currentSb = null;
            
            private void append(String s)
            {
                if (currentSb != null)
                {
                    currentSb.append(s);
                }
            }
    
            public String getId()
            {
                return id.toString();
            }
    
            public String getSend()
            {
                return send.toString();
            }

            public String getUrl()
            {
                return url.toString();
            }

            public void startElement(String name, AttributeList attrs)
                throws SAXException
            {
                if (name.compareToIgnoreCase("id") == 0)
                {
                    currentSb = id;
                }
                else if (name.compareToIgnoreCase("send") == 0)
                {
                    currentSb = send;
                }
                else if (name.compareToIgnoreCase("url") == 0)
                {
                    currentSb = url;
                }
                else // unknown tag
                {
                    currentSb = null;
                }
            }
    
            public void endElement(String name)
                throws SAXException
            {
                currentSb = null;
            }
    
            /**
             * The text of one element may arrive over several calls, so it is appended; repeated
             * elements also concatenate, e.g. two id elements holding 4 and 2 give "42".
             */
            public void characters(char[] buf, int offset, int len)
                throws SAXException
            {
                append(new String(buf, offset, len));
            }
        }
    }
}
