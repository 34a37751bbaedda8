package uk.co.zenleza.midp;

/**
 * Class incapable of playing standard sounds. 
 */
public class NullTonePlayer implements TonePlayer
{
	public boolean playTone(int midiNote, int durationMsec, int volume)
	{
		return false;
	}
}
