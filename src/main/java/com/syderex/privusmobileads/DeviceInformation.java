/*
 * Static helpers that read device, locale and telephony details and keep no state between calls.
 * Country and language come from the current configuration locale and are then mapped to numeric
 * codes. A shell query checks a system property, and identifiers come from the telephony service,
 * whose getters return whatever the service reports, including null. getUniqueId combines the
 * IMEI, or the SIM serial when the IMEI is empty, into a prefixed id of at most 25 characters.
 */
package com.syderex.privusmobileads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceInformation 
{
	public static String getCountry(Context context)
	{
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		return config.locale.getCountry(); 
	}

	/**
	 * Maps the locale's country to its international calling code, comparing case-insensitively.
	 * Any country not listed, including an empty one, gives 1. For example, country "de" yields
	 * 49.
	 */
	public static int getCountryCode(Context context)
	{
		String strCountry = getCountry(context);
		int iCode;

		if (strCountry.compareToIgnoreCase("AT") == 0)
			iCode = 43;
		else if (strCountry.compareToIgnoreCase("BE") == 0)
			iCode = 32;
		else if  (strCountry.compareToIgnoreCase("DK") == 0)
			iCode = 45;
		else if  (strCountry.compareToIgnoreCase("FR") == 0)
			iCode = 33;
		else if  (strCountry.compareToIgnoreCase("DE") == 0)
			iCode = 49;
		else if  (strCountry.compareToIgnoreCase("IT") == 0)
			iCode = 39;
		else if  (strCountry.compareToIgnoreCase("LU") == 0)
			iCode = 352;
		else if (strCountry.compareToIgnoreCase("NO") == 0)
			iCode = 47;		
		else
			iCode = 1;

		return iCode;
	}
	                          

	/**
	 * Maps the language to numbers shared with the country mapping, such as fr to 33 and de to 49.
	 * English and every unlisted language both give 1.
	 */
	public static int getLanguageCode(Context context)
	{
		String strLanguage = getLanguage(context);
		int iCode;

		// only en, fr, it, de, and es are supported
		if (strLanguage.compareToIgnoreCase("en") == 0)
			iCode = 1;
		else if  (strLanguage.compareToIgnoreCase("fr") == 0)
			iCode = 33;
		else if  (strLanguage.compareToIgnoreCase("it") == 0)
			iCode = 39;
		else if  (strLanguage.compareToIgnoreCase("de") == 0)
			iCode = 49;
		else if  (strLanguage.compareToIgnoreCase("es") == 0)
			iCode = 34;
		else
			iCode = 1;
		
		return iCode;
	}
	

	public static String getLanguage(Context context)
	{
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		return config.locale.getLanguage(); 
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Returns the memory currently available, in bytes, as a decimal string. This is not the
	 * device total.
	 */
	public static String getMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );

		return Long.toString(memoryInfo.availMem);
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	
	/**
	 * Starts a shell, feeds it a getprop query followed by exit, waits 200 ms, then reads at most
	 * 100 bytes of output in a single read. The device counts as rooted only when that read
	 * returns at least 3 bytes and the text contains one of two marker strings. Shorter output,
	 * end of stream (-1), or an I/O or interrupt exception all give false.
	 */
	public static boolean getRootEnabled(Context context) {
	
		boolean bRooted = false;
	
	    try {
	    
	    	String command = "getprop ro.modversion" + "\n" + "exit";
	    	
	        Process p = Runtime.getRuntime().exec("sh");
	        InputStream reader = p.getInputStream();
	        OutputStream writer = p.getOutputStream();
	        writer.write(command.getBytes("ASCII"));
	        writer.close(); // sends the command and ends the shell's input, so it exits after "exit"
	        
	        Thread.sleep(200);
	            
	        byte[] buff = new byte[100];
	        String strResult;
	                
	        if (reader.read(buff, 0, buff.length) >= 3)
	        {
	        	// The whole 100-byte buffer is decoded, including unused zero bytes after the
	        	// output. These extra bytes do not change the contains checks.
	        	strResult = new String(buff);
	        	if ((strResult.contains("JFv")) || (strResult.contains("Cyanogen")))
	        	{
					bRooted = true;
	        	 }
	        
	        }
	        p.destroy(); // ends the shell and closes its streams
	    } catch (IOException ex) {
	        // treated as not rooted
		} catch (InterruptedException ex) {
	        // treated as not rooted
		}

	    return bRooted;
		
	}
	
	

	/**
	 * Builds "Android." plus the IMEI with leading zeros removed, falling back to the SIM serial
	 * when nothing is left, and keeps only trailing characters so the total is at most 25. For
	 * example, IMEI "004912345678901" becomes 13 digits; 13 + 8 fits, giving
	 * "Android.4912345678901". A 20-digit serial gives 28, so substring(3) keeps its last 17
	 * digits.
	 */
	public static String getUniqueId(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String imei = mTelephonyMgr.getDeviceId();
		String simSerial = mTelephonyMgr.getSimSerialNumber();
		// A device without telephony or a SIM gives null for these
		String uniqueId = (imei != null) ? imei : "";
		
		String strPrefix = "Android.";
		int maxUniqueIdLength = 25;
		
		// strip leading zeros; some devices return all zeros for IMEI
		while (uniqueId.startsWith("0"))
			uniqueId = uniqueId.substring(1);
					
		if (uniqueId.length() == 0)
		{
			// The SIM serial keeps its leading zeros. When neither value is present, the result is
			// the bare prefix.
			uniqueId = (simSerial != null) ? simSerial : "";
		}

		// keep this to the last X characters!!
		if ((uniqueId.length() + strPrefix.length()) > maxUniqueIdLength)
		{
			uniqueId = strPrefix + uniqueId.substring(uniqueId.length() + strPrefix.length() - maxUniqueIdLength);
		} else
		{
			uniqueId = strPrefix  + uniqueId;
		}

		
		return uniqueId;
	}


	public static String getImei(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		return mTelephonyMgr.getDeviceId();
	}
	
	public static String getPhoneNumber(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        return mTelephonyMgr.getLine1Number();
    
	}
   
 
    public static String getSimSerial(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

        return mTelephonyMgr.getSimSerialNumber();
    
	}
   
    
    public static String getSubscriberId(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

        return mTelephonyMgr.getSubscriberId();
    
	}
   
	
}
