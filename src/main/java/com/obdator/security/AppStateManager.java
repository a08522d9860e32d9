/*
 * Computes a Green/Yellow/Red security status and issue counts from scan findings, preference
 * flags, the license tier and device settings. getAppState checks non-PUA threats first and then
 * the remediation count, which is a sum of category counts, each built from boolean checks that
 * add one apiece. Most checks pass through a visibility predicate: the issue's ignored flag must
 * read false, and for some issues a paid-or-greater license is also needed. The ignore setters
 * write those flags and, when ignoring, also clear the related enabled flag. Nothing is cached, so
 * every call re-reads preferences, the finding lists and system settings.
 */
package com.obdator.security;

import android.content.Context;
import android.provider.Settings;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.Definitions;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;

import java.util.Date;

public class AppStateManager {

	/**
	 * Severity levels, ordered from no issues to detected threats.
	 */
	public enum AppState{
		Green,
		Yellow,
		Red
	}

	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private AppStateManager() {

	}
	
	/**
	 * @return Green-No threats or issues, Yellow-Potential threats or issues, Red-Something is found on the system
	 */
	public static AppState getAppState(Context p_Context) {
		// Threats are tested before remediation issues, so Red wins even when issues also exist;
		// for example, one non-PUA finding plus three disabled shields gives Red, not Yellow.
		if (getAntivirusThreatCount(p_Context) > 0) {
			return AppState.Red;
		}
		// Reached only with zero non-PUA findings; PUA-only findings still arrive here through
		// getAntivirusIssuesCount, so they give Yellow.
		if (getRemediationIssuesCount(p_Context) > 0) {
			return AppState.Yellow;
		}
		return AppState.Green;
	}
	
	/**
	 * Adds the device-admin and lock-screen flags, one each at most, to the security and
	 * identity/privacy category counts.
	 */
	public static int getRemediationIssuesCount(Context p_Context) {
		int ret = 0;
		
		if (isDevAdminTurnedOff(p_Context))
		{
			ret++;
		}
									
		if (isLockScreenTurnedOff(p_Context))
		{
			ret++;
		}
		
		ret += getSecurityIssuesCount(p_Context);
		ret += getIdentityAndPrivacyIssuesCount(p_Context);
		
		return ret;
	}

	public static int getSecurityIssuesCount(Context p_Context) {
		return getAntivirusIssuesCount(p_Context) + 
				getSecureWebBrowsingIssuesCount(p_Context);
		
	}
	
	public static int getIdentityAndPrivacyIssuesCount(Context p_Context) {
		return getLostDeviceProtectionIssuesCount(p_Context) + 
				getCallTextBlockingIssuesCount(p_Context);
	}
	
	
	/**
	 * Counts findings in both the app list and the file list whose isPUA returns false; each
	 * list's size is re-read on every loop pass.
	 */
	public static int getAntivirusThreatCount(Context p_Context) {
		int ret = 0;
		
		for (int i = 0; i < MalwareFoundAppList.size(p_Context); i++) {
			if (!MalwareFoundAppList.get(p_Context, i).isPUA(p_Context)) {
				++ret;
			}
		}
		
		for (int i = 0; i < MalwareFoundFileList.size(p_Context); i++) {
			if (!MalwareFoundFileList.get(p_Context, i).isPUA(p_Context)) {
				++ret;
			}
		}
		return ret;
	}
	
	/**
	 * Mirror of getAntivirusThreatCount with the isPUA test inverted, so each finding is counted
	 * by one method or the other depending on its isPUA result.
	 */
	public static int getPUAThreatCount(Context p_Context) {
		int ret = 0;
		
		
		for (int i = 0; i < MalwareFoundAppList.size(p_Context); i++) {
			if (MalwareFoundAppList.get(p_Context, i).isPUA(p_Context)) {
				++ret;
			}
		}
		
		for (int i = 0; i < MalwareFoundFileList.size(p_Context); i++) {
			if (MalwareFoundFileList.get(p_Context, i).isPUA(p_Context)) {
				++ret;
			}
		}
		return ret;
	}
	
	/**
	 * Each condition adds one however large it is, so five threats still add only 1.
	 */
	public static int getAntivirusIssuesCount(Context context) {
		int ret = 0;
		
		if (getAntivirusThreatCount(context) > 0)
		{
			ret++;
		}
		
		if (getPUAThreatCount(context) > 0)
		{
			ret++;
		}
		
		if (isScanOutOfDate(context))
		{
			ret++;
		}
		
		if (isDefOutOfDate(context))
		{
			ret++;
		}
			
		if (isScanScheduleMissing(context))
		{
			ret++;
		}
		
		if (isDefUpdateScheduleMissing(context))
		{
			ret++;
		}

		// Each of the four ActiveProtection shields adds one when it is disabled.
		if (!ActiveProtection.getInstallShieldEnabled(context))
		{
			ret++;
		}
		
		if (!ActiveProtection.getFileSystemShieldEnabled(context))
		{
			ret++;
		}
		
		if (!ActiveProtection.getExecutionShieldEnabled(context))
		{
			ret++;
		}

		if (!ActiveProtection.getDialerShieldEnabled(context))
		{
			ret++;
		}
		
		// Within each feature, the shield-off check and the unsafe-feature check never both count,
		// because isFeatureUnsafe_* returns false whenever the shield is off.
		if (isShieldTurnedOff_Unksrc(context))
		{
			ret++;
		}
		
		if (isShieldTurnedOff_Usbdbg(context))
		{
			ret++;
		}
		
		if (isFeatureUnsafe_Unksrc(context))
		{
			ret++;
		}
		
		if (isFeatureUnsafe_Usbdbg(context))
		{
			ret++;
		}

		return ret;
	}
	
	/**
	 * Yields 0 or 1.
	 */
	public static int getSecureWebBrowsingIssuesCount(Context p_Context) {
		int ret = 0;	
		
		if (isSecureBrowsingTurnedOff(p_Context))
		{
			ret++;
		}
		
		return ret;
	}
	
	public static int getLostDeviceProtectionIssuesCount(Context p_Context) {
		int ret = 0;
		
		if (isLdpTurnedOff(p_Context))
		{
			ret++;
		}
		
		if (isPwdProtectTurnedOff(p_Context))
		{
			ret++;
		}
		
		return ret;
	}
	
	/**
	 * Always 0, so this category adds nothing to getIdentityAndPrivacyIssuesCount.
	 */
	public static int getCallTextBlockingIssuesCount(Context p_Context) {
		return 0;
	}
	
	
	/**
	 * Same test as the Red branch of getAppState.
	 */
	public static boolean isCriticalState(Context p_Context) {
		return getAntivirusThreatCount(p_Context) > 0;
	}
	
	public static boolean isScanOutOfDate(Context p_Context) {
		// 1000*60*60*24*7 = 604,800,000 ms, which is seven days and fits in an int before it is
		// subtracted from the long current time; a last_scan older than that counts as out of
		// date.
		return AppPreferences.getLongPreference(p_Context, "last_scan") < new Date().getTime() - 1000*60*60*24*7;
	}
	
	public static boolean isDefOutOfDate(Context p_Context) {
		// Uses the same seven-day window, applied to the definitions' last update time.
		return Definitions.getLastUpdate(p_Context).getTime() < new Date().getTime() - 1000*60*60*24*7;
	}
	
	public static boolean isScanScheduleMissing(Context p_Context) {
		// Only the exact string "0" means no schedule; any other value counts as scheduled.
		return AppPreferences.getStringPreference(p_Context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY").equals("0");
	}
	
	public static boolean isDefUpdateScheduleMissing(Context p_Context) {
		return AppPreferences.getStringPreference(p_Context, "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY").equals("0");

	}
	
	public static boolean isSecureBrowsingTurnedOff(Context p_Context) {
		return (!AppPreferences.getBooleanPreference(p_Context, "PREF_SHIELDS_SECURE_BROWSING"));
	}
	
	public static boolean isLdpTurnedOff(Context p_Context) {
		
		// Counts as off only when the issue is not ignored, the build does not hide the feature,
		// and the lost-phone shield preference is false.
		return (ldp_CheckVisible(p_Context) &&
				(!BuildOptions.getBooleanBuildOption(p_Context, "hideFeatureLDP") &&
				!AppPreferences.getBooleanPreference(p_Context, "PREF_SHIELDS_LOST_PHONE")));
	}
	
	public static boolean isPwdProtectTurnedOff(Context p_Context) {
		// Requires visibility (paid license and not ignored); then either the password-protect
		// preference being false or device admin being disabled is enough on its own.
		return (pwdProtect_CheckVisible(p_Context) &&
				(!AppPreferences.getBooleanPreference(p_Context, "PREV_LOST_DEVICE_PWD_PROTECT") || !DeviceAdminHelper.isDeviceAdminEnabled(p_Context)));
	}
	
	public static boolean isFeatureUnsafe_Unksrc(Context p_Context) {
		// Returns false while the shield is off, so the same feature is not counted a second time
		// next to isShieldTurnedOff_Unksrc.
		return isShieldTurnedOff_Unksrc(p_Context) ? false : settingsAuditUnksrcFailed(p_Context);
	}
	
	public static boolean isFeatureUnsafe_Usbdbg(Context p_Context) {
		return isShieldTurnedOff_Usbdbg(p_Context) ? false : settingsAuditUsbdbgFailed(p_Context);
	}
	
	public static boolean isShieldTurnedOff_Unksrc(Context p_Context) {
		// The ignored-flag read receives the ignoreFeatureUnksrc build option through
		// checkFlagsOpt.
		return ((unksrc_CheckVisible(p_Context)) &&
				!AppPreferences.getBooleanPreference(p_Context,  "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"));
	}
	
	public static boolean isShieldTurnedOff_Usbdbg(Context p_Context) {
		// When PhoneUtils.isKindleFire() is true this check is skipped entirely, as in
		// settingsAuditUsbdbgFailed.
		return ((!PhoneUtils.isKindleFire()) && (usbdbg_CheckVisible(p_Context)) &&
				!AppPreferences.getBooleanPreference(p_Context,  "PREF_SETTINGS_AUDIT_USBDBG_ENABLED"));
	}
	
	public static boolean isDevAdminTurnedOff(Context p_Context) {
		return (devAdmin_CheckVisible(p_Context) && !AppPreferences.getBooleanPreference(p_Context, "PREF_DEVICE_ADMINISTRATION_ENABLED"));
	}
	
	public static boolean isLockScreenTurnedOff(Context p_Context) {
		// Applies only when device admin is supported and enabled; null is passed as the second
		// argument.
		return (lockScreen_CheckVisible(p_Context) && !DeviceAdminHelper.isLockScreenSetup(p_Context, null));
	}
	
	/**
	 * Same as checkFlags, except the preference read also receives flagOpt, which callers take
	 * from a build option.
	 */
	private static boolean checkFlagsOpt(Context p_Context, String flagPref, boolean flagOpt) {
		return (LicenseManager.isLicensePaidOrGreater(p_Context) && (!AppPreferences.getBooleanPreference(p_Context,  flagPref, flagOpt)));
	}
	
	/**
	 * Visible only with a paid-or-greater license and an ignored flag that reads false.
	 */
	private static boolean checkFlags(Context p_Context, String flagPref) {
		return (LicenseManager.isLicensePaidOrGreater(p_Context) && (!AppPreferences.getBooleanPreference(p_Context,  flagPref)));
	}
	
	/**
	 * Has no license requirement, so these issues count on every tier.
	 */
	private static boolean checkFlagsFree(Context p_Context, String flagPref) {
		return (!AppPreferences.getBooleanPreference(p_Context,  flagPref));
	}
	
	private static boolean unksrc_CheckVisible(Context p_Context) {
		return checkFlagsOpt(p_Context, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED", BuildOptions.getBooleanBuildOption(p_Context, "ignoreFeatureUnksrc"));
	}
	
	private static boolean usbdbg_CheckVisible(Context p_Context) {
		return checkFlagsOpt(p_Context, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED", BuildOptions.getBooleanBuildOption(p_Context, "ignoreFeatureUsbdbg"));
	}
	
	private static boolean ldp_CheckVisible(Context p_Context) {
		return checkFlagsFree(p_Context, "PREF_LOST_DEVICE_IGNORED");
	}
	
	private static boolean pwdProtect_CheckVisible(Context p_Context) {
		return checkFlags(p_Context, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED");
	}
	
	private static boolean devAdmin_CheckVisible(Context p_Context) {
		return checkFlagsFree(p_Context, "PREF_DEV_ADMIN_IGNORED") && DeviceAdminHelper.supportsDeviceAdmin();
	}
	
	private static boolean lockScreen_CheckVisible(Context p_Context) {
		// Beyond not being ignored, requires device admin to be both supported and enabled.
		return checkFlagsFree(p_Context, "PREF_LOCK_SCREEN_IGNORED") && DeviceAdminHelper.supportsDeviceAdmin() && DeviceAdminHelper.isDeviceAdminEnabled(p_Context);
	}
	
	/**
	 * Without a paid-or-greater license nothing is written. Ignoring also clears the enabled flag,
	 * while stopping ignoring leaves that flag as it was.
	 */
	private static void unksrc_SetIgnored(Context p_Context, boolean p_Ignoring) {
		if (LicenseManager.isLicensePaidOrGreater(p_Context)) {
			AppPreferences.setBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED", p_Ignoring);
			if (p_Ignoring) {
				AppPreferences.setBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", false);
			}
		}
	}
	
	private static void usbdbg_SetIgnored(Context p_Context, boolean p_Ignoring) {
		if (LicenseManager.isLicensePaidOrGreater(p_Context)) {
			AppPreferences.setBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED", p_Ignoring);
			if (p_Ignoring) {
				AppPreferences.setBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", false);
			}
		}
	}

	/**
	 * Ignoring also sets the password-protect preference to false.
	 */
	private static void pwdProtect_setIgnored(Context p_Context, boolean p_Ignoring) {
		if (LicenseManager.isLicensePaidOrGreater(p_Context)) {
			AppPreferences.setBooleanPreference(p_Context, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED", p_Ignoring);
			if (p_Ignoring) {
				AppPreferences.setBooleanPreference(p_Context, "PREV_LOST_DEVICE_PWD_PROTECT", false);
			}
		}
	}

	/**
	 * Has no license gate, matching the free visibility check used for lost-device protection.
	 */
	private static void ldp_setIgnored(Context p_Context, boolean p_Ignoring) {
		AppPreferences.setBooleanPreference(p_Context, "PREF_LOST_DEVICE_IGNORED", p_Ignoring);
		if (p_Ignoring) {
			AppPreferences.setBooleanPreference(p_Context, "PREF_SHIELDS_LOST_PHONE", false);
		}
	}
	
	private static void devAdmin_setIgnored(Context p_Context, boolean p_Ignoring) {
		AppPreferences.setBooleanPreference(p_Context, "PREF_DEV_ADMIN_IGNORED", p_Ignoring);
	}
	
	private static void lockScreen_setIgnored(Context p_Context, boolean p_Ignoring) {
		AppPreferences.setBooleanPreference(p_Context, "PREF_LOCK_SCREEN_IGNORED", p_Ignoring);
	}
	
	/**
	 * Does nothing when the shield is ignored or the license is not paid, so the preference is
	 * left unchanged.
	 */
	public static void setShieldOnIfVisible_Unksrc(Context p_Context) {
		if (unksrc_CheckVisible(p_Context)) {
			AppPreferences.setBooleanPreference(p_Context,  "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", true);
		}
	}
	
	public static void setShieldOnIfVisible_Usbdbg(Context p_Context) {
		if (usbdbg_CheckVisible(p_Context)) {
			AppPreferences.setBooleanPreference(p_Context,  "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", true);
		}
	}
	
	/**
	 * True only when the shield is both visible and enabled, that is, shown as on.
	 */
	public static boolean isShieldVisible_Unksrc(Context p_Context) {
		return unksrc_CheckVisible(p_Context) &&
				AppPreferences.getBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
}

	public static boolean isShieldVisible_Usbdbg(Context p_Context) {
		return usbdbg_CheckVisible(p_Context) &&
				AppPreferences.getBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
}
	
	public static boolean isPwdProtectVisible(Context p_Context) {
		return pwdProtect_CheckVisible(p_Context) && 
				AppPreferences.getBooleanPreference(p_Context, "PREV_LOST_DEVICE_PWD_PROTECT");
	}

	public static boolean isLdpVisible(Context p_Context) {
		return ldp_CheckVisible(p_Context) && 
				AppPreferences.getBooleanPreference(p_Context, "PREF_SHIELDS_LOST_PHONE");
	}
	
	public static boolean isDevAdminVisible(Context p_Context) {
		// supportsDeviceAdmin is also evaluated inside devAdmin_CheckVisible.
		return devAdmin_CheckVisible(p_Context) && DeviceAdminHelper.supportsDeviceAdmin() && DeviceAdminHelper.isDeviceAdminEnabled(p_Context);
	}
	
	public static boolean isLockScreenVisible(Context p_Context) {
		// Requires isDeviceSecure, not the isLockScreenSetup check used by isLockScreenTurnedOff.
		return lockScreen_CheckVisible(p_Context) && DeviceAdminHelper.supportsDeviceAdmin() && DeviceAdminHelper.isDeviceSecure(p_Context);
	}
	
	/**
	 * Each public pair below calls the matching private setter with true or false.
	 */
	public static void setIgnored_Unksrc(Context p_Context) {
		unksrc_SetIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_Unksrc(Context p_Context) {
		unksrc_SetIgnored(p_Context, false);
	}
	
	public static void setIgnored_Usbdbg(Context p_Context) {
		usbdbg_SetIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_Usbdbg(Context p_Context) {
		usbdbg_SetIgnored(p_Context, false);
	}
	
	public static void setIgnored_PwdProtect(Context p_Context) {
		pwdProtect_setIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_PwdProtect(Context p_Context) {
		pwdProtect_setIgnored(p_Context, false);
	}
	
	public static void setIgnored_Ldp(Context p_Context) {
		ldp_setIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_Ldp(Context p_Context) {
		ldp_setIgnored(p_Context, false);
	}

	public static void setIgnored_devAdmin(Context p_Context) {
		devAdmin_setIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_devAdmin(Context p_Context) {
		devAdmin_setIgnored(p_Context, false);
	}
	
	public static void setIgnored_lockScreen(Context p_Context) {
		lockScreen_setIgnored(p_Context, true);
	}
	
	public static void stopIgnoring_lockScreen(Context p_Context) {
		lockScreen_setIgnored(p_Context, false);
	}
	
	/**
	 * Reports failure only when the feature is visible, the audit is enabled, and the
	 * INSTALL_NON_MARKET_APPS secure setting is non-zero; a missing setting leaves the result
	 * false.
	 */
	public static boolean settingsAuditUnksrcFailed(Context p_Context) {
		boolean ret = false;
		
		if (unksrc_CheckVisible(p_Context)) {
			try {
				if (AppPreferences.getBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")) {
					if ((Settings.Secure.getInt(p_Context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0)) {
						ret = true;
					}
				}
			} catch (Settings.SettingNotFoundException e) {
				
			}
		}
	
		return ret;	
	}
	
	public static boolean settingsAuditUsbdbgFailed(Context p_Context) {
		boolean ret = false;
		
		// Same shape as the unknown-sources audit, but it is skipped on Kindle Fire and reads
		// ADB_ENABLED, where non-zero means USB debugging is on.
		if ((!PhoneUtils.isKindleFire()) && (usbdbg_CheckVisible(p_Context))) {
			try {
				if (AppPreferences.getBooleanPreference(p_Context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED")) {
					if (Settings.Secure.getInt(p_Context.getContentResolver(), Settings.Global.ADB_ENABLED) != 0) {
						ret = true;
					}
				}
			} catch (Settings.SettingNotFoundException e) {
				
			}
		}
	
		return ret;	
	}
	
	
}
