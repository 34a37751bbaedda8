/*
 * Plays a tone through the MMAPI Manager and returns true only if the call completes; any
 * Throwable it raises gives false.
 */
package uk.co.zenleza.midp;

import javax.microedition.media.Manager;

public class SoundPlayer
				implements Validator
{
	//------------------------------------------------------------------------
	public boolean playTone(int note, int lengthMs, int volume)
	{
		boolean playing = false;

		try
		{
			Manager.playTone(note, lengthMs, volume);
			playing = true;
		}
		catch (Throwable e)
		{
		}

		return playing;
	}
}
