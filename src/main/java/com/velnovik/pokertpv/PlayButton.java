package com.velnovik.pokertpv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlayButton extends Button {

	public int btnId = 0;
	
	public PlayButton(Context context) {
		super(context);
	}

	public PlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// btn_id is read with no namespace and defaults to 0. The three-argument constructor
		// always leaves it 0.
		btnId = attrs.getAttributeIntValue(null, "btn_id", 0);
	}

	public PlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
