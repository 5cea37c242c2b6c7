/*
 * Exercises the toolbar menus of the title screen and of the game screen. The helpers act as a
 * user would: menu() fires a menu item by its id, and up() clicks every ImageButton child of the
 * toolbar, which is how the up arrow is reached. Both tests check that Exit and the up arrow
 * finish the activity and that the other items open a list dialog or start another activity.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
    }

    static void up(Activity a) {
        Toolbar t = a.findViewById(R.id.tool_bar);
        // Every ImageButton found is clicked, so the up arrow must be the only one on that
        // toolbar.
        for (int k = 0; k < t.getChildCount(); k++)
            if (t.getChildAt(k) instanceof ImageButton) t.getChildAt(k).performClick();
    }

    @Test
    public void titleMenu() throws Exception {
        Activity a = StartAppTest.launch();
        menu(a, R.id.menu_our_apps);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String[] texts = a.getResources().getStringArray(R.array.app_text_arr);
        assertEquals(texts.length, d.getListView().getCount());
        for (int k = 0; k < texts.length; k++) assertEquals(texts[k], d.getListView().getItemAtPosition(k));
        // Clicking item 1 must start ACTION_VIEW for entry 1 of the URL array, so the list keeps
        // the text array's order.
        shadowOf(d).clickOnItem(1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(a.getResources().getStringArray(R.array.app_url_arr)[1]), view.getData());
        assertFalse(a.isFinishing());
        menu(a, R.id.menu_exit);
        assertTrue(a.isFinishing());
        // A fresh title activity is needed because the first one is already finishing.
        a = StartAppTest.launch();
        up(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void gameMenu() throws Exception {
        Activity title = StartAppTest.launch();
        title.findViewById(R.id.free_play_btn).performClick();
        Intent game = shadowOf(title).getNextStartedActivity();
        ActivityController<Poker> c = Robolectric.buildActivity(Poker.class, game).setup();
        menu(c.get(), R.id.menu_settings);
        assertEquals(AppSettings.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        menu(c.get(), R.id.menu_exit);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // Rebuilt from the same intent because the previous controller was destroyed.
        c = Robolectric.buildActivity(Poker.class, game).setup();
        up(c.get());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
