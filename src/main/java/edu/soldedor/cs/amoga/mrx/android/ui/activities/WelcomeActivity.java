package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

/**
 * Lets the player choose between login and register (action VIEW); the actions LOGIN and
 * REGISTER go straight to that path. Both use the login screen; its data goes back to the init
 * screen (request 304), marked with EXTRA_REGISTER when registering.
 */
public class WelcomeActivity extends MrXActivity {

	public static final String ACTION_LOGIN = "edu.soldedor.cs.amoga.mrx.android.LOGIN";
	public static final String ACTION_REGISTER = "edu.soldedor.cs.amoga.mrx.android.REGISTER";

	private static final String mName = "MrX " + WelcomeActivity.class.getSimpleName();

	/**
	 * True while the login screen is open for registering
	 */
	private boolean register = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		findViewById(R.id.welcome_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin(false);
			}
		});
		findViewById(R.id.welcome_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin(true);
			}
		});

		// A cancelled login or register started by the action leaves the choice on screen.
		if (savedInstanceState != null) {
			register = savedInstanceState.getBoolean("register");
		} else {
			if (ACTION_LOGIN.equals(getIntent().getAction())) {
				openLogin(false);
			} else if (ACTION_REGISTER.equals(getIntent().getAction())) {
				openLogin(true);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("register", register);
		super.onSaveInstanceState(outState);
	}

	private void openLogin(boolean register) {
		SyGoLog.v(mName, "Open login, register: " + register);
		this.register = register;
		ActivityStarter.startActivityForResult(this, new Intent(this, LoginActivity.class), 202);
	}

	/**
	 * Leaving the choice with Back ends the app (result 1 to the init screen).
	 */
	@Override
	public void onBackPressed() {
		setTestableResult(RESULT_FIRST_USER);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 202 && resultCode == RESULT_OK) {
			data.putExtra(LoginActivity.EXTRA_REGISTER, register);
			setTestableResult(RESULT_OK, data);
			finish();
		}
	}
}
