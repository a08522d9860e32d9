/*
 * Builds and handles the long-press menus of a file browser that lists local files and server
 * files side by side, and turns the chosen action into dialogs, transfers or synchronization work.
 * onCreateContextMenu reads the pressed row's map ("url", "name", "isfolder", "synchronize",
 * "rurl") and the browser state to decide which item IDs to offer. onContextItemSelected sends
 * each ID to a confirmation dialog, a single-file task, a folder picker or a background thread.
 * Folder picks come back through onActivityResult, which unpacks the passthrough parameters stored
 * before the picker was launched. Static helpers compare local files with remote listings by MD5
 * hash and then by timestamp, and feed the matching uploads and downloads to FileTransferQueue;
 * work that may reach the server runs off the UI thread and refreshes the list through
 * runOnUiThread.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BrowseBaseDeviceActivity extends BrowseBaseActivity {
  /**
   * Item IDs for single-file entries. onCreateContextMenu adds them and onContextItemSelected
   * switches on them, so each must stay distinct from the folder and group IDs below.
   */
  protected final static int FILE_OPEN = 1;
  protected final static int FILE_DELETE = 2;
  protected final static int FILE_COPY = 3;
  protected final static int FILE_RENAME = 4;
  protected final static int FILE_DOWNLOAD = 5;
  protected final static int FILE_UPLOAD = 6;
  protected final static int FILE_SEND = 7;
  protected final static int FILE_SYNCNOW = 8;
  protected final static int FILE_SYNC = 9;
  protected final static int FILE_UNSYNC = 10;
  protected final static int FILE_INFO = 11;

  /**
   * Item IDs for folder entries, kept in their own range so the dispatch switch cannot confuse
   * them with file IDs.
   */
  protected final static int FOLDER_DELETE = 21;
  protected final static int FOLDER_RENAME = 22;
  protected final static int FOLDER_DOWNLOAD = 23;
  protected final static int FOLDER_UPLOAD = 24;
  protected final static int FOLDER_SEND = 25;
  protected final static int FOLDER_SYNC = 26;
  protected final static int FOLDER_UNSYNC = 27;
  protected final static int FOLDER_STARTSYNC = 28;
  protected final static int FOLDER_DEFAULTTO = 29;

  /**
   * Item IDs for the group submenu; each one opens a multi-choice dialog over many items instead
   * of acting on the pressed row.
   */
  protected static final int GROUP_COPY = 41;
  protected static final int GROUP_LDELETE = 42;
  protected static final int GROUP_UPLOAD = 43;
  protected static final int GROUP_RDELETE = 44;
  protected static final int GROUP_DOWNLOAD = 45;
  protected static final int GROUP_SYNC = 46;
  protected static final int GROUP_UNSYNC = 47;
  protected static final int GROUP_STARTSYNC = 48;

  /**
   * Request codes handed to the folder picker; onActivityResult uses them to tell which pending
   * action a picked folder belongs to, so all four must differ.
   */
  static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;  // The request code
  static final int PICK_FOLDER_FOR_FOLDER_REQUEST = 12456;  // The request code
  static final int PICK_FOLDER_FOR_COPY_REQUEST = 12555;  // The request code
  static final int PICK_FOLDER_FOR_GROUPDL_REQUEST = 12557;  // The request code

  /**
   * Turns the menu info of a long-pressed list row into that row's adapter item, cast to a string
   * map. Returns null when there is no menu info, which onContextItemSelected handles but
   * onCreateContextMenu does not.
   */
  private HashMap<String,String> extractFileItem(ContextMenu.ContextMenuInfo menuInfo) {
    return menuInfo == null ? null : (HashMap<String,String>) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    HashMap<String,String> selectedItem = extractFileItem(menuInfo);
    String url = selectedItem.get("url");
    boolean isLocal = SyncUtils.isLocalFile(url);

    // The '..' entry only offers the default-to-folder option.
    if ("..".equals(selectedItem.get("name"))) {
      if (isLocal) {
        menu.add(0, FOLDER_DEFAULTTO, 0, R.string.sync_menu_ctx_folderdefaultto);
      }
      return;
    }

    // Load context menu based on differing device states.
    boolean parentSynchronized = !(getCurrentRPath() == null || !isFolderSynchronized(null));
    // The value "0" marks a file row; any other value, such as "1", goes to the folder branch.
    if (selectedItem.get("isfolder").equals("0")) {
      // These flags record which single-item actions were offered so the group submenu below
      // offers only the group actions that match them.
      boolean canUpload = false; // Only local files can be uploaded.
      boolean canSync = false;   // Only non-sync files can be sync'd.
      boolean canUnsync = false; // Only synced files can be "un"sync'd.
      boolean canSyncNow = false;
      menu.add(0, FILE_OPEN, 0, R.string.sync_menu_ctx_fileopen);
      menu.add(0, FILE_DELETE, 0, R.string.sync_menu_ctx_filedelete);
      // Inside a synchronized parent the only sync action is sync-now, offered whenever the row's
      // "synchronize" value is not "ok", including when it is null.
      if (parentSynchronized) {
        if (!"ok".equals(selectedItem.get("synchronize"))) {
          canSyncNow = true;
          menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
        }
      } else if (isLocal) {
        String localFolder = SyncUtils.extractFilePath(url);
        String favorites = addTrailingSlash(localFolder);
        if (getLocalFavoritesFolder().equals(favorites)) {
          String name = SyncUtils.extractFileName(url);
          // Favorites are looked up by bare file name here, but by server URL in the remote branch
          // below.
          if (DeviceDataSource.isSynchronizedFile(this, name)) {
            canUnsync = true;
            if (!"ok".equals(selectedItem.get("synchronize"))) {
              canSyncNow = true;
              menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
            }
            menu.add(0, FILE_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
            // File info needs a server round trip, so it is offered only while online.
            if (isOnline()) {
              menu.add(0, FILE_INFO, 0, R.string.sync_menu_ctx_fileshowinfo);
            }
          }
        } else {
          canUpload = true;
          menu.add(0, FILE_COPY, 0, R.string.sync_menu_ctx_filecopy);
          menu.add(0, FILE_RENAME, 0, R.string.sync_menu_ctx_filerename);
          menu.add(0, FILE_UPLOAD, 0, R.string.sync_menu_ctx_fileupload);
        }
      } else { // Remote
        // Download is offered for every remote file; sync or unsync follows from whether the URL
        // is already a favorite and from isSyncableFolder.
        menu.add(0, FILE_DOWNLOAD, 0, R.string.sync_menu_ctx_filedownload);
        if (DeviceDataSource.isSynchronizedFile(this, url)) {
          if (!"ok".equals(selectedItem.get("synchronize"))) {
            canSyncNow = true;
            menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
          }
          if (isSyncableFolder()) {
            canUnsync = true;
            menu.add(0, FILE_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
            if (isOnline()) {
              menu.add(0, FILE_INFO, 0, R.string.sync_menu_ctx_fileshowinfo);
            }
          }
        } else {
          if (isSyncableFolder()) {
            canSync = true;
            menu.add(0, FILE_SYNC, 0, R.string.sync_menu_ctx_filesynchronize);
          }
        }
      }
      // The group submenu depends on the browser type: the local browser always offers group copy
      // and delete, and group upload only when this file could be uploaded.
      if (getBrowserType() == BrowserType.LOCAL) {
        SubMenu SG = menu.addSubMenu(R.string.sync_group_option);
        SG.add(0, GROUP_COPY, 0, R.string.sync_menu_ctx_filecopy);
        SG.add(0, GROUP_LDELETE, 0, R.string.sync_menu_ctx_filedelete);
        if (canUpload) {
          SG.add(0, GROUP_UPLOAD, 0, R.string.sync_menu_ctx_fileupload);
        }
      } else if (getBrowserType() == BrowserType.DEVICE) {
        // The device browser always offers group delete and download; group sync and unsync follow
        // the flags set for the pressed file.
        SubMenu SG = menu.addSubMenu(R.string.sync_group_option);
        SG.add(0, GROUP_RDELETE, 0, R.string.sync_menu_ctx_filedelete);
        SG.add(0, GROUP_DOWNLOAD, 0, R.string.sync_menu_ctx_filedownload);
        if (canSync) {
          SG.add(0, GROUP_SYNC, 0, R.string.sync_menu_ctx_filesynchronize);
        }
        if (canUnsync) {
          SG.add(0, GROUP_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
        }
        if (canSyncNow) {
          canSyncNow = false; // Group start-sync is disabled.
        }
        if (canSyncNow) {
          SG.add(0, GROUP_STARTSYNC, 0, R.string.sync_menu_ctx_filestartsync);
        }
      }
    } else { // isfolder
      // A folder inside a synchronized parent gets only start-sync.
      if (parentSynchronized) {
        menu.add(0, FOLDER_STARTSYNC, 0, R.string.sync_menu_ctx_folderstartsync);
      } else {
        // A non-null "synchronize" value marks the folder itself as synchronized, so start-sync
        // and unsync replace delete, rename and upload.
        boolean canSynchronize = selectedItem.get("synchronize") != null;
        if (canSynchronize) {
          menu.add(0, FOLDER_STARTSYNC, 0, R.string.sync_menu_ctx_folderstartsync);
          if (isSyncableFolder()) {
            menu.add(0, FOLDER_UNSYNC, 0, R.string.sync_menu_ctx_folderunsynchronize);
          }
        } else {
          menu.add(0, FOLDER_DELETE, 0, R.string.sync_menu_ctx_folderdelete);
          if (isLocal) {
            // The trailing slash lets the prefix test also match the root folder itself: with a
            // root of "/x/sync/", the url "/x/sync" becomes "/x/sync/" and is treated as inside
            // the root, so rename, upload and sync are withheld.
            String localPath = addTrailingSlash(selectedItem.get("url"));
            if (!localPath.startsWith(getLocalSynchronizedRoot())) {
              menu.add(0, FOLDER_RENAME, 0, R.string.sync_menu_ctx_folderrename);
              menu.add(0, FOLDER_UPLOAD, 0, R.string.sync_menu_ctx_folderupload);
              if (isSyncableFolder()) {
                menu.add(0, FOLDER_SYNC, 0, R.string.sync_menu_ctx_foldersynchronize);
              }
            }
            menu.add(0, FOLDER_DEFAULTTO, 0, R.string.sync_menu_ctx_folderdefaultto);
          } else { // Remote
            menu.add(0, FOLDER_DOWNLOAD, 0, R.string.sync_menu_ctx_folderdownload);
            if (isSyncableFolder()) {
              menu.add(0, FOLDER_SYNC, 0, R.string.sync_menu_ctx_foldersynchronize);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Items in the group submenu may carry no list position, so selectedItem can stay null; only
    // the row-based cases below read it.
    HashMap<String,String> selectedItem = extractFileItem(item.getMenuInfo());
    String url = null;
    String name = null;
    if (selectedItem != null) {
      url = selectedItem.get("url");
      name = selectedItem.get("name");
    }

    switch (item.getItemId()) {

      // Local group actions work on all files of the current local folder, not on the pressed row.
      case GROUP_LDELETE:
        showGroupDeleteDialog(getCurrentLPath());
        break;
      case GROUP_UPLOAD:
        showGroupUploadDialog(getCurrentLPath());
        break;
      case GROUP_COPY:
        showGroupCopyDialog(getCurrentLPath());
        break;

      // Remote group actions gather their candidates from every row of the list adapter.
      case GROUP_RDELETE:
        showRemoteGroupDeleteDialog();
        break;
      case GROUP_DOWNLOAD:
        showRemoteGroupDownloadDialog();
        break;
      case GROUP_SYNC:
        showRemoteGroupSynchronizeDialog(GroupSyncOp.SYNC);
        break;
      case GROUP_UNSYNC:
        showRemoteGroupSynchronizeDialog(GroupSyncOp.UNSYNC);
        break;
      case GROUP_STARTSYNC:
        showRemoteGroupSynchronizeDialog(GroupSyncOp.STARTSYNC);
        break;

      case FOLDER_SYNC:
        // The third argument asks synchronizeFolder to record the folder as synchronized only when
        // the current folder is not already synchronized.
        synchronizeFolder(url, name, !isFolderSynchronized(null));
        break;

      case FOLDER_UNSYNC:
        // The folder's local path is the current local path plus its name; it stays null when
        // there is no current local path, and the dialog then never deletes local copies.
        String localPath = getCurrentLPath();
        if (localPath != null) {
          localPath += name;
        }
        showUnsynchronizeFolderDialog(url, localPath);
        return true;

      case FILE_SYNCNOW:
        if (isOnline()) {
          String syncflag = selectedItem.get("synchronize");
          // A null or "ok" flag means there is nothing to synchronize, so the action stops with a
          // toast.
          if (syncflag == null || syncflag.equals("ok")) {
            WebrootToast.showLongToast(this, "Synchronization not needed", 0);
            return true;
          }
          // Local rows keep their server URL under "rurl"; the sync task needs the server URL.
          if (SyncUtils.isLocalFile(url)) {
            url = selectedItem.get("rurl");
          }
          String rpath = getCurrentRPath();
          // Without a remote path the list shows favorites, so the row's own "folderurl" gives the
          // server folder, and "lname" (the local name) falls back to the remote name.
          if (rpath == null) { // Favorites view
            String folderurl = selectedItem.get("folderurl");
            String lname = selectedItem.get("lname");
            if (lname == null) {
              lname = name;
            }
            SingleFileTask.startSyncronizeOneFileTask(this, folderurl, "", getLocalFavoritesFolder(), name, lname, url);
          } else { // Inside a container
            // The remote path is split on colons: the first two parts form the top folder URI and
            // an optional third part is the folder path inside it, e.g. "a:b:docs/" gives "a:b"
            // and "docs".
            String[] pid = rpath.split(":");
            String topFolderUri = pid[0] + ":" + pid[1];
            String remoteFolderPath = pid.length > 2 ? SyncUtils.removeTrailingSlash(pid[2]) : "";
            // A favorite is synchronized into the favorites folder under its local name; a file of
            // a synchronized non-favorite folder goes to the current local folder under its own
            // name.
            if (DeviceDataSource.isSynchronizedFile(this, url)) {
              String lname = selectedItem.get("lname");
              if (lname == null) {
                lname = name;
              }
              SingleFileTask.startSyncronizeOneFileTask(this, topFolderUri, remoteFolderPath, getLocalFavoritesFolder(), name, lname, url);
            } else { // Non-favorite synchronized folder
              SingleFileTask.startSyncronizeOneFileTask(this, topFolderUri, remoteFolderPath, getCurrentLPath(), name, url);
            }
          }
        } else {
          WebrootToast.showLongToast(this, "Synchronization does not work in offline mode", 2);
        }
        break;

      case FOLDER_STARTSYNC:
        // Handled the same way as FOLDER_SYNC: the folder is queued for synchronization and
        // recorded only when its parent is not synchronized.
        synchronizeFolder(url, name, !isFolderSynchronized(null));
        break;

      case FOLDER_DOWNLOAD:
        selectFolderAndDownloadFolder(url, name);
        break;

      case FOLDER_DEFAULTTO:
        // This option is offered only for local rows, so url is a local folder path here.
        setLocalDefaultFolder(url);
        WebrootToast.showLongToast(this, getString(R.string.sync_toast_folder_default_to_fmt_s, url), 1);
        break;

      case FOLDER_DELETE:
        // Only a folder without a "synchronize" value can be deleted; it is then removed locally
        // or on the server depending on where its url points.
        if (selectedItem.get("synchronize") == null) {
          if (SyncUtils.isLocalFile(url)) {
            showDeleteFileOrFolderDialog(url); // Calls deleteLocalFileOrFolder.
          } else {
            showDeleteRemoteFileOrFolderDialog(url);
          }
        } else {
          WebrootToast.showLongToast(this, "Synchronized delete has not been implemented for folders", 2);
        }
        break;

      case FOLDER_UPLOAD:
        uploadFolder(url);
        break;
      case FOLDER_RENAME:
        showRenameFileOrFolderDialog(url);
        break;

      case FILE_OPEN:
        String syncflag = selectedItem.get("synchronize");
        if (SyncUtils.isLocalFile(url)) { // Local files, just open
          String rurl = "down".equals(syncflag) ? selectedItem.get("rurl") : null;
          if (rurl != null && isOnline()) { // Fetch the pending server version first.
            SingleFileTask.startDownloadOneFileTask(this, getCurrentLPath(), true, name, rurl);
          } else {
            // The file is opened with ACTION_VIEW; the MIME type helper is given the whole file
            // name, held in the variable named extension.
            Uri path = Uri.fromFile(new File(url));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String extension = name;
            intent.setDataAndType(path, SyncUtils.getMimeTypeFromExtension(extension));
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              // No application available to view the file.
              Log.i("BrowseLocalActivity:onContextItemSelected: no application available to open file");
            }
          }
        } else if (syncflag == null) { // attempt to view remote non-synchronized file contents
          // A remote file that is not synchronized is opened straight from the server; a
          // synchronized one is first downloaded into the current local folder.
          SingleFileTask.openRemoteFile(this, url, name);
        } else { // Download and open remote synchronized file.
          SingleFileTask.startDownloadOneFileTask(this, getCurrentLPath(), true, name, url);
        }
        break;

      case FILE_RENAME:
        showRenameFileOrFolderDialog(url); // on ok it prompts User for a new name
        break;

      case FILE_DOWNLOAD:
        selectFolderAndDownloadFile(url, name);
        break;
      case FILE_UPLOAD:
        uploadFile(url);
        break;

      case FILE_SYNC:
        // Reserves a free local name in the favorites folder; when offline the reserved name is
        // also created as an empty placeholder file. The favorite is stored with both its remote
        // and its local name.
        String lname = reserveFilename(name, name, !isOnline());
        DeviceDataSource.addToFavorites(this, url, name, lname);
        // Online, the file is synchronized at once only when a remote path is known; with no
        // remote path just the favorite entry is added. Offline, a download into the favorites
        // folder is queued instead.
        if (isOnline()) {
          String rpath = getCurrentRPath();
          if (rpath != null) {
            String[] pid = rpath.split(":");
            String topFolderUri = pid[0] + ":" + pid[1];
            String remoteFolderPath = pid.length > 2 ? SyncUtils.removeTrailingSlash(pid[2]) : "";
            SingleFileTask.startSyncronizeOneFileTask(this, topFolderUri, remoteFolderPath, getLocalFavoritesFolder(), name, lname, url);
          }
        } else {
          FileTransferQueue.downloadFileFromServer(this, url, getLocalFavoritesFolder(), lname);
        }
        break;

      case FILE_UNSYNC:
        // A local row is unsynchronized through its stored server URL; a remote row uses its own
        // URL. Both point the dialog at the copy in the favorites folder.
        if (SyncUtils.isLocalFile(url)) {
          showUnsynchronizeFileDialog(selectedItem.get("rurl"), getLocalFavoritesFolder() + name);
        } else {
          showUnsynchronizeFileDialog(url, getLocalFavoritesFolder() + name);
        }
        break;

      case FILE_DELETE:
        // The row's "synchronize" value picks the delete path: null deletes by location, "up-red"
        // deletes the local file, "down-red" deletes on the server, and any other value opens the
        // dialog that deletes locally and optionally on the server.
        String sync = selectedItem.get("synchronize");
        if (sync == null) {
          if (SyncUtils.isLocalFile(url)) {
            showDeleteFileOrFolderDialog(url); // Calls deleteLocalFileOrFolder.
          } else {
            showDeleteRemoteFileOrFolderDialog(url);
          }
        } else if ("up-red".equals(sync)) {
          showDeleteFileOrFolderDialog(url);
        } else if ("down-red".equals(sync)) {
          showDeleteRemoteFileOrFolderDialog(url);
        } else {
          showDeleteSynchronizedDialog(url, selectedItem.get("rurl"), name);
        }
        break;

      case FILE_COPY:
        selectFolderAndCopyFile(url);
        break;

      case FILE_INFO:
        // Local rows look up info through their "rurl"; remote rows through their own URL.
        if (SyncUtils.isLocalFile(url)) {
          showFileinfoDialog(selectedItem.get("rurl"), getLocalFavoritesFolder() + name);
        } else {
          showFileinfoDialog(url, getLocalFavoritesFolder() + name);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Queues a folder for synchronization. For a local folder the server location is built from the
   * current remote path plus the folder name; for a remote folder the local path is the current
   * local path plus the name. Example: remote path "a:b:docs/" and name "pics" give top URI "a:b"
   * and folder path "docs/pics"; without a third part the folder path is just "pics".
   */
  private void synchronizeFolder(String obj, String name, boolean storeInMemory) {
    String localFolderOrRemoteUri = obj;
    String topFolderUri = null;
    String remoteFolderPath = null;
    final boolean isLocal = SyncUtils.isLocalFile(localFolderOrRemoteUri);
    if (isLocal) {
      String rpath = getCurrentRPath();
      if (rpath != null) {
        String[] pid = rpath.split(":");
        topFolderUri = pid[0] + ":" + pid[1];
        remoteFolderPath = (pid.length > 2 ? pid[2] : "") + name;
      }
    }
    // The trailing slash is stripped here and added back when the folder is queued below.
    final String url = SyncUtils.removeTrailingSlash(localFolderOrRemoteUri);
    final String path = isLocal ? url : getCurrentLPath() + name;
    final String tfu = isLocal ? topFolderUri : null;
    final String rfp = isLocal ? remoteFolderPath : null;
    // The background thread works only with the application context captured here.
    final Context context = getApplicationContext();
    // Resolving the remote folder may hit the server, so work off the UI thread.
    new Thread() {
      public void run() {
        String remoteUri = url;
        if (isLocal) {
          remoteUri = DeviceDataSource.getItemUrlByPath(context, path, tfu, rfp, false);
        }
        if (storeInMemory) {
          DeviceDataSource.addSynchronizedFolder(context, path, remoteUri);
          triggerRefreshView();
        }
        // An empty server URI cannot be listed, so the folder is then only logged and nothing is
        // queued.
        if (remoteUri.length() > 0) {
          addFolderToSynchronizeQueue(context, SyncUtils.addTrailingSlash(path), remoteUri);
        } else {
          Log.e("Folder sync failed because remoteUri is empty!!!");
        }
      }
    }.start();
  }

  // Finds a free name in the favorites folder by appending "(n)" before the extension.
  private static String reserveFilename(String filename, String goodoldname, boolean marklocaldownloaddangerous) {
    // The extension starts at the last dot only when that dot is not the first character, so
    // ".profile" has no extension. Candidates checked are "a.txt", "a(1).txt" up to "a(998).txt",
    // 999 names in all; if all exist, "a(sync_failed).txt" is returned without checking. A null
    // name returns the fallback name unchanged.
    if (filename != null) {
      String base = filename;
      String ext = "";
      int di = filename.lastIndexOf('.');
      if (di > 0) {
        ext = filename.substring(di);
        base = filename.substring(0, di);
      }
      filename = base + ext;
      for (int fi = 1; fi < 1000; ++fi) {
        File file = new File(getLocalFavoritesFolder(), filename);
        if (!file.exists()) {
          try {
            // With the flag set, the free name is claimed right away by creating an empty file
            // with modification time 0; a creation failure is ignored and the name is still
            // returned.
            if (marklocaldownloaddangerous) {
              if (file.createNewFile()) {
                file.setLastModified(0);
              }
            }
          } catch (IOException x) {
          }
          return filename;
        }
        filename = base + "(" + fi + ")" + ext;
      }
      return base + "(sync_failed)" + ext;
    }
    return goodoldname;
  }

  /**
   * Reconciles the favorites folder with the favorites list, keyed by local file name. A local
   * file with an entry is dropped when its MD5 matches or when the entry has no timestamp;
   * otherwise the newer side wins, by download or upload, and the entry is dropped. Entries still
   * left have no local file and are downloaded.
   */
  protected final static void addFavoritesToSynchronizeQueue(Context context) {
    HashMap<String, HashMap<String, String>> folderContents = DeviceDataSource.enumFavorites(context, true);
    if (folderContents != null) {
      String localFolder = getLocalFavoritesFolder();
      File[] files = new File(localFolder).listFiles();
      if (files != null) {
        for (File file : files) {
          String fName = file.getName();
          HashMap<String, String> current = folderContents.get(fName);
          // Local files with no favorite entry, and directories, are left alone here.
          if (current != null && file.isFile()) {
            // Hashes are compared ignoring case, so hex digests differing only in letter case
            // count as equal.
            if (SyncUtils.computeMD5Hash(file).equalsIgnoreCase(current.get("hash"))) {
              folderContents.remove(fName); // No need to upload or download; files are identical
            } else {
              String timestamp = current.get("timestamp");
              if (timestamp == null) {
                folderContents.remove(fName); // No timestamp to determine which file is newer.
              } else {
                // A positive result means the server copy is newer and is downloaded over the
                // local name; a negative one uploads the local file; zero does neither.
                int res = SyncUtils.compareTimestamps(timestamp, file);
                if (res > 0) {
                  FileTransferQueue.downloadFileFromServer(context, current.get("url"), localFolder, fName); // Server file is newer.
                } else if (res < 0) {
                  String srcFilepath = file.getAbsolutePath();
                  // The upload target is just the file name, placed in the server folder recorded
                  // under "folderurl".
                  String targetFilepath = fName;
                  FileTransferQueue.uploadFileToServer(context, srcFilepath, targetFilepath, current.get("folderurl"));
                }
                folderContents.remove(fName); // Just completed upload/download, remove from list.
              }
            }
          }
        }
      }
      // Every entry still here is a favorite with no matching local file.
      if (folderContents.size() > 0) {
        for (Map.Entry<String, HashMap<String, String>> entry : folderContents.entrySet()) {
          String localName = entry.getKey();
          HashMap<String, String> item = entry.getValue();
          // The favorites list holds only files, so a folder entry breaks that rule and throws.
          if (item.get("isfolder").equals("1")) {
            throw new RuntimeException("DeviceDataSource.enumFavorites cannot return isfolder == 1");
          } else {
            String remoteName = item.get("name");
            // When the remote name differs from the local key, the download is moved to the remote
            // name: if no file has that name yet an empty one is created and used, otherwise a
            // free variant is reserved with a placeholder. Example: key "a(1).txt", remote
            // "a.txt", and no "a.txt" on disk means the download goes to "a.txt".
            if (isPlainName(remoteName) && !localName.equals(remoteName)) {
              File newFile = new File(localFolder, remoteName);
              boolean fileNotExist = !newFile.exists();
              if (fileNotExist) {
                try {
                  newFile.createNewFile();
                  localName = remoteName;
                } catch (IOException x) {
                }
              } else {
                localName = reserveFilename(remoteName, localName, true);
              }
            }
            // Names that are empty, "." or "..", or contain a separator are never downloaded.
            if (isPlainName(localName)) {
              FileTransferQueue.downloadFileFromServer(context, item.get("url"), localFolder, localName); // Remote item; download.
            }
          }
        }
      }
    }
  }

  /**
   * Reconciles a local folder with a server folder, recursing into subfolders. localFolder is
   * expected to end with a separator because child paths are joined by plain concatenation. When
   * the local folder cannot be listed it is created and every remote entry is downloaded.
   */
  protected final static void addFolderToSynchronizeQueue(Context context, String localFolder, String remoteFolderUrl) {
    HashMap<String, HashMap<String, String>> folderContents = DeviceDataSource.enumRemoteFolderContentsForSync(context, remoteFolderUrl);
    if (folderContents == null) { // the remote folder could not be listed
      return;
    }
    File folder = new File(localFolder);
    File[] files = folder.listFiles();
    if (files == null) {
      folder.mkdirs();
    } else {
      for (File file : files) {
        String fName = file.getName();
        HashMap<String, String> current = folderContents.get(fName); // Look for next file in list of remote files.
        // A local entry with no remote match is uploaded; for a directory, every file below it is
        // queued with its relative path.
        if (current == null) { // Local file does not exist remotely; add to upload queue.
          addFilesToUploadQueue(context, remoteFolderUrl, "", file);
        } else {
          // When both sides have a directory of the same name, its entry stays in the map so the
          // loop below recurses into it.
          if (file.isFile()) { // Both files exist; compare MD5, if different compare timestamps.
            boolean identical = SyncUtils.computeMD5Hash(file).equalsIgnoreCase(current.get("hash"));
            if (identical) {
              folderContents.remove(fName); // No need to upload OR download; files are identical
            } else {
              String timestamp = current.get("timestamp");
              if (timestamp == null) {
                folderContents.remove(fName); // No timestamp to determine which file is newer.
              } else {
                int res = SyncUtils.compareTimestamps(timestamp, file);
                // A newer server file stays in the list and is downloaded below.
                if (res <= 0) {
                  // A negative result uploads the local file; zero means the copies are equally
                  // new, and in both cases the entry is dropped so nothing is downloaded.
                  if (res < 0) {
                    addFilesToUploadQueue(context, remoteFolderUrl, "", file);
                  }
                  folderContents.remove(fName);
                }
              }
            }
          }
        }
      }
    }
    if (folderContents != null && folderContents.size() > 0) {
      for (HashMap<String, String> item : folderContents.values()) {
        String itemName = item.get("name");
        if (!isPlainName(itemName)) {
          continue;
        }
        // Remote subfolders are synchronized recursively into a local subfolder of the same name;
        // remote files left in the map are downloaded under their own name.
        if (item.get("isfolder").equals("1")) {
          addFolderToSynchronizeQueue(context, localFolder + itemName + File.separator, item.get("url")); // Remote folder; recurse.
        } else {
          FileTransferQueue.downloadFileFromServer(context, item.get("url"), localFolder, itemName); // Remote item; download.
        }
      }
    }
  }

  // A name is usable locally only as a single path component.
  private static boolean isPlainName(String name) {
    // "a.txt" passes, while null, "", ".", ".." and "x/y" fail, so a checked name joined to a
    // folder path names a direct child of that folder. Where the separator is '/', both character
    // tests check the same character.
    return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
        && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
  }

  protected static void pruneDirTree(String localPath) {
  }

  /**
   * The server target path is the absolute local path with its leading slash removed.
   */
  private static String remapToRelativeFilepath(String path) {
    return SyncUtils.removeLeadingSlash(path);
  }

  /**
   * Uploads one local file under the device's root folder on the server. Online it starts a task
   * at once, using the folder part of the slash-stripped local path as the server folder; offline
   * it queues the upload and shows a toast. An empty root URL is only logged.
   */
  private void uploadFile(String srcFilepath) {
    // Get top-level folder url.
    String topFolderUri = SyncAccount.instance(this).getMyDeviceRootFolderUrl(true);
    if (topFolderUri.length() > 0) {
      if (isOnline()) {
        SingleFileTask.startUploadOneFileTask(this, srcFilepath, topFolderUri, SyncUtils.extractFilePath(remapToRelativeFilepath(srcFilepath)));
      } else {
        addFileToUploadQueue(this, srcFilepath, topFolderUri);
        WebrootToast.showLongToast(this, R.string.sync_toast_files_queued_for_upload, 1);
      }
    } else {
      Log.e("Top level URI is empty for my device container. Try logging out and logging in again.");
    }
  }

  /**
   * The queued target is the whole local path without its leading slash, so the server mirrors the
   * local folder layout under the root.
   */
  private static void addFileToUploadQueue(Context context, String srcFilepath, String topFolderUri) {
    String targetFilepath = remapToRelativeFilepath(srcFilepath);
    FileTransferQueue.uploadFileToServer(context, srcFilepath, targetFilepath, topFolderUri);
  }

  /**
   * Walks a file or folder tree; relPath collects the names of the folders passed, so folder
   * "pics" holding "x.jpg" with an empty relPath queues the target "pics/x.jpg" (with '/' as
   * separator). Entries that do not exist and folders that cannot be listed are skipped.
   */
  private static void addFilesToUploadQueue(Context context, String folderUrl, String relPath, File f) {
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      if (files != null) {
        for (File childFile : files) {
          addFilesToUploadQueue(context, folderUrl, relPath + f.getName() + File.separator, childFile);
        }
      }
    } else if (f.exists()) {
      String srcFilepath = f.getAbsolutePath();
      String targetFilepath = relPath + f.getName();
      FileTransferQueue.uploadFileToServer(context, srcFilepath, targetFilepath, folderUrl);
    }
  }

  /**
   * Prompts for a new name, prefilled with the current one, and renames inside the same parent
   * folder. On failure the toast is chosen by checking whether the unrenamed path is a directory.
   */
  private void showRenameFileOrFolderDialog(final String path) {
    final EditText input = new EditText(this);
    input.setText(SyncUtils.extractFileName(path));
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    new AlertDialog.Builder(this)
            .setTitle(R.string.sync_dlg_title_confirm_rename_item)
            .setMessage(R.string.sync_dlg_msg_confirm_rename_item)
            .setView(input)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                File file = new File(path);
                String newpath = file.getParent() + "/" + input.getText();
                if (file.renameTo(new File(newpath))) {
                  refreshView();
                } else if (file.isDirectory()) {
                  WebrootToast.showLongToast(BrowseBaseDeviceActivity.this.getApplicationContext(), R.string.sync_folder_rename_failure, 2);
                } else {
                  WebrootToast.showLongToast(BrowseBaseDeviceActivity.this.getApplicationContext(), R.string.sync_file_rename_failure, 2);
                }
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
  }

  /**
   * Collects every file below the folder with an accept-all filter and sums their sizes; a missing
   * folder leaves the set empty, which shows the no-files toast.
   */
  private void uploadFolder(String folderPath) {
    // Gather files in a folder together.
    final HashSet<String> list = new HashSet<String>();
    long totalSize = 0;
    File f = new File(folderPath);
    if (f.exists()) { // To recursively traverse folders and gather files.
      totalSize = addFilesToSet(f, new FileFilter() {
        @Override
        public boolean accept(File currentFile) {
          return true;
        }
      }, list);
    }
    showUploadFilesDialog(list, totalSize);
  }

  /**
   * Shows the file count and total bytes; on OK the paths are queued by AddToUploadQueueTask,
   * which places each one under the device root folder.
   */
  private void showUploadFilesDialog(final HashSet<String> list, long totalSize) {
    if (list.size() > 0) {
      String msg = String.format(getString(R.string.sync_dlg_found_d_files_d_bytes), list.size(), totalSize);
      new AlertDialog.Builder(this)
              .setTitle(R.string.sync_dlg_title_confirm_upload)
              .setMessage(msg)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  (new AddToUploadQueueTask(BrowseBaseDeviceActivity.this, list)).execute();
                }
              }).setNegativeButton(R.string.cancel, null).create().show();
    } else {
      WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_no_files_found, 1);
    }
  }

  /**
   * Returns the total byte size of all regular files reached from f and adds their absolute paths
   * to the set; folders add only what their children add, and an unlistable folder adds nothing.
   */
  private static long addFilesToSet(File f, FileFilter filter, HashSet<String> set) {
    long result = 0;
    if (f.isDirectory()) {
      File[] files = f.listFiles(filter);
      if (files != null) {
        for (File childFile : files) {
          result += addFilesToSet(childFile, filter, set); // Calls onto itself.
        }
      }
    } else {
      result += f.length();
      set.add(f.getAbsolutePath()); // Collect absolute filepaths.
    }
    return result;
  }

  private void selectFolderAndDownloadFile(String paramUrl, String paramName) {
    selectFolderAndDownload(paramUrl, paramName, PICK_FOLDER_FOR_FILE_REQUEST);
  }

  private void selectFolderAndDownloadFolder(String paramUrl, String paramName) {
    selectFolderAndDownload(paramUrl, paramName, PICK_FOLDER_FOR_FOLDER_REQUEST);
  }

  private void selectFolderAndDownload(String paramUrl, String paramName, int code) {
    // Pass paramUrl, paramName to onActivityResult when done.
    String[] passthruParams = new String[] { paramUrl, paramName };
    BrowseFoldersActivity.startActivityForResult(this, code, passthruParams, true, false);
  }

  private void selectFolderAndCopyFile(String paramUrl) {
    String[] passthruParams = new String[] { paramUrl };
    BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_COPY_REQUEST, passthruParams, true, true);
  }

  /**
   * Every selected absolute path is passed through the picker, so onActivityResult copies each of
   * them to the chosen folder.
   */
  private void selectFolderAndCopyFiles(ArrayList<String> listOfAbsolutePaths) {
    String[] passthruParams = new String[listOfAbsolutePaths.size()];
    int i = 0;
    for (String path : listOfAbsolutePaths) {
      passthruParams[i++] = path;
    }
    BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_COPY_REQUEST, passthruParams, true, true);
  }

  private void selectFolderAndDownloadGroup(ArrayList<Pair<String, String>> pairs) {
    String[] passthruParams = new String[pairs.size()];
    int i = 0;
    // onActivityResult splits each entry at its first slash, so the URL must not contain one while
    // the name may; "u:1/a.txt" decodes to URL "u:1" and name "a.txt".
    for (Pair<String, String> nameUrl : pairs) { // Encoded as url/name.
      passthruParams[i++] = nameUrl.second + "/" + nameUrl.first;
    }
    BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_GROUPDL_REQUEST, passthruParams, true, false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick does nothing; otherwise the request code selects which of the three blocks
    // below runs.
    if (resultCode != RESULT_CANCELED) {
      if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST || requestCode == PICK_FOLDER_FOR_FOLDER_REQUEST) {
        String dstPath = data.getStringExtra("folder-result");
        String[] passthruParams = data.getStringArrayExtra("folder-passthru");
        String passthruUrl = null;
        String passthruName = null;
        // Both the URL and the name are needed; a shorter passthrough array leaves them null and
        // nothing happens.
        if (passthruParams != null && passthruParams.length > 1) {
          passthruUrl = passthruParams[0];
          passthruName = passthruParams[1];
        }
        if (dstPath != null && passthruUrl != null && passthruName != null) {
          String url = passthruUrl;
          String name = passthruName;
          if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST) {
            SingleFileTask.startDownloadOneFileTask(this, dstPath, false, name, url);
          } else {
            // A folder download goes into a new subfolder named after the remote folder inside the
            // picked folder; the task lists the server folder recursively and queues each file.
            String[] dstPathUrl = new String[] { dstPath + name + File.separator, url };
            (new AddToDownloadQueueTask(this)).execute(dstPathUrl);
          }
        }
      }
      if (requestCode == PICK_FOLDER_FOR_COPY_REQUEST) {
        String dstPath = data.getStringExtra("folder-result"); // Get target folder from dialog.
        String[] passthruParams = data.getStringArrayExtra("folder-passthru");
        if (dstPath != null && passthruParams != null && passthruParams.length > 0) {
          // A local destination gets plain copies named after each source and appended to dstPath,
          // which should end with a separator. A server destination is split on colons like the
          // remote path, e.g. "a:b:/docs" gives top "a:b" and folder "docs/".
          if (SyncUtils.isLocalFile(dstPath)) {
            for (int i = 0; i < passthruParams.length; ++i) {
              File srcFile = new File(passthruParams[i]);
              SyncUtils.copyFile(srcFile, new File(dstPath + srcFile.getName()));
            }
          } else {
            String[] pid = dstPath.split(":");
            String topFolderUrl = pid[0] + ":" + pid[1];
            String remaining = "";
            if (pid.length > 2) {
              remaining = addTrailingSlash(pid[2]);
              remaining = SyncUtils.removeLeadingSlash(remaining);
            }
            // A single file is uploaded at once by a task; several files are queued together by
            // AddToUploadQueueTask in array mode.
            if (passthruParams.length == 1) {
              SingleFileTask.startUploadOneFileTask(this, passthruParams[0], topFolderUrl, remaining);
            } else {
              (new AddToUploadQueueTask(this, passthruParams, topFolderUrl, remaining)).execute();
            }
          }
        }
      }
      if (requestCode == PICK_FOLDER_FOR_GROUPDL_REQUEST) {
        String dstPath = data.getStringExtra("folder-result"); // Get target folder from dialog.
        String[] passthruParams = data.getStringArrayExtra("folder-passthru");
        if (dstPath != null && passthruParams != null && passthruParams.length > 0) {
          for (String s : passthruParams) {
            int i = s.indexOf("/");
            // Entries without a slash after the first character, or whose name is not a plain
            // name, are skipped.
            if (i > 0) {
              String url = s.substring(0, i);
              String name = s.substring(i + 1);
              if (isPlainName(name)) {
                FileTransferQueue.downloadFileFromServer(getApplicationContext(), url, dstPath, name);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Deletes a file or folder tree and refreshes the list on success; on failure the toast is
   * chosen by whether the path is a directory.
   */
  private void deleteLocalFileOrFolder(String path) {
    File f = new File(path);
    if (SyncUtils.deleteFileOrDirectoryRecursively(f)) {
      refreshView();
    } else if (f.isDirectory()) {
      WebrootToast.showLongToast(getApplicationContext(), R.string.sync_folder_delete_failure, 1);
    } else {
      WebrootToast.showLongToast(getApplicationContext(), R.string.sync_file_delete_failure, 2);
    }
  }

  /**
   * Offers the regular files of the folder, excluding subfolders; the chosen files go to the
   * folder picker as absolute paths for copying.
   */
  private void showGroupCopyDialog(final String path) {
    File[] list = new File(path).listFiles(new FileFilter() {
      @Override
      public boolean accept(File f)
      {
        return !f.isDirectory();
      }
    });
    showGroupDialog(list, R.string.sync_menu_ctx_filecopy, new LocalGroupOperation() {
      @Override
      public void handleFiles(ArrayList<File> files) {
        ArrayList<String> filenames = new ArrayList<String>();
        for (File f : files) {
          filenames.add(f.getAbsolutePath());
        }
        selectFolderAndCopyFiles(filenames);
      }
    });
  }

  /**
   * The chosen files are deleted only after a further confirmation dialog.
   */
  private void showGroupDeleteDialog(final String path) {
    File[] list = new File(path).listFiles(new FileFilter() {
      @Override
      public boolean accept(File f)
      {
        return !f.isDirectory();
      }
    });
    showGroupDialog(list, R.string.sync_menu_ctx_filedelete, new LocalGroupOperation() {
      @Override
      public void handleFiles(ArrayList<File> files) {
        showDeleteFileOrFolderDialog(files);
      }
    });
  }

  private void showGroupUploadDialog(String path) {
    File[] list = new File(path).listFiles(new FileFilter() {
      @Override
      public boolean accept(File f)
      {
        return !f.isDirectory();
      }
    });
    showGroupDialog(list, R.string.sync_menu_ctx_fileupload, new LocalGroupOperation() {
      @Override
      public void handleFiles(ArrayList<File> files) {
        // The set removes duplicate paths and each file's size is counted once, keeping the shown
        // total consistent with the count.
        final HashSet<String> list = new HashSet<String>();
        long totalSize = 0;
        for (File f : files) {
          if (list.add(f.getAbsolutePath())) { // Count each file only once.
            totalSize += f.length();
          }
        }
        showUploadFilesDialog(list, totalSize);
      }
    });
  }

  /**
   * A null list, which is what listFiles gives for a missing or unreadable folder, or an empty
   * list shows the no-items toast. Sorting by name keeps the labels, the check states and the
   * files at the same index, so a checked index maps back to the right file.
   */
  private void showGroupDialog(final File[] list, int buttonCaptionId, final LocalGroupOperation op) {
    if (list == null || list.length <= 0 || op == null) {
      WebrootToast.showLongToast(this, R.string.sync_group_no_items, 1);
      return;
    }
    Arrays.sort(list, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs)
      {
        return lhs.getName().compareTo(rhs.getName());
      }
    });
    String[] items = new String[list.length];
    final boolean[] selections = new boolean[list.length];
    int i = 0;
    for (File f : list) {
      items[i] = f.getName();
      i++;
    }
    final AlertDialog dlg = new AlertDialog.Builder(this)
        .setTitle(R.string.sync_group_pick_items)
        .setMultiChoiceItems(
            items,
            selections,
            new DialogInterface.OnMultiChoiceClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which, boolean isChecked)
              {
                selections[which] = isChecked;
                // When an item is unchecked, the other items are scanned so OK stays enabled while
                // at least one item is still checked.
                if (!isChecked) {
                  for (int i=0; i < selections.length; ++i) {
                    if (selections[i]) {
                      isChecked = true;
                      break;
                    }
                  }
                }
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
              }
            }).setPositiveButton(
                buttonCaptionId,
                new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    ArrayList<File> files = new ArrayList<File>();
                    for (int i=0; i < selections.length; ++i) {
                      if (selections[i]) {
                        files.add(list[i]);
                      }
                    }
                    op.handleFiles(files);
                  }
            }).setNegativeButton(R.string.cancel, null).create();
    // Dialog buttons exist only once the dialog is shown, so OK is disabled from the show
    // listener; nothing is selected at first.
    dlg.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      }
    });
    dlg.show();
  }

  /**
   * Callback that receives the files checked in showGroupDialog.
   */
  private interface LocalGroupOperation {
    public void handleFiles(final ArrayList<File> files);
  }

  /**
   * Offers every file row that has a non-empty name and URL; on confirm only the URLs go to the
   * multi-URL delete dialog, which asks again before deleting.
   */
  private final void showRemoteGroupDeleteDialog() {
    BaseAdapter adapter = getListAdapter();
    ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      HashMap<String, String> myitem = (HashMap<String, String>) adapter.getItem(i);
      if (myitem.get("isfolder").equals("0")) {
        String myname = myitem.get("name");
        String myurl = myitem.get("url");
        if (myname != null && myname.length() > 0 && myurl != null && myurl.length() > 0) {
          pairs.add(new Pair<String, String>(myname, myurl));
        }
      }
    }
    showRemoteGroupDialog(pairs, R.string.sync_menu_ctx_filedelete, new RemoteGroupOperation() {
      @Override
      public void handleNameUrlPairs(ArrayList<Pair<String, String>> pairs) {
        String[] urls = new String[pairs.size()];
        int i = 0;
        for (Pair<String, String> nameUrl : pairs) {
          urls[i++] = nameUrl.second;
        }
        showDeleteRemoteFileOrFolderDialog(urls);
      }
    });
  }

  /**
   * Offers the same file rows for download; the chosen pairs are packed for the folder picker and
   * queued once a folder is picked.
   */
  private final void showRemoteGroupDownloadDialog() {
    BaseAdapter adapter = getListAdapter();
    ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      HashMap<String, String> myitem = (HashMap<String, String>) adapter.getItem(i);
      if (myitem.get("isfolder").equals("0")) {
        String myname = myitem.get("name");
        String myurl = myitem.get("url");
        if (myname != null && myname.length() > 0 && myurl != null && myurl.length() > 0) {
          pairs.add(new Pair<String, String>(myname, myurl));
        }
      }
    }
    showRemoteGroupDialog(pairs, R.string.sync_menu_ctx_filedownload, new RemoteGroupOperation() {
      @Override
      public void handleNameUrlPairs(ArrayList<Pair<String, String>> pairs) {
        selectFolderAndDownloadGroup(pairs);
      }
    });
  }

  private enum GroupSyncOp {
    SYNC, UNSYNC, STARTSYNC;
  }

  /**
   * Filters the file rows per operation. SYNC takes remote files that are not yet favorites;
   * UNSYNC takes favorites, found either by local name in the favorites folder or by URL in a
   * syncable folder; STARTSYNC takes rows whose flag is not "ok" and that a synchronized parent or
   * a favorite entry covers.
   */
  private final void showRemoteGroupSynchronizeDialog(final GroupSyncOp op) {
    BaseAdapter adapter = getListAdapter();
    ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
      if (item.get("isfolder").equals("0")) {
        String name = item.get("name");
        String url = item.get("url"); // may be remote or local file path
        if (name != null && name.length() > 0 && url != null && url.length() > 0) {
          switch (op) {
            case SYNC:
              if (!SyncUtils.isLocalFile(url) && !DeviceDataSource.isSynchronizedFile(this, url)) {
                pairs.add(new Pair<String, String>(name, url));
              }
              break;
            case UNSYNC:
              if (SyncUtils.isLocalFile(url)) {
                String localFolder = SyncUtils.extractFilePath(url);
                String favorites = addTrailingSlash(localFolder);
                if (getLocalFavoritesFolder().equals(favorites)) {
                  String itemName = SyncUtils.extractFileName(url);
                  if (DeviceDataSource.isSynchronizedFile(this, itemName)) {
                    // For a local favorite the pair carries the server URL from "rurl", because
                    // unsynchronize removes the favorite by server URL.
                    pairs.add(new Pair<String, String>(name, item.get("rurl")));
                  }
                }
              } else {
                if (DeviceDataSource.isSynchronizedFile(this, url)) {
                  if (isSyncableFolder()) {
                    pairs.add(new Pair<String, String>(name, url));
                  }
                }
              }
              break;
            case STARTSYNC:
              if (!"ok".equals(item.get("synchronize"))) {
                boolean parentSynchronized = !(getCurrentRPath() == null || !isFolderSynchronized(null));
                if (parentSynchronized) {
                  pairs.add(new Pair<String, String>(name, url));
                } else if (SyncUtils.isLocalFile(url)) {
                  String localFolder = SyncUtils.extractFilePath(url);
                  String favorites = addTrailingSlash(localFolder);
                  if (getLocalFavoritesFolder().equals(favorites)) {
                    String itemName = SyncUtils.extractFileName(url);
                    if (DeviceDataSource.isSynchronizedFile(this, itemName)) {
                      pairs.add(new Pair<String, String>(name, url));
                    }
                  }
                } else {
                  if (DeviceDataSource.isSynchronizedFile(this, url)) {
                    pairs.add(new Pair<String, String>(name, url));
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }

    switch (op) {
      case SYNC:

        showRemoteGroupDialog(pairs, R.string.sync_menu_ctx_filesynchronize, new RemoteGroupOperation() {
          @Override
          public void handleNameUrlPairs(ArrayList<Pair<String, String>> pairs) {
            // Each chosen file gets a free local name, is added to favorites and is queued for
            // download into the favorites folder, then one toast reports it; unlike the
            // single-file action this always queues, online or not.
            String localFavoritesFolder = getLocalFavoritesFolder();
            Context context = getApplicationContext();
            for (Pair<String, String> nameUrl : pairs) {
              String name = nameUrl.first;
              String url = nameUrl.second;
              String lname = reserveFilename(name, name, !isOnline());
              DeviceDataSource.addToFavorites(context, url, name, lname);
              FileTransferQueue.downloadFileFromServer(context, url, localFavoritesFolder, lname);
            }
            WebrootToast.showLongToast(context, R.string.sync_toast_files_queued_for_synchronization, 2);
          }
        });
        break;

      case UNSYNC:

        showRemoteGroupDialog(pairs, R.string.sync_menu_ctx_fileunsynchronize, new RemoteGroupOperation() {
          @Override
          public void handleNameUrlPairs(ArrayList<Pair<String, String>> pairs) {
            // Asks for confirmation with a delete-local-copies box checked by default; the message
            // shows how many items are affected.
            String localFavoritesFolder = getLocalFavoritesFolder();
            final Context context = getApplicationContext();
            AlertDialog.Builder dlg = new AlertDialog.Builder(BrowseBaseDeviceActivity.this);
            View view = getLayoutInflater().inflate(R.layout.check_box, null);
            final CheckBox cb = (CheckBox) view.findViewById(R.id.check_box);
            cb.setText(R.string.sync_dlg_msg_delete_local_items);
            cb.setChecked(true);
            dlg.setView(view);
            dlg.setTitle(R.string.sync_dlg_title_confirm_unsynchronize)
                .setMessage(context.getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, "" + pairs.size()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    for (Pair<String, String> namePath : pairs) {
                      // localPath is used only for its folder part, so the copy to delete is the
                      // favorites folder joined with the stored local name.
                      String localPath = localFavoritesFolder + namePath.first;
                      String fileUri = namePath.second;
                      String lname = DeviceDataSource.getFavoritesLname(context, fileUri);
                      // With no stored local name there is no known local copy, so only the
                      // favorite entry is removed.
                      if (lname.length() > 0) {
                        lname = SyncUtils.extractFilePath(localPath) + File.separator + lname;
                      } else {
                        lname = null;
                      }
                      DeviceDataSource.purgeFavorites(getApplicationContext(), fileUri);
                      if (cb.isChecked() && lname != null) {
                        SyncUtils.deleteFileOrDirectoryRecursively(new File(lname));
                        pruneDirTree(lname);
                      }
                      refreshView();
                    }
                  }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
          }
        });
        break;

      default:
        break;
    }
  }

  private interface RemoteGroupOperation {
    public void handleNameUrlPairs(ArrayList<Pair<String, String>> selectedNameUrlPairs);
  }

  /**
   * Same selection dialog as the local one, sorted by display name with case-sensitive String
   * ordering; the caller's list is sorted in place so indexes stay aligned with the check states.
   */
  private final void showRemoteGroupDialog(final ArrayList<Pair<String, String>> list, final int buttonCaptionId, final RemoteGroupOperation op) {
    if (list == null || list.size() <= 0 || op == null) {
      WebrootToast.showLongToast(this, R.string.sync_group_no_items, 1);
      return;
    }
    Collections.sort(list, new Comparator<Pair<String, String>>() {
      @Override
      public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
      {
        return lhs.first.compareTo(rhs.first);
      }
    });
    String[] items = new String[list.size()];
    final boolean[] selections = new boolean[list.size()];
    int i = 0;
    for (Pair<String, String> f : list) {
      items[i] = f.first;
      i++;
    }
    final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.sync_group_pick_items).setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selections[which] = isChecked;
        if (!isChecked) {
          for (int i = 0; i < selections.length; ++i) {
            if (selections[i]) {
              isChecked = true;
              break;
            }
          }
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
      }
    }).setPositiveButton(buttonCaptionId, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // Only the checked pairs are copied into a new list for the callback.
        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < selections.length; ++i) {
          if (selections[i]) {
            pairs.add(new Pair<String, String>(list.get(i).first, list.get(i).second));
          }
        }
        op.handleNameUrlPairs(pairs);
      }
    }).setNegativeButton(R.string.cancel, null).create();

    dlg.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      }
    });
    dlg.show();
  }

  /**
   * The message is singular for one file and shows the count otherwise; each file is deleted
   * regardless of earlier failures and the list is refreshed once at the end.
   */
  private void showDeleteFileOrFolderDialog(final ArrayList<File> files) {
    String s = files.size() == 1 ? getString(R.string.sync_dlg_msg_confirm_delete_item) :
               getString(R.string.sync_dlg_msg_confirm_delete_fmt_s_items, files.size());
    new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(s).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        for (File f : files) {
          SyncUtils.deleteFileOrDirectoryRecursively(f);
        }
        refreshView();
      }
    }).setNegativeButton(R.string.cancel, null).create().show();
  }

  /**
   * Confirms, then deletes through deleteLocalFileOrFolder, which refreshes or shows a failure
   * toast.
   */
  private void showDeleteFileOrFolderDialog(final String path) {
    new AlertDialog.Builder(this)
      .setTitle(R.string.sync_dlg_title_confirm_delete_item)
      .setMessage(R.string.sync_dlg_msg_confirm_delete_item)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          deleteLocalFileOrFolder(path);
        }
      }).setNegativeButton(R.string.cancel, null).create().show();
  }

  private void showDeleteRemoteFileOrFolderDialog(final String url) {
    showDeleteRemoteFileOrFolderDialog(new String[] { url });
  }

  /**
   * Server deletes need a connection, so offline only a toast is shown. Once confirmed the URLs
   * are deleted one by one on a background thread, refreshing the list after each.
   */
  private void showDeleteRemoteFileOrFolderDialog(final String[] urls) {
    if (!isOnline()) {
      WebrootToast.showLongToast(getApplicationContext(), R.string.sync_dlg_msg_cant_delete_offline_item, 2);
      return;
    }
    new AlertDialog.Builder(this)
            .setTitle(R.string.sync_dlg_title_confirm_delete_item)
            .setMessage(R.string.sync_dlg_msg_confirm_delete_server_item)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                new Thread() { // Always start a thread
                  public void run() {
                    for (String url : urls) {
                      DeviceDataSource.deleteItem(getApplicationContext(), url);
                      triggerRefreshView();
                    }
                  }
                }.start();
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
  }

  /**
   * The also-delete-on-server box is added only while online; offline it stays unchecked and
   * unattached, so only the local copy is deleted. The local delete runs on the UI thread first,
   * then the server delete runs on a thread when asked for and a URL is known.
   */
  private void showDeleteSynchronizedDialog(final String path, final String url, final String name) {
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    final View view = getLayoutInflater().inflate(R.layout.check_box, null);
    final CheckBox cb = (CheckBox) view.findViewById(R.id.check_box);
    cb.setText(R.string.sync_dlg_msg_also_delete_server_item);
    cb.setChecked(false);
    if (isOnline()) {
      dlg.setView(view);
    }
    dlg.setTitle(R.string.sync_dlg_title_confirm_delete_item)
            .setMessage(R.string.sync_dlg_msg_confirm_delete_item)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                BrowseBaseDeviceActivity.this.deleteLocalFileOrFolder(path);
                if (cb.isChecked() && url != null) {
                  new Thread() { // Always start a thread
                    public void run() {
                      DeviceDataSource.deleteItem(getApplicationContext(), url);
                      triggerRefreshView();
                    }
                  }.start();
                }
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
  }

  /**
   * The progress spinner is hidden only after the dialog was shown; a BadTokenException, which
   * Android throws when the window can no longer be added, is ignored.
   */
  private void showFileinfoDialog(String remotePath) {
    try {
      new AlertDialog.Builder(this)
              .setTitle(R.string.sync_menu_ctx_fileshowinfo)
              .setMessage(remotePath)
              .setPositiveButton(R.string.ok, null)
              .show();
      setProgressBarIndeterminateVisibility(false);
    } catch (WindowManager.BadTokenException x) {
    }
  }

  /**
   * Shows the server path of a file. The URI is split on colons into container id and item id,
   * e.g. "c1:i9" gives "c1" and "i9"; the hierarchy string is fetched on a background thread and
   * its "__root" part is replaced by the container's name.
   */
  private void showFileinfoDialog(final String fileUri, final String localPath) {
    setProgressBarIndeterminateVisibility(true);
    new Thread() { // Always start a thread
      public void run() {
        String containerId = null;
        String itemId = null;
        boolean shown = false;
        if (fileUri != null && fileUri.contains(":")) {
          String[] ids = fileUri.split(":");
          if (ids.length > 1) {
            containerId = ids[0];
            itemId = ids[1];
            SyncOnlineStore store = SyncAccount.instance(getApplicationContext()).createOnlineStore();
            try {
              String hStr = store.getHierarchyString(containerId, itemId);
              final String remotePath = hStr.replace("__root", SyncAccount.instance(getApplicationContext()).getContainerNameById(containerId));
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showFileinfoDialog(remotePath);
                }
              });
              shown = true;
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        // A malformed URI or any failure while fetching leaves shown false, so the spinner is
        // hidden and a toast is shown on the UI thread.
        if (!shown) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setProgressBarIndeterminateVisibility(false);
              WebrootToast.showLongToast(BrowseBaseDeviceActivity.this, "File information is not available", 2);
            }
          });
        }
      }
    }.start();
  }

  /**
   * The stored local name is looked up before the dialog opens; with one, the copy to delete sits
   * in localPath's folder under that name, and without one the message shows localPath and no
   * local file is deleted.
   */
  private void showUnsynchronizeFileDialog(final String fileUri, final String localPath) {
    String lname = DeviceDataSource.getFavoritesLname(this, fileUri);
    if (lname.length() > 0) {
      lname = SyncUtils.extractFilePath(localPath) + File.separator + lname;
    } else {
      lname = null;
    }
    final String mappedPath = lname;
    {
      AlertDialog.Builder dlg = new AlertDialog.Builder(this);
      final View view = getLayoutInflater().inflate(R.layout.check_box, null);
      final CheckBox cb = (CheckBox) view.findViewById(R.id.check_box);
      cb.setText(R.string.sync_dlg_msg_delete_local_items);
      cb.setChecked(true);
      dlg.setView(view);
      dlg.setTitle(R.string.sync_dlg_title_confirm_unsynchronize)
              .setMessage(getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, mappedPath != null ? mappedPath : localPath))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  DeviceDataSource.purgeFavorites(getApplicationContext(), fileUri);
                  if (cb.isChecked() && mappedPath != null) {
                    SyncUtils.deleteFileOrDirectoryRecursively(new File(mappedPath));
                    pruneDirTree(mappedPath);
                  }
                  refreshView();
                }
              })
              .setNegativeButton(R.string.cancel, null)
              .create()
              .show();
    }
  }

  /**
   * Removes the synchronized-folder record keyed by the given local path or server URI, then
   * deletes the local folder tree if the box stays checked and a local path is known.
   */
  private void showUnsynchronizeFolderDialog(final String localFolderOrRemoteUri, final String localPath) {
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    final View view = getLayoutInflater().inflate(R.layout.check_box, null);
    final CheckBox cb = (CheckBox) view.findViewById(R.id.check_box);
    cb.setText(R.string.sync_dlg_msg_delete_local_items);
    cb.setChecked(true);
    dlg.setView(view);
    dlg.setTitle(R.string.sync_dlg_title_confirm_unsynchronize)
            .setMessage(getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, localPath == null ? "" : localPath))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                DeviceDataSource.removeSynchronizedFolder(getApplicationContext(), localFolderOrRemoteUri);
                if (cb.isChecked() && localPath != null) {
                  SyncUtils.deleteFileOrDirectoryRecursively(new File(localPath));
                  pruneDirTree(localPath);
                }
                refreshView();
              }
            }).setNegativeButton(R.string.cancel, null).create().show();
  }

  /**
   * Lets background threads refresh the list, since refreshView must run on the UI thread.
   */
  private void triggerRefreshView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshView();
      }
    });
  }

  /**
   * Queues downloads for a whole server folder tree off the UI thread. It expects exactly two
   * parameters, the destination path and the server URL; any other count returns false and no
   * toast is shown.
   */
  private static class AddToDownloadQueueTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog m_progDialog = null;
    private Context m_appContext;

    public AddToDownloadQueueTask(Activity activity) {
      if (activity != null) {
        m_appContext = activity.getApplicationContext();
      }
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
      boolean result = false;
      if (params.length == 2) {
        addFilesToDownloadQueue(params[0], params[1]);
        result = true;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (m_progDialog != null) {
        m_progDialog.dismiss();
      }
      if (result) {
        WebrootToast.showLongToast(m_appContext, R.string.sync_toast_files_queued_for_download, 1);
      }
    }

    /**
     * dstPath must end with a separator because subfolder and file paths are joined to it
     * directly; subfolders recurse into matching local subfolders.
     */
    private void addFilesToDownloadQueue(String dstPath, String urlString) {
      HashMap<String, HashMap<String, String>> folderContents = BrowseBaseActivity.getRemoteFolderContents(m_appContext, urlString, false, "");
      if (folderContents != null && folderContents.size() > 0) {
        for (HashMap<String, String> item : folderContents.values()) {
          String itemName = item.get("name");
          if (!isPlainName(itemName)) {
            continue;
          }
          if (item.get("isfolder").equals("1")) {
            addFilesToDownloadQueue(dstPath + itemName + File.separator, item.get("url")); // Calls onto itself.
          } else {
            FileTransferQueue.downloadFileFromServer(m_appContext, item.get("url"), dstPath, itemName);
          }
        }
      }
    }
  }

  /**
   * Queues uploads off the UI thread in one of two modes. Array mode, checked first, uploads each
   * path and any folder tree under a given top folder and folder path; set mode uploads each file
   * under the device root folder using its slash-stripped local path.
   */
  private static class AddToUploadQueueTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog m_progDialog = null;
    private HashSet<String> m_setOfPaths = null;
    private String[] m_arrayOfPaths = null;
    private String m_topFolderUrl;
    private String m_remoteFolder;
    private Context m_appContext;

    /**
     * Shared by both public constructors; only the application context is kept.
     */
    private AddToUploadQueueTask(Activity activity) {
      if (activity != null) {
        m_appContext = activity.getApplicationContext();
      }
    }

    public AddToUploadQueueTask(Activity activity, String[] arrayOfPaths, String topFolderUrl, String remoteFolder) {
      this(activity);
      m_arrayOfPaths = arrayOfPaths;
      m_topFolderUrl = topFolderUrl;
      m_remoteFolder = remoteFolder;
    }

    public AddToUploadQueueTask(Activity activity, HashSet<String> setOfPaths) {
      this(activity);
      m_setOfPaths = setOfPaths;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean result = false;
      if (m_arrayOfPaths != null) {
        for (String path : m_arrayOfPaths) {
          addFilesToUploadQueue(m_appContext, m_topFolderUrl, m_remoteFolder, new File(path));
        }
        result = true;
      } else if (m_setOfPaths != null) {
        // The device root URL is looked up once for all paths in the set.
        String topFolderUri = SyncAccount.instance(m_appContext).getMyDeviceRootFolderUrl(true);
        for (String path : m_setOfPaths) {
          addFileToUploadQueue(m_appContext, path, topFolderUri);
        }
        result = true;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (m_progDialog != null) {
        m_progDialog.dismiss();
      }
      if (result) {
        WebrootToast.showLongToast(m_appContext, R.string.sync_toast_files_queued_for_upload, 1);
      }
    }
  }

}
