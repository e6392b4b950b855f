/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * (Robolectric) does not have. It keeps, in memory, what the app's ContactUtils writes and reads:
 * - insert into raw_contacts (account type and name) gives the new raw contact's URI, so the
 *   back references of a ContentProviderOperation batch resolve to its id;
 * - insert into data stores a row (raw_contact_id, mimetype, data1.., e.g. the structured name's
 *   display name or the phone number and type) for that raw contact;
 * - a query of phone_lookup/<number> answers, for every stored phone row whose number matches
 *   (digits and '+' compared, separators ignored), the contact's _id, display_name, number and
 *   type.
 * Creating it also gives the host the device's list of sync adapter types (none here: no account
 * syncs contacts, so the app's inserts go in without an account); Robolectric answers null where
 * a device answers a list.
 * Registered per test with Robolectric.setupContentProvider(ContactsProvider.class,
 * "com.android.contacts") (TestSupport.freshApp, and so the start runner too).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

public class ContactsProvider extends ContentProvider {

    private static final String[] LOOKUP_COLUMNS = {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE };

    /** One ContentValues per raw contact; its id is its index + 1. */
    private final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
    /** One ContentValues per data row, holding raw_contact_id and mimetype. */
    private final List<ContentValues> data = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("raw_contacts")) {
            rawContacts.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rawContacts.size());
        }
        if (table.equals("data")) {
            Long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
            if (rawId == null || rawId < 1 || rawId > rawContacts.size())
                throw new IllegalArgumentException("No raw contact " + rawId);
            if (values.getAsString(Data.MIMETYPE) == null)
                throw new IllegalArgumentException("Data row without mimetype");
            data.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, data.size());
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!uri.getPathSegments().get(0).equals("phone_lookup") || uri.getPathSegments().size() != 2)
            throw new IllegalArgumentException("Unknown URI " + uri);
        String wanted = dialable(uri.getLastPathSegment());
        String[] columns = projection != null ? projection : LOOKUP_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues phone : data) {
            if (!Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(Data.MIMETYPE))
                    || wanted.length() == 0 || !wanted.equals(dialable(phone.getAsString(Phone.NUMBER))))
                continue;
            Long rawId = phone.getAsLong(Data.RAW_CONTACT_ID);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(PhoneLookup._ID))
                    row[i] = rawId;
                else if (columns[i].equals(PhoneLookup.DISPLAY_NAME))
                    row[i] = nameOf(rawId);
                else if (columns[i].equals(PhoneLookup.NUMBER))
                    row[i] = phone.getAsString(Phone.NUMBER);
                else if (columns[i].equals(PhoneLookup.TYPE))
                    row[i] = phone.getAsInteger(Phone.TYPE);
                else
                    throw new IllegalArgumentException("Unknown column " + columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private String nameOf(Long rawId) {
        for (ContentValues row : data)
            if (rawId.equals(row.getAsLong(Data.RAW_CONTACT_ID))
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)))
                return row.getAsString(StructuredName.DISPLAY_NAME);
        return null;
    }

    private static String dialable(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not used by the app");
    }
}
