/*
 * Browses the local filesystem from the "root-url" extra and acts on the long-pressed row. Files
 * can be opened, uploaded, copied, renamed or deleted. Folders can be uploaded, renamed or
 * deleted. A copy goes through the NewSyncBrowseFoldersActivity picker, with the source path sent
 * as an extra and read back in onActivityResult. An upload of anything under the local magic
 * briefcase folder is passed to NewSyncBrowseMagicActivity. Anything else is queued through
 * SyncCommunications with a relative target path. A folder upload first gathers every file below
 * it and asks the user to confirm the count and total size.
 */
package com.obdator.security.oldsync;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;

public class NewSyncBrowseLocalActivity extends NewSyncBrowseBaseActivity {
    /**
     * Extra key for the source file path. It goes to the picker and comes back in the result
     * intent.
     */
    static final String PASSTHROUGH_SRC_FOLDER_STRING = "src-folder-string";
    static final int PICK_FOLDER_REQUEST = 1235;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(getIntent().getStringExtra("root-url"));
    }

    @Override
    protected void goToFolder(String path, String uriOrNull) {
        // If enumeration fails, the path and its label stay as they were, but the list is still
        // refreshed.
        if (enumerateLocalFolderContents(path)) {
            this.m_curBrowsePath = path;
            ((TextView) findViewById(R.id.device_browse_path)).setText(this.m_curBrowsePath);
        }
        updateListAdapter();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A row whose "isfolder" value is "0" is a file and gets ids 1 to 5. Any other row gets
        // the folder ids 11 to 13.
        if (((String) ((HashMap) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position)).get("isfolder")).equals("0")) {
            menu.add(0, 1, 0, R.string.sync_menu_ctx_fileopen);
            menu.add(0, 2, 0, R.string.sync_menu_ctx_fileupload);
            menu.add(0, 3, 0, R.string.sync_menu_ctx_filecopy);
            menu.add(0, 4, 0, R.string.sync_menu_ctx_filerename);
            menu.add(0, 5, 0, R.string.sync_menu_ctx_filedelete);
            return;
        }
        menu.add(0, 11, 0, R.string.sync_menu_ctx_folderupload);
        menu.add(0, 12, 0, R.string.sync_menu_ctx_folderrename);
        menu.add(0, 13, 0, R.string.sync_menu_ctx_folderdelete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        HashMap<String, String> data = (HashMap) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case 1:
                // Here "url" holds a local path. The MIME type comes from the name's extension. If
                // no installed app can open the file, the failure is only logged.
                Uri uri = Uri.fromFile(new File(data.get("url")));
                Intent openIntent = new Intent("android.intent.action.VIEW");
                openIntent.setFlags(67108864);
                openIntent.setDataAndType(uri, SyncCommunications.getMimeTypeFromExtension(data.get("name")));
                try {
                    startActivity(openIntent);
                } catch (ActivityNotFoundException e) {
                    Log.i("WebrootSecurity", "NewSyncBrowseLocalActivity:onContextItemSelected: no application available to open file");
                }
                return true;
            case 2:
                uploadFile(data.get("url"));
                return true;
            case 3:
                selectFolderAndCopyFile(data.get("url"));
                return true;
            case 4:
                showRenameFileOrFolderDialog(data.get("url"));
                return true;
            case 5:
                showDeleteFileOrFolderDialog(data.get("url"));
                return true;
            case 6:
                sendEmailWithPublicLinkOrWithAttachment(data.get("url"));
                return true;
            case 11:
                uploadFolder(data.get("url"));
                return true;
            case 12:
                showRenameFileOrFolderDialog(data.get("url"));
                return true;
            case 13:
                showDeleteFileOrFolderDialog(data.get("url"));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void showRenameFileOrFolderDialog(final String path) {
        final EditText input = new EditText(this);
        // The entered text becomes the new name in the same parent folder. For example, "/x/a.txt"
        // with input "b.txt" becomes "/x/b.txt". A failed rename leaves the item where it was, so
        // isDirectory still picks the right failure message.
        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_rename_item).setMessage(R.string.sync_dlg_msg_confirm_rename_item).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                File f = new File(path);
                if (f.renameTo(new File(f.getParent() + "/" + input.getText()))) {
                    NewSyncBrowseLocalActivity.this.refreshView();
                } else if (f.isDirectory()) {
                    WebrootToast.showLongToast(NewSyncBrowseLocalActivity.this.getApplicationContext(), R.string.sync_folder_rename_failure, 2);
                } else {
                    WebrootToast.showLongToast(NewSyncBrowseLocalActivity.this.getApplicationContext(), R.string.sync_file_rename_failure, 2);
                }
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    private void showDeleteFileOrFolderDialog(final String path) {
        final File f = new File(path);
        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(R.string.sync_dlg_msg_confirm_delete_item).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The type is read before deletion because a removed item would no longer report
                // itself as a directory. This keeps the folder or file failure message correct
                // after a partial delete.
                boolean isFolder = f.isDirectory();
                if (NewSyncBrowseBaseActivity.deleteFileOrDirectoryRecursively(f)) {
                    NewSyncBrowseLocalActivity.this.refreshView();
                } else if (isFolder) {
                    WebrootToast.showLongToast(NewSyncBrowseLocalActivity.this.getApplicationContext(), R.string.sync_folder_delete_failure, 1);
                } else {
                    WebrootToast.showLongToast(NewSyncBrowseLocalActivity.this.getApplicationContext(), R.string.sync_file_delete_failure, 2);
                }
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void selectFolderAndCopyFile(String paramUrl) {
        Intent intent = new Intent(getApplicationContext(), NewSyncBrowseFoldersActivity.class);
        intent.putExtra("root-name", getString(R.string.sync_select_folder));
        intent.putExtra("root-url", SyncCommunications.getLocalFilesystemRoot());
        // The source path travels as an extra because the picker returns its launching intent with
        // the result added.
        intent.putExtra(PASSTHROUGH_SRC_FOLDER_STRING, paramUrl);
        try {
            startActivityForResult(intent, PICK_FOLDER_REQUEST);
        } catch (Exception e) {
            Log.e("WebrootSecurity", "Failed to start an activity for Folder Browse");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The picker adds a trailing slash to the chosen folder. So "/x/Docs/" joined with the
        // name "a.txt" gives the copy target "/x/Docs/a.txt".
        if (requestCode == PICK_FOLDER_REQUEST && resultCode != 0) {
            String dstPath = intent.getStringExtra(NewSyncBrowseFoldersActivity.BROWSE_FOLDER_RESULT);
            String srcFilePath = intent.getStringExtra(PASSTHROUGH_SRC_FOLDER_STRING);
            if (dstPath != null && srcFilePath != null) {
                File srcFile = new File(srcFilePath);
                copyFile(srcFile, new File(dstPath + srcFile.getName()));
            }
        }
    }

    private void uploadFile(String filePath) {
        // A file below the local magic briefcase folder is synchronized through
        // NewSyncBrowseMagicActivity and is not queued for upload.
        if (filePath.startsWith(SyncCommunications.getLocalMagicBriefcaseFolder())) {
            NewSyncBrowseMagicActivity.synchronizeLocalFile(getApplicationContext(), filePath);
            return;
        }
        WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_files_queued_for_upload, 2);
        addFileToUploadQueue(filePath);
    }

    private void uploadFolder(String folderPath) {
        final String magicFolder = SyncCommunications.getLocalMagicBriefcaseFolder();
        // The slash is added before the prefix test so that the folder can match a magic folder
        // prefix that ends with a separator. The same slashed path is passed on.
        if (addTrailingSlash(folderPath).startsWith(magicFolder)) {
            NewSyncBrowseMagicActivity.synchronizeLocalFolder(getApplicationContext(), addTrailingSlash(folderPath));
            return;
        }
        // The set holds absolute file paths, so a path is queued only once. totalSize is the sum
        // of their lengths in bytes.
        final HashSet<String> list = new HashSet<>();
        long totalSize = 0;
        File f = new File(folderPath);
        if (f.exists()) {
            // Files inside the magic briefcase folder are skipped.
            totalSize = addFilesToSet(f, new FileFilter() {
                @Override
                public boolean accept(File currentFile) {
                    return !currentFile.getAbsolutePath().startsWith(magicFolder);
                }
            }, list);
        }
        if (list.size() > 0) {
            // The dialog shows the file count and the byte total. Nothing is queued until OK is
            // pressed, and then files are queued in the set's iteration order.
            new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_upload).setMessage(String.format(getString(R.string.sync_dlg_found_d_files_d_bytes), Integer.valueOf(list.size()), Long.valueOf(totalSize))).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    for (String fileName : list) {
                        NewSyncBrowseLocalActivity.this.addFileToUploadQueue(fileName);
                    }
                    WebrootToast.showLongToast(NewSyncBrowseLocalActivity.this.getApplicationContext(), R.string.sync_toast_files_queued_for_upload, 2);
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_no_files_found, 1);
        }
    }

    /**
     * Sums file lengths from the bottom up and adds each file's absolute path. A directory whose
     * listFiles returns null adds nothing. For example, a folder holding a (10 bytes) and sub/b (5
     * bytes) returns 15 and adds both paths.
     */
    private static long addFilesToSet(File f, FileFilter filter, HashSet<String> list) {
        long totalSize = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles(filter);
            if (files != null) {
                for (File child : files) {
                    totalSize += addFilesToSet(child, filter, list);
                }
            }
        } else {
            totalSize = 0 + f.length();
            list.add(f.getAbsolutePath());
        }
        return totalSize;
    }

    private void addFileToUploadQueue(String filePath) {
        // The server target is the relative path that SyncCommunications derives from the local
        // path.
        String targetFilepath = SyncCommunications.getRelativeFilepath(filePath);
        SyncCommunications.uploadFileToServer(getApplicationContext(), filePath, targetFilepath);
    }
}
