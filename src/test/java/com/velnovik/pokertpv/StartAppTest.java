/*
 * Checks the cold start of the app and provides two helpers that the other tests share. launch()
 * resolves the launcher intent from the package manager and brings whatever activity it names to
 * the resumed state with setup(). idleFor() advances the main looper in 16 ms steps so delayed
 * posts fire in order. The test itself confirms the application class, the title buttons and menu
 * titles, a single child in the ad block, and that the splash layout hides within two seconds.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Starts the manifest's launcher activity the way the launcher does. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Using the launcher intent rather than a fixed class ties the tests to whatever the
        // manifest declares.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    static void idleFor(long ms) {
        // Rounds up to whole 16 ms steps: 100 ms runs 7 steps, which is 112 ms of looper time, and
        // 0 runs none.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void launcherStartsTitleScreen() throws Exception {
        // MApp's static block loaded cvffs and its native calls returned, or the app would not exist.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApp);
        Activity activity = launch();
        assertTrue(activity instanceof CasinoGamesActivity);

        assertEquals("FREE PLAY", ((Button) activity.findViewById(R.id.free_play_btn)).getText().toString());
        assertEquals("TIME TRIAL", ((Button) activity.findViewById(R.id.time_trial_btn)).getText().toString());
        assertEquals("RANKING", ((Button) activity.findViewById(R.id.ranking_button)).getText().toString());
        assertEquals("PERSONAL", ((Button) activity.findViewById(R.id.personal_btn)).getText().toString());

        Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
        assertEquals("Our apps", menu.findItem(R.id.menu_our_apps).getTitle().toString());
        assertEquals("Exit", menu.findItem(R.id.menu_exit).getTitle().toString());

        FrameLayout adBlock = activity.findViewById(R.id.ad_block);
        // The ad block must already hold exactly one child right after launch.
        assertEquals(1, adBlock.getChildCount());
        assertNotNull(adBlock.getChildAt(0));

        View splash = activity.findViewById(R.id.splash_layout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idleFor(2000);
        assertEquals(View.GONE, splash.getVisibility());
    }
}
