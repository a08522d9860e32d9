/*
 * Runs a sync screen: it signs the user in to a remote sync account, shows local folders, remote
 * folders, remote devices and photo albums, and queues camera captures or chosen media files for
 * upload. On resume the license and PIN are checked, then refreshUI calls authenticate, which
 * checks the credentials on a worker thread; success starts EnumerateDevicesTask, whose result
 * sets Connected and builds the remote grids and the album list. Sync status, current page, device
 * cache and snapshot path are static, so they are shared across activity instances and read by the
 * static isOffline and isConnected. Uploads come either from onActivityResult after a capture,
 * through a background thread, or from ScanBeforeUploadTask's picker dialog.
 */
package com.obdator.security.oldsync;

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
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.obdator.security.SyncUtils;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class OldSyncActivity extends BaseActivity 
{
	private static final boolean USE_SYNC_BACKEND_WITH_PLAINTEXT = false; 

	// If set, this value is used as the Sync username instead of the account user name.
	private static final String USE_SYNC_HASH_WITH_USERNAME_OVERRIDE= null; 
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult forwards them to
	 * doOnMediaCapture, which uses them to pick between the snapshot-file lookup and the video
	 * media-store lookup.
	 */
	private static final int TAKE_PICTURE_REQUEST = 12654;
	private static final int RECORD_VIDEO_REQUEST = 12655;
	/**
	 * Chooses which of the three content boxes refreshUI shows; onSaveInstanceState saves it by
	 * name and onRestoreInstanceState matches it back.
	 */
	private static enum SyncPage {Files, Photos, Camera};
	/**
	 * authenticate treats Connected, Authenticated, Connecting and Syncing as already connected;
	 * Offline makes refreshUI skip authentication and force the Files page.
	 */
	private static enum SyncStatus {Disconnected, Offline, Connecting, Authenticated, Syncing, Connected, Error};
	
	/**
	 * Static, so the selected page carries over to a new instance of this activity while the
	 * process lives; the button bar listeners write it before calling refreshUI.
	 */
	private static SyncPage m_syncPage = SyncPage.Files;
	/**
	 * Written through setSyncStatus, and directly only by onPause; static so the gallery click
	 * listeners can call isOffline without an instance.
	 */
	private static SyncStatus m_syncStatus = SyncStatus.Disconnected;
	/**
	 * Set just before the camera is launched and read by extractImageMediaData when the result
	 * comes back; being static, it outlives this instance if the activity is recreated while the
	 * camera app runs.
	 */
	private static String m_snapshotFilepath = null;
	/**
	 * Cache of the enumerated remote devices; null means nothing has been queried yet, enumDevices
	 * creates it, and resetCaches drops it so the next login queries again.
	 */
	private static SyncCommunications.EnumDevices m_enumDevices = null;
	private OrientationEventListener m_OrientationEventListener;
    private int m_orientation = -1;			// last display rotation seen, -1 until the first orientation event

	private ListView m_listView = null;			// List for Photos page
	/**
	 * Album model mapping list positions to URL and name; EnumerateAlbumsTask fills it, and
	 * EfficientAdapter and the list click listener read it by position.
	 */
	private NewSyncBrowsePicturesActivity.ThumbsHolder m_thumbsHolder = null;
	/**
	 * Decoded once in onCreate; UploadMediaPickerAdapter and MyDrawable wrap it as the
	 * placeholder, so it must exist before either is built.
	 */
	private Bitmap m_defaultThumbBmp = null;
	/**
	 * The password prompt currently showing, or null; authenticate dismisses it when stored
	 * credentials turn out to be available.
	 */
	private AlertDialog m_pwdDialog = null;
	private String m_accountName = "";
	/**
	 * Holds the password hash from getAccountHash or the stored preference, never the typed
	 * password.
	 */
	private String m_accountPwd = "";
	/**
	 * Device media URL recorded when albums were last enumerated; updateAlbumsIfUrlChanged
	 * re-enumerates when the current URL differs.
	 */
	private String m_saveDeviceMediaUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before setSyncStatus and the findViewById calls below, which all
		// look up views in it.
		setContentView(R.layout.new_sync_n_sharing);
		setTitle(R.string.sync_task_title);
		m_defaultThumbBmp = BitmapFactory.decodeResource(getResources(), R.drawable.sync_loading);

		// Resets the static status left by any earlier instance and paints the yellow indicator.
		setSyncStatus(SyncStatus.Disconnected);

		setupButtonBar();

		// The capture buttons are wired only when the device reports a front or rear camera;
		// otherwise both are hidden.
		if (isCameraAvailable() == true)
		{
			findViewById(R.id.syncTakePictureButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					long currentTime = System.currentTimeMillis();
					// Names the file by capture time: four-digit year, month and day, an
					// underscore, hour, minute and second, then ".jpg", inside the server file
					// cache folder.
					m_snapshotFilepath = SyncCommunications.getServerFileCacheFolder() +
							String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%2$s", currentTime,".jpg");
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera write to this file, which is why the image
					// result path is taken from m_snapshotFilepath rather than from the returned
					// intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_snapshotFilepath)));
					try
					{
						// If no installed app handles the capture intent the start throws; the
						// exception is logged and the click does nothing.
						startActivityForResult(intent, TAKE_PICTURE_REQUEST);
					}
					catch (Exception e)
					{
						Log.e("WebrootSecurity", "Failed to start an activity for Image Capture");
					}
				}
			});
			findViewById(R.id.syncRecordVideoButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
					try
					{
						startActivityForResult(intent,RECORD_VIDEO_REQUEST);
					}
					catch (Exception e)
					{
				       	Log.e("WebrootSecurity", "Failed to start an activity for Video Capture");
					}
				}
			});
		}
		else
		{
			findViewById(R.id.syncTakePictureButton).setVisibility(ImageButton.GONE);
			findViewById(R.id.syncRecordVideoButton).setVisibility(ImageButton.GONE);
		}

		// Starts ScanBeforeUploadTask, which scans storage and then shows the upload picker
		// dialog.
		findViewById(R.id.syncUploadCurrentMediaButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				uploadCurrentMedia();
			}
		});

		// The local folders grid is built once here; the remote folder and device grids are built
		// later by refreshGrids once connected.
		createGridAdapter(R.id.localFoldersGrid, createLocalFoldersGallery());

		m_thumbsHolder = new NewSyncBrowsePicturesActivity.ThumbsHolder();
		m_listView = (ListView)findViewById(R.id.ListView01);
		m_listView.setEmptyView(findViewById(R.id.ListViewEmpty));
		// Tapping an album row opens the picture browser for the URL and name stored at that
		// position in m_thumbsHolder.
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					startPictureBrowserActivity(m_thumbsHolder.getUrl(position),
												m_thumbsHolder.getName(position));
				}
			});

		// Removes cached remote files older than a week.
		clearSyncCommunicationsRemoteFileCacheFolder();

		// Enabled here and disabled in onDestroy, so the sensor listener lives exactly as long as
		// this instance.
		enableOrientationEventListener();
	}

	@Override
	protected void onDestroy() 
	{
		disableOrientationEventListener();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Skips the checks when finish was already called, for example after a failed PIN entry,
		// so a closing activity does not redirect or prompt.
		if (isFinishing() == false)
		{
			try
			{
				// Any license other than Complete sends the user to the About screen and closes
				// this one; the return keeps the PIN check and refresh from running.
				if (LicenseManager.getLicenseType(this) != LicenseType.Complete)
				{
					Log.e("WebrootSecurity", "Sync.onResume detected an invalid license type. Redirecting to About screen");
					startActivity(new Intent(getApplicationContext(),NewAboutActivity.class));
					finish();
					return;
				}
			}
			catch (Exception e)
			{
				// A failure while reading the license is only logged, and the PIN check below
				// still runs.
				Log.e("WebrootSecurity", "Sync.onResume exception on license check: " + e.getClass().getName()+" Message: "+e.getMessage());
			}

			// PIN verification comes before refreshUI, so authentication and the page display only
			// start after the PIN is accepted or not required.
			checkPinCodeAndRefreshUI();
		}
	}

	@Override
	protected void onPause()
	{
		// Turning Offline back into Disconnected on pause means the next refreshUI will call
		// authenticate again instead of keeping the offline Files page.
		if (m_syncStatus == SyncStatus.Offline)
		{
			m_syncStatus = SyncStatus.Disconnected;
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.sync_menu_btn_more_dot_dot_dot);
	    // Item ids 1 to 5 here must match the cases in onContextItemSelected.
	    menu.add(0, 1, 0, R.string.sync_menu_btn_transfer_status);
	    menu.add(0, 2, 0, R.string.settings);
	    menu.add(0, 3, 0, R.string.sync_menu_btn_logout);
	    menu.add(0, 4, 0, R.string.sync_menu_btn_reconnect);
	    menu.add(0, 5, 0, R.string.sync_menu_btn_help);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case 1:
				this.startActivity(new Intent(this, SyncTransferStatusActivity.class));
				break;
			case 2:
				Intent i = new Intent(this, PreferencesActivity.class);
				// The "page" extra tells PreferencesActivity which settings page to open.
				i.putExtra("page", 6);
				this.startActivity(i);
				break;
			case 3:
				logout();
				break;
			case 4:
				reconnect();
				break;
			case 5:
				showHelp("android/SecureSync/index.htm");
				break;
			default:
				// Returning false for unknown ids lets the framework keep handling the selection.
				return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed captures are ignored; only RESULT_OK leads to an upload.
		if (resultCode == RESULT_OK)
		{
			doOnMediaCapture(requestCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the page is saved; sync status and the other static fields survive through their
		// static storage instead.
		outState.putString("SyncPage", m_syncPage.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Falls back to Files when the bundle has no page or a name matching none of the enum
		// values; the match ignores case.
		m_syncPage = SyncPage.Files;
		String savedPage = savedInstanceState.getString("SyncPage");
		if (savedPage != null)
		{
			for (SyncPage sp: SyncPage.values())
			{
				if (sp.toString().equalsIgnoreCase(savedPage) == true)
				{
					m_syncPage = sp;
				}
			}
		}
	}

	private boolean isCameraAvailable()
	{
		PackageManager pm = getPackageManager();
		boolean frontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean rearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		return frontCamera || rearCamera;
	}

	private String extractImageMediaData(Intent data)
	{
		// The intent is ignored because the picture was written to the EXTRA_OUTPUT file; the path
		// may be swapped for an identical file already on disk.
		return findOriginalFileOnDiskToAvoidDuplicates(m_snapshotFilepath);
	}

	private String extractVideoMediaData(Intent data)
	{
		String result = "";
		if (data != null)
		{
			// Tries the URI the video app returned first; an empty result falls through to the
			// newest entry in the external video store.
			result = extractMediaData(data.getData(),MediaStore.Video.VideoColumns.DATA,MediaStore.Video.VideoColumns.SIZE,MediaStore.Video.VideoColumns.DATE_TAKEN);
			if (result.length() > 0)
			{
				return result;
			}
		}
		result = extractMediaData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.VideoColumns.DATA,MediaStore.Video.VideoColumns.SIZE,MediaStore.Video.VideoColumns.DATE_TAKEN);
		return result;
	}

	private String extractMediaData(Uri uri, String column_data, String column_size, String column_orderby)
	{
		String mediaFilePath = "";
		if (uri != null)
		{
			String[] projection = { column_data, column_size };
			// The query sorts ascending on the given column, which is why moveToLast below yields
			// the newest row.
			Cursor cursor = managedQuery(uri, projection, null, null, column_orderby);
			if (cursor != null)
			{
				try
				{
					// Get the Media column indices
					int column_index_data = cursor.getColumnIndexOrThrow(column_data);
					int column_index_size = cursor.getColumnIndexOrThrow(column_size);

					// Extract the latest image/video properties
					cursor.moveToLast();
					// With an empty cursor moveToLast fails and getInt throws; the exception is
					// caught and the method returns "".
					int mediaFileSize = cursor.getInt(column_index_size);
					mediaFilePath = cursor.getString(column_index_data);
					Log.v("WebrootSecurity", "Captured: " + mediaFilePath + " (" + mediaFileSize + " bytes)");
				}
				catch (Exception e)
				{
					Log.d("WebrootSecurity", "Exception accessing media file after the capture: " + e.getClass().getName());
				}
				finally
				{
					// The cursor is released from activity management before closing, so the
					// activity does not later try to requery or close it again.
					stopManagingCursor(cursor);
					cursor.close();
				}
			}
		}
		return mediaFilePath;
	}

	private void doOnMediaCapture(int requestCode, Intent data)
	{
		// The toast appears at once, before the background thread has resolved or queued the file.
		WebrootToast.showLongToast(
				this.getApplicationContext(),
				R.string.sync_toast_files_queued_for_upload,
				2);

		// Runs off the UI thread because resolving the image path can hash and scan whole storage
		// trees.
		new Thread()
		{
			public void run()
			{
				String mediaFilePath = "";
				try
				{
					if (requestCode == TAKE_PICTURE_REQUEST)
					{
						mediaFilePath = extractImageMediaData(data);
					}
					else if (requestCode == RECORD_VIDEO_REQUEST)
					{
						mediaFilePath = extractVideoMediaData(data);
					}
					// The file name sent to the server is the last path segment of the resolved
					// local path.
					SyncCommunications.uploadFileToServer(getApplicationContext(), mediaFilePath, new File(mediaFilePath).getName());
				}
				catch (Exception e)
				{
					Log.e("WebrootSecurity", "Failed to upload media file " + mediaFilePath);
				}
			}
		}.start();
	}

	/**
	 * Scans both storage roots for another image equal to the snapshot; on a match it deletes the
	 * snapshot copy and returns the other file's path, and otherwise, or on any exception, it
	 * returns the snapshot path unchanged.
	 */
	private String findOriginalFileOnDiskToAvoidDuplicates(String fileCopy)
	{
		String originalFilePath = fileCopy;
		try
		{
			final File f = new File(fileCopy);
			// The snapshot is hashed once; each candidate is hashed only after passing the cheaper
			// checks below.
			final String myHash = HashUtils.hashFile2MD5(fileCopy);

			// find any matching file modified in the five minutes prior to now,
			// with same length and MD5 match

			IValidFile fileValidator = new IValidFile()
			{
				public boolean validateFile(String filePath)
				{
					// Candidates must pass the image upload filter and must not be the snapshot
					// itself, which would always match.
					if (excludeFromUpload(filePath,"image/") == false
					&& 	filePath.equals(fileCopy) == false)
					{
						File x = new File(filePath);
						// Comparing lengths first avoids hashing files that cannot be identical.
						if (f.length() == x.length())
						{
							long nowTime = new Date().getTime();
							long fileTime = x.lastModified();
							// Accepts modification times in the window from 300000 ms before now
							// up to now: a file changed two minutes ago passes, while one stamped
							// in the future fails the second test.
							if (fileTime + 300000L > nowTime
							&&  fileTime <= nowTime)
							{
								if (myHash.equals(HashUtils.hashFile2MD5(filePath)) == true)
								{
									return true;
								}
							}
						}
					}
					return false;
				}
			};
			// A set, so a path reached from both roots is kept once.
			HashSet<String> list = new HashSet<String>();
			addMediaFileRecursively(list, new File(SyncUtils.getExternalStorageRoot()), fileValidator);
			addMediaFileRecursively(list, new File(SyncUtils.getEmmcRoot()), fileValidator);
			if (list.size() > 0)
			{
				// The first element in HashSet iteration order is taken; that order is
				// unspecified, so with several matches any one may be chosen.
				for (String filePath: list)
				{
					originalFilePath = filePath; // Give it a try even if we can't delete it.
					f.delete();
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("WebrootSecurity", "findOriginalFileOnDiskToAvoidDuplicates failed with an exception: "+e.getClass());
		}
		return originalFilePath;
	}

	/**
	 * Walks a file tree depth first, adding each regular file that the validator accepts to the
	 * set, and returns the byte total of files newly added on this call.
	 */
	private long addMediaFileRecursively(HashSet<String> list, File f, IValidFile validator)
	{
		long totalSize = 0;
		if (f != null)
		{
			if (f.isDirectory() == true)
			{
				// Check for nomedia which should indicate this folder holds no media files.
				File nomedia = new File(f.getPath() + "/.nomedia");
				// When the marker exists the whole subtree under this folder is skipped, not just
				// its direct files.
				if (nomedia.exists() == false)
				{
					// listFiles returns null for unreadable or vanished folders; those add
					// nothing.
					File[] files = f.listFiles();
					if (files != null)
					{
						for (File file: files)
						{
							totalSize += addMediaFileRecursively(list, file, validator);
						}
					}
				}
			}
			else
			{
				String filePath = f.getPath();
				if (validator.validateFile(filePath) == true)
				{
					// add returns false for a path already in the set, so its size is not counted
					// twice.
					if (list.add(filePath))
					{
						Log.d("WebrootSecurity", "Adding to upload list: " + filePath);
						totalSize += f.length();
					}
				}
			}
		}
		return totalSize;
	}

	private boolean excludeFromUpload(String filePath, String mustHaveMimeTypePrefix)
	{
		if (filePath.contains("Magic Briefcase")) // Never upload Magic Briefcase files.
		{
			return true;
		}
		// Otherwise the MIME-prefix check and any other exclusion rules come from SyncUtils.
		return SyncUtils.excludeFromUpload(this, filePath, mustHaveMimeTypePrefix);
	}

	private void refreshUI()
	{
		// While offline only the Files page is allowed, and no login is attempted.
		if (m_syncStatus == SyncStatus.Offline)
		{
			m_syncPage = SyncPage.Files;
		}
		else
		{
			// Without the force flag this does nothing when the status already counts as
			// connected, so repeated refreshes do not restart login.
			authenticate(false);
		}

		switch (m_syncPage)
		{
		case Photos:
			{
				// The album list is reloaded only when the device media URL changed since the last
				// enumeration.
				updateAlbumsIfUrlChanged();
				showPhotosLayout();
			}
			break;
		case Camera:
			{
				showCameraLayout();
			}
			break;
		case Files:
			showFilesLayout();
			break;
		}
	}

	/**
	 * Repaints the progress bar, status image and text to match the new status and returns the
	 * status in effect before the call.
	 */
	private SyncStatus setSyncStatus(SyncStatus status)
	{
		SyncStatus previousStatus = m_syncStatus;
		switch (status)
		{
		case Connected:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.GONE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.VISIBLE);
			((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusgreen_sm);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_connected);
			// Reaching Connected is what starts the upload queue; the other statuses only repaint.
			SyncCommunications.startQueue(getApplicationContext()); // this starts the queue.
			break;
		case Disconnected:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.GONE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.VISIBLE);
			((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_disconnected);
			break;
		case Offline:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.GONE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.VISIBLE);
			((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_offline);
			break;
		case Connecting:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.VISIBLE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.GONE);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_connecting);
			break;
		case Syncing:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.VISIBLE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.GONE);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_syncing);
			break;
		case Authenticated:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.GONE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.VISIBLE);
			((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_authenticated);
			break;
		// Error falls through to the default branch, so Error and any unlisted value both show the
		// red indicator.
		case Error:
			status = SyncStatus.Error;
		default:
			findViewById(R.id.syncProgressBar).setVisibility(ProgressBar.GONE);
			findViewById(R.id.syncStatusImage).setVisibility(ImageView.VISIBLE);
			((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusred_sm);
			((TextView)findViewById(R.id.syncStatusText)).setText(R.string.sync_status_error);
			break;
		}
		// The status is stored after the views change; callers such as onAuthenticationError rely
		// on the new value at once.
		m_syncStatus = status;
		return previousStatus;
	}

	private void setSyncPageCaption(int textId)
	{
		((TextView)findViewById(R.id.syncPageCaption)).setText(textId);
	}

	private void setupButtonBar()
	{
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar);
		// Button positions 1 to 3 select a page and refresh; position 4 opens the context menu.
		buttonBar.setParameters(1, R.string.sync_menu_btn_files,  new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_syncPage = SyncPage.Files;
				refreshUI();
			}
		});
		buttonBar.setParameters(2, R.string.sync_menu_btn_photos, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_syncPage = SyncPage.Photos;
				refreshUI();
			}
		});
		buttonBar.setParameters(3, R.string.sync_menu_btn_camera, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_syncPage = SyncPage.Camera;
				refreshUI();
			}
		});
		Button moreButton = buttonBar.setParameters(4, R.string.sync_menu_btn_more_dot_dot_dot, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				OldSyncActivity.this.openContextMenu(v);
			}
		});
		// The More button must be registered so openContextMenu on it builds the menu from
		// onCreateContextMenu.
		registerForContextMenu(moreButton);
	}

	private void showPhotosLayout()
	{
		findViewById(R.id.syncPhotosBox).setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.syncCameraBox).setVisibility(LinearLayout.GONE);
		findViewById(R.id.syncFilesBox).setVisibility(LinearLayout.GONE);
		setSyncPageCaption(R.string.sync_photos_title);
	}

	private void showCameraLayout()
	{
		findViewById(R.id.syncPhotosBox).setVisibility(LinearLayout.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.syncFilesBox).setVisibility(LinearLayout.GONE);
		setSyncPageCaption(R.string.sync_camera_title);
	}

	private void showFilesLayout()
	{
		findViewById(R.id.syncPhotosBox).setVisibility(LinearLayout.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(LinearLayout.GONE);
		findViewById(R.id.syncFilesBox).setVisibility(LinearLayout.VISIBLE);
		setSyncPageCaption(R.string.sync_files_title);
	}

	private void updateFilesLayout()
	{
		// Only Connected shows the remote folder and device grids; every other status shows the
		// local folders grid.
		if (m_syncStatus == SyncStatus.Connected)
		{
			findViewById(R.id.localFoldersTitle).setVisibility(TextView.GONE);
			findViewById(R.id.localFoldersGrid).setVisibility(GridView.GONE);
			findViewById(R.id.syncFoldersTitle).setVisibility(TextView.VISIBLE);
			findViewById(R.id.syncFoldersGrid).setVisibility(GridView.VISIBLE);
			findViewById(R.id.myDevicesTitle).setVisibility(TextView.VISIBLE);
			findViewById(R.id.myDevicesGrid).setVisibility(GridView.VISIBLE);
		}
		else
		{
			findViewById(R.id.localFoldersTitle).setVisibility(TextView.VISIBLE);
			findViewById(R.id.localFoldersGrid).setVisibility(GridView.VISIBLE);
			findViewById(R.id.syncFoldersTitle).setVisibility(TextView.GONE);
			findViewById(R.id.syncFoldersGrid).setVisibility(GridView.GONE);
			findViewById(R.id.myDevicesTitle).setVisibility(TextView.GONE);
			findViewById(R.id.myDevicesGrid).setVisibility(GridView.GONE);
		}
	}

	private void clearSyncCommunicationsRemoteFileCacheFolder()
	{
		if (isFinishing() == false)
		{
			// The task itself decides whether a cleanup is due, so this is called on each
			// onCreate.
			new ClearServerCacheTask(this).execute();
		}
	}

	private void doFirstRunAction()
	{
	}

	public static boolean isOffline()
	{
		return (m_syncStatus == SyncStatus.Offline);
	}

	public static boolean isConnected()
	{
		return (m_syncStatus == SyncStatus.Connected);
	}

	/**
	 * Logs in unless already connected, unless the force flag is set: stored credentials start a
	 * worker check at once, and without them the user is asked for a password.
	 */
	private void authenticate(boolean bIgnoreCurrentState)
	{
		if (isFinishing() == false)
		{
			// True for Disconnected, Offline and Error, the three statuses from which a login
			// should start.
			boolean bNotConnected = (m_syncStatus != SyncStatus.Connected)
									&& (m_syncStatus != SyncStatus.Authenticated)
									&& (m_syncStatus != SyncStatus.Connecting)
									&& (m_syncStatus != SyncStatus.Syncing);

			if (bIgnoreCurrentState || bNotConnected)
			{
				// Loads name and hash into the fields; true only when both are non-empty.
				if (getCredentials())
				{
					// Closes a password prompt left open from an earlier attempt so two logins do
					// not run at once.
					if (m_pwdDialog != null)
					{
						m_pwdDialog.dismiss();
						m_pwdDialog = null;
					}
					setSyncStatus(SyncStatus.Connecting);
					CheckAuthenticationInWorker(m_accountName, m_accountPwd);
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					final EditText input = new EditText(this);
					// Width is in pixels.
					input.setWidth(300);
					input.setHint(R.string.enter_your_password);
					input.setInputType(
							InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					alert.setView(input);
					alert.setTitle(R.string.enter_password_to_continue);
					alert.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								String uName = getAccountUsername();
								// The typed password is hashed together with the username before
								// being sent, matching the form stored by saveCredentials.
								String uPwd = getAccountHash(uName,input.getText().toString());
								// With an empty username the hash cannot be used, so the activity
								// closes rather than asking again.
								if ((uName.length() > 0) && (uPwd.length() > 0))
								{
									setSyncStatus(SyncStatus.Connecting);
									CheckAuthenticationInWorker(uName, uPwd);
								}
								else
								{
									setSyncStatus(SyncStatus.Disconnected);
									WebrootToast.showLongToast(OldSyncActivity.this, "Username for this account is empty", 2);
									Log.e("WebrootSecurity", "Username for this account is empty");
									finish();
								}
								m_pwdDialog = null;
							}
						});
					alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								m_pwdDialog = null;
								// Cancelling the prompt closes the activity, since nothing on this
								// screen works without credentials.
								finish();
							}
						});
					alert.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								m_pwdDialog = null;
								finish();
							}
						});
					// The shown dialog is kept so a later authenticate call or a button handler
					// can dismiss or clear it.
					m_pwdDialog = alert.show();
				}
			}
		}
	}

	/**
	 * Revokes server authorization, then clears status, album list, file layout and caches, so a
	 * following login starts from an empty state.
	 */
	private void resetConnection()
	{
		SyncCommunications.revokeAuthorization();
		setSyncStatus(SyncStatus.Disconnected);
		emptyAlbums();
		updateFilesLayout();
		resetCaches();
	}

	private void resetCaches()
	{
		// The briefcase cache, the last folder-crawl preference and the device list are dropped so
		// none of them carry over to another account.
		NewSyncBrowseMagicActivity.deleteMagicCache();
		AppPreferences.removePreference(this, "PREF_SYNC_LAST_FOLDER_CRAWL");
		m_enumDevices = null;
	}

	private void logout()
	{
		// Clears the stored hash, and unless a username override is set, also the hash held by
		// LicenseManager; the activity then closes.
		saveCredentials("","");
		if (overrideCredentials() == false)
		{
			LicenseManager.resetSyncPasswordHash(this);
		}
		resetConnection();
		finish();
	}

	private void reconnect()
	{
		resetConnection();
		// Forced so authentication starts even though resetConnection has just set Disconnected.
		authenticate(true);
	}

	private boolean overrideCredentials()
	{
		// Both null and empty count as no override.
		return ((USE_SYNC_HASH_WITH_USERNAME_OVERRIDE != null) &&
				(USE_SYNC_HASH_WITH_USERNAME_OVERRIDE.length() > 0));
	}

	private String getAccountUsername()
	{
		return (overrideCredentials() ? 
				USE_SYNC_HASH_WITH_USERNAME_OVERRIDE : LicenseManager.getAccountUserName(this));
	}

	private String getAccountHash(String u, String p)
	{
		// Two hash passes: the inner one over username and password, the outer one keyed by a
		// fixed string; the result is what is stored and sent.
		return LicenseManager.hash("sugarsync", LicenseManager.hash(u,p));
	}

	private boolean getCredentials()
	{
		m_accountName = getAccountUsername();
		if (m_accountName == null)
		{
			m_accountName = "";
		}

		// The preference hash is read first; LicenseManager's hash is used only when that is empty
		// and no override is set.
		m_accountPwd = AppPreferences.getStringPreference(this, "PREF_SYNC_ACCOUNT_HASH", "");
		if (overrideCredentials() == false && m_accountPwd.length() == 0)
		{
			m_accountPwd = LicenseManager.getSyncPasswordHash(this);
		}
		return ((m_accountName.length() > 0) && (m_accountPwd.length() > 0));
	}

	private void saveCredentials(String u, String p)
	{
		m_accountName = u;
		m_accountPwd = p;
		// Only the hash is persisted; the username is always re-read from the license or override.
		AppPreferences.setStringPreference(this, "PREF_SYNC_ACCOUNT_HASH", m_accountPwd);
	}

	/**
	 * A rejected login clears the stored hash and forces a new attempt, which reaches the prompt
	 * unless LicenseManager still holds a hash; any other failure goes Offline and offers a retry
	 * dialog.
	 */
	private void onAuthenticationError(SyncCommunications.AuthResult result)
	{
		if (result == SyncCommunications.AuthResult.AuthFailed)
		{
			saveCredentials("","");
			setSyncStatus(SyncStatus.Error);
			authenticate(true);
		}
		else
		{
			try
			{
				setSyncStatus(SyncStatus.Offline);
				new AlertDialog.Builder(this)
					.setTitle(R.string.sync_dlg_title_connection_error)
					.setMessage(R.string.sync_dlg_msg_connection_error)
					.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								authenticate(true);
							}
						})
					.setNegativeButton(R.string.ok, null)
					.create().show();
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Could not show dialog because of an exception: " + e.getClass().getName());
			}
		}
	}

	/**
	 * Runs the network login on a new thread and posts every view change back to the UI thread
	 * with runOnUiThread.
	 */
	private void CheckAuthenticationInWorker(final String uName, final String uPwd)
	{
		new Thread()
		{
			public void run()
			{
				final SyncCommunications.AuthResult result = SyncCommunications.doAuthentication(getApplicationContext(), uName, uPwd);

				if ((result == SyncCommunications.AuthResult.OK) || (result == SyncCommunications.AuthResult.AlreadyAuthenticated))
				{
					// Credentials are saved on the worker thread, before the UI update is posted.
					saveCredentials(uName, uPwd);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							setSyncStatus(SyncStatus.Authenticated);
							if (result == SyncCommunications.AuthResult.OK)
							{
								// Caches are cleared only after a fresh login;
								// AlreadyAuthenticated keeps them.
								resetCaches();
							}
							enumDevices();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							onAuthenticationError(result);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Reuses the cached device list when it already holds more than one device; otherwise creates
	 * it if needed and queries in EnumerateDevicesTask.
	 */
	private void enumDevices()
	{
		if (m_enumDevices == null)
		{
			m_enumDevices = new SyncCommunications.EnumDevices();
		}
		else
		{
			// Devices already enumerated?
			if (m_enumDevices.countDevices() > 1)
			{
				setSyncStatus(SyncStatus.Connected);
				refreshGrids();
				return;
			}
		}
		new EnumerateDevicesTask().execute();
	}

	protected class EnumerateDevicesTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			setSyncStatus(SyncStatus.Syncing);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// m_enumDevices is never null here because enumDevices creates it before starting this
			// task.
			if (m_enumDevices.queryAllDevices() == false)
			{
				Log.e("WebrootSecurity", "EnumerateDevicesTask:doInBackground failed to enumerate devices");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result == true)
			{
				// Success sets Connected, which starts the upload queue, then builds the grids and
				// redraws the current page.
				setSyncStatus(SyncStatus.Connected);
				refreshGrids();
				doFirstRunAction();
				refreshUI();
			}
			else
			{
				// Failure drops back to Authenticated and shows the local folders layout.
				setSyncStatus(SyncStatus.Authenticated);
				updateFilesLayout();
			}
		}
	}

	/**
	 * The grid adapters must be set before resizeDevicesGrid, which measures the devices grid
	 * through its adapter; the album enumeration runs last.
	 */
	private void refreshGrids()
	{
		updateFilesLayout();
		createGridAdapter(R.id.syncFoldersGrid, createSyncFoldersGallery());
		createGridAdapter(R.id.myDevicesGrid, createMyDevicesGallery());
		resizeDevicesGrid();
		(new EnumerateAlbumsTask()).execute();
	}

	/**
	 * Sets the list height to the sum of its rows so the whole list shows inside the enclosing
	 * scroll view.
	 */
	private void resizeListAndFlingToTop(ListView list)
	{
        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter != null)
        {
            int totalHeight = 0;
            View listItem;

            int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                listItem = listAdapter.getView(i, null, list);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            // For example, three rows of 50 px with a 2 px divider give 150 + 2 * 2 = 154 px; an
            // empty adapter gives 0.
            params.height = totalHeight + (list.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            list.setLayoutParams(params);
            list.requestLayout();

            ((ScrollView)findViewById(R.id.syncScrollView)).fling(100);
        }
	}

	private void emptyAlbums()
	{
		// Clearing both model and adapter keeps the list from showing stale albums after a reset.
		m_thumbsHolder.clear();
		m_listView.setAdapter(null);
	}

	private void updateAlbumsIfUrlChanged()
	{
		// Only while connected; the saved URL starts as "" so the first check after connecting
		// reloads.
		if (isConnected() == true
		&&  m_saveDeviceMediaUrl.equals(SyncCommunications.getDeviceMediaUrl()) == false)
		{
			emptyAlbums();
			new EnumerateAlbumsTask().execute();
		}
	}

	/**
	 * Loads the album list: the device's own media album goes first, then every remote folder
	 * under the albums URL except that one, and finally the list is rebound and resized.
	 */
	private class EnumerateAlbumsTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			findViewById(R.id.syncMobilePhotosProgBar).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.loading);
			// Added first so the device's own album takes position 0, and its URL is recorded for
			// later comparison.
			m_thumbsHolder.putThumb(SyncCommunications.getDeviceMediaUrl(),
									getString(R.string.sync_photos_label_mobile_photos));
			m_saveDeviceMediaUrl = SyncCommunications.getDeviceMediaUrl();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			String m_rootUri = SyncCommunications.getAlbumsUrl();
			HashMap<Integer, HashMap<String, String>> folderContents = SyncCommunications.getFolderContents(Uri.parse(m_rootUri));
			if (folderContents != null)
			{
				if (folderContents.size() > 0)
				{
					for (HashMap<String, String> item : folderContents.values())
					{
						// Only entries whose "isfolder" value is "1" become albums.
						if (item.get("isfolder").equals("1") && skip(item.get("url")) == false)
						{
							m_thumbsHolder.putThumb(item.get("url"), item.get("name"));
						}
					}
				}
			}
			// Always true; a null or empty folder listing leaves only the device album.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			m_listView.setAdapter(new EfficientAdapter());
			resizeListAndFlingToTop(m_listView);
			// No albums at all switches the empty-view text from loading to no items.
			if (m_thumbsHolder.getThumbCount() < 1)
			{
				((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.no_items);
			}
			findViewById(R.id.syncMobilePhotosProgBar).setVisibility(View.GONE);
		}

		// The device's own media album is listed separately.
		private boolean skip(String url)
		{
			// A missing URL counts as skipped, so entries without a URL never reach the list.
			boolean skipped = true;
			if (url != null)
			{
				String myUrl = SyncCommunications.getDeviceMediaUrl();
				// Matches the device media URL either exactly or after replacing "/album/" with
				// "/folder/", so the album and folder forms of the same place are both skipped.
				skipped = url.equals(myUrl) || url.replace("/album/", "/folder/").equals(myUrl);
			}
			return skipped;
		}
	}

	/**
	 * The grid's click handler forwards to the clicked item's own listener with the cell view,
	 * whose tag holds the ViewHolder that StaticGalleryAdapter filled in.
	 */
	private void createGridAdapter(int gridViewId, final ArrayList<GalleryItem> list)
	{
		GridView view = (GridView) findViewById(gridViewId);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				GalleryItem gi = list.get(position);
				if (gi.onClickListener != null)
				{
					gi.onClickListener.onClick(view);
				}
			}
		});
		view.setAdapter(new StaticGalleryAdapter(list));
	}

	private int dips2px(double dips)
	{
		// Converts density-independent units to pixels and truncates: at density 1.5, 16 dips give
		// 24 px.
		return (int)(getResources().getDisplayMetrics().density * dips);
	}

	/**
	 * Sizes the devices grid to its full content height in three steps: estimate the column count,
	 * add up the row heights, apply the height.
	 */
	private void resizeDevicesGrid()
	{
		Log.v("WebrootSecurity", "Resizing devices grid...");

		GridView view = (GridView) findViewById(R.id.myDevicesGrid);
        ListAdapter listAdapter = view.getAdapter(); 
        // Nothing to size before refreshGrids has set an adapter.
        if (listAdapter == null)
        {
    		Log.v("WebrootSecurity", "listAdapter is null");
        	return;
        }

        int n = listAdapter.getCount();
		Log.v("WebrootSecurity", "item count="+n);

		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		Log.v("WebrootSecurity", "calculating viewWidth based on display parameters (width,height)="+displayWidth+","+displayHeight);

	    // The usable width is the display width minus 16 dips.
	    int viewWidth = displayWidth - dips2px(16);
		Log.v("WebrootSecurity", "viewWidth="+viewWidth);

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST);
		Log.v("WebrootSecurity", "desiredWidthSpec=0x"+String.format("%1$08X", desiredWidth));

		// ALGORITHM STEP 1: Determine the number of columns colCount

		// use reflection because GridView.computeVerticalScrollRange() is not public
		
        view.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));	 
		int colCount = 1;
		try
		{
			// Called through reflection because the scroll range method is not public; on any
			// failure colCount stays 1.
			Method computeVerticalScrollRangeMethod = GridView.class.getDeclaredMethod("computeVerticalScrollRange");
			computeVerticalScrollRangeMethod.setAccessible(true);
			int scrollRange = (Integer)(computeVerticalScrollRangeMethod.invoke(view));
			Log.v("WebrootSecurity", "ScrollRange="+scrollRange);

			// A scroll range of 350 gives rowCount 3; fewer than 2 rows returns at once and leaves
			// the grid height unchanged.
			int rowCount = scrollRange / 100;
			if (rowCount < 2)
			{
				return;
			}

			// Rounds up: 7 items over 3 rows give 7 / 3 = 2, plus 1 for the remainder, so 3
			// columns.
			colCount = n / rowCount;
			if ((n % rowCount) > 0)
			{
				colCount++;
			}
		} catch (Exception e) { /* keep a single column */ };
		Log.v("WebrootSecurity", "colCount="+colCount);

		// ALGORITHM STEP 2: Measure the height of the resulting grid

		int totalHeight = 0;
		// Each item is measured at an equal share of the usable width.
		desiredWidth = View.MeasureSpec.makeMeasureSpec(viewWidth/colCount, View.MeasureSpec.AT_MOST);
	    int maxHeight = 0;
	    for (int i = 0; i < listAdapter.getCount(); i++)
	    {
	        View listItem = listAdapter.getView(i, null, view);
	        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        int currentHeight = listItem.getMeasuredHeight(); 
	        if (currentHeight > maxHeight) 
	        {
	        	maxHeight = currentHeight;
	        }
	        // At the end of each full row its tallest item and the list padding are added: with 3
	        // columns and 7 items, rows end at items 2 and 5, and item 6 is added after the loop.
	        if (((i+1) % colCount) == 0) 
	        {
	            totalHeight += maxHeight + (view.getListPaddingBottom());
	            maxHeight = 0;
	        }
	    }
	    // Adds the last partial row, or 0 when the count divides evenly, plus the bottom padding.
	    totalHeight += maxHeight + (view.getPaddingBottom());

	    // ALGORITHM STEP 3: Apply grid height and redraw

		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = totalHeight;
		view.setLayoutParams(params);
		view.requestLayout();

		Log.v("WebrootSecurity", "Resized the grid");
	}

	/**
	 * One cell of a static grid: label, drawable id, target URL and an optional click action.
	 */
	private static class GalleryItem
	{
		String text;
		int imageId;
		String deviceUrl;
		View.OnClickListener onClickListener;
	}

	/**
	 * Tag of each grid cell; StaticGalleryAdapter copies label, URL and icon into it so click
	 * listeners can read them from the clicked view.
	 */
	private static class ViewHolder
	{
		TextView textView;
		ImageView imageView;
		String deviceLabel;
		String deviceUrl;
		int deviceIconId;
	}

	private ArrayList<GalleryItem> createLocalFoldersGallery()
	{
		ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
		GalleryItem gi;

		gi = new GalleryItem();
		gi.text = getString(R.string.sync_files_label_magic_briefcase);
		gi.imageId = R.drawable.sync_briefcase;
		gi.deviceUrl = SyncCommunications.getLocalMagicBriefcaseFolder();
		gi.onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The local briefcase opens only while offline; when connected, taps on this grid
				// do nothing.
				if (OldSyncActivity.isOffline())
				{
					ViewHolder holder = (ViewHolder)v.getTag();
					BrowseMagicDevice(holder.deviceLabel,holder.deviceUrl,holder.deviceIconId, true);
				}
			}
		};
		result.add(gi);

		gi = new GalleryItem();
		gi.text = SyncCommunications.getMyDeviceLabel();
		gi.imageId = R.drawable.sync_my_phone;
		// No URL is stored; the click uses the external storage directory resolved at that moment.
		gi.deviceUrl = "";
		gi.onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (OldSyncActivity.isOffline())
				{
					ViewHolder holder = (ViewHolder)v.getTag();
					String url =  Environment.getExternalStorageDirectory().getAbsolutePath();
					BrowseLocalDevice(holder.deviceLabel,url,holder.deviceIconId);
				}
			}
		};
		result.add(gi);

		return result;
	}

	/**
	 * Opens the remote device browser when the URL is non-empty and returns true; nulls become "",
	 * an empty URL returns false, and a failed start is logged but still returns true.
	 */
	private boolean BrowseRemoteDevice(String deviceLabel, String url, int iconId)
	{
		if (deviceLabel == null)
		{
			deviceLabel = "";
		}
		if (url == null)
		{
			url = "";
		}
		if (url.length() > 0)
		{
			Intent launchDeviceBrowse = new Intent(getApplicationContext(), NewSyncBrowseDeviceActivity.class);
			launchDeviceBrowse.putExtra("root-name", deviceLabel);
			launchDeviceBrowse.putExtra("root-url", url);
			// The icon id travels as a string extra.
			launchDeviceBrowse.putExtra("root-iconid", String.valueOf(iconId));
			try
			{
				startActivity(launchDeviceBrowse);
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Failed to start an activity for Device Browse");
			}
			return true;
		}
		return false;
	}

	/**
	 * Same checks as BrowseRemoteDevice but opens the local file browser and returns nothing.
	 */
	private void BrowseLocalDevice(String deviceLabel, String url, int iconId)
	{
		if (deviceLabel == null)
		{
			deviceLabel = "";
		}
		if (url == null)
		{
			url = "";
		}
		if (url.length() > 0)
		{
			Intent launchLocalBrowse = new Intent(getApplicationContext(), NewSyncBrowseLocalActivity.class);
			launchLocalBrowse.putExtra("root-name", deviceLabel);
			launchLocalBrowse.putExtra("root-url", url);
			launchLocalBrowse.putExtra("root-iconid", String.valueOf(iconId));
			try
			{
				startActivity(launchLocalBrowse);
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Failed to start an activity for Local Device Browse");
			}
		}
	}

	private boolean BrowseMagicDevice(String deviceLabel, String url, int iconId, boolean offline)
	{
		if (deviceLabel == null)
		{
			deviceLabel = "";
		}
		if (url == null)
		{
			url = "";
		}
		if (url.length() > 0)
		{
			Intent intent = new Intent(getApplicationContext(), NewSyncBrowseMagicActivity.class);
			intent.putExtra("root-name", deviceLabel);
			intent.putExtra("root-url", url);
			intent.putExtra("root-iconid", String.valueOf(iconId));
			// Tells the briefcase browser whether it is working offline on the local folder or
			// online on the remote one.
			intent.putExtra("device-offline", offline);
			try
			{
				startActivity(intent);
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Failed to start an activity for Magic Browse");
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the two remote folder cells, briefcase and web archive, whose URLs come from
	 * SyncCommunications at build time.
	 */
	private ArrayList<GalleryItem> createSyncFoldersGallery()
	{
		ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
		GalleryItem gi;

		gi = new GalleryItem();
		gi.text = getString(R.string.sync_files_label_magic_briefcase);
		gi.imageId = R.drawable.sync_briefcase;
		gi.deviceUrl = SyncCommunications.getMagicBriefcaseUrl();
		gi.onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ViewHolder holder = (ViewHolder)v.getTag();
				BrowseMagicDevice(holder.deviceLabel,holder.deviceUrl,holder.deviceIconId, false);
			}
		};
		result.add(gi);

		gi = new GalleryItem();
		gi.text = getString(R.string.sync_files_label_web_archive);
		gi.imageId = R.drawable.sync_web_archive;
		gi.deviceUrl = SyncCommunications.getWebArchiveUrl();
		gi.onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ViewHolder holder = (ViewHolder)v.getTag();
				BrowseRemoteDevice(holder.deviceLabel,holder.deviceUrl,holder.deviceIconId);
			}
		};
		result.add(gi);

		return result;
	}

	/**
	 * One cell per enumerated device; m_enumDevices must be non-null, which holds because
	 * refreshGrids runs only after enumeration.
	 */
	private ArrayList<GalleryItem> createMyDevicesGallery()
	{
		ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
		GalleryItem gi;

		for (int i = 0; i < m_enumDevices.countDevices(); i++)
		{
			gi = new GalleryItem();
			SyncCommunications.Device device = m_enumDevices.getDevice(i);
			gi.text = device.getName();
			// The device whose name equals this phone's label gets the phone icon; the rest get an
			// icon mapped from their server icon id.
			if (gi.text.equals(SyncCommunications.getMyDeviceLabel()))
			{
				gi.imageId = R.drawable.sync_my_phone;
			}
			else
			{
				gi.imageId = mapDeviceIcon(device.getIconId());
			}
			gi.deviceUrl = device.getUrl();
			gi.onClickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ViewHolder holder = (ViewHolder)v.getTag();
					// A device with an empty URL cannot be browsed remotely, so the tap opens
					// local storage instead.
					if (BrowseRemoteDevice(holder.deviceLabel,holder.deviceUrl,holder.deviceIconId) == false)
					{
						String url =  Environment.getExternalStorageDirectory().getAbsolutePath();
						BrowseLocalDevice(holder.deviceLabel,url,holder.deviceIconId);
					}
				}
			};
			result.add(gi);
		}
		return result;
	}

	private void startPictureBrowserActivity(String url, String caption)
	{
		// Null or empty URLs are logged and nothing is started.
		if (url == null || url.length() <= 0)
		{
			Log.e("WebrootSecurity", "URL is empty or NULL for album gallery item!!!");
		}
		else
		{
			try
			{
				Intent i = new Intent(getApplicationContext(), NewSyncBrowsePicturesActivity.class);
				i.putExtra("album-url", url);
				if (caption != null)
				{
					i.putExtra("album-caption", caption);
				}
				startActivity(i);
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Failed to start an activity for Device Browse");
			}
		}
	}

	/**
	 * Row adapter for the upload picker, showing name, date, size, checkbox and a thumbnail for
	 * each scanned file.
	 */
	private class UploadMediaPickerAdapter extends BaseAdapter
	{
		private UploadItemsHolder m_uploadItems = null;
		/**
		 * Placeholder used when no drawable exists for a position.
		 */
		private Drawable m_defaultThumb = new BitmapDrawable(m_defaultThumbBmp);

		public UploadMediaPickerAdapter(UploadItemsHolder items)
		{
			m_uploadItems = items;
		}

		@Override
		public int getCount()
		{
			return m_uploadItems == null ? 0 : m_uploadItems.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A new row is inflated only when nothing can be recycled; a recycled row reuses the
			// holder in its tag.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.new_sync_picturelist_item, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.thumbnail_ext = (TextView) convertView.findViewById(R.id.thumbnail_ext);
				holder.thumbnail_ext_bg = (TextView) convertView.findViewById(R.id.thumbnail_ext_bg);
				holder.fileName = (TextView) convertView.findViewById(R.id.title);
				holder.fileDate = (TextView) convertView.findViewById(R.id.desc1);
				holder.fileSize = (TextView) convertView.findViewById(R.id.desc2);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.thumbnailCheckBox);
				// The checkbox is hidden in the layout by default and shown for this list.
				holder.checkBox.setVisibility(CheckBox.VISIBLE);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			setThumbnail(holder, position);
			holder.fileName.setText(m_uploadItems.getName(position));
			holder.fileDate.setText(SyncUtils.formatLastModified(m_uploadItems.getTimestamp(position)));
			holder.fileSize.setText(SyncUtils.formatSize(m_uploadItems.getSize(position)));
			holder.checkBox.setChecked(m_uploadItems.getChecked(position));

			return convertView;
		}

		private void setThumbnail(ViewHolder holder, int position)
		{
			Drawable d = m_uploadItems.getDrawable(position);
			// getDrawable yields null only when no item has that position; the placeholder is then
			// shown with the file extension drawn over it.
			if (d == null)
			{
				holder.thumbnail.setImageDrawable(m_defaultThumb);
				String extension = SyncUtils.extractFileExtension(m_uploadItems.getName(position));
				holder.thumbnail_ext.setText(extension);
				holder.thumbnail_ext_bg.setText(extension);
			}
			else
			{
				holder.thumbnail.setImageDrawable(d);
				holder.thumbnail_ext.setText("");
				holder.thumbnail_ext_bg.setText("");
			}
		}

		private class ViewHolder
		{
			ImageView thumbnail;
			TextView  thumbnail_ext;
			TextView  thumbnail_ext_bg;
			TextView  fileName;
			TextView  fileDate;
			TextView  fileSize;
			CheckBox  checkBox;
		}
	}

	/**
	 * Scans both storage roots for uploadable video and image files in the background, then shows
	 * a dialog where the user picks which to queue.
	 */
	private class ScanBeforeUploadTask extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog m_dialog = null;
		final UploadItemsHolder m_itemsHolder = new UploadItemsHolder();
		Activity m_activity = null;

		public ScanBeforeUploadTask(Activity activity)
		{
			m_activity = activity;
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog is indeterminate and is dismissed in onPostExecute whatever the result.
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.sync_upload_searching_for_files), true);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			HashSet<String> list = new HashSet<String>();

			IValidFile videoValidator = new IValidFile()
			{
				public boolean validateFile(String filePath)
				{
					if (excludeFromUpload(filePath,"video/") == false)
					{
						return true;
					}
					return false;
				}
			};
			IValidFile imageValidator = new IValidFile()
			{
				public boolean validateFile(String filePath)
				{
					if (excludeFromUpload(filePath,"image/") == false)
					{
						return true;
					}
					return false;
				}
			};

			String sdcard = SyncUtils.getExternalStorageRoot();
			String emmc = SyncUtils.getEmmcRoot();

			// Each root is scanned once per validator; the shared set keeps a file passing both
			// filters from being listed twice.
			addMediaFileRecursively(list, new File(sdcard), videoValidator);
			addMediaFileRecursively(list, new File(emmc),   videoValidator);
			addMediaFileRecursively(list, new File(sdcard), imageValidator);
			addMediaFileRecursively(list, new File(emmc),   imageValidator);

			if (list.size() > 0)
			{
				for (String filePath : list)
				{
					File f = new File(filePath);
					m_itemsHolder.putItem(filePath, f.lastModified(), f.length());
				}
				// Returns false when no file qualifies, which leads to the no-media toast.
				return true;
			}

			return false;
		}

		/**
		 * Shows the checked count and bytes; the OK button is enabled only when at least one file
		 * is checked.
		 */
		private void updateText(TextView tv, Button okButton)
		{
			tv.setText(getString(R.string.sync_upload_d_files_d_bytes,
						m_itemsHolder.getCheckedCount(),m_itemsHolder.getCheckedBytes()));
			if (okButton != null)
			{
				okButton.setEnabled(m_itemsHolder.getCheckedCount() > 0);
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				View view = getLayoutInflater().inflate(R.layout.new_sync_picturelist, null);
				final TextView tv = (TextView) view.findViewById(R.id.myCaption);
				final UploadMediaPickerAdapter adapter = new UploadMediaPickerAdapter(m_itemsHolder);

				final AlertDialog dlg = new AlertDialog.Builder(m_activity)
											.setTitle(R.string.sync_dlg_title_confirm_upload)
											.setView(view)
											.setNeutralButton(R.string.sync_upload_btn_toggle, null)
											.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int whichButton)
													{
														// Queues every checked file for upload.
														m_itemsHolder.addSelectedToUploadList();
														WebrootToast.showLongToast(
																OldSyncActivity.this.getApplicationContext(),
																R.string.sync_toast_files_queued_for_upload,
																2);
													}
												})
											.setNegativeButton(R.string.cancel,	null)
											.create();

				ListView lv = (ListView) view.findViewById(R.id.ListView01);
				lv.setEmptyView(view.findViewById(R.id.ListViewEmpty));
				lv.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						// Flips one row, then refreshes the totals and redraws the rows.
						m_itemsHolder.toggle(position);
						updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
				});

				lv.setAdapter(adapter);
				lv.setClickable(true);

				// The dialog buttons do not exist before show, so the first update passes no
				// button.
				updateText(tv,null);

				dlg.show();

				// The neutral button's listener is replaced after show so a press toggles all rows
				// without dismissing the dialog, which the builder's default handling would do.
				dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						m_itemsHolder.toggle();
						updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
				});
			}
			else
			{
				WebrootToast.showLongToast(
						getApplicationContext(),
						R.string.sync_toast_no_media_files_found,
						1);
			}
			// Runs in both branches, so the search dialog always closes.
			m_dialog.dismiss();
		}
	}

	/**
	 * Scanned files keyed by path, each with a fixed position assigned at insertion; all access is
	 * synchronized on one monitor.
	 */
	private class UploadItemsHolder
	{
		private final HashMap<String, UploadItemHolder> m_thumbs;
		private final Object m_thumbsMonitor;
		/**
		 * Last value applied by the all-toggle; it starts true, so the first press unchecks every
		 * file.
		 */
		private boolean m_checked = true;

		public UploadItemsHolder()
		{
			m_thumbs = new HashMap<String, UploadItemHolder>();
			m_thumbsMonitor = new Object();
		}

		public void putItem(String key, long timestamp, long size)
		{
			synchronized (m_thumbsMonitor)
			{
				UploadItemHolder value = m_thumbs.get(key);
				if (value == null)
				{
					// A new item's position is the current map size, so positions run 0, 1, 2 in
					// insertion order; an existing path keeps its position and is re-initialised.
					value = new UploadItemHolder(m_thumbs.size(), key, timestamp, size);
				}
				else
				{
					value.init(key, timestamp, size);
				}
				m_thumbs.put(key, value);
			}
		}

		public int getCount()
		{
			synchronized (m_thumbsMonitor)
			{
				return m_thumbs.size();
			}
		}

		/**
		 * Position lookups scan every item, so each call costs time proportional to the file
		 * count.
		 */
		public Drawable getDrawable(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						return th.drawable;
					}
				}
				return null;
			}
		}

		public void addSelectedToUploadList()
		{
			synchronized (m_thumbsMonitor)
			{
				for (Iterator<Map.Entry<String, UploadItemHolder>> it = m_thumbs.entrySet().iterator(); it.hasNext(); )
				{
					Map.Entry<String, UploadItemHolder> pairs = it.next();
					if (pairs.getValue().checked == true)
					{
						String fn = pairs.getKey();
						SyncCommunications.uploadFileToServer(getApplicationContext(), fn, new File(fn).getName());
					}
				}
			}
		}

		public String getName(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						return th.name;
					}
				}
				return null;
			}
		}

		public String getTimestamp(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						return th.timestamp;
					}
				}
				return null;
			}
		}

		public String getSize(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						// The size in bytes is returned as a decimal string.
						return ""+th.size;
					}
				}
				return null;
			}
		}

		public boolean getChecked(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						return th.checked;
					}
				}
				return false;
			}
		}

		public void toggle()
		{
			synchronized (m_thumbsMonitor)
			{
				m_checked = !m_checked;
				for (UploadItemHolder th : m_thumbs.values())
				{
					// Sets every item to the new shared value rather than flipping each one, so
					// mixed selections become uniform.
					th.checked = m_checked;
				}
			}
		}

		/**
		 * Flips only the item at that position; an unknown position changes nothing.
		 */
		public void toggle(int position)
		{
			synchronized (m_thumbsMonitor)
			{
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (position == th.order)
					{
						th.checked = !th.checked;
					}
				}
			}
		}

		public long getCheckedBytes()
		{
			synchronized (m_thumbsMonitor)
			{
				long totals=0;
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (th.checked == true)
					{
						totals += th.size;
					}
				}
				return totals;
			}
		}

		public int getCheckedCount()
		{
			synchronized (m_thumbsMonitor)
			{
				int totals=0;
				for (UploadItemHolder th : m_thumbs.values())
				{
					if (th.checked)
					{
						totals += 1;
					}
				}
				return totals;
			}
		}

		/**
		 * One scanned file: list position, display name, formatted timestamp, byte size, thumbnail
		 * and checked flag.
		 */
		private class UploadItemHolder
		{
			private int    order;
			private String name;
			private String timestamp;
			private long   size;
			private Drawable drawable;
			private boolean checked;

			public UploadItemHolder(int _order, String _filePath, long _timestamp, long _size)
			{
				order = _order;
				init(_filePath, _timestamp, _size);
			}

			public void init(String _filePath, long _timestamp, long _size)
			{
				name = extractFileName(_filePath);
				timestamp = SyncCommunications.millisecondsToTimestamp(_timestamp);
				size = _size;
				drawable = getThumb(_filePath);
				// Re-initialising an item also checks it again.
				checked = true;
			}
		}

		private String extractFileName(String filePath)
		{
			// Keeps the text after the last slash: "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
			// without a slash is returned whole.
			return (filePath.indexOf("/") >= 0) ? filePath.substring(filePath.lastIndexOf("/") + 1) : filePath; 
		}

		private Drawable getThumb(String filePath)
		{
			return new MyDrawable(filePath);
		}

		/**
		 * Thumbnail that loads its bitmap only when first drawn, sized to the canvas clip bounds,
		 * and keeps it in a soft reference so memory pressure can reclaim it.
		 */
		private class MyDrawable extends BitmapDrawable
		{
			/**
			 * Starts empty so the first draw triggers a load.
			 */
			private SoftReference<Bitmap> m_ref = new SoftReference<Bitmap>(null);
			private String m_filePath;
			private boolean m_videoThumb = false;

			public MyDrawable(String filePath)
			{
				super(m_defaultThumbBmp);
				m_filePath = filePath;
				// Files whose extension maps to a video MIME type use the video thumbnail path.
				m_videoThumb = SyncCommunications.getMimeTypeFromExtension(m_filePath).startsWith("video/");
			}

			@Override
			public void draw(Canvas canvas)
			{
				try
				{
					// 64 by 64 is used when the canvas reports no clip bounds.
					int h = 64;
					int w = 64;

					Rect bounds = new Rect();
					if (canvas.getClipBounds(bounds))
					{
						w = bounds.right - bounds.left;
						h = bounds.bottom - bounds.top;
					}

					Bitmap bmp = m_ref.get();
					if (bmp == null)
					{
						if (m_videoThumb == true)
						{
							bmp = getVideoThumbnail(m_filePath);
						}
						else
						{
							bmp = getThumbnailBmp(m_filePath, w, h);
						}
					}

					// Rewrapped on every draw, holding whichever bitmap was just drawn.
					m_ref = new SoftReference<Bitmap>(bmp);

					canvas.drawBitmap(bmp, 0, 0, null);
				}
				catch (Exception e)
				{
					// Any failure while loading or drawing falls back to drawing the placeholder
					// bitmap.
					super.draw(canvas);
				}
			}

			/**
			 * First reads only the image size, then decodes at a power-of-two sample until the
			 * smaller side is at most 115: an 800 px side goes 400, 200, 100, giving sample size
			 * 8.
			 */
			private Bitmap getThumbnailBmp(String filePath, int w, int h)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				int min = options.outWidth > options.outHeight ? options.outHeight : options.outWidth;
				int sampleSize = 1;
				while (min > 115)
				{
					sampleSize *= 2;
					min /= 2;
				}
				options.inSampleSize = sampleSize;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = false;

				// The sampled bitmap is then scaled to exactly the clip size.
				return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath, options), w, h, true);
			}

			private Bitmap getVideoThumbnail(String filePath)
			{
				return (Build.VERSION.SDK_INT > 7) ? ThumbnailUtils.createVideoThumbnail(filePath, 3) : null;
			}
		}
	}

	/**
	 * Album list adapter over m_thumbsHolder; each row shows an icon, the album name and a button
	 * that opens the album.
	 */
	private class EfficientAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {return m_thumbsHolder.getThumbCount();}

		@Override
		public Object getItem(int position) {return position;}

		@Override
		public long getItemId(int position) {return position;}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.privacy_audit_applist_item, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.appIcon.setAdjustViewBounds(true);
				holder.appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.appName = (TextView) convertView.findViewById(R.id.app_name);
				convertView.findViewById(R.id.app_desc).setVisibility(TextView.GONE);
				holder.moreInfo = (Button) convertView.findViewById(R.id.more_info_arrow);
				// The button listener is attached only when the row is first inflated, with the
				// position it had then.
				holder.moreInfo.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						startPictureBrowserActivity(m_thumbsHolder.getUrl(position),
								m_thumbsHolder.getName(position));
					}
				});
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The device's own media album gets the phone icon and every other album the albums
			// icon.
			if (SyncCommunications.getDeviceMediaUrl().equals(m_thumbsHolder.getUrl(position)))
			{
				holder.appIcon.setImageResource(R.drawable.sync_my_phone);
			}
			else
			{
				holder.appIcon.setImageResource(R.drawable.sync_my_albums);
			}
			holder.appName.setText(m_thumbsHolder.getName(position));
			holder.moreInfo.setVisibility(Button.VISIBLE);

			return convertView;
		}

		private class ViewHolder
		{
			ImageView appIcon;
			TextView  appName;
			Button   moreInfo;
		}
	}

	// ORIENTATION MONITORING //////////////////////////////////////

	private void enableOrientationEventListener()
	{
		// Created once; a later call only re-enables it.
		if (m_OrientationEventListener == null)
		{
			m_OrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
			{
				public void onOrientationChanged(int angle)
				{
					// Sensor events arrive often, so work is done only when the display rotation
					// value actually changes.
					int orientation = getWindowManager().getDefaultDisplay().getOrientation();
					if (orientation != m_orientation)
					{
						m_orientation = orientation;
						// The devices grid is filled only when connected, so resizing is skipped
						// otherwise.
						if (isConnected() == true)
						{
							resizeDevicesGrid();
						}
					}
				}
			};
		}

		if (m_OrientationEventListener.canDetectOrientation())
		{
			m_OrientationEventListener.enable();
		}
		else
		{
			// Without orientation support the listener is discarded, and disable has nothing to
			// stop later.
			m_OrientationEventListener = null;
		}
	}

	private void disableOrientationEventListener()
	{
		if (m_OrientationEventListener != null)
		{
			m_OrientationEventListener.disable();
			m_OrientationEventListener = null;
		}
	}

	/**
	 * Adapter for the fixed grids built from GalleryItem lists.
	 */
	private class StaticGalleryAdapter extends BaseAdapter
	{
		ArrayList<GalleryItem> m_list = null;

		public StaticGalleryAdapter(ArrayList<GalleryItem> list)
		{
			m_list = list;
		}

		@Override
		public int getCount()
		{
			return m_list == null ? 0 : m_list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.new_sync_gallery_item, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.sgiImage);
				holder.textView = (TextView) convertView.findViewById(R.id.sgiLabel);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			GalleryItem gi = m_list.get(position);
			try
			{
				// Label, URL and icon are stored on the holder because the grid click listeners
				// read them from the clicked view's tag.
				holder.deviceLabel = gi.text;
				holder.deviceUrl = gi.deviceUrl;
				holder.deviceIconId = gi.imageId;
				holder.textView.setText(gi.text);
				holder.imageView.setImageResource(gi.imageId);
			}
			catch (RuntimeException e)
			{
				throw e;
			}

			return convertView;
		}
	}

	/**
	 * Turns a server icon id into a drawable resource by name, adding one to the number: "2" looks
	 * up ic_sync_3; a non-numeric id or a missing resource keeps the web archive icon.
	 */
	private int mapDeviceIcon(String deviceIconId)
	{
		int i = R.drawable.sync_web_archive;
		try
		{
			String iconName = String.format("ic_sync_%s", Integer.parseInt(deviceIconId) + 1);
			i = R.drawable.class.getField(iconName).getInt(null);
		}
		catch (Exception e)
		{
		}
		return i;
	}

	private void uploadCurrentMedia()
	{
		new ScanBeforeUploadTask(this).execute();
	}

	/**
	 * Removes old files from the remote file cache at most once per interval, recording the last
	 * cleanup time in preferences, while an indeterminate progress dialog is shown.
	 */
	private class ClearServerCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog m_dialog = null;
		Activity m_activity;

		public ClearServerCacheTask(Activity activity)
		{
			m_activity = activity;
		}

		@Override
		protected void onPreExecute()
		{
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.loading), true);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// At most every 7 hours, remove cached remote files older than a week
				long nowTime = new Date().getTime();
				long lastCleanup = AppPreferences.getLongPreference(m_activity, "PREF_SYNC_CACHE_LAST_CLEANUP");
				// A stored time more than 25200000 ms before now makes the cleanup due; a recent
				// one skips it.
				if (lastCleanup < nowTime - 25200000L)
				{
					SyncCommunications.clearRemoteFileCacheFolder(604800000L);
					AppPreferences.setLongPreference(m_activity, "PREF_SYNC_CACHE_LAST_CLEANUP", nowTime);
				}
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Exception while clearing remote file cache folder: " + e.getClass().getName());
			}
			// Always true; errors are only logged.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				// Dismissal is guarded because the dialog may be gone or no longer attached.
				if (m_dialog != null)
				{
					m_dialog.dismiss();
				}
			}
			catch (Exception e)
			{
				Log.e("WebrootSecurity", "Exception dismissing a progress dialog: " + e.getClass().getName());
			}
		}
	}

	/**
	 * Filter handed to addMediaFileRecursively; returns true when a path should go into the set.
	 */
	private interface IValidFile
	{
		boolean validateFile(String filePath);
	}

	// Pin code related stuff

	private final int PIN_ENTRY_DIALOG = 1;

	/**
	 * Shows the PIN dialog when a PIN hash is set and the last successful entry is older than
	 * 300000 ms; otherwise refreshes at once.
	 */
	private void checkPinCodeAndRefreshUI()
	{
		boolean askForPin = false;

		if (PinEntryDialogController.verifiedWithinMs(this, 300000L) == false
		&&  PinEntryDialogController.getPinHash(this).length() > 0)
		{
			askForPin = true;
		}

		if (askForPin) 
		{
            // The delegate is created lazily and reused, because onCreateDialog needs it when the
            // dialog is first built.
            if (delegate == null)
            {
                delegate = new MyPinEntryDelegate(this);
            }
            delegate.setMode(PinEntryDialogController.Mode.VERIFY);
            // showDialog builds the dialog once through onCreateDialog and calls onPrepareDialog
            // each time it is shown.
            showDialog(PIN_ENTRY_DIALOG);
        }
        else
        {
        	refreshUI();
        }
	}

    private MyPinEntryDelegate delegate = null;
    /**
     * Handles PIN results: a correct PIN closes the dialog and refreshes, a wrong one closes the
     * activity.
     */
    private class MyPinEntryDelegate extends PinEntryDialogController.PinEntryDelegate
    {
        Context mContext;

        public MyPinEntryDelegate(Context context)
        {
            mContext = context;
        }

        @Override
        protected void onCreatePinSuccess()
        {
        }
        
        @Override
        protected void onCreatePinFailure()
        {
        }
        
        @Override
        protected void onEnterPinSuccess()
        {
        	Toast.makeText(mContext, R.string.sync_pin_code_correct, Toast.LENGTH_SHORT).show();
            dismissDialog(PIN_ENTRY_DIALOG);
            refreshUI();
        }

        @Override
        protected void onEnterPinFailure()
        {
        	Toast.makeText(mContext, R.string.sync_pin_code_incorrect, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns null until a delegate exists, so showDialog is only called after
     * checkPinCodeAndRefreshUI sets one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog pinDialog = null;
        if (delegate != null)
        {
            pinDialog = PinEntryDialogController.createPinEntryDialog(this, delegate,
            															4);
            pinDialog.setTitle(R.string.sync_preferences_pin_code_title);
            // Cancelling PIN entry closes the activity, leaving no way past the check.
            pinDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener()
            		{
            			public void onCancel(DialogInterface dialog)
            			{
		                    finish();
            			}
            		});
        }
        return pinDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id)
        {
            case PIN_ENTRY_DIALOG:
                {
                    // Resets the delegate before each showing so input from an earlier attempt is
                    // not reused.
                    delegate.reset();
                    break;
                }    
        }
    }
}
