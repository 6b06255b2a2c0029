/*
 * Shows a text with a fixed suffix after it, where the suffix is the AdditionEdit styleable's
 * addition attribute with a space put in front. The plain text is kept in realText, and the widget
 * displays realText followed by the suffix. setText strips the suffix from incoming text before
 * appending it once, so feeding the displayed text back in does not stack suffixes.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;

public class AdditionEdit extends TextView {

    // --------------------------------------------------------------------------
    // Constants

    // logging name
    private static final String mName = "MrX "
            + AdditionEdit.class.getSimpleName();

    // --------------------------------------------------------------------------
    // Instance data

    // local state data
    private String addition;
    /**
     * Text without the suffix; setRealText changes it without redrawing what is displayed.
     */
    private String realText;

    // --------------------------------------------------------------------------
    // Constructors

    public AdditionEdit(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Discards whatever the earlier setText inside the TextView constructor stored, so after
        // construction the widget shows only the suffix.
        addition = "";
        realText = "";

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AdditionEdit);

        addition = " " + a.getString(R.styleable.AdditionEdit_addition);

        a.recycle();
        // The TextView constructor showed its text before the suffix was known.
        setText(realText);
    }

    // --------------------------------------------------------------------------
    // Inhereted Methods

    /*
     * (non-Javadoc)
     * @see android.widget.TextView#setText(java.lang.CharSequence,
     * android.widget.TextView.BufferType)
     */

    @Override
    public void setText(final CharSequence text2, final BufferType type) {
        // A null text is ignored, leaving both the stored and the displayed text unchanged.
        if (text2 != null) {
            realText = text2.toString();

            if (realText == null) {
                realText = "";
            } else if (addition != null && realText.contains(addition)) {
                // Removes every occurrence of the suffix: with addition " km", setText("5 km")
                // stores "5" and shows "5 km".
                realText = realText.replace(addition, "");
            }

            super.setText(realText + addition, type);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.TextView#getText()
     */
    @Override
    public CharSequence getText() {
        // Returns the displayed text including the suffix; getRealText gives the text alone.
        return super.getText();
    }

    // --------------------------------------------------------------------------
    // Getter & Setter
    public String getRealText() {
        return realText;
    }

    public void setRealText(final String realText) {
        this.realText = realText;
    }
}
