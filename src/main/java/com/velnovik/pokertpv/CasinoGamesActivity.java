package com.velnovik.pokertpv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CasinoGamesActivity extends AppCompatActivity
		implements DialogInterface.OnDismissListener {
	
	private AdRotator bannerAds;
	private SoundManager soundManager;
	
	private FrameLayout topBg;
	private LinearLayout splashLayout;	
	
	/**
	 * The screen class comes from the screen_size string resource, so it follows resource
	 * qualifiers. Every layout choice below branches on an exact match with "xlarge".
	 */
	public static boolean isXLargeScreen(Context ctx) {
		return ctx.getResources().getString(R.string.screen_size).equals("xlarge");
	}
	
	Animation.AnimationListener splashAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			hideSplash();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	};
	
	/**
	 * Clearing the animation before hiding stops the fade from drawing again. Turning off clicks
	 * keeps the hidden overlay from swallowing taps.
	 */
	private void hideSplash() {
		splashLayout.clearAnimation();
		splashLayout.setClickable(false);
		splashLayout.setVisibility(View.GONE);
	}
	
	private void bindButtons() {
		View v;

		v = findViewById(R.id.free_play_btn);
		v.setOnClickListener(freePlayClickListener);
		
		v = findViewById(R.id.time_trial_btn);
		v.setOnClickListener(timeTrialClickListener);
		
		v = findViewById(R.id.ranking_button);
		v.setOnClickListener(rankingClickListener);
		
		v = findViewById(R.id.personal_btn);
		v.setOnClickListener(personalClickListener);

	}
	
	View.OnClickListener freePlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (SoundManager.isLoaded())
				SoundManager.playSound(CasinoGamesActivity.this, 1);
			
			Intent i;
			if(isXLargeScreen(CasinoGamesActivity.this))
				i = new Intent(CasinoGamesActivity.this, Poker_l.class);
			else
				i = new Intent(CasinoGamesActivity.this, Poker.class);
			// SINGLE_TOP reuses a game activity already on top instead of stacking a second one.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
		
	};
	
	View.OnClickListener timeTrialClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (SoundManager.isLoaded())
				SoundManager.playSound(CasinoGamesActivity.this, 1);
			
			// A stored time above zero means a previous trial can be resumed, so the player is
			// asked before anything is reset.
			long lastTime = AppSettings.getLongPref(CasinoGamesActivity.this, "ttrial_time", 0L);
			if (lastTime > 0) {
				showContinueDialog();
			} else {
				// A missing or non-positive stored time is reset to zero before a fresh start.
				AppSettings.putLongPref(CasinoGamesActivity.this, "ttrial_time", 0L);
				startGame();
			}
		}
		
	};
	
	View.OnClickListener rankingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (SoundManager.isLoaded())
				SoundManager.playSound(CasinoGamesActivity.this, 1);
			
			Intent i;
			if(isXLargeScreen(CasinoGamesActivity.this))
				i = new Intent(CasinoGamesActivity.this, RankView_l.class);
			else
				i = new Intent(CasinoGamesActivity.this, RankView.class);
			
    	 	// With nothing ranked yet, the ranking opens with 100 credit and combo 0.
    	 	int lastHigh = AppSettings.getIntPref(CasinoGamesActivity.this, "ranking_credit", 100);
    	 	int combo = AppSettings.getIntPref(CasinoGamesActivity.this, "ranking_combo", 0);
    	 	
    	 	i.putExtra("extra_credit", lastHigh);
    	 	i.putExtra("extra_combo", combo);
    	 	startActivity(i);
		}
		
	};
	
	View.OnClickListener personalClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (SoundManager.isLoaded())
				SoundManager.playSound(CasinoGamesActivity.this, 1);
			
			showPersonalDialog();
		}
		
	};
	
	private void showPersonalDialog() {
		RankDialog d = new RankDialog(this, R.string.label_dialog_personl, 0, 0, 0, false, 
				new RankDialog.RankDialogListener() {
	
			@Override
			public void onRetry() {
				SoundManager.playSound(CasinoGamesActivity.this, 1);
			}
	
			@Override
			public void onConfirm() {
			}
	
			@Override
			public void onClose() {
			}
		});
		// The dialog is placed inside the top_bg container, not in its own window.
		d.show(findViewById(R.id.top_bg), false, true);
	}
	
	/**
	 * Id 0 is the only managed dialog. Any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch( id ){
			case 0:
				return createContinueDialog();
		}
		return null;
	}
	
	/**
	 * The builder's show() displays the dialog at once and returns it to the managed-dialog
	 * machinery.
	 */
	private Dialog createContinueDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_ranking_continue)
				.setPositiveButton(R.string.alert_continue_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (SoundManager.isLoaded())
							SoundManager.playSound(CasinoGamesActivity.this, 1);
						startGame();
					}
				})
				.setNegativeButton(R.string.alert_newgame_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (SoundManager.isLoaded())
							SoundManager.playSound(CasinoGamesActivity.this, 1);
						// Choosing a new game clears the saved time before launching, so the game
						// cannot pick up the old trial.
						AppSettings.putLongPref(CasinoGamesActivity.this, "ttrial_time", 0L);
						startGame();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setCancelable(true)
				.show();
	}
	
	private void startGame() {
		Intent i;
		if(isXLargeScreen(CasinoGamesActivity.this))
			i = new Intent(this, Poker_l.class);
		else
			i = new Intent(this, Poker.class);

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// extra_mode 1 sets this launch apart from free play, which sends no mode extra.
		i.putExtra("extra_mode", 1);
		startActivity(i);
	}
	
	private void showContinueDialog() {
		showDialog(0);
	}
	

	
	private void initViews() {
		
	
		if (AppSettings.isNameEdited(this)) {
			((TextView)findViewById(R.id.name_setting)).setText(" ");
		}
		
		topBg = findViewById(R.id.top_bg);
		splashLayout = findViewById(R.id.splash_layout);	
		
		bindButtons();
	}
	
	private void showOurApps() {
		new AlertDialog.Builder(this)
				.setItems(R.array.app_text_arr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String url = getResources().getStringArray(R.array.app_url_arr)[which];
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.show();
	}
	
	/*
	 * The back key closes an open rank dialog before leaving the activity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					&& RankDialog.dismissExisting(this)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/** Called when the activity is first created. */
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Orientation is requested before setContentView, so the layout is inflated for landscape.
        if (isXLargeScreen(this))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.main);
        
        Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
        
        // Settings are loaded before Poker.initCardResources and Poker.migrateRankingPrefs run with this context.
        AppSettings.initDefaults(this);
        Poker.initCardResources(this);
        
        // Bind volume control button
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		Poker.migrateRankingPrefs(this);

		// This must follow setContentView, or every findViewById in initViews returns null.
		initViews();
		
		bannerAds = new AdRotator(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_top, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent i;
			if(isXLargeScreen(CasinoGamesActivity.this))
				i = new Intent(this, AppSettings_l.class);
			else
				i = new Intent(this, AppSettings.class);
			startActivity(i);
			return true;
		case R.id.menu_exit:
		// The toolbar's up arrow behaves exactly like Exit.
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_our_apps:
			showOurApps();
			return true;
		}
		// Returning false lets other handlers process items not listed here.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A NullPointerException from release is swallowed so teardown still reaches the banner
		// ads.
		try {
			SoundManager.release();
		} catch (NullPointerException e) {
			
		}
		soundManager = null;
		
		if (bannerAds != null)
			bannerAds.stopAds();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (bannerAds != null)
			bannerAds.pauseAds();
		
		// Dialog 0 and any rank dialog are removed on pause, so they are rebuilt after resume
		// rather than restored.
		removeDialog(0);
		RankDialog.dismiss(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the first resume of this instance, while the field is still null, creates the
		// SoundManager and plays the splash fade. Later resumes just hide a splash still attached
		// to top_bg.
		if (soundManager == null) {
			soundManager = new SoundManager(this);
			
			splashLayout.setVisibility(View.VISIBLE);
			
			Animation a = AnimationUtils.loadAnimation(this, R.anim.splash_fade_out);
			a.setAnimationListener(splashAnimationListener);
			splashLayout.startAnimation(a);
		} else {
			if (topBg.indexOfChild(splashLayout) != -1)
				hideSplash();
		}
		
		if (bannerAds != null)
			bannerAds.resumeAds();
		
		SoundManager.initVolume(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This entry is written to the saved state before the superclass saves its own.
		outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Banner ads are torn down on every stop, before super.onStop, not only on destroy.
		if (bannerAds != null)
			bannerAds.onDestroy();

		super.onStop();
	}
}
