package uk.co.zenleza.midp;

/**
 * Plays tones, where the platform can
 */
public interface Validator {  
	/**
	 * Returns true when the tone was played.
	 */
	boolean playTone(int note, int lengthMs, int volume);
}
