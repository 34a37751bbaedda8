/*
 * Prints to System.out only while the public enabled flag, false at start, is set. logBytes writes
 * a label, a colon, then each byte as space-separated hex.
 */
package uk.co.zenleza.midp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class Log
{
	public static int timeout = 60000;

	private static ByteArrayOutputStream buffer = null;
	private static PrintStream out = null;
	public static OutputStream stream = null;

	public static boolean enabled = false;
	static
	{
		out = System.out;
	}

	private static StringBuffer log = null;

	public static void log(String s)
	{
		if (enabled)
		{
			out.println(s);
		}
	}

	public static void logError(Throwable e)
	{
		if (enabled)
		{
			out.println(e);
		}
	}

	public static void logBytes(String desc, byte[] s)
	{
		if (enabled)
		{
			StringBuffer line = new StringBuffer(desc);
			line.append(':');
			for (int i = 0; i < s.length; i++)
			{
				// Masking keeps the value in 0 to 255, so byte -1 prints as ff; values below 16
				// get a leading zero, as in 0a.
				int b = s[i] & 0xff;
				line.append(b < 16 ? " 0" : " ").append(Integer.toHexString(b));
			}
			out.println(line.toString());
		}
	}
}
