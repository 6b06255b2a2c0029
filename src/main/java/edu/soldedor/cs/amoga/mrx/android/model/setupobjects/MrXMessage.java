/*
 * Holds a dialog message (title, text, optional button captions and per-caption callbacks) and
 * turns it into an Intent whose extras configure a dialog. The message is built directly or from
 * an Action's parameters. Equality rests on the id when the compared object has one.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Intent;
import android.text.TextUtils;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.ArrayList;
import java.util.Map;

public class MrXMessage {
	
	/**
	 * Stays null unless it is set by the id constructor or by an Action that carries an
	 * identifier; equals depends on it.
	 */
	private String id;
	private String title;
	private String text;
	private ArrayList<String> buttonCaption;
	/**
	 * Only stored and returned here; getIntent does not put these into the Intent.
	 */
	private Map<String, Runnable> buttonRunnables;

	public MrXMessage(String title, String text,
			ArrayList<String> buttonCaption) {
		this.title = title;
		this.text = text;
		this.buttonCaption = buttonCaption;

	}
	
	public MrXMessage(String id) {
	    this.id = id;
	}
	
	/**
	 * Reads "t" as the title and "m" as the message. Captions stay null when "b" is absent, so
	 * getIntent then marks the dialog cancelable.
	 */
	public MrXMessage(Action source) {
        String ident = source.getIdentifier();
        if (ident != null) {
            id = ident;
        }
        
        title = source.getParameters().get("t"); //t=Titel
        text = source.getParameters().get("m"); //m=Nachricht
        
        // Get button captions, splitting the '|' character
        if (source.getParameters().get("b") != null) {
            // b=buttontext|abbruch|weitermachen
            TextUtils.StringSplitter buttonTextSplitter = new TextUtils.SimpleStringSplitter('|');
            // "b" is split on '|', so "OK|Cancel" yields the captions [OK, Cancel] in that order.
            buttonTextSplitter.setString(source.getParameters().get("b"));
            
            buttonCaption = new ArrayList<String>();
            for (String caption : buttonTextSplitter) {
                buttonCaption.add(caption);
            }
        }
	}

	public ArrayList<String> getButtonCaption() {
		return buttonCaption;
	}
	
	public Map<String, Runnable> getButtonRunnables() {
		return buttonRunnables;
	}
	
	public String getId() {
	    return this.id;
	}

	
	public void setButtonRunnables(Map<String, Runnable> buttonRunnables) {
		this.buttonRunnables = buttonRunnables;
	}


	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MrXMessage) {
			MrXMessage other = (MrXMessage) o;
			// When the other message's id is null, it equals this one only if it is the same
			// instance; this.id is not consulted in that case.
			if (other.id != null) {
				return other.id.equals(this.id);
			} else {
				return this == o;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "(" + id + "," + title + "," + text + "," + buttonCaption + ")";
	}

	public Intent getIntent() {
		Intent i = new Intent();

		i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", true);
		i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra", false);
		// The cancelable extra is true exactly when there are no captions, whether the list is
		// null or empty.
		if (buttonCaption == null || buttonCaption.isEmpty()) {
			i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", true);
		} else {
			i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", false);
		}
		// Title, text and captions are added only when non-null, so a reader of the Intent sees
		// them as absent otherwise.
		if (title != null)
			i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.title_extra", title);
		if (text != null)
			i.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_next_extra", text);
		if (buttonCaption != null)
			i.putStringArrayListExtra("org.cs3.csi.sy2go.android.GivingUpDialog.button_extra", buttonCaption);
		return i;
	}
}
