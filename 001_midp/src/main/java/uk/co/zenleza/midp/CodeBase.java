package uk.co.zenleza.midp;

import java.util.Vector;

public class CodeBase
{
	protected final static Vector charTable;
	static
	{
		charTable = new Vector();
		String chars = "adgjmptwbehknqux";
		for (int i = 0; i < chars.length(); i++)
		{
			charTable.addElement(new Character(chars.charAt(i)));
		}
	}

	/**
	 * @return the char array representation of the string
	 * @throws Exception if bad length
	 */
	protected static char[] toCodeChars(String str) throws Exception
	{
		if (str.length() != 6)
		{
			throw new Exception("incorrect length");
		}

		char[] chars = str.toCharArray();

		// key chars vary depending on index
		for (int i = 0; i < 6; i++)
		{
			// add a multiple of 'i' to the char,
			// mod by 16 to get a range from 0-15
			int codeCharPos = (chars[i] + (i * 7)) % 16;
			chars[i] = codeChar(codeCharPos);
		}
		return chars;
	}

	/**
	 * Create some kind of checksum by subtracting chars.
	 */
	protected static char[] checksumChars(String str)
	{
	   int check= -1;
	   for (int i = 0; i < str.length(); i++)
	   {
		  check -= str.charAt(i);
	   }

	   // ensure result is positive and above 15
	   if (check < 0)
	   {
	   	check = -check;
	   }

	   if (check == 0)
	   {
	   	check = 123;
	   }

	   while (check <= 15)
	   {
	   	check *= 15;
	   }
	   check %= 256;

	   return new char[] {codeChar(check & 15), codeChar((check & 0xf0) >>> 4) };
	}
   
   protected static int sumChars(String str)
   {
      int total = 0;

      for (int i = 0; i < str.length(); i++) 
      {
         total += str.charAt(i);	
      }
      return total;
   }

	/**
	 * Utility method to convert a 0-15 integer into its char representation.
	 */
	protected static char codeChar(int idx)
	{
		return ((Character)charTable.elementAt(idx)).charValue();
	}

	/**
	 * Returns a scrambled number to the specified number of digits.
	 */
	public static int scramble(int val, int digits)
	{
		if (val < 0)
		{
			val = -val;
		}

		int max = 1;

		for (int i = 0; i < digits; i++)
		{
			max *= 10;
		}

		int min = max / 10;

		while (val >= max)
		{
			// keep chopping off digits
			val /= 10;
		}

		if (val == 0)
		{
			val = 987654;
		}

		while (val < min)
		{
			// keep multiplying up
			val *= 9;
		}
		
		return val;
	}

	protected static int hashString(String code)
	{
		int hash = 0;
		for (int i = 0; i < code.length(); i++)
		{
			hash = (hash + code.charAt(i)) << 1;
		}
		return hash;
	}

	/**
	 * Makes a number that looks like a code.
	 */
	public static int makeCode(int val, String code)
	{
		int hash = hashString(code);
		
		try 
		{
			int factor = (1 + (hash % 10000));
			String secret1 = Integer.toString((val / factor));
			String secret2 = Integer.toString(scramble((hash + (val % factor)), 6));
	
			StringBuffer codeBuf = new StringBuffer(secret2);
			codeBuf.reverse();
			codeBuf.insert(1, secret1.charAt(0));
			codeBuf.insert(6, secret1.charAt(1));
	
			val = Integer.parseInt(codeBuf.toString());
		}
		catch (Exception e)
		{
			System.out.println("Warning - hash failed: " + e);

			// will return a non-secret code, at least
			val = hash + val;
		}
		
		// now scramble to 8 digits
		val = scramble(val, 8);
		
		return val;
	}
}
