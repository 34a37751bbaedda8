/*
 * A Validator whose playTone makes no sound and always returns false.
 */
package uk.co.zenleza.midp;

public class SilentPlayer
				implements Validator
{
	//------------------------------------------------------------------------
	public boolean playTone(int note, int lengthMs, int volume)
	{
		return false;
	}
}
