/*
 * Mirrors app customers into the device contacts provider. syncWithContacts is the entry point. It
 * checks the contacts permission, the save-to-contacts preference and that the customer's status
 * is "customer". It then resolves a contact id by phone lookup when none is given, and either
 * updates that contact or inserts a new raw contact. Both write paths build a list of
 * ContentProviderOperations and apply it as one batch, logging any failure to Analytics instead of
 * throwing. splitDisplayName turns one display name into given, middle and family parts for the
 * update path.
 */
package com.tormetia.leader.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ContactsManager {
    /**
     * Joined with no separating space in front of the name written to contacts whenever
     * Prefs.getAppendEmojiToContacts is true, on both insert and update.
     */
    public static final String CONTACT_NAME_PREFIX = "\ud83d\udcca";

    /**
     * Returns the id from the first row of a PhoneLookup match for the number. It returns 0 when
     * the permission is missing, the number is null or empty, or nothing matches, and callers
     * treat 0 as not found.
     */
    public static long findContact(Context context, String phoneNumber) {
        if (!PermissionsManager.hasContactsPermissions(context)) {
            return 0;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return 0;
        }

        // The number is URI-encoded so that it forms a single path segment of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] mPhoneNumberProjection = { PhoneLookup._ID };
        Cursor cursor = null;
        long contactId = 0;
        try {
            cursor = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Looks the customer up by their default phone number in E.164 form; a customer without one
     * yields 0 without querying the provider.
     */
    public static long findContact(Context context, Customer customer) {
        if (!PermissionsManager.hasContactsPermissions(context)) { return 0; }

        String phoneNumber = Customer.getDefaultPhoneNumberE164(context, customer.getId());
        if (TextUtils.isEmpty(phoneNumber)) { return 0; }

        return findContact(context, phoneNumber);
    }

    /**
     * A contactId of 0 means the caller does not know the contact, so it is resolved here by phone
     * lookup; a nonzero id is used as given and goes straight to updateContact.
     */
    public static void syncWithContacts(Context context, Customer customer, long contactId) {
        if (!PermissionsManager.hasContactsPermissions(context)) { return; }

        if (customer == null) { return; }

        if (!Prefs.getSaveToContacts(context)) { return; }

        // Only records whose status is exactly "customer" are written; any other status, including
        // null, returns without touching contacts.
        if (!TextUtils.equals(customer.getStatus(), "customer")) {
            return;
        }

        if (contactId == 0) {
            contactId = findContact(context, customer);
        }
        if (contactId != 0) {
            updateContact(context, customer, contactId);
        } else {
            addContact(context, customer);
        }
    }

    /**
     * Creates a new raw contact holding group membership, name, every phone and every email of the
     * customer. A customer with neither phones nor emails is skipped, so no name-only contact is
     * ever created.
     */
    private static void addContact(Context context, Customer customer) {
        List<Data> phoneNumbers = customer.getData(context, "com.tormetia.leader.item/phone");
        List<Data> emails = customer.getData(context, "com.tormetia.leader.item/email");
        int numbers = phoneNumbers.size();
        int mails = emails.size();
        if (numbers == 0 && mails == 0) { return; }

        // Contacts are placed in a group titled with the app name. When an account name is stored,
        // the group is matched within that account; otherwise a group with that title in any
        // account is used.
        String groupTitle = context.getString(R.string.app_name);
        String accountName = Prefs.getAccountName(context);
        String accountType = Prefs.getAccountType(context);

        String selection = Groups.TITLE + "=?";
        String[] selectionArgs = new String[] { groupTitle };
        if (!TextUtils.isEmpty(accountName)) {
            selection += " AND " + Groups.ACCOUNT_NAME + "=?" + " AND " + Groups.ACCOUNT_TYPE + "=?";
            selectionArgs = new String[] { groupTitle, accountName, accountType };
        }

        Cursor cursor = null;
        long groupId = 0;
        try {
            cursor = context.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID }, selection, selectionArgs, null);
            // If no matching group exists, one is inserted as visible and synced under the stored
            // account, and its new id is parsed from the returned URI.
            if (cursor != null && cursor.moveToFirst()) {
                groupId = cursor.getLong(cursor.getColumnIndex(Groups._ID));
            } else {
                ContentValues values = new ContentValues();
                values.put(Groups.TITLE, groupTitle);
                values.put(Groups.ACCOUNT_TYPE, accountType);
                values.put(Groups.ACCOUNT_NAME, accountName);
                values.put(Groups.SHOULD_SYNC, true);
                values.put(Groups.GROUP_VISIBLE, true);

                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(Groups.CONTENT_URI, values);
                groupId = ContentUris.parseId(uri);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The raw contact insert must stay first, because every later operation uses
        // withValueBackReference(..., 0), which fills RAW_CONTACT_ID from the result of operation
        // 0 when the batch runs.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .build());

        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                .build());

        String displayName = customer.getDisplayName(context);
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, (Prefs.getAppendEmojiToContacts(context) ? CONTACT_NAME_PREFIX : "") + displayName)
                .build());

        // The stored type string is mapped to the provider's integer type constant, and the custom
        // label is written alongside it.
        for (Data data : phoneNumbers) {
            DataPhoneNumber dataPhone = (DataPhoneNumber) data;
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, dataPhone.getPhoneNumberForDisplay())
                    .withValue(Phone.TYPE, DataPhoneNumber.typeToInt(dataPhone.getType()))
                    .withValue(Phone.LABEL, dataPhone.getLabel())
                    .build());
        }

        for (Data data : emails) {
            DataEmail dataEmail = (DataEmail) data;
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, dataEmail.getEmail())
                    .withValue(Email.TYPE, DataEmail.typeToInt(dataEmail.getType()))
                    .withValue(Email.LABEL, dataEmail.getLabel())
                    .build());
        }

        // A failed batch is logged and swallowed, so callers get no signal that the contact was
        // not written.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            Analytics.logException(context, e);
        }
    }

    /**
     * Splits on single spaces into a three-element array of given, middle and family name, and
     * unused slots stay null. One word goes to given, and two words go to given and family. With
     * more words, the last two become middle and family and all earlier words are rejoined as the
     * given name. Example: "Ana Maria de Souza" gives {"Ana Maria", "de", "Souza"}, and "Ana
     * Souza" gives {"Ana", null, "Souza"}. Null or empty input returns all three null.
     */
    public static String[] splitDisplayName(@Nullable String displayName) {
        String[] parts = new String[3];
        if (TextUtils.isEmpty(displayName)) {
            return parts;
        }
        String[] names = displayName.split(" ");
        if (names.length == 1) {
            parts[0] = displayName;
        } else if (names.length == 2) {
            parts[0] = names[0];
            parts[2] = names[1];
        } else if (names.length > 2) {
            parts[0] = "";
            // The loop stops two words before the end, leaving i at the middle name and i + 1 at
            // the family name.
            int i = 0;
            while (i < names.length - 2) {
                parts[0] += (i == 0 ? "" : " ") + names[i];
                i++;
            }
            parts[1] = names[i];
            i++;
            parts[2] = names[i];
        }
        return parts;
    }

    /**
     * Rewrites the contact's structured name from the customer and adds any phone or email the
     * contact lacks; existing entries are never removed or changed. Current contact data is read
     * through Customer.fromContact for comparison, and a null result returns without writing.
     */
    private static void updateContact(Context context, Customer customer, long contactId) {
        try {
            Customer current = Customer.fromContact(context, contactId, "import", "customer");
            if (current == null) { return; }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // The prefix is joined before splitting, so when enabled it becomes part of the given
            // name: prefix + "Ana Souza" yields a given name of prefix + "Ana".
            String displayName = (Prefs.getAppendEmojiToContacts(context) ? CONTACT_NAME_PREFIX : "") + customer.getDisplayName(context);
            String[] names = splitDisplayName(displayName);
            // Selecting by CONTACT_ID updates the StructuredName rows of every raw contact
            // aggregated into this contact.
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE })
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .withValue(StructuredName.GIVEN_NAME, names[0])
                    .withValue(StructuredName.MIDDLE_NAME, names[1])
                    .withValue(StructuredName.FAMILY_NAME, names[2])
                    .withValue(StructuredName.PREFIX, null)
                    .withValue(StructuredName.SUFFIX, null)
                    .build());

            long rawId = 0;
            String accountName = Prefs.getAccountName(context);
            String accountType = Prefs.getAccountType(context);
            String selection;
            String[] selectionArgs;
            // New entries go to the first raw contact under the stored account; with no account
            // name, only a raw contact whose ACCOUNT_NAME is null matches.
            if (TextUtils.isEmpty(accountName)) {
                selection = RawContacts.CONTACT_ID + "=? AND " + RawContacts.ACCOUNT_NAME + " IS NULL";
                selectionArgs = new String[] { String.valueOf(contactId) };
            } else {
                selection = RawContacts.CONTACT_ID + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
                selectionArgs = new String[] { String.valueOf(contactId), accountName, accountType };
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    rawId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Missing entries are only added when the app's raw contact exists; the name update is applied regardless
            if (rawId != 0) {
                boolean exists;

                List<Data> phoneNumbers = customer.getData(context, "com.tormetia.leader.item/phone");
                for (Data data : phoneNumbers) {
                    DataPhoneNumber dataPhone = (DataPhoneNumber) data;
                    exists = false;
                    for (Data currentData : current.getData(context, "com.tormetia.leader.item/phone")) {
                        DataPhoneNumber currentPhone = (DataPhoneNumber) currentData;
                        // Phones are compared by their E.164 form and emails by address, both
                        // ignoring case, so a number stored with different display formatting
                        // still counts as present.
                        if (currentPhone.getPhoneNumberE164().equalsIgnoreCase(dataPhone.getPhoneNumberE164())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(Phone.RAW_CONTACT_ID, rawId)
                                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                .withValue(Phone.NUMBER, dataPhone.getPhoneNumberForDisplay())
                                .withValue(Phone.TYPE, DataPhoneNumber.typeToInt(dataPhone.getType()))
                                .withValue(Phone.LABEL, dataPhone.getLabel())
                                .build());
                    }
                }

                List<Data> emails = customer.getData(context, "com.tormetia.leader.item/email");
                for (Data data : emails) {
                    DataEmail dataEmail = (DataEmail) data;
                    exists = false;
                    for (Data currentData : current.getData(context, "com.tormetia.leader.item/email")) {
                        DataEmail currentEmail = (DataEmail) currentData;
                        if (currentEmail.getEmail().equalsIgnoreCase(dataEmail.getEmail())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(Email.RAW_CONTACT_ID, rawId)
                                .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                                .withValue(Email.ADDRESS, dataEmail.getEmail())
                                .withValue(Email.TYPE, DataEmail.typeToInt(dataEmail.getType()))
                                .withValue(Email.LABEL, dataEmail.getLabel())
                                .build());
                    }
                }
            }

            // The name update and any collected inserts are applied in one batch; a failure here
            // or in any earlier step is logged and the method returns normally.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            Analytics.logException(context, e);
        }
    }
}
