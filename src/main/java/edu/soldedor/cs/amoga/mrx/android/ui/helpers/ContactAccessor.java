package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads a contact picked from the address book.
 */
public abstract class ContactAccessor {

	private static ContactAccessor instance;

	/**
	 * @return the accessor of the contacts API
	 */
	public static synchronized ContactAccessor getInstance() {
		if (instance == null)
			instance = new ContactAccessorNewApi();
		return instance;
	}

	/**
	 * @return the intent that opens the contact picker
	 */
	public abstract Intent getContactPickerIntent();

	/**
	 * @return the display name of the contact the picker returned in data
	 */
	public abstract String getName(Activity curActivity, Intent data);

	/**
	 * @return the e-mail addresses of the picked contact, the primary one first
	 */
	public abstract String[] getEmailAdresses(Activity curActivity, Intent data);

	/**
	 * @return the phone numbers of the picked contact, the default one first
	 */
	public abstract String[] getPhoneNumbers(Activity activity, Intent data);
}
