/*
 * Reads one contact picked through the platform ContactsContract provider. getContactPickerIntent
 * builds the pick request, and the other three methods query the data URI of the Intent that comes
 * back. For emails and phones they first read the contact's own row, then the data rows keyed by
 * that contact's id. Every cursor opened is closed in a finally block.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactAccessorNewApi extends ContactAccessor
{
	@Override
	public Intent getContactPickerIntent()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	@Override
	public String getName(Activity curActivity, Intent data)
	{
		// Assumes the picked URI yields at least one row; position 0 is read without checking that
		// a row exists.
		Cursor cur = curActivity.getContentResolver().query(data.getData(), new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		try 
		{
			cur.moveToPosition(0);
			return cur.getString(0);
		}
		finally
		{
			cur.close();
		}
	}

	@Override
	public String[] getEmailAdresses(Activity curActivity, Intent data)
	{
		// Runs two queries: the contact's _ID from the picked URI, then its email rows, with the
		// primary address first because of the IS_PRIMARY DESC order.
		Cursor cur = curActivity.getContentResolver().query(data.getData(), new String[] {ContactsContract.Contacts._ID}, null, null, null);
		Cursor emails = null;
		try 
		{
			cur.moveToPosition(0);

			String contactId = cur.getString(0);

			emails = curActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

			// The array is sized to the row count, and each moveToNext fills the next slot,
			// starting from before the first row.
			String[] addrArray = new String[emails.getCount()];
			for (int i = 0; i < emails.getCount(); ++i)
			{
				emails.moveToNext();
				addrArray[i] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}

			return addrArray;
		}
		finally
		{
			// emails stays null if the first cursor failed before the second query ran, so it is
			// checked before closing.
			if (emails != null)
				emails.close();
			cur.close();
		}
	}

	@Override
	public String[] getPhoneNumbers(Activity activity, Intent data)
	{
		List<String> phoneNumbers = new ArrayList<String>();
		
		ContentResolver contentResolver = activity.getContentResolver();
		Uri contactData = data.getData();
		// Stays -1 when the picked URI returns no row, so the phone query matches nothing and an
		// empty array is returned.
		long id = -1L;
		Cursor cursor = contentResolver.query(contactData,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

		try
		{
			if(cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}
		}
		finally
		{
			cursor.close();
		}
		
		// Super-primary numbers sort first, and the do/while reads every row once moveToFirst
		// succeeds.
		cursor = contentResolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
				null,
				ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
		
		try
		{
			if(cursor.moveToFirst())
			{
				do
				{
					phoneNumbers.add(cursor.getString(0));
				}
				while(cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		
		return phoneNumbers.toArray(new String[]{});
	}
}
