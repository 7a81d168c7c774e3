/*
 * setItems must come before performClick, because items and selected stay null until then. While
 * the dialog is open, onClick writes each tick straight into selected. OK cancels the dialog, so
 * OK and back both end in onCancel, which rebuilds the label and calls the listener.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose dialog ticks several items. Its label is the all-label while every item is
 * ticked, else the ticked items; on closing the dialog the listener gets selected[i] for items[i].
 */
public class MultiSelectedSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	public interface MultiSelectedSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] selected;
	private String allText;
	private MultiSelectedSpinnerListener listener;

	public MultiSelectedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Every item starts ticked. */
	public void setItems(List<String> items, String allText, MultiSelectedSpinnerListener listener) {
		this.items = items;
		this.allText = allText;
		this.listener = listener;
		// selected has one entry per item, so the dialog's which indexes items directly. Each call
		// resets every tick.
		selected = new boolean[items.size()];
		java.util.Arrays.fill(selected, true);
		setLabel(allText);
	}

	private void setLabel(String label) {
		// The label is shown by swapping in a one-entry adapter, so the spinner only ever shows
		// this text.
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { label }));
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		StringBuilder label = new StringBuilder();
		boolean all = true;
		// For items A, B, C with B unticked, the label is "A, C" and all is false. If none are
		// ticked, the label is empty.
		for (int i = 0; i < items.size(); i++) {
			if (selected[i])
				label.append(label.length() > 0 ? ", " : "").append(items.get(i));
			else
				all = false;
		}
		setLabel(all ? allText : label.toString());
		// The listener gets the spinner's own array, not a copy.
		listener.onItemsSelected(selected);
	}

	@Override
	public boolean performClick() {
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel rather than dismiss sends OK through onCancel.
						dialog.cancel();
					}
				}).setOnCancelListener(this).show();
		// super is not called, so the spinner's own dropdown never opens.
		return true;
	}
}
