/*
 * Settings screen plus static helpers that read and write the app's default SharedPreferences. The
 * helpers work from anywhere with a Context, while the activity hosts SettingsFragment, which
 * loads the preference XML and keeps the username and difficulty preferences in static fields so
 * the static change listeners can reach them. Startup code is expected to call initDefaults first,
 * which loads the pref_init flag into prefsInitialized; getUsername or ensureUsername then
 * generate a random syllable name and set pref_init so later runs keep it. Usernames are limited
 * while typing by an input filter and again on save by sanitizeName.
 */
package com.velnovik.pokertpv;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class AppSettings extends AppCompatActivity {
    private static EditTextPreference usernamePref;
    private static ListPreference difficultyPref;

    private static String[] difficultyEntries;
    private static String[] difficultySummaries;

    /**
     * Starts true so getUsername never generates a name until initDefaults has loaded the stored
     * flag.
     */
    private static Boolean prefsInitialized = true;

    /**
     * One array shared by every bind of the username editor; both slots are refilled each time.
     */
    private static InputFilter[] nameFilters = new InputFilter[2];
    /**
     * Accepts a typed or pasted chunk only if every character is a letter, digit, underscore,
     * period, !, ?, : or space; otherwise the whole chunk is replaced by nothing. An empty chunk,
     * as on deletion, fails the + and returns "", which is the same empty replacement.
     */
    static class UsernameFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!source.toString().matches("^[a-zA-Z_0-9.!?:\\x20]+$")) {
                return "";
            }
            return source;
        }
    }

    /**
     * Saves a cleaned name itself and returns false so the raw input is never stored. Example: "
     * Ann,Lee " becomes "Ann Lee" through sanitizeName and trim, is written with setText, shown as
     * "( Ann Lee )", and name_edit is set. If cleaning leaves nothing, as with ",,", the old name
     * stays and nothing is marked.
     */
    private static Preference.OnPreferenceChangeListener usernameChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null) {
                String name = sanitizeName(newValue.toString()).trim();
                if (name.length() > 0) {
                    usernamePref.setText(name);
                    preference.setSummary("( " + name + " )");
                    AppSettings.putBooleanPref(preference.getContext(), "name_edit", true);
                }
            }
            return false;
        }
    };

    /**
     * The new value is the entry value string, which must parse to an index valid in both
     * difficultyEntries and difficultySummaries; "2" shows the third entry in parentheses with the
     * third summary on the next line. Returning true lets the preference store it.
     */
    private static Preference.OnPreferenceChangeListener difficultyChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null) {
                preference.setSummary("( " + difficultyEntries[Integer.parseInt(newValue.toString())] + " )\n" +
                        difficultySummaries[Integer.parseInt(newValue.toString())]);
                return true;
            }
            return false;
        }
    };

    // utility methods for getting preference values
    public static int getIntPref(Context context, String prefName, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefName, defaultValue);
    }

    public static long getLongPref(Context context, String prefName, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(prefName, defaultValue);
    }

    public static String getStringPref(Context context, String prefName, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, defaultValue);
    }

    public static void removePref(Context context, String prefName) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(prefName).commit();
        } catch (OutOfMemoryError err) {
        }
    }

    public static boolean getBooleanPref(Context context, String prefName, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, defaultValue);
    }

    /**
     * Returns the stored difficulty as a string, "1" when unset; the difficulty list parses this
     * same value as an index.
     */
    public static String getDifficulty(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("difficulty", "1");
    }

    /**
     * Replaces commas, quotes, equals signs and backslashes with spaces, so "a=b" becomes "a b";
     * callers trim afterwards.
     */
    private static String sanitizeName(String name) {
        return name.replace(",", " ").replace("'", " ").replace("\"", " ").replace("=", " ").replace("\\", " ");
    }

    // utility methods for setting preference values
    public static void putIntPref(Context context, String prefName, int value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefName, value).commit();
        } catch (OutOfMemoryError err) {
        }
    }

    public static void putLongPref(Context context, String prefName, long value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(prefName, value).commit();
        } catch (OutOfMemoryError err) {
        }
    }

    public static void putStringPref(Context context, String prefName, String value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefName, value).commit();
        } catch (OutOfMemoryError err) {
        }
    }

    public static void putBooleanPref(Context context, String prefName, boolean value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefName, value).commit();
        } catch (OutOfMemoryError err) {
        }
    }

    public static boolean isSoundsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sounds", true);
    }

    /**
     * Generates and stores a name only when initDefaults found pref_init unset; setting both the
     * field and pref_init makes that happen once. Falls back to "NO NAME" if no username is
     * stored.
     */
    public static String getUsername(Context context) {
        if (!prefsInitialized) {
            putStringPref(context, "username", generateRandomName());
            prefsInitialized = true;
            putBooleanPref(context, "pref_init", true);
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "NO NAME");
    }

    public static boolean isNameEdited(Context context) {
        return getBooleanPref(context, "name_edit", false);
    }

    /**
     * Returns a per-install id created on the first call and stored under lid; -1 marks it as
     * absent.
     */
    public static int getLocalId(Context context) {
        int lid = getIntPref(context, "lid", -1);
        if (lid == -1) {
            // Dropping the low 8 bits and masking to 31 bits gives a non-negative int, so it can
            // never equal the -1 marker; 25600 ms gives 100.
            lid = (int)((System.currentTimeMillis() >> 8) & Integer.MAX_VALUE);
            putIntPref(context, "lid", lid);
        }
        return lid;
    }

    /**
     * Fills in defaults from R.xml.root_preferences for unset keys. It must run before getUsername, which
     * relies on the flag read here.
     */
    public static void initDefaults(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.root_preferences, true);
        // Read after the defaults are applied, so a first run sees false here and getUsername will
        // generate a name.
        prefsInitialized = getBooleanPref(context, "pref_init", false);
    }

    /**
     * Puts in a generated name when usernamePref.getText() is empty and records pref_init. Returns
     * whether it did.
     */
    private static Boolean ensureUsername(Context context) {
        // Relies on usernamePref having been set by SettingsFragment.
        if (usernamePref.getText().length() == 0) {
            String runame = generateRandomName();
            usernamePref.setText(runame);
            putBooleanPref(context, "pref_init", true);
            prefsInitialized = true;
            return true;
        }
        return false;
    }

    /**
     * Builds four syllables, each a consonant (the first entry is empty, giving a bare vowel)
     * followed by a pick from the syllableTable row chosen through that consonant's
     * syllableIndexes row. Row 0 appears at least three times in every multi-entry row, so plain
     * vowels dominate; consonant S with row 2 can give "S" + "ho". Names are at most 12
     * characters, within the editor's 18 limit.
     */
    private static String generateRandomName() {
        String rname = "";
        for (int i = 0; i < 4; i++) {
            int cref = (int)(Math.random() * consonants.length);
            rname += consonants[cref];
            int vref = syllableIndexes[cref][(int)(Math.random() * syllableIndexes[cref].length)];
            rname += syllableTable[vref][(int)(Math.random() * syllableTable[vref].length)];
        }
        return rname;
    }

    private static String[] consonants = {"", "K", "C", "S", "T", "N", "H", "F", "M", "Y", "R", "L", "W", "G", "Z", "J", "D", "B", "V", "P"};
    /**
     * One row per entry of consonants, in the same order; each value indexes syllableTable.
     */
    private static int[][] syllableIndexes = {
            {0}, {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1, 2}, {0, 0, 0, 2},
            {0, 0, 0, 1}, {0, 0, 0, 2}, {0}, {0, 0, 0, 1}, {0}, {0, 0, 0, 1},
            {0, 0, 0, 1}, {0, 0, 0, 2}, {0, 0, 0, 1, 2}, {0, 0, 0, 1, 2},
            {0}, {0}, {0, 0, 0, 1}, {0}, {0, 0, 0, 1}
    };
    private static String[][] syllableTable = {
            {"a", "i", "u", "e", "o"}, {"ya", "yi", "yu", "ye", "yo"}, {"ha", "hi", "hu", "he", "ho"}
    };

    /**
     * Must set the static preference fields before any listener or ensureUsername runs.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            Resources rsrc = getResources();
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            usernamePref = findPreference("username");
            difficultyPref = findPreference("difficulty");

            if (usernamePref != null) {
                usernamePref.setOnPreferenceChangeListener(usernameChangeListener);
                usernamePref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(EditText editText) {
                        // Filters apply in array order, so characters are checked before the
                        // 18-character cap.
                        nameFilters[0] = new UsernameFilter();
                        nameFilters[1] = new InputFilter.LengthFilter(18);
                        editText.setFilters(nameFilters);
                    }
                });
            }

            if (difficultyPref != null) {
                difficultyPref.setOnPreferenceChangeListener(difficultyChangeListener);
            }

            // Loaded here so both the change listener and the initial summary below can index
            // them.
            difficultyEntries = rsrc.getStringArray(R.array.difficulty_entries);
            difficultySummaries = rsrc.getStringArray(R.array.difficulty_summary);

            // Shows the stored difficulty in the same format the change listener uses.
            difficultyPref.setSummary("( " + difficultyEntries[Integer.parseInt(difficultyPref.getValue())] + " )\n" +
                    difficultySummaries[Integer.parseInt(difficultyPref.getValue())]);

            // Fills an empty name first so the summary below shows the generated name.
            ensureUsername(getContext());
            // Until the user saves a name, the summary adds the default hint to mark the name as
            // generated.
            if (!isNameEdited(getContext())) {
                usernamePref.setSummary("( " + usernamePref.getText() + " ) " +
                        rsrc.getString(R.string.username_summary_default));
            }
            else {
                usernamePref.setSummary("( " + usernamePref.getText() + " )");
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_activity);

        // The fragment goes into the settings container of the layout set just above.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.settings, new SettingsFragment());
        transaction.commit();

        setSupportActionBar(findViewById(R.id.tool_bar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Blank title, so the toolbar shows only the up arrow.
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow and the exit item both close the screen; any other item returns false for
        // default handling.
        if (itemId == android.R.id.home || itemId == R.id.menu_exit) {
            finish();
            return true;
        }
        return false;
    }
}
