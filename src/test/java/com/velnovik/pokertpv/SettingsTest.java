/*
 * Walks through the settings screen opened from the title menu, checking three preferences through
 * their androidx Preference objects and the default shared preferences they write. The user name
 * starts as a generated letters-only value. Input is filtered as typed, and a name with quotes is
 * rewritten rather than stored as given. Choosing a difficulty updates the stored string and the
 * summary, toggling sounds is read back through AppSettings, and the up arrow finishes the screen.
 */
package com.velnovik.pokertpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void nameDifficultySoundsAndUpArrow() throws Exception {
        Activity title = StartAppTest.launch();
        assertNotEquals("", ((TextView) title.findViewById(R.id.name_setting)).getText().toString().trim());
        MenusTest.menu(title, R.id.menu_settings);
        Intent i = shadowOf(title).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), i.getComponent().getClassName());
        AppSettings s = Robolectric.buildActivity(AppSettings.class, i).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);

        EditTextPreference name = f.findPreference("username");
        String gen = name.getText();
        assertTrue(gen, gen.matches("[A-Za-z]{4,}"));
        assertEquals(gen, prefs.getString("username", null));
        assertEquals("( " + gen + " ) " + s.getString(R.string.username_summary_default), name.getSummary().toString());
        name.performClick();
        StartAppTest.idleFor(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText et = d.findViewById(android.R.id.edit);
        // A string with a disallowed character is rejected whole, leaving the field empty.
        et.setText("a#b");
        assertEquals("", et.getText().toString());
        et.setText("Ab.!?: _0123456789Z");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartAppTest.idleFor(100);
        // Of the 19 characters typed, the first 18 are stored and the final Z is dropped.
        assertEquals("Ab.!?: _0123456789", prefs.getString("username", null));
        // The listener returns false yet stores a rewritten value: each double quote becomes a
        // space and the result is trimmed, leaving two spaces between the words.
        assertFalse(name.callChangeListener("Al \"Ace\""));
        assertEquals("Al  Ace", prefs.getString("username", null));
        assertEquals("( Al  Ace )", name.getSummary().toString());
        // An all-blank name changes neither the stored text nor the summary.
        name.callChangeListener("   ");
        assertEquals("Al  Ace", name.getText());
        assertEquals("( Al  Ace )", name.getSummary().toString());

        ListPreference diff = f.findPreference("difficulty");
        // The summary shows the chosen entry in parentheses and its description on a second line.
        assertEquals("( Normal )\nThe joker is somewhere in the deck.", diff.getSummary().toString());
        diff.performClick();
        StartAppTest.idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        StartAppTest.idleFor(100);
        // Item 2 of the list stores the string 2 and gives the Hard summary.
        assertEquals("2", prefs.getString("difficulty", null));
        assertEquals("( Hard )\nNo joker.", diff.getSummary().toString());
        ((CheckBoxPreference) f.findPreference("sounds")).performClick();
        assertFalse(AppSettings.isSoundsEnabled(s));

        MenusTest.up(s);
        assertTrue(s.isFinishing());
        // After the settings run, a new title screen shows a blank name field.
        assertEquals("", ((TextView) StartAppTest.launch().findViewById(R.id.name_setting)).getText().toString().trim());
    }
}
