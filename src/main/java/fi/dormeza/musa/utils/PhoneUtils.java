package fi.dormeza.musa.utils;

/**
 * Phone number utilities
 */
public class PhoneUtils {

	/**
	 * Extracts the number from a tel: or sip: URI; other text is returned as it is.
	 * 
	 * @param uri URI
	 * @return Number
	 */
	public static String extractNumberFromUri(String uri) {
		if (uri == null) {
			return null;
		}
		String number = uri.trim();
		if (number.startsWith("tel:") || number.startsWith("sip:")) {
			number = number.substring(4);
		}
		int end = number.indexOf('@');
		if (end != -1) {
			number = number.substring(0, end);
		}
		end = number.indexOf(';');
		if (end != -1) {
			number = number.substring(0, end);
		}
		return number;
	}
}
