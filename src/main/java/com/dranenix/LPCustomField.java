/*
 * Holds one custom field as four public strings, each null until set.
 */
package com.dranenix;

public final class LPCustomField
{
  public String cfid;
  public String text;
  public String value;
  public String alttext;
}
