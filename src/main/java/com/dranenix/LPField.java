package com.dranenix;

public final class LPField
{
  public String name;
  public String formname;
  public String type;
  public String value;
  public boolean checked;
  public boolean otherfield;

  public LPField(){}

  /**
   * Field-by-field copy. A null src throws NullPointerException.
   */
  public LPField(LPField src){
	  name = src.name;
	  type = src.type;
	  value = src.value;
	  checked = src.checked;
	  otherfield = src.otherfield;
	  formname = src.formname;
  }
}
