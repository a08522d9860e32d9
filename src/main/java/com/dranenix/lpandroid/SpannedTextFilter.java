/*
 * Input filter that keeps a field's existing text from being changed.
 */
package com.dranenix.lpandroid;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/** Filter that rejects edits by returning the text being replaced */
final class SpannedTextFilter implements InputFilter
{
	private LP lastPass;
	
	SpannedTextFilter(LP lp)
	{
		lastPass = lp;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start,
			int end, Spanned dest, int dstart, int dend)
	{
		// Returning dest's own text over dstart..dend leaves that range as it was. Typing "x" at
		// the end of "abc" returns "", so nothing is inserted; deleting "b" returns "b", so it
		// stays.
		String oldText = dest.length() == 0 ? "" 
            : TextUtils.substring(dest, dstart, dend);
		return oldText;
	}
}
