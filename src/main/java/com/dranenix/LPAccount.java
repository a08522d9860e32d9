/*
 * Holds one stored account as a mutable record of public fields with no methods or constructor of
 * its own, so other classes fill it in and read it directly. Every field starts at its Java
 * default (null, false or 0) unless something assigns it.
 */
package com.dranenix;

import java.util.Vector;

public final class LPAccount
{
  public String url;
  public String hexurl;
  public String group;
  public String encgroup;
  public String name;
  public String encname;
  public String extra;
  public String username;
  public String password;
  public String submit_id;
  public String captcha_id;
  public String custom_js;
  public String urid;
  public String fiid;
  public String aid;
  public String realm;
  public String sharedfromaid;
  public String last_touch;
  public boolean fav;
  public int favnode;
  public boolean sn;
  public int node;
  public boolean basic_auth;
  public boolean never_autofill;
  public boolean pwprotect;
  public boolean genpw;
  public boolean save_all;
  public boolean autologin;
  public boolean needsdecname;
  public String sharedfolderid;
  public boolean individualshare;

  /**
   * These sync flags are package-private, unlike the public fields above, so only classes in
   * com.dranenix read or set them.
   */
  int syncState;
  boolean isLocalOnly;
  boolean isDirty;
  boolean isDeleted;
  boolean needsSync;
  boolean hasPendingChange;

  public ParsedUrl parsed_url = null;
  public String tld = null;
  public String unencryptedUsername = null;

  /**
   * Raw Vector, so this class does not check the element type; it stays null until another class
   * assigns it.
   */
  public Vector fields;
}
