/*
 * Click handler that parses the date in its text field, clamps it to a valid range and opens a
 * DatePickerDialog preset to it, with DateSetListener receiving the choice. It reads two text
 * forms, chosen by dashFormat: a month name followed by day and year, or year-month-day. Any part
 * that is missing or not a number keeps the current date's value.
 */
package com.dranenix.lpandroid;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import com.dranenix.VaultClient;

import java.util.Calendar;

final class DatePickerClickListener implements View.OnClickListener {
    final AccountDialog owner;
    public EditText editText;
    /**
     * Selects the year-month-day form; the two-argument constructor leaves it false.
     */
    boolean dashFormat;

    DatePickerClickListener(AccountDialog owner, EditText editText) {
        this(owner, editText, false);
    }

    DatePickerClickListener(AccountDialog owner, EditText editText, boolean dashFormat) {
        super();
        this.owner = owner;
        this.editText = editText;
        this.dashFormat = dashFormat;
    }

    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(1);
        // The upper year bound is 2100 or twenty years past the current year, whichever is later.
        int maxYear = Math.max(2100, year + 20);
        int month = calendar.get(2);
        int day = calendar.get(5);
        String text = this.editText.getText().toString();
        int monthIndex = month;
        if(!this.dashFormat) {
            // month name first, day in the middle, year last
            String[] parts = text.split(",| ");
            // Text made only of spaces and commas splits into no parts and keeps the current date.
            if(parts.length > 0) {
                try {
                    year = new Integer(parts[parts.length - 1]).intValue();
                }
                catch(NumberFormatException e) {
                }

                // The day is read only when there are exactly three parts, as in March 5 2024. A
                // first part not found in monthNames keeps the current month.
                if(parts.length == 3) {
                    try {
                        day = new Integer(parts[1]).intValue();
                    }
                    catch(NumberFormatException e) {
                    }
                }

                for(int i = 0; i < this.owner.monthNames.length; ++i) {
                    if(parts[0].equals(this.owner.monthNames[i])) {
                        monthIndex = i;
                        break;
                    }
                }
            }
        }
        else {
            // year-month-day, month counted from 1
            String[] parts = text.split("-");
            if(parts.length > 0) {
                this.dashFormat = true;
                try {
                    year = new Integer(parts[0]).intValue();
                }
                catch(NumberFormatException e) {
                }

                if(parts.length >= 2) {
                    try {
                        // Subtracting one maps the text's month onto the 0 to 11 range that
                        // DatePickerDialog uses.
                        month = new Integer(parts[1]).intValue() - 1;
                    }
                    catch(NumberFormatException e) {
                    }
                }

                if(parts.length >= 3) {
                    try {
                        day = new Integer(parts[2]).intValue();
                    }
                    catch(NumberFormatException e) {
                    }
                }
            }

            monthIndex = month;
        }

        // Clamping example: 2024-13-40 gives year 2024, month 12 clamped to 11, and day 40 cut to
        // VaultClient.daysInMonth(2024, 11).
        if(year < 1900) {
            year = 1900;
        }
        else if(year > maxYear) {
            year = maxYear;
        }

        if(monthIndex < 0) {
            monthIndex = 0;
        }
        else if(monthIndex > 11) {
            monthIndex = 11;
        }

        int daysInMonth = VaultClient.daysInMonth(year, monthIndex);
        // The day is clamped last because its upper bound depends on the already clamped year and
        // month.
        if(day <= 0) {
            day = 1;
        }
        else if(day > daysInMonth) {
            day = daysInMonth;
        }

        new DatePickerDialog(AccountDialog.current, new DateSetListener(this), year, monthIndex, day).show();
    }
}
