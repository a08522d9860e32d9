/*
 * Gathers two-letter region codes as package-private string constants, so code in
 * com.google.i18n.phonenumbers can name a region without repeating the literal.
 */
package com.google.i18n.phonenumbers;

final class RegionCode {
  static final String AR = "AR";
  static final String AU = "AU";
  static final String BS = "BS";
  static final String CA = "CA";
  static final String DE = "DE";
  static final String GB = "GB";
  static final String IT = "IT";
  static final String JP = "JP";
  static final String KR = "KR";
  static final String MX = "MX";
  static final String NZ = "NZ";
  static final String RE = "RE";
  static final String SG = "SG";
  static final String US = "US";
  static final String YT = "YT";

  // Region code for the unknown region.
  static final String ZZ = "ZZ";

  /**
   * Each constant's value equals its own name, so the constant and the literal can be used in
   * place of each other.
   */
  static final String AD = "AD";
  static final String AO = "AO";
  static final String CN = "CN";
  static final String CS = "CS";
  static final String PL = "PL";
}
