package com.syderex.privusmobileads;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public class PrivusCache {

	String strPath = "";
	public int maxCacheBytes = 0;
	public int maxCacheCount = 0;
	public int maxCacheAgeMinutes = 0;
	
	private Context context = null;

	// Constructor for Cache - with caching rules
	//  Rules can be None/0 (no limits on cache), Maximum number of entries, maximum bytes used of cache, maximum age of cache
	/**
	 * PrivusCache Constructor
	 * @param		c					Context used to locate the application files directory
	 * @param		strParentPath		Prefix for the cache file names within the application files directory
	 * @param		maxBytes			Maximum number of bytes that should be stored in the cache
	 * @param		maxCount			Maximum number of individual entries that can be stored in the cache
	 * @param		maxAgeMinutes		Maximum age of items to be stored in the cache, in minutes
	 */
	public PrivusCache(Context c, String strParentPath, int maxBytes, int maxCount, int maxAgeMinutes) {
		// A failure while setting the prefix is logged and swallowed. The limits below are still
		// set, so construction never throws.
		try {
			context = c;
			setParentPath(strParentPath);
		} catch (Exception e) {
			PMLog.e("PrivusCache", "PrivusCache constructor Exception in setParentPath: " + e.getMessage());
			e.printStackTrace();
		}
		// For count and bytes, zero means no limit. For age, zero makes found() treat every entry
		// as expired, while getCacheSize() skips expiry.
		maxCacheCount = maxCount; // Maximum number of entries that can be stored, zero implies infinite number supported in cache
		maxCacheBytes = maxBytes; // Cache size in bytes
		maxCacheAgeMinutes = maxAgeMinutes; // Maximum age of cached elements
	}
	
	/**
	 * Deletes all data in the cache
	 * @throws Exception
	 */
	public void clearCache() throws Exception
	{
		try
		{
			// Cache membership is decided only by the file name prefix within the application
			// files directory. Every match is deleted regardless of age.
			FilenameFilter filter = new FilenameFilter() { 
				public boolean accept(File dir, String name) { return name.startsWith(strPath); }
			};
			File dir = PrivusMobile.getFilesDir(context);
			File[] files = dir.listFiles(filter);
			for(File file : files) {
				file.delete();
			}
		}
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.clearCache() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.clearCache() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Deletes an item in the cache.
	 * @param strKey		Item to delete from the cache.
	 * @throws Exception
	 */
	public void delete(String strKey) throws Exception
	{
		try
		{
			if(found(strKey))
			{
				File file = new File(PrivusMobile.getFilesDir(context), keyToFileName(strKey));
				file.delete();
			}
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.Delete() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.Delete() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Checks if an item exists in the cache
	 * @param strKey		Key identifying items to look for in the cache.
	 * @return				Whether the item exists in the cache (true) or not (false).
	 * @throws Exception
	 */
	public boolean found(String strKey) throws Exception
	{
		try
		{
			boolean bFound = false;

			File file = new File(PrivusMobile.getFilesDir(context), keyToFileName(strKey));

			// found() has side effects. An expired entry is deleted here, and an age of zero
			// clears every entry under the prefix. With age zero every lookup misses, and delete()
			// and save() empty the whole cache through this call.
			if(maxCacheAgeMinutes != 0 && file.exists())
			{
				Time timeCur = new Time();
				timeCur.setToNow();
				Time timeOldestAllowed = new Time();
				// The cutoff is now minus the age; for 30 minutes that is now minus 1,800,000 ms.
				// The 60L keeps the product in long arithmetic, which int would overflow past
				// about 35,791 minutes. Time holds whole seconds, so the cutoff is rounded down to
				// the second.
				timeOldestAllowed.set(timeCur.toMillis(false) - (maxCacheAgeMinutes * 60L * 1000));

				if(file.lastModified() < timeOldestAllowed.toMillis(false))
				{
					// If file timestamp is earlier than oldest allowed, then this file is considered to be expired
					// So delete the file and return false.
					file.delete();
				}
				else
				{
					// File stamp is recent enough to be found, check to make sure it still exists
					bFound = file.exists();
				} // File timestamp is recent enough.  Now check to make sure it still exists
			} // Max cache age is not zero minutes and file exists
			else if(maxCacheAgeMinutes == 0)
			{
				// Max cache age is zero minutes which means the file is always considered to be expired.
				// So clear the cache and return false
				clearCache();
			} // Max cache age is zero minutes
			// With a nonzero age and no file on disk, neither branch runs and false is returned.
			return(bFound);
		} // Try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.Found() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.Found() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Gets the number of items in the cache
	 * @return				Number of items in the cache.
	 * @throws Exception
	 */
	public int getCacheCount() throws Exception
	{
		try
		{
			FilenameFilter filter = new FilenameFilter() { 
				public boolean accept(File dir, String name) { return name.startsWith(strPath); }
			};
			File dir = PrivusMobile.getFilesDir(context);
			// Counts every file with the prefix, expired ones included, since age is not checked
			// here.
			String[] files = dir.list(filter);
			return files.length;
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.GetCacheCount() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.GetCacheCount() Exception: " + e.getMessage(), e); }
	}
	 
	/**
	 * Gets the size of the cache, deleting expired entries along the way
	 * @return				Size of all entries in the cache
	 * @throws Exception
	 */
	public long getCacheSize() throws Exception
	{
		try
		{	long nCacheSize = 0;
			FilenameFilter filter = new FilenameFilter() { 
				public boolean accept(File dir, String name) { return name.startsWith(strPath); }
			};
			File dir = PrivusMobile.getFilesDir(context);
			File[] files = dir.listFiles(filter);
			long lastModified;
			Time timeCur = new Time();
			timeCur.setToNow();
			Time timeOldestAllowed = new Time();
			timeOldestAllowed.set(timeCur.toMillis(false) - (maxCacheAgeMinutes * 60L * 1000));
			long oldestAllowed = timeOldestAllowed.toMillis(false);
			
			for(File file : files) {
				lastModified = file.lastModified();
				// Files stamped in the future are kept and counted. With an age of zero nothing
				// expires here.
				if(maxCacheAgeMinutes > 0 && lastModified < oldestAllowed)
				{
					// Modification date is older than oldest allowed, so delete file
					file.delete();
				}
				else
				{
					// File modification date is within tolerance, so track it's length
	            	nCacheSize += file.length();
				}
			}
			return nCacheSize;
		} // Try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.GetCacheSize() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.GetCacheSize() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Loads an item from cache
	 * @param strKey		Key identifying the item to retrieve from the cache.
	 * @return				Byte array of data stored in cache for specified key.
	 * @throws Exception	If the item could not be read.
	 */
	public byte[] load(String strKey) throws Exception
	{
		try
		{
			File file = new File(PrivusMobile.getFilesDir(context), keyToFileName(strKey));
			return loadFromFile(file);
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.Load() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.Load() Exception: " + e.getMessage(), e); }
	}
	 
	/**
	 * Loads data into memory from disk
	 * @param file			File containing the data to be loaded.
	 * @return				Byte array of the data from file.
	 * @throws Exception
	 */
	private byte[] loadFromFile(File file) throws Exception
	{
		try
		{
			// The buffer is sized from the file length at open time, cast to int. The loop repeats
			// because one read may return fewer bytes than asked. It stops early at end of stream,
			// leaving any unread tail as zeros. An empty file yields a zero-length array.
			int nDataSize = (int)file.length();
			byte[] inData = new byte[nDataSize];
			FileInputStream in = new FileInputStream(file);
			int nBytesRead;
			int nTotalRead = 0;
			while(nTotalRead < nDataSize)
			{
				nBytesRead = in.read(inData, nTotalRead, inData.length - nTotalRead);
				if(nBytesRead <= 0)
					break;
				nTotalRead = nTotalRead + nBytesRead;
			} // While total read is less than size of data to read
			in.close();
			return inData;
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.LoadFromFile() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.LoadFromFile() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Finds the first position in str holding any of the characters in searchChars
	 * @return				Index of the first match, or -1 if there is none.
	 */
	public static int indexOfAny(String str, String searchChars)
	{
       // Empty input on either side returns -1 without scanning. The result is the first matching
       // position in str, whatever the order of searchChars.
       if (str.length() == 0 || searchChars.length() == 0) {
           return -1;
       }
       for (int i = 0; i < str.length(); i++) {
    	   char ch = str.charAt(i);
           for (int j = 0; j < searchChars.length(); j++) {
               if (searchChars.charAt(j) == ch) {
                   return i;
               }
           }
        }
		return -1;
	} // IndexOfAny
	
	/**
	 * Returns the file name used to store an item in the cache
	 * @param strKey			Unique identifier of the item being cached.
	 * @return					File name for item.
	 * @throws Exception
	 */
	private String keyToFileName(String strKey) throws Exception
	{
		try
		{
			// The prefix is joined before mapping, so its characters are replaced too. Each pass
			// swaps one character: prefix "ads_" with key "+1 2.dat" becomes "ads__1_2.dat". The
			// brackets in the search string are members of the set, not regex syntax. Keys that
			// differ only in these characters map to the same file.
			String retValue = strPath + strKey;
			//  Replace illegal filename characters with underscores (now: [ ] + space " * / : < > ? \ |)
			int nMatch;
			
			// Loop through the string
			while(true)
			{
				//  Check for first instance of illegal characters
				nMatch = indexOfAny(retValue, "[ +\"*/:<>?\\|]");
				if(nMatch == -1)
					break;
				else
					retValue = retValue.substring(0, nMatch) + "_" + retValue.substring(nMatch + 1);
			}
			return retValue;
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.getSafeFileName() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.getSafeFileName() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Set the prefix used for the cache file names
	 * @param		strParentPath	Prefix for the cache file names; an underscore is appended if missing
	 * @throws Exception
	 */
	private void setParentPath(String strParentPath) throws Exception
	{
		try
		{
			strPath = strParentPath;
			// The underscore separates prefix from key: "ads" becomes "ads_", and key "x" is
			// stored as "ads_x". An empty prefix is left as is.
			if(strPath.length() > 0 && !strPath.endsWith("_"))
				strPath = strPath + "_";
			
			File dir = new File(strPath);
			if(!dir.exists())
			{
				dir.mkdirs();
			}
		} // Try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.SetParentPath() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.SetParentPath() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Writes an item to cache
	 * @param strKey			Key identifying the item being written to the cache.
	 * @param data				Data to store in the cache.
	 * @param nSize				Size of the data to store in the cache.
	 * @throws Exception
	 */
	public void save(String strKey, byte[] data, long nSize) throws Exception
	{
		try
		{
			// If it exists find it and delete it
			if(found(strKey))
			{
				// Removing the old copy first keeps its bytes and its slot from counting against
				// its replacement.
				delete(strKey);
			}
			
			// If nSize is greater than maxCacheBytes, then entry is too large for the cache, so throw an exception
			if(maxCacheBytes != 0 && nSize > maxCacheBytes)
			{
				// Rejecting before any eviction leaves the cache intact for an oversize entry; a
				// size equal to the maximum is still allowed. Limits are checked against nSize,
				// while data.length is what gets written, so callers must pass nSize equal to
				// data.length for the limits to hold.
				throw new Exception("Cannot write entry to cache larger than maximum cache size");
			}
			// While the new entry would exceed the maximum cache size or the maximum entry count, delete the oldest entry
			while((maxCacheBytes != 0 && (getCacheSize() + nSize > maxCacheBytes)) ||
				   (maxCacheCount != 0 && (getCacheCount() + 1 > maxCacheCount)))
			{
				File fileOldest = null;
				// Times are compared to the millisecond, as the files are stamped. The search starts
				// just past the current time, so files stamped up to now can be chosen and files
				// stamped in the future cannot. Among equal timestamps the first by name is kept,
				// whatever order the file system lists them in.
				long timeOldestFile = System.currentTimeMillis() + 1;
				
				FilenameFilter filter = new FilenameFilter() { 
					public boolean accept(File dir, String name) { return name.startsWith(strPath); }
				};
				File dir = PrivusMobile.getFilesDir(context);
				File[] files = dir.listFiles(filter);
				java.util.Arrays.sort(files);
				for(File file : files) {
					if(file.lastModified() < timeOldestFile)
					{
						fileOldest = file;
						timeOldestFile = file.lastModified();
					} // If file is older than known oldest file
				}

				if(fileOldest == null)
				{
					throw new Exception("Could not determine oldest entry in the cache to make room for new entry");
				}
				else
				{
					fileOldest.delete();
				}
			} // While (there is no more room for the new data in the cache)

			
			File file = new File(PrivusMobile.getFilesDir(context), keyToFileName(strKey));
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
		} // Try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.Save() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.Save() Exception: " + e.getMessage(), e); }
	}

	/**
	 * Writes an item to cache
	 * @param strKey			Key identifying the item being written to the cache.
	 * @param file				File containing data to be stored in the cache.
	 * @throws Exception
	 */
	public void saveFromFile(String strKey, File file) throws Exception
	{
		try
		{
			if(!file.exists())
			{
				throw new Exception("File not found");
			}
			byte[] data = loadFromFile(file);
			// The size comes from the loaded bytes, so the limits match what save() writes.
			long size = data.length;
			save(strKey, data, size);
		} // try
		catch(java.lang.SecurityException e) { throw new Exception("PrivusCache.SaveFromFile() SecurityException: " + e.getMessage(), e); }
		catch(Exception e) { throw new Exception("PrivusCache.SaveFromFile() Exception: " + e.getMessage(), e); }
	}

	/**
	 *  Performs unit tests on the instance of PrivusCache
	 * @return				Blank string if no errors occured, error(s) otherwise
	 * @throws Exception
	 */
	public String performUnitTests() throws Exception
	{
		// The tests run against the live cache under this prefix. The max count, max age and
		// overflow tests clear the whole cache when done, so existing entries are lost. An empty
		// result means every test passed.
		String strResults = "";

		strResults += performUnitTestFileMissing();
		strResults += performUnitTestFileFound();
		strResults += performUnitTestClearCache();

		// Each limit test runs only when that limit is set, since with zero no eviction can be
		// observed.
		if(maxCacheBytes > 0)
		{
			strResults += performUnitTestOverflow();
		} // Max cache size is not infinite, so peform a cache overflow unit test

		 if(maxCacheCount > 0)
		 {
			 strResults += performUnitTestMaxCount();
		 } // Max cache count is not infinite, so perform a max count unit test

		if(maxCacheAgeMinutes > 0)
		{
			strResults += performUnitTestMaxAge();
		}

		return strResults;
	} // PerformUnitTests

	/**
	 * Checks that a deleted item is no longer found in the cache
	 * @return				String representing error or blank if no error occurred.
	 */
	private String performUnitTestFileMissing()
	{
		// Save test file with 200 bytes of zeros
		// Delete test file
		// Make sure Found() method shows file does not exist
		String strResults = "";
		String strTestFile;
		int datasize;
		byte[] data;
		long lDataSize;

		try
		{
			strTestFile = "Test.dat";
			if(found(strTestFile))
			{
				delete(strTestFile);
			}
			datasize = 200;
			data = new byte[datasize];
			for(int i = 0; i < datasize; i++)
			{
				data[i] = 0;
			} // For each byte in data to save to test file
			lDataSize = datasize;

			try
			{
				save(strTestFile, data, lDataSize);
			}
			catch(Exception e)
			{
				throw new Exception("Error saving test file.  Exception: " + e.getMessage(), e);
			} // Caught exception

			if(!found(strTestFile))
			{
				throw new Exception("Test file not found");
			} // Test file should exist, but apparently does not

			delete(strTestFile);
			if(found(strTestFile))
			{
				throw new Exception("Test file found after delete");
			} //Delete of test file was not successful
		}
		catch(Exception e)
		{
			strResults += "PrivusCache.PerformUnitTestFileMissing() " + e.getMessage();
			strResults += "\r\n"; //CRLF
		}

		return strResults;
	}

	/**
	 * Checks that a saved item whose key holds illegal file name characters is found in the cache
	 * @return				String representing error or blank if no error occurred.
	 */
	private String performUnitTestFileFound()
	{
		// Save test file with 200 bytes of zeros
		// Make sure Found() method shows file exists
		// Delete test file
		String strResults = "";
		String strTestFile;
		int datasize;
		byte[] data;
		long lDataSize;

		try
		{
			// The leading '+' is replaced during name mapping, so this checks that a key holding
			// an illegal character can be saved and found again.
			strTestFile = "+123456789012345.dat";
			if(found(strTestFile))
			{
				delete(strTestFile);
			}

			datasize = 200;
			data = new byte[datasize];
			for(int i = 0; i < datasize; i++)
			{
				data[i] = 0;
			} // For each byte in data to save to test file
			lDataSize = datasize;

			try
			{
				save(strTestFile, data, lDataSize);
			}
			catch(Exception e)
			{
				throw new Exception("Error saving test file" + e.getMessage(), e);
			} // Caught exception

			if(!found(strTestFile))
			{
				throw new Exception("Test file not found");
			} // Test file should exist, but apparently does not

			delete(strTestFile);
		}
		catch(Exception e)
		{
			strResults += "PrivusCache.PerformUnitTestFileFound() " + e.getMessage();
			strResults += "\r\n"; //CRLF
		}

		return strResults;
	}
	
	/**
	 * Stores a test file in the cache, clears cache and ensures cache is smaller than it was 1 file before
	 * @return				String representing error or blank if no error occurred.
	 */
	private String performUnitTestClearCache()
	{
		String strResults = "";
		String strTestFile;
		int datasize;
		byte[] data;
		long lDataSize;

		try
		{
			strTestFile = "Test.dat";
			if(found(strTestFile))
			{
				delete(strTestFile);
			}
			datasize = 200;
			data = new byte[datasize];
			for(int i = 0; i < datasize; i++)
			{
				data[i] = 0;
			} // For each byte in data to save to test file
			lDataSize = datasize;

			try
			{
				save(strTestFile, data, lDataSize);
			}
			catch(Exception e)
			{
				throw new Exception("Error saving test file" + e.getMessage(), e);
			} // Caught exception

			if(!found(strTestFile))
			{
				throw new Exception("Test file not found");
			} // Test file should exist, but apparently does not

			long nCacheSize = getCacheSize();
			clearCache();
			// The cache holds at least the 200-byte test entry at this point, so a cleared cache
			// must be strictly smaller.
			if(getCacheSize() >= nCacheSize)
			{
				throw new Exception("Clear cache did not result in a smaller size cache");
			}
			delete(strTestFile);
		}
		catch(Exception e)
		{
			strResults += "PrivusCache.PerformUnitTestClearCache() " + e.getMessage();
			strResults += "\r\n"; //CRLF
		}

		return strResults;
	}

	
	
	/**
	 * Adds a file of 200 bytes of zeros up to (maxCount + 1) to ensure maxCount doesn't get exceeded
	 * @return				String representing error or blank if no error occurred.
	 * @throws Exception
	 */
	private String performUnitTestMaxCount() throws Exception
	{
		String strResults = "";
		if (maxCacheCount == 0) {
			strResults = "";
		} else {
			try {
				String strTestFilePrefix = "Test";
				String strTestFileSuffix = ".dat";
				String strTestFile;
				int nFile;
				int nDataSize;
				byte[] data;
				long lDataSize;

				nDataSize = 200;
				data = new byte[nDataSize];
				for (int i = 0; i < nDataSize; i++) {
					data[i] = 0;
				} // For each byte in data to save to test file

				nFile = 1;
				// Fills from whatever count already exists up to the maximum. The next save must
				// then evict the oldest entry, expected to be Test1.dat. With a maximum of 3 and
				// an empty cache, Test1 to Test3 are saved and Test4 pushes out Test1.
				while (getCacheCount() + 1 <= maxCacheCount) {
					strTestFile = String.format("%s%d%s", strTestFilePrefix,
							nFile, strTestFileSuffix);
					nFile = nFile + 1;
					if (found(strTestFile)) {
						delete(strTestFile);
					}
					lDataSize = nDataSize;
					try {
						save(strTestFile, data, lDataSize);
					} catch (Exception e) {
						throw new Exception("Error saving test file"
								+ e.getMessage(), e);
					} // Caught exception
					if (!found(strTestFile)) {
						throw new Exception("Test file not found");
					} // Test file should exist, but apparently does not
				} // While
				strTestFile = String.format("%s%d%s", strTestFilePrefix, nFile,
						strTestFileSuffix);
				nFile = nFile + 1;
				if (found(strTestFile)) {
					delete(strTestFile);
				}
				lDataSize = nDataSize;
				try {
					save(strTestFile, data, lDataSize);
				} catch (Exception e) {
					throw new Exception("Error saving test file.  Exception: "
							+ e.getMessage(), e);
				} // Caught exception
				if (!found(strTestFile)) {
					throw new Exception("Test file not found");
				} // Test file should exist, but apparently does not
				if (getCacheCount() > maxCacheCount) {
					throw new Exception("Cache size exceeds maximum count");
				} // Cache holds too many entries
				if (found(strTestFilePrefix + "1" + strTestFileSuffix)) {
					throw new Exception("Oldest file was not deleted");
				} // Oldest file was not deleted to make room for the new entry
			} catch (Exception e) {
				strResults += "PrivusCache.PerformUnitTestMaxCount() "
						+ e.getMessage();
				strResults += "\r\n"; // CRLF
			} finally {
				clearCache();
			}
		}
		return strResults;
	}

	/**
	 * Checks timestamp based expiration
	 * @return				String representing error or blank if no error occurred.
	 * @throws Exception
	 */
	private String performUnitTestMaxAge() throws Exception
	{
		String strResults = "";
		String strTestFilePast;
		String strTestFileNow;
		String strTestFileFuture;
		int nDataSize;
		byte[] data;
		long lDataSize;

		try
		{
			strTestFilePast = "TestOld.dat";
			strTestFileNow = "TestNow.dat";
			strTestFileFuture = "TestFuture.dat";
			
			nDataSize = 200;
			data = new byte[nDataSize];
			for(int i = 0; i < nDataSize; i++)
				data[i] = 0;

			// Remove any leftover test files
			if(found(strTestFilePast))
			{
				delete(strTestFilePast);
			} // Cleanup of past test file
			if(found(strTestFileFuture))
			{
				delete(strTestFileFuture);
			} // Cleanup of future test file

			// Create past test file
			File filePast = new File(PrivusMobile.getFilesDir(context), keyToFileName(strTestFilePast));
			// Written directly, bypassing the limits and the removal done by save().
			FileOutputStream out = new FileOutputStream(filePast);
			out.write(data);
			out.close();

			// Set last modified one minute beyond the maximum cache age into the past
			long lTimeInitial = filePast.lastModified();
			// Backdates by one minute past the limit: for an age of 10 minutes, that is 660,000 ms
			// earlier.
			filePast.setLastModified(lTimeInitial - ((maxCacheAgeMinutes + 1) * 60L * 1000));

			// Verify last modified time took, has to do with OS/filesystem and "accurancy setting"
			long lTimeModified = filePast.lastModified();
			if(lTimeModified > lTimeInitial - ((maxCacheAgeMinutes + 1 ) * 60L * 1000))
			{
				throw new Exception("Unable to modify timeModified on past test file");
			} // Unable to modify timeModified on past test file
			
			// Create future test file
			File fileFuture = new File(PrivusMobile.getFilesDir(context), keyToFileName(strTestFileFuture));
			FileOutputStream out1 = new FileOutputStream(fileFuture);
			out1.write(data);
			out1.close();

			// Set last modified 5 minutes into the future (hopefully not beyond the ability of the OS)
			long lTimeInitial1 = fileFuture.lastModified();
			// Five minutes is 300,000 ms. A future stamp is never expired by found() and never
			// chosen for eviction by save(), since both compare against the current time.
			fileFuture.setLastModified(lTimeInitial1 + (5 * 60 * 1000));

			// Verify last modified time took, has to do with OS/filesystem and "accurancy setting"
			long lTimeModified1 = fileFuture.lastModified();
			if(lTimeModified1 < lTimeInitial1 + (5 * 60 * 1000))
			{
				throw new Exception("Unable to modify timeModified on future test file");
			} // Unable to modify timeModified on future test file

			// Save current test file
			if(found(strTestFileNow))
			{
				delete(strTestFileNow);
			}

			lDataSize = nDataSize;

			try
			{
				// This save may evict TestOld.dat as the oldest entry when a limit is reached.
				// Either way it is expected to be missing below.
				save(strTestFileNow, data, lDataSize);
			}
			catch(Exception e)
			{
				throw new Exception("Error saving files: " + e.getMessage());
			} // Caught exception


			// Past test file is expired and should not be found
			if(found(strTestFilePast))
			{
				throw new Exception("Test file Old exists when it should not");
			} // If test file Old exists when it should not

			// Current test file should still exist
			if(!found(strTestFileNow))
			{
				throw new Exception("Test file Now not found");
			} // If test Now not found

			// Future test file should still exist
			if(!found(strTestFileFuture))
			{
				throw new Exception("Test file Future not found");
			} // If Future test file does not exist
		}
		catch(Exception e)
		{
			strResults += "PrivusCache.PerformUnitTestMaxAge() " + e.getMessage();
			strResults += "\r\n"; //CRLF
		} // Caught exception
		finally
		{
			
			// Cleanup
			clearCache();
		} // try

		return strResults;
	} // Unit Test Max Age
	
	
	/**
	 * Tests cache size by adding files until another file would exceed the max size,
	 * and then ensures the oldest file is deleted to make room for one more.
	 * @return				String representing error or blank if no error occurred.
	 * @throws Exception
	 */
	private String performUnitTestOverflow() throws Exception {
		
		String strResults = "";
		try
		{
			String strTestFilePrefix = "Test";
			String strTestFileSuffix = ".dat";
			int nDataSize;
			byte[] data;
			String strTestFile;
			
			nDataSize = 20000;
			data = new byte[nDataSize];
			for(int i = 0; i < nDataSize; i++)
				data[i] = 0;

			long nCacheSize;
			int nFile = 1;

			// With 20,000-byte entries and a 100,000-byte maximum, five entries fill the cache
			// exactly and the sixth must evict Test1.dat. Below 20,000 bytes the loop never runs,
			// and the extra save is rejected as too large, which is reported as a failure.
			while(getCacheSize() + nDataSize <= maxCacheBytes)
			{
				nCacheSize = getCacheSize();
				strTestFile = String.format("%s%d%s", strTestFilePrefix, nFile, strTestFileSuffix);
				nFile = nFile + 1;
				if(found(strTestFile))
				{
					delete(strTestFile);
				}
				long lDataSize = nDataSize;
				try
				{
					save(strTestFile, data, lDataSize);
				} catch(Exception e)
				{
					throw new Exception("Error saving test file" + e.getMessage(), e);
				}
				if(!found(strTestFile))
				{
					throw new Exception("Test file not found");
				}
				// Growth must equal exactly one entry; any eviction or expiry during the save
				// breaks the equality.
				if(getCacheSize() != nDataSize + nCacheSize)
				{
					throw new Exception("Cache did not grow by expected amount");
				}
			} // While there is room for another file of 20,000 bytes without exceeding maximum

			nCacheSize = getCacheSize();
			strTestFile = String.format("%s%d%s", strTestFilePrefix, nFile, strTestFileSuffix);
			nFile = nFile + 1;
			if(found(strTestFile))
			{
				delete(strTestFile);
			}
			long lDataSize = nDataSize;
			try
			{
				save(strTestFile, data, lDataSize);
			}
			catch(Exception e)
			{
				throw new Exception("Error saving test file: " + e.getMessage(), e);
			}
			if(!found(strTestFile))
			{
				throw new Exception("Test file not found");
			}
			if(getCacheSize() > maxCacheBytes)
			{
				throw new Exception("Cache size exceeds maximum size");
			}
			if(found(strTestFilePrefix + "1" + strTestFileSuffix))
			{
				throw new Exception("Oldest file was not deleted");
			}
		}
		catch(Exception e)
		{
			strResults = strResults + "PrivusCache.PerformUnitTestOverflow() " + e.getMessage();
			strResults += "\r\n"; // CRLF
		} finally
		{
			// Remove any residual test files from the cache
			clearCache();
		}

		return strResults;
	}
}
