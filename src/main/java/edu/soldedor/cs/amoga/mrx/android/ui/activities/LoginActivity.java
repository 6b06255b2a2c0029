/*
 * Collects an email and password and hands them back to the calling activity as result extras. The
 * email field is prefilled from PersistedData and saved again, lowercased, whenever the activity
 * pauses, and a contact picker can fill in the email and a display name. On login, a valid email
 * is lowercased and sent with an MD5 digest of email, colon and password, plus the picked name if
 * there is one. An invalid email keeps the activity open and shows a toast.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickEmailFromContacts;

public class LoginActivity extends MrXActivity {

	public static final String EXTRA_PASSWORD_HASH = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_PASSWORD_HASH";
	public static final String EXTRA_EMAIL = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_EMAIL";
	public static final String EXTRA_NAME = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME";
	public static final String EXTRA_REGISTER = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER";

	private static final String DEFAULT_NUMBER_TEXT = "?";

	private String mName = "MrX " + LoginActivity.class.getSimpleName();

	/* **********************************
	 * private members
	 */
	private EditText mEmailField, mPasswordField;
	private Button mSelectOwnEmail;
	private String mUserName;

	private long lastReset = -1;

	/**
	 * Fills the email field from the picked contact and keeps the contact's name for the
	 * EXTRA_NAME extra; the pick result arrives through onActivityResult.
	 */
	private PickEmailFromContacts mPickEmail = new PickEmailFromContacts(this) {

		@Override
		protected void primaryEmailAndName(String name, String email) {
			mEmailField.setText(email);
			mUserName = name;
		}

	};

	/**
	 * The login button
	 */
	private Button mLoginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);
		
		mEmailField = (EditText) findViewById(R.id.email);
		mPasswordField = (EditText) findViewById(R.id.password);

		// if the user pressed enter in the email field, we close the keyboard
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mEmailField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns false in every case, so Enter still reaches the field after the keyboard
				// is hidden.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					imm.hideSoftInputFromWindow(mEmailField.getApplicationWindowToken(), 0);
				}
				return false;
			}
		});

		// Restores the address saved by onPause; selectAll lets new typing replace it in one step.
		if (PersistedData.getInstance().getLastUserEMail() != null) {
			mEmailField.setText(PersistedData.getInstance().getLastUserEMail());
		}
		mEmailField.selectAll();

		mSelectOwnEmail = (Button) findViewById(R.id.login_pick_email);
		mSelectOwnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPickEmail.openContactsActivity();
			}
		});

		mLoginButton = (Button) findViewById(R.id.login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, empty text included, so the next onCreate shows whatever was last
		// typed.
		String email = mEmailField.getText().toString();
		if (email != null) {
			email = email.toLowerCase();
			PersistedData.getInstance().setLastUserEMail(email);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/*
	 * ********* Utility methods
	 */

	private void login() {
		Log.d(mName, "finish activity");
		// Only an address accepted by Utils.emailValid produces a result; the password is not
		// checked here and may be empty.
		if (mEmailField.getText() != null && mEmailField.getText().toString() != null
				&& Utils.emailValid(mEmailField.getText().toString())) {
			String email = mEmailField.getText().toString();
			email = email.toLowerCase();
			Intent intent = new Intent();
			// The digest input is the lowercased email, a colon, then the raw password text; for
			// example, email A and password pw give a:pw. The password itself is not put in the
			// intent.
			intent.putExtra(EXTRA_PASSWORD_HASH, Utils.md5Digest(email + ":" + mPasswordField.getText()));
			intent.putExtra(EXTRA_EMAIL, email);
			// A name is present only when a contact was picked.
			if (mUserName != null)
				intent.putExtra(EXTRA_NAME, mUserName);
			setTestableResult(RESULT_OK, intent);
			finish();
		}
		else {
			// Focus goes back to the email field so the address can be corrected.
			mEmailField.requestFocus();
			MrXToast.makeMrXText(this, getResources().getString(R.string.ToastEmailNotValid), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result of the contact picker
		if (requestCode == 10001) {
			mPickEmail.pickContact(data, resultCode);
		}

	}

}
