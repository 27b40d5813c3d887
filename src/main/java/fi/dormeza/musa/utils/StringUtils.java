/*
 * Tells whether a string is null or has length zero; a string of spaces counts as not empty.
 */
package fi.dormeza.musa.utils;

/**
 * String utilities
 */
public class StringUtils {

	/**
	 * Returns true when the string is null or has no characters.
	 * 
	 * @param value String
	 * @return Boolean
	 */
	public static boolean isEmpty(String value) {
		return (value == null) || (value.length() == 0);
	}
}
