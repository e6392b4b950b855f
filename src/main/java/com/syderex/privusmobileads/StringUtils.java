/*
 * Static helpers that read a value by key from an &-separated key=value reply, pick one of two
 * strings by a boolean and test for ASCII letters and digits, with a self-check in test().
 */
package com.syderex.privusmobileads;

import java.util.StringTokenizer;

public class StringUtils
{
	public static String getValueFromString(String strString, String strKey)
	{
		StringTokenizer tok = new StringTokenizer(strString, "&?");
		
		while(tok.hasMoreTokens())
		{
		  String element = tok.nextToken();
		  
		  // element is a key value pair, such as: Alert=5000
		  // strip the key from the value and return it
		  
		  String[] valuepair;
		  
		  if ( element.contains("=") ){
			  valuepair = element.split("=");
		  }
		  else
			  continue;
	    
		  // Keys match case-insensitively and the first match wins, and the value comes back still
		  // URL-encoded; "a=b=c" splits into three parts and "a=" into one, so both are skipped.
		  if (valuepair.length == 2){
			  if ( valuepair[0].toLowerCase().compareToIgnoreCase(strKey) == 0 ) {
				  return valuepair[1];
			  }
		  }
		}
	
		// With no matching key the result is an empty string, which callers treat as absent.
		return "";
	}

	public static String getValueFromBoolean( boolean fValue, String strTrue, String strFalse )
	{
		if( fValue )
		{
			return strTrue;
		}
		else
		{
			return strFalse;
		}
	}
	
	public static boolean isAlpha( char ch )
	{
		// Only ASCII letters count, so accented letters return false.
		return ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) != -1);
	}

	public static boolean isAlphaNumeric( char ch )
	{
		return (isAlpha(ch) || isNumeric(ch));
	}

	public static boolean isNumeric( char ch )
	{
		return ("0123456789".indexOf(ch) != -1);
	}
	public static boolean test()
	{
		// Uses &= so that every check runs; the result is true only when all of them pass.
		boolean fSuccess = true;
		
		fSuccess &= (getValueFromString("This=1&That=2&Other=3", "This").compareTo("1") == 0);
		fSuccess &= (getValueFromString("This=1&That=2&Other=3", "That").compareTo("2") == 0);
		fSuccess &= (getValueFromString("This=1&That=2&Other=3", "Other").compareTo("3") == 0);
		fSuccess &= (getValueFromString("http://www.thistle.com/index?this=1&That=2&Other=3", "THIS").compareTo("1") == 0);
		
		fSuccess &= isAlpha('A');
		fSuccess &= !isAlpha('1');
		
		fSuccess &= isAlphaNumeric('A');
		fSuccess &= isAlphaNumeric('a');
		fSuccess &= !isAlphaNumeric('>');
		
		fSuccess &= isNumeric('1');
		fSuccess &= !isNumeric('A');
		
		return fSuccess;
	}
}
