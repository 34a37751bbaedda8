package uk.co.zenleza.midp;

import javax.microedition.media.Manager;

/**
 * Handler capable of playing standard sounds on a MIDP2.0 or greater device.
 */
public class MediaTonePlayer implements TonePlayer
{
	public boolean playTone(int midiNote, int durationMsec, int volume)
	{
		boolean ok = true;

		try
		{
			// fails if the media API is unavailable
			Manager.playTone(midiNote, durationMsec, volume);
		}
		catch (Throwable ex)
		{
			ok = false;
		}

		return ok;
	}
}
