/*
 * Shows the contents of remote sync folders and lets the user download a file, or a whole folder,
 * into a local folder chosen with NewSyncBrowseFoldersActivity. Every listing goes through
 * smartGetFolderContentsByName, which drops the mobile photos and magic briefcase entries.
 * m_fileInfoCache pairs each browse path the user has left with the uri it was listed from.
 * findFoldersAtUri uses that cache to supply the parent uri. A download first opens the picker
 * with the item's url and name as extras, and those extras come back in the result intent.
 * onActivityResult then either starts a single-file task or walks the folder on a background
 * thread.
 */
package com.obdator.security.oldsync;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewSyncBrowseDeviceActivity extends NewSyncBrowseBaseActivity {
    /**
     * Extra keys for the item's name and url; they are sent to the picker and read back from the
     * intent it returns.
     */
    static final String PASSTHROUGH_NAME_STRING = "name-string";
    static final String PASSTHROUGH_URI_STRING = "uri-string";
    /**
     * The two request codes tell onActivityResult whether the chosen folder receives one file or a
     * copy of a whole remote folder.
     */
    static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;
    static final int PICK_FOLDER_FOR_FOLDER_REQUEST = 12456;
    /**
     * Starts empty, so the first goToFolder call stores nothing in the cache.
     */
    private String m_curBrowseUri = "";
    /**
     * Maps a browse path to the uri its listing came from, so a later listing can look up its
     * parent's uri.
     */
    private final HashMap<String, String> m_fileInfoCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(File.separator);
    }

    @Override
    protected HashMap<String, HashMap<String, String>> findFoldersAtUri(String uriString, boolean browsingTopLevel) {
        String uriParentString;
        Log.i("WebrootSecurity", "NewSyncBrowseDeviceActivity:findFoldersAtUri: querying for items at (" + (browsingTopLevel ? "root" : "non-root") + ")" + uriString + "(current browse path " + this.m_curBrowsePath + ")");
        // The uri is kept here so that the next goToFolder can store it against the path being
        // left.
        this.m_curBrowseUri = uriString;
        // When the user descends one level, the parent of the new path is the path goToFolder just
        // stored, so the lookup finds the uri that was listed a moment ago. When there is no
        // entry, an empty uri is passed instead.
        String parentPath = getParentPathFromPath(this.m_curBrowsePath);
        if (this.m_fileInfoCache.get(parentPath) != null) {
            uriParentString = this.m_fileInfoCache.get(parentPath);
        } else {
            uriParentString = "";
        }
        return smartGetFolderContentsByName(Uri.parse(uriString), Uri.parse(uriParentString), browsingTopLevel);
    }

    @Override
    protected void goToFolder(String path, String uriOrNull) {
        // Only a pair with a non-null, non-empty path and uri is cached. This happens before
        // m_curBrowsePath changes, so the entry is keyed by the folder being left.
        if (!(this.m_curBrowsePath == null || this.m_curBrowseUri == null || this.m_curBrowsePath.length() <= 0 || this.m_curBrowseUri.length() <= 0)) {
            this.m_fileInfoCache.put(this.m_curBrowsePath, this.m_curBrowseUri);
        }
        this.m_curBrowsePath = path;
        updateNetworkBrowsePath(uriOrNull, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each row is a map whose "isfolder" value is "0" for a file. Files get open, send and
        // download (ids 1 to 3); anything else gets only folder download (id 21).
        if (((String) ((HashMap) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position)).get("isfolder")).equals("0")) {
            menu.add(0, 1, 0, R.string.sync_menu_ctx_fileopen);
            menu.add(0, 2, 0, R.string.sync_menu_ctx_filesend);
            menu.add(0, 3, 0, R.string.sync_menu_ctx_filedownload);
            return;
        }
        menu.add(0, 21, 0, R.string.sync_menu_ctx_folderdownload);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is found again from the position in the menu info, the same way
        // onCreateContextMenu found it.
        HashMap<String, String> data = (HashMap) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case 1:
                openRemoteFile(this, data.get("url"), data.get("name"));
                return true;
            case 2:
                sendEmailWithPublicLinkOrWithAttachment(this, data.get("url"));
                return true;
            case 3:
                selectFolderAndDownloadFile(data.get("url"), data.get("name"));
                return true;
            case 4:
                if (isPlainName(data.get("name"))) {
                    SyncCommunications.downloadFileFromServer(getApplication(), data.get("url"), "/mnt/sdcard/", data.get("name"));
                }
                return true;
            case 21:
                selectFolderAndDownloadFolder(data.get("url"), data.get("name"));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void selectFolderAndDownloadFile(String paramUrl, String paramName) {
        selectFolderAndDownload(paramUrl, paramName, PICK_FOLDER_FOR_FILE_REQUEST);
    }

    private void selectFolderAndDownloadFolder(String paramUrl, String paramName) {
        selectFolderAndDownload(paramUrl, paramName, PICK_FOLDER_FOR_FOLDER_REQUEST);
    }

    /**
     * The picker starts at the local filesystem root. The url and name travel as extras because
     * the picker returns its own launching intent with the result added.
     */
    private void selectFolderAndDownload(String paramUrl, String paramName, int requestCode) {
        Intent intent = new Intent(getApplicationContext(), NewSyncBrowseFoldersActivity.class);
        intent.putExtra("root-name", getString(R.string.sync_select_folder));
        intent.putExtra("root-url", SyncCommunications.getLocalFilesystemRoot());
        intent.putExtra(PASSTHROUGH_URI_STRING, paramUrl);
        intent.putExtra(PASSTHROUGH_NAME_STRING, paramName);
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e("WebrootSecurity", "Failed to start an activity for Folder Browse");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any nonzero result counts, such as the -1 the picker sets on Select. A picker closed
        // with Cancel sets no result and is ignored.
        if (resultCode != 0 && (requestCode == PICK_FOLDER_FOR_FILE_REQUEST || requestCode == PICK_FOLDER_FOR_FOLDER_REQUEST)) {
            final String dstPath = intent.getStringExtra(NewSyncBrowseFoldersActivity.BROWSE_FOLDER_RESULT);
            final String url = intent.getStringExtra(PASSTHROUGH_URI_STRING);
            final String name = intent.getStringExtra(PASSTHROUGH_NAME_STRING);
            // dstPath ends with a separator because the picker adds one. The name must be a single
            // plain component before it is joined onto that path.
            if (dstPath != null && url != null && isPlainName(name)) {
                if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST) {
                    // The task receives the name and url in that order as its two string
                    // arguments.
                    new NewSyncBrowseBaseActivity.DownloadOneFileTask(this, dstPath, true).execute(new String[]{name, url});
                    return;
                }
                // The toast appears at once. The folder walk makes listing calls, so it runs on a
                // new thread. For example, dstPath "/x/Docs/" and name "Photos" give
                // "/x/Docs/Photos/".
                WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_files_queued_for_download, 2);
                new Thread() {
                    @Override
                    public void run() {
                        NewSyncBrowseDeviceActivity.this.addFilesToDownloadQueue(dstPath + name + File.separator, url);
                    }
                }.start();
            }
        }
    }

    private void addFilesToDownloadQueue(String dstPath, String urlString) {
        // Each level is listed with an empty parent uri and browsingTopLevel set to true. The
        // filtered listing is used, so the mobile photos and magic briefcase entries are never
        // downloaded.
        HashMap<String, HashMap<String, String>> folderContents = smartGetFolderContentsByName(Uri.parse(urlString), Uri.parse(""), true);
        if (folderContents != null && folderContents.size() > 0) {
            for (HashMap<String, String> data : folderContents.values()) {
                // Skipping names with separators or dot components keeps each destination one
                // level below dstPath.
                if (!isPlainName(data.get("name"))) {
                    Log.w("WebrootSecurity", "NewSyncBrowseDeviceActivity:addFilesToDownloadQueue: skipping item with invalid name");
                    continue;
                }
                // A subfolder adds its name and a separator to dstPath and recurses. A file is
                // queued into the current dstPath under its own name.
                if (data.get("isfolder").equals("1")) {
                    addFilesToDownloadQueue(dstPath + data.get("name") + File.separator, data.get("url"));
                } else {
                    SyncCommunications.downloadFileFromServer(getApplicationContext(), data.get("url"), dstPath, data.get("name"));
                }
            }
        }
    }

    // A single path component: not empty, not "." or "..", and without separators.
    private static boolean isPlainName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    // Lists a folder without the mobile photos and magic briefcase folders.
    private static HashMap<String, HashMap<String, String>> smartGetFolderContentsByName(Uri folderUri, Uri folderParentUri, boolean browsingTopLevel) {
        // Removing through the iterator keeps the loop valid while entries leave the map. An empty
        // or null listing is returned unchanged.
        HashMap<String, HashMap<String, String>> folderContentsByName = SyncCommunications.getFolderContentsByName(folderUri, folderParentUri, browsingTopLevel);
        if (folderContentsByName != null && folderContentsByName.size() > 0) {
            String mobilePhotosUrl = SyncCommunications.getMobilePhotosUrl();
            String magicBriefcaseUrl = SyncCommunications.getMagicBriefcaseUrl();
            Iterator<Map.Entry<String, HashMap<String, String>>> it = folderContentsByName.entrySet().iterator();
            while (it.hasNext()) {
                String url = it.next().getValue().get("url");
                if (url.equals(mobilePhotosUrl) || url.equals(magicBriefcaseUrl)) {
                    it.remove();
                }
            }
        }
        return folderContentsByName;
    }
}
