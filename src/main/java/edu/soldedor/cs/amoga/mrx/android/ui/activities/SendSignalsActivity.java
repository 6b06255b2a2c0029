/*
 * Builds the list of other players and the game settings before a game starts. Players come from
 * PersistedData and are edited in memory: they are added by typing or from a picked contact, made
 * Mr. X or removed. Every change redraws all rows through showPlayers. The settings are edited on
 * the settings screen and come back through onActivityResult. startGame checks the head count,
 * then persists the players and the settings before finishing.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickEmailFromContacts;

import java.util.ArrayList;

/**
 * The game setup: the other players, each with a free detective colour, one of them may be Mr. X
 * (colour 0), and the game settings. Start stores both, with the device's last location as the
 * game centre, and returns RESULT_OK to the init screen (request 305).
 */
public class SendSignalsActivity extends MrXActivity implements Constants {

	private static final String mName = "MrX " + SendSignalsActivity.class.getSimpleName();

	/**
	 * Request code for the settings screen. onActivityResult tells it apart from the contact
	 * picker's 10001, so the two must differ.
	 */
	private static final int REQUEST_SETTINGS = 1;

	/**
	 * The other players, without the own one
	 */
	private ArrayList<PlayerConfiguration> players;

	/**
	 * Changed only in memory by the settings screen's result; it is stored only when startGame
	 * persists it.
	 */
	private GameSettings settings;

	private EditText emailField;

	private LinearLayout playerList;

	/**
	 * A picked contact arrives through primaryEmailAndName and goes through the same checks as a
	 * typed address, but keeps the contact's name.
	 */
	private PickEmailFromContacts mPickEmail = new PickEmailFromContacts(this) {
		@Override
		protected void primaryEmailAndName(String name, String email) {
			addPlayer(name, email);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_signals);

		// Read once per creation; the handlers below change these objects until startGame persists
		// them.
		players = PersistedData.getInstance().getPlayerList();
		settings = PersistedData.getInstance().getGameSettings();
		emailField = (EditText) findViewById(R.id.send_signals_email);
		playerList = (LinearLayout) findViewById(R.id.send_signals_players);

		findViewById(R.id.send_signals_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A typed address has no name, so its row shows the address alone.
				addPlayer(null, emailField.getText().toString());
			}
		});
		findViewById(R.id.send_signals_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickEmail.openContactsActivity();
			}
		});
		findViewById(R.id.send_signals_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		findViewById(R.id.send_signals_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame();
			}
		});
		showPlayers();
	}

	/**
	 * The list of all players (the others and me) for picking a free colour
	 */
	private ArrayList<PlayerConfiguration> allPlayers() {
		// A copy, so adding the own configuration leaves players, the editable list, unchanged.
		ArrayList<PlayerConfiguration> all = new ArrayList<PlayerConfiguration>(players);
		all.add(PersistedData.getInstance().getOwnConfiguration());
		return all;
	}

	private void addPlayer(String name, String email) {
		email = email.trim().toLowerCase();
		if (!Utils.emailValid(email)) {
			MrXToast.makeMrXText(this, getString(R.string.ToastEmailNotValid), Toast.LENGTH_LONG).show();
			return;
		}
		// Compared against the own address too, so a player cannot add themself.
		for (PlayerConfiguration player : allPlayers()) {
			if (email.equals(player.getEmail())) {
				MrXToast.makeMrXText(this, getString(R.string.SendSignalsPlayerListed), Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The current total is players plus the own one. Adding is refused once that total has
		// reached MAXPLAYERS, so the total after adding never exceeds it.
		if (players.size() + 1 >= MAXPLAYERS) {
			MrXToast.makeMrXText(this, getString(R.string.SendSignalsTooManyPlayers), Toast.LENGTH_LONG).show();
			return;
		}
		SyGoLog.v(mName, "Adding player " + email);
		// The first detective colour not taken by anyone, the own player included; a new player
		// always starts as a detective.
		players.add(new PlayerConfiguration(name, email, ColorMapper.getFirstUnusedDetectiveColor(allPlayers()), false, false));
		// Cleared only on success; an address that was refused stays in the field for correcting.
		emailField.setText("");
		showPlayers();
	}

	/**
	 * Makes the player Mr. X (colour 0) and the former Mr. X a detective again, or the player
	 * back a detective if it already is Mr. X.
	 */
	private void toggleMrX(PlayerConfiguration mrX) {
		// Taken before the loop, because the loop clears the flag of this very player when it
		// already is Mr. X.
		boolean makeMrX = !mrX.isMrX();
		for (PlayerConfiguration player : players) {
			if (player.isMrX()) {
				player.setMrX(false);
				// The former Mr. X gets the first detective colour unused at that moment in place
				// of colour 0.
				player.setColor(ColorMapper.getFirstUnusedDetectiveColor(allPlayers()));
			}
		}
		if (makeMrX) {
			mrX.setMrX(true);
			mrX.setColor(0);
		}
		showPlayers();
	}

	private void showPlayers() {
		// All rows are rebuilt from the list on every change, so each row's listeners point at the
		// current player objects.
		playerList.removeAllViews();
		for (final PlayerConfiguration player : players) {
			View row = getLayoutInflater().inflate(R.layout.send_signals_player, playerList, false);
			((ImageView) row.findViewById(R.id.send_signals_player_color)).setImageResource(ColorMapper.getMarkerDrawableId(player.getColor()));
			((TextView) row.findViewById(R.id.send_signals_player_email)).setText(player.getName() != null ? player.getName() + "\n" + player.getEmail() : player.getEmail());
			row.findViewById(R.id.send_signals_player_mrx).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMrX(player);
				}
			});
			row.findViewById(R.id.send_signals_player_remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					players.remove(player);
					showPlayers();
				}
			});
			playerList.addView(row);
		}
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// The current values go along so the settings screen opens with them.
		intent.putExtra(SettingsActivity.DURATION_EXTRA_KEY, settings.getGameDuration());
		intent.putExtra(SettingsActivity.SHOWUP_EXTRA_KEY, settings.getShowUpInterval());
		intent.putExtra(SettingsActivity.RADIUS_EXTRA_KEY, settings.getGameRadius());
		ActivityStarter.startActivityForResult(this, intent, REQUEST_SETTINGS);
	}

	private void startGame() {
		// The own player counts too.
		if (players.size() + 1 < MINPLAYERS) {
			MrXToast.makeMrXText(this, getString(R.string.SendSignalsTooFewPlayers), Toast.LENGTH_LONG).show();
			return;
		}
		// The game centre is the device's last known location at the moment Start is pressed.
		settings.setGameCenter(new SyGoLocation(Utils.getLastLocation(this)));
		PersistedData.getInstance().persist(players);
		PersistedData.getInstance().persist(settings);
		SyGoLog.i(mName, "Starting game with " + (players.size() + 1) + " players");
		setTestableResult(RESULT_OK);
		finish();
	}

	/**
	 * Leaving the setup with Back ends the app (result 1 to the init screen).
	 */
	@Override
	public void onBackPressed() {
		setTestableResult(RESULT_FIRST_USER);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10001) {
			// result of the contact picker
			mPickEmail.pickContact(data, resultCode);
		} else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
			// A missing extra keeps the current value. A cancelled settings screen (not RESULT_OK)
			// changes nothing.
			settings.setGameDuration(data.getIntExtra(SettingsActivity.DURATION_EXTRA_KEY, settings.getGameDuration()));
			settings.setShowUpInterval(data.getIntExtra(SettingsActivity.SHOWUP_EXTRA_KEY, settings.getShowUpInterval()));
			settings.setGameRadius(data.getIntExtra(SettingsActivity.RADIUS_EXTRA_KEY, settings.getGameRadius()));
		}
	}
}
