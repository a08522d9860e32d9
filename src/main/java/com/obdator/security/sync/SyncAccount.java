package com.obdator.security.sync;

import android.content.Context;
import android.os.Build;

import com.obdator.security.AppPreferences;
import com.obdator.security.LicenseManager;
import com.obdator.security.Log;
import com.obdator.security.R;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccount implements SyncComm.IConnectParamProvider {

	private static SyncAccount m_singleton =null;
	
	private Context m_appContext;
	private SyncOnlineStore m_onlineStore;
	private String m_userName = "";
	private String m_regionCode = "";
	private String m_deviceId = "";
	private String m_deviceSecret = "";
	private String m_keyCode = "";	
	private String m_pwdHash = "";
	private String m_encKey = "";
	private final List<StorageContainer> m_storageContainers = new ArrayList<StorageContainer>();

	private static final String WEB_SERVICE_STABLE = "mydata-%s.webrootcloudav.com/v1/OnlineStorage";

	private static final String KEY_CODE_ID = "SS_KeyCode";
	private static final String NAME_ID = "SS_Name";
	private static final String REGION_CODE_ID = "SS_RegionCode";
	private static final String DEVICE_ID = "SS_DeviceId";
	private static final String DEVICE_SECRET = "SS_DeviceSecret";	
	private static final String DEVICE_SERVER_ID = "SS_DeviceServerId";
	private static final String MYDEVICE_CONTAINER_GUID = "SS_MyDeviceContainerGUID";
	private static final String MYDEVICE_MEDIAFOLDER_GUID = "SS_MyDeviceMediafolderGUID";
	private static final String MYDEVICE_CONTAINER_ROOT = "SS_MyDeviceContainerRoot";	
	private static final String CLOUDBOX_CONTAINER_GUID = "SS_CloudboxContainerGUID";
	private static final String CLOUDBOX_CONTAINER_ROOT = "SS_CloudboxContainerRoot";
	private static final String MY_DEVICE_NAME = "SS_MyDeviceName";

	// the constructor 
	private SyncAccount(Context appContext)
	{
		m_appContext = appContext;
		m_keyCode = DeviceDataSource.Settings.getString(m_appContext, KEY_CODE_ID, "");
		m_userName = DeviceDataSource.Settings.getString(m_appContext, NAME_ID, "");
		m_regionCode = DeviceDataSource.Settings.getString(m_appContext, REGION_CODE_ID, "");
		m_deviceId = DeviceDataSource.Settings.getString(m_appContext, DEVICE_ID, "");
		m_deviceSecret = DeviceDataSource.Settings.getString(m_appContext, DEVICE_SECRET, "");
	}
	
	public static SyncAccount instance(Context appContext)
	{
		if (SyncAccount.m_singleton == null)
		{
			// Holds the application context so the singleton outlives any Activity. Later calls
			// ignore their context argument.
			SyncAccount.m_singleton = new SyncAccount(appContext.getApplicationContext());
		}
		return SyncAccount.m_singleton;		
	}	
	
	public boolean doAuthenticate(String keyCode, String userName, String pwdHash, String encKey)
	{
		boolean authenticationOK = false;

		// When a secret is already held, this returns true at once without contacting the service,
		// and the arguments are ignored.
		if (!isDeviceSecretOk())
		{
			// step1 authenticate using service
			SyncComm.AuthResult serviceResult = SyncComm.authenticateViaSkyDb(m_appContext,keyCode,userName,pwdHash);
			if (serviceResult != null)
			{
				// Everything below shares one catch. A failed request, a non-200 reply or a JSON
				// error leaves authenticationOK false, but the keycode, user name and region
				// already written by setAuthParameters stay stored.
				try
				{
					// set the parameters here to let device registration work
					setAuthParameters(pwdHash, encKey, keyCode, userName,
							serviceResult.regionId);

					// step2 register this device with the online storage service
					JSONObject regResultObj = registerLinkedDevice(serviceResult.authToken);
					// save device secret 
					String deviceSecret = regResultObj.optString("DeviceSecret");
					// An empty or missing DeviceSecret goes through resetParameters, which clears
					// keycode, user name, region and secret both in memory and in settings.
					this.setDeviceSecret(deviceSecret);
					authenticationOK = this.isDeviceSecretOk();
					// remember the server side ID of the linked device
					if (authenticationOK)
					{
						try {
							// getJSONObject and getString throw if the key is absent. The server
							// ID is then not stored, and revokeAuthenticationToken falls back to
							// the device ID.
							JSONObject linkedDevice = regResultObj.getJSONObject("LinkedDevice");
							String serverDeviceId = linkedDevice.getString("ID");
							if (serverDeviceId != null)
							{
								// write this for later use when unregistering-deleting device
								DeviceDataSource.Settings.putString(m_appContext,DEVICE_SERVER_ID, serverDeviceId);
							}
						} catch (Exception e)
						{
							// json object does not have the linked device
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// auth failed, reset current secret
				m_deviceSecret = "";
			}
		}
		else
		{
			authenticationOK = true;
		}
		
		return authenticationOK;
	}
	
	public SyncOnlineStore createOnlineStore()
	{
		// Created once and reused for the lifetime of this account object.
		if (this.m_onlineStore == null)
		{
			this.m_onlineStore = new SyncOnlineStore(this); 
		}
		return this.m_onlineStore;
	}
	
	// drops the cached containers and online store; the device secret stays
	public void resetConnectionParameters()
	{
		m_storageContainers.clear();
		m_onlineStore = null;
	}
	
	public boolean isAuthenticated()
	{
		return isDeviceSecretOk();
	}

	public void revokeAuthenticationToken()
	{
		// deletes the linked device on the service, using the stored server device ID
		// (or the device ID if none is stored), then resets the local auth parameters
		String serverDeviceId = DeviceDataSource.Settings.getString(m_appContext, DEVICE_SERVER_ID, getDeviceId());
		// The result of the service call is ignored; local parameters are reset even when the
		// delete fails.
		SyncAccount.revokeAuthenticationToken(this,serverDeviceId);
		// clear the auth related protected vars
		resetParameters();
	}
	
	// from interface IConnectParamProvider
	public String getDeviceId() {
		return m_deviceId;
	}
	
	// from interface IConnectParamProvider
	public String getDeviceInfo() {
		
		String deviceInfoString = "";
		try
		{
			// the string has a version number : at this stage it's 0. the device name is base-64 encoded
			deviceInfoString = String.format("0;%s", SyncAccount.encodeToBase64String(getDeviceName()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return deviceInfoString;
	}

	// from interface IConnectParamProvider
	public String getServiceUri() {
		// A setting may name another service host (with port and path); it defaults to WEB_SERVICE_STABLE.
		return String.format(AppPreferences.getStringPreference(m_appContext, "PREF_SYNC_SERVICE_HOST", WEB_SERVICE_STABLE), m_regionCode);
	}

	// from interface IConnectParamProvider
	public String getWebRequestAuthHeader() {
		if (m_deviceSecret != null)
		{
			try
			{ 
				// 2:user:deviceid:secret
				String devLogin = "2" + ":" + m_userName + ":" + m_deviceId + ":" + m_deviceSecret;
				String advLogin = "WRAuth " + SyncComm.encodeToBase64String(devLogin);
				return advLogin;
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return "";
	}
	
	// from interface IConnectParamProvider
	public boolean reAuthenticate() 
	{
		// Reuses the last credentials. m_pwdHash and m_encKey are only kept in memory, so after a
		// restart they are "" here.
		m_deviceSecret = "";
		return doAuthenticate(m_keyCode, m_userName, m_pwdHash, m_encKey);
	}

	
	public boolean isMyDeviceLabelSet()
	{
		String label = DeviceDataSource.Settings.getString(m_appContext, MY_DEVICE_NAME, "");
		return (label.length() > 0);
	}
	
	public String getMyDeviceLabel()
	{
		String defaultLabel = Build.MODEL;
		// The default is "My " + model, e.g. "My Emulator" on an emulator. A stored label always
		// takes precedence.
		if (defaultLabel.equalsIgnoreCase("sdk") || defaultLabel.startsWith("Android SDK")) 
		{
			// on emulators we get device model names that are very confusing....
			defaultLabel = "Emulator";
		}		
		defaultLabel = "My " + defaultLabel;
		return DeviceDataSource.Settings.getString(m_appContext, MY_DEVICE_NAME, defaultLabel);
	}	
	
	public void setMyDeviceLabel(String deviceLabel)
	{
		// Null or blank labels are ignored, so the previous label stays.
		if (deviceLabel != null && deviceLabel.trim().length() > 0)
		{
			DeviceDataSource.Settings.putString(m_appContext, MY_DEVICE_NAME, deviceLabel);
		}
	}
	
	
	/*
	 * private helpers section
	 */

	private static String encodeToBase64String(String input) throws IOException 
	{
		return SyncComm.encodeToBase64String(input);
	}
	
	// deletes the linked device with the given server ID; true if the service answers 204
	private static boolean revokeAuthenticationToken( SyncComm.IConnectParamProvider cParam, String deviceId) 
	{
		boolean success = false;
		try
		{
			String url = new URI("https", "//" + cParam.getServiceUri() +
					"/LinkedDevices" + "(guid'" + deviceId + "')", null)
					.toURL().toString();
			HttpDelete deleteMethod = new HttpDelete(url);

			setRequiredHeaders(deleteMethod, cParam);
			HttpResponse response = SyncComm.executeHttpRequest(deleteMethod);
			// Only 204 counts as success. Any exception, including a failed URI build, yields
			// false.
			if (204 == response.getStatusLine().getStatusCode()) {
				success = true;
			}
		} catch (Exception e) {		
			e.printStackTrace();
		}
		
		return success;
	}
	
	

	// helper
	private static void setRequiredHeaders(HttpUriRequest httpRequest,
			SyncComm.IConnectParamProvider cParam) {
		SyncComm.setRequiredHeaders(httpRequest, cParam);
	}

	// helper
	private static JSONObject stringToJSONObject(String json)
			throws JSONException {
		return SyncComm.stringToJSONObject(json);
	}
	
	private static String getAndroidVersion()
	{
		String androidVerStr = "";
		String verName = "";
		
		// SDK levels above 16 get no name. For example, SDK 16 with brand "google" and release
		// "4.1.2" gives "Android 4.1.2 [SDK16-Jelly Bean-google]", while SDK 19 gives
		// "[SDK19-google]".
		switch (Build.VERSION.SDK_INT) { 
		case 1:
			verName = "Base";
			break;
		case 2:
			verName = "Base";
			break;
		case 3:
			verName = "Cupcake";
			break;
		case 4:
			verName = "Donut";
			break;
		case 5:
			verName = "Eclair";
			break;
		case 6:
			verName = "Eclair";
			break;
		case 7:
			verName = "Eclair";
			break;
		case 8:
			verName = "Froyo";
			break;
		case 9:
			verName = "Gingerbread";
			break;
		case 10:
			verName = "Gingerbread";
			break;
		case 11:
			verName = "Honeycomb";
			break;
		case 12:
			verName = "Honeycomb";
			break;
		case 13:
			verName = "Honeycomb";
			break;
		case 14:
			verName = "Ice Cream Sandwich";
			break;
		case 15:
			verName = "Ice Cream Sandwich";
			break;
		case 16:
			verName = "Jelly Bean";
			break;
		}  
		
		if (verName.length() > 0)
		{
			verName = "SDK" + Build.VERSION.SDK_INT + "-" + verName ;
		}
		else
		{
			verName = "SDK" + Build.VERSION.SDK_INT ;
		}
		
		String manufName = "";
		// An empty brand drops the "-brand" suffix.
		if (Build.BRAND.length() > 0)
		{
			manufName = "-" + Build.BRAND;
		}
		
		androidVerStr =  "Android " + Build.VERSION.RELEASE + " [" + verName + manufName + "]";
		return androidVerStr;
	}

	
	private static String getDeviceName()
	{
		String deviceName = Build.MODEL;
		if (deviceName.equalsIgnoreCase("sdk") || deviceName.startsWith("Android SDK")) 
		{
			// on emulators we get device model names that are very confusing....
			deviceName = "Android SDK Emulator";
		}
		return deviceName;
	}
	
	
	/**
	 * DEVICE_ID, DEVICE_SERVER_ID, the container and media folder GUIDs, m_pwdHash and m_encKey
	 * are left untouched.
	 */
	private void resetParameters() {
		m_keyCode = "";
		m_userName = "";
		m_regionCode = "";
		m_deviceSecret = "";
		
		DeviceDataSource.Settings.remove(m_appContext, KEY_CODE_ID);
		DeviceDataSource.Settings.remove(m_appContext,NAME_ID);
		DeviceDataSource.Settings.remove(m_appContext,REGION_CODE_ID);
		DeviceDataSource.Settings.remove(m_appContext,DEVICE_SECRET);
	}

	private void setAuthParameters(String pwdHash, String encKey,
			String keyCode, String userName, String regionId) {
		m_pwdHash = pwdHash;
		m_encKey = encKey;
		m_keyCode = keyCode;
		m_userName = userName;
		m_regionCode = regionId;
		
		DeviceDataSource.Settings.putString(m_appContext,KEY_CODE_ID, keyCode);
		DeviceDataSource.Settings.putString(m_appContext,NAME_ID, userName);
		DeviceDataSource.Settings.putString(m_appContext,REGION_CODE_ID, regionId);
		
		// This also covers an ID loaded from settings, so the ID is generated once and kept across
		// logins and resetParameters. If getUniqueDeviceId returns null, a random UUID is used
		// instead.
		if (m_deviceId.length() < 1) // generate the device ID only the first time
		{
			m_deviceId = LicenseManager.getUniqueDeviceId(m_appContext);
			if (m_deviceId == null)
			{
				// no device ID available: create one at random; it is stored and won't change between app sessions
				m_deviceId = UUID.randomUUID().toString();
			}
			DeviceDataSource.Settings.putString(m_appContext,DEVICE_ID, m_deviceId);
		}
	}

	private boolean isDeviceSecretOk() {
		return (m_deviceSecret != null && m_deviceSecret.length() > 0);
	}
	
	// stores a non-empty device secret, otherwise clears all auth parameters
	private void setDeviceSecret(String deviceSecret) {
		if (deviceSecret != null && deviceSecret.length() > 0)
		{
			m_deviceSecret = deviceSecret;
			DeviceDataSource.Settings.putString(m_appContext,DEVICE_SECRET, deviceSecret);
		}
		else
		{
			resetParameters();
		}
	}
	
	private JSONObject registerLinkedDevice(String jsonAuthorization)
			throws JSONException, URISyntaxException, ClientProtocolException,
			IOException {
		// create the object itself
		JSONObject linkedDevice = new JSONObject();
		// fields : device ID, type, name, OS
		linkedDevice.put("DeviceID", m_deviceId);
		linkedDevice.put("Type", "Mobile");
		linkedDevice.put("DisplayName", getDeviceName());
		linkedDevice.put("OperatingSystem", getAndroidVersion());

		JSONObject jobject = new JSONObject();
		jobject.put("UserName", m_userName);
		jobject.put("LinkedDevice", linkedDevice);

		String url = new URI("https", "//" + getServiceUri() +
				"/Account/RegisterUserLinkedDevice", null).toURL().toString();
		HttpPost httpRequest = new HttpPost(url);
		StringEntity jsonEntity = new StringEntity(jobject.toString(), "UTF-8");
		jsonEntity.setContentType("application/json");
		httpRequest.setEntity(jsonEntity);

		setRequiredHeaders(httpRequest, this);

		// specific to this request - override the default headers
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-type", "application/json");
		httpRequest.setHeader("Accept-Charset", "utf-8");
		// setHeader replaces a header of the same name, so these values override whatever
		// setRequiredHeaders set. Registration authorizes with the token from the authentication
		// step, since no device secret exists yet.
		httpRequest.setHeader("Authorization", jsonAuthorization);

		HttpResponse response = SyncComm.executeHttpRequest(httpRequest);

		String jsonBody = null;
		// On any status other than 200 the body stays null and is passed on to stringToJSONObject
		// as is.
		if (200 == response.getStatusLine().getStatusCode()) {
			jsonBody = SyncComm.inputStreamToString(response.getEntity().getContent());
		}

		JSONObject jsonObject = stringToJSONObject(jsonBody);
		return jsonObject;
	}
	
	public List<StorageContainer> initStorageLayout()
	{
		try
		{
			// The list is rebuilt on every call. If an exception is thrown part way, the partly
			// filled list is still returned.
			m_storageContainers.clear();
			String myDeviceContainerId = null;
			String cloudboxContainerId = "";
			String cloudboxContainerRoot = "";
			String myDeviceContainerName = getMyDeviceLabel();
			SyncOnlineStore onlineStore = this.createOnlineStore();
			JSONObject jObject = onlineStore.getStorageContainers();
			JSONArray jResults = jObject.getJSONObject("d").getJSONArray(
					"results");
			for (int i = 0; i < jResults.length(); i++) {
				StorageContainer container = new StorageContainer(jResults.getJSONObject(i));
				m_storageContainers.add(container); //add the container to the list of outstanding containers
				
				if (container.getType() == StorageContainer.ContainerType.CLOUDBOX)
				{
					// With several cloudbox containers the last one wins. With none, empty strings
					// are stored at the end, replacing earlier values.
					cloudboxContainerId = container.getId();
					cloudboxContainerRoot = container.getRootId();
				}
			}
			StorageContainer myMobileContainer = null;
			
			
			// try find if we already created a my-device container
			myDeviceContainerId = getMyDeviceContainerId();
			if (myDeviceContainerId.length() > 0)
			{
				// The loop does not break, so with duplicate IDs the last match wins and several
				// containers may be flagged.
				for (StorageContainer container : m_storageContainers)
				{
					if (myDeviceContainerId.equals(container.getId()))
					{
						container.setMyMobileFlag(true);
						// The stored label follows the server-side name of the matched container.
						setMyDeviceLabel(container.getName());	
						myMobileContainer = container;
						Log.v("Matched my device container by ID");
					}
				}
			}
			
			// do name-magic if we cannot find a container already created
			if (myMobileContainer == null)
			{
				for (StorageContainer container : m_storageContainers)
				{
					// Matches against the label read before the loop, e.g. "My Emulator" on an
					// emulator. That differs from getDeviceName, which gives "Android SDK
					// Emulator".
					if  (myDeviceContainerName.equals(container.getName()))
					{
						container.setMyMobileFlag(true);
						myMobileContainer = container;
						Log.v("Matched my device container by NAME");
					}
				}
			}

			// the device does not match our previous device ID and does not match the
			// device container name
			if (myMobileContainer == null && m_storageContainers.size() > 0)
			{
				Log.v("Could not match my container. Recreating...");
				JSONObject cObj = onlineStore.createContainer(myDeviceContainerName, "MobileContainer");
				if (cObj == null)
				{
					Log.e("Failed to create my device container");
				}
				else
				{
					myMobileContainer = new StorageContainer(cObj.getJSONObject("d"));
					myMobileContainer.setMyMobileFlag(true);
					
					m_storageContainers.add(myMobileContainer);
					Log.v("Successfully created my device container");
				}				
			}
			
			if (myMobileContainer != null)
			{
				DeviceDataSource.Settings.putString(m_appContext,MYDEVICE_CONTAINER_GUID, myMobileContainer.getId());
				DeviceDataSource.Settings.putString(m_appContext,MYDEVICE_CONTAINER_ROOT, myMobileContainer.getRootId());
				// try and create the media folder now
				getMyDeviceMediaFolderUrl(true);
			}
			
			// write this information on the config 
			// store cloudbox guids here
			DeviceDataSource.Settings.putString(m_appContext,CLOUDBOX_CONTAINER_GUID, cloudboxContainerId);
			DeviceDataSource.Settings.putString(m_appContext,CLOUDBOX_CONTAINER_ROOT, cloudboxContainerRoot);

			// sort the containers
			Collections.sort(m_storageContainers);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return getStorageContainersList();
	}
	

	// get the string that identifies the cloudbox container
	public String getCloudboxContainerId()
	{
		return DeviceDataSource.Settings.getString(m_appContext, CLOUDBOX_CONTAINER_GUID, "");
	}

	public String getCloudboxContainerRootId()
	{
		return DeviceDataSource.Settings.getString(m_appContext, CLOUDBOX_CONTAINER_ROOT, "");
	}	
	
	// get the string that uniquely identifies this mobile container - the one where the device uploads its auto-backed up data
	public String getMyDeviceContainerId()
	{
		return DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_CONTAINER_GUID, "");
	}
	
	public String getMyDeviceContainerRootId()
	{
		return DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_CONTAINER_ROOT, "");
	}
	
	/*
	 * returns the url of the root folder for this device's container
	 * singular / unique
	 * */
	public String getMyDeviceRootFolderUrl(boolean createIfMissing)
	{
		String containerId = getMyDeviceContainerRootId();
		if (containerId.length() > 0) 
		{
			return getMyDeviceContainerId() + ":" + containerId ;
		}
		return "";
	}
	
	// the media folder url as stored, without asking the service
	public String getMyDeviceMediaFolderUrl()
	{
		return getMyDeviceMediaFolderUrl(false);
	}
	
	/*
	 * returns the url of the "upload media" folder for this device's container
	 * singular / unique
	 * */
	public String getMyDeviceMediaFolderUrl(boolean createIfMissing)
	{
		String myContainer = getMyDeviceContainerId();
		String mediaFolder = DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_MEDIAFOLDER_GUID, "");
		if (createIfMissing)
		{ 
			try
			{
				String rootFolder = getMyDeviceContainerRootId();
				// Proceeds when at least one of the two IDs is non-empty.
				if (myContainer.length() + rootFolder.length() > 0)
				{
					// see if the media folder exists as root-folder/child
					String newMediaFolderGuid = createMediaFolderIfMissing(mediaFolder, myContainer, rootFolder);
					// store it in the local prefs
					DeviceDataSource.Settings.putString(m_appContext,MYDEVICE_MEDIAFOLDER_GUID, newMediaFolderGuid);
					mediaFolder = newMediaFolderGuid;
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
		
		// Both IDs are needed. The result has the form "container:folder", the same shape as the
		// root folder URL.
		if (mediaFolder.length() > 0 && myContainer.length() > 0)
		{
			return myContainer + ":" + mediaFolder ;
		}
		return "";
	}
	
	
	/*
	 * returns the id of the media folder below the given root folder:
	 * the known id if still present, else a folder with the media folder name.
	 * if none is found, a new one is created
	 */
	private String createMediaFolderIfMissing(String opMediaFolderId, String containerId, String rootFolderId) throws JSONException, URISyntaxException, IOException
	{
		String mediaFolderId = "";
		SyncOnlineStore onlineStore = this.createOnlineStore();
		JSONObject jChildren = null;
		
		// step 1 - collect the child folders of the root folder, page by page
		List<StorageItem> childList = new ArrayList<StorageItem>();
		try
		{
			jChildren  = null;
			// The loop ends only when getChildrenById returns null; each call receives the
			// previous result. An exception ends the listing and is passed on to the caller.
			do
			{
				jChildren = onlineStore.getChildrenById(containerId, rootFolderId, jChildren);
				if (jChildren != null)
				{
					JSONArray jArray = onlineStore.getResultsFromJObject(jChildren);
					for (int i=0; i<jArray.length(); i++)
					{
						JSONObject jItem = jArray.getJSONObject(i);
						// Only children of type "Container" count as folders.
						if (jItem.getString("Type").equalsIgnoreCase("Container"))
						{
							// process container - lightweight
							StorageItem item = new StorageItem(jItem);
							childList.add(item);
						}
					}
				}				
			} while (jChildren != null);
		} catch(Exception e)
		{
			e.printStackTrace();
			throw new IOException("Listing child folders failed", e);
		}
		
		
		
		if (opMediaFolderId.length() > 0)
		{
			// we already have already matched the media folder
			// see if it is in our list 
			for (StorageItem folderItem : childList)
			{
				// IDs are compared ignoring case.
				if (opMediaFolderId.equalsIgnoreCase(folderItem.getId()))
				{
					mediaFolderId = opMediaFolderId; 
					break;
				}
			}
		}
		
		if (mediaFolderId.length() == 0)
		{
			String mediaFolderName = m_appContext.getString(R.string.sync_folder_media_files);

			// match our desired layout with the returned items
			for (StorageItem folderItem : childList)
			{
				// The name comes from a string resource, so a folder created under another
				// locale's name is not matched here. In that case a new one is created.
				if (folderItem.getName().equalsIgnoreCase(mediaFolderName))
				{
					// record the GUID and break
					mediaFolderId = folderItem.getId(); 
					break;
				}
			}
			
			// the right folder is missing ...
			if (mediaFolderId.length() == 0)
			{
				// ... create it now
				JSONObject jResult = onlineStore.createFolderByName(containerId, rootFolderId, mediaFolderName);
				if (jResult == null)
				{
					// A failed creation returns "".
					mediaFolderId = "";
				}
				else
				{
					StorageItem folder = new StorageItem(jResult.getJSONObject("d"));
					mediaFolderId = folder.getId();
				}
			}
		}
		return mediaFolderId;
	}

	public final List<StorageContainer> getStorageContainersList()
	{
		// read only
		return Collections.unmodifiableList(m_storageContainers);
	}
	
	public String getContainerNameById(String containerId)
	{
		List<StorageContainer> cList = this.getStorageContainersList();
		if (cList != null)
		{
			Iterator<StorageContainer> iter  = cList.iterator();
			while (iter.hasNext())
			{
				StorageContainer container = iter.next();
				if (container.getId().equals(containerId))
				{
					return container.getName();
				}
			}
		}
		// Returned when no container has the given ID.
		return "";
	}
	
}
