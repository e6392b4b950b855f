/*
 * Turns free-form phone text into either bare national digits or a "+"-prefixed international
 * number, using the country calling code stored in PrivusPreferences to decide how to treat
 * numbers typed without a plus. formattedPhoneNumber works in fixed stages: it keeps digits and
 * one leading plus, drops leading zeros and "10" prefixes, then branches first on whether a plus
 * is present and then on whether the stored code is "1". The private check methods each write one
 * country code into preferences and run fixed input and expected pairs through
 * formattedPhoneNumber, returning mismatch messages as text. performUnitTests saves and restores
 * the stored code around all sets, and test reduces the collected messages to a boolean.
 */
package com.syderex.privusmobileads;

import android.content.Context;

public class PhoneNumberProcessor {
	
	/**
	 * Returns "" for null or empty input, and also for a "+1" number shorter than twelve
	 * characters after cleanup. A "+1" number, and a number with a leading 1 when the stored code
	 * is "1", come back as at most their last ten digits with no prefix. Other numbers either gain
	 * a "+", possibly with the stored code, or come back as bare digits. Each stage works on the
	 * previous stage's output, so reordering the stages changes results.
	 */
	public static String formattedPhoneNumber(String strPhoneNumber, Context activityContext) {
		// The country code is read only after the plus branch, so it affects only numbers typed
		// without a leading plus.
		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		// Built up one kept character at a time; whether it is still empty also decides if a plus
		// may be kept.
		String strNumber = "";

		// Validate inputs.
		if(strPhoneNumber == null || strPhoneNumber.length() == 0) {
        	return strNumber;
		}
		
		// Strip everything except 0-9, and +
        for(int i=0;i<strPhoneNumber.length();++i)
        {
        	// A one-character substring is used so it can be matched with contains against the
        	// allowed characters.
        	String strChar = strPhoneNumber.substring(i,i+1);

        	if(("0123456789+").contains(strChar))
        	{
        		// Only include 1 leading +.
        		if(strChar.compareTo("+") == 0 && strNumber.length() > 0) continue;
        		
        		// Append.
        		strNumber = strNumber + strChar;        		
        	}
        }

        // Strip leading + followed by a 0.
        while(strNumber.length() >= 2 && strNumber.substring(0, 2).compareTo("+0") == 0)
        {
        	// Repeats until no zero follows the plus, so "+0018175551212" becomes "+018175551212"
        	// and then "+18175551212".
        	strNumber = "+" + strNumber.substring(2);
        }

        // Strip any leading zeros.
        while(strNumber.length() > 0 && strNumber.substring(0, 1).compareTo("0") == 0)
        {
            // Only affects numbers without a plus, since a kept plus is always the first
            // character; "00396900555012" becomes "396900555012".
            strNumber = strNumber.substring(1);   		
        }

        // Strip any leading 10.
        while(strNumber.length() >= 11 && strNumber.substring(0, 2).compareTo("10") == 0)
        {
        	// The eleven-character floor leaves shorter numbers alone. Example: "1008175551212"
        	// becomes "108175551212", then "18175551212", which no longer starts with "10", so the
        	// loop stops.
        	strNumber = "1" + strNumber.substring(2);
        }
    
        // Strip any leading +10.
        while(strNumber.length() >= 12 && strNumber.substring(0, 3).compareTo("+10") == 0)
        {
            // Same collapse for the plus form, where twelve characters means the sign plus eleven
            // digits.
            strNumber = "+1" + strNumber.substring(3); 		
        }

        // International number: +1 numbers keep their last 10 digits, others are left as they are.
        if(strNumber.length() > 0 && strNumber.substring(0, 1).compareTo("+") == 0) {
        	// Only "+1" numbers are shortened here; any other plus number, such as "+82135550123"
        	// after "+082135550123" lost its zero, is returned unchanged and never sees the stored
        	// country code.
        	if(strNumber.length() >= 2 && strNumber.substring(0, 2).compareTo("+1") == 0) {
        		// Twelve characters is "+1" followed by ten digits, so "+18175551212" returns
        		// "8175551212"; longer numbers also keep only their final ten digits.
        		if(strNumber.length() >= 12) {
        			return(strNumber.substring(strNumber.length() - 10));        			
        		} else
        			return("");
        	} else
        		return(strNumber);
        }
        	
        // Append Country calling code if no + is present.
        String strCountryCode = prefs.getCountryCode();
        
        // US number.
        if(strCountryCode.compareTo("1") == 0) {
        	
        	// Strip the leading 1.
        	if(strNumber.length() > 0 && strNumber.substring(0, 1).compareTo("1") == 0) {

            	// Eleven or more digits keep only the last ten, so "1396900555012" (from
            	// "100396900555012" after the "10" collapse) returns "6900555012"; shorter numbers
            	// just lose the leading 1.
            	if(strNumber.length() >= 11) {
            		strNumber = strNumber.substring(strNumber.length() - 10);        			
            	} else {
            		// Example: "15551212" becomes "5551212", and "1" alone becomes "".
            		strNumber = strNumber.substring(1);
            	}
            	return(strNumber);
        	} else {
                // International format.
                if(strNumber.length() > 10)
                	return("+" + strNumber);
        		// Reached by numbers with no leading 1 and at most ten digits, such as
        		// "8175551212" or "5551212", which stay bare; longer ones, such as "396900555012",
        		// were given a "+" just above.
        		return(strNumber);
        	}

        } else {

        	// If they entered the country code.
        	if(strNumber.length() >= strCountryCode.length() && strNumber.substring(0, strCountryCode.length()).compareTo(strCountryCode) == 0)
        		strNumber = "+" + strNumber;
        	
        	// If they entered a leading 1 on an 11 digit number.
        	else if(strNumber.length() == 11 && strNumber.substring(0, 1).compareTo("1") == 0)
        		strNumber = strNumber.substring(1);
        	else
        		strNumber = String.format("+%s%s", strCountryCode, strNumber);
        }
        
        // For any stored code other than "1", a number that already starts with that code only
        // gains a "+", which is checked first: with "39", "396900555012" gives "+396900555012",
        // not "+39396900555012". Otherwise an eleven-digit number starting with 1 drops the 1 and
        // stays bare ("18175551212" gives "8175551212"). Any other number gets "+" and the code
        // prepended, so with "49", "5551212" gives "+495551212".
        return(strNumber);
	}


	/**
	 * Runs every country set in turn and joins their failure messages with no separator; an empty
	 * result means every case matched.
	 */
	private static String performUnitTests(Context activityContext){

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		
		// Each set overwrites the stored country code, so the value in effect before the run is
		// kept here and written back once all sets are done.
		String strOriginalCountryCode = prefs.getCountryCode();
		
		strResults = strResults + performUnitTestsPhoneUS(activityContext);
		strResults = strResults + performUnitTestsPhoneDE(activityContext);
		strResults = strResults + performUnitTestsPhoneES(activityContext);
		strResults = strResults + performUnitTestsPhoneFR(activityContext);
		strResults = strResults + performUnitTestsPhoneIT(activityContext);
		strResults = strResults + performUnitTestsPhoneKR(activityContext);
		
		// Without this, preferences would keep "82", the code stored by the last set.
		prefs.setCountryCode(strOriginalCountryCode);
		
		// Errors?
		if(strResults.length() > 0) PMLog.e("Unit Tests Failed", strResults);
		
		// Non-empty results were also logged through PMLog.e before being returned.
		return(strResults);
	}

	/**
	 * Each set follows one pattern: store a code, then run cases whose expected values depend on
	 * it. With "49", eleven-digit numbers starting with 1 come back as ten bare digits.
	 * "0033141461040" loses only its leading zeros and then gets "+49" prepended, because no plus
	 * was typed.
	 */
	private static String performUnitTestsPhoneDE(Context activityContext) {

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "49";
		
		// Must happen before the cases run, since formattedPhoneNumber reads the code from
		// preferences on every call.
		prefs.setCountryCode(strCC);
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 local call", "8175551212", "+498175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 local call match country code", "498175551212", "+498175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 short number", "5551212", "+495551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 long number", "396900555012", "+49396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 long number zero leading", "00396900555012", "+49396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US 11", "18175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US 11b", "12145550147", "2145550147");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US 12 zero leading", "018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US 13 zero leading", "0018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US 13 zero lead 2", "1008175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US canonical", "+18175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US canonical 12 zero leading", "+018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US canonical 13 zero leading", "+0018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US canonical spaced", "+1 817 555-1212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 US canonical paren", "+1 (817) 555-1212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 canonical INT 13", "+2348005550123", "+2348005550123");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 canonical INT 12", "+420700555012", "+420700555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 canonical INT 11", "+62800555012", "+62800555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 canonical INT 10", "+7700555012", "+7700555012");
		// The zero after "+49" survives because the "+0" loop only removes zeros that directly
		// follow the plus. Here the plus is followed by "49", so the expected result is
		// "+49056131680208".
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Schloss und Park canonical", "+49 (0) 561/ 31680 208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Schloss und Park", "49056131680208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Parc Des Expositions canonical", "+0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Parc Des Expositions", "0033141461040", "+4933141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Lyon Plaza canonical", "+33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Lyon Plaza", "33-4-78375050", "+4933478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Boston Manor London canonical", "+44 161 831 1019", "+441618311019");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "49 Boston Manor London", "44 161 831 1019", "+49441618311019");

		return(strResults);
	}

	/**
	 * With "34", unplussed numbers starting with other codes, such as "49..." or "33...", get
	 * "+34" prepended, while plussed inputs pass through unchanged.
	 */
	private static String performUnitTestsPhoneES(Context activityContext) {

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "34";
		
		prefs.setCountryCode(strCC);
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 local call", "8175551212", "+348175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 local call match country code", "348175551212", "+348175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 short number", "5551212", "+345551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 long number", "396900555012", "+34396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 long number zero leading", "00396900555012", "+34396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Schloss und Park canonical", "+49 (0) 561/ 31680 208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Schloss und Park", "49056131680208", "+3449056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Parc Des Expositions canonical", "+0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Parc Des Expositions", "0033141461040", "+3433141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Lyon Plaza canonical", "+33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Lyon Plaza", "33-4-78375050", "+3433478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Boston Manor London canonical", "+44 161 831 1019", "+441618311019");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "34 Boston Manor London", "44 161 831 1019", "+34441618311019");

		
		return(strResults);
	}

	/**
	 * With "33", inputs beginning with "33" match the stored code and only gain a "+", so the
	 * plussed and unplussed Lyon and Expositions cases give the same result.
	 */
	private static String performUnitTestsPhoneFR(Context activityContext) {

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "33";
		
		prefs.setCountryCode(strCC);
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 local call", "8175551212", "+338175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 local call match country code", "338175551212", "+338175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 short number", "5551212", "+335551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 long number", "396900555012", "+33396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 long number zero leading", "00396900555012", "+33396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Schloss und Park canonical", "+49 (0) 561/ 31680 208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Schloss und Park", "49056131680208", "+3349056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Parc Des Expositions canonical", "+0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Parc Des Expositions", "0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Lyon Plaza canonical", "+33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Lyon Plaza", "33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Boston Manor London canonical", "+44 161 831 1019", "+441618311019");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "33 Boston Manor London", "44 161 831 1019", "+33441618311019");
		
		return(strResults);
	}

	/**
	 * With "39", "396900555012" already starts with the stored code, so it gains only "+" rather
	 * than "+39".
	 */
	private static String performUnitTestsPhoneIT(Context activityContext) {

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "39";
		
		prefs.setCountryCode(strCC);
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 local call", "8175551212", "+398175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 local call match country code", "398175551212", "+398175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 short number", "5551212", "+395551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 long number", "396900555012", "+396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 long number zero leading", "00396900555012", "+396900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Schloss und Park canonical", "+49 (0) 561/ 31680 208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Schloss und Park", "49056131680208", "+3949056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Parc Des Expositions canonical", "+0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Parc Des Expositions", "0033141461040", "+3933141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Lyon Plaza canonical", "+33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Lyon Plaza", "33-4-78375050", "+3933478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Boston Manor London canonical", "+44 161 831 1019", "+441618311019");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "39 Boston Manor London", "44 161 831 1019", "+39441618311019");
		
		return(strResults);
	}

	/**
	 * With "82", a local number gets "+82" prepended, while "+082135550123" loses its zero and is
	 * returned before the stored code is consulted.
	 */
	private static String performUnitTestsPhoneKR(Context activityContext) {

		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "82";
		
		prefs.setCountryCode(strCC);
		
		strResults = strResults + UnitTestFormattedNumber(activityContext, "082 local call", "145550123", "+82145550123");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "082 international call", "+082135550123", "+82135550123");
		
		return(strResults);
	}

	/**
	 * With "1", these cases exercise leading-1 trimming, the "10" collapse, repeated plus signs,
	 * and numbers longer than ten digits gaining a "+".
	 */
	private static String performUnitTestsPhoneUS(Context activityContext) {
		PrivusPreferences prefs = new PrivusPreferences(activityContext.getApplicationContext());

		String strResults = "";
		String strCC = "1";
		
		prefs.setCountryCode(strCC);
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US local call", "8175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US short number", "5551212", "5551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US long number from INT", "396900555012", "+396900555012");
		// Traced: "100396900555012" collapses to "1396900555012", which has thirteen digits, so
		// only its last ten, "6900555012", are kept.
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US long number from NA", "100396900555012", "6900555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US long number zero leading", "00396900555012", "+396900555012");
		// Only the first character may be a plus, so later plus signs and the space are dropped.
		// This leaves "12145550199", whose leading 1 is then trimmed under code "1".
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US multiple + signs", "1++214+555 0199", "2145550199");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US 11", "18175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US 11b", "12145550147", "2145550147");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US 12 zero leading", "018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US 13 zero leading", "0018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US 13 zero lead 2", "1008175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical", "+18175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical 12 zero leading", "+018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical 13 zero leading", "+0018175551212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical spaced", "+1 817 555-1212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical paren", "+1 (817) 555-1212", "8175551212");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical INT 13", "+2348005550123", "+2348005550123");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical INT 12", "+420700555012", "+420700555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical INT 11", "+62800555012", "+62800555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US canonical INT 10", "+7700555012", "+7700555012");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Schloss und Park canonical", "+49 (0) 561/ 31680 208", "+49056131680208");
		// Under code "1", fourteen digits is more than ten, so a plus is added even though "49" is
		// not the stored code.
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Schloss und Park", "49056131680208", "+49056131680208");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Parc Des Expositions canonical", "+0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Parc Des Expositions", "0033141461040", "+33141461040");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Lyon Plaza canonical", "+33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Lyon Plaza", "33-4-78375050", "+33478375050");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Boston Manor London canonical", "+44 161 831 1019", "+441618311019");
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US Boston Manor London", "+44 161 831 1019", "+441618311019");
		// Only the first plus is kept, giving "+441618311019"; this is not a "+1" number, so it
		// returns unchanged.
		strResults = strResults + UnitTestFormattedNumber(activityContext, "US international multiple + signs", "+++44+161+831 1019", "+441618311019");
		
		
		return(strResults);
	}


	/**
	 * Returns true only when every case in all sets matched. Running it rewrites the stored
	 * country code many times before restoring the original value.
	 */
	public static boolean test(Context activityContext){
		
		String strResults = performUnitTests(activityContext);

		return strResults.length() == 0;			
	}

	/**
	 * Returns "" when formattedPhoneNumber's output equals the expected text exactly. Otherwise it
	 * returns one message naming the test, the input, the actual result and the expected result,
	 * with no trailing separator.
	 */
	private static String UnitTestFormattedNumber(Context activityContext, String strTestName, String strPhoneNumber, String strExpectedResult) {

		String strErrors = "";

		// Test.
		String strResult = PhoneNumberProcessor.formattedPhoneNumber(strPhoneNumber, activityContext);
		
		// Compare.
		if(strResult.compareTo(strExpectedResult) != 0)
			strErrors = String.format("%s: %s returned %s instead of %s", strTestName, strPhoneNumber, strResult, strExpectedResult);
		
		return(strErrors);
	}
}
