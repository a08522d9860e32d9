/*
 * Holds one form-fill profile as a mutable record of public fields with no methods, so other
 * classes set and read each value directly. Every field starts as null, false or 0 until something
 * assigns it, so readers must allow for unset values.
 */
package com.dranenix;

import java.util.Vector;

public final class LPFormFill
{
  public String ffid;
  public String notes;
  public String title;
  public String address1;
  public String address2;
  public String address3;
  public String country;
  public String country_name;
  public String country_cc3l;
  public String city;
  public String county;
  public String firstname;
  public String lastname;
  public String middlename;
  public String gender;
  public String profiletype;
  public String fax;
  public String fax3lcc;
  public String faxext;
  public String mobilephone;
  public String mobilephone3lcc;
  public String mobileext;
  public String evephone;
  public String evephone3lcc;
  public String eveext;
  public String phone;
  public String phone3lcc;
  public String phoneext;
  public String ssn;
  public String company;
  public String email;
  public String mobileemail;
  public String state;
  public String state_name;
  public String zip;
  public String ccnum;
  public String ccexp;
  public String ccname;
  public String ccstart;
  public String ccissuenum;
  public String cccsc;
  /**
   * An int, so an unset node reads as 0, not null like the string fields around it.
   */
  public int node;
  public String profilename;
  public String profilelanguage;
  public boolean pwprotect;
  public String encprofilename;
  /**
   * Raw Vector left null until assigned; this class does not enforce the element type.
   */
  public Vector custom_fields;
  /**
   * Starts false, as pwprotect does, because no constructor sets it.
   */
  public boolean needsdecprofilename;

  public String firstname2;
  public String firstname3;
  public String lastname2;
  public String lastname3;
  public String username;
  public String timezone;
  public String driverlicensenum;
  public String birthday;
  public String taxid;
  public String bankname;
  public String bankacctnum;
  public String bankroutingnum;

}
