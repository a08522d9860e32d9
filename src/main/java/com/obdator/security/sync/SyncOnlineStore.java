/*
 * Wraps an HTTPS web service that stores items in storage containers, sending query strings with
 * $select, $filter and guid'...' keys. Each call builds a URL from the provider's service URI,
 * adds the shared headers through SyncComm, and sends the request through SyncComm. A response
 * counts only when its status matches the one the operation expects; otherwise the caller gets
 * null, false or an empty object. Path lookups and creation walk the paged child listings by
 * following "__next" links and turn any exception into null. The provider passed to the
 * constructor is the only state, and no method changes it.
 */
package com.obdator.security.sync;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
* Wrapper class for the web service/online content management.
* Manages CRUD operations and items hierarchy on the online content store.
*/
public class SyncOnlineStore
{
	/**
	 * Supplies the service URI, device info and auth header for every request; when null, each
	 * getter below returns an empty string instead.
	 */
	private SyncComm.IConnectParamProvider m_cpp = null;
	
	public SyncOnlineStore(SyncComm.IConnectParamProvider cpp)
	{
		m_cpp = cpp;
	}
	
	private String getServiceUri()
	{
		return (m_cpp == null) ? "" : m_cpp.getServiceUri();
	}
	
	private String getDeviceInfo()
	{
		return (m_cpp == null) ? "" : m_cpp.getDeviceInfo();
	}
	

	private String getWebRequestAuthHeader()
	{
		return (m_cpp == null) ? "" : m_cpp.getWebRequestAuthHeader();
	}
	
	/**
	 * Uses the same provider as the request execution, so headers and connection settings come
	 * from one source.
	 */
	private void setRequiredHeaders(HttpUriRequest request)
	{
		SyncComm.setRequiredHeaders(request, m_cpp);
	}
	
	private String makeUrlString(String appendUri) throws URISyntaxException, MalformedURLException
	{
		// The service URI (host, optional port, path) and appendUri form the scheme-specific part,
		// in which a '?' stays the query separator; spaces in $filter values are still encoded.
		return new URI("https", "//" + getServiceUri() + appendUri, null).toURL().toString().replace("%3F", "?");		
	}
	
	private JSONObject performWebServiceGetRequest(String appendUri) throws ClientProtocolException, 
																				IOException, 
																				URISyntaxException, 
																				IllegalStateException, 
																				JSONException
	{
		return performWebServiceGetRequest(appendUri, false);
	}

	/**
	 * Set fullyQualifiedUri for "__next" links, which are already absolute and must not be
	 * prefixed with the service URI again. The result is never null: a missing response, a status
	 * other than 200 or an empty body all give an empty JSONObject. A body that is not JSON throws
	 * JSONException.
	 */
	private JSONObject performWebServiceGetRequest(String uri,
													boolean fullyQualifiedUri) throws ClientProtocolException,
																						IOException,
																						URISyntaxException,
																						IllegalStateException,
																						JSONException
	{
		HttpGet getMethod = new HttpGet((!fullyQualifiedUri) ? makeUrlString(uri) : uri);
		getMethod.setHeader("Accept", "application/json");
		getMethod.setHeader("Content-type", "application/json");
		setRequiredHeaders(getMethod);
		// Null here means the request failed or the status was not 200.
		HttpResponse response = executeHttpRequestForCode(getMethod, HttpStatus.SC_OK);
		if(response != null)
		{
			String data = SyncComm.inputStreamToString(response.getEntity().getContent());
			if(data != null && data.length() > 0)
			{
				return new JSONObject(data);
			}
		}
		return new JSONObject();
	}

	public JSONObject getAccountDetails() throws JSONException, 
												ClientProtocolException, 
												IOException, 
												URISyntaxException
	{
		String appendUri = "/Account/Details";
		return performWebServiceGetRequest(appendUri);
	}

	/**
	 * Both ids are inserted verbatim between the guid quotes, so they must already be bare GUID
	 * strings.
	 */
	public JSONObject getHierarchyInformation(String containerId, String itemId) throws ClientProtocolException, IllegalStateException, IOException, URISyntaxException, JSONException
	{
		String appendUri = String.format("/ItemHierarchy?containerId=guid'%s'&itemId=guid'%s'&$select=ID,ParentID,Name", containerId, itemId);
		return performWebServiceGetRequest(appendUri);
	}
	
	public JSONObject getStorageContainers() throws JSONException, 
														ClientProtocolException, 
														IOException, 
														URISyntaxException

	{
		String appendUri = "/StorageContainers?$select=ID,Name,Type,MegabytesUsed,CreatedUtc,RootID,Attributes&$expand=Attributes";
		return performWebServiceGetRequest(appendUri);
	}

	public JSONObject getStorageContainerByNameAndType(String containerName, String containerType) throws JSONException, ClientProtocolException, IOException, URISyntaxException
	{
		// Single quotes in the name are doubled to keep the filter literal intact, e.g. O'Brien
		// becomes 'O''Brien'. The type is inserted without escaping.
		String uri = "/StorageContainers?$select=ID,Name,Type,MegabytesUsed,CreatedUtc,RootID,Root,RecoveryAreaID,RecoveryArea&$filter=Name eq '" + containerName.replace("'", "''") + "' and Type eq '" + containerType + "'";

		return performWebServiceGetRequest(uri);
	}

	/**
	 * Pages through a folder's children. Pass null to fetch the first page, then pass the previous
	 * page to fetch the next one. The result is null once a page has no "__next" link, which is
	 * how the loops in findFile and createHierarchy stop. A page without a "d" object makes the
	 * next call throw JSONException.
	 */
	public JSONObject getChildrenById(String containerId, String itemId, JSONObject jObject) throws ClientProtocolException, IOException, URISyntaxException, JSONException
	{
		JSONObject result = null;
		if(jObject == null)
		{
			String appendUri = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + itemId + "')/Children?$select=ID,ParentID,Name,Type,Size,Hash,Generation,LastModifiedUtc";
			result = performWebServiceGetRequest(appendUri);
		}
		else
		{
			String nextCall = jObject.getJSONObject("d").optString("__next", "");
			if(nextCall.length() > 0)
			{
				// The __next link may come back as http; force https.
				result = performWebServiceGetRequest(nextCall.replace("http://", "https://"), true);
			}
		}
		return result;
	}
	
	/**
	 * Never returns null: a null argument, a missing "d" or a missing "results" all give an empty
	 * array, so callers can loop without checks.
	 */
	public JSONArray getResultsFromJObject(JSONObject jObject)
	{
		JSONArray jsonArray = null;
		
		try
		{
			jsonArray = jObject.getJSONObject("d").getJSONArray("results");
		}
		catch (Exception e)
		{
			jsonArray = new JSONArray();
		}
		
		return jsonArray;
	}
			
	public JSONObject getItemById(String containerId, String itemId) throws ClientProtocolException, IOException, URISyntaxException, JSONException
	{
		String appendUri = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + itemId + "')?$select=ID,ParentID,Name,Type,Size,Hash,Generation,LastModifiedUtc";
		return performWebServiceGetRequest(appendUri);
	}
	
	/**
	 * Unlike the GET helper, this returns null rather than an empty object when the status is not
	 * 200.
	 */
	public JSONObject queryChanges(String containerId, long generation) throws URISyntaxException, ClientProtocolException, IOException, IllegalStateException, JSONException
	{
		HttpResponse response = null;
		String appendUri = "/Sync/DownloadChanges";
		HttpPost postMethod = new HttpPost(makeUrlString(appendUri));
		String request = "{\r\n" +
							"\"__sync\":\r\n" +
							"{\r\n" +
							"\"generation\": " + (generation >= 0? generation : 0) + ",\r\n" +
							"\"storageContainerId\": \"" + containerId + "\"\r\n" +
							"}\r\n" +
							"}";
		StringEntity se = new StringEntity(request, "UTF-8");
		se.setContentType("application/json");
		postMethod.setEntity(se);
		setRequiredHeaders(postMethod);
		postMethod.setHeader("Accept", "application/json");
		postMethod.setHeader("Content-type", "application/json");
		postMethod.setHeader("Accept-Charset", "utf-8");
		response = executeHttpRequestForCode(postMethod, HttpStatus.SC_OK);	
		return (response != null) ? (new JSONObject(SyncComm.inputStreamToString(response.getEntity().getContent()))) : null;
	}
	
	/**
	 * Any status other than expectedCode is reported as null. That response's body is not read or
	 * released here.
	 */
	private HttpResponse executeHttpRequestForCode(HttpUriRequest request, int expectedCode) throws ClientProtocolException, 
																												IOException
	{
		HttpResponse response = SyncComm.executeHttpRequest(request, m_cpp);
		if(response != null)
		{
			if(response.getStatusLine().getStatusCode() != expectedCode)
			{
				response = null;
			}
		}
		return response;
	}
	
	public JSONObject createFolderByName(String containerId, String parentId, String name) throws JSONException, URISyntaxException, IOException
	{
		return createItem(containerId, parentId, name, "Container");
	}
	
	/**
	 * Posts a new child under parentId and expects 201 Created. The name goes through
	 * JSONObject.quote, so quotes and backslashes in it are escaped. The type string is inserted
	 * raw, so it must not contain quote characters.
	 */
	private JSONObject createItem(String containerId, String parentId, String name, String type) throws JSONException, URISyntaxException, IOException
	{
		HttpResponse response = null;
		String appendUri = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + parentId + "')/Children";
		HttpPost postMethod = new HttpPost(makeUrlString(appendUri));
		String request = "{\r\n" +
						 "\"Name\": " + JSONObject.quote(name) + ",\r\n" +
				 		 "\"Type\": \"" + type + "\"\r\n" +
				 		 "}";
		StringEntity se = new StringEntity(request, "UTF-8");
		se.setContentType("application/json");
		postMethod.setEntity(se);
		setRequiredHeaders(postMethod);
		postMethod.setHeader("Accept", "application/json");
		postMethod.setHeader("Content-type", "application/json");
		postMethod.setHeader("Accept-Charset", "utf-8");
		response = executeHttpRequestForCode(postMethod, HttpStatus.SC_CREATED);		
		return (response != null) ? (new JSONObject(SyncComm.inputStreamToString(response.getEntity().getContent()))) : null;
	}
	
	/**
	 * True only for 204 No Content; any other status or a null response gives false.
	 */
	public boolean deleteItem(String containerId, String itemId) throws URISyntaxException, ClientProtocolException, IOException
	{
		String appendUri = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + itemId + "')";
		HttpDelete deleteMethod = new HttpDelete(makeUrlString(appendUri));
		setRequiredHeaders(deleteMethod);
		return (executeHttpRequestForCode(deleteMethod, HttpStatus.SC_NO_CONTENT) != null);
	}
	
	/**
	 * Same request shape as createItem, but posted to the container collection instead of an
	 * item's Children.
	 */
	public JSONObject createContainer(String name, String type) throws JSONException, URISyntaxException, IOException
	{
		HttpResponse response = null;
		String appendUri = "/StorageContainers";
		HttpPost postMethod = new HttpPost(makeUrlString(appendUri));
		String request = "{\r\n" +
						 "\"Name\": " + JSONObject.quote(name) + ",\r\n" +
				 		 "\"Type\": \"" + type + "\"\r\n" +
				 		 "}";
		StringEntity se = new StringEntity(request, "UTF-8");
		se.setContentType("application/json");
		postMethod.setEntity(se);
		setRequiredHeaders(postMethod);
		postMethod.setHeader("Accept", "application/json");
		postMethod.setHeader("Content-type", "application/json");
		postMethod.setHeader("Accept-Charset", "utf-8");
		response = executeHttpRequestForCode(postMethod, HttpStatus.SC_CREATED);
		return (response != null) ? (new JSONObject(SyncComm.inputStreamToString(response.getEntity().getContent()))) : null;
	}
	
	/**
	 * The body carries only Name. Success requires 204 No Content.
	 */
	public boolean renameContainer(String containerId, String newName) throws URISyntaxException, ClientProtocolException, IOException
	{
		String appendUri = "/StorageContainers(guid'" + containerId + "')";
		String request = "{\r\n" +
						 "\"Name\": " + JSONObject.quote(newName) + "\r\n" +
				 		 "}";
		StringEntity se = new StringEntity(request, "UTF-8");
		se.setContentType("application/json");
		HttpPut putMethod = new HttpPut(makeUrlString(appendUri));
		putMethod.setEntity(se);
		setRequiredHeaders(putMethod);		
		return (executeHttpRequestForCode(putMethod, HttpStatus.SC_NO_CONTENT) != null);
	}
	
	/**
	 * The MD5 is computed from the file only when the caller passes no hash. The file is streamed
	 * through FileEntityWithCallback so the callback sees upload progress.
	 */
	public boolean uploadFileToCloud(String containerId, String itemId, String path, SyncUtils.FileProgressCallBack callback, String md5Hash) throws URISyntaxException, ClientProtocolException, IOException, NoSuchAlgorithmException
	{
		boolean success = false;
		String appendUri = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";
		
		File file = new File(path);
		String hash = (md5Hash == null? SyncUtils.computeMD5Hash(file) : md5Hash);
		// Builds the entity tag as "length;hash", e.g. a 1024-byte file with hash abc gives the
		// quoted value "1024;abc".
		String hashValue = "\"" + file.length() + ";" + hash + "\"";

		HttpPut putMethod = new HttpPut(makeUrlString(appendUri));
		putMethod.setEntity(new FileEntityWithCallback(file, "application/octet-stream", callback));
		
		setRequiredHeaders(putMethod);
		putMethod.setHeader("Content-Type", "application/octet-stream");
		putMethod.setHeader("If-None-Match", hashValue);
		
		// Calls SyncComm directly instead of executeHttpRequestForCode because two different
		// status codes must count as success.
		HttpResponse response = SyncComm.executeHttpRequest(putMethod, m_cpp);
		if(response != null)
		{
			int code = response.getStatusLine().getStatusCode();
			// Under HTTP's If-None-Match rules, 412 means the condition failed, i.e. the server
			// already holds a matching tag, so the upload is treated as done.
			if(code == HttpStatus.SC_OK || code == HttpStatus.SC_PRECONDITION_FAILED)
			{
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Returns the live response body, or null on any status other than 200. The caller owns the
	 * stream and must close it.
	 */
	public InputStream downloadStreamFromCloud(String containerId, String itemId) throws ClientProtocolException, URISyntaxException, IOException
	{
		String appendUri = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";
		HttpGet getMethod = new HttpGet(makeUrlString(appendUri));
		setRequiredHeaders(getMethod);		
		HttpResponse response = executeHttpRequestForCode(getMethod, HttpStatus.SC_OK);
		return (response == null)? null : response.getEntity().getContent();
	}

	/**
	 * A width or height of zero or less is left out of the query. For example, width 128 and
	 * height 0 append only "&thumbWidth=128".
	 */
	public InputStream downloadThumbnailStreamFromCloud(String containerId, String itemId, int width, int height) throws ClientProtocolException, URISyntaxException, IOException
	{
		String widthWebSvc = "";
		if(width > 0)
		{
			widthWebSvc = "&thumbWidth=" + width;
		}
		String heightWebSvc = "";
		if(height > 0)
		{
			heightWebSvc = "&thumbHeight=" + height;
		}
		String appendUri = "/ThumbnailStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'" + widthWebSvc + heightWebSvc;
		HttpGet getMethod = new HttpGet(makeUrlString(appendUri));
		setRequiredHeaders(getMethod);
		HttpResponse response = executeHttpRequestForCode(getMethod, HttpStatus.SC_OK);
		return (response == null)? null : response.getEntity().getContent();
	}

	/**
	 * The destination file is opened, and so truncated, before the request is sent. The finally
	 * block closes it on every path, including the false return for a status other than 200.
	 */
	private boolean downloadFileFromCloud(String containerId, String itemId, String dstFilepath) throws URISyntaxException, ClientProtocolException, IOException
	{
		HttpResponse response = null;
		FileOutputStream fileOutput = null;
		fileOutput = new FileOutputStream(new File(dstFilepath));
		try
		{
		
		String appendUri = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";
		HttpGet getMethod = new HttpGet(makeUrlString(appendUri));
		setRequiredHeaders(getMethod);		
		response = executeHttpRequestForCode(getMethod, HttpStatus.SC_OK);
		if(response == null)
		{
			return false;
		}
		response.getEntity().writeTo(fileOutput);
		return true;
		}
		finally
		{
			fileOutput.close();
		}
	}
	
	/**
	 * Downloads with progress over a raw HttpsURLConnection, so the Authorization and Device-Info
	 * headers are set by hand rather than through SyncComm. Every exception is logged and turned
	 * into false. Whenever the download does not complete, the partly written file is deleted. A
	 * null callback falls back to the simpler download above.
	 */
	public boolean downloadFileFromCloud(String containerId, String itemId, String dstFilepath, SyncUtils.FileProgressCallBack callback, long knownSize)
	{
		boolean success = false;
		FileOutputStream fileOutput = null;

		InputStream input = null;
		HttpsURLConnection connection = null;
		
		try
		{
			if(callback == null)
			{
				return downloadFileFromCloud(containerId, itemId, dstFilepath);
			}
			
			String appendUri = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";

			URL url = new URL(makeUrlString(appendUri));
			connection = (HttpsURLConnection)url.openConnection();
			connection.addRequestProperty("Authorization", getWebRequestAuthHeader());
			connection.addRequestProperty("Device-Info", getDeviceInfo());
			
			long fileSize = -1L;
			boolean fileSizeUnknown = false;

			// A negative knownSize triggers a metadata lookup, which itself returns -1 on failure.
			// A zero or negative size then falls back to the Content-Length header.
			if(knownSize < 0L)
			{
				knownSize = getFilesizeById(containerId, itemId);
			}
			if(knownSize > 0L)
			{
				fileSize = knownSize;
			}
			else
			{
				fileSize = connection.getContentLength();
			}
			if(fileSize < 0L)
			{
				if(knownSize > 0L)
				{
					fileSize = knownSize;
				}
				else
				{
					// With no usable size, the loop target starts at 1 and is re-estimated after
					// every read below.
					fileSizeUnknown = true;
					fileSize = 1L;
				}
			}

			try
			{
				fileOutput = new FileOutputStream(dstFilepath);
			}
			catch (FileNotFoundException e)
			{
				Log.e("downloadFileFromCloud: failed to create local file " + dstFilepath);
				return false;
			}
			
			int bytesRead = 0;
			long readSoFar = 0L;
			int readIteration = 0;
			byte[] buffer = new byte[2048];
			input = connection.getInputStream();
			
			// With a known size, reading stops once that many bytes have arrived. With an unknown
			// size, the estimate below always exceeds readSoFar, so only end of stream ends the
			// loop.
			while(readSoFar < fileSize)
			{
				if(callback.getCanceled())
				{
					// The early return leaves success false, so the finally block deletes the
					// partial file.
					return false;
				}

				bytesRead = input.read(buffer);
				if(bytesRead == -1)
				{
					// End of stream reached before the expected size
					callback.reportProgress(readSoFar, readSoFar);
					break;
				}
				fileOutput.write(buffer, 0, bytesRead);
				readSoFar += bytesRead;
				if(fileSizeUnknown)
				{
					readIteration++;
					// Estimate the entire file size
					fileSize = (long)(readSoFar / (1.0f - (1.0f/(1.0f + (float)readIteration * 0.002f))));
					callback.reportProgress(readSoFar, fileSize);
				}
				else
				{
					callback.reportProgress(readSoFar, fileSize);
				}
			}
			// Success
			success = true;
			
			connection.disconnect();
			
			return true;
		}
		catch (Exception e)
		{
			Log.e("downloadFileFromCloud: " + e.getMessage(), e);
			return false;
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					Log.e("downloadFileFromCloud: " + e.getMessage(), e);
				}
			}
			if(connection != null)
			{
				connection.disconnect();
			}
			if(fileOutput != null)
			{
				try
				{
					fileOutput.close();
				}
				catch (IOException e)
				{
					Log.e("downloadFileFromCloud: " + e.getMessage(), e);
				}
				// Only a file that this method actually opened is deleted.
				if(!success)
				{
					// Delete any partially downloaded file
					File file = new File(dstFilepath);
					file.delete();
				}
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//Metadata services
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////
	//Get a file object given file path
	public StorageItem findFile(String containerId, String folderId, String relativePath)
	{
		try
		{
			if(relativePath.startsWith(File.separator))
			{
				relativePath = relativePath.substring(1);
			}
			
			String name = "";
			int index = relativePath.indexOf(File.separator);
			if(index > -1)
			{
				name = relativePath.substring(0, index);
				relativePath = relativePath.substring(index + 1);
			}
			
			for (JSONObject jObject = getChildrenById(containerId, folderId, null); 
					jObject != null; 
					jObject = getChildrenById(containerId, folderId, jObject))
			{
				JSONArray jResults = getResultsFromJObject(jObject);
				for (int i = 0; i < jResults.length(); i++)
				{
					StorageItem file = new StorageItem(jResults.getJSONObject(i));
					if("Container".equalsIgnoreCase(file.getType()))
					{
						if(name.equalsIgnoreCase(file.getName()))
						{
							return findFile(containerId, file.getId(), relativePath);
						}
					}
					else if(name.length() == 0 && file.getName().equalsIgnoreCase(relativePath))
					{
						return file;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////
	//Get a file object given file ID
	public StorageItem findFile(String containerId, String itemId)
	{
		StorageItem result = null;
		try
		{
			result = new StorageItem(getItemById(containerId, itemId).getJSONObject("d"));
		}
		catch (Exception e1)
		{
		}
		
		return result;
	}
	
	///////////////////////////////////////////////////////////////////////
	//Get parentID of a file
	public String getParentIdById(String containerId, String itemId)
	{
		String result = null;
		try
		{
			result = new StorageItem(getItemById(containerId, itemId).getJSONObject("d")).getParentId();
		}
		catch (Exception e1)
		{
		}
		
		return result;
	}
	
	///////////////////////////////////////////////////////////////////////
	// Get the size of a file
	public long getFilesizeById(String containerId, String itemId)
	{
		long result = -1L;
		try
		{
			result = Long.parseLong(findFile(containerId, itemId).getSize());
		}
		catch (Exception e1)
		{
		}
		
		return result;
	}
	
	public String createFileItem(String containerId, String parentId, String relativePath)
	{
		return createHierarchy(containerId, parentId, relativePath, "File");
	}
	
	public String createFolderItem(String containerId, String parentId, String relativePath)
	{
		return createHierarchy(containerId, parentId, relativePath, "Container");
	}
	
	/**
	 * Creates every intermediate folder without checking whether it exists, then the final item
	 * inside the last one. For "a/b/c.txt" it creates a, then b inside a, then c.txt inside b.
	 * Folders already created stay in place if a later step fails, and the result is then null.
	 * The path is split with File.separator used as a regex.
	 */
	private String createHierarchyPrim(String containerId, String parentId, String relativePath, String hType)
	{
		String filename = relativePath;
		String itemId = null;
		try
		{
			if(relativePath.indexOf(File.separator) >= 0)
			{
				String[] path = relativePath.split(File.separator);
				filename = path[path.length - 1];
				for (int i = 0; i < path.length - 1; i++)
				{
					parentId = createItem(containerId, parentId, path[i], "Container").getJSONObject("d").getString("ID");
				}
			}
			itemId = extractItemId(createItem(containerId, parentId, filename, hType));
		}
		catch (Exception e)
		{
		}
		
		return itemId;
	}
	
	private String extractItemId(JSONObject jObject) throws JSONException
	{
		// Null input means the create request failed.
		return (jObject == null)? null : jObject.getJSONObject("d").getString("ID");
	}
	
	/**
	 * Finds or creates a path below parentId. One leading and one trailing separator are removed
	 * first. An empty parent gets the whole path created at once. Otherwise each folder segment
	 * that already exists is followed recursively, and a missing one makes the rest of the path be
	 * created. A final item of the same type and name is reused, so repeated calls return the same
	 * id. Any exception gives null.
	 */
	private String createHierarchy(String containerId, String parentId, String relativePath, String hType)
	{
		String itemId = null;
		try
		{
			if(relativePath.startsWith(File.separator))
			{
				relativePath = relativePath.substring(1);
			}
			if(relativePath.endsWith(File.separator))
			{
				relativePath = relativePath.substring(0, relativePath.length() - 1);
			}
			JSONObject jObject = getChildrenById(containerId, parentId, null);
			JSONArray jResults = getResultsFromJObject(jObject);
			
			if(jResults.length() < 1)
			{
				itemId = createHierarchyPrim(containerId, parentId, relativePath, hType);
			}
			else
			{
				int index = relativePath.indexOf(File.separator);
				if(index > -1)
				{
					String name = relativePath.substring(0, index);
					String subRelativePath = relativePath.substring(index + 1);
					while (jObject != null)
					{
						for (int i = 0; i < jResults.length(); i++)
						{
							StorageItem file = new StorageItem(jResults.getJSONObject(i));
							if("Container".equalsIgnoreCase(file.getType()))
							{
								if(name.equalsIgnoreCase(file.getName()))
								{
									return createHierarchy(containerId, file.getId(), subRelativePath, hType);
								}
							}
						}
						// After the last page, getChildrenById returns null and
						// getResultsFromJObject(null) returns an empty array, so the loop exits
						// cleanly.
						jObject = getChildrenById(containerId, parentId, jObject);
						jResults = getResultsFromJObject(jObject);
					}
					// path not found, just create it
					itemId = createHierarchyPrim(containerId, parentId, relativePath, hType);
				}
				else
				{
					while (jObject != null)
					{
						for (int i = 0; i < jResults.length(); i++)
						{
							StorageItem file = new StorageItem(jResults.getJSONObject(i));
							if(hType.equalsIgnoreCase(file.getType()))
							{
								if(relativePath.equalsIgnoreCase(file.getName()))
								{
									return file.getId();
								}
							}
						}
						jObject = getChildrenById(containerId, parentId, jObject);
						jResults = getResultsFromJObject(jObject);
					}
					JSONObject result = createItem(containerId, parentId, relativePath, hType);
					itemId = extractItemId(result);
				}
			}
		}
		catch (Exception e1)
		{
		}
		
		return itemId;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//Other utilities
	//////////////////////////////////////////////////////////////////////////////////
	private void move(JSONArray array, int i, int j) throws JSONException
	{
		for (int x = i; x < j; x++)
		{
			JSONObject tmp = array.getJSONObject(x);
			array.put(x, array.getJSONObject(x + 1));
			array.put(x + 1, tmp);
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	//Get file path hierachy
	public String getHierarchyString(String containerId, String itemId)
	{
		try
		{
			JSONObject jObject = getHierarchyInformation(containerId, itemId).getJSONObject("d");
			JSONArray jResults = jObject.getJSONArray("results");
			
			int len = jResults.length();
			if(len > 0)
			{
				for (int i = 0; i < len; i++)
				{
					String iId = jResults.getJSONObject(i).getString("ID");
					for (int j = 0; j < len; j++)
					{
						String jParent = jResults.getJSONObject(j).getString("ParentID");
						if(iId.equals(jParent))
						{
							if(i < j)
							{
								// we are out of order! we are out of order! 
								// must... fix... immediately...
								move(jResults, i, j);
								// After a move, index i holds a different entry, so i is
								// revisited.
								i--;
							}
						}
					}
				}
				
				StringBuilder result = new StringBuilder();
				for (int i = len; i > 0; i--)
				{
					if(i != len)
					{
						result.append("/");
					}
					result.append(jResults.getJSONObject(i-1).getString("Name"));
				}
				return result.toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	

	/**
     * A Wrapper for a MIME entity whose content is retrieved from a file. 
     * This is a shallow copy of the Apache FileEntity class with support for progress callback.
     */
	private static class FileEntityWithCallback extends AbstractHttpEntity 
	{
		
		/**
		 * The file is reopened for every read, so the entity can be sent more than once.
		 */
		private final File m_file;
		private SyncUtils.FileProgressCallBack m_callback;

		/**
		 * Reports 0 of the file length straight away, so progress starts before any bytes are
		 * sent.
		 */
		public FileEntityWithCallback(final File file, final String contentType, SyncUtils.FileProgressCallBack callback) 
		{
			super();
			if (file == null) 
			{
				throw new IllegalArgumentException("File may not be null");
			}
			m_file = file;
			m_callback = callback;
			setContentType(contentType);
			if(m_callback != null)
			{
				m_callback.reportProgress(0L, m_file.length());
			}
		}

		public boolean isRepeatable() 
		{
			return true;
		}

		@Override
		public long getContentLength() 
		{
			return this.m_file.length();
		}

		@Override
		public InputStream getContent() throws IOException 
		{
			// Each call opens a new stream that the caller must close.
			return new FileInputStream(this.m_file);
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException 
		{
			if (outstream == null) 
			{
				throw new IllegalArgumentException("Output stream may not be null");
			}
			InputStream instream = new FileInputStream(this.m_file);
			try 
			{
				long bytesTotal = m_file.length();
				long bytesWritten = 0L;
				byte[] tmp = new byte[4096];
				int l;
				while ((l = instream.read(tmp)) != -1) 
				{
					outstream.write(tmp, 0, l);
					bytesWritten += l;
					if(m_callback != null)
					{
						// Cancellation is checked after each 4096-byte chunk. Throwing IOException
						// aborts the write partway through the body.
						if(m_callback.getCanceled())
						{
							throw new IOException("Canceled");
						}
						m_callback.reportProgress(bytesWritten, bytesTotal);
					}
				}
				outstream.flush();
			} 
			finally 
			{
				instream.close();
			}
		}

		public boolean isStreaming() 
		{
			return false;
		}
	}
}
