/*
 * Edits three game settings (the game duration, the interval between Mr X show-ups and a radius)
 * and returns them. onCreate fills the edits from intent extras or from string-resource defaults,
 * turning the duration from seconds into whole minutes and the show-up interval from seconds into
 * m:ss text. Six plus/minus buttons share IncrementListener, which steps its field once per tap,
 * or repeatedly and faster and faster while held, using a background thread that posts text back
 * to the UI thread. The done button parses the three texts back into seconds and the radius. Only
 * when all three are positive does it set the result, persist a GameSettings and finish.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.view.AdditionEdit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends MrXActivity implements Constants {

    /**
     * Extra keys shared by the caller and the result intent. Duration and show-up are in seconds,
     * and the radius is in the same units its edit shows.
     */
    public static final String DURATION_EXTRA_KEY = "duration.extra.key";

    public static final String RADIUS_EXTRA_KEY = "radius.extra.key";

    public static final String SHOWUP_EXTRA_KEY = "showup.extra.key";

    private AdditionEdit durationEdit;

    private AdditionEdit radiusEdit;

    private AdditionEdit showupEdit;

    private Button doneButton;

    /**
     * Duration steps and bounds are in minutes, the unit its edit shows, so 24 * 60 caps it at 24
     * hours.
     */
    private int GAME_DURATION_INCREMENT_COUNT = 5;

    private int GAME_DURATION_MIN_VALUE = 5;

    private int GAME_DURATION_MAX_VALUE = 24 * 60;

    /**
     * The radius steps by 200 between 200 and 10000, and these are the values the edit shows
     * unchanged.
     */
    private int GAME_RADIUS_INCREMENT_COUNT = 200;

    private int GAME_RADIUS_MIN_VALUE = 200;

    private int GAME_RADIUS_MAX_VALUE = 10000;

    /**
     * Show-up steps and bounds are in seconds. 59 * 60 + 59 = 3599 is 59:59, the largest value the
     * m:ss text below holds before the minute field wraps.
     */
    private int GAME_MRX_SHOWUP_INCREMENT_COUNT = 30;

    private int GAME_MRX_SHOWUP_MIN_VALUE = 30;

    private int GAME_MRX_SHOWUP_MAX_VALUE = 59 * 60 + 59;

    /**
     * Formats and re-reads the show-up interval as minutes and two-digit seconds. The Date's hour
     * part is dropped, so the minute field runs from 0 to 59.
     */
    SimpleDateFormat format = new SimpleDateFormat("m:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_properties);

        // Making the label focusable and focusing it keeps the initial focus off the edit fields.
        // onResume later moves focus to the done button.
        TextView durationLabel = (TextView) findViewById(R.id.game_properties_lable_duration);
        durationLabel.setFocusable(true);
        durationLabel.setFocusableInTouchMode(true);
        durationLabel.requestFocus();

        int gameDuration, gameRadius, showUp;

        // With extras, all three values come from them, and a missing key reads as 0. Without
        // extras, the defaults come from string resources, which must hold plain integers or
        // Integer.valueOf throws.
        if (getIntent().getExtras() != null) {
            gameDuration = getIntent().getExtras().getInt(DURATION_EXTRA_KEY);
            showUp = getIntent().getExtras().getInt(SHOWUP_EXTRA_KEY);
            gameRadius = getIntent().getExtras().getInt(RADIUS_EXTRA_KEY);
        } else {
            gameDuration = Integer.valueOf(getString(R.string.DefaultGameTime));
            showUp = Integer.valueOf(getString(R.string.DefaultMrXShowUp));
            gameRadius = Integer.valueOf(getString(R.string.DefaultGameRadius));
        }

        /*
         * Settings values into games settings window
         */
        // duration is shown in minutes
        durationEdit = ((AdditionEdit) findViewById(R.id.game_properties_edit_duration));
        // Integer division from seconds to minutes drops any leftover seconds: 3600 gives 60, and
        // 3659 also gives 60.
        double durationDouble = (gameDuration / 6 / 10);
        durationEdit.setText(String.valueOf((int)durationDouble));

        showupEdit = ((AdditionEdit) findViewById(R.id.game_properties_edit_showup));
        // Splits seconds into minutes and seconds. For example, 90 gives min (90 - 30) / 60 = 1
        // and sec 30, shown as 1:30.
        int min = (showUp - (showUp % 60)) / 60;
        int sec = showUp % 60;
        showupEdit.setText(format.format(new Date(0, 0, 0, 0, min, sec)));

        radiusEdit = ((AdditionEdit) findViewById(R.id.game_properties_edit_radius));
        radiusEdit.setText(String.valueOf(gameRadius));

        doneButton = (Button) findViewById(R.id.game_properties_btn_ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.requestFocus();
                Intent intent = new Intent();
                String durationText = durationEdit.getRealText();
                String showupText = showupEdit.getRealText();
                String radiusText = radiusEdit.getRealText();

                // -1 marks a value that was not parsed. If parsing stops early, the later values
                // stay -1 and the check below keeps the window open.
                int duration = -1;
                int showup = -1;
                int radius = -1;
                try {
                    // The duration text is in minutes and may be fractional, so 1.5 becomes 90
                    // seconds.
                    duration = (int)(Double.parseDouble(durationText) * 60);
                    radius = Integer.parseInt(radiusText);
                    // The show-up text must be min:sec. A missing colon throws and lands in the
                    // catch, which shows the error toast.
                    int min = Integer.valueOf(showupText.split(":")[0]);
                    int sec = Integer.valueOf(showupText.split(":")[1]);
                    showup = (min * 60) + sec;
                } catch (Exception e) {
                    MrXToast.makeMrXText(SettingsActivity.this, getResources().getString(R.string.ToastCheckForErrors), Toast.LENGTH_LONG).show();
                }

                // Only all-positive values close the window. A parsed 0 or negative value keeps it
                // open without any toast.
                if (showup > 0 && duration > 0 && radius > 0) {
                    intent.putExtra(DURATION_EXTRA_KEY, duration);
                    intent.putExtra(SHOWUP_EXTRA_KEY, showup);
                    intent.putExtra(RADIUS_EXTRA_KEY, radius);

                    setTestableResult(RESULT_OK, intent);

                    // Persists the same seconds and radius values that were put into the result
                    // extras.
                    PersistedData.getInstance().persist(new GameSettings(duration, showup, radius));

                    finish();
                }
            }
        });

        // Each plus button caps at its maximum (upperBoundSet true) and each minus button floors
        // at its minimum. Touch presses and D-pad center presses reach the same listener.
        ImageButton dPlus = (ImageButton) findViewById(R.id.game_properties_plus_duration);
        IncrementListener dPlusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_duration), GAME_DURATION_INCREMENT_COUNT, GAME_DURATION_MAX_VALUE, true, true);
        dPlus.setOnTouchListener(dPlusl);
        dPlus.setOnKeyListener(dPlusl);

        ImageButton dMinus = (ImageButton) findViewById(R.id.game_properties_minus_duration);
        IncrementListener dMinusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_duration), -GAME_DURATION_INCREMENT_COUNT, GAME_DURATION_MIN_VALUE, false, true);
        dMinus.setOnTouchListener(dMinusl);
        dMinus.setOnKeyListener(dMinusl);

        ImageButton iPlus = (ImageButton) findViewById(R.id.game_properties_plus_interval);
        // The show-up buttons pass isAbsoluteValue false, so their listener reads and writes m:ss
        // text instead of a plain number.
        IncrementListener iPlusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_showup), GAME_MRX_SHOWUP_INCREMENT_COUNT, GAME_MRX_SHOWUP_MAX_VALUE, true, false);
        iPlus.setOnTouchListener(iPlusl);
        iPlus.setOnKeyListener(iPlusl);

        ImageButton iMinus = (ImageButton) findViewById(R.id.game_properties_minus_interval);
        IncrementListener iMinusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_showup), -GAME_MRX_SHOWUP_INCREMENT_COUNT, GAME_MRX_SHOWUP_MIN_VALUE, false, false);
        iMinus.setOnTouchListener(iMinusl);
        iMinus.setOnKeyListener(iMinusl);

        ImageButton rPlus = (ImageButton) findViewById(R.id.game_properties_plus_radius);
        IncrementListener rPlusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_radius), GAME_RADIUS_INCREMENT_COUNT, GAME_RADIUS_MAX_VALUE, true, true);
        rPlus.setOnTouchListener(rPlusl);
        rPlus.setOnKeyListener(rPlusl);

        ImageButton rMinus = (ImageButton) findViewById(R.id.game_properties_minus_radius);
        IncrementListener rMinusl = new IncrementListener(
                (AdditionEdit) findViewById(R.id.game_properties_edit_radius), -GAME_RADIUS_INCREMENT_COUNT, GAME_RADIUS_MIN_VALUE, false, true);
        rMinus.setOnTouchListener(rMinusl);
        rMinus.setOnKeyListener(rMinusl);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes back to the done button each time the activity resumes, in touch mode as well
        // through requestFocusFromTouch.
        doneButton.requestFocus();
        doneButton.requestFocusFromTouch();
    }

    /**
     * Steps one field by incrCount within bound. A press that ends before the repeat thread's
     * first step is applied once on release, while a held press is repeated by that thread until
     * release.
     */
    private class IncrementListener implements View.OnTouchListener, View.OnKeyListener {

        /**
         * Internal event codes that merge touch and key down/up into one path.
         */
        static final int EVENT_DOWN = 0;

        static final int EVENT_UP = 1;

        AdditionEdit field;

        /**
         * Signed step: the minus buttons pass a negative count.
         */
        float incrCount;

        /**
         * A maximum when upperBound is true, a minimum otherwise.
         */
        float bound;

        boolean isAbsolute;

        boolean upperBound;

        /**
         * The repeat thread of the current press, or null when none is running. It is guarded by
         * runnerMonitor.
         */
        Thread runner;

        /**
         * Set on release to end the repeat loop. It is checked only after each wait, so the loop
         * ends once the current wait has run out.
         */
        boolean stopped = false;

        /**
         * True once the repeat thread has stepped the field, so that the release does not step it
         * a second time.
         */
        boolean longClicked = false;

        Object runnerMonitor = new Object();

        /**
         * Working copy of the field text that the repeat thread advances, so each step builds on
         * the previous one without reading the field again.
         */
        String text;

        public IncrementListener(AdditionEdit editText, float incrCount, float bound, boolean upperBoundSet,
                boolean isAbsoluteValue) {
            this.field = editText;
            this.incrCount = incrCount;
            this.bound = bound;
            this.isAbsolute = isAbsoluteValue;
            this.upperBound = upperBoundSet;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean processed = false;

            // Only down and up actions are passed on; other actions, such as moves, are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                processed = processEvent(EVENT_DOWN);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                processed = processEvent(EVENT_UP);
            }

            return processed;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            boolean processed = false;

            // Only the D-pad center key acts as a press.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    processed = processEvent(EVENT_DOWN);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    processed = processEvent(EVENT_UP);
                }
            }
            return processed;
        }

        private boolean processEvent(int event) {
            switch (event) {
                case EVENT_DOWN:
                    synchronized (runnerMonitor) {
                        stopped = false;
                        // A second down while a thread is still running only clears stopped, so
                        // that thread keeps going instead of a new one starting.
                        if (runner == null) {
                            text = field.getRealText();
                            runner = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Delay between steps in milliseconds. It is halved after the
                                    // second step and then after every four more: 200 twice, 100
                                    // four times, 50 four times, after which the check sets it to
                                    // minWait, 64, for good.
                                    int waitTime = 200;
                                    try {
                                        int minWait = 64;
                                        // wait needs runnerMonitor held, and it releases the
                                        // monitor while waiting, which lets a release event take
                                        // the monitor and set stopped in the meantime.
                                        synchronized (runnerMonitor) {
                                            int counter = 2;
                                            // keeps incrementing while pressed, speeding up every fourth step
                                            while (!stopped) {
                                                // Marked before the first step, so a release after
                                                // this point skips its own step.
                                                longClicked = true;

                                                text = incrementText(text);

                                                setTextToEdit(text);

                                                runnerMonitor.wait(waitTime);
                                                counter++;
                                                if (counter % 4 == 0) {
                                                    counter = 0;
                                                    waitTime = waitTime <= minWait ? minWait
                                                            : waitTime / 2;
                                                }
                                            }
                                            // Cleared under the monitor, so a press from now on
                                            // starts a new thread.
                                            runner = null;
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        // If the loop was left by an exception, the runner
                                        // reference is still cleared, but only while it still
                                        // names this thread.
                                        synchronized (runnerMonitor) {
                                            if (runner == Thread.currentThread())
                                                runner = null;
                                        }
                                    }
                                }
                            });
                            runner.start();
                        }
                    }
                    break;
                case EVENT_UP:
                    synchronized (runnerMonitor) {
                        stopped = true;

                        // A press released before the thread made any step gets exactly one step
                        // here, so a tap shorter than the first 200 ms wait moves the field by one
                        // step either way.
                        if (!longClicked) {
                            String text = field.getRealText();
                            field.setText(incrementText(text));
                        }

                        // Reset for the next press.
                        longClicked = false;
                    }
                    break;
            }
            // Returns false so the button's own handling of the event still runs.
            return false;
        }

        /**
         * Returns the stepped text, the unchanged value when the step would pass bound, or null
         * when the text does not parse.
         */
        private String incrementText(String text) {
            String returnValue = null;

            try {
                if (isAbsolute) {
                    // Plain numbers are stepped as floats and written back truncated to int, so
                    // 1.5 plus 5 gives 6.5, shown as 6.
                    float count = Float.valueOf(text);

                    // The step is applied only if the result stays within bound. At duration 1438,
                    // a plus of 5 would reach 1443, above 1440, so 1438 stays.
                    if ((!upperBound && (count + incrCount) >= bound)
                            || (upperBound && (count + incrCount) <= bound)) {
                        count = count + incrCount;
                    }
                    returnValue = String.valueOf((int) count);
                } else {
                    // m:ss text is compared in total seconds. 1:30 plus 30 gives 120, within 3599,
                    // so sec becomes 60 and the Date carries it over, formatting as 2:00. At 0:30,
                    // a minus of 30 gives 0, below 30, so the text stays unchanged.
                    int min = Integer.valueOf(text.split(":")[0]);
                    int sec = Integer.valueOf(text.split(":")[1]);
                    if ((!upperBound && (min * 60 + sec + incrCount) >= bound)
                            || (upperBound && (min * 60 + sec + incrCount) <= bound)) {
                        sec = (int) (sec + incrCount);
                    }
                    
                    returnValue = format.format(new Date(0, 0, 0, 0, min, sec));
                }
            } catch (Exception e) {

            }

            return returnValue;
        }

        private void setTextToEdit(final String text) {

            // The repeat thread must not touch views, so the text is set on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    IncrementListener.this.field.setText(text);
                    IncrementListener.this.field.invalidate();
                }
            });
        }

    }

}
