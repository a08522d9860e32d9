/*
 * Runs the sync screen: each resume checks the license, then asks for a PIN unless one was
 * verified in the last five minutes, then calls refreshUI, which authenticates the account and
 * enumerates its storage containers into the static m_enumDevices list. setSyncStatus is the
 * single place that turns a SyncStatus into the status icon, spinner and text, and GroupAdapter
 * rebuilds its local, remote and synchronized-folder groups from m_syncStatus and m_enumDevices on
 * every notify. A button bar switches between the files, photos and camera pages through the
 * static m_syncPage. Captured photos and videos, and media found by walking external storage, are
 * handed to FileTransferQueue for upload on worker threads.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.HashUtils;
import com.obdator.security.AppPreferences;
import com.obdator.security.BaseActivity;
import com.obdator.security.CustomLayouts;
import com.obdator.security.LicenseManager;
import com.obdator.security.LicenseType;
import com.obdator.security.Log;
import com.obdator.security.NewAboutActivity;
import com.obdator.security.PinEntryDialogController;
import com.obdator.security.PreferencesActivity;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SyncActivity extends BaseActivity {
	/**
	 * Each value has its own icon, spinner and text branch in setSyncStatus; OFFLINE also makes
	 * refreshUI skip authenticate, forces the FILES page and drops the remote group from the files
	 * list.
	 */
	private enum SyncStatus { DISCONNECTED, OFFLINE, AUTHENTICATING, AUTHENTICATED, CONNECTING, CONNECTED, ERROR }
    /**
     * Saved by name in onSaveInstanceState and matched back case-insensitively in
     * onRestoreInstanceState.
     */
    private enum SyncPage { FILES, PHOTOS, CAMERA }
    
	/**
	 * Request codes handed to startActivityForResult; doOnMediaCapture compares them to decide
	 * between the photo path and the video lookup.
	 */
	private static final int TAKE_PICTURE_REQUEST = 12654;
	private static final int RECORD_VIDEO_REQUEST = 12655;
	/**
	 * Static, so the chosen page outlives this activity instance and a newly created one opens on
	 * the page last picked.
	 */
	private static SyncPage m_syncPage = SyncPage.FILES;
	/**
	 * Static status shared by every instance; only setSyncStatus and onPause write it, and
	 * GroupAdapter reads it when deciding whether to show remote devices.
	 */
	private static SyncStatus m_syncStatus = SyncStatus.DISCONNECTED;
	/**
	 * Set just before the camera intent starts and read after the result arrives, so it must stay
	 * set across the round trip to the camera app; being static, it survives this activity being
	 * recreated meanwhile.
	 */
	private static String m_snapshotFilepath = null;
	/**
	 * Null or empty means containers still have to be enumerated; enumDevices reuses a non-empty
	 * list without a network call, and resetConnection sets it back to null.
	 */
	private static List<StorageContainer> m_enumDevices = null;
	private GroupAdapter m_groupAdapter;
	private ListView m_albumsListView = null;
	/**
	 * Album entries; a row position in m_albumsListView is the index into this holder.
	 */
	private BrowsePicturesActivity.ThumbsHolder m_thumbsHolder = null;
	/**
	 * Placeholder bitmap for thumbnails; it has to be decoded before any MyDrawable or
	 * UploadMediaPickerAdapter is built, because both take it in their constructors.
	 */
	private Bitmap m_defaultThumbBmp = null;
	/**
	 * Media folder URL the albums were last built for; updateAlbumsIfUrlChanged compares the
	 * account's current URL with it so the albums list is rebuilt only when the URL differs.
	 */
	private String m_saveDeviceMediaUrl = "";
	
	/**
	 * Wires the views and list listeners; authentication does not begin here but in onResume,
	 * after the license and PIN checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_activity);
		setTitle(R.string.sync_task_title);
		m_defaultThumbBmp = BitmapFactory.decodeResource(getResources(), R.drawable.sync_loading);
        // Runs before anything else reads the status, so a static status left over from an earlier
        // instance is overwritten with DISCONNECTED and the status views match it.
        setSyncStatus(SyncStatus.DISCONNECTED);
		setupButtonBar();
		// The capture buttons are wired only when the device reports a front or rear camera;
		// otherwise both are hidden.
		if (isCameraAvailable()) {
            findViewById(R.id.syncTakePictureButton).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				long time = System.currentTimeMillis();
    				// The file name is the capture time formatted as year, month, day, an
    				// underscore, then hour, minute, second, followed by ".jpg", placed in the
    				// server file cache folder.
    				m_snapshotFilepath = SyncUtils.getServerFileCacheFolder() + String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%2$s", time, ".jpg");
    				Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    				// EXTRA_OUTPUT makes the camera app write the photo to m_snapshotFilepath,
    				// which is why extractImageMediaData never reads the returned intent.
    				i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_snapshotFilepath)));
    				try {
    					// A missing camera app or a refused start is only logged; nothing else
    					// changes.
    					startActivityForResult(i, TAKE_PICTURE_REQUEST);
    				}
    				catch(Exception e) {
    			        Log.e("WebrootSecurity", "Failed to start an activity for Image Capture");
    				}
    			}
            });
            findViewById(R.id.syncRecordVideoButton).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent i = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
    				// Quality 1 asks MediaStore for high quality video; no output path is given,
    				// so the saved file is found later through the returned Uri or the media
    				// table.
    				i.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
    				try {
    					startActivityForResult(i, RECORD_VIDEO_REQUEST);
    				}
    				catch(Exception e) {
    			        Log.e("WebrootSecurity", "Failed to start an activity for Video Capture");
    				}
			}
            });
		}
		else {
            findViewById(R.id.syncTakePictureButton).setVisibility(View.GONE);
            findViewById(R.id.syncRecordVideoButton).setVisibility(View.GONE);
		}
        findViewById(R.id.syncUploadCurrentMediaButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadCurrentMedia();
			}
        });
		// Builds m_groupAdapter and the files list before the albums list view is looked up.
		updateGroupAdapter();
        m_albumsListView = (ListView)findViewById(R.id.ListView01);
        m_albumsListView.setEmptyView((View)findViewById(R.id.ListViewEmpty));
        m_albumsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The clicked row's position is used as the index for both the album URL and its
				// caption.
				startPictureBrowserActivity(m_thumbsHolder.getUrl(position), m_thumbsHolder.getName(position));
			}
        });
		// Starts the cache cleanup task, which shows a progress dialog while it runs.
		clearRemoteFileCacheFolder();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is checked or shown for an activity that is already finishing.
		if(!isFinishing()) {
			try {
				// Any license other than Complete sends the user to the about screen and closes
				// this one; an exception during the check is only logged and the PIN check still
				// runs.
				if(LicenseManager.getLicenseType(this)!=LicenseType.Complete) {
					Log.e("WebrootSecurity", "Sync.onResume detected an invalid license type. Redirecting to About screen");
					startActivity(new Intent(getApplicationContext(),NewAboutActivity.class));
					finish();
					return;
				}
			}
			catch (Exception ex) {
				Log.e("WebrootSecurity", "Sync.onResume exception on license check: " + ex.getClass().getName() + " Message: " + ex.getMessage());
			}
			// Paired with unregisterActivity in onPause, so UploadMediaTask has an activity
			// registered only while this screen is in the foreground.
			UploadMediaTask.registerActivity(this);
			checkPinCodeAndRefreshUI();
		}
	}
	
    @Override
    protected void onPause() {
    	// Dropping OFFLINE back to DISCONNECTED means refreshUI calls authenticate again after the
    	// next resume, since it skips authenticate only while OFFLINE.
    	if(m_syncStatus==SyncStatus.OFFLINE) {
    		m_syncStatus = SyncStatus.DISCONNECTED;
    	}
    	UploadMediaTask.unregisterActivity();
    	super.onPause();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.sync_menu_btn_more_dot_dot_dot);
    	// Item ids 1 to 6 must stay in step with the switch in onContextItemSelected.
    	menu.add(0, 1, 0, R.string.sync_menu_btn_transfer_status);
    	menu.add(0, 2, 0, R.string.settings);
    	menu.add(0, 3, 0, R.string.sync_menu_btn_logout);		// Logout
    	menu.add(0, 4, 0, R.string.sync_menu_btn_reconnect);	// Reconnect
    	// Renaming needs the online store, so the item appears only while CONNECTED; its caption
    	// carries the current device label.
    	if(m_syncStatus==SyncStatus.CONNECTED) {
        	menu.add(0, 5, 0, getString(R.string.sync_rename_fmt_s, deviceLabel()));	// Rename device
    	}
		menu.add(0, 6, 0, R.string.sync_menu_btn_help);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1:
            	startActivity(new Intent(this, FileTransferStatusActivity.class));
                break;
            case 2:
            	Intent i = new Intent(this, PreferencesActivity.class);
            	i.putExtra("page", 6);
            	startActivity(i);
                break;
            case 3:
                logout();
                break;
            case 4:
                reconnect();
                break;
            case 5:
            	renameMyDevice();
                break;
			case 6:
				showHelp("android/SecureSync/index.htm");
				break;
            default:
                // Ids outside 1 to 6 are reported as not handled.
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures do nothing; only RESULT_OK goes on to path lookup and
        // upload.
        if(resultCode==RESULT_OK) {
        	doOnMediaCapture(requestCode, data);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The page is saved by its enum name.
        outState.putString("SyncPage", m_syncPage.toString());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Falls back to FILES when the bundle has no page or a name that matches no SyncPage
    	// value.
    	m_syncPage = SyncPage.FILES;
        String savedPage = savedInstanceState.getString("SyncPage");
        if(savedPage!=null) {
        	for(SyncPage sp : SyncPage.values()) {
        		if(sp.toString().equalsIgnoreCase(savedPage)) {
        			m_syncPage = sp;
        		}
        	}
        }
    }
    
    /**
     * True when the device reports either a front or a rear camera.
     */
    private boolean isCameraAvailable(){
        PackageManager pm = getPackageManager();
        boolean frontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        boolean rearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        return frontCamera || rearCamera;
    }
    
    private String extractImageMediaData(Intent data) {
        // The returned intent is ignored; the photo is at m_snapshotFilepath, which
        // findOriginalFileOnDiskToAvoidDuplicates may swap for a matching file found elsewhere.
        return findOriginalFileOnDiskToAvoidDuplicates(m_snapshotFilepath);
    }
    
    private String extractVideoMediaData(Intent data) {
        String result = "";
        if(data!=null) {
        	// First tries the Uri the camera app returned; an empty result or a null intent falls
        	// through to the media table query.
        	result = extractMediaData(data.getData(), MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN);
        	if(result.length()>0) {
        		return(result);
        	}
        }
    	// Without a usable Uri the whole external video table is queried, sorted by date taken;
    	// extractMediaData reads the last row, so the newest video wins.
    	return(extractMediaData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN));    	
    }
    
    /**
     * Queries the path and size columns sorted ascending by column_orderby and reads the last row,
     * i.e. the one with the greatest sort value; returns "" for a null Uri, a null cursor, or any
     * exception such as an empty cursor.
     */
    private String extractMediaData(Uri uri, String column_data, String column_size, String column_orderby) {
        String mediaFilePath = "";
    	if(uri!=null) {
		    String [] projection = {column_data, column_size};
		    @SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, projection, null, null, column_orderby);
		    if(cursor!=null) {
		    	try {
				    int column_index_data = cursor.getColumnIndexOrThrow(column_data);
				    int column_index_size = cursor.getColumnIndexOrThrow(column_size);
				    cursor.moveToLast();
				    // The size is only logged; the caller gets just the path.
				    int mediaFileSize = cursor.getInt(column_index_size);
				    mediaFilePath = cursor.getString(column_index_data);
				    Log.v("WebrootSecurity", "Captured: " + mediaFilePath + " (" + mediaFileSize + " bytes)");
		    	}
	    		catch(Exception ex) {
	    			Log.d("WebrootSecurity", "Exception accessing media file after the capture: " + ex.getClass().getName());
		    	}
		    	finally {
	    			// The cursor is unmanaged before closing it here, so the activity does not
	    			// also try to manage a cursor that is already closed.
	    			stopManagingCursor(cursor);
				    cursor.close();
		    	}
		    }
    	}
    	return(mediaFilePath);
    }
    
    /**
     * Shows a dialog prefilled with the current label; a name differing only in case is not sent.
     */
    private void renameMyDevice() {
    	final SyncAccount account = SyncAccount.instance(this);
    	final String currentName = account.getMyDeviceLabel();
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	final EditText input = new EditText(this);
    	input.setText(currentName);
    	alert.setTitle(R.string.sync_rename_device);
    	alert.setMessage(R.string.sync_rename_device_message);
    	alert.setView(input);
    	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    		final String newName = input.getText().toString();
    		if(!currentName.equalsIgnoreCase(newName)) {
    			// The rename is a network call, so it runs on a new thread; only a successful
    			// rename changes the stored label.
    			new Thread() {
    				public void run() {
    					try {
    						SyncOnlineStore store = account.createOnlineStore();
        					if(store.renameContainer(account.getMyDeviceContainerId(), newName)) {
        						// The label update and reconnect go back to the UI thread, because
        						// reconnect touches views; reconnect re-enumerates containers so
        						// the list shows the new name.
        						runOnUiThread(new Runnable() {
        							@Override
        							public void run() {
        								account.setMyDeviceLabel(newName);
        	    	    				reconnect();
        							}
        						});
        					}
    					}
    					catch(Exception e) {
    						// A failed rename is only printed; the stored label stays as it was.
    						e.printStackTrace();
    					}
    				}
    			}.start();
    		}
    	  }
    	});
    	alert.setNegativeButton(R.string.cancel, null);
    	alert.show();
    }
    
    private void doOnMediaCapture(final int requestCode, final Intent data) {
		// The toast is shown before the file path is even resolved.
		WebrootToast.showLongToast(getApplicationContext(),R.string.sync_toast_files_queued_for_upload, 2);
    	// Path lookup can hash files and walk whole storage trees, so it runs off the UI thread
    	// before queuing the file with its own name.
    	new Thread() {
    		public void run() {
    			String mediaFilePath = "";
    			try {
	    			if(requestCode==TAKE_PICTURE_REQUEST) {
	    				mediaFilePath = extractImageMediaData(data);
	    			}
	    			else if(requestCode==RECORD_VIDEO_REQUEST) {
	    				mediaFilePath = extractVideoMediaData(data);
	    			}
                	FileTransferQueue.uploadFileToServer(getApplicationContext(), mediaFilePath, new File(mediaFilePath).getName());
    			}
    			catch(Exception e) {
        			Log.e("WebrootSecurity", "Failed to upload media file " + mediaFilePath);
    			}
    		}
    	}.start();
    }
    
    /**
     * Looks on external storage and eMMC for an image that matches the cached capture by size,
     * recent modification time and MD5; if one is found the cache copy is deleted and that path is
     * returned, otherwise the cache path is returned, and any exception also yields the cache
     * path.
     */
    private String findOriginalFileOnDiskToAvoidDuplicates(final String fileCopy) {
    	String originalFilePath = fileCopy;
        try {
        	final File f = new File(fileCopy);
         	final String myHash = HashUtils.hashFile2MD5(fileCopy);
        	IValidFile fileValidator = new IValidFile() {
        		public boolean validateFile(String filePath) {
        			// Rejects paths under the local synchronized root and whatever SyncUtils
        			// excludes for the image/ prefix, and never matches the cache file itself.
        			if(!excludeFromUpload(filePath, "image/")) {
        	     		if(!filePath.equals(fileCopy)) {
        	     			File x = new File(filePath);
        	     			// Length is compared first, so the MD5 is computed only for same-sized
        	     			// files inside the time window.
        	     			if(f.length()==x.length()) {
        	     				long nowTime = new Date().getTime();
        	     				long fileTime = x.lastModified();
           	     				// The window is the last 300000 ms, five minutes, with future
           	     				// times rejected: a file modified 120000 ms ago passes since
           	     				// 120000 + 300000 > 0 elapsed, while one 400000 ms old fails.
           	     				if((fileTime+300000>nowTime)&&(fileTime<=nowTime)) {
        	     					return(myHash.equals(HashUtils.hashFile2MD5(filePath)));
        	     				}
        	     			}
        	   			}
        			}
        			return false;
        		}
        	};
        	HashSet<String> list = new HashSet<String>();
            addMediaFileRecursively(list, new File(SyncUtils.getExternalStorageRoot()), fileValidator);
            addMediaFileRecursively(list, new File(SyncUtils.getEmmcRoot()), fileValidator);
            // Only one match is used; HashSet gives no order, so with several matches any one of
            // them may be chosen.
            if(list.size()>0) {
            	for(String filePath : list) {
            		// The returned path switches to the found file before the cache copy is
            		// deleted.
            		originalFilePath = filePath;
            		// Delete duplicate file if it was found
            		f.delete();
            		break;
            	}
            }
        }
        catch(Exception ex) {
    		Log.e("WebrootSecurity", "findOriginalFileOnDiskToAvoidDuplicates failed with an exception: " + ex.getClass());
    	}
        return originalFilePath;
    }
    
    /**
     * Per-file filter for addMediaFileRecursively; a file is added only when this returns true.
     */
    private interface IValidFile {
    	boolean validateFile(String path);
    }
    
    /**
     * Walks depth first and adds every regular file the validator accepts to the set; returns the
     * bytes of newly added files only, so a path already in the set adds nothing.
     */
    private long addMediaFileRecursively(HashSet<String> list, File f, IValidFile validator) {
    	long totalSize = 0;
        if(f!=null) {
        	if(f.isDirectory()) {
        		// A directory holding a .nomedia file is skipped along with its whole subtree.
        		if(!(new File(f.getPath()+"/.nomedia").exists())) {
	    			File [] files = f.listFiles();
	    			// listFiles returns null for unreadable directories, which are then skipped.
	    			if(files!=null) {
	    	    		for(File file : files) {
	    	    			totalSize += addMediaFileRecursively(list, file, validator);
		    			}
	    			}
        		}
	    	}
        	else {
        		String filePath = f.getPath();
        		if(validator.validateFile(filePath)) {
        			if(list.add(filePath)) {
        	    		Log.d("WebrootSecurity", "Adding to upload list: " + filePath);
	    				totalSize += f.length();
    				}
        		}
        	}
        }
        return(totalSize);
    }
    
    private boolean excludeFromUpload(String filePath, String mustHaveMimeTypePrefix) {
		// Files under the local synchronized root are always excluded; everything else is decided
		// by SyncUtils with the required MIME prefix.
		if(filePath.startsWith(BrowseBaseActivity.getLocalSynchronizedRoot())) {
			return(true);
		}
    	return(SyncUtils.excludeFromUpload(this, filePath, mustHaveMimeTypePrefix));
    }
	
    /**
     * Order matters here: authenticate may switch the status to OFFLINE, so the OFFLINE check has
     * to come after it.
     */
    private void refreshUI() {
        if(m_syncStatus!=SyncStatus.OFFLINE) authenticate();		// authenticate sync account (if needed)
        if(m_syncStatus==SyncStatus.OFFLINE) m_syncPage = SyncPage.FILES;	// can not be OFFLINE and use Photos or Camera
        switch(m_syncPage) {
	        case PHOTOS:
	        	// Albums are rebuilt only while CONNECTED and only when the media folder URL has
	        	// changed.
	        	updateAlbumsIfUrlChanged();
	        	showPhotosLayout();
	        	break;
	        case CAMERA:
	        	showCameraLayout();
	        	break;
	        case FILES:
	        default:
	        	showFilesLayout();
	        	break;
        }
    }
    
    /**
     * Maps a status to spinner, icon and text, stores it in the static field and returns the
     * previous value; CONNECTED also starts FileTransferQueue, and any value not listed is stored
     * as ERROR.
     */
    private SyncStatus setSyncStatus(SyncStatus syncStatus) {
    	SyncStatus previousStatus = m_syncStatus;
        switch(syncStatus) {
	        case DISCONNECTED:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_disconnected);
	            break;
	        case OFFLINE:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_offline);
	            break;
	        case AUTHENTICATING:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.VISIBLE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.GONE);
	        	((TextView)findViewById(R.id.syncStatusText)).setText("Authenticating");
	            break;
	        case AUTHENTICATED:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_authenticated);
	            break;
	        case CONNECTING:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.VISIBLE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.GONE);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_connecting);
	            break;
	        case CONNECTED:
	        	findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusgreen_sm);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_connected);
	        	FileTransferQueue.start(getApplicationContext());
	            break;
	        case ERROR:
	        default:
	        	syncStatus = SyncStatus.ERROR;
	        	findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
	        	findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusred_sm);
	        	((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_error);
	        	break;
        }
        m_syncStatus = syncStatus;
        updateFilesLayout();
    	return(previousStatus);
    }
    
    private void setSyncPageCaption(int captionId) {
    	((TextView)findViewById(R.id.syncPageCaption)).setText(captionId);
    }

    /**
     * Slots 1 to 3 set the page and call refreshUI, so switching pages can start authentication
     * again; slot 4 opens the context menu.
     */
    private void setupButtonBar() {
    	((CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar)).setParameters(1, R.string.sync_menu_btn_files, new View.OnClickListener() {
			public void onClick(View v) {
				m_syncPage = SyncPage.FILES;
				refreshUI();
			}
    	});
    	((CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar)).setParameters(2, R.string.sync_menu_btn_photos, new View.OnClickListener() {
			public void onClick(View v) {
				m_syncPage = SyncPage.PHOTOS;
				refreshUI();
			}
    	});
    	((CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar)).setParameters(3, R.string.sync_menu_btn_camera, new View.OnClickListener() {
			public void onClick(View v) {
				m_syncPage = SyncPage.CAMERA;
				refreshUI();
			}
    	});
    	Button moreButton = ((CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar)).setParameters(4, R.string.sync_menu_btn_more_dot_dot_dot, new View.OnClickListener() {
    		public void onClick(View v) {
    			openContextMenu(v);
    		}
    	});
    	// openContextMenu on the more button only works after the button is registered here.
    	registerForContextMenu(moreButton);
    }
    
	private void showPhotosLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.VISIBLE);
		findViewById(R.id.syncCameraBox).setVisibility(View.GONE);
    	findViewById(R.id.syncFilesBox).setVisibility(View.GONE);
    	setSyncPageCaption(R.string.sync_photos_title);
    }
    
	private void showCameraLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(View.VISIBLE);
    	findViewById(R.id.syncFilesBox).setVisibility(View.GONE);
    	setSyncPageCaption(R.string.sync_camera_title);
    }
    
	private void showFilesLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(View.GONE);
    	findViewById(R.id.syncFilesBox).setVisibility(View.VISIBLE);
        setSyncPageCaption(R.string.sync_files_title);
    	// The files page rebuilds its groups every time it is shown.
    	updateGroupAdapter();
    }

    private void updateFilesLayout() {
    	
    }
        
	private void clearRemoteFileCacheFolder() {
		// Skipped while finishing, since the task shows a ProgressDialog attached to this
		// activity.
		if(!isFinishing()){
			new ClearServerCacheTask(this).execute();
		}
	}
		
	private void doFirstRunAction() {
		
	}
	
    /**
     * Runs SyncUtils.clearRemoteFileCacheFolder at most once per 7 hours, keeping the time of the
     * last run in a long preference, with a progress dialog shown meanwhile.
     */
    private class ClearServerCacheTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog m_dialog = null;
		Activity m_activity;

		public ClearServerCacheTask(Activity activity) {
		    m_activity = activity;
		} 

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.loading), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	    		long nowTime = new Date().getTime();
	    		long lastCleanup = AppPreferences.getLongPreference(m_activity, "PREF_SYNC_CACHE_LAST_CLEANUP");
	    		// At most every 7 hours, drop cached files older than a week
	    		if(lastCleanup<nowTime-7*60*60*1000) {
	    			SyncUtils.clearRemoteFileCacheFolder(7*24*60*60*1000);
					// The timestamp is written only after the clear returns normally, so an
					// exception leaves it unchanged and a later launch tries again.
					AppPreferences.setLongPreference(m_activity, "PREF_SYNC_CACHE_LAST_CLEANUP", nowTime);
	    		}
			}
			catch(Exception e) {
				Log.e("WebrootSecurity", "Exception while clearing remote file cache folder: " + e.getClass().getName());
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Dismissal errors, such as the activity's window having gone, are logged and
				// ignored.
				if(m_dialog != null) { 
					m_dialog.dismiss();
				}
			}
			catch (Exception e) {
			    Log.e("WebrootSecurity", "Exception dismissing a progress dialog: " + e.getClass().getName());
			}
		}
    }	

    /**
     * Gives the list a fixed height equal to all of its rows, so it lays out fully inside
     * syncScrollView; an adapter-less list is left alone.
     */
    private void resizeListAndFlingToTop(ListView lv) {
    	ListAdapter la = lv.getAdapter();
    	if(la!= null) {
	    	int totalHeight = 0;
	    	// Rows are measured at most as wide as the list and with unlimited height, so each
	    	// reports its natural height.
	    	int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST);
	    	for (int i=0; i<la.getCount(); i++) {
	    		View listItem = la.getView(i, null, lv);
	    		listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	    		totalHeight += listItem.getMeasuredHeight();
	    	}
	    	ViewGroup.LayoutParams params = lv.getLayoutParams();
	    	// Dividers sit only between rows: three rows of 60 px with a 2 px divider give 180 + 2
	    	// * 2 = 184 px; for zero rows Math.max keeps the divider part at 0.
	    	params.height = totalHeight + (lv.getDividerHeight() * Math.max(0, la.getCount() - 1));
	    	lv.setLayoutParams(params);
	    	lv.requestLayout();
	    	((ScrollView)findViewById(R.id.syncScrollView)).fling(100);
    	}
    }
    
    /**
     * Keeps a PIN verified in the last 5 minutes fresh while the user moves between sync screens.
     */
    public static void pingPin(Context context) {
    	// Refreshes the timestamp only while it is still within five minutes; an expired
    	// verification stays expired, so checkPinCodeAndRefreshUI asks again.
    	if (PinEntryDialogController.verifiedWithinMs(context, 5 * 60 * 1000)) {
    		PinEntryDialogController.updateVerifiedTimestamp(context);
    	}
    }
    
    /**
     * Paste locations on this device: the external storage root, named by its path.
     */
    public static HashMap<String, String> getLocalPasteContainers() {
    	HashMap<String, String> result = new HashMap<String, String>();
    	String root = SyncUtils.getExternalStorageRoot();
    	// An empty root gives an empty map.
    	if (root.length() > 0) result.put(root, root);
    	return(result);
    }
    
    /**
     * Paste locations on the server: each container of the last device list, as "containerId:rootId".
     */
    public static HashMap<String, String> getRemotePasteContainers() {
    	HashMap<String, String> result = new HashMap<String, String>();
    	if (m_enumDevices != null) {
    		for (StorageContainer container : m_enumDevices) {
    			// Names are map keys, so two containers with the same name leave only the last
    			// one; a null device list gives an empty map.
    			result.put(container.getName(), container.getId() + ":" + container.getRootId());
    		}
    	}
    	return(result);
    }
    
    private String deviceLabel() {
    	return(SyncAccount.instance(this).getMyDeviceLabel());
    }
    
    private String localLabel() {
    	// The local group caption: a device labelled "Tab" shows as "Tab - local".
    	return(deviceLabel() + " - local");
    }
    
    /**
     * Launches BrowseDeviceActivity when the container id or root id is non-empty and returns
     * whether it got that far; nulls become "", so container "c1" with a null root gives the
     * remote path "c1:".
     */
    private boolean BrowseRemoteDevice(String deviceLabel, String containerId, String rootId, int iconId) {
    	boolean result = false;
    	
        if(deviceLabel==null) deviceLabel = "";
        if(containerId==null) containerId = "";
        if(rootId==null) rootId = "";
        String rootLPath = BrowseBaseActivity.getLocalSynchronizedRoot();
        SyncAccount sa = SyncAccount.instance(this);
        // For this device's own container the local side is the external storage root instead of
        // the local synchronized root.
        if(containerId.equalsIgnoreCase(sa.getMyDeviceContainerId())&&(rootId.equalsIgnoreCase(sa.getMyDeviceContainerRootId()))) {
        	rootLPath = SyncUtils.getExternalStorageRoot();
        }
        if(containerId.length()+rootId.length()>0)
		{
        	result = true;
        	Intent launchDeviceBrowse = new Intent(getApplicationContext(),BrowseDeviceActivity.class);
        	launchDeviceBrowse.putExtra("root-name", deviceLabel);
        	launchDeviceBrowse.putExtra("root-url", containerId+":"+rootId);		// root-rpath
        	launchDeviceBrowse.putExtra("root-lpath", rootLPath);					// Local path to root folder
        	launchDeviceBrowse.putExtra("root-rpath", containerId+":"+rootId);
  	        launchDeviceBrowse.putExtra("root-iconid", String.valueOf(iconId));
  	        launchDeviceBrowse.putExtra(BrowseBaseActivity.BROWSE_ROOT_SYNCABLE, true);
  	        try {
  	        	startActivity(launchDeviceBrowse);	
  	        }
  	        catch(Exception e) {
  		        Log.e("WebrootSecurity", "Failed to start an activity for Device Browse");
  	        }
		}
        return(result);
    }
    
    /**
     * Opens the local browser on the external storage root, paired with this device's own
     * container as the remote path; an empty root opens nothing.
     */
    private void BrowseLocalDevice() {
        
        String rootFolder = SyncUtils.getExternalStorageRoot();
        if(rootFolder.length()>0)
		{
		
	        String deviceLabel = localLabel();
	        int iconId = R.drawable.sync_my_phone;

	        SyncAccount sa = SyncAccount.instance(this);
	        String rootRPath = sa.getMyDeviceContainerId() + ":" + sa.getMyDeviceContainerRootId();
	        
	        Intent launchLocalBrowse = new Intent(getApplicationContext(), BrowseLocalActivity.class);
        	launchLocalBrowse.putExtra("root-name", deviceLabel);
	        launchLocalBrowse.putExtra("root-url", rootFolder);
	        launchLocalBrowse.putExtra("root-lpath", rootFolder);
	        launchLocalBrowse.putExtra("root-rpath", rootRPath);
  	        launchLocalBrowse.putExtra("root-iconid", String.valueOf(iconId));
  	        launchLocalBrowse.putExtra(BrowseBaseActivity.BROWSE_ROOT_SYNCABLE, true);
  	        try {
  	        	startActivity(launchLocalBrowse);	
  	        }
  	        catch(Exception e) {
  		        Log.e("WebrootSecurity", "Failed to start an activity for Local Device Browse");
  	        }
		}
    }
    
	/**
	 * Opens BrowseMagicActivity for a synchronized folder; with a local folder it is both URL and
	 * local path, otherwise the URL is the "containerId:rootId" pair and no local path is passed.
	 */
	private void BrowseMagicDevice(String deviceLabel, String containerId, String rootId, String rootFolder) {
        if(deviceLabel==null) deviceLabel = "Magic";
        if(containerId==null) containerId = "";
        if(rootId==null) rootId = "";
        if(rootFolder==null) rootFolder = "";
        int iconId = R.drawable.magic;
        
        Intent magicBrowser = new Intent(getApplicationContext(),BrowseMagicActivity.class);
        magicBrowser.putExtra("root-name", deviceLabel);
        magicBrowser.putExtra("root-rpath", containerId+":"+rootId);
        magicBrowser.putExtra("root-iconid", String.valueOf(iconId));
        if(rootFolder.length()>0) {
	        magicBrowser.putExtra("root-url", rootFolder);
	        magicBrowser.putExtra("root-lpath", rootFolder);
        }
        else {
        	magicBrowser.putExtra("root-url", containerId+":"+rootId);		// RPath
        }
	    try {
	    	startActivity(magicBrowser);	
	    }
	    catch(Exception e) {
		    Log.e("WebrootSecurity", "Failed to start an activity for Magic Browse");
	    }
    }
	
	private void startPictureBrowserActivity(String url, String caption) {
		// A null or empty album URL only logs an error and opens nothing.
		if(url!=null&&url.length()>0) {
	        // BrowsePicturesActivity
	        try {
				Intent i = new Intent(getApplicationContext(),BrowsePicturesActivity.class);
				i.putExtra("album-url", url);
				if(caption!=null) {
					i.putExtra("album-caption", caption);
				}
		        startActivity(i);	
	        }
	        catch(Exception e) {
		        Log.e("WebrootSecurity", "Failed to start an activity for Picture Browse");
	        }
		}
		else {
			Log.e("WebrootSecurity", "URL is empty or NULL for album gallery item!!!");
		}
	} 
	
	/**
	 * Four cases: offline and already authenticated shows OFFLINE and a retry dialog; offline and
	 * not authenticated shows an error that finishes the activity; online and authenticated goes
	 * straight to enumDevices; online and not authenticated starts the authentication task.
	 */
	private void authenticate() {
        SyncAccount syncAccount = SyncAccount.instance(getApplicationContext());
    	boolean alreadyAuthenticated = syncAccount.isAuthenticated();
    	if(!isOnline()) {
    		if(alreadyAuthenticated) {
				try {
					setSyncStatus(SyncStatus.OFFLINE);
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(R.string.sync_dlg_title_connection_error);
					b.setMessage(R.string.sync_dlg_msg_connection_error);
					b.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
		   		        public void onClick(DialogInterface dialog, int whichButton) {
			        		// Retry calls authenticate again, so the same four-way check repeats
			        		// with the current connectivity.
			        		authenticate();
		   		        }
		   		    });
					b.setNegativeButton(R.string.ok, null);
					b.create().show();
				}
				catch(Exception ex) {
	    			// The status has already been set to OFFLINE when a failed dialog is logged
	    			// here.
	    			Log.e("WebrootSecurity", "Could not show dialog because of an exception: " + ex.getClass().getName());
				}
			}
			else {
				String msg = "Cannot reach authentication servers. Before trying to authenticate please make sure that your device is connected to a mobile or WiFi network";
				showErrorDialogAndFinish(msg);
			}
    	}
    	else {
    		if(alreadyAuthenticated) {
        		enumDevices();
    		}
    		else {
        		new AuthenticateAndEnumDevicesTask(this).execute();
    		}
    	}
	}	
	
	private void showErrorDialogAndFinish(String errorMessage) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.error);
		dialog.setMessage(errorMessage);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Finishing happens only through the OK button of this dialog.
				finish();
			}
		});
		try {
			// If the activity window is no longer valid the dialog is not shown and the exception
			// is ignored.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}
    
    /**
     * Clears the account's connection parameters, the albums and the cached container list; the
     * adapter notify then rebuilds the groups without the remote group, since the list is null.
     */
    private void resetConnection() {
    	SyncAccount.instance(this).resetConnectionParameters();
    	setSyncStatus(SyncStatus.DISCONNECTED);
    	emptyAlbums();
    	m_enumDevices = null;
    	if(m_groupAdapter!=null) m_groupAdapter.notifyDataSetChanged();
    }
    
    private void logout() {
		// Saved credentials are cleared on the UI thread straight away, before the token is
		// revoked.
		saveCredentials("", "", "");
		LicenseManager.resetVoguePasswordHash(this);
    	final SyncAccount account = SyncAccount.instance(this);
		// Revoking the token is a network call, so it runs on a new thread; reset and finish
		// happen on the UI thread only after it returns.
		new Thread() {
			public void run() {
				account.revokeAuthenticationToken();
				runOnUiThread(new Runnable() {
					public void run() {
						resetConnection();
						finish();
					}
				});
			}
		}.start();
    }
	
    private void reconnect() {
    	// Reset comes first, so authenticate sees no cached containers and enumerates them again.
    	resetConnection();
    	authenticate();
    } 
	
    private String getAccountUsername() {
    	return(LicenseManager.getAccountUserName(this));
    }
    
    /**
     * Only the password hash and the key are stored; the username is read from LicenseManager each
     * time getCredentials runs.
     */
    private void saveCredentials(String u, String p, String k) {
    	AppPreferences.setStringPreference(this, "PREF_SYNC_VOGUE_HASH", p);
    	AppPreferences.setStringPreference(this, "PREF_SYNC_VOGUE_KEY", k);
    }
    
    private boolean isOnline() {
    	// False when there is no connectivity service or no active network, and otherwise whatever
    	// isConnected reports.
    	boolean result = false;
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(cm!=null) {
    		NetworkInfo ni = cm.getActiveNetworkInfo();
    		if(ni!=null) {
    			result = ni.isConnected();
    		}
    	}
    	return(result);
    }
    
    /**
     * Collects credentials, prompting for a password when none are stored, and authenticates on a
     * worker thread; success saves the credentials and enumerates devices, failure clears them and
     * sets ERROR.
     */
    private class AuthenticateAndEnumDevicesTask extends AsyncTask<Void, Void, Boolean> {
    	private String m_uName;
    	private String m_uPwd;
    	private String m_uKey;
    	private SyncActivity m_activityContext;
    	
    	AuthenticateAndEnumDevicesTask(SyncActivity context) {
    		this.m_activityContext = context;
    	}
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
    	@Override
        protected Boolean doInBackground(final Void... params) {
    		boolean result = false;
    		if(isOnline()) {
    			// Loops until authentication succeeds, the activity finishes (cancel and an empty
    			// username both call finish), or credential collection returns false.
    			while(!result&&!isFinishing()) {
    				if(!getCredentialsInBackground()) break;
    				SyncAccount account = SyncAccount.instance(getApplicationContext());
    				result = account.doAuthenticate(LicenseManager.getKeycode(getApplicationContext()), m_uName, m_uPwd, m_uKey);
    				if(!result) {
    					// a refused login is not sent again as it is: the next pass asks for the password
    					saveCredentials("", "", "");
    					LicenseManager.resetVoguePasswordHash(getApplicationContext());
    				}
    			}
    		}
    		return(result);
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    	    if(result) {
    			saveCredentials(m_uName, m_uPwd, m_uKey);
    			enumDevices();
    	    }
    	    else {
    			saveCredentials("", "", "");
    	    	setSyncStatus(SyncStatus.ERROR);
    	    }
    	}
    	
    	/**
    	 * Reads the stored hash and key, falls back to LicenseManager for whichever is empty, and
    	 * succeeds only when username, hash and key are all non-empty.
    	 */
    	private boolean getCredentials() {
    		m_uName = getAccountUsername();
    		if(m_uName==null) m_uName = "";
        	m_uPwd = AppPreferences.getStringPreference(m_activityContext, "PREF_SYNC_VOGUE_HASH", "");
        	m_uKey = AppPreferences.getStringPreference(m_activityContext, "PREF_SYNC_VOGUE_KEY", "");
    		if(m_uPwd.length()==0) {
    			m_uPwd = LicenseManager.getVoguePasswordHash(m_activityContext);
    		}
    		if(m_uKey.length()==0) {
    			m_uKey = LicenseManager.getVogueKey(m_activityContext);
    		}
    		return((m_uName.length()>0)&&(m_uPwd.length()>0)&&(m_uKey.length()>0));
    	}
    	
    	// Collects the credentials on the UI thread (asking for the password if needed) and waits for the result
    	private synchronized boolean getCredentialsInBackground() {
			// A new monitor per call; the worker blocks in wait until the UI thread notifies it,
			// either right away when credentials exist or from a dialog button or cancel.
			final Object monitor = new Object();
			// held until wait() releases it, so that the UI thread's notify cannot come first
			synchronized(monitor) {
    		runOnUiThread(new Runnable() {
				public void run() {
    				if(getCredentials()) {
    					// Stored credentials skip the dialog; the worker is woken at once.
    					setSyncStatus(SyncStatus.AUTHENTICATING);
    					synchronized(monitor) {
    						monitor.notify();
    					}
    				}
    				else {
						AlertDialog.Builder alert = new AlertDialog.Builder(m_activityContext);
						final EditText input = new EditText(m_activityContext);
						// Fields are cleared before showing the dialog, so cancelling leaves an
						// empty username and getCredentialsInBackground returns false.
						m_uName = "";
						m_uPwd = "";
						m_uKey = "";
						input.setWidth(300);
						input.setHint(R.string.enter_your_password);
						input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						alert.setView(input);
						alert.setTitle(R.string.enter_password_to_continue);
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
							m_uName = getAccountUsername();
						    // The typed password is turned into a hash and a key using the account
						    // username; the plain text itself is not kept in any field.
						    m_uPwd = LicenseManager.hash(m_uName, input.getText().toString());
						    m_uKey = LicenseManager.enckey(m_uName, input.getText().toString());
						    // Only the username and hash are checked here; whether the key works
						    // is left to doAuthenticate.
						    if((m_uName.length()>0)&&(m_uPwd.length()>0)) {
						    	setSyncStatus(SyncStatus.AUTHENTICATING);
						    }
						    else {
						    	setSyncStatus(SyncStatus.DISCONNECTED);
					            WebrootToast.showLongToast(SyncActivity.this, "Username for this account is empty",2);
					            Log.e("WebrootSecurity", "Username for this account is empty");
					            // An empty username finishes the activity; the notify below still
					            // wakes the worker, which sees the empty name and stops looping.
					            finish();
						    }
	    					synchronized(monitor) {
	    						monitor.notify();
	    					}
						  }
						});
						alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel and back-out both finish the activity and wake the
								// worker, which then returns false because m_uName was cleared.
								finish();
			    				synchronized(monitor) {
			    					monitor.notify();
			    				}
							}
						});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
			    				synchronized(monitor) {
			    					monitor.notify();
			    				}
							}
						});
						alert.show();
					}
				}
    		});
			try {
				monitor.wait();
			}
			catch(InterruptedException e) {}
			}
			
			// The caller stops looping when this is false.
			return((m_uName!=null)&&(m_uName.length()>0));
    	}

    }
    
    /**
     * Drops album data and the adapter, so the list shows its empty view.
     */
    private void emptyAlbums() {
    	m_thumbsHolder = null;
    	m_albumsListView.setAdapter(null);
    }
    
    /**
     * All of the work happens in onPreExecute on the UI thread: the one entry is the device media
     * folder, and doInBackground does nothing.
     */
    private class EnumerateAlbumsTask extends AsyncTask<Void, Void, Boolean> {
    	
    	@Override
        protected void onPreExecute() {
    		// Clears the previous albums before building the new holder.
    		emptyAlbums();
    		m_thumbsHolder = new BrowsePicturesActivity.ThumbsHolder();
    		findViewById(R.id.syncMobilePhotosProgBar).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.loading);
    		// Mobile Pictures
    		m_thumbsHolder.putThumb(getDeviceMediaUrl(), getString(R.string.sync_photos_label_mobile_photos));		
    		// Recording the URL here makes updateAlbumsIfUrlChanged skip repeats for the same
    		// folder.
    		m_saveDeviceMediaUrl = getDeviceMediaUrl();
    	}
    	
    	@Override
        protected Boolean doInBackground(final Void... params) {
    		return(true);
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		m_albumsListView.setAdapter(new AlbumsAdapter());
    		resizeListAndFlingToTop(m_albumsListView);
            // An empty holder switches the empty view's text from loading to no items.
            if(m_thumbsHolder.getThumbCount()<1) {
        		((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.no_items);
            }
    		findViewById(R.id.syncMobilePhotosProgBar).setVisibility(View.GONE);
    	}
    	
    }
    
    private String getDeviceMediaUrl() {
    	return(SyncAccount.instance(getApplicationContext()).getMyDeviceMediaFolderUrl());
    }
    
    private void updateAlbumsIfUrlChanged() {
    	// Albums are enumerated only while CONNECTED and only when the account's media URL differs
    	// from the last one used.
    	if(m_syncStatus==SyncStatus.CONNECTED&&(!m_saveDeviceMediaUrl.equals(getDeviceMediaUrl()))) new EnumerateAlbumsTask().execute();
    }
    
    /**
     * Fetches the storage layout into the static list off the UI thread; a non-empty list means
     * CONNECTED, an empty one leaves the status at AUTHENTICATED.
     */
    private class EnumerateDevicesTask extends AsyncTask<Void, Void, Boolean> {
    	
    	@Override
        protected void onPreExecute() {
    		if(!isFinishing()) {
    			setSyncStatus(SyncStatus.CONNECTING);
    		}
    	}
    	
    	@Override
        protected Boolean doInBackground(Void... params) {
    		m_enumDevices = SyncAccount.instance(getApplicationContext()).initStorageLayout();
    		// The result is true only when at least one container came back.
    		return(m_enumDevices.size()>0);
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if(result) {
    			setSyncStatus(SyncStatus.CONNECTED);
    			doFirstRunAction();
    			// refreshUI calls authenticate again; with the account authenticated and the list
    			// now filled, enumDevices takes its cached branch, which sets CONNECTED and builds
    			// the albums.
    			refreshUI();
    		}
    		else {
    			setSyncStatus(SyncStatus.AUTHENTICATED);
    		}
    		// Runs in both branches, so the files list always reflects the new list or its
    		// absence.
    		updateGroupAdapter();
    	}
    }
    
    private void enumDevices() {
    	// A cached non-empty list is reused without a network call.
    	if(m_enumDevices==null||m_enumDevices.size()<=0) {
    		new EnumerateDevicesTask().execute();
    	}
    	else {
    		updateGroupAdapter();
    		setSyncStatus(SyncStatus.CONNECTED);
    		new EnumerateAlbumsTask().execute();
    	}
    }

    private String getContainerNameById(String containerId) {
    	return(SyncAccount.instance(this).getContainerNameById(containerId));
    }
    
    private ArrayList<SyncFolder> populateSyncFolders() {
    	// Each folder gets its container's display name from the account before sorting by
    	// SyncFolder's own ordering.
    	ArrayList<SyncFolder> result = DeviceDataSource.getSyncFolders(this);
    	// Set name
		for(SyncFolder sf : result) {
			sf.setContainerName(getContainerNameById(sf.getContainerId()));
		}
		Collections.sort(result);
    	return(result);
    }
    
    /**
     * The first call creates the adapter and its listeners; every call repositions the expand
     * indicator, rebuilds the groups through notify and resizes the list.
     */
    private void updateGroupAdapter() {
    	final ExpandableListView listView = (ExpandableListView)findViewById(R.id.syncFilesBox);
        if(m_groupAdapter==null) {
	    	m_groupAdapter = new GroupAdapter();
	    	listView.setAdapter(m_groupAdapter);
	        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true keeps the local group from expanding and opens the local
					// browser instead.
					if(m_groupAdapter.isLocalGroup(groupPosition)) {	// The only group that responds to the group click
						BrowseLocalDevice();
						return(true);
					}
					return(false);
				}
	        });
	        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand(int groupPosition) {
		        	// Expanding or collapsing changes the row count, so the fixed height is
		        	// recomputed.
		        	resizeListAndFlingToTop(listView);
				}
	        });
	        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse(int groupPosition) {
		        	resizeListAndFlingToTop(listView);
				}
	        });
	        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					if(m_groupAdapter.isRemoteGroup(groupPosition)) {	// Remote storage containers
				    	GroupAdapter.GroupChild c = m_groupAdapter.getGroupChild(groupPosition, childPosition);
				    	// Remote containers open in the device browser, with the container root id
				    	// as the folder id.
				    	BrowseRemoteDevice(c.m_name, c.m_containerId, c.m_folderId, R.drawable.sync_my_albums);
				    	return(true);
					}
					else if(m_groupAdapter.isSynchronizedGroup(groupPosition)) {
				    	GroupAdapter.GroupChild c = m_groupAdapter.getGroupChild(groupPosition, childPosition);
				    	// Synchronized folders open in BrowseMagicActivity with their local path.
				    	BrowseMagicDevice(c.m_name, c.m_containerId, c.m_folderId, c.m_localPath);
				    	return(true);
					}
					return(false);
				}
	        });
        }
		int right = listView.getRight()-10;
		// The indicator is 50 px wide and ends 10 px from the list's right edge: a right edge at
		// 480 gives bounds 420 to 470.
		listView.setIndicatorBounds(right-50, right);
		m_groupAdapter.notifyDataSetChanged();
        resizeListAndFlingToTop(listView);
    }
    
    /**
     * Adapter over GroupData; getGroup and getChild return null, so row data is read through
     * getGroupChild and the isXxxGroup helpers.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
    	
    	private GroupData m_groupData = new GroupData();
    	
    	@Override
    	public void notifyDataSetChanged() {
    		// Every notify rebuilds GroupData first, so groups reflect the current status, device
    		// list and sync folders.
    		m_groupData.update();
    		super.notifyDataSetChanged();
    	}
    
    	@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.sync_activity_child_row, null);
	        }
	        TextView tv = (TextView)convertView.findViewById(R.id.tvChildName);
	        tv.setText(m_groupData.getChildName(groupPosition,childPosition));
	        ImageView iv = (ImageView)convertView.findViewById(R.id.ivChildIcon);
	        int iconId = m_groupData.getChildIconId(groupPosition,childPosition);
	        // Icon ids of 0 or less, such as the -1 given to the remote group, clear the image.
	        if(iconId>0) {
	        	iv.setImageResource(iconId);
	        }
	        else {
	        	iv.setImageDrawable(null);
	        }
	        return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return(m_groupData.getChildCount(groupPosition));
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return(m_groupData.getGroupCount());
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.sync_activity_group_row, null);
	        }
	        TextView tv = (TextView)convertView.findViewById(R.id.tvGroupName);
	        tv.setText(m_groupData.getGroupName(groupPosition));
	        ImageView iv = (ImageView)convertView.findViewById(R.id.ivGroupIcon);
	        int iconId = m_groupData.getGroupIconId(groupPosition);
	        if(iconId>0) {
	        	iv.setImageResource(iconId);
	        }
	        else {
	        	iv.setImageDrawable(null);
	        }
	        return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public GroupChild getGroupChild(int groupPosition, int childPosition) {
			return(m_groupData.getChild(groupPosition,childPosition));
		}
		
		public boolean isLocalGroup(int groupPosition) {
			return(m_groupData.isLocalGroup(groupPosition));
		}
		
		public boolean isSynchronizedGroup(int groupPosition) {
			return(m_groupData.isSynchronizedGroup(groupPosition));
		}
		
		public boolean isRemoteGroup(int groupPosition) {
			return(m_groupData.isRemoteGroup(groupPosition));
		}
		
		// ----------------------------------------------------------------
		
		private class GroupChild {
			String m_name;				// Display name
			String m_containerId;		// Container ID
			String m_folderId;			// Sync folder ID or Storage Container Root ID for the remote container
			String m_localPath;			// Local path for synchronized folders 
			public GroupChild(String name, String containerId, String folderId, String localPath) {
				this.m_name = name;
				this.m_containerId = containerId;
				this.m_folderId = folderId;
				this.m_localPath = localPath;
			}
		}
		
		private class GroupData {
		    
			private class GroupHolder {
				private List<GroupChild> m_children = new ArrayList<GroupChild>();
				private String m_name;
				private int m_iconId;
				public GroupHolder(String name, int iconId) {
					this.m_name = name;
					this.m_iconId = iconId;
				}
				/**
				 * A child whose name, container id and folder id all match an existing one is
				 * skipped; the local path is not compared.
				 */
				private void addChild(String name, String containerId, String folderId, String localPath) {
					for(GroupChild c : this.m_children) {
						if(c.m_name.equals(name) && c.m_containerId.equals(containerId) && c.m_folderId.equals(folderId)) {
							return;
						}
					}
					m_children.add(new GroupChild(name, containerId, folderId, localPath));
				}
			}
			
			/**
			 * Starts with icon -1; update replaces it with the phone icon.
			 */
			private GroupHolder m_localGroup = new GroupHolder(localLabel(), -1);
			private GroupHolder m_synchronizedGroup = null;		// Synchronization list
			private GroupHolder m_remoteGroup = null;			// Remote storage containers
			
			public GroupData() {
				super();
			}
			
			/**
			 * Position 0 is always local; position 1 is remote when present, otherwise
			 * synchronized; position 2 is synchronized only when remote exists. With no remote
			 * group and some sync folders there are two groups and position 1 is synchronized; any
			 * other position gives null.
			 */
			private GroupHolder getGroup(int groupPosition) {
				GroupHolder h = null;
				if(groupPosition==0) {
					h = m_localGroup;
				}
				else if(groupPosition==1) {
					h = (m_remoteGroup==null?m_synchronizedGroup:m_remoteGroup);
				}
				else if(groupPosition==2) {
					if(m_remoteGroup!=null) {	// If m_remoteGroup is NULL then there are only 2 expandable groups
						h = m_synchronizedGroup;
					}
				}
				
				return(h);
			}
			
			private boolean isLocalGroup(int groupPosition) {
				GroupHolder h = getGroup(groupPosition);
				// GroupHolder does not override equals, so this is an identity test against the
				// current holder.
				return(h==null?false:h.equals(m_localGroup));
			}

			private boolean isSynchronizedGroup(int groupPosition) {
				GroupHolder h = getGroup(groupPosition);
				return(h==null?false:h.equals(m_synchronizedGroup));
			}
			
			private boolean isRemoteGroup(int groupPosition) {
				GroupHolder h = getGroup(groupPosition);
				return(h==null?false:h.equals(m_remoteGroup));
			}
			
			public int getGroupCount() {
				int result = 0;
				// Local group is always present
				if(m_localGroup!=null) result++;
				// Remote and synchronized groups are optional; the remote group comes first when present
				if(m_remoteGroup!=null) result++;
				// Counts 1 to 3 groups, matching the positions getGroup can return.
				if(m_synchronizedGroup!=null) result++;
				
				return(result);
			}
			
			private String getGroupName(int groupPosition) {
				GroupHolder h = getGroup(groupPosition);
				// Positions without a group get an empty name, icon 0 and no children.
				return(h==null?"":h.m_name);
			}
			
			private int getGroupIconId(int groupPosition) {
				GroupHolder h = getGroup(groupPosition);
				return(h==null?0:h.m_iconId);
			}
			
			private int getChildCount(int groupPosition) {
				GroupHolder gh = getGroup(groupPosition);
				return(gh==null?0:gh.m_children.size());
			}
			
			private String getChildName(int groupPosition, int childPosition) {
				GroupHolder gh = getGroup(groupPosition);
				return(gh==null?"":gh.m_children.get(childPosition).m_name);
			}
			
			@SuppressWarnings("unused")
			private int getChildIconId(int groupPosition, int childPosition) {
				// Every child gets the same albums icon regardless of position.
				return(R.drawable.sync_my_albums);
			}
			
			private GroupChild getChild(int groupPosition, int childPosition) {
				GroupHolder gh = getGroup(groupPosition);
				return(gh==null?null:gh.m_children.get(childPosition));
			}
			
			/**
			 * Builds fresh holders on each call; the synchronized group exists only when there are
			 * sync folders, and the remote group only when not OFFLINE and the device list is
			 * non-empty.
			 */
			private void update() {
				
				m_localGroup = new GroupHolder(localLabel(), R.drawable.sync_my_phone);
				
				// Synchronized Folders
				ArrayList<SyncFolder> list = populateSyncFolders();
				if(list.size()>0) {
					m_synchronizedGroup = new GroupHolder("Synchronized Folders", R.drawable.magic);
					for(SyncFolder sf : list) {
						m_synchronizedGroup.addChild(sf.getDisplayName(), sf.getContainerId(), sf.getItemId(), sf.getLocalPath());
					}
				}
				else {
					m_synchronizedGroup = null;
				}

				// Remote Devices
				if(m_syncStatus==SyncStatus.OFFLINE) {
					m_remoteGroup = null;
				}
				else {
					if(m_enumDevices!=null&&!m_enumDevices.isEmpty()) {
						m_remoteGroup = new GroupHolder("Remote Devices", -1);
						for(StorageContainer container : m_enumDevices) {
							m_remoteGroup.addChild(container.getName(), container.getId(), container.getRootId(), "");
						}
					}
					else {
						m_remoteGroup = null;
					}
				}
			}
			
		}
		
    }
	
    /**
     * Album rows reuse the app list item layout with its description hidden; the arrow button
     * opens the picture browser for that row.
     */
    private class AlbumsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	// No holder means no rows.
        	return(m_thumbsHolder==null?0:m_thumbsHolder.getThumbCount());
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	return(buildView(position, convertView));
        }

        private class ViewHolder {
        	TextView appName;
            Button moreInfo;
            ImageView appIcon;
        }
        
        private View buildView(final int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.privacy_audit_applist_item, null);
                holder = new ViewHolder();
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appIcon.setAdjustViewBounds(true);
                holder.appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
        		convertView.findViewById(R.id.app_desc).setVisibility(View.GONE);
                holder.moreInfo = (Button) convertView.findViewById(R.id.more_info_arrow);
                holder.moreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	startPictureBrowserActivity(m_thumbsHolder.getUrl(position), m_thumbsHolder.getName(position));
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
	
            holder.appIcon.setImageResource(R.drawable.sync_my_albums);
            holder.appName.setText(m_thumbsHolder.getName(position));
            holder.moreInfo.setVisibility(View.VISIBLE);
            return convertView;
        }
    }
    
	/**
	 * Candidate upload files with per-item checked flags, all selected at first; m_checked is the
	 * value the next toggle() flips and then applies to every item.
	 */
	private class UploadItemsHolder {

		private  ArrayList<UploadItemHolder> m_thumbs = new ArrayList<UploadItemHolder>();
		private  Object m_thumbsMonitor = new Object();
		private boolean m_checked = true;
	
		public UploadItemsHolder() {
	
		}
		
		private UploadItemHolder findByPosition(int position) {
			synchronized(m_thumbs) {
				return(m_thumbs.get(position));
			}
		}
	
		private void putItem(String filepath, long timestamp, long size) {
			synchronized(m_thumbsMonitor) {
				UploadItemHolder t = new UploadItemHolder(filepath, timestamp, size);
				m_thumbs.add(t);
			}
		}
	
		private int getCount() {
			synchronized(m_thumbsMonitor) {
				return(m_thumbs.size());
			}
		}
	
		/**
		 * Queues each checked item under its file name.
		 */
		private void addSelectedToUploadList() {
			synchronized(m_thumbsMonitor) {
				for(int i=0;i<m_thumbs.size();i++) {
					UploadItemHolder h = m_thumbs.get(i);
					if(h!=null&&h.checked&&h.filepath!=null) {
						FileTransferQueue.uploadFileToServer(getApplicationContext(), h.filepath, h.name);
					}
				}
			}
		}
		
		private Drawable getThumb(String filePath) {
			return(new MyDrawable(filePath));
		}
		
		private void toggle() {
			synchronized(m_thumbsMonitor) {
				// Starting from true, the first call unchecks everything and the next checks
				// everything again, whatever single items were toggled in between.
				m_checked = !m_checked;
				for(int i=0;i<m_thumbs.size();i++) {
					UploadItemHolder h = m_thumbs.get(i);
					if(h!=null) h.checked = m_checked;
				}
			}
		}
		
		private void toggle(int position) {
			synchronized(m_thumbsMonitor) {
				UploadItemHolder h = m_thumbs.get(position);
				if(h!=null) h.checked = !h.checked;
			}
		}
		
		/**
		 * Sums the sizes of checked items: checked files of 100 and 250 bytes with one unchecked
		 * file of 400 give 350.
		 */
		private long getCheckedBytes() {
			synchronized(m_thumbsMonitor) {
				long totals = 0;
				for(int i=0;i<m_thumbs.size();i++) {
					UploadItemHolder h = m_thumbs.get(i);
					if(h!=null&&h.checked) {
						totals += h.size;
					}
				}
				return(totals);
			}
		}
		
		private int getCheckedCount() {
			synchronized(m_thumbsMonitor) {
				int totals = 0;
				for(int i=0;i<m_thumbs.size();i++) {
					UploadItemHolder h = m_thumbs.get(i);
					if(h!=null&&h.checked) {
						totals++;
					}
				}
				return(totals);
			}
		}
	
		/**
		 * One candidate file; init derives its name, formatted timestamp and lazy thumbnail, and
		 * starts it checked.
		 */
		private class UploadItemHolder {
			private String filepath;
			private Drawable drawable;
			private String name;
			private String timestamp;
			private long size;
			private boolean checked;
			
			public UploadItemHolder(String _filePath, long _timestamp, long _size) {
				init(_filePath, _timestamp, _size);
			}
			
			public void init(String _filePath, long _timestamp, long _size) {
				this.filepath = _filePath;
				this.name = SyncUtils.extractFileName(_filePath);
				this.timestamp = SyncUtils.millisecondsToYYYYMMDDhhmmss(_timestamp);
				this.size = _size;
				this.drawable = getThumb(_filePath);
				this.checked = true;
			}
		}
		
		/**
		 * Draws the placeholder bitmap until a real thumbnail can be built; the built bitmap is
		 * held by a SoftReference, so the collector may drop it and draw rebuilds it on demand.
		 */
		private class MyDrawable extends BitmapDrawable {
			
			private SoftReference<Bitmap> m_ref = new SoftReference<Bitmap>(null);
			private boolean m_videoThumb = false;
			private String m_filePath;
			
			public MyDrawable(String filePath) {
				super(m_defaultThumbBmp);
				this.m_filePath = filePath;
				m_videoThumb = SyncUtils.getMimeTypeFromExtension(m_filePath).startsWith("video/");
			}
			
	    	public void draw(Canvas canvas) {
	    		try {
	    			int w = 64;
	    			int h = 64;
		            Rect bounds = new Rect();
		            // Without clip bounds the thumbnail size defaults to 64 by 64.
		            if(canvas.getClipBounds(bounds)) {
		            	w = bounds.right-bounds.left;
		            	h = bounds.bottom-bounds.top;
		            }
	    			Bitmap bmp = m_ref.get();
	    	        if(bmp==null) {
	    				if(m_videoThumb) {
	    					bmp = getVideoThumbnail(m_filePath);
	    				}
	    				else {
	    		    		bmp = getThumbnailBmp(m_filePath, w, h);
	    				}
	    	        }
			        // When no thumbnail can be built the placeholder is drawn; any exception
			        // during building also falls back to it.
			        if(bmp==null) {
	    	    		super.draw(canvas);
			        }
	    	        else {
	    	        	m_ref = new SoftReference<Bitmap>(bmp);
						canvas.drawBitmap(bmp, 0, 0, null);
	    	        }
	    		}
	    		catch(Exception e) {
		    		super.draw(canvas);
	    		}
	    	}
	    	
	    	/**
	    	 * Decodes the bounds alone first, then doubles inSampleSize while the smaller side
	    	 * exceeds 115 px: a 3000 by 2000 image goes 2000, 1000, 500, 250, 125, 62, giving a
	    	 * sample size of 32.
	    	 */
	    	private Bitmap getThumbnailBmp(String name, int w, int h) {
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;        
	            BitmapFactory.decodeFile(name, options);
	            int i = 1;
	            int s = options.outWidth;
	            if(s>options.outHeight) s = options.outHeight;
	            while(s>115) {		// halve until the smaller side is at most 115 px
	                s = s/2;
	                i = i * 2;
	            }
	            options.inSampleSize = i;     
	            // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of alpha.
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
	            options.inJustDecodeBounds = false;        
	            // The decoded bitmap is stretched to exactly w by h, ignoring its aspect ratio; a
	            // failed decode makes this throw, and draw then falls back to the placeholder.
	            return(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(name, options), w, h, true));
	    	}
	    	
	    	// ThumbnailUtils was introduced in SDK level 8, so calling it in earlier version may sometimes result in an error.
	    	private Bitmap getVideoThumbnail(String name) {
	    		return(Build.VERSION.SDK_INT>7?ThumbnailUtils.createVideoThumbnail(name, MediaStore.Images.Thumbnails.MICRO_KIND):null);
	    	}
	    	
		}
	
		
	}
    
	/**
	 * List rows for the upload picker, one per UploadItemsHolder entry, showing thumbnail, name,
	 * date, size and checkbox.
	 */
	private class UploadMediaPickerAdapter extends BaseAdapter {
		private UploadItemsHolder m_uploadItems = null;
		private Drawable m_defaultThumb = new BitmapDrawable(m_defaultThumbBmp);

		public UploadMediaPickerAdapter(UploadItemsHolder items) {
			this.m_uploadItems = items;
		}

	    @Override
	    public int getCount() {
	    	return(m_uploadItems==null?0:m_uploadItems.getCount());
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        
	        if (convertView == null) {
	        	convertView = getLayoutInflater().inflate(R.layout.new_sync_picturelist_item, null);
	            holder = new ViewHolder();
	            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
	            holder.thumbnail_ext = (TextView) convertView.findViewById(R.id.thumbnail_ext);
	            holder.thumbnail_ext_bg = (TextView) convertView.findViewById(R.id.thumbnail_ext_bg);
	            holder.fileName = (TextView) convertView.findViewById(R.id.title);
	            holder.fileDate = (TextView) convertView.findViewById(R.id.desc1);
	            holder.fileSize = (TextView) convertView.findViewById(R.id.desc2);
                holder.checkBox = ((CheckBox)convertView.findViewById(R.id.thumbnailCheckBox));
                holder.checkBox.setVisibility(View.VISIBLE);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        UploadItemsHolder.UploadItemHolder th = m_uploadItems.findByPosition(position);
        	setThumbnail(holder, th.drawable, th.name);
	        holder.fileName.setText(th.name);
	        holder.fileDate.setText(SyncUtils.formatLastModified(th.timestamp));
	        holder.fileSize.setText(SyncUtils.formatSize("" + th.size));
	        // The checkbox mirrors the holder's flag; taps change the holder, and the list is
	        // redrawn through notify.
	        holder.checkBox.setChecked(th.checked);

	        return convertView;
	    }

	    private void setThumbnail(ViewHolder holder, Drawable d, String name) {
	    	// With no drawable the default thumbnail is shown with the file extension written over
	    	// it; otherwise the extension text is cleared.
	    	if(d==null) {
		        holder.thumbnail.setImageDrawable(m_defaultThumb);
		        String extension = SyncUtils.extractFileExtension(name);
		        holder.thumbnail_ext.setText(extension);
		        holder.thumbnail_ext_bg.setText(extension);
	    	}
	    	else {
	        	holder.thumbnail.setImageDrawable(d);
		        holder.thumbnail_ext.setText("");
		        holder.thumbnail_ext_bg.setText("");
	    	}
	    }
	    
	    private class ViewHolder {
	        ImageView thumbnail;
	        TextView thumbnail_ext;
	        TextView thumbnail_ext_bg;
	        TextView fileName;
	        TextView fileDate;
	        TextView fileSize;
	        CheckBox checkBox;
	    }
		
	}
	
    /**
     * Walks both storage roots for videos and then images into one set, so a path accepted by both
     * filters appears once, then lets the user confirm which files to queue.
     */
    private class ScanBeforeUploadTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog m_dialog = null;
		Activity m_activity;
		final UploadItemsHolder m_itemsHolder = new UploadItemsHolder();

		public ScanBeforeUploadTask(Activity activity) {
		    m_activity = activity;
		} 

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.sync_upload_searching_for_files), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
            HashSet<String> list = new HashSet<String>();
            IValidFile videoValidator = new IValidFile() {
				public boolean validateFile(String path) {
					return(!excludeFromUpload(path, "video/"));
				}
            };
            IValidFile imageValidator = new IValidFile() {
				public boolean validateFile(String path) {
					return(!excludeFromUpload(path, "image/"));
				}
            };
            final String sdcard = SyncUtils.getExternalStorageRoot();
            final String emmc = SyncUtils.getEmmcRoot();
            // Scan for video files to upload first
            addMediaFileRecursively(list, new File(sdcard), videoValidator);
            addMediaFileRecursively(list, new File(emmc), videoValidator);
            // Scan for image files next
            addMediaFileRecursively(list, new File(sdcard), imageValidator);
            addMediaFileRecursively(list, new File(emmc), imageValidator);
            // Add the found files to the holder
            if(list.size()>0) {
            	for(String filePath : list) {
    				File f = new File(filePath);
    				// Each item keeps the file's modification time and length as read at scan
    				// time.
    				m_itemsHolder.putItem(filePath, f.lastModified(), f.length());
            	}
            	return(true);
            }
			// False when nothing was found, which leads to the no-media toast.
			return false;
		}

		private void updateText(TextView tv, Button okButton) {
			// Shows the checked count and total bytes; OK is enabled only while at least one file
			// is checked.
			tv.setText(getString(R.string.sync_upload_d_files_d_bytes, m_itemsHolder.getCheckedCount(), m_itemsHolder.getCheckedBytes()));
			if(okButton!=null) {
				okButton.setEnabled(m_itemsHolder.getCheckedCount()>0);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				View view = getLayoutInflater().inflate(R.layout.new_sync_picturelist, null);
				final TextView tv = (TextView)view.findViewById(R.id.myCaption);
				final UploadMediaPickerAdapter adapter = new UploadMediaPickerAdapter(m_itemsHolder);
				final AlertDialog dlg = new AlertDialog.Builder(m_activity)
												.setTitle(R.string.sync_dlg_title_confirm_upload)
												.setView(view)
												.setNeutralButton(R.string.sync_upload_btn_toggle, null)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														m_itemsHolder.addSelectedToUploadList();
														WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_files_queued_for_upload, 2);
													}
												})
												.setNegativeButton(R.string.cancel, null)
												.create();
				ListView lv = (ListView)view.findViewById(R.id.ListView01);
		        lv.setEmptyView((View)view.findViewById(R.id.ListViewEmpty));
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						m_itemsHolder.toggle(position);
					    updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
		        });
		        lv.setAdapter(adapter);
		        lv.setClickable(true);
		        // No button is passed before show, because getButton returns null until the dialog
		        // is shown.
		        updateText(tv, null);
		        dlg.show();
		        // The neutral listener is replaced after show so pressing toggle flips the
		        // selection without the dialog closing, which a builder listener would do.
		        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						m_itemsHolder.toggle();
						updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
				});
			}
			else {
				WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_no_media_files_found, 1);
			}
			// The progress dialog is dismissed in both branches.
			m_dialog.dismiss();
		}
    }
    
	private void uploadCurrentMedia() {
		new UploadMediaTask(this).execute();
	}
    
    // PIN Entry code
	
	private MyPinEntryDelegate delegate = null;
	
    /**
     * A correct PIN closes the dialog and refreshes the screen; a wrong one finishes the activity.
     */
    private class MyPinEntryDelegate extends PinEntryDialogController.PinEntryDelegate {
    	
    	Context mContext;
    	
    	public MyPinEntryDelegate(Context context) {
    		super();
    		this.mContext = context;
    	}
    	
		@Override
		protected void onCreatePinSuccess() {
		}

		@Override
		protected void onCreatePinFailure() {
		}

		@Override
		protected void onEnterPinSuccess() {
			Toast.makeText(mContext, R.string.sync_pin_code_correct, Toast.LENGTH_SHORT).show();
			dismissDialog(PIN_ENTRY_DIALOG);
			refreshUI();
		}

		@Override
		protected void onEnterPinFailure() {
			Toast.makeText(mContext, R.string.sync_pin_code_incorrect, Toast.LENGTH_SHORT).show();
			finish();
		}
    }
	
	/**
	 * Dialog id passed to showDialog and checked in onPrepareDialog.
	 */
	private final int PIN_ENTRY_DIALOG = 1;
	
	/**
	 * A PIN is asked for only when none was verified in the last 5 minutes and a PIN hash is set:
	 * verified 3 minutes ago or no PIN stored both go straight to refreshUI.
	 */
	private void checkPinCodeAndRefreshUI() {
		long forgetAfterMs = 5 * 60 * 1000;
		boolean askForPin;
		if (!PinEntryDialogController.verifiedWithinMs(this, forgetAfterMs)) {
			String pinHash = PinEntryDialogController.getPinHash(this);
			askForPin = pinHash.length() > 0;
		}
		else {
			askForPin = false;
		}
		if (askForPin) {
			if (delegate == null) delegate = new MyPinEntryDelegate(this);
			delegate.setMode(PinEntryDialogController.Mode.VERIFY);
			showDialog(PIN_ENTRY_DIALOG);
		}
		else {
			refreshUI();
		}
	}
	
	/**
	 * Builds the PIN dialog only once a delegate exists; cancelling it finishes the activity, so
	 * the screen cannot be used without the PIN.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		if (delegate == null) { 
			return null;
		}
		else d = PinEntryDialogController.createPinEntryDialog(this, delegate, 4);
		d.setTitle(R.string.sync_preferences_pin_code_title);
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // showDialog reuses the dialog it created once, so the delegate is reset before each
	    // showing.
	    if(id == PIN_ENTRY_DIALOG) delegate.reset();
	}
    
}
