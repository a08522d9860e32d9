/*
 * Writes a picked date into the owner's EditText. The owner's dashFormat flag chooses between a
 * padded numeric form and a month-name form.
 */
package com.dranenix.lpandroid;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {
   private DatePickerClickListener owner;

   DateSetListener(DatePickerClickListener owner) {
      this.owner = owner;
   }

   @Override
   public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      String text;
      if(this.owner.dashFormat) {
         // monthOfYear is zero-based, hence the plus one. For example, year 5, month index 0 and
         // day 7 give 0005-01-07 because of the zero padding.
         text = String.format("%04d-%02d-%02d", new Object[]{Integer.valueOf(year), Integer.valueOf(monthOfYear + 1), Integer.valueOf(dayOfMonth)});
      } else {
         // The zero-based month indexes monthNames, so it needs 12 entries. No space follows the
         // comma.
         text = this.owner.owner.monthNames[monthOfYear] + " " + Integer.toString(dayOfMonth) + "," + Integer.toString(year);
      }

      this.owner.editText.setText(text);
   }
}
