/*
 * Plays the free-play game end to end, from the title screen's FREE PLAY button through bets,
 * deal, draw, double-up and running out of coins. Helpers reach into Poker by reflection, so tests
 * can overwrite slots of the active deck before a draw or a double-up card is shown and fix each
 * outcome. until() advances wall time and main looper time together so the game's timers, threads
 * and posted messages all progress. State carries between runs through default shared preferences,
 * which tests seed before start() and check after leave().
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PokerGameTest {
    private Activity title;
    private ActivityController<? extends Activity> game;
    private Poker p;
    private final java.util.Map<Integer, View> buttons = new java.util.HashMap<>();

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** FREE PLAY on the title screen, then the started game activity. */
    Poker start() throws Exception {
        if (title == null) title = StartAppTest.launch();
        title.findViewById(R.id.free_play_btn).performClick();
        Intent i = shadowOf(title).getNextStartedActivity();
        // The class comes from the started intent, so the test follows whatever FREE PLAY
        // launches; the cast to Poker then fails for any other class.
        game = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).create();
        p = (Poker) game.get();
        for (int id : new int[] {R.id.btn_1bet, R.id.btn_maxb, R.id.btn_deal, R.id.btn_draw, R.id.btn_coll, R.id.btn_ddwn})
            buttons.put(id, p.findViewById(id));
        // The buttons are captured after create and before these steps, which match setup() plus
        // the top-resumed signal.
        game.start().postCreate(null).resume().visible().topActivityResumed(true);
        ViewGroup messages = p.findViewById(R.id.message_block);
        until(() -> messages.getChildCount() == 1);
        return p;
    }

    @After
    public void leave() {
        // Tearing down is what stores credit and combo, which freePlayRound checks right after
        // calling leave() itself; clearing game keeps @After from repeating the teardown.
        if (game != null) game.pause().stop().destroy();
        game = null;
    }

    /** Lets the game's timer, thread and main looper run until c holds. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Each pass sleeps 35 ms and idles the looper for 35 ms, so real threads and posted
        // messages both advance; 800 passes cap the wait near 28 seconds.
        for (int n = 0; !c.getAsBoolean(); n++) {
            assertTrue("timed out", n < 800);
            Thread.sleep(35);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(35));
        }
    }

    String text(int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return buttons.get(id).isShown();
    }

    /** Taps a PlayButton as a player can: only while it is on screen and enabled. */
    void press(int id) {
        View b = buttons.get(id);
        // Asserts visibility and clickability first, so a test cannot tap a button a player could
        // not reach.
        assertTrue(b.isShown() && b.isClickable());
        b.performClick();
    }

    CardButton card(int i) {
        return p.findViewById(new int[] {R.id.card_0, R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4}[i]);
    }

    int[] codes() {
        int[] c = new int[5];
        for (int i = 0; i < 5; i++) c[i] = card(i).code;
        return c;
    }

    /** A HELD/DEALER/PLAYER label is drawn in the band above the card. */
    boolean labelled(int i) {
        Bitmap b = ((BitmapDrawable) card(i).getDrawable()).getBitmap();
        // Only the top six pixel rows are scanned; any non-zero ARGB value there counts as a
        // label.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < 6; y++) if (b.getPixel(x, y) != 0) return true;
        return false;
    }

    Object field(Object o, String name) throws Exception {
        // A Class argument reads that class's static field; any other object reads an instance
        // field looked up on Poker.
        Field f = (o instanceof Class ? (Class<?>) o : Poker.class).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** The deck side the round reads. */
    int[] deck() throws Exception {
        return ((int[][]) field(p, "deck"))[(int) field(p, "deckSide")];
    }

    /** Waits for DRAW after a deal, then draws five given cards. */
    void drawAll(int... hand) throws Exception {
        until(() -> shown(R.id.btn_draw));
        // Slots 5 to 9 follow the five dealt cards, and the draw fills unheld positions from them
        // in order, as freePlayRound shows; with nothing held, the hand becomes exactly these
        // five.
        System.arraycopy(hand, 0, deck(), 5, 5);
        press(R.id.btn_draw);
    }

    @Test
    public void freePlayRound() throws Exception {
        prefs().edit().putInt("normal_combo", 2).commit();
        start();
        assertEquals("100", text(R.id.coin_credit));
        press(R.id.btn_1bet);
        until(() -> text(R.id.coin_wager).equals("1"));
        press(R.id.btn_1bet);
        until(() -> text(R.id.coin_wager).equals("2"));
        press(R.id.btn_deal);
        until(() -> shown(R.id.btn_draw));
        // The 2-coin wager is taken at the deal: 100 - 2 = 98.
        assertEquals("98", text(R.id.coin_credit));
        int[] d = deck();
        for (int i = 0; i < 5; i++) assertTrue(card(i).code != 0 && card(i).code == d[i]);

        int[] hand = {0x1C, 0x2C, 0x41, 0x84, 0x18};
        for (int i = 0; i < 5; i++) card(i).setCard(hand[i], true, false, false, false);
        assertFalse(labelled(0));
        card(0).performClick();
        card(1).performClick();
        assertTrue(card(0).held && card(1).held && !card(2).held && labelled(0) && !labelled(2));
        // The three unheld cards take deck slots 5, 6 and 7 in order.
        d[5] = 0x4C;
        d[6] = 0x26;
        d[7] = 0x12;
        press(R.id.btn_draw);
        until(() -> shown(R.id.btn_coll));
        // In decimal, 28 and 44 are the held 0x1C and 0x2C, and 76, 38 and 18 are the replacements
        // 0x4C, 0x26 and 0x12.
        assertEquals("[28, 44, 76, 38, 18]", Arrays.toString(codes()));
        assertEquals("6", text(R.id.coin_win));
        // Collecting adds the win of 6 to 98, giving 104.
        press(R.id.btn_coll);
        until(() -> shown(R.id.btn_1bet));
        assertEquals("104", text(R.id.coin_credit));

        leave();
        assertEquals(104, prefs().getInt("normal_credit", 0));
        assertEquals(2, prefs().getInt("normal_combo", 0));
        start();
        assertEquals("104", text(R.id.coin_credit));
    }

    @Test
    public void handRanks() throws Exception {
        start();
        // Row k of hands must score ranks[k] in handRank, so both arrays must keep the same length
        // and order.
        int[][] hands = {
                {0x11, 0x24, 0x47, 0x8A, 0x1C}, {0x11, 0x21, 0x44, 0x87, 0x1A}, {0x1A, 0x2A, 0x42, 0x85, 0x18},
                {0x13, 0x23, 0x46, 0x86, 0x1C}, {0x1B, 0x2B, 0x4B, 0x81, 0x16}, {0x14, 0x25, 0x46, 0x87, 0x18},
                {0x10, 0x21, 0x42, 0x83, 0x14}, {0x41, 0x44, 0x48, 0x4A, 0x4C}, {0x12, 0x22, 0x42, 0x88, 0x18},
                {0x17, 0x27, 0x47, 0x87, 0x1C}, {0x84, 0x85, 0x86, 0x87, 0x88}, {0x16, 0x26, 0x46, 0x86, 253},
                {0x19, 0x1A, 0x1B, 0x1C, 0x10}, {0x19, 0x2A, 0x4B, 0x8C, 0x10}, {0x12, 0x23, 253, 0x45, 0x86},
                {253, 0x20, 0x41, 0x44, 0x88}, {0x13, 0x23, 0x46, 0x86, 253}};
        int[] ranks = {0, 1, 2, 3, 4, 5, 5, 6, 7, 8, 9, 10, 11, 5, 5, 2, 7};
        Method score = Poker.class.getDeclaredMethod("evaluateHand", boolean.class);
        score.setAccessible(true);
        for (int k = 0; k < hands.length; k++) {
            for (int i = 0; i < 5; i++) card(i).setCard(hands[k][i], false, false, false, false);
            score.invoke(p, false);
            assertEquals("hand " + k, ranks[k], field(p, "handRank"));
        }
    }

    /** After DOUBLE or a tie: sets the dealer card, then holds one other card of the given code. */
    void pick(int dealer, int player) throws Exception {
        // Card 0 showing code 0 marks the cleared table. Filling deck slots 0 to 4 with the dealer
        // code then gives the first card shown that code, whichever of those slots it is read
        // from.
        until(() -> codes()[0] == 0);
        int[] d = deck();
        Arrays.fill(d, 0, 5, dealer);
        // After sorting, c[3] == 0 and c[4] == dealer mean four blanks and one dealer card are on
        // the table.
        until(() -> {
            int[] c = codes();
            Arrays.sort(c);
            return c[3] == 0 && c[4] == dealer;
        });
        int j = 0;
        while (card(j).code == 0) j++;
        assertTrue(card(j).held && labelled(j));
        // The player's card is the next position, wrapping from 4 to 0; its deck slot is set
        // before the tap so the revealed card has the given code.
        d[(j + 1) % 5] = player;
        card((j + 1) % 5).performClick();
        assertTrue(card((j + 1) % 5).held);
    }

    @Test
    public void doubleUp() throws Exception {
        start();
        press(R.id.btn_maxb);
        drawAll(0x1A, 0x2A, 0x42, 0x85, 0x18);
        until(() -> shown(R.id.btn_ddwn));
        assertEquals("5", text(R.id.coin_win));
        assertEquals("95", text(R.id.coin_credit));

        press(R.id.btn_ddwn);
        // Dealer 0x16 against 0x8C doubles the win from 5 to 10.
        pick(0x16, 0x8C);
        until(() -> shown(R.id.btn_ddwn));
        assertEquals("10", text(R.id.coin_win));

        press(R.id.btn_ddwn);
        // Dealer 0x26 against 0x46 keeps the win at 10 and clears all five cards, so the second
        // pick plays again.
        pick(0x26, 0x46);
        until(() -> Arrays.equals(codes(), new int[5]));
        assertEquals("10", text(R.id.coin_win));
        // Dealer 0x86 against 0x23 loses the 10; credit stays at 95 and the stored combo ends at
        // 1.
        pick(0x86, 0x23);
        until(() -> shown(R.id.btn_1bet));
        assertEquals("0", text(R.id.coin_win));
        assertEquals("95", text(R.id.coin_credit));
        leave();
        assertEquals(1, prefs().getInt("normal_combo", 0));
    }

    /** Bets the last coin and loses it, then returns the add-credit dialog. */
    AlertDialog bust() throws Exception {
        prefs().edit().putInt("normal_credit", 1).commit();
        start();
        press(R.id.btn_maxb);
        // These are the same five codes as hands[0] in handRanks, which must rank 0, so the only
        // coin is lost.
        drawAll(0x11, 0x24, 0x47, 0x8A, 0x1C);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void outOfCoins() throws Exception {
        bust().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(R.id.btn_1bet));
        assertEquals("100", text(R.id.coin_credit));
        leave();
        // leave() followed by a fresh bust() reseeds one coin, so the second dialog comes from the
        // same setup.
        bust().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }

    @Test
    public void difficultyPicksJokerRange() throws Exception {
        // Holds one value per difficulty: a negative value means code 253 must be absent from all
        // 52 slots; otherwise 253 must appear before that index.
        int[] range = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.joker_range);
        for (int level : new int[] {0, 2}) {
            prefs().edit().putString("difficulty", "" + level).commit();
            start();
            press(R.id.btn_maxb);
            until(() -> shown(R.id.btn_draw));
            int[] d = deck();
            int at = 0;
            while (at < 52 && d[at] != 253) at++;
            if (range[level] < 0) assertEquals(52, at);
            else assertTrue(at < range[level]);
            leave();
        }
    }

    @Test
    public void soundOnlyWhileOn() throws Exception {
        for (boolean on : new boolean[] {false, true}) {
            prefs().edit().putBoolean("sounds", on).commit();
            title = StartAppTest.launch();
            start();
            press(R.id.btn_1bet);
            until(() -> text(R.id.coin_wager).equals("1"));
            // SoundManager's static soundPool is read through field(), and its shadow records
            // which raw resources were played.
            SoundPool pool = (SoundPool) field(SoundManager.class, "soundPool");
            assertEquals(on, shadowOf(pool).wasResourcePlayed(R.raw.se_button));
            assertEquals(on, shadowOf(pool).wasResourcePlayed(R.raw.se_bet7));
            leave();
        }
    }
}
