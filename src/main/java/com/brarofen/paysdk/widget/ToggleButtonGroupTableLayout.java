package com.brarofen.paysdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A TableLayout whose rows hold toggle buttons (radio buttons) that act as one group: checking
 * one unchecks the one checked before.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {
	/**
	 * This is the single checked button of the group, or null before any button is checked.
	 */
	private CompoundButton mChecked;

	public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		check((CompoundButton) v);
	}

	private void check(CompoundButton button) {
		// A click on the already checked button leaves it checked, so the group can never end up
		// with none.
		if (mChecked != null && mChecked != button) {
			mChecked.setChecked(false);
		}
		button.setChecked(true);
		mChecked = button;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Only buttons that are direct children of a row join the group, and only the ones present
		// when the row is added. Buttons in nested layouts, or added to the row later, get no
		// listener.
		if (child instanceof TableRow) {
			TableRow row = (TableRow) child;
			for (int i = 0; i < row.getChildCount(); i++) {
				View v = row.getChildAt(i);
				if (v instanceof CompoundButton) {
					v.setOnClickListener(this);
					// If several rows arrive with a checked button, the last one added stays
					// checked.
					if (((CompoundButton) v).isChecked()) {
						check((CompoundButton) v);
					}
				}
			}
		}
	}

	/** The id of the checked button, or -1 when none is checked. */
	public int getCheckedRadioButtonId() {
		return mChecked != null ? mChecked.getId() : -1;
	}
}
