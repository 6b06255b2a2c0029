package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

/**
 * Lets the user pick an e-mail address from the contacts. The activity hands the picker's result
 * (request code 10001) to {@link #pickContact(Intent, int)}.
 */
public abstract class PickEmailFromContacts {

	private static final int PICK_CONTACT_REQUEST = 10001;

	private final Activity activity;

	public PickEmailFromContacts(Activity activity) {
		this.activity = activity;
	}

	public void openContactsActivity() {
		ActivityStarter.startActivityForResult(activity, ContactAccessor.getInstance().getContactPickerIntent(), PICK_CONTACT_REQUEST);
	}

	/**
	 * On RESULT_OK passes the contact's name and first e-mail address to
	 * {@link #primaryEmailAndName(String, String)}; a contact without one gives a toast.
	 */
	public void pickContact(Intent data, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			ContactAccessor accessor = ContactAccessor.getInstance();
			String[] emails = accessor.getEmailAdresses(activity, data);
			if (emails.length > 0) {
				primaryEmailAndName(accessor.getName(activity, data), emails[0]);
			} else {
				MrXToast.makeMrXText(activity, R.string.ToastContactHasNoEmail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Receives the picked contact's name and e-mail address.
	 */
	protected abstract void primaryEmailAndName(String name, String email);
}
