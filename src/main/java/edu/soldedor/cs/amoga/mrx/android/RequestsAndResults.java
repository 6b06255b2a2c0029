package edu.soldedor.cs.amoga.mrx.android;

/**
 * Marks the activity that starts the other screens for results and handles what they return
 * (the init screen).
 */
public interface RequestsAndResults {
}
