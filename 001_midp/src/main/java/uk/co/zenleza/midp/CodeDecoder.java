/*
 * Decodes the data part of a verified code two table chars at a time, first low nibble then high.
 * It subtracts a running sum and the matching key char from each value.
 */
package uk.co.zenleza.midp;

public class CodeDecoder extends CodeVerifier
{
	protected String compute(String subtitle, char[] data, String keyStr,
		char[] keyChars)
	{
		StringBuffer code = new StringBuffer(data.length / 2);

		int keyIndex = 0;
		int sum = sumChars(keyStr) + 475;

		if (subtitle != null)
		{
			sum += sumChars(subtitle);
		}

		int i = 0;
		while (i < data.length)
		{
			int chIndex = charIndex(data[i++]) + (charIndex(data[i++]) << 4);
			// -ve chIndex means invalid code string
			int nextChar = (chIndex - sum) - keyChars[keyIndex];
			// Adds 256 until the value is non-negative, so a value of -3 becomes 253.
			while (nextChar < 0)
			{
				nextChar += 256;
			}
			sum += chIndex;
			code.append((char) nextChar);
			if (++keyIndex >= 6)
			{
				keyIndex = 0;
			}
		}

		return code.toString();
	}
}
