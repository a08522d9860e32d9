/*
 * Runs the antivirus screen. It starts scans and quarantines, follows their progress through
 * scanner and quarantine callbacks, and shows an idle, progress or results layout. refreshState()
 * picks the layout from the engine's running flags and the static cancelRequested flag, which
 * listeners and the complete task set before refreshing. Scanner and quarantine callbacks may
 * arrive on other threads, so they store progress in fields and post tasks to the UI handler.
 * uninstallApp() and quarantineFailure() block their calling thread on a lock until a UI-thread
 * callback or a dialog answer wakes them, so the quarantine must not call them on the UI thread.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineDelegate;
import com.obdator.engine.QuarantineItem;
import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;
import com.obdator.security.AppStateManager.AppState;
import com.obdator.security.ButtonWithBadge.CalloutColor;
import com.obdator.security.full.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Key activity class for the Antivirus category
 * 
 */
public class NewAvProtectionActivity extends BaseActivity implements View.OnClickListener, QuarantineDelegate,
		ScannerListener {

  /**
   * Static, so every instance and every static listener class share it. When it is true and
   * neither a scan nor a quarantine runs, refreshState() shows the results layout. Back, Finish
   * and the top band set it to false to return to the idle layout.
   */
  static boolean cancelRequested = false;

  // Signalled when the uninstall activity returns
  private static Object uninstallLock = new Object();

  /**
   * A single instance serves the top band each time setBreadCrumb() configures it. It decides what
   * to do from cancelRequested when clicked.
   */
  private final View.OnClickListener backClickListener = new BackClickListener(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.new_antivirus_main);

    // Bands get their labels here, with a last-scan text of never. showIdleState() later sets
    // their failed state and the stored scan time.
    initBands();
    initButtonBar();

    // The progress widgets are kept in fields because the posted progress tasks and the callbacks
    // update them outside this method.
    progressBar = (ProgressBar) findViewById(R.id.antivirusProgressBar);
    progressText = (TextView) findViewById(R.id.antivirusProgressText);
    progressTitle = (TextView) findViewById(R.id.antivirusProgressTitle);
    cancelScanButton = (Button) findViewById(R.id.antivirusCancelScanButton);

    // Scan and Rescan both start a scan. View threats opens the results layout. The remediation
    // button opens NewRemediationActivity.
    findViewById(R.id.avMainScanButton).setOnClickListener(new ScanButtonListener(this));
    findViewById(R.id.avMainRescanButton).setOnClickListener(new RescanButtonListener(this));
    cancelScanButton.setOnClickListener(new CancelScanListener(this));
    findViewById(R.id.avMainRemoveThreatsButton).setOnClickListener(new RemoveThreatsListener(this));
    findViewById(R.id.avMainViewThreatsButton).setOnClickListener(new ViewThreatsListener(this));
    findViewById(R.id.avMainFixButton).setOnClickListener(createActivityStartListener(NewRemediationActivity.class));
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Returning from the uninstall screen resumes this activity, so every thread waiting on an
    // uninstall is woken here, even if no result was delivered; a quarantine that the intent
    // starts below is not woken before its own uninstall screen returns.
    notifyUninstallWaiters(true);

    // Runs any action the launching intent carries. handleIntent() removes the extra, so a later
    // resume does not run the same action again.
    handleIntent(getIntent());

    // Receive the events of a running quarantine.
    Quarantine.setQuarantineDelegate(this);

    // A scan that began while this screen was away is joined again, because onPause() removed the
    // listener.
    if (Scanner.scanInProgress()) {
      cancelScanButton.setVisibility(View.VISIBLE);
      Scanner.addScannerListener(this);
    }

    refreshState();
  }

  @Override
  protected void onPause() {

    synchronized (pauseLock) {
      pauseLock.notify();
    }
    // Undo the listener registrations made in onResume().
    Scanner.removeScannerListener(this);

    // The delegate is cleared only while it is still this instance, so another instance that
    // registered since then keeps receiving quarantine events.
    if (Quarantine.getQuarantineDelegate() == this) {
      Quarantine.setQuarantineDelegate((QuarantineDelegate) null);
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // A failure question still open when the screen goes is answered "no", as when its dialog
    // cannot be shown, so the quarantine thread does not wait for ever.
    synchronized (failureLock) {
      if (!failureAnswered) {
        continueAfterFailure = false;
        failureAnswered = true;
        failureLock.notify();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // startQuarantineFromExtras() reads getIntent(), so it must be the new intent.
    setIntent(intent);
    // handleIntent() runs here. The onResume() that follows finds the action extra already removed
    // and does nothing more with it.
    handleIntent(intent);
    super.onNewIntent(intent);
  }

  /**
   * The int extra "action" selects the action. 0 starts a scan, 1 quarantines every found threat,
   * 2 quarantines the packages and files named in the extras, and 3 opens the results layout. Any
   * other value does nothing, but the extra is still removed.
   */
  private void handleIntent(Intent intent) {
    if (intent != null) {
      if (intent.hasExtra("action")) {
        switch (intent.getExtras().getInt("action")) {
          case 0:
            startScan();
            break;
          case 1:
            quarantineAll();
            break;
          case 2:
            startQuarantineFromExtras();
            break;
          case 3:
            cancelRequested = true; // show results of last scan
            showResultsState();
            break;
          default:
            break;
        }
        intent.removeExtra("action");
      }
    }
  }

  /**
   * Asks the scanner to stop and shows the cancel notice in the progress text. It also sets
   * cancelRequested, so once no scan is in progress refreshState() lands on the results layout.
   * While the scan still runs, the progress box stays.
   */
  final void requestCancel() {
    Flurry.onEvent("Antivirus: User Initiated Scan");
    Scanner.cancelScan();
    progressText.setText(R.string.av_cancel_requested);
    cancelRequested = true;
    refreshState();
  }

  /*
   * Sets the state of all the screen's widgets from the current scan, quarantine and results state.
   */
  final void refreshState() {
    // Every layout starts hidden. Each show method then makes visible only the boxes it needs.
    hideAllBoxes();

    // The order sets priority: a running scan beats a running quarantine, which beats the results
    // flag. Otherwise the idle layout shows.
    if (Scanner.scanInProgress()) {
      showScanningProgress();
    } else if (Quarantine.quarantineInProgress()) {
      showQueuedProgress();
    } else if (cancelRequested) {
      showResultsState();
    } else {
      showIdleState();
    }
  }

  final void hideAllBoxes() {
    findViewById(R.id.avMainStatusBand).setVisibility(View.GONE);
    findViewById(R.id.avMainNormalBox).setVisibility(View.GONE);
    findViewById(R.id.avMainCriticalBox).setVisibility(View.GONE);
    findViewById(R.id.avMainProgressBox).setVisibility(View.GONE);
    findViewById(R.id.avMainNormalResultsBox).setVisibility(View.GONE);
    findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.GONE);
    findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.GONE);
    findViewById(R.id.avMainResultsButton).setVisibility(View.GONE);
    findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isHandled;

    // Only the first event of a Back press is taken here, so holding the key cannot step back more
    // than once. Back on any other layout goes to the default handling.
    if (cancelRequested && (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
      // the Back button was pressed at the results screen
      cancelRequested = false;
      refreshState();
      isHandled = true;
    } else {
      isHandled = super.onKeyDown(keyCode, event);
    }
    return isHandled;
  }

  private void setBreadCrumb(boolean mainPage) {
    // The main page shows the antivirus label, while progress and results show the scan label. The
    // back handler is the same in both cases.
    int sublabelId = mainPage ? R.string.av_bread_crumb : R.string.av_scan_bread_crumb;
    ((CustomLayouts.BreadCrumbs) findViewById(R.id.avMainTopBand)).setParameters(sublabelId, R.string.back,
        R.drawable.ic_menu_back, backClickListener);
  }

  private void showNormalResultsRes(int titleId, int detailsId) {
    String details = getString(detailsId);
    showNormalResults(titleId, details);
  }

  private void showNormalResults(int titleId, String details) {
    ((TextView) findViewById(R.id.avMainNormalResultsTitle)).setText(titleId);
    ((TextView) findViewById(R.id.avMainNormalResultsDetails)).setText(details);
  }

  private void showLastScanRes(int lastScanDetails) {
    showLastScan(getString(lastScanDetails));
  }

  private void showLastScan(String lastScanDetails) {
    ((CustomLayouts.AntivirusBand) findViewById(R.id.avMainLastScanBand)).setParameters(
        getString(R.string.av_last_scan_label), lastScanDetails);
  }

  /**
   * Marks the band as failed or not, using the given callout color. Returns 1 when it is failed
   * and 0 otherwise.
   */
  private int setBandState(int id, boolean enable, CalloutColor color) {
    ((CustomLayouts.AntivirusBand) findViewById(id)).setFailed(enable, color);
    return enable ? 1 : 0;
  }

  /**
   * Shields and auto update get on/off texts, and the unknown-sources and USB-debug audits get
   * safe/unsafe texts. Each band's text is chosen later by its state.
   */
  private void initBands() {

    showLastScanRes(R.string.av_never);
    setBandState(R.id.avMainLastScanBand, false, null);

    ((CustomLayouts.AntivirusBand) findViewById(R.id.avMainShieldsBand)).setParameters(R.string.av_shields_label,
        R.string.on, R.string.off);
    ((CustomLayouts.AntivirusBand) findViewById(R.id.avMainAutoUpdateBand)).setParameters(
        R.string.av_auto_update_label, R.string.on, R.string.off);
    ((CustomLayouts.AntivirusBand) findViewById(R.id.avMainUnksrcBand)).setParameters(R.string.av_unksrc_label,
        R.string.av_safe, R.string.av_unsafe);
    ((CustomLayouts.AntivirusBand) findViewById(R.id.avMainUsbdbgBand)).setParameters(R.string.av_usbdbg_label,
        R.string.av_safe, R.string.av_unsafe);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.av_btn_more);
    // Item ids 1 and 2 are the ids onContextItemSelected() switches on.
    menu.add(0, 1, 0, R.string.av_btn_ignored_threats);
    menu.add(0, 2, 0, R.string.av_btn_help);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean bHandled = true;

    // Id 1 opens the ignored threats list and id 2 shows help. Any other item is reported as not
    // handled.
    switch (menuItem.getItemId()) {
      case 1:
        Intent qvIntent = new Intent(getApplicationContext(), NewIgnoreListViewActivity.class);
        startActivity(qvIntent);
        break;
      case 2:
        showHelp();
        break;
      default:
        bHandled = false;
    }

    return bHandled ? true : false;
  }

  private void initButtonBar() {
    CustomLayouts.ButtonBar bar = (CustomLayouts.ButtonBar) findViewById(R.id.avMainButtonBar);
    // Fills slots 1 to 4 of the bar; showIdleState() later puts badges on slots 1 and 2. The view
    // returned for slot 4 is registered for the context menu, so MoreListener's openContextMenu()
    // call has a menu to open.
    bar.setParameters(1, R.string.av_btn_shields, new ShieldsListener(this));
    bar.setParameters(2, R.string.av_btn_schedule, new ScheduleListener(this));
    bar.setParameters(3, R.string.av_btn_quarantine, createActivityStartListener(NewQuarantineListViewActivity.class));
    registerForContextMenu(bar.setParameters(4, R.string.av_btn_more, new MoreListener(this)));
  }

  /**
   * Scanning and quarantining share the progress box. Only the title text, set by startScan() or
   * quarantineAll(), tells them apart.
   */
  private void showScanningProgress() {
    setBreadCrumb(false);
    findViewById(R.id.avMainProgressBox).setVisibility(View.VISIBLE);
    findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
  }

  private void showQueuedProgress() {
    setBreadCrumb(false);
    findViewById(R.id.avMainProgressBox).setVisibility(View.VISIBLE);
    findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
  }

  final void showResultsState() {
    setBreadCrumb(false);

    // The total is the antivirus count plus the PUA count. For example, 2 and 1 give 3, a red icon
    // and the formatted found text with 3. 0 and 1 give a yellow icon and the one-threat text. A
    // total of 0 shows the normal results box with a Finish button instead.
    int count = AppStateManager.getAntivirusThreatCount(this) + AppStateManager.getPUAThreatCount(getApplicationContext());
    if (count < 1) {
      findViewById(R.id.avMainNormalResultsBox).setVisibility(View.VISIBLE);
      // The same results button is reused: each call replaces its text and listener, with Finish
      // here and Remove all below.
      Button finishThreatsBtn = (Button) findViewById(R.id.avMainResultsButton);
      finishThreatsBtn.setText(R.string.av_finish_btn_text);
      finishThreatsBtn.setVisibility(View.VISIBLE);
      finishThreatsBtn.setOnClickListener(new FinishListener(this));
    } else {
      findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.VISIBLE);
      CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.avMainStatusBand);
      int statusIcon = AppStateManager.getAntivirusThreatCount(this) > 0 ? R.drawable.statusred : R.drawable.statusyellow;
      if (count > 1) {
        statusBand.setParameters(statusIcon, R.string.av_scan_complete,
            String.format(getString(R.string.av_FMT_threats_found), count));
      } else {
        statusBand.setParameters(statusIcon, R.string.av_scan_complete, R.string.av_one_threat_found);
      }

      statusBand.setVisibility(View.VISIBLE);

      Button removeThreatsBtn = (Button) findViewById(R.id.avMainResultsButton);
      removeThreatsBtn.setText(R.string.av_remove_all_threats_btn_text);
      removeThreatsBtn.setVisibility(View.VISIBLE);
      removeThreatsBtn.setOnClickListener(new RemoveAllListener(this));
      // The lists are rebuilt on every call so the rows match the current found lists.
      populateThreatLists();
    }
  }

  // Opens the details screen for the threat stored in the button's tag.
  public void onButtonClickHandler(View v) {
    Button button = (Button) v;
    if (button != null) {
      // The threat goes to the details screen through its static setItem(), not through the
      // intent. onActivityResult() reads it back with getItem() for result codes 1 and 2.
      MalwareFoundItem item = (MalwareFoundItem) button.getTag();
      NewScanResultsItemDetailsActivity.setItem(item);
      Intent act = new Intent(getApplicationContext(), NewScanResultsItemDetailsActivity.class);
      // uninstallApp() also uses request code 1, so the return of this screen also reaches
      // notifyUninstallWaiters(false).
      startActivityForResult(act, 1);
    }
  }

  @Override
  public void onClick(View v) {
    // Clicks come either from a row's arrow button or from a whole row, since
    // populateThreatLists() sets this as each row's click listener.
    if (v instanceof Button) {
      onButtonClickHandler(v);
    } else {
      // for a malware item row, use its arrow button
      Button button = (Button) v.findViewById(R.id.threatArrowButton);
      if (null != button) {
        onButtonClickHandler(button);
      }
    }
  }

  private String fileNameFrom(String path) {
    // Takes the text after the last slash: "/sdcard/dl/x.apk" gives "x.apk". A path with no slash
    // comes back whole, because lastIndexOf gives -1 and the substring starts at 0.
    return path.substring(path.lastIndexOf('/') + 1, path.length());
  }

  /**
   * true wakes every thread waiting in uninstallApp(), and false wakes just one.
   */
  private void notifyUninstallWaiters(boolean bCallNotifyAll) {
    try {
      if (bCallNotifyAll) {
        synchronized (uninstallLock) {
          uninstallLock.notifyAll();
        }
      } else {
        synchronized (uninstallLock) {
          uninstallLock.notify();
        }
      }
    } catch (IllegalMonitorStateException unexpectedException) {
      // Not expected since the lock is held; ignored so the app does not crash.
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code and result code are checked separately. A return with request code 1 both wakes
    // an uninstall waiter and has its result code handled below.
    if (requestCode == 123) {
      WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
    } else if (requestCode == 1) {
      // the uninstall activity returned; wake the waiting quarantine thread
      Log.d("WebrootSecurity", "Sending an uninstall activity signal...");
      notifyUninstallWaiters(false);
    }

    // result codes of the threat details screen
    if (resultCode == 1) {
      // Result 1 quarantines the single item the details screen showed. The static holder is
      // cleared once the item is in the list.
      progress = 0;
      statusText = "Starting quarantine";
      progressTitle.setText(R.string.av_quarantining);
      Flurry.onEvent("Antivirus: User Initiated Quarantine");
      ArrayList<MalwareFoundItem> val = new ArrayList<MalwareFoundItem>();
      val.add(NewScanResultsItemDetailsActivity.getItem());
      NewScanResultsItemDetailsActivity.setItem((MalwareFoundItem) null);
      Quarantine.startQuarantine(this, this, val);
      refreshState();

    } else if (resultCode == 2) {
      // Result 2 removes the item from its found list without quarantining it, by package name for
      // an app or by path for a file. Any other item type changes no list.
      MalwareFoundItem item = NewScanResultsItemDetailsActivity.getItem();
      if (item instanceof MalwareFoundItemApp) {
        MalwareFoundItemApp appThreat = (MalwareFoundItemApp) item;
        MalwareFoundAppList.removePackage(this, appThreat.getPackageName());
      } else if (item instanceof MalwareFoundItemFile) {
        MalwareFoundItemFile file = (MalwareFoundItemFile) item;
        MalwareFoundFileList.removeFile(this, file.getFilePath());
      }
      refreshState();
    } else if (resultCode == 4) {
      // Result 4 only refreshes the screen.
      refreshState();
    }

  }

  private void populateThreatLists()
  {
    CustomLayouts.ThreatItem row;

    // Update the app list.
    LinearLayout appList = (LinearLayout) findViewById(R.id.avMainCriticalResultsAppsBox);
    // Child 0 of each box is kept and every later row is removed, so rebuilding does not add rows
    // twice.
    if (appList.getChildCount() > 1)
      appList.removeViewsInLayout(1, appList.getChildCount() - 1);

    if (MalwareFoundAppList.size(this) > 0) {
      findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.VISIBLE);
      for (int i = 0; i < MalwareFoundAppList.size(this); i++) {
        // An app entry that throws NullPointerException while its row is built is left out, and
        // the loop goes on with the next entry.
        try {
          row = new CustomLayouts.ThreatItem(appList.getContext());
          MalwareFoundItemApp avi = MalwareFoundAppList.get(this, i);
          row.setOnClickListener(this);
          row.setClickable(true);
          row.setParameters(avi.getIcon(), avi.getDisplayName(), avi.getPackageName(), avi);

          row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
              LinearLayout.LayoutParams.FILL_PARENT));
          appList.addView(row);
        } catch (NullPointerException npe) {
          // skip this entry
        }
      }
    } else {
      findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.GONE);
    }

    // Update the file list.
    LinearLayout filesList = (LinearLayout) findViewById(R.id.avMainCriticalResultsFilesBox);

    if (filesList.getChildCount() > 1)
      filesList.removeViewsInLayout(1, filesList.getChildCount() - 1);

    if (MalwareFoundFileList.size(this) > 0) {
      findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.VISIBLE);
      for (int i = 0; i < MalwareFoundFileList.size(this); i++) {
        row = new CustomLayouts.ThreatItem(filesList.getContext());
        MalwareFoundItemFile fti = MalwareFoundFileList.get(this, i);
        row.setOnClickListener(this);
        row.setClickable(true);
        // File rows show only the file name, with no icon and no second line. shortenPath() cuts
        // the name to about 46 characters.
        row.setParameters(null, shortenPath(fileNameFrom(fti.getFilePath()), 46), null, fti);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
        filesList.addView(row);
        row.setVisibility(View.VISIBLE);
      }
    } else {
      findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.GONE);
    }
  }

  /**
   * Keeps the start and end of a long name around four dots. For desiredLength 46 and a
   * 60-character name, each side keeps 46 / 2 - 2 = 21 characters: indexes 0 to 20 and 39 to 59,
   * giving 21 + 4 + 21 = 46. Names no longer than desiredLength, and any name when desiredLength
   * is 8 or less, come back unchanged.
   */
  private String shortenPath(String fileName, int desiredLength) {
    StringBuilder newFileName = new StringBuilder();
    int length = fileName.length();
    int leftSubstringEnd = 0, rightSubstringStart = 0;

    // only names longer than the desired length are shortened, and only for a sensible desired length
    if ((length > desiredLength) && (desiredLength > 8)) {
      // keep the start and the end of the name around the ellipsis
      leftSubstringEnd =
          (desiredLength / 2) - 2; /* 2 per side for the inserted ellipsis */
      rightSubstringStart = (length - leftSubstringEnd);

      newFileName.append(fileName.substring(0, leftSubstringEnd));

      newFileName.append("....");

      newFileName.append(fileName.substring(rightSubstringStart, length));
    } else {
      newFileName.append(fileName);
    }

    return newFileName.toString();
  }

  // when we want to show the scan button
  private void showIdleState() {
    // Red when antivirus threats are listed; otherwise Yellow when PUA threats or antivirus issues
    // exist; otherwise Green. Only the no-threat branch updates the bands, the badges and the
    // remediation button.
    AppState statusLevel = AppState.Green;
    int titleRes;

    setBreadCrumb(true);
    findViewById(R.id.avMainButtonBar).setVisibility(View.VISIBLE);

    if (AppStateManager.getAntivirusThreatCount(this) > 0) {
      statusLevel = AppState.Red;
      findViewById(R.id.avMainCriticalBox).setVisibility(View.VISIBLE);
      titleRes = R.string.av_status_ok;
    } else if (AppStateManager.getPUAThreatCount(this) > 0) {
      statusLevel = AppState.Yellow;
      findViewById(R.id.avMainCriticalBox).setVisibility(View.VISIBLE);
      titleRes = R.string.av_status_ok;
    } else {
      findViewById(R.id.avMainNormalBox).setVisibility(View.VISIBLE);
      if (AppStateManager.getAntivirusIssuesCount(this) > 0) {
        statusLevel = AppState.Yellow;
      }
      long lastScan = AppPreferences.getLongPreference(this, "last_scan");
      // A stored time of 0 or less counts as never scanned.
      if (lastScan > 0) {
        showLastScan(formatLastScanTime(lastScan));
        if (AppStateManager.isDefOutOfDate(this)) {
          titleRes = R.string.antivirus_status_out_of_date;
        } else {
          titleRes = R.string.av_status_ok;
        }

      } else {
        showLastScanRes(R.string.av_never);
        titleRes = R.string.antivirus_status_never;
      }

      int shieldCount = countIssues(this);
      setBandState(R.id.avMainShieldsBand, shieldCount > 0, CalloutColor.Yellow);
      setBandState(R.id.avMainAutoUpdateBand, isScheduledScanOff(), CalloutColor.Yellow);
      // cmdBar0 is 1 when scheduled scanning is off. cmdBar1 shows the remediation button when a
      // shield issue, the schedule or a failed audit band needs attention. For example,
      // shieldCount 0 with the schedule on still shows it when the USB-debug audit fails.
      int cmdBar0 = isScheduledScanOff() ? 1 : 0;
      // whether the fix button is shown
      int cmdBar1 = (shieldCount + cmdBar0 > 0) ? 1 : 0;

      if (isUnknownSourcesRisk()) {
        findViewById(R.id.avMainUnksrcBand).setVisibility(View.VISIBLE);
        boolean enableUnksrc = AppStateManager.settingsAuditUnksrcFailed(this);
        setBandState(R.id.avMainUnksrcBand, enableUnksrc, CalloutColor.Yellow);
        if (enableUnksrc) {
          cmdBar1 = 1;
        }
      } else {
        findViewById(R.id.avMainUnksrcBand).setVisibility(View.GONE);
      }
      if (isUsbDebugRisk()) {
        findViewById(R.id.avMainUsbdbgBand).setVisibility(View.VISIBLE);
        boolean enableUsbdbg = AppStateManager.settingsAuditUsbdbgFailed(this);
        setBandState(R.id.avMainUsbdbgBand, enableUsbdbg, CalloutColor.Yellow);
        cmdBar1 = enableUsbdbg ? 1 : cmdBar1;
      } else {
        findViewById(R.id.avMainUsbdbgBand).setVisibility(View.GONE);
      }

      // A count of 0 leaves the badge empty, and 3 shows "3". In this branch statusLevel is Green
      // or Yellow, so the badge is red only when it is Green.
      String shieldsMsg = shieldCount > 0 ? String.valueOf(shieldCount) : "";
      CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.avMainButtonBar);
      buttonBar.setCalloutBadge(1, shieldsMsg,
          statusLevel == AppState.Yellow ? CalloutColor.Yellow : CalloutColor.Red);

      String scheduleMsg = cmdBar0 > 0 ? String.valueOf(cmdBar0) : "";
      buttonBar.setCalloutBadge(2, scheduleMsg, CalloutColor.Yellow);

      findViewById(R.id.avMainFixButton).setVisibility(cmdBar1 != 0 ? View.VISIBLE : View.GONE);
    }

    int statusIcon;
    // The switch settles the title. Green always shows ok and Red always shows critical. Yellow
    // turns an ok title into warning but keeps the out-of-date or never text. So with no threats,
    // one issue and no stored scan, the title reads never with a yellow icon.
    switch (statusLevel) {
      case Green:
        titleRes = R.string.av_status_ok;
        statusIcon = R.drawable.statusgreen;
        break;
      case Yellow:
        if (titleRes == R.string.av_status_ok) {
          titleRes = R.string.av_status_warning;
          statusIcon = R.drawable.statusyellow;
        } else {
          statusIcon = R.drawable.statusyellow;
        }
        break;
      case Red:
        titleRes = R.string.av_status_critical;
        statusIcon = R.drawable.statusred;
        break;
      default:
        statusIcon = R.drawable.statusgreen;
    }

    CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.avMainStatusBand);
    statusBand.setParameters(statusIcon, R.string.av_title, titleRes);
    statusBand.setVisibility(View.VISIBLE);
  }

  /**
   * Compares the local year, month and day of month with now. Within the last hour the result is
   * in whole minutes: 150,000 ms ago divides to 2 minutes, and anything under 60,000 ms gives less
   * than a minute. Earlier today and yesterday show the time of day. Older times give over a
   * month, over a week, or the date.
   */
  private String formatLastScanTime(long timeMillis) {
    String dayFaceValue;
    Date now = new Date();
    Date then = new Date();

    // The time of the last scan
    then.setTime(timeMillis);

    if (then.getYear() == now.getYear() && then.getMonth() == now.getMonth() && then.getDate() == now.getDate()) {
      // today: minutes ago within the last hour, else the time of day
      long oneHourInMillis = 1000 * 60 * 60;

      if (timeMillis > (now.getTime() - oneHourInMillis)) {
        int minutes_ago = Math.round((now.getTime() - timeMillis) / (1000 * 60));

        if (minutes_ago <= 0) {
          dayFaceValue = getResources().getString(R.string.less_than_a_minute);
        } else if (minutes_ago == 1) {
          dayFaceValue = getResources().getString(R.string.minute_ago);
        } else {
          minutes_ago = Math.round((now.getTime() - timeMillis) / (1000 * 60));
          dayFaceValue = String.format(getResources().getString(R.string.minutes_ago), minutes_ago);
        }
      } else {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        String locTimeString = timeFormat.format(then);
        dayFaceValue = String.format(getResources().getString(R.string.today), locTimeString);
      }
    } else if (then.getYear() == now.getYear() && then.getMonth() == now.getMonth()
        && then.getDate() == now.getDate() - 1) {
      DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
      String locTimeString = timeFormat.format(then);

      dayFaceValue = String.format(getResources().getString(R.string.yesterday), locTimeString);
    } else if (timeMillis == 0) {
      dayFaceValue = getString(R.string.never);
    } else if (timeMillis < (now.getTime() - (1000L * 60 * 60 * 24 * 30))) {
      dayFaceValue = getString(R.string.over_a_month_ago);
    } else if (timeMillis < (now.getTime() - (1000L * 60 * 60 * 24 * 7))) {
      dayFaceValue = getString(R.string.over_a_week_ago);
    } else {
      java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
      dayFaceValue = dateFormat.format(then);
    }

    return dayFaceValue;
  }

  private boolean isUnknownSourcesRisk() {
    return AppStateManager.isShieldVisible_Unksrc(getApplicationContext());
  }

  private boolean isUsbDebugRisk() {
    return AppStateManager.isShieldVisible_Usbdbg(getApplicationContext());
  }

  private boolean isScheduledScanOff() {
    String sFrequency = AppPreferences.getStringPreference(this, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
    // a frequency of "0" means no scheduled scan
    return sFrequency.equals("0");
  }

  final void startScan() {
    // A scan needs a network connection. It runs in ScanService, started by intent, and this
    // screen only listens to it. Without a network an information dialog shows instead and no scan
    // starts.
    if (WebRequestHelper.isNetworkConnected(this)) {
      cancelScanButton.setVisibility(View.VISIBLE);

      progress = 0;
      statusText = "Starting scan";
      progressTitle.setText(R.string.av_scanning);
      Flurry.onEvent("Antivirus: User Initiated Scan");
      startService(new Intent(ScanService.ACTION_COMMAND_START_SCAN).setClass(this, ScanService.class));
      Scanner.addScannerListener(this);

      // refresh state here
      refreshState();
    } else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle(getResources().getString(R.string.info));
      alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

      TextView messageBox = new TextView(this);
      messageBox.setTextColor(Color.WHITE);
      messageBox.setTextSize(18);
      messageBox.setPadding(40, 0, 0, 20);
      messageBox.setText(R.string.scan_no_network);

      alertDialogBuilder.setView(messageBox);
      alertDialogBuilder.setPositiveButton(R.string.ok, null);
      // show() throws BadTokenException when the window is no longer valid; the dialog is then
      // just not shown.
      try {
        alertDialogBuilder.show();
      } catch (WindowManager.BadTokenException bte) {
        // No reason to crash.
      }
    }
  }

  private void startQuarantineFromExtras() {
    // Both extras must be present, since size() is called on each list. Each name is looked up in
    // the current found lists, and names no longer listed are left out.
    Bundle bundle = getIntent().getExtras();
    ArrayList<String> packs = bundle.getStringArrayList("packagesToQuarantine");
    ArrayList<String> files = bundle.getStringArrayList("filesToQuarantine");

    ArrayList<MalwareFoundItem> val = new ArrayList<MalwareFoundItem>();

    for (int i = 0; i < packs.size(); ++i) {
      MalwareFoundItemApp app = MalwareFoundAppList.getByPackageName(this, packs.get(i));
      if (app != null) {
        val.add(app);
      }
    }

    for (int i = 0; i < files.size(); ++i) {
      MalwareFoundItemFile f = MalwareFoundFileList.getByFilePath(this, files.get(i));
      if (f != null) {
        val.add(f);
      }
    }

    Quarantine.startQuarantine(this, this, val);
    refreshState();
  }

  final void quarantineAll() {
    cancelScanButton.setVisibility(View.GONE);
    progress = 0;
    statusText = "Starting quarantine";
    progressTitle.setText(R.string.av_quarantining);
    Flurry.onEvent("Antivirus: User Initiated Quarantine");
    ArrayList<MalwareFoundItem> val = new ArrayList<MalwareFoundItem>();

    // Apps go first, then files, each in list order.
    for (int i = 0; i < MalwareFoundAppList.size(this); ++i) {
      val.add(MalwareFoundAppList.get(this, i));
    }

    for (int i = 0; i < MalwareFoundFileList.size(this); ++i) {
      val.add(MalwareFoundFileList.get(this, i));
    }

    Quarantine.startQuarantine(this, this, val);
    refreshState();
  }

  /**
   * Any package the package manager cannot find counts as not installed.
   */
  private boolean isPackageInstalled(String appPackageName) {
    PackageManager packMan = getPackageManager();
    PackageInfo packageInfo = null;

    try {
      packageInfo = packMan.getPackageInfo(appPackageName, 0);
    } catch (PackageManager.NameNotFoundException nfe) {
      packageInfo = null;
    }

    return packageInfo != null;
  }

  /**
   * Launches the system uninstall screen, then blocks the calling thread until onActivityResult()
   * with request code 1 or onResume() notifies uninstallLock. It must not run on the UI thread,
   * which delivers those callbacks. Returns true only when the package is gone afterwards. If the
   * package is still installed, its quarantine copy, when not null, is deleted and false is returned.
   */
  @Override
  public boolean uninstallApp(MalwareFoundItemApp appToDelete, QuarantineItem handler) {
    boolean runQuarantine = false;
    Log.d("WebrootSecurity", String.format("Uninstalling app %s(%s)", appToDelete.getDisplayName(),
        appToDelete.getPackageName()));

    String packageName = appToDelete.getPackageName();

    // A package that is already gone skips the uninstall screen and goes straight to the success
    // branch below.
    if (this.isPackageInstalled(packageName)) {
      Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
      uninstallIntent.setData(Uri.fromParts("package", packageName, null));
      startActivityForResult(uninstallIntent, 1);

      // wait until onActivityResult() or onResume() signals the return of the uninstall activity
      Log.d("WebrootSecurity", "Waiting for an uninstall activity signal...");
      // This is a single wait with no loop: any notify on uninstallLock ends it, and so does an
      // interrupt, which is swallowed. Either way, the installed check below decides the outcome.
      try {
        synchronized (uninstallLock) {
          uninstallLock.wait();
        }
      } catch (InterruptedException e1) {
      }

      Log.d("WebrootSecurity", "Done waiting for the uninstall activity signal. Continue...");
    }

    // Check to see if the app is still installed.
    if (this.isPackageInstalled(packageName)) {
      // The app is still installed so the uninstall didn't succeed (user canceled maybe).
      Log.d("WebrootSecurity", String.format("Uninstall failed (or user cancelled uninstall) for app %s (%s)",
          appToDelete.getDisplayName(), appToDelete.getPackageName()));
      // The quarantine copy is deleted when the package is still installed after the uninstall
      // screen.
      if (null != handler)
        Quarantine.delete(handler);
    } else {
      // The app is not installed so the uninstall must have succeeded.
      Log.d("WebrootSecurity", String
          .format("Uninstall succeeeded for app %s (%s)", appToDelete.getDisplayName(), appToDelete.getPackageName()));
      // The category comes from the definition metadata when there is any, else it is
      // Unclassified.
      DefinitionMetadata defMetadata = appToDelete.getDefMetadata(this);
      DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;

      if (null != defMetadata) {
        category = defMetadata.getCategory();
      }

      MobilePortalActivities.threatQuarantinedActivity(this, appToDelete.getDisplayName(), appToDelete.getPackageName(), category);
      runQuarantine = true;
    }

    return runQuarantine;
  }

  // Counts the shield settings that need attention.
  private int countIssues(Context context) {
    // Adds one per shield that is off, plus one each for a shield issue and a shield warning, so
    // the result is 0 to 6. isActiveProtectionOff() is true exactly when this is above 0, so the
    // two must change together.
    int count = 0;
    if (!ActiveProtection.getInstallShieldEnabled(context)) {
      count = 1;
    }
    if (!ActiveProtection.getExecutionShieldEnabled(context)) {
      count++;
    }
    if (!ActiveProtection.getFileSystemShieldEnabled(context)) {
      count++;
    }
    if (AppStateManager.isSecureBrowsingTurnedOff(context)) {
      count++;
    }
    if (hasShieldIssue(context)) {
      count++;
    }
    return hasShieldWarning(context) ? count + 1 : count;
  }

  // A settings audit that is turned off
  private static boolean hasShieldIssue(Context context) {
    return AppStateManager.isShieldTurnedOff_Unksrc(context) || AppStateManager.isShieldTurnedOff_Usbdbg(context);
  }

  // A setting that the audits find unsafe
  private static boolean hasShieldWarning(Context context) {
    return AppStateManager.isFeatureUnsafe_Unksrc(context) || AppStateManager.isFeatureUnsafe_Usbdbg(context);
  }

  /**
   * Static, so other code can ask without this screen. It is true when any of the six conditions
   * that countIssues() adds up holds.
   */
  public static boolean isActiveProtectionOff(Context context) {
    return !ActiveProtection.getInstallShieldEnabled(context) || !ActiveProtection.getExecutionShieldEnabled(context)
        || !ActiveProtection.getFileSystemShieldEnabled(context) || AppStateManager.isSecureBrowsingTurnedOff(context)
        || hasShieldIssue(context) || hasShieldWarning(context);
  }

  @Override
  public void scanStarting() {
  }

  @Override
  public boolean defUpdateFailed(Exception e) {
    return true;
  }

  // Progress callbacks may come from another thread, so the UI updates are posted.

  @Override
  public void scanProgressUpdate(ScanProgressEventType stage, int overallProgress, String data) {
    // Runs on the scanner's calling thread. Only plain fields are written here; the widgets change
    // in UpdateStatusTask on the UI thread.
    progress = overallProgress;

    // The file and app stages add the current item when data is given. Stages not listed keep the
    // previous status text.
    switch (stage) {
      case UpdatingDefs:
        statusText = getString(R.string.scanner_scan_progress_updating_defs);
        break;
      case ScanningFiles:
        if (data == null) {
          statusText = getString(R.string.scanner_scan_progress_scanning_sd_card);
        } else {
          statusText = getString(R.string.scanner_scan_progress_scanning_sd_card) + ": " + data;
        }
        break;
      case ScanningInstalledApps:
        if (data == null) {
          statusText = getString(R.string.scanner_scan_progress_scanning_apps);
        } else {
          statusText = String.format(getString(R.string.scanner_scan_progress_scanning), data);
        }
        break;
      case ScanCanceled:
        statusText = getString(R.string.scanner_scan_progress_cancelled);
        break;
      default:
        break;
    }

    getHandler().post(updateStatusRunnable);
  }

  @Override
  public void fileScanned(String filePath, boolean isKnownMalware, String definitionName) {
  }

  @Override
  public void packageScanned(String packageName, boolean isKnownMalware, String definitionName) {
  }

  @Override
  public void scanComplete(int foundThreatCount, int foundDownloadCount, int foundRiskCount) {
    // progress is forced to 100 so the bar ends full. The posted complete task switches to the
    // results layout.
    statusText = getString(R.string.scanner_scan_progress_complete);
    progress = 100;
    getHandler().post(completeRunnable);
  }

  /**
   * Called before each app and after each file the quarantine handles.
   */
  @Override
  public void quarantineProgressUpdate(MalwareFoundType itemType, String name, int value) {
    // The quarantine reports its own progress value. The task posted here sets only the bar, not
    // the status text.
    progressValue = value;
    getHandler().post(updateProgressRunnable);
    WebrootNotificationManager.refreshNotification(this);
    // Each reported item is logged, and files are also recorded, from the quarantine's calling
    // thread.
    onItemQuarantined(itemType, name);
  }

  @Override
  public void quarantineComplete(int failures) {
    // The same complete task ends both a scan and a quarantine on the results layout.
    getHandler().post(completeRunnable);
  }

  /**
   * Created during construction and reused for every post, so repeated posts queue the same task
   * objects.
   */
  private Runnable updateProgressRunnable = new UpdateProgressTask(this);
  private Runnable failureRunnable = new FailureTask(this);
  private Runnable updateStatusRunnable = new UpdateStatusTask(this);
  private Runnable completeRunnable = new CompleteTask(this);

  private Button cancelScanButton;
  /**
   * Package-visible so the static task classes can update them.
   */
  ProgressBar progressBar;
  TextView progressText;
  private TextView progressTitle;

  @Override
  public void quarantineStart() {
    Flurry.onEvent("Antivirus: User Initiated Quarantine");
  }

  /**
   * Installed apps are logged by label, or "Unknown" when the package can no longer be found.
   * Files take their definition category from the quarantine entry with the same original path,
   * ignoring case. Unclassified is used when no entry matches or it has no metadata. Only files are
   * recorded here; uninstallApp() records apps.
   */
  private void onItemQuarantined(MalwareFoundType itemType, String name) {
    String fileName = "";
    String displayName = "";
    HashMap<String, String> eventArgs = new HashMap<String, String>();
    if (MalwareFoundType.InstalledApp == itemType) {
      displayName = "Unknown";
      try {
        displayName =
            (String) getPackageManager().getApplicationLabel(
                getPackageManager().getApplicationInfo(name, 0));
      } catch (PackageManager.NameNotFoundException nnfe) {
        // keep "Unknown"
      }
    } else {
      DefinitionCategoryEnum defCategory = DefinitionCategoryEnum.Unclassified;
      fileName = name;
      // Stops at the first entry whose original path matches.
      for (int i = 0; i < Quarantine.size(); ++i) {
        QuarantineItem th = Quarantine.get(i);
        if (th != null && name.equalsIgnoreCase(th.getOriginalFilePath())) {
          if (th.getDefMetadata(this) != null) {
            defCategory = th.getDefMetadata(this).getCategory();
          }
          break;
        }
      }
      MobilePortalActivities.threatQuarantinedActivity(this, fileName, null, defCategory);
    }

    // The event always carries all four keys. fileName holds the name only for File and
    // packageName only for InstalledApp; otherwise each is empty.
    eventArgs.put("itemType", itemType.name());
    eventArgs.put("fileName", (itemType == MalwareFoundType.File) ? name : "");
    eventArgs.put("packageName", (itemType == MalwareFoundType.InstalledApp) ? name : "");
    eventArgs.put("displayName", displayName);
    Flurry.onEvent("Antivirus: Item Quarantined", eventArgs);
  }

  /**
   * Blocks the calling thread until the failure task or onDestroy() answers, then returns
   * continueAfterFailure as it stands. It must not be called on the UI thread, which runs the
   * posted failure task.
   */
  @Override
  public boolean quarantineFailure(MalwareFoundItem item, Exception e) {
    // FailureTask reads this to word its question for an app or a file.
    failedItem = item;

    // The failure handler asks the user how to continue on the UI thread; wait for the answer.
    continueAfterFailure = true;
    // The default is stored before posting, so an answer the failure task stores cannot be
    // overwritten afterwards. The flag lets an answer given before the wait below still count.
    failureAnswered = false;
    getHandler().post(failureRunnable);

    if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
      Flurry.onError("Antivirus: Quarantine App Failure", e.getMessage(), e.getClass().getName());
    } else {
      Flurry.onError("Antivirus: Quarantine File Failure", e.getMessage(), e.getClass().getName());
    }

    synchronized (failureLock) {
      try {
        // The loop rechecks the flag, so an answer stored before this thread reaches wait(), or a
        // spurious wakeup, is handled. An interrupt ends the wait and returns the current value,
        // which is true unless an answer changed it.
        while (!failureAnswered) {
          failureLock.wait();
        }
      } catch (InterruptedException e1) {
      }
    }
    return continueAfterFailure;
  }

  MalwareFoundItem failedItem;

  /**
   * Guards failureAnswered between quarantineFailure(), FailureTask and onDestroy().
   */
  Object failureLock = new Object();
  /**
   * Starts true, so onDestroy() has no question to answer before the first failure.
   */
  boolean failureAnswered = true;
  boolean continueAfterFailure = true;

  /**
   * statusText and progress carry scan progress to UpdateStatusTask. progressValue carries
   * quarantine progress to UpdateProgressTask.
   */
  String statusText;
  int progress;

  int progressValue;

  private Object pauseLock = new Object();
  boolean resultPending = false;


  /**
   * Top band button: on the results screen it returns to the idle screen, elsewhere it leaves.
   */
  static class BackClickListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;

    BackClickListener(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void onClick(View v) {
      // The static flag tells the results layout apart from the others.
      if (cancelRequested) {
        cancelRequested = false;
        m_activity.refreshState();
      } else {
        m_activity.finish();
      }
    }
  }

  // Scan and Rescan
  static class ScanButtonListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;

    ScanButtonListener(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void onClick(View v) {
      m_activity.startScan();
    }
  }

  /**
   * Behaves like its parent; only the class differs.
   */
  static class RescanButtonListener extends ScanButtonListener {
    RescanButtonListener(NewAvProtectionActivity activity) {
      super(activity);
    }
  }

  static class CancelScanListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;

    CancelScanListener(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void onClick(View v) {
      m_activity.requestCancel();
    }
  }

  // Remove threats (idle screen) and Remove all (results screen) quarantine every listed threat.
  static class RemoveAllListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;

    RemoveAllListener(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void onClick(View v) {
      m_activity.quarantineAll();
    }
  }

  /**
   * Behaves like its parent; only the class differs.
   */
  static class RemoveThreatsListener extends RemoveAllListener {
    RemoveThreatsListener(NewAvProtectionActivity activity) {
      super(activity);
    }
  }

  // View threats opens the results screen, Finish leaves it.
  static class ViewThreatsListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;
    private final boolean m_showResults;

    ViewThreatsListener(NewAvProtectionActivity activity) {
      this(activity, true);
    }

    ViewThreatsListener(NewAvProtectionActivity activity, boolean showResults) {
      m_activity = activity;
      m_showResults = showResults;
    }

    @Override
    public void onClick(View v) {
      // true opens the results layout. FinishListener passes false and returns to the idle layout.
      cancelRequested = m_showResults;
      m_activity.refreshState();
    }
  }

  static class FinishListener extends ViewThreatsListener {
    FinishListener(NewAvProtectionActivity activity) {
      super(activity, false);
    }
  }

  // Shields and Schedule open the settings pages 0 and 1.
  static class ShieldsListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;
    private final int m_page;

    ShieldsListener(NewAvProtectionActivity activity) {
      this(activity, 0);
    }

    ShieldsListener(NewAvProtectionActivity activity, int page) {
      m_activity = activity;
      m_page = page;
    }

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(m_activity, PreferencesActivity.class);
      // Page 0 comes from the one-argument constructor, and ScheduleListener passes 1.
      intent.putExtra(PreferencesActivity.PAGE_TAG, m_page);
      m_activity.startActivity(intent);
    }
  }

  static class ScheduleListener extends ShieldsListener {
    ScheduleListener(NewAvProtectionActivity activity) {
      super(activity, 1);
    }
  }

  // More opens the context menu registered on its button.
  static class MoreListener implements View.OnClickListener {
    private final NewAvProtectionActivity m_activity;

    MoreListener(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void onClick(View v) {
      // This works because initButtonBar() registered the More button for a context menu.
      m_activity.openContextMenu(v);
    }
  }

  // Posted by the quarantine progress callback.
  static class UpdateProgressTask implements Runnable {
    private final NewAvProtectionActivity m_activity;

    UpdateProgressTask(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void run() {
      // Reads progressValue, which quarantineProgressUpdate() stores before posting.
      m_activity.progressBar.setProgress(m_activity.progressValue);
    }
  }

  // Posted by the scan progress callback.
  static class UpdateStatusTask implements Runnable {
    final NewAvProtectionActivity m_activity;

    UpdateStatusTask(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void run() {
      // the service starts the scan after this screen last refreshed, so the progress box shows now
      m_activity.refreshState();
      m_activity.progressBar.setProgress(m_activity.progress);
      m_activity.progressText.setText(m_activity.statusText);
    }
  }

  // A finished scan or quarantine ends on the results screen.
  static class CompleteTask extends UpdateStatusTask {
    CompleteTask(NewAvProtectionActivity activity) {
      super(activity);
    }

    @Override
    public void run() {
      // Set first, so the refresh in either branch shows the results layout once no scan or
      // quarantine is in progress.
      cancelRequested = true;
      // With a status text, the bar and text update too. Before any scan or quarantine has set
      // one, only the layout is refreshed.
      if (m_activity.statusText != null) {
        super.run();
      } else {
        m_activity.refreshState();
      }
    }
  }

  /**
   * Asks whether the item that could not be quarantined is to be removed anyway, stores the answer
   * in continueAfterFailure and wakes the quarantine thread waiting on failureLock.
   */
  static class FailureTask implements Runnable {
    private final NewAvProtectionActivity m_activity;

    FailureTask(NewAvProtectionActivity activity) {
      m_activity = activity;
    }

    @Override
    public void run() {
      // A null failedItem gets the file wording.
      boolean isApp = m_activity.failedItem != null
          && m_activity.failedItem.getMalwareFoundType() == MalwareFoundType.InstalledApp;
      android.content.DialogInterface.OnClickListener answer = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
          answer(which == android.content.DialogInterface.BUTTON_POSITIVE);
        }
      };
      try {
        // The dialog cannot be dismissed without a button, and both buttons go through answer(),
        // so the quarantine thread gets an answer once the dialog is used.
        new AlertDialog.Builder(m_activity).setTitle(R.string.quarantining_failed_title)
            .setMessage(isApp ? R.string.quarantining_failed_message_application : R.string.quarantining_failed_message_file)
            .setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer).setCancelable(false).show();
      } catch (WindowManager.BadTokenException bte) {
        // A dialog that cannot be shown counts as no.
        answer(false);
      }
    }

    private void answer(boolean removeAnyway) {
      // Stored before the lock is released, so the quarantine thread, which reads it after taking
      // the lock again, sees this answer.
      m_activity.continueAfterFailure = removeAnyway;
      synchronized (m_activity.failureLock) {
        m_activity.failureAnswered = true;
        m_activity.failureLock.notify();
      }
    }
  }
}
