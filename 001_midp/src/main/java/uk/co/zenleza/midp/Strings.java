package uk.co.zenleza.midp;

import java.util.Vector;

/**
 * Functions to help with displaying friendly forms of strings.
 */
public class Strings
{
	protected static Vector wordList = new Vector();
	protected static Vector wordCache = new Vector();

	/**
	 * From the specified string, will create a string built up
	 * of multiple words.  Words will be added when a capital letter
	 * is found.  Otherwise words won't be split.
	 * @param cmdName the string to split
	 */
	public static String splitCamelCase(String cmdName)
	{
		StringBuffer split = new StringBuffer();

		boolean lowerCase = false;

		for (int i = 0; i < cmdName.length(); i++)
		{
			char ch = cmdName.charAt(i);
			if (Character.isUpperCase(ch))
			{
				if (lowerCase)
				{
					split.append(' ');
					lowerCase = false;
				}
			}
			else
			{
				lowerCase = true;
			}
			split.append(ch);
		}

		return split.toString();
	}

}
