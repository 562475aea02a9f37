package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button whose subclasses supply the balance image. Callers set its placement with
 * initialize and refresh it with update.
 */
public abstract class BalanceButton extends ImageButton {
	public BalanceButton(Context context) {
		super(context);
	}
	
	public BalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Request balance button to update its image.
	 */
	abstract public void update();

	/**
	 * Initialize balance button's location and size.
	 * 
	 * @param bounds bounds of the view.
	 */
	abstract public void initialize(Rect bounds);
	
	/**
	 * Returns the bitmap the button currently shows.
	 */
	abstract public Bitmap getImage();
}
