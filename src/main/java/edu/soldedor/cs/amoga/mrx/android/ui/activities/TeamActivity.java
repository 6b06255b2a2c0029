/*
 * Lists the players passed in as an object-array extra and lets the user look at them or phone
 * them. Each row, built by PlayerListAdapter, shows the player's name, a color marker and, for Mr
 * X, a Mr X icon. Clicking a row writes the player's info into the gameTimeLeft text and shows the
 * long-click call hint only for other players with a phone number. A long click goes through
 * checkAndCallPlayer, which opens the dialer or shows a toast explaining why it cannot. D-pad
 * selection shows the same info with a fallback text, and touching the title area closes the
 * screen.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.util.ArrayList;
import java.util.List;

public class TeamActivity extends MrXActivity {

    public static final String REMAINING_TIME_EXTRA_KEY = "org.cs3.csi.sy2go.android.SyGoTeam.remainingTime_extra";

    private static final String TAG = "MrX " + TeamActivity.class.getSimpleName();

    private ListView playerList;

    private List<PlayerEntity> players;

    private PlayerListAdapter playerListAdapter;

    private TextView mCallText;

    private TextView gameTimeLeft;

    private PlayerEntity contextPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.team);

        players = new ArrayList<PlayerEntity>();

        playerList = (ListView) findViewById(R.id.team_OtherPlayers);
        mCallText = (TextView) findViewById(R.id.call_long_click);

        // Item clicks are forwarded as a click on the row itself, so the row's own listener, set
        // in getView, handles them.
        playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    view.performClick();
                }

            }
        });

        // Keyboard or D-pad selection shows the selected player's info, or the no_info text when
        // that is null. The position indexes players, the list behind the adapter.
        playerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                if (v != null) {
                    gameTimeLeft.setVisibility(View.VISIBLE);
                    PlayerEntity player = players.get(position);
                    if (player.getInfo() != null) {
                        gameTimeLeft.setText(player.getInfo());
                    } else {
                        gameTimeLeft.setText(getResources().getString(R.string.no_info));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Intent data = getIntent();

        if (data.getExtras() != null) {

            // Each array element must be a PlayerEntity or the cast throws. Without the extra, the
            // list stays empty.
            if (data.hasExtra("player.list.extra.key")) {
                Object[] oe = (Object[]) getIntent().getExtras().get("player.list.extra.key");
                for (Object oi : oe) {
                    players.add((PlayerEntity) oi);
                }
            }
        }

        // Shows instructions until a player is clicked or selected, after which it holds that
        // player's info.
        gameTimeLeft = (TextView) findViewById(R.id.team_GameTimeLeft);
        gameTimeLeft.setText(getResources().getString(R.string.team_instructions));

        // The adapter is built on the same players list that getView and the selection listener
        // index into.
        playerListAdapter = new PlayerListAdapter(this, players);
        playerList.setAdapter(playerListAdapter);

        // Any touch on the title area, the first down included, closes the screen.
        findViewById(R.id.Team_TitleLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        SyGoLog.v(TAG, "Going in onPause...");
        super.onPause();
    }

    @Override
    public void onStop() {

        SyGoLog.v(TAG, "Going in onStop...");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks in this order: a player with a phone number who is not me is dialed; me gets the
     * no-call-yourself toast whether or not a number exists; anyone else has no number.
     */
    private void checkAndCallPlayer(PlayerEntity player) {

        if (player.getPhone() != null && !player.isMe()) {
            callPlayer(player);
        } else if (player.isMe()) {
            MrXToast.makeMrXText(this, R.string.noCallYourself, Toast.LENGTH_SHORT).show();
        } else {
            MrXToast.makeMrXText(this, R.string.noPhoneNrAvailable, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void callPlayer(final PlayerEntity player) {

        // ACTION_DIAL opens the dialer with the number filled in, and the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + player.getPhone()));
        ActivityStarter.startActivity(this, intent);

    }

    private class PlayerListAdapter extends ArrayAdapter<PlayerEntity> {

        Activity context;

        PlayerListAdapter(Activity context, List<PlayerEntity> list) {

            super(context, R.layout.player_list_team, list);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on each call, so its listeners capture this position's
            // player.
            View row = context.getLayoutInflater().inflate(R.layout.player_list_team, null);
            final PlayerEntity player = players.get(position);

            ImageView icon = (ImageView) row.findViewById(R.id.team_color_icon);
            ImageView detectiveOrMrX = (ImageView) row
                    .findViewById(R.id.team_detective_or_mr_x_icon);

            // Only Mr X gets an explicit icon; other rows keep whatever the layout sets.
            if (player.isMrX()) {
                detectiveOrMrX.setImageResource(R.drawable.mrx_icon_small);
            }

            TextView name = (TextView) row.findViewById(R.id.team_player_name);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View onClick) {
                    // A click shows the player's info as it is, without the no_info fallback used
                    // on selection.
                    gameTimeLeft.setText(player.getInfo());

                    if (player.getPhone() != null && !player.isMe()) {
                        mCallText.setVisibility(View.VISIBLE);
                    } else {
                        mCallText.setVisibility(View.GONE);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // A long click dials or shows a toast, and returns true so that no click
                    // follows it.
                    checkAndCallPlayer(player);
                    return true;
                }

            });

            name.setText(player.getName());
            if (player.isMe()) {
                icon.setImageResource(ColorMapper.getDiscoveryMarkerDrawableId(player.getColor()));
            } else {
                icon.setImageResource(ColorMapper.getDiscoveryMarkerDrawableId(player.getColor()));
            }
            return row;

        }

    }
}
