/*
 * Holds, in one Java string, JavaScript source that fills translations['ru-RU'] with display text
 * and regular-expression strings. Nothing in this class runs the script, so whatever evaluates it
 * must already have a translations object in scope, because every statement only indexes into it.
 * The script first stores a new Array in the 'ru-RU' slot and then sets one string per key, so
 * running it again discards earlier entries for that locale. The Array serves only as a keyed
 * container: string keys become properties, so its length stays 0. Keys fall into month1 to
 * month12, mon1 to mon12, InsecureSite and many ff_*_regexp entries holding pattern text.
 */
package com.dranenix;

/**
 * Has no methods, only the static string, and the class is package-private, so the public field
 * can be named only from code in com.dranenix. Several fields have both an ff_ key and an ff_text_
 * key with different patterns. Numbered keys such as ff_phone1, ff_phone2, ff_phone3 and
 * ff_phone23 share the tel|phone|voice prefix and differ in the suffix alternatives that follow
 * it: 1, ac or npa for 1, first3 or nxx among those for 2, and last7 among those for 23.
 */
final class RuTranslations

{
	/**
	 * Escapes pass through two layers: Java turns \\\\s into \\s, and the JavaScript string
	 * literal then yields \s, so the pattern sees whitespace. In the same way, \\n\\n becomes two
	 * newlines only when the script runs, and each Unicode escape is a single Java char resolved
	 * before compiling. ff_combineddummy_regexp repeats the alternatives of the securityanswer,
	 * emailalert, promocode, comments and invoice keys, so a change to one of them does not reach
	 * the other. In ff_ccnum_regexp, 'account number' fails to match, because the cc inside
	 * account is followed by ount, which the negative lookahead rejects.
	 */
	public static String translationScript = "translations['ru-RU'] = new Array();translations['ru-RU']['month1'] =" +
			" '\u00d0\u00af\u00d0\u00bd\u00d0\u00b2\u00d0\u00b0\u00d1\u0080\u00d1\u008c';translations['ru-RU']['month2'] = '\u00d0\u00a4\u00d0\u00b5\u00d0\u00b2\u00d1\u0080\u00d0\u00b0\u00d0\u00bb\u00d1\u008c';translations['ru-RU']['month3'] = '\u00d0\u009c\u00d0\u00b0\u00d1\u0080\u00d1\u0082';translati" +
			"ons['ru-RU']['month4'] = '\u00d0\u0090\u00d0\u00bf\u00d1\u0080\u00d0\u00b5\u00d0\u00bb\u00d1\u008c';translations['ru-RU']['month5'] = '\u00d0\u009c\u00d0\u00b0\u00d0\u00b9';translations['ru-RU']['month6']" +
			" = '\u00d0\u0098\u00d1\u008e\u00d0\u00bd\u00d1\u008c';translations['ru-RU']['month7'] = '\u00d0\u0098\u00d1\u008e\u00d0\u00bb\u00d1\u008c';translations['ru-RU']['month8'] = '\u00d0\u0090\u00d0\u00b2\u00d0\u00b3\u00d1\u0083\u00d1\u0081\u00d1\u0082';translation" +
			"s['ru-RU']['month9'] = '\u00d0\u00a1\u00d0\u00b5\u00d0\u00bd\u00d1\u0082\u00d1\u008f\u00d0\u00b1\u00d1\u0080\u00d1\u008c';translations['ru-RU']['month10'] = '\u00d0\u009e\u00d0\u00ba\u00d1\u0082\u00d1\u008f\u00d0\u00b1\u00d1\u0080\u00d1\u008c';translations['ru-RU']['mo" +
			"nth11'] = '\u00d0\u009d\u00d0\u00be\u00d1\u008f\u00d0\u00b1\u00d1\u0080\u00d1\u008c';translations['ru-RU']['month12'] = '\u00d0\u0094\u00d0\u00b5\u00d0\u00ba\u00d0\u00b0\u00d0\u00b1\u00d1\u0080\u00d1\u008c';translations['ru-RU']['mon1'] = '\u00d0\u00af\u00d0\u00bd\u00d0\u00b2';tran" +
			"slations['ru-RU']['mon2'] = '\u00d0\u00a4\u00d0\u00b5\u00d0\u00b2';translations['ru-RU']['mon3'] = '\u00d0\u009c\u00d0\u00b0\u00d1\u0080';translations['ru-RU']['mon4'] = '" +
			"\u00d0\u0090\u00d0\u00bf\u00d1\u0080';translations['ru-RU']['mon5'] = '\u00d0\u009c\u00d0\u00b0\u00d0\u00b9';translations['ru-RU']['mon6'] = '\u00d0\u0098\u00d1\u008e\u00d0\u00bd';translations['ru-RU']['mon7'] = '\u00d0\u0098\u00d1\u008e\u00d0\u00bb';translations['ru-RU']['mo" +
			"n8'] = '\u00d0\u0090\u00d0\u00b2\u00d0\u00b3';translations['ru-RU']['mon9'] = '\u00d0\u00a1\u00d0\u00b5\u00d0\u00bd';translations['ru-RU']['mon10'] = '\u00d0\u009e\u00d0\u00ba\u00d1\u0082';translations['r" +
			"u-RU']['mon11'] = '\u00d0\u009d\u00d0\u00be\u00d1\u008f';translations['ru-RU']['mon12'] = '\u00d0\u0094\u00d0\u00b5\u00d0\u00ba';translations['ru-RU']['InsecureSite'] = '\u00d0\u0092" +
			"\u00d1\u008b \u00d0\u00bf\u00d1\u0080\u00d0\u00be\u00d1\u0081\u00d0\u00bc\u00d0\u00b0\u00d1\u0082\u00d1\u0080\u00d0\u00b8\u00d0\u00b2\u00d0\u00b0\u00d0\u00b5\u00d1\u0082\u00d0\u00b5 \u00d0\u00bd\u00d0\u00b5\u00d0\u00bd\u00d0\u00b0\u00d0\u00b4\u00d0\u00b5\u00d0\u00b6\u00d0\u00bd\u00d1\u008b\u00d0\u00b9 \u00d0\u00b2\u00d0\u00b5\u00d0\u00b1-\u00d1\u0081\u00d0\u00b0\u00d0\u00b9\u00d1\u0082.\\n\\n\u00d0\u0092\u00d1\u008b \u00d1\u0083\u00d0\u00b2\u00d0\u00b5\u00d1\u0080\u00d0\u00b5\u00d0\u00bd\u00d1\u008b, \u00d1\u0087\u00d1\u0082\u00d0\u00be \u00d1\u0085\u00d0\u00be\u00d1\u0082\u00d0\u00b8\u00d1\u0082\u00d0\u00b5, \u00d1\u0087\u00d1\u0082\u00d0\u00be\u00d0\u00b1\u00d1\u008b KeyVault \u00d0\u00b7\u00d0\u00b0\u00d0\u00bf\u00d0\u00be\u00d0\u00bb\u00d0\u00bd\u00d0\u00b8\u00d0\u00bb \u00d0\u00b4\u00d0\u00b0\u00d0\u00bd\u00d0\u00bd\u00d1\u008b\u00d0\u00b5 \u00d0\u00b2\u00d0\u00b0\u00d1\u0088\u00d0\u00b5\u00d0\u00b9 \u00d0\u00ba\u00d1\u0080" +
			"\u00d0\u00b5\u00d0\u00b4\u00d0\u00b8\u00d1\u0082\u00d0\u00bd\u00d0\u00be\u00d0\u00b9 \u00d0\u00ba\u00d0\u00b0\u00d1\u0080\u00d1\u0082\u00d0\u00be\u00d1\u0087\u00d0\u00ba\u00d0\u00b8 \u00d0\u00bd\u00d0\u00b0 \u00d1\u008d\u00d1\u0082\u00d0\u00be\u00d0\u00bc \u00d1\u0081\u00d0\u00b0\u00d0\u00b9\u00d1\u0082\u00d0\u00b5?';translations['ru-RU']['do_not_remove_the_above_blank_line'] = 'dummy';tr" +
			"anslations['ru-RU']['ff_currpass_regexp'] = '(?:existing|old|curr).*pass';translations['ru-RU']['ff_maide" +
			"n_regexp'] = 'maiden|^maidenname';translations['ru-RU']['ff_firstname_regexp'] = '(?:name.*first)|(?:f.*na" +
			"me)|^first$|Imya';translations['ru-RU']['ff_text_firstname_regexp'] = '\u00d0\u00b8\u00d0\u00bc\u00d1\u008f|(?:name.*first)|(?:first(?!.*la" +
			"st).*name)|^first$';translations['ru-RU']['ff_middlename_regexp'] = '\u00d0\u009e\u00d1\u0082\u00d1\u0087\u00d0\u00b5\u00d1\u0081\u00d1\u0082\u00d0\u00b2\u00d0\u00be|(?:name.*middle)|(?:middle.*" +
			"name)|^middle$|Otchestvo|patronymic';translations['ru-RU']['ff_middleinitial_regexp'] = '(?:init.*middle)" +
			"|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:(?:middle|mi).*name)|(?:mi$)';translations['ru-RU']['ff_text_" +
			"middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:mi\\\\:?$)';trans" +
			"lations['ru-RU']['ff_lastname_regexp'] = 'surname|Familia|(?:name.*last)|(?:^l.*name)|^last$|^lname';tran" +
			"slations['ru-RU']['ff_text_lastname_regexp'] = '\u00d1\u0084\u00d0\u00b0\u00d0\u00bc\u00d0\u00b8\u00d0\u00bb\u00d0\u00b8\u00d1\u008f|(?:name.*last)|surname|^(?:(?!.*first.*).*(?:last" +
			".*name))|^last$';translations['ru-RU']['ff_name_regexp'] = '^name|as it appears.*card';translations['ru-RU" +
			"']['ff_emailalert_regexp'] = 'e.?mail.*alert';translations['ru-RU']['ff_email_regexp'] = '(?:e.?mail)|(?:" +
			"confirm.*address)';translations['ru-RU']['ff_text_email_regexp'] = 'e.?mail|(?:verify.*address)|\u00d0\u00bf\u00d0\u00be\u00d1\u0087\u00d1\u0082\u00d1\u008b|\u00d1\u008d\u00d0\u00bb\u00d0\u00b5" +
			"\u00d0\u00ba\u00d1\u0082\u00d1\u0080\u00d0\u00be\u00d0\u00bd\u00d0\u00bd\u00d0\u00be\u00d0\u00b9.*\u00d0\u00bf\u00d0\u00be\u00d1\u0087\u00d1\u0082\u00d1\u008b';translations['ru-RU']['ff_company_regexp'] = 'company|(?:business.*name)|(?:organizat" +
			"ion.*name)';translations['ru-RU']['ff_ssn1_regexp'] = 'ssn.*1';translations['ru-RU']['ff_ssn2_regexp'] = " +
			"'ssn.*2';translations['ru-RU']['ff_ssn3_regexp'] = 'ssn.*3';translations['ru-RU']['ff_ssn_regexp'] = 'ssn" +
			"';translations['ru-RU']['ff_text_ssn_regexp'] = '(?:^ssn)|(?:soc.*sec)';translations['ru-RU']['ff_birthmon" +
			"th_regexp'] = '(?:birth.*mon)|(?:dob.*mon)|(?:bmon|^mob$)|(?:mon.*birth)';translations['ru-RU']['ff_birthda" +
			"y_regexp'] = '(?:birth.*day)|(?:dob.*day)|(?:bday)|(?:bday.*dd)';translations['ru-RU']['ff_birthyear_regexp" +
			"'] = '(?:birth.*(?:year|yr))|(?:dob.*(?:year|yr))|(?:byear|yob)|(?:year.*birth)|(?:bday.*yyyy)';transl" +
			"ations['ru-RU']['ff_birthdate_regexp'] = '(?:birth.*date)|(?:date.*birth)|(?:birth|dob)';translations['ru-" +
			"RU']['ff_text_birthdate_regexp'] = '\u00d0\u0094\u00d0\u00b0\u00d1\u0082\u00d0\u00b0.*\u00d1\u0080\u00d0\u00be\u00d0\u00b6\u00d0\u00b4\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d1\u008f|(?:birth.*date)|(?:date.*birth)|(?:birth|dob)|(?:mm.*dd." +
			"*yy)|(?:\u00d0\u0094\u00d0\u0094.*\u00d0\u009c\u00d0\u009c.*\u00d0\u0093\u00d0\u0093\u00d0\u0093\u00d0\u0093)';translations['ru-RU']['ff_address1_regexp'] = '\u00d0\u00a3\u00d0\u00bb\u00d0\u00b8\u00d1\u0086\u00d0\u00b0|(?:first.*(?:street|addr))|(" +
			"?:(?:street|addr).*1)|(?:cannot ship to PO boxes)';translations['ru-RU']['ff_address2_regexp'] = '(?:s" +
			"econd.*(?:street|addr))|(?:(?:street|addr).*2)';translations['ru-RU']['ff_address3_regexp'] = '(?:third." +
			"*(?:street|addr))|(?:(?:street|addr).*3)|suite';translations['ru-RU']['ff_address_regexp'] = '(?:addr)|(?:" +
			"street)|\u00d0\u0090\u00d0\u00b4\u00d1\u0080\u00d0\u00b5\u00d1\u0081.*\u00d0\u00b4\u00d0\u00be\u00d1\u0081\u00d1\u0082\u00d0\u00b0\u00d0\u00b2\u00d0\u00ba\u00d0\u00b8';translations['ru-RU']['ff_city_regexp'] = 'city|town|\u00d0\u0093\u00d0\u00be\u00d1\u0080\u00d0\u00be\u00d0\u00b4';translations['ru-RU']" +
			"['ff_state_regexp'] = 'state|region|prov';translations['ru-RU']['ff_text_state_regexp'] = 'state|region|pr" +
			"ovince|\u00d0\u0090\u00d0\u00b4\u00d0\u00bc\u00d0\u00b8\u00d0\u00bd\u00d0\u00b8\u00d1\u0081\u00d1\u0082\u00d1\u0080\u00d0\u00b0\u00d1\u0082\u00d0\u00b8\u00d0\u00b2\u00d0\u00bd\u00d1\u008b\u00d0\u00b9.*\u00d0\u00be\u00d0\u00ba\u00d1\u0080\u00d1\u0083\u00d0\u00b3';translations['ru-RU']['ff_zip1_regexp'] = '(?:(?:zip)|(?:post.*code)).*1';" +
			"translations['ru-RU']['ff_zip2_regexp'] = '(?:(?:zip)|(?:post.*code)).*2';translations['ru-RU']['ff_zip_r" +
			"egexp'] = 'postcode|(?:zip)|(?:post.*code)';translations['ru-RU']['ff_country_regexp'] = '\u00d1\u0081\u00d1\u0082\u00d1\u0080\u00d0\u00b0\u00d0\u00bd\u00d0\u00b0|country" +
			"';translations['ru-RU']['ff_mobilephone1_regexp'] = '(?:cell|mobile).*(?:(?:(?:tel|phone|voice).*(?:1|ac|" +
			"npa))|areacode)';translations['ru-RU']['ff_mobilephone2_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice)." +
			"*(?:2|first3|prefix|exch|nxx)';translations['ru-RU']['ff_mobilephone3_regexp'] = '(?:cell|mobile).*(?:tel" +
			"|phone|voice).*(?:3|last4|xxxx|ext)';translations['ru-RU']['ff_mobilephone23_regexp'] = '(?:cell|mobile).*" +
			"(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';translations['ru-RU']['ff_mobilephone_regexp'] = '\u00d0\u009c\u00d0\u00be\u00d0\u00b1\u00d0\u00b8\u00d0\u00bb\u00d1\u008c\u00d0\u00bd" +
			"\u00d1\u008b\u00d0\u00b9.*\u00d1\u0082\u00d0\u00b5\u00d0\u00bb\u00d0\u00b5\u00d1\u0084\u00d0\u00be\u00d0\u00bd|(?:cell|mobile).*(?:tel|phone|voice)|^(?:mobile):?$';translations['ru-RU']['ff_evephone1_regex" +
			"p'] = '(?:eve|altern|night).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode)';translations['ru-RU']['f" +
			"f_evephone2_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';translat" +
			"ions['ru-RU']['ff_evephone3_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
			"translations['ru-RU']['ff_evephone23_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:23|last7|x" +
			"xxxxxx|ext)';translations['ru-RU']['ff_evephone_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice)';tr" +
			"anslations['ru-RU']['ff_phone1_regexp'] = '(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode';translations['r" +
			"u-RU']['ff_phone2_regexp'] = '(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';translations['ru-RU']['ff" +
			"_phone3_regexp'] = '(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';translations['ru-RU']['ff_phone23_regexp']" +
			" = '(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';translations['ru-RU']['ff_phone_regexp'] = 'tel|phone" +
			"|voice|\u00d0\u00a2\u00d0\u00b5\u00d0\u00bb\u00d0\u00b5\u00d1\u0084\u00d0\u00be\u00d0\u00bd';translations['ru-RU']['ff_text_phone_regexp'] = '^tele|phone|voice|\u00d0\u00a2\u00d0\u00b5\u00d0\u00bb\u00d0\u00b5\u00d1\u0084\u00d0\u00be\u00d0\u00bd';translatio" +
			"ns['ru-RU']['ff_fax1_regexp'] = '(?:fax.*(?:1|ac|npa))|areacode';translations['ru-RU']['ff_fax2_regexp'] =" +
			" 'fax.*(?:2|first3|prefix|exch|nxx)';translations['ru-RU']['ff_fax3_regexp'] = 'fax.*(?:3|last4|xxxx|ext)'" +
			";translations['ru-RU']['ff_fax23_regexp'] = 'fax.*(?:23|last7|xxxxxxx|ext)';translations['ru-RU']['ff_fax_r" +
			"egexp'] = '\u00d1\u0084\u00d0\u00b0\u00d0\u00ba\u00d1\u0081|fax';translations['ru-RU']['ff_cctype_regexp'] = '(?:(?:card|cc|pay).*(?:type|method|brand" +
			"|issuer))|(?:credit.?card)|(?:bill.*method)';translations['ru-RU']['ff_ccnum1_regexp'] = '(?:card|cc|ccnu" +
			"mber)(?:1|a$)';translations['ru-RU']['ff_ccnum2_regexp'] = '(?:card|cc|ccnumber)(?:2|b$)';translations['ru" +
			"-RU']['ff_ccnum3_regexp'] = '(?:card|cc|ccnumber)(?:3|c$)';translations['ru-RU']['ff_ccnum4_regexp'] = '(?" +
			":card|cc|ccnumber)(?:4|d$)';translations['ru-RU']['ff_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount" +
			")).*(?:num|no)|card.*account';translations['ru-RU']['ff_text_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|" +
			"ess|ount)).*(?:num|#)|card.*account';translations['ru-RU']['ff_ccexpmonth_regexp'] = '(?:exp|card|cc).*mo" +
			"n';translations['ru-RU']['ff_ccexpyear_regexp'] = '(?:exp|card|cc).*(?:year|yr)';translations['ru-RU']['ff" +
			"_ccexp_regexp'] = '(?:(?:card|cc).*exp)|(?:exp.*date)';translations['ru-RU']['ff_text_ccexp_regexp'] = '(?" +
			":(?:card|cc).*exp|expiration)|(?:exp.*date)';translations['ru-RU']['ff_cccsc_regexp'] = '(?:cvv)|(?:csc)|" +
			"(?:card.*(?:ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc$)|(?:ccvnc$)|(?:cv2)|(?:cvnum)';translation" +
			"s['ru-RU']['ff_text_cccsc_regexp'] = '(?:cvv|csc)|(?:(?:card|cc ).*(?:ident|ver|code|cid))|(?:security.*c" +
			"ode)|(?:cid$)|(?:cvc$)|(?:validation.*code)|(?:credit.*card.*id)';translations['ru-RU']['ff_username_rege" +
			"xp'] = 'lgn$|(?:(?:login)|^nick$|(?:logon.*id)|(?:user$)|(?:uname))(?!.*pass)|(?:username)|nickname|(?:\u00d0\u009b\u00d0\u00be\u00d0\u00b3" +
			"\u00d0\u00b8\u00d0\u00bd)|\u00d0\u009d\u00d0\u00b8\u00d0\u00ba|display.*name';translations['ru-RU']['ff_gender_regexp'] = 'gender|sex|\u00d0\u00bf\u00d0\u00be\u00d0\u00bb';translations['ru-RU'" +
			"]['ff_text_gender_regexp'] = 'gender|sex|\u00d0\u00bf\u00d0\u00be\u00d0\u00bb|(?:^(?:fe)?male$)|(?:^(?:\u00d0\u00b6\u00d0\u00b5\u00d0\u00bd\u00d1\u0081\u00d0\u00ba\u00d0\u00b8\u00d0\u00b9)?\u00d0\u00bc\u00d1\u0083\u00d0\u00b6\u00d1\u0081\u00d0\u00ba\u00d0\u00be\u00d0\u00b9$)';translations[" +
			"'ru-RU']['ff_phoneext_regexp'] = '(?:phone.*ext)|(?:ext.*phone)|(?:^Ext\\\\.?[0-9]?\\\\:?\\\\s*$)';transl" +
			"ations['ru-RU']['ff_securityanswer_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:secur" +
			"ity|hint|secret|challenge).*answer)';translations['ru-RU']['ff_promocode_regexp'] = '(?:gift|promo|coupon)" +
			"';translations['ru-RU']['ff_invoice_regexp'] = '(?:ordercode|invoice)|(?:PO\\\\s*#)|(?:purchase.*order)|" +
			"(?:customer\\\\s*po)';translations['ru-RU']['ff_bankname_regexp'] = '(?:issuing.*bank)|(?:bank.*name)';" +
			"translations['ru-RU']['ff_addrbookname_regexp'] = 'address.*book.*name|^ReDisplayName$';translations['ru-R" +
			"U']['ff_comments_regexp'] = 'comment|message';translations['ru-RU']['ff_title_regexp'] = 'title|prefix|sa" +
			"lutation';translations['ru-RU']['ff_age_regexp'] = '(?:^|\\\\W)age|\u00d0\u0092\u00d0\u00be\u00d0\u00b7\u00d1\u0080\u00d0\u00b0\u00d1\u0081\u00d1\u0082';translations['ru-RU']['ff_b" +
			"ankacctnum_regexp'] = '(?:account|acct).*num';translations['ru-RU']['ff_bankroutingnum_regexp'] = 'routi" +
			"ng.*num';translations['ru-RU']['ff_timezone_regexp'] = 'time.*zone';translations['ru-RU']['ff_combineddum" +
			"my_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answe" +
			"r)|(?:e.?mail.*alert)|gift|promo|coupon|comment|message|ordercode|invoice|(?:PO\\\\s*#)|(?:purchase.*orde" +
			"r)|(?:customer\\\\s*po)';translations['ru-RU']['ff_housenumbername_regexp'] = '(?:house.*number.*name)';t" +
			"ranslations['ru-RU']['ff_housenumber_regexp'] = 'house.*number';translations['ru-RU']['ff_housename_regexp']" +
			" = 'house.*name';translations['ru-RU']['ff_county_regexp'] = 'county|(?:fourth.*(?:street|addr))|(?:(?:str" +
			"eet|addr).*4)';translations['ru-RU']['ff_ccstartmonth_regexp'] = '(?:start).*mon';translations['ru-RU']['ff" +
			"_ccstartyear_regexp'] = '(?:start).*(?:year|yr)';translations['ru-RU']['ff_ccstart_regexp'] = '(?:(?:card" +
			"|cc).*start)|(?:start.*date)';translations['ru-RU']['ff_ccname_regexp'] = '(?:name.*on.*card)|(?:card.*hol" +
			"der)|(?:card.*name)|(?:embossed.*name)';translations['ru-RU']['ff_ccissuenum_regexp'] = 'issue.*num';transl" +
			"ations['ru-RU']['ff_search_regexp'] = 'q|search|keyword';translations['ru-RU']['ff_captcha_regexp'] = 'ca" +
			"ptcha|imageword|txtspamcheck';";
}
