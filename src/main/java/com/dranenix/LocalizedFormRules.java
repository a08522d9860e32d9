/*
 * Holds one JavaScript source string that, when run where a translations object is in scope,
 * replaces its zh-CN entry with a new table and fills it key by key. Each month1 to month12 key
 * gets the same string value as the matching mon1 to mon12 key. The ff_*_regexp keys hold
 * regular-expression sources for recognising form field kinds such as names, addresses, phones,
 * card data and birth dates. A ff_text_ key, where one exists, is a separate pattern for the same
 * kind. Nothing in this class runs the script or compiles the patterns; callers read the static
 * field.
 */
package com.dranenix;

// Month names and form-fill field-matching rules for the zh-CN locale,
// as a JavaScript snippet that fills the translations table.
final class LocalizedFormRules {
	
	/**
	 * Regex escapes pass through two layers: Java turns \\\\s into \\s inside a single-quoted JS
	 * literal, and JS turns that into \s in the stored value. So ff_age_regexp becomes
	 * (?:^|\W)age, which matches age and your age but not page; likewise \\n\\n in InsecureSite
	 * becomes two newlines. Negative lookaheads narrow the matches: ff_ccnum_regexp rejects
	 * account number because the cc in account is followed by ount, and ff_text_firstname_regexp
	 * rejects first and last name. ff_combineddummy_regexp, split over two joined literals, is the
	 * union of the security answer, email alert, promo, maiden, comment and invoice patterns.
	 */
	public static String translationScript = "translations['zh-CN'] = new Array();"+ 
			"translations['zh-CN']['month1'] = '\u00e4\u00b8\u0080\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month2'] = '\u00e4\u00ba\u008c\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month3'] = '\u00e4\u00b8\u0089\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month4'] = '\u00e5\u009b\u009b\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month5'] = '\u00e4\u00ba\u0094\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month6'] = '\u00e5\u0085\u00ad\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month7'] = '\u00e4\u00b8\u0083\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month8'] = '\u00e5\u0085\u00ab\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month9'] = '\u00e4\u00b9\u009d\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month10'] = '\u00e5\u008d\u0081\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month11'] = '\u00e5\u008d\u0081\u00e4\u00b8\u0080\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['month12'] = '\u00e5\u008d\u0081\u00e4\u00ba\u008c\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon1'] = '\u00e4\u00b8\u0080\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon2'] = '\u00e4\u00ba\u008c\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon3'] = '\u00e4\u00b8\u0089\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon4'] = '\u00e5\u009b\u009b\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon5'] = '\u00e4\u00ba\u0094\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon6'] = '\u00e5\u0085\u00ad\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon7'] = '\u00e4\u00b8\u0083\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon8'] = '\u00e5\u0085\u00ab\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon9'] = '\u00e4\u00b9\u009d\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon10'] = '\u00e5\u008d\u0081\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon11'] = '\u00e5\u008d\u0081\u00e4\u00b8\u0080\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['mon12'] = '\u00e5\u008d\u0081\u00e4\u00ba\u008c\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['InsecureSite'] = '\u00e6\u0082\u00a8\u00e7\u009b\u00ae\u00e5\u0089\u008d\u00e6\u00ad\u00a3\u00e5\u009c\u00a8\u00e6\u00b5\u008f\u00e8\u00a7\u0088\u00e4\u00b8\u008d\u00e5\u00ae\u0089\u00e5\u0085\u00a8\u00e7\u009a\u0084\u00e7\u00bd\u0091\u00e7\u00ab\u0099\u00e3\u0080\u0082\\n\\n\u00e6\u0082\u00a8\u00e7\u00a1\u00ae\u00e5\u00ae\u009a\u00e8\u00a6\u0081\u00e8\u00ae\u00a9LastPass\u00e5\u009c\u00a8\u00e6\u00ad\u00a4\u00e7\u00ab\u0099\u00e7\u0082\u00b9\u00e4\u00b8\u008a\u00e5\u00a1\u00ab\u00e5\u0086\u0099\u00e6\u0082\u00a8\u00e7\u009a\u0084\u00e4\u00bf\u00a1\u00e7\u0094\u00a8\u00e5\u008d\u00a1\u00e8\u00b5\u0084\u00e6\u0096\u0099\u00ef\u00bc\u009f';"+ 
			"translations['zh-CN']['do_not_remove_the_above_blank_line'] = 'dummy';"+ 
			"translations['zh-CN']['ff_currpass_regexp'] = '(?:existing|old|curr).*pass';"+ 
			"translations['zh-CN']['ff_maiden_regexp'] = 'maiden';"+ 
			"translations['zh-CN']['ff_firstname_regexp'] = '(?:name.*first)|(?:first.*name)|^first$';"+ 
			"translations['zh-CN']['ff_text_firstname_regexp'] = '(?:name.*first)|(?:first(?!.*last).*name)|^first$';"+ 
			"translations['zh-CN']['ff_middlename_regexp'] = '(?:name.*middle)|(?:middle.*name)|^middle$';"+ 
			"translations['zh-CN']['ff_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:(?:middle|mi).*name)|(?:mi$)';"+ 
			"translations['zh-CN']['ff_text_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:mi\\\\:?$)';"+ 
			"translations['zh-CN']['ff_lastname_regexp'] = '(?:name.*last)|surname|(?:last.*name)|^last$';"+ 
			"translations['zh-CN']['ff_text_lastname_regexp'] = '(?:name.*last)|surname|^(?:(?!.*first.*).*(?:last.*name))|^last$';"+ 
			"translations['zh-CN']['ff_name_regexp'] = '\u00e7\u009c\u009f\u00e5\u00ae\u009e\u00e5\u00a7\u0093\u00e5\u0090\u008d|\u00e4\u00bd\u00a0\u00e7\u009a\u0084\u00e5\u00a7\u0093\u00e5\u0090\u008d|\u00e5\u00a7\u0093\u00e5\u0090\u008d|(?:realname)|^name$|as it appears.*card';"+ 
			"translations['zh-CN']['ff_emailalert_regexp'] = 'e.?mail.*alert';"+ 
			"translations['zh-CN']['ff_email_regexp'] = '\u00e9\u0082\u00ae\u00e7\u00ae\u00b1|(?:e.?mail)|(?:confirm.*address)';"+ 
			"translations['zh-CN']['ff_text_email_regexp'] = '\u00e9\u0082\u00ae\u00e7\u00ae\u00b1\u00e5\u0090\u008d\u00e7\u00a7\u00b0|\u00e7\u0094\u00b5\u00e5\u00ad\u0090\u00e9\u0082\u00ae\u00e7\u00ae\u00b1|\u00e9\u0082\u00ae\u00e7\u00ae\u00b1|e.?mail|(?:verify.*address)';"+ 
			"translations['zh-CN']['ff_company_regexp'] = '\u00e5\u0085\u00ac\u00e5\u008f\u00b8\u00e5\u0090\u008d\u00e7\u00a7\u00b0|company|(?:business.*name)|(?:organization.*name)';"+ 
			"translations['zh-CN']['ff_ssn1_regexp'] = 'ssn.*1';"+ 
			"translations['zh-CN']['ff_ssn2_regexp'] = 'ssn.*2';"+ 
			"translations['zh-CN']['ff_ssn3_regexp'] = 'ssn.*3';"+ 
			"translations['zh-CN']['ff_ssn_regexp'] = 'ssn|\u00e8\u00ba\u00ab\u00e4\u00bb\u00bd\u00e8\u00af\u0081\u00e5\u008f\u00b7';"+ 
			"translations['zh-CN']['ff_text_ssn_regexp'] = '\u00e8\u00ba\u00ab\u00e4\u00bb\u00bd\u00e8\u00af\u0081\u00e5\u008f\u00b7|(?:^ssn)|(?:soc.*sec)';"+ 
			"translations['zh-CN']['ff_birthmonth_regexp'] = '(?:birth.*mon)|(?:dob.*mon)|(?:bmon|^mob$)|(?:mon.*birth)';"+ 
			"translations['zh-CN']['ff_birthday_regexp'] = '(?:birth.*day)|(?:dob.*day)|(?:bday)';"+ 
			"translations['zh-CN']['ff_birthyear_regexp'] = '\u00e6\u0082\u00a8\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e7\u009a\u0084\u00e5\u00b9\u00b4\u00e4\u00bb\u00bd|(?:birth.*(?:year|yr))|(?:dob.*(?:year|yr))|(?:byear|yob)|(?:year.*birth)';"+ 
			"translations['zh-CN']['ff_birthdate_regexp'] = '\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e6\u0097\u00a5\u00e6\u009c\u009f|\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e5\u00b9\u00b4\u00e6\u009c\u0088|(?:birth.*date)|(?:date.*birth)|(?:birth|dob)|\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e5\u00b9\u00b4\u00e6\u009c\u0088';"+ 
			"translations['zh-CN']['ff_text_birthdate_regexp'] = '\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e6\u0097\u00a5\u00e6\u009c\u009f|\u00e5\u0087\u00ba\u00e7\u0094\u009f\u00e5\u00b9\u00b4\u00e6\u009c\u0088|\u00e7\u0094\u009f\u00e6\u0097\u00a5|(?:birth.*date)|(?:date.*birth)|(?:birth|dob)|(?:mm.*dd.*yy)';"+ 
			"translations['zh-CN']['ff_address1_regexp'] = '(?:first.*(?:street|addr))|(?:(?:street|addr).*1)|(?:cannot ship to PO boxes)';"+ 
			"translations['zh-CN']['ff_address2_regexp'] = '(?:second.*(?:street|addr))|(?:(?:street|addr).*2)';"+ 
			"translations['zh-CN']['ff_address3_regexp'] = '(?:third.*(?:street|addr))|(?:(?:street|addr).*3)|suite';"+ 
			"translations['zh-CN']['ff_address_regexp'] = '\u00e5\u00b1\u0085\u00e4\u00bd\u008f\u00e5\u009c\u00b0|(?:addr)|(?:street)';"+ 
			"translations['zh-CN']['ff_city_regexp'] = 'city|town';"+ 
			"translations['zh-CN']['ff_state_regexp'] = 'state|region|prov|province';"+ 
			"translations['zh-CN']['ff_text_state_regexp'] = 'state|region|province';"+ 
			"translations['zh-CN']['ff_zip1_regexp'] = '(?:(?:zip)|(?:post.*code)).*1';"+ 
			"translations['zh-CN']['ff_zip2_regexp'] = '(?:(?:zip)|(?:post.*code)).*2';"+ 
			"translations['zh-CN']['ff_zip_regexp'] = '(?:zip)|(?:post.*code)';"+ 
			"translations['zh-CN']['ff_country_regexp'] = 'country';"+ 
			"translations['zh-CN']['ff_mobilephone1_regexp'] = '(?:cell|mobile).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode)';"+ 
			"translations['zh-CN']['ff_mobilephone2_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';"+ 
			"translations['zh-CN']['ff_mobilephone3_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';"+ 
			"translations['zh-CN']['ff_mobilephone23_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';"+ 
			"translations['zh-CN']['ff_mobilephone_regexp'] = '\u00e6\u0089\u008b\u00e6\u009c\u00ba\u00e5\u008f\u00b7|\u00e6\u0089\u008b\u00e6\u009c\u00ba|mobile|(?:cell|mobile).*(?:tel|phone|voice)|^(?:mobile):?$';"+ 
			"translations['zh-CN']['ff_evephone1_regexp'] = '(?:eve|altern|night).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode)';"+ 
			"translations['zh-CN']['ff_evephone2_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';"+ 
			"translations['zh-CN']['ff_evephone3_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';"+ 
			"translations['zh-CN']['ff_evephone23_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';"+ 
			"translations['zh-CN']['ff_evephone_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice)';"+ 
			"translations['zh-CN']['ff_phone1_regexp'] = '(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode';"+ 
			"translations['zh-CN']['ff_phone2_regexp'] = '(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';"+ 
			"translations['zh-CN']['ff_phone3_regexp'] = '(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';"+ 
			"translations['zh-CN']['ff_phone23_regexp'] = '(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';"+ 
			"translations['zh-CN']['ff_phone_regexp'] = '\u00e5\u009b\u00ba\u00e5\u00ae\u009a\u00e7\u0094\u00b5\u00e8\u00af\u009d|tel|phone|voice';"+ 
			"translations['zh-CN']['ff_text_phone_regexp'] = '\u00e5\u009b\u00ba\u00e5\u00ae\u009a\u00e7\u0094\u00b5\u00e8\u00af\u009d|^tele|phone|voice';"+ 
			"translations['zh-CN']['ff_fax1_regexp'] = '(?:fax.*(?:1|ac|npa))|areacode';"+ 
			"translations['zh-CN']['ff_fax2_regexp'] = 'fax.*(?:2|first3|prefix|exch|nxx)';"+ 
			"translations['zh-CN']['ff_fax3_regexp'] = 'fax.*(?:3|last4|xxxx|ext)';"+ 
			"translations['zh-CN']['ff_fax23_regexp'] = 'fax.*(?:23|last7|xxxxxxx|ext)';"+ 
			"translations['zh-CN']['ff_fax_regexp'] = 'fax';"+ 
			"translations['zh-CN']['ff_cctype_regexp'] = '(?:(?:card|cc|pay).*(?:type|method|brand|issuer))|(?:credit.?card)|(?:bill.*method)';"+ 
			"translations['zh-CN']['ff_ccnum1_regexp'] = '(?:card|cc|ccnumber)(?:1|a$)';"+ 
			"translations['zh-CN']['ff_ccnum2_regexp'] = '(?:card|cc|ccnumber)(?:2|b$)';"+ 
			"translations['zh-CN']['ff_ccnum3_regexp'] = '(?:card|cc|ccnumber)(?:3|c$)';"+ 
			"translations['zh-CN']['ff_ccnum4_regexp'] = '(?:card|cc|ccnumber)(?:4|d$)';"+ 
			"translations['zh-CN']['ff_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|no)|card.*account';"+ 
			"translations['zh-CN']['ff_text_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|#)|card.*account';"+ 
			"translations['zh-CN']['ff_ccexpmonth_regexp'] = '(?:exp|card|cc).*mon';"+ 
			"translations['zh-CN']['ff_ccexpyear_regexp'] = '(?:exp|card|cc).*(?:year|yr)';"+ 
			"translations['zh-CN']['ff_ccexp_regexp'] = '(?:(?:card|cc).*exp)|(?:exp.*date)';"+ 
			"translations['zh-CN']['ff_text_ccexp_regexp'] = '(?:(?:card|cc).*exp|expiration)|(?:exp.*date)';"+ 
			"translations['zh-CN']['ff_cccsc_regexp'] = '(?:cvv)|(?:csc)|(?:card.*(?:ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc$)|(?:ccvnc$)|(?:cv2)|(?:cvnum)';"+ 
			"translations['zh-CN']['ff_text_cccsc_regexp'] = '(?:cvv|csc)|(?:(?:card|cc ).*(?:ident|ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc$)|(?:validation.*code)|(?:credit.*card.*id)';"+ 
			"translations['zh-CN']['ff_username_regexp'] = '\u00e7\u0094\u00a8\u00e6\u0088\u00b7\u00e5\u0090\u008d|\u00e6\u0098\u00b5\u00e7\u00a7\u00b0|\u00e4\u00bc\u009a\u00e5\u0091\u0098\u00e5\u0090\u008d|\u00e5\u00b8\u0090.*\u00e5\u008f\u00b7|nick|u.*name| (?:(?:login)|(?:logon.*id)|(?:user))(?!.*pass)|membername';"+ 
			"translations['zh-CN']['ff_gender_regexp'] = '\u00e6\u0080\u00a7\u00e5\u0088\u00ab|gender|sex';"+ 
			"translations['zh-CN']['ff_text_gender_regexp'] = '\u00e6\u0080\u00a7\u00e5\u0088\u00ab|\u00e6\u0080\u00a7\u00e5\u0088\u00ab$|gender|sex|(?:^(?:fe)?male$)|(?:^(?:\u00e5\u00a5\u00b3)? \u00e7\u0094\u00b7$)';"+ 
			"translations['zh-CN']['ff_phoneext_regexp'] = '(?:phone.*ext)|(?:ext.*phone)|(?:^Ext\\\\.?[0-9]?\\\\:?\\\\s*$)';"+ 
			"translations['zh-CN']['ff_securityanswer_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answer)';"+ 
			"translations['zh-CN']['ff_promocode_regexp'] = '(?:gift|promo|coupon)';"+ 
			"translations['zh-CN']['ff_invoice_regexp'] = '(?:ordercode|invoice)|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)';"+ 
			"translations['zh-CN']['ff_bankname_regexp'] = '(?:issuing.*bank)|(?:bank.*name)';"+ 
			"translations['zh-CN']['ff_addrbookname_regexp'] = 'address.*book.*name|^ReDisplayName$';"+ 
			"translations['zh-CN']['ff_comments_regexp'] = 'comment|message';"+ 
			"translations['zh-CN']['ff_title_regexp'] = 'title|prefix|salutation';"+ 
			"translations['zh-CN']['ff_age_regexp'] = '(?:^|\\\\W)age';"+ 
			"translations['zh-CN']['ff_bankacctnum_regexp'] = '(?:account|acct).*num';"+ 
			"translations['zh-CN']['ff_bankroutingnum_regexp'] = 'routing.*num';"+ 
			"translations['zh-CN']['ff_timezone_regexp'] = 'time.*zone';"+ 
			"translations['zh-CN']['ff_combineddummy_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|"+
					"(?:(?:security|hint|secret|challenge).*answer)|(?:e.?mail.*alert)|gift|promo|coupon|maiden|comment|message|ordercode|invoice|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)';"+ 
			"translations['zh-CN']['ff_housenumbername_regexp'] = '(?:house.*number.*name)';"+ 
			"translations['zh-CN']['ff_housenumber_regexp'] = 'house.*number';"+ 
			"translations['zh-CN']['ff_housename_regexp'] = 'house.*name';"+ 
			"translations['zh-CN']['ff_county_regexp'] = 'county|(?:fourth.*(?:street|addr))|(?:(?:street|addr).*4)';"+ 
			"translations['zh-CN']['ff_ccstartmonth_regexp'] = '(?:start).*mon';"+ 
			"translations['zh-CN']['ff_ccstartyear_regexp'] = '(?:start).*(?:year|yr)';"+ 
			"translations['zh-CN']['ff_ccstart_regexp'] = '(?:(?:card|cc).*start)|(?:start.*date)';"+ 
			"translations['zh-CN']['ff_ccname_regexp'] = '(?:name.*on.*card)|(?:card.*holder)|(?:card.*name)|(?:embossed.*name)';"+ 
			"translations['zh-CN']['ff_ccissuenum_regexp'] = 'issue.*num';"+ 
			"translations['zh-CN']['ff_search_regexp'] = 'q|search|keyword';"+ 
			"translations['zh-CN']['ff_captcha_regexp'] = 'captcha|imageword|txtspamcheck';";

}
