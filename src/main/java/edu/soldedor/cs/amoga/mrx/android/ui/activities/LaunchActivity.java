/*
 * Entry activity that immediately starts InitApplicationActivity and finishes itself, so it does
 * not stay on the back stack.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Just launches the application
 *
 */
public class LaunchActivity extends FragmentActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //start the splash screen

        Intent splash = new Intent(this, InitApplicationActivity.class);
        startActivity(splash);
        finish();

    }
}
