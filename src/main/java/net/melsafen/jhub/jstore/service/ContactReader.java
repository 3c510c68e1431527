/*
 * Reads phone data from the Android contacts provider through the given Context's ContentResolver,
 * which needs contact-read permission. getPhoneNumbers scans every phone row and returns each
 * number whose digits end in ten digits starting with 9, with a leading 0 added. searchContacts
 * filters contacts by display name, queries each contact's numbers and keeps the first that
 * matches a narrower pattern. Both close every cursor they open in finally blocks, and the shared
 * instance keeps no state between calls.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.LoggerFactory;
import net.melsafen.jhub.entities.DisplayContact;

public class ContactReader {

    private static ContactReader instance;
    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("PhoneBookService");

    private ContactReader() {
    }

    public static ContactReader getInstance() {
        if (instance == null) {
            instance = new ContactReader();
        }
        return instance;
    }

    public List<String> getPhoneNumbers(Context context) {
        List<String> l = new ArrayList<>();
        Cursor phones = null;

        try {
            // A null projection returns all columns. The query can yield null, which the loop
            // condition treats as no rows.
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while ((phones != null) && (phones.moveToNext())) {
            	String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

            	// Keeps digits only, so "+98 (912) 345-6789" becomes "989123456789".
            	phone = phone.replaceAll("[^\\d]", "");
            	
            	Pattern p = Pattern.compile("9\\d{9}$");
                Matcher m = p.matcher(phone);

            	// find takes the ten digits that end the string: in "989123456789" the match
            	// starts at index 2, giving "09123456789". Numbers without such an ending are
            	// skipped, and duplicates are kept.
            	if (m.find()) {
            		phone = phone.substring(m.start());
                    l.add("0" + phone);
                }
            }
        } finally {
            if (phones != null) {
            	phones.close();
            }
        }
        return l;
    }

    public List<DisplayContact> searchContacts(Context context, String searchFor) {
    	
    	long start = System.currentTimeMillis();
    	
    	List<DisplayContact> list = null;
    	if (searchFor == null)
    		searchFor = "";
    	
    	Cursor cursor;
    	// A non-empty term is passed as a selection argument wrapped in %, so it matches names
    	// containing it, sorted ascending. An empty or null term lists all contacts in provider
    	// order.
    	if (searchFor.length() > 0) {
	    	cursor = context.getContentResolver().query(
	    	        ContactsContract.Contacts.CONTENT_URI,
	    	        null,
	    	        ContactsContract.Contacts.DISPLAY_NAME + " like ?",
	    	        new String[] { "%" + searchFor + "%" },
	    	        ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    	} else {
	    	cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
	    	                                            null, null, null, null);
    	}

    	list = new ArrayList<>();
    	
        try {
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equals("1")) {

                // One extra query for each contact that has a phone, selecting its phone rows by
                // contact id.
                Cursor pCur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = " + id, null, null);

                try {
                while (pCur.moveToNext()) {
                    String phoneNumber = pCur.getString(
                            pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                    phoneNumber = phoneNumber.replaceAll("[^\\d]", "");

                	// Only digits remain after stripping, so this accepts ten trailing digits that
                	// begin with 90 to 93.
                	Pattern p = Pattern.compile("9[0|1|2|3]\\d{8}$");
	                Matcher m = p.matcher(phoneNumber);

	                if (m.find()) {
	            		phoneNumber = "0" + phoneNumber.substring(m.start());
	                    list.add(new DisplayContact(Long.valueOf(id), name, phoneNumber));
	                    // Stops at the first matching number, so each contact yields at most one
	                    // DisplayContact.
	                    break;
	                }
                }

                } finally {
                    pCur.close();
                }
            }
        }
        } finally {
            cursor.close();
        }

    	logger.error("Contact Delay " + (System.currentTimeMillis() - start));
    	
	    return list;
    }
    
}
