/*
 * Copies text into a spannable string and lets Linkify attach clickable spans for the kinds named
 * in the mask.
 */
package fi.dormeza.musa.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Formats text for showing.
 */
public class TextFormatter {

	/**
	 * Returns the text with links for the kinds in the mask.
	 * 
	 * @param text Text
	 * @param linkMask Linkify mask, e.g. Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES
	 * @param ctx Context
	 * @return Text with links
	 */
	public static CharSequence format(String text, int linkMask, Context ctx) {
		SpannableString formatted = new SpannableString(text);
		// Adds the spans in place; a mask of 0 adds none.
		Linkify.addLinks(formatted, linkMask);
		return formatted;
	}
}
