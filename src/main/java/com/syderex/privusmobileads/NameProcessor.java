/*
 * Splits a full name on single spaces into a last name (the final token) and a first name (every
 * earlier token rejoined with spaces), and accepts a name only when both parts are non-empty.
 */
package com.syderex.privusmobileads;

public class NameProcessor {

	public static boolean isNameValid(String strName) {
		return parseFirstName(strName).length() > 0 && parseLastName(strName).length() > 0;
	}

	public static String parseFirstName(String strName) {
		String strFirstName = "";
		
		String [] elements = strName.split(" ");
		strFirstName = elements[0];

		// The loop stops before the last token, so "Mary Ann Smith" gives "Mary Ann". A single
		// token becomes the first name, and the last name is empty.
		for (int i = 1; i < elements.length - 1; i++)
		{
			strFirstName += " ";
			strFirstName += elements[i];
		}
		return strFirstName;
	}
	
	public static String parseLastName(String strName) {
		String strLastName = "";
		String [] elements = strName.split(" ");
		
		if (elements.length < 2)
			strLastName = "";
		else
			strLastName = elements[elements.length - 1];

		return strLastName;
	}
}
