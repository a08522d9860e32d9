/*
 * Lets the user pick a local folder, starting at the "root-url" extra. Select returns the current
 * path, with a trailing slash added, under BROWSE_FOLDER_RESULT and result -1. The launching
 * intent itself carries the result, so any extras the caller added come back with it. Cancel
 * finishes without setting a result.
 */
package com.obdator.security.oldsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.security.CustomLayouts;
import com.obdator.security.R;

public class NewSyncBrowseFoldersActivity extends NewSyncBrowseBaseActivity {
    public static final String BROWSE_FOLDER_RESULT = "folder-result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupButtonBar();
        initialize(getIntent().getStringExtra("root-url"));
    }

    private void setupButtonBar() {
        CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.browseFoldersButtonBar);
        buttonBar.setParameters(1, R.string.sync_menu_btn_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = NewSyncBrowseFoldersActivity.this.getIntent();
                // Reusing getIntent() returns the caller's passthrough extras, such as the url,
                // name or source path, together with the chosen folder.
                data.putExtra(NewSyncBrowseFoldersActivity.BROWSE_FOLDER_RESULT, NewSyncBrowseBaseActivity.addTrailingSlash(NewSyncBrowseFoldersActivity.this.m_curBrowsePath));
                NewSyncBrowseFoldersActivity.this.setResult(-1, data);
                NewSyncBrowseFoldersActivity.this.finish();
            }
        });
        buttonBar.setParameters(2, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSyncBrowseFoldersActivity.this.finish();
            }
        });
        buttonBar.setParameters(3, 0, null);
        buttonBar.setParameters(4, 0, null);
        buttonBar.setVisibility(0);
    }

    @Override
    protected void goToFolder(String path, String uriOrNull) {
        // If the folder cannot be listed, the current path and its label keep their old values,
        // but the list adapter is refreshed anyway.
        if (enumerateLocalFolderContents(path)) {
            this.m_curBrowsePath = path;
            ((TextView) findViewById(R.id.device_browse_path)).setText(this.m_curBrowsePath);
        }
        updateListAdapter();
    }
}
