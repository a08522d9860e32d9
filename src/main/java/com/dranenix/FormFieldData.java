/*
 * Holds one form field's label, name, type and value, each defaulting to empty.
 */
package com.dranenix;

public final class FormFieldData {

	String label = "";
	String name = "";
	String type = "";
	String value = "";

	FormFieldData() {}
}
