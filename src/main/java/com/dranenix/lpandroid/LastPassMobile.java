/*
 * Exposes a small embedding API over the shared LP.instance object. The constructor creates that
 * object and sets its app context and login callback. The methods then pick saved accounts for a
 * page, return decrypted copies of account and form-fill records, inject fill scripts into a
 * WebView, and pass login, logout, refresh and password checks through. Every method reads
 * LP.instance, so the constructor must run first. Each decrypt builds a new object rather than
 * writing into the record passed in.
 */
package com.dranenix.lpandroid;

import android.content.Context;
import android.webkit.WebView;

import com.dranenix.LPAccount;
import com.dranenix.LPCustomField;
import com.dranenix.LPField;
import com.dranenix.LPFormFill;
import com.dranenix.VaultLoader;

import java.util.Vector;

public class LastPassMobile {
	public LastPassMobile(Context parent, LastPassCallback callback)
	{
		//Even if multiple instances of the LastPassMobile object are created,
		//the callback provided here will be used as the effective global callback
		LP.createInstance();
		
		// These values are written after createInstance, so they land on whatever object
		// LP.instance then refers to.
		LP.instance.appVersion = "1.74.2";
		LP.instance.embedded = true;
		LP.instance.appContext = parent;
		LP.instance.loginCallback = callback;
	}
	
	
	//
	//Helper functions
	//
	public Vector canFill(WebView browser)
	{
		// A null browser yields an empty Vector rather than null.
		Vector matches = new Vector();
		
		if(browser != null) {
			// Accounts are first narrowed by the base domain of the page URL, then filtered again
			// by the full URL.
			matches = LP.instance.filterMatching(LP.instance.accounts,
                    LP.instance.getBaseDomain(browser.getUrl()), null, true);
			matches = LP.instance.filterByUrl(matches, browser.getUrl());
		}
		
		return matches;
	}
	
	/**
	 * Variant for callers holding URLs instead of a WebView. Accounts matching the base domain of
	 * baseUrl are selected, then ranked by how they match baseUrl and currentUrl. A null baseUrl
	 * gives an empty Vector.
	 */
	public Vector canFill(String baseUrl, String currentUrl)
	{
		Vector matches = new Vector();
		
		if(baseUrl != null) {
			matches = LP.instance.selectMatching(LP.instance.accounts, 
                    LP.instance.getBaseDomain(baseUrl), null, true, true);
			matches = LP.instance.rankByUrlMatch(matches, baseUrl, currentUrl);
		}
		
		return matches;
	}
	
	/**
	 * Returns null for null input. Otherwise it returns a new account whose username, password,
	 * extra and realm are decrypted and UTF-8 decoded, while the remaining fields are assigned as
	 * they are.
	 */
	public LPAccount decrypt(LPAccount available)
	{
		LPAccount filled = null;
		
		if(available != null){
			filled = new LPAccount();
			
			filled.aid = available.aid;
			
			// Name and group keep both their stored and encrypted forms unchanged, together with
			// the needsdecname flag.
			filled.name = available.name;
			filled.encname = available.encname;
			filled.needsdecname = available.needsdecname;
			filled.group = available.group;
			filled.encgroup = available.encgroup;
			
			filled.url = available.url;
			filled.parsed_url = available.parsed_url;
			filled.hexurl = available.hexurl;
			
			// Each secret is decrypted with true as the second argument and then decoded from
			// UTF-8.
			filled.username = LP.decodeUtf8(LP.instance.decrypt(available.username, true));
			filled.password = LP.decodeUtf8(LP.instance.decrypt(available.password, true));
			filled.extra = LP.decodeUtf8(LP.instance.decrypt(available.extra, true));
			
			filled.sharedfromaid = available.sharedfromaid;
			
			filled.fav = available.fav;
			filled.sn = available.sn;
			filled.favnode = available.favnode;
			filled.node = available.node;
			filled.pwprotect = available.pwprotect;
			filled.save_all = available.save_all;
			filled.genpw = available.genpw;
			filled.last_touch = available.last_touch;
			filled.autologin = available.autologin;
			filled.never_autofill = available.never_autofill;
			filled.realm = LP.decodeUtf8(LP.instance.decrypt(available.realm, true));
			filled.fiid = available.fiid;
			filled.custom_js = available.custom_js;
			filled.tld = available.tld;
			filled.unencryptedUsername = available.unencryptedUsername;
			filled.submit_id = available.submit_id;
			filled.captcha_id = available.captcha_id;
			filled.urid = available.urid;
			filled.basic_auth = available.basic_auth;
			filled.sharedfolderid = available.sharedfolderid;
			filled.individualshare = available.individualshare;
			
			// A fresh Vector is used even when the source has no fields, so callers get an empty
			// list instead of null.
			filled.fields = new Vector();
			
			if(available.fields != null) {
				for(int i = 0; i < available.fields.size(); ++i){
					LPField field = (LPField)available.fields.elementAt(i);
					
					// Null entries are skipped, so the copy can hold fewer fields than the source.
					if(field != null) {
						LPField copy = new LPField();
						
						copy.name = field.name;
						copy.type = field.type;
						copy.value = field.value;
						
						// isEncrypted is asked of the copy once its type and value are set. Only
						// values it reports as encrypted are decrypted; the rest stay as stored.
						if(copy.isEncrypted()) {
							copy.value = LP.decodeUtf8(LP.instance.decrypt(copy.value, true));
						}
						
						copy.checked = field.checked;
						copy.otherfield = field.otherfield;
						copy.formname = field.formname;
						
						filled.fields.addElement(copy);
					}
				}
			}
		}
		
		return filled;
	}

	/**
	 * Follows the same pattern for form-fill profiles: null input gives null. The profile id,
	 * type, names, pwprotect, needsdecprofilename and node are copied unchanged, and every other
	 * shown field is decrypted and decoded.
	 */
	public LPFormFill decrypt(LPFormFill available)
	{
		LPFormFill filled = null;
		
		if(available != null) {
			filled = new LPFormFill();
			
			filled.ffid = available.ffid;
			filled.profiletype = available.profiletype;
			filled.encprofilename = available.encprofilename;
			filled.profilename = available.profilename;
			filled.profilelanguage = LP.decodeUtf8(LP.instance.decrypt(available.profilelanguage, true));
			filled.firstname = LP.decodeUtf8(LP.instance.decrypt(available.firstname, true));
			filled.middlename = LP.decodeUtf8(LP.instance.decrypt(available.middlename, true));
			filled.lastname = LP.decodeUtf8(LP.instance.decrypt(available.lastname, true));
			filled.email = LP.decodeUtf8(LP.instance.decrypt(available.email, true));
			filled.company = LP.decodeUtf8(LP.instance.decrypt(available.company, true));
			filled.ssn = LP.decodeUtf8(LP.instance.decrypt(available.ssn, true));
			filled.birthday = LP.decodeUtf8(LP.instance.decrypt(available.birthday, true));
			filled.address1 = LP.decodeUtf8(LP.instance.decrypt(available.address1, true));
			filled.address2 = LP.decodeUtf8(LP.instance.decrypt(available.address2, true));
			filled.city = LP.decodeUtf8(LP.instance.decrypt(available.city, true));
			filled.state = LP.decodeUtf8(LP.instance.decrypt(available.state, true));
			filled.state_name = LP.decodeUtf8(LP.instance.decrypt(available.state_name, true));
			filled.zip = LP.decodeUtf8(LP.instance.decrypt(available.zip, true));
			filled.country = LP.decodeUtf8(LP.instance.decrypt(available.country, true));
			filled.country_cc3l = LP.decodeUtf8(LP.instance.decrypt(available.country_cc3l, true));
			filled.country_name = LP.decodeUtf8(LP.instance.decrypt(available.country_name, true));
			filled.mobilephone = LP.decodeUtf8(LP.instance.decrypt(available.mobilephone, true));
			filled.mobilephone3lcc = LP.decodeUtf8(LP.instance.decrypt(available.mobilephone3lcc, true));
			filled.mobileext = LP.decodeUtf8(LP.instance.decrypt(available.mobileext, true));
			filled.evephone = LP.decodeUtf8(LP.instance.decrypt(available.evephone, true));
			filled.evephone3lcc = LP.decodeUtf8(LP.instance.decrypt(available.evephone3lcc, true));
			filled.eveext = LP.decodeUtf8(LP.instance.decrypt(available.eveext, true));
			filled.phone = LP.decodeUtf8(LP.instance.decrypt(available.phone, true));
			filled.phone3lcc = LP.decodeUtf8(LP.instance.decrypt(available.phone3lcc, true));
			filled.phoneext = LP.decodeUtf8(LP.instance.decrypt(available.phoneext, true));
			filled.fax = LP.decodeUtf8(LP.instance.decrypt(available.fax, true));
			filled.fax3lcc = LP.decodeUtf8(LP.instance.decrypt(available.fax3lcc, true));
			filled.faxext = LP.decodeUtf8(LP.instance.decrypt(available.faxext, true));
			filled.ccnum = LP.decodeUtf8(LP.instance.decrypt(available.ccnum, true));
			filled.ccexp = LP.decodeUtf8(LP.instance.decrypt(available.ccexp, true));
			filled.cccsc = LP.decodeUtf8(LP.instance.decrypt(available.cccsc, true));
			filled.username = LP.decodeUtf8(LP.instance.decrypt(available.username, true));
			filled.address3 = LP.decodeUtf8(LP.instance.decrypt(available.address3, true));
			filled.title = LP.decodeUtf8(LP.instance.decrypt(available.title, true));
			filled.gender = LP.decodeUtf8(LP.instance.decrypt(available.gender, true));
			filled.driverlicensenum = LP.decodeUtf8(LP.instance.decrypt(available.driverlicensenum, true));
			filled.taxid = LP.decodeUtf8(LP.instance.decrypt(available.taxid, true));
			filled.pwprotect = available.pwprotect;
			filled.bankname = LP.decodeUtf8(LP.instance.decrypt(available.bankname, true));
			filled.bankacctnum = LP.decodeUtf8(LP.instance.decrypt(available.bankacctnum, true));
			filled.bankroutingnum = LP.decodeUtf8(LP.instance.decrypt(available.bankroutingnum, true));
			filled.timezone = LP.decodeUtf8(LP.instance.decrypt(available.timezone, true));
			filled.county = LP.decodeUtf8(LP.instance.decrypt(available.county, true));
			filled.ccstart = LP.decodeUtf8(LP.instance.decrypt(available.ccstart, true));
			filled.ccname = LP.decodeUtf8(LP.instance.decrypt(available.ccname, true));
			filled.ccissuenum = LP.decodeUtf8(LP.instance.decrypt(available.ccissuenum, true));
			filled.notes = LP.decodeUtf8(LP.instance.decrypt(available.notes, true));
			filled.needsdecprofilename = available.needsdecprofilename;
			filled.node = available.node;
			
			filled.lastname2 = LP.decodeUtf8(LP.instance.decrypt(available.lastname2, true));
			filled.mobileemail = LP.decodeUtf8(LP.instance.decrypt(available.mobileemail, true));
			filled.firstname2 = LP.decodeUtf8(LP.instance.decrypt(available.firstname2, true));
			filled.firstname3 = LP.decodeUtf8(LP.instance.decrypt(available.firstname3, true));
			filled.lastname3 = LP.decodeUtf8(LP.instance.decrypt(available.lastname3, true));
			
			// Custom fields get a new list. Null entries are dropped, cfid is copied, and text,
			// value and alttext are decrypted.
			filled.custom_fields = new Vector();
			
			if(available.custom_fields != null) {
				for(int i = 0; i < available.custom_fields.size(); ++i){
					LPCustomField field = (LPCustomField)available.custom_fields.elementAt(i);
					
					if(field != null) {
						LPCustomField copy = new LPCustomField();
						
						copy.cfid = field.cfid;
						copy.text = LP.decodeUtf8(LP.instance.decrypt(field.text, true));
						copy.value = LP.decodeUtf8(LP.instance.decrypt(field.value, true));
						copy.alttext = LP.decodeUtf8(LP.instance.decrypt(field.alttext, true));
						
						filled.custom_fields.addElement(copy);
					}
				}
			}
		}
		
		return filled;
	}
	
	
	/**
	 * Runs the built fill script by loading it as a javascript: URL. True means only that the
	 * script was handed to loadUrl, not that any field was filled.
	 */
	public boolean fillForms(WebView browser, LPFormFill filled)
	{
		if(browser == null || filled == null) return false;
		
		browser.loadUrl("javascript:" + LP.instance.buildFormFillScript(filled));
		
		return true;
	}

	/**
	 * Same as fillForms but with the login script from buildFillScript2; false only when the
	 * browser or account is null.
	 */
	public boolean fillLogin(WebView browser, LPAccount filled)
	{
		if(browser == null || filled == null) return false;
		
		browser.loadUrl("javascript:" + LP.instance.buildFillScript2(filled));
		
		return true;
	}
	
	
	//
	//Manager-specific functions
	//
	public void login(String username, String pass)
	{
		LP.instance.login(username, pass, 0);
	}
	
	public void logout()
	{
		LP.instance.logout();
	}

	public void refreshSites()
	{
		// Clears decryptCache first, then requests the accounts URL with recache=1 appended and
		// hands the response to a new VaultLoader.
		LP.instance.decryptCache.clear();
		LP.instance.post(LP.instance.getAccountsUrl() + "&recache=1", null, new VaultLoader(true));
	}
	
	public boolean verify_password(String password)
	{
		// Checks the password against the username held by LP.instance.
		return LP.instance.verifyKeyHash(LP.instance.username, password);
	}
}
