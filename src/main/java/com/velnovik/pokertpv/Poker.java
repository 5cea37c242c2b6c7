/*
 * Runs a video poker game with a joker and a double-up round on one Android screen, in a normal
 * mode and a one-hour time trial. A background thread keeps shuffling the idle side of a two-sided
 * deck until a 33 ms timer releases it, then posts a message so tick() advances a state machine by
 * one step on the UI thread. The states run through bet, deal and hold, draw, double-up, collect,
 * bust and game over. Credit and winnings are kept next to hex check strings and reset to defaults
 * when the two disagree. Progress, time-trial snapshots and a 30-entry ranking list are stored
 * through AppSettings, with time-trial scores paired with an MD5-based hash that is checked when
 * read back.
 */
package com.velnovik.pokertpv;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ビデオポーカーのメインActivity。
 * 状態機械・役判定・ダブルアップ・タイムトライアルとランキング保存を扱う。
 */
public class Poker extends AppCompatActivity implements DialogInterface.OnDismissListener {

	/** カード画像リソース初期化済みフラグ（プロセス1回のみ） */
	private static boolean cardResourcesReady;

	/** 不正ツール検知結果（検知時 8） */
	private static int cheatFlag;

	/** ランクごとのビット値（ジョーカーは全ビット） */
	static final int[] rankBits = {8193, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 16383};

	/** 起動時モード（0=NORMAL / 1=TIME TRIAL） */
	private int mode;

	/**
	 * Five rows for wagers of 1 to 5 coins and one column per handRank minus 1; loadResources
	 * multiplies every entry by 4, and readers shift right by 2 to get coins.
	 */
	private int[][] payTable;
	private String[] handNames;
	/**
	 * Per-difficulty joker limit read by prepareDeck; a negative entry means no joker is inserted.
	 */
	private int[] jokerRange;
	private TextView handNameText, handOddsText, tryCountText, nextPayText;
	private TextView collectCoinText, coinWagerText, coinWinText;
	private TextView coinPaidText, coinCreditText;

	private TextView messageText0, messageText1, messageText2, messageText3;
	private LinearLayout messageText4, messageText5, buttonBlock;
	private LinearLayout messageBlock;
	private LinearLayout buttonStep1, buttonStep2, buttonStep3;
	private LinearLayout mainLayout, doubleUpPane;
	private FrameLayout mainFrame;
	private OddsView oddsView;

	private PlayButton bet1Button, maxBetButton, dealButton, drawButton;
	private PlayButton collectButton, doubleButton;
	private CardButton[] cardButtons = new CardButton[5];

	private Animation startPlayAnim, lowWinAnim, bigWinAnim, menuFadeAnim;
	private Timer timer;
	/**
	 * Set by the game thread before it starts shuffling and cleared by the timer task; together
	 * they pace frames at the timer's rate.
	 */
	private boolean awaitingFrame = false;
	/**
	 * Read by the game thread and the shuffle loop; onPause clears it to stop both, and onResume
	 * sets it before starting a new thread.
	 */
	private boolean running = false;

	/**
	 * Frame counter from 0 to 255 advanced by the timer and passed to OddsView.blink and to each
	 * card's onIndexChanged.
	 */
	private int frameTick = 0;
	// タイマーが awaitingFrame を落とすたびに1フレーム分の処理をUIスレッドへ依頼する
	private Runnable gameLoop = new Runnable() {
		@Override
		public void run() {
			// Each pass shuffles until the timer clears awaitingFrame, about every 33 ms, then
			// posts message 99 so tick() runs once on the UI thread. onPause clears running, which
			// ends the thread; onResume starts a new one.
			while (running) {
				runShuffleLoop();
				// Checked again after the shuffle loop so no frame is posted once onPause has
				// cleared running.
				if (running) handler.sendEmptyMessage(99);
			}
		}
	};
	private Handler handler;
	private Thread gameThread;

	// --- デッキ ---
	private int deckSide = 0;
	/**
	 * Two deck sides of 53 slots. Slots 0 to 51 hold card codes with the suit bit in the high
	 * nibble and the rank (0 to 12) in the low nibble, and slot 52 parks the card the joker
	 * replaced. deckSide is the side in use while the game thread shuffles the other.
	 */
	private final int[][] deck = new int[2][53];
	/**
	 * Position of the joker on the current side; 52 means none was inserted, which makes
	 * restoreJokerSlot do nothing.
	 */
	private int jokerIndex = 52;

	// --- ゲーム内部状態 ---
	private int credit = 400;
	/**
	 * Credit is held in units of 4 (400 = 100 coins). This is the hex of credit plus 43981; tick()
	 * resets credit to 400 when they disagree, so every write to credit must update it too.
	 */
	private String creditHash = "abcd";
	/**
	 * Coins wagered on the current hand, 1 to 5 once the bet is set; it is also the payTable row
	 * plus 1.
	 */
	private int coinWager = 0;
	/**
	 * Coins won and not yet collected. winHash is its hex check, and a mismatch drops coinWin to 1
	 * in the double-up result and collect steps.
	 */
	private int coinWin = 0;
	private String winHash = "abcd";
	/**
	 * Coins moved into credit so far during collection; onStop pays out whatever remains of
	 * coinWin minus coinPaid.
	 */
	private int coinPaid = 0;
	/**
	 * Double-up try number shown on screen; it restarts at 1 with each bet and rises by one per
	 * double-up win.
	 */
	private int tryCount = 0;
	/**
	 * Highest tryCount reached at a double-up win; it is saved as the combo and used for ranking.
	 */
	private int maxCombo = 0;
	/**
	 * Values handled by updateGameLogic: 0 bet, 1 deal and hold, 3 draw, 5 double-up choice and
	 * deal, 6 double-up play, 8 double-up result, 10 bust, 11 collect, 12 game over.
	 */
	private int state = 0;
	/**
	 * Set by computeHandRank, from 0 to 11. Values below 2 end the hand as a bust, and 2 or higher
	 * index payTable.
	 */
	private int handRank = 0;
	/**
	 * Per-rank count of matching card pairs; evaluateHand zeroes it before each computeHandRank.
	 */
	private int[] rankCounts = new int[13];

	/**
	 * Step counters shared by every state handler. phase is the sub-step, waitTicks is a per-tick
	 * countdown and cardIndex is the next card slot, and each state change resets them as its
	 * target needs.
	 */
	private int cardIndex = 0;
	private int phase = 0;
	private int waitTicks = 0;
	/**
	 * Bet chosen by the player; stateBetStart steps coinWager toward it.
	 */
	private int pendingBet = 0;
	/**
	 * Hold flags shifted in one bit per card each tick; only the low 5 bits, from the latest pass,
	 * are compared.
	 */
	private int heldBits = 0;
	/**
	 * Positions of the shown double-up card and of the card the player held against it.
	 */
	private int dealerIndex = 0;
	private int playerIndex = 0;
	/**
	 * Reveal counter in stateDoubleUpPlay, running from 1 to 5.
	 */
	private int drawStep = 0;
	/**
	 * True when the shown double-up card is the joker; the win is lost at once and the player
	 * picks nothing.
	 */
	private boolean jokerShown = false;
	private boolean avoidHighest = false;
	/**
	 * -1 for a loss, 0 for a tie and 1 for a win, set in stateDoubleUpResult phase 0.
	 */
	private int doubleUpResult = 0;

	/**
	 * Indexed by the shown card's rank (0 to 12, or 13 for the joker). A different player rank
	 * inside {low, high} loses. Example: shown rank 5 gives {1, 5}, so ranks 1 to 4 lose while
	 * ranks 0 and 6 to 13 win.
	 */
	private final int[][] rankRange = {{0, 12}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 8},
			{1, 9}, {1, 10}, {1, 11}, {1, 12}, {0, 12}};

	private Toolbar toolbar;

	// TIME TRIAL：開始時刻、経過時間、残り時間
	private long startTimeMs = 0L;
	private long elapsedMs;
	/**
	 * Time-trial milliseconds left, from 0 to 3600000; onResume rebuilds startTimeMs from it so
	 * the clock stops while paused.
	 */
	private long remainingMs = 3600000L;
	private int minutesLeft, secondsLeft;
	private String minuteText, secondText, scratchText, savedRankHash;
	private TextView timeLeftText;

	/**
	 * Credit in units of 4, captured for ranking at game over, with rankCombo as the combo;
	 * savedRankHash holds their hash.
	 */
	private int rankCredit = 0;
	private int rankCombo = 0;

	/**
	 * Press counters indexed by PlayButton.btnId. The states use 0 = bet one, 1 = max bet, 2 =
	 * deal, 3 = draw, 4 = collect, 5 = double up. Each count is consumed by zeroing it, and
	 * resetButtonPresses drops leftovers at every bet start.
	 */
	private int[] buttonPressed = new int[6];

	/** ボタンのクリックイベントリスナー */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only counts presses; the state handlers read and zero the count during the UI-thread
			// tick.
			buttonPressed[((PlayButton) v).btnId]++;
		}
	};

	private final int[] cardIdRes = {R.id.card_0, R.id.card_1,
			R.id.card_2, R.id.card_3, R.id.card_4};

	// ストレート判定用マスク
	private final int[] straightMasks = {15903, 63, 127, 255, 511, 1022, 2044, 4088, 8176, 16352, 16320, 16256,
			16128, 16383};

	// 役参照用（行：ペア数+最大重複数、列：J以上のペア有無、3列目：ストレート/フラッシュ判定を続けるか）
	private final int[][] handTable = {{0, 0, 0}, {0, 0, 0}, {1, 2, 0}, {3, 3, 0},
			{0, 0, 0}, {1, 2, 1}, {4, 4, 0}, {7, 7, 0}, {4, 4, 1},
			{7, 7, 1}, {0, 0, 0}, {0, 0, 0}, {8, 8, 0}, {8, 8, 1},
			{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
			{0, 0, 0}, {10, 10, 0}};

	private void startGameThread() {
		gameThread = new Thread(gameLoop);
		gameThread.start();
	}

	private void loadAnimations() {
		startPlayAnim = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.start_play);
		lowWinAnim = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.you_win);
		bigWinAnim = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.congratu);
		menuFadeAnim = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.menu_fade_in);
	}

	/**
	 * Outside time trial the countdown layout is removed from mainLayout; startTimeMs set here is
	 * recomputed in onResume.
	 */
	private void setupTimer() {
		if (mode != 1) {
			LinearLayout timetrialLayout = findViewById(R.id.timetrial_layout);
			mainLayout.removeView(timetrialLayout);
		}

		startTimeMs = System.currentTimeMillis();
		timeLeftText = findViewById(R.id.time_left);
	}

	/**
	 * Shown through showDialog(0) at game over in normal mode. OK refills credit to 400 units and
	 * its hash, which lets stateGameOver return to betting, and the other button closes the
	 * activity. The dialog is not cancelable, so one of the buttons must be pressed.
	 */
	private Dialog buildAddCreditDialog() {
		int icon = R.drawable.ic_dialog_menu_generic;
		return new AlertDialog.Builder(this).setIcon(icon)
				.setTitle(R.string.label_add_credit)
				.setPositiveButton(R.string.alert_ok_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SoundManager.playSound(Poker.this, 1);
								credit = 400;
								creditHash = Integer.toHexString(credit
										+ 43981);
							}
						})
				.setNegativeButton(R.string.alert_exit_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SoundManager.playSound(Poker.this, 1);
								exitGame();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Used for a time-trial score of zero; OK clears the ranking snapshot keys and closes the
	 * activity.
	 */
	private Dialog buildNoEntryDialog() {
		int icon = android.R.drawable.ic_dialog_alert;
		return new AlertDialog.Builder(this).setIcon(icon)
				.setTitle(R.string.label_no_entry)// ランクイン対象外です。
				.setPositiveButton(R.string.alert_ok_text,// ok→終了
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SoundManager.playSound(Poker.this, 1);
								clearRankingPrefs(Poker.this);// プリファレンスクリア
								exitGame();
							}
						}).setCancelable(false).show();
	}

	private void showNoEntryDialog() {
		showDialog(3);
	}

	private void exitGame() {
		finish();
	}

	/**
	 * Shown when the final score is not above the saved best ranking_credit. Closing submits the
	 * score, opens the ranking view, adds the score to the list and exits, while confirming
	 * discards the snapshot and exits.
	 */
	private void buildLowScoreDialog() {
		(new RankDialog(this, R.string.label_low_score_entry_l, rankCredit >> 2,
				rankCombo, R.string.label_low_score_entry, true, new RankDialog.RankDialogListener() {
					@Override
					public void onRetry() {
					}

					@Override
					public void onConfirm() {
						SoundManager.playSound(Poker.this, 1);
						clearRankingPrefs(Poker.this);
						exitGame();
					}

					@Override
					public void onClose() {
						SoundManager.playSound(Poker.this, 1);
						submitRankingIfValid();
						checkRankingEntry();
						saveRankingEntry(Poker.this, rankCredit >> 2, rankCombo);
						exitGame();
					}
				})).show(mainFrame, true, false);
	}

	private void showLowScoreDialog() {
		buildLowScoreDialog();
	}

	/**
	 * Same listener flow as the low-score dialog, with the entry labels, for a score above the
	 * saved best.
	 */
	private void buildRankEntryDialog() {
		(new RankDialog(this, R.string.label_ranking_entry_l, rankCredit >> 2,
				rankCombo, R.string.label_ranking_entry, true, new RankDialog.RankDialogListener() {
					@Override
					public void onRetry() {
					}

					@Override
					public void onConfirm() {
						SoundManager.playSound(Poker.this, 1);
						clearRankingPrefs(Poker.this);
						exitGame();
					}

					@Override
					public void onClose() {
						SoundManager.playSound(Poker.this, 1);
						submitRankingIfValid();
						checkRankingEntry();
						saveRankingEntry(Poker.this, rankCredit >> 2, rankCombo);
						exitGame();
					}
				})).show(mainFrame, true, false);
	}

	private void initCardButtons() {
		for (int i = 0; i < cardButtons.length; i++) {
			cardButtons[i] = findViewById(cardIdRes[i]);
			cardButtons[i].initView();
		}
	}

	/**
	 * Credit is shown shifted right by 2 because it is held in units of 4.
	 */
	private void updateCoinViews() {
		coinWagerText.setText(String.valueOf(coinWager));
		coinWinText.setText(String.valueOf(coinWin));
		coinPaidText.setText(String.valueOf(coinPaid));
		coinCreditText.setText(String.valueOf(credit >> 2));
	}

	/**
	 * Needs coinWager and handRank of at least 1, since both index payTable; it is called only
	 * during the double-up, after a hand of rank 2 or higher.
	 */
	private void updateHandInfo() {
		loadResources();
		if (handRank > 0)
			handNameText.setText(handNames[handRank - 1]);
		handOddsText.setText(String
				.valueOf(payTable[coinWager - 1][handRank - 1] >> 2));
		collectCoinText.setText(String.valueOf(coinWin));
		tryCountText.setText(String.valueOf(tryCount));
		// The next-pay preview doubles coinWin and shows 999999999 once doubling would pass that,
		// matching the cap in stateDoubleUpResult. Example: 250 shows 500.
		if (coinWin < 499999999)
			nextPayText.setText(String.valueOf(coinWin * 2));
		else
			nextPayText.setText(String.valueOf(999999999));
	}

	private void updateTimeText() {
		if (mode != 1)
			return;
		// Example: 125000 ms gives 2 minutes and 5 seconds, and prefixing "0" then keeping the
		// last two characters prints "02:05".
		minutesLeft = (int) (remainingMs / 60000);
		secondsLeft = (int) ((remainingMs - (minutesLeft * 60 * 1000)) / 1000);
		scratchText = "0" + String.valueOf(minutesLeft);
		minuteText = scratchText.substring(scratchText.length() - 2, scratchText
				.length());
		scratchText = "0" + String.valueOf(secondsLeft);
		secondText = scratchText.substring(scratchText.length() - 2, scratchText
				.length());
		timeLeftText.setText(minuteText + ":" + secondText);
	}

	private void updateRemainingTime() {
		if (mode != 1)
			return;

		// Elapsed time is measured from startTimeMs, so shifting that start shifts the countdown.
		// The result is clamped at 0, which stateBetStart and stateBust treat as time over.
		elapsedMs = System.currentTimeMillis() - startTimeMs;
		remainingMs = 3600000L - elapsedMs;
		if (remainingMs < 0)
			remainingMs = 0;
	}

	/**
	 * Runs one step of the current state, then the odds and card animations and the clock; states
	 * not listed do nothing.
	 */
	private void updateGameLogic() {
		switch (state) {
		case 0:
			stateBetStart();
			break;
		case 1:
			stateDealHand();
			break;
		case 3:
			stateDrawHeld();
			break;
		case 5:
			stateDoubleUp();
			break;
		case 6:
			stateDoubleUpPlay();
			break;
		case 8:
			stateDoubleUpResult();
			break;
		case 10:
			stateBust();
			break;
		case 11:
			stateCollect();
			break;
		case 12:
			stateGameOver();
			break;
		default:
			break;
		}

		oddsView.blink(frameTick);

		for (int i = 0; i < 5; i++) {
			cardButtons[i].onIndexChanged(frameTick);
		}
		updateRemainingTime();
		updateTimeText();
	}

	/**
	 * Called by the handler once per frame; the credit check runs first so no state step sees a
	 * credit that disagrees with creditHash.
	 */
	private void tick() {
		// クレジットの改ざんチェック、不一致なら初期値に戻す
		if (!creditHash.equals(Integer.toHexString(credit
				+ 43981)))
			credit = 400;

		updateGameLogic();
	}

	/** ジョーカー差し替え前のカードを元の位置に戻す */
	private void restoreJokerSlot() {
		// Puts back the card that prepareDeck moved to slot 52, so the side again holds each of
		// the 52 codes before it is shuffled or reused.
		if (jokerIndex != 52) {
			deck[deckSide][jokerIndex] = deck[deckSide][52];
		}
	}

	/** 次に使う側のデッキを少しずつ混ぜる */
	private synchronized void shuffleOnce() {
		// Works on the side not being dealt from, locked against prepareDeck. The first slot is
		// picked from 0 to 9, the positions a deal and draw read, and swapped with any of 0 to 51.
		int side = deckSide ^ 1;
		int from = (int) (Math.random() * 10.0);
		int to = (int) (Math.random() * 52.0);
		int swap = deck[side][from];
		deck[side][from] = deck[side][to];
		deck[side][to] = swap;
	}

	private void updateRankHash() {
		// The hash uses coins (rankCredit shifted right by 2) and the current cheatFlag.
		savedRankHash = computeRankHash(rankCredit >> 2, rankCombo, cheatFlag);
	}

	private void stateBetStart() {
		// In time trial with no time left and no bet pending, this goes straight to bust, which
		// then reaches game over.
		if (mode == 1 && remainingMs == 0L && pendingBet == 0) {
			state = 10;
			phase = 0;
			cardIndex = 0;
			waitTicks = 0;
			pendingBet = 0;
			return;
		}
		if (phase == 0) {
			buttonBlock.removeAllViews();
			buttonBlock.addView(buttonStep1);// ボタンレイアウトロード
			// ボタン表示、アニメーション設定
			dealButton.setTextColor(getResources().getColor(
					R.color.button_text_disable));
			dealButton.setClickable(false);
			bet1Button.setTextColor(getResources().getColor(
					R.color.button_text_enable));
			bet1Button.setClickable(true);
			maxBetButton.setTextColor(getResources().getColor(
					R.color.button_text_enable));
			maxBetButton.setClickable(true);
			// BET開始メッセージ表示
			messageBlock.removeAllViews();
			messageBlock.addView(messageText1);
			messageText1.startAnimation(startPlayAnim);// BET START アニメーション

			// Clears presses left over from earlier states so they cannot place a bet; tryCount
			// restarts at 1 for the next double-up.
			resetButtonPresses();
			pendingBet = 0;
			coinWager = 0;
			coinWin = 0;
			winHash = Integer.toHexString(0 + 43981);
			coinPaid = 0;
			tryCount = 1;
			System.gc();
			phase++;
			cardIndex = 0;
			waitTicks = 0;
		} else if (phase == 1) {
			if (buttonPressed[0] > 0) {// ベットを1枚ずつ増やす
				buttonPressed[0] = 0;
				dealButton.setTextColor(getResources().getColor(
						R.color.button_text_enable));
				dealButton.setClickable(true);
				if ((credit >> 2) > 0) {
					pendingBet++;
					// Bet one cycles from 1 up to 5 or the coins held, whichever is lower, and
					// then back to 1. Example: with 3 coins, presses give 1, 2, 3, 1.
					if (pendingBet > (credit >> 2) || pendingBet > 5)
						pendingBet = 1;
					waitTicks = 0;
				}
				toolbar.startAnimation(menuFadeAnim);
			}
			if (buttonPressed[1] > 0) {// 最大ベットで開始
				buttonPressed[1] = 0;
				if ((credit >> 2) > 0) {
					buttonBlock.removeAllViews();
					// Max bet is the coins held, capped at 5; phase 2 waits until coinWager has
					// stepped up to it.
					pendingBet = (credit >> 2) >= 5 ? 5 : (credit >> 2);
					phase = 2;
					// The click plays only when no stepping will follow, since each step plays its
					// own sound.
					if (pendingBet == coinWager)
						SoundManager.playSound(this, 1);
					waitTicks = 0;
				}
				toolbar.startAnimation(menuFadeAnim);
			}
			if (buttonPressed[2] > 0) {// 現在のベットで開始
				buttonPressed[2] = 0;
				SoundManager.playSound(this, 1);
				phase = 2;
				toolbar.startAnimation(menuFadeAnim);
			}
			// cardIndex acts as a once-only flag here, so the cards turn face down and the
			// double-up pane hides only on the first bet step.
			if (cardIndex == 0 && pendingBet > 0) {// ベット開始時、カードを伏せて表示
				for (int i = 0; i < 5; i++)
					cardButtons[i].setCard(0, false, false,
							false, false);
				doubleUpPane.setVisibility(View.GONE);
				oddsView.setVisibility(View.VISIBLE);
				messageText1.clearAnimation();
				messageBlock.removeAllViews();// TextView回収
				toolbar.startAnimation(menuFadeAnim);
				cardIndex++;
			}
		}
		// Every three ticks coinWager moves one step up toward pendingBet, or drops straight to it.
		// Going from 0 to 3 shows 1, 2, 3 over about nine ticks.
		if (waitTicks == 0) {
			if (coinWager != pendingBet) {
				int next = pendingBet;
				if (coinWager < pendingBet)
					next = coinWager + 1;
				coinWager = next;
				oddsView.reset(next);
				updateCoinViewsWithDelta(coinWager);
				SoundManager.playSound(this, 9);
				waitTicks = 2;
			} else {
				SoundManager.playSilent(this, 9);
				waitTicks = 4;
			}
		} else
			waitTicks--;// oddsViewアニメーション用のカウントダウン
		if (coinWager == pendingBet && phase == 2) {
			phase = 3;
		}
		if (phase == 3) {// ベット確定後、デッキを切り替えて配る
			buttonBlock.removeAllViews();
			drawButton.setTextColor(getResources().getColor(
					R.color.button_text_disable));
			drawButton.setClickable(false);
			// Switches to the side the game thread was shuffling. For the deal the joker is
			// limited to positions below its joker_range entry (prepareDeck).
			deckSide ^= 1;
			prepareDeck(true);
			// Deducts the wager in units of 4 and refreshes creditHash in the same expression.
			// Example: 400 units with a 3-coin bet leaves 388 (97 coins).
			creditHash = Integer.toHexString((credit -= coinWager << 2) + 43981);
			pendingBet = 0;
			updateCoinViews();
			state = 1;
			phase = 0;
			cardIndex = 0;
			// A waitTicks of 7 delays the first card of stateDealHand by seven ticks.
			waitTicks = 7;
		}
	}

	/**
	 * Phase 0 deals positions 0 to 4 face up, one per seven ticks. Phase 1 scores the dealt hand
	 * without payout and enables holds, phase 2 tracks holds until DRAW, and phase 3 turns unheld
	 * cards face down one per two ticks before state 3 takes over.
	 */
	private void stateDealHand() {
		int wait;
		if (phase == 0) {
			if (waitTicks != 0) {
				// Pause countdown; once the fifth card's wait runs out, phase 1 begins.
				if (--waitTicks != 0 || cardIndex != 5)
					return;
				phase++;
				cardIndex = 0;
				return;
			}
			cardButtons[cardIndex].setCard(deck[deckSide][cardIndex], false, false, false, false);
			SoundManager.playSound(this, cardIndex + 2);
			cardIndex++;
			wait = 7;
		} else {
			if (phase == 1) {
				// Holds are enabled only after every card flip animation has ended.
				if (anyCardAnimating())
					return;
				buttonBlock.addView(buttonStep2);// ボタンレイアウトロード
				drawButton.setTextColor(getResources().getColor(
						R.color.button_text_enable));
				drawButton.setClickable(true);
				for (int i = 0; i < 5; i++) {
					cardButtons[i].setState(true, 0, false);
				}
				evaluateHand(false);
				oddsView.highlightHand(handRank, false);
				toolbar.startAnimation(menuFadeAnim);// ドローに入る前にMENUボタンを点灯
				heldBits = 0;
				phase++;
				cardIndex = 0;
				return;
			}
			if (phase == 2) {
				// Each pass shifts five fresh hold flags into heldBits; comparing the low five
				// bits with the last pass detects a change and flashes the menu.
				final int prevHeld = heldBits & 0x1f;
				for (int i = 0; i < 5; i++) {
					heldBits = heldBits << 1
							| (cardButtons[i].held ? 1 : 0);
				}
				if (prevHeld != (heldBits & 0x1f)) {
					toolbar.startAnimation(menuFadeAnim);
				}
				if (buttonPressed[3] > 0) {// DRAWボタン
					buttonPressed[3] = 0;
					buttonBlock.removeAllViews();
					for (int i = 0; i < 5; i++) {
						cardButtons[i].setState(false, 0, false);
					}
					SoundManager.playSound(this, 1);
					phase++;
					cardIndex = 0;
					waitTicks = 0;
					toolbar.startAnimation(menuFadeAnim);// CARD ANIMATION中はMENUボタンを消灯
				}
				return;
			}
			if (phase != 3)
				return;
			if (waitTicks == 0) {
				// ホールドしていないカードを1枚ずつ伏せる
				while (cardIndex < 5) {
					if (!cardButtons[cardIndex].held) {
						cardButtons[cardIndex++].setCard(0, false, true, false, false);
						break;
					}
					cardIndex++;
				}
				// A waitTicks of 1 leaves one idle tick between flips. After cardIndex reaches 5
				// and the wait runs out, state 3 starts at deck position 5 with a 12-tick delay.
				waitTicks = 1;
				return;
			}
			if (--waitTicks != 0 || cardIndex != 5)
				return;
			state = 3;
			phase = 0;
			cardIndex = 5;
			wait = 12;
		}
		waitTicks = wait;
	}

	/**
	 * Replacement cards come from deck positions 5 onward, in order, one per 12 ticks. Each
	 * replaced card is marked held so later passes skip it, and once all five are held the hand is
	 * scored with payout.
	 */
	private void stateDrawHeld() {
		if (phase == 0) {// 伏せたカードを1枚ずつ入れ替える
			if (!anyCardAnimating()) {
				if (waitTicks == 0) {
					for (int i = 0; i < 5; i++) {
						if (cardButtons[i].held)
							continue;
						cardButtons[i].setCard(deck[deckSide][cardIndex], false, false,
								false, false);
						cardButtons[i].held = true;
						SoundManager.playSound(this, cardIndex + 2 - 5);
						cardIndex++;
						break;
					}
					waitTicks = 12;
					return;
				}
				int heldCount = 0;
				// Counts only the leading held cards, so it reaches 5 only after every card has
				// been replaced or was held.
				while (heldCount < 5 && cardButtons[heldCount].held) {
					heldCount++;
				}
				if (--waitTicks == 0 && heldCount == 5) {
					phase++;
					cardIndex = 0;
				}
			}
		} else if (phase == 1) {
			if (!anyCardAnimating()) {
				evaluateHand(true);
				oddsView.highlightHand(handRank, true);
				updateCoinViews();
				// The joker's parked card is put back once the hand is scored, before this side is
				// shuffled again.
				restoreJokerSlot();
				toolbar.startAnimation(menuFadeAnim);
				phase++;
			}
		} else if (phase == 2) {
			// Ranks 0 and 1 pay nothing and end as a bust; rank 2 or higher offers collect or
			// double-up.
			if (handRank < 2) {
				state = 10;
			} else {
				state = 5;
				SoundManager.playSound(this, 12);
			}
			phase = 0;
		}
	}

	/**
	 * ダブルアップ選択画面を表示する
	 */
	private void updateDoubleUpView() {
		buttonBlock.removeAllViews();// ボタンレイアウト回収
		buttonBlock.addView(buttonStep3);// ボタンレイアウトロード
		messageBlock.removeAllViews();// TextView回収
		messageBlock.addView(messageText4);
		SoundManager.playSilent(this, 11);
	}

	/**
	 * ダブルアップ画面に切り替える
	 */
	private void showDoubleUpPane() {
		buttonBlock.removeAllViews();
		oddsView.setVisibility(View.GONE);
		doubleUpPane.setVisibility(View.VISIBLE);
		messageBlock.removeAllViews();// TextView回収
		messageBlock.addView(messageText5);
		// Each double-up deal uses the freshly shuffled side, with the joker allowed anywhere from
		// 0 to 51.
		deckSide ^= 1; // ダブルアップでは別側のデッキを使う
		prepareDeck(false);
	}

	/**
	 * カードを1枚伏せて配る
	 */
	private void dealDoubleUpCard() {
		// A waitTicks of 1 makes stateDoubleUp phase 2 deal one card every second tick.
		cardButtons[cardIndex++].setCard(0, false, true, false,
				false);
		waitTicks = 1;
	}

	/**
	 * Phase 0 shows the collect and double-up buttons, phase 1 waits for a press, and phase 2
	 * deals five face-down cards and then enters state 6 with a 15-tick delay.
	 */
	private void stateDoubleUp() {
		if (phase == 0) {// 画面更新
			updateDoubleUpView();
			phase++;
			cardIndex = 0;
			waitTicks = 0;
		} else if (phase == 1) {
			if (buttonPressed[4] > 0) {// 払い出しへ
				buttonPressed[4] = 0;
				SoundManager.playSilent(this, 11);
				state = 11;
				phase = 0;
			}
			if (buttonPressed[5] > 0) {// ダブルアップへ
				buttonPressed[5] = 0;
				SoundManager.playSound(this, 1);
				updateHandInfo(); // 画面を更新
				showDoubleUpPane();
				phase++;
			}
		} else if (phase == 2) {// ダブルアップのカードを配る
			if (waitTicks == 0) {
				dealDoubleUpCard();
			} else if (--waitTicks == 0 && cardIndex == 5) {
				state = 6;
				phase = 0;
				cardIndex = 0;
				waitTicks = 15;
			}
		}
	}

	/**
	 * Double-up play. Phase 0 shows the card pickDealerIndex chose, phase 1 waits for the player to
	 * hold one other card, and phase 2 reveals the rest one per 11 ticks, moving to state 8 after
	 * drawStep reaches 5.
	 */
	private void stateDoubleUpPlay() {
		if (phase == 0) {
			if (!anyCardAnimating()) {
				// waitTicks counts down only while no card is animating, so the pause starts after
				// the last face-down deal finishes.
				if (--waitTicks > 0)
					return;
				dealerIndex = pickDealerIndex();
				jokerShown = false;
				// A shown joker ends the round: coinWin drops to 0 at once and no other card is
				// made selectable.
				if ((deck[deckSide][dealerIndex] & 0xf) == 13) {
					jokerShown = true;
					coinWin = 0;
					winHash = Integer.toHexString(43981 + 0);
				}
				for (int i = 0; i < 5; i++) {
					if (i == dealerIndex) {
						cardButtons[i].setState(false, 1, false);
						cardButtons[i].setCard(deck[deckSide][i], false, false,
								true, false);
						SoundManager.playSound(this, 16);
					} else if (!jokerShown) {
						cardButtons[i].setState(true, 2, true);
					}
				}
				cardIndex = 0;
				drawStep = 1;
				phase++;
			}
		} else {
			int wait;
			if (phase == 1) {
				if (!jokerShown) {
					for (int i = 0; i < 5; i++) {
						// Waits for the player to hold a card other than the shown one. Until then
						// each tick resets waitTicks, so phase 2 starts with 14 (or 22 after a
						// joker).
						if (i != dealerIndex && cardButtons[i].held) {
							playerIndex = i;
							phase++;
						}
					}
					wait = 14;
				} else {
					phase++;
					wait = 22;
				}
			} else {
				if (phase != 2)
					return;
				if (waitTicks != 0) {
					if (--waitTicks == 0 && drawStep == 5) {
						restoreJokerSlot();
						state = 8;
						phase = 0;
						cardIndex = 0;
						waitTicks = 0;
					}
					return;
				}
				// Steps before 4, and every step after a shown joker, reveal the next card not
				// held; step 4 reveals the player's card instead.
				if (jokerShown || drawStep != 4) {
					while (cardIndex < 5) {
						if (!cardButtons[cardIndex].held) {
							cardButtons[cardIndex].setCard(deck[deckSide][cardIndex], false, false,
									false, false);
							cardIndex++;
							break;
						}
						cardIndex++;
					}
				} else {
					cardButtons[playerIndex].setCard(deck[deckSide][playerIndex], false, false,
							true, false);
					int dealerRank = cardButtons[dealerIndex].code & 0xf;
					int playerRank = cardButtons[playerIndex].code & 0xf;
					// A loss is applied as soon as the player's card shows, using the same
					// rankRange test that stateDoubleUpResult repeats.
					if (playerRank != dealerRank && rankRange[dealerRank][0] <= playerRank
							&& rankRange[dealerRank][1] >= playerRank) {
						coinWin = 0;
						winHash = Integer.toHexString(0 + 43981);
					}
				}
				SoundManager.playSound(this, drawStep + 1);
				drawStep++;
				wait = 11;
			}
			waitTicks = wait;
		}
	}

	/**
	 * Double-up result. 0 (same rank) deals again with coinWin unchanged. -1 is a loss. 1 is
	 * a win: coinWin doubles, capped at 999999999, and tryCount rises. When the joker is shown,
	 * playerRank is forced to 1, which lies inside {0, 12}.
	 */
	private void stateDoubleUpResult() {
		if (phase == 0) {
			final int dealerRank = cardButtons[dealerIndex].code & 0xf;
			final int playerRank = (!jokerShown) ? cardButtons[playerIndex].code & 0xf : 1;
			if (playerRank == dealerRank) {
				doubleUpResult = 0;
				SoundManager.playSound(this, 15);
			} else if (rankRange[dealerRank][0] <= playerRank
					&& rankRange[dealerRank][1] >= playerRank) {
				doubleUpResult = -1;
				coinWin = 0;
				winHash = Integer.toHexString(0 + 43981);
			} else {
				// A coinWin that no longer matches winHash is reset to 1 before doubling, so the
				// win becomes 2.
				if (!winHash.equals(Integer.toHexString(coinWin + 43981)))
					coinWin = 1;
				doubleUpResult = 1;
				avoidHighest = false;
				// maxCombo takes tryCount before it rises. Example: a first win records 1 and
				// tryCount becomes 2.
				if (tryCount > maxCombo)
					maxCombo = tryCount;
				coinWin = coinWin < 499999999 ? coinWin * 2 : 999999999;
				winHash = Integer.toHexString(coinWin + 43981);
				tryCount++;
				SoundManager.playSound(this, 8);
			}
			// Shown ranks whose range reaches 10 or more (0, 10, 11, 12, 13) set avoidHighest for
			// the next pickDealerIndex.
			if (rankRange[dealerRank][1] >= 10)
				avoidHighest = true;
			updateHandInfo();
			updateCoinViews();
			phase++;
		} else if (phase == 1) {
			phase++;
		} else if (phase == 2) {
			phase = 0;
			cardIndex = 0;
			if (doubleUpResult == 0) {// 引き分けはそのままもう一度配り直す
				// A tie switches to a newly shuffled side and redeals through stateDoubleUp phase
				// 2 after 12 ticks.
				deckSide ^= 1;
				prepareDeck(false);
				state = 5;
				phase = 2;
				waitTicks = 12;
				return;
			}
			if (doubleUpResult > 0) {// 勝った場合は続けてダブルアップするかの画面へ
				state = 5;
				return;
			}
			state = 10;
		}
	}

	/**
	 * Returns to betting while coins remain and, in time trial, time remains. Otherwise it shows
	 * the game-over message, disables both bet buttons and enters state 12.
	 */
	private void stateBust() {
		SoundManager.playSound(this, 7);
		if ((credit >> 2) > 0 && (mode != 1 || remainingMs != 0L)) {
			state = 0;
		} else {
			messageText1.clearAnimation();
			messageBlock.removeAllViews();
			messageBlock.addView(messageText0);
			bet1Button.setTextColor(getResources().getColor(
					R.color.button_text_disable));
			bet1Button.setClickable(false);
			maxBetButton.setTextColor(getResources().getColor(
					R.color.button_text_disable));
			maxBetButton.setClickable(false);
			state = 12;
		}
		phase = 0;
		cardIndex = 0;
	}

	/**
	 * Phase 0 shows the win message, phase 1 pays one coin per tick, and phase 2 clears the
	 * animations and returns to betting.
	 */
	private void stateCollect() {
		if (phase == 0) {
			buttonBlock.removeAllViews();
			messageBlock.removeAllViews();
			TextView view;
			Animation animation;
			// Wins below 500 coins get the smaller message and animation.
			if (coinWin < 500) {
				messageBlock.addView(messageText2);
				view = messageText2;
				animation = lowWinAnim;
			} else {
				messageBlock.addView(messageText3);
				view = messageText3;
				animation = bigWinAnim;
			}
			view.startAnimation(animation);
			SoundManager.playSilent(this, 11);
			waitTicks = 0;
		} else {
			if (phase != 1) {
				if (phase == 2) {
					messageText2.clearAnimation();
					messageText3.clearAnimation();
					state = 0;
					phase = 0;
					cardIndex = 0;
					waitTicks = 0;
				}
				return;
			}
			// waitTicks is 0 on entry, so the first pre-decrement gives -1 and payment starts at
			// once.
			if (--waitTicks > 0)
				return;
			if (!winHash.equals(Integer.toHexString(coinWin
					+ 43981)))
				coinWin = 1;
			if (coinWin > coinPaid) {
				// The sound plays on even values of coinPaid, alternating between 11 and 13.
				// Example: coins 0, 2 and 4 play 11, 13 and 11.
				if ((coinPaid & 1) == 0) {
					if ((coinPaid & 2) == 0)
						SoundManager.playSound(this, 11);
					else
						SoundManager.playSound(this, 13);
				}
				coinPaid++;
				// Each coin adds 4 units to credit, and creditHash is refreshed right after.
				if ((credit += 4) >> 2 > 999999999)
					credit = -294967300;
				creditHash = Integer.toHexString(credit
						+ 43981);
				updateCoinViews();
				return;
			}
		}
		// Shared exit: phase 0 moves to 1, and phase 1 moves to 2 once coinPaid has reached
		// coinWin.
		phase++;
	}

	private void stateGameOver() {
		if (phase == 0) {
			// Setting remainingMs to 0 and startTimeMs one hour back keeps updateRemainingTime at
			// 0 from here on.
			if (mode == 1) {
				openRankingList();
				remainingMs = 0L;
				startTimeMs = System.currentTimeMillis() - 3600000L;
			} else
				promptAddCredit();
			phase++;
		}
		// NORMAL + credit>0 → BET START へ復帰
		if (phase == 1 && mode == 0 && (credit >> 2) > 0) {
			updateCoinViews();
			state = 0;
			phase = 0;
			cardIndex = 0;
		}
	}

	/**
	 * Returns units of 4. Normal mode accepts any positive saved value, while time trial accepts
	 * the saved credit only when ttrial_rnd equals its hash computed with cheatFlag 0, and
	 * otherwise uses 100 coins.
	 */
	private int loadCredit(int kind) {
		int localCredit = 100;
		if (kind == 0) {
			int storedCredit = AppSettings.getIntPref(this,
					"normal_credit", 100);
			if (storedCredit > 0)
				localCredit = storedCredit;
		} else {
			int storedCredit = AppSettings.getIntPref(this,
					"ttrial_credit", 100);
			int storedCombo = AppSettings.getIntPref(this,
					"ttrial_combo", 0);
			String integrityHash = AppSettings.getStringPref(this,
					"ttrial_rnd", "0");// 保存データ改ざんチェック
			if (integrityHash.equals(computeRankHash(storedCredit,
					storedCombo, 0))) {
				localCredit = storedCredit;
			}
		}
		return (localCredit << 2);
	}

	/**
	 * Time trial accepts the saved combo when ttrial_rnd is "0" or matches the hash of the saved
	 * credit and combo; otherwise it uses 0.
	 */
	private int loadCombo(int kind) {
		int localCombo;
		if (kind == 0) {
			localCombo = AppSettings.getIntPref(this,
					"normal_combo", 0);
		} else {
			int storedCredit = AppSettings.getIntPref(this,
					"ttrial_credit", 100);
			int storedCombo = AppSettings.getIntPref(this,
					"ttrial_combo", 0);
			String integrityHash = AppSettings.getStringPref(this,
					"ttrial_rnd", "0");// 保存データ改ざんチェック
			if (integrityHash.equals("0")) {
				localCombo = storedCombo;
			} else if (computeRankHash(storedCredit, storedCombo, 0)
					.equals(integrityHash))
				localCombo = storedCombo;
			else
				localCombo = 0;
		}
		return localCombo;
	}

	/** 難易度に応じた範囲にジョーカーを差し込む */
	private synchronized void prepareDeck(boolean forDeal) {
		// A jokerLimit below 0 means no joker. For the deal the joker goes to a position below
		// jokerLimit, otherwise anywhere in 0 to 51, and the card it replaces is parked in slot 52. A
		// jokerLimit of 0 always puts it at position 0.
		int difficulty = Integer.parseInt(AppSettings
				.getDifficulty(getBaseContext()));
		// The difficulty string from settings is parsed and indexes jokerRange. Example: a limit
		// of 3 on a deal puts the joker at 0, 1 or 2.
		int jokerLimit = jokerRange[difficulty];
		if (jokerLimit < 0)
			jokerIndex = 52;
		else {
			int limit = !forDeal ? 52 : jokerLimit;
			jokerIndex = (int) (Math.random() * limit);
			// Writes into the current deckSide, so callers switch sides first.
			deck[deckSide][52] = deck[deckSide][jokerIndex];
			deck[deckSide][jokerIndex] = 253;
		}
	}

	private void resetButtonPresses() {
		for (int i = 0; i < 6; i++) {
			buttonPressed[i] = 0;
		}
	}

	/**
	 * ORs over every card rather than stopping at the first, so each card's isAnimating is called
	 * on every check.
	 */
	private boolean anyCardAnimating() {
		boolean animating = false;
		for (int i = 0; i < cardButtons.length; i++) {
			animating |= cardButtons[i].isAnimating();
		}
		return animating;
	}

	/** 役を判定し、必要なら配当を獲得コインに設定する */
	private void evaluateHand(boolean withPayout) {
		for (int i = 0; i < rankCounts.length; i++) {
			rankCounts[i] = 0;
		}
		computeHandRank();
		if (withPayout && handRank > 0) {
			winHash = Integer.toHexString((coinWin = payTable[coinWager - 1][handRank - 1] >> 2) + 43981);
		}
	}

	/**
	 * Writes the snapshot only if savedRankHash still matches; otherwise the reported score falls
	 * back to 400 units (100 coins).
	 */
	private void saveRankingSnapshot() {
		if (savedRankHash.equals(computeRankHash(rankCredit >> 2, rankCombo, cheatFlag))) {
			AppSettings.putIntPref(this, "save_ranking_credit", rankCredit >> 2);
			AppSettings.putIntPref(this, "save_ranking_combo", rankCombo);
			AppSettings.putIntPref(this, "save_ranking_betr", cheatFlag);
			AppSettings.putStringPref(this, "ttrial_rnd", savedRankHash);
		} else {
			rankCredit = 400;
		}
	}

	/**
	 * Only after verifyRankHash accepts the stored hash are ranking_credit and ranking_combo
	 * raised, each to the larger value. A mismatch clears the snapshot keys and returns false.
	 */
	private boolean submitRankingIfValid() {
		if (!verifyRankHash(rankCredit >> 2, rankCombo, cheatFlag))
			return false;
		int prevRank = AppSettings.getIntPref(this,
				"ranking_credit", 100);
		if ((rankCredit >> 2) > prevRank)
			AppSettings.putIntPref(this, "ranking_credit",
					(rankCredit >> 2));
		prevRank = AppSettings.getIntPref(this, "ranking_combo", 0);
		if (rankCombo > prevRank)
			AppSettings.putIntPref(this, "ranking_combo", rankCombo);

		return true;
	}

	/**
	 * Time trial reads the saved time left, defaulting to a full hour; normal mode returns 0,
	 * which it never counts down.
	 */
	private long loadTimeLimit(int kind) {
		long limit;
		if (kind == 1)
			limit = AppSettings.getLongPref(this,
					"ttrial_time", 3600000L);
		else
			limit = 0;
		return limit;
	}

	/**
	 * Shows credit minus the wager being stepped, because the wager is deducted only when betting
	 * ends. Example: 100 coins with 3 stepped shows 97.
	 */
	private void updateCoinViewsWithDelta(int wager) {
		coinWagerText.setText(String.valueOf(coinWager));
		coinWinText.setText(String.valueOf(coinWin));
		coinPaidText.setText(String.valueOf(coinPaid));
		coinCreditText.setText(String.valueOf((credit >> 2) - wager));
	}

	// 次のフレームまでデッキを混ぜ続ける
	private void runShuffleLoop() {
		// Makes one swap every 20 ms until the timer clears awaitingFrame or running goes false;
		// an interrupt is printed and the loop continues.
		awaitingFrame = true;
		while (awaitingFrame && running) {
			shuffleOnce();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ゲームスレッドからのメッセージをUIスレッドで処理する
	private void createHandler() {
		// Created in onResume on the UI thread, so the no-argument Handler runs handleMessage
		// there and tick() touches views on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 99)
					tick();
				else
					super.dispatchMessage(msg);
			}
		};
	}

	/**
	 * Fires every 33 ms. It advances frameTick and clears awaitingFrame only while the game
	 * thread's shuffle loop is waiting, so frames do not pile up.
	 */
	private void startTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (awaitingFrame) {
					// Masking with 0xff wraps frameTick from 255 back to 0.
					frameTick = (frameTick + 1) & 0xff;
					awaitingFrame = false;
				}
			}
		};

		// A new Timer is made on each onResume, and onPause cancels it.
		timer = new Timer();
		// タイマータスクをスケジュールに登録
		timer.schedule(task, 0, 33);
	}

	// デッキ初期化（上位4ビット：スート、下位4ビット：ランク）
	private void initDeck() {
		for (int i = 0; i < 52; i++) {
			// The suit bit (1 shifted by the suit) goes into the high nibble and the rank into the
			// low one. Example: i = 14 gives suit 1, rank 1 and code 33.
			deck[0][i] = deck[1][i] = ((1 << (i / 13)) << 4)
					| (i % 13);
		}
		// Slot 52 starts with the joker code, whose low nibble 13 selects the joker entry of
		// rankBits.
		deck[1][52] = 253;
		deck[0][52] = 253;
	}

	/**
	 * Returns true if any of the listed package names is installed.
	 */
	private boolean isRooted() {
		String[] suPackages = {"com.noshufou.android.su", "c0m.noshufou.android.su", "root.android.su"};
		for (int i = 0; i < suPackages.length; i++) {
			if (isPackageInstalled(suPackages[i]))
				return true;
		}
		return false;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = this.getPackageManager();
		try {
			pm.getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * Chooses the shown double-up card from a random position. With avoidHighest it steps forward
	 * past cards whose rank value equals the highest of the five, at most five steps. Without
	 * bias, landing on the highest sets avoidHighest for the next call.
	 */
	private int pickDealerIndex() {
		int steps = 0;
		// maxRankBits is the largest rankBits value among positions 0 to 4, so a joker, then an
		// ace, counts as highest.
		int maxRankBits = 0;
		for (int i = 0; i < 5; i++)
			if (maxRankBits < rankBits[deck[deckSide][i] & 0xf])
				maxRankBits = rankBits[deck[deckSide][i] & 0xf];
		int index = (int) (Math.random() * 5.0);
		if (avoidHighest) {
			while (steps < 5
					&& rankBits[deck[deckSide][index] & 0xf] >= maxRankBits) {
				index = (index + 1) % 5;
				steps++;
			}
		} else if (rankBits[deck[deckSide][index] & 0xf] >= maxRankBits) {
			avoidHighest = true;
		}
		return index;
	}

	/**
	 * Compares all ten card pairs by ANDing their rankBits. A joker's full mask matches any card,
	 * and ace bits match only an ace or the joker. Each match is counted under its rank, then row
	 * = maxCount + pairs picks the handTable row, and highPair picks the column.
	 */
	private void computeHandRank() {
		int maxCount = 0, pairs = 0, highPair = 0;
		for (int first = 0; first < 4; first++)
			for (int second = first + 1; second < 5; second++) {
				final int firstBits = rankBits[cardButtons[first].code & 0xf];
				final int match = rankBits[cardButtons[second].code & 0xf] & firstBits;
				if (match != 0) {
					for (int rank = 0; rank < rankBits.length - 1; rank++)
						if (match == rankBits[rank]) {// その組のカウント
							rankCounts[rank]++;
							if (rankCounts[rank] > maxCount)
								maxCount = rankCounts[rank];
							pairs++;
							// The 0x3c00 bits belong to ranks 10, 11, 12 and 0, so a match on any
							// of them sets highPair.
							highPair |= (match & 0x3c00) != 0 ? 1 : 0;
							break;
						}
				}
			}
		// Example rows: one pair gives row 2, two pairs row 3, three of one rank row 6, three plus
		// two row 7, four of one rank row 12 and five of one rank row 20. A joker with four
		// different ranks gives row 5, which scores as a pair.
		int row = maxCount + pairs;
		handRank = handTable[row][highPair];
		// Straights and flushes are tested only when handRank is 0, or when it is 1 or 2 from a
		// row whose third column is 1, so a stronger table result is never replaced.
		if (handRank <= 2 && (handRank <= 0 || handTable[row][2] != 0)) {
			int mask = 16383;
			for (int i = 0; i < 5; i++)
				mask &= straightMasks[cardButtons[i].code & 0xf];

			int straight = 0;
			// The low 14 bits of mask keep only bits that every card allows. straight is the shift
			// plus 1 at the first run of five set bits, so 10 means the run ends at bit 13.
			for (int shift = 0; shift < 10; shift++) {
				if ((mask & 0x1f) == 31) {
					straight = shift + 1;
					break;
				}
				mask >>>= 1;
			}
			// The joker's code keeps all four suit bits after masking with 0xf0, so it fits any
			// flush.
			int suitBits = 240;
			for (int i = 0; i < 5; i++)
				suitBits &= cardButtons[i].code & 0xf0;
			if (straight > 0) {
				handRank = 5;// ストレート
				if (suitBits <= 0)
					return;
				handRank = 9;// ストレートフラッシュ
				if (straight != 10)
					return;
				handRank = 11;
			} else if (suitBits > 0) {
				handRank = 6;// フラッシュ
			}
		}
	}

	public static void initCardResources(Context context) {
		// The static flag means the bitmaps load only once per process.
		if (!cardResourcesReady) {
			CardButton.loadCardBitmaps(context);
		}
		cardResourcesReady = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Mode and saved credit load before the time-trial snapshot check, and findViews runs
		// before setupTimer, which removes a view from mainLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poker);
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(""); // タイトル表示エリア
		}
		isRooted();

		// 不正ツールチェック
		cheatFlag = detectCheat();
		// 起動時モードを取得し credit/combo をモード別にロード
		mode = getIntent().getIntExtra("extra_mode", 0);
		credit = loadCredit(mode);
		maxCombo = loadCombo(mode);

		// 直前のランキング登録情報を読み込む
		int localCredit = AppSettings.getIntPref(this,
				"save_ranking_credit", 0);
		int comboThis = AppSettings.getIntPref(this,
				"save_ranking_combo", 0);
		// The snapshot keys are read and then cleared, so each snapshot serves one launch only.
		clearRankingPrefs(this);
		String storedHash = AppSettings.getStringPref(this, "ttrial_rnd",
				"0");
		// The snapshot counts only if ttrial_rnd matches its hash with cheatFlag 0; otherwise it
		// is treated as empty.
		if (!computeRankHash(localCredit, comboThis, 0).equals(storedHash)) {
			localCredit = 0;
			comboThis = 0;
		}

		long limit = loadTimeLimit(mode);
		remainingMs = limit;

		// A time trial opened with no time left starts a fresh hour at 100 coins when no snapshot
		// survives. Otherwise it reloads the snapshot with remainingMs 0, which leads through bust
		// to game over and the ranking dialogs.
		if (mode == 1 && limit == 0) {
			// 時間切れで起動した場合
			if (localCredit == 0) {
				credit = 400;
				remainingMs = 3600000L;
				maxCombo = 0;
			} else {
				credit = localCredit;
				credit = localCredit << 2;
				maxCombo = comboThis;
				remainingMs = 0;
			}
		}

		// creditHash is built after every branch has settled credit.
		creditHash = Integer.toHexString(credit + 43981);

		initDeck();
		findViews();
		loadResources();
		setupTimer();
		loadAnimations();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 0 and 3 match promptAddCredit and showNoEntryDialog; any other id gives null.
		switch (id) {
			case 0: {
				return buildAddCreditDialog();
			}
			case 3: {
				return buildNoEntryDialog();
			}
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// TIME TRIAL 終了後はメニュー操作を受け付けない
		if (mode == 1 && remainingMs == 0)
			return true;
		// Items are ignored but still reported as handled once a time trial has run out.
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
			case R.id.menu_exit: {
				finish();
				return true;
			}
			case R.id.menu_settings: {
				Intent intent = CasinoGamesActivity.isXLargeScreen(this) ? new Intent(this,
						AppSettings_l.class) : new Intent(this,
						AppSettings.class);
				startActivity(intent);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onPause() {
		// Clearing running ends the game thread's loops. The timer is cancelled and progress
		// saved, and onResume builds a new timer and thread.
		running = false;
		timer.cancel();
		timer.purge();

		saveProgress();

		super.onPause();
	}

	private void promptAddCredit() {
		SoundManager.playSound(this, 18);
		showDialog(0);
	}

	@Override
	public void onResume() {
		super.onResume();

		startTimer();
		// startTimeMs を「すでに消費した時間分だけ前にずらす」ことで remainingMs を維持
		startTimeMs = System.currentTimeMillis() - (3600000L - remainingMs);
		createHandler();
		SoundManager.ensureLoaded(this);
		updateTimeText();
		updateCoinViews();
		toolbar.startAnimation(menuFadeAnim);

		// running is set before the thread starts so its loop does not exit at once.
		running = true;
		startGameThread();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		// Pays any uncollected win whose hash checks out into credit and saves. In states 6 to 8
		// the win is halved, but never below coinPaid. Example: a coinWin of 100 during double-up
		// play with none paid adds 50 coins (200 units).
		super.onStop();
		// 未回収の獲得コインをクレジットに加算して保存する
		if (this.coinWin > coinPaid
				&& winHash.equals(Integer.toHexString(coinWin + 43981))) {
			// ダブルアップ中の終了は獲得を半分にする
			if (state >= 6 && state <= 8) {
				this.coinWin >>= 1;
				if (this.coinWin < coinPaid)
					this.coinWin = coinPaid;
				winHash = Integer.toHexString(coinWin + 43981);
			}
			credit += ((coinWin - coinPaid) << 2);
			coinPaid += (coinWin - coinPaid);
			if ((credit >> 2) > 999999999)
				credit = -294967300;
			creditHash = Integer.toHexString(credit + 43981);
			saveProgress();
		}
	}

	private void saveProgress() {
		// Normal mode saves coins and combo. Time trial also saves the time left and a hash that
		// includes cheatFlag, which loadCredit and onCreate check with cheatFlag 0.
		if (mode == 0) {
			AppSettings.putIntPref(this, "normal_credit", (credit >> 2));
			AppSettings.putIntPref(this, "normal_combo", maxCombo);
		} else {
			// TIME TRIAL：残り時間 + credit + combo + 整合ハッシュを保存
			AppSettings.putLongPref(this, "ttrial_time", remainingMs);
			AppSettings.putIntPref(this, "ttrial_credit", (credit >> 2));
			AppSettings.putIntPref(this, "ttrial_combo", maxCombo);
			AppSettings.putStringPref(this, "ttrial_rnd", computeRankHash(credit >> 2, maxCombo, cheatFlag));
		}
	}

	private void openRankingList() {
		// Takes the current credit and maxCombo as the score and writes the snapshot, then
		// compares coins with the saved best (default 100). A score of 0 or less gets the no-entry
		// dialog, a score up to the best gets the low-score dialog, and a higher score gets the
		// entry dialog.
		SoundManager.playSound(this, 18);
		int prevRank = AppSettings.getIntPref(this, "ranking_credit",
				100);

		rankCredit = credit;
		rankCombo = maxCombo;
		updateRankHash();
		saveRankingSnapshot();

		if ((rankCredit >> 2) <= prevRank) {
			if ((rankCredit >> 2) <= 0)
				showNoEntryDialog();
			else
				showLowScoreDialog();
			return;
		}
		buildRankEntryDialog();
	}

	private void checkRankingEntry() {
		// Only when the stored hash verifies does this open the large or regular ranking view with
		// the score, combo, cheatFlag and an entry flag.
		if (!verifyRankHash(rankCredit >> 2, rankCombo, cheatFlag))// 不正チェック
			return;
		Intent intent;
		if (CasinoGamesActivity.isXLargeScreen(this)) {
			intent = new Intent(this, RankView_l.class);
		} else {
			intent = new Intent(this, RankView.class);
		}
		intent.putExtra("extra_credit", rankCredit >> 2);
		intent.putExtra("extra_combo", rankCombo);
		intent.putExtra("extra_cheat", cheatFlag);
		intent.putExtra("extra_entry", 1);
		startActivity(intent);
	}

	// 保存済みハッシュと再計算値を比較し、不一致ならランキング情報をクリア
	private boolean verifyRankHash(int credit, int combo, int cheatFlag) {
		// scratchText is shared with updateTimeText; both run on the UI thread.
		scratchText = AppSettings.getStringPref(this, "ttrial_rnd", "0235");
		if (!computeRankHash(credit, combo, cheatFlag).equals(scratchText)) {
			clearRankingPrefs(this);
			return false;
		}
		return true;
	}

	// 保存済みスコアの妥当性チェック用ハッシュ算出
	private static String computeRankHash(int credit, int combo, int cheatFlag) {
		// Returns 32 lowercase hex digits of the MD5 of a fixed prefix plus the hex of (credit +
		// 534 + combo + cheatFlag) * 37; any of the three caught exceptions gives "0235" instead.
		String rawPhrase = "C5A3"
				+ Integer.toHexString((credit + 534 + combo + cheatFlag)
						* 37);
		String s;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(rawPhrase.getBytes("UTF-8"));
			s = toHex(digest.digest());
		} catch (UnsupportedEncodingException e) {
			s = "0235";
		} catch (NoSuchAlgorithmException e1) {
			s = "0235";
		} catch (NullPointerException e2) {
			s = "0235";
		}
		return s;
	}

	public static void clearRankingPrefs(Context context) {
		// Zeroes only the save_ranking snapshot keys; ttrial_rnd and the ranked list stay as they
		// are.
		AppSettings.putIntPref(context, "save_ranking_credit", 0);
		AppSettings.putIntPref(context, "save_ranking_combo", 0);
		AppSettings.putIntPref(context, "save_ranking_betr", 0);
	}

	/**
	 * ランキングリストに結果を追加して保存する。
	 */
	private static void saveRankingEntry(Context context,
			int credit, int combo) {
		// Reads the whole list, inserts the new result in order and writes every slot back.
		ArrayList<long[]> list = loadRankingList(context);
		insertRankEntry(list, credit, combo);
		writeRankingList(context, list);
	}

	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			// %02x on a byte prints two digits even for negative bytes, so 16 digest bytes give 32
			// characters.
			sb.append(String.format("%02x", digest[i]));
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * 旧バージョン（ver_numb=0）の保存データに整合チェック用ハッシュ（ttrial_rnd）を付与する。
	 */
	public static void migrateRankingPrefs(Context context) {
		if (AppSettings.getIntPref(context, "ver_numb", 0) == 0) {
			// 優先順: save_ranking_* → ttrial_credit/combo
			int credit = AppSettings.getIntPref(context,
					"save_ranking_credit", 0);
			int combo = AppSettings.getIntPref(context,
					"save_ranking_combo", 0);
			// The time-trial save is used when no ranking snapshot exists. A hash is written only
			// for a positive credit, and ver_numb 2 stops this from running again.
			if (credit == 0) {
				credit = AppSettings.getIntPref(context,
						"ttrial_credit", 0);
				combo = AppSettings.getIntPref(context,
						"ttrial_combo", 0);
			}

			if (credit > 0) {
				AppSettings.putStringPref(context, "ttrial_rnd", computeRankHash(credit, combo, 0));
			}

			AppSettings.putIntPref(context, "ver_numb", 2);
		}
	}

	/** ランキングリストをプリファレンスに書き込む */
	private static void writeRankingList(Context context, ArrayList<long[]> list) {
		// Writes up to 30 entries into slots 0 to 29. Slots beyond the list lose only their score
		// key, which loadRankingList treats as empty.
		for (int i = 0; i < 30; i++) {
			if (i < list.size()) {
				AppSettings.putIntPref(context, "prs_sc_" + i,
						(int) list.get(i)[0]);
				AppSettings.putIntPref(context, "prs_cm_" + i,
						(int) list.get(i)[1]);
				AppSettings.putLongPref(context, "prs_dt_" + i,
						list.get(i)[2]);
			} else if (AppSettings.getIntPref(context, "prs_sc_" + i,
					0) != 0) {
				AppSettings.removePref(context, "prs_sc_" + i);
			}
		}
	}

	/**
	 * プリファレンスからランキングリストを読み込む。
	 * @return long[] {credit, combo, EpochMillis} の ArrayList
	 */
	public static ArrayList<long[]> loadRankingList(Context context) {
		ArrayList<long[]> list = new ArrayList<long[]>();
		for (int i = 0; i < 30; i++) {
			int credit = AppSettings.getIntPref(context, "prs_sc_" + i,
					0);
			// Slots with score 0 are skipped, so gaps close up in the returned list.
			if (credit != 0) {
				list.add(new long[] { credit,
						AppSettings.getIntPref(context, "prs_cm_" + i,
								0),
						AppSettings.getLongPref(context, "prs_dt_" + i,
								0L) });
			}
		}
		return list;
	}

	/**
	 * ランキングリストに結果を credit 降順の位置に挿入する。
	 * @return 挿入位置(0 始まり)。credit=0時は-1
	 */
	public static int insertRankEntry(ArrayList<long[]> list, int credit, int combo) {
		// A score of 0 is never ranked.
		if (credit == 0)
			return -1;
		int position = list.size();
		int i = 0;
		// Walks past higher scores, and an equal score is replaced rather than duplicated.
		// Example: with 500, 300 and 100 stored, a new 300 replaces the old one at position 1, and
		// a new 50 is appended at position 3.
		while (i < list.size()) {
			if (list.get(i)[0] > credit) {
				i++;
				continue;
			}
			if (list.get(i)[0] == credit) {
				list.remove(i);
			}
			position = i;
			break;
		}
		list.add(position, new long[] { credit, combo, System.currentTimeMillis() });
		// Entries beyond index 29 are dropped from the end, but never one at or before the new
		// position.
		for (int j = list.size() - 1; j >= 30 && j > position; j--)
			list.remove(j);

		return position;
	}

	/**
	 * Returns 8 when any running process name contains one of the listed fragments, otherwise 0;
	 * onCreate stores the result in cheatFlag, which enters the ranking hashes.
	 */
	private int detectCheat() {
		String[] cheatPackages = {"com.cih.", ".gamecih", ".game_cih", "aqua.gg", "aqua.qq", "aqua.bulldog",
				".sai.stuff", ".android.ggjb", ".android.xxx", ".gameguardian", ".gamekiller", ".gameki11er",
				"cn.mc1.sq", "cn.mc.sq", "Nyki.DaX", "nyki.dax", "hax.atk"};
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		for (int i = 0; i < cheatPackages.length; i++) {
			for (int j = 0; j < processes.size(); j++) {
				if (processes.get(j).processName.indexOf(cheatPackages[i]) != -1) {
					return 8;
				}
			}
		}
		return 0;
	}

	private void loadResources() {
		// Each array loads once and is then reused; pay values are multiplied by 4 here to match
		// the units of credit.
		Resources res = getResources();
		if (payTable == null) {
			payTable = new int[][] {
					res.getIntArray(R.array.pay_out1),
					res.getIntArray(R.array.pay_out2),
					res.getIntArray(R.array.pay_out3),
					res.getIntArray(R.array.pay_out4),
					res.getIntArray(R.array.pay_out5) };
			for (int j = 0; j < payTable.length; j++)
				for (int k = 0; k < payTable[j].length; k++)
					payTable[j][k] = (payTable[j][k] << 2);
		}
		if (handNames == null)
			handNames = res.getStringArray(R.array.hand);
		if (jokerRange == null)
			jokerRange = res.getIntArray(R.array.joker_range);
	}

	/**
	 * Back first closes an open RankDialog and reaches the activity only when none was open.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int eventType = event.getAction();
		if (eventType == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (RankDialog.dismissExisting(this))
					return true;
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * CardButton.loadDimensions has to run before initCardButtons sets up the cards. All six buttons
	 * share one listener.
	 */
	private void findViews() {
		mainFrame = findViewById(R.id.main_frame);
		mainLayout = findViewById(R.id.main_layout);
		messageBlock = findViewById(R.id.message_block);
		buttonBlock = findViewById(R.id.button_block);
		buttonStep1 = findViewById(R.id.button_step1);
		buttonStep2 = findViewById(R.id.button_step2);
		buttonStep3 = findViewById(R.id.button_step3);
		oddsView = findViewById(R.id.oddsView);
		doubleUpPane = findViewById(R.id.doubleup_pane);
		messageText0 = findViewById(R.id.mesage_text0);
		messageText1 = findViewById(R.id.mesage_text1);
		messageText2 = findViewById(R.id.mesage_text2);
		messageText3 = findViewById(R.id.mesage_text3);
		messageText4 = findViewById(R.id.mesage_text4);
		messageText5 = findViewById(R.id.mesage_text5);
		handNameText = findViewById(R.id.hand_name);
		handOddsText = findViewById(R.id.hand_odds);
		collectCoinText = findViewById(R.id.collect_coin);
		tryCountText = findViewById(R.id.try_count);
		nextPayText = findViewById(R.id.next_pay);
		coinWagerText = findViewById(R.id.coin_wager);
		coinWinText = findViewById(R.id.coin_win);
		coinPaidText = findViewById(R.id.coin_paid);
		coinCreditText = findViewById(R.id.coin_credit);
		CardButton.loadDimensions(this);
		initCardButtons();
		bet1Button = findViewById(R.id.btn_1bet);
		maxBetButton = findViewById(R.id.btn_maxb);
		dealButton = findViewById(R.id.btn_deal);
		drawButton = findViewById(R.id.btn_draw);
		collectButton = findViewById(R.id.btn_coll);
		doubleButton = findViewById(R.id.btn_ddwn);
		bet1Button.setOnClickListener(buttonListener);
		maxBetButton.setOnClickListener(buttonListener);
		dealButton.setOnClickListener(buttonListener);
		drawButton.setOnClickListener(buttonListener);
		collectButton.setOnClickListener(buttonListener);
		doubleButton.setOnClickListener(buttonListener);
	}
}
