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

  /** Only these five field types hold their value encrypted; any other keeps it as it is. */
  public boolean isEncrypted(){
	  return type.equals("text") || type.equals("email") || type.equals("password") || type.equals("textarea") || type.equals("hidden");
  }
}
