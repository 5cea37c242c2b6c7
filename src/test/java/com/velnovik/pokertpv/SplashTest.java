/*
 * Checks that FirSplash finishes on its own after at least about 1.9 s but within about 2.06 s of
 * looper time, and that SSActivity's content root is a FrameLayout with an opaque black
 * ColorDrawable background.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void firSplashClosesAfterTwoSecondsAndSSActivityShowsItsLayout() {
        Activity f = Robolectric.buildActivity(FirSplash.class,
                new Intent(RuntimeEnvironment.getApplication(), FirSplash.class)).setup().get();
        // idleFor moves in 16 ms ticks, so 1900 runs 119 ticks (1904 ms) and the later 150 adds 10
        // more (160 ms), for 2064 ms in all.
        StartAppTest.idleFor(1900);
        assertFalse(f.isFinishing());
        StartAppTest.idleFor(150);
        assertTrue(f.isFinishing());

        Activity s = Robolectric.buildActivity(SSActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SSActivity.class)).setup().get();
        FrameLayout root = (FrameLayout) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());
    }
}
