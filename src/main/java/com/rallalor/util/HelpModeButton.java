/*
 * An ImageButton with no added behaviour; its constructor lets layouts inflate it.
 */
package com.rallalor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class HelpModeButton extends ImageButton {

	public HelpModeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
