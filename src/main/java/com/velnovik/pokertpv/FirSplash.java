package com.velnovik.pokertpv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class FirSplash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.sN(this);
		// The activity finishes itself 2000 ms after Helper.sN returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
