package uk.co.zenleza.midp;

/**
 * Interface for different methods of generating standard sounds.
 */
public interface TonePlayer
{
	/**
	 * Plays a tone with the specified pitch, duration, and volume.
	 * 
	 * @param midiNote the pitch of this sound as a MIDI note.
	 * @param durationMsec the duration of this sound in ms.
	 * @param volume the volume to play the note at.
	 * 
	 * @return <code>true</code> if the tone was successfully played.
	 */
	public boolean playTone(int midiNote, int durationMsec, int volume);
}
