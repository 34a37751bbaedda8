package uk.co.zenleza.midp;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 
 * @see AbstractMIDlet
 */
public abstract class FeaturedMIDlet extends IslMIDlet
{
	/** Handler for playing standard sounds. */
	private static TonePlayer tonePlayer;

	protected byte[] config;

	static
	{
		try
		{
			// loading of MediaTonePlayer can fail, leaving
			// tonePlayer null
			if (AbstractMIDlet.getMidpVersion() > 1)
			{
				tonePlayer = new MediaTonePlayer();
			}
		}
		catch (Exception ex)
		{
		}

		if (tonePlayer == null)
		{
			// if we can't find the media package we'll have to do without
			tonePlayer = new NullTonePlayer();
		}
	}

	/**
	 * @return the minimum "config" area length.
	 */
	protected int getConfigLength()
	{
		return 100;
	}

	protected void startApp() throws MIDletStateChangeException
	{
		startCount++;
		super.startApp();

		// Note: try to open resources in a way that always succeeds
		// (by recreating/resetting as necessary)

		boolean loaded = false;

		try
		{
			openStore(recordStoreName, true);

			try
			{
				onInit();
				loaded = true;
			}
			catch (RecordStoreException ex)
			{
				// store exists but contents are possibly corrupt;
				// try deleting to see if that helps...
				closeStore(recordStoreName);
				try
				{
					RecordStore.deleteRecordStore(recordStoreName);
				}
				catch (Exception ex2)
				{
				}

				// attempt recreation of store
				openStore(recordStoreName, true);
			}
		}
		catch (Exception ex)
		{
		}

		if (!loaded || (config.length < getConfigLength()))
		{
			resetSettings();
		}
		Log.logBytes("Config", config);

		startCount--;
	}

	protected void onInit() throws Exception
	{
		super.onInit();

		config = readRecord(recordStoreName, 1);
	}

	protected void saveState() throws Exception
	{
		super.saveState();

		writeRecord(recordStoreName, 1, config);
		Log.logBytes("Write Config", config);
	}

	public void setConfigByte(int offset, int value)
	{
		config[offset] = (byte) value;
	}

	public int getConfigByte(int offset)
	{
		return config[offset];
	}

	public void setConfigLong(int offset, int length, long value)
	{
		writeLong(value, config, offset, length);
	}

	public long getConfigLong(int offset, int length)
	{
		return readLong(config, offset, length);
	}

	/**
	 * Play a specified alert.
	 * @param alert either an <code>Integer</code> holding the note to play
	 *          in bits 16-23 and the duration in the low 16 bits, or an
	 *          <code>AlertType</code>.
	 * @param volume the volume to play a tone at.
	 * 
	 * @return <code>true</code> if the tone/alert was played ok.
	 */
	public boolean playAlert(Object alert, int volume)
	{
		boolean ok = false;

		if (alert instanceof Integer)
		{
			int note = (((Integer) alert).intValue() >> 16) & 0xff;
			int duration = ((Integer) alert).intValue() & 0xffff;

			ok = tonePlayer.playTone(note, duration, volume);
		}
		else if (alert instanceof AlertType)
		{
			((AlertType) alert).playSound(Display.getDisplay(this));
			ok = true;
		}

		return ok;
	}
}
