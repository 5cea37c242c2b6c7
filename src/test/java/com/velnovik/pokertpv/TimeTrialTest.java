/*
 * Robolectric tests of time-trial mode driven from the title screen: timeTrial clicks the button,
 * checks the continue dialog and builds Poker from the intent that was started, and leave reads
 * the clock and coins before tearing the game down. State passes between steps only through
 * PokerGameTest.prefs(): by the time a game is left it holds ttrial_* keys, and a saved trial
 * keeps its coins only when ttrial_rnd equals the hash of those coins and combo. endTrial seeds an
 * almost expired trial so that the time-up outcomes can be reached.
 */
package com.velnovik.pokertpv;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeTrialTest {

    /**
     * Reaches Poker's private static computeRankHash by reflection (null receiver, third argument
     * fixed at 0), giving the check string a seeded ttrial_rnd must equal for the saved coins to
     * be kept.
     */
    static String hash(int coins, int combo) throws Exception {
        Method m = Poker.class.getDeclaredMethod("computeRankHash", int.class, int.class, int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, coins, combo, 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs what the click queued on the main looper, so the dialog's listener has acted before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps TIME TRIAL, answers the continue dialog with button (0: no dialog expected) and starts the game. */
    static ActivityController<Poker> timeTrial(Activity title, int button) {
        title.findViewById(R.id.time_trial_btn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The isShowing check matters because getLatestAlertDialog can still return a dialog from
        // an earlier round; with button 0 no dialog may be showing.
        assertEquals(button != 0, d != null && d.isShowing());
        if (button != 0) {
            assertEquals("Continue the last time trial?", shadowOf(d).getTitle().toString());
            tap(d, button);
        }
        // Robolectric only records the started intent, so the game is built from it by hand after
        // checking that it asks for mode 1.
        Intent i = shadowOf(title).getNextStartedActivity();
        assertEquals(1, i.getIntExtra("extra_mode", 0));
        return Robolectric.buildActivity(Poker.class, i).setup();
    }

    /** Leaves the game and returns what it showed: time left and coins. */
    static String leave(ActivityController<Poker> c) {
        // Read before teardown, since the views are gone once the game is destroyed.
        String s = text(c.get(), R.id.time_left) + " " + text(c.get(), R.id.coin_credit);
        c.pause().stop().destroy();
        return s;
    }

    @Test
    public void timeTrialStartsLeavesAndContinues() throws Exception {
        Activity title = StartAppTest.launch();
        // A fresh trial shows 60:00, or 59:.. if a second has passed, with 100 coins.
        assertTrue(leave(timeTrial(title, 0)).matches("(60:00|59:..) 100"));
        SharedPreferences p = PokerGameTest.prefs();
        // The saved time is in milliseconds: a full 60 minutes is 3600000, so a just-started trial
        // stays above 3500000.
        assertTrue(p.getLong("ttrial_time", 0) > 3500000);
        assertEquals(100, p.getInt("ttrial_credit", 0));
        assertEquals(hash(100, 0), p.getString("ttrial_rnd", ""));

        // 1530000 ms is 25 min 30 s, so the clock reads 25:..; the hash matches 250 coins and
        // combo 3, so the 250 coins are kept.
        p.edit().putLong("ttrial_time", 1530000).putInt("ttrial_credit", 250).putInt("ttrial_combo", 3)
                .putString("ttrial_rnd", hash(250, 3)).commit();
        assertTrue(leave(timeTrial(title, BUTTON_POSITIVE)).matches("25:.. 250"));

        // A ttrial_rnd of "x" matches no hash, so the coins fall back to 100 while the saved time
        // is still used.
        p.edit().putLong("ttrial_time", 1530000).putInt("ttrial_credit", 250).putString("ttrial_rnd", "x").commit();
        assertTrue(leave(timeTrial(title, BUTTON_POSITIVE)).matches("25:.. 100"));

        // Declining the dialog starts a fresh trial even though the saved hash is valid.
        p.edit().putInt("ttrial_credit", 250).putString("ttrial_rnd", hash(250, 3)).commit();
        assertTrue(leave(timeTrial(title, BUTTON_NEGATIVE)).matches("(60:00|59:..) 100"));
    }

    /** Continues a saved time trial of the given coins (combo 3) whose time is all but used up, until it ends. */
    static ActivityController<Poker> endTrial(int coins) throws Exception {
        // One millisecond left, so the continued trial ends almost at once.
        PokerGameTest.prefs().edit().putLong("ttrial_time", 1).putInt("ttrial_credit", coins).putInt("ttrial_combo", 3)
                .putString("ttrial_rnd", hash(coins, 3)).commit();
        ActivityController<Poker> c = timeTrial(StartAppTest.launch(), BUTTON_POSITIVE);
        Poker p = c.get();
        // Either the result screen's _btn2_0 or dialog 3 ends the wait, covering both outcomes
        // tested below.
        PokerGameTest.until(() -> p.findViewById(R.id._btn2_0) != null || shadowOf(p).getDialogById(3) != null);
        return c;
    }

    @Test
    public void timeUpDialogDependsOnScore() throws Exception {
        // Zero coins gives dialog 3 instead of a result screen.
        ActivityController<Poker> c = endTrial(0);
        AlertDialog d = (AlertDialog) shadowOf(c.get()).getDialogById(3);
        assertEquals("No coins left: no ranking entry.", shadowOf(d).getTitle().toString());
        tap(d, BUTTON_POSITIVE);
        assertTrue(c.get().isFinishing());
        c.pause();

        // With no ranking prefs, 100 coins gives TIME UP, and _btn2_1 leaves without writing a
        // ranking slot.
        c = endTrial(100);
        assertEquals("TIME UP 100", text(c.get(), R.id._title) + " " + text(c.get(), R.id.score));
        c.get().findViewById(R.id._btn2_1).performClick();
        assertTrue(c.get().isFinishing());
        assertFalse(PokerGameTest.prefs().contains("prs_sc_0"));
        c.pause();

        // 250 beats ranking_credit 200, so it is a new record; in the table 300, 100 it goes into
        // slot 1, pushing 100 down to prs_sc_2.
        PokerGameTest.prefs().edit().putInt("ranking_credit", 200).putInt("prs_sc_0", 300).putInt("prs_sc_1", 100).commit();
        c = endTrial(250);
        assertEquals("NEW RECORD 250", text(c.get(), R.id._title) + " " + text(c.get(), R.id.score));
        c.get().findViewById(R.id._btn2_0).performClick();
        SharedPreferences p = PokerGameTest.prefs();
        assertEquals("250 3", p.getInt("ranking_credit", 0) + " " + p.getInt("ranking_combo", 0));
        assertEquals("300 250 3 100", p.getInt("prs_sc_0", 0) + " " + p.getInt("prs_sc_1", 0) + " "
                + p.getInt("prs_cm_1", 0) + " " + p.getInt("prs_sc_2", 0));
        // The RankView intent carries that slot index (1) together with the 250 coins and combo 3.
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(RankView.class.getName(), i.getComponent().getClassName());
        assertEquals("1 250 3", i.getIntExtra("extra_entry", 0) + " " + i.getIntExtra("extra_credit", 0) + " "
                + i.getIntExtra("extra_combo", 0));
        assertTrue(c.get().isFinishing());
        c.pause();
    }
}
