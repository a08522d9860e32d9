/*
 * Keeps a process-wide set of detection definitions. When the server reports a higher version it
 * downloads a zipped package over HTTP; otherwise it falls back to a package bundled in the app
 * assets. Each JSON entry is imported into a DefinitionsDatabase, and in-memory maps back the
 * package-name, regex and manifest lookups. Static flags and preferences record whether a set is
 * loaded, its version and the last update time, and m_defUpdateSync guards the maps and import
 * steps so lookups wait while an update rewrites them. Every match method first calls
 * checkDefinitionsLoaded, so the first query triggers the load, and reports hits as a "type_id"
 * string plus metadata.
 */
package com.obdator.engine;

import android.content.Context;

import com.obdator.security.AppPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

public class Definitions {
	/**
	 * App-private temp file shared by the update and bundled paths: it first holds the raw
	 * download, then the processed zip that unzipAndImport reads, and cleanupDefs deletes it.
	 */
	private static final String INCDEF_TMP = "defsDec";
	
	// def file names
	private static final String DEF_FILENAME = "prefs";
	/**
	 * Asset read by getBundledVersion, which expects a JSON object with a "fileVersion" field;
	 * bundledDefExists requires both it and DEF_FILENAME to be present.
	 */
	private static final String DEF_FILENAME_VERSION = DEF_FILENAME + ".info";
	
	// def types
	private static final int DEFINITION_TYPE_PACKAGE_NAME = 1;
	/**
	 * Type ids are stored with each database row and become the prefix of IDs built by
	 * constructDefinitionID; no type here uses the value 3.
	 */
	private static final int DEFINITION_TYPE_FILE_NAME = 2;
	private static final int	DEFINITION_TYPE_CHECKSUM = 4;
	private static final int	DEFINITION_TYPE_REGEX = 5;
	private static final int DEFINITION_TYPE_MANIFEST = 6;
	private static final int DEFINITION_TYPE_CERT = 7;
	
	// def file locations
	private static final String FULL_DEF_URL = "https://defs.example/androiddefs.wdf2";
	/**
	 * Mutable target for downloads; getDefsVersionOnServer appends ".md5" to it for the version
	 * check, and resetDefs restores the default.
	 */
	private static String m_definitionsURL = FULL_DEF_URL;
	

	/**
	 * Types with an array index (PackageName, Regex, Manifest) are loaded into in-memory maps by
	 * loadIndexes; the rest are looked up in the database per query. The field name is the JSON
	 * key whose value becomes the stored signature, and the upper-case flag applies only on the
	 * hashed path in insertDefinitionToDatabase.
	 */
	protected enum DefinitionType {
		PackageName(true, "packagename", false, DEFINITION_TYPE_PACKAGE_NAME),
		Regex(true, "packageregexname", false, DEFINITION_TYPE_REGEX),
		Checksum(false, "checksum", true, DEFINITION_TYPE_CHECKSUM),
		Manifest(true, "manifestregexname", false, DEFINITION_TYPE_MANIFEST), 
		/**
		 * Reads the same "checksum" JSON key as Checksum but carries its own type id, so
		 * certificate rows and file rows stay apart in lookups.
		 */
		CertChecksum(false, "checksum", true, DEFINITION_TYPE_CERT),
		FileName(false, "filename", false, DEFINITION_TYPE_FILE_NAME);
		
		private final Boolean indexIsArray;
		private final String indexFieldName;
		private final Boolean indexIsUpperCase;
		private final int typeId;
		
		DefinitionType(Boolean isArray, String fieldName, Boolean isUpperCase, int typeId) {
			this.indexIsArray = isArray;
			this.indexFieldName = fieldName;
			this.indexIsUpperCase = isUpperCase;
			this.typeId = typeId;
		}
		
		public boolean isArrayIndex() {
			return(this.indexIsArray);
		}
		
		public String getIndexField() {
			return(this.indexFieldName);
		}
		
		public boolean isUpperCaseIndex() {
			return(this.indexIsUpperCase);
		}

		public int getTypeId() {
			return(typeId);
		}
	}

	// definition load state
	private static boolean m_definitionsLoaded = false;
	/**
	 * Stays true until a cached, downloaded or bundled set finishes loading; resetDefs sets it
	 * back.
	 */
	private static boolean m_defSetEmpty = true;
	/**
	 * Second lock, separate from the class monitor taken by the synchronized static methods.
	 * Methods that hold both take the class monitor first, and re-entering it from loadDefinitions
	 * on the same thread is allowed because Java monitors are reentrant.
	 */
	private static Object m_defUpdateSync = new Object();
	/**
	 * Set for the duration of updateDefinitions and cleared in its finally block; read and written
	 * only through the synchronized accessors.
	 */
	private static boolean m_defUpdateInProgress = false;
	
	/**
	 * Created lazily by updateDefinitions or loadDefinitions and then shared by every import and
	 * lookup.
	 */
	private static DefinitionsDatabase m_db;
	
	// these 4 indexes are used for quick lookups for matches against 
	// the em defs
	private static HashMap<String, Long> m_packageIndex = null;
	/**
	 * Maps from the text each match method tests, loaded by loadDefIndexArray, to the numeric
	 * definition id that becomes the second half of a definition ID.
	 */
	private static HashMap<String, Long> m_regexIndex = null;
	private static HashMap<String, Long> m_manifestIndex = null;
	/**
	 * Cache of compiled manifest patterns keyed by the raw regex string; filled lazily by
	 * manifestMatch and dropped whenever loadIndexes reloads the manifest index.
	 */
	private static HashMap<String, Pattern> m_manifestPatterns = null;
	
	// private ctor to prevent instantiation
	private Definitions() { }
	
	public static String getDefinitionsURL() {
			return m_definitionsURL;
	}

	public static void setDefinitionsURL(String defURL) {
	
			m_definitionsURL = defURL;

	}
	
	/**
	 * Turns the stored millisecond value into a Date; after resetDefs it is 0, so the result is
	 * the epoch.
	 */
	public static Date getLastUpdate(Context context) { 
		long lastUpdate = AppPreferences.getLongPreference(context, "PREF_DEFINITIONS_LAST_UPDATE");
		Date result = new Date();
		result.setTime(lastUpdate);
		return result;
	}
	
	private static void setLastUpdate(Context context, Date lastUpdate) {
		AppPreferences.setLongPreference(context, "PREF_DEFINITIONS_LAST_UPDATE", lastUpdate.getTime());
	}
	
	public static String getDefsVersion(Context context) {
		String result = AppPreferences.getStringPreference(context, "PREF_DEFINITIONS_FILE_VERSION");
		return result;
	}
	
	/**
	 * Writes only when the value differs from the stored one; newVersion must not be null or
	 * equals throws.
	 */
	private static void setDefsVersion(Context context, String newVersion) {
		if (!newVersion.equals(getDefsVersion(context))) {
			AppPreferences.setStringPreference(context, "PREF_DEFINITIONS_FILE_VERSION", newVersion);
		}
	}
	
	// the version of def set that we have in our cache
	private static void setCachedDefsVersion(Context context, String cachedVersion) {
	    	AppPreferences.setStringPreference(context, "PREF_CACHED_DEFINITIONS_FILE_VERSION", cachedVersion);
	}
	
	/**
	 * loadDefinitions parses this as an int, so a missing or non-numeric value sends it down the
	 * bundled-definitions path.
	 */
	private static String getCachedDefsVersion(Context context) {
	    	return AppPreferences.getStringPreference(context, "PREF_CACHED_DEFINITIONS_FILE_VERSION");
	}
	
	/**
	 * Always delegates; loadDefinitions itself returns at once when m_definitionsLoaded is already
	 * true.
	 */
	private static synchronized void checkDefinitionsLoaded(Context context){
		loadDefinitions(context);
	}
	
	public synchronized static boolean getDefUpdateInProgress() {
		return m_defUpdateInProgress;
	}
	
	private synchronized static void setDefUpdateInProgress(boolean value){
		m_defUpdateInProgress = value;
		
	}
	
	public static class WRDefinitionsFileCorrupt extends Exception {
		
		WRDefinitionsFileCorrupt(String detailMessage)
		{
			super(detailMessage);
		}

	}
	
	/**
	 * Rebuilds only the three array-indexed maps from rows of the given version. The other types
	 * are skipped by isArrayIndex and reach the database per query. The manifest pattern cache is
	 * cleared too, so patterns compiled from an older set are not reused.
	 */
	private static void loadIndexes(Context context, int defVersion) {
	    for (DefinitionType defType : DefinitionType.values()) {
		if (defType.isArrayIndex()) {
		    switch (defType) {
		    case PackageName:
			m_packageIndex = null;
			m_packageIndex = m_db.loadDefIndexArray(context, DefinitionType.PackageName.getTypeId(), defVersion);
			break;
		    case Regex:
			m_regexIndex = null;
			m_regexIndex = m_db.loadDefIndexArray(context, DefinitionType.Regex.getTypeId(), defVersion);
			break;
		    case Manifest:
			m_manifestIndex = null;
			m_manifestPatterns = null;
			m_manifestIndex = m_db.loadDefIndexArray(context, DefinitionType.Manifest.getTypeId(), defVersion);
			break;
		    default:
			break;
		    }
		}
	    }


	}
	
	/**
	 * Forces a load first, so on a fresh process this reports the state after cached or bundled
	 * definitions are tried.
	 */
	public static boolean defSetEmpty(Context context) {
		checkDefinitionsLoaded(context);
		return m_defSetEmpty;
	}
	
	/**
	 * Clears the loaded flag, stamps the last update as epoch, sets the version to "0", marks no
	 * cache and deletes per-type files. Because the cache flag is now false, the following
	 * loadDefinitions always re-imports the bundled set. The URL is restored last.
	 */
	public static synchronized void resetDefs(Context context) {
	    Logging.d("Resetting definitions");
	    synchronized (m_defUpdateSync) {
		m_definitionsLoaded = false;
		setLastUpdate(context, new Date(0));
		m_defSetEmpty = true;
		setDefsVersion(context, "0");
		AppPreferences.setBooleanPreference(context, "PREF_CACHED_DEFS_EXIST", false);
		deleteDefFiles(context);
		loadDefinitions(context);
		m_definitionsURL = FULL_DEF_URL;
	    }
	}

	
	/**
	 * Downloads and imports a newer set only when the server version is strictly greater than the
	 * local one; otherwise it just makes sure a set is loaded. Every failure path records
	 * PREF_LAST_DEF_UPDATE_FAILURE, removes the temp file and reloads from whatever the
	 * preferences still point to.
	 */
	public static synchronized void updateDefinitions(Context context) throws IOException, ClientProtocolException, WRDefinitionsFileCorrupt {
	    if (getDefUpdateInProgress()) {
		return;
	    }
	    setDefUpdateInProgress(true);
	    try {
		synchronized (m_defUpdateSync) {
			try {
				
			    if (m_db == null) {    
				m_db = new DefinitionsDatabase(context);
			    }
			    
			    int localVersion = 0;
			    // The network check runs before anything local changes, so a failure here throws
			    // IOException into the rollback branch below with nothing yet modified.
			    int serverVersion = getDefsVersionOnServer(context);
			    try {
				// A missing or non-numeric local version leaves 0, so any positive server version
				// triggers a download; for example local "abc" and server 12 gives 12 > 0.
				localVersion = Integer.parseInt(getDefsVersion(context));
			    } catch (NumberFormatException e) {
				Logging.d("Error parsing the definition version number or there is no local version");
			    }
			    
				// Stamped even when no download follows, so the last-update time reflects the last
				// successful check.
				setLastUpdate(context, new Date());
	
				if (serverVersion > localVersion) {
					// check to see what we downloaded is actually newer than what we had before
					if (!downloadNewDefs(context)) {
						throw new WRDefinitionsFileCorrupt("Could not download the new definitions from the server");
					}
					// Post process the definitions this checks to make sure they contain valid data and strips off the obfuscation before storing them
					long start = System.currentTimeMillis();
					// false selects the downloaded temp file rather than the bundled asset; the
					// result overwrites the same temp file for unzipAndImport.
					postProcessDefs(context,false);
					        
					// Each type reopens and scans the whole zip again, picking out only its own
					// entries by name prefix.
					for(DefinitionType defType : DefinitionType.values()) {
					    unzipAndImport(context, defType, serverVersion);
                    	            }
					loadIndexes(context, serverVersion);
					m_definitionsLoaded = true;
					m_defSetEmpty = false;
	
					// Version preferences are written only after import and index loading succeed.
					// If a failure happens earlier, the cached version still names the previous
					// set and the rollback reload rebuilds indexes for that one.
					setDefsVersion(context, String.valueOf(serverVersion));
	
					setCachedDefsVersion(context, String.valueOf(serverVersion));
					setLastUpdate(context, new Date());
	                
				    int ver = Integer.parseInt(getDefsVersion(context));
					m_db.cleanupOldDefs(ver);	                
	
					long end = System.currentTimeMillis();
					// Elapsed milliseconds are divided as integers, so 1500 ms logs as 1.
					Logging.i(String.format("TIMER: update defintions: %d",  (end - start) / 1000));
				} else {
					
					// No newer version on the server: this ensures a set is loaded, which is a
					// no-op when one already is.
					loadDefinitions(context);
				}
				cleanupDefs(context);
				
				}  catch (IOException e) {
				AppPreferences.setLongPreference(context, "PREF_LAST_DEF_UPDATE_FAILURE", new Date().getTime());
				Logging.d("Error loading definitions rolling back to previous version", e);
				
				// Clearing the flag makes the following loadDefinitions rebuild the in-memory maps
				// from the cached version in preferences instead of returning early.
				m_definitionsLoaded = false;
				cleanupDefs(context);
				loadDefinitions(context);			
				throw e;

			} catch (JSONException e) {
				AppPreferences.setLongPreference(context, "PREF_LAST_DEF_UPDATE_FAILURE", new Date().getTime());
				Logging.d("Invalid JSON while loading definitions rolling back to previous version", e);
				m_definitionsLoaded = false;
				cleanupDefs(context);
				loadDefinitions(context);			

			} catch (WRDefinitionsFileCorrupt e) {
				AppPreferences.setLongPreference(context, "PREF_LAST_DEF_UPDATE_FAILURE", new Date().getTime());
				Logging.d("Error while downloading the definitions.  Rolling back to previous version", e);
				m_definitionsLoaded = false;
				cleanupDefs(context);
				loadDefinitions(context);			
				throw e;
			}
		} // sync

	    } catch (NullPointerException e) {
		AppPreferences.setLongPreference(context, "PREF_LAST_DEF_UPDATE_FAILURE", new Date().getTime());
		Logging.e("NullPointerException processing def update", e);
		throw new WRDefinitionsFileCorrupt("NullPointerException processing def update");
	    } catch (OutOfMemoryError e) {
		AppPreferences.setLongPreference(context, "PREF_LAST_DEF_UPDATE_FAILURE", new Date().getTime());
		Logging.e("OutOfMemoryError processing def update", e);
		throw new WRDefinitionsFileCorrupt("OutOfMemoryError processing def update");
	    } finally {
		setDefUpdateInProgress(false);
	    }
	}
	
	/**
	 * Returns an empty string when the asset is missing or its JSON lacks "fileVersion"; errors
	 * are only logged.
	 */
	private static String getBundledVersion(Context context) {
		String bundledVersion = "";
	    
	    try {
		    // read the def version from the json info file that is bundled with the def sets
		    InputStream is = context.getAssets().open(DEF_FILENAME_VERSION);
		    String json = convertStreamToString(is);
		    JSONObject defobj = new JSONObject(json);
		    bundledVersion = defobj.getString("fileVersion");
		} catch (FileNotFoundException e1) {
			Logging.d("Cannot find " + DEF_FILENAME_VERSION + " to load bundled defs version information");
		} catch (JSONException e) {
			Logging.d("JSON error loading bundled defs version info");
		} catch (IOException e) {
			Logging.d("File error while loading " + DEF_FILENAME_VERSION);
		}
		
		return(bundledVersion);
	}
	
	/**
	 * Returns true only when a response body was fully copied into the temp file. A non-200 status
	 * throws, while a missing body or any I/O error gives false.
	 */
	private static boolean downloadNewDefs(Context context) throws WRDefinitionsFileCorrupt {
		boolean success = false;
		// make sure our license is still good
		EngineLicenseManager.checkLicenseValid(context);
		try {
			// Create a new HttpClient
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpClient client = new DefaultHttpClient(params);

			HttpGet get = new HttpGet(String.format(m_definitionsURL));
			
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new WRDefinitionsFileCorrupt("Could not download the new definitions from the server");
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
				FileOutputStream fileOutput =   context.openFileOutput(INCDEF_TMP, Context.MODE_PRIVATE);
				try {
		        byte[] buffer = new byte[1024];
		        int bufferLength = 0; //used to store a temporary size of the buffer               
		         // InputStream.read blocks until data arrives or returns -1 at end of stream, so
		         // the loop copies every byte and stops only at the end.
		         while ( (bufferLength = instream.read(buffer)) > 0 ) {
		           fileOutput.write(buffer, 0, bufferLength);
		           			         }
				} finally {
		         fileOutput.close();
				}
				} finally {
					instream.close();
				}
		         success = true;						
			}
		
		} catch (IllegalStateException e) {
			Logging.d("Error downloading the new definitions from the server", e);
		} catch (IOException e) {
			Logging.d("Error while saving the new definitions", e);
		}
		
		return(success);
	}
	
	/**
	 * The source is either the bundled asset or the downloaded temp file. Output is buffered fully
	 * in memory, and the temp file is reopened for writing only after the input is closed, because
	 * MODE_PRIVATE truncates the file that may also be the source.
	 */
	private static void postProcessDefs(Context context, Boolean bundled) 
			throws WRDefinitionsFileCorrupt, FileNotFoundException {
	    	try {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            InputStream defs;
	            if(bundled){
	                defs = context.getAssets().open(DEF_FILENAME);
	            }
	            else{
	        	    defs = context.openFileInput(INCDEF_TMP);
	            }
	            try {
	            Extracto.extractStream("DEFINITIONS_KEY_PLACEHOLDER",defs,out);

	            } finally {
	    		defs.close();
	            }
	            FileOutputStream fos = context.openFileOutput(INCDEF_TMP, Context.MODE_PRIVATE);
	            out.writeTo(fos);
	            out.close();
	            fos.close();
		} catch (FileNotFoundException e) {
			Logging.d("Error decrypting defs", e);
			throw e;
		} catch (IOException e) {
			Logging.d("Error saving decrypting defs, or decrypting the stream", e);
			throw new WRDefinitionsFileCorrupt("The definitions file is corrupted.");
		}
	}

	private static void cleanupDefs(Context context) {
	    context.deleteFile(INCDEF_TMP);
	}
	
	/**
	 * Removes files named after each enum constant, such as "PackageName", plus their "_index" and
	 * "_metadata" variants.
	 */
	private static void deleteDefFiles(Context context) {
	    for(DefinitionType defType : DefinitionType.values()) {
		context.deleteFile(defType.toString());
	    }
	    deleteDefIndexFiles(context);
	}
	
	private static void deleteDefIndexFiles(Context context) {
	    for(DefinitionType defType : DefinitionType.values()) {
		context.deleteFile(defType.toString() + "_index");
		context.deleteFile(defType.toString() + "_metadata");
	    }
	}
	
	private static boolean cachedDefExists(Context context) {
		boolean result = AppPreferences.getBooleanPreference(context, "PREF_CACHED_DEFS_EXIST");
		return result;
	}
	
	/**
	 * True only when both the definitions asset and its version info asset can be opened.
	 */
	private static boolean bundledDefExists(Context context) {
		boolean exists = false;
		
		try {
			InputStream is = context.getAssets().open(DEF_FILENAME);
			try {
				InputStream isinfo = context.getAssets().open(DEF_FILENAME_VERSION);
				isinfo.close();
			} finally {
				is.close();
			}
			exists = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return(exists);
	}
	
	/**
	 * A null input returns null without calling Extracto.
	 */
	private static String processString(Context context, String s) {
	    // for now just unobfuscate the string
	    return s != null ? Extracto.encryptString(s) : null;
	}

	
	/**
	 * Inserts one JSON entry; any failure, such as a missing field or a non-numeric id, is logged
	 * and that entry is skipped so the rest of the import continues. The checksum type is always
	 * stored as 0.
	 */
	protected static void insertDefinitionToDatabase(Context context, int defVersion, DefinitionType defType, JSONObject def) {
		try {
	
		    int defId = Integer.parseInt(def.getString("id"));
		    int defTypeId = defType.getTypeId();
		    int catId = Integer.parseInt(def.getString("cat_id"));
		    String spyName = def.getString("spy");
	
		    // this needs to update when the defs change
		    int checksumType = 0;
	
		    // index field for recording 
		    String signature = def.getString(defType.getIndexField());
		    
		    // Text-matched types go through processString unhashed. The rest are hashed with
		    // hashString2MD5, after upper-casing for Checksum and CertChecksum; FileName values
		    // keep their original case.
		    if (defType == DefinitionType.Manifest ||
			defType == DefinitionType.Regex ||
			defType == DefinitionType.PackageName) {
			// if its a manifest or regex don't hash it - just de-obfuscate it
			signature = processString(context, signature);
		    } else {
			// otherwise uppercase it (if necessary) and generate a hash
			if (defType.isUpperCaseIndex()) {
			    signature = signature.toUpperCase();
			}
			signature = HashUtils.hashString2MD5(signature);
		    }
	
		    m_db.insertDefinition(defVersion, defId, defTypeId, catId, spyName, signature, checksumType);
		    
		} catch (Exception e) {
		    // ignore and continue
		    Logging.e("Error inserting definition", e);
		}
	    }
   

	/**
	 * Maps the type to a zip entry name prefix, then imports every entry whose name starts with
	 * it. "cert_checksum" does not start with "checksum", so the two checksum types never pick up
	 * each other's entries.
	 */
	protected static void unzipAndImport(Context context, DefinitionType defType, int defVersion)
			throws IOException, FileNotFoundException, JSONException {
		String defFileTypeName = "";
		switch (defType) {
		case PackageName:
			defFileTypeName = "package_name";
			break;
		case Regex:
			defFileTypeName = "package_regex";
			break;
		case Manifest:
			defFileTypeName = "manifest";
			break;
		case CertChecksum:
			defFileTypeName = "cert_checksum";
			break;
		case Checksum:
			defFileTypeName = "checksum";
			break;
		case FileName:
			defFileTypeName = "filename";
			break;
		default:
			Logging.d("An unknown file name was requested");
			break;
		}

		if (defFileTypeName != "") {
			FileInputStream defs = context.openFileInput(INCDEF_TMP);
			ZipInputStream zipstm = new ZipInputStream(defs);
			try {
			ZipEntry entry;
			while ((entry = zipstm.getNextEntry()) != null) {
				if (entry.getName().startsWith(defFileTypeName)) {
					byte[] buffer = new byte[1024];
					int count;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while ((count = zipstm.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}
					// Decoded with the platform default charset before parsing as a JSON array.
					String jsonStr = new String(baos.toByteArray());
					JSONArray objects = new JSONArray(jsonStr);
					

					// The finally block guarantees endUpdate runs even when a getJSONObject call
					// throws midway through the array.
					m_db.beginUpdate();
					try {
						for (int i = 0; i < objects.length(); i++) {
						
							JSONObject def = objects.getJSONObject(i);
							insertDefinitionToDatabase(context, defVersion, defType, def);
						}
						
					} finally {
						m_db.endUpdate();
					}
				}
			}

			} finally {
			zipstm.close();
			}
			// Set after each type is processed, even if no entry matched its prefix.
			AppPreferences.setBooleanPreference(context, "PREF_CACHED_DEFS_EXIST", true);
		}
	}
	
	/**
	 * Fetches the definitions URL with ".md5" appended and reads the integer "fileVersion" from
	 * the JSON body. A missing body or non-numeric version yields 0, which never exceeds a local
	 * version, so no download follows. The HTTP status is not checked, and a non-JSON body throws
	 * JSONException.
	 */
	private static synchronized int getDefsVersionOnServer (Context context) throws IOException, JSONException {
	        
		int version = 0;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpClient client = new DefaultHttpClient(params);
		// append .md5 to the end to get the version information
		String versionURL = m_definitionsURL + ".md5";
		HttpGet get = new HttpGet(String.format(versionURL));
		Logging.d("Checking for new versions at " + versionURL);

		HttpResponse response;
		response = client.execute(get);
		HttpEntity entity = response.getEntity();
		
		if (entity != null) {
				InputStream instream = entity.getContent();		
				String result = convertStreamToString(instream);
				JSONObject serverDef = new JSONObject(result);
				String serverVersion = serverDef.getString("fileVersion");
				entity.consumeContent();
				Logging.d("Found version " + serverVersion + " on the server");
				
				try {
				    version = Integer.parseInt(serverVersion);
				} catch (NumberFormatException e) {
				    // just discard and continue
				    Logging.d("Server has invalid version number: " + serverVersion);
				}
		
				
		} 
			
		return version;
	}

	/**
	 * Expects a "type_id" string; for example "4_17" looks up id 17 of type 4. Strings without an
	 * underscore, or with other than two parts, return null, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static DefinitionMetadata getDefinitionMetadata(Context context, String defId) {
	        DefinitionMetadata metadata = null;
	        if (defId.contains("_")) {
	                checkDefinitionsLoaded(context);
        	        String[] comps = defId.split("_");
        	        if (comps.length == 2) {
	                	int defType = Integer.parseInt(comps[0]);
	                	int definitionId = Integer.parseInt(comps[1]);

		                metadata = m_db.lookupMetadata(definitionId, defType);
		        }
	        }
		
		return(metadata);
	}


	/**
	 * Appends a newline after every line, so non-empty output always ends with one. The stream is
	 * always closed, and a read error returns whatever text was gathered so far.
	 */
	private static String convertStreamToString(InputStream is) {
	
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
	
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		    Logging.e("IOException converting stream to string", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				Logging.e("IOException closing input stream", e);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Forces a full rebuild from the cached or bundled set even if one is already loaded.
	 */
	public static synchronized void reloadDefinitions(Context context) {
	    Logging.d("Reload Definitions Called");
	    m_definitionsLoaded = false;
	    loadDefinitions(context);
	}
	
	
	
	/**
	 * Loads lazily: the cached set if PREF_CACHED_DEFS_EXIST is set, otherwise the bundled assets.
	 * It always returns true, even when both paths fail and the maps stay null.
	 */
	private static synchronized boolean loadDefinitions(Context context) {
          
		if(!m_definitionsLoaded) {
			synchronized (m_defUpdateSync) {
			    if (m_db == null) {    
				m_db = new DefinitionsDatabase(context);
			    }
				if(cachedDefExists(context)) {
					Long start = System.currentTimeMillis();
					Logging.d("Found cached definition files.  Loading them.");
	
					try {
						String cachedDefs = getCachedDefsVersion(context);
						// A non-numeric cached version throws here and is caught below, falling
						// back to the bundled set.
						int defVersion = Integer.parseInt(cachedDefs);
						loadIndexes(context, defVersion);
		
						Logging.d("Cached Defs loaded version: " + cachedDefs);
		
						setDefsVersion(context, cachedDefs);
		
						m_definitionsLoaded = true;
						m_defSetEmpty = false;
		
						m_db.cleanupOldDefs(defVersion);
	
					} catch (Exception e) {
						
						Logging.d("Error loading definitions, reverting to bundled");
						loadBundledDefs(context);
					}
	               
					Long end = System.currentTimeMillis();
					Logging.i(String.format("TIMER: load cached defintions: %d",  (end - start) / 1000));
	
	
				} else { 
					Long start = System.currentTimeMillis();
					Logging.d("No cached definition file found.  Loading bundled defs");
					
					loadBundledDefs(context);
					Long end = System.currentTimeMillis();
					Logging.i(String.format("TIMER: load bundled defintions: %d",  (end - start) / 1000));
				}
		
			}
			
			m_db.getCount();
			
		}
		return true;
	}
	
	/**
	 * Deletes per-type files, then imports the bundled assets under the version read from their
	 * info file. On I/O or JSON errors it only logs, leaving m_definitionsLoaded false so the next
	 * checkDefinitionsLoaded tries again. A corrupt bundle is rethrown inside and caught and
	 * logged by the outer handler.
	 */
	private static void loadBundledDefs(Context context) {
		try {
			deleteDefFiles(context);
			synchronized (m_defUpdateSync) {
			try {
				if(!bundledDefExists(context)) {
					Logging.w("Bundled defs missing - loading empty def set");
				} else {
					// Post process the definitions this checks to make sure they contain valid data and strips off the obfuscation before storing them
					postProcessDefs(context,true);
	
					String bundledVersion = getBundledVersion(context);
					int defVersion = Integer.parseInt(getBundledVersion(context));
	
					for(DefinitionType defType : DefinitionType.values()) {
					    	unzipAndImport(context, defType, defVersion);
					}
					loadIndexes(context, defVersion);
		            
					m_definitionsLoaded = true;
					m_defSetEmpty = false;
					setDefsVersion(context, bundledVersion);
					setCachedDefsVersion(context, bundledVersion);
					setLastUpdate(context, new Date());
					cleanupDefs(context);
				}
			} catch (IOException e) {
				Logging.w("Bundled defs missing - loading empty def set");
			} catch (JSONException e) {
				Logging.w("Bundled defs missing - loading empty def set");
			} catch (WRDefinitionsFileCorrupt e) {
				Logging.w("Bundled defs missing - loading empty def set");
				throw(e);
			} 
			}
		} catch (WRDefinitionsFileCorrupt e) {
			Logging.d("A corrupted bundled def error... this should never happen... head for the hills", e);
		}
	}
	
	/**
	 * Returns the first index entry that matches, or null. Because HashMap iteration order is
	 * unspecified, which of several matching entries is reported is not fixed.
	 */
	protected static synchronized DefinitionMatch packageNameDefMatch(Context context, String packageName) {
	    DefinitionMatch match = null;
	    
		// make sure definitions are loaded
		checkDefinitionsLoaded(context);

		synchronized (m_defUpdateSync) {
	
			if (m_packageIndex != null && packageName != null) {
			    	for(Iterator<String> itr = m_packageIndex.keySet().iterator(); itr.hasNext();) {
					String defPackageName = itr.next();
					
					// To find a partial match, the ID of the item has to begin and/or end with a period     
					boolean partialMatchEndsWith = defPackageName.startsWith(".");
					boolean partialMatchBeginsWith = defPackageName.endsWith(".");
	    
					// A leading dot means suffix match, a trailing dot means prefix match, both
					// together mean substring match, and neither means exact match ignoring case.
					// For example ".spy." hits "com.spy.app". Partial forms test the lower-cased
					// package name, so only lower-case entries can hit.
					boolean partialMatchContains = (partialMatchEndsWith && partialMatchBeginsWith);
					
					boolean result = false;
					
					if (partialMatchContains) {
					    result = packageName.toLowerCase().contains(defPackageName);
					} else if (partialMatchEndsWith) {
					    result = packageName.toLowerCase().endsWith(defPackageName);
					} else if (partialMatchBeginsWith) {
					    result = packageName.toLowerCase().startsWith(defPackageName);
					} else {
					    result = packageName.equalsIgnoreCase(defPackageName);
					}
					
					if (result) {
					    String definitionID = constructDefinitionID(DefinitionType.PackageName.getTypeId(), m_packageIndex.get(defPackageName));
					    match = new DefinitionMatch(definitionID, getDefinitionMetadata(context, definitionID));
					    break;
					}
			    	}			
			}
		}
	
		return(match);
	}
	
	/**
	 * String.matches needs the regex to cover the whole package name, not just part of it.
	 */
	protected static synchronized DefinitionMatch regExDefMatch(Context context, String packageName) {
	    DefinitionMatch match = null;
	    
		// make sure definitions are loaded
		checkDefinitionsLoaded(context);
	
		synchronized (m_defUpdateSync) {
			if (m_regexIndex != null && packageName != null) {
			    	for(Iterator<String> itr = m_regexIndex.keySet().iterator(); itr.hasNext();) {
				    	String defRegex = itr.next();
					if (packageName.matches(defRegex)) {
					    String definitionID = constructDefinitionID(DefinitionType.Regex.getTypeId(), m_regexIndex.get(defRegex));
					    match = new DefinitionMatch(definitionID, getDefinitionMetadata(context, definitionID));
					    break;
					}
			    	}			
			}
		}
	
		return(match);
	}
	
	/**
	 * Each pattern is trimmed and compiled once with DOTALL, so "." also crosses line breaks in
	 * the manifest text, then cached. matches() requires the whole manifest to fit the pattern. A
	 * pattern that fails to compile throws IllegalArgumentException, which is logged before the
	 * loop moves on to the next entry.
	 */
	protected static synchronized DefinitionMatch manifestMatch(Context context, String manifestXml) {
	    DefinitionMatch match = null;
	    
		// make sure definitions are loaded
		checkDefinitionsLoaded(context);
	
		synchronized (m_defUpdateSync) {
			if (m_manifestIndex != null && manifestXml != null) {
			    	for(Iterator<String> itr = m_manifestIndex.keySet().iterator(); itr.hasNext();) {
					try {
				    	String regex = itr.next();
	
					if (m_manifestPatterns == null) {
						m_manifestPatterns = new HashMap<String,Pattern>();
					}
						
					Pattern pattern = m_manifestPatterns.get(regex);
					if (pattern == null) {
	       	                    	pattern = Pattern.compile(regex.trim(), Pattern.DOTALL);
						m_manifestPatterns.put(regex, pattern);
					}
					
					Matcher result = pattern.matcher(manifestXml);
						
					if (result.matches()) {
					    String definitionID = constructDefinitionID(DefinitionType.Manifest.getTypeId(), m_manifestIndex.get(regex));
					    match = new DefinitionMatch(definitionID, getDefinitionMetadata(context, definitionID));
					    break;
					}
					} catch (IllegalArgumentException e) {
					    Logging.e("IllegalArgumentException scanning package with regex", e);
					}
				}			
			}
		}
	
		return(match);
	}
	
	/**
	 * Checks certificates in list order and returns on the first database hit; certificates with a
	 * null checksum are skipped, and checksums are upper-cased before lookup.
	 */
	protected static DefinitionMatch certMatch(Context context, ArrayList<Cert> certs) {
	    DefinitionMatch match = null;
	    
	    // make sure definitions are loaded
	    checkDefinitionsLoaded(context);

	    synchronized (m_defUpdateSync) {
		if (certs != null) {	
		    for(int i=0;i<certs.size();i++) {
			String cert_md5 = certs.get(i).getCertChecksum();
			if (cert_md5 != null) {
			    DefinitionMetadata metadata = m_db.lookForMatch(DefinitionType.CertChecksum.getTypeId(), cert_md5.toUpperCase());

			    // look for metadata
			    if (metadata != null) {
				String definitionID = constructDefinitionID(DefinitionType.CertChecksum.getTypeId(), metadata.getId());
				match = new DefinitionMatch(definitionID, metadata);
				return(match);
			    }
			}
		    }
		}
	    }
 	    
	    return(match);
	}
	
	/**
	 * Unlike the map-based matchers, this looks up the upper-cased checksum directly in the
	 * database, with no in-memory index.
	 */
	protected static DefinitionMatch hashMatch(Context context, String md5) {
	    DefinitionMatch match = null;
	    
	    // make sure definitions are loaded
	    checkDefinitionsLoaded(context);

	    synchronized (m_defUpdateSync) {
		if (md5 != null) {
		    // look for metadata
		    DefinitionMetadata metadata = m_db.lookForMatch(DefinitionType.Checksum.getTypeId(), md5.toUpperCase());
		    if (metadata != null) {
			String definitionID = constructDefinitionID(DefinitionType.Checksum.getTypeId(), metadata.getId());
			match = new DefinitionMatch(definitionID, metadata);
		    }
		}
		
	    }
	    
	    return(match);
	}

	protected static DefinitionMatch fileNameMatch(Context context, String fileName) {
		DefinitionMatch match = null;
		
		// make sure definitions are loaded
		checkDefinitionsLoaded(context);

		synchronized (m_defUpdateSync) {
			if (fileName != null) {
				// look for metadata
				DefinitionMetadata metadata = m_db.lookForMatch(DefinitionType.FileName.getTypeId(), fileName);
				if (metadata != null) {
					String definitionID = constructDefinitionID(DefinitionType.FileName.getTypeId(), metadata.getId());
					match = new DefinitionMatch(definitionID, metadata);
				}
			}
		}

		return (match);
	}
		
	/**
	 * Returns -1 for null or for an ID that does not split into exactly two parts; "7_123" gives
	 * 7.
	 */
	protected static int extractDefinitionTypeFromDefinitionID(String definitionID) {
	        int result = -1;
	        
	    if (definitionID != null) {
	        	String[] comps = definitionID.split("_");
	        	if (comps.length == 2) {
	                	result = Integer.parseInt(comps[0]);
	        	}
	    }
	    
	    return(result);
	}
	
	/**
	 * Same rules as above, taking the second part: "7_123" gives 123.
	 */
	protected static int extractDefinitionNumberFromDefinitionID(String definitionID) {
	        int result = -1;
	        
	    if (definitionID != null) {
	        	String[] comps = definitionID.split("_");
	        	if (comps.length == 2) {
	                	result = Integer.parseInt(comps[1]);
	        	}
	    }
	    
	    return(result);
	}
	
	/**
	 * Builds the "type_id" form the two extractors and getDefinitionMetadata parse, for example
	 * type 4 and id 17 give "4_17".
	 */
	protected static String constructDefinitionID(int defType, long defID) {
	    return(defType + "_" + defID);
	}

}
