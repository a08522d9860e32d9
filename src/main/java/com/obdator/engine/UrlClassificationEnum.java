/*
 * Pairs each integer status code from UrlChecker with a named classification and builds the
 * reverse map once, when the enum class initializes. getByCode returns null for codes that have no
 * constant, such as URL_STATUS_ERROR (-1) and URL_STATUS_NOT_A_URL (0).
 */
package com.obdator.engine;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UrlClassificationEnum {
	KnownBadPage(UrlChecker.URL_STATUS_KNOWN_BAD_PAGE),
	KnownBadDomain(UrlChecker.URL_STATUS_KNOWN_BAD_DOMAIN),
	Suspicious(UrlChecker.URL_STATUS_SUSPICIOUS),
	Clean(UrlChecker.URL_STATUS_CLEAN),
	Phishing(UrlChecker.URL_STATUS_PHISHING),
	InIgnoreList(UrlChecker.URL_STATUS_IN_IGNORE_LIST),
	Unknown(UrlChecker.URL_STATUS_UNKNOWN);
	
	private static final Map<Integer, UrlClassificationEnum> m_lookup = new HashMap<Integer, UrlClassificationEnum>();
	private int m_classificationCode;

    static
    {
        for (UrlClassificationEnum uce : EnumSet.allOf(UrlClassificationEnum.class))
            m_lookup.put(uce.getCode(), uce);
    }

	UrlClassificationEnum(int classificationCode) {
		m_classificationCode = classificationCode;
	}
	
    public static UrlClassificationEnum getByCode(int code)
    {
        return m_lookup.get(code);
    }

    protected int getCode() {
    	return m_classificationCode;
    }
}
