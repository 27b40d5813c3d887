package fi.dormeza.musa.application;

/**
 * What an activity offers to the fragments it hosts
 */
public interface ISiltaActivityIf {

	/**
	 * Returns the address book observer of the activity
	 * 
	 * @return Observer
	 */
	ContactListObserver getContactServiceObserver();

	/**
	 * Returns the status text to show under the title, empty while registered
	 * 
	 * @return Text
	 */
	String getTitleStatusText();
}
