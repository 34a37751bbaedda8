package uk.co.zenleza.midp;

/**
 * Used for field validation
 *  - provides method to check for valid entries
 */
public interface Validator {  
	/**
	 * Returns true when the value i passes this validator's check.
	 */
	boolean isValid(int i, int maxDate, int minDate);
}
