package uk.co.zenleza.midp;

/**
 * Verifies a code against its key string and checksum, then decodes it.
 */
public abstract class CodeVerifier extends CodeBase
{
	/**
	 * @return a decoded form of the code string passed.
	 * @throws Exception if the code is incorrect.
	 */
	public String verify(String subtitle, String codeStr, String code)
		throws Exception
	{
		code = stripSpaces(code);
		code = code.replace(' ', 'h');

		char[] codeChars = code.toCharArray();
		char[] keyChars = new char[6];
		char[] check = new char[2];
		char[] rest = new char[code.length() - 6 - 2];

		// re-jumble
		keyChars[3] = codeChars[0];
		check[1] = codeChars[1];
		keyChars[5] = codeChars[2];
		keyChars[1] = codeChars[3];
		keyChars[4] = codeChars[4];
		check[0] = codeChars[5];
		keyChars[2] = codeChars[6];
		keyChars[0] = codeChars[7];

		for (int i = 0; i < rest.length; i++)
		{
			rest[i] = codeChars[i + 8];
		}

		// verify key chars
		char[] actualKeyChars = toCodeChars(codeStr);
		checkEqual(actualKeyChars, keyChars);

		// verify checksum
		char[] actualCheck = checksumChars(new String(rest)
			+ new String(keyChars));
		checkEqual(actualCheck, check);

		// now extract original code
		return compute(subtitle, rest, codeStr, keyChars);
	}

	/**
	 * @param data
	 *            encoded data to be decoded
	 * @param keyStr
	 *            the key string
	 * @param keyChars
	 *            the chars that make up the key, parsed out of the code
	 * @return the decoded form of the message string
	 */
	protected abstract String compute(String subtitle, char[] data,
		String keyStr, char[] keyChars);

	/**
	 * @throws Exception
	 *             if chars not equal.
	 */
	private static void checkEqual(char[] a, char[] b) throws Exception
	{
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
			{
				throw new Exception("Code Incorrect");
			}
		}
	}

	/**
	 * @return the index of the character within the character table.
	 */
	protected static int charIndex(char ch)
	{
		return charTable.indexOf(new Character(ch));
	}

	private static String stripSpaces(String str)
	{
		StringBuffer noSpaces = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch != ' ')
			{
				noSpaces.append((char) ch);
			}
		}

		return noSpaces.toString();
	}
}
