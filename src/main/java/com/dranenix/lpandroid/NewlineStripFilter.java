/*
 * Input filter that drops newline characters from typed or pasted text, keeping spans when the
 * source has them.
 */
package com.dranenix.lpandroid;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

final class NewlineStripFilter implements InputFilter
{
	private LP lastPass;

	NewlineStripFilter(LP lp)
	{
		lastPass = lp;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start,
			int end, Spanned dest, int dstart, int dend)
	{
		// Returning null accepts the input unchanged, so text without a newline passes through. On
		// the first newline, the whole start..end range is copied and every newline is removed;
		// for example "a\nb" becomes "ab".
		for (int i = start; i < end; i++) {
			if (source.charAt(i) == '\n') {
				char[] newchars = new char[end - start];
				TextUtils.getChars(source, start, end, newchars, 0);
				String newstring = new String(newchars).replace("\n", "");
				CharSequence newval = newstring;
				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(newval);
					TextUtils.copySpansFrom((Spanned) source, start, start + newstring.length(), null, sp, 0);
					return sp;
				} else {
					return newval;
				}
			}
		}

		return null;
	}
}
