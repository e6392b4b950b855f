package com.syderex.privusmobileads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

public class ContactUtils 
{
    private static final String LOGTAG = "Privus";
    
    public enum NumberType {Mobile, Work, Home};

    /**
     * Adds a contact to the contact list
     * @param context The context is needed for several APIs used
     * @param strNumber Phone number in any format we accept.  It will be cleaned up by the routine
     * @param strName Name to be associated with the phone number
     * @param nType Mobile, Home, or Work
     * @return True for success, false for error
     */
    public static boolean addContact(Context context, String strNumber, String strName, NumberType nType) {
    	// Returns true only when every step, including the batch insert, completes without an
    	// exception.
    	try {
            if (nType == NumberType.Mobile) {
        		PMLog.i(LOGTAG, String.format("Adding contact '%s' Mobile Number=%s", strName, strNumber));
            }
            if (nType == NumberType.Work) {
        		PMLog.i(LOGTAG, String.format("Adding contact '%s' Work Number=%s", strName, strNumber));
            }
            if (nType == NumberType.Home) {
        		PMLog.i(LOGTAG, String.format("Adding contact '%s' Home Number=%s", strName, strNumber));
            }

            // Lookup available contact providers
    		AccountManager am = AccountManager.get(context);
    		Account[] accounts = am.getAccounts();
    		SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
    		
    		ArrayList<String> contactAccountTypes = new ArrayList<String>();
    		for (SyncAdapterType sync : syncs) {
    		    // Only account types whose sync adapter serves the contacts authority and supports
    		    // uploading can receive new contacts.
    		    if ((ContactsContract.AUTHORITY.equals(sync.authority)) && sync.supportsUploading()) {
    		        contactAccountTypes.add(sync.accountType);
    		    }
    		}
    			
    		ArrayList<Account> contactAccounts = new ArrayList<Account>();
    		for (Account account : accounts) {
    		    if (contactAccountTypes.contains(account.type)) {
    		        contactAccounts.add(account);
    		    }
    		}

    		String accountName = null;
            String accountType = null;
    		Account preferredAccount = null;
    		
    		// Preferably we want to write phone numbers to a corporate exchange server
    		for(Account account : contactAccounts) {
    			// There is no break, so when several Exchange accounts exist the last one in the
    			// list wins.
    			if ("com.android.exchange".equals(account.type)) {
    				preferredAccount = account;
    			}
    		}

    		// We were not able to locate an exchange server, but this account should do
    		if ((null == preferredAccount) && contactAccounts.size() > 0) {
    			// Otherwise the first account with an upload-capable contacts sync adapter is
    			// used.
    			preferredAccount = contactAccounts.get(0);
    		}
    			
    		// With no matching account, name and type stay null and the raw contact is inserted
    		// with no account.
    		if (preferredAccount != null) {
    			accountName = preferredAccount.name;
    			accountType = preferredAccount.type;
    		}
    		
    		// Convert NumberType to ContactsContract.CommonDataKinds.Phone.TYPE_XXXX
    		int nPhoneType = Phone.TYPE_CUSTOM;
    		if (nType == NumberType.Home) {
    			nPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    		}
    		else if (nType == NumberType.Mobile) {
    			nPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    		}
    		else if (nType == NumberType.Work) {
    			nPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    		}

    		// Format the number into the format Android really wants
    		String strFormattedNumber = PhoneNumberProcessor.formattedPhoneNumber(strNumber, context);
    		
    		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    		
    		ops.add(ContentProviderOperation
    		                    .newInsert(RawContacts.CONTENT_URI)
    		                    .withValue(RawContacts.ACCOUNT_TYPE, accountType)
    		                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
    		                    .build());
    		
    		// Back reference 0 takes the raw contact id from the result of the first operation, so
    		// the RawContacts insert must stay at index 0.
    		ops.add(ContentProviderOperation
    		                    .newInsert(Data.CONTENT_URI)
    		                    .withValueBackReference(StructuredName.RAW_CONTACT_ID,0)
    		                    .withValue(Data.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE)
    		                    .withValue(StructuredName.DISPLAY_NAME, strName)
    		                    .build());
    		
    		ops.add(ContentProviderOperation
    		                    .newInsert(Data.CONTENT_URI)
    		                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
    		                    .withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
    		                    .withValue(Phone.NUMBER, strFormattedNumber)
    		                    .withValue(Phone.TYPE, nPhoneType)
    		                    .build());
    		
    		ContentResolver cr = context.getContentResolver(); 
    		// Any failure thrown here, or by earlier steps, is caught below and reported as false.
    		cr.applyBatch(ContactsContract.AUTHORITY, ops); 
    		
    		PMLog.i(LOGTAG, String.format("Contact '%s' created successfully", strName));
    	}
    	catch(Exception e) {
    		PMLog.e(LOGTAG, "addContact() Error saving contact: " + e.getMessage());
    		return false;
    	}
    	return true;
    }
    
    /**
     * Checks the phone book to see if a contact exists with the input number
     * @param context Needed to search the phone book
     * @param strPhoneNumber Number to search for
     * @return True if the number was found, false if not found
     */
    public static boolean contactExistsForNumber(Context context, String strPhoneNumber, boolean fVerboseOutput) {
    	boolean contact_exists;

        // An empty name means not found. A lookup error or a match whose display name is empty
        // also counts as no contact.
        if (getContactNameForNumber(context, strPhoneNumber, fVerboseOutput).contentEquals("")) {
        	contact_exists = false;
        }
        else {
        	contact_exists = true;
        }
        return contact_exists;
    }
    
    /**
     * Gets the contact name for a given phone number
     * @param context Needed to search the phone book
     * @param strPhoneNumber Number to search for
     * @return The name associated with the phone number or an empty string if no contact was found
     */
    public static String getContactNameForNumber(Context context, String strPhoneNumber, boolean fVerboseOutput) {
    	Cursor cursDiagnostics = null;
    	String strContactName = "";

    	try {
	    	// Format the number so Android likes it
	    	String strFormattedNumber = PhoneNumberProcessor.formattedPhoneNumber(strPhoneNumber, context);
	    	
	    	// Define filter for all contacts
	    	Uri filter = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strFormattedNumber));
	
	    	// Connect to the content provider to search for matching records based on the filter
	    	if (fVerboseOutput) {
	    		PMLog.i(LOGTAG, String.format("Searching for Contact with phone number=%s", strPhoneNumber));
	    		// Query and print all column information on matching contacts
	    		cursDiagnostics = context.getContentResolver().query(filter, null, null, null, null);
	    	}
	    	else {
	    		String[] strArrayColumns = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
	    	    cursDiagnostics = context.getContentResolver().query(filter, strArrayColumns, null, null, null);
	    	}
	    	
	    	// Do we have any matching contacts?
	    	if (cursDiagnostics.moveToFirst()) {
	    		// Output diagnostic information and pick up the display name
	    		String[] strArrayColumns = cursDiagnostics.getColumnNames();
	    		for (String column : strArrayColumns) {
					int columnIndex = cursDiagnostics.getColumnIndex(column);
					if (fVerboseOutput) {
						PMLog.i(LOGTAG, String.format("Contact Data: %s=%s", column, cursDiagnostics.getString(columnIndex)));
					}
					// The name is taken from the DISPLAY_NAME column wherever it appears in the
					// column list.
					if (column.contentEquals(ContactsContract.PhoneLookup.DISPLAY_NAME)) {
						strContactName = cursDiagnostics.getString(columnIndex);
					}
				}
	    	}
	    	else {
				if (fVerboseOutput) {
					PMLog.i(LOGTAG, String.format("No contacts were found matching phone number=%s", strPhoneNumber));
				}
	    	}
    	}
    	catch (Exception e) {
			PMLog.e(LOGTAG, String.format("contactExistsForNumber() exception %s", e.getMessage()));
			// A partial result is discarded, so callers get either a full name or an empty string.
			strContactName = "";
    	}
    	finally {
    		if (cursDiagnostics != null) {
    			cursDiagnostics.close();
    		}
    	}
    	return strContactName;
    }

    /**
     * Ensures the test contact exists, then checks several spellings of its number. Each
     * unexpected result appends one message, so an empty string means every case passed.
     */
    private static String performUnitTests(Context context) {
    	String strResults = "";
    	
    	// Reset our unit test contact to make sure it exists properly
    	String strTestPhoneNumber = "+12145551212";
    	if (!contactExistsForNumber(context, strTestPhoneNumber, false)) {
    		addContact(context, "214-555-1212", "Test Contact", NumberType.Mobile);
    	}
    	
    	strResults += UnitTestContactExists("Local US", context, "2145551212", true);
    	strResults += UnitTestContactExists("", context, "214-555-1212", true);
    	strResults += UnitTestContactExists("", context, "+12145551212", true);
    	// Only the country code differs from the stored number, so this spelling is expected not
    	// to match.
    	strResults += UnitTestContactExists("", context, "+22145551212", false);
    	strResults += UnitTestContactExists("", context, "12145551212", true);
    	strResults += UnitTestContactExists("", context, "1 214 555-1212", true);
    	strResults += UnitTestContactExists("", context, "+1 (214) 555-1212", true);
    	strResults += UnitTestContactExists("", context, "(214) 555-1212", true);
    	
    	return strResults;
    }
    
    /**
     * Perform a basic unit tests
     * @param context The context we are running in
     * @return True for success, false on failure
     */
    public static boolean test(Context context) {
    	String strResults = performUnitTests(context);
    	
    	if (0 == strResults.length()) {
        	PMLog.d(LOGTAG, "ContactUtils unit tests successful");
    	}
    	else {
        	PMLog.e(LOGTAG, String.format("ContactUtils unit tests failed: %s", strResults));
    	}
    	// True only when no case added a failure message.
    	return strResults.length() == 0;
    }

    /**
     * Returns an empty string when the lookup matches the expectation, otherwise a message naming
     * the test and number.
     */
    private static String UnitTestContactExists(String strTestName, Context context, String strNumber, boolean fShouldExist) {
    	boolean fContactExists = contactExistsForNumber(context, strNumber, false);
    	PMLog.v(LOGTAG, String.format("contactExistsForNumber(%s) = %s", strNumber, fContactExists?"true":"false"));
    	return ((fContactExists == fShouldExist) ? "" : String.format("ContactUtils UnitTest ContactExists '%s' failed.  Number=%s", strTestName, strNumber));
    }
}
