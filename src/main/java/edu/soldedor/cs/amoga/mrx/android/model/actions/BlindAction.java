/*
 * Turns a received blind action into values for a dialog. The first constructor reads the raw
 * parameter map, multiplies the delay by 1000 and computes an end time. getIntent then packs these
 * values into Intent extras. A message containing %d becomes a countdown only when the delay is
 * positive. The second constructor takes ready-made values and sets neither the final flag, the
 * countdown nor the end time.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class BlindAction extends Action {

	private boolean finalblind = false;
	private String message;
	private long delay;
	private long timeReceived;
	private boolean hideOnAppActivation;
	/**
	 * A value of -1 means no end time; it changes only with a positive delay or through
	 * setEndTime.
	 */
	private long endTime = -1;
	private boolean countDown = false;

	private long passedTime = 0;

	/**
	 * The new object always has type "b" and no identifier. The source action's identifier and
	 * sequence number are not copied, so getIntent sends a null id unless setIdentifier is called
	 * first.
	 */
	public BlindAction(Action action, long timeReceived, long passedTime) {
		super("b");
		// Final only when "f" is exactly "1"; an absent key or any other value leaves it false.
		if (action.getParameters().get("f") != null)
			finalblind = action.getParameters()
					.get("f")
					.equals("1");
		this.message = action.getParameters().get(
				ProtocolConstants.ACTION_BLIND_PARAM_MESSAGE);
		if (message == null)
			SyGoLog.e(BlindAction.class.getSimpleName(),
					"blind message does not contain a message");
		// The delay is parsed as a double and, when positive, multiplied by 1000: "2.5" gives
		// 2500. Zero or negative values are cast unchanged, so "-1" gives -1. A non-numeric string
		// makes parseDouble throw NumberFormatException out of the constructor.
		if (action.getParameters().get(ProtocolConstants.ACTION_BLIND_PARAM_DELAY) != null) {
			double dd = action.getParameters().get(
					ProtocolConstants.ACTION_BLIND_PARAM_DELAY) != null ? Double
					.parseDouble(action
							.getParameters()
							.get(ProtocolConstants.ACTION_BLIND_PARAM_DELAY))
					: Double.NaN;
			delay = (long) (dd > 0 ? (dd * 1000) : dd);
		}

		// With a positive delay the %d is kept for a countdown. Otherwise it is replaced, so "wait
		// %d s" becomes "wait some s".
		if (message != null && message.contains("%d")) {
			if (delay > 0) {
				countDown = true;
			} else {
				message = message.replace("%d", "some");
			}
		}
		this.hideOnAppActivation = action.getParameters().get(
				ProtocolConstants.ACTION_BLIND_PARAM_HIDE_ON_ACTIVATION) != null ? action
				.getParameters()
				.get(ProtocolConstants.ACTION_BLIND_PARAM_HIDE_ON_ACTIVATION)
				.equals("1") : false;
		this.passedTime = passedTime;
		this.timeReceived = timeReceived;
		// The end time subtracts time already passed: delay 5000, timeReceived 100000 and
		// passedTime 2000 give 103000.
		if (delay > 0) {
			endTime = (delay + timeReceived) - passedTime;
		}
	}

	public BlindAction(String message, long delay,
			boolean hideOnAppActivation, long timeReceived, long passedTime) {
		super("b");
		this.message = message;
		this.delay = delay;
		this.hideOnAppActivation = hideOnAppActivation;
		this.timeReceived = timeReceived;
		this.passedTime = passedTime;
	}

	public boolean isCountDown() {
		return countDown;
	}

	public String getMessage() {
		return message;
	}

	public long getDelay() {
		return delay;
	}

	public boolean isHideOnAppActivation() {
		return hideOnAppActivation;
	}

	public long getTimeReceived() {
		return timeReceived;
	}

	public boolean isFinal() {
		return finalblind;
	}

	/**
	 * Two blinds are equal whenever their timeReceived values match, regardless of message or
	 * delay.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof BlindAction) {
			BlindAction other = (BlindAction) o;
			return other.timeReceived == timeReceived;
		}
		return false;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public Intent getIntent() {
		Intent blindIntent = new Intent();
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", false);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_under_extra", message);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra", true);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.id_extra", getIdentifier());
		// The cancelable extra mirrors the final flag.
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", finalblind);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_bold_extra", true);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.center_bottom_text", true);
		// This extra carries the computed end time, not the raw delay, and is added only when the
		// delay is nonzero.
		if (delay != Double.NaN && delay != 0) {
			blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.delay_extra", getEndTime());
		}
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.is_final", finalblind);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.countdown", isCountDown());
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.close_on_restart",
				hideOnAppActivation);
		return blindIntent;
	}

}
