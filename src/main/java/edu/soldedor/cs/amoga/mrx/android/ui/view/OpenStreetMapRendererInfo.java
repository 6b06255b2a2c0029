/*
 * Declares an enum with no constants, so it has no values.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

public enum OpenStreetMapRendererInfo {
	;
}
