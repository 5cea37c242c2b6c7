/*
 * Checks the online ranking screen against a local HTTPS stub server, then with no server at all.
 * The stub runs in a separate JVM. The test waits for port 443, posts one score for another user,
 * ends a time trial with 250 points and opens the ranking from the result screen. It reads table
 * rows and the player's own line while paging through the period tables. With the stub gone, a
 * plain listener on port 80 records any connection while the ranking is opened from the title
 * screen, and that attempt must end in a connect error.
 */
package com.velnovik.pokertpv;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineRankingTest {

    /**
     * Joins each TextView's trimmed text with one space and trims the end, so an empty last field
     * leaves no trailing space: '3', '---', '-' and '' give '3 --- -'.
     */
    static String row(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) v.findViewById(id)).getText().toString().trim()).append(' ');
        return s.toString().trim();
    }

    static String row(Activity a, int i) {
        return row(((ViewGroup) a.findViewById(R.id.scrl_layout)).getChildAt(i),
                R.id.txt_rank_1, R.id.txt_score_1, R.id.txt_combo_1, R.id.txt_uname_1);
    }

    /** Starts the ranking screen and waits until its load has ended. */
    static RankView open(Intent i) throws Exception {
        RankView rv = Robolectric.buildActivity(RankView.class, i).setup().get();
        // A showing ProgressDialog as the latest dialog means the load is still running; an error
        // alert, a dismissed dialog or no dialog ends the wait.
        PokerGameTest.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
        return rv;
    }

    @Test
    public void rankingShowsPeriodTablesOrConnectError() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/rankserver/RankServer.java", "target/rankserver.p12").redirectErrorStream(true)
                .redirectOutput(new File("target/rankserver.log")).start();
        try {
            // Tries to connect every 100 ms and rethrows the last IOException after about 300
            // attempts, roughly 30 seconds.
            for (int i = 0; ; i++) {
                try {
                    new Socket("127.0.0.1", 443).close();
                    break;
                } catch (IOException e) {
                    if (i > 300) throw e;
                    Thread.sleep(100);
                }
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.rank-server.example/game/casino/db_view2.php").openConnection();
            c.setDoOutput(true);
            // One other player's score of 120 with combo 9, which later appears as the second row.
            c.getOutputStream().write("uname=Bob&cred=120&combo=9&os_id=1&cheat=0&chck=&u_id=7&entry=1".getBytes());
            assertEquals(200, c.getResponseCode());

            ActivityController<Poker> g = TimeTrialTest.endTrial(250);
            g.get().findViewById(R.id._btn2_0).performClick();
            g.pause();
            RankView rv = open(shadowOf(g.get()).getNextStartedActivity());
            View v = rv.getWindow().getDecorView();
            String me = AppSettings.getUsername(rv);
            assertEquals("[ Daily(24h) ]", row(v, R.id.txt_class));
            // The 250 points from the trial lead the daily table.
            assertEquals("1 250 3 " + me, row(rv, 0));
            assertEquals("2 120 9 Bob", row(rv, 1));
            // An unused third slot shows dashes and an empty name.
            assertEquals("3 --- -", row(rv, 2));
            assertEquals("1 / 2 250 3 " + me, row(v, R.id.txt_player_rank, R.id.txt_player_score,
                    R.id.txt_player_combo, R.id.txt_player_uname));
            // The button labels name the neighbouring periods, giving the order All-Time, Daily,
            // Weekly, Monthly.
            assertEquals("All-Time Weekly", row(v, R.id.btn_prev, R.id.btn_next));

            rv.findViewById(R.id.btn_next).performClick();
            assertEquals("[ Weekly ] Daily Monthly", row(v, R.id.txt_class, R.id.btn_prev, R.id.btn_next));
            assertEquals("2 120 9 Bob", row(rv, 1));
            rv.findViewById(R.id.btn_prev).performClick();
            rv.findViewById(R.id.btn_prev).performClick();
            assertEquals("[ All-Time ] 1 / 2", row(v, R.id.txt_class, R.id.txt_player_rank));
            assertEquals("1 250 3 " + me, row(rv, 0));
        } finally {
            // Waiting for the process to exit frees port 443 before the no-server part runs.
            server.destroy();
            server.waitFor();
        }
        // With no HTTPS server, nothing is sent in clear to port 80 either.
        AtomicBoolean cleartext = new AtomicBoolean();
        try (ServerSocket plain = new ServerSocket(80)) {
            new Thread(() -> {
                try {
                    // The loop ends when try-with-resources closes the ServerSocket, which makes
                    // accept throw.
                    while (true) {
                        Socket s = plain.accept();
                        cleartext.set(true);
                        s.close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            Activity title = StartAppTest.launch();
            title.findViewById(R.id.ranking_button).performClick();
            RankView rv = open(shadowOf(title).getNextStartedActivity());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("connect error", shadowOf(d).getTitle().toString());
            TimeTrialTest.tap(d, BUTTON_POSITIVE);
            assertTrue(rv.isFinishing());
        }
        assertFalse(cleartext.get());
    }
}
