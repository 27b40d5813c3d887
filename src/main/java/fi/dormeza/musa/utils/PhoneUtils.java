/*
 * Brings tel: and sip: URIs and dialled numbers to one international form. A URI is first cut down
 * to its user part, then separators are dropped and the national prefixes are replaced.
 */
package fi.dormeza.musa.utils;

/**
 * Phone number utilities
 */
public class PhoneUtils {

	// Country code put in place of the leading 0 of a national number (Finland)
	private static final String COUNTRY_CODE = "+358";

	/**
	 * Returns the number of a tel: or sip: URI ("tel:+358...", "<sip:+358...@domain;user=phone>"),
	 * in international format.
	 * 
	 * @param uri URI
	 * @return Number, null for a null URI
	 */
	public static String extractNumberFromUri(String uri) {
		if (uri == null) {
			return null;
		}
		String number = uri.trim();
		int start = number.indexOf('<');
		// The search starts after '<', so a '>' before it is not taken; the brackets are stripped
		// only when both are found.
		int end = number.indexOf('>', start + 1);
		if (start != -1 && end != -1) {
			number = number.substring(start + 1, end);
		}
		if (number.startsWith("tel:") || number.startsWith("sip:")) {
			number = number.substring(4);
		}
		int cut = number.indexOf('@');
		if (cut != -1) {
			number = number.substring(0, cut);
		}
		// "<sip:+358401234567@domain;user=phone>" ends here as "+358401234567".
		cut = number.indexOf(';');
		if (cut != -1) {
			number = number.substring(0, cut);
		}
		return formatNumberToInternational(number);
	}

	/**
	 * Formats a number to international format: separators are dropped, a leading 00 becomes +
	 * and a leading 0 the country code.
	 * 
	 * @param number Number
	 * @return Number in international format, null for a null number
	 */
	public static String formatNumberToInternational(String number) {
		if (number == null) {
			return null;
		}
		String result = number.replaceAll("[\\s\\-()]", "");
		// This is checked before the single 0, which "00" also starts with. "0046 70" gives
		// "+4670", and "040 123 4567" gives "+358401234567".
		if (result.startsWith("00")) {
			return "+" + result.substring(2);
		}
		if (result.startsWith("0")) {
			return COUNTRY_CODE + result.substring(1);
		}
		return result;
	}
}
