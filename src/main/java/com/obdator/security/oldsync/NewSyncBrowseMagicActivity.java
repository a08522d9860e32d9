/*
 * Lets the user browse a synced folder tree by merging the server's listing for a folder, a
 * serialized snapshot of the last listing kept per folder under a parallel "ghosted" tree, and the
 * files actually on local storage. Comparing a new server listing with the snapshot finds items
 * deleted by other devices, and ".del" marker files left in the snapshot tree replay local
 * deletions on the server. Static helpers push or pull single files and whole folders on
 * background threads, and a background crawl walks the whole server tree at most once every five
 * minutes. Static fields hold the roots, the offline flag and the crawl flags, so the UI thread,
 * the crawl thread and the static helpers all share them. onCreate must set the roots before
 * anything builds paths from them.
 */
package com.obdator.security.oldsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Overrides the base browser's hooks (findFoldersAtUri, goToFolder, refreshView and the context
 * menu) so each listing is checked against the snapshot and the local folder.
 */
public class NewSyncBrowseMagicActivity extends NewSyncBrowseBaseActivity
{
	/** Launch Intent Parameter */
    public final static String BROWSE_DEVICE_OFFLINE = "device-offline";

    /**
     * Name of the per-folder snapshot file: the serialized map written by flushHashMapToFile and
     * read back by readHashMapFromFile. Deleting it makes isFreshDir report the folder as stale,
     * which forces a new server query.
     */
    private final static String  GHOST_FILENAME = "filelist.gho";
    /**
     * A file named item name plus this suffix in a snapshot folder records a local deletion that
     * still has to be sent to the server.
     */
    private static final String  DELETED_EXTENSION = ".del";

    /**
     * Static, and onCreate uses its current value as the default for the intent extra, so a later
     * launch without the extra keeps the previous launch's setting.
     */
    private static boolean m_offline = false;
    /**
     * Local root and snapshot root, set in onCreate and then joined with browse paths or
     * crawl-relative paths to build folder paths.
     */
    private static String m_rootLocal = "";
    private static String m_rootGhost = "";

    /**
     * Set by crawlSubDirectories and cleared by the crawl thread when it ends, so at most one
     * crawl is started while a previous one is still running.
     */
    private static boolean m_crawling = false;
    /**
     * Volatile so the crawl thread sees a stop request from deleteMagicCache; recursiveCrawl
     * checks it on entry and before each child item.
     */
    private static volatile boolean m_stopCrawling = false;

    /**
     * Maps a browse path to the server URI last used for it. goToFolder fills it before leaving a
     * folder, and the URIs are reused to find a folder's parent URI and to skip lookups on return
     * visits.
     */
    private final HashMap<String, String> m_fileInfoCache = new HashMap<String, String>();
    
    /**
     * URI of the folder now shown; findFoldersAtUri and the local branch of goToFolder set it, and
     * goToFolder saves it to the cache before moving.
     */
    private String m_curBrowseUri = "";
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The default is the static value itself, so the flag only changes when the extra is
        // present.
        m_offline     = intent.getBooleanExtra(BROWSE_DEVICE_OFFLINE, m_offline);

        // Both roots must be set before the crawl below, because recursiveCrawl and the path
        // helpers join them with relative paths.
        m_rootLocal = SyncCommunications.getLocalMagicBriefcaseFolder();
        m_rootGhost = SyncCommunications.getLocalSyncRootFolder() + "ghosted/Magic Briefcase/";

        // Browsing starts at the root path, given as the platform separator.
        initialize(File.separator);

        // Check for deleted folders
        crawlSubDirectories();
    }


    private void LogVerbose(String msg)
    {
    	Log.v("WebrootSecurity", msg);
    }

    /**
     * Accepts only a single path component: null, empty, "." and ".." are rejected, as is any name
     * holding '/' or the platform separator. For example "a.txt" passes but "../x" and "dir/x"
     * fail. Names from the server or a snapshot are checked with this before being appended to a
     * folder path.
     */
    private static boolean isPlainFileName(String name)
    {
    	return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
    			&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }
    
    /**
     * Joins the local root, minus its trailing slash, with the current browse path ending in a
     * slash, so an item name can be appended directly to the result.
     */
    private String getCurrentLocalPath()
    {
    	return removeTrailingSlash(m_rootLocal) + addTrailingSlash(m_curBrowsePath);
    }

    /**
     * Same join against the snapshot root, giving the snapshot folder that mirrors the folder
     * being browsed.
     */
    private String getCurrentGhostPath()
    {
    	return removeTrailingSlash(m_rootGhost) + addTrailingSlash(m_curBrowsePath);
    }

    /**
     * Builds a listing from the saved snapshot alone, with no server call, so it never returns
     * null: a missing or unreadable snapshot yields an empty map. Outside the root it adds a ".."
     * entry marked as a parent folder and pointing at the parent of localPath. That entry exists
     * only in the returned map; nothing here writes it back to the snapshot.
     */
    private HashMap<String, HashMap<String, String>> getLocalGhostedContents(String ghostPath, String localPath, boolean isRoot)
    {
    	LogVerbose("ENTER: getLocalGhostedContents");

        HashMap<String, HashMap<String, String>> folderContents = readHashMapFromFile(new File(ghostPath + GHOST_FILENAME));
        if (folderContents == null)
            folderContents = new HashMap<String, HashMap<String, String>>();

        // Create Parent Folder Entry (except for root of resource folders)
        if (!isRoot) {
        	HashMap<String, String> fileInformation = new HashMap<String, String>();
            fileInformation.put( "name",                        ".."                            );
            fileInformation.put( "url",                         getParentPathFromPath(localPath)    );
            fileInformation.put( "isfolder",                    "1"                             );
            fileInformation.put( "parent-folder",               "1"                             );

            folderContents.put("..", fileInformation);
        }

        LogVerbose("EXIT: getLocalGhostedContents: folder contents= " + folderContents.toString());

        return folderContents;
    }

    /**
     * Returns true only when a deletion marker exists for the name, the local file is still gone,
     * and the server delete succeeds; in that case the marker is removed and the caller drops the
     * item from the listing. If the server delete fails, the marker stays so a later pass retries
     * it. Unsafe names and a null URI return false at once.
     */
    private boolean checkForDeletedMarker(String ghostPath, String localPath, String uriString, String fName)
    {
    	if (isPlainFileName(fName) && uriString != null) {
        	
	    	// First check for deleted locally
	        File file = new File(ghostPath + fName + DELETED_EXTENSION);
	        if (file.exists()) {
	
	            LogVerbose("traverseGhostDirectory: file deleted locally");
	
	            // Try to delete from server -- if that succeeds, remove file.
	            // If it fails (e.g. no internet connection), leave the file
	            // alone to attempt again later...
	
	            File localFile = new File(localPath + fName);
	            // The file exists locally again, so the marker is discarded without contacting the
	            // server and the item stays listed.
	            if (localFile.exists()) {
	        		file.delete();
	            }
	            else {
		            if (SyncCommunications.deleteFile(uriString)) {
		            	file.delete();
		            	return true;
		            }
	            }
	        }
    	}
    	
    	return false;
    }

    /**
     * Reconciles a fresh server listing with the previous snapshot of the same folder and may
     * remove items from folderContents. A null listing is ignored. An empty listing deletes the
     * snapshot and stops there, so nothing is deleted locally on what may be a failed query.
     * Otherwise deletions are replayed or applied, the listing is saved as the new snapshot, and a
     * snapshot subfolder is created for each listed folder.
     */
    private void traverseGhostDirectory(String ghostFolder, String localFolder, HashMap<String, HashMap<String, String>> folderContents)
    {
    	LogVerbose("ENTER: traverseGhostDirectory");

    	if (folderContents != null) {
	        LogVerbose("traverseGhostDirectory: " + ghostFolder);
	
	        File ghostFile = new File(ghostFolder + GHOST_FILENAME);
	
	        // If this is an empty folder, failure may be due to connection problem.
	        // Best to just punt here to avoid erroneously deleting files.
	        if (folderContents.size() == 0) {
	            LogVerbose("traverseGhostDirectory: server contents came back empty");
	            // With the snapshot gone, isFreshDir reports the folder stale, so the next visit
	            // or crawl queries the server again.
	            ghostFile.delete();	// Force check on server, to make sure files in locked folders are removed, too.
	        }
	        else {
		        // Null here means no snapshot was ever saved or it could not be read; both cases
		        // only replay local deletion markers.
		        HashMap<String, HashMap<String, String>> ghostContents = readHashMapFromFile(ghostFile);
		
		        // No previous ghost listing -- only process items marked as deleted locally
		        if (ghostContents == null) {
		
							// An explicit iterator lets it.remove() drop entries while iterating
							// without a ConcurrentModificationException.
							for (Iterator<Map.Entry<String, HashMap<String, String>>> it = folderContents.entrySet().iterator(); it.hasNext(); ) {
								Map.Entry<String, HashMap<String, String>> pairs = it.next();
			
		                final String fName = pairs.getValue().get( "name" );
		                if (checkForDeletedMarker(ghostFolder, localFolder, pairs.getValue().get( "url" ), fName))
		                	it.remove();
		            }
		        }
		        
		        // Check for files deleted by other devices...
		        else {
							
						    // Server previously had files that it no longer has, so delete them locally if no changes...
				        for (HashMap<String, String> item : ghostContents.values()) {
		                final String fName = item.get( "name" );
		                if (isPlainFileName(fName)) {
			                File localFile = new File(localFolder + fName);
				
			                // Lookup is by name, which matches how entries are keyed elsewhere in
			                // this class. An item in the old snapshot but absent now was removed
			                // on the server; an item still present only gets its deletion marker
			                // checked.
			                HashMap<String, String> current = folderContents.get(fName);	// check server
			                if (current == null) {
					                LogVerbose("traverseGhostDirectory: ghost file exists, but server does not have the file anymore -- will delete locally");
			
					                // Folders are removed outright along with their snapshot
					                // subfolder. A file is deleted only if it exists and
					                // compareTimestamps reports the local copy as not newer than
					                // the snapshot's timestamp, so recent local edits survive.
					                if ("1".equals(item.get( "isfolder" ))) {
					                    	// Delete local folder without looking at timestamps of local files (avoid downloading data that user probably isn't interested in anymore)!
				                      deleteFileOrDirectoryRecursively(localFile);
				                      deleteFileOrDirectoryRecursively(new File(ghostFolder + fName));
				                	}
				                	else {
				                		// check for conflict (local file wins over server cache -- no reason to lose changes that may have just been made)
				                		if (localFile.exists() && compareTimestamps(item.get( "timestamp" ), localFile) >= 0)
				                			localFile.delete();
				                	}
					            }
			                else if (checkForDeletedMarker(ghostFolder, localFolder, current.get( "url" ), fName))
			                	folderContents.remove(fName);
		                }
		            }
			    }
		        
		        // Save new server contents to file
		        flushHashMapToFile(folderContents, ghostFile);
		
				// Create ghost subdirectories locally if missing
				for (HashMap<String, String> item : folderContents.values()) {
				    // Creating the snapshot subfolders lets flushHashMapToFile later write their
				    // snapshots; writing into a missing folder would fail and leave no snapshot.
				    if ("1".equals(item.get( "isfolder" ))) {
				    	final String fName = item.get( "name" );
				    	if (isPlainFileName(fName)) {
				        	File child = new File(ghostFolder + fName);
				        	child.mkdirs();
				    	}
				    }
				}
		
				LogVerbose("EXIT: traverseGhostDirectory");
	        }
    	}
    }

    // Doesn't reach out to server...just checks local folder for changes
    private void traverseLocalDirectory(String path, HashMap<String, HashMap<String, String>> folderContents)
    {
        LogVerbose("ENTER: traverseLocalDirectory");

        // Every entry starts tagged as existing only on the server; the loop below clears or
        // changes the tag for each entry matched by a local file, so unmatched entries keep it.
        for (HashMap<String, String> map : folderContents.values())
        {
            map.put( "synchronize", "down-red" );
        }

        // listFiles returns null when the path is not a readable directory; then no local file is
        // matched and every entry keeps its initial tag.
        File[] files = new File(path).listFiles();
        if (files != null) {
        	for (File file : files) {
        		
        		final String fName = file.getName();

	            HashMap<String, String> current = folderContents.get(fName);
	            // A local item unknown to the listing gets an "up-red" entry whose url is the
	            // local file path, so later code can treat it as local.
	            if (current == null) {
	            	HashMap<String, String> fileInformation = new HashMap<String, String>();
	                fileInformation.put( "name",        fName               			);
	                fileInformation.put( "url",         file.getPath()					);
	                fileInformation.put( "synchronize", "up-red"                  	);
	
	                if (file.isDirectory())
	                {
	                    fileInformation.put( "isfolder",   "1"                    );
	                }
	                else
	                {
	                    fileInformation.put( "isfolder",    "0"                   );
	                    fileInformation.put( "size",       ""+file.length()       );
	                    fileInformation.put( "timestamp",
	                                         SyncCommunications.millisecondsToTimestamp(file.lastModified()) );
	                }

	                folderContents.put(fName, fileInformation);
	            }
	
	            // If we can't find an item, just put up red synchronize tag.  If the item does exist,
	            // remove red synchronize tag and determine if we should apply up or down arrow.
	            else {
	                // Negative means the local file is newer: the entry becomes "up" and takes the
	                // local size and timestamp. Positive means the server copy is newer ("down"),
	                // and zero removes the tag.
	                int compareResult = compareTimestamps(current.get( "timestamp" ), file);
	                if (compareResult < 0) {
		                    current.put("synchronize", "up");
		                    current.put("size",       ""+file.length());
		                    current.put("timestamp", SyncCommunications.millisecondsToTimestamp(file.lastModified()));
	                }
	                else if (compareResult > 0) {
	                    current.put("synchronize", "down");
	                }
	                else {
	                    current.remove("synchronize");
	                }
	            }
	        }
        }

        LogVerbose("EXIT: traverseLocalDirectory");
    }

    /**
     * True when offline, or when the snapshot is over 256 bytes and was modified less than 900000
     * ms (15 minutes) ago. For example, a snapshot written 10 minutes ago gives 600000, which is
     * below 900000, so it is fresh. A missing or 256-byte-or-smaller snapshot counts as stale.
     */
    private static boolean isFreshDir(String dir) {
        boolean fresh = false;
        
    	if (m_offline)
    		fresh = true;
    	else {
	        // Check ghost file to see if directory is stale (> 15 minutes).
	        File ghostFile = new File(dir + GHOST_FILENAME);
	        if (ghostFile.exists() && ghostFile.length() > 256) {
	            long millisecondsAgo = new Date().getTime() - ghostFile.lastModified();
	            if (millisecondsAgo < 15 * 60 * 1000)
	                fresh = true;
	        }
    	}
    
    	return fresh;
    }
    
    /**
     * Records the URI, then finds the parent URI cached for the parent browse path, with empty
     * meaning unknown. A fresh folder is listed from its snapshot; a stale one is fetched from the
     * server and reconciled. The local folder is then overlaid. Only the server branch can yield
     * null.
     */
    @Override
    protected HashMap<String, HashMap<String, String>> findFoldersAtUri(String uriString, boolean isRoot)
    {
        Log.i("WebrootSecurity","NewSyncBrowseMagicActivity:findFoldersAtUri: querying for items at ("+(isRoot?"root":"non-root")+") " + uriString +"(current browse path " + m_curBrowsePath + ")");

        m_curBrowseUri = uriString;
        // Relies on goToFolder having saved the parent path's URI before descending into this
        // folder.
        String uriParentString = m_fileInfoCache.get(getParentPathFromPath(m_curBrowsePath));
        if (uriParentString == null)
        	uriParentString = "";

        HashMap<String, HashMap<String, String>> folderContents;

        // Check ghost file to see if directory is stale (> 15 minutes).
        if (isFreshDir(getCurrentGhostPath())) {
            LogVerbose("findFoldersAtUri: working offline");
            folderContents = getLocalGhostedContents(getCurrentGhostPath(), getCurrentLocalPath(), isRoot);
        }
        else {
        	LogVerbose("findFoldersAtUri: working online");
            folderContents = smartGetFolderContentsByName(Uri.parse(uriString), Uri.parse(uriParentString), isRoot);
            traverseGhostDirectory(getCurrentGhostPath(), getCurrentLocalPath(), folderContents);
        }

        if (folderContents == null) {
            Log.e("WebrootSecurity", "Try to reconnect here!");
        }
        else {
            traverseLocalDirectory(getCurrentLocalPath(), folderContents);
        }

        return folderContents;
    }
    
    
    /**
     * The current path and URI are saved before m_curBrowsePath is overwritten; reversing that
     * order would cache the wrong pair. A cached URI for the target path replaces the given url.
     */
    @Override
    protected void goToFolder(String path, String url)
    {
    	// Save current position in cache before moving...
    	if (m_curBrowsePath != null && m_curBrowseUri != null && m_curBrowsePath.length() > 0 && m_curBrowseUri.length() > 0)
    		m_fileInfoCache.put(m_curBrowsePath, m_curBrowseUri);
    	
    	m_curBrowsePath = path;
    	
    	// A cached UID is probably good
    	String cached = m_fileInfoCache.get(m_curBrowsePath);
    	if (cached != null)
    		url = cached;
    		
    	// A local URL, such as one for an item that exists only locally, is listed from disk
    	// through the base class instead of over the network.
    	if (isLocalFile(url))
    	{
    		final String parent = m_fileInfoCache.get(getParentPathFromPath(m_curBrowsePath));
    		enumerateLocalFolderContents(url, parent);
    		m_curBrowseUri = url;

	        TextView curPath = (TextView)findViewById(R.id.device_browse_path);
	        curPath.setText(m_curBrowsePath);

            updateListAdapter();
    	}
    	else
    		updateNetworkBrowsePath(url, true);
    }

    
    /**
     * Files get ids 1 to 4 and folders get ids 21 and 23; onContextItemSelected dispatches on the
     * same ids, so the two methods must change together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        HashMap<String, String> item = (HashMap<String, String>) getListAdapter().getItem((int) ((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        if (item.get( "isfolder" ).equals("0")) {
            // Add options for local files.
            menu.add( 0, 1, 0, R.string.sync_menu_ctx_fileopen );
            menu.add( 0, 2, 0, R.string.sync_menu_ctx_filesend );
            menu.add( 0, 3, 0, R.string.sync_menu_ctx_filedelete );
            menu.add( 0, 4, 0, R.string.sync_menu_ctx_filesynchronize );
        } else {
            // Add option for manually initiating synch of folder.
            menu.add( 0, 21, 0, R.string.sync_menu_ctx_foldersynchronize );
            menu.add( 0, 23, 0, R.string.sync_menu_ctx_folderdelete );
        }
    }

    /**
     * Looks up the long-pressed item from the adapter and dispatches on the menu id. Ids not
     * handled here go to the base class, and its result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean retVal = true;
    	
        HashMap<String, String> curItem = (HashMap<String, String>) getListAdapter().getItem( (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

        switch (item.getItemId()) {
        
            // Folder synchronize
            case 21:
                synchronizeDirectory(getCurrentLocalPath(), curItem.get("url"), curItem.get( "name" ));
                break;
                
            // File synchronize
            case 4:
		        // Passes the root URI, the browse path and the local folder so the task can match
		        // the single file with its server copy.
		        new SyncronizeOneFileTask(this, m_rootUri, m_curBrowsePath, getCurrentLocalPath()).execute(curItem.get( "name" ), curItem.get( "url" ));
                break;
                
            // Folder delete
            case 23:{
                showDeleteFileOrFolderDialog(getCurrentGhostPath(), getCurrentLocalPath(), curItem.get( "name" ), curItem.get( "url" ), true);
            } break;

            // File delete
            case 3: {
		        showDeleteFileOrFolderDialog(getCurrentGhostPath(), getCurrentLocalPath(), curItem.get( "name" ), curItem.get( "url" ), false);
            } break;
            
            // File open
            case 1:
            	
		        // A local URL is opened in place; otherwise the file is first downloaded into the
		        // current local folder.
		        if (isLocalFile(curItem.get( "url" )))
		        	viewFile(this, curItem.get( "url" ));
		        else
		            new NewSyncBrowseBaseActivity.DownloadOneFileTask(this, getCurrentLocalPath(), true ).execute(curItem.get( "name" ), curItem.get( "url" ));
            	break;
            	
            // File send
            case 2:
            	
	            // Sending happens only for server items; local-only items do nothing.
	            if (!isLocalFile(curItem.get( "url" ))) {
	                sendEmailWithPublicLinkOrWithAttachment( curItem.get( "url" ) );
	            }
            	break;
        
            default:
            	retVal = super.onContextItemSelected(item);
            	break;
        }

        return retVal;
    }


    /**
     * Runs the delete off the UI thread after the user confirms. The local copy is removed only
     * for a plain name; the server delete runs either way and its result is ignored. The folder's
     * snapshot is then deleted so the refresh in onPostExecute, which runs on the UI thread,
     * queries the server again.
     */
    private void showDeleteFileOrFolderDialog(final String ghostPath, final String localPath, final String name, final String url, final boolean isFolder)
    {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle( R.string.sync_dlg_title_confirm_delete_item );
        alertbox.setMessage( R.string.sync_dlg_msg_confirm_delete_item );
        alertbox.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
            // do something when the button is clicked
            public void onClick(DialogInterface dialog, int whichButton) {
		         new AsyncTask<Void, Void, Void>()
		         {
		             @Override
		             protected Void doInBackground(Void... params)
		             {
		                 final boolean plainName = isPlainFileName(name);
		                 File f = new File(localPath + name);
		                 if (plainName && f.exists())
		                     deleteFileOrDirectoryRecursively(f);
		
		                 if (isFolder) {
		                     SyncCommunications.deleteFolder(url);
		                     if (plainName)
		                         deleteFileOrDirectoryRecursively(new File(ghostPath + name));
		                 }
		                 else
		                     SyncCommunications.deleteFile(url);
		             
		                 new File(ghostPath + GHOST_FILENAME).delete();
		
		                 return null;
		             }
		             @Override
		             protected void onPostExecute(Void result)
		             {
		                 // Refresh display
		                 refreshView();
		             }
		         }.execute();
            }
        });
        alertbox.setNegativeButton( R.string.cancel, null);
        alertbox.create().show();
    }

    /**
     * Deleting the snapshot first makes the current folder stale (unless offline) before the base
     * class refreshes.
     */
    @Override
    protected void refreshView()
    {
        new File(getCurrentGhostPath() + GHOST_FILENAME).delete();
        super.refreshView();
    }

    
    /**
     * Acts only on paths under the local root, using the remainder as the server-relative path. A
     * file found on the server is skipped when timestamp and size both match, uploaded when the
     * local copy is newer, and downloaded otherwise. A file missing locally is downloaded, and one
     * missing on the server is uploaded. When it is on neither side, nothing happens.
     */
    public static void synchronizeLocalFile(final Context context, final String localFilepath)
    {
    	final String mbcFolder = SyncCommunications.getLocalMagicBriefcaseFolder();
    	
    	if (localFilepath.startsWith(mbcFolder))
    	{
    		final String filepath = localFilepath.substring(mbcFolder.length());
    		
		    new Thread() {
				public void run() {
					
					final String rootUri = SyncCommunications.getMagicBriefcaseUrl();
					
	    	        final StringBuffer fileUriResult = new StringBuffer();
	    	        boolean found = SyncCommunications.getResourceUri(rootUri, false, filepath, fileUriResult);
	    	        // A lookup that reports success but returns an empty URI counts as not found.
	    	        if (found && fileUriResult.length() > 0)
	    	        	found = true;
					else
						found = false;
					
					final File file = new File(localFilepath);
					
					if (found)
					{
						// Folder part of the path, up to the last separator, for example "/root/a"
						// for "/root/a/b.txt"; downloads are written there.
						String targetFolder = localFilepath;
		        		if (targetFolder.indexOf(File.separator) >= 0)
		        			targetFolder = targetFolder.substring(0, targetFolder.lastIndexOf(File.separator));

						if (file.exists())
		    			{
							final HashMap<String, String> current = new HashMap<String, String>();	// check server
					        if (SyncCommunications.readFileInfo(fileUriResult.toString(), current)) {
					            int compareResult = compareTimestamps(current.get( "timestamp" ), file);
					            
					            // An unparseable or absent server size stays 0, which usually
					            // differs from the local length and so forces a transfer.
					            long serverSize = 0;
					            try {
					            	serverSize = Long.parseLong(current.get( "size" ));
					            }
					            catch (Exception ex) {}
					            
					            // Don't attempt re-sync if timestamp and size matches
					            if (compareResult != 0 || file.length() != serverSize) {
					            	
					            	// local file needs uploading...
					                if (compareResult < 0)
					                	SyncCommunications.uploadFileToServer( context, localFilepath, filepath, rootUri );

					                // server file needs downloading...
					                else
					                	SyncCommunications.downloadFileFromServer( context, fileUriResult.toString(), targetFolder, file.getName() );
					            }
					        }
		    			}
		    			else
		    			{
		    				SyncCommunications.downloadFileFromServer( context, fileUriResult.toString(), targetFolder, file.getName() );
		    			}
					}
					else if (file.exists())
					{
						SyncCommunications.uploadFileToServer( context, localFilepath, filepath, rootUri );
					}
				}
		    }.start();
    	}
    }
    
    
    /**
     * Like synchronizeLocalFile but for a folder: when the server has it, the whole tree is
     * reconciled; when it does not, every local file under it is queued for upload.
     */
    public static void synchronizeLocalFolder(final Context context, final String localFolder)
    {
    	final String mbcFolder = SyncCommunications.getLocalMagicBriefcaseFolder();
    	
    	if (localFolder.startsWith(mbcFolder))
    	{
    		final String filepath = removeTrailingSlash(localFolder.substring(mbcFolder.length()));
    		
		    new Thread() {
				public void run() {
					
					final String rootUri = SyncCommunications.getMagicBriefcaseUrl();
					
	    	        final StringBuffer fileUriResult = new StringBuffer();
	    	        boolean found = SyncCommunications.getResourceUri(rootUri, true, filepath, fileUriResult);
	    	        if (found && fileUriResult.length() > 0)
	    	        	found = true;
					else
						found = false;
					
					if (found)
					{
		    			addFolderToSynchronizeQueue(context, addTrailingSlash(localFolder), fileUriResult.toString());
					}
					else
		            {
		    			// Folder not found on server -- upload its files...
		    			final File file = new File(localFolder);
		    			addFilesToUploadQueue(context, file);
		            }
				}
		    }.start();
    	}
    }
    
    
    /**
     * Shows the toast on the calling thread, then builds the child folder path and runs the
     * network-bound reconciliation on a new thread.
     */
    private void synchronizeDirectory(final String dstPath, final String url, final String name)
    {
        WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_files_queued_for_synchronization, 2);

	    new Thread() {
			public void run() {
    			addFolderToSynchronizeQueue(dstPath + name + File.separator, url);
    		}
	    }.start();
    }


	private void addFolderToSynchronizeQueue(String localFolder, String urlString)
	{
		addFolderToSynchronizeQueue(getApplicationContext(), localFolder, urlString);
	}


    /**
     * A local URL means the folder exists only locally, so its tree is uploaded. Otherwise a null
     * server listing aborts. Each local entry missing on the server is uploaded. A file matching
     * in timestamp and size, or newer locally (and uploaded), is removed from the map. The
     * remaining plain-named entries are then downloaded, or recursed into for folders.
     */
    private static void addFolderToSynchronizeQueue(Context context, String localFolder, String urlString)
    {
    	if (isLocalFile(urlString))
    	{
    		addFilesToUploadQueue(context, new File(urlString));
    	}
    	else
    	{
    	    HashMap<String, HashMap<String, String>> folderContents = smartGetFolderContentsByName(Uri.parse(urlString), Uri.parse(""), true);
    	    if (folderContents == null)
    	    	return;
    	    
    	    // Try to sync all missing or newer files...
            File[] files = new File(localFolder).listFiles();
            if (files != null) {
            	for (File file : files) {
            		final String fName = file.getName();
            		
            		HashMap<String, String> current = folderContents.get(fName);
	
		            // Files with equal timestamps but different sizes, and files newer on the
		            // server, stay in the map and are downloaded below. Local subfolders also
		            // present on the server stay in the map and are recursed into there.
		            if (current == null) {
		            	// local folder or file not found on server -- upload...
		            	addFilesToUploadQueue(context, file);
		            }
		            else if (file.isFile()) {
		                int compareResult = compareTimestamps(current.get( "timestamp" ), file);
		
			            long serverSize = 0;
			            try {
			            	serverSize = Long.parseLong(current.get( "size" ));
			            }
			            catch (Exception ex) {}
			            
			            // Don't attempt re-sync if timestamp and size matches
			            if (compareResult == 0 && file.length() == serverSize)
			            	folderContents.remove(fName);
		                else if (compareResult < 0) {
		            	
		                	// local file newer -- upload
		                	addFilesToUploadQueue(context, file);
		                	
		                	// To ensure we don't download it, remove from hashmap
		                	folderContents.remove(fName);
		                }
		                // server file newer -- leave in hashmap to be downloaded, below
		            }
	
		            // ignore subfolders, here -- we'll recurse submap, next
            	}
            }
    	    
            
            if (folderContents != null && folderContents.size() > 0) {
            	for (HashMap<String, String> item : folderContents.values()) {
            		// File not currently on client -- download...
            		if (! isPlainFileName(item.get( "name" )))
            			continue;
            		// Recursion follows the server's folder depth, appending the child name and a
            		// separator to the local path.
            		if (item.get( "isfolder" ).equals("1"))
            			addFolderToSynchronizeQueue(context, localFolder + item.get( "name" ) + File.separator, item.get( "url" ));
            		else
            			SyncCommunications.downloadFileFromServer( context, item.get( "url" ), localFolder, item.get( "name" ) );
            	}
            }
    	}
    }
    
    
    /**
     * Walks directories recursively and uploads only files, so an empty directory produces no
     * upload. Each file's server path comes from getRelativeMagicFilepath.
     */
    private static void addFilesToUploadQueue(Context context, File f)
    {
    	if (f.isDirectory())
    	{
    		final File[] files = f.listFiles();
    		if (files != null)
    		{
    			for (File curFile : files)
    				addFilesToUploadQueue(context, curFile);
    		}
    	}
    	else if (f.exists())
    	{
    		final String filePath = f.getAbsolutePath();
    		final String targetFilepath = getRelativeMagicFilepath(filePath);
    		SyncCommunications.uploadFileToServer(context, filePath, targetFilepath);
    	}
    }

    // Magic Briefcase functions
   
    
    
    public static String getRelativeMagicFilepath(String absoluteFilepath)
    {
		// Strips the local root prefix; a path outside the root is reduced to its bare file name,
		// so "/other/x.txt" becomes "x.txt".
		final String mbcFolder = SyncCommunications.getLocalMagicBriefcaseFolder();
		
		if (absoluteFilepath.startsWith(mbcFolder))
			absoluteFilepath = absoluteFilepath.substring(mbcFolder.length());
        else if (absoluteFilepath.indexOf(File.separator) >= 0)
        	absoluteFilepath = absoluteFilepath.substring(absoluteFilepath.lastIndexOf(File.separator) + 1);

		return absoluteFilepath;
    }
    
    
    /**
     * Writes the listing with Java serialization. Synchronized on the class together with
     * readHashMapFromFile, so the crawl thread and UI work never interleave snapshot reads and
     * writes. On failure the partial file is deleted so it reads as missing, which counts as
     * stale.
     */
    private static synchronized void flushHashMapToFile(HashMap<String, HashMap<String, String>> map, File file)
    {
        try (final FileOutputStream fos = new FileOutputStream(file);
             final ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(map);
            oos.flush();
            fos.flush();
        }
        catch (FileNotFoundException e) {
            Log.e("WebrootSecurity", "Unable to write folder listing", e);
            file.delete();
        }
        catch (IOException e) {
            Log.e("WebrootSecurity", "Unable to write folder listing", e);
            file.delete();
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds an unknown class; callers treat
     * null as no snapshot. The cast is unchecked.
     */
    private static synchronized HashMap<String, HashMap<String, String>> readHashMapFromFile(File file) {
        HashMap<String, HashMap<String, String>> result = null;
        try (final FileInputStream fis = new FileInputStream(file);
             final ObjectInputStream ois = new ObjectInputStream(fis)) {
            result = (HashMap<String, HashMap<String, String>>) ois.readObject();
        }
        catch (FileNotFoundException e) {}   // leave map as null
        catch (IOException | ClassNotFoundException e) {}

        return result;
    }

    /**
     * Returns false when the activity is finishing, a stop is requested, or any child crawl
     * returns false, so only a full walk counts as complete. A child folder whose URI cannot be
     * resolved is skipped without failing the crawl.
     */
    private boolean recursiveCrawl(String uriString, String dirRelativeToRoot)
    {
        boolean completed = true;

        if (isFinishing()) {
            completed = false;
        }
        else if (m_stopCrawling) {
            completed = false;
        }
        else {
            // The listing is fetched even for fresh folders, because the loop below needs it to
            // find subfolders.
            final HashMap<String, HashMap<String, String>> folderContents = smartGetFolderContentsByName(Uri.parse(uriString), Uri.parse(""), true);

            // Crawl ghost contents of local folders to see if items were deleted...
            if (dirRelativeToRoot.length() > 0)
                dirRelativeToRoot = addTrailingSlash(dirRelativeToRoot);

            // For the root the relative path stays empty, so these equal the roots; deeper levels
            // get a trailing slash so names can be appended.
            final String ghostFolder = m_rootGhost + dirRelativeToRoot;
            final String localFolder = m_rootLocal + dirRelativeToRoot;

            LogVerbose("Crawling: " + ghostFolder + "...");

            // Check ghost file to see if directory is stale (> 15 minutes).
            if (isFreshDir(ghostFolder))
                LogVerbose("Skipping fresh directory: " + ghostFolder);
            else
                traverseGhostDirectory(ghostFolder, localFolder, folderContents);

	        // A null or empty listing ends recursion at this level.
	        if (folderContents != null && folderContents.size() > 0) {
		        for (HashMap<String, String> item : folderContents.values()) {
		            boolean keepGoing = true;
		            
		            if (m_stopCrawling) {
	                    completed = false;
		                keepGoing = false;
		            }
		            else if (item.get( "isfolder" ).equals("1") && isPlainFileName(item.get( "name" ))) {
		            	final StringBuffer uri = new StringBuffer();
		            	final boolean uriFound = SyncCommunications.getResourceUri(uriString, true, item.get( "name" ), uri);
		    		    if (uriFound && (! recursiveCrawl(uri.toString(), dirRelativeToRoot + item.get( "name" )))) {
		    		        completed = false;
		    		        keepGoing = false;
		    		    }
		            }

		            if (! keepGoing)
		            	break;
		        }
	        }
        }
        
        return completed;
    }


	/**
	 * Starts a crawl only when not offline, not already crawling, not stopping, storage is
	 * writable, and more than 300000 ms have passed since the last completed crawl. For example, a
	 * crawl finished at T and a launch at T+200000 gives T+300000 > now, so no crawl starts.
	 */
	private void crawlSubDirectories() {
		if (! (m_offline || m_crawling || m_stopCrawling || !isSdWritable())) {
			final long becameStaleTime = AppPreferences.getLongPreference(this, "PREF_SYNC_LAST_FOLDER_CRAWL") + 300000L;	// 5 minutes
	        if (becameStaleTime < new Date().getTime()) {
	
	            m_crawling = true;
	
	            // Periodically search for changes occurring outside of this device...
	            new Thread() {
	                public void run() {
	                	try {
		                    // The crawl time is saved only for a complete walk, so an interrupted
		                    // crawl is retried on the next launch.
		                    if (recursiveCrawl(m_rootUri, ""))
		                        AppPreferences.setLongPreference(getApplicationContext(), "PREF_SYNC_LAST_FOLDER_CRAWL", new Date().getTime());
	                	}
	                	catch (Exception ex) {
	                        Log.e("WebrootSecurity","Exception occurred while crawling directories", ex);
	                	}
	                    // Cleared after success, failure or a caught exception alike, so a later
	                    // launch can crawl again.
	                    m_crawling = false;
	                }
	            }.start();
	        }
		}
	}
		


	/**
	 * Raises the stop flag while the whole snapshot tree is deleted and lowers it in finally even
	 * if deletion throws. A crawl that checks the flag in that window returns incomplete and does
	 * not record its time.
	 */
	public static void deleteMagicCache()
	{
		m_stopCrawling = true;
		try {
			final String ghostedPath = SyncCommunications.getLocalSyncRootFolder() + "ghosted";
			final File f = new File(ghostedPath);
			if (f.exists())
				deleteFileOrDirectoryRecursively(f);
		}
		finally {
			m_stopCrawling = false;
		}
	}
        

    /**
     * Passes straight through to the server call; the result may be null, which every caller here
     * checks.
     */
    private static HashMap<String, HashMap<String, String>> smartGetFolderContentsByName(Uri folderUri, Uri folderParentUri, boolean isRoot)
    {
    	HashMap<String, HashMap<String, String>> result = SyncCommunications.getFolderContentsByName(folderUri, folderParentUri, isRoot);
        return result;
    }
    
}
