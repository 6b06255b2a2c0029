package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

/**
 * Shows the licence agreement on the first start. The answer goes back to the init screen
 * (request 206) in EXTRA_KEY_AGREED: RESULT_OK with true on agree, RESULT_CANCELED with false on
 * decline or Back.
 */
public class EulaActivity extends MrXActivity {

	public static final String EXTRA_KEY_AGREED = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_AGREED";

	private static final String mName = "MrX " + EulaActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula);

		findViewById(R.id.eula_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
			}
		});
		findViewById(R.id.eula_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back must not pass for an agreement: without result data the init screen would count it
		// as agreed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			answer(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void answer(boolean agreed) {
		SyGoLog.i(mName, "EULA agreed: " + agreed);
		Intent data = new Intent();
		data.putExtra(EXTRA_KEY_AGREED, agreed);
		setTestableResult(agreed ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
