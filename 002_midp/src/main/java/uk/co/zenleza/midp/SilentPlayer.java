package uk.co.zenleza.midp;

public class SilentPlayer
				implements Validator
{
	//------------------------------------------------------------------------
	public boolean isValid(int freqHz, int lengthMs, int volume)
	{
		return false;
	}
}
