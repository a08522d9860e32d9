/*
 * Holds one JavaScript source string that, when run, fills the 'ko-KR' entry of a translations
 * table with month labels, a warning message and regular-expression sources. The script is a
 * single line of semicolon-terminated assignments with no line breaks. Its first statement
 * replaces translations['ko-KR'] with a new empty Array, and each later statement sets one named
 * key on it. Running it needs a translations object already defined in the script's scope, because
 * the first assignment indexes into it. Nothing here parses or runs the text; it is only exposed
 * through a static field.
 */
package com.dranenix;

/**
 * Keys fall into three groups. In the first, month1 to month12 and mon1 to mon12 hold identical
 * values, each beginning with its month number. The second is the InsecureSite message, whose Java
 * \\n\\n becomes two newline escapes inside the JavaScript string. The third is the ff_*_regexp
 * keys, many paired with an ff_text_* variant that differs slightly, as 'state|region|prov'
 * against 'state|region|province'. ff_combineddummy_regexp is the union of the security-answer,
 * email-alert, promo, maiden, comment and invoice patterns, so changing one of those leaves it
 * unchanged.
 */
final class KoreanTranslations {
    /**
     * Backslashes pass through two string layers, Java then JavaScript. For
     * ff_text_middleinitial_regexp the Java literal mi\\\\:?$ yields script text mi\\:?$, which
     * the single-quoted JavaScript string reads as mi\:?$, a pattern for "mi" with an optional
     * trailing colon. With only two backslashes in Java, the JavaScript string would lose its
     * backslash entirely, since \: is not a recognised escape. An unescaped apostrophe inside any
     * value would end its JavaScript string early. The field is public and not final, so code in
     * the package can replace it.
     */
    public static String script = (("translations['ko-KR'] = new Array();" +
        "translations['ko-KR']['month1'] = '1\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month2'] = '2\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month3'] = '3\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month4'] = '4\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month5'] = '5\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month6'] = '6\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month7'] = '7\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month8'] = '8\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month9'] = '9\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month10'] = '10\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month11'] = '11\u00ec\u009b\u0094';" +
        "translations['ko-KR']['month12'] = '12\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon1'] = '1\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon2'] = '2\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon3'] = '3\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon4'] = '4\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon5'] = '5\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon6'] = '6\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon7'] = '7\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon8'] = '8\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon9'] = '9\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon10'] = '10\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon11'] = '11\u00ec\u009b\u0094';" +
        "translations['ko-KR']['mon12'] = '12\u00ec\u009b\u0094';" +
        "translations['ko-KR']['InsecureSite'] = '\u00ed\u0098\u0084\u00ec\u009e\u00ac \u00ec\u0082\u00ac\u00ec\u009d\u00b4\u00ed\u008a\u00b8\u00eb\u008a\u0094 \u00eb\u00b9\u0084\u00eb\u00b3\u00b4\u00ec\u0095\u0088 \u00ec\u009b\u00b9\u00ec\u0082\u00ac\u00ec\u009d\u00b4\u00ed\u008a\u00b8\u00ec\u009e\u0085\u00eb\u008b\u0088\u00eb\u008b\u00a4.\\n\\n\u00ec\u00a0\u0095\u00eb\u00a7\u0090\u00eb\u00a1\u009c \u00ec\u009d\u00b4 \u00ec\u0082\u00ac\u00ec\u009d\u00b4\u00ed\u008a\u00b8\u00ec\u0097\u0090 \u00ec\u008b\u00a0\u00ec\u009a\u00a9 \u00ec\u00b9\u00b4\u00eb\u0093\u009c \u00ec\u00a0\u0095\u00eb\u00b3\u00b4\u00eb\u00a5\u00bc \u00ec\u00b1\u0084\u00ec\u009a\u00b0\u00ec\u008b\u009c\u00ea\u00b2\u00a0\u00ec\u008a\u00b5\u00eb\u008b\u0088\u00ea\u00b9\u008c?';" +
        "translations['ko-KR']['do_not_remove_the_above_blank_line'] = 'dummy';" +
        "translations['ko-KR']['ff_currpass_regexp'] = '(?:existing|old|curr).*pass';" +
        "translations['ko-KR']['ff_maiden_regexp'] = 'maiden';" +
        "translations['ko-KR']['ff_firstname_regexp'] = '(?:name.*first)|(?:first.*name)|^first$';" +
        "translations['ko-KR']['ff_text_firstname_regexp'] = '(?:name.*first)|(?:first(?!.*last).*name)|^first$|\u00ec\u009d\u00b4\u00eb\u00a6\u0084';" +
        "translations['ko-KR']['ff_middlename_regexp'] = '(?:name.*middle)|(?:middle.*name)|^middle$';" +
        "translations['ko-KR']['ff_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:(?:middle|mi).*name)|(?:mi$)';" +
        "translations['ko-KR']['ff_text_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:mi\\\\:?$)';" +
        "translations['ko-KR']['ff_lastname_regexp'] = '(?:name.*last)|surname|(?:last.*name)|^last$';" +
        "translations['ko-KR']['ff_text_lastname_regexp'] = '(?:name.*last)|surname|^(?:(?!.*first.*).*(?:last.*name))|^last$|\u00ec\u0084\u00b1';" +
        "translations['ko-KR']['ff_name_regexp'] = '\u00ec\u0098\u0088\u00ea\u00b8\u0088\u00ec\u00a3\u00bc.*\u00ec\u009d\u00b4\u00eb\u00a6\u0084|\u00ec\u008b\u00a4\u00eb\u00aa\u0085|^name$|as it appears.*card';" +
        "translations['ko-KR']['ff_emailalert_regexp'] = 'e.?mail.*alert';" +
        "translations['ko-KR']['ff_email_regexp'] = '(?:e.?mail)|(?:confirm.*address)';" +
        "translations['ko-KR']['ff_text_email_regexp'] = '\u00ec\u009d\u00b4\u00eb\u00a9\u0094\u00ec\u009d\u00bc|e.?mail|(?:verify.*address)';" +
        "translations['ko-KR']['ff_company_regexp'] = 'company|(?:business.*name)|(?:organization.*name)';" +
        "translations['ko-KR']['ff_ssn1_regexp'] = 'ssn.*1';" +
        "translations['ko-KR']['ff_ssn2_regexp'] = 'ssn.*2';" +
        "translations['ko-KR']['ff_ssn3_regexp'] = 'ssn.*3';" +
        "translations['ko-KR']['ff_ssn_regexp'] = '\u00ec\u0095\u0084\u00ec\u009d\u00b4\u00ed\u0095\u0080|ssn';" +
        "translations['ko-KR']['ff_text_ssn_regexp'] = '\u00ec\u0095\u0084\u00ec\u009d\u00b4\u00ed\u0095\u0080|\u00ec\u00a3\u00bc\u00eb\u00af\u00bc.*\u00eb\u00b2\u0088\u00ed\u0098\u00b8|(?:^ssn)|(?:soc.*sec)|i.*pin';" +
        "translations['ko-KR']['ff_birthmonth_regexp'] = '(?:birth.*mon)|(?:dob.*mon)|(?:bmon|^mob$)|(?:mon.*birth)';" +
        "translations['ko-KR']['ff_birthday_regexp'] = '(?:birth.*day)|(?:dob.*day)|(?:bday)';" +
        "translations['ko-KR']['ff_birthyear_regexp'] = '(?:birth.*(?:year|yr))|(?:dob.*(?:year|yr))|(?:byear|yob)|(?:year.*birth)';" +
        "translations['ko-KR']['ff_birthdate_regexp'] = '\u00ec\u0083\u009d\u00eb\u0085\u0084\u00ec\u009b\u0094\u00ec\u009d\u00bc|(?:birth.*date)|(?:date.*birth)|(?:birth|dob)';" +
        "translations['ko-KR']['ff_text_birthdate_regexp'] = '\u00ec\u0083\u009d\u00eb\u0085\u0084\u00ec\u009b\u0094\u00ec\u009d\u00bc|\u00ec\u0083\u009d\u00ec\u009d\u00bc|(?:birth.*date)|(?:date.*birth)|(?:birth|dob)|(?:mm.*dd.*yy)';" +
        "translations['ko-KR']['ff_address1_regexp'] = 'addr.*1|(?:first.*(?:street|addr))|(?:(?:street|addr).*1)|(?:cannot ship to PO boxes)';" +
        "translations['ko-KR']['ff_address2_regexp'] = 'addr.*2|(?:second.*(?:street|addr))|(?:(?:street|addr).*2)';" +
        "translations['ko-KR']['ff_address3_regexp'] = '\u00eb\u0082\u0098\u00eb\u00a8\u00b8\u00ec\u00a7\u0080\u00ec\u00a3\u00bc\u00ec\u0086\u008c|(?:third.*(?:street|addr))|(?:(?:street|addr).*3)|suite';" +
        "translations['ko-KR']['ff_address_regexp'] = 'address|addr|street';" +
        "translations['ko-KR']['ff_city_regexp'] = 'city|town';" +
        "translations['ko-KR']['ff_state_regexp'] = 'state|region|prov';" +
        "translations['ko-KR']['ff_text_state_regexp'] = 'state|region|province';" +
        "translations['ko-KR']['ff_zip1_regexp'] = '(?:(?:zip)|(?:post.*code)).*1';" +
        "translations['ko-KR']['ff_zip2_regexp'] = '(?:(?:zip)|(?:post.*code)).*2';" +
        "translations['ko-KR']['ff_zip_regexp'] = '\u00ec\u009a\u00b0\u00ed\u008e\u00b8\u00eb\u00b2\u0088\u00ed\u0098\u00b8|(?:zip)|(?:post.*code)';" +
        "translations['ko-KR']['ff_country_regexp'] = 'country|\u00ea\u00b1\u00b0\u00ec\u00a3\u00bc\u00ea\u00b5\u00ad\u00ea\u00b0\u0080';" +
        "translations['ko-KR']['ff_mobilephone1_regexp'] = '(?:cell|mobile).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode)';" +
        "translations['ko-KR']['ff_mobilephone2_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';" +
        "translations['ko-KR']['ff_mobilephone3_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
        "translations['ko-KR']['ff_mobilephone23_regexp'] = '(?:cell|mobile).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';" +
        "translations['ko-KR']['ff_mobilephone_regexp'] = '\u00ed\u0095\u00b8\u00eb\u0093\u009c\u00ed\u008f\u00b0|\u00ed\u009c\u00b4\u00eb\u008c\u0080\u00ed\u008f\u00b0\u00eb\u00b2\u0088\u00ed\u0098\u00b8|\u00ed\u009c\u00b4\u00eb\u008c\u0080\u00ed\u008f\u00b0|(?:cell|mobile).*(?:tel|phone|voice)|^(?:mobile):?$';" +
        "translations['ko-KR']['ff_evephone1_regexp'] = '(?:eve|altern|night).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode)';" +
        "translations['ko-KR']['ff_evephone2_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';" +
        "translations['ko-KR']['ff_evephone3_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
        "translations['ko-KR']['ff_evephone23_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';" +
        "translations['ko-KR']['ff_evephone_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice)';" +
        "translations['ko-KR']['ff_phone1_regexp'] = '(?:(?:tel|phone|voice).*(?:1|ac|npa))|areacode';" +
        "translations['ko-KR']['ff_phone2_regexp'] = '(?:tel|phone|voice).*(?:2|first3|prefix|exch|nxx)';" +
        "translations['ko-KR']['ff_phone3_regexp'] = '(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
        "translations['ko-KR']['ff_phone23_regexp'] = '(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';" +
        "translations['ko-KR']['ff_phone_regexp'] = '\u00ec\u009d\u00bc\u00eb\u00b0\u0098\u00ec\u00a0\u0084\u00ed\u0099\u0094\u00eb\u00b2\u0088\u00ed\u0098\u00b8|tel|phone|voice';" +
        "translations['ko-KR']['ff_text_phone_regexp'] = '\u00ec\u0097\u00b0\u00eb\u009d\u00bd\u00ec\u00b2\u0098|\u00ec\u009d\u00bc\u00eb\u00b0\u0098\u00ec\u00a0\u0084\u00ed\u0099\u0094\u00eb\u00b2\u0088\u00ed\u0098\u00b8|^tele|phone|voice';" +
        "translations['ko-KR']['ff_fax1_regexp'] = '(?:fax.*(?:1|ac|npa))|areacode';" +
        "translations['ko-KR']['ff_fax2_regexp'] = 'fax.*(?:2|first3|prefix|exch|nxx)';" +
        "translations['ko-KR']['ff_fax3_regexp'] = 'fax.*(?:3|last4|xxxx|ext)';" +
        "translations['ko-KR']['ff_fax23_regexp'] = 'fax.*(?:23|last7|xxxxxxx|ext)';" +
        "translations['ko-KR']['ff_fax_regexp'] = 'fax';" +
        "translations['ko-KR']['ff_cctype_regexp'] = '(?:(?:card|cc|pay).*(?:type|method|brand|issuer))|(?:credit.?card)|(?:bill.*method)';" +
        "translations['ko-KR']['ff_ccnum1_regexp'] = '(?:card|cc|ccnumber)(?:1|a$)';" +
        "translations['ko-KR']['ff_ccnum2_regexp'] = '(?:card|cc|ccnumber)(?:2|b$)';" +
        "translations['ko-KR']['ff_ccnum3_regexp'] = '(?:card|cc|ccnumber)(?:3|c$)';" +
        "translations['ko-KR']['ff_ccnum4_regexp'] = '(?:card|cc|ccnumber)(?:4|d$)';" +
        "translations['ko-KR']['ff_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|no)|card.*account';" +
        "translations['ko-KR']['ff_text_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|#)|card.*account';" +
        "translations['ko-KR']['ff_ccexpmonth_regexp'] = '(?:exp|card|cc).*mon';" +
        "translations['ko-KR']['ff_ccexpyear_regexp'] = '(?:exp|card|cc).*(?:year|yr)';" +
        "translations['ko-KR']['ff_ccexp_regexp'] = '(?:(?:card|cc).*exp)|(?:exp.*date)';" +
        "translations['ko-KR']['ff_text_ccexp_regexp'] = '(?:(?:card|cc).*exp|expiration)|(?:exp.*date)';" +
        "translations['ko-KR']['ff_cccsc_regexp'] = '(?:cvv)|(?:csc)|(?:card.*(?:ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc$)|(?:ccvnc$)|(?:cv2)|(?:cvnum)';" +
        "translations['ko-KR']['ff_text_cccsc_regexp'] = '(?:cvv|csc)|(?:(?:card|cc ).*(?:ident|ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc$)|(?:validation.*code)|(?:credit.*card.*id)';" +
        "translations['ko-KR']['ff_username_regexp'] = '\u00eb\u008b\u0089\u00eb\u0084\u00a4\u00ec\u009e\u0084|\u00ec\u0095\u0084\u00ec\u009d\u00b4\u00eb\u0094\u0094|(?:(?:login)|(?:logon.*id)|(?:user)|(?:uname))(?!.*pass)|userid|nickname';" +
        "translations['ko-KR']['ff_gender_regexp'] = '\u00ec\u0084\u00b1\u00eb\u00b3\u0084|gender|sex';" +
        "translations['ko-KR']['ff_text_gender_regexp'] = '\u00ec\u0084\u00b1\u00eb\u00b3\u0084|gender|sex|(?:^(?:fe)?male$)|(?:^(?:\u00ec\u0097\u00ac\u00ec\u009e\u0090)?\u00eb\u0082\u00a8\u00ec\u009e\u0090$)';" +
        "translations['ko-KR']['ff_phoneext_regexp'] = '(?:phone.*ext)|(?:ext.*phone)|(?:^Ext\\\\.?[0-9]?\\\\:?\\\\s*$)';" +
        "translations['ko-KR']['ff_securityanswer_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answer)';" +
        "translations['ko-KR']['ff_promocode_regexp'] = '(?:gift|promo|coupon)';" +
        "translations['ko-KR']['ff_invoice_regexp'] = '(?:ordercode|invoice)|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)';" +
        "translations['ko-KR']['ff_bankname_regexp'] = '(?:issuing.*bank)|(?:bank.*name)';" +
        "translations['ko-KR']['ff_addrbookname_regexp'] = 'address.*book.*name|^ReDisplayName$';" +
        "translations['ko-KR']['ff_comments_regexp'] = 'comment|message';" +
        "translations['ko-KR']['ff_title_regexp'] = 'title|prefix|salutation';" +
        "translations['ko-KR']['ff_age_regexp'] = '(?:^|\\\\W)age';" +
        "translations['ko-KR']['ff_bankacctnum_regexp'] = '(?:account|acct).*num';" +
        "translations['ko-KR']['ff_bankroutingnum_regexp'] = 'routing.*num';" +
        "translations['ko-KR']['ff_timezone_regexp'] = 'time.*zone';" +
        "translations['ko-KR']['ff_combineddummy_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answer)|(?:e.?mail.*alert)|gift|promo|coupon|maiden|comment|message|ordercode|invoice|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)';" +
        "translations['ko-KR']['ff_housenumbername_regexp'] = '(?:house.*number.*name)';" +
        "translations['ko-KR']['ff_housenumber_regexp'] = 'house.*number';" +
        "translations['ko-KR']['ff_housename_regexp'] = 'house.*name';" +
        "translations['ko-KR']['ff_county_regexp'] = 'county|(?:fourth.*(?:street|addr))|(?:(?:street|addr).*4)';" +
        "translations['ko-KR']['ff_ccstartmonth_regexp'] = '(?:start).*mon';" +
        "translations['ko-KR']['ff_ccstartyear_regexp'] = '(?:start).*(?:year|yr)';" +
        "translations['ko-KR']['ff_ccstart_regexp'] = '(?:(?:card|cc).*start)|(?:start.*date)';" +
        "translations['ko-KR']['ff_ccname_regexp'] = '(?:name.*on.*card)|(?:card.*holder)|(?:card.*name)|(?:embossed.*name)';" +
        "translations['ko-KR']['ff_ccissuenum_regexp'] = 'issue.*num';" +
        "translations['ko-KR']['ff_search_regexp'] = 'q|search|keyword';" +
        "translations['ko-KR']['ff_captcha_regexp'] = 'captcha|imageword|txtspamcheck';"));
}
