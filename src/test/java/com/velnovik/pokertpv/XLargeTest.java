/*
 * Runs the title screen under the xlarge qualifier, where it asks for landscape, and checks that
 * every button and the settings menu start the _l activity classes. The settings activity is then
 * built from its intent to show that it holds a fragment in R.id.settings.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class XLargeTest {
    /**
     * getNextStartedActivity removes the intent it returns, so each call checks only the start
     * caused by the click just before it.
     */
    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void titleScreenOpensLargeScreens() throws Exception {
        Activity a = StartAppTest.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        a.findViewById(R.id.free_play_btn).performClick();
        assertEquals(Poker_l.class.getName(), next(a));
        a.findViewById(R.id.time_trial_btn).performClick();
        assertEquals(Poker_l.class.getName(), next(a));
        a.findViewById(R.id.ranking_button).performClick();
        assertEquals(RankView_l.class.getName(), next(a));
        MenusTest.menu(a, R.id.menu_settings);
        // peek leaves the intent queued, so next can still check its class and the same intent can
        // then build the activity.
        Intent i = shadowOf(a).peekNextStartedActivity();
        assertEquals(AppSettings_l.class.getName(), next(a));
        AppSettings s = Robolectric.buildActivity(AppSettings_l.class, i).setup().get();
        assertNotNull(s.getSupportFragmentManager().findFragmentById(R.id.settings));
    }
}
