/*
 * Checks the personal ranking panel on the title screen, first with no saved results and then with
 * two results written straight into default shared preferences under indexed keys. Rows are read
 * as rank, score, combo, date and time. The date and time columns must match SimpleDateFormat
 * output for the stored milliseconds in the default time zone.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalRankingTest {

    static String row(Activity a, int i) {
        return OnlineRankingTest.row(((ViewGroup) a.findViewById(R.id.scrl_layout)).getChildAt(i),
                R.id.txt_rank, R.id.txt_score, R.id.txt_combo, R.id.txt_r_date, R.id.txt_r_time);
    }

    @Test
    public void personalListsSavedResultsOrNoData() throws Exception {
        Activity title = StartAppTest.launch();
        title.findViewById(R.id.personal_btn).performClick();
        assertEquals("PERSONAL RANKING no data", OnlineRankingTest.row(title.getWindow().getDecorView(), R.id._title, R.id.rank_title));
        assertEquals(0, ((ViewGroup) title.findViewById(R.id.scrl_layout)).getChildCount());
        View back = title.findViewById(R.id._btn1_0);
        back.performClick();
        back.performClick(); // a quick second tap reaches the dialog after it is gone
        // The panel counts as closed once its button can no longer be found in the activity.
        assertNull(title.findViewById(R.id._btn1_0));

        long t1 = 1700000000000L, t2 = 1710000000000L;
        // Slots 0 and 2 are filled and slot 1 is left empty; exactly two rows ranked 1 and 2
        // appear, so the empty slot is skipped.
        PokerGameTest.prefs().edit().putInt("prs_sc_0", 300).putInt("prs_cm_0", 5).putLong("prs_dt_0", t1)
                .putInt("prs_sc_2", 120).putInt("prs_cm_2", 1).putLong("prs_dt_2", t2).commit();
        title.findViewById(R.id.personal_btn).performClick();
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertEquals("1 300 5 " + f.format(t1), row(title, 0));
        assertEquals("2 120 1 " + f.format(t2), row(title, 1));
        assertEquals(2, ((ViewGroup) title.findViewById(R.id.scrl_layout)).getChildCount());
        title.findViewById(R.id._btn1_0).performClick();
        assertNull(title.findViewById(R.id._btn1_0));
    }
}
