package uk.co.zenleza.midp;

import javax.microedition.media.Manager;

public class SoundPlayer
				implements Validator
{
	//------------------------------------------------------------------------
	public boolean isValid(int freqHz, int lengthMs, int volume)
	{
		boolean playing = false;

		try
		{
			Manager.playTone(freqHz, lengthMs, volume);
			playing = true;
		}
		catch (Throwable e)
		{
		}

		return playing;
	}
}
