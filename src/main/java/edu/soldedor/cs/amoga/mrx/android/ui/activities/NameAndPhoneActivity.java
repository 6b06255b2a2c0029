/*
 * Two-step screen that asks for a nickname and then a phone number, editing the
 * PlayerConfiguration passed in under playerConfiguration.extra.key. The state field picks the
 * step, and setupViews rebinds the shared text field, buttons and listeners for it. OK on the name
 * step advances; OK or Skip on the phone step finishes with RESULT_OK and the updated
 * configuration. Back goes from the phone step to the name step and cancels from the name step.
 * Step and configuration are saved in the bundle, so a recreated activity resumes where it was.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickPhoneFromContacts;

public class NameAndPhoneActivity extends MrXActivity {

	private static final String TAG = NameAndPhoneActivity.class.getSimpleName();
	/**
	 * Step indices; back navigation decrements state, so the name step must stay 0 and the phone
	 * step 1.
	 */
	private static final int SETUP_NAME = 0;
	private static final int SETUP_PHONE = 1;
	private int state =SETUP_NAME;
	private final static String APP_STATE = "App_State";
	private TextView descriptionText;
	private EditText editText;
	private Button okBtn;
	private Button skipBtn;
	private ImageButton chooseContactBtn;

	/**
	 * Taken from the intent on a first start and from the saved bundle on recreation; both steps
	 * write into it.
	 */
	private PlayerConfiguration mPlayer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_credentials);
		descriptionText = (TextView) findViewById(R.id.SetCredentialsHintTxt);
		editText = (EditText) findViewById(R.id.SetCredentialsEditField);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Hides the keyboard on Enter and returns false, so the text field still gets the
				// key; it fires for both the down and the up event.
				if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
				imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
				return false;
			}
		});
		okBtn = (Button) findViewById(R.id.SetCredentialsOkBtn);
		skipBtn = (Button) findViewById(R.id.SetCredentialsSkipBtn);
		chooseContactBtn = (ImageButton) findViewById(R.id.SetCredentialsContactsBtn);
		// On recreation the step and the player come from the bundle instead of the intent, so a
		// rotated screen stays on the phone step.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt(APP_STATE);
			mPlayer = (PlayerConfiguration) savedInstanceState.getSerializable("playerConfiguration.extra.key");
		} else {
			mPlayer = (PlayerConfiguration) getIntent().getExtras()
					.getSerializable("playerConfiguration.extra.key");
			// Only on a first start are null name and phone replaced by empty strings before
			// either step reads them.
			if (mPlayer.getName() == null) {
				mPlayer.setName("");
			}
			if (mPlayer.getPhone() == null) {
				mPlayer.setPhone("");
			}
		}
		// Keeps the soft keyboard hidden when the window opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setupViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(APP_STATE, state);
		outState.putSerializable("playerConfiguration.extra.key", mPlayer);
		super.onSaveInstanceState(outState);
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = true;
		// Back is always consumed: from the phone step, state 1 becomes 0 and the name step is
		// redrawn; from step 0 the activity finishes with RESULT_CANCELED. Other keys go to the
		// base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (state > 0) {
				state--;
				setupViews();
			} else {
				returnToCallingActivity(false);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Code 10001 sends the contact picker result to mPickPhone before the base class sees it.
		if (10001 == requestCode) {
			mPickPhone.pickContact(data, resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebinds the shared views for the current step; only the phone step shows Skip and the
	 * contact picker. Any other state leaves the views as they are.
	 */
	private void setupViews() {
		switch (state) {
		case SETUP_NAME:
			descriptionText.setText(getString(R.string.SetCredentialsNicknameTxt));
			editText.setHint(getString(R.string.SetCredentialsNicknameHintTxt));
			editText.setText(mPlayer.getName());
			editText.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
					| InputType.TYPE_CLASS_TEXT);
			okBtn.setOnClickListener(okAfterNicknameButtonClicked);
			skipBtn.setVisibility(View.GONE);
			chooseContactBtn.setVisibility(View.GONE);
			break;
		case SETUP_PHONE:

			descriptionText.setText(getString(R.string.SetCredentialsPhoneTxt));
			editText.setHint(getString(R.string.SetCredentialsPhoneHintTxt));
			editText.setText(mPlayer.getPhone());
			editText.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
					| InputType.TYPE_CLASS_PHONE);
			okBtn.setOnClickListener(okAfterPhoneButtonClicked);
			skipBtn.setVisibility(View.VISIBLE);
			skipBtn.setOnClickListener(skipAfterPhoneButtonClicked);
			chooseContactBtn.setVisibility(View.VISIBLE);
			chooseContactBtn.setOnClickListener(choosePhoneFromAddressbokClicked);
			break;
		default:
			break;
		}

	}

	/**
	 * Only a successful return carries the configuration back; a cancel returns no data.
	 */
	private void returnToCallingActivity(final boolean success) {
		if (success) {
			final Intent data = new Intent();
			data.putExtra("playerConfiguration.extra.key", mPlayer);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Stores the name only when it passes validation, then switches to the phone step.
	 */
	private OnClickListener okAfterNicknameButtonClicked = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (editText.getText() != null) {
				String name = editText.getText().toString();
				if (validateNameAndWarn(name)) {
					mPlayer.setName(name);
					state = SETUP_PHONE;
					setupViews();
				}
			}
		}
	};

	private OnClickListener okAfterPhoneButtonClicked = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (editText.getText() != null) {
				String number = editText.getText().toString();
				if (validatePhoneAndWarn(number)) {
					// The accepted number is stored in the platform's formatted form, not as
					// typed.
					number = PhoneNumberUtils.formatNumber(number);
					mPlayer.setPhone(number);
					returnToCallingActivity(true);
				}
			}
		}
	};

	/**
	 * Skip ends successfully with an empty phone rather than cancelling.
	 */
	private OnClickListener skipAfterPhoneButtonClicked = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			mPlayer.setPhone("");
			returnToCallingActivity(true);
		}
	};

	private OnClickListener choosePhoneFromAddressbokClicked = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			mPickPhone.openContactsActivity();
		}
	};

	/**
	 * Contact picker bound to this activity at construction; openContactsActivity starts it, and
	 * onActivityResult sends code 10001 back to it. Only the phone is copied into the field, the
	 * contact name is ignored, and the user still confirms with OK.
	 */
	private PickPhoneFromContacts mPickPhone = new PickPhoneFromContacts(this) {
		@Override
		protected void primaryPhoneAndName(final String name, final String phone) {
			if (editText != null) {
				editText.setText(phone);
			}
		}
	};

	/**
	 * Fails only for the empty string; a name of a single space, " ", passes, and a failure shows
	 * a short warning toast.
	 */
	private boolean validateNameAndWarn(final String name) {
		boolean valid = !"".equals(name);
		if (valid == false) {
			MrXToast.makeMrXText(this,
					getString(R.string.SetCredentialsInvalideNameWarning), Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	private boolean validatePhoneAndWarn(final String number) {		
		// Same rule as for names: only an empty string is rejected, so any other text reaches the
		// formatting step.
		boolean valid = !"".equals(number);
		if (valid == false) {
			MrXToast.makeMrXText(
					this,
					getString(R.string.SetCredentialsInvalidePhoneWarning),
					Toast.LENGTH_SHORT).show();
		}
		return valid;
	}
}
