package uk.co.zenleza.midp;

public class LicenceKeyCodec
				extends KeyCodec
{
	//------------------------------------------------------------------------------
	// Takes a phone key and user-entered key, verifies the key and decodes it
	// into an engineer command string
	//------------------------------------------------------------------------------
	public static String decodeLicenceKey(String phoneKey, String enteredKey)
			throws Exception
	{
		// Remove spaces
		enteredKey = stripSpaces(enteredKey).replace(' ','h');

		// Extract key parts as a character array
		char[] keyChars = enteredKey.toCharArray();
		char[] macKey = new char[6];
		char[] chCheck = new char[2];
		char[] usrKey = new char[keyChars.length - macKey.length - chCheck.length];

		macKey[3] = keyChars[0];
		chCheck[1] = keyChars[1];
		macKey[5] = keyChars[2];
		macKey[1] = keyChars[3];
		macKey[4] = keyChars[4];
		chCheck[0] = keyChars[5];
		macKey[2] = keyChars[6];
		macKey[0] = keyChars[7];

		for (int i=0; i<usrKey.length; i++)
			usrKey[i] = keyChars[i+8];

		// Verify MAC key
		char[] phoneColly = encodeKey(phoneKey);
		verifyChecksum(phoneColly, macKey);

		// Verify checkdigit over user key + MAC key
		char[] checkColly = makeCode(new String(usrKey)+new String(macKey));
		verifyChecksum(checkColly, chCheck);

		// If we get this far, the check digit is valid, so hash with MAC key
		StringBuffer engineerCodeBuf = new StringBuffer(usrKey.length/2);
		int h = 0;
		int sum = checksum(phoneKey);

		for (int i=0; i<usrKey.length; i+=2)
		{
			// Convert the character pair at index i back to hashed character
			int c = indexOfChar(usrKey[i]) + (indexOfChar(usrKey[i+1])<<4);

			// Reverse hash
			int j = c-sum-macKey[h];
			while (j<0)
				j += 0x100;
			sum += c;
			engineerCodeBuf.append((char)j);

			// Loop round MAC key
			if (++h >= macKey.length)
				h = 0;
		}

		return engineerCodeBuf.toString();
	}

	//------------------------------------------------------------------------------
	private static void verifyChecksum(char[] phoneColly, char[] macKey)
		throws Exception
	{
		for (int i=0; i<phoneColly.length; i++)
			if (phoneColly[i] != macKey[i])
				throw new Exception("Code Incorrect");
	}

	//------------------------------------------------------------------------------
	private static int indexOfChar(char b)
	{
		return charTable.indexOf(new Character((char)b));
	}

	//------------------------------------------------------------------------------
	private static String stripSpaces(String code)
	{
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<code.length(); i++)
		{
			int b = code.charAt(i);
			if (b != ' ')
				buf.append((char)b);
		}
		return buf.toString();
	}
}
