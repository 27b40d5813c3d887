package fi.dormeza.musa.provider.settings;

/**
 * RCS settings values
 */
public class RcsSettingsData {

	/**
	 * Boolean value "true"
	 */
	public static final String TRUE = Boolean.toString(true);

	/**
	 * Boolean value "false"
	 */
	public static final String FALSE = Boolean.toString(false);
}
