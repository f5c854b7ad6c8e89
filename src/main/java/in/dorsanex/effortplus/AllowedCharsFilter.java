/*
 * Strips unwanted characters from text as it is typed or pasted, working as an Android input
 * filter. filter passes the inserted range to filterText, which deletes every match of a removal
 * pattern. The pattern comes from the "supportMultiLanguage" preference, or from a built-in
 * pattern when that preference is unset, empty or the text "null". The filtered result then
 * decides whether the insertion is dropped, accepted unchanged, or replaced by the shorter text
 * with its spans kept.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import in.dorsanex.effortplus.y3.PreferenceStore;

public class AllowedCharsFilter implements InputFilter {

	public PreferenceStore preferences;
	public Context context;

	public AllowedCharsFilter(Context context) {
		this.context = context;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		CharSequence inputStr = filterText(source.subSequence(start, end));
		// An empty result returns "", so the whole insertion is rejected; returning null at the
		// next branch tells the framework to keep the source exactly as typed.
		if (inputStr.toString().length() == 0) {
			return "";
		} else if (source.subSequence(start, end).toString().equals(inputStr.toString())) {
			return null;
		} else {
			// Only a changed result is rebuilt. It copies the filtered text of the inserted range, so
			// "a<b" becomes "ab".
			int destLen = inputStr.toString().length();
			char[] temp = new char[destLen];
            TextUtils.getChars(inputStr, 0, destLen, temp, 0);
			String finalStr = new String(temp);

			if (!(inputStr instanceof Spanned)) {
				return finalStr;
			}

			SpannableString spannableString = new SpannableString(finalStr);
            TextUtils.copySpansFrom((Spanned) inputStr, 0, destLen, null, spannableString, 0);
			return spannableString;
		}
	}

	private String filterText(CharSequence inputStr) {
		// The store is looked up on every keystroke, so a changed pattern preference applies to
		// the very next edit.
		preferences = PreferenceStore.getInstance(context);
		String multiLanguageStr = preferences.getString("supportMultiLanguage");
		String regex;
		if (multiLanguageStr != null && !TextUtils.isEmpty(multiLanguageStr) && !multiLanguageStr.equals("null")) {
			// The stored pattern is run through Html.fromHtml and used as plain text, so HTML
			// entities in it become literal characters before it is compiled as a regex.
			regex = Html.fromHtml(multiLanguageStr).toString();
		} else {
			// The default is a negated character class, so each character outside the listed
			// letters, digits, symbols, whitespace and accented letters is removed.
			regex = "[^a-zA-Z0-9@#\\$%\\&\\-\\+\\(\\)\\*;:!\\?\\~`£\\{\\}\\[\\]=\\.,_\\\\\\s'\\\"\\^\\|÷×\\/\\\\äöüéèçñÄÖÜăâêôươ]";
		}

		inputStr = inputStr.toString().replaceAll(regex, "");

		return inputStr.toString();
	}
}
