/*
 * Forwards the button's pressed state and its clicks to one listener, which must be set before the
 * first touch, since both overrides call it.
 */
package com.rallalor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An image button that reports its presses and clicks to an OnFlashButtonListener. */
public class FlashButton extends ImageButton {

	public interface OnFlashButtonListener {
		void onFlashButtonFocus(boolean pressed);

		void onFlashButtonClick();
	}

	OnFlashButtonListener listener;

	public FlashButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFlashButtonListener(OnFlashButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Called on each change of pressed state, true on touch down and false on release or
		// cancel.
		listener.onFlashButtonFocus(pressed);
	}

	@Override
	public boolean performClick() {
		// The listener runs before the superclass handles the click, so before any
		// OnClickListener.
		listener.onFlashButtonClick();
		return super.performClick();
	}
}
