/*
 * Input filter that keeps only the digits 0 to 9 of inserted text, returning null to accept text
 * that is already all digits.
 */
package com.dranenix.lpandroid;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

final class DigitFilter implements InputFilter {
	private LP activity;
	
	DigitFilter(LP lp) {
		activity = lp;
	}
	
	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		// remove non-digit characters
		for(int i = start; i < end; i++) {
			// The first non-digit triggers a rebuild of the whole inserted range; for example,
			// inserting "1a2" returns "12".
			if("0123456789".indexOf(source.charAt(i)) != -1)
				continue;
			
			char[] v = new char[end - start];
			TextUtils.getChars(source,  start,  end,  v,  0);
			String r = new String(v);
			r = r.replaceAll("[^0-9]+", "");
			
			CharSequence result = r;
			
			// Styled input keeps its spans, copied from source positions start through start plus
			// the filtered length.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(r);
				TextUtils.copySpansFrom((Spanned)source, start, start + r.length(), null, sp,
						0);
				result = sp;
			} else {
				result = r;
			}
			
			return result;
		}
		
		return null;
	}

}
