/*
 * Drives the title activity's ad block through its lifecycle. Right after create, the block's
 * first child is a text promotion whose text, left icon and click target must all come from the
 * same index of three parallel resource arrays. Once the main looper runs, that promotion is
 * replaced by a single AdView. After a pause, the block is made visible again on resume even if it
 * was hidden, with the AdView still in place.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Test
    public void promotionThenAdmobFollowingTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<CasinoGamesActivity> c = Robolectric.buildActivity(CasinoGamesActivity.class, launch).create();
        CasinoGamesActivity a = c.get();
        FrameLayout block = a.findViewById(R.id.ad_block);
        TextView promo = (TextView) block.getChildAt(0);
        Resources res = a.getResources();
        // indexOf gives -1 when the text matches no entry, which the next assertion rejects;
        // otherwise the index picks the matching icon and URL.
        int i = Arrays.asList(res.getStringArray(R.array.app_text_arr)).indexOf(promo.getText().toString());
        assertTrue(i >= 0);
        TypedArray icons = res.obtainTypedArray(R.array.app_icon_id);
        assertEquals(icons.getResourceId(i, 0), shadowOf(promo.getCompoundDrawables()[0]).getCreatedFromResId());
        promo.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(res.getStringArray(R.array.app_url_arr)[i]), view.getData());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, block.getChildCount());
        assertTrue(block.getChildAt(0) instanceof AdView);

        c.start().resume().pause();
        // Hiding the block while paused shows that resume, not create, restores its visibility.
        block.setVisibility(View.GONE);
        c.resume();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertTrue(block.getChildAt(0) instanceof AdView);
        c.pause().stop().destroy();
    }
}
